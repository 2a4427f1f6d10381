import javax.microedition.lcdui.Font;

/**
 * Sizes of the game's text, which is drawn in the device's default font.
 */
public final class TextMetrics {

    /**
     * The height of one line of text.
     */
    public static int lineHeight() {
        return Font.getDefaultFont().getHeight();
    }
}
