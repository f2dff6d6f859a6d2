import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

  public static int selectedIndex = 0;

  /**
   * Triples of low, high and value: 0..4 maps to 294, 5..9 to 295, through 40..44 to 302.
   */
  public static final int[] menuRanges = { 0, 4, 294, 5, 9, 295, 10, 14, 296, 15, 19, 297, 20, 24, 298, 25, 29, 299, 30, 34, 300, 35, 39, 301, 40, 44, 302 };

  /**
   * Indexed by chartIndex, so chartIndex must stay in 0..7; the entry divides bonusTimer3 for the
   * progress percentage.
   */
  public static final int[] delayTable = { 195000, 307000, 186000, 238000,
      252000, 251000, 216000, 273000, };

  public static final boolean[] Key;

  public static int cameraY2;

  public static Image[] images;

  public static Graphics[] graphicsBuffers;

  public static boolean[] bufferReady;

  public static SpriteAnimator[][] frameSets;

  public static long keyState;

  public static long frameDelta;

  public static boolean chartMode;

  public int saveSlot = 0;

  private static boolean isMuted;

  public long lastTime;

  public int animTick;

  public static int displayMode;

  public SpriteSheet bonusPanel;

  public static int bonusTimer;

  public static int bonusTimer2;

  public static int delay;

  public static int blinkPhase;

  public static final int[] pageStarts;

  /**
   * Page boundaries: entry bonusCount is a page start, bonusCount + 1 its end, -1 until measured.
   */
  public static int[] itemHistory;

  public static int bonusCount;

  public static int pendingBonus;

  public static int bonusStage;

  public static SpriteSheet[] hudSprites;

  public int labelIndex;

  public int[] frameX;

  public int[] frameY;

  public int[] frameW;

  public int[] frameH;

  public int[] cellIndex;

  public int hitBox;

  public static int currentBank;

  public int cellX;

  public int cellY;

  public int flashTicks;

  public int coinCount;

  public int cellWidth;

  public long bonusTimer3;

  public int cellValue;

  public int gridX;

  public int gridY;

  public int frameIndex;

  public static int bonusPoints;

  public int rideCount;

  public int bestScore;

  public int coinsCollected;

  public static int maxScore;

  public static int chainCount;

  public int contactDamage;

  public int chartIndex;

  public int dashCharge;

  public static boolean bonusUnlocked;

  public static int accumulatedScore;

  public static int creditIndex;

  public static boolean attractMode;

  private void layoutLines(boolean draw) {
    // cameraY2 is the scroll row here; text entries below 238 are wrapped and fitted line by line,
    // later ones are paged by a fixed line count.
    if (cameraY2 + 117 < 238) {
      int y = bonusPanel.getFrameHeight(0);
      int spare = 0;
      int endIndex = 0;
      int row = cameraY2;
      short[] widths;
      // lay out text lines until the visible area between the panel bars is full
      for (; y < bonusPanel.getFrameHeight(0) + (300 - bonusPanel.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - bonusPanel.getFrameHeight(0) + 0)
          && row + 117 < 238; y += (hudSprites[0].getHeight() + hudSprites[0].spacing)
              * widths[0], row++) {
        String text = resolveTemplate(row + 117);
        // widths[0] is taken as the number of wrapped lines, so y advances by that many line
        // heights.
        widths = hudSprites[0].wrapText(
            text, 230, hudSprites[0].getHeight() + hudSprites[0].spacing << 1);
        if (y + widths[0] * (hudSprites[0].getHeight() + hudSprites[0].spacing) >= bonusPanel.getFrameHeight(0)
            + (300 - bonusPanel.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - bonusPanel.getFrameHeight(0) + 0)) {
          endIndex = row;
          break;
        }
        // Rows at or past the recorded page end are measured but not drawn.
        if (draw && row < itemHistory[bonusCount + 1]) {
          hudSprites[0].drawWrappedText(
              text, widths, 120, y, 0, 3, 17);
        }
      }
      // -1 marks a page end not yet measured. It becomes the row after the last line of length 1
      // or less at or before the stop row, so pages break at short lines; if that leaves the page
      // empty or backs up more than two rows, the stop row is used instead.
      if (itemHistory[bonusCount + 1] == -1) {
        String text;
        for (text = getText(
            row + 117); text
                .length() > 1; text = getText(row + 117)) {
          row--;
        }
        if (text.length() <= 1) {
          row++;
        }
        itemHistory[bonusCount + 1] = row;
        if (itemHistory[bonusCount] == itemHistory[bonusCount + 1]
            || endIndex - row > 2) {
          itemHistory[bonusCount + 1] = endIndex;
        }
      }
    } else {
      if (draw) {
        drawTextBlock(
            (cameraY2 + 117 - 238) / ((300 - bonusPanel.getFrameHeight(1) - hudSprites[3].getFrameHeight(15)
                - bonusPanel.getFrameHeight(0) + 0) / (hudSprites[0].getHeight() + hudSprites[0].spacing)));
      }
      if (itemHistory[bonusCount + 1] == -1) {
        itemHistory[bonusCount + 1] = itemHistory[bonusCount]
            + (300 - bonusPanel.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - bonusPanel.getFrameHeight(0) + 0)
                / (hudSprites[0].getHeight() + hudSprites[0].spacing);
      }
    }
    drawArrows();
  }

  private void drawArrows() {
    if (cameraY2 != 0) {
      hudSprites[3].drawFrame(
          13 + blinkPhase, 120, bonusPanel.getFrameHeight(0) - hudSprites[3].getFrameHeight(13), 0);
    }
    // The down arrow shows until the scroll row reaches the last page start; arrow frames are 13
    // and 15 plus blinkPhase.
    if (cameraY2 < 121 + (pageStarts.length - 2)
        * ((300 - bonusPanel.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - bonusPanel.getFrameHeight(0) + 0)
            / (hudSprites[0].getHeight() + hudSprites[0].spacing))) {
      hudSprites[3].drawFrame(
          15 + blinkPhase, 120, 300 - bonusPanel.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) + 10, 0);
    }
  }

  private void resetCursor() {
    chainCount = 0;
    beginItem(-1);
  }

  private static void moveCursorRow() {
    // chainCount + 103 stays within 103..115; stepping past 115 wraps to 0 and below 0 wraps to
    // 12.
    if (isKeyHeld((1 << 13) | (1 << 6)) || isKeyHeld(1 << 6)) {
      chainCount++;
      // entry 109 is skipped
      if (chainCount + 103 == 109) {
        chainCount++;
      }
      if (chainCount + 103 > 115) {
        chainCount = 0;
        return;
      }
    } else if (isKeyHeld((1 << 12) | (1 << 4)) || isKeyHeld(1 << 4)) {
      chainCount--;
      if (chainCount + 103 == 109) {
        chainCount--;
      }
      if (chainCount < 0) {
        chainCount = 12;
        return;
      }
    }
  }

  private void stepScreen() {
    stepScreenState();
  }

  private void handleSelect() {
    // Rows: 0 toggles attractMode, 1 isMuted, 2 currentBank, 3 cycles saveSlot, 4 enters screen 2
    // when allowed.
    if (cameraY2 == 4) {
      if (bonusUnlocked && displayMode != 2 && displayMode != 1) {
        enterScreen(2);
        return;
      }
    } else if (cameraY2 == 2) {
      // Precedence makes this (currentBank + 1) & 1, flipping between 0 and 1.
      currentBank = currentBank + 1 & 1;
      return;
    } else if (cameraY2 == 3) {
      saveSlot++;
      if (saveSlot >= 7) {
        saveSlot = 0;
      }
      // The shift binds after the addition, so slot 2 requests chunks 4 and 5, mask 0x30.
      loadResourceChunks(
          "/str", (long) ((1 << 0 + 2 * saveSlot) | (1 << 1 + 2 * saveSlot)));
      setFrameData(0, loadBytes(
          0 + 2 * saveSlot), loadBytes(
              1 + 2 * saveSlot));
      unloadResources();
      return;
    } else if (cameraY2 == 0) {
      attractMode = !attractMode;
      if (attractMode) {
        delay = 1500;
        return;
      } else {
        stopPlayback();
        return;
      }
    } else if (cameraY2 == 1) {
      isMuted = !isMuted;
      if (isMuted) {
        vibrate2(100);
        return;
      }
    }
  }

  private static void moveMenuSelection() {
    // cameraY2 is reused as the menu row 0..4; row 4 exists only when bonusUnlocked, and both
    // directions wrap around it.
    if (isKeyHeld((1 << 11) | (1 << 8))) {
      cameraY2++;
      if (!bonusUnlocked && cameraY2 == 4) {
        cameraY2++;
      }
      if (cameraY2 >= 5) {
        cameraY2 = 0;
        return;
      }
    } else if (isKeyHeld((1 << 10) | (1 << 2))) {
      cameraY2--;
      if (!bonusUnlocked && cameraY2 == 4) {
        cameraY2--;
      }
      if (cameraY2 < 0) {
        if (bonusUnlocked) {
          cameraY2 = 4;
          return;
        } else {
          cameraY2 = 3;
          return;
        }
      }
    }
  }

  private void drawMenu() {
    // Centres four rows of height font height + 2 * spacing - 2 in 150 pixels; the subtraction
    // happens before the shift.
    int offset = 150 - 4 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) >> 1;
    String text1;
    if (attractMode) {
      text1 = new StringBuffer().append(getText(417)).append(" ")
          .append(getText(420)).toString();
    } else {
      text1 = new StringBuffer().append(getText(417)).append(" ")
          .append(getText(421)).toString();
    }
    // The selected row is drawn with style 1 and also passed to drawLabel.
    if (cameraY2 == 0) {
      drawText(1, hudSprites[1], text1, 120,
          0 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0)
              + offset,
          17);
      drawLabel(text1, 0 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0)
          + offset);
    } else {
      drawText(0, hudSprites[1], text1, 120,
          0 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0)
              + offset,
          17);
    }
    String text2;
    if (isMuted) {
      text2 = new StringBuffer().append(getText(418)).append(" ")
          .append(getText(420)).toString();
    } else {
      text2 = new StringBuffer().append(getText(418)).append(" ")
          .append(getText(421)).toString();
    }
    if (cameraY2 == 1) {
      drawText(1, hudSprites[1], text2, 120,
          1 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0)
              + offset,
          17);
      drawLabel(text2, 1 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0)
          + offset);
    } else {
      drawText(0, hudSprites[1], text2, 120,
          1 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0)
              + offset,
          17);
    }
    String text3 = new StringBuffer().append(getText(416)).append(" ")
        .append(currentBank + 1).toString();
    if (cameraY2 == 2) {
      drawText(1, hudSprites[1], text3, 120,
          2 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0) + offset,
          17);
      drawLabel(text3, 2 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0)
          + offset);
    } else {
      drawText(0, hudSprites[1], text3, 120,
          2 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0) + offset,
          17);
    }
    String text4 = getText(9 + saveSlot);
    if (cameraY2 == 3) {
      drawText(1, hudSprites[1], text4, 120,
          3 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0) + offset,
          17);
      drawLabel(text4, 3 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0)
          + offset);
    } else {
      drawText(0, hudSprites[1], text4, 120,
          3 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0) + offset,
          17);
    }
    String text5 = getText(419);
    if (cameraY2 == 4) {
      drawText(1, hudSprites[1], text5, 120,
          4 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0) + offset,
          17);
      drawLabel(text5, 4 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1)
          - 2) + bonusPanel.getFrameHeight(0) + offset);
      return;
    } else if (bonusUnlocked) {
      drawText(0, hudSprites[1], text5, 120,
          4 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2) + bonusPanel.getFrameHeight(0) + offset,
          17);
    }
  }

  private void drawLabel(String text, int y) {
    // Skipped in displayMode 1 or 2, the same modes in which handleSelect refuses row 4.
    if (displayMode != 2 && displayMode != 1) {
      loadSpriteData(text,
          hudSprites[1]);
    }
  }

  private void updateMenu2() {
    updateStage();
    if (isKeyHeld((1 << 13) | (1 << 6))
        || isKeyHeld((1 << 12) | (1 << 4))) {
      // Same precedence as currentBank: the row flips between 0 and 1.
      cameraY2 = cameraY2 + 1 & 1;
    }
  }

  private void updateStage() {
    switch (bonusStage) {
      case 0:
        // Stage 0 waits until 1200 units of frameDelta have built up before the bonus starts
        // counting.
        bonusTimer += (int) frameDelta;
        if (bonusTimer >= 1200) {
          bonusStage = 1;
        }
        break;
      case 1:
        if (pendingBonus > 0) {
          bonusTimer = 0;
          // move one chunk of the pending bonus, sized by its highest decimal digit
          for (int step = 1000000; step > 0; step /= 10) {
            // Each call moves a quarter of the highest power of ten not above pendingBonus, or a
            // single point once it is below 10: 5000 moves 250 and leaves 4750, 10 moves 2. The
            // chunk never exceeds pendingBonus, so it cannot go negative, and reaching 0 moves to
            // stage 2.
            if (pendingBonus / step >= 1) {
              if (step != 1) {
                step >>= 2;
              }
              accumulatedScore += step;
              pendingBonus -= step;
              if (pendingBonus == 0) {
                pendingBonus = 0;
                bonusStage = 2;
              }
              return;
            }
          }
        }
        break;
      default:
        return;
    }
  }

  private void drawStats() {
    int spare = 0;
    if (chartMode) {
      if (selectedIndex == 0) {
        drawText(0, hudSprites[1],
            getText(275), 120, bonusPanel.getFrameHeight(0), 17);
      } else {
        // levelData holds six values per entry: offset 0 feeds this text and loadBoard, 3 the
        // second line, 2 the percentage divisor.
        drawText(0, hudSprites[1],
            getText(levelData[selectedIndex * 6 + 0] + 276),
            120, bonusPanel.getFrameHeight(0), 17);
      }
    } else {
      drawText(0, hudSprites[1],
          getText(276 + chartIndex), 120, bonusPanel.getFrameHeight(0), 17);
    }
    int row1 = 0 + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2);
    if (chartMode) {
      drawText(0, hudSprites[1],
          getText(303 + levelData[selectedIndex * 6 + 3]),
          120, row1 + bonusPanel.getFrameHeight(0), 17);
    } else {
      drawText(0, hudSprites[1],
          getText(303 + dashCharge), 120, row1 + bonusPanel.getFrameHeight(0), 17);
    }
    int row2 = row1 + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2);
    drawText(0, hudSprites[1], getText(310), 7, bonusPanel.getFrameHeight(0) + row2, 0);
    // -1 is shown as 100% and unlocks the extra totals; otherwise bonusTimer3 is divided by the
    // stage length in long arithmetic, so 97500 against delayTable[0]'s 195000 shows 50%.
    if (bonusTimer3 == -1L) {
      drawText(1, hudSprites[1], "100%", 233, bonusPanel.getFrameHeight(0) + row2, 24);
    } else if (chartMode) {
      drawText(1, hudSprites[1],
          new StringBuffer().append("").append(
              bonusTimer3 * 100L / levelData[selectedIndex * 6 + 2])
              .append("%").toString(),
          233, bonusPanel.getFrameHeight(0) + row2, 24);
    } else {
      drawText(1, hudSprites[1],
          new StringBuffer().append("").append(bonusTimer3 * 100L / delayTable[chartIndex]).append("%").toString(),
          233, bonusPanel.getFrameHeight(0) + row2, 24);
    }
    int row3 = row2 + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2);
    if (bonusTimer3 == -1L) {
      drawText(0, hudSprites[1],
          getText(311), 7, bonusPanel.getFrameHeight(0) + row3, 0);
      drawText(1, hudSprites[1],
          new StringBuffer().append("").append(bonusPoints).append("/")
              .append(maxScore).toString(),
          233, bonusPanel.getFrameHeight(0) + row3, 24);
    }
    int row4 = row3 + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2);
    if (bonusTimer3 == -1L) {
      drawText(0, hudSprites[1],
          getText(312), 7, bonusPanel.getFrameHeight(0) + row4, 0);
      drawText(1, hudSprites[1],
          new StringBuffer().append("").append(rideCount).append("/")
              .append(bonusPoints).toString(),
          233, bonusPanel.getFrameHeight(0) + row4, 24);
    }
    int row5 = row4 + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2);
    drawText(0, hudSprites[1], getText(313), 7, bonusPanel.getFrameHeight(0) + row5, 0);
    // maxScore must be non-zero here; the division truncates, so 2 of 3 shows 66%.
    drawText(1, hudSprites[1],
        new StringBuffer().append("").append(rideCount * 100 / maxScore)
            .append("%").toString(),
        233, bonusPanel.getFrameHeight(0) + row5, 24);
    int row6 = row5 + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2);
    // Later rows appear by bonusStage: rows 6 and 7 from stage 1, the choice or result line from
    // stage 2.
    if (bonusStage < 1) {
      return;
    }
    if (bonusTimer3 == -1L) {
      drawText(0, hudSprites[1], getText(314),
          7, bonusPanel.getFrameHeight(0) + row6, 0);
      drawText(1, hudSprites[1],
          formatNumber(labelIndex),
          233, bonusPanel.getFrameHeight(0) + row6, 24);
    }
    int row7 = row6 + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2);
    if (bonusTimer3 == -1L) {
      drawText(0, hudSprites[1], getText(400),
          7, bonusPanel.getFrameHeight(0) + row7, 0);
      drawText(1, hudSprites[1],
          formatNumber(accumulatedScore),
          233, bonusPanel.getFrameHeight(0) + row7, 24);
    }
    if (bonusStage < 2) {
      return;
    }
    if (bonusTimer3 != -1L) {
      row7 += 0;
      drawText(0, hudSprites[1], getText(316),
          120, bonusPanel.getFrameHeight(0) + row7, 17);
      int row8 = row7
          + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2 << 1);
      // cameraY2 picks between the choices at x 60 and 180, toggled by updateMenu2;
      // drawCursorArrows uses the same columns.
      if (cameraY2 == 0) {
        drawText(1, hudSprites[1], getText(307),
            60, bonusPanel.getFrameHeight(0) + row8, 3);
        drawText(0, hudSprites[1], getText(308),
            180, bonusPanel.getFrameHeight(0) + row8, 3);
        return;
      } else {
        drawText(0, hudSprites[1], getText(307),
            60, bonusPanel.getFrameHeight(0) + row8, 3);
        drawText(1, hudSprites[1], getText(308),
            180, bonusPanel.getFrameHeight(0) + row8, 3);
        return;
      }
    }
    if (pendingBonus == 0) {
      int row8 = row7
          + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2
              + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2 >> 1));
      drawText(0, hudSprites[1], getText(315),
          7, bonusPanel.getFrameHeight(0) + row8, 0);
      drawText(1, hudSprites[1],
          getText(317 + bonusTimer2),
          233, bonusPanel.getFrameHeight(0) + row8, 24);
    }
  }

  private void drawCursorArrows() {
    if (bonusTimer3 == -1L) {
      return;
    }
    int temp;
    // This works out to nine row heights plus the top bar plus 5, the line where drawStats draws
    // the two choices.
    int y = (temp = 4 * (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2)
        + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2)
        + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2 << 1) + bonusPanel.getFrameHeight(0) - 0 + 5)
        + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1) - 2
            + (hudSprites[1].getHeight() + (hudSprites[1].spacing << 1)
                - 2));
    int spare = 0;
    int x;
    if (cameraY2 == 0) {
      x = 60;
    } else {
      x = 180;
    }
    hudSprites[3].drawFrame(
        3 + blinkPhase, x - (hudSprites[3].getFrameWidth(3) << 1), y, 0);
    hudSprites[3].drawFrame(
        5 + blinkPhase, x + (hudSprites[3].getFrameWidth(5) << 1), y, 0);
  }

  private void loadBoard() {
    loadResource("/d4");
    int setIndex;
    int levelIndex;
    if (chartMode) {
      setIndex = selectedIndex + 11;
      levelIndex = levelData[selectedIndex * 6 + 0];
    } else {
      // Eight sets per contactDamage value: chartIndex 3 with contactDamage 1 reads set 67.
      setIndex = 56 + chartIndex + contactDamage * 8;
      levelIndex = chartIndex;
    }
    frameX = decodeIntArray(setIndex, true);
    // The decoded array holds frameY, frameW, frameH triples; a trailing partial triple is
    // ignored.
    hitBox = frameX.length / 3;
    frameY = new int[hitBox];
    frameW = new int[hitBox];
    frameH = new int[hitBox];
    for (int index = 0; index < hitBox; index++) {
      frameY[index] = frameX[index * 3];
      frameW[index] = frameX[index * 3 + 1];
      frameH[index] = frameX[index * 3 + 2];
    }
    frameX = null;
    cellIndex = decodeIntArray(levelIndex, true);
    unloadResources();
    int k = 0;
    int first;
    // Finds the first two markers, entries whose frameW is 4 or less; the data must hold at least
    // two of them.
    for (first = 0; frameW[first] > 4; first++) {

    }
    int second;
    for (second = first + 1; frameW[second] > 4; second++) {

    }
    // Entries before the second marker stay where they are; from here each kept entry is copied
    // down to index write.
    int write = second;
    // compact the entries: drop those covered by the previous one and trim overlaps
    for (; second < hitBox; second++) {
      if (frameW[second] <= 4) {
        // A marker lying wholly inside the previous marker's span is dropped and does not become
        // the new previous marker.
        if (frameY[first] <= frameY[second]
            && frameY[first] + frameH[first] >= frameY[second] + frameH[second]) {
          continue;
        }
        // write + first - second is the compacted slot of the previous marker, since every entry
        // between two markers is kept. With a gap of at most 300 the earlier marker is cut to 301
        // and this one is pushed past it: y 100 height 500 then y 250 height 400 give heights 301
        // and 248, this one starting at 402. A wider gap cuts the earlier marker to end where this
        // one starts.
        if (frameY[first] <= frameY[second] && frameY[second] < frameY[first] + frameH[first]) {
          int gap;
          if ((gap = frameY[second] - frameY[first]) <= 300) {
            frameH[write + first - second] = 301;
            frameY[second] += 302 - gap;
            frameH[second] -= 302 - gap;
          } else {
            frameH[write + first - second] = gap;
          }
        }
        first = second;
      }
      frameY[write] = frameY[second];
      frameW[write] = frameW[second];
      frameH[write] = frameH[second];
      write++;
    }
    // Only the first hitBox entries are valid from here; the arrays keep their old length.
    hitBox = write;
  }

  private void releaseBoard() {
    frameY = null;
    frameW = null;
    frameH = null;
    cellIndex = null;
  }
}
