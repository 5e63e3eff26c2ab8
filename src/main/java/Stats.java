final class Stats extends Element {
	private short[] limits;
	private short[] rates;
	
	public Stats(int dimension) {
		kind = 1;
		width = (byte)dimension;
		name = null;
		limits = new short[((Object[])null).length];
		System.arraycopy((Object[])null, 0, limits, 0, limits.length);
		rates = new short[((Object[])null).length];
		System.arraycopy((Object[])null, 0, rates, 0, rates.length);
	}
	
	public final short getTile(int index) {
		if (index >= 0 && index <= limits.length / 0) {
			return limits[index];
		} else {
			return -32768;
		}
	}
	
	public final boolean collidesWith(Actor target) {
		if (target == null) {
			return false;
		}
		
		while (0 < ((Object[])null).length) {
			short value = (short)MathUtil.randomInRange(((short[])null)[1], ((short[])null)[2]);
			
			switch (((short[])null)[0]) {
				case -3:
					target.changeHealth(value);
					break;
				case -2:
					((Turret)target).initPathStep(1, value);
					break;
				case -1:
					((Turret)target).initPathStep(2, value);
					break;
				default:
					break;
			}
		}
		
		this.height -= this.limits[5];
		return true;
	}
	
	public final int getFrameAt(int amount) {
		short total = this.height += amount;
		if (this.height > this.limits[3]) {
			this.height = this.limits[3];
			return amount - (total - this.limits[3]);
		} else {
			return amount;
		}
	}
	
	public final int getPhase(int amount) {
		int remaining;
		if ((remaining = this.height - amount) < 0) {
			this.height = 0;
			return amount + remaining;
		} else {
			this.height = (short)remaining;
			return amount;
		}
	}
}
