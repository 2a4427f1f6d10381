/**
 * The frame sizes of one of the game's fonts or sprite sheets.
 */
public final class GameFont {

    private final short[] widths;
    private final short[] heights;

    public GameFont(short[] widths, short[] heights) {
        this.widths = widths;
        this.heights = heights;
    }

    public int getWidth(int frame) {
        return widths[frame];
    }

    public int getHeight(int frame) {
        return heights[frame];
    }
}
