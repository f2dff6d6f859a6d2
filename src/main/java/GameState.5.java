import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game class - handles rendering, input, and game logic
public final class GameState extends Canvas implements Runnable
{

	public static int selectedIndex = 0;
	public static int currentGroup = 0;
	/**
	 * Read in triples of a first index, a last index and a value: 0-4 maps to 294, and so on up to
	 * 40-44 mapping to 302.
	 */
	public static final int[] menuRanges = {	0, 4, 294, 5, 9, 295, 10, 14, 296,	15, 19,	297, 20, 24, 298, 25, 29, 299, 30, 34, 300, 35, 39, 301,	40, 44, 302	};
	public static final int[] laneOffsets = { 0, 2, 10, 16, 29 };
	/**
	 * First frame of each group. The last group ends at frame 38 in runStep.
	 */
	public static final int[] animOffsets = { 0, 9, 18, 29 };
	public static Graphics screenGraphics;
	public static Image[] images;
	public static Graphics[] graphicsBuffers;
	public static SpriteAnimator[][] frameSets;
	public static int[] objectCounts;
	public static int lastLevel;
	public static int frameCounter;
	public int currentKey = -1;
	public static long frameTime;
	public static long frameDelta;
	public static boolean chartMode;
	public static int currentTrack;
	public static byte[][] levelBytes;
	public static SpriteAnimator[][] loadedSprites;
	public static int[] spriteCounts;
	public static int hintIndex;
	public static int currentStage;
	public static int currentCharacter;
	public SpriteSheet gameMenu;
	public static int queuedState;
	private static boolean stateFlag;
	public long lastTime;
	public String statusText;
	public static boolean gameOver;
	public static int bossIndex;
	public static int transitionState;
	public int nextState;
	public byte[] levelBytes2;  // level data bytes
	public SpriteSheet currentSheet;
	public static int blinkPhase;
	public static int activeSprite;
	public static SpriteSheet[] hudSprites;
	public SpriteSheet[] hudSprites2;
	public int cameraY;
	public int score;
	public int extraCounter;  // shake offset, -20 when idle
	public int[] holdTimers;
	public static boolean muted;
	public static boolean hasTrail;
	public static int gameState;
	public int bulletX;
	public int bulletY;  // timing accumulator
	public int columnCount;
	public int rowCount;
	public static int currentBank;
	public static int maxColumns;
	public int heroHp;
	public static int labelHeight;
	public int bonusIndex;
	public int activeLane;
	public int bossPhase;
	public int drawX;
	public static long deadlineTime;
	public long bonusTimer3;
	public short[] gridRows;
	public byte[] laneState;
	public byte[] goodFlags;
	public static int bonusPoints;
	public int hitCount;
	public int cursorLimit;
	public int cursorIndex;
	public static int maxScore;
	public int consecutiveHits;
	public int multiplier = 0;
	public int comboLevel;
	public int alpha;
	public int comboTimer;
	public static int blendMode;
	public int healthRegen;
	public int energy;
	public int energyDrain;
	public static int flashTimer;
	public static int flashType;
	public int comboCount;
	public static int modeIndex;
	public int difficultyMode;
	public static int gameMode;
	public static int judgeY;
	public static int nextMode;
	public int dragY;
	public int hintId;
	public static int chainCount;
	public static int chunkIndex;
	public static int idleTime;
	public static int currentItem;
	public static int barHeight;
	public static int barCenter;
	public static int beatY;
	public int codeBuffer;
	public int animStep = 1;
	public int contactDamage;
	public int chartIndex;
	public int handleMenuInput;
	public int dashCharge;
	public static int[] cleared;  // Clear status
	public static int collectedMask;
	public static int accumulatedScore;
	public static int drawTitle;
	public static int creditsTimer;
	public static int busyCount;
	public static boolean hasOption;
	public static boolean attractMode;
	public static int gridRows2;

