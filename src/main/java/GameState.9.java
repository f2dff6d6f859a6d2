import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas holding the menu, save and resource-pack state. Most of it is static and shared.
 */
public final class GameState extends Canvas implements Runnable
{
	public static int currentLevel = 0;
	public static int currentChapter = 0;
	// per chapter: first level, last level, title text id
	public static final int[] menuOptions = { 0, 4, 294,
											5, 9, 295,
											10, 14, 296,
											15, 19, 297,
											20, 24, 298,
											25, 29, 299,
											30, 34, 300,
											35, 39, 301,
											40, 44, 302,
	};
	public static int frameCount;
	public static int menuCursor;
	public static Graphics buffer;
	public static Image[] images;
	public static Graphics[] graphics;
	public static SpriteAnimator[][] sprites;
	public static boolean drawingOffscreen;
	public static boolean bufferReady;
	public static long lastTime;
	public int optionLevel = 0;
	private static boolean optionEnabled;
	public long startTime;
	public int timer;
	public int delay;
	public Sprite[] portraits;
	public Sprite frame;
	public static int scrollTop;
	public static int selectTimer;
	public static int arrowFrame;
	public static int stage;
	public static int portraitIndex;
	public static Sprite[] uiSprites;
	public static int gameMode;
	public boolean allUnlocked;
	public int cheatCode;
	public int cheatModulus = 1;
	public static int[] levelProgress;
	public static int unlockedChapter;
	public static Sprite[] itemSprites;
	public static int itemFlags;
	private static RecordStore recordStore;
	public static boolean saveExists;
	public static int completionPercent;
	public static int totalScore;
	public static int optionIndex;
	public static boolean savedFlag;
	public static int bestLevelValue;
	public static Random random;
	public static String loadedPack;
	public static int chunkCount;
	public static byte[][] chunks;
	public static byte[][] tileData;
	public static short[][] zeroOffsets;
	private static int offsetX;
	private static int offsetY;
	public static int keyState;
	public int keyRepeat;
	public static int pointerX;
	public static int pointerY;
	public static int pointerStartX;
	public static int pointerStartY;
	public static int dragX;
	public static int dragY;

	private void appendCheatDigit(int digit) {
		// cheatModulus sets how many earlier digits survive. With 10000, code 12345 plus digit 6
		// becomes 23456. With the default 1, only the newest digit is kept.
		cheatCode %= cheatModulus;
		cheatCode = cheatCode * 10 + digit;
	}

	private void applyCheatCode() {
		// A code that matches nothing is kept, so further digits keep shifting it.
		switch (cheatCode) {
			case 77777:
				runCheat77777();
				cheatCode = 0;
				break;
			case 77997:
				runCheat77997();
				cheatCode = 0;
				return;
			case 79797:
				allUnlocked = true;
				// Marks every level but the last as cleared in the one-byte progress block.
				for (int i = 0; i < levelData.length / 6 - 1; i++) {
					levelProgress[i] = 1;
				}
				cheatCode = 0;
				return;
			case 99779:
				runCheat99779();
				cheatCode = 0;
				return;
			case 99999:
				runCheat99999();
				cheatCode = 0;
				return;
			default:
				break;
		}
	}

	private void readCheatKeys() {
		// A modulus of zero turns cheat input off and keeps the % in appendCheatDigit from
		// dividing by zero.
		if (cheatModulus == 0) {
			return;
		}
		if (isKeyPressed(1)) {
			appendCheatDigit(0);
		}
		if (isKeyPressed(2)) {
			appendCheatDigit(1);
		}
		// Paired key bits enter the same digit.
		if (isKeyPressed(4) || isKeyPressed(1024)) {
			appendCheatDigit(2);
		}
		if (isKeyPressed(8)) {
			appendCheatDigit(3);
		}
		if (isKeyPressed(16) || isKeyPressed(4096)) {
			appendCheatDigit(4);
		}
		if (isKeyPressed(32)) {
			appendCheatDigit(5);
		}
		if (isKeyPressed(64) || isKeyPressed(8192)) {
			appendCheatDigit(6);
		}
		if (isKeyPressed(128)) {
			appendCheatDigit(7);
		}
		if (isKeyPressed(256) || isKeyPressed(2048)) {
			appendCheatDigit(8);
		}
		if (isKeyPressed(512)) {
			appendCheatDigit(9);
		}
		// Only this key checks the collected digits.
		if (isKeyPressed(262144)) {
			applyCheatCode();
		}
	}

