import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once in MicroEmulator's headless device and drives its GameCore the way the
 * device does: a layout point (x, y) is the raw point (240 - y, x), and each frame is one update.
 */
final class Game {

    static GameCore core;
    static TouchInput touch;

    static GameCore start() throws InterruptedException {
        if (core == null) {
            Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
            // startApp runs on the emulator's thread: wait until GameCore is current
            for (int i = 0; i < 100 && core == null; i++) {
                Thread.sleep(50);
                core = (GameCore) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
            touch = TouchInput.getInstance(core);
        }
        return core;
    }

    /**
     * Ends the game loop, so that each test steps the frames itself.
     */
    static void stopLoop() throws InterruptedException {
        start();
        core.running = false;
        Thread.sleep(GameCore.FRAME_TIME * 4);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            touch.update();
        }
    }

    static void press(int x, int y) {
        core.pointerPressed(240 - y, x);
        frames(1);
    }

    static void drag(int x, int y) {
        core.pointerDragged(240 - y, x);
        frames(1);
    }

    static void lift(int x, int y) {
        core.pointerReleased(240 - y, x);
        frames(1);
    }

    static void tap(int x, int y) {
        press(x, y);
        lift(x, y);
    }

    /**
     * Enters a screen as the game does: set its fields, then state; the next frame lays it out.
     */
    static void enter(int state) {
        GameCore.state = 0;
        frames(12);
        GameCore.state = state;
        frames(1);
    }
}
