/*
 * Keeps a pool of 32 bullets. fire reuses a slot whose owner is null, update moves each live
 * bullet in steps of at most 8 pixels against map cells and actors, queue hands live slots to
 * MapView as type 2, and draw paints a 4x4 square. A bullet is live while owner is non-null; a
 * wall, its 480-pixel range running out or pierce running out clears owner.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 子弹及其参数：从起点按角度与速度飞行，遇墙消失，命中另一方的角色。
 * getValue/setValue 的键：-1 x，-2 y，-5 伤害(负数为致命)，4 受击类型。
 */
final class Params {
	private static Params[] pool = new Params[32];
	private Actor owner;
	private Actor lastHit;
	private int x;
	private int y;
	private int z;
	private int angle;
	private int speed;
	private int range;
	private int pierce;
	private short damage;
	private byte hitType;

	/** 发射一颗子弹 */
	public static void fire(Actor shooter, int x, int y, int z, int angle, int speed, int power, int pierce) {
		for (int i = 0; i < pool.length; i++) {
			if (pool[i] == null || pool[i].owner == null) {
				// Objects are created lazily; when all 32 slots are live, the shot is dropped.
				Params p = pool[i] == null ? (pool[i] = new Params()) : pool[i];
				p.owner = shooter;
				p.lastHit = null;
				p.x = x;
				p.y = y;
				p.z = z;
				p.angle = angle;
				p.speed = speed;
				p.range = 480;
				p.pierce = pierce;
				// Integer division: power 100 gives 10, and -10 gives -1.
				p.damage = (short) (power / 10);
				p.hitType = 0;
				return;
			}
		}
	}

	public final short getValue(int key) {
		switch (key) {
			case -1: return (short) x;
			case -2: return (short) y;
			case -5: return damage;
			case 4: return hitType;
			default: return 0;
		}
	}

	public final void setValue(int key, int value) {
		switch (key) {
			case -1: x = value; break;
			case -2: y = value; break;
			case -5: damage = (short) value; break;
			case 4: hitType = (byte) value; break;
		}
	}

	static void clear() {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = null;
		}
	}

	static void update() {
		for (int i = 0; i < pool.length; i++) {
			if (pool[i] != null && pool[i].owner != null) {
				pool[i].fly();
			}
		}
	}

	/** 每次前进不超过 8 像素，检查墙与角色 */
	private void fly() {
		int left = speed;
		while (left > 0 && owner != null) {
			// Speed 20 moves in steps of 8, 8 and 4, with checks after each step.
			int step = left > 8 ? 8 : left;
			left -= step;
			x += MathUtil.cosTimes(step, angle);
			// y is subtracted, so angle 90 moves up the screen and 270 moves down.
			y -= MathUtil.sinTimes(step, angle);
			range -= step;
			if (range <= 0 || MapView.getCellType(x, y) != 0) {
				owner = null;
				return;
			}
			// A shooter on side 6 or 7 hits only sides 4 and 5; any other shooter hits only sides
			// 6 and 7.
			boolean fromPlayer = owner.intState[1] == 6 || owner.intState[1] == 7;
			for (int i = 0; i < GameEngine2.actorCount; i++) {
				Actor actor = GameEngine2.getActor(GameEngine2.actorIds[i]);
				if (actor == owner || actor == lastHit || actor.intState == null || !actor.hasFlag(8) || !actor.hasFlag(16)
						|| actor.hasFlag(128) || actor.hasFlag(256) || actor.hasClassFlag(16)) {
					continue;
				}
				int side = actor.intState[1];
				if ((fromPlayer ? side != 4 && side != 5 : side != 6 && side != 7)) {
					continue;
				}
				short[] box = actor.getAnimBounds();
				if (MathUtil.inRange2D(x, y, box[0], box[1], box[2], box[3])) {
					actor.takeDamage(this);
					// lastHit keeps the same actor from being hit again in the next steps. With
					// pierce 0, the bullet stops after its first hit.
					lastHit = actor;
					if (--pierce < 0) {
						owner = null;
					}
					// At most one actor is hit per step.
					break;
				}
			}
		}
	}

	static void queue() {
		for (int i = 0; i < pool.length; i++) {
			if (pool[i] != null && pool[i].owner != null) {
				MapView.addEffect((short) i, (byte) 2, (short) pool[i].x, (short) pool[i].y, (short) -1);
			}
		}
	}

	public static void draw(Graphics g, int id) {
		Params p = pool[id];
		g.setColor(0xffff00);
		// z lifts the square above the ground point.
		g.fillRect(p.x - Camera.getX2() - 2, p.y - p.z - Camera.getY2() - 2, 4, 4);
	}
}
