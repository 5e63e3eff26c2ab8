/*
 * Drives the running MIDlet with key presses to check the reward screen, the inventory grid, the
 * use, view and discard menu, the pause menu and the stacking rules. Each item goes in through
 * Turret.addItem, which opens the reward screen (menu state 6), and give() closes it again. Other
 * states read here are -1 for no menu, 4 for the inventory and 5 for the pause menu. play() runs
 * before each test: it starts a game if none is running, then empties the inventory and resets
 * ammo, so every test begins with the same stock. The MIDlet is launched once for the class and
 * stopped after it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Items, reward screen, inventory and pause menu, through the running MIDlet. */
public class ItemsTest {
	/**
	 * Key codes sent to keyPressed; the tests treat -6 and -7 as the left and right soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
	/**
	 * This is the array Turret.inventory refers to when the class loads, and count() and the slot
	 * asserts read its slots.
	 */
	static Element[] inv = Turret.inventory;

	/** One press, seen by the loop. */
	static void key(int code) {
		// Two ticks keep the key down for 182 ms (2 × 71 + 40), then hold waits another 150 ms
		// after the release.
		GameTest.hold(code, 2);
	}

	static int menuState() {
		// activeState is private, so it is read by reflection.
		return GameTest.field(MenuScreen.class, "activeState");
	}

	/**
	 * Asserting state 6 first makes the test fail if no reward screen opened, and waiting for -1
	 * means the next step starts with no menu open.
	 */
	static void give(int type, int n) {
		Turret.addItem(0, type, n);
		assertEquals(6, menuState());
		GameTest.sleep(150);
		key(LSOFT);
		GameTest.waitFor(() -> menuState() == -1);
	}

	/**
	 * Reads a private ItemGrid of MenuScreen by field name: "itemSelector" for inventory cells,
	 * "useSelector" for the use (0), view (1) and discard (2) entries.
	 */
	static int sel(String grid) {
		return ((ItemGrid) GameTest.get(MenuScreen.class, grid)).getSelected();
	}

	/**
	 * Steps left one press at a time until cell 0 is selected.
	 */
	static void home() {
		while (sel("itemSelector") > 0) {
			key(LEFT);
		}
	}

	/** Opens the selected entry of the use / view / discard menu. */
	static void pick(int entry) {
		while (sel("useSelector") != entry) {
			key(DOWN);
		}
		key(FIRE);
	}

	/** Colour at the centre of inventory cell i. */
	static int px(int[] rgb, int i) {
		// Cell x plus half its width, plus the panel's centre less 320, gives the x of the cell
		// centre; y is the cell's y plus half its height. The pixel index is then y × 640 + x. For
		// example, cell {_, 10, 20, 30, 40} in a panel centred on 320 gives x 25, y 40 and index
		// 25625.
		int[] panel = MenuScreen.getFrameGroup(131072)[10];
		int[] cell = MenuScreen.getFrameGroup(66560)[2 + i];
		return rgb[(cell[2] + cell[4] / 2) * 640 + cell[1] + cell[3] / 2 + panel[1] + panel[3] / 2 - 320];
	}

	static int count(int type) {
		int n = 0;
		// Adds up the counts of every slot holding this item id; empty slots add nothing.
		for (int i = 0; i < inv.length; i++) {
			n += inv[i] != null && inv[i].getItemId() == type ? inv[i].getCount() : 0;
		}
		return n;
	}

	@BeforeClass
	public static void start() {
		GameTest.launch();
	}

	@Before
	public void play() {
		// The pause menu test ends on the main menu with no player, so menu entry 0 starts a new
		// game for the next test.
		if (GameEngine2.player == null) {
			GameTest.menu(0);
		}
		GameTest.waitFor(() -> GameEngine2.player != null && MathUtil.isStopped());
		GameTest.sleep(200);
		Turret.clearInventory();
		Turret.resetAmmo();
	}

	@AfterClass
	public static void stop() {
		Emu.stop();
	}

