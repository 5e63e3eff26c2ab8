/*
 * Canvas for the startup sequence. run() steps a splash phase and then a notice phase, repainting
 * synchronously at each step, while paint() draws whichever phase the static flags select. The
 * splash lasts three unpaused half-second steps and shows a logo over a loading strip; painting it
 * arms the notice phase. Each notice image is then shown for one unpaused second. Hiding the
 * canvas pauses the counters, and paint shows a centred red message until a resume key or a
 * pointer release arrives.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private static boolean noticeShowing = false, splashShowing = true, showStrip = true, paused = false, noticeStarted = false;
  private static int noticeTicks = 0;
  private static Image logo = MathUtil.loadImage("logo"), bar = MathUtil.loadImage("loading"), cell = MathUtil.loadImage("loadcell");
  private static Object[] notices = {MathUtil.loadImage("notice0"), MathUtil.loadImage("notice1")};
  protected final void pointerReleased(int x, int y) {
    // A pointer release while paused is treated as key code -5, so touch input can resume.
    if (GameCanvas.paused) this.keyPressed(-5);
  }
  public final void keyPressed(int keyCode) {
    if (GameCanvas.paused) {
      // Only these codes end the pause. When the canvas is not paused, keys do nothing here.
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
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x00FF0000);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("\u89e6\u6478\u5c4f\u5e55\u7ee7\u7eed", getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
        return;
      }
      if (splashShowing) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(logo, (getWidth() - logo.getWidth()) >> 1, (getHeight() - logo.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        if (showStrip) {
          g.drawImage(bar, 0, getHeight() - bar.getHeight(), Graphics.TOP | Graphics.LEFT);
          
          int stripY = getHeight() - bar.getHeight() + ((bar.getHeight() - cell.getHeight()) >> 1);
          
          int cellX = 0;
          // Each of the five cells is drawn through a clip half the image's width. srcOffset is
          // always that half, so the image's right half shows. A 20-px cell on a 240-px canvas
          // lands at x = 100, 114, 128, 142 and 156.
          for (int n = 0; n < 5; n++) {
            cellX = (getWidth() >> 1) - cell.getWidth() + (n * (4 + (cell.getWidth() >> 1)));
            int srcOffset = (n >= 0) ? (cell.getWidth() >> 1) : 0;
            g.setClip(cellX, stripY, cell.getWidth() >> 1, cell.getHeight());
            g.drawImage(cell, cellX - srcOffset, stripY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
          }
        } else {
          g.drawImage(logo, getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }
        noticeShowing = true;
      } else if (noticeShowing) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        Image notice = (Image) notices[noticeTicks];
        g.drawImage(notice, (getWidth() - notice.getWidth()) >> 1, (getHeight() - notice.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
      } else {
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      }
    } catch (Exception e2) {}
  }
  public final void run() {
    try {

      int i = 0;
      // A paused step repaints but does not count, so the splash waits out the pause.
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

        // With two notice images, the phase ends after two unpaused one-second steps.
        if (GameCanvas.noticeTicks >= notices.length) {
          GameCanvas.noticeShowing = false;

        }

      }

    } catch (Exception e2) {
    }
  }
  /**
   * serviceRepaints blocks until the pending repaint is painted, so each frame appears before the
   * sleep begins.
   */
  private void repaintNow() {
    this.repaint(0, 0, getWidth(), getHeight());
    this.serviceRepaints();
  }

  public static void launchWebsite() {
  new UrlOpener(true).start();
  }

}
