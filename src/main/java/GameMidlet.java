import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows GameCore full screen and runs its loop on a thread of its own.
 */
public class GameMidlet extends MIDlet {

    private GameCore core;

    protected void startApp() {
        if (core == null) {
            core = new GameCore();
            core.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(core);
            new Thread(core).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (core != null) {
            core.running = false;
        }
    }
}
