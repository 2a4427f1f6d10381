/**
 * Turns screen touches into key presses for the game engine. onPress, onRelease and onDrag rotate
 * each point into the game's 400x240 layout through mapTouch, store it with a phase, forward it to
 * Screen, and count quick taps. update then rebuilds a layout for the current GameCore.state when
 * the state changes or a redraw is requested. That layout has buttons in the buttons table, list
 * rows in drawQueue and id-sorted touch regions such as the state-14 direction pad. update then
 * hit-tests the stored point against them. A hit becomes engine.keyPressed/keyReleased at once,
 * after a popup countdown, or as a press whose release is queued for the next update. One instance
 * comes from getInstance, and the phase, held direction and counters are static.
 */
public final class TouchInput {

    /**
     * Vertical reference for the direction pad: the state-14 pad region starts at centerY - 80 -
     * 10 + 15 = 85, and padCenterY is centerY + 15 = 175.
     */
    public static final int centerY = 160;

    /**
     * True after a press event.
     */
    public static boolean isDown = false;

    /**
     * True after a drag event.
     */
    public static boolean isDragged = false;

    /**
     * Flag to indicate released state.
     */
    public static boolean isReleased = false;

    /**
     * Number of quick consecutive taps inside the tap strip.
     */
    public static int clickCount = 0;

    /** Time of the last press, used to count quick taps. */
    private static long lastEventTime = 0;

    /**
     * Last touch point after mapTouch; -9999 after clearTouch, which lies outside every button,
     * row and region.
     */
    public int touchX, touchY;
    /**
     * Phase of the stored touch: 2 press, 0 drag, 1 release, -1 none. Dispatch and row handling do
     * nothing while it is -1.
     */
    public static int touchPhase = -1;
    /**
     * GameCore.state seen by the previous update; starting at -1 makes the first update rebuild
     * its layout unless the state itself is -1.
     */
    private int currentState = -1;
    /**
     * update treats any value other than -1 here or in lastIndex as a layout change, and then sets
     * both back to -1.
     */
    private int lastRow = -1;
    private int lastIndex = -1;
    /**
     * True on an update that must reset and rebuild the layout; the state cases also rebuild when
     * redrawNeeded is set.
     */
    private boolean stateChanged = true;
    /**
     * One flag per buttons slot, set by markButtonPending; at the start of the next update each
     * flagged slot's key is released and the flag cleared, so a tap reaches the engine as a press
     * on one update and a release on the next.
     */
    private boolean pendingReleases[] = new boolean[14];
    private boolean hasPendingReleases;

    /**
     * Counts quick taps from the raw, unmapped point first, then stores the mapped point with
     * phase 2 and tells Screen. isDown, isDragged and isReleased are set so that only one of them
     * is true.
     */
    final void onPress(int x, int y) {

        /*
         Taps inside the strip that follow each other within one second increase
         clickCount. A longer pause, or a disabled tap counter, resets it.
        */
        if ((clickCount == 0 || (System.currentTimeMillis() - lastEventTime) < 1000) && GameCore.tapCounterEnabled) {
            // Tested on the raw point, before mapTouch; outside state 21 this strip maps to x
            // 125..320 and y 0..30, a band along the top edge.
            if (x > 210 && x < 240 && y > 125 && y < 320) {
                clickCount++;
            }
            // Every press inside the counting branch restarts the one-second window, even outside
            // the strip. Example: strip taps at 0, 700 and 1500 ms give 1, 2, 3, since 1500 - 700
            // = 800 < 1000; a gap of 1200 ms instead takes the else branch.
            lastEventTime = System.currentTimeMillis();
        } else {
            clickCount = 0;
            // Turning the counter off means later presses keep landing in this branch, with
            // clickCount at 0, until GameCore.tapCounterEnabled is set again.
            GameCore.tapCounterEnabled = false;
            lastEventTime = System.currentTimeMillis();
        }
        int[] mtouchXY = mapTouch(x, y);
        touchX = mtouchXY[0];
        touchY = mtouchXY[1];
        touchPhase = 2;
        isDown = true;
        isDragged = false;
        isReleased = false;
        // Any point in the left-edge band x 5..45, y 125..270 is reported to Screen as the one
        // point (25, 195). The stored touchX/touchY keep the real point. onRelease and onDrag
        // apply the same band.
        if (touchX > 5 && touchX < 45 && touchY > 125 && touchY < 270) {
            Screen.touchPressed(25, 195);
        } else {
            Screen.touchPressed(touchX, touchY);
        }
    }

    /**
     * Stores the lifted point with phase 1; the quick-tap counter is not touched on release.
     */
    final void onRelease(int x, int y) {
        int[] mtouchXY = mapTouch(x, y);
        touchX = mtouchXY[0];
        touchY = mtouchXY[1];
        touchPhase = 1;
        isDown = false;
        isDragged = false;
        isReleased = true;
        if (touchX > 5 && touchX < 45 && touchY > 125 && touchY < 270) {
            Screen.touchReleased(25, 195);
        } else {
            Screen.touchReleased(touchX, touchY);
        }
    }

    /**
     * A drag reports isDown as false, so isDown is only true between a press and the first move.
     */
    final void onDrag(int x, int y) {
        int[] mxy = mapTouch(x, y);
        isDown = false;
        isDragged = true;
        isReleased = false;
        touchX = mxy[0];
        touchY = mxy[1];
        touchPhase = 0;
        if (touchX > 5 && touchX < 45 && touchY > 125 && touchY < 270) {
            Screen.touchDragged(25, 195);
        } else {
            Screen.touchDragged(touchX, touchY);
        }
    }

    public static boolean isReleasePhase() {
        if (touchPhase == 1) {
            return true;
        }
        return false;
    }

    public static boolean isDragPhase() {
        if (touchPhase == 0) {
            return true;
        }
        return false;
    }

    public static boolean isPressPhase() {
        if (touchPhase == 2) {
            return true;
        }
        return false;
    }

    /**
     * Drops the current touch: the far-off point can match nothing, and phase -1 makes the
     * dispatch code return early. Setting cooldown to -1 lets the state cases process touches on
     * the next update straight away.
     */
    public final void clearTouch() {
        touchX = -9999;
        touchY = -9999;
        touchPhase = -1;
        cooldown = -1;
    }

