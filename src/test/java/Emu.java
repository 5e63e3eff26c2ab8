/*
 * Emu: MicroEmulator without a window, inside the test JVM.
 *   Emu.init()                 idempotent; device 640x360 (--resizableDevice), RMS in memory,
 *                              no MIDlet; as in the real run a full-screen Canvas is 640x360,
 *                              a normal one keeps the device's 176x176
 *   Emu.start(String midlet)   starts that MIDlet class the way the emulator does (constructor,
 *                              startApp); a MIDlet already running is destroyed first
 *   Emu.sync()                 waits until the MIDlet's queued UI events (setCurrent, paint,
 *                              keys, callSerially) and the events those queue have run
 *   Emu.current()              the current Displayable of the running MIDlet (or null)
 *   Emu.key(int keyCode)       presses and releases a key on the current screen, then sync()
 *   Emu.tap(int x, int y)      taps the current screen (pointer press and release), then sync()
 *   Emu.stop()                 destroys the running MIDlet and ends the emulator's timer threads
 *                              (they are not daemons: call it in @AfterClass); init() may follow
 * A MIDlet that calls notifyDestroyed is not followed by MicroEmulator's launcher here.
 * MIDlets are loaded by the test's own class loader (--usesystemclassloader), so tests see
 * their static fields.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;

public final class Emu {
	private static Common common;
	private static J2SEInputMethod input;

	private Emu() {
	}

	public static synchronized void init() {
		// Idempotent: a second call does nothing.
		if (common != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Logger.setLocationEnabled(false);
		input = new J2SEInputMethod();
		common = new Common(new EmulatorContext() {
			private DisplayComponent component = new NoUiDisplayComponent();
			private DeviceDisplay display = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				// Resources come from the MIDlet's own class when one runs, else from this class.
				return (m != null ? m.getClass() : Emu.class).getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				// Only logged; returning false means nothing is opened.
				System.out.println("platformRequest: " + url);
				return false;
			}
		}) {
			// as Common, but without its launcher MIDlet, whose Display timer would keep the JVM alive
			public void notifyDestroyed(MIDletContext c) {
				notifyImplementationMIDletDestroyed();
				MIDletAccess a = c.getMIDletAccess();
				if (a != null && a.getDisplayAccess() != null) {
					a.getDisplayAccess().clean();
					a.setDisplayAccess(null);
				}
			}
		};
		// Initialised without a MIDlet; start() passes the class name again.
		common.initParams(args(null), device(), J2SEDevice.class);
	}

	public static synchronized void start(String midletClassName) {
		init();
		common.initParams(args(midletClassName), device(), J2SEDevice.class);
		common.initMIDlet(true);
		sync();
	}

	public static synchronized void stop() {
		if (common == null) {
			return;
		}
		MIDletAccess a = MIDletBridge.getMIDletAccess();
		if (a != null) {
			try {
				a.destroyApp(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		input.dispose();
		try {
			// The key-release timer is not a daemon and keeps the JVM alive unless cancelled; this
			// depends on that private field name and fails loudly if it is missing.
			Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
			f.setAccessible(true);
			((Timer) f.get(input)).cancel();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		MIDletBridge.setCurrentMIDlet(null);
		common = null;
	}

	public static void sync() {
		// Run twice so events queued by the first batch also run.
		sync1();
		sync1();
	}

	private static void sync1() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m == null || MIDletBridge.getMIDletAccess(m).getDisplayAccess() == null) {
			return;
		}
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		// The lock is taken before callSerially so the notify cannot happen before wait starts.
		synchronized (done) {
			Display.getDisplay(m).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						ran[0] = true;
						done.notifyAll();
					}
				}
			});
			// Gives up after 5 seconds without reporting it.
			long end = System.currentTimeMillis() + 5000;
			while (!ran[0] && System.currentTimeMillis() < end) {
				try {
					done.wait(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public static void key(int keyCode) {
		DisplayAccess d = display();
		// Press and release go in back to back, before any sync.
		d.keyPressed(keyCode);
		d.keyReleased(keyCode);
		sync();
	}

	public static void tap(int x, int y) {
		DisplayAccess d = display();
		d.pointerPressed(x, y);
		d.pointerReleased(x, y);
		sync();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	public static Displayable current() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		return m == null ? null : Display.getDisplay(m).getCurrent();
	}

	private static DeviceEntry device() {
		return new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
	}

	private static List<String> args(String midlet) {
		List<String> a = new ArrayList<String>();
		a.add("--usesystemclassloader");
		a.add("--rms");
		a.add("memory");
		a.add("--resizableDevice");
		a.add("640");
		a.add("360");
		if (midlet != null) {
			a.add(midlet);
		}
		return a;
	}
}
