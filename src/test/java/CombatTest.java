/*
 * JUnit tests that drive the live game in level 0 through GameTest helpers. They place p, press
 * and hold key codes, move actors with put, fire bullets directly with Params.fire, and then wait
 * for actor state and flag fields or read painted pixels. Several tests change shared statics
 * (weapon, ammo, hidden actors) and restore them, because the next test runs in the same level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Roll, pistol, guns, enemies and health, in level 0 of the running game. */
public class CombatTest extends InLevel {
	static Actor actor(int id) {
		return GameEngine2.getActor(id);
	}

	static int pixel(int x, int y) {
		// Reads one pixel from the frame GameTest.paint returns, which is 640 wide and row-major;
		// the top byte is masked off.
		return GameTest.paint()[y * 640 + x] & 0xffffff;
	}

	@Test
	public void doubleTapRolls() {
		GameTest.place(160, 200, 1);
		// Two presses of -4 about 80 ms apart must enter state 12. After release, the state must
		// return to 0 with x past 170, starting from 160.
		GameTest.game.keyPressed(-4);
		GameTest.sleep(80);
		GameTest.game.keyReleased(-4);
		GameTest.sleep(80);
		GameTest.game.keyPressed(-4);
		GameTest.waitFor(() -> p.state[3] == 12);
		GameTest.game.keyReleased(-4);
		GameTest.waitFor(() -> p.state[3] == 0);
		assertTrue(p.getX() > 170);
	}

	@Test
	public void pistolHitsAHunterThatDiesAndRespawnsAtItsAnchor() {
		Actor h = actor(6);
		// The test waits for state 0 with intState[17] below zero before moving h, then sets
		// intState[4] to 25.
		GameTest.waitFor(() -> h.state[3] == 0 && h.intState[17] < 0);
		GameTest.put(h, 400, 600);
		h.intState[4] = 25;
		GameTest.place(360, 594, 1);
		GameTest.hold(-5, 2);
		GameTest.waitFor(() -> h.floatTexts.size() > 0);
		GameTest.waitFor(() -> h.intState[4] == 0);
		GameTest.waitFor(() -> h.state[3] == 13);
		assertTrue(!h.hasFlag(16));
		GameTest.waitFor(() -> h.hasFlag(16) && !h.hasFlag(128));
		// After respawning, intState[4] is back to intState[5], and h lies in actor 11's box.
		assertEquals(h.intState[5], h.intState[4]);
		short[] anchor = actor(11).getBox();
		assertTrue(MathUtil.inRange2D(h.getX(), h.getY(), anchor[0], anchor[1], anchor[2], anchor[3]));
	}

	@Test
	public void gunsAimSwitchTargetAndReload() {
		GameTest.place(1000, 250, 3);
		// Key 35 moves the weapon class from 0 to 1; the two presses at the end bring it back to
		// 0.
		GameTest.hold(35, 1);
		assertEquals(1, Turret.curWeaponClass);
		assertEquals(1, p.state[6]);
		Actor hunter = actor(7);
		GameTest.put(hunter, 1000, 300);
		GameTest.put(actor(8), 1000, 200);
		GameTest.hold(-5, 1);
		GameTest.waitFor(() -> p.state[3] == 13);
		// With hunter at y 300 and actor 8 at y 200, hunter must be chosen first; key 48 must then
		// switch to another target.
		assertEquals("the unit in front comes first", hunter, p.target);
		GameTest.hold(48, 1);
		assertTrue(p.target != hunter && p.target != null);
		Turret.weapon1Clip = 15;
		int total = Turret.weapon1Clip + Turret.weapon1Reserve;
		GameTest.hold(-5, 6);
		GameTest.waitFor(() -> p.state[3] == 13);
		assertTrue("a shot costs a round", Turret.weapon1Clip + Turret.weapon1Reserve < total);
		Turret.weapon1Clip = 1;
		// With a clip of 1, one shot reaches state 16 and then 13 with the clip refilled to 15.
		GameTest.hold(-5, 6);
		GameTest.waitFor(() -> p.state[3] == 16);
		GameTest.waitFor(() -> p.state[3] == 13);
		assertEquals("an empty clip reloads by itself", 15, Turret.weapon1Clip);
		Turret.weapon1Clip = 3;
		int reserve = Turret.weapon1Reserve;
		// Key 42 reloads by hand: a clip of 3 takes 12 from the reserve to reach 15.
		GameTest.hold(42, 1);
		GameTest.waitFor(() -> Turret.weapon1Clip == 15);
		assertEquals(reserve - 12, Turret.weapon1Reserve);
		Turret.weapon1Clip = 0;
		Turret.weapon1Reserve = 0;
		GameTest.hold(-5, 6);
		GameTest.waitFor(() -> p.state[3] == 13);
		assertEquals("an empty gun does not fire", 0, Turret.weapon1Clip);
		Turret.weapon1Reserve = reserve;
		GameTest.hold(35, 1);
		GameTest.hold(35, 1);
		assertEquals(0, Turret.curWeaponClass);
	}

