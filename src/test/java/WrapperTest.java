/*
 * Tests the wrapper path with MicroEmulator running headless. With the compat property set to
 * "false", the MIDlet first shows the wrapper screen, and a tap hands over to the game. The class
 * also covers downloads through DownloadTask from a local StubServer and RecordStoreHelper reads
 * and writes. engine() builds a GameEngine whose logError appends to the test's log, so results
 * and errors can be compared as strings.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Start in non-compatibility mode, downloads and records; headless MicroEmulator.
public class WrapperTest {
	static StubServer server;
	static final byte[] FILE = { 7, 8, 9 };
	StringBuffer log = new StringBuffer();

	@BeforeClass
	public static void setUp() throws Exception {
		Emu.init();
		// Port 0 lets the system pick a free port; getUrl then gives its address.
		server = new StubServer(0, FILE);
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
		System.clearProperty(GameEngine.COMPAT);
		Emu.stop();
	}

	GameEngine engine() {
		System.setProperty(GameEngine.COMPAT, "false");
		Emu.start("JMIDlet");
		// This override sends wrapper errors into log instead of standard error.
		return new GameEngine(Display.getDisplay(CMIDlet.instance), CMIDlet.instance, 240, 320) {
			public void logError(String message) {
				log.append(message).append(';');
			}
		};
	}

	@Test
	public void nonCompatModeShowsWrapperThenGame() {
		System.setProperty(GameEngine.COMPAT, "false");
		Emu.start("JMIDlet");
		assertFalse(JMIDlet.compatMode);
		assertNotNull(JMIDlet.engine);
		assertSame(JMIDlet.engine.getScreen(), Emu.current());
		// A tap ends the wrapper screen, which clears JMIDlet.engine and shows the game.
		Emu.tap(320, 180);
		assertNull(JMIDlet.engine);
		// the game's loop reaches its menu here, not in the next class, where it would reset the keys
		GameTest.waitForMenu();
	}

	@Test
	public void compatModeIsDefault() {
		System.clearProperty(GameEngine.COMPAT);
		assertTrue(GameEngine.isCompatMode());
	}

	String download(String url) throws Exception {
		GameEngine owner = engine();
		// The listener logs the result and the finish, and the finish wakes the waiting test.
		owner.getScreen().setListener(new ScreenListener() {
			public void onResult(boolean success) {
				log.append("result ").append(success).append(';');
			}

			public synchronized void onFinish() {
				log.append("finish;");
				notifyAll();
			}
		});
		DownloadTask task = new DownloadTask(owner, url, "dl");
		ScreenListener l = owner.getScreen().getListener();
		// The task starts while the test holds the listener's lock, so onFinish, being
		// synchronized, cannot notify before wait begins; wait gives up after 5 s.
		synchronized (l) {
			task.start();
			l.wait(5000);
		}
		task.release();
		return log.toString();
	}

	@Test
	public void downloadStoresFile() throws Exception {
		System.setProperty(StubServer.URL_SETTING, server.getUrl());
		// The result must come before the finish, and the file is stored as record 1 of "dl".
		assertEquals("result true;finish;", download(System.getProperty(StubServer.URL_SETTING)));
		RecordStore rs = RecordStore.openRecordStore("dl", false);
		assertArrayEquals(FILE, rs.getRecord(1));
		rs.closeRecordStore();
	}

	@Test
	public void downloadFromClosedPortFails() throws Exception {
		// The port is bound and then closed, so nothing listens on it and the download must report
		// false.
		java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		assertEquals("result false;finish;", download("http://127.0.0.1:" + port + "/file"));
	}

	@Test
	public void records() {
		GameEngine g = engine();
		byte[] a = { 1 };
		byte[] b = { 2, 3 };
		// Writing record 1 to a new store does not make a readable record; two appends then create
		// records 1 and 2, and writeRecord replaces record 1.
		RecordStoreHelper.writeRecord("rec", true, 1, a, g);
		assertNull(RecordStoreHelper.readRecord("rec", false, 1, g));
		RecordStoreHelper.appendRecord("rec", true, a, g);
		RecordStoreHelper.appendRecord("rec", true, b, g);
		assertArrayEquals(a, RecordStoreHelper.readRecord("rec", false, 1, g));
		RecordStoreHelper.writeRecord("rec", false, 1, b, g);
		assertArrayEquals(b, RecordStoreHelper.readRecord("rec", false, 1, g));
		assertEquals("", log.toString());
		// With create set to false, a missing store logs one error for the read and one for the
		// append.
		assertNull(RecordStoreHelper.readRecord("missing", false, 1, g));
		RecordStoreHelper.appendRecord("missing", false, a, g);
		assertEquals("error: not found rms 2;error: not found rms 2;", log.toString());
	}
}
