/*
 * Chooses one of two modes when constructed: in compat mode it defers to CMIDlet's lifecycle after
 * releasing any GameEngine, otherwise it builds a GameEngine for a 240x320 screen and start and
 * pause do nothing here. destroyApp calls notifyDestroyed in both modes.
 */
import javax.microedition.lcdui.Display;

public class JMIDlet extends CMIDlet {
	// 遊戲圖形引擎
	static GameEngine engine;
	
	// 保存Compatibility模式的旗標
	public static boolean compatMode = false;
	
	public JMIDlet() {
		// 判斷是否開啟Compatibility模式
		compatMode = GameEngine.isCompatMode();
		
		// Compatibility模式下不建立引擎
		if (compatMode) {
			return;
		}

		// 加入螢幕尺寸參數（240, 320）
		engine = new GameEngine(Display.getDisplay(this), this, 240, 320);
	}
	
	public void startApp() {
		if (compatMode) {
			try {
				// 釋放引擎資源
				releaseResources();
				
				// 開始遊戲
				super.startApp();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void pauseApp() {
		if (compatMode) {
			super.pauseApp();
		}
	}

	public void destroyApp(boolean unconditional) {
		if (compatMode) {
			try {
				super.destroyApp(unconditional);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		notifyDestroyed();
	}
	
	public static void releaseResources() {
		// A null engine makes repeat calls do nothing; in compat mode the constructor never
		// creates one.
		if (engine != null) {
			engine.dispose();
			engine = null;
			System.gc();
		}
	}
}
