/*
 * Extends HunterUnit with three extra states and its own animation choice: onStateChange maps
 * state[3] through animTypes, with an attack, hit or death variant as column, to a row of
 * animIndex2 read at step state[15]. tick handles states 14 to 16 once the inherited tick
 * declines, and state 16 ignores damage and hits.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MageUnit extends HunterUnit {
	private static short[][] animIndex2 = {{0, 0, 1, 2}, {3, 3, 4, 5}, {6, 6, 7, 8}, {15, 15, 16, 17}, new short[0], {9, 9, 10, 11}, {9, 9, 10, 11}, {9, 9, 10, 11}, {12, 12, 13, 14}, {12, 12, 13, 14}, {12, 12, 13, 14}, new short[0], new short[0], {18, 18, 19, 20}, new short[0], new short[0]};
	private static short[][] animTypes = {{0, 12}, {1, 12}, new short[0], {0}, {1}, {2, 3, 4}, {5, 6, 7}, {0}, {8, 9, 11}, {1, 12}, new short[0], new short[0], {1, 12}, {0}, {13}, {15}, {10}};
	
	/** 影响动画选择及受击结束后的移动类型 */
	private boolean pendingDrop;
	
	public final void onStateChange() {
		byte index = 0;
		switch (state[3]) {
			case 0:
			case 1:
			case 12:
			case 15:
				if (pendingDrop) {
					index = 1;
				}
				break;
			case 5:
				// State 5 with attackVariant 1 picks animTypes[5][1] = 3, so step 2 shows frame 16
				// of row {15, 15, 16, 17}.
				index = attackVariant;
				break;
			case 6:
				index = attackType;
				if (pendingDrop) {
					index = 1;
				}
				break;
			case 8:
				index = deathVariant;
			default:
				break;
		}
		
		// State 10 with a non-negative state[32] uses row 0 and sets animRow to -1 instead of a
		// table row.
		if (state[3] == 10 && state[32] >= 0) {
			animRow = -1;
			setAnimFrame(animIndex2[0][state[15]]);
		} else if (animTypes[state[3]].length > 0) {
			if (state[3] == 15) {
				setAnimFrame(animIndex2[1][state[15]]);
			} else {
				animRow = animTypes[state[3]][index];
				setAnimFrame(animIndex2[animRow][state[15]]);
			}
		}
	}
	
	public final boolean tick() {
		if (super.tick()) {
			return true;
		}
		
		switch (state[3]) {
			case 14: {
				short step = (short)getAnimEvent();
				moveBy(state[15], step);
				// Once the animation value is non-negative and the box overlaps the partner, a
				// grab the Turret accepts switches to state 5 with attack variant 1.
				if (getAnimValue() >= 0 && MathUtil.rectsIntersect(getAdjustedBox(), partner.getAnimBounds()) && ((Turret)partner).startGrabbed(this)) {
					attackVariant = 1;
					setState((short)5);
				}
				if (hasReachedFrame()) {
					setState((short)0);
				}
				return true;
			}
			case 15: {
				short step = (short)getAnimEvent();
				moveBy((short)getOppositeDirection(), step);
				if (hasReachedFrame()) {
					setState((short)0);
				}
				return true;
			}
			case 16:
				if (hasReachedFrame()) {
					setState((short)0);
				}
				return true;
			default:
				return false;
		}
	}
	
	public final void moveToTarget() {
		super.moveToTarget();
	}
	
	public final int takeDamage(Params params) {
		switch (state[3]) {
			case 16:
				return 0;
			default:
				return super.takeDamage(params);
		}
	}
	
	public final int takeHitFrom(Actor attacker) {
		switch (state[3]) {
			case 16:
				return 0;
			default:
				return super.takeHitFrom(attacker);
		}
	}
	
	protected final void applyHit(Actor attacker, Params params) {
		super.applyHit(attacker, params);
	}
	
	protected final void applyHitAndEnd(Actor attacker, Params params) {
		if (pendingDrop) {
			// deathVariant is set before the inherited call runs, and pendingDrop is cleared only
			// afterwards.
			deathVariant = 2;
		}
		
		super.applyHitAndEnd(attacker, params);
		pendingDrop = false;
	}
	
	public final void save(DataOutputStream out) throws IOException {
		super.save(out);
		// load reads in the same order: inherited fields first, then this flag.
		out.writeBoolean(pendingDrop);
	}
	
	public final void load(DataInputStream in) throws IOException {
		super.load(in);
		pendingDrop = in.readBoolean();
	}
}
