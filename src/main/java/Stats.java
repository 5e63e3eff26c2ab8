/**
 * Item element built from row dimension of ITEMS, keeping copies of its limits and rates. use
 * applies each effect of that row with a random value, then lowers count by limits[5]; add and
 * take keep count within limits[3] and 0, returning how much actually moved.
 */
final class Stats extends Element {
	private short[] limits;
	private short[] rates;
	
	public Stats(int dimension) {
		kind = 1;
		itemId = (byte)dimension;
		Object[] row = (Object[])ITEMS[dimension];
		name = ((ItemInfo)row[0]).getName();
		limits = new short[((short[])row[1]).length];
		System.arraycopy(row[1], 0, limits, 0, limits.length);
		rates = new short[((short[])row[2]).length];
		System.arraycopy(row[2], 0, rates, 0, rates.length);
	}
	
	public final short getTile(int index) {
		if (index >= 0 && index <= limits.length - 1) {
			return limits[index];
		} else {
			// Out-of-range indexes give -32768 instead of throwing.
			return -32768;
		}
	}
	
	public final boolean use(Actor target) {
		if (target == null) {
			return false;
		}
		
		short[][] effects = (short[][])((Object[])ITEMS[itemId])[3];
		for (int i = 0; i < effects.length; i++) {
			short value = (short)MathUtil.randomInRange(effects[i][1], effects[i][2]);
			
			switch (effects[i][0]) {
				// Unlisted effect codes are skipped, but count is still lowered.
				case -3:
					target.changeHealth(value);
					break;
				case -2:
					((Turret)target).addReserve(1, value);
					break;
				case -1:
					((Turret)target).addReserve(2, value);
					break;
				default:
					break;
			}
		}
		
		this.count -= this.limits[5];
		return true;
	}
	
	public final int add(int amount) {
		short total = this.count += amount;
		// count 8, limit 10, add 5: total 13, count capped to 10, returns 2.
		if (this.count > this.limits[3]) {
			this.count = this.limits[3];
			return amount - (total - this.limits[3]);
		} else {
			return amount;
		}
	}
	
	public final int take(int amount) {
		int remaining;
		// count 3, take 5: remaining -2, count 0, returns 3.
		if ((remaining = this.count - amount) < 0) {
			this.count = 0;
			return amount + remaining;
		} else {
			this.count = (short)remaining;
			return amount;
		}
	}
}
