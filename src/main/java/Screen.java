/**
 * The panel behind the handle in the left strip of the layout. Every touch reaches it in layout
 * coordinates, and TouchInput passes any touch in the strip as the handle point (25, 195). A press
 * and then a lift on the handle toggle whether it is shown.
 */
public final class Screen {

    private static boolean visible = false;
    private static boolean handleTouched = false;

    private static boolean onHandle(int x, int y) {
        return x == 25 && y == 195;
    }

    public static void touchPressed(int x, int y) {
        handleTouched = onHandle(x, y);
    }

    public static void touchDragged(int x, int y) {
        handleTouched = handleTouched && onHandle(x, y);
    }

    public static void touchReleased(int x, int y) {
        if (handleTouched && onHandle(x, y)) {
            visible = !visible;
        }
        handleTouched = false;
    }

    public static boolean isVisible() {
        return visible;
    }
}