	// Runs one loading step and returns the next one
	private int runStep(int step) {
      switch (step) {
        case 0: {
          unloadAllTracks();
          Graphics previousGraphics = screenGraphics;
          // Draws into buffer 0 with SpriteSheet pointed at it. Both graphics targets are restored
          // before the sheet is dropped.
          screenGraphics = GameState.graphicsBuffers[0];

          screenGraphics.setColor(0);
          screenGraphics.fillRect(0, 0, 240, 300);
          SpriteSheet.setGraphics(screenGraphics);
          hudSprites[4].drawFrame(0, 120, 150, 0);

          SpriteSheet.setGraphics(previousGraphics);
          hudSprites[4] = null;

          screenGraphics = previousGraphics;
          gameOver = true;
          break;
        }

        case 2:
          {
            loadBoard();
            break;
          } // end of case

        case 3:
          {
            loadResource("/d1");
            break;
          }

        case 4:
          {
            hudSprites[5] = new SpriteSheet();
            hudSprites[5].load(loadBytes(0), 0);
            break;
          } // end of case

        case 5:
          {
            hudSprites[7] = new SpriteSheet();
            hudSprites[7].load(loadBytes(2), 0);
            hudSprites[8] = new SpriteSheet();
            hudSprites[8].load(loadBytes(3), 0);

            break;
          } // end of case

        case 6:
          {
            hudSprites[6] = new SpriteSheet();
            hudSprites[6].load(loadBytes(4), 0);

            unloadResources();
            break;
          } // end of case

        case 7:
          {

            loadResource("/d0");
            break;
          }

        case 8:
          {
            hudSprites[1] = new SpriteSheet();
            hudSprites[2] = new SpriteSheet();
            levelBytes2 = loadBytes(0);
            hudSprites[1].load(loadBytes(2), 0);
            // Both sheets get the data from block 0 of the resource just loaded, applied right
            // after each load.
            SpriteSheet.applyData(levelBytes2);
            hudSprites[2].load(loadBytes(3), 0);
            SpriteSheet.applyData(levelBytes2);

            hudSprites[2].lineSpacing = 3;

            unloadResources();

            break;
          } // end of case

        case 9:
          {
            for (int i = 0; i < hudSprites[2].frameCount; i++) {
              hudSprites[2].addFrameRange(i, 0, -1, -1);
            }
            hudSprites[2].buildFrames();

            // The last frame of hudSprites[1] gets no range.
            for (int i = 0; i < hudSprites[1].frameCount - 1; i++) {
              hudSprites[1].addFrameRange(i, 0, -1, -1);
            }
            hudSprites[1].buildFrames();
            break;
          } // end of case

        case 23:
          {
            hudSprites[8].addFrameRange(0, 0, -1, -1);
            hudSprites[8].buildFrames();

            holdTimers = new int[4];
            break;
          } // end of case

        case 24:
          {
            loadResource("/d2");
            break;
          } // end of case

        case 25:
          {
            hudSprites2 = new SpriteSheet[2];
            for (int i = 0; i < this.hudSprites2.length; i++) {

              hudSprites2[i] = new SpriteSheet();
              hudSprites2[i].load(loadBytes(1 + i), 0);

              hudSprites2[i].addFrameRange(0, 0, -1, -1);
              hudSprites2[i].buildFrames();
            }
            unloadResources();
            break;
          } // end of case

        case 26:
          {
            loadResource("/d1");
            break;
          }

        case 27:
          {
            hudSprites[12] = new SpriteSheet();
            hudSprites[12].load(loadBytes(7 + (GameState.chartMode ? GameState.activeSprite : this.handleMenuInput)), 0);

            break;
          } // end of case

        case 29:
          {
            hudSprites[10] = new SpriteSheet();
            hudSprites[10].load(loadBytes(5), 0);
            break;
          } // end of case

        case 31:
          {
            hudSprites[11] = new SpriteSheet();
            hudSprites[11].load(loadBytes(6), 0);
            break;
          } // end of case

        case 33:
          {
            hudSprites[14] = new SpriteSheet();
            hudSprites[14].load(loadBytes(13), 0);

            break;
          } // end of case

        case 35:
          {
            hudSprites[13] = new SpriteSheet();
            hudSprites[13].load(loadBytes(12), 0);
            break;
          }

        case 38:
          {
            unloadResources();
            break;
          } // end of case

        case 39:
          {
            loadResource("/d6");
            break;
          }

        case 40:
          {
            int group;
            // levelData2 rows have six entries: column 0 is the track and column 3 the group. Each
            // group owns three byte blocks starting at group*3.
            int base = (group = (GameState.chartMode) ? GameState.levelData2[selectedIndex * 6 + 3] : this.dashCharge) * 3 + 0;
            for (int i4 = 0; i4 < 3; i4++) {
              GameState.levelBytes[i4] = loadBytes(base + i4);
            }
            unloadResources();
            break;
          } // end of case

        case 41:
          {
            loadResource("/d3");
            break;
          }

        case 42: // part 1
          {
            int group = GameState.chartMode ? GameState.levelData2[selectedIndex * 6 + 3] : this.dashCharge;
            int start = GameState.animOffsets[group];
            int end = (group < GameState.animOffsets.length - 1) ? GameState.animOffsets[group + 1] : 38;
            // Loads this group's frames in three slices, one per step 42 to 44. Slice k covers
            // start + span*k/3 up to start + span*(k+1)/3. Example: group 1 has start 9 and end
            // 18, so step 42 loads frames 9-11, 43 loads 12-14 and 44 loads 15-17, into slots
            // 16-24.
            for (int frame = start + (end - start) * (step - 42) / 3; frame < start + (end - start) * (step - 42 + 1) / 3; frame++) {
              int slot = 16 + frame - start;
              hudSprites[slot] = new SpriteSheet();
              hudSprites[slot].load(GameState.loadBytes(frame), 0);
            }
            break;
          } // end of case

        case 43: // part 2
          {
            int group = GameState.chartMode ? GameState.levelData2[selectedIndex * 6 + 3] : this.dashCharge;
            int start = GameState.animOffsets[group];
            int end = (group < GameState.animOffsets.length - 1) ? GameState.animOffsets[group + 1] : 38;
            for (int frame = start + (end - start) * (step - 42) / 3; frame < start + (end - start) * (step - 42 + 1) / 3; frame++) {
              int slot = 16 + frame - start;
              hudSprites[slot] = new SpriteSheet();
              hudSprites[slot].load(GameState.loadBytes(frame), 0);
            }
            break;
          } // end of case

        case 44: // part 3
          {
            int group = GameState.chartMode ? GameState.levelData2[selectedIndex * 6 + 3] : this.dashCharge;
            int start = GameState.animOffsets[group];
            int end = (group < GameState.animOffsets.length - 1) ? GameState.animOffsets[group + 1] : 38;
            for (int frame = start + (end - start) * (step - 42) / 3; frame < start + (end - start) * (step - 42 + 1) / 3; frame++) {
              int slot = 16 + frame - start;
              hudSprites[slot] = new SpriteSheet();
              hudSprites[slot].load(GameState.loadBytes(frame), 0);
            }
            break;
          } // end of case

        case 45:
          {
            unloadResources();
            break;
          } // end of case

        case 46:
          {
            GameState.lastLevel = -1;
            GameState.currentStage = GameState.chartMode ? GameState.levelData2[selectedIndex * 6 + 3] : this.dashCharge;

            for (int i = 0; i < 3; i++) {
              // currentCharacter is set before each loadSprites call. hintIndex is read straight
              // after the call and kept as that character's count.
              GameState.currentCharacter = i;
              GameState.frameSets[i] = loadSprites(GameState.levelBytes[i], false);
              GameState.objectCounts[i] = GameState.hintIndex;
            }

            loadResource("/d2");
            break;
          } // end of case

        case 47:
          GameState.this.gameMenu = new SpriteSheet();
          GameState.this.gameMenu.load(loadBytes(0), 0);

          unloadResources();
          break;
        case 48:
          for (int i = 0; i < 3; i++) {
            GameState.currentCharacter = i;
            GameState.loadedSprites[i] = loadSprites(GameState.levelBytes[i], true);
            GameState.spriteCounts[i] = GameState.hintIndex;
          }
          break;
        case 49:
          if (GameState.chartMode) {
            loadTrack(GameState.levelData2[selectedIndex * 6 + 0]);
            GameState.switchTrack(GameState.levelData2[selectedIndex * 6 + 0]);
            break;
          }

          loadTrack(GameState.this.chartIndex);
          GameState.switchTrack(GameState.this.chartIndex);
          break;
        case 50:
          loadResources();
          break;
        case 51:
          System.currentTimeMillis();
          GameState.this.initSparkles();
          GameState.this.clearSparkleLife();
          break;
        case 52:
          hudSprites[12].addFrameRange(0, 0, -1, -1);
          hudSprites[12].buildFrames();
          break;
        case 53:
          if (GameState.this.gameMenu != null) {
            GameState.this.gameMenu.addFrameRange(0, 0, -1, -1);
            GameState.this.gameMenu.buildFrames();
          }
          break;
        case 54:
          {
            hudSprites[10].addFrameRange(0, 0, -1, -1);
            hudSprites[10].buildFrames();
            break;
          }
        case 55:
          {
            int group = GameState.chartMode ? GameState.levelData2[selectedIndex * 6 + 3] : this.dashCharge;
            int start = GameState.animOffsets[group];
            int end = (group < GameState.animOffsets.length - 1) ? GameState.animOffsets[group + 1] : 38;
            // Steps 55 to 57 build the same three slices that steps 42 to 44 loaded. The group is
            // recomputed on every step, so chartMode, selectedIndex and dashCharge must not change
            // between those steps, or the wrong slots are built.
            for (int frame = start + (end - start) * (step - 55) / 3; frame < start + (end - start) * (step - 55 + 1) / 3; frame++) {
              int slot = 16 + frame - start;
              hudSprites[slot].addFrameRange(0, 0, -1, -1);
              hudSprites[slot].buildFrames();
            }
            break;
          }
        case 56:
          {
            int group = GameState.chartMode ? GameState.levelData2[selectedIndex * 6 + 3] : this.dashCharge;
            int start = GameState.animOffsets[group];
            int end = (group < GameState.animOffsets.length - 1) ? GameState.animOffsets[group + 1] : 38;
            for (int frame = start + (end - start) * (step - 55) / 3; frame < start + (end - start) * (step - 55 + 1) / 3; frame++) {
              int slot = 16 + frame - start;
              hudSprites[slot].addFrameRange(0, 0, -1, -1);
              hudSprites[slot].buildFrames();
            }
            break;
          }
        case 57:
          {
            int group = GameState.chartMode ? GameState.levelData2[selectedIndex * 6 + 3] : this.dashCharge;
            int start = GameState.animOffsets[group];
            int end = (group < GameState.animOffsets.length - 1) ? GameState.animOffsets[group + 1] : 38;
            for (int frame = start + (end - start) * (step - 55) / 3; frame < start + (end - start) * (step - 55 + 1) / 3; frame++) {
              int slot = 16 + frame - start;
              hudSprites[slot].addFrameRange(0, 0, -1, -1);
              hudSprites[slot].buildFrames();
            }
            break;
          }
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64: // builds the frames of hudSprites[5] in 7 slices
          // Splits the frames into seven slices, frameCount*k/7 to frameCount*(k+1)/7. The last
          // frame gets no ranges and the second to last gets only part 11. Nothing is built until
          // step 65, after all seven slices.
          for (int i = (hudSprites[5].frameCount * (step - 58)) / 7; i < (hudSprites[5].frameCount * (step - 58 + 1)) / 7; i++) {
            if (i == hudSprites[5].frameCount - 2) {
              hudSprites[5].addFrameRange(i, 11, 11, -1);
            } else if (i != hudSprites[5].frameCount - 1) {
              hudSprites[5].addFrameRange(i, 0, 18, -1);
              hudSprites[5].addFrameRange(i, 19, 19, -1);
              hudSprites[5].addFrameRange(i, 20, 21, -1);
              hudSprites[5].addFrameRange(i, 22, 24, -1);
              hudSprites[5].addFrameRange(i, 25, -1, -1);
            }
          }
          break;

        case 65:
          hudSprites[5].buildFrames();
          break;

        case 66:
        case 67:
        case 68:
          for (int i = (hudSprites[6].frameCount * (step - 66)) / 3; i < (hudSprites[6].frameCount * (step - 66 + 1)) / 3; i++) {
            if (i < 5) {
              if (i == 2) {
                hudSprites[6].addFrameRange(i, 12, 12, -1);
                hudSprites[6].addFrameRange(i, (i * 12) + 13, (i * 12) + 13, -1);
              } else if (i < 2) {
                // Frame 0 takes parts 0-5 and 13-24, and frame 1 takes 6-11 and 25-36. Frame 2,
                // above, takes only parts 12 and 37.
                hudSprites[6].addFrameRange(i, i * 6, i * 6 + 6 - 1, -1);
                hudSprites[6].addFrameRange(i, 13 + (i * 12), 13 + (i * 12) + 12 - 1, -1);
              } else {
                // Frames 3 and 4 reuse the ranges of frames 1 and 0. Example: i = 3 gives 6-11 and
                // 25-36, the same as i = 1.
                hudSprites[6].addFrameRange(i, ((5 - i) - 1) * 6, (((5 - i) - 1) * 6) + 6 - 1, -1);
                hudSprites[6].addFrameRange(i, 13 + (((5 - i) - 1) * 12), 13 + (((5 - i) - 1) * 12) + 12 - 1, -1);
              }
            } else if (i >= 5) {
              hudSprites[6].addFrameRange(i, 0, 12, -1);
            }
          }
          break;
        case 69:
          hudSprites[6].buildFrames();
          for (int i = 0; i < 4; i++) {
            // Frame 0 gets parts 0-3 here, and step 70 adds 4-7 to every frame before building.
            hudSprites[7].addFrameRange(0, i, i, -1);
          }
          break;
        case 70:
          for (int i = 0; i < hudSprites[7].frameCount; i++) {
            for (int j = 4; j < 8; j++) {
              hudSprites[7].addFrameRange(i, j, j, -1);
            }
          }
          hudSprites[7].buildFrames();
          break;

        case 71:
          hudSprites[11].addFrameRange(0, 0, -1, -1);
          hudSprites[11].buildFrames();

          hudSprites[14].addFrameRange(0, 0, -1, -1);
          hudSprites[14].buildFrames();

          hudSprites[13].addFrameRange(0, 0, -1, -1);
          hudSprites[13].buildFrames();
          break;

        case 72: // last step: stays here
          // Cancels the increment below, so the loader returns 72 from now on. Step numbers with
          // no case only advance by one.
          step--;
          break;

        default:
          break;
      }
      step++;
      return step;
    }

