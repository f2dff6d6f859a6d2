import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Menu screen logic and drawing. Each levelData[screen] row holds a back target at [0], a title
 * text key at [1] and a screen type at [2], then (label key, target) pairs from [3]. Row count is
 * (length - 3) >> 1, so length 9 gives 3 rows.
 */
public final class GameState extends Canvas implements Runnable {
    public static int selectedIndex = 0;
    public static int currentGroup = 0;
    /**
     * Triples per page: first entry, last entry and title text key. Nine triples, so
     * menuRanges.length / 3 - 1 is 8, the last page.
     */
    public static final int[] menuRanges =
    {0, 4, 294, 5, 9, 295, 10, 14, 296, 15, 19, 297, 20, 24, 298, 25, 29, 299, 30, 34, 300, 35, 39, 301, 40, 44, 302};
    public static final int[] delayTable =
    {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] colCount =
    {0, 2, 10, 16, 29};
    public static int baseIndex;
    public static int cameraX;
    public static int cameraY2;
    public static final int[][] levelData;
    public static Graphics dbg;
    public static Graphics[] gfx;
    public static boolean[] bufferReady;
    public static boolean isActive;
    public static int gameState2;
    public static boolean exitRequested;
    public static int frameCount;
    public int lastKey = -1;
    public static long keyState;
    public static long frameDelta;
    public static boolean chartMode;
    public int saveSlot = 0;
    public static int currentTrack;
    public static int hudMode;
    public long lastTime;
    public int tickCount;
    public static int displayMode;
    public SpriteSheet[] sprites;
    public SpriteSheet bonusPanel;
    public static int scrollOffset;
    public static int animTimer;
    public static int labelHeight;
    public static int delay;
    public static int blinkPhase;
    public static int blinkTicks;
    public static int fadeLevel;
    public static SpriteSheet dialog;
    public static int damage;
    public boolean dialogOpen;
    public static int cheatCode;
    public static boolean hasSave;
    public static final int[] pageStarts;
    public static final int[] pageTitleKeys;
    public static int[] itemHistory;
    public static int bonusCount;
    public static int pendingScore;
    public static int scorePhase;
    public static int lastRow;
    public static int bossPhase;
    public static int fadeTrack;
    public static int activeSprite;
    public static SpriteSheet[] hudSprites;
    public int rowIndex;
    public int columnIndex;
    public int cursorX;
    public int cursorY;
    public int targetX;
    public static boolean hasTrail;
    public int targetY;
    public static int selectedSlot;
    public int offsetX;
    public int offsetY;
    public int stepCount;
    public int stepTimer;
    public static int menuDepth;
    public static int menuTimer;
    public int frameIndex;
    public static int messageTimer;
    public int frameTimer;
    public int comboCount;
    public int maxCombo;
    public int hitCount;
    public int missCount;
    public int noteIndex;
    public int noteTimer;
    public int laneIndex;
    public long bonusTimer3;
    public int spawnIndex;
    public int spawnTimer;
    public int levelTime;
    public static int transitionTimer;
    public int levelLength;
    public static int currentItem;
    public static int actionCode2;
    public static int bonusIndex;
    public int cameraY;
    public int chartIndex;
    public int menuChoice;
    public int dashCharge;
    public static int[] cleared;
    public static int currentPage;
    public static boolean bonusUnlocked;
    public static int bonusPercent;
    public static int accumulatedScore;
    public static boolean showNewBadge;
    private static int blinkState;
    public int highlightRow;
    public static int advanceBar;
    public int animateBar;
    public static int actionCode;
    public int resultIndex;
    public static boolean hasOption;
    public static int bonusFlag;
    public static int popupX;
    public static int popupY;

