import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Main game state and screen machine.
 */
public final class GameState extends Canvas implements Runnable {

	public static String[] mimeTypes = { "audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr" };
	public static final int[] cellSpans = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2 }, animFrameCounts = { 2, 2, 2, 2, 3, };
	public static int selectedIndex = 0;
	public static int currentGroup = 0;
	/**
	 * Triples per group: first item index, last item index and a third value. The 27 entries give
	 * 9 groups, and group g spans menuRanges[3g] to menuRanges[3g + 1].
	 */
	public static final int[] menuRanges = { 0, 4, 294, 5, 9, 295, 10, 14, 296, 15, 19, 297, 20, 24, 298, 25, 29, 299, 30, 34, 300, 35, 39, 301, 40, 44, 302, };
	public static final boolean[] enabledFlags;
	public static int levelIndex;
	public static int cameraY2;
	public static final int[][] levelData;
	public static Graphics screenGraphics;
	public static Image[] images;
	public static Graphics[] graphicsBuffers;
	public static int fadeEnabled;
	public static int fadeLevel;
	public static boolean debugDraw;
	public static boolean drawingOffscreen;
	public static int gameState2;
	public static boolean exitRequested;
	public static int frameCounter;
	public static long viewAnim;
	public static long frameDelta;
	public static int currentTrack;
	public static byte[][] dataBlocks;
	public static Chunk[] chunks;
	public static int returnState;
	private static boolean musicLoaded;
	public long lastTime;
	public int animTick;
	public String statusText;
	public static int displayMode;
	public static int textAnimType;
	public int subState;
	public SpriteSheet[] sprites;
	public SpriteSheet bonusPanel;
	public static int scrollOffset;
	public static int animTimer;
	public static int blinkPhase;
	public static SpriteSheet dialog;
	public static int damage;
	public static boolean hasSave;
	public static int activeSprite;
	public static SpriteSheet[] hudSprites;
	public static int gameState;
	public static int barHeight;
	public boolean allUnlocked;
	public static int[] cleared;
	public static int currentPage;
	public static byte[][] musicBanks;
	public static short[][] paletteBanks;
	public static int creditIndex;
	public static int drawLives;
	public static int activeSound;
	private static int blinkState;
	private static int initialGroup;
	public int highlightRow;
	public int hudY;
	public static int advanceBar;
	public int animateBar;
	public static int actionCode;
	// Each entry packs an x offset, a y offset and two speeds into its four bytes.
	public int[] sparkles;
	public int drawItemBar;
	public int drawTimeout;
	public static int[] layoutCoords;
	public int inputCount;
	public static boolean hasOption;
	public static int bonusFlag;
	public int clearSelection;
	public static boolean attractMode;
	public static boolean pendingReset;
	public static int cursorY;
	public static int disableKeyRepeat;
	public static int gridRows2;
	public static Player currentPlayer;
	public static int buttonCount;
	public static ByteArrayInputStream[] soundStreams;
	public static int colCount;
	public static int fadeTrack;

	private static String readText(int bank, int n) {
		int start, length;
		if (n == 0) {
			start = 0;
		} else {
			start = paletteBanks[bank][(n - 1)] & 0xFFFF;
		}
		// Each entry is the end offset of entry n, and each string is followed by one separator
		// byte, hence the -1. For offsets {5, 12}, entry 0 is bytes 0 to 3 and entry 1 starts at 5
		// with length 6. Masking with 0xFFFF reads the shorts unsigned, so offsets up to 65535
		// work.
		length = (paletteBanks[bank][n] & 0xFFFF) - start - 1;
		return new String(musicBanks[bank], start, length);
	}

	// Resets input flags.
	private static void resetKeys() {
		creditIndex = 0;
		drawLives = 0;
		activeSound = 0;
		blinkState = 0;
		initialGroup = 0;
	}

	// Records a key press for the next input update.
	public final void keyPressed(final int key) {
		blinkState |= keyToBit(key);
	}

	// Records a key release for the next input update.
	public final void keyReleased(final int key) {
		initialGroup |= keyToBit(key);
	}

	private static int keyToBit(final int key) {
		switch (key) {
		case Canvas.KEY_NUM0:
			return 1;
		case Canvas.KEY_NUM1:
			return 2;
		case Canvas.KEY_NUM2:
			return 4;
		case Canvas.KEY_NUM3:
			return 8;
		case Canvas.KEY_NUM4:
			return 16;
		case Canvas.KEY_NUM5:
			return 32;
		case Canvas.KEY_NUM6:
			return 64;
		case Canvas.KEY_NUM7:
			return 128;
		case Canvas.KEY_NUM8:
			return 256;
		case Canvas.KEY_NUM9:
			return 512;
		case Canvas.KEY_STAR:
			return 262144;
		case Canvas.KEY_POUND:
			return 524288;
		case -1:
			return 1024;
		case -2:
			return 4096;
		case -5:
			return 8192;
		case -6:
			return 2048;
		case -20:
			return 16384;
		case -22:
			return 32768;
		case -21:
			return 65536;
		case -8:
			return 131072;
		case -100:
			return 1048576;
		case -110:
			return 2097152;

		default:
			return 0;
		}
	}

	// Latches the keys pressed and released since the last update.
	private static void updateKeys() {
		int previous = creditIndex;
		creditIndex &= ~initialGroup;
		creditIndex |= blinkState;
		// A key pressed and released between two updates stays in initialGroup, so it counts as
		// held for this update and is cleared on the next one; a tap shorter than a frame is not
		// lost.
		initialGroup &= blinkState;
		blinkState = 0;
		// Newly pressed keys are those held now but not before; newly released keys are the
		// reverse.
		drawLives = creditIndex & ~previous;
		activeSound = previous & ~creditIndex;
	}

	// Returns true if one of the given keys went down in this update.
	private static boolean isKeyHeld(final int n) {
		return (drawLives & n) != 0;
	}

	// Returns true if one of the given keys was released in this update.
	private static boolean isKeyPressed(final int n) {
		return (activeSound & n) != 0;
	}

	// Returns true while one of the given keys is held.
	private static boolean isHeld(final int n) {
		return (creditIndex & n) != 0;
	}

	// Maps a score to a rating count used by the level menu.
	private static int starsFromScore(final int v) {
		// 0 gives no stars, but any other value below 30, including a negative one, gives one
		// star; 85 gives 4.
		if (v >= 90) {
			return 5; // full stars
		} else if (v >= 80) {
			return 4; // four star rating
		} else if (v >= 50) {
			return 3; // three star rating
		} else if (v >= 30) {
			return 2; // two stars rating
		} else if (v != 0) {
			return 1; // one star rating
		} else {
			return 0; // no star rating
		}
	}

	private void updateFrame3() {
		handleMenuInput();
	}

	private void updateLevelLock() {
		int unlocked = 0;
		for (int i = menuRanges[currentGroup * 3]; i <= menuRanges[currentGroup * 3 + 1]; i++) {
			if (cleared[i] > 0) {
				unlocked++;
			}
		}
		if (unlocked >= (menuRanges[currentPage * 3 + 1] - menuRanges[currentPage * 3])) {
			hudY = 1;
		} else {
			hudY = 0;
		}
	}

	private void drawLevelList3() {
		int row = 0;
		int count = 0;
		int itemHeight = hudSprites[1].getCellHeight() + (hudSprites[1].border << 1) - 2;
		int itemSpacing = itemHeight + hudSprites[3].getFrameSpacing(11);
		int y = bonusPanel.getFrameSpacing(row);
		// Shows at most four rows starting at scrollOffset. In state 5 only the selected row is
		// drawn.
		for (int v = menuRanges[currentGroup * 3 + row] + scrollOffset; (v <= menuRanges[currentGroup * 3 + 1]) && (count < 4); v++, count++) {
			if ((advanceBar != 5) || (v == selectedIndex)) {
				if ((hudY == 0) && (v == menuRanges[currentGroup * 3 + 1])) {
					continue;
				}

				// In state 5 the selection blinks, toggling every two frames on bit 1 of
				// frameCounter.
				boolean isSelected = (v == selectedIndex) && ((advanceBar != 5) || ((frameCounter & 2) != 0));
				boolean isAnimating = (advanceBar == 2) && (v == highlightRow);
				int stars = 0;

				if (isAnimating) {
					stars = starsFromScore(animateBar);
					if (blinkPhase != 0) {
						// Drops one star on alternate blink phases so the newest star flashes
						// while counting.
						stars--;
					}
				} else {
					stars = starsFromScore(cleared[v]);
				}

				String label;
				if (v == 0) {
					label = getText(275);
					drawText((isSelected ? 1 : 0), hudSprites[1], label, 120, y, 17);
					if (v == selectedIndex) {
						drawLabel(label, y);
					}
				} else {
					int index = textIds[6 * v + 0];
					label = getText(276 + index);
					drawText((isSelected ? 1 : 0), hudSprites[1], label, 120, y, 17);
					if (v == selectedIndex) {
						drawLabel(label, y);
					}
				}

				// Five star slots centred on x = 120. Slot star is filled when stars >= star + 3,
				// so 3 stars fill the three leftmost slots.
				for (int star = -2; star <= 2; star++) {
					if (stars >= star + 2 + 1) {
						hudSprites[3].paint(11, 120 + (star * hudSprites[3].getFrameWidth(11)), y + itemHeight + 2, 0);
					}
				}
			}
			y += itemSpacing;
		}

		if (advanceBar == 2) {
			updateStreaks();
		}
		drawMenuCursor();
	}

	private void drawPageArrows() {
		if ((advanceBar == 5) || (advanceBar == 3)) {
			return;
		}
		// No page arrows for level data with four entries.
		if (levelData[levelIndex].length == 4) {
			return;
		}
		if ((currentPage != 0) || (allUnlocked)) {
			if (currentGroup != 0) {
				hudSprites[3].paint(9 + blinkPhase, 0, 150, 0);
			}
			// The right arrow shows only when a further group can be reached.
			if ((!allUnlocked) && (currentGroup < currentPage) || (allUnlocked) && (currentGroup < menuRanges.length / 3 - 1)) {
				hudSprites[3].paint(7 + blinkPhase, 240, 150, 0);
			}
		}
	}

	private void handleMenuInput() {
		setScreenState(2);

		int advancing = (advanceBar == 5) ? 1 : 0;

		// Each mask joins two key bits from keyToBit: 8256 is 8192 + 64 (NUM6), 4112 is 4096 + 16
		// (NUM4), 2304 is 2048 + 256 (NUM8), 1028 is 1024 + 4 (NUM2).
		if (isKeyHeld(8256) && (advancing == 0)) {
			currentGroup++;
			// Without allUnlocked, groups past currentPage cannot be reached.
			if (!allUnlocked && currentGroup > currentPage || allUnlocked && currentGroup >= (menuRanges.length / 3)) {
				currentGroup--;
			} else {
				selectedIndex = menuRanges[currentGroup * 3];
				cameraY2 = 0;
				animTimer = 0;
				scrollOffset = 0;
			}
			updateLevelLock();
			return;
		}
		if (isKeyHeld(4112) && (advancing == 0)) {
			currentGroup--;
			if (currentGroup < 0) {
				currentGroup = 0;
			} else {
				animTimer = 0;
				cameraY2 = 0;
				selectedIndex = menuRanges[currentGroup * 3];
				scrollOffset = 0;
			}
			updateLevelLock();
			return;
		}
		if (isKeyHeld(2304) && (advancing == 0)) {
			cameraY2++;
			// Wraps to the first item after the last; when hudY is 0 the group's last item is
			// hidden, so the wrap happens one item earlier.
			if ((cameraY2 > (menuRanges[currentGroup * 3 + 1] - menuRanges[currentGroup * 3])) || (cameraY2 == menuRanges[currentGroup * 3 + 1] - menuRanges[currentGroup * 3] && hudY == 0)) {
				cameraY2 = 0;
				scrollOffset = 0;
			}
			selectedIndex = menuRanges[currentGroup * 3] + cameraY2;
			animTimer = 0;
			// Keeps the cursor inside the four visible rows. With cameraY2 5 and scrollOffset 1,
			// the gap is 4, so scrollOffset becomes 2 and rows 2 to 5 show.
			if (cameraY2 - scrollOffset >= 4) {
				scrollOffset = cameraY2 - 4 + 1;
			}
			beginItem(376 + selectedIndex);
		}
		if (isKeyHeld(1028) && (advancing == 0)) {
			cameraY2--;
			if (cameraY2 < 0) {
				// Wrapping upward lands on the last item, or on the one before it while the last
				// is hidden.
				cameraY2 = (menuRanges[currentGroup * 3 + 1] - menuRanges[currentGroup * 3]);
				if (hudY == 0) {
					cameraY2 = menuRanges[currentGroup * 3 + 1] - menuRanges[currentGroup * 3] - 1;
				}
				if (cameraY2 - scrollOffset >= 4) {
					scrollOffset = cameraY2 - 4 + 1;
				}
			}
			if (cameraY2 - scrollOffset < 0) {
				scrollOffset = cameraY2;
			}
			selectedIndex = menuRanges[currentGroup * 3] + cameraY2;
			animTimer = 0;
			beginItem(376 + selectedIndex);
		}
		switch (advanceBar) {
		case 1:
			if (hasSave) {
				hasSave = false;
				advanceBar = 3;
				enterScreen(1);
				return;
			}
			break;
		case 2:
			// Counts up by 2 per frame until it passes the row's score, so the stars fill in
			// gradually.
			animateBar = animateBar + 2;
			if (animateBar > cleared[highlightRow]) {
				if (isGroupComplete()) {
					hasSave = false;
					advanceBar = 3;
					enterScreen(1);
				} else {
					clearStreaks();
					advanceBar = 1;
				}
				return;
			}
			break;
		case 3:
			if (displayMode == 5) {
				advanceBar = 1;
				clearStreaks();
				currentPage++;
				currentGroup = currentPage;
				selectedIndex = menuRanges[currentGroup * 3];
				setMode(4);
				beginItem(401 + currentPage);
				animTimer = 0;
				saveProgress();
				return;
			}
			break;
		case 4:
			if (actionCode == 4) {
				animTimer = 1000;
				saveProgress();
				advanceBar = 1;
				return;
			}
			break;
		case 5:
			setScreenState(20);
			if (actionCode == 4) {
				currentTrack = currentTrack * -1;
				gameState2 = 5;
			}
			break;
		}
	}

	private void drawMenuCursor() {
		if (advanceBar == 5) {
			return;
		}
		hudSprites[3].paint(13 + blinkPhase, 120, bonusPanel.getFrameSpacing(0) - 2, 0);
		hudSprites[3].paint(15 + blinkPhase, 120, 240 + 4 - bonusPanel.getFrameSpacing(1) - 10, 0);
	}

	private void initSparkles() {
		if (sparkles == null) {
			sparkles = new int[4 * 10];
		}
		reseedSparkles();
		setSparkleLife();
	}

	private void setSparkleLife() {
		// Sets how many sparkle bursts play: 4 in state 4, 2 in state 2, none in state 1, else 8.
		if (gameState == 4) {
			drawTimeout = 4;
		} else if (gameState == 2) {
			drawTimeout = 2;
		} else if (gameState == 1) {
			drawTimeout = 0;
		} else {
			drawTimeout = 8;
		}
	}

	private void clearSparkleLife() {
		drawTimeout = 0;
	}

	private void reseedSparkles() {
		// drawTimeout is the number of bursts left; every reseed uses one, and a non-positive
		// count stops reseeding.
		drawTimeout--;
		if (drawTimeout <= 0) {
			return;
		}
		for (int v = 0; v < sparkles.length; v++) {
			sparkles[v] = (sparkles[v] & ~0xFF) | (((byte) randomRange(0, 6)) & 0xFF);
			sparkles[v] = (sparkles[v] & ~0xFF00) | ((((byte) randomRange(0, 6)) & 0xFF) << 8);
			sparkles[v] = (sparkles[v] & ~0xFF0000) | ((((byte) randomRange(1, 10)) & 0xFF) << 16);
			// The top byte holds the y speed; line 486 shifts it with >>, which stays positive
			// while the speed is below 128.
			sparkles[v] = (sparkles[v] & 0xFFFFFF) | ((((byte) randomRange(1, 10)) & 0xFF) << 24);
		}
		// Frames until the next burst.
		drawItemBar = 10;
	}

	private void dropSparkles() {
		sparkles = null;
	}

	private void fadeSparkles() {
		if (drawTimeout <= 0) {
			return;
		}
		if ((sparkles != null) && ((gameState2 == 6) || (gameState == 4) || (gameState == 2))) {
			for (int v = 0; v < sparkles.length; v++) {
				// Offsets are masked to 8 bits, so they wrap past 255 instead of spilling into the
				// speed bytes.
				sparkles[v] = (sparkles[v] & ~0xFF) | (((sparkles[v] & 0xFF) + ((sparkles[v] & 0xFF0000) >> 16)) & 0xFF);
				sparkles[v] = (sparkles[v] & ~0xFF00) | ((((sparkles[v] & 0xFF00) >> 8) + ((sparkles[v] & ~0xFFFFFF) >> 24)) & 0xFF) << 8;
			}
			drawSparkles();
			return;
		}
	}

	private void drawSparkles() {
		screenGraphics.setColor(0xFFFFFF);
		for (int v = 0; v < sparkles.length; v++) {
			// 40 sparkles, 10 per quadrant around (114, 144); the quadrant decides which offsets
			// are negated.
			if (v >= 30) {
				screenGraphics.fillRect(114 + (sparkles[v] & 0xFF), 144 + ((sparkles[v] & 0xFF00) >> 8), 2, 2);
			} else if (v >= 20) {
				screenGraphics.fillRect(114 - (sparkles[v] & 0xFF), 144 + ((sparkles[v] & 0xFF00) >> 8), 2, 2);
			} else if (v >= 10) {
				screenGraphics.fillRect(114 + (sparkles[v] & 0xFF), 144 - ((sparkles[v] & 0xFF00) >> 8), 2, 2);
			} else {
				screenGraphics.fillRect(114 - (sparkles[v] & 0xFF), 144 - ((sparkles[v] & 0xFF00) >> 8), 2, 2);
			}
		}
		drawItemBar--;
		if (drawItemBar <= 0) {
			reseedSparkles();
		}
	}

	private void initStreaks() {
		layoutCoords = new int[10];
		reseedStreaks();
	}

	private void reseedStreaks() {
		for (int v = 0; v < layoutCoords.length; v++) {
			layoutCoords[v] = (layoutCoords[v] & ~0xFF) | (((byte) randomRange(0, 120)) & 0xFF);
			// Values 128 to 150 turn negative in the byte cast; the 0xFF mask restores them.
			layoutCoords[v] = (layoutCoords[v] & ~0xFF00) | ((((byte) randomRange(0, 150)) & 0xFF) << 8);
			layoutCoords[v] = (layoutCoords[v] & ~0xFF0000) | ((((byte) randomRange(1, 5)) & 0xFF) << 16);
		}
		// Frames until the streaks are reseeded.
		inputCount = 15;
	}

	private static void clearStreaks() {
		layoutCoords = null;
	}

	private void updateStreaks() {
		if (layoutCoords == null) {
			initStreaks();
			return;
		}
		for (int v = 0; v < layoutCoords.length; v++) {
			// The cross size cycles 0 to 4, one step per frame.
			layoutCoords[v] = (layoutCoords[v] & ~0xFF0000) | (((((layoutCoords[v] & 0xFF0000) >> 16) + 1) % 5) & 0xFF) << 16;
		}
		drawStreaks();
	}

	private void drawStreaks() {
		screenGraphics.setColor(0xFFFFFF);
		for (int v = 0; v < layoutCoords.length; v++) {
			// Each streak is a plus sign centred at (x + 60, y + 75), with arms half the cycled
			// size.
			screenGraphics.drawLine((layoutCoords[v] & 0xFF) - ((((layoutCoords[v] & 0xFF0000) >> 16) >> 1)) + 60, ((layoutCoords[v] & 0xFF00) >> 8) + 75, (layoutCoords[v] & 0xFF) + ((((layoutCoords[v] & 0xFF0000) >> 16) >> 1)) + 60, ((layoutCoords[v] & 0xFF00) >> 8) + 75);
			screenGraphics.drawLine((layoutCoords[v] & 0xFF) + 60, ((layoutCoords[v] & 0xFF00) >> 8) - ((((layoutCoords[v] & 0xFF0000) >> 16) >> 1)) + 75, (layoutCoords[v] & 0xFF) + 60, ((layoutCoords[v] & 0xFF00) >> 8) + ((((layoutCoords[v] & 0xFF0000) >> 16) >> 1)) + 75);
		}
		inputCount--;
		if (inputCount <= 0) {
			reseedStreaks();
		}
	}

	private void resetTitle() {
		dialog = null;
		hasOption = false;
		dropSparkles();
	}

	private void updateTitleScreen() {
		drawTitleSprite();
		if (bonusFlag == 0) {
			fadeSparkles();
			clearSelection += (int) frameDelta;
			// The title screen moves on once frameDelta adds up to 3000.
			if (clearSelection >= 3000) {
				bonusFlag = 1;
				setScreenState(0);
			}
		}
	}

	private void drawTitleSprite() {
		sprites[activeSprite].paint(0, 80, bonusPanel.getFrameSpacing(0), 0);
		dialog.paintFrame(7, damage, 80 + 80 + (dialog.getFrameWidth(0) >> 1) - 10, bonusPanel.getFrameSpacing(0) + dialog.getFrameSpacing(0), 0);
		// Advances every other frame and then holds on the last frame of animation 7.
		damage = damage + (frameCounter & 1);
		if (dialog.getFrameCount(7) <= damage) {
			damage = dialog.getFrameCount(7) - 1;
		}
	}

	private void enterIntro() {
		displayMode = 5;
		barHeight = 56;
		drawBottomPanel(100, true);
		if (blinkPhase == 0) {
			drawTextLine(0, getText(435), 120, 75 * 3, 3);
		}
	}

	private static void loadTrack(int v) {
		if (soundStreams[v] != null) {
			return;
		}
		int index = 0, skip = 0;
		// Tracks are packed into resource files /s1 to /s5, with animFrameCounts giving the count
		// per file (11 in all, matching soundStreams). Track 5 skips 2 + 2, so it is entry 1 of
		// /s3.
		while ((index < animFrameCounts.length) && (v >= skip + animFrameCounts[index])) {
			skip += animFrameCounts[index++];
		}
		loadResource("/s" + (index + 1));
		byte[] data = loadBytes(v - skip);
		unloadResources();
		try {

			soundStreams[v] = new ByteArrayInputStream(data);
			setVolume(126);

		} catch (Exception e) {
		}
		System.gc();
	}

	private static void switchTrack(int track) {
		// Only one player is kept open; the old one is closed before the new one is created.
		if (currentPlayer != null) {
			currentPlayer.close();
		}
		currentPlayer = createPlayer(track);
		buttonCount = track;
	}

	private static void unloadAllTracks() {
		for (int v = 0; v < 11; v++) {
			unloadTrack(v);
		}
	}

	private static void unloadTrack(int track) {
		if (track < 0) {
			return;
		}
		if (soundStreams != null) {
			soundStreams[track] = null;
		}
		// Closes the player if it was built from the track being dropped.
		if (track == buttonCount) {
			buttonCount = -1;
			if (currentPlayer != null) {
				currentPlayer.close();
			}
			currentPlayer = null;
		}
		System.gc();
	}

	private static boolean isTrackReady() {
		int track = buttonCount;
		if (track >= 0) {
			try {
				// True only while the player is in the STARTED state.
				if ((currentPlayer == null) || (currentPlayer.getState() != Player.STARTED)) {
					return false;
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	private static void queueTrack(final int keyRepeat, final int cursor) {
		if (cursor < 0) {
			return;
		}
		if (attractMode) {
			// While a request is pending, later ones are ignored until playQueued runs.
			if ((pendingReset) && (cursorY != -1)) {
				return;
			}
			cursorY = cursor;
			disableKeyRepeat = keyRepeat;
			pendingReset = true;
		} else {
			return;
		}
	}

	private static Player createPlayer(int track) {
		Player newPlayer = null;
		try {
			if (soundStreams[track] == null) {
				loadTrack(track);
			}
			// The stream keeps its read position after playback, so it must be rewound before each
			// new player.
			soundStreams[track].reset();
			newPlayer = Manager.createPlayer(soundStreams[track], mimeTypes[cellSpans[track]]);
			newPlayer.prefetch();
		} catch (Exception exception) {
		}
		// Any failure leaves null, which callers test before use.
		return newPlayer;
	}

	private static void playQueued() {
		if ((!attractMode) || (cursorY < 0)) {
			return;
		}
		stopAndRewind();
		// Reuses the open player only when it already holds the queued track.
		if (buttonCount != cursorY) {
			closePlayer();
		}
		pendingReset = false;
		try {
			if (currentPlayer == null) {
				currentPlayer = createPlayer(cursorY);
			}
			if (currentPlayer != null) {
				currentPlayer.start();
				gridRows2 = 126;
				buttonCount = cursorY;
				System.currentTimeMillis();
				if (exitRequested) {
					if ((gameState2 == 6) || (gameState2 == 10)) {
						exitRequested = false;
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void stopAndRewind() {
		int v = buttonCount;
		if (v >= 0) {
			try {
				if (currentPlayer != null) {
					gridRows2 = 126;
					if (currentPlayer.getState() == Player.STARTED) {
						currentPlayer.stop();
					}
					// Rewinding here makes the next start play from the beginning.
					currentPlayer.setMediaTime(0L);
				}
			} catch (Exception pe) {
			}
		}
	}

	private static void closePlayer() {
		if (currentPlayer != null) {
			currentPlayer.close();
		}
		currentPlayer = null;
		buttonCount = -1;
	}

	private static void stopPlayback() {
		stopAndRewind();
	}

	private static void setVolume(int volume) {
		try {
			// Stores the level even when no player exists.
			gridRows2 = volume;
			if (currentPlayer != null) {
				((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(volume);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void seekTrack(long time) {
		int v = buttonCount;
		if (v < 0) {
			return;
		}
		try {
			if (currentPlayer != null) {
				currentPlayer.setMediaTime(time);
			}
		} catch (Exception e) {
		}
	}

	private static boolean sendMidiControl(int data1, int data2) {
		int v = buttonCount;
		if (v < 0) {
			return false;
		}
		MIDIControl mc = null;
		if ((currentPlayer != null)
				&& (mc = (MIDIControl) currentPlayer.getControl("MIDIControl")) != null) {
			// 0xB0 | data1 is a MIDI control change on channel data1; controller 7 is channel
			// volume, and data2 is the level, 0 to 127.
			mc.shortMidiEvent(0xb0 | data1, 7, data2);
			return true;
		}
		return false;
	}

	private static void initAudio() {
		// Releasing first closes any player still open; 11 slots match the track count.
		releaseAudio();
		gridRows2 = 0;
		soundStreams = new ByteArrayInputStream[11];
	}

	private static void releaseAudio() {
		// Tracks are unloaded before soundStreams is cleared, since unloadTrack writes into that
		// array.
		unloadAllTracks();
		currentPlayer = null;
		soundStreams = null;
	}

	private static void shutdownAudio() {
		releaseAudio();
	}

	private static void updateFade() {
		if (fadeTrack > 0) {
			// Counts down by frameDelta; once it reaches zero colCount is applied as the volume,
			// once.
			fadeTrack -= frameDelta;
			if (fadeTrack <= 0) {
				setVolume(colCount);
			}
		}
	}
}
