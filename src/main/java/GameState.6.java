import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
   public static int selectedIndex = 0;
   public static final int[] menuRanges = {0, 4, 294, 5, 9, 295, 10, 14, 296, 15, 19, 297, 20, 24, 298, 25, 29, 299, 30, 34,
         300, 35, 39, 301, 40, 44, 302};
   /**
    * Song lengths in ms per track, used when chartMode is off.
    */
   public static final int[] delayTable = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
   /**
    * One row per controlScheme, with one key mask per lane 0..4.
    */
   public static final int[][] buttonMasks = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
   public static final int[] eventTimes = {0, 5000, 1, 5000, 2, 7000};
   public static final int[] animOffsets = {0, 9, 18, 29};
   public static final int[] levelOffsets;
   public static int baseIndex;
   public static int startIndex;
   public static int endIndex;
   public static final int[][] levelData;
   public static Graphics screenGraphics;
   public static Image[] images;
   public static Graphics[] graphicsBuffers;
   public static boolean[] bufferReady;
   public static SpriteAnimator[][] frameSets;
   public static int[] objectCounts;
   public static int lastLevel;
   public static int activeFrame;
   public static int frameTicks;
   public static boolean drawingOffscreen;
   public static boolean groupDone;
   public static int gameState2;
   public static boolean exitRequested;
   public int saveSlot = -1;
   public static long keyState;
   public static long frameDelta;
   public static boolean chartMode;
   public int lastKey = 0;
   public static int scrollOffset;
   public static SpriteAnimator[] animators;
   public static int loopCount;
   public static int tickCount;
   public static int stepCount;
   public SpriteSheet gameMenu;
   public static int col;
   public static int rowCount;
   public static int columnCount;
   private static boolean paused;
   public long lastTime;
   public String statusText;
   public static int lastRow;
   public static int selectedRow;
   public int nextState;
   public SpriteSheet overlaySprite;
   public static int creditCount;
   public static int blinkPhase;
   public static int blinkTicks;
   public static int ammo;
   public static int selectedSlot;
   public static SpriteSheet[] hudSprites;
   public int pauseCursor;
   public int score;
   public int moveCount;
   public int beatPhase;
   public long nextSpawn;
   public int extraCounter;
   public int[] holdTimers;
   public static boolean muted;
   public static boolean hasTrail;
   public int[] laneKinds;
   public int laneCount;
   public static int gameState;
   public int bulletX;
   public static int controlScheme;
   public static int stageStep;
   public static int startMode;
   public int bonusIndex;
   public int activeLane;
   public int bossPhase;
   public int drawX;
   public int drawY;
   public int labelHeight;
   public int coinCount;
   public int cellWidth;
   public int detailY;
   public int detailWidth;
   public static long deadlineTime;
   public long nextSpawnTime;
   public boolean comboActive;
   public static boolean bonusMode;
   public int laneCell;
   public short[] gridRows;
   public int[] pendingNoteStarts;
   public byte[] laneState;
   public byte[] hitStates;
   public byte[] laneType;
   public byte[] goodFlags;
   public byte[] laneTimer;
   public int gridY;
   public int frameIndex;
   public static int currentBank;
   public int rideCount;
   public int bestScore;
   public int coinsCollected;
   public int hitCount;
   public int cursorLimit;
   public static int maxScore;
   public int cursorIndex;
   public int consecutiveHits = 0;
   public int multiplier;
   public int blendMode;
   public int alpha;
   public static int lifeLevel;
   public int blinkCounter;
   public int energy;
   public int energyDrain;
   public static int flashTimer;
   public static int flashType;
   public int comboCount;
   public long bonusTimer3;
   public static int modeIndex;
   public int ammoCount;
   public static boolean trackAudible;
   public static int holdAnimState;
   public int difficultyMode;
   public static int[] highScores;
   public int levelDisplay;
   public int healthRegen;
   public static boolean isDemo;
   public static int gameMode;
   public static int judgeY;
   public static int nextMode;
   public boolean lastHitValid;
   public int cameraY;
   public int jumpHeight;
   public int dragX;
   public int dragY;
   public int hintId;
   public int resultValue;
   public static int killStreak;
   public static int menuRow;
   public static int menuColumn;
   public static int optionIndex;
   public static int optionValue;
   public static int actionCode2;
   public static int soundLevel;
   public boolean isHolding;
   public int difficultyLevel;
   public int currentTrack;
   public int trackCount;
   public int pageCount;
   public static int selectionStart;
   public static int selectionEnd;
   public static int visibleCount;
   public static int listOffset;
   public static int listSize;
   public static int bonusPoints;
   public static int advanceBar;
   public static int resultCount;

   private void updateState2() {
      if (gameState2 != 8) {
         return;
      }
      if (baseIndex == -1) {
         setScreenState(4);
      }
      // When groupDone or exitRequested is set, the track is reloaded and the game enters state 3,
      // unless it is already there.
      if (groupDone || exitRequested) {
         System.gc();
         this.drawScene();
         if (chartMode) {
            loadTrack(stageTable[selectedIndex * 6 + 0]);
            switchTrack(stageTable[selectedIndex * 6 + 0]);
         } else {
            loadTrack(this.currentTrack);
            switchTrack(this.currentTrack);
         }
         if (gameState != 3) {
            this.enterBonusState();
         }
      }
      blinkTicks += (int) frameDelta;
      if (blinkTicks >= 500) {
         // Toggles blinkPhase between 0 and 1 every 500 ms of frame time. Resetting to 0 drops any
         // overshoot.
         blinkPhase = blinkPhase + 1 & 1;
         blinkTicks = 0;
      }
      // Nothing in this switch updates while ammo is non-zero, but the pause key below is still
      // checked.
      if (ammo == 0) {
         switch (gameState) {
            case 1:
               this.updateIntro2();
               break;
            case 2:
               this.updateGame();
               this.updateSpawns();
               this.advanceCooldowns();
               this.updateEnergyDrain();
               this.updateShake();
               this.drawScene();
               this.fadeSparkles();
               break;
            case 3:
               // killStreak selects the sub-screen of state 3. In cases 2 to 4, lastRow 2 keeps
               // drawing, 3 confirms and 4 returns to case 0.
               switch (killStreak) {
                  case 1:
                     this.updateBonusStage();
                     this.drawCredits();
                     moveCursorRow();
                     if (isKeyHeld(32768)) {
                        System.gc();
                        setScreenState(2);
                        this.drawScene();
                        this.updateBonusStage();
                        killStreak = 0;
                     }
                     break;
                  case 2:
                     this.updateMenu();
                     this.drawMainMenu();
                     if (lastRow == 2) {
                        this.drawMenuItems(75);
                        break;
                     }
                     if (lastRow == 3) {
                        this.saveProgress();
                        this.changeState(7, -scrollOffset);
                        if (chartMode) {
                           this.nextState = 2;
                           bonusPoints = 1;
                           return;
                        }
                        this.nextState = 7;
                        return;
                     }
                     if (lastRow == 4) {
                        killStreak = 0;
                        this.drawScene();
                        this.drawMainMenu();
                     }
                     break;
                  case 3:
                     this.updateMenu();
                     this.drawMainMenu();
                     if (lastRow == 2) {
                        this.drawMenuItems(73);
                        break;
                     }
                     if (lastRow == 3) {
                        this.restartGame();
                        return;
                     }
                     if (lastRow == 4) {
                        killStreak = 0;
                        this.drawScene();
                        this.drawMainMenu();
                     }
                     break;
                  case 4:
                     this.updateMenu();
                     this.drawMainMenu();
                     if (lastRow == 2) {
                        this.drawMenuItems(74);
                        break;
                     }
                     // Restart: the track is reloaded and rewound to 0, and the game is reset
                     // before going back to screen state 4.
                     if (lastRow == 3) {
                        if (chartMode) {
                           loadTrack(stageTable[selectedIndex * 6 + 0]);
                           switchTrack(stageTable[selectedIndex * 6 + 0]);
                        } else {
                           loadTrack(this.currentTrack);
                           switchTrack(this.currentTrack);
                        }
                        resetKeys();
                        this.resetGame();
                        stopAndRewind();
                        this.seekTrack(0L);
                        holdAnimState = 1;
                        resultCount = 0;
                        setVolume(126);
                        setScreenState(4);
                        return;
                     }
                     if (lastRow == 4) {
                        killStreak = 0;
                        this.drawScene();
                        this.drawMainMenu();
                     }
                     break;
                  case 5:
                     this.handleMenuInput();
                     this.updateDash();
                     break;
                  default:
                     this.drawPage();
                     this.drawMainMenu();
                     break;
               }
               break;
            case 4:
            case 5:
               this.updateState();
               this.updateSpawns();
               this.updateShake();
               this.drawScene();
               this.drawTitle();
               this.fadeSparkles();
               if (this.bossPhase == 1 && stageStep > 1 && stageStep < 6) {
                  this.startShake();
               }
               break;
            default:
               break;
         }
      }
      if (isKeyHeld(65536) && gameState != 3) {
         this.enterBonusState();
      }
   }

   private void enterBonusState() {
      this.cameraY = 0;
      actionCode2 = 0;
      // The state being left is kept in bulletX, so it has to be stored before gameState becomes
      // 3.
      this.bulletX = gameState;
      gameState = 3;
      setScreenState(2);
      resetKeys();
      killStreak = 0;
      this.pauseCursor = advanceBar;
      initPauseMenu();
   }

   private void drawFrame() {
      if (lastLevel != col) {
         lastLevel = col;
         // A level change marks both buffers for redraw. A buffer is rendered only while its
         // bufferReady flag is set, so each is drawn once and then reused.
         for (int index = 0; index < 2; index++) {
            bufferReady[index] = true;
         }
         activeFrame = 0;
         // Starting at -1 makes the first switch after a level change take three frames instead of
         // the steady two.
         frameTicks = -1;
      }
      // the two background buffers alternate every second frame
      if (isDemo && gameState != 3 && ++frameTicks == 2) {
         frameTicks = 0;
         activeFrame = (activeFrame + 1) % 2;
      }
      if (bufferReady[activeFrame]) {
         bufferReady[activeFrame] = false;
         this.renderFrame(activeFrame);
      }
      screenGraphics.drawImage(images[activeFrame], 0, 0, 0);
   }

   private void renderFrame(int frame) {
      Graphics previous = screenGraphics;
      Graphics buffer;
      // Helpers that draw through the static screenGraphics now land in the offscreen buffer. It
      // must be restored at the end, or later frames draw into the buffer.
      screenGraphics = buffer = graphicsBuffers[frame];
      drawingOffscreen = true;
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 300);
      for (int index = 0; index < objectCounts[col]; index++) {
         frameSets[col][index].setFrame(frame);
         frameSets[col][index].drawClipped(buffer, previous, 0);
      }
      // Each helper runs with the buffer bound, and the previous target is rebound right after it.
      // Keep these pairs together when adding drawing.
      SpriteSheet.bindGraphics(buffer);
      this.gameMenu.drawFrame(0, 120, 300, 0);
      SpriteSheet.bindGraphics(previous);
      SpriteSheet.bindGraphics(buffer);
      drawCheckerboard();
      SpriteSheet.bindGraphics(previous);
      SpriteSheet.bindGraphics(buffer);
      this.paintScoreBar();
      hudSprites[8].drawFrame(2, hudSprites[8].getFrameWidth(3), 100, 0);
      SpriteSheet.bindGraphics(previous);
      screenGraphics = previous;
      drawingOffscreen = false;
   }

   private void computeScale() {
      this.cellWidth = toFixedPoint(153) / 155;
   }

   private void computeSizeFactor() {
      // For example, drawY 153 gives 85 + 135 = 220.
      this.labelHeight = 85 + this.drawY * 135 / 153;
   }

   private void layoutHud(int column, int row) {
      this.drawY = fromFixedPoint(row * (this.cellWidth - (142 - row + 1)));
      this.computeSizeFactor();
      column -= 2;
      this.drawX = column * (this.labelHeight / 5) + 120;
      // Only the upper bound of 13 is enforced. A labelHeight of 85 gives about 0, and lower
      // values go negative.
      this.coinCount = 13 - fromFixedPoint(toFixedPoint((218 - this.labelHeight) * 13) / 133);
      this.coinCount = this.coinCount > 13 ? 13 : this.coinCount;
      this.drawY += 147;
   }

   private void loadResources() {
      // 160 grid rows and five lanes. holdTimers holds five (animation, frame) pairs.
      this.gridRows = new short[160];
      this.pendingNoteStarts = new int[10];
      this.laneState = new byte[5];
      this.hitStates = new byte[5];
      this.laneType = new byte[5];
      this.goodFlags = new byte[5];
      this.laneTimer = new byte[5];
      this.holdTimers = new int[10];
      loadResource("/d2");
      selectedSlot = 0;
      byte[] data;
      // Reads little-endian signed 16-bit values, two bytes each, and ignores a trailing odd byte.
      // Later code reads indices 0..7, so the resource needs at least 16 bytes.
      highScores = new int[(data = loadBytes(3 + selectedSlot)).length / 2];
      for (int index = 0; index < data.length / 2; index++) {
         highScores[index] = (short) (data[2 * index] & 0xff | (data[2 * index + 1] & 0xff) << 8);
      }
      unloadResources();
      // Divides 60000 by field 5 of the stage entry, so 120 gives 500. The field must be non-zero.
      this.gridY = 60000 / stageTable[selectedIndex * 6 + 5];
      this.computeScale();
      this.bossPhase = 0;
      // resetGame reads highScores and hudSprites, so it has to run after the load above.
      this.resetGame();
      // judgeY is computed only on the first load and is kept once it differs from -1.
      if (judgeY == -1) {
         this.drawY = fromFixedPoint(141 * (this.cellWidth - 2));
         this.drawY += 147;
         judgeY = this.drawY;
      }
      this.setupLevel();
   }

   private void resetGame() {
      actionCode2 = 0;
      hasTrail = false;
      this.comboActive = false;
      bonusMode = false;
      muted = false;
      trackAudible = true;
      this.frameIndex = 0;
      this.lastTime = 0L;
      this.nextSpawn = 0L;
      this.extraCounter = -20;
      this.moveCount = -10;
      this.beatPhase = 0;
      currentBank = 0;
      this.rideCount = 0;
      this.bestScore = 0;
      this.coinsCollected = 0;
      this.hitCount = 0;
      this.cursorLimit = 0;
      this.cursorIndex = 0;
      this.consecutiveHits = 0;
      this.multiplier = 1;
      this.alpha = 1;
      this.score = 0;
      this.energy = 0;
      flashTimer = 0;
      flashType = -1;
      this.comboCount = 0;
      this.jumpHeight = 0;
      this.dragX = 0;
      this.dragY = 0;
      gameState = 1;
      this.selectLevel();
      if (this.activeLane != -1 && this.bonusIndex == -1) {
         this.bonusIndex = 0;
         startMode = 1;
      } else {
         startMode = 2;
      }
      // Starting at -1500 gives the song timer a 1.5 s lead-in before it reaches 0.
      deadlineTime = -1500L;
      this.detailY = 0;
      this.detailWidth = 0;
      this.bonusTimer3 = 0L;
      // Field 5 of the stage picks ammoCount. A value of 100 or less gives 125, 101..129 and above
      // 300 give 100, and 130..300 give 75.
      if (stageTable[selectedIndex * 6 + 5] <= 100) {
         this.ammoCount = 125;
      } else if (stageTable[selectedIndex * 6 + 5] <= 129 || stageTable[selectedIndex * 6 + 5] > 300) {
         this.ammoCount = 100;
      } else {
         this.ammoCount = 75;
      }
      this.hintId = -1;
      this.difficultyMode = 0;
      maxScore = 0;
      for (int index = 0; index < this.laneCount; index++) {
         // maxScore counts every lane kind except 5 and 6, which are the kinds that write no
         // judged lane cell.
         if (this.laneKinds[index] == 3 || this.laneKinds[index] == 4) {
            this.difficultyMode = 1;
         }
         if (this.laneKinds[index] != 5 && this.laneKinds[index] != 6) {
            maxScore++;
         }
      }
      this.resetCounters();
      modeIndex = -1;
      this.refreshEntries();
      this.seekTrack(0L);
      // highScores[5] must differ from 4, or the division fails.
      this.healthRegen = fromFixedPoint(toFixedPoint(1) / (highScores[5] - 4) * (hudSprites[8].getFrameWidth(0) - 8));
      this.clearGrid();
      this.resetSpawnTimers();
      nextMode = 0;
      this.blendMode = 1;
      isDemo = false;
      gameMode = 6;
      this.clearHitFlags();
   }

   private void clearGrid() {
      for (int index = 159; index >= 0; index--) {
         this.gridRows[index] = 0;
      }
   }

   private void resetCounters() {
      lifeLevel = highScores[1];
      this.blinkCounter = 0;
      this.levelDisplay = 0;
      this.nextSpawnTime = -1L;
   }

   private void updateScroll(boolean hit) {
      this.blinkCounter += highScores[3];
      if (!hit) {
         nextMode++;
         lifeLevel -= (nextMode >> 1) - 1;
      } else {
         nextMode = 0;
         if (!bonusMode) {
            this.blinkCounter += highScores[2];
         } else {
            this.blinkCounter = highScores[4];
            lifeLevel++;
         }
      }
      // blinkCounter moves toward +highScores[4] to raise lifeLevel, capped at highScores[5], or
      // toward -highScores[4] to lower it. Each crossing resets the counter. In bonus mode a hit
      // raises lifeLevel once directly and once more here, because the counter is set straight to
      // the threshold.
      if (this.blinkCounter >= highScores[4]) {
         this.blinkCounter = 0;
         this.levelDisplay = 0;
         lifeLevel++;
         if (lifeLevel >= highScores[5]) {
            lifeLevel = highScores[5];
         }
         this.updateSpeedLevel();
         return;
      }
      if (-this.blinkCounter >= highScores[4]) {
         this.blinkCounter = 0;
         this.levelDisplay = 0;
         lifeLevel--;
         this.updateSpeedLevel();
         // Dropping below 0 clamps lifeLevel to 0 and calls startGame only once. nextSpawnTime -1
         // is the not-yet-fired marker set in resetCounters, and deadlineTime is kept as the
         // moment it fired. Exceptions from startGame are swallowed, so hintId 50 is still set.
         if (lifeLevel < 0) {
            lifeLevel = 0;
            if (this.nextSpawnTime == -1L) {
               this.nextSpawnTime = deadlineTime;
               try {
                  this.startGame();
               } catch (Exception e) {}
               this.hintId = 50;
            }
         }
      }
   }

   public static int getHealthCap() {
      return highScores[7];
   }

   public static int getWarnThreshold() {
      return highScores[6];
   }

   private void updateSpeedLevel() {
      // highScores[7] is tested first, so it gives multiplier 3 only if it is not below
      // highScores[6].
      if (lifeLevel >= highScores[7]) {
         this.multiplier = 3;
         return;
      }
      if (lifeLevel >= highScores[6]) {
         this.multiplier = 2;
         return;
      }
      this.multiplier = 1;
   }

   private void addEnergy(int amount) {
      if (bonusMode) {
         return;
      }
      if (this.isHolding && amount < 0) {
         return;
      }
      // A bar at exactly 6000 is frozen, so no gain or loss applies until bonus mode drains it.
      // Otherwise energy stays within 0..6000, and losses are ignored while isHolding is set.
      if (this.energy != 6000) {
         this.energy += amount;
         if (this.energy < 0) {
            this.energy = 0;
            return;
         }
         if (this.energy > 6000) {
            this.energy = 6000;
         }
      }
   }

   private void updateEnergyDrain() {
      if (bonusMode) {
         this.energyDrain -= (int) frameDelta;
         // The bar follows the remaining drain in proportion. With 5000 of 10000 left it shows
         // about 3000 of 6000.
         this.energy = fromFixedPoint(toFixedPoint(6000) / 10000 * this.energyDrain);
         if (this.energyDrain <= 0) {
            this.alpha = 1;
            bonusMode = false;
            this.energy = 0;
         }
      }
   }

   private void releaseResources() {
      this.releaseBoard();
      this.holdTimers = null;
      this.gridRows = null;
      this.laneTimer = null;
      this.laneType = null;
      this.goodFlags = null;
      this.pendingNoteStarts = null;
      this.laneState = null;
      this.hitStates = null;
      // After this, resetGame, updateScroll and the hit handlers dereference null arrays until
      // loadResources runs again.
      highScores = null;
   }

   private static void setTrackAudible(boolean audible) {
      // Acts only while muted is true, audio is ready and the state actually changes. trackAudible
      // is updated only after all three channels succeed, so a failed call is tried again next
      // time.
      if (isAudioReady() && trackAudible != audible && muted) {
         try {
            if (audible) {
               setChannelVolume(0, 126);
               setChannelVolume(1, 126);
               setChannelVolume(2, 126);
            } else {
               setChannelVolume(0, 0);
               setChannelVolume(1, 0);
               setChannelVolume(2, 0);
            }
            trackAudible = audible;
            return;
         } catch (Exception e) {
            return;
         }
      }
   }

   private void registerMiss(int lane) {
      this.laneState[lane] = 0;
      setTrackAudible(false);
      // The 500 ms window restarts only after the previous one has run out, so misses in quick
      // succession don't extend it.
      if (this.nextSpawn < System.currentTimeMillis()) {
         this.nextSpawn = System.currentTimeMillis() + 500L;
      }
      this.startFeedback(500);
      this.playMissEffect();
      this.moveCount = lane + 1;
   }

   private void resetSpawnTimers() {
      for (int index = 0; index < 10; index += 2) {
         // -1 marks an idle slot, and advanceCooldowns keeps the frame counter of idle slots at 0.
         this.holdTimers[index] = -1;
         this.holdTimers[index + 1] = 0;
      }
   }

   // each grid row keeps two bits per lane
   private int countHoldLength(int lane) {
      int length = 0;
      // Scans a window around judge row 142, from above to below, sized by highScores[0]. With
      // highScores[0] = 10 the sum is 60, so rows 144 down to 138 are checked. The upper bound
      // must stay at most 159.
      for (int row = 142 + ((highScores[0] + 50 >> 1) + (highScores[0] + 50) / 3) / 20; row
            >= 142 - (highScores[0] + 50 + (highScores[0] + 50) / 3) / 20; row--) {
         // Lane n sits in bits 12-2n and 13-2n, so lane 0 is the top pair and lane 4 is bits 4-5.
         this.laneCell = this.gridRows[row] >> 12 - (lane << 1) & 3;
         if (this.laneCell == 1) {
            length++;
         } else if (length > 0) {
            if (this.laneCell != 2 && this.laneCell != 3) {
               return 0;
            }
            return length;
         }
      }
      return 0;
   }

   private void advanceCooldowns() {
      for (int index = 0; index < 10; index += 2) {
         if (this.holdTimers[index] != -1) {
            this.holdTimers[index + 1]++;
            if (this.holdTimers[index + 1] >= hudSprites[5].getFrameCount(this.holdTimers[index])) {
               // Animation 0 plays once and then frees the slot (-1). Any other animation loops
               // from frame 0 until it is replaced.
               if (this.holdTimers[index] == 0) {
                  this.holdTimers[index] = -1;
               }
               this.holdTimers[index + 1] = 0;
            }
         } else {
            this.holdTimers[index + 1] = 0;
         }
      }
   }

   private void startHitAnimation(int lane) {
      // Picks animation 1 when a run of hold cells lies ahead or the judge-row cell is 2, and
      // animation 0 otherwise. holdTimers keeps one (animation, frame) pair per lane at index lane
      // * 2.
      if (this.countHoldLength(lane) <= 0 && (this.gridRows[142] >> 12 - (lane << 1) & 3) != 2) {
         this.holdTimers[lane << 1] = 0;
      } else {
         this.holdTimers[lane << 1] = 1;
      }
      this.holdTimers[(lane << 1) + 1] = 0;
   }

   private void hitTertiaryNote(int lane) {
      if (gameState == 2) {
         this.hintId = 52;
         this.dragX = 15;
      }
      setTrackAudible(true);
      this.laneState[lane] = 3;
      this.startHitAnimation(lane);
      GameState self;
      int base;
      int points;
      int divisor;
      if (chartMode) {
         self = this;
         base = self.score;
         points = 18 * this.blendMode * this.alpha;
         divisor = stageTable[selectedIndex * 6 + 1];
      } else {
         self = this;
         base = self.score;
         points = 18 * this.blendMode * this.alpha;
         divisor = this.difficultyLevel == 0 ? 10 : this.difficultyLevel == 1 ? 5 : 1;
      }
      self.score = base + points / divisor;
      this.addEnergy(18);
      this.bestScore++;
      this.recordHit(lane);
      // hitStates 5 keeps handleLanePress from judging this lane again until hitStates is given
      // another value.
      this.hitStates[lane] = 5;
   }

   private void hitSecondaryNote(int lane) {
      if (gameState == 2) {
         this.hintId = 52;
         this.dragX = 15;
      }
      setTrackAudible(true);
      this.laneState[lane] = 2;
      this.startHitAnimation(lane);
      GameState self;
      int base;
      int points;
      int divisor;
      if (chartMode) {
         self = this;
         base = self.score;
         points = 15 * this.blendMode * this.alpha;
         divisor = stageTable[selectedIndex * 6 + 1];
      } else {
         self = this;
         base = self.score;
         points = 15 * this.blendMode * this.alpha;
         divisor = this.difficultyLevel == 0 ? 10 : this.difficultyLevel == 1 ? 5 : 1;
      }
      self.score = base + points / divisor;
      this.addEnergy(15);
      this.coinsCollected++;
      this.recordHit(lane);
      this.hitStates[lane] = 5;
   }

   private void hitPrimaryNote(int lane) {
      if (gameState == 2) {
         this.hintId = 51;
         this.dragX = 15;
      }
      setTrackAudible(true);
      this.laneState[lane] = 1;
      this.startHitAnimation(lane);
      GameState self;
      int base;
      int points;
      int divisor;
      if (chartMode) {
         self = this;
         base = self.score;
         points = 20 * this.blendMode * this.alpha;
         divisor = stageTable[selectedIndex * 6 + 1];
      } else {
         self = this;
         base = self.score;
         points = 20 * this.blendMode * this.alpha;
         divisor = this.difficultyLevel == 0 ? 10 : this.difficultyLevel == 1 ? 5 : 1;
      }
      // Integer division: a primary hit at difficultyLevel 0 gives 20 * 1 * 1 / 10 = 2 points, and
      // 8 with alpha 4. In chart mode the divisor is field 1 of the stage entry and must not be
      // zero.
      self.score = base + points / divisor;
      this.addEnergy(20);
      this.rideCount++;
      this.recordHit(lane);
      this.hitStates[lane] = 5;
   }

   private void recordHit(int lane) {
      currentBank++;
      if (lane == 0 || lane == 4) {
         this.cursorLimit++;
      }
      this.spawnLaneEffect(true, lane);
      if (this.cursorIndex < this.consecutiveHits) {
         this.cursorIndex = this.consecutiveHits;
      }
   }

   private void handleLanePress(int lane) {
      if (isKeyHeld(buttonMasks[controlScheme][lane]) && this.hitStates[lane] != 5) {
         if (this.laneType[lane] == 1) {
            this.hitPrimaryNote(lane);
         } else if (this.laneType[lane] == 3) {
            this.hitTertiaryNote(lane);
         } else if (this.laneType[lane] == 2) {
            this.hitSecondaryNote(lane);
         } else if (gameState == 2) {
            this.registerMiss(lane);
            this.consecutiveHits = 0;
            this.updateScroll(false);
            this.lastHitValid = false;
         }
      }
      // Key mask 257 starts bonus mode only with a full bar. Alpha 4 quadruples every score award,
      // and energyDrain counts 10000 ms down in updateEnergyDrain.
      if (isKeyHeld(257) && this.energy == 6000 && gameState == 2) {
         bonusMode = true;
         this.alpha = 4;
         this.energyDrain = 10000;
         this.showBanner(45);
         flashTimer = 10;
         this.startBonusEffects();
         this.startBonusSound();
      }
   }

   private void advanceEventTimer() {
      long currentTimeMillis = System.currentTimeMillis();
      if (this.bonusTimer3 <= currentTimeMillis) {
         modeIndex += 2;
         if (modeIndex >= eventTimes.length) {
            modeIndex = 0;
         }
         // ammoCount scales the event duration as a percentage: 5000 ms becomes 3750 ms at 75 and
         // 6250 ms at 125.
         this.bonusTimer3 = currentTimeMillis + eventTimes[modeIndex + 1] * this.ammoCount / 100;
         this.refreshEntries();
      }
   }

   private void handleLaneHeld(int lane) {
      if (isKeyDown(buttonMasks[controlScheme][lane])) {
         if (this.laneState[lane] > 0) {
            // The hold ends when this lane's judge-row cell is empty and laneType is 0. Otherwise
            // it awards a 10-point tick on every frame the key stays down.
            if ((this.gridRows[142] >> 12 - (lane << 1) & 3) == 0 && this.laneType[lane] == 0) {
               this.laneState[lane] = 0;
               return;
            }
            GameState self;
            int base;
            int points;
            int divisor;
            if (chartMode) {
               self = this;
               base = self.score;
               points = 10 * this.blendMode * this.alpha;
               divisor = stageTable[selectedIndex * 6 + 1];
            } else {
               self = this;
               base = self.score;
               points = 10 * this.blendMode * this.alpha;
               divisor = this.difficultyLevel == 0 ? 10 : this.difficultyLevel == 1 ? 5 : 1;
            }
            self.score = base + points / divisor;
            this.addEnergy(10);
            return;
         }
         this.laneState[lane] = 0;
      }
   }

   private void handleLaneRelease(int lane) {
      if (isKeyReleased(buttonMasks[controlScheme][lane])) {
         // Releasing while the judge-row cell is 3 earns one more 10-point award. The lane's hold
         // state is cleared either way.
         if ((this.gridRows[142] >> 12 - (lane << 1) & 3) == 3) {
            GameState self;
            int base;
            int points;
            int divisor;
            if (chartMode) {
               self = this;
               base = self.score;
               points = 10 * this.blendMode * this.alpha;
               divisor = stageTable[selectedIndex * 6 + 1];
            } else {
               self = this;
               base = self.score;
               points = 10 * this.blendMode * this.alpha;
               divisor = this.difficultyLevel == 0 ? 10 : this.difficultyLevel == 1 ? 5 : 1;
            }
            self.score = base + points / divisor;
         }
         this.laneState[lane] = 0;
      }
   }

   private void updateSpawns() {
      for (int lane = 0; lane < 5; lane++) {
         // Lanes 0 and 4 are served only when resetGame found a lane kind 3 or 4, and those are
         // the kinds that setLaneCell writes to these two lanes.
         if (lane != 0 && lane != 4 || this.difficultyMode != 0) {
            this.handleLaneHeld(lane);
            this.handleLanePress(lane);
            this.handleLaneRelease(lane);
         }
      }
   }

   /**
    * Writes a two-bit cell into the lane that laneKinds maps to. Kind 3 goes to bits 12-13 (lane
    * 0), kind 0 to bits 10-11 (lane 1), kind 1 to bits 8-9 (lane 2), kind 2 to bits 6-7 (lane 3)
    * and kind 4 to bits 4-5 (lane 4). Kind 6 uses bits 0-1, which no lane reads, and kind 5 writes
    * nothing. Only the low two bits of value are kept.
    */
   private void setLaneCell(int kindIndex, int row, int value) {
      if (this.laneKinds[kindIndex] == 0) {
         this.gridRows[row] = (short) (this.gridRows[row] & 0xf3ff | (value & 3) << 10);
         return;
      }
      if (this.laneKinds[kindIndex] == 1) {
         this.gridRows[row] = (short) (this.gridRows[row] & 0xfcff | (value & 3) << 8);
         return;
      }
      if (this.laneKinds[kindIndex] == 2) {
         this.gridRows[row] = (short) (this.gridRows[row] & 0xff3f | (value & 3) << 6);
         return;
      }
      if (this.laneKinds[kindIndex] == 3) {
         this.gridRows[row] = (short) (this.gridRows[row] & 0xcfff | (value & 3) << 12);
         return;
      }
      if (this.laneKinds[kindIndex] == 4) {
         this.gridRows[row] = (short) (this.gridRows[row] & 0xffcf | (value & 3) << 4);
         return;
      }
      if (this.laneKinds[kindIndex] == 6) {
         this.gridRows[row] = (short) (this.gridRows[row] & 0xfffc | value & 3);
      }
   }

   private void updateSongTimer() {
      deadlineTime += frameDelta;
      int songLength;
      if (chartMode) {
         songLength = stageTable[selectedIndex * 6 + 2];
      } else {
         songLength = delayTable[this.currentTrack];
      }
      // Song length is in ms, so delayTable[0] = 195000 is 195 s. Once it is passed, startGame
      // runs with hint 54, except while gameState is 4.
      if (deadlineTime > songLength && gameState != 4) {
         this.hintId = 54;
         this.startGame();
         return;
      }
   }
}