	private void resetLevel() {
      // Clear current level resources
      hudSprites[1] = null;
      hudSprites[5] = null;
      hudSprites[7] = null;
      hudSprites[8] = null;
      hudSprites[6] = null;
      hudSprites[1] = null;
      hudSprites[2] = null;
      hudSprites2 = null;
      releaseResources2();
      releaseResources();
      if (GameState.isTrackReady()) {
        GameState.stopAndRewind();
        GameState.closePlayer();
      }
      GameState.stopPlayback();

      muted = false;
      this.statusText = null;
    }

	private void drawScene()
    {
        screenGraphics.setClip(0, 0, 240, 300);
        drawFrame();
        drawPlayfield();

        // Only the notes are shifted. applyShake and undoShake must stay paired so the HUD painted
        // after them is not moved.
        applyShake();
        paintNotes();
        undoShake();

		paintBeatIndicator();
        paintChart();
        paintProgressBar();
        paintLifeGauge();
        paintScore();
        paintBusy();
        paintScoreBar();
    }

	// Screen shake
	private void startShake() {
      extraCounter = 2;
    }

    private void updateShake() {
      // -20 marks idle and is never used as an offset.
      if (extraCounter == -20) { // idle
        return;
      }

      // The offset alternates sign and shrinks on each positive turn, so a start of 2 gives
      // offsets 2, -2, 1, -1 and then the idle value.
      extraCounter = -extraCounter;
      if (extraCounter > 0) {
        extraCounter--;
      }

      if (extraCounter == 0) {
        extraCounter = -20;
      }
    }

