/*
 * Holds one stat record: current and maximum pairs, formula strings and scalar values. changeHp
 * and changeMp clamp into 0 to the maximum, gainExp handles levelling up, and copyFrom clones most
 * fields from another record.
 */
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
	public int attackPower;
	public int speed;
	public short requiredLevel;

	public int cost;
	public byte slot;

	public byte actorKind;
	public byte kind;

	public byte tier;
	public byte armor;

	public byte faction;
	public boolean unlocked;

	public byte flags;
	public byte[] equipped=new byte[2];

	public String name;
	public String maxHpFormula;
	public String expFormula;

	public String costFormula;
	public String attackPowerFormula;
	public String powerFormula;

	public String maxMpFormula;
	public String speedFormula;

	public String durationFormula;
	public String cooldownFormula;
	public String delayFormula;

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
		// With hp 30 of 50, adding 40 gives 50 and subtracting 80 gives 0.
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
		// Reaching expToNext raises at most one level per call and resets exp to 0, so any surplus
		// is lost: 90 of 100 plus 30 ends at 0, not 20.
		if(exp>=expToNext)
		{
			exp=0;
			++level;

			// Failures inside applyStats are ignored, so the refill and the banner still run.
			try
			{
				GameCanvas.applyStats(this);
			}
			catch(Exception exception){}

			// Adding maxHp clamps at the maximum, which refills hp; mp is refilled the same way.
			changeHp(maxHp);
			changeMp(maxMp);

			GameCanvas.showBanner("等级提升");

			Actor actor=GameCanvas.findObjectByKind(0x3A);
			if(actor!=null)
			{
				actor.setFlag(0x08, false);
				actor.setFlag(0x10, false);
				actor.variant=3;
			}
		}
	}

	public final void copyFrom(Stats other)
	{
		// attack, slot, armor, faction, unlocked, flags, equipped and dead are not copied and keep
		// this record's values.
		id=other.id;
		name=other.name;

		maxHp=other.maxHp;
		hp=other.hp;

		maxHpFormula=other.maxHpFormula;

		maxMp=other.maxMp;
		mp=other.mp;

		maxMpFormula=other.maxMpFormula;

		expToNext=other.expToNext;
		exp=other.exp;

		expFormula=other.expFormula;

		cost=other.cost;

		costFormula=other.costFormula;

		attackPower=other.attackPower;

		attackPowerFormula=other.attackPowerFormula;

		power=other.power;

		powerFormula=other.powerFormula;

		speed=other.speed;

		speedFormula=other.speedFormula;

		duration=other.duration;

		durationFormula=other.durationFormula;
		cooldown=other.cooldown;

		cooldownFormula=other.cooldownFormula;
		delay=other.delay;

		delayFormula=other.delayFormula;
		requiredLevel=other.requiredLevel;

		kind=other.kind;
		actorKind=other.actorKind;

		level=other.level;
		tier=other.tier;
	}
}
