/**
 * Actor whose animation frame comes from frameTable by state[3] and step state[15]. Any damage or
 * hit outside states 6 and 8 sets flag 128 and moves it to state 6 without the inherited damage
 * handling; onHit hits overlapping actors on each tick with a positive animation value and moves
 * to state 8 when its animation ends.
 */
public final class KnightUnit extends GuardUnit {
	private static short[][] frameTable = {{0, 0, 0, 0}, {0, 0, 0, 0}, new short[0], new short[0], new short[0], new short[0], {0, 0, 0, 0}, new short[0], {3, 3, 3, 3}, new short[0], new short[0], new short[0]};
	
	public final void onStateChange() {
		if (frameTable[state[3]].length > 0) {
			super.setAnimFrame(frameTable[state[3]][state[15]]);
		}
	}
	
	public final void onReset() {
		intState = new int[21];
		intState[18] = -1;
		intState[19] = -1;
		intState[1] = state[16];
		intState[8] = state[21];
		intState[20] = state[19];
	}
	
	public final void onHit() {
		++stateTimer;
		if (getAnimValue() > 0) {
			damageAllInBlast();
		}
		
		if (hasReachedFrame()) {
			setState((short)8);
		}
	}
	
	private boolean damageAllInBlast() {
		short[] box = getAdjustedBox();
		
		int i;
		Actor other;
		for (i = 0; i < GameEngine2.actors.length; ++i) {
			// Two passes: every actor slot for targets flagged 8 and 16 with intState[1] of 6 or
			// 7, then the active id list for targets with intState[1] of 4 or 5 lacking flags 128
			// and 256, skipping itself; both need the blast box to overlap their animation bounds.
			if ((other = GameEngine2.getActor(i)) != null && other.hasFlag(8) && other.hasFlag(16) && !other.hasClassFlag(16) && (other.intState[1] == 6 || other.intState[1] == 7) && MathUtil.rectsIntersect(box, other.getAnimBounds())) {
				other.takeHitFrom(this);
			}
		}
		
		for (i = 0; i < GameEngine2.actorCount; ++i) {
			if ((other = GameEngine2.getActor(GameEngine2.actorIds[i])) != null && other.hasFlag(8) && !other.hasClassFlag(16) && (other.intState[1] == 4 || other.intState[1] == 5) && !other.hasFlag(128) && !other.hasFlag(256) && other != this && MathUtil.rectsIntersect(box, other.getAnimBounds())) {
				other.takeHitFrom(this);
			}
		}
		
		return true;
	}
	
	public final void onDie() {
	}
	
	public final int takeDamage(Params params) {
		if (state[3] != 6 && state[3] != 8) {
			setFlag(128);
			setState((short)6);
			return 1;
		} else {
			return 0;
		}
	}
	
	public final int takeHitFrom(Actor attacker) {
		if (state[3] != 6 && state[3] != 8) {
			setFlag(128);
			setState((short)6);
			return 1;
		} else {
			return 0;
		}
	}
}
