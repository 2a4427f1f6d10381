/*
 * Exercises TouchInput through GameCore's pointer events with the game loop stopped, so each
 * Game.frames call is exactly one update and every assertion sees a known frame. All tests share
 * one GameCore and one TouchInput, so resetGame clears the menu, confirm and control fields,
 * passes through state 0 and drops held keys before each test. Points given to Game are layout
 * points; the direct pointer calls use raw points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The touch jobs, driven through GameCore's pointer events and TouchInput's update, one frame at a
 * time. Points are layout points; Game turns them into raw ones.
 */
public class TouchInputTest {

    private static TouchInput touch;

    @BeforeClass
    public static void startGame() throws Exception {
        // Stopping the loop first keeps its thread from calling update between a test's own steps.
        Game.stopLoop();
        touch = Game.touch;
    }

    @Before
    public void resetGame() {
        // Fields set by an earlier test would change which rows and buttons appear, so they are
        // reset before Game.enter lays the screen out again.
        GameCore.confirmVisible = false;
        GameCore.confirmType = 0;
        GameCore.firstVisible = 0;
        GameCore.selectedIndex = 0;
        GameCore.selectionChanged = false;
        GameCore.itemFlags = new int[8];
        GameCore.subMenu = 0;
        GameCore.controlMode = 0;
        GameCore.player = null;
        Game.enter(0);
        // Cleared after enter, so a key held during enter's frames does not carry into the test.
        GameCore.heldKeys = 0;
    }

    /** Frames until the key goes down, or -1 when it stays up for 20 frames. */
    private static int framesUntilHeld(int key) {
        // Counts from 1, so a key already down after the first frame gives 1; the delay tests
        // compare this count with a popup's length.
        for (int i = 1; i <= 20; i++) {
            Game.frames(1);
            if (GameCore.isKeyHeld(key)) {
                return i;
            }
        }
        return -1;
    }

    // Touch intake

    @Test
    public void touchesTurnAQuarterExceptInState21AndSetTheirPhase() {
        // Raw (10, 50) becomes layout (50, 230): layout x is raw y and layout y is 240 minus raw
        // x.
        Game.core.pointerPressed(10, 50);
        assertTrue(TouchInput.isPressPhase());
        assertEquals(50, touch.touchX);
        assertEquals(230, touch.touchY);
        Game.core.pointerDragged(20, 60);
        assertTrue(TouchInput.isDragPhase());
        Game.core.pointerReleased(20, 60);
        assertTrue(TouchInput.isReleasePhase());
        assertEquals(220, touch.touchY);
        // In state 21 raw points pass through unchanged.
        GameCore.state = 21;
        Game.core.pointerPressed(10, 50);
        assertEquals(10, touch.touchX);
        assertEquals(50, touch.touchY);
    }

    @Test
    public void tapCounterCountsQuickTapsInTheStripAndAPauseTurnsItOff() throws Exception {
        GameCore.tapCounterEnabled = true;
        TouchInput.clickCount = 0;
        // Two presses at raw (220, 200), layout (200, 20), are counted; the one at raw (100, 200),
        // layout (200, 140), is outside the strip and leaves the count at 2.
        Game.core.pointerPressed(220, 200);
        Game.core.pointerPressed(220, 200);
        Game.core.pointerPressed(100, 200);
        assertEquals(2, TouchInput.clickCount);
        // A pause of over a second resets the count and turns tapCounterEnabled off, after which
        // presses in the strip no longer count.
        Thread.sleep(1100);
        Game.core.pointerPressed(220, 200);
        assertEquals(0, TouchInput.clickCount);
        assertFalse(GameCore.tapCounterEnabled);
        Game.core.pointerPressed(220, 200);
        assertEquals(0, TouchInput.clickCount);
    }

    // Screen and its handle

    @Test
    public void handleTapTogglesScreenAndTheMainMenuRowCount() {
        // Screen's visibility is static and survives earlier tests, so the test works from its
        // current value.
        boolean visible = Screen.isVisible();
        Game.tap(10, 130);
        assertEquals(!visible, Screen.isVisible());
        // The drag away clears Screen's handle touch, so the later lift on the handle does not
        // toggle.
        Game.press(30, 260);
        Game.drag(200, 100);
        Game.lift(30, 260);
        assertEquals("a press on the handle that slid off", !visible, Screen.isVisible());
        if (!Screen.isVisible()) {
            Game.tap(40, 200);
        }
        Game.enter(6);
        // With the panel shown, a press at y 215 selects row 3; once it is hidden the same press
        // selects row 0, so the panel changes how the main menu's rows are laid out.
        Game.press(200, 215);
        assertEquals(3, GameCore.selectedIndex);
        Game.tap(40, 200);
        assertFalse(Screen.isVisible());
        GameCore.selectedIndex = 0;
        Game.enter(6);
        Game.press(200, 215);
        assertEquals(0, GameCore.selectedIndex);
    }