    private void applyShake() {
      if (extraCounter == -20) { // idle
        return;
      }

      screenGraphics.translate(extraCounter, 0);
    }

    private void undoShake() {
      if (extraCounter == -20) { // idle
        return;
      }

      screenGraphics.translate(-extraCounter, 0);
    }

    private void startGame() {
      gameState = 4;
      GameState.modeIndex = -1;
      chooseMode();

      // Keeps the current gridRows2 so finishLevel and applyPendingState can set it back with
      // setVolume.
      cameraY = GameState.gridRows2;

      if (bonusTimer3 == -1) {
		prepareSparkles();
		initSparkles();
	  } else {
		GameState.gameMode = 8;
	  }

      heroHp = 0;
      if (activeLane != -1) {
        bonusIndex = 4;
      }
      maxColumns = 1;
    }

	private void updateState() {
      if (gameState == 5) {
        finishLevel();
        return;
      }

      // Timeout and scrolling are skipped only during phase 1.
      if (maxColumns != 1)  {
        checkTimeout();
        updateScrollPosition();
      }

      switch (maxColumns) {
        case 1:
          updateGame();

          // heroHp times each phase in milliseconds. Phase 1 ends after 5000 ms or on key 16416.
          heroHp += (int) GameState.frameDelta;
          if (heroHp > 5000 ||
            isKeyPressed(16416)) {
            maxColumns = 2;
            break;
          }
          break;
        case 2:
          clearGrid();
          hintId = -1;

          if (bonusTimer3 == -1) {
            GameState.gameMode = 7;
          }
          maxColumns = 3;
          break;
        case 3:
          heroHp = 0;
          break;
        case 4:
          if (GameState.isTrackReady() && GameState.gridRows2 > 0) {
            setVolume(GameState.gridRows2-1);
          }

          heroHp += (int) GameState.frameDelta;

          // The volume phase ends after 5000 ms, or after 2500 ms when bonusTimer3 is set. It also
          // ends when gridRows2 is 0 or on key 16416.
          if (bonusTimer3 == -1 && heroHp >= 5000 ||
	        bonusTimer3 != -1 && heroHp >= 2500 ||
			GameState.gridRows2 == 0 ||
			isKeyPressed(16416))
          {
            setVolume(0);
            // When bonusTimer3 is -1, phase 5 shows hint 51 for 1250 ms before phase 6. Otherwise
            // it goes straight to phase 6.
            if (bonusTimer3 == -1) {
              hintId = 51;
              maxColumns = 5;
              heroHp = 0;
            } else {
              maxColumns = 6;
            }
          }

          break;
        case 5:
          heroHp += (int) GameState.frameDelta;

          if (heroHp > 1250 ||
            isKeyPressed(16416)) {
            maxColumns = 6;
            hintId = -1;
            heroHp = 0;
            break;
          }
          break;
        case 6:
          setPhaseFive();
          break;
      }
    }

