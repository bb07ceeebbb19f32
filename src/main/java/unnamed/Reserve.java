package unnamed;

public final class Reserve {

	public byte[] equipSlots = { -1, -1, -1 };

	public int power;
	public int value;
	public int maxValue;

	public final void recalc()
	{
		Stats slot1 = GameCanvas.generalAt(equipSlots[0]);
		Stats slot2 = GameCanvas.generalAt(equipSlots[1]);
		Stats slot3 = GameCanvas.generalAt(equipSlots[2]);
		
	 		 power = ((slot1 == null) ? 0 : slot1.attack)
					+ ((slot2 == null) ? 0 : slot2.attack / 4)
					+ ((slot3 == null) ? 0 : slot3.attack / 4);

		maxValue = 1200 + power * 60;

		if (value > maxValue) {
			value = maxValue;
		}
	}

	public final void addValue(int amount) {
		this.value += amount;
		if (value > maxValue) {
			value = maxValue;
		}
		if (value < 0) {
			value = 0;
		}
	}

	public final int remaining() {
		return (maxValue - value);
	}
}