    // Buttons

    @Test
    public void tapButtonSendsItsKeyOnLiftForOneFrame() {
        Game.enter(6);
        // The press only marks button 10 pressed; the lift holds '#' for exactly one frame, after
        // which button and key are both up and keyHandled stays false.
        Game.press(375, 140);
        assertTrue(touch.isButtonPressed(10));
        assertFalse(GameCore.isKeyHeld('#'));
        Game.lift(375, 140);
        assertTrue(GameCore.isKeyHeld('#'));
        assertTrue(touch.isButtonPressed(10));
        Game.frames(1);
        assertFalse(GameCore.isKeyHeld('#'));
        assertFalse(touch.isButtonPressed(10));
        assertFalse(GameCore.keyHandled);

        // Dragging off the button before the lift cancels it, so no key is sent.
        Game.press(375, 140);
        Game.drag(60, 100);
        assertFalse(touch.isButtonPressed(10));
        Game.lift(60, 100);
        assertEquals(0, GameCore.heldKeys);
    }

    @Test
    public void heldButtonIsDownUntilTheLiftOrUntilTheTouchSlidesOff() {
        // In state 14 a button holds its key from press to lift and follows small drags, while a
        // drag off it releases the key at once.
        Game.enter(14);
        Game.press(320, 210);
        assertTrue(GameCore.isKeyHeld('5'));
        Game.drag(322, 212);
        assertTrue(GameCore.isKeyHeld('5'));
        Game.lift(322, 212);
        assertFalse(GameCore.isKeyHeld('5'));

        Game.press(370, 160);
        assertTrue(GameCore.isKeyHeld('#'));
        Game.drag(250, 120);
        assertFalse(GameCore.isKeyHeld('#'));
    }

    @Test
    public void delayedButtonOpensItsPopupAndPressesWhenTheDelayRunsOut() {
        // In state 18 the tap first opens a popup for key 5 only; the key goes down on the tenth
        // frame, stays for one frame, and then the popup closes.
        Game.enter(18);
        Game.tap(200, 120);
        assertTrue(touch.isPopupFor(5));
        assertFalse(touch.isPopupFor(6));
        assertEquals(10, framesUntilHeld('5'));
        Game.frames(1);
        assertFalse(GameCore.isKeyHeld('5'));
        assertFalse(touch.isPopupFor(5));
    }

    @Test
    public void softKeysSitWhereTheirStatePutsThem() {
        // The soft keys -6 and -7 move with the state: in state 20 they sit at (370, 30) and (375,
        // 215), while in state 13 -7 sits at (55, 230) and (370, 30) sends nothing.
        Game.enter(20);
        Game.tap(370, 30);
        assertTrue(GameCore.isKeyHeld(-6));
        Game.frames(1);
        Game.tap(375, 215);
        assertTrue(GameCore.isKeyHeld(-7));
        Game.enter(13);
        Game.tap(55, 230);
        assertTrue(GameCore.isKeyHeld(-7));
        Game.frames(1);
        Game.tap(370, 30);
        assertFalse(GameCore.isKeyHeld(-6));
    }

    // Menu rows

    @Test
    public void rowPressSelectsAndLiftFiresAfterTheThreeFramePopup() {
        // The press selects row 1, and the lift opens a hold popup; key 5 goes down on the fourth
        // frame and is held for one frame.
        Game.enter(6);
        Game.press(200, 130);
        assertEquals(1, GameCore.selectedIndex);
        assertTrue(GameCore.selectionChanged);
        Game.lift(200, 130);
        assertTrue(touch.isHoldPopupOpen());
        assertEquals(4, framesUntilHeld('5'));
        Game.frames(1);
        assertFalse(GameCore.isKeyHeld('5'));
        assertFalse(touch.isHoldPopupOpen());
    }

    @Test
    public void rowLiftFiresAtOnceWhereTheStateDoesNotWait() {
        // In state 12 the lift sends key 5 at once, with no popup.
        Game.enter(12);
        Game.press(200, 92);
        Game.lift(200, 92);
        assertTrue(GameCore.isKeyHeld('5'));
        Game.frames(1);
        assertFalse(GameCore.isKeyHeld('5'));
    }

    @Test
    public void slidingOffARowForgetsIt() {
        Game.enter(12);
        Game.press(200, 92);
        // A drag off the row forgets it, so the lift back on the row sends nothing.
        Game.drag(200, 20);
        Game.lift(200, 92);
        assertEquals(0, GameCore.heldKeys);
    }

    @Test
    public void confirmRowsMapToChoices() {
        // With confirm type 1 shown, rows map to confirmChoice, also while dragging: y 110 gives 1
        // and y 172 gives 0.
        GameCore.confirmVisible = true;
        GameCore.confirmType = 1;
        Game.enter(6);
        Game.press(200, 110);
        assertEquals(1, GameCore.confirmChoice);
        Game.drag(200, 172);
        assertEquals(0, GameCore.confirmChoice);
    }