    /**
     * Opens the target of the selected row. In chart mode, with a sprite chosen, a target of 1
     * goes to screen 4 with the first uncleared entry of the current page preselected.
     */
    private void openScreen() {
        // Screen 8 keeps the chosen row in cameraY for its later title lookup.
        if (cameraX == 8) {
            cameraY = cameraY2;
        }
        if (activeSprite != -1 && levelData[cameraX][3 + cameraY2 * 2 + 1] == 1 && chartMode) {
            // Leaves selectedIndex unchanged when every entry in the page range is cleared.
            for (int i = menuRanges[currentPage * 3 + 0]; i <= menuRanges[currentPage * 3 + 1]; i++) {
                if (cleared[i] == 0) {
                    selectedIndex = i;
                    break;
                }

            }

            // Only the last page falls back to its final entry when the search left the index
            // below the range.
            if (selectedIndex < menuRanges[currentPage * 3 + 0] && currentPage == menuRanges.length / 3 - 1) {
                selectedIndex = menuRanges[currentPage * 3 + 1];
            }

            // currentGroup only ever grows, so it records the furthest page reached.
            if (currentPage > currentGroup) {
                currentGroup = currentPage;
            }

            setMode(4);
        } else {
            setMode(levelData[cameraX][3 + cameraY2 * 2 + 1]);
        }

    }

    private void restartGame() {
        saveProgress();
        stopPlayback();
        resetSlots();
        gameState2 = -1;
    }

    /**
     * Stored data is cleared before the slot is written again, and only after resources are
     * released and collected.
     */
    private void exitToMenu() {
        setScreenState(20);
        stopPlayback();
        clearResources();
        showNewBadge = false;
        saveProgress();
        System.gc();
        SaveManager.clearAll();
        SaveManager.writeSlot(getText(78), saveSlot);
        gameState2 = 13;
    }

    /**
     * Acts on the selected row when its target is -1, keyed on the current screen number.
     */
    private void handleScreenAction() {
        switch (cameraX) {
        case 0 :
            // Label 87 opens the confirmation dialog unless one is already showing. Label 101
            // leaves to the menu.
            if (levelData[cameraX][3 + cameraY2 * 2 + 0] == 87) {
                if (displayMode != 2 && displayMode != 1) {
                    enterScreen(2);
                    return;
                }
            } else if (levelData[cameraX][3 + cameraY2 * 2 + 0] == 101) {
                exitToMenu();
                return;
            }
            break;
        case 1 :
            clearLoadingData();

            if (chartMode) {
                for (int i = menuRanges[currentPage * 3 + 0]; i <= menuRanges[currentPage * 3 + 1]; i++) {
                    if (cleared[i] == 0) {
                        selectedIndex = i;
                        break;
                    }
                }

                if (selectedIndex < menuRanges[currentPage * 3 + 0] && currentPage == menuRanges.length / 3 - 1) {
                    selectedIndex = menuRanges[currentPage * 3 + 1];
                }

                if (currentPage > currentGroup) {
                    currentGroup = currentPage;
                }

                setMode(4);
            } else {
                menuChoice = cameraY2;
                animTimer = 0;
                setMode(7);
            }
            break;
        case 2 :
            // advanceBar 5 marks the action as started, so repeated presses do nothing.
            if (advanceBar != 5) {
                actionCode = 0;
                setScreenState(-2);
                advanceBar = 5;
            }
            break;
        case 3 :
        case 6 :
            if (bonusTimer3 != -1L) {
                if (cameraY2 == 0) {
                    // Flipping the sign of currentTrack is done together with state 5 here and in
                    // case 9.
                    currentTrack *= -1;
                    gameState2 = 5;
                } else {
                    setMode(0);
                }
                return;
            } else if (chartMode) {
                if (hasTrail) {
                    setMode(6);

                    beginItem(351 + levelData2[selectedIndex * 6 + 4]);
                    hasTrail = false;
                    return;
                } else if (hasOption) {
                    setMode(13);
                    bonusIndex = 56;
                    actionCode2 = 0;

                    prepareItem(99, true);
                    setScreenState(20);
                    return;
                } else if (bonusTimer3 == -1L) {
                    // Remembers which entry gets highlighted on screen 2 and restarts its bar
                    // animation.
                    highlightRow = selectedIndex;
                    animateBar = 0;

                    advanceBar = 2;

                    if (isGroupComplete()) {
                        hasSave = true;
                    }
                } else {
                    advanceBar = 1;
                }

                setMode(2);
            } else {
                setMode(0);
            }

            saveProgress();
            break;
        case 4 :
            advanceBar = 1;
            setMode(2);
            break;
        case 7 :
            chartIndex = cameraY2;

            setMode(9);
            break;
        case 9 :
            dashCharge = cameraY2;

            currentTrack *= -1;
            gameState2 = 5;
            break;
        case 10 :
            applyMenuSelection();
            break;
        case 13 :
            saveProgress();
            resetTitle();

            if (SaveManager.confirmed) {
                setMode(14);
                beginItem(-1);
            } else {
                setMode(0);
            }
            break;
        case 14 :
            exitToMenu();
            break;
        }
    }

