/*
 * Tracks a troop pool whose cap follows from up to three Stats looked up through equipSlots.
 * recalc sets power and the cap, and addTroops clamps every change into 0 to the cap.
 */
package unnamed;

public final class Reserve {

	public byte[] equipSlots = { -1, -1, -1 };

	public int power;
	public int troops;
	public int maxTroops;

	public final void recalc()
	{
		Stats leader = GameCanvas.generalAt(equipSlots[0]);
		Stats second = GameCanvas.generalAt(equipSlots[1]);
		Stats third = GameCanvas.generalAt(equipSlots[2]);
		
	 		 // The leader counts fully and the others a quarter each: attacks of 40, 20 and none
	 		 // give power 45 and a cap of 3900.
	 		 power = ((leader == null) ? 0 : leader.attack)
					+ ((second == null) ? 0 : second.attack / 4)
					+ ((third == null) ? 0 : third.attack / 4);

		maxTroops = 1200 + power * 60;

		if (troops > maxTroops) {
			troops = maxTroops;
		}
	}

	public final void addTroops(int amount) {
		this.troops += amount;
		if (troops > maxTroops) {
			troops = maxTroops;
		}
		if (troops < 0) {
			troops = 0;
		}
	}

	public final int missingTroops() {
		return (maxTroops - troops);
	}
}
