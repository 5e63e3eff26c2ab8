// Stand-in for the operator wrapper library's screen (the real library cannot be had):
// a flat placeholder of the wrapper's size with a line of text; a key or a tap ends it.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrapperScreen extends Canvas {
	private int width;
	private int height;
	private ScreenListener listener;
	String text = "Wrapper";

	public WrapperScreen(int width, int height) {
		this.width = width;
		this.height = height;
		setFullScreenMode(true);
	}

	public ScreenListener getListener() {
		return listener;
	}

	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	protected void paint(Graphics g) {
		int x = (getWidth() - width) / 2;
		int y = (getHeight() - height) / 2;
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x204080);
		g.fillRect(x, y, width, height);
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		g.drawString(text, x + width / 2, y + height / 2, Graphics.TOP | Graphics.HCENTER);
	}

	protected void keyPressed(int keyCode) {
		done();
	}

	protected void pointerPressed(int x, int y) {
		done();
	}

	private void done() {
		if (listener != null) {
			listener.onFinish();
		}
	}
}