    /**
     * Row cursor with wraparound at both ends. scrollOffset rises until the cursor is at most 9
     * rows below it.
     */
    private static void moveCursorRows() {
        if (isKeyHeld(2304)) {
            cameraY2++;

            // (length - 3) >> 1 is the row count, because subtraction binds tighter than the
            // shift.
            if (cameraY2 >= levelData[cameraX].length - 3 >> 1) {
                cameraY2 = 0;
            }

            while (cameraY2 - scrollOffset > 9) {
                scrollOffset++;
            }
        }

        if (isKeyHeld(1028)) {
            cameraY2--;

            if (cameraY2 < 0) {
                cameraY2 = (levelData[cameraX].length - 3 >> 1) - 1;
            }

            while (cameraY2 - scrollOffset > 9) {
                scrollOffset++;
            }
        }

    }

    /**
     * Same wraparound as the row cursor. It restarts animTimer so the detail view waits again
     * before loading.
     */
    private static void moveSelectionHorizontal() {
        if (isKeyHeld(8256)) {
            cameraY2++;

            if (cameraY2 >= levelData[cameraX].length - 3 >> 1) {
                cameraY2 = 0;
            }

            animTimer = 0;
        }

        if (isKeyHeld(4112)) {
            cameraY2--;

            if (cameraY2 < 0) {
                cameraY2 = (levelData[cameraX].length - 3 >> 1) - 1;
            }

            animTimer = 0;
        }

    }

    /**
     * Per-frame input, dispatched on the screen type at [2].
     */
    private void handleScreenInput() {
        switch (levelData[cameraX][2]) {
        case 0 :
            moveCursorRows();

            if (levelData[cameraX][3 + cameraY2 * 2 + 0] == -1) {
                // A label of -1 marks a row that cannot be selected. Running the input again moves
                // past it while the key is still held.
                handleScreenInput();
            }
            break;
        case 1 :
            moveSelectionHorizontal();
            break;
        case 2 :
            updateFrame3();

            // Once the action has started (advanceBar 5), the confirm and back checks below are
            // skipped this frame.
            if (advanceBar == 5) {
                return;
            }
            break;
        case 3 :
            updateMenu2();
            break;
        case 5 :
            moveSelection();
            break;
        case 7 :
            updateScroll();
            break;
        case 10 :
            moveMenuSelection();
            break;
        case 11 :
            handleHistoryNav();
            break;
        case 12 :
            moveCursorRow();
            break;
        case 13 :
            // Input is ignored until bonusFlag is set.
            if (bonusFlag == 0) {
                return;
            }
            break;
        }

        // Type 5 screens handle confirm inside moveSelection, so they are excluded here.
        if ((isKeyHeld(65536) || isKeyPressed(16416)) && currentItem == -1 && levelData[cameraX][2] != 5) {
            // Pending points are added to the total before the selection is acted on
            if (levelData[cameraX][2] == 3 && pendingScore != 0 && bonusTimer3 == -1L && scorePhase <= 1) {
                accumulatedScore += pendingScore;
                pendingScore = 0;
                scorePhase = 2;
                return;
            }

            handleItemInput();
        } else if (isKeyHeld(32768) && (baseIndex == 2 || baseIndex == 3)) {
            if (levelData[cameraX][0] != -1) {
                // Type 1 outside chart mode returns to screen 8 instead of the stored parent.
                if (levelData[cameraX][2] == 1 && !chartMode) {
                    setMode(8);
                } else {
                    setMode(levelData[cameraX][0]);
                }
            }
        } else {
            advanceState();
        }

    }

