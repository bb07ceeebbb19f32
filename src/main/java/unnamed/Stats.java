package unnamed;

public final class Stats
{
	public int id;

	public int hp;
	public int maxHp;

	public int mp;
	public int maxMp;

	public byte level;
	public int exp;
	public int expToNext;

	public int attack;
	public int range;
	public int speed;
	public short weight;

	public int cost;
	public byte slot;

	public byte rarity;
	public byte kind;

	public byte tier;
	public byte armor;

	public byte element;
	public boolean unlocked;

	public byte flags;
	public byte[] equipped=new byte[2];

	public String name;
	public String description;
	public String spriteName;

	public String effectName;
	public String tip;
	public String detail;

	public String skillName;
	public String icon;

	public String extraA;
	public String extraB;
	public String extraC;

	public int duration;
	public int cooldown;
	public int delay;

	public int power=0;

	public boolean dead;

	public Stats()
	{
		level=1;
	}

	public final void changeHp(int amount)
	{
		hp+=amount;
		if(hp>maxHp)
		{
			hp=maxHp;
		}
		if(hp<0)
		{
			hp=0;
		}
	}

	public final void changeMp(int amount)
	{
		mp+=amount;
		if(mp>maxMp)
		{
			mp=maxMp;
		}
		if(mp<0)
		{
			mp=0;
		}
	}

	public final void gainExp(int amount)
	{
		exp+=amount;
		if(exp>=expToNext)
		{
			exp=0;
			++level;

			try
			{
				GameCanvas.applyStats(this);
			}
			catch(Exception exception){}

			changeHp(maxHp);
			changeMp(maxMp);

			GameCanvas.showBanner("等级提升");

			Actor actor;
			if((actor=GameCanvas.findObjectByKind(0x3A))!=null)
			{
				actor.setFlag(0x08, false);
				actor.setFlag(0x10, false);
				actor.variant=3;
			}
		}
	}

	public final void copyFrom(Stats other)
	{
		id=other.id;
		name=other.name;

		maxHp=other.maxHp;
		hp=other.hp;

		description=other.description;

		maxMp=other.maxMp;
		mp=other.mp;

		skillName=other.skillName;

		expToNext=other.expToNext;
		exp=other.exp;

		spriteName=other.spriteName;

		cost=other.cost;

		effectName=other.effectName;

		range=other.range;

		tip=other.tip;

		power=other.power;

		detail=other.detail;

		speed=other.speed;

		icon=other.icon;

		duration=other.duration;

		extraA=other.extraA;
		cooldown=other.cooldown;

		extraB=other.extraB;
		delay=other.delay;

		extraC=other.extraC;
		weight=other.weight;

		kind=other.kind;
		rarity=other.rarity;

		level=other.level;
		tier=other.tier;
	}
}
