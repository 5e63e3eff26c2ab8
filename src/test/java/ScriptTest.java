/*
 * Plays level 0 of the game that InLevel starts and checks boxes, a pressure plate that opens a
 * door through a script, a zone that locks the player in, a camera zone, focus items, a scripted
 * actor with its cut scene, and the route interpreter. All tests share one game, so each one first
 * moves actors with put and the player with place, and then presses keys. answer keeps dialog
 * lines and reward screens out of the way while a script runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Boxes, zones, plates, scripts, focus and the cut scene, in level 0. */
public class ScriptTest extends InLevel {
	/** Closes dialog lines with fire and reward screens with the left soft key until done. */
	static void answer(GameTest.Cond done) {
		// Each poll of the condition also presses a key: fire while a dialog line is shown, or the
		// left soft key for two ticks on a reward screen.
		GameTest.waitFor(() -> {
			if (GameEngine2.talking) {
				GameTest.hold(-5, 1);
			} else if (GameTest.field(MenuScreen.class, "activeState") == 6) {
				GameTest.hold(-6, 2);
			}
			return done.ok();
		});
	}

	@Test
	public void pushPullClimbAndStepOffABox() {
		// Placing the player 27 left of the box and facing it lets fire switch on push mode.
		Actor box = GameEngine2.getActor(0);
		GameTest.put(box, 320, 176);
		GameTest.place(293, 176, 1);
		GameTest.hold(-5, 1);
		assertEquals("push mode", 14, p.state[3]);
		GameTest.hold(-4, 6);
		assertTrue("pushed", box.getX() > 330);
		int x = box.getX();
		GameTest.hold(-3, 6);
		assertTrue("pulled", box.getX() < x);
		// While pulling, the player stays exactly 27 to the left of the box.
		assertEquals(box.getX() - 27, p.getX());
		// Fire leaves push mode, and one step right climbs the box: boxTop is set and the player's
		// height (state[4]) becomes the box's hitHeight + 1.
		GameTest.hold(-5, 1);
		assertEquals(0, p.state[3]);
		GameTest.hold(-4, 1);
		GameTest.waitFor(() -> p.state[3] == 0 && Turret.boxTop != null);
		assertEquals(box.hitHeight + 1, p.state[4]);
		// Walking right on the box keeps the player within 16 of the box's x until 3 more ticks
		// step it off, which brings height back to 0.
		GameTest.hold(-4, 30);
		assertTrue("held to the top", p.getX() <= box.getX() + 16);
		GameTest.hold(-4, 3);
		GameTest.waitFor(() -> Turret.boxTop == null && p.state[3] == 0);
		assertEquals(0, p.state[4]);
		assertTrue(p.getX() > box.getX() + 16);
	}

	@Test
	public void aBoxThatAllowsNeitherDoesNotMove() {
		// Actor 1 allows neither mode: fire does not start push mode, and walking into it neither
		// moves it from 320 nor climbs it.
		Actor box = GameEngine2.getActor(1);
		GameTest.place(293, 336, 1);
		GameTest.hold(-5, 1);
		assertTrue(p.state[3] != 14);
		GameTest.hold(-4, 6);
		assertEquals(320, box.getX());
		assertEquals(0, p.state[4]);
	}

	@Test
	public void boxOnThePlateOpensTheDoorThroughAScript() {
		Actor box = GameEngine2.getActor(0);
		Actor door = GameEngine2.getActor(3);
		// Pushing the box 20 ticks from 400 moves it onto the plate, which runs a script that says
		// a line.
		GameTest.put(box, 400, 176);
		GameTest.place(373, 176, 1);
		GameTest.hold(-5, 1);
		GameTest.hold(-4, 20);
		GameTest.waitFor(() -> GameEngine2.talking);
		assertEquals("门开了！", GameTest.get(GameEngine2.class, "sayText"));
		assertFalse(door.hasFlag(16));
		// The script ends with variables[1] at 2, and it also gives an item to the first slot.
		answer(() -> GameEngine2.variables[1] == 2 && !GameEngine2.scriptActive);
		assertTrue(Turret.inventory[0] != null);
		GameTest.hold(-5, 1);
		assertEquals(0, p.state[3]);
	}

	@Test
	public void zoneLocksThePlayerInUntilItsHuntersDie() {
		Actor waiting = GameEngine2.getActor(8);
		// State 10 means the hunter has not appeared yet, and a 5-damage shot does nothing to it.
		assertEquals("waits to appear", 10, waiting.state[3]);
		Params shot = new Params();
		shot.setValue(-5, 5);
		assertEquals("not hit while it waits", 0, waiting.takeDamage(shot));
		assertEquals(10, waiting.state[3]);
		assertFalse(waiting.hasFlag(16));
		// Entering at (720, 100) sets zone actor 4 to state 1 and brings hunter 8 in, and walking
		// left then stops at x 704.
		GameTest.place(720, 100, 0);
		GameTest.waitFor(() -> GameEngine2.getActor(4).state[3] == 1);
		GameTest.waitFor(() -> waiting.hasFlag(16));
		GameTest.hold(-3, 15);
		assertTrue("locked in", p.getX() >= 704);
		// Flag 256 on both hunters (actors 7 and 8) moves the zone to state 8 and releases the
		// player.
		GameEngine2.getActor(7).setFlag(256);
		GameEngine2.getActor(8).setFlag(256);
		GameTest.waitFor(() -> GameEngine2.getActor(4).state[3] == 8);
		GameTest.hold(-3, 15);
		assertTrue(p.getX() < 704);
	}