    /**
     * Runs in a fixed order. First it counts down an open popup and returns. Next come releases
     * queued on the previous update and state-change detection with a full reset. The per-state
     * layout and region bookkeeping follow, then the pad. Last, with updating set, it runs button
     * dispatch, row handling and the region hit-test that later updates read through hitRegion and
     * releasedRegion.
     */
    public final void update() {
        // While a popup is open nothing else in update runs: no state check, no dispatch, no
        // queued releases. Example: a timer of 3 becomes 2, 1, 0 and then -1, so the action fires
        // on the fourth update after the popup opened.
        if (popupOpen) {
            popupTimer--;
            if (popupTimer < 0) {
                popupOpen = false;
                // Type 1 comes from a delayed button. dispatchButtons sets buttonFlags to 7, so
                // all three steps run: the touch is cleared, the button state is restored to
                // buttonState and the key's release is queued.
                if (popupType == 1) {
                    pressKey(buttons[activeButton][4]);
                    if ((buttonFlags & 1) != 0) {
                        clearTouch();
                    }
                    if ((buttonFlags & 2) != 0) {
                        buttons[activeButton][5] = buttonState;
                    }
                    if ((buttonFlags & 4) != 0) {
                        markButtonPending(buttons[activeButton][4]);
                    }
                    return;
                } else if (popupType == 2) {
                    pressKey(selectedAction);
                    markButtonPending(selectedAction);
                }
            }
            return;
        }
        // These keys were pressed on the previous update. Releasing them here, before any new
        // dispatch, completes the tap. touchPhase -1 keeps the same touch from pressing them
        // again.
        if (hasPendingReleases) {
            hasPendingReleases = false;
            for (int i = 0; i < 14; ++i) {
                if (pendingReleases[i]) {
                    releaseKey(buttons[i][4]);
                    touchPhase = -1;
                    pendingReleases[i] = false;
                }
            }
        }
        int newState;
        // The assignment also reads GameCore.state, so newState holds the current state whichever
        // way the test goes.
        if ((newState = GameCore.state) != currentState || -1 != lastIndex || -1 != lastRow) {
            currentState = newState;
            lastIndex = -1;
            lastRow = -1;
            stateChanged = true;
        } else {
            stateChanged = false;
        }
        // A new state starts with nothing from the old one: the touch is dropped, so the touch
        // that caused the change cannot hit the new layout. Rows, buttons, touch regions
        // (including the pad), icons and cursor fields are all cleared.
        if (stateChanged) {
            GameCore.keyHandled = false;
            clearTouch();
            clearDrawQueue();
            resetButtons();
            regionCount = 0;
            menuCursor = 0;
            activePanel = null;
            setIconFlags(false, false);

            for (int i = 0; i < buttons.length; i++) {
                resetButton(i);
            }

            dragActive = false;
            cursorX = cursorY = cursorIndex = -1;
            anchorX = anchorY = -1;
            dragEnabled = false;
        } else if (cooldown >= 0) {
            --cooldown;
        }
        // Each case rebuilds its layout only when stateChanged or redrawNeeded is set, and touches
        // it only when cooldown < 0. When the region touched on the last update changes, or a
        // region was released over, it calls releaseDrag and resets releasedRegion. releaseDrag
        // does nothing unless dragEnabled.
        switch (currentState) {
            case 3:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    if (GameCore.confirmVisible) {
                        // A two-row confirm dialog. Example: confirmHeight 100 gives y 160 and 211
                        // (step 51); addTouchRegion then turns each 20-high row into x 55, y
                        // 140/191, width 292, height 60.
                        drawRow(2, 70, 120 + (GameCore.confirmHeight >> 1) - 10, 260, 20, 0, 51, 53);
                        // Must come after drawRow, whose clearDrawQueue sets actionDelay back to
                        // 0; with it, a tapped row waits for a 3-update popup before its key is
                        // pressed.
                        delayActions();
                    } else {
                        clearDrawQueue();
                        // One row covering the whole screen with key 53; addTouchRegion widens it
                        // further to x -15, width 432.
                        addTouchRegion(0, 0, 400, 240, 53);
                    }
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    // With updating still false here, processTouch returns -1 and refreshTouch
                    // only ticks the hover timer; the touch is acted on after the switch. The same
                    // holds in every case below.
                    refreshTouch();
                    processTouch();

                    // hitRegion is a slot index from the region pass at the end of the previous
                    // update; a change means the finger left a region or moved to another.
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 4:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    clearDrawQueue();
                    addTouchRegion(0, 0, 400, 240, 53);
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    refreshTouch();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 6: {
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    clearDrawQueue();
                    // Used only for the confirm row height; the menu buttons below are sized from
                    // the font width instead.
                    int buttonHeight = GameCore.fonts[0].getHeight(6);
                    if (GameCore.confirmVisible) {
                        if (GameCore.confirmType == 0) {
                            // confirmType 0 puts a single button over the whole screen, so any tap
                            // sends button 5's key.
                            addButton(5, 0, 0, 400, 240);
                        } else {
                            setIconFlags(false, false);
                            drawRow(2, 81, 98 + (TextMetrics.lineHeight() >> 1), 240, buttonHeight + 12, 0, 51, 53);
                        }

                    } else {
                        int rowY = GameCore.layout[2][GameCore.layoutIndex][3];
                        int rowStep = GameCore.layout[2][GameCore.layoutIndex][10];
                        int rowGap = GameCore.layout[2][GameCore.layoutIndex][9];
                        // The last entry of mainMenuItems never gets a row, and one more is
                        // dropped when Screen.isVisible() is false.
                        int items = GameCore.mainMenuItems.length - 1;
                        if (!Screen.isVisible()) {
                            items--;
                        }
                        for (int i = 0; i < items; i++) {
                            int itemY = rowY + i * (rowStep + rowGap);
                            // Example: rowY 100, rowStep 10, rowGap 20 give item y 100, 130, 160,
                            // rows at y 92, 122, 152 and height 37. addTouchRegion matches the
                            // 37-high, 220-wide shape and makes each row y - 6 and 45 high. The 37
                            // case applies whenever rowGap is 25 or less.
                            queueItem(90, itemY - 8, 220, (rowGap > 25 ? rowGap : 25) + 12);
                        }
                        int fireSize = GameCore.fonts[0].getWidth(6);
                        // Buttons 1 and 3 are centred on x 25 at y 142 and 210, and buttons 7 and
                        // 10 on x 375 at y 210 and 140. All four are squares of the font width
                        // plus 30.
                        int buttonSize = fireSize + 30;
                        addButton(1, 25 - buttonSize / 2, 142 - buttonSize / 2, buttonSize, buttonSize);
                        addButton(3, 25 - buttonSize / 2, 210 - buttonSize / 2, buttonSize, buttonSize);
                        addButton(7, 375 - buttonSize / 2, 210 - buttonSize / 2, buttonSize, buttonSize);
                        addButton(10, 375 - buttonSize / 2, 140 - buttonSize / 2, buttonSize, buttonSize);
                        //top buttons
                        addButton(9, 0, 0, buttonSize + 20, buttonSize + 20);
                        addButton(4, 200 - buttonSize / 2, 0, buttonSize + 20, buttonSize + 20);
                        addButton(11, 400 - buttonSize, 0, buttonSize + 20, buttonSize + 20);
                    }
                    delayActions();
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    refreshTouch();
                    processTouch();
                    updateFrame(touchX, touchY);
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            }
            case 7:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    setIconFlags(false, true);
                    clearDrawQueue();
                    // Three slots step y by 41 to 136, 177 and 218. Only items passing hasRow get
                    // a row, so row numbers count only those, as handleTouch's state-7 mapping
                    // expects.
                    int y = 95;
                    final int lineHeight = TextMetrics.lineHeight();
                    final int rowHeight = GameCore.fonts[0].getHeight(0);
                    for (int i = GameCore.firstVisible; i < GameCore.firstVisible + 3; ++i) {
                        y += 41;
                        if (hasRow(i)) {
                            queueItem(80, y - (lineHeight >> 1) - rowHeight, 240, rowHeight);
                        }
                    }
                    delayActions();
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    processTouch();


                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 8:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    setIconFlags(false, true);
                    final int lineHeight = TextMetrics.lineHeight();
                    final int rowHeight = GameCore.fonts[0].getHeight(0);
                    if (GameCore.confirmVisible) {
                        if (GameCore.confirmType == 0) {
                            addTouchRegion(0, 0, 400, 240, 53);
                        } else {
                            drawRow(2, 81, 120 + (lineHeight >> 1), 240, rowHeight, 0, 51, 53);
                        }
                    } else {
                        if (GameCore.menuId == 11) {
                            // The list is centred near y 130 at 19 per option plus a fixed margin.
                            // Example: 4 extra options give 130 - 76 - 8 - 4 = 42; rows start at
                            // 42 + lineHeight/2 and step 38.
                            int o = 130 - GameCore.extraOptions.length * 19 - 8 - 4;
                            drawRow(GameCore.extraOptions.length, 81, o + (lineHeight >> 1), 240, rowHeight, 0, 38, 53);
                        } else {
                            int o = 130 - GameCore.options.length * 19 - 8 - 3;
                            drawRow(GameCore.options.length, 81, o + (lineHeight >> 1), 240, rowHeight, 0, 38, 53);
                        }

                    }
                    delayActions();
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    processTouch();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 10:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    setIconFlags(false, true);
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    processTouch();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 11:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    setIconFlags(false, false);
                    final int lineHeight = TextMetrics.lineHeight();
                    short rowStep = GameCore.layout[5][GameCore.layoutIndex][10];
                    short rowGap = GameCore.layout[5][GameCore.layoutIndex][9];
                    if (GameCore.confirmVisible) {
                        drawRow(2, 81, 110, 240, 25, 0, 61, 53);
                        delayActions();
                    } else {
                        if (GameCore.subMenu != 0 && GameCore.subMenu != 7 && GameCore.subMenu != 8) {
                            // Four rows at x 121, 25 high. addTouchRegion matches that shape and
                            // uses y - 7 with height 50. It spaces them by rowStep + rowGap from
                            // layout table 5.
                            drawRow(4, 121, 43, 225, 25, 0, rowStep + rowGap, 53);
                            delayActions();
                            int fireSize = GameCore.fonts[0].getWidth(6);
                            int buttonSize = fireSize + 30;
                            // Bottom bar: button 9 at the left edge, two thirds of buttonSize
                            // high, button 4 centred and button 11 at the right edge.
                            addButton(9, 0, 240 - (buttonSize << 1) / 3, buttonSize, (buttonSize << 1) / 3);
                            addButton(4, 200 - buttonSize / 2, 240 - buttonSize, buttonSize, buttonSize);
                            addButton(11, 400 - buttonSize, 240 - buttonSize, buttonSize, buttonSize);
                            delayActions();
                        }
                        // In submenu 3 the two extra rows are appended after the four drawRow
                        // rows, so they are rows 4 and 5 in drawQueue.
                        if (GameCore.subMenu == 3) {
                            for (int i = 0; i < 2; i++) {
                                queueItem(223, 105 + i * (10 + lineHeight), 100, 20);
                            }
                            delayActions();
                        } else if (GameCore.subMenu == 0 || GameCore.subMenu == 8) {
                            // Three rows at y 63, 97 and 131. Their row number becomes
                            // GameCore.optionIndex, because handleTouch and selectItem use
                            // optionIndex for submenus 0, 7 and 8.
                            for (int i = 0; i < 3; i++) {
                                queueItem(90, 63 + i * 34, 160, 30);
                            }
                            if (GameCore.pageMode == 1) {
                                // In page mode two 30x30 buttons sit side by side near the top,
                                // the 9 and 10 keys of the buttons table.
                                addButton(9, 115, 15, 30, 30);
                                addButton(10, 175, 15, 30, 30);
                            }
                            setIconFlags(false, true);
                        }
                    }

                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    processTouch();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 12:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    setIconFlags(false, true);
                    final int lineHeight = TextMetrics.lineHeight();
                    // Three rows 41 apart starting at y 90, each one text line high.
                    drawRow(3, 81, 90, 240, lineHeight, 0, 41, 53);
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    processTouch();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 13:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    setIconFlags(false, true);
                    // The list is centred near y 130. Example: 3 items start at 130 - 60 = 70 and
                    // give rows at 70, 111 and 152.
                    final int buttonY = 130 - GameCore.listItems.length * 20;
                    final int buttonHeight = TextMetrics.lineHeight();
                    drawRow(GameCore.listItems.length, 81, buttonY, 240, buttonHeight, 0, 41, 53);
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    processTouch();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 14: {
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    // Gameplay rebuilds buttons and rows from scratch even on a plain redraw,
                    // unlike the other states.
                    resetButtons();
                    clearDrawQueue();
                    if (GameCore.cinematic != null && GameCore.cinematic.isRunning()) {
                        System.out.println(" init cinematic ");
                        // The footer icon, button 13, is offered only while a skippable cinematic
                        // runs.
                        if (GameCore.cinematic.skippable) {
                            setIconFlags(true, true);
                        } else {
                            setIconFlags(true, false);
                        }
                        dragEnabled = false;
                    } else {
                        setIconFlags(true, false);
                    }
                    // A dead player gets one whole-screen button 5 and no pad, so dragEnabled
                    // stays as it was set above.
                    if (GameCore.player != null && GameCore.player.getHealth() <= 0) {
                        addButton(5, 0, 0, 400, 240);
                    } else {
                        dragEnabled = false;
                        heldKey = -1;
                        lastHeldKey = -1;
                        // Stage 0 makes updateDrag hold a direction key for as long as the pad is
                        // touched, instead of tapping on lift.
                        dragStage = 0;
                        zoomActive = false;
                        // Pad region with id 10000, 180x180 at (-25, 85), so its centre (65, 175)
                        // matches pickDirection's reference point.
                        addRegion(10000, -25, centerY - 80 - 10 + 15, 180, 180);
                        dragEnabled = true;
                        if (GameCore.controlMode != 4) {
                            // Presentation 0 makes 5 and 10 hold buttons, pressed while touched
                            // and released on lift or when the finger leaves. Example: a font
                            // height of 20 gives s = 40, button 5 at (330, 203) and button 10 at
                            // (360, 170), both 40x40.
                            setButton(5, 400 - (20 + GameCore.fonts[2].getHeight(21)) * 2 + 10, 240 - (20 + GameCore.fonts[2].getHeight(21)) + 3, 20 + GameCore.fonts[2].getHeight(21), 20 + GameCore.fonts[2].getHeight(21), 0);
                            setButton(10, 400 - (20 + GameCore.fonts[2].getHeight(21)), 240 - (20 + GameCore.fonts[2].getHeight(21)) * 2 + 10, 20 + GameCore.fonts[2].getHeight(21), 20 + GameCore.fonts[2].getHeight(21), 0);
                            // Button 11 is 100x100 and starts 31 above the screen, so only its
                            // lower part can be touched; button 0 is an s x s square in the
                            // top-left corner.
                            addButton(11, 60, -31, 100, 100);
                            addButton(0, 0, 0, 20 + GameCore.fonts[2].getHeight(21), 20 + GameCore.fonts[2].getHeight(21));
                        }
                    }
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    refreshTouch();
                    processTouch();
                    updateDrag();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                    // Cleared after the comparison above; the region pass at the end of update
                    // sets it again whenever regions exist.
                    if (hitRegion >= 0) {
                        hitRegion = -1;
                    }
                }
                break;
            }
            case 15:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    // The full-screen region 0 is added unless all three of the later tests fail
                    // and the first clause is false. Example: lineCounts[0] 10 and lineSpacing 20
                    // give a limit of -260, so scrollY -100 still adds it.
                    if (!GameCore.storySkipped && !Screen.isVisible() && GameCore.storyShown || GameCore.menuId != 4
                            || !GameCore.scrolling
                            || GameCore.scrollY > -(GameCore.lineCounts[0] * GameCore.lineSpacing + 60)) {
                        addRegion(0, 0, 0, 400, 240);
                        setIconFlags(false, true);
                    }
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    refreshTouch();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 17:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    if (GameCore.confirmVisible) {
                        drawRow(2, 81, 110, 240, 25, 0, 61, 53);
                        delayActions();
                    } else {
                        setIconFlags(false, true);
                        if (!GameCore.nextHidden) {
                            // A 50x50 button in the bottom-right corner; when nextHidden is set,
                            // button 5 is still activated but with zero size at (0, 0).
                            addButton(5, 350, 190, 50, 50);
                        } else {
                            addButton(5, 0, 0, 0, 0);
                        }
                    }
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    refreshTouch();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 18:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    setIconFlags(false, false);
                    addButton(5, 100, 110, 200, 20);
                    addButton(6, 100, 160, 200, 20);
                    // A delay of 9 makes a release on either button open a type 1 popup: 9 counts
                    // down to -1 over 10 updates before the key is pressed.
                    setButtonDelay(5, 9);
                    setButtonDelay(6, 9);
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    refreshTouch();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 19:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    setIconFlags(false, true);
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    processTouch();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 20:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    // One whole-screen row with key 53 and both icons; touch is only processed
                    // through rows and icon buttons here.
                    addTouchRegion(0, 0, 400, 240, 53);
                    setIconFlags(true, true);
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    processTouch();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            case 22:
                if (stateChanged || redrawNeeded) {
                    redrawNeeded = false;
                    // Two rows 41 apart at (70, 95), each one font line high; a tap waits for the
                    // 3-update popup.
                    drawRow(2, 70, 95, 260, GameCore.fonts[0].getHeight(0), 0, 41, 53);
                    delayActions();
                    setIconFlags(false, true);
                    drawHeaderIcons();
                }
                if (cooldown < 0) {
                    processTouch();
                    if (lastHitRegion != hitRegion) {
                        if (lastHitRegion >= 0) {
                            releaseDrag();
                        }
                        lastHitRegion = hitRegion;
                    }
                    if (releasedRegion >= 0) {
                        releaseDrag();
                        releasedRegion = -1;
                    }
                }
                break;
            default:
                break;
        }

