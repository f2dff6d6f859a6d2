import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas and game loop. All drawing assumes a 240x300 screen with its centre at 120,150.
 */
public final class GameState
extends Canvas
implements Runnable
{
    public static final int[] levelTiers = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    public static int selectedIndex = 0;
    public static int currentGroup = 0;
    // Groups of three: first entry, last entry and title text id
    public static final int[] menuRanges = {0, 4, 294, 5, 9, 295, 10, 14, 296, 15, 19, 297, 20, 24, 298, 25, 29, 299, 30, 34,
            300, 35, 39, 301, 40, 44, 302};
    public static final int[] indexTable;
    public static final boolean[] enabledFlags;
    public static int screenState;
    public static int currentStage;
    public static int cameraY2;
    public static final int[][] levelData;
    public static Graphics screenGraphics;
    public static Image[] images;
    public static Graphics[] imageGraphics;
    public static int[] valueTable;
    public static boolean menuResetFlag;
    public static int currentStage2;
    public static boolean exitRequested;
    public static int updateFrame;
    public int lastKey = -1;
    public static long lastFrameTime;
    public static long frameDelta;
    public static boolean chartMode;
    public int saveSlot = 0;
    public static int mode;
    public static int auxOption;
    public static int modeRow;
    public static int auxSetting;
    public static int modeColumn;
    public static int remaining;
    public static int auxCounter;
    private static boolean soundOn;
    public long lastTime;
    public SpriteSheet
    mainLayer;
    public int animTick;
    public static boolean firstRun;
    public Image background;
    public int
    elapsed;
    public String musicPath;
    public String subtitleText;
    public String statusText;
    public static boolean gameOver;
    public static int displayMode;
    public static int switchTrack2;
    public int returnX;
    public static boolean hasMenu;
    public int nextState;
    public byte[] levelBytes2;
    public SpriteSheet[] sprites;
    public SpriteSheet bonusPanel;
    public static int scrollOffset;
    public static int animTimer;
    public static int sleepTime;
    public static int bonusTimer2;
    public static int delay;
    public static int blinkPhase;
    public static int blinkTicks;
    public static int menuCursor;
    public static SpriteSheet dialog;
    public static int hudCounter;
    public boolean dialogOpen;
    public static int cheatCode;
    public static int comboCount;
    public static int pendingBonus;
    public static int bonusStage;
    public static int bonusValue;
    public static int currentCharacter;
    public static SpriteSheet[] hudSprites;
    public int cursorRow;
    public int turnCount;
    public static int gamePhase;
    public int extraValue;
    public int extraCount;
    public int extraState;
    public long bonusTimer3;
    public static int bonusPoints;
    public int sceneValue;
    public static int maxScore;
    public static SpriteSheet bonusItem;
    public static int currentItem;
    public static int actionCode2;
    public static int barHeight;
    public boolean allUnlocked;
    public int chartIndex;
    public int levelKind;
    public static int[] cleared;
    public static int currentPage;
    public static SpriteSheet[] itemSprites;
    public static int collectedMask;
    public static boolean introShown;
    public static int introCount;
    public static boolean exitRequested2;
    public int tempCount;
    public int tempIndex;
    public int tempValue;
    public static boolean hasOption;
    public static int bonusFlag;
    public int clearSelection;
    public static boolean attractMode;

    // On every other turn in column 2 one is taken away; type 3 levels give it back after the first turn
    private void updateRemaining()
    {
        if(gamePhase == 3)
        {
            return;
        }
        if(chartMode && levelData2[selectedIndex * 6 + 3] == 0 || !chartMode && levelKind == 0)
        {
            return;
        }
        // The early returns skip phase 3 and levels of kind 0. Kind is read from field 3 of the
        // selected entry in chart mode, or from levelKind otherwise. For kind 3, every turn after
        // the first adds back what was taken, so only turn 0 costs one.
        if(modeColumn == 2 && (turnCount & 1) == 0)
        {
            remaining--;
            if((chartMode && levelData2[selectedIndex * 6 + 3] == 3 || !chartMode && levelKind == 3) && turnCount > 1)
            {
                remaining++;
            }
        }
    }

    private static void endPhase()
    {
        gamePhase = 5;
    }

    public static boolean isOptionEnabled()
    {
        // Options form rows of three columns.
        return enabledFlags[modeRow * 3 + modeColumn];
    }

    private static void redrawPlayfield()
    {
        if(gamePhase != 3)
        {
            drawBackdrop();
        }
        // The clip leaves the top 20 pixels untouched while the playfield draws, and the full
        // 240x300 clip is restored afterwards.
        screenGraphics.setClip(0, 20, 240, 280);
        drawPlayfield();
        screenGraphics.setClip(0, 0, 240, 300);
    }

    private void vibrate2(int vibrationTime)
    {
        if(soundOn)
        {
            // Vibration is blocked until a gap as long as the vibration itself has passed. For
            // example, a 100 ms pulse blocks new ones for 200 ms from its start. Any failure from
            // the device is ignored.
            if(this.lastTime < System.currentTimeMillis())
            {
                try
                {
                    Display.getDisplay(GloftGILG.instance).vibrate(vibrationTime);
                    this.lastTime = System.currentTimeMillis() + (vibrationTime * 2);
                }
                catch(Exception localException2) {}
            }
        }
    }

    private void startGame2()
    {
        loadResourceChunks("/d5", 1 << 1);
        mainLayer = new SpriteSheet();
        // The bytes must be read before unloadResources drops the loaded chunks.
        mainLayer.load(loadBytes(1), 0);
        unloadResources();
        mainLayer.setBounds(0, 0, -1, -1);
        mainLayer.update();
        SaveManager.init();
    }

    private void releaseMainLayer()
    {
        mainLayer = null;
    }

    private void updateGameplay()
    {
        if(firstRun)
        {
            // The track is queued only on the first gameplay frame.
            queueTrack(0, 2);
            firstRun = false;
        }
        if(exitRequested)
        {
            queueTrack(0, lastKey);
        }
        animTick++;
        if(isKeyHeld(16416))
        {
            resetKeys();
            currentStage2 = 6;
            setScreenState(0);
            // The return after the release matters, because drawGameplay would otherwise draw the
            // now null layer.
            releaseMainLayer();

            return;
        }
        drawGameplay();
    }

    private void drawGameplay()
    {
        mainLayer.draw(0, 120, 150, 0);
        // Bit 2 of the tick counter makes the prompt show for four ticks and hide for four.
        boolean b = (animTick >> 2 & 1) == 0;
        if(b)
        {
            drawTextLine(0, getText(5), 120, 267, 3);
        }
    }
    
    private void loadSplashImage()
    {
        loadResourceChunks("/d5", 1 << 2);
        byte[] splashData = loadBytes(2);
        background = Image.createImage(splashData, 0, splashData.length);
        
        unloadResources();
        
        elapsed = 0;
        
        screenGraphics.setColor(0);
    }
    
    private void releaseSplash()
    {
        background = null;
    }
    
    private void updateSplash()
    {
        elapsed += frameDelta;
        // elapsed collects frame time, so the splash advances after just over 3500 ms.
        if(elapsed > 3500)
        {
            currentStage2 = 1;
        }
        drawSplash();
    }
    
    private void drawSplash()
    {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 300);
        
        screenGraphics.drawImage(background, 120, 150, 3);
    }
    
    private void changeState(int state, int newMode)
    {
        setScreenState(-1);
        clearTexts();
        currentStage2 = state;
        mode = newMode;
        if(currentStage2 == 7)
        {
            if(mode == 0)
            {
                // One of ten texts, 425 to 434, is chosen from the frame counter.
                musicPath = getText(425 + updateFrame % 10);
                subtitleText = getText(435);
                if(chartMode)
                {
                    // Entry 0 uses its own text. Other entries take their title offset from field
                    // 0, based at 276.
                    if(selectedIndex == 0) {
                        statusText = getText(275);
                    } else {
                        statusText = getText(levelData2[selectedIndex * 6 + 0] + 276);
                    }
                    return;
                }
                statusText = getText(276 + chartIndex);
            }
        }
    }
    
    private void clearTexts()
    {
        gameOver = false;
        musicPath = null;
        subtitleText = null;
        statusText = null;
        // The large sheet in hudSprites[4] is kept while mode is negative.
        if(currentStage2 == 7 && mode >= 0) {
            hudSprites[4] = null;
        }
        System.gc();
    }
    
    private void checkResultTimeout()
    {
        // mode reaching 72 marks the end of the stage 7 progress run. Only then can the key move
        // on to stage 8.
        if(currentStage2 == 7 && mode >= 72 && isKeyPressed(16416))
        {
            clearTexts();
            currentStage2 = 8;
        }
    }
    
    private void drawLoading()
    {
        int barWidth = currentStage2 == 5 ? 35 : 72;
        if(gameOver)
        {
            screenGraphics.drawImage(images[0], 0, 0, 0);
        }
        else if((hasMenu) && (hudSprites[4] != null) && (hudSprites[4].frameData != null))
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);
            hudSprites[4].draw(0, 120, 150, 0);
        }
        else
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);
        }
        screenGraphics.setColor(255);
        // The bar fills in proportion to mode. At mode 72 outside stage 5 it spans the full 240
        // pixels, and stage 5 is full at 35.
        screenGraphics.fillRect(0, 280, mode * 240 / barWidth, 5);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 280, 239, 5);
        if(hudSprites[0] != null)
        {
            if(musicPath != null)
            {
                if((currentStage2 == 7) && (mode >= 72))
                {
                    // The subtitle jitters by 0 to 3 pixels with the frame counter.
                    drawTextLine(0, subtitleText, 120 + (updateFrame & 0x3), 263 + (updateFrame & 0x3) - 0, 3);
                }
                else
                {
                    drawTextLine(0, getText(78), 120, 225, 3);
                }
                drawTextLine(0, statusText, 120, 75, 3);
                hudSprites[0].drawString(musicPath, 240, 300);
                hudSprites[0].drawText(musicPath, null, 120, 150, 0, -1, 3);
            }
            else
            {
                drawTextLine(0, getText(78), 120, 150, 3);
            }
        }
    }
    
    private void tickLoading()
    {
        drawLoading();
        setScreenState(-1);
        checkResultTimeout();
    }
    
    private void enterScreen(int ver)
    {
        displayMode = ver;
        switchTrack2 = 0;
        resetHud();
        // The current screen state is remembered so that updateMenu can restore it when the prompt
        // is answered.
        returnX = screenState;
        setScreenState(0);
        resetKeys();
        if(currentStage2 != 6)
        {
            drawScene();
        }
    }
    
    private void updateMenu()
    {
        if(menuResetFlag) {
            switchTrack2 = 0;
        }
        tickMenuInput();
        switch(displayMode)
        {
            case 1:
                if(!isKeyPressed(16416) && !isKeyHeld(65536))
                {
                    return;
                }
                displayMode = 5;
                break;
            case 2:
                tickMenuInput();
                if(isKeyHeld(3332))
                {
                    // This toggles between 0 and 1.
                    switchTrack2 = switchTrack2 + 1 & 0x1;
                    return;
                }
                if(isKeyPressed(81952))
                {
                    // Choice 1 ends as mode 3 and choice 0 as mode 4. Every path that breaks out
                    // of the switch restores the saved screen state.
                    if(switchTrack2 != 0)
                    {
                        displayMode = 3;
                    }
                    else
                    {
                        displayMode = 4;
                    }
                    break;
                }
                return;
            case 3:
            case 4:
            case 5:
                break;
            default:
                return;
        }
        setScreenState(returnX);
    }
    
    private void drawBottomPanel(int menuHeight, boolean centered)
    {
        int top;
        int bottom;
        if(centered)
        {
            // In centered mode the panel starts one text line above the screen middle and is one
            // line taller.
            top = 150 - (hudSprites[0].getHeight() + hudSprites[0].spacing);
            bottom = 0 + (hudSprites[0].getHeight() + hudSprites[0].spacing);
        }
        else
        {
            top = 244 + -bonusPanel.getRowHeight(1);
            bottom = 0;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, top, 240, barHeight + bottom);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, top, 239, barHeight + bottom);
        // Text is drawn only once the panel has grown to its full height of 56, and never for id
        // -1.
        if((barHeight != 56) || (menuHeight == -1))
        {
            return;
        }
        if((centered) && ((displayMode == 2) || (displayMode == 3) || (displayMode == 4)))
        {
            drawCenteredText(0, resolveTemplate(menuHeight), 120, top + (hudSprites[0].getHeight() + hudSprites[0].spacing) + 2, 236, 52, 0);
        }
        else
        {
            drawCenteredText(0, resolveTemplate(menuHeight), 120, top + (barHeight + bottom >> 1) - 0, 236, barHeight + bottom, 0);
        }
    }
    
    private void drawMenuItems(int ind1)
    {
        if(displayMode != 3)
        {
            drawBottomPanel(ind1, true);
        }
        if(barHeight != 56)

            return;
        if(displayMode == 2)
        {
            int menuHeight = 0;
            int titleWidth = 0;
            if(switchTrack2 == 0)
            {
                // The two choices sit two and three line heights below y 145, plus a quarter line.
                // The arrows flank whichever one is selected, and blinkPhase shifts their frame.
                menuHeight = 145 + (hudSprites[0].getHeight() + hudSprites[0].spacing << 1) + (hudSprites[0].getHeight() + hudSprites[0].spacing >> 2);
                titleWidth = loadSpriteData(getText(308), hudSprites[0]);
            }
            else
            {
                menuHeight = 145 + (hudSprites[0].getHeight() + hudSprites[0].spacing) * 3 + (hudSprites[0].getHeight() + hudSprites[0].spacing >> 2);
                titleWidth = loadSpriteData(getText(307), hudSprites[0]);
            }
            hudSprites[3].draw(3 + blinkPhase, 240 - titleWidth - hudSprites[3].getWidth(3) >> 1, menuHeight, 0);
            hudSprites[3].draw(5 + blinkPhase, 240 + titleWidth + hudSprites[3].getWidth(5) >> 1, menuHeight, 0);
            if(currentStage2 == 6)
            {
                drawTextLine(0, getText(308), 120, 145 + (hudSprites[0].getHeight() + hudSprites[0].spacing << 1) + (hudSprites[0].getHeight() + hudSprites[0].spacing >> 2), 3);
                drawTextLine(0, getText(307), 120, 145 + (hudSprites[0].getHeight() + hudSprites[0].spacing) * 3 + (hudSprites[0].getHeight() + hudSprites[0].spacing >> 2), 3);
            }
            else
            {
                drawTextLine(0, getText(77), 120, 145 + (hudSprites[0].getHeight() + hudSprites[0].spacing << 1) + (hudSprites[0].getHeight() + hudSprites[0].spacing >> 2), 3);
                drawTextLine(0, getText(76), 120, 145 + (hudSprites[0].getHeight() + hudSprites[0].spacing) * 3 + (hudSprites[0].getHeight() + hudSprites[0].spacing >> 2), 3);
            }
        }
    }
    
    private void updateIntro()
    {
        // Only the key that is checked first clears attractMode, while the second one sets it.
        if(isKeyHeld(32768))
        {
            currentStage2 = 5;
            attractMode = false;
            return;
        }
        if(isKeyHeld(81952))
        {
            currentStage2 = 5;
            attractMode = true;
            return;
        }
        drawTitleScreen();
    }
    
    private static void drawTitleScreen()
    {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 300);
        drawTextLine(0, getText(6), 120, 150, 3);
        // Anchor 36 is LEFT|BOTTOM and anchor 40 is RIGHT|BOTTOM, which puts these texts in the
        // two bottom corners.
        drawTextLine(0, getText(7), 0, 298, 36);
        drawTextLine(0, getText(8), 240, 298, 40);
    }
    
    private static void beginStage()
    {
        currentStage2 = 7;
        mode = 0;
    }
    
    private void updateSelection()
    {
        if(isKeyHeld(2304))
        {
            selectedIndex += 1;
            // Moving past either end of the group's range wraps to the other end.
            if(selectedIndex > menuRanges[(currentGroup * 3 + 1)]) {
                selectedIndex = menuRanges[(currentGroup * 3 + 0)];
            }
        }
        else if(isKeyHeld(1028))
        {
            selectedIndex -= 1;
            if(selectedIndex < menuRanges[(currentGroup * 3 + 0)]) {
                selectedIndex = menuRanges[(currentGroup * 3 + 1)];
            }
        }
        else if(isKeyHeld(8256))
        {
            currentGroup += 1;
            if(currentGroup >= menuRanges.length / 3) {
                currentGroup = 0;
            }
            // Changing group always puts the cursor on that group's first entry. There are
            // menuRanges.length / 3 groups, which is 9.
            selectedIndex = menuRanges[(currentGroup * 3 + 0)];
        }
        else if(isKeyHeld(4112))
        {
            currentGroup -= 1;
            if(currentGroup < 0) {
                currentGroup = (menuRanges.length / 3 - 1);
            }
            selectedIndex = menuRanges[(currentGroup * 3 + 0)];
        }
        else if((isKeyPressed(16416)) || (isKeyHeld(32768)))
        {
            beginStage();
        }
        if(isKeyHeld(65536))
        {
            // Leaving the list negates mode, so clearTexts keeps hudSprites[4] while mode is below
            // zero.
            mode *= -1;
            currentStage2 = 5;
        } else if(currentStage2 == 9) {
            drawLevelList();
        }
    }
    
    private static void drawLevelList()
    {
        int lineHeight = screenGraphics.getFont().getHeight();
        // The height is the entry count times the line height. For example, 5 entries at 16 pixels
        // give 80, so the first line's bottom sits at 110 and the list is centred on y 150.
        int finish = (menuRanges[(currentGroup * 3 + 1)] - menuRanges[(currentGroup * 3 + 0)] + 1) * lineHeight;
        int startY = 150 - (finish >> 1);
        int endY = finish + (lineHeight >> 1);
        int top = startY - lineHeight;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 300);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(3, top, 233, endY);
        screenGraphics.fillRect(3, top - lineHeight * 2, 233, lineHeight * 3 / 2);
        screenGraphics.setColor(16711935);
        screenGraphics.drawRect(3, top, 233, endY);
        screenGraphics.drawRect(3, top - lineHeight * 2, 233, lineHeight * 3 / 2);
        screenGraphics.setColor(16777215);
        // Anchor 33 is HCENTER|BOTTOM, so each string ends just above its y.
        screenGraphics.drawString(getText(menuRanges[currentGroup * 3 + 2]), 120, top - lineHeight, 33);
        for(int i = menuRanges[currentGroup * 3 + 0]; i <= menuRanges[currentGroup * 3 + 1]; i++)
        {
            if(i == selectedIndex) {
                screenGraphics.setColor(16776960);
            } else {
                screenGraphics.setColor(16777215);
            }
            screenGraphics.drawString(getText(levelData2[(i * 6 + 0)] + 276), 120, startY, 33);
            startY += lineHeight;
        }
        hudSprites[3].draw(5, hudSprites[3].getWidth(3), 150, 0);
        hudSprites[3].draw(3, 240 - hudSprites[3].getWidth(5), 150, 0);
    }
 
    // Runs one step of the loading sequence and returns the next step
    private int loadStep(int step)
    {
        
        switch(step)
        {
            case 1:
                if(hudSprites[4] != null) {
                    // When the sheet already exists, the extra 2 and the usual increment return 4,
                    // so steps 2 and 3 are skipped.
                    step += 2;
                }
                loadResourceChunks("/d5", 1L);
                break;
            case 2:
                hudSprites[4] = new SpriteSheet();
                hudSprites[4].load(loadBytes(0), 0);
                break;
            case 3:
                hudSprites[4].setBounds(0, 0, -1, -1);
                hudSprites[4].update();
                unloadResources();
                break;
            case 4:
                loadResource("/d0");
                break;
            case 5:
                hudSprites[1] = new SpriteSheet();
                hudSprites[2] = new SpriteSheet();
                this.levelBytes2 = loadBytes(0);
                hudSprites[1].load(loadBytes(2), 0);
                SpriteSheet.setData(this.levelBytes2);
                // The data is set again after each load, and the origin is the screen's horizontal
                // centre.
                SpriteSheet.originX = 120;
                hudSprites[2].load(loadBytes(3), 0);
                SpriteSheet.setData(this.levelBytes2);
                SpriteSheet.originX = 120;
                hudSprites[2].spacing = 3;
                unloadResources();
                break;
            case 6:
                loadResource("/d5");
                // Row 1 holds 3 header ints followed by pairs. A length of 13, for example, gives
                // (13-3)>>1 = 5 sheets.
                sprites = new SpriteSheet[levelData[1].length - 3 >> 1];
                break;
            case 7:
            case 8:
            case 9:
                // Each of steps 7, 8 and 9 loads one third of the sheets, from length*(step-7)/3
                // up to length*(step-6)/3. With 7 sheets that gives 0-1, 2-3 and 4-6, so every
                // index is covered once even when the count doesn't divide by three.
                for(int i = sprites.length * (step - 7) / 3; i < sprites.length * (step - 6) / 3; i++)
                {
                    sprites[i] = new SpriteSheet();
                    sprites[i].load(loadBytes(3 + i), 0);
                    sprites[i].setBounds(0, 0, -1, -1);
                    sprites[i].update();
                }
                break;
            case 10:
                bonusPanel = new SpriteSheet();
                bonusPanel.load(loadBytes(8), 0);
                break;
            case 11:
                bonusPanel.setBounds(0, 0, -1, -1);

                bonusPanel.update();
                unloadResources();
                break;
                   
            case 12:
                itemSprites = new SpriteSheet[23];
                loadResource("/d7");
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                // The 23 item sheets are spread over steps 13 to 17 as 23*(step-13)/5 up to
                // 23*(step-12)/5, which gives the ranges 0-3, 4-8, 9-12, 13-17 and 18-22.
                for(int i = 23 * (step - 13) / 5; i < 23 * (step - 12) / 5; i++)
                {
                    itemSprites[i] = new SpriteSheet();
                    itemSprites[i].load(loadBytes(0 + i), 0);
                }
                break;
            case 18:
                unloadResources();
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                // Level entries are six ints each, and each of steps 19 to 23 refreshes one fifth
                // of them. Field 4 holds an item sheet index, or -1 for no item.
                for(int i = 0 + levelData2.length / 6 * (step - 19) / 5; i < 0 + levelData2.length / 6 * (step - 18) / 5; i++)
                {
                    if(levelData2[(i * 6 + 4)] != -1)
                    {
                        itemSprites[levelData2[(i * 6 + 4)]].setBounds(1, 0, -1, -1);
                        itemSprites[levelData2[(i * 6 + 4)]].setBounds(0, 0, -1, -1);
                        // A set bit in collectedMask at the item's index selects variant 0, and a
                        // clear bit selects variant 1.
                        if((collectedMask & 1 << levelData2[(i * 6 + 4)]) != 0) {
                            itemSprites[levelData2[(i * 6 + 4)]].setVariant(0);
                        } else {
                            itemSprites[levelData2[(i * 6 + 4)]].setVariant(1);
                        }
                        itemSprites[levelData2[(i * 6 + 4)]].update();
                    }
                }
                break;
                    
            case 24:
                hudSprites[1].setBounds(0, 0, -1, -1);
                hudSprites[1].setBounds(1, 0, -1, -1);
                scrollOffset = 0;
                animTimer = -1;
                delay = -1;
                blinkPhase = 0;
                blinkTicks = 0;
                dialogOpen = false;
                dialog = null;
                break;
            case 25:
                loadResourceChunks("/d5", 512L);
                break;
            case 26:
                bonusItem = new SpriteSheet();
                bonusItem.load(loadBytes(9), 0);
                break;
            case 27:

                bonusItem.setBounds(0, 0, -1, -1);
                bonusItem.update();
                actionCode2 = (-bonusItem.getWidth(0));
                unloadResources();
                barHeight = 2;
                currentItem = -1;
                break;
            case 28:
                if(!hasOption) {
                    // Without the option this returns 32. That step has no case, so it only
                    // advances to 33, and dialog loading and sparkle setup (29 to 31) are skipped.
                    step += 3;
                } else {
                    // The shift binds looser than the addition, so this is 1 << (7 +
                    // currentCharacter).
                    loadResourceChunks("/d1", (long) (1 << 7 + currentCharacter));
                }
                break;
            case 29:
                dialog = new SpriteSheet();
                dialog.load(loadBytes(7 + currentCharacter), 0);
                unloadResources();
                break;
            case 30:
                dialog.setBounds(0, 0, -1, -1);
                dialog.update();
                bonusFlag = 0;
                break;
            case 31:
                initSparkles();
                setSparkleLife();
                clearSelection = 0;
                break;
            case 33:
                if(!hasMenu)
                {
                    loadTrack(2);
                    switchTrack(2);
                }
                else
                {
                    loadTrack(levelData2[(selectedIndex * 6 + 0)]);

                    switchTrack(levelData2[(selectedIndex * 6 + 0)]);
                }
                break;
            case 34:
                // -1 means no requested state, so loading falls back to mode 0. It is reset
                // afterwards so the next load starts clean.
                if(nextState == -1) {
                    setMode(0);
                } else {
                    setMode(nextState);
                }
                nextState = -1;
                if(hasMenu) {
                    queueTrack(0, levelData2[(selectedIndex * 6 + 0)]);
                }
                break;
        }
        step++;
        return step;
    }
    
    private void unloadAll()
    {
        // Resources are dropped before the collection runs, and playback is stopped last.
        clearResources();
        System.gc();
        stopPlayback();
    }
    
    private void updateMode()
    {
        switch(currentStage)
        {
            case 0:
                // Entries after the three header ints come in pairs, and cameraY2 picks the pair.
                // The value 101 in the first int of a pair makes that row save and leave.
                if(levelData[currentStage][3 + cameraY2 * 2 + 0] == 101)
                {
                    exitRequested2 = false;


                    saveProgress();
                    System.gc();
                    SaveManager.init();
                    SaveManager.writeSlot(getText(78), saveSlot);
                    setScreenState(20);
                    currentStage2 = 13;
                }
                break;
            case 2:
            case 3:
            case 9:
                if(currentStage == 9)
                {
                    chartMode = false;
                }
                else
                {
                    if(currentStage == 2) {
                        chartMode = true;
                    }
                }
                changeState(7, 0);
                return;
        }
    }
    
    private void tickHeavyState()
    {
        if(currentStage2 != 6) {
            return;
        }
        processFrame();
    }
    
    private void clearResources()
    {
        hudSprites[1] = null;
        hudSprites[2] = null;
        levelBytes2 = null;
        sprites = null;
        bonusPanel = null;
        dialogOpen = false;
        dialog = null;
        releaseImages();
        clearHighlight();
    }
    
    private void setMode(int newMode)
    {
        currentStage = newMode;
        cameraY2 = 0;
        scrollOffset = 0;
        cheatCode = 0;
        resetKeys();
        resetHud();
        if(levelData[currentStage][0] != -1) {
            setScreenState(2);
            // A group or index of -1 falls back to the first entry.
            if(currentGroup == -1)
            {
                currentGroup = 0;
                selectedIndex = 0;
            }
            if((currentStage == 5) || (currentStage == 12) || (currentStage == 11)) {
                setScreenState(3);
            }
            if(currentStage == 8) {
                chartMode = false;
            }
            if(selectedIndex == -1) {
                selectedIndex = 0;
            }
            if(currentStage == 1) {
                cameraY2 = 0;
                if(animTimer == -1) {
                    animTimer = 0;
                }
                menuCursor = 0;
                dialog = null;
            }
            if((currentStage == 2) && (currentPage == 0) && (!allUnlocked)) {
                cameraY2 = 0;
            }
            if(currentStage == 2)
            {
                updateLevelLock();
                // This selects the first entry of the current page that is not cleared. When every
                // entry is cleared, selectedIndex keeps its old value.
                for(int i = menuRanges[(currentPage * 3 + 0)]; i <= menuRanges[(currentPage * 3 + 1)]; i++)
                {
                    if(cleared[i] == 0)
                    {
                        selectedIndex = i;
                        break;
                    }
                }
                // The row is counted from the first entry of the current group.
                cameraY2 = (selectedIndex - menuRanges[(currentGroup * 3 + 0)]);
                // This keeps the cursor inside a four-row window. For example, cameraY2 5 with
                // offset 0 moves the offset to 2.
                if(cameraY2 - scrollOffset >= 4) {
                    scrollOffset = (cameraY2 - 4 + 1);
                }
                animTimer = 1000;
                setScreenState(2);
            }
        } else if(currentStage2 == 6) {
            setScreenState(0);
        }
        switch(currentStage)
        {
            case 4:
                if((!introShown) || (introCount == 0)) {
                    beginItem(401);
                }
                // If no intro item from 401 to 409 is active, one of 410 to 413 is picked from the
                // frame counter.
                if((currentItem < 401) || (currentItem > 409)) {
                    beginItem(0x19A + updateFrame % 4);
                }
                break;
            case 11:
                initHistory();
                setScreenState(3);
                break;
            case 12:
                resetCursor();
                setScreenState(3);
                break;
            case 10:
                beginItem(-1);
                break;
            case 1:
            case 3:
            case 5:
            case 0:
            case 2:
            case 8:
                if(currentStage == 2)
                {
                    beginItem(0);
                    break;
                }
                sleepTime = 0;
                beginItem(-1);
                if(currentStage == 3)
                {
                    // A set bonus timer (not -1) skips the grading and goes straight to bonus
                    // stage 2.
                    if(bonusTimer3 != -1L)
                    {
                        cursorRow = 0;
                        bonusStage = 2; break;
                    }
                    // maxScore must be nonzero here. For example, 45 of 50 points is 90 percent
                    // and gives tier 4, while anything under 30 percent gives tier 0.
                    int percent = bonusPoints * 100 / maxScore;
                    pendingBonus = cursorRow;
                    bonusStage = 0;
                    if(percent >= 90) {
                        bonusTimer2 = 4;
                    } else if(percent >= 80) {
                        bonusTimer2 = 3;
                    } else if(percent >= 50) {
                        bonusTimer2 = 2;
                    } else if(percent >= 30) {
                        bonusTimer2 = 1;
                    } else {
                        bonusTimer2 = 0;
                    }
                }
                break;
            default:
                beginItem(levelData[currentStage][1]);
        }
        if(currentStage == 0) {
            if(SaveManager.enabled) {
                // Index 11 is the first int of pair 4 (3 + 4*2), so the fifth row of stage 0
                // becomes the save row only when saving is enabled. Otherwise it is marked -1.
                levelData[currentStage][11] = 101;
            } else {
                levelData[currentStage][11] = -1;
            }
            currentCharacter = -1;
        }
    }
    
    private void updateTimer()
    {
        // animTimer counts milliseconds up to 1000, then stops at -1. A value of -1 means idle.
        if(((currentStage == 2) || (currentStage == 7) || (currentStage == 9)) && (animTimer > -1))
        {
            animTimer = ((int)(animTimer + frameDelta));
            if(animTimer >= 1000) {
                animTimer = -1;
            }
        }
    }
}
