/**
 * The gameplay screen's focus: a touch on a row focuses the target of that row.
 */
public class Gameplay {

    public int focused = -1;
    /**
     * One target per touch row, up to the 20 rows TouchInput queues.
     */
    public int[] focusTargets = new int[20];
}
