import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, main menu and new game, walking, through the running MIDlet. */
public class GameTest extends InLevel {
	static GameEngine2 game;

	interface Cond {
		boolean ok();
	}

	static void waitFor(Cond c) {
		// Fails through assertTrue after 15 s instead of hanging, and polls every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!c.ok()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Holds a key for some ticks of the game loop. */
	static void hold(int keyCode, int ticks) {
		game.keyPressed(keyCode);
		// A tick is counted as 71 ms, plus a 40 ms margin: 10 ticks hold the key for 750 ms.
		sleep(ticks * 71L + 40);
		game.keyReleased(keyCode);
		sleep(150);
	}

	/** Puts the player, at full health, somewhere once it stands still. */
	static void place(int x, int y, int dir) {
		Turret p = GameEngine2.player;
		// Waits for state[3] 0 or 13, which this helper treats as standing still.
		waitFor(() -> p.state[3] == 0 || p.state[3] == 13);
		put(p, x, y);
		p.setDirection((short) dir);
		p.changeHealth(100);
	}

	/** Moves an actor while the world stands still. */
	static void put(Actor a, int x, int y) {
		// The world is paused, and 150 ms pass before and after setPos, so the loop does not move
		// the actor while its position is set.
		GameEngine2.paused = true;
		sleep(150);
		a.setPos((short) x, (short) y);
		GameEngine2.paused = false;
		sleep(150);
	}

	/** A private static number: GameEngine2's gameState (2 main menu, 4 play) and menuIndex, MenuScreen's activeState. */
	static int field(Class<?> owner, String name) {
		// A field that is not a Number throws ClassCastException here.
		return ((Number) get(owner, name)).intValue();
	}

	static Object get(Class<?> owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			// Reflection errors are rethrown unchecked because Cond.ok, which calls these helpers,
			// cannot throw checked exceptions.
			throw new RuntimeException(e);
		}
	}

	/** The frame the game draws now. */
	static int[] paint() {
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(640, 360);
		game.paint(img.getGraphics());
		int[] rgb = new int[640 * 360];
		// The scan length equals the width, so the pixel at (x, y) is rgb[y * 640 + x].
		img.getRGB(rgb, 0, 640, 0, 0, 640, 360);
		return rgb;
	}

	/** Starts JMIDlet and waits for its main menu. */
	static void launch() {
		Emu.start("JMIDlet");
		waitForMenu();
		game = (GameEngine2) Emu.current();
	}

	/** Waits until the game's loop shows its main menu. */
	static void waitForMenu() {
		// Both must hold: gameState 2, and the display showing the game canvas.
		waitFor(() -> field(GameEngine2.class, "gameState") == 2 && Emu.current() instanceof GameEngine2);
	}

	/** Picks an entry of the main menu. */
	static void menu(int index) {
		// Key -2 moves one entry down and key -5 picks it.
		while (field(GameEngine2.class, "menuIndex") != index) {
			hold(-2, 1);
		}
		hold(-5, 1);
	}

	/** Starts JMIDlet and a new game from the main menu. */
	static void newGame() {
		launch();
		menu(0);
		// Play starts only once the player exists and the level transition has ended.
		waitFor(() -> GameEngine2.player != null && !GameEngine2.transitioning);
	}

	@Test
	public void compatibilityModeStartsTheGameAndNewGameLoadsLevel0() {
		assertTrue(JMIDlet.compatMode);
		assertEquals(null, JMIDlet.engine);
		assertTrue(GameEngine2.player.hasFlag(8));
		assertEquals(0, MapView.getCellType(160, 200));
		assertEquals(3, MapView.getCellType(10, 200));
		assertEquals(19, GameEngine2.actorCount);
		// Frame rects are {id, x, y, width, height}, so this one covers the whole 640x360 screen.
		assertArrayEquals("layout rects keep their size", new int[] {-1, 0, 0, 640, 360}, MenuScreen.getFrameGroup(0x20300)[0]);
	}

	@Test
	public void splashPausedWhenHiddenShowsItsNoticeUntilATap() {
		GameCanvas splash = new GameCanvas();
		splash.setFullScreenMode(true);
		splash.hideNotify();
		assertTrue((Boolean) get(GameCanvas.class, "paused"));
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(640, 360);
		splash.paint(img.getGraphics());
		int[] rgb = new int[640 * 360];
		img.getRGB(rgb, 0, 640, 0, 0, 640, 360);
		int red = 0;
		for (int c : rgb) {
			// Counts strong-red pixels: the red byte is above 0x80 and green and blue are 0.
			// 0xff0000 counts; 0x800000 does not.
			red += (c & 0xff0000) > 0x800000 && (c & 0xffff) == 0 ? 1 : 0;
		}
		assertTrue("\u89e6\u6478\u5c4f\u5e55\u7ee7\u7eed", red > 0);
		splash.pointerReleased(10, 10);
		assertFalse((Boolean) get(GameCanvas.class, "paused"));
	}

	@Test
	public void walkingStopsAtWallsAndTheCameraFollows() {
		Turret p = GameEngine2.player;
		int y = p.getY();
		hold(-4, 10);
		assertTrue(p.getX() > 160);
		assertEquals(y, p.getY());
		hold(-3, 60);
		// The x range [32, 50) allows for the few pixels a tick can overshoot.
		assertTrue("stopped at the west wall", p.getX() >= 32 && p.getX() < 50);
		assertEquals(0, Camera.getX2());
		hold(-2, 40);
		assertTrue(p.getY() > y + 100);
		assertTrue("camera scrolled down", Camera.getY2() > 0);
		hold(-1, 110);
		assertTrue("stopped at the north wall", p.getY() >= 32 && p.getY() < 50);
		assertEquals(0, Camera.getY2());
	}
}
