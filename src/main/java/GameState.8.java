import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {
    public static int selectedIndex = 0;
    public static final int[] menuRanges = {
            0, 4, 294,
            5, 9, 295,
            10, 14, 296,
            15, 19, 297,
            20, 24, 298,
            25, 29, 299,
            30, 34, 300,
            35, 39, 301,
            40, 44, 302
    };
    public static final int[] delayTable = {
            195000,
            307000,
            186000,
            238000,
            252000,
            251000,
            216000,
            273000
    };
    public static final boolean[] enabledFlags;
    public static int baseIndex;
    public static int cameraX;
    public static int cameraY;
    public static final int[][] levelData;
    public static Graphics screenGraphics;
    public static Graphics[] graphicsBuffers;
    public static boolean[] bufferReady;
    public static int gameState2;
    public static long keyState;
    public static long frameDelta;
    public static boolean chartMode;
    public int saveSlot = 0;
    public static int lastRow;
    public static int killStreak;
    private static boolean soundOn;
    public long lastTime;
    public int currentPage;
    public int returnState;
    public SpriteSheet bonusPanel;
    public static int delay;
    public static int blinkPhase;
    public static int activeSprite;
    public static SpriteSheet[] hudSprites;
    public SpriteSheet[] hudSprites2;
    public int cursorLimit;
    public int[] holdTimers;
    public static int gameState;
    public static int currentBank;
    public static int maxColumns;
    public int layoutX;
    public int layoutY;
    public static long deadlineTime;
    public long bonusTimer3;
    public static boolean bonusMode;
    public static int bonusPoints;
    public int animTick;
    public static int maxScore;
    public int consecutiveHits = 0;
    public int comboLevel;
    public static int blendMode;
    public int energy;
    public static int flashTimer;
    public static int flashType;
    public static int fadeAmount;
    public int buttonIndex;
    public int jumpHeight;
    public int dragX;
    public int dragY;
    public int hintId;
    public static int menuScreen;
    public static int chainCount;
    public byte[] mapTiles;
    public static int chunkIndex;
    public static int idleTime;
    public static SpriteSheet bonusItem;
    public static int currentItem;
    public static int comboX;
    public static int actionCode2;
    public static int barHeight;
    public static int barY;
    public static int barCenter;
    public static int beatY;
    public boolean isHolding;
    public boolean allUnlocked;
    public int codeBuffer;
    public int animStep = 1;
    public int contactDamage;
    public int chartIndex;
    public int highlightRow;
    public int inputCount;
    public static int[] cleared;
    public static int modeIndex;
    public static int creditsTimer;
    public static int pendingAction;
    public static int pendingAction2;
    public static int fadeTimer;
    public static int creditIndex;
    public static int strIndex;
    public static int strIndex2;
    public static int strIndex3;
    public static int creditAnim;
    public int extraCounter;
    public int dashCharge;
    public static int infoPanelMode;
    public int hudY;
    public static int scrollSpeed;
    public int anim;
    public int frameCount;
    public int scrollOffset;
    public static int disableKeyRepeat;
    public int holdCounter;
    public static boolean attractMode;
    public static int cursorY;
    public static int key;

    private static void initCheckerboard() {
        hudSprites[7].setPalette(0);
        for (int i = 0; i < 8; i++) {
            if ((i & 1) == 0) {
                hudSprites[7].putTile(i >> 1, 240, 300, 0);
            } else {
                hudSprites[7].putTile(i >> 1, 0, 300, 1);
            }
        }
    }

    private void drawFlashEffect() {
        if (gameState == 3)
            return;

        if (flashTimer > 0) {
            int frameIndex = flashTimer % hudSprites[5].getFrameCount(2);

            if (bonusMode) {
                for (int i = 0; i < 5; i++) {
                    if ((10 - flashTimer < 5 || i == 2) &&
                            (10 - flashTimer == i || 10 - flashTimer >= 5) &&
                            flashTimer > 8) {

                        layoutHud(i, 141);

                        hudSprites[5].setPalette(i);
                        hudSprites[5].drawFrame(2, frameIndex, layoutX, layoutY, 0);
                    }
                }
            } else {
                int unusedCounter = 0;
                if (holdTimers[flashType << 1] != -1 && flashTimer > 8) {
                    layoutHud(flashType, 141);
                    hudSprites[5].setPalette(flashType);
                    hudSprites[5].drawFrame(2, frameIndex, layoutX, layoutY, 0);
                }

                // Combo message, clamped to texts 40..43
                int textId = 40 + (consecutiveHits / 8 - 1);
                if (textId > 43) {
                    textId = 43;
                }
                if (textId < 40) {
                    textId = 40;
                }
                if (energy == 6000) {
                    drawText(0, hudSprites[1], getText(textId), 120, hudSprites[8].getSpan(0) + (hudSprites[1].getCellSize() + (hudSprites[1].padding << 1) - 2), 3);
                } else {
                    drawText(0, hudSprites[1], getText(textId), 120, 75, 3);
                }
            }

            flashTimer--;
            return;
        }
        flashType = -1;
    }

    private void handleMenuInput()
    {
        if (isKeyHeld(32768)) {
            menuScreen = 0;
        } else if (isKeyHeld(65536) || isKeyPressed(16416)) {
            if (cameraY == 2) {
                currentBank = currentBank + 1 & 1;
            } else if (cameraY == 3) {
                saveSlot++;

                if (saveSlot >= 7) {
                    saveSlot = 0;
                }

                // Reload the string resources for the selected slot
                loadResourceChunks("/str", (long) (1 << 0 + 2 * saveSlot | 1 << 1 + 2 * saveSlot));
                setFrameData(0, loadBytes(0 + 2 * saveSlot), loadBytes(1 + 2 * saveSlot));

                unloadResources();
                drawBackground();
            } else if (cameraY == 0) {
                attractMode = !attractMode;
                if (attractMode) {
                    delay = 1500;
                }
            } else if (cameraY == 1) {
                soundOn = !soundOn;
                if (soundOn) {
                    vibrate2(100);
                }
            }
        }

        if (isKeyHeld(2304)) {
            cameraY++;
            if (cameraY == 4) {
                cameraY++;
            }
            if (cameraY >= 5) {
                cameraY = 0;
            }
        } else if (isKeyHeld(1028)) {
            cameraY--;
            if (cameraY == 4) {
                cameraY--;
            }
            if (cameraY < 0) {
                cameraY = 3;
            }
        }
    }

    private void drawOptions() {
        clearPanel();

        int fmFlag = 0;
        int sLevel = 0;
        int highlightNightMode = 0;
        String oSttmp;

        if (cameraY == 0)
            highlightNightMode = 1;
        if (attractMode)
            oSttmp = getText(33) + " " + getText(29);
        else
            oSttmp = getText(33) + " " + getText(30);
        drawText(
                highlightNightMode,
                hudSprites[1],
                oSttmp,
                60 + hudSprites[3].getOffset(3),
                100,
                20);
        int cNumHival = 100
                + (hudSprites[1].getCellSize() + (hudSprites[1].padding << 1) - 2);
        highlightNightMode = 0;
        if (cameraY == 1)
            highlightNightMode = 1;
        if (soundOn)
            oSttmp = getText(34) + " " + getText(29);
        else
            oSttmp = getText(34) + " " + getText(30);
        drawText(
                highlightNightMode,
                hudSprites[1],
                oSttmp,
                60 + hudSprites[3].getOffset(3),
                cNumHival,
                20);

        cNumHival += (hudSprites[1].getCellSize() + (hudSprites[1].padding << 1) - 2);
        oSttmp = getText(32) + " " + (currentBank + 1);
        highlightNightMode = 0;
        if (cameraY == 2)
            highlightNightMode = 1;
        drawText(
                highlightNightMode,
                hudSprites[1],
                oSttmp,
                60 + hudSprites[3].getOffset(3),
                cNumHival,
                20);

        cNumHival += (hudSprites[1].getCellSize() + (hudSprites[1].padding << 1) - 2);
        oSttmp = getText(9 + saveSlot);
        highlightNightMode = 0;
        if (cameraY == 3)
            highlightNightMode = 1;
        drawText(
                highlightNightMode,
                hudSprites[1],
                oSttmp,
                60 + hudSprites[3].getOffset(3),
                cNumHival,
                20);
        hudSprites[3].putTile(
                3 + blinkPhase,
                60,
                100 + cameraY
                        * (hudSprites[1].getCellSize() + (hudSprites[1].padding << 1) - 2)
                        + (hudSprites[3].getSpan(3) >> 1),
                0);
    }

    private void handleButtons() {
        if (isKeyHeld(32768) ||
                ((isKeyHeld(65536) || isKeyPressed(16416)) &&
                        buttonIndex == 0)) {
            applyPendingState();
        } else if (isKeyHeld(65536) ||
                isKeyPressed(16416)) {
            if (buttonIndex == 5) {
                menuScreen = 3;
                enterScreen(2);
            } else if (buttonIndex == 3) {
                enterScreen(2);
                menuScreen = 4;
            } else if (buttonIndex == 4) {
                menuScreen = 2;
                enterScreen(2);
            } else if (buttonIndex == 2) {
                menuScreen = 5;
                cameraY = 0;
            } else if (buttonIndex == 1) {
                setScreenState(3);
                clearPanel();
                cameraY = 0;
                chainCount = 0;
                System.gc();
                returnState = baseIndex;
                menuScreen = 1;
            }
        }
        if (isKeyHeld(1028)) {
            buttonIndex--;
            if (buttonIndex < 0) {
                buttonIndex = 5;
            }
        } else if (isKeyHeld(2304)) {
            buttonIndex++;
            if (buttonIndex > 5) {
                buttonIndex = 0;
            }
        }
    }

    private void clearPanel() {
        drawBackground();
        screenGraphics.setColor(5767168);
        screenGraphics.fillRect(0,
                100 -
                        (hudSprites[1]
                                .getCellSize() + (hudSprites[1].padding << 1)
                                - 2),
                240,
                8 * (hudSprites[1]
                        .getCellSize() + (hudSprites[1].padding << 1) - 2));
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0,
                100
                        - (hudSprites[1]
                        .getCellSize() + (hudSprites[1].padding << 1) - 2),
                239,
                8 * (hudSprites[1]
                        .getCellSize() + (hudSprites[1].padding << 1) - 2));
    }

    private void drawMainMenu() {
        if (menuScreen == 1 || menuScreen == 5) {
            return;
        }
        clearPanel();
        int v_STmp = 0;
        int v_STmp2 = 0;
        int v_NumTmp = 0;
        String s;
        int cNumHival = 100;
        if (buttonIndex == 0) {
            v_STmp = 1;
        }
        s = getText(35);
        drawText(
                v_STmp,
                hudSprites[1],
                s,
                60 + hudSprites[3].getOffset(3),
                cNumHival,
                20);

        cNumHival += (hudSprites[1].getCellSize() + (hudSprites[1].padding << 1) - 2);

        v_STmp = 0;
        if (buttonIndex == 1) {
            v_STmp = 1;
        }
        s = getText(39);

        drawText(
                v_STmp,
                hudSprites[1],
                s,
                60 + hudSprites[3].getOffset(3),
                cNumHival,
                20);
        cNumHival += (hudSprites[1].getCellSize() + (hudSprites[1].padding << 1) - 2);

        v_STmp = 0;
        if (buttonIndex == 2) {
            v_STmp = 1;
        }
        s = getText(31);

        drawText(
                v_STmp,
                hudSprites[1],
                s,
                60 + hudSprites[3].getOffset(3),
                cNumHival,
                20);
        cNumHival += (hudSprites[1].getCellSize() + (hudSprites[1].padding << 1) - 2);

        v_STmp = 0;
        if (buttonIndex == 3) {
            v_STmp = 1;
        }
        s = getText(36);

        drawText(
                v_STmp,
                hudSprites[1],
                s,
                60 + hudSprites[3].getOffset(3),
                cNumHival,
                20);
        cNumHival += (hudSprites[1].getCellSize() + (hudSprites[1].padding << 1) - 2);

        v_STmp = 0;
        if (buttonIndex == 4) {
            v_STmp = 1;
        }
        s = getText(37);

        drawText(
                v_STmp,
                hudSprites[1],
                s,
                60 + hudSprites[3].getOffset(3),
                cNumHival,
                20);
        cNumHival += (hudSprites[1].getCellSize() + (hudSprites[1].padding << 1) - 2);

        v_STmp = 0;
        if (buttonIndex == 5) {
            v_STmp = 1;
        }
        s = getText(38);
        v_NumTmp = 60;

        drawText(
                v_STmp,
                hudSprites[1],
                s,
                v_NumTmp
                        + hudSprites[3].getOffset(3),
                cNumHival,
                20);
        v_NumTmp = 100
                + buttonIndex
                * (hudSprites[1].getCellSize() + (hudSprites[1].padding << 1) - 2)
                + (hudSprites[3].getSpan(3) >> 1);

        hudSprites[3].putTile(3 + blinkPhase, 60, v_NumTmp, 0);
    }

    private void setDragY(int i) {
        jumpHeight = 60;
        dragY = i;
    }

    private void drawFloatingText() {
        if (gameState == 3)
            return;
        if (jumpHeight > 0) {
            layoutHud(2, 142);

            drawText(0, hudSprites[1], getText(dragY), layoutX, layoutY - (hudSprites[1].getCellSize() + (hudSprites[1].padding << 1) - 2) - (30 - jumpHeight), 3);
            jumpHeight -= 2;
        }
    }

    private void drawTitle() {
        if (hintId == -1)
            return;
        int hY;
        if (maxColumns == 5 && gameState == 4) {
            hY = 200;
        } else {
            hY = 100;
        }
        drawText(0, hudSprites[2],
                getText(hintId), 120, hY, 3);
    }

    private static void drawCredits() {
        if (-deadlineTime > 300L) {
            int unusedCounter = 0;
            hudSprites[2].drawString(getText(48), 120, 60, 3);
            int y = 60 + (hudSprites[2].getCellSize() + hudSprites[2].padding << 1);
            hudSprites[2].drawString(getText(47), 120, y, 3);
            y += (hudSprites[2].getCellSize() + hudSprites[2].padding << 1);
            hudSprites[2].drawString(getText(46), 120, y, 3);
            return;
        }
        hudSprites[2].drawString(getText(49), 120, 100, 3);
    }

    private void drawComboInfo() {
        int comboCounterX = 239;
        int flags = 9;

        if (dragX > 0 && hintId != -1) {
            hudSprites[1].setPalette(0);
            hudSprites[1].drawString(getText(hintId), comboCounterX, 150 + (hudSprites2[0].getSpan(0) >> 1) - 0, flags);
            dragX--;
        } else if (bonusTimer3 == -1L && gameState != 4) {
            hintId = -1;
        }

        comboLevel = consecutiveHits / 8 + 1;
        comboLevel = Math.min(comboLevel, 5);

        if (comboLevel > 1) {
            drawText(0, hudSprites[1], "X" + comboLevel,
                    comboCounterX, 150 + (hudSprites2[0].getSpan(0) >> 1) - 0 + (hudSprites[1].getCellSize()
                            + (hudSprites[1].padding << 1) - 2),
                    flags);
        }
    }

    private void drawChainResult() {
        if (chainCount + 103 < 110) {
            drawTextLine(1, getText(102), 120, 100, 3);
        } else {
            drawTextLine(1, getText(109), 120, 100, 3);
        }

        drawCenteredText(0, getText(chainCount + 103), 120, 150, 240, hudSprites[0].getCellSize() + hudSprites[0].padding << 1, 0);

        drawSideSprites();
    }

    private static void drawSideSprites() {
        hudSprites[3].putTile(3 + blinkPhase, 240 - hudSprites[3].getOffset(3), 100, 0);
        hudSprites[3].putTile(5 + blinkPhase, hudSprites[3].getOffset(5), 100, 0);
    }

    private void initSprites()
    {
        if (hudSprites[0] != null) return;

        hudSprites[0] = new SpriteSheet();
        loadResourceChunks("/d0", 3L);

        mapTiles = loadBytes(0);
        hudSprites[0].setImage(loadBytes(1), 0);
        unloadResources();

        SpriteSheet.setData(mapTiles);
        hudSprites[0].prepareImage(0, 0, -1, -1);
        hudSprites[0].padding = 3;
        SpriteSheet.lastResult = 120;
    }

    public static void drawTextLine(int palette, String text, int x, int y, int align)
    {
        if (text.startsWith("\\n")) return;

        if (text.startsWith("\u0001")) {
            hudSprites[0].setPalette(1);
            text = text.substring(1);
        } else {
            hudSprites[0].setPalette(palette);
        }
        hudSprites[0].drawString(text, x, y, align);
    }

    private void drawTextBox(
            int palette,
            String text,
            int x,
            int y,
            int width,
            int height,
            int offset,
            int align
    ) {
        hudSprites[0].setPalette(palette);

        short[] wrapped = hudSprites[0].wrapText(text, width, height);
        int maxLines = (cameraX == 11) ? (300
                - bonusPanel.getSpan(1)
                - hudSprites[3].getSpan(15)
                - bonusPanel.getSpan(0)) / (hudSprites[0].getCellSize() + hudSprites[0].padding) : 3;

        hudSprites[0].drawLines(text, wrapped, x, y, offset, maxLines, align);
    }

    private static int loadSpriteData(String res, SpriteSheet sheet) {
        sheet.setSheetIndex(SpriteSheet.loadIndex(res));
        return SpriteSheet.lastResult;
    }

    private static void drawText(
            int palette,
            SpriteSheet spritesheet,
            String text,
            int x,
            int y,
            int align
    ) {
        if (spritesheet == null) {
            return;
        }
        spritesheet.setPalette(palette);
        short[] offsetsAndRows = spritesheet.wrapText(
                text,
                240,
                300);

        spritesheet.drawLines(
                text,
                offsetsAndRows,
                x,
                y,
                0,
                3,
                align);
    }

    private void drawWordsWrapped(
            int palette,
            SpriteSheet spritesheet,
            String text,
            int x,
            int y,
            int align) {
        final int POS_Y = 3;
        final int POS_CENTER = 2;

        int startPos = 0;
        int unusedCounter = 0;
        if (spritesheet == null) {
            return;
        }

        // One word per line
        int nextPosition = text.indexOf((char) (32 + 0), startPos);
        while (nextPosition != -1) {
            drawText(palette, spritesheet, text.substring(startPos, nextPosition), x, y, align);

            startPos = nextPosition + 1;
            y += (spritesheet.getCellSize() + spritesheet.padding) * POS_Y / POS_CENTER;
            nextPosition = text.indexOf((char) (32 + 0), startPos);
        }

        drawText(palette, spritesheet, text.substring(startPos), x, y, align);
    }

    private static void drawSmallText(
            int palette,
            String text,
            int offsetX,
            int offsetY,
            int wrapWidth,
            int visibleRows,
            int startRow,
            int align
    ) {
        if (text.startsWith("\u0001")) {
            text = text.substring(1);
        }

        short[] offsetsAndRows = hudSprites[2].wrapText(text, wrapWidth, visibleRows);
        hudSprites[2].setPalette(palette);
        hudSprites[2].drawLines(text, offsetsAndRows, offsetX, offsetY, startRow, 3, align);
    }

    private void drawCenteredText(
            int palette,
            String text,
            int offsetX,
            int offsetY,
            int wrapWidth,
            int visibleRows,
            int startRow
    ) {
        short[] offsetsAndRows = hudSprites[0].wrapText(text, wrapWidth, visibleRows);
        int lines = offsetsAndRows[0];
        int mn = 3;
        if (lines - startRow < 3) {
            lines -= startRow;
        }
        if (3 > lines) {
            mn = lines;
        }
        int jd = hudSprites[0].getCellSize()
                + hudSprites[0].padding;
        drawTextBox(
                palette,
                text,
                offsetX,
                offsetY - (jd * mn >> 1),
                wrapWidth,
                visibleRows,
                startRow,
                17);
    }

    private static String resolveTemplate(int textId) {
        String str = getText(textId);
        int idx = 0;

        final String TOKEN_NAME = "NAME";
        final String TOKEN_VERSION = "VERSION";

        String player = null;

        while ((idx = str.indexOf(TOKEN_NAME)) != -1) {
            if (player == null) {
                player = getText(89 + activeSprite);
            }
            str = str.substring(0, idx) + player + str.substring(idx + TOKEN_NAME.length());
        }

        while ((idx = str.indexOf(TOKEN_VERSION)) != -1) {
            String version = ((MIDlet) GloftGILG.instance).getAppProperty("MIDlet-Version");
            str = str.substring(0, idx) + version + str.substring(idx + TOKEN_VERSION.length());
        }

        return str;
    }

    private static String formatNumber(int value)
    {
        String string = "";
        int c = 1;

        if (value == 0) {
            string = "" + value;
        }

        // Digits are added right to left, with a comma before every third one
        while (value >= 1) {
            int digit = value % 10;

            if (c % 3 == 0 && value >= 10) {
                string = "" + ',' + digit + string;
            } else {
                string = "" + digit + string;
            }

            value = (value - digit) / 10;
            c++;
        }

        return "$" + string;
    }

    private static void resetBonusItem() {
        bonusItem = null;
        currentItem = -1;
    }

    private static void resetBar() {
        if (bonusItem != null) {
            actionCode2 = -bonusItem.getOffset(0);
        }
        barHeight = 2;
    }

    private void beginItem(int itemId) {
        prepareItem(itemId, false);
    }

    private void prepareItem(int itemId, boolean instant) {
        currentItem = itemId;
        chunkIndex = 0;
        idleTime = 0;
        barY = instant ? 236 : 116;
        beatY = 0;
        barCenter = instant
                ? 120
                : bonusItem.getOffset(0) + 60 - 0;

        if (currentItem != -1
                && levelData[cameraX][2] != 2) {
            short[] offsetsAndRows;
            offsetsAndRows = hudSprites[0]
                    .wrapText(resolveTemplate(currentItem), barY, 52);

            comboX = offsetsAndRows[0];
        } else {
            comboX = 0;
        }
    }

    private void advanceBar() {
        int sideText = 3;

        idleTime += frameDelta;
        if ((idleTime > 500 || comboX <= sideText)
                && (isKeyPressed(16416) || isKeyHeld(65536))) {
            if (sideText < comboX - chunkIndex) {
                chunkIndex += sideText;
                idleTime = 0;
            } else {
                handleItemInput();
            }
        }
    }

    private static void animateBar() {
        if (barHeight < 56) {
            barHeight += 11;
            if (barHeight > 56) {
                barHeight = 56;
            }
        } else if (actionCode2 < 0) {
            if (bonusItem != null) {
                actionCode2 += bonusItem.getOffset(0) / 5;
                if (actionCode2 <= 0) {
                    return;
                }
            }
            actionCode2 = 0;
        }
    }

    private void drawItemPanel() {
        if (!(currentItem != -1 && (levelData[cameraX][2] != 2 || infoPanelMode == 1))) {
            return;
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 244 - bonusPanel.getSpan(1), 240, barHeight);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 244 - bonusPanel.getSpan(1), 239, barHeight);

        if (barHeight != 56 || actionCode2 != 0) {
            return;
        }

        if (levelData[cameraX][2] != 2 && levelData[cameraX][2] != 7) {
            drawCenteredText(0, resolveTemplate(currentItem), barCenter, 272 - bonusPanel.getSpan(1), barY, 52, chunkIndex);
            drawTimeout();
            return;
        }

        if (infoPanelMode == 3) {
            return;
        }

        int i = 244 - bonusPanel.getSpan(1) + (hudSprites[0].getCellSize() + hudSprites[0].padding >> 1) - 4;
        if (chartMode) {
            int idx;
            if (selectedIndex == 0)
                idx = 275;
            else
                idx = levelData2[selectedIndex * 6 + 0] + 376;
            drawTextLine(0, getText(idx), hudSprites[0].getCellSize() + hudSprites[0].padding >> 2, i, 20);
        } else {
            drawTextLine(0, getText(376 + cameraY), hudSprites[0].getCellSize() + hudSprites[0].padding >> 2, i, 20);
        }
        i += hudSprites[0].getCellSize() + hudSprites[0].padding + 2;

        int idx;
        if (chartMode) {
            if (levelData2[selectedIndex * 6 + 1] == 10) {
                idx = 0;
            } else if (levelData2[selectedIndex * 6 + 1] == 5) {
                idx = 1;
            } else {
                idx = 2;
            }
        } else {
            idx = contactDamage;
        }
        drawTextLine(0, getText(idx + 394), hudSprites[0].getCellSize() + hudSprites[0].padding >> 2, i, 20);
        i += hudSprites[0].getCellSize() + hudSprites[0].padding + 2;

        drawTextLine(0, getText(397), hudSprites[0].getCellSize() + hudSprites[0].padding >> 2, i, 20);
        if (chartMode) {
            drawTextLine(0, formatNumber(cleared[selectedIndex + levelData2.length / 6]), 239, i, 24);
            return;
        }
        drawTextLine(0, formatNumber(cleared[(levelData2.length / 6 << 1) + contactDamage * 8 + cameraY]), 239, i, 24);
    }

    private void drawItemBar() {
        if (currentItem == -1) return;

        if (levelData[cameraX][2] != 2 && levelData[cameraX][2] != 7
                && levelData[cameraX][2] != 13) {
            if (saveSlot == 1) {
                beatY = 0;
            }
            bonusItem.putTile(
                    0,
                    actionCode2 - beatY,
                    300 - bonusPanel.getSpan(1),
                    0);
        }
        animateBar();
    }

    private void drawTimeout() {
        final int COL_RED = 16711680;
        final String STR_DOTS = "...";

        if (idleTime > 500 && blinkPhase == 0) {
            screenGraphics.setColor(COL_RED);
            drawTextLine(0, STR_DOTS, 236,
                    244 - bonusPanel.getSpan(1)
                            + 56 -
                            (hudSprites[0].getCellSize()
                                    + hudSprites[0].padding),
                    24);
        }
    }

    private void resetInput() {
        isHolding = false;
        allUnlocked = false;
        codeBuffer = 0;
        animStep = 1;

        for (int i = 1; i < 5; i++) {
            animStep *= 10;
        }
    }

    private void setupBonus() {
        if (gameState2 == 8 && gameState == 2) {
            if (chartMode)
            {
                deadlineTime = levelData2[selectedIndex * 6 + 2];
            }
            else
                deadlineTime = delayTable[chartIndex];
            bonusPoints = maxScore;
        }
    }

    private void clearSelection() {
        if (gameState2 == 8 && gameState == 2) {
            blendMode = -1;
            updateScroll(false);
        }
    }

    private void beginHold() {
        isHolding = true;
    }

    private void endHold() {
        isHolding = false;
    }
}
