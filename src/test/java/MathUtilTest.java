/*
 * Checks two MathUtil rules without the MIDlet: clipRect drops rects lying wholly outside the
 * bound and trims rects that overlap it, and rollPercent is always true at 100 and always false at
 * 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of MathUtil that the game rests on. */
public class MathUtilTest {
	@Test
	public void clipRectDropsRectsOutsideOnEverySide() {
		int[] bound = {0, 0, 640, 360};
		assertFalse(MathUtil.clipRect(new int[] {-50, 10, -10, 20}, bound));
		assertFalse(MathUtil.clipRect(new int[] {700, 10, 800, 20}, bound));
		assertFalse(MathUtil.clipRect(new int[] {10, 400, 20, 500}, bound));
		// Rects are corner pairs; this one overhangs the right and top edges, so x2 drops to 640
		// and y1 rises to 0.
		int[] rect = {600, -20, 700, 20};
		assertTrue(MathUtil.clipRect(rect, bound));
		assertArrayEquals(new int[] {600, 0, 640, 20}, rect);
	}

	@Test
	public void rollPercentFollowsItsPercentage() {
		for (int i = 0; i < 50; i++) {
			assertTrue(MathUtil.rollPercent(100));
			assertFalse(MathUtil.rollPercent(0));
		}
	}
}
