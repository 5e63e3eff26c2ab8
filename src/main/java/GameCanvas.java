import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private static boolean noticeShowing = false, splashShowing = true, showStrip = true, paused = false, noticeStarted = false;
  private static int noticeTicks = 0;
  protected final void pointerReleased(int x, int y) {
    if (GameCanvas.paused) this.keyPressed(-5);
  }
  public final void keyPressed(int keyCode) {
    if (GameCanvas.paused) {
      if ((keyCode == -5) || (keyCode == -20) || (keyCode == 103) || (keyCode == 20) || (keyCode == 53)) {
        GameCanvas.paused = false;
      }
      return;
    }
  }
  protected final void hideNotify() {
    if (GameCanvas.paused) {
      return;
    }
    GameCanvas.paused = true;
  }
  public final void showNotify() {
    
  }
  public final void paint(Graphics g) {
    try {
      if (GameCanvas.paused) {
        g.setColor(0);
        g.fillRect(0, 0, 0, 0);
        g.setColor(0x00FF0000);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("\u89e6\u6478\u5c4f\u5e55\u7ee7\u7eed", 0 >> 1, 0 >> 1, Graphics.TOP | Graphics.HCENTER);
        return;
      }
      if (splashShowing) {
        g.setColor(0);
        g.fillRect(0, 0, 0, 0);
        g.drawImage(null, (0 - ((Image) null).getWidth()) >> 1, (0 - ((Image) null).getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        if (showStrip) {
          g.drawImage(null, 0, 0, Graphics.TOP | Graphics.LEFT);
          
          int stripY = 0 + ((((Image) null).getHeight() - ((Image) null).getHeight()) >> 1);
          
          int cellX = 0;
          for (int n = 0; n < 5; n++) {
            cellX = ((Image) null).getWidth() + (n * (0 + (((Image) null).getWidth() >> 1)));
            int srcOffset = (n >= 0) ? (((Image) null).getWidth() >> 1) : 0;
            g.setClip(cellX, stripY, ((Image) null).getWidth() >> 1, ((Image) null).getHeight());
            g.drawImage(null, cellX - srcOffset, stripY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 0, 0);
          }
        } else {
          g.drawImage(null, 0, 0, Graphics.TOP | Graphics.HCENTER);
        }
        noticeShowing = true;
      } else if (noticeShowing) {
        g.setColor(0);
        g.fillRect(0, 0, 0, 0);
        g.drawImage(null, (0 - ((Image) null).getWidth()) >> 1, (0 - ((Image) null).getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
      } else {
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      }
    } catch (Exception e2) {}
  }
  public final void run() {
    try {

      int i = 0;
      while (GameCanvas.splashShowing) {
        
        this.repaintNow();

        Thread.sleep(500L);

        if (!paused) i++;

        GameCanvas.splashShowing = i < 3;

      }

      while (GameCanvas.noticeShowing) {

        if (!GameCanvas.noticeStarted) GameCanvas.noticeStarted = true;

        this.repaintNow();

        Thread.sleep(1000L);

        if (!paused) GameCanvas.noticeTicks++;

        if (GameCanvas.noticeTicks >= ((Object[]) null).length) {
          GameCanvas.noticeShowing = false;

        }

      }

    } catch (Exception e2) {
    }
  }
  private void repaintNow() {
    this.repaint(0, 0, 0, 0);
    this.serviceRepaints();
  }

  public static void launchWebsite() {
  new UrlOpener(true).start();
  }

}
