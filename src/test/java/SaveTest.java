/*
 * Checks save and continue, touch input and the main menu's third entry through the running
 * MIDlet. leaveAndContinue exits play through the pause menu, runs a callback that can change live
 * state, then relaunches and continues from main menu entry 1, so the asserts pass only if the
 * loaded save restores the state. Each test launches or starts a game itself, and the emulator
 * stops after the class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

/** Touch, save and continue, and the "more games" entry of the main menu. */
public class SaveTest {
	@AfterClass
	public static void stop() {
		Emu.stop();
	}

	/**
	 * The touch version of GameTest.hold: the pointer stays down ticks × 71 + 40 ms, then the test
	 * waits 150 ms after the release.
	 */
	static void tap(int x, int y, int ticks) {
		GameTest.game.pointerPressed(x, y);
		GameTest.sleep(ticks * 71L + 40);
		GameTest.game.pointerReleased(x, y);
		GameTest.sleep(150);
	}

	@Test
	public void continueRestoresWhatWasSavedWhenPlayWasLeft() throws Exception {
		GameTest.launch();
		// Deleting the "save" store makes continue find no save.
		if (RecordStore.listRecordStores() != null) {
			RecordStore.deleteRecordStore("save");
		}
		GameTest.menu(1);
		GameTest.sleep(1500);
		assertNull("continue with no save stays on the menu", GameEngine2.player);
		GameTest.menu(0);
		GameTest.waitFor(() -> GameEngine2.player != null && !GameEngine2.transitioning);
		Turret p = GameEngine2.player;
		GameTest.place(200, 300, 1);
		Turret.addItem(0, 0, 2);
		GameTest.sleep(300);
		// This closes the reward screen that addItem opened.
		GameTest.hold(-6, 1);
		p.changeHealth(-40);
		// Key code 35 is '#', and the later checks expect weapon class 1 and player state[6] 1 to
		// come back.
		GameTest.hold(35, 1);
		Turret.weapon1Clip = 7;
		int hp = p.intState[4];
		// Clearing the inventory and weapon class before continuing means only the load can bring
		// them back.
		leaveAndContinue(() -> {
			Turret.clearInventory();
			Turret.curWeaponClass = 0;
		});
		p = GameEngine2.player;
		assertEquals(200, p.getX());
		// Health after loading must be within 4 of the value before leaving.
		assertTrue(Math.abs(p.intState[4] - hp) <= 4);
		assertEquals(1, Turret.curWeaponClass);
		assertEquals(1, p.state[6]);
		assertEquals(7, Turret.weapon1Clip);
		assertEquals(2, Turret.inventory[0].getCount());
	}

	/** Leaves play through the pause menu, runs {@code between}, then continues from the main menu. */
	static void leaveAndContinue(Runnable between) {
		GameTest.hold(-6, 1);
		// The pause menu cursor is set straight to entry 2; fire asks for confirmation, and the
		// left soft key confirms.
		MenuScreen.menuIndex_local = 2;
		GameTest.hold(-5, 1);
		GameTest.hold(-6, 1);
		GameTest.waitFor(() -> GameEngine2.player == null);
		between.run();
		GameTest.launch();
		GameTest.menu(1);
		GameTest.waitFor(() -> GameTest.field(GameEngine2.class, "gameState") == 4 && !GameEngine2.transitioning);
	}

	@Test
	public void aGameLeftInPushModeContinuesWalking() {
		GameTest.newGame();
		// The box is placed 27 to the player's right, and fire puts the player in push mode (14);
		// after continuing, walking left must still move it.
		GameTest.put(GameEngine2.getActor(0), 320, 176);
		GameTest.place(293, 176, 1);
		GameTest.hold(-5, 1);
		assertEquals(14, GameEngine2.player.state[3]);
		leaveAndContinue(() -> { });
		Turret p = GameEngine2.player;
		int x = p.getX();
		GameTest.hold(-3, 6);
		assertTrue(p.getX() < x);
	}

	@Test
	public void everyActorClassRoundTripsThroughSaveAndLoad() throws Exception {
		GameTest.newGame();
		// The world is paused so that no actor changes between its save and its load.
		GameEngine2.paused = true;
		GameTest.sleep(150);
		try {
			for (int i = 0; i < GameEngine2.actorCount; i++) {
				Actor a = GameEngine2.getActor(GameEngine2.actorIds[i]);
				ByteArrayOutputStream first = new ByteArrayOutputStream();
				a.save(new DataOutputStream(first));
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(first.toByteArray()));
				a.load(in);
				// Loading must read every byte that save wrote, and a second save must match the
				// first byte for byte; the message names the actor class that fails.
				assertEquals(a.getClass().getName(), 0, in.available());
				ByteArrayOutputStream again = new ByteArrayOutputStream();
				a.save(new DataOutputStream(again));
				assertArrayEquals(a.getClass().getName(), first.toByteArray(), again.toByteArray());
			}
		} finally {
			GameEngine2.paused = false;
		}
	}

	@Test
	public void tapsWalkFireAndPause() {
		GameTest.newGame();
		Turret p = GameEngine2.player;
		GameTest.place(160, 200, 1);
		// A tap at (110, 290) held for 10 ticks walks the player right of 170; a tap at (570, 290)
		// starts state 5, which must return to 0; a tap at (320, 14) pauses.
		tap(110, 290, 10);
		assertTrue(p.getX() > 170);
		tap(570, 290, 2);
		GameTest.waitFor(() -> p.state[3] == 5);
		GameTest.waitFor(() -> p.state[3] == 0);
		tap(320, 14, 2);
		assertTrue(GameEngine2.paused);
		// With entry 0 selected, the same tap at (570, 290) leaves the pause menu.
		MenuScreen.menuIndex_local = 0;
		tap(570, 290, 2);
		GameTest.waitFor(() -> !GameEngine2.paused);
	}

	@Test
	public void moreGamesHandsTheUrlToTheHostAndComesBack() {
		GameTest.launch();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The host request is printed to standard output, so it is captured; the finally block
		// restores the stream even if the menu step fails.
		System.setOut(new PrintStream(printed));
		try {
			GameTest.menu(2);
			GameTest.sleep(500);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("platformRequest: http://games.example/gamecms/go/jpgd"));
		// The game must still be on screen afterwards, and entry 0 must still start a game.
		assertTrue(Emu.current() instanceof GameEngine2);
		GameTest.menu(0);
		GameTest.waitFor(() -> GameEngine2.player != null);
	}
}
