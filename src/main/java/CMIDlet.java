/*
 * MIDlet entry point that builds one shared GameEngine2 screen on the first startApp and shows it
 * on every start. destroyApp shuts GameEngine2 down and drops the screen, so a later start builds
 * a new one; the constructor stores itself in instance, which startApp needs to reach the Display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
	private static GameEngine2 mainScreen;
	public static CMIDlet instance;
	
	public CMIDlet() {
		instance = this;
	}
	
	public void startApp() {
		// 如果首次遊戲，則新建一個 GameEngine2 實例
		if (mainScreen == null) {
			mainScreen = new GameEngine2();
		}
		
		// 把 mainScreen 設為當前的畫面
		Display.getDisplay(instance).setCurrent(mainScreen);
	}
	
	public void pauseApp() {
		// 不做任何事
	}

	public void destroyApp(boolean unconditional) {
		GameEngine2.shutdown();
		
		// 釋放 mainScreen
		mainScreen = null;
	}
}
