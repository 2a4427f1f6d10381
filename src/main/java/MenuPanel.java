/**
 * A panel of a menu screen. TouchInput only declares its panels; nothing sets them yet.
 */
public class MenuPanel {
}
