// Stand-in for the operator wrapper library's GameEngine (the real library cannot be had).
// Setting: system property "wrapper.compat"; "false" turns compatibility mode off,
// anything else or unset keeps it on.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameEngine {
	public static final String COMPAT = "wrapper.compat";

	private WrapperScreen screen;

	public GameEngine(Display display, final MIDlet midlet, int width, int height) {
		screen = new WrapperScreen(width, height);
		screen.setListener(new ScreenListener() {
			public void onResult(boolean success) {
				WrapperScreen s = screen;
				if (s != null) {
					s.text = success ? "OK" : "Failed";
					s.repaint();
				}
			}

			// Stands for the wrapper handing the MIDlet back to the game when its screen is
			// done: the game then runs as in compatibility mode (JMIDlet.startApp releases
			// this engine and shows the game).
			public void onFinish() {
				JMIDlet.compatMode = true;
				((JMIDlet) midlet).startApp();
			}
		});
		display.setCurrent(screen);
	}

	public static boolean isCompatMode() {
		return !"false".equals(System.getProperty(COMPAT));
	}

	public WrapperScreen getScreen() {
		return screen;
	}

	public void logError(String message) {
		System.err.println("wrapper: " + message);
	}

	public void dispose() {
		screen = null;
	}
}
