/*
 * Shows a Game canvas and starts its update thread unless Scene.host is already set, since
 * startApp also runs on resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    protected void startApp() {
        if (Scene.host == null) {
            Game game = new Game();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
