/*
 * Sprite tracked by its center point, with rectangles as int arrays whose slots 1 to 4 are x, y,
 * width and height. Each update first carries it along with an anchor rectangle, keeping its
 * offset from the anchor's center, then glides it toward a path rectangle's center at a set speed.
 * draw renders it through MenuScreen, clipped by the overlay when set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 精灵
 */
final class Sprite {
	private int layer;
	private int spriteId;
	private int centerX;
	private int centerY;
	private int[] path;
	private int moveDx;
	private int moveDy;
	private int speed;
	private int[][] hitboxes;
	private int[] anchor;
	private int[] anchorOffset;
	private int[] overlay;
	private boolean visible;
	private boolean updating;
	private boolean moving;
	
	public Sprite(int layer, int spriteId, int[] data) {
		this.layer = layer;
		this.spriteId = spriteId;
		
		if (data != null) {
			// With null data the center stays at 0, 0.
			this.centerX = data[1] + (data[3] >> 1);
			this.centerY = data[2] + (data[4] >> 1);
		}
		
		this.visible = true;
		this.updating = true;
		this.moving = false;
	}
	
	/** 设置绘制前交给引擎的区域数组 */
	public final void setOverlay(int[] overlay) {
		this.overlay = overlay;
	}
	
	public final void setAnchor(int[] anchor) {
		if (anchor == null && this.anchor == null) {
			return;
		} else if (anchor == null && this.anchor != null) {
			this.anchor = null;
		} else {
			if (this.anchorOffset == null) {
				this.anchorOffset = new int[4];
			}

			this.anchor = anchor;
			// Slots 0-1 keep the center at the last sync and slots 2-3 its offset from the anchor
			// center: center (100, 50) with anchor x 40, w 20, y 10, h 10 gives offset (50, 35).
			this.anchorOffset[0] = this.centerX;
			this.anchorOffset[1] = this.centerY;
			this.anchorOffset[2] = this.centerX - (this.anchor[1] + this.anchor[3] / 2);
			this.anchorOffset[3] = this.centerY - (this.anchor[2] + this.anchor[4] / 2);
		}
	}
	
	/** 通过 NULL 参数停止移动 */
	public final void setPath(int[] target, int speed) {
		this.path = target;
		// A speed of 0 or less keeps the previous speed.
		if (speed > 0) {
			this.speed = speed;
		}
	}
	
	public final void setCenter(int[] rect) {
		int cx = rect[1] + (rect[3] >> 1);
		int cy = rect[2] + (rect[4] >> 1);
		
		this.centerX = cx;
		this.centerY = cy;
		this.moving = false;
		this.path = null;
	}
	
	public final int[][] getHitboxes() {
		int[][] frames = MenuScreen.getFrameGroup(this.spriteId);
		if (this.hitboxes == null) {
			this.hitboxes = new int[frames.length][5];
		}
		
		for (int i = 0; i < frames.length; ++i) {
			int[] frame = frames[i];
			// Shifts frame rects so frame point (320, 180) lands on the center; slot 0 stays 0,
			// and the array made on the first call is rewritten in place after.
			this.hitboxes[i][1] = frame[1] - 320 + this.centerX;
			this.hitboxes[i][2] = frame[2] - 180 + this.centerY;
			this.hitboxes[i][3] = frame[3];
			this.hitboxes[i][4] = frame[4];
		}
		
		return this.hitboxes;
	}
	
	public final void draw(Graphics g) {
		if (!this.visible) {
			return;
		}
		
		if (this.overlay != null) {
			GameEngine2.applyClip(g, this.overlay);
		}
		
		MenuScreen.drawComponent(g, this.layer, this.centerX, this.centerY, this);
		// The clip is restored even when no overlay was applied.
		GameEngine2.restoreClip(g);
	}
	
	public final void update() {
		if (!this.updating) {
			return;
		}
		
		if (this.anchor != null) {
			int offsetX = this.centerX - this.anchorOffset[0];
			int offsetY = this.centerY - this.anchorOffset[1];
			// Only when the anchor center moved: in the example, anchor x moving to 60 makes the
			// base 120, and drift since the last sync, such as 5 pixels of path movement, is kept,
			// giving 125.
			if (this.anchorOffset[0] - this.anchorOffset[2] != this.anchor[1] + this.anchor[3] / 2) {
				this.anchorOffset[0] = this.anchor[1] + this.anchor[3] / 2 + this.anchorOffset[2];
				this.centerX = offsetX + this.anchorOffset[0];
			}
			
			if (this.anchorOffset[1] - this.anchorOffset[3] != this.anchor[2] + this.anchor[4] / 2) {
				this.anchorOffset[1] = this.anchor[2] + this.anchor[4] / 2 + this.anchorOffset[3];
				this.centerY = offsetY + this.anchorOffset[1];
			}
		}
		
		if (this.path != null) {
			int targetX = this.path[1] + this.path[3] / 2;
			int targetY = this.path[2] + this.path[4] / 2;
			// Direction is worked out once per leg, on an update that does not move; later updates
			// step by moveDx and moveDy until arrival.
			if (!this.moving) {
				if (this.centerX != targetX || this.centerY != targetY) {
					int angle = MathUtil.atan2Degrees(targetX - this.centerX, -(targetY - this.centerY));
					this.moveDx = MathUtil.cosTimes(this.speed, angle);
					this.moveDy = -MathUtil.sinTimes(this.speed, angle);
					this.moving = true;
					return;
				}
			} else {
				this.centerX += this.moveDx;
				// An axis snaps to the target when it overshoots or has no step, so rounded steps
				// still end exactly on target.
				if (this.moveDx == 0 || (this.moveDx > 0 && this.centerX > targetX) || (this.moveDx < 0 && this.centerX < targetX)) {
					this.centerX = targetX;
				}
				
				this.centerY += this.moveDy;
				if (this.moveDy == 0 || (this.moveDy > 0 && this.centerY > targetY) || (this.moveDy < 0 && this.centerY < targetY)) {
					this.centerY = targetY;
				}
				
				if (this.centerX == targetX && this.centerY == targetY) {
					this.moving = false;
				}
			}
		}
	}
	
	static int getSpriteId(Sprite sprite) {
		return sprite.spriteId;
	}
	
	static boolean setVisible(Sprite sprite, boolean value) {
		sprite.visible = value;
		return value;
	}
	
	static boolean setUpdating(Sprite sprite, boolean value) {
		sprite.updating = value;
		return value;
	}
}
