/**
 * Picks the sprite frame on each state change: state[3] selects a row of frameTable and state[15]
 * the step within it, so state 1 at step 2 shows frame 4. Empty rows leave the frame as it is.
 */
public final class ArcherUnit extends Actor {
	private static short[][] frameTable = {{0, 0, 1, 2}, {3, 3, 4, 5}, new short[0], {0, 0, 1, 2}, {3, 3, 4, 5}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0]};
	
	public final void onReset() {
		intState = new int[21];
	}
	
	public final void onStateChange() {
		if (frameTable[state[3]].length > 0) {
			setAnimFrame(frameTable[state[3]][state[15]]);
		}
	}
}
