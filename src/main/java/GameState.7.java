import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
  private static final int STR_COMBO_GOOD = 55;
  private static final int STR_COMBO_MISS = 56;
  private static final int GFX_TITLE_CV = 3;
  private static final int STATE_CALIBRATE = 5;
  private static final int GRID_COLS = 160;
  private static final int GRID_LANES = 5;
  private static final int JUDGE_COL = GRID_COLS - 18;
  private static final int ITEM_STRIDE = 3;

  public static final int[] cellSpans = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
  public static int selectedIndex = 0;

  public static final int[] SONG_LIST = {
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

  public static final int[] CHART_DURATIONS = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};

  public static final int[] LANE_ITEM_ROW = {0, 2, 10, 16, 29};

  public static final int[][] PAD_MASK = {
    {2, 4112, 17444, 8256, 8},
    {4240, 2, 17444, 8, 8768}
  };

  public static final int[] LANE_ANIM_ROW = {0, 3 * 3, 3 * 6, 3 * 9 + 2};

  public static int baseIndex;
  public static int lastScreen;
  public static int screenCursor;
  public static Graphics screenGraphics;
  public static Image[] images;
  public static boolean drawingOffscreen;
  public static int gameState2;
  public static int stateTimer;
  public static long frameDelta;
  public static boolean chartMode;
  public static int menuCursor;
  public static int menuScroll;
  public static int keyRepeat;
  public long lastTime;
  public String statusText;
  public static SpriteSheet[] hudSprites;
  public SpriteSheet[] hudSprites2;
  public int score;
  public int moveCount;
  public int beatPhase;
  public int[] holdTimers;
  public static boolean muted;
  public int[] frameY;
  public int[] frameW;
  public int[] frameH;
  public int[] cellIndex;
  public int hitBox;
  public static int gameState;
  public static int currentBank;
  public int activeLane;
  public int drawX;
  public int drawY;
  public int flashTicks;
  public int coinCount;
  public int cellWidth;
  public int detailY;
  public int detailWidth;
  public static long deadlineTime;
  public long lastInputTime;
  public boolean comboActive;
  public static boolean bonusMode;
  public int cellValue;
  // Each entry packs 2 bits per lane (lane 0 at bits 12-13); bits 2-3 mark beat lines.
  public short[] gridRows;
  public int[] pendingNoteStarts;
  public byte[] laneState;
  public byte[] hitStates;
  public byte[] laneType;
  public byte[] goodFlags;
  public byte[] laneTimer;
  public int scrollStep;
  public int frameIndex;
  public int fpsCounter;
  public static int bonusPoints;
  public int hitCount;
  public int consecutiveHits = 0;
  public int multiplier;
  public static int blendMode;
  public int energy;
  public static int flashTimer;
  public static int flashType;
  public int comboCount;
  public static int modeIndex;
  public static int holdAnimState;
  public int laneMode;
  public static int[] highScores;
  public int blinkCounter;
  public int levelDisplay;
  public static boolean controlsInverted;
  public static int gameMode;
  public static int judgeY;
  public boolean isFullscreen;
  public int dragX;
  public int hintId;
  public int comboCount2;
  public static int menuTimer;
  public static int transitionTimer;
  public static int fadeLevel;
  public static int scrollOffset;
  public static int scrollTarget;
  public static int listTop;
  public static int listCount;
  public static int pageIndex;
  public static int cursorBlink;
  public static int popupTimer;
  public boolean isHolding;
  public int pressedLane;
  public int speedLevel = 1;
  public int chartIndex;

  // Snaps the scroll position down to the last multiple of scrollStep and flags a change.
  private void updateScrollPosition() {
    // Leaves fpsCounter at the largest multiple of scrollStep not above deadlineTime. For example,
    // step 500 and time 1234 give 1000, and a negative time gives -scrollStep. scrollStep must be
    // positive or the loop never ends.
    fpsCounter = 0;
    for (controlsInverted = false; fpsCounter <= deadlineTime; fpsCounter += scrollStep) {
    }
    fpsCounter -= scrollStep;
    if (frameIndex != fpsCounter) {
      frameIndex = fpsCounter;
      controlsInverted = true;
    }
  }

  private void updateGame() {
    updateSpawns();
    adjustRow();
    checkTimeout();

    // While deadlineTime is negative the clock counts a lead-in. The first non-negative tick
    // starts the track, switches to state 2 and restarts the clock at zero.
    if (!muted && deadlineTime >= 0L) {
      gameState = 2;
      if (chartMode) {
        queueTrack(0, levelData2[selectedIndex * 6 + 0]);
      } else {
        queueTrack(0, chartIndex);
      }
      muted = true;
      deadlineTime = 0L;
    }

    // Column 159 gets the time 360 ms before the clock and each lower column is 20 ms later, so
    // column 0 sits at clock + 2820 and the horizon of clock + 2840 lies just past it. Each column
    // matches events within (time - 10, time + 10].
    long now = deadlineTime - 360L;
    // Skips notes that ended before the oldest column. The skip stops at the first unfinished
    // note, so notes must be ordered by start time and detailY never moves back.
    for (int noteIdx = detailY; noteIdx < hitBox && now > frameY[noteIdx] + frameH[noteIdx]; noteIdx++) {
      detailY++;
    }

    // Items are triples of (time, kind, duration). The loop breaks at the first item later than
    // now, so items must be ordered by time. An item fires only when its time falls in the last
    // frameDelta ms, so it triggers once.
    for (int cell = detailWidth; cell < cellIndex.length / ITEM_STRIDE; cell++) {
      if (now > cellIndex[cell * ITEM_STRIDE] + cellIndex[cell * ITEM_STRIDE + 2]) {
        detailWidth++;
      }
      if (cellIndex[cell * ITEM_STRIDE + 1] != 5 && cellIndex[cell * ITEM_STRIDE] > now - frameDelta
          && cellIndex[cell * ITEM_STRIDE] <= now) {
        if (cellIndex[cell * ITEM_STRIDE + 1] == 6 || cellIndex[cell * ITEM_STRIDE + 1] == 3) {
          if (cellIndex[cell * ITEM_STRIDE + 1] == 6) {
            gameMode = 6;
            modeIndex = -1;
            chooseMode();
          } else if (gameState != 4) {
          }
        } else if (gameState != 4) {
          gameMode = cellIndex[cell * ITEM_STRIDE + 1];
        }
      }
      if (now < cellIndex[cell * ITEM_STRIDE]) {
        break;
      }
    }

    long horizon = deadlineTime + 2840L;
    clearHitFlags();

    for (int col = 159; col >= 0; col--) {
      gridRows[col] = 0;

      for (int cell = detailWidth;
        cell < cellIndex.length / ITEM_STRIDE && horizon > cellIndex[cell * ITEM_STRIDE];
        cell++) {
        if (cellIndex[cell * ITEM_STRIDE] > now - 10L && cellIndex[cell * ITEM_STRIDE] <= now + 10L
            && cellIndex[cell * ITEM_STRIDE + 1] == 5) {
          if (cell != 0) {
            // Bits 2-3 hold the beat line mark. The very first item is marked 3 and every later
            // one 1, and paintNotes draws both.
            gridRows[col] = (short) (gridRows[col] & 0xfff3 | 0x0004);
          } else {
            gridRows[col] = (short) (gridRows[col] & 0xfff3 | 0x000c);
          }
        }
      }

      for (int noteIdx = detailY; noteIdx < hitBox && horizon > frameY[noteIdx]; noteIdx++) {
        if (frameH[noteIdx] > 75) {
          if (frameY[noteIdx] < now && frameY[noteIdx] + frameH[noteIdx] > now) {
            setLaneBits(noteIdx, col, 2);
          }
          if (frameY[noteIdx] + frameH[noteIdx] > now - 10L && frameY[noteIdx] + frameH[noteIdx] <= now + 10L) {
            setLaneBits(noteIdx, col, 3);
          }
        }

        if (frameY[noteIdx] > now - 10L && frameY[noteIdx] <= now + 10L) {
          setLaneBits(noteIdx, col, 1);
        }

        if (col == JUDGE_COL) {
          // highScores[0] + 50 is the judging window width in ms. For example, highScores[0] = 100
          // gives a width of 150. That makes on time ±75, late from 75 to 200 ms past the note,
          // and early up to 100 ms before it.
          int hitWindow = highScores[0] + 50;
          // If the next note is in the same lane, starts under 500 ms after this one and is due
          // within 900 ms, the width is fixed at 100 (on time ±50). The length check keeps noteIdx
          // + 1 in range.
          if (noteIdx < frameY.length - 1 && frameW[noteIdx + 1] == frameW[noteIdx]
              && frameY[noteIdx + 1] - deadlineTime < 900L && frameY[noteIdx + 1] - frameY[noteIdx] < 500) {
            hitWindow = 100;
          }

          if (frameY[noteIdx] > deadlineTime - (hitWindow >> 1)
              && frameY[noteIdx] < deadlineTime + (hitWindow >> 1)) {
            setHitFlagAndMark(noteIdx, 1, laneType, true);
            setHitFlag(noteIdx, 1, goodFlags);
          } else if (frameY[noteIdx] <= deadlineTime - (hitWindow >> 1)
              && frameY[noteIdx] >= deadlineTime - hitWindow - hitWindow / 3) {
            setHitFlagAndMark(noteIdx, 3, laneType, true);
            setHitFlag(noteIdx, 1, goodFlags);
          } else if (frameY[noteIdx] > deadlineTime + (hitWindow >> 1)
              && frameY[noteIdx] <= deadlineTime + (hitWindow << 1) / 3) {
            setHitFlagAndMark(noteIdx, 2, laneType, true);
          }

          // The good flag is also set over the full untightened window, so a shortened window does
          // not drop it.
          if (frameY[noteIdx] > deadlineTime - (highScores[0] + 50)
              && frameY[noteIdx] <= deadlineTime + (highScores[0] + 50)) {
            setHitFlag(noteIdx, 1, goodFlags);
          }

          // Hold notes (longer than 75 ms) accept a tail exactly on the lower bound, and tap notes
          // do not. Both go into laneTimer without marking hitStates.
          if (frameH[noteIdx] > 75) {
            if (frameY[noteIdx] + frameH[noteIdx] >= deadlineTime - ((highScores[0] + 50) >> 1)
                && frameY[noteIdx] + frameH[noteIdx] <= deadlineTime + ((highScores[0] + 50) >> 1)) {
              setHitFlagAndMark(noteIdx, 1, laneTimer, false);
            }
          } else if (frameY[noteIdx] + frameH[noteIdx] > deadlineTime - ((highScores[0] + 50) >> 1)
              && frameY[noteIdx] + frameH[noteIdx] <= deadlineTime + ((highScores[0] + 50) >> 1)) {
            setHitFlagAndMark(noteIdx, 1, laneTimer, false);
          }
        }
      }

      now += 20L;
    }

    updateScrollPosition();
    beatPhase = beatPhase + 1 & 3;
    if (blendMode <= 3) {
      blinkCounter++;
      // Shifts bind looser than +, so the limit is (blendMode + 1) * 2. For example, blendMode 2
      // resets after 6, and the red border shows while the counter is above 2.
      if (blinkCounter > blendMode + 1 << 1) {
        blinkCounter = 0;
      }
    }
  }

  private void clearHitFlags() {
    for (int lane = 0; lane < GRID_LANES; lane++) {
      laneType[lane] = 0;
      goodFlags[lane] = 0;
      laneTimer[lane] = 0;
    }
  }

  private void setHitFlag(int noteIdx, int value, byte[] flags) {
    // Lane mapping: frameW 0-2 go to lanes 1-3, 3 to lane 0 and 4 to lane 4. frameW 5 and 6 set no
    // flag here.
    if (frameW[noteIdx] != 3 && frameW[noteIdx] != 4 && frameW[noteIdx] != 5 && frameW[noteIdx] != 6) {
      flags[frameW[noteIdx] + 1] = (byte) value;
    } else if (frameW[noteIdx] == 3) {
      flags[0] = (byte) value;
    } else if (frameW[noteIdx] == 4) {
      flags[frameW[noteIdx]] = (byte) value;
    }
  }

  private void setHitFlagAndMark(int noteIdx, int value, byte[] flags, boolean mark) {
    if (frameW[noteIdx] != 3 && frameW[noteIdx] != 4 && frameW[noteIdx] != 5 && frameW[noteIdx] != 6) {
      flags[frameW[noteIdx] + 1] = (byte) value;
      // A value of 4 marks a note waiting in the window. checkHoldRelease counts it as a miss if
      // it is still 4 with no input. A lane already at 5 is left alone.
      if (mark && value != 0 && hitStates[frameW[noteIdx] + 1] != 5) {
        hitStates[frameW[noteIdx] + 1] = 4;
      }
    } else if (frameW[noteIdx] != 4 && frameW[noteIdx] != 5 && frameW[noteIdx] != 6) {
      flags[0] = (byte) value;
      if (mark && value != 0 && hitStates[0] != 5) {
        hitStates[0] = 4;
      }
    } else if (frameW[noteIdx] != 5 && frameW[noteIdx] != 6) {
      flags[frameW[noteIdx]] = (byte) value;
      if (mark && value != 0 && hitStates[frameW[noteIdx]] != 5) {
        hitStates[frameW[noteIdx]] = 4;
      }
    } else if (frameW[noteIdx] == 6) {
      // frameW 6 arms isFullscreen at the head. The tail pays 2000 energy only once, because the
      // flag is cleared before the payout.
      if (mark) {
        isFullscreen = true;
      } else if (isFullscreen) {
        isFullscreen = false;
        addEnergy(2000);
      }
    }
  }

  private void checkHoldRelease() {
    for (int lane = 0; lane < GRID_LANES; lane++) {
      if (laneType[lane] == 0) {
        // Bits 12 - 2 * lane hold that lane's cell: 1 is a note head, 2 a hold body and 3 a hold
        // end.
        if (holdTimers[lane << 1] == 1 && ((gridRows[JUDGE_COL] >> 12 - (lane << 1)) & 3) == 0) {
          holdTimers[lane << 1] = -1;
        }
        // A lane still waiting in the window with no judgement this frame and no input is scored
        // as a miss.
        if (hitStates[lane] == 4 && lastInputTime == -1L) {
          if (gameState == 2) {
            hintId = 53;
            dragX = 30;
          }
          registerHit(false, -1);
          setVibration(false);
          hitCount++;
          isFullscreen = false;
          laneState[lane] = 0;
        }
        hitStates[lane] = 0;
      }
    }
  }

  private void registerHit(boolean hit, int judgeKind) {
    // While holding, a miss neither breaks the streak nor moves the scroll.
    if (isHolding && !hit) {
      return;
    }

    updateScroll(hit);
    if (hit) {
      if (comboActive) {
        comboCount++;
      }
      consecutiveHits++;

      // The left side is consecutiveHits % 8. Every 8th hit in a row adds 40 * multiplier to the
      // score and 20 * (streak / 8 + 1) energy, so the 16th hit gives 60 energy.
      if ((consecutiveHits - (consecutiveHits / 8) * 8) == 0) {
        score += (multiplier * 20) << 1;
        addEnergy(20 * ((consecutiveHits / 8) + 1));
        flashTimer = 10;
        flashType = judgeKind;
      }
    } else {
      consecutiveHits = 0;
    }
  }

  private void drawHolds(boolean includeOpen) {
    checkHoldRelease();

    // Each lane has a pair of columns: [slot] is the head (near end) and [slot + 1] the tail (far
    // end), with -1 for unset. The pair is cleared after drawing.
    for (int slot = 0; slot < GRID_LANES * 2; slot += 2) {
      if ((pendingNoteStarts[slot] != -1 || includeOpen) && pendingNoteStarts[slot + 1] != -1) {
        int spriteIdx = slot >> 1;
        int frameNo = spriteIdx;

        drawY = fromFixedPoint(pendingNoteStarts[slot + 1] * (cellWidth - (142 - pendingNoteStarts[slot + 1] + 1)));
        drawY += 147;
        int yTop = drawY;

        int yBottom;
        // When the head has left the grid, the body is drawn down to the bottom of the screen.
        if (includeOpen && pendingNoteStarts[slot] == -1) {
          yBottom = 300;
        } else {
          drawY = fromFixedPoint(pendingNoteStarts[slot] * (cellWidth - (142 - pendingNoteStarts[slot] + 1)));
          drawY += 147;
          yBottom = drawY;
        }

        // A head at or past JUDGE_COL either extends to the bottom while held, disappears once
        // judged, or is cut off at the receptor row.
        if (pendingNoteStarts[slot] >= 142 || pendingNoteStarts[slot] == -1) {
          if (laneState[slot >> 1] > 0) {
            spriteIdx = 5 + slot + (beatPhase > 1 ? 0 : 1);
            yBottom = 300;
            holdAnimState = holdAnimState != 2 ? 1 : 2;
          } else if (((gridRows[JUDGE_COL] >> 12 - ((slot >> 1) << 1)) & 3) != 0 && laneTimer[slot >> 1] == 0) {
            if (hitStates[slot >> 1] == 5) {
              continue;
            } else if (laneType[slot >> 1] != 0) {
              continue;
            } else {
              frameNo = hudSprites[6].frameCount - 1;
              holdAnimState = 2;
              isFullscreen = false;
              holdTimers[slot] = -1;
            }
          } else {
            yBottom = judgeY;
          }
        }

        if (yBottom - yTop > 0) {
          // The background pass starts 3% of the tail column higher, with a minimum of 2 px. For
          // example, a tail at column 100 gives 3.
          int pad = (pendingNoteStarts[slot + 1] * 3) / 100;
          if (pad < 2) {
            pad = 2;
          }
          screenGraphics.setClip(0, yTop - pad, 240, yBottom - yTop);
          hudSprites[6].setFrame(hudSprites[6].frameCount - 1);
          hudSprites[6].draw(spriteIdx, 240 >> 1, 147, 0);

          screenGraphics.setClip(0, yTop, 240, yBottom - yTop);
          hudSprites[6].setFrame(frameNo);
          hudSprites[6].draw(spriteIdx, 240 >> 1, 147, 0);
        }

        pendingNoteStarts[slot] = -1;
        pendingNoteStarts[slot + 1] = -1;
      }
    }
  }

  private void paintNotes() {
    holdAnimState = 0;

    int prevCol = -1;
    for (int col = 159; col >= 0; col--) {
      if (((gridRows[col] >> 2) & 3) == 1 || ((gridRows[col] >> 2) & 3) == 3) {
        screenGraphics.setColor(0xFFFFFF);
        drawY = fromFixedPoint(col * (cellWidth - (142 - col + 1)));
        computeSizeFactor();
        drawY += 147;
        screenGraphics.drawLine((240 >> 1) - (flashTicks >> 1), drawY - 1, (240 >> 1) + (flashTicks >> 1),
            drawY - 1);
        screenGraphics.drawLine((240 >> 1) - (flashTicks >> 1), drawY, (240 >> 1) + (flashTicks >> 1), drawY);

        if (prevCol != -1) {
          screenGraphics.setColor(0x8F8F8F);

          // Gray half-lines go midway between beat lines. They are extended one half gap past the
          // first and last line if the next full gap would leave the grid.
          if (prevCol + (prevCol - col) >= 160 && ((gridRows[prevCol] >> 2) & 3) == 1) {
            drawY = fromFixedPoint(
                (prevCol + ((prevCol - col) >> 1)) * (cellWidth - (142 - (prevCol + ((prevCol - col) >> 1)) + 1)));
            computeSizeFactor();
            drawY += 147;
            screenGraphics.drawLine((240 >> 1) - (flashTicks >> 1), drawY - 1, (240 >> 1) + (flashTicks >> 1),
                drawY - 1);
          }
          drawY = fromFixedPoint(
              (prevCol - ((prevCol - col) >> 1)) * (cellWidth - (142 - (prevCol - ((prevCol - col) >> 1)) + 1)));
          computeSizeFactor();
          drawY += 147;
          screenGraphics.drawLine((240 >> 1) - (flashTicks >> 1), drawY - 1, (240 >> 1) + (flashTicks >> 1), drawY - 1);
          if (col - (prevCol - col) < 0) {
            drawY =
                fromFixedPoint((col - ((prevCol - col) >> 1)) * (cellWidth - (142 - (col - ((prevCol - col) >> 1)) + 1)));
            computeSizeFactor();
            drawY += 147;
            if (drawY >= 147) {
              screenGraphics.drawLine((240 >> 1) - (flashTicks >> 1), drawY - 1,
                  (240 >> 1) + (flashTicks >> 1), drawY - 1);
            }
          }
        }

        prevCol = col;
      }
    }

    for (int i = 0; i < GRID_LANES * 2; i++) {
      pendingNoteStarts[i] = -1;
    }

    for (int laneIdx = 0; laneIdx < GRID_LANES; laneIdx++) {
      // A body cell at column 0 means the tail lies beyond the far edge, so the tail starts at
      // column 0.
      if (((gridRows[0] >> 12 - (laneIdx << 1)) & 3) == 2) {
        pendingNoteStarts[(laneIdx << 1) + 1] = 0;
      }
    }

    for (int col = 0; col < 160; col++) {
      for (int lane = 0; lane < GRID_LANES; lane++) {
        cellValue = (gridRows[col] >> 12 - (lane << 1)) & 3;

        if (cellValue == 1) {
          // A head only opens a hold when the cell before it is filled. A lone tap leaves the head
          // at -1 and draws nothing here.
          if (col <= 0 || ((gridRows[col - 1] >> 12 - (lane << 1)) & 3) != 0) {
            pendingNoteStarts[lane << 1] = col;
            if (pendingNoteStarts[(lane << 1) + 1] == -1) {
              pendingNoteStarts[(lane << 1) + 1] = 0;
            }
          }
          drawHolds(false);
        }

        if (cellValue == 3) {
          pendingNoteStarts[(lane << 1) + 1] = col;
          drawHolds(false);
        }
      }
    }

    // This pass draws holds whose head has already left the grid.
    drawHolds(true);

    if (holdAnimState == 1) {
      setVibration(true);
    } else if (holdAnimState == 2) {
      setVibration(false);
    }

    screenGraphics.setClip(0, 0, 240, 300);

    if (gameState != 1) {
      for (int off = -2; off <= 2; off++) {
        drawX = (240 >> 1) + off * hudSprites[5].getWidth(14);

        // moveCount equal to lane + 3 shakes that receptor 5 px left for one frame, then 5 px
        // right, then stops at -10.
        if (moveCount == off + 3) {
          drawX -= 5;
          moveCount = -moveCount;
        } else if (moveCount == -(off + 3)) {
          drawX += 5;
          moveCount = -10;
        }

        if (laneMode != 0 || (off != -2 && off != 2)) {
          hudSprites[5].setFrame(off + 2);
        } else {
          hudSprites[5].setFrame(hudSprites[5].frameCount - 2);
        }

        hudSprites[5].draw(23, drawX, judgeY, 0);

        if (gameState != 4 && gameState != 3 && isHeld(PAD_MASK[currentBank][off + 2])) {
          hudSprites[5].draw(14, (240 >> 1) + off * hudSprites[5].getWidth(14), judgeY, 0);
        }
      }
    } else {
      drawIntroItems();
    }

    for (int col = 0; col < 160; col++) {
      for (int lane = 0; lane < GRID_LANES; lane++) {
        if (((gridRows[col] >> 12 - (lane << 1)) & 3) == 1
            && (col < 142 || (col >= 142 && hitStates[lane] == 4))) {
          layoutHud(lane, col);

          hudSprites[5].setFrame(lane);
          if (bonusMode && beatPhase > 1) {
            coinCount += 33;
          }
          hudSprites[5].draw(coinCount, drawX, drawY, 0);
        }
      }
    }

    for (int off = -2; off <= 2; off++) {
      if (laneMode != 0 || (off != -2 && off != 2)) {
        hudSprites[5].setFrame(off + 2);
      } else {
        hudSprites[5].setFrame(hudSprites[5].frameCount - 2);
      }

      if (holdTimers[(off + 2) << 1] != -1 && gameState == 2) {
        hudSprites[5].drawPart(holdTimers[(off + 2) << 1], holdTimers[((off + 2) << 1) + 1],
            (240 >> 1) + off * hudSprites[5].getWidth(14), judgeY, 0);
      }

      if (activeLane != -1) {
        drawItemLabel(off + 2);
      }
    }
  }

  private static void setScreenState(int state) {
    baseIndex = state;
  }

  private static void paintTitleBanner() {
    if ((hudSprites[GFX_TITLE_CV] == null && gameState2 != 0) || baseIndex == 20 || gameState2 == STATE_CALIBRATE) {
      return;
    }

    if (baseIndex == 0 || baseIndex == 1 || baseIndex == 2) {
      hudSprites[GFX_TITLE_CV].draw(1, 10, 298, 0);
    }

    if (baseIndex == 1) {
      hudSprites[GFX_TITLE_CV].draw(0, 10, 300, 0);
    }

    if (baseIndex == 4) {
      hudSprites[GFX_TITLE_CV].draw(0, 10, 300, 0);
    }

    if (baseIndex == 2 || baseIndex == 3) {
      hudSprites[GFX_TITLE_CV].draw(2, 230, 298, 0);
    }
  }

  private void paintScoreBar() {
    if (drawingOffscreen) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, hudSprites[8].getHeight(0));
      screenGraphics.setColor(0xD56A00);
      screenGraphics.drawLine(0, hudSprites[8].getHeight(0), 240, hudSprites[8].getHeight(0));
      hudSprites[8].draw(0, 0, 0, 0);
      return;
    }

    drawText(0, hudSprites[1], "$" + score, 238, 0, 24);
    drawText(0, hudSprites[1], "" + bonusPoints, 150, 0, 17);

    if (blendMode <= 3 && blinkCounter > blendMode) {
      screenGraphics.setColor(0xFF0000);
      screenGraphics.drawRoundRect(0, 0, hudSprites[8].getWidth(0) - 2,
          hudSprites[8].getHeight(0) - 2, 2, 2);
    }

    int steps;
    if (blendMode > 3) {
      steps = 4 + levelDisplay * (blendMode - 3);
    } else {
      steps = 4 + levelDisplay * blendMode / 4;
    }

    // For example, a width of 96, blendMode 2 and levelDisplay 8 give 4 steps plus 8 * 2 / 4 = 8,
    // so barPos is 8.
    int barPos = steps * hudSprites[8].getWidth(0) / 96;

    int offset = beatPhase > 1 ? 0 : 1;
    hudSprites[8].draw(1, barPos - offset, 0, 0);

    if (blendMode <= 3 && blinkCounter > blendMode) {
      screenGraphics.setColor(0xFF0000);
      screenGraphics.drawRect(0, 0, 240 - 1, 300 - 1);
    }
  }

  private void paintLifeGauge() {
    int top;
    if (deadlineTime < 0L) {
      top = 100 + (hudSprites[8].getHeight(2) - 4);
    } else if (chartMode) {
      // The elapsed fraction of the chart scales the gauge height. For example, half of 195000 ms
      // with a height of 44 raises the top by 20, to 120. The top is clamped at 100.
      top = 100 + (hudSprites[8].getHeight(2) - 4) - fromFixedPoint(
          (toFixedPoint((int) deadlineTime) / levelData2[selectedIndex * 6 + 2])
              * (hudSprites[8].getHeight(2) - 4));
    } else {
      top = 100 + (hudSprites[8].getHeight(2) - 4) - fromFixedPoint(
          (toFixedPoint((int) deadlineTime) / CHART_DURATIONS[chartIndex])
              * (hudSprites[8].getHeight(2) - 4));
    }

    if (top < 100) {
      top = 100;
    }

    hudSprites[8].draw(3, 3 + (hudSprites[8].getWidth(3) - 4), top + 2 - 2, 0);
  }

  private void paintProgressBar() {
    int y = 210;
    if (energy == 6000 || bonusMode) {
      // beatPhase 0, 1, 2, 3 gives offsets 0, 1, -1, -2, so the bar pulses at full energy or in
      // bonus mode.
      y += beatPhase > 1 ? -beatPhase + 1 : beatPhase;
    }

    hudSprites2[0].draw(0, y, 150, 0);
    // Energy tops out at 6000. For example, 3000 with an 80 px sprite fills 40 px upward from the
    // sprite centre.
    int fill = energy * hudSprites2[1].getHeight(0) / 6000;
    screenGraphics.setClip(0, 150 + (hudSprites2[1].getHeight(0) >> 1) - fill, 240, fill);
    if (energy == 6000) {
      y -= (beatPhase > 1 ? -beatPhase + 1 : beatPhase) << 1;
    }

    hudSprites2[1].draw(0, y, 150, 0);
    screenGraphics.setClip(0, 0, 240, 300);

    if (gameState != 2) {
      return;
    }

    if (energy == 6000) {
      // At full energy the first text shows for 40 frames, then the second. Falling below full
      // re-arms the count.
      if (comboCount2 == -1) {
        comboCount2 = 40;
      }

      if (comboCount2 > 0) {
        comboCount2--;
        drawWordsWrapped(0, hudSprites[2], getText(STR_COMBO_GOOD), 240 >> 1, 75, 3);
      } else {
        drawWordsWrapped(0, hudSprites[2], getText(STR_COMBO_MISS), 240 >> 1,
            75 - (hudSprites[2].getLineHeight() << 1) + 30, 3);
      }
    } else {
      comboCount2 = -1;
    }
  }

  private void paintBeatIndicator() {
    int beatCount = consecutiveHits / 8;
    // For example, 19 hits give beatCount 2 and phaseLeft 5, so slots 5-7 use the next frame.
    // Before 8 hits, one more slot appears per hit.
    int phaseLeft = 8 - (consecutiveHits - beatCount * 8);

    drawY = 153;
    int baseFrame = beatCount > 0 ? beatCount - 1 : beatCount;

    for (int slot = 0; slot < 3; slot++) {
      drawY -= hudSprites[7].getHeight(slot) >> 1;
    }

    for (int slot = 0; slot < 8; slot++) {
      int frame;
      if (slot >= phaseLeft && baseFrame + 1 < hudSprites[7].frameCount && consecutiveHits > 8) {
        frame = baseFrame + 1;
      } else {
        frame = baseFrame;
      }

      // The frame is clamped to the last one for long streaks.
      if (frame >= hudSprites[7].frameCount) {
        frame = hudSprites[7].frameCount - 1;
      }

      if ((slot & 1) == 0) {
        if (consecutiveHits >= 8 || slot >= phaseLeft) {
          hudSprites[7].setFrame(frame);
          hudSprites[7].draw((slot + 8) >> 1, 240, 300, 0);
        }
      } else if (consecutiveHits >= 8 || slot >= phaseLeft) {
        hudSprites[7].setFrame(frame);
        hudSprites[7].draw((slot + 8) >> 1, 0, 300, 1);
      }
    }
  }
}
