/*
 * Thread that asks the running MIDlet's platform to open a fixed address, then restarts the game
 * and resets keys. With resumeGame true the restart runs even if the request throws; with false it
 * runs only if the request succeeds.
 */
import javax.microedition.midlet.MIDlet;

final class UrlOpener extends Thread {
    private final boolean resumeGame;
    UrlOpener(boolean resume) {
        resumeGame = resume;
    }
    public final void run() {
        try {
            String url = "http://games.example/gamecms/go/jpgd";
            ((MIDlet) CMIDlet.instance).platformRequest(url);
            System.out.println(new StringBuffer().append(">>..URL:").append(url).toString());
            if(!resumeGame) {
                GameEngine2.startGame();
                KeyInput.reset();
            }
        } catch (Exception e) {
        }
        if(resumeGame) {
            GameEngine2.startGame();
            KeyInput.reset();
        }
    }
}
