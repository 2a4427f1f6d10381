/*
 * Starts the game once through Game and checks that GameCore is on screen in main-menu state 6
 * with its touch buttons laid out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsGameCoreWithTheMainMenuButtons() throws Exception {
        GameCore core = Game.start();
        assertTrue(core.isShown());
        assertEquals(6, GameCore.state);
        int[][] buttons = Game.touch.buttons;
        // The game loop's own thread lays the buttons out, so this polls for up to 100 frames
        // until button 1 appears.
        for (int i = 0; i < 100 && buttons[1][5] == 0; i++) {
            Thread.sleep(GameCore.FRAME_TIME);
        }
        for (int i = 0; i < 12; i++) {
            boolean shown = i == 1 || i == 3 || i == 4 || i == 7 || i == 9 || i == 10 || i == 11;
            assertEquals("button " + i, shown, buttons[i][5] > 0);
        }
        assertEquals(0, buttons[1][0]);
        assertEquals(117, buttons[1][1]);
    }
}