    // Stores the results of the finished level
    private void finishLevel() {
      GameState.drawTitle = 1;

      if (!GameState.isTrackReady() && !GameState.isTrackReady()) {
		setVolume(cameraY);

        if (bonusTimer3 == -1) {
          if (GameState.chartMode) {
            // Column 4 of the level row gives a bit in collectedMask, and -1 means no bit. The bit
            // is set only on the first clear and only if it is not already set.
            if (GameState.cleared[selectedIndex] == 0 && GameState.levelData2[selectedIndex * 6 + 4] != -1 &&
              (((GameState.collectedMask) & (1 << GameState.levelData2[selectedIndex * 6 + 4])) != 0) == false) {

              GameState.collectedMask |= (1 << GameState.levelData2[selectedIndex * 6 + 4]);
              GameState.hasTrail = true;
            }
            if (GameState.cleared[selectedIndex] == 0){
              int count = 0;
              for(int i = 0; i < GameState.levelData2.length / 6; i++){
                if(GameState.cleared[i] > 0){
                  count++;
                }
              }
              // This level still reads 0, so a count of N-1 means every other level is already
              // cleared.
              if(count == GameState.levelData2.length / 6 - 1){
                GameState.hasOption = true;
              }
            }

            // These checks must run before cleared[selectedIndex] is raised below, since they rely
            // on a zero there meaning a first clear. maxScore must be nonzero here. Example:
            // bonusPoints 45 and maxScore 60 store 75.
            if (GameState.cleared[selectedIndex] < (GameState.bonusPoints * 100) / GameState.maxScore) {
              GameState.cleared[selectedIndex] = (GameState.bonusPoints * 100) / GameState.maxScore;
            }
            // The cleared array holds N best percents, then N best chart scores, where N =
            // levelData2.length / 6. Scores for the other mode follow from 2N, indexed by
            // contactDamage*8 + chartIndex.
            if (GameState.cleared[selectedIndex + GameState.levelData2.length / 6] < this.score) {
              GameState.cleared[selectedIndex + GameState.levelData2.length / 6] = this.score;
            }
          } else {
            if (GameState.cleared[(GameState.levelData2.length / 6 << 1) + this.contactDamage * 8 + this.chartIndex] < this.score) {
              GameState.cleared[(GameState.levelData2.length / 6 << 1) + this.contactDamage * 8 + this.chartIndex] = this.score;
            }
          }
        }

        this.nextState = 3;
        changeState(7, -GameState.currentTrack);

      } else {
        // This method runs every frame while gameState is 5. Results are stored only once the
        // track is no longer ready.
        GameState.stopPlayback();
      }
      dropSparkles();
    }