    private void handleItemInput() {
        // A length of 4 or less has no complete row pair to read.
        if (levelData[cameraX].length > 4) {
            // Label 79 switches chart mode on before the target is followed.
            if (levelData[cameraX][3 + cameraY2 * 2 + 0] == 79) {
                chartMode = true;
            }

            if (levelData[cameraX][2] == 1 && chartMode) {
                activeSprite = cameraY2;
            }

            if (levelData[cameraX][3 + cameraY2 * 2 + 1] != -1) {
                openScreen();
                return;
            }
        }

        handleScreenAction();
    }

    /**
     * Screen is drawn as 240 wide and 300 tall. A line marks the top edge of the bottom panel.
     */
    private void drawBackground() {
        hudSprites[4].paint(0, 120, 150, 0);

        bonusPanel.paint(0, 120, 0, 0);
        bonusPanel.paint(1, 0, 300, 0);

        if (levelData[cameraX][2] == 2 || levelData[cameraX][2] == 5) {
            drawText(1, hudSprites[1], formatNumber(accumulatedScore), 215, 290, 40);
        }

        dbg.setColor(0);
        dbg.drawLine(0, 300 - bonusPanel.getHeight(1), 240, 300 - bonusPanel.getHeight(1));
    }

    private void drawTitle() {
        String s;

        if (levelData[cameraX][2] == 4) {
            // Groups are shown one-based, so currentGroup 0 appears as 1.
            s = (new StringBuffer()).append(getText(398)).append(" ").append(currentGroup + 1).toString();
        } else if (levelData[cameraX][2] != 2 && levelData[cameraX][2] != 7) {
            if (levelData[cameraX][2] == 1 && !chartMode) {
                s = getText(82);
            } else {
                s = getText(levelData[cameraX][1]);
            }
        } else if (levelData[cameraX][2] == 7) {
            s = getText(394 + cameraY);
        } else {
            s = getText(menuRanges[currentGroup * 3 + 2]);
        }

        drawSmallText(0, s, 120, 4, 238, 18, 0, 17);
    }