    @Test
    public void state7SkipsHiddenItemsGivesDisabledOnesNoRowAndOnlyRecordsTheAction() {
        // Item 0 is hidden and item 2 disabled: rows skip the hidden item, so y 150 selects item
        // 1, and in state 7 the lift opens no popup and sends no key. The disabled item has no
        // row, so y 195 leaves item 1 selected.
        GameCore.itemFlags[0] = 0x10000000;
        GameCore.itemFlags[2] = 0x80000000;
        Game.enter(7);
        Game.press(200, 150);
        assertEquals(1, GameCore.selectedIndex);
        Game.lift(200, 150);
        assertFalse(touch.isHoldPopupOpen());
        Game.frames(5);
        assertEquals(0, GameCore.heldKeys);
        Game.press(200, 195);
        assertEquals(1, GameCore.selectedIndex);
        // With only item 1 disabled, y 195 selects item 2 and the lift keeps that selection.
        GameCore.itemFlags = new int[] {0, 0x80000000, 0, 0};
        Game.enter(7);
        Game.press(200, 195);
        assertEquals(2, GameCore.selectedIndex);
        Game.lift(200, 195);
        assertEquals(2, GameCore.selectedIndex);
    }

    @Test
    public void state11SubmenusSetOptionIndexOrSelectionFromFirstVisible() {
        // With subMenu 0 a row press sets optionIndex and leaves selectedIndex alone; with subMenu
        // 2 the row is offset by firstVisible, so the press at y 110 gives 2 + 1 = 3.
        GameCore.subMenu = 0;
        Game.enter(11);
        Game.press(150, 110);
        assertEquals(1, GameCore.optionIndex);
        assertEquals(0, GameCore.selectedIndex);
        GameCore.subMenu = 2;
        GameCore.firstVisible = 2;
        Game.enter(11);
        Game.press(200, 110);
        assertEquals(3, GameCore.selectedIndex);
    }

    // Direction pad

    @Test
    public void padHoldsTheKeyOfItsSectorAndSwitchesAndReleases() {
        // The pad sets its key one frame after each touch event: (120, 175) holds '6', (65, 110)
        // switches to '2', (68, 172) holds nothing, and the lift clears all keys and sets touchX
        // to -9999.
        Game.enter(14);
        Game.press(120, 175);
        Game.frames(1);
        assertTrue(GameCore.isKeyHeld('6'));
        Game.drag(65, 110);
        Game.frames(1);
        assertFalse(GameCore.isKeyHeld('6'));
        assertTrue(GameCore.isKeyHeld('2'));
        Game.drag(68, 172);
        Game.frames(1);
        assertEquals(0, GameCore.heldKeys);
        Game.drag(65, 110);
        Game.frames(1);
        assertTrue(GameCore.isKeyHeld('2'));
        Game.lift(65, 110);
        Game.frames(1);
        assertEquals(0, GameCore.heldKeys);
        assertEquals(-9999, touch.touchX);
    }

    @Test
    public void controlMode4ShowsThePadAloneAndADeadPlayerGetsOneFullScreenButton() {
        // controlMode 4 hides buttons 5 and 10, so a press at (2, 175) reaches the pad and holds
        // '4'.
        GameCore.controlMode = 4;
        Game.enter(14);
        assertEquals(0, touch.buttons[5][5]);
        assertEquals(0, touch.buttons[10][5]);
        Game.press(2, 175);
        Game.frames(1);
        assertTrue(GameCore.isKeyHeld('4'));
        Game.lift(2, 175);
        Game.frames(1);

        // With a Player whose health stays 0, the same tap hits one full-screen button that sends
        // '5' instead of the pad's '4'.
        GameCore.player = new Player();
        Game.enter(14);
        Game.tap(2, 175);
        assertTrue(GameCore.isKeyHeld('5'));
        assertFalse(GameCore.isKeyHeld('4'));
    }

    // Full-screen regions and state changes

    @Test
    public void liftInsideRegion0IsTakenOnce() {
        // In state 15 a lift inside region 0 consumes the touch: touchX returns to -9999 and
        // touchPhase to -1.
        Game.enter(15);
        Game.press(200, 120);
        assertEquals(200, touch.touchX);
        Game.lift(200, 120);
        assertEquals(-9999, touch.touchX);
        assertEquals(-1, TouchInput.touchPhase);
    }

    @Test
    public void stateChangeDropsTheOldScreensTouch() {
        Game.enter(6);
        Game.press(120, 175);
        // The state is changed while a touch is still down; within three frames the held keys and
        // the touch are cleared.
        GameCore.state = 14;
        Game.frames(3);
        assertEquals(0, GameCore.heldKeys);
        assertEquals(-9999, touch.touchX);
    }
}