    private void selectLevel() {

      activeLane = -1;
      bonusIndex = 0x0;
      if (GameState.chartMode) {
        for (int i = 0; i < laneOffsets.length; i++) {
          // In chart mode the lane is the position of selectedIndex in laneOffsets. The first
          // selection (drawTitle 0) also resets bonusIndex to -1, sets bossPhase and saves.
          if (laneOffsets[i] == selectedIndex) {

            if (drawTitle == 0) {
              bonusIndex = -1;
              bossPhase = 1;

            }
            activeLane = i;
            drawTitle = 1;

            saveProgress();
            return;
          }
        }
      }

      if (drawTitle == 0) {
        bossPhase = 1;
        bonusIndex = -1;
        activeLane = 0;
        drawTitle = 1;
        saveProgress();

      }
    }

    private void updateTimer2() {
      bulletY += (int) GameState.frameDelta;

      // Every 3500 ms advances the banner text. Reaching 4 moves the intro to state 2.
      if (bulletY >= 3500) {
        bonusIndex++;
        bulletY = 0;

        if (bonusIndex >= 0x4) {
          labelHeight = 2;
        }
      }
    }

    // Draw black banner background
    private void drawBanner() {
      screenGraphics.setColor(0x000000);
      screenGraphics.fillRect(0, 75, 240, 56);

      screenGraphics.setColor(0xffffff);
      screenGraphics.drawRect(0, 75, 239, 56);

      // In gameState 1 the banner text is dropped once bonusIndex reaches 4.
      if (bonusIndex >= 0x4 && gameState == 1) {
        return;
      }

      drawTextBox(0, getText(0x39 + bonusIndex), 120, 103, 236, 52, 0);

      if (gameState == 1) {
        drawLabel(0, getText(0x3e), 120,
          131 + (hudSprites[0].getHeight() + hudSprites[0].lineSpacing), 3);
      }
    }