    /**
     * Draws up to 9 rows from scrollOffset. Row pitch is cell height plus twice the padding, minus
     * 2.
     */
    private void drawItemList() {
        int j = scrollOffset;
        for (int i = 0; j < levelData[cameraX].length - 3 >> 1 && i < 9; i++, j++) {
            if (levelData[cameraX][3 + j * 2 + 0] != -1) {
                String s;

                if (levelData[cameraX][3 + j * 2 + 0] == 79) {
                    if (bonusUnlocked && bonusPercent != 0) {
                        s = (new StringBuffer()).append(getText(levelData[cameraX][3 + j * 2 + 0])).append(" ").append(bonusPercent).append("%").toString();
                    } else {
                        s = getText(80);
                    }

                    // Total width of label and icon, used to place the icons symmetrically about
                    // the centre x of 120.
                    int k = loadSpriteData(s, hudSprites[1]) + hudSprites[3].getWidth(11);
                    hudSprites[3].paint(
                    11,
                    240 - k >> 1,
                    i * (hudSprites[1].getCellHeight() + (hudSprites[1].padding << 1) - 2) + bonusPanel.getHeight(0) + (hudSprites[3].getHeight(11) >> 1) + 0,
                    0);

                    hudSprites[3].paint(
                    11,
                    240 - (240 - k >> 1),
                    i * (hudSprites[1].getCellHeight() + (hudSprites[1].padding << 1) - 2) + bonusPanel.getHeight(0) + (hudSprites[3].getHeight(11) >> 1) + 0,
                    0);
                } else {
                    s = getText(levelData[cameraX][3 + j * 2 + 0]);
                }

                if (levelData[cameraX][3 + j * 2 + 0] == 101) {
                    drawText(
                    j != cameraY2 ? 2 : 1,
                    hudSprites[1],
                    s,
                    120,
                    i * (hudSprites[1].getCellHeight() + (hudSprites[1].padding << 1) - 2) + bonusPanel.getHeight(0) + 0,
                    17);

                    if (showNewBadge && blinkPhase != 0 && j != cameraY2) {
                        String s2 = "New!";
                        // The badge starts 4 px right of the centred label's right edge. For
                        // example, a 100 px label gives (240 + 100) / 2 + 4 = 174.
                        int l = (240 + loadSpriteData(s, hudSprites[1]) >> 1) + 4;
                        int j1 = loadSpriteData(s2, hudSprites[0]) + hudSprites[0].padding;
                        int l1 = i * (hudSprites[1].getCellHeight() + (hudSprites[1].padding << 1) - 2) + bonusPanel.getHeight(0) + 0 + 0;

                        // When the badge would pass x 236, it is moved left to end 4 px before 240
                        // and raised by one row.
                        if (l + j1 > 236) {
                            l -= l + j1 - 240 + 4;
                            l1 -= hudSprites[1].getCellHeight() + (hudSprites[1].padding << 1) - 2;
                        }

                        dbg.setColor(0xff0000);
                        dbg.fillRect(l, l1, j1, hudSprites[0].getCellHeight() + hudSprites[0].padding + hudSprites[0].padding);
                        drawTextLine(0, s2, l + 1, l1 + hudSprites[0].padding - 1, 20);
                    }
                } else if (j == cameraY2) {
                    drawText(1, hudSprites[1], s, 120, i * (hudSprites[1].getCellHeight() + (hudSprites[1].padding << 1) - 2) + bonusPanel.getHeight(0) + 0, 17);
                } else {
                    drawText(0, hudSprites[1], s, 120, i * (hudSprites[1].getCellHeight() + (hudSprites[1].padding << 1) - 2) + bonusPanel.getHeight(0) + 0, 17);
                }

                // Scroll arrows appear only when there are more than 9 rows.
                if (levelData[cameraX].length - 3 >> 1 > 9) {
                    hudSprites[3].paint(13 + blinkPhase, 120, bonusPanel.getHeight(0) - hudSprites[3].getHeight(13) - 0, 0);
                    hudSprites[3].paint(15 + blinkPhase, 120, 300 - bonusPanel.getHeight(1) + 0, 0);
                }
            }
        }
    }

    /**
     * Counts frame time. After 1000 ms it stops (-1) and starts the staged load at stage 0.
     */
    private void updateAnimTimer() {
        if (animTimer != -1) {
            animTimer += (int) frameDelta;

            if (animTimer >= 1000) {
                animTimer = -1;
                cheatCode = 0;
                fadeLevel = 0;
                dialogOpen = true;
            }
        }

    }

    /**
     * Loads one stage per call, so the load is spread over frames. fadeLevel is the progress
     * percent shown in the bar.
     */
    private void runLoadingStep() {
        switch (cheatCode) {
        // The stage after 4 closes the loader and rewinds the animation. cheatCode keeps counting,
        // but dialogOpen is false, so no more stages run.
        default :
            dialogOpen = false;
            damage = 0;
            break;
        case 0 :
            clearLoadingData();
            break;
        case 1 :
            dialog = new SpriteSheet();
            fadeLevel = 35;
            break;
        case 2 :
            // Shift binds looser than addition, so this is 1 << (7 + cameraY2). Row 2 gives 512.
            loadResourceChunks("/d1", (long) (1 << 7 + cameraY2));
            dialog.load(loadBytes(7 + cameraY2), 0);
            unloadResources();
            fadeLevel = 60;
            break;
        case 3 :
            dialog.setRange(0, 0, -1, -1);
            fadeLevel = 90;
            break;
        case 4 :
            dialog.reset();
            fadeLevel = 100;
            break;
        }
        cheatCode++;
    }

