import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The engine: a full-screen canvas whose thread runs the game loop. It holds the game state that
 * TouchInput reads and writes, keeps the keys held, hands every touch to TouchInput and draws the
 * touch buttons.
 */
public class GameCore extends Canvas implements Runnable {

    /**
     * Milliseconds per frame. TouchInput counts its popup delays in frames.
     */
    public static final int FRAME_TIME = 50;

    /**
     * The game state. The game opens on the main menu (6).
     */
    public static int state = 6;
    public static boolean keyHandled = false;
    public static boolean tapCounterEnabled = true;

    public static boolean confirmVisible = false;
    public static int confirmType = 0;
    public static int confirmHeight = 40;
    public static int confirmChoice = 0;

    /**
     * Frame sizes of the game's fonts and sprite sheets: 0 the menu sheet, 1 the text font, 2 the
     * gameplay sheet.
     */
    public static GameFont[] fonts = {
            new GameFont(new short[]{240, 16, 16, 16, 16, 16, 20},
                    new short[]{31, 16, 16, 16, 16, 16, 13}),
            new GameFont(new short[]{8}, new short[]{12}),
            new GameFont(new short[]{
                    16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 24, 24, 24, 24, 24, 24, 24,
                    32, 32, 32, 32, 40, 40, 40, 40, 12, 12, 12, 12, 12, 12, 12, 12, 12,
                    12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 100},
                    new short[]{
                    16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 24, 24, 24, 24, 24, 24, 24,
                    32, 32, 32, 32, 40, 40, 40, 40, 12, 12, 12, 12, 12, 12, 12, 12, 12,
                    12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 10})};

    /**
     * Layout rows per screen and layout: column 3 is the first row's y, 9 the gap and 10 the step
     * between rows. Screen 2 is the main menu, 5 the option pages.
     */
    public static short[][][] layout = {{}, {}, {{0, 0, 0, 84, 0, 0, 0, 0, 0, 25, 15}}, {}, {},
            {{0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 30}}};
    public static int layoutIndex = 0;

    public static String[] mainMenuItems = {"Play", "Options", "Help", "About", "Exit"};
    public static String[] options = {"Sound", "Vibration", "Controls", "Language"};
    public static String[] extraOptions = {"Easy", "Normal", "Hard"};
    public static String[] listItems = {"Continue", "Restart", "Quit"};
    /**
     * One entry per menu item. Bit 31 marks a disabled item and 0x10000000 a hidden one.
     */
    public static int[] itemFlags = new int[8];
    public static int firstVisible = 0;
    public static int selectedIndex = 0;
    public static boolean selectionChanged = false;
    public static int optionIndex = 0;
    public static int menuId = 0;
    public static int subMenu = 0;
    public static int pageMode = 0;
    public static int controlMode = 0;

    public static Cinematic cinematic = null;
    public static Player player = null;
    public static Gameplay gameplay = new Gameplay();

    public static boolean storySkipped = false;
    public static boolean storyShown = false;
    public static boolean scrolling = false;
    public static int scrollY = 0;
    public static int[] lineCounts = {12};
    public static int lineSpacing = 18;
    public static boolean nextHidden = false;

    /**
     * The game's keys, one bit each in heldKeys.
     */
    private static final int[] KEYS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '#', '*', -6, -7};
    /**
     * One bit per entry of KEYS, set from the key's press to its release.
     */
    public static int heldKeys = 0;

    public boolean actionsEnabled = true;
    boolean running = true;
    private final TouchInput touch;

    public GameCore() {
        touch = TouchInput.getInstance(this);
    }

    private static int keyBit(int keyCode) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i] == keyCode) {
                return 1 << i;
            }
        }
        return 0;
    }

    public static boolean isKeyHeld(int keyCode) {
        return (heldKeys & keyBit(keyCode)) != 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit != 0) {
            heldKeys |= bit;
            keyHandled = true;
        }
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        touch.onPress(x, y);
    }

    protected void pointerReleased(int x, int y) {
        touch.onRelease(x, y);
    }

    protected void pointerDragged(int x, int y) {
        touch.onDrag(x, y);
    }

    /**
     * The project ships no sound data, so each sound id plays a short tone of its own pitch.
     */
    public static void playSound(int id) {
        try {
            Manager.playTone(60 + id % 40, 80, 60);
        } catch (MediaException e) {
            // no tone on this device
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            touch.update();
            repaint();
            serviceRepaints();
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
    }

    /**
     * Draws each shown button where a touch hits it: layout (x, y) is the raw point (240 - y, x),
     * except in state 21. A pressed button is filled.
     */
    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        int[][] buttons = touch.buttons;
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i][5] > 0) {
                int x = buttons[i][0];
                int y = buttons[i][1];
                int w = buttons[i][2];
                int h = buttons[i][3];
                if (state != 21) {
                    x = 240 - buttons[i][1] - buttons[i][3];
                    y = buttons[i][0];
                    w = buttons[i][3];
                    h = buttons[i][2];
                }
                if (touch.isButtonPressed(i)) {
                    g.fillRect(x, y, w, h);
                } else {
                    g.drawRect(x, y, w, h);
                }
            }
        }
    }
}