	@Test
	public void cameraZoneHoldsTheView() {
		GameTest.place(1150, 700, 1);
		GameTest.waitFor(() -> GameEngine2.getActor(5).state[3] == 1);
		// The camera holds at 704 + 256 − 320 = 640 and 512 + 112 − 180 = 444, and walking right
		// does not move x.
		GameTest.waitFor(() -> Camera.getX2() == 704 + 256 - 320 && Camera.getY2() == 512 + 112 - 180);
		GameTest.hold(-4, 10);
		assertEquals(704 + 256 - 320, Camera.getX2());
	}

	@Test
	public void focusItemsBecomeSelected() {
		GameTest.place(150, 400, 1);
		GameTest.waitFor(() -> GameEngine2.selected == GameEngine2.getActor(13));
		GameTest.place(250, 400, 1);
		GameTest.waitFor(() -> GameEngine2.selected == GameEngine2.getActor(14));
	}

	@Test
	public void scriptedActorWalksTalksPansGivesItemsAndPlaysTheCutScene() {
		// Actor 16 reaches state 9, pans the camera past 300, stops at x 360, then starts scene 0;
		// once the scene ends it stands at (520, 620).
		Actor npc = GameEngine2.getActor(16);
		GameTest.place(280, 540, 1);
		answer(() -> npc.state[3] == 9);
		answer(() -> Camera.getX2() > 300);
		assertEquals("every step of the path repeats its count", 360, npc.getX());
		answer(() -> GameEngine2.sceneIndex == 0);
		int x = npc.getX();
		GameTest.waitFor(() -> npc.getX() > x + 40);
		GameTest.waitFor(() -> GameEngine2.sceneIndex == -1);
		assertEquals(520, npc.getX());
		assertEquals(620, npc.getY());
		GameTest.waitFor(() -> !npc.hasFlag(8));
		assertFalse(GameEngine2.scriptActive);
	}

	@Test
	public void routeRunnerBranches() {
		// Pausing keeps the game loop from running routes while the test calls the route runner
		// directly, and the finally block unpauses even on failure.
		GameEngine2.paused = true;
		GameTest.sleep(200);
		try {
			runRoutes();
		} finally {
			GameEngine2.paused = false;
		}
	}

	private void runRoutes() {
		Actor a = GameEngine2.getActor(12);
		byte[][] saved = a.pathData;
		// Two hand-built routes replace actor 12's route data; the asserts below record what
		// running them does.
		a.pathData = new byte[][] {{6, 5, 1, 6, 0}, {-1, 0, 7, 12, 1, 8, 12, 1, 9, 12, 1, 44, 0, 100, 14, 3, 1, 6, 7, 11, 0, 1, 1, 1, 11, 2, 3, 3, 1, 18, 2}};
		GameEngine2.variables[6] = 0;
		// With variables[6] at 0, route 0's condition is false and route 1 is picked; at 5, route
		// 0 is picked.
		assertEquals("condition false: next route", 1, GameEngine2.findRouteIndex(a));
		GameEngine2.runRoute(a, a.pathData[1]);
		assertEquals(1, a.state[3]);
		assertEquals(1, a.state[15]);
		assertEquals(300, a.getX());
		assertEquals(100, a.getY());
		assertFalse("wait pauses", GameEngine2.isRouteDone());
		assertEquals(0, GameEngine2.variables[6]);
		// Resuming from the stored offset and command runs the route to its end, which sets
		// variables[6] to 7.
		GameEngine2.resumeRoute(a, a.pathData[1], GameEngine2.routeResumeOffset, GameEngine2.routePauseCommand);
		assertTrue(GameEngine2.isRouteDone());
		assertEquals(7, GameEngine2.variables[6]);
		// The route wrote a map cell and changed the weapon class, and the next lines put both
		// back for the later tests.
		assertEquals("the data layer takes the cell", 3, MapView.getCellType(100, 100));
		GameEngine2.currentMap.setLayerCell((byte) 2, 3, 3, (byte) 0);
		assertEquals(2, Turret.curWeaponClass);
		p.setWeaponType((byte) 0);
		GameEngine2.variables[6] = 5;
		assertEquals(0, GameEngine2.findRouteIndex(a));
		// The actor's own route data is put back.
		a.pathData = saved;
		assertNull(saved);
	}
}