    private static void clearLoadingData() {
        fadeLevel = 20;
        dialog = null;
        System.gc();
    }

    /**
     * Detail view for one row. Text fills the area between the sprite bottom and 244 minus the
     * bottom panel height.
     */
    private void drawItemDetail() {
        int i = 244 + -bonusPanel.getHeight(1);
        updateAnimTimer();

        // Eases the scroll back by 6 per frame, never below 0.
        scrollOffset -= 6;

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        // Rows past the end of sprites draw nothing here.
        if (cameraY2 < sprites.length) {
            sprites[cameraY2].paint(0, 80, bonusPanel.getHeight(0), 0);

            int j = bonusPanel.getHeight(0) + sprites[cameraY2].getHeight(0);
            drawText(1, hudSprites[1], getText(levelData[cameraX][3 + cameraY2 * 2 + 0]), 80, j + (i - j >> 1) + 0, 33);

            if (animTimer == -1) {
                bonusIndex = 56;
                drawBottomPanel(94 + cameraY2, false);
            } else {
                bonusIndex = 56;
                drawBottomPanel(-1, false);
            }

            if (bossPhase == 0) {
                int k = 80 + (sprites[cameraY2].getWidth(0) >> 1);
                int l = k + (240 - k >> 1);

                if (dialogOpen) {
                    dbg.setColor(0xf4b300);
                    // Bar width is scaled to 60 px. fadeLevel 60 fills 36 px.
                    dbg.fillRect(l - 15, bonusPanel.getHeight(0) + (i - bonusPanel.getHeight(0) >> 1), fadeLevel * 60 / 100, 5);
                    dbg.setColor(0);
                    dbg.drawRect(l - 15, bonusPanel.getHeight(0) + (i - bonusPanel.getHeight(0) >> 1), 60, 5);
                    // Returns while loading, so the dialog sprite is not drawn before it is ready.
                    runLoadingStep();
                    return;
                }

                if (dialog != null && animTimer == -1) {
                    int i1 = dialog.getFrame(0, 0);
                    int j1 = dialog.getHeight(i1) + dialog.getOffset(i1);
                    dialog.drawFrame(0, damage, l, bonusPanel.getHeight(0) + (i - bonusPanel.getHeight(0) >> 1) + (dialog.getHeight(i1) >> 1) - j1, 0);
                    // Advances the animation frame only on odd frameCount, so at half the frame
                    // rate. It wraps to 0 after the last frame.
                    damage += frameCount & 1;

                    if (dialog.countFrames(0) <= damage) {
                        damage = 0;
                    }
                }
            }
        }
    }

    private void drawScreenContent() {
        switch (levelData[cameraX][2]) {
        case 0 :
            drawItemList();
            break;
        case 1 :
            drawItemDetail();
            break;
        case 2 :
            drawStats2();
            break;
        case 3 :
            drawScoreScreen();
            break;
        case 4 :
            drawTitle2();
            break;
        case 5 :
            drawInfoPanel();
            break;
        case 6 :
            drawSelectedStage();
            break;
        case 7 :
            drawLevelList2();
            break;
        case 10 :
            drawGrid();
            break;
        case 11 :
            layoutLines(true);
            break;
        case 12 :
            drawMenu2();
            break;
        case 13 :
            drawTitleScreen2();
            break;
        case 14 :
            enterIntro();
            break;
        }
    }