    private void drawMenuItems() {
      for (int i = -2; i <= 2; i++) {

        drawX = (240 / 2) + i * hudSprites[5].getFrameWidth(14);
        // With difficultyMode 0 the two outer items use the second-to-last image and get no label.
        if (this.difficultyMode == 0 &&
          (i == -2 || i == 2)) {
          hudSprites[5].selectImage(hudSprites[5].frameCount - 2);
          hudSprites[5].drawFrame(23, drawX, judgeY, 0);

        } else {
          hudSprites[5].selectImage(i + 2);
          hudSprites[5].drawFrame(23, drawX, judgeY, 0);
          if (blinkPhase == 0) {
            // An even currentBank adds 5 to pick the second set of five labels. Example: bank 0
            // uses 0x44-0x48 and bank 1 uses 0x3F-0x43.
            drawText(1, hudSprites[1], getText(0x3F + (i + 2) + 0x5 *
              (((currentBank + 1) & 1))), drawX, judgeY - 0x5, 0x3);
          }
        }
      }
    }

    private void drawItemLabel(int item) {
      if (GameState.gameState == 3) {
        return;
      }

      // Subtraction binds tighter than the shift, so this shifts by 12 - 2*item. gridRows[0x8e]
      // holds two bits per item: item 0 in bits 12-13, item 4 in bits 4-5. Example: item 2 reads
      // bits 8-9.
      if (this.goodFlags[item] != 0 || ((this.gridRows[0x8e] >> 12 - (item << 1)) & 0x3) != 0x0) {
        drawText(1, hudSprites[1], getText(0x3F + item + 0x5 * (((currentBank + 1) & 1))),
          (240 / 2) + (item - 2) * hudSprites[5].getFrameWidth(14),
          judgeY - 0x5, 0x3);

      }
    }