	@Test
	public void rewardScreenThenInventoryUseAndBack() {
		Turret.addItem(0, 0, 3);
		assertEquals("药包", GameEngine2.rewardItemName);
		assertEquals(0, GameEngine2.rewardItemId);
		GameTest.sleep(300);
		// The frame is drawn only so that painting the reward screen runs; its pixels are not
		// checked.
		GameTest.paint();
		key(FIRE);
		assertEquals("fire does not close it", 6, menuState());
		key(LSOFT);
		GameTest.sleep(150);
		assertEquals(-1, menuState());
		assertEquals(3, count(0));
		key(RSOFT);
		assertEquals(4, menuState());
		// Health (intState[4]) is set to 40, and one heal must bring it to between 60 and 70.
		GameEngine2.player.intState[4] = 40;
		home();
		key(FIRE);
		pick(0);
		assertTrue(GameEngine2.player.intState[4] >= 60 && GameEngine2.player.intState[4] <= 70);
		assertEquals(2, count(0));
		key(RSOFT);
		GameTest.sleep(150);
		assertEquals(-1, menuState());
	}

	@Test
	public void viewDiscardKeyItemThatStaysAndWeaponItem() {
		// Types 0, 3 and 14 act here as a heal, a key and a weapon item, and they take slots 0 to
		// 2 in that order.
		give(0, 2);
		give(3, 1);
		give(14, 1);
		key(RSOFT);
		home();
		key(FIRE);
		pick(1);
		GameTest.paint();
		key(RSOFT);
		// After the view closes, one step down from the view entry reaches discard, and the whole
		// stack of two heals goes.
		key(DOWN);
		key(FIRE);
		assertEquals("heal discarded", 0, count(0));
		// Neither discard nor use removes the key.
		key(FIRE);
		pick(2);
		assertEquals("key not discarded", 1, count(3));
		pick(0);
		assertEquals("key not used", 1, count(3));
		key(RSOFT);
		// The weapon item is not consumed: curWeaponClass changes to 1 and the count stays at 1.
		key(RIGHT);
		key(FIRE);
		key(FIRE);
		assertEquals(1, Turret.curWeaponClass);
		assertEquals(1, count(14));
		key(RSOFT);
		GameTest.sleep(150);
		assertEquals(-1, menuState());
	}

	@Test
	public void gridMovesWrapsAndPages() {
		// At 9 per stack these fill slots 0 to 8 with type 1 and slots 9 to 11 with type 0.
		give(1, 81);
		give(0, 27);
		key(RSOFT);
		home();
		// LEFT at cell 0 does not wrap, while RIGHT then DOWN lands on 4 (0 + 1 + 3), so the grid
		// is three columns wide.
		key(LEFT);
		assertEquals(0, sel("itemSelector"));
		key(RIGHT);
		key(DOWN);
		assertEquals(4, sel("itemSelector"));
		// Up from 4 reaches 1, then wraps to 17, the last of 18 cells.
		key(UP);
		key(UP);
		assertEquals("wraps to the last cell of the last page", 17, sel("itemSelector"));
		key(DOWN);
		assertEquals(0, sel("itemSelector"));
		GameTest.sleep(300);
		int[] rgb = GameTest.paint();
		int ammo = px(rgb, 0);
		assertEquals(ammo, px(rgb, 6));
		// Three rows down from 0 selects cell 9, which scrolls the view one row so that item 3 is
		// in the top-left cell and item 9 in cell 6.
		key(DOWN);
		key(DOWN);
		key(DOWN);
		GameTest.sleep(300);
		rgb = GameTest.paint();
		assertEquals("item 3 on top", ammo, px(rgb, 0));
		assertNotEquals("item 9 at the bottom", ammo, px(rgb, 6));
		key(FIRE);
		pick(2);
		// Discarding item 9 empties its slot without moving item 8 into it.
		assertNull(inv[9]);
		assertNotNull(inv[8]);
		key(RSOFT);
		GameTest.sleep(150);
		assertEquals(-1, menuState());
	}