    private void drawItemLabel() {
        if (levelData[cameraX].length == 4) {
            return;
        }

        if (displayMode != 2 && displayMode != 1) {
            String s;

            if (levelData[cameraX][3 + cameraY2 * 2 + 0] == 79) {
                if (bonusUnlocked && bonusPercent != 0) {
                    s = (new StringBuffer()).append(getText(levelData[cameraX][3 + cameraY2 * 2 + 0])).append(" ").append(bonusPercent).append("%").toString();
                } else {
                    s = getText(80);
                }
            } else {
                s = getText(levelData[cameraX][3 + cameraY2 * 2 + 0]);
            }

            // Vertical centre of the selected row, relative to the top of the list after
            // scrolling.
            int i = (cameraY2 - scrollOffset) * (hudSprites[1].getCellHeight() + (hudSprites[1].padding << 1) - 2) + (hudSprites[1].getCellHeight() + (hudSprites[1].padding << 1) - 2 >> 1) + bonusPanel.getHeight(0) + 0;
            int j = loadSpriteData(s, hudSprites[1]) + hudSprites[3].getWidth(3);

            if (levelData[cameraX][3 + cameraY2 * 2 + 0] == 79) {
                // Label 79 has side icons, so the markers sit 1.5 icon widths further out.
                j += hudSprites[3].getWidth(11) + (hudSprites[3].getWidth(11) >> 1);
            }
            // Markers swap between frames 3/4 and 5/6 as blinkPhase toggles.
            hudSprites[3].paint(3 + blinkPhase, 240 - j >> 1, i, 0);
            hudSprites[3].paint(5 + blinkPhase, 240 - (240 - j >> 1), i, 0);
        }
    }

    private void drawSpriteCaption() {
        if (levelData[cameraX].length == 4) {
            return;
        } else {
            String s = getText(levelData[cameraX][3 + cameraY2 * 2 + 0]);
            int i = bonusPanel.getHeight(0) + sprites[cameraY2].getHeight(0);
            int j = i + (244 + -bonusPanel.getHeight(1) - i >> 1);
            int k = loadSpriteData(s, hudSprites[1]) + hudSprites[3].getWidth(3);
            hudSprites[3].paint(5 + blinkPhase, 80 - (k >> 1) - hudSprites[3].getWidth(5), j, 0);
            hudSprites[3].paint(3 + blinkPhase, 80 + (k >> 1) + hudSprites[3].getWidth(5), j, 0);
            return;
        }
    }

    private void drawExtras() {
        switch (levelData[cameraX][2]) {
        case 0 :
            drawItemLabel();
            break;
        case 1 :
            drawSpriteCaption();
            break;
        case 2 :
            drawMenu3();
            return;
        case 3 :
            drawStats();
            return;
        case 4 :
        case 6 :
            return;
        case 5 :
            drawButtons();
            return;
        case 7 :
            drawSelectionMarker();
            break;
        }
    }

    /**
     * Order matters: each step draws over the one before it, so the background goes first and the
     * extras last.
     */
    private void drawFrame2() {
        drawBackground();
        drawTitle();
        drawScreenContent();
        drawActionCode();
        drawItemBar();
        drawExtras();
    }

