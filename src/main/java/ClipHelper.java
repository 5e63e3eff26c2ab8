/*
 * Saves the current clip on an eight-slot stack before replacing or narrowing it; popClip restores
 * saved regions in reverse order.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 裁剪区域栈：压入新的裁剪区域，弹出时恢复上一个。
 */
final class ClipHelper {
	private static int[][] stack = new int[8][4];
	private static int top = 0;

	public static void pushClip(Graphics g, int x, int y, int w, int h, boolean intersect) {
		// Beyond eight nested pushes, the clip still changes but is not saved.
		if (top < stack.length) {
			stack[top][0] = g.getClipX();
			stack[top][1] = g.getClipY();
			stack[top][2] = g.getClipWidth();
			stack[top][3] = g.getClipHeight();
			top++;
		}
		if (intersect) {
			g.clipRect(x, y, w, h);
		} else {
			g.setClip(x, y, w, h);
		}
	}

	public static void popClip(Graphics g) {
		if (top > 0) {
			top--;
			g.setClip(stack[top][0], stack[top][1], stack[top][2], stack[top][3]);
		} else {
			g.setClip(0, 0, 640, 360);
		}
	}
}
