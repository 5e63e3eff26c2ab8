import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests that play level 0 of a new game in the running MIDlet. */
public abstract class InLevel {
	static Turret p;

	/**
	 * Each subclass gets one new game in level 0 for all its tests, and the emulator stops after
	 * them.
	 */
	@BeforeClass
	public static void start() {
		GameTest.newGame();
		p = GameEngine2.player;
	}

	@AfterClass
	public static void stop() {
		Emu.stop();
	}
}