	@Test
	public void aTargetThatDiedIsNotAimedAtAfterAReload() {
		Actor front = actor(7);
		Actor second = actor(6);
		GameTest.waitFor(() -> second.hasFlag(16) && !second.hasFlag(128) && !front.hasFlag(128));
		Vector hidden = new Vector();
		for (int i = 0; i < GameEngine2.actorCount; i++) {
			Actor a = actor(GameEngine2.actorIds[i]);
			// Hides every other side 4 or 5 actor, and every KnightUnit, by clearing flag 8, so
			// only front and second can be targets. The finally block restores them and weapon 0.
			if (a != front && a != second && a.intState != null && a.hasFlag(8)
					&& (a.intState[1] == 4 || a.intState[1] == 5 || a instanceof KnightUnit)) {
				a.clearFlag(8);
				hidden.addElement(a);
			}
		}
		try {
			GameTest.place(1000, 250, 3);
			GameTest.hold(35, 1);
			GameTest.put(front, 1000, 300);
			GameTest.put(second, 1000, 200);
			GameTest.hold(-5, 1);
			GameTest.waitFor(() -> p.state[3] == 13);
			GameTest.hold(48, 1);
			assertEquals(second, p.target);
			second.intState[4] = 1;
			// Angle 270 moves the bullet down from 30 px above second. Power 100 gives damage 10
			// against intState[4] 1.
			Params.fire(p, second.getX(), second.getY() - 30, 0, 270, 20, 100, 0);
			GameTest.waitFor(() -> second.hasFlag(128));
			GameTest.hold(42, 1);
			GameTest.waitFor(() -> p.state[3] == 13);
			assertEquals("the one left", front, p.target);
			GameTest.hold(35, 1);
			GameTest.hold(35, 1);
		} finally {
			p.setWeaponType((byte) 0);
			for (int i = 0; i < hidden.size(); i++) {
				((Actor) hidden.elementAt(i)).setFlag(8);
			}
		}
	}

	@Test
	public void aClosingHunterInLineWithThePlayerAttacks() {
		Actor h = actor(6);
		GameTest.waitFor(() -> h.hasFlag(16) && !h.hasFlag(128) && h.state[3] != 9);
		GameTest.place(460, 620, 0);
		// With paused set, update returns before tick, so the new position and state 12 stay until
		// play resumes.
		GameEngine2.paused = true;
		GameTest.sleep(150);
		h.setPos((short) 400, (short) 620);
		h.setState((short) 12);
		GameEngine2.paused = false;
		GameTest.waitFor(() -> h.state[3] != 12);
	}

	@Test
	public void mageGrabsAndFirePressesBreakFree() {
		Actor mage = actor(10);
		GameTest.place(690, 620, 1);
		GameTest.game.keyPressed(-4);
		// Moving toward the mage must give p state 18 and the mage state 5; five fire presses must
		// bring the mage to 15 and p back to 0.
		GameTest.waitFor(() -> p.state[3] == 18);
		GameTest.game.keyReleased(-4);
		assertEquals(5, mage.state[3]);
		for (int i = 0; i < 5; i++) {
			GameTest.hold(-5, 1);
		}
		GameTest.waitFor(() -> mage.state[3] == 15);
		GameTest.waitFor(() -> p.state[3] == 0);
	}

	@Test
	public void shotKnightBlowsUpAndHurtsWhatStandsNear() {
		Actor knight = actor(9);
		Actor hunter = actor(8);
		GameTest.place(900, 374, 1);
		GameTest.waitFor(() -> hunter.hasFlag(16) && (hunter.state[3] == 0 || hunter.state[3] == 5));
		GameTest.put(hunter, 1000, 350);
		// Shooting the knight must reach its state 8, and the hunter moved next to it must get
		// flag 256.
		GameTest.hold(-5, 2);
		GameTest.waitFor(() -> knight.state[3] == 8);
		GameTest.waitFor(() -> hunter.hasFlag(256));
	}

	@Test
	public void dyingHunterLeavesAnEffect() {
		Actor h = actor(7);
		GameTest.place(860, 260, 1);
		GameTest.put(h, 900, 200);
		h.intState[4] = 1;
		// Angle 0 moves the bullet right, from x 860 toward h at 900.
		Params.fire(p, 860, 200, 0, 0, 20, 100, 0);
		GameTest.waitFor(() -> h.hasFlag(256));
		GameTest.waitFor(() -> {
			for (int c : GameTest.paint()) {
				// The test passes once any painted pixel has this colour.
				if ((c & 0xffffff) == 0xffe040) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void aLethalShotEndsPlayThenTheMainMenu() {
		GameTest.place(300, 200, 0);
		// Power -10 gives damage -1, and angle 180 moves the bullet left from 330 toward p at 300.
		Params.fire(actor(6), 330, 200, 0, 180, 20, -10, 0);
		GameTest.waitFor(() -> p.hasFlag(256) && GameTest.field(MenuScreen.class, "activeState") == 7);
		// Key -7 leaves menu state 7 for the main menu. GameTest.menu(0) starts a new game, and p
		// is refreshed so later tests use the new player.
		GameTest.hold(-7, 2);
		GameTest.waitFor(() -> GameEngine2.player == null);
		GameTest.menu(0);
		GameTest.waitFor(() -> GameEngine2.player != null && !GameEngine2.transitioning);
		p = GameEngine2.player;
	}

	@Test
	public void healthBarrelShowsThirdsAndRegenerates() {
		GameTest.place(160, 200, 1);
		// Pixel (60, 40) is 0x30c030 at full health, 0xe0e030 after -50, and 0xd03030 after a
		// further -30. The test then expects intState[4] to have grown after 2.5 s.
		assertEquals(0x30c030, pixel(60, 40));
		p.changeHealth(-50);
		assertEquals(0xe0e030, pixel(60, 40));
		p.changeHealth(-30);
		assertEquals(0xd03030, pixel(60, 40));
		int hp = p.intState[4];
		GameTest.sleep(2500);
		assertTrue(p.intState[4] > hp);
		assertNotNull(GameEngine2.player);
	}
}
