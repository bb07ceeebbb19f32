/*
 * Runs a shower of falling actors. spawnGrid queues positioned entries, and each render moves
 * every entry whose slot holds an actor, marks the first active object it overlaps as hit, then
 * draws it. Entries pair with slots by index, and entries and removed are static, so all instances
 * share them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Spawner 
{
	private static final class Entry
	{
		public int x, y, dx, dy;
	}

    public Actor[] slots = new Actor[25];
    public static Vector entries = new Vector();
    public static int tick = 0, removed = 0;

	public final void render(Graphics graphics)
	{
		for(int i=0; i<entries.size(); i++)
		{
			Entry entry = (Entry) entries.elementAt(i);
			if(slots[i]!=null)
			{
				Actor actor;
				for(int j=0; j<GameCanvas.activeObjectCount; j++)
				{
					if((actor=GameCanvas.activeObjects[j]).kind==0x1B)
					{
						continue;
					}

					if(slots[i].overlaps(slots[i].getHitBounds(slots[i].hasFlag(0x01)), actor.getBodyBounds(actor.hasFlag(0x01))) && !actor.wasHit)
					{
						actor.wasHit = true;
						actor.attacker = slots[i];
						break;
					}
				}

				if(slots[i].getAnimation()!=1)
				{
					entry.x-=entry.dx;
					entry.y+=entry.dy;
				}

				slots[i].offsetX=entry.x+GameCanvas.cameraX;
				slots[i].offsetY=entry.y+GameCanvas.cameraY;
				slots[i].draw(graphics);
				slots[i].advanceAnim();

				// Landing on floor tile 2 or leaving the view switches the actor to state 1. Once
				// that animation finishes, the screen shakes and the slot is freed.
				if(slots[i].probeFloorTile()==2 || slots[i].offsetX<-50+GameCanvas.cameraX || slots[i].offsetY>370+GameCanvas.cameraY)
				{
					if(slots[i].getAnimation()!=1)
					{
						slots[i].setState(1, true);
					}
					else if(slots[i].finished)
					{
						GameCanvas.shakeScreen(3);
						slots[i]=null;
						removed++;
					}
				}
			}
		}

		// When every entry has been freed, the list empties and the fire-rain flags flip.
		if(removed==entries.size())
		{
			entries.removeAllElements();
			GameCanvas.fireRainActive=false;
			GameCanvas.fireRainDone=true;
		}

		tick++;
	}

	public final void spawnGrid(int size)
	{
		for(int i=0; i<size; i++)
		{
			for(int j=0; j<size; j++)
			{
				Entry entry;
				(entry=new Entry()).x=360+i*70+GameCanvas.randomInRange(2, 5, 15);
				entry.y=j*-60+GameCanvas.randomInRange(2, 5, 15);
				entry.dx=12;
				entry.dy=10;
				entries.addElement(entry);
			}
		}

		removed=0;
	}
}