	@Test
	public void pauseMenuContinueHelpAndBackToMainMenu() {
		// The left soft key opens the pause menu (state 5) and stops the world.
		key(LSOFT);
		assertEquals(5, menuState());
		assertTrue(GameEngine2.paused);
		while (MenuScreen.menuIndex_local != 0) {
			key(UP);
		}
		key(FIRE);
		GameTest.sleep(150);
		assertEquals(-1, menuState());
		assertFalse(GameEngine2.paused);
		key(LSOFT);
		// Entry 1 opens the instructions, and the right soft key closes them.
		key(DOWN);
		key(FIRE);
		assertTrue(MenuScreen.instructionsOpen);
		GameTest.paint();
		key(RSOFT);
		assertFalse(MenuScreen.instructionsOpen);
		// Entry 2 asks for confirmation; the right soft key cancels and the pause menu stays open,
		// while fire followed by the left soft key confirms and returns to the main menu.
		key(DOWN);
		key(FIRE);
		assertTrue(MenuScreen.confirmBack);
		key(RSOFT);
		assertFalse("cancel", MenuScreen.confirmBack);
		assertEquals(5, menuState());
		key(FIRE);
		key(LSOFT);
		assertNull("main menu", GameEngine2.player);
		assertEquals(-1, menuState());
	}

	@Test
	public void panelSlidesToATargetAlmostStraightBelow() {
		// Rects read {_, x, y, w, h}, and the target is 400 below the start but only 2 to the
		// side.
		Sprite panel = new Sprite(0, 0x20300, new int[] {0, 318, 0, 4, 4});
		panel.setPath(new int[] {0, 320, 400, 4, 4}, 30);
		for (int i = 0; i < 30; i++) {
			panel.update();
		}
		// After all 30 steps the hitbox sits at the target plus 2 (half of 4) on each axis, less
		// 320 in x and 180 in y.
		assertEquals(322 - 320, panel.getHitboxes()[0][1]);
		assertEquals(402 - 180, panel.getHitboxes()[0][2]);
	}

	/**
	 * The timeout fails the test if wrapping a 1-wide box never ends.
	 */
	@Test(timeout = 5000)
	public void textWrapsInABoxNarrowerThanOneCharacter() {
		Graphics g = Image.createImage(10, 100).getGraphics();
		int lines = MathUtil.drawWrappedText(g, "\u836f\u5305", 0, 0, 0, 1, 100, Graphics.HCENTER | Graphics.TOP);
		// The return value is a height: each character is wider than the box and takes a line of
		// its own, at font height plus 2 per line.
		assertEquals(2 * (g.getFont().getHeight() + 2), lines);
	}

	@Test
	public void stacksFillUpToTheMaxAndRemoveByCount() {
		// Stacks hold 9, so 5 + 7 makes a stack of 9 and a stack of 3.
		give(0, 5);
		give(0, 7);
		assertEquals(9, inv[0].getCount());
		assertEquals(3, inv[1].getCount());
		// The 20 split into 9, 9 and 2 in slots 2 to 4.
		give(1, 20);
		assertEquals(9, inv[3].getCount());
		assertEquals(2, inv[4].getCount());
		assertNull(inv[5]);
		// Removing 10 of 12 takes from across stacks and returns 0; removing 5 with only 2 left
		// also returns 0, and the next removal returns -1 because none remain.
		assertEquals(0, Turret.removeItem(0, 0, 10));
		assertEquals(2, count(0));
		assertEquals(0, Turret.removeItem(0, 0, 5));
		assertEquals(-1, Turret.removeItem(0, 0, 1));
		assertEquals(-1, Turret.addItem(0, 9, 1));
	}

	@Test
	public void healClampsToMaxAndAmmoReachesTheReserve() {
		give(0, 2);
		give(1, 1);
		give(2, 1);
		Turret p = GameEngine2.player;
		// Health is set to 5 below the maximum (intState[5]), so a heal must stop at the maximum.
		p.intState[4] = p.intState[5] - 5;
		p.useItem(inv[0]);
		assertEquals(p.intState[5], p.intState[4]);
		assertEquals(1, count(0));
		p.useItem(inv[1]);
		assertNull("used up", inv[1]);
		assertEquals(150, Turret.getReserve(1));
		p.useItem(inv[2]);
		assertEquals(420, Turret.getReserve(2));
		Turret.weapon1Reserve = 990;
		// Slot 1 was emptied by the earlier use, so the new item lands there; from a reserve of
		// 990 it stops at 999.
		give(1, 1);
		p.useItem(inv[1]);
		assertEquals(999, Turret.getReserve(1));
	}
}
