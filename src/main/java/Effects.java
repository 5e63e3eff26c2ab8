/*
 * Plays one-shot animations from a fixed table of 16 slots. addEffect stores an effect in a free
 * slot. update advances each slot's frame cursor through its TileMap and frees the slot after the
 * last step. queue hands live slots to MapView as type 3 for sorting, and draw renders one slot,
 * by index, relative to the camera.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 场景中的短暂动画效果：播放一遍后消失。
 */
final class Effects {
	// 每项：{动画, 动作, x, y, 优先级, 帧, 帧内计数}
	private static short[][] effects = new short[16][];

	/**
	 * The first null slot is taken. When all 16 are in use, the new effect is dropped silently. x,
	 * y and priority are narrowed to short.
	 */
	public static void addEffect(int anim, int action, int x, int y, int priority) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				effects[i] = new short[] {(short) anim, (short) action, (short) x, (short) y, (short) priority, 0, 0};
				return;
			}
		}
	}

	static void clear() {
		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
		}
	}

	static void update() {
		// One reused buffer that carries a slot's frame (index 5) and in-frame count (index 6)
		// into TileMap and back.
		short[] cursor = new short[2];
		for (int i = 0; i < effects.length; i++) {
			short[] e = effects[i];
			if (e != null) {
				TileMap anim = GameEngine2.animations[e[0]];
				cursor[0] = e[5];
				cursor[1] = e[6];
				// The last-step test comes before the advance, so the step an advance reaches is
				// still drawn once before a later update frees the slot.
				if (anim.isLastStep(e[1], cursor)) {
					effects[i] = null;
				} else {
					anim.advanceCursor(e[1], cursor);
					e[5] = cursor[0];
					e[6] = cursor[1];
				}
			}
		}
	}

	static void queue() {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				MapView.addEffect((short) i, (byte) 3, effects[i][2], effects[i][3], effects[i][4]);
			}
		}
	}

	public static void draw(Graphics g, int id) {
		// id is the slot index that queue passed to MapView, so that slot must still be occupied.
		short[] e = effects[id];
		GameEngine2.animations[e[0]].drawPieces(g, e[1], e[5], e[2] - Camera.getX2(), e[3] - Camera.getY2(), false);
	}
}