	// the divisor expression is the number of list rows that fit inside the frame
	private void updateListMenu() {
		if (isKeyPressed(2304)) {
			menuCursor++;
			// Eight entries. Wrapping down to the first one also resets the scroll.
			if (menuCursor >= 8) {
				menuCursor = 0;
				scrollTop = 0;
			}
			// Row height is font height plus twice spacing minus 2. The number of rows that fit is
			// 244 minus the frame bottom, the bottom arrow and the frame top, divided by row
			// height. With 5 rows, moving down to entry 7 gives scrollTop 3.
			if (menuCursor - scrollTop >= (244 + -frame.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - frame.getFrameHeight(0)) / (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2)) {
				scrollTop = menuCursor - (244 + -frame.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - frame.getFrameHeight(0)) / (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2)
						+ 1;
			}
			selectTimer = 0;
			// Help text ids follow the entry, 376 to 383.
			showHelpText(376 + menuCursor);
		} else if (isKeyPressed(1028)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = 7;
			}
			selectTimer = 0;
			showHelpText(376 + menuCursor);
		}
		// Runs after either move, so a wrap up to entry 7 also scrolls it into view.
		if (menuCursor - scrollTop >= (244 + -frame.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - frame.getFrameHeight(0)) / (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2) - 1) {
			scrollTop = menuCursor - (244 + -frame.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - frame.getFrameHeight(0)) / (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2) + 1;
		}
		if (menuCursor < scrollTop) {
			scrollTop = menuCursor;
		}
	}

	private void drawListMenu() {
		int row = scrollTop;
		// Draws at most one window of rows, starting at scrollTop. Labels are text 276 plus the
		// entry.
		for (int i = 0; row < 8
				&& i < (244 + -frame.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - frame.getFrameHeight(0)) / (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2); i++, row++) {
			if (row == menuCursor) {
				drawButton(1, uiSprites[1], getText(276 + row), uiSprites[3].getFrameWidth(5) << 1,
						i * (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2) + frame.getFrameHeight(0) + 0, 20);
			} else {
				drawButton(0, uiSprites[1], getText(276 + row), uiSprites[3].getFrameWidth(5) << 1,
						i * (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2) + frame.getFrameHeight(0) + 0, 20);
			}
		}
		drawScrollArrows();
	}

	private void drawListCursor() {
		getText(276 + menuCursor);
		// Arrow y is the middle of the cursor row, rounded up, then one pixel higher.
		int y = (menuCursor - scrollTop + 1) * (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2) - (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2 >> 1)
				+ frame.getFrameHeight(0) + 0 - 1;
		short arrowX = uiSprites[3].getFrameWidth(5);
		// When the cursor is one row past the window, the arrow moves up one row.
		if (menuCursor - scrollTop == (244 + -frame.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - frame.getFrameHeight(0)) / (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2)) {
			y = (menuCursor - scrollTop) * (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2) - (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2 >> 1)
					+ frame.getFrameHeight(0) + 0 - 1;
		}
		uiSprites[3].draw(3 + arrowFrame, arrowX, y, 0);
	}

	private void drawScrollArrows() {
		// Arrows are drawn only when the eight entries do not all fit.
		if (8 > (244 + -frame.getFrameHeight(1) - uiSprites[3].getFrameHeight(15) - frame.getFrameHeight(0)) / (uiSprites[1].getHeight() + (uiSprites[1].spacing << 1) - 2)) {
			uiSprites[3].draw(13 + arrowFrame, 120, frame.getFrameHeight(0) + 0 - uiSprites[3].getFrameHeight(13) + 0, 0);
			uiSprites[3].draw(15 + arrowFrame, 120, 244 + -frame.getFrameHeight(1) + 0 - uiSprites[3].getFrameHeight(15) - 5, 0);
		}
	}

	private static void resetProgress() {
		// Layout is n one-byte flags (non-zero means cleared), then n ints, then 24 ints, with n =
		// levelData.length / 6. This matches the save record.
		levelProgress = new int[(levelData.length / 6 << 1) + 24];
		for (int i = 0; i < levelProgress.length; i++) {
			levelProgress[i] = 0;
		}
		unlockedChapter = 0;
	}

	private static boolean isChapterComplete() {
		if (unlockedChapter >= menuOptions.length / 3 - 1) {
			return false;
		}
		int completed = 0;
		for (int level = menuOptions[unlockedChapter * 3 + 0]; level <= menuOptions[unlockedChapter * 3 + 1]; level++) {
			if (levelProgress[level] > 0) {
				completed++;
			}
		}
		// Complete only when every level in the chapter's inclusive range has progress above zero.
		if (completed == menuOptions[unlockedChapter * 3 + 1] - menuOptions[unlockedChapter * 3 + 0] + 1) {
			return true;
		}
		return false;
	}

	private static void releaseItemSprites() {
		for (int i = 0; i < 23; i++) {
			itemSprites[i] = null;
		}
		itemSprites = null;
	}

	private void updateItemMenu() {
		if (isKeyPressed(8256)) {
			menuCursor++;
			// 23 items, one bit each in itemFlags. The cursor wraps at both ends.
			if (menuCursor >= 23) {
				menuCursor = 0;
			}
		}
		if (isKeyPressed(4112)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = 22;
			}
		}
	}

	private void drawItemMenu() {
		int textId;
		// Unlocked items show title 328+k and description 351+k. Locked ones show 375 and 374.
		if ((itemFlags & 1 << menuCursor) != 0) {
			textId = 351 + menuCursor;
			drawText(0, getText(328 + menuCursor), 120, frame.getFrameHeight(0), 17);
		} else {
			textId = 374;
			drawText(0, getText(375), 120, frame.getFrameHeight(0), 17);
		}
		itemSprites[menuCursor].draw(0, 120, 150, 0);
		drawWrappedText(0, getText(textId), 120, 300 - frame.getFrameHeight(0) - 0, 160, (uiSprites[0].getHeight() + uiSprites[0].spacing) * 10, 0, 17);
		drawText(0, new StringBuffer().append("").append(menuCursor + 1).append("/").append(23).toString(), 120,
				300 - (uiSprites[0].getHeight() + uiSprites[0].spacing) - frame.getFrameHeight(1), 17);
	}

	private static void drawSideArrows() {
		uiSprites[3].draw(5 + arrowFrame, 60, 150, 0);
		uiSprites[3].draw(3 + arrowFrame, 180, 150, 0);
	}

	private void drawChallenger() {
		drawText(0, getText(323), 120, frame.getFrameHeight(0), 17);
		// Field 4 of a level row is the item index. The y sum cancels to frame top + 43, whatever
		// the sprite heights.
		itemSprites[levelData[currentLevel * 6 + 4]]
				.draw(0, 50,
				frame.getFrameHeight(0) + (portraits[portraitIndex].getFrameHeight(0) >> 1) + (itemSprites[levelData[currentLevel * 6 + 4]].getFrameHeight(0) >> 1)
				- (-43 + ((portraits[portraitIndex].getFrameHeight(0) >> 1) + (itemSprites[levelData[currentLevel * 6 + 4]].getFrameHeight(0) >> 1))), 0);
		portraits[portraitIndex].draw(0, 160 + (portraits[portraitIndex].getFrameWidth(0) >> 2) + 0, frame.getFrameHeight(0) + (portraits[portraitIndex].getFrameHeight(0) >> 2) + 0, 0);
	}

	private static void closeRecordStore() {
		if (recordStore == null) {
			return;
		}
		try {
			// Close errors are dropped. The field is cleared anyway, so the next open starts
			// fresh.
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {}
		recordStore = null;
	}

	private static void openRecordStore(String name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(name, true);
	}

	private static byte[] readRecord(String name) {
		byte[] data = null;
		try {
			openRecordStore(name);
			// Only record 1 is used. An empty or failing store gives null.
			if (recordStore.getNumRecords() > 0) {
				data = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			data = null;
		}
		closeRecordStore();
		return data;
	}

	private static void writeRecord(String name, byte[] data) {
		try {
			openRecordStore(name);
			// The first record added to a new store gets id 1, so later saves overwrite it in
			// place.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreException e) {}
		closeRecordStore();
	}

	private void loadGame() {
		byte[] data;
		// The record must hold exactly 14 header bytes, one byte per level, four bytes per level
		// and 24 four-byte ints (96 bytes). With 45 levels that is 14+45+180+96 = 335 bytes. Any
		// other length resets the game.
		if ((data = readRecord("GLEGENDS")) != null && data.length == 14 + levelData.length / 6 + levelData.length / 6 * 4 + 96) {
			// any non-zero byte other than the option bytes means there is real progress
			for (int i = 0; i < data.length; i++) {
				// Byte 0 is never checked. A reset writes byte 1 as 1, so a zero there also counts
				// as progress, while non-zero bytes 1 and 4 do not.
				if (i != 0 && data[i] != 0) {
					if (i != 1 && i != 4) {
						saveExists = true;
						break;
					}
				} else if (i == 1) {
					saveExists = true;
					break;
				}
			}
			savedFlag = data[0] == 1;
			optionEnabled = data[1] == 1;
			optionLevel = data[4];
			optionIndex = data[2];
			currentLevel = data[3];
			totalScore = data[5] & 0xff;
			totalScore |= (data[6] & 0xff) << 8;
			totalScore |= (data[7] & 0xff) << 16;
			totalScore |= (data[8] & 0xff) << 24;
			itemFlags = data[9] & 0xff;
			itemFlags |= (data[10] & 0xff) << 8;
			itemFlags |= (data[11] & 0xff) << 16;
			itemFlags |= (data[12] & 0xff) << 24;
			gameMode = data[13];
			for (int i = 0; i < menuOptions.length / 3; i++) {
				if (currentLevel >= menuOptions[i * 3 + 0] && currentLevel <= menuOptions[i * 3 + 1]) {
					currentChapter = i;
					break;
				}
			}
			for (int i = 0; i < levelData.length / 6; i++) {
				levelProgress[i + levelData.length / 6] = data[14 + levelData.length / 6 + i * 4] & 0xff;
				levelProgress[i + levelData.length / 6] |= (data[14 + levelData.length / 6 + i * 4 + 1] & 0xff) << 8;
				levelProgress[i + levelData.length / 6] |= (data[14 + levelData.length / 6 + i * 4 + 2] & 0xff) << 16;
				levelProgress[i + levelData.length / 6] |= (data[14 + levelData.length / 6 + i * 4 + 3] & 0xff) << 24;
			}
			for (int i = 0; i < 24; i++) {
				levelProgress[i + (levelData.length / 6 << 1)] = data[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4] & 0xff;
				levelProgress[i + (levelData.length / 6 << 1)] |= (data[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 1] & 0xff) << 8;
				levelProgress[i + (levelData.length / 6 << 1)] |= (data[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 2] & 0xff) << 16;
				levelProgress[i + (levelData.length / 6 << 1)] |= (data[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 3] & 0xff) << 24;
			}
			for (int i = 0; i < levelData.length / 6; i++) {
				levelProgress[i] = data[i + 14];
				if (levelProgress[i] > 0) {
					// unlockedChapter ends as the chapter of the highest cleared level.
					for (int chapter = 0; chapter < menuOptions.length / 3; chapter++) {
						if (i >= menuOptions[chapter * 3 + 0] && i <= menuOptions[chapter * 3 + 1]) {
							unlockedChapter = chapter;
							break;
						}
					}
				}
			}
			// The last chapter never counts as complete, so the increment keeps unlockedChapter a
			// valid chapter index.
			if (isChapterComplete()) {
				unlockedChapter++;
			}
			// bestLevelValue becomes the largest field 3 among all levels up to the end of the
			// unlocked chapter, minus one.
			for (int i = 0; i <= menuOptions[unlockedChapter * 3 + 1]; i++) {
				if (bestLevelValue < levelData[i * 6 + 3]) {
					bestLevelValue = levelData[i * 6 + 3];
				}
			}
			bestLevelValue--;
			updateCompletion();
			return;
		}
		resetGame();
	}

	private void saveGame() {
		byte[] data;
		(data = new byte[14 + levelData.length / 6 + levelData.length / 6 * 4 + 96])[0] = (byte) (savedFlag ? 1 : 0);
		data[1] = (byte) (optionEnabled ? 1 : 0);
		data[2] = (byte) optionIndex;
		// first level of the unlocked chapter that is not cleared yet
		for (int i = menuOptions[unlockedChapter * 3 + 0]; i <= menuOptions[unlockedChapter * 3 + 1]; i++) {
			if (levelProgress[i] == 0) {
				// If every level is cleared, byte 3 stays 0, and loadGame then starts from level
				// 0.
				data[3] = (byte) i;
				break;
			}
		}
		data[4] = (byte) optionLevel;
		// Ints are stored little-endian, low byte first, matching loadGame.
		data[5] = (byte) (totalScore & 0xff);
		data[6] = (byte) ((totalScore & 0xff00) >> 8);
		data[7] = (byte) ((totalScore & 0xff0000) >> 16);
		data[8] = (byte) ((totalScore & ~0xffffff) >> 24);
		data[9] = (byte) (itemFlags & 0xff);
		data[10] = (byte) ((itemFlags & 0xff00) >> 8);
		data[11] = (byte) ((itemFlags & 0xff0000) >> 16);
		data[12] = (byte) ((itemFlags & ~0xffffff) >> 24);
		data[13] = (byte) gameMode;
		for (int i = 0; i < levelData.length / 6; i++) {
			// Only the low 8 bits of each first-block entry are kept.
			data[i + 14] = (byte) levelProgress[i];
		}
		for (int i = 0; i < levelData.length / 6; i++) {
			data[14 + levelData.length / 6 + i * 4] = (byte) (levelProgress[i + levelData.length / 6] & 0xff);
			data[14 + levelData.length / 6 + i * 4 + 1] = (byte) ((levelProgress[i + levelData.length / 6] & 0xff00) >> 8);
			data[14 + levelData.length / 6 + i * 4 + 2] = (byte) ((levelProgress[i + levelData.length / 6] & 0xff0000) >> 16);
			data[14 + levelData.length / 6 + i * 4 + 3] = (byte) ((levelProgress[i + levelData.length / 6] & ~0xffffff) >> 24);
		}
		for (int i = 0; i < 24; i++) {
			data[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4] = (byte) (levelProgress[i + (levelData.length / 6 << 1)] & 0xff);
			data[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 1] = (byte) ((levelProgress[i + (levelData.length / 6 << 1)] & 0xff00)
					>> 8);
			data[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 2] = (byte) ((levelProgress[i + (levelData.length / 6 << 1)] & 0xff0000)
					>> 16);
			data[14 + levelData.length / 6 + levelData.length / 6 * 4 + i * 4 + 3] = (byte) ((levelProgress[i + (levelData.length / 6 << 1)] & ~0xffffff)
					>> 24);
		}
		writeRecord("GLEGENDS", data);
		saveExists = true;
		updateCompletion();
	}

	private static void updateCompletion() {
		int cleared = levelData.length / 6;
		for (int i = 0; i < levelData.length / 6; i++) {
			if (levelProgress[i] == 0) {
				cleared--;
			}
		}
		// Integer percent rounded down: 10 of 45 cleared gives 22.
		completionPercent = cleared * 100 / (levelData.length / 6);
	}

	private void resetGame() {
		if (levelProgress != null) {
			for (int i = 0; i < levelProgress.length; i++) {
				levelProgress[i] = 0;
			}
		}
		unlockedChapter = 0;
		bestLevelValue = 0;
		currentLevel = 0;
		currentChapter = 0;
		stage = 0;
		totalScore = 0;
		portraitIndex = -1;
		gameMode = 0;
		optionIndex = 0;
		optionEnabled = true;
		itemFlags = 0;
		// itemFlags was just cleared, so every level with an item (field 4 not -1) gets palette 1.
		if (itemSprites != null) {
			for (int i = 0; i < levelData.length / 6; i++) {
				if (levelData[i * 6 + 4] != -1) {
					if ((itemFlags & 1 << levelData[i * 6 + 4]) != 0) {
						itemSprites[levelData[i * 6 + 4]].setPalette(0);
					} else {
						itemSprites[levelData[i * 6 + 4]].setPalette(1);
					}
				}
			}
		}
		// saveGame sets saveExists, so the flag is cleared after writing the blank record.
		saveGame();
		saveExists = false;
	}

	private void drawChapterTitle() {
		drawTextBox(0, getText(menuOptions[currentChapter * 3 + 2]), 120, 100, 240, 18, 0, 17);
	}

	// 24.8 fixed point
	private static int toFixed(int value) {
		return value << 8;
	}

	private static int fromFixed(int value) {
		// Rounds to nearest: 384 (1.5) gives 2, 383 gives 1.
		return value + 128 >> 8;
	}

	private static int randomRange(int min, int max) {
		if (max != min) {
			int nextInt;
			if ((nextInt = random.nextInt()) < 0) {
				nextInt *= -1;
			}
			// For max > min the result lies in min to max-1. Equal bounds return max.
			return min + nextInt % (max - min);
		}
		return max;
	}

	public static void loadPack(String name) {
		loadPack(name, -1L);
	}

	// reads the chunks of a resource pack whose bits are set in mask
	private static void loadPack(String name, long mask) {
		// Returns early when the loaded name contains name, even as a part of it.
		if (loadedPack != null && loadedPack.indexOf(name) != -1) {
			return;
		}
		unloadPack();
		// Set before reading, so a failed read still counts this pack as loaded.
		loadedPack = name;
		try {
			InputStream resourceAsStream;
			// Pack header is the chunk count as 2 bytes, then count offsets of 4 bytes each, all
			// little-endian.
			chunkCount = (resourceAsStream = "a".getClass().getResourceAsStream(name)).read() & 0xff;
			chunkCount += (resourceAsStream.read() & 0xff) << 8;
			int[] offsets = new int[chunkCount];
			for (int i = 0; i < chunkCount; i++) {
				offsets[i] = resourceAsStream.read() & 0xff;
				offsets[i] += (resourceAsStream.read() & 0xff) << 8;
				offsets[i] += (resourceAsStream.read() & 0xff) << 16;
				offsets[i] += (resourceAsStream.read() & 0xff) << 24;
			}
			chunks = new byte[chunkCount][];
			// Chunk i spans offsets[i] to offsets[i+1]. The last offset only ends the data, so the
			// last slot stays null. Empty chunks also stay null and need no skip.
			for (int i = 0; i < chunkCount - 1; i++) {
				int size;
				if ((size = offsets[i + 1] - offsets[i]) > 0) {
					// Unselected chunks are skipped so the stream stays aligned with the next
					// chunk. The default mask -1 selects all.
					if ((mask & 1L << i) != 0L) {
						chunks[i] = new byte[size];
						resourceAsStream.read(chunks[i]);
					} else {
						resourceAsStream.skip(size);
					}
				}
			}
			resourceAsStream.close();
		} catch (Exception e) {}
		System.gc();
	}

	public static void unloadPack() {
		loadedPack = null;
		chunks = (byte[][]) null;
		chunkCount = 0;
		System.gc();
	}

	public static byte[] takeChunk(int index) {
		Object released = null;
		// Hands the chunk over and clears its slot, so a second take of the same index returns
		// null.
		byte[] data = chunks[index];
		chunks[index] = null;
		return data;
	}

	// values use 7 bits per byte, high bit set means more bytes follow
	private static int[] readPackedInts(int index, boolean delta) {
		int pos = 0;
		byte[] data;
		// The first two bytes hold the value count, low byte first.
		byte[] header = data = takeChunk(index);
		pos++;
		int low = header[0] & 0xff;
		pos++;
		int count;
		int[] values = new int[count = low | (data[1] & 0xff) << 8];
		for (int i = 0; i < count; i++) {
			int value;
			// Groups run most significant first: 0x81 0x05 gives 1*128 + 5 = 133.
			if (((value = data[pos++] & 0xff) & 0x80) != 0) {
				value &= 0x7f;
				int next;
				do {
					next = data[pos++] & 0xff;
					value = (value << 7) + (next & 0x7f);
				} while ((next & 0x80) != 0);
			}
			// With delta, every third value from index 3 on adds the value three places back.
			// Stored 10 at 0 and 4 at 3 give 14.
			if (delta && i > 0 && i % 3 == 0) {
				values[i] = value + values[i - 3];
			} else {
				values[i] = value;
			}
		}
		return values;
	}

	private static void setTileData(int index, byte[] data, byte[] offsets) {
		tileData[index] = data;
		if (offsets != null) {
			// A given table is a 2-byte count then 2-byte little-endian entries. Operands evaluate
			// left to right, so the low byte is read first.
			int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
			zeroOffsets[index] = new short[count];
			int pos = 2;
			for (int i = 0; i < count; i++) {
				zeroOffsets[index][i] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
			}
		} else {
			int count = 0;
			for (int i = 0; i < tileData[index].length; i++) {
				if (tileData[index][i] == 0) {
					count++;
				}
			}
			zeroOffsets[index] = new short[count];
			int pos = 0;
			for (int i = 0; i < tileData[index].length; i++) {
				if (tileData[index][i] == 0) {
					// Without a table, the positions of zero bytes are stored as index plus one.
					zeroOffsets[index][pos++] = (short) (i + 1);
				}
			}
		}
	}

	private static String getText(int id) {
		return getString(0, id);
	}
}