    private void updateIntro2() {

      switch (labelHeight) {
        case 0x1:
          updateTimer2();
          drawScene();

          drawBanner();

          drawMenuItems();

          if (isKeyHeld(32768) || isKeyPressed(16416)) {
            labelHeight = 2;
            return;
          }
          break;
        case 0x2:

          columnCount = 0x0;
          rowCount = 0x1;
          bulletY = 0;
          labelHeight = 3;
          hudSprites[1].lineSpacing = 0;
          drawScene();
          break;
        case 0x3:
          drawScene();
          break;
        case 0x4:
          bulletY += (int) GameState.frameDelta;

          if (columnCount != -1) {
            // Every 100 ms columnCount steps by rowCount: up from 0 to 5, then down until it
            // reaches -1, where counting stops.
            if (bulletY >= 0x64) {
              columnCount += rowCount;
              if (columnCount == 0x5) {

                rowCount = -1;
              }

              bulletY = 0x0;
            }
          }

          updateGame();
          updateLanes();
          drawScene();
          updateCredits();

          break;
      }

    }

    private void drawIntroItems() {
      if (labelHeight == 0x4) {

        for (int i = -2; i <= 2; i++) {

          // Items up to columnCount show frame 14. While counting down, the rest show the menu
          // frame 23.
          if (columnCount >= i + 2) {
            drawX = (240 / 2) + i * hudSprites[5].getFrameWidth(14);

            hudSprites[5].selectImage(i + 2);
            hudSprites[5].drawFrame(14, (240 / 2) + i * hudSprites[5].getFrameWidth(14),
              judgeY, 0);

          } else if (rowCount == -1) {

            drawX = (240 / 2) + i * hudSprites[5].getFrameWidth(14);

            if (this.difficultyMode == 0 &&
              (i == -2 || i == 2)) {
              hudSprites[5].selectImage(hudSprites[5].frameCount - 2);

            } else {
              hudSprites[5].selectImage(i + 2);
            }

            hudSprites[5].drawFrame(23, drawX, judgeY, 0);
          }
        }
      }
    }

    // Switches to the state held in bulletX
    private void applyPendingState() {
      clearCaches();
      for (int i = 0; i < 5; i++) {
        this.laneState[i] = 0;
      }
      // State 1 only sets deadlineTime to -1500. Other states queue the track only in attractMode
      // and only below state 4.
      if (this.bulletX != 1) {
        if (GameState.attractMode) {
          if (cameraY > 0) {
            setVolume(cameraY);
          }
          if (bulletX < 4) {
            if (GameState.chartMode) {
              queueTrack(0, GameState.levelData2[selectedIndex * 6 + 0]);
            } else {
              queueTrack(0, this.chartIndex);
            }
            Thread.yield();
          }
        }
      } else {
        deadlineTime = -1500L;
      }

      setScreenState(4);
      // gameState changes only after setScreenState(4) and the lane reset.
      gameState = bulletX;
    }

}