    private void updateFrame() {
        // baseIndex -1 resets screen state. Screens 2 and 7 then get state 2 instead of 0.
        if (baseIndex == -1) {
            setScreenState(0);

            if (cameraX == 2 || cameraX == 7) {
                setScreenState(2);
            }
        }

        if (exitRequested) {
            queueTrack(0, lastKey);
        }

        blinkTicks += (int) frameDelta;

        // Blinks at 250 ms while type 2 shows advanceBar 2, otherwise at 500 ms. The +1 & 1 keeps
        // blinkPhase at 0 or 1.
        if (levelData[cameraX][2] == 2 && advanceBar == 2) {
            if (blinkTicks >= 250) {
                blinkPhase = blinkPhase + 1 & 1;
                blinkTicks = 0;
            }
        } else if (blinkTicks >= 500) {
            blinkPhase = blinkPhase + 1 & 1;
            blinkTicks = 0;

            // Each blink after the action has started advances actionCode by one.
            if (levelData[cameraX][2] == 2 && advanceBar == 5) {
                actionCode++;
            }
        }

        updateTimer();
        drawFrame2();

        // Fires once when the countdown crosses zero. Setting -1 stops it from repeating.
        if (delay > 0) {
            delay -= (int) frameDelta;

            if (delay <= 0) {
                if (levelData[cameraX][2] != 2 && levelData[cameraX][2] != 7) {
                    queueTrack(0, levelData2[selectedIndex * 6 + 0]);
                }

                delay = -1;
            }

        }

        // While a dialog (displayMode 1 or 2) is shown, normal screen input is not processed.
        if (displayMode == 2 || displayMode == 1) {
            updateMenu();

            if (levelData[cameraX][2] == 0) {
                drawMenuItems(423);

                // displayMode 3 after updateMenu means the dialog was accepted.
                if (displayMode == 3) {
                    restartGame();
                    return;
                }
            } else if (levelData[cameraX][2] == 10) {
                if (displayMode == 2) {
                    drawMenuItems(422);
                } else if (displayMode == 1) {
                    drawMenuItems(424);
                    // Dialog mode 1 on type 10 resets the cursor to the first row.
                    cameraY2 = 0;
                }

                if (displayMode == 3) {
                    resetProgress();
                    enterScreen(1);
                    return;
                }
            } else if (levelData[cameraX][2] == 2) {
                drawMenuItems(399);
                return;
            }

        } else {
            handleScreenInput();
        }
    }

    /**
     * History allocation happens only once. Entry 0 is 0 and the other 29 are -1.
     */
    private void initHistory() {
        beginItem(-1);
        bonusCount = 0;

        if (itemHistory == null) {
            itemHistory = new int[30];
            itemHistory[0] = 0;

            for (int i = 1; i < 30; i++) {
                itemHistory[i] = -1;
            }
        }

    }

    /**
     * Steps through the history stack. Down pushes an entry and is limited by the last page's line
     * count. Up pops, never below index 0.
     */
    private void handleHistoryNav() {
        if (isKeyHeld(2304)) {
            bonusCount++;
            cameraY2 = itemHistory[bonusCount];
            layoutLines(false);

            if (cameraY2 >= 121 + (pageStarts.length - 1) * ((300 - bonusPanel.getHeight(1) - hudSprites[3].getHeight(15) - bonusPanel.getHeight(0) + 0) / (hudSprites[0].getCellHeight() + hudSprites[0].padding))) {
                cameraY2 = 121 + (pageStarts.length - 1) * ((300 - bonusPanel.getHeight(1) - hudSprites[3].getHeight(15) - bonusPanel.getHeight(0) + 0) / (hudSprites[0].getCellHeight() + hudSprites[0].padding)) - 1;
                bonusCount--;
            }

            return;
        }
        if (isKeyHeld(1028)) {
            bonusCount--;

            if (bonusCount < 0) {
                bonusCount = 0;
            }

            cameraY2 = itemHistory[bonusCount];
        }

    }

    /**
     * Joins text keys pageStarts[index] up to pageStarts[index + 1] - 1 with spaces, so index + 1
     * must be a valid entry.
     */
    private void drawTextBlock(int index) {
        short h = bonusPanel.getHeight(0);
        drawTextLine(1, getText(pageTitleKeys[index]), 120, h, 17);
        int y = h + (hudSprites[0].getCellHeight() + hudSprites[0].padding);

        String text = "";
        int k = 0;

        for (int l = pageStarts[index]; l < pageStarts[index + 1]; l++) {
            text = (new StringBuffer()).append(text).append(getText(l)).append(" ").toString();
        }

        hudSprites[0].layoutText(text, 238, 300);
        // + binds tighter than <<, so the spacing is twice (cell height + padding).
        drawTextBox(0, text, 120, y, 240, hudSprites[0].getCellHeight() + hudSprites[0].padding << 1, 0, 17);
    }

}