        // Runs for every state while the pad is enabled, so state 14 calls it twice. A repeat
        // press nothing new, because heldKey is only acted on when it differs from lastHeldKey.
        if (dragEnabled) {
            updateDrag();
        }

        // dispatchButtons and handleTouch both return early unless this is set, so only these
        // calls act on the touch.
        updating = true;
        if (touchPhase != -1) {
            // Buttons are checked before rows. A button that fires calls clearTouch, so
            // handleTouch then sees phase -1 and the rows ignore that touch.
            dispatchButtons(touchX, touchY);
            handleTouch(touchX, touchY);
        }
        if (regionCount > 0) {
            final int x = touchX;
            final int y = touchY;
            if (updating && regionCount != 0) {
                int regionIndex = 0;
                // The region pass records the point it tested, and pickDirection reads it when
                // choosing a direction.
                touchDownX = x;
                touchDownY = y;
                hitRegion = -1;
                releasedRegion = -1;
                // Flag bits in each region's sixth int: 1 in use, 2 enabled, 4 touched. Phase -1
                // clears every touched bit once, guarded by lastPhase; press and drag mark only
                // the first enabled region containing the point.
                switch (touchPhase) {
                    case -1:
                        if (lastPhase != -1) {
                            lastPhase = -1;
                            for (int i = 0; i < regionCount; i++) {
                                touchRegions[regionIndex + 5] &= ~4;
                                regionIndex += 6;
                            }
                        }
                        break;
                    case 0:
                    case 2:
                        lastPhase = touchPhase;
                        boolean touchRegion = false;
                        for (int i = 0; i < regionCount; i++) {
                            if ((touchRegions[regionIndex + 5] & 0x1) != 0) {
                                if ((touchRegions[regionIndex + 5] & 0x2) != 0) {
                                    final int x1 = touchRegions[regionIndex + 1];
                                    final int y1 = touchRegions[regionIndex + 2];
                                    final int w = touchRegions[regionIndex + 3];
                                    final int h = touchRegions[regionIndex + 4];
                                    if (!touchRegion && isInside(x, y, x1, y1, w, h)) {
                                        touchRegions[regionIndex + 5] |= 4;
                                        touchRegion = true;
                                        // hitRegion holds the slot index, while releasedRegion
                                        // below holds the region id; since addRegion keeps slots
                                        // sorted by id, an index can shift when regions are added.
                                        hitRegion = i;
                                    } else {
                                        touchRegions[regionIndex + 5] &= ~4;
                                    }
                                }
                            }
                            regionIndex += 6;
                        }
                        break;
                    // A lift records the id of the first enabled region under the point and clears
                    // every touched bit; a match also drops the touch, so nothing else acts on
                    // that release.
                    case 1:
                        lastPhase = touchPhase;
                        for (int i = 0; i < regionCount; i++) {
                            if (releasedRegion < 0 && (touchRegions[regionIndex + 5] & 0x1) != 0) {
                                if ((touchRegions[regionIndex + 5] & 0x2) != 0) {
                                    if (isInside(x, y, touchRegions[regionIndex + 1], touchRegions[regionIndex + 2], touchRegions[regionIndex + 3], touchRegions[regionIndex + 4])) {
                                        releasedRegion = touchRegions[regionIndex];
                                    }
                                }
                            }
                            touchRegions[regionIndex + 5] &= ~4;
                            regionIndex += 6;
                        }
                        if (releasedRegion >= 0) {
                            clearTouch();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        updateFrame(touchX, touchY);


        updating = false;
    }

    /**
     * Rebuilds the current state's layout on the next update without the reset that a state change
     * does.
     */
    public final void requestRedraw() {
        redrawNeeded = true;
    }

    /**
     * Marks the first button slot whose key equals the code; if no slot carries that key nothing
     * is queued, and that key gets no automatic release.
     */
    private void markButtonPending(int key) {
        for (int i = 0; i < 14; i++) {
            if (buttons[i][4] == key) {
                hasPendingReleases = true;
                pendingReleases[i] = true;
                return;
            }
        }
    }

    /**
     * True while a delayed button's type 1 popup counts down for slot i.
     */
    public final boolean isPopupFor(int i) {
        if (popupOpen && popupType == 1 && activeButton == i) {
            return true;
        }
        return false;
    }

    /**
     * A row's type 2 popup counts only when state 7 actions are enabled and the selected item
     * lacks the 0x80000000 bit.
     */
    public final boolean isHoldPopupOpen() {
        if (GameCore.state == 7 && !engine.actionsEnabled) {
            return false;
        }
        if ((GameCore.itemFlags[GameCore.selectedIndex] & 0x80000000) == 0x80000000) {
            return false;
        }
        if (popupOpen && popupType == 2) {
            return true;
        }
        return false;
    }

    /**
     * State 0 switches a button off; dispatchButtons only looks at slots whose state is above 0.
     */
    private void resetButton(int i) {
        buttons[i][5] = 0;
    }

    /**
     * Slot layout: x, y, width, height, key, state (0 off, 1 shown, 2 pressed), presentation,
     * popup delay. The key and delay columns are left unchanged here.
     */
    private void setButton(int i, int x, int y, int w, int h, int presentation) {
        buttons[i][0] = x;
        buttons[i][1] = y;
        buttons[i][2] = w;
        buttons[i][3] = h;
        buttons[i][5] = 1;
        buttons[i][6] = presentation;
    }

    /**
     * Presentation 1 buttons act when the finger is lifted inside them.
     */
    private void addButton(int i, int x, int y, int w, int h) {
        setButton(i, x, y, w, h, 1);
    }

    private void refreshTouch() {
        dispatchButtons(touchX, touchY);
    }

    /**
     * Keeps a button reported as pressed for one more dispatch after it fires or is touched;
     * setHoverButton sets the timer to 1 and the next dispatch clears it.
     */
    private int hoverButton = -1;
    private int hoverTimer = 0;

    /**
     * Walks slots from 13 down to 0, so higher slots such as the icon buttons win where areas
     * overlap. Only the first hit counts; every other active button goes back to state 1. Bounds
     * here are inclusive, unlike the rows and regions.
     */
    private void dispatchButtons(int x, int y) {

        if (hoverTimer > 0) {
            --hoverTimer;
            if (hoverTimer == 0) {
                hoverButton = -1;
            }
        }

        if (!updating) {
            return;
        }

        if (touchPhase == -1) {
            return;
        }
        boolean match = false;

        for (int i = buttons.length - 1; i >= 0; --i) {
            int presentation = buttons[i][6];
            switch (presentation) {
                case 1:
                    if (buttons[i][5] > 0) {
                        if (match == false && x >= buttons[i][0] && x <= buttons[i][0] + buttons[i][2] && y >= buttons[i][1] && y <= buttons[i][1] + buttons[i][3]) {
                            match = true;
                            // On lift, a delay opens a type 1 popup that later presses the key,
                            // restores state 1 and queues the release. Without one, the key is
                            // pressed now and released on the next update.
                            if (touchPhase == 1) {
                                if (buttons[i][7] > 0) {
                                    popupOpen = true;
                                    popupType = 1;
                                    popupTimer = buttons[i][7];
                                    activeButton = i;
                                    buttonState = 1;
                                    buttonFlags = 7;
                                } else {
                                    pressKey(buttons[i][4]);
                                    clearTouch();
                                    buttons[i][5] = 1;
                                    markButtonPending(buttons[i][4]);
                                    setHoverButton(i);
                                }
                            } else if (touchPhase == 2 || touchPhase == 0) {
                                setHoverButton(i);
                                buttons[i][5] = 2;
                            }
                        } else {
                            buttons[i][5] = 1;
                        }

                    }
                    break;
                case 0:
                    // A hold button presses its key on first contact, where the state is not yet
                    // 2. It releases the key on lift inside, or as soon as the finger is found
                    // outside while it is still pressed.
                    if (buttons[i][5] > 0) {
                        if (match == false && x >= buttons[i][0] && x <= buttons[i][0] + buttons[i][2] && y >= buttons[i][1] && y <= buttons[i][1] + buttons[i][3]) {
                            match = true;
                            if (touchPhase == 1) {
                                releaseKey(buttons[i][4]);
                                touchPhase = -1;
                                buttons[i][5] = 1;
                                clearTouch();
                            } else if (touchPhase == 2 || touchPhase == 0) {
                                if (buttons[i][5] != 2) {
                                    pressKey(buttons[i][4]);
                                }
                                setHoverButton(i);
                                buttons[i][5] = 2;
                            }
                        } else {
                            if (buttons[i][5] == 2) {
                                releaseKey(buttons[i][4]);
                            }
                            buttons[i][5] = 1;
                        }
                    }
                    break;
                case 2:
                    // Presentation 2 acts on the press instead of the lift. Without a delay,
                    // clearTouch sets the phase to -1, so the check below does not mark it
                    // pressed.
                    if (buttons[i][5] > 0) {
                        if (match == false && x >= buttons[i][0] && x <= buttons[i][0] + buttons[i][2] && y >= buttons[i][1] && y <= buttons[i][1] + buttons[i][3]) {
                            match = true;
                            if (touchPhase == 2) {
                                if (buttons[i][7] > 0) {
                                    popupOpen = true;
                                    popupType = 1;
                                    popupTimer = buttons[i][7];
                                    activeButton = i;
                                    buttonState = 1;
                                    buttonFlags = 7;
                                } else {
                                    pressKey(buttons[i][4]);
                                    clearTouch();
                                    markButtonPending(buttons[i][4]);
                                    buttons[i][5] = 1;
                                }
                            }
                            if (touchPhase == 2 || touchPhase == 0) {
                                setHoverButton(i);
                                buttons[i][5] = 2;
                            }
                        } else {
                            buttons[i][5] = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Also true for one dispatch after the button last matched, through hoverButton and
     * hoverTimer.
     */
    public final boolean isButtonPressed(int i) {
        if (buttons[i][5] == 2 || (i == hoverButton && buttons[i][5] == 1 && hoverTimer > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets how many updates a type 1 popup waits before pressing this button's key.
     */
    private void setButtonDelay(int i, int t) {
        buttons[i][7] = t;
    }

    /**
     * Clears every column except the key, so each slot keeps its key across layouts and all
     * buttons become inactive.
     */
    public final void resetButtons() {
        for (int i = 0; i < buttons.length; i++) {
            for (int j = 0; j < buttons[i].length; j++) {
                if (j != 4) {
                    buttons[i][j] = 0;
                }
            }
        }
        hoverTimer = 0;
    }

    private void setHoverButton(int r) {
        hoverButton = r;
        hoverTimer = 1;
    }

    /**
     * Empties the row queue and also resets actionDelay, so any delayActions call must follow the
     * rows it applies to.
     */
    public final void clearDrawQueue() {
        drawCount = 0;
        pressedIndex = -1;
        actionDelay = 0;
    }

    /**
     * Queues count rows step apart in y after clearing the queue, so rows queued before it are
     * lost; style is not read.
     */
    private void drawRow(int count, int x, int y, int w, int h, int style, int step, int key) {
        clearDrawQueue();
        for (int i = 0; i < count; ++i) {
            addTouchRegion(x, y, w, h, key);
            y += step;
        }
        pressedIndex = -1;
    }

    /**
     * Some row shapes get a taller hit area, checked in order, and then every row is widened by 15
     * on the left and 17 on the right. Example: (121, 43, 225, 25) becomes left 106, y 36, width
     * 257, height 50. Rows past 20 are dropped, since drawQueue holds 5 ints per row.
     */
    private void addTouchRegion(int x, int y, int w, int h, int key) {
        if (h == 20) {
            y -= 20;
            h = 60;
        } else if (h == 25 && x == 121) {
            y -= 7;
            h = 50;
        } else if (x == 81 && w == 240 && h == 31) {
            y -= 6;
            h = 45;
        } else if (h == 37 && w == 220) {
            y -= 6;
            h = 45;
        } else if (h == 25 && w == 240) {
            h = 60;
            y -= 15;
        }
        int left = x - 15;
        w += 32;
        if (drawCount < 20) {
            int i = drawCount * 5;
            drawQueue[i] = left;
            drawQueue[i + 1] = y;
            drawQueue[i + 2] = w;
            drawQueue[i + 3] = h;
            drawQueue[i + 4] = key;
            ++drawCount;
        }
    }

    /**
     * List rows all send key 53 when acted on.
     */
    private void queueItem(int x, int y, int w, int h) {
        addTouchRegion(x, y, w, h, 53);
    }

    private boolean updating = false;

    /**
     * Counted down by update while the state holds; touch processing in the state cases waits
     * until it is below 0.
     */
    private int cooldown = 0;

    private int processTouch() {
        return handleTouch(touchX, touchY);
    }

    /**
     * Finds the first queued row containing the point, with half-open bounds, and returns its
     * index or -1. Press and drag select that row. A lift acts only on the row that was last
     * pressed, so sliding onto a row and lifting drops the touch.
     */
    private int handleTouch(int x, int y) {
        if (!updating) {
            return -1;
        }
        if (touchPhase == -1) {
            return -1;
        }
        int trg = -1;
        int offset = 0;
        for (int i = 0; i < drawCount; i++) {
            int left = drawQueue[offset];
            int top = drawQueue[offset + 1];
            int iw = drawQueue[offset + 2];
            int ih = drawQueue[offset + 3];
            offset += 5;
            if (x >= left && y >= top && x < left + iw && y < top + ih) {
                trg = i;
                break;
            }
        }
        if (trg < 0) {
            // Leaving every row forgets the pressed row, so a later lift there does nothing.
            if (pressedIndex >= 0) {
                pressedIndex = trg;
            }
        } else {
            switch (touchPhase) {
                case 1:
                    if (pressedIndex == trg) {
                        final int left = drawQueue[trg * 5];
                        final int top = drawQueue[trg * 5 + 1];
                        final int iw = drawQueue[trg * 5 + 2];
                        final int ih = drawQueue[trg * 5 + 3];
                        if (touchX > left && touchY > top && touchX < left + iw && touchY < top + ih) {
                            selectItem(trg);
                            // When actionDelay is set (delayActions makes it 3), the action waits
                            // for a type 2 popup of that many updates. In state 7 only the action
                            // is recorded and no popup is opened.
                            if (actionDelay > 0) {
                                if (GameCore.state == 7) {
                                    if (engine.actionsEnabled) {
                                        selectedAction = drawQueue[trg * 5 + 4];
                                    }
                                    selectedAction = drawQueue[trg * 5 + 4];
                                } else {
                                    popupOpen = true;
                                    popupType = 2;
                                    popupTimer = actionDelay;
                                    selectedAction = drawQueue[trg * 5 + 4];
                                }
                            } else {
                                // Without a delay the key is pressed now and its release queued
                                // for the next update.
                                pressKey(drawQueue[trg * 5 + 4]);
                                markButtonPending(drawQueue[trg * 5 + 4]);
                            }
                        }
                    } else {
                        clearTouch();
                    }
                    break;
                case 0:
                case 2:
                    if (!GameCore.confirmVisible) {
                        // Example: firstVisible 2 and selectedIndex 2 with row 1 touched gives 3
                        // != 2, so sound 27 plays; touching row 0 never plays it.
                        if (GameCore.selectedIndex != GameCore.firstVisible + trg) {
                            if (trg != 0) {
                                GameCore.playSound(27);
                            }
                        }
                    }
                    pressedIndex = trg;
                    if (GameCore.confirmVisible) {
                        // Row 0 gives choice 1 and row 1 gives choice 0.
                        GameCore.confirmChoice = (trg + 1) % 2;
                    } else if (GameCore.state == 7) {
                        int k = -1;
                        // Counts only items with neither the 0x10000000 flag nor the disabled bit
                        // among the three shown from firstVisible, as they have rows. Example: if
                        // firstVisible + 1 has either, touch item 1 selects firstVisible + 2.
                        for (int j = GameCore.firstVisible; j < GameCore.firstVisible + 3; ++j) {
                            if (hasRow(j)) {
                                ++k;
                            }
                            if (k == trg) {
                                GameCore.selectedIndex = j;
                                break;
                            }
                        }
                    } else if (GameCore.state == 14) {
                        System.out.println("TRACE................................. Touch Focus state Gameplay");
                        System.out.println("TRACE................................. Touch Focus index " + trg);
                        // In gameplay the row index picks a focus target directly.
                        GameCore.gameplay.focused = GameCore.gameplay.focusTargets[trg];
                    } else if (GameCore.state == 11) {
                        // Scrolling submenus map a row to an item offset by firstVisible; submenus
                        // 0, 7 and 8 use the row as the option index.
                        if (GameCore.subMenu != 7 && GameCore.subMenu != 0 && GameCore.subMenu != 8) {
                            GameCore.selectedIndex = GameCore.firstVisible + trg;
                        } else {
                            GameCore.optionIndex = trg;
                        }
                    } else {
                        GameCore.selectedIndex = trg;
                    }
                    GameCore.selectionChanged = true;
                    break;
                default:
                    break;
            }
        }
        return trg;
    }

    /**
     * Turns setIconFlags' choice into buttons 12 and 13. The header sits top-right at 60x60. The
     * footer sits bottom-left in state 11, bottom-right at 50x50 with a cinematic outside states
     * 8, 19 and 17 or in state 20, and bottom-left otherwise. With iconsDirty both go top-right as
     * 100x40.
     */
    private void drawHeaderIcons() {
        if (!iconsDirty) {
            if (headerIconOn) {
                addButton(12, 400 - 60, 0, 60, 60);
            } else {
                resetButton(12);
            }
            if (footerIconOn) {

                if (GameCore.state == 11) {
                    addButton(13, 0, 240 - 60, 60, 60);
                    return;
                } else if (((GameCore.cinematic != null && GameCore.state != 19
                        && GameCore.state != 8) ||
                        GameCore.state == 20) && GameCore.state != 17) {
                    addButton(13, 400 - 50, 240 - 50, 50, 50);
                    return;
                } else {
                    addButton(13, 0, 240 - 60, 60, 60);
                }
            } else {
                resetButton(13);
            }
        } else {
            if (headerIconOn) {

                addButton(12, 400 - 100, 0, 100, 40);

            } else {
                resetButton(12);
                iconsDirty = false;
            }

            if (footerIconOn) {

                addButton(13, 400 - 100, 0, 100, 40);
            } else {
                resetButton(13);
                iconsDirty = false;
            }
        }
    }

    /**
     * Only records the choice; drawHeaderIcons applies it, so each state sets the flags before
     * calling drawHeaderIcons.
     */
    private void setIconFlags(boolean header, boolean footer) {

        headerIconOn = header;
        footerIconOn = footer;
    }

    /**
     * Rows queued for the current layout; drawQueue holds 5 ints each (left, top, width, height,
     * key), up to 20.
     */
    private int drawCount;
    private int drawQueue[] = new int[100];
    /**
     * Up to 20 regions of 6 ints: id, x, y, width, height, flag bits.
     */
    private int touchRegions[] = new int[120];
    private int regionCount = 0;
    /**
     * Starts at -9999 so the first update with no touch still clears the touched bits.
     */
    private int lastPhase = -9999;
    private int touchDownX = -9999;
    private int touchDownY = -9999;
    private int hitRegion = -1;
    private int lastHitRegion = -1;
    /**
     * Id of the region a lift landed on, or -1; the state cases call releaseDrag and reset it.
     */
    private int releasedRegion = -1;

    /**
     * Edges do not count. Example: a region at x1 0 with width 400 does not contain px 0 or px
     * 400.
     */
    private static boolean isInside(final int px, final int py, int x1, int y1, int w, int h) {
        if (px > x1 && py > y1 && px < x1 + w && py < y1 + h) {
            return true;
        } else {
            return false;
        }
    }

    private int menuCursor;
    private MenuPanel[] panels = new MenuPanel[20];
    private int panelIndex = -1;
    private MenuPanel activePanel;
    private int cursorX = -9999, cursorY = -9999, cursorIndex = -1, anchorX = -9999, anchorY = -9999;
    private boolean dragActive = false;
    private int[] frameOffsets = {0, 0, 0, 0};
    private int[] frameSizes = {0, 0, 0, 0};

    /**
     * A tapped row then opens a type 2 popup of 3 updates, so its key fires on the fourth update.
     */
    private void delayActions() {
        actionDelay = 3;
    }

    /**
     * Reuses the slot that already has this id, then the first slot without the in-use bit, and
     * otherwise appends while fewer than 20 exist. With all 20 taken the region is not stored.
     * Stored regions get flags 3, in use and enabled.
     */
    private void addRegion(int id, int x, int y, int w, int h) {
        int slot = -1;
        int offset = 0;
        for (int i = 0; i < regionCount; i++) {
            if (touchRegions[offset] == id) {
                slot = i;
                break;
            }
            offset += 6;
        }
        if (slot == -1) {
            offset = 0;
            for (int i = 0; i < regionCount; i++) {
                if ((touchRegions[offset + 5] & 1) == 0) {
                    slot = i;
                    break;
                }
                offset += 6;
            }
        }
        if (slot == -1 && regionCount < 20) {
            slot = regionCount;
            regionCount++;
        }
        if (slot >= 0) {
            int base = slot * 6;
            touchRegions[base] = id;
            touchRegions[base + 1] = x;
            touchRegions[base + 2] = y;
            touchRegions[base + 3] = w;
            touchRegions[base + 4] = h;
            touchRegions[base + 5] = 3;
        }
        // keep regions sorted by id so findRegion can search them
        int first = 0;
        int[] tmp = new int[6];
        // Exchange sort by ascending id over whole 6-int records. Example: ids 10000 then 0 become
        // 0 then 10000.
        for (int i = 0; i < regionCount - 1; i++) {
            int second = first + 6;
            for (int j = i + 1; j < regionCount; j++) {
                if (touchRegions[first] > touchRegions[second]) {
                    System.arraycopy(touchRegions, first, tmp, 0, 6);
                    System.arraycopy(touchRegions, second, touchRegions, first, 6);
                    System.arraycopy(tmp, 0, touchRegions, second, 6);
                }
                second += 6;
            }
            first += 6;
        }
    }

    public final void disableRegion(int id) {
        // the argument is not used; region 0 is always the one disabled
        int index;
        if ((index = findRegion(0)) >= 0) {
            // Clearing the enabled bit stops the region matching in the region pass while its slot
            // stays in use.
            touchRegions[index * 6 + 5] &= ~2;
        }
    }

    /**
     * Binary search on the sorted ids; returns the slot index, or -1 when the id is absent or no
     * regions exist.
     */
    private int findRegion(int id) {
        int low = 0;
        int high = regionCount;
        while (high > low) {
            int mid = low + (high - low >> 1);
            int midId = touchRegions[mid * 6];
            if (id > midId) {
                low = mid + 1;
                continue;
            }
            if (id >= midId) {
                return mid;
            }
            high = mid;
        }
        return -1;
    }

    private void updateFrame(int x, int y) {

    }

    private boolean headerIconOn = false;
    private boolean footerIconOn = false;
    private boolean iconsDirty = false;
    private boolean redrawNeeded = false;
    /**
     * Fourteen slots in setButton's column order; slots 0-11 carry the digit, '#' and '*'
     * characters as keys. Slots 12 and 13, used by drawHeaderIcons, carry -6 and -7. Only the key
     * column starts non-zero apart from the -1 geometry.
     */
    public int[][] buttons = {{-1, -1, -1, -1, '0', 0, 0, 0}, {-1, -1, -1, -1, '1', 0, 0, 0}, {-1, -1, -1, -1, '2', 0, 0, 0},
            {-1, -1, -1, -1, '3', 0, 0, 0}, {-1, -1, -1, -1, '4', 0, 0, 0}, {-1, -1, -1, -1, '5', 0, 0, 0}, {-1,
            -1, -1, -1, '6', 0, 0, 0}, {-1, -1, -1, -1, '7', 0, 0, 0}, {-1, -1, -1, -1, '8', 0, 0, 0},
            {-1, -1, -1, -1, '9', 0, 0, 0}, {-1, -1, -1, -1, '#', 0, 0, 0}, {-1, -1, -1, -1, '*', 0, 0, 0},
            {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0}};
    /**
     * Data for a type 1 popup: the slot, the state to restore and flag bits (1 clear touch, 2
     * restore state, 4 queue release).
     */
    private int activeButton = -1;
    private int buttonState = -1;
    private int buttonFlags = 0;
    /**
     * Row index under the current press or drag, or -1; a lift acts only on this row.
     */
    int pressedIndex;
    int actionDelay = 0;
    boolean popupOpen = false;
    int popupTimer = -1;
    int popupType = 0;
    /**
     * Key of the row waiting on a type 2 popup.
     */
    private int selectedAction = 0;
    /**
     * Four quadrants of three sectors each, indexed by pickDirection's base 0, 3, 6 or 9 plus a
     * sector of 0 to 2.
     */
    private static int[] directionTable = new int[]{54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
    private static int padCenterY = centerY + 15;
    /**
     * Static, so the pad stays on across layouts until a state change or the state-14 rebuild
     * turns it off.
     */
    private static boolean dragEnabled = false;
    /**
     * Direction key the pad currently holds or taps, or -1; -9999 can appear briefly when the
     * touch is in the dead zone.
     */
    public static int heldKey = -1;
    private static int lastHeldKey = -1;
    /**
     * 0 holds a direction while the pad is touched; any other value only taps a direction on lift
     * in releaseDrag.
     */
    private static int dragStage = -1;
    private static boolean zoomActive = false;


    /**
     * Outside state 21 the point is turned 90 degrees: (x, y) becomes (y, 240 - x). Example: (200,
     * 100) becomes (100, 40). A new array is returned on each call.
     */
    private static int[] mapTouch(int x, int y) {
        int[] xy = new int[]{x, y};
        if (GameCore.state != 21) {
            int tmp = xy[1];
            xy[1] = 240 - xy[0];
            xy[0] = tmp;
        }
        return xy;
    }

    /**
     * injectingKey is true only for the length of the engine call, so code that reads it then sees
     * true.
     */
    private void pressKey(int code) {
        injectingKey = true;
        engine.keyPressed(code);
        injectingKey = false;
    }

    /**
     * Also clears GameCore.keyHandled after each release.
     */
    private void releaseKey(int code) {
        injectingKey = true;
        engine.keyReleased(code);
        injectingKey = false;
        GameCore.keyHandled = false;
    }

    /**
     * Whether a state 7 item gets a touch row: it has neither the 0x10000000 flag nor the disabled
     * bit.
     */
    private static boolean hasRow(int item) {
        return (GameCore.itemFlags[item] & 0x10000000) != 0x10000000 && (GameCore.itemFlags[item] & 0x80000000) != 0x80000000;
    }

    /**
     * Applies a lifted row as the selection in the same way the press branch of handleTouch does.
     * In state 7, a row with no matching item still sets selectionChanged.
     */
    private static void selectItem(int i) {
        if (GameCore.confirmVisible) {
            GameCore.selectionChanged = true;
            GameCore.confirmChoice = (i + 1) % 2;
        } else if (GameCore.state == 7) {
            int k = -1;
            for (int j = GameCore.firstVisible; j < GameCore.firstVisible + 3; ++j) {
                if (hasRow(j)) {
                    ++k;
                }
                if (k == i) {
                    GameCore.selectedIndex = j;
                    GameCore.selectionChanged = true;
                    return;
                }
            }
            GameCore.selectionChanged = true;
            return;
        } else if (GameCore.state == 14) {
            GameCore.gameplay.focused = GameCore.gameplay.focusTargets[i];
        } else if (GameCore.state == 11) {
            if (GameCore.subMenu != 7 && GameCore.subMenu != 0 && GameCore.subMenu != 8) {
                GameCore.selectedIndex = GameCore.firstVisible + i;
            } else {
                GameCore.optionIndex = i;
            }
        } else {
            GameCore.selectedIndex = i;
        }
        GameCore.selectionChanged = true;
    }

    /**
     * While the pad region is touched, presses the direction under the finger and releases the
     * previous one when it changes. Leaving the pad releases both held keys. In the dead zone
     * heldKey is negative, so nothing new is pressed.
     */
    private void updateDrag() {
        if (!dragEnabled) {
            return;
        }
        switch (dragStage) {
            case 0:
                int index;
                if ((index = findRegion(10000)) >= 0 && (touchRegions[index * 6 + 5] & 0x4) != 0) {
                    heldKey = pickDirection();
                    if (lastHeldKey != heldKey) {
                        if (lastHeldKey >= 0) {
                            releaseKey(lastHeldKey);
                        }
                        lastHeldKey = heldKey;
                        if (heldKey >= 0) {
                            pressKey(heldKey);
                        }
                    }
                } else {
                    if (heldKey >= 0) {
                        releaseKey(heldKey);
                    }
                    if (lastHeldKey >= 0) {
                        releaseKey(lastHeldKey);
                    }
                    heldKey = -1;
                    lastHeldKey = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Outside stage 0, a lift taps the direction under the touch: pressed now, released in the
     * next update. heldKey is cleared either way.
     */
    private void releaseDrag() {
        if (!dragEnabled) {
            return;
        }
        if (dragStage != 0) {
            if ((heldKey = pickDirection()) >= 0) {
                pressKey(heldKey);
                markButtonPending(heldKey);
            }
        }
        heldKey = -1;
    }

    /**
     * Maps the press point to a direction key relative to the pad centre (65, padCenterY) = (65,
     * 175), which is the middle of the 180x180 region added in state 14 at (-25, 85). The offset
     * is folded into one quadrant, giving a base index of 0, 3, 6 or 9, and swapped so both parts
     * are non-negative. Each quadrant is then split into three sectors read from directionTable.
     */
    private int pickDirection() {
        // Offset from the pad centre (65, 175), using the point stored by the last region pass.
        int dx = touchDownX - 65;
        int dy = touchDownY - padCenterY;
        int idx = 0;
        if (dx < 0 && dy < 0) {
            idx = 6;
            dx = -dx;
            dy = -dy;
        } else if (dx < 0) {
            idx = 3;
            dx = -dx;
            int tmp = dx;
            dx = dy;
            dy = tmp;
        } else if (dy < 0) {
            idx = 9;
            dy = -dy;
            int tmp = dy;
            dy = dx;
            dx = tmp;
        }
        // Dead zone: within 9 of the centre on both axes there is no direction.
        if (dx < 10 && dy < 10) {
            return -9999;
        }
        int ratio;
        if (dx != 0) {
            // ratio is 256 times tan squared of the angle from the folded x axis. The limits 54
            // and 1200 split the quadrant near 25 and 65 degrees. Example: dx 100, dy 100 give 256
            // * 256 = 65536 and 65536 >> 8 = 256, so the middle sector is chosen.
            if ((ratio = (dy << 8) / dx * ((dy << 8) / dx)) >> 8 <= 54) {
                return directionTable[idx];
            }
            if ((ratio >> 8) <= 1200) {
                return directionTable[idx + 1];
            } else {
                return directionTable[idx + 2];
            }
        }
        // dx is 0 only when the touch lies straight along the folded y axis, which is the third
        // sector.
        return directionTable[idx + 2];
    }

    public static boolean injectingKey = false;
    private static GameCore engine;
    private static TouchInput instance;

    /**
     * The first call creates the instance and stores its engine; an engine passed to later calls
     * is not used.
     */
    public static TouchInput getInstance(GameCore engine) {
        if (instance == null) {
            instance = new TouchInput(engine);
        }
        return instance;
    }

    /**
     * Starts with the touch point off-screen so nothing matches before the first touch.
     */
    private TouchInput(GameCore engineref) {
        engine = engineref;
        touchX = -9999;
        touchY = -9999;
    }
}
