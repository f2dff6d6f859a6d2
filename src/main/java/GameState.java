import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameState extends Canvas implements Runnable {
	public static String[] mimeTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
	/**
	 * One size per menuLayouts row; both have 15 entries.
	 */
	public static final int[] menuItemSizes = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
	/**
	 * One flag per mimeTypes entry, matched by index.
	 */
	public static final int[] soundTypeFlags = {2, 2, 2, 2, 3};
	public static int selectedIndex = 0;
	/**
	 * Six ints per record; field 5 is read as a divisor by pickSampleRate.
	 */
	public static final int[] levelData2 = new int[]{2, 10, '\uea60', 0, 0, 150, 0, 10, 74000, 0, -1, 116, 1, 10, 82000, 0, -1, 120, 2, 10, 120000, 0, -1, 150, 8, 10, 123000, 1, 1, 122, 3, 10, 80000, 0, -1, 123, 4, 10, 81000, 1, 2, 150, 1, 10, 120000, 0, 3, 120, 0, 10, 120000, 1, -1, 116, 9, 10, 120000, 0, 4, 145, 5, 5, 80000, 2, -1, 120, 7, 10, 120000, 0, -1, 100, 3, 5, 81000, 3, 5, 123, 6, 5, 82000, 1, -1, 140, 10, 10, 120000, 1, 6, 120, 2, 5, 120000, 2, -1, 150, 1, 5, 83000, 1, 7, 120, 4, 5, 82000, 2, 8, 150, 7, 5, 120000, 1, -1, 120, 8, 5, 187000, 3, 9, 122, 0, 5, 120000, 0, 10, 116, 5, 5, 120000, 1, -1, 120, 3, 5, 125000, 0, 11, 123, 2, 5, 186000, 2, -1, 150, 9, 5, 120000, 1, 12, 145, 0, 1, 77000, 2, -1, 116, 4, 5, 198000, 3, 13, 150, 6, 1, 82000, 3, -1, 140, 1, 1, 83000, 2, 14, 120, 10, 5, 120000, 3, -1, 120, 5, 1, 80000, 0, 15, 120, 3, 1, 134000, 1, 16, 123, 2, 1, 120000, 2, -1, 150, 6, 1, 126000, 1, -1, 140, 8, 1, 130000, 1, 17, 122, 7, 1, 179000, 3, -1, 100, 4, 1, 198000, 3, 18, 150, 0, 1, 77000, 2, -1, 116, 6, 1, 120000, 1, -1, 140, 9, 1, 120000, 1, 19, 122, 2, 1, 81000, 0, 20, 150, 3, 1, 135000, 1, -1, 123, 4, 1, 198000, 2, 21, 150, 5, 1, 185000, 2, -1, 120, 10, 1, 180000, 3, 22, 122};
	public static int currentLevel = 0;
	/**
	 * Triples of low, high and id. The ranges run contiguously from 0 to 44, so 7 maps to 295.
	 */
	public static final int[] rangeTable = {0, 4, 294, 5, 9, 295, 10, 14, 296, 15, 19, 297, 20, 24, 298, 25, 29, 299, 30, 34,
			300, 35, 39, 301, 40, 44, 302};
	public static final int[] trackDurations = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
	public static final int[] sectionStarts = {0, 2, 10, 16, 29};
	public static final int[][] buttonMasks = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
	public static final int[] eventTimes = {0, 5000, 1, 5000, 2, 7000};
	public static final int[] groupOffsets = {0, 9, 18, 29};
	/**
	 * Indexed as stage * 3 + character; 12 entries cover stages 0 to 3.
	 */
	public static final int[] indexTable = new int[]{0, 0, 0, 0, 0, 15, 0, 0, 10, 0, 0, 0};
	public static final boolean[] enabledFlags = new boolean[]{true, true, true, true, true, false, true, true, false, true, true, false};
	public static int fadeLength;
	public static int fadeStep;
	public static int fadeTarget;
	public static final int[][] menuLayouts;
	public static Graphics screenGraphics;
	public static Image[] images;
	public static Graphics[] graphicsBuffers;
	public static boolean[] bufferDirty;
	public static SpriteAnimator[][] frameSets;
	public static int[] frameSetCounts;
	public static int pendingState;
	public static int stateTimer;
	public static int stateCounter;
	public static boolean stateChanged;
	public static boolean groupDone;
	public static int gameState2;
	public static boolean exitRequested;
	public static boolean isPaused;
	public static int keepAliveCounter;
	public int cursorY = -1;
	public static long keyState;
	public static long frameDelta;
	public static boolean loadingDone;
	public int saveSlot = 0;
	public static int currentTrack;
	public static byte[][] levelBytes;
	public static SpriteAnimator[][] loadedSprites;
	public static SpriteAnimator[] extraTracks;
	public static int[] spriteCounts;
	public static int hintIndex;
	public static int currentStage;
	public static int currentCharacter;
	public SpriteSheet gameMenu;
	public static int col;
	public static int lastRow;
	public static int fadeAmount;
	private static boolean firstRun;
	public long startTime;
	public SpriteSheet overlaySprite;
	public int textTimer;
	public static boolean showHud;
	public Image splashImage;
	public int splashTimer;
	public String titleText;
	public String subtitleText;
	public String statusText;
	public static boolean demoMode;
	public static int displayMode;
	public static int lives;
	public int scrollX;
	public static boolean hasMenu;
	public int preloadIndex;
	public byte[] codeBuffer;
	public SpriteSheet[] menuSprites;
	public SpriteSheet cursorSprite;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int lastKey;
	public static int blinkPhase;
	public static int blinkTimer;
	public static int menuIndex;
	public static SpriteSheet fontSprite;
	public static int menuCount;
	public boolean selectionMade;
	public static int scoreValue;
	public static boolean scoreChanged;
	public static final int[] stageTextIds;
	public static final int[] stageNameIds;
	public static int[] stageScores;
	public static int bonusX;
	public static int bonusY;
	public static int bonusTimer;
	public static int bonusType;
	public static int hudMode;
	public static int hudTimer;
	public static int activeSprite;
	public static SpriteSheet[] hudSprites;
	public SpriteSheet[] effectSprites;
	public int effectX;
	public int effectY;
	public int effectFrame;
	public int effectTimer;
	public long effectStart;
	public int effectCount;
	public int[] effectData;
	public static boolean comboActive;
	public static boolean comboShown;
	public int[] noteTimes;
	public int[] noteTypes;
	public int[] noteLanes;
	public int[] noteStates;
	public int[] noteScores;
	public int noteCount;
	public static int gameMode;
	public int hitCount;
	public int missCount;
	public int streak;
	public int bestStreak;
	public static int totalScore;
	public static int highScore;
	public int multiplier;
	public static int stageCount;
	public int noteIndex;
	public int nextNote;
	public int firstVisible;
	public int lastVisible;
	public int hitWindow;
	public int scrollSpeed;
	public int songPosition;
	public int songLength;
	public int barIndex;
	public int beatIndex;
	public static long songStart;
	public long pauseTime;
	public boolean songPlaying;
	public static boolean songEnded;
	public int barCount;
	public short[] noteTable;
	public int[] barTimes;
	public byte[] laneData;
	public byte[] chordData;
	public byte[] lengthData;
	public byte[] flagData;
	public byte[] effectFlags;
	public int meterValue;
	public int meterTarget;
	public int meterSpeed;
	public static int meterLevel;
	public int crowdLevel;
	public int crowdTimer;
	public int crowdFrame;
	public int starPower;
	public int starTimer;
	public static int starCount;
	public int flashTimer;
	public int flashFrame = 0;
	public int shakeX;
	public int shakeY;
	public int shakeTimer;
	public static int menuState;
	public int menuScroll;
	public int menuTarget;
	public int menuTimer;
	public static int careerLevel;
	public static int careerStage;
	public int resultTimer;
	public long resultStart;
	public static int modeIndex;
	public int resultStep;
	public static boolean resultShown;
	public static int resultScore;
	public int resultRank;
	public static int[] rankThresholds;
	public int resultX;
	public int resultY;
	public static boolean newRecord;
	public static int stageType;
	public static int selectedSong;
	public static int songOffset;
	public boolean songLocked;
	public int listTop;
	public int listCount;
	public int listCursor;
	public int listScroll;
	public int listTimer;
	public int listFrame;
	public static int unlockCount;
	public static int unlockIndex;
	public byte[] unlockData;
	public static int shopItem;
	public static int shopPrice;
	public static SpriteSheet shopSprite;
	public static int cash;
	public static int fans;
	public static int guitarIndex;
	public static int outfitIndex;
	public static int venueIndex;
	public static int bandIndex;
	public static int songCount;
	public boolean purchaseDone;
	public boolean purchaseFailed;
	public int purchaseTimer;
	public int confirmOption = 1;
	public int popupX;
	public int popupY;
	public int popupWidth;
	public int popupHeight;
	public static int[] soundVolumes;
	public static int soundIndex;
	public static SpriteSheet[] iconSprites;
	public static int iconCount;
	private static RecordStore saveStore;
	public static boolean bonusUnlocked;
	public static int recordId;
	public static int recordSize;
	public static int recordVersion;
	public static boolean soundOn;
	public static int vibrateTime;
	public static Random random;
	public static String musicPath;
	public static int textLength;
	public static byte[][] textData;
	public static byte[][] textChunks;
	public static short[][] textOffsets;
	public static int textX;
	public static int textY;
	public static int textWidth;
	private static int textLine;
	private static int textLines;
	public int typingIndex;
	public int typingTimer;
	public static int textColor;
	public int textScroll;
	public static int textPage;
	public int[] lineBreaks;
	public int lineCount;
	public int lineIndex;
	public static int[] charWidths;
	public int charCount;
	public static boolean textReady;
	public static int wrapWidth;
	public int wrapIndex;
	public static boolean attractMode;
	public static boolean pendingReset;
	public static int playingTrack;
	public static int queuedTrack;
	public static int queuedLoop;
	public static Player player;
	public static int loadedTrack;
	public static ByteArrayInputStream[] soundStreams;
	public static int soundCount;
	public static int soundLoops;

	static {
		int[] offsets = {0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169, 51,
				70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88, 238,
				157, 116, 6, 234, 1};
		fadeLength = 20;
		fadeStep = 0;
		fadeTarget = 0;
		menuLayouts = new int[][]{{-1, 116, 0, 79, 1, 82, 8, 81, 5, -1, -1, 101, -1, 85, 10, 83, 12, 84, 11, 87, -1},
				{0, 79, 1, 89, -1, 90, -1, 91, -1, 92, -1, 93, -1}, {0, 88, 2}, {-1, 309, 3}, {0, 325, 4}, {0, 327, 5},
				{-1, 322, 6}, {1, 82, 7}, {0, 82, 0, 394, 1, 395, 1, 396, 1},
				{7, 82, 0, 303, -1, 304, -1, 305, -1, 306, -1}, {0, 85, 10}, {0, 84, 11}, {0, 83, 12}, {0, 436, 13},
				{-1, 436, 14}};
		screenGraphics = null;
		images = new Image[2];
		graphicsBuffers = new Graphics[2];
		bufferDirty = new boolean[2];
		frameSets = new SpriteAnimator[3][40];
		frameSetCounts = new int[3];
		pendingState = -1;
		stateTimer = 0;
		stateCounter = 0;
		stateChanged = false;
		loadingDone = false;
		currentTrack = 0;
		levelBytes = new byte[3][];
		loadedSprites = new SpriteAnimator[3][40];
		extraTracks = new SpriteAnimator[40];
		spriteCounts = new int[3];
		currentStage = -1;
		currentCharacter = -1;
		firstRun = true;
		showHud = true;
		demoMode = false;
		displayMode = 0;
		lives = 0;
		hasMenu = false;
		lastKey = -1;
		blinkPhase = 0;
		menuIndex = 0;
		fontSprite = null;
		scoreChanged = false;
		stageTextIds = new int[]{241, 248, 252, 257, 261, 264, 269, 272, 275};
		stageNameIds = new int[]{276, 277, 278, 279, 280, 281, 282, 283, 284};
		hudSprites = new SpriteSheet[27];
		comboActive = false;
		comboShown = false;
		totalScore = 0;
		newRecord = false;
		selectedSong = -1;
		songOffset = 0;
		unlockCount = 0;
		unlockIndex = 0;
		iconCount = 0;
		bonusUnlocked = false;
		recordId = 0;
		recordSize = 0;
		recordVersion = 0;
		soundOn = true;
		vibrateTime = 0;
		// The generator is seeded from the clock, so sequences differ between launches.
		random = new Random(System.currentTimeMillis());
		textChunks = new byte[1][];
		textOffsets = new short[1][];
		textPage = 0;
		textReady = false;
		attractMode = true;
		pendingReset = false;
		playingTrack = -2;
		loadedTrack = -1;
		soundStreams = null;
	}

	public final void paint(Graphics g) {
		keepAliveCounter++;
		updateKeys();
		screenGraphics = g;
		SpriteSheet.setGraphics(screenGraphics);

		// Any exception in a frame is dropped so the next repaint still runs. A failing state
		// therefore repeats silently each frame.
		try {
			runStateMachine();
		} catch (Exception ignore) {
		}

		// exitRequested lasts a single frame, except in attract mode while in state 6 or 10, where
		// it stays set until those states consume it.
		if (!attractMode || attractMode && gameState2 != 6 && gameState2 != 10) {
			exitRequested = false;
		}
	}

	public GameState() {
		super.setFullScreenMode(true);
		// The game thread starts here, so run() may begin before the constructor returns.
		Display.getDisplay(GloftGILG.instance).setCurrent(this);
		(new Thread(this)).start();
	}

	public final void restoreDisplay() {
		Display.getDisplay(GloftGILG.instance).setCurrent(this);
	}

	public static void pauseGame() {
		isPaused = true;
	}

	public final void refreshAll() {
		// Playback is stopped before saving.
		stopPlayback();
		saveProgress();
	}

	public final void hideNotify() {
		Thread.yield();
		// Remembers which track was playing, or -1, before audio is stopped.
		if (isTrackReady()) {
			cursorY = playingTrack;
		} else {
			cursorY = -1;
		}

		stopAndRewind();
		resetKeys();
		if (displayMode == 2) {
			lives = 0;
		}

		isPaused = true;
		// groupDone makes the next showNotify raise exitRequested exactly once.
		groupDone = true;
	}

	public final void showNotify() {
		Thread.yield();
		isPaused = false;
		if (groupDone) {
			groupDone = false;
			exitRequested = true;
		}

	}

	public final void run() {
		gameState2 = 0;
		keepAliveCounter = 0;
		keyState = System.currentTimeMillis();
		frameDelta = 0L;

		while (gameState2 != -1) {
			Thread.yield();
			// keyState holds the time the last frame began. Each frame waits until at least 58 ms
			// have passed, giving about 17 frames per second. Time lost to a slow frame is not
			// made up.
			frameDelta = System.currentTimeMillis() - keyState;
			// Resynchronise when the clock jumps backwards or far ahead
			if (frameDelta < 0L || frameDelta > 36000000L) {
				// A backwards clock or a jump over ten hours counts as exactly one frame, so the
				// loop neither stalls nor races.
				frameDelta = 58L;
				keyState = System.currentTimeMillis() - frameDelta;
			}

			try {
				while (frameDelta < 58L) {
					Thread.sleep(5L);
					frameDelta = System.currentTimeMillis() - keyState;
					if (frameDelta < 0L || frameDelta > 36000000L) {
						frameDelta = 58L;
						keyState = System.currentTimeMillis() - frameDelta;
					}
				}
			} catch (Exception ignore) {
			}

			// This advances to roughly the current time. Paused frames keep the clock moving, so
			// resuming does not produce one huge delta.
			keyState += frameDelta;
			if (isPaused) {
				continue;
			}

			repaint();
			serviceRepaints();
			if (pendingReset) {
				playQueued();
			}

			if (SaveManager.pendingUrl != null) {
				try {
					String url = SaveManager.pendingUrl;
					// The URL is cleared before the request so a request that throws is not
					// retried every frame.
					SaveManager.pendingUrl = null;
					((MIDlet) GloftGILG.instance).platformRequest(url);
				} catch (Exception ignore) {
				}
			}
		}

		GloftGILG.instance.destroyApp(true);
	}

	private static final String[] localeTags = {"EN", "DE", "FR", "IT", "ES", "BR", "PT"};

	private static int getLocaleIndex() {

		try {
			String locale = System.getProperty("microedition.locale");
			if (locale == null) {
				return 0;
			} else {
				String loc = locale.toUpperCase();

				// Tags are tried in table order on the upper-cased locale, and the first substring
				// hit wins. "pt-BR" gives 5 through "BR" before "PT" is tried. A null, unknown or
				// unreadable locale gives 0.
				for (int i = 0; i < 7; i++) {
					if (loc.indexOf(localeTags[i]) >= 0) {
						return i;
					}
				}
			}
		} catch (Exception ignore) {
		}

		return 0;
	}

	private void runStateMachine() {
		handleKeys();
		switch (gameState2) {
			case -1:
				stopPlayback();
				shutdownAudio();
				break;

			case 0:
				// The first frame only clears the screen to black, so something is shown before
				// the slow loading below.
				if (keepAliveCounter <= 1) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 240, 300);
					break;
				}

				for (int i = 0; i < 2; ++i) {
					images[i] = Image.createImage(240, 300);
					graphicsBuffers[i] = images[i].getGraphics();
				}

				// The next state is set before loading, so a thrown load still leaves the machine
				// moving forward.
				gameState2 = 11;
				resetLayers();

				loadResource("/d1");
				hudSprites[3] = new SpriteSheet();
				hudSprites[3].load(loadBytes(1), 0);
				preloadIndex = -1;
				unloadResources();

				hudSprites[3].prepareFrames(0, 0, -1, -1);
				loadSplashImage();
				break;

			case 1:
				initProgress();

				resetInput();

				loadProgress();

				// When bonusUnlocked is false after loadProgress, the language picker runs first;
				// otherwise it is skipped.
				if (!bonusUnlocked) {
					saveSlot = getLocaleIndex();
					gameState2 = 2;
				} else {
					gameState2 = 12;
				}

				releaseSplash();
				initAudio();
				startGame2();
				// Addition binds tighter than the shift, so the mask selects bits 2*saveSlot and
				// 2*saveSlot+1. For slot 2 that is bits 4 and 5 (mask 48), the same two chunks
				// read back by loadBytes(4) and loadBytes(5).
				loadResourceChunks("/str", (long) (1 << 0 + 2 * saveSlot | 1 << 1 + 2 * saveSlot));
				setFrameData(0, loadBytes(0 + 2 * saveSlot), loadBytes(1 + 2 * saveSlot));
				unloadResources();
				activeSprite = -1;
				break;

			case 2:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 300);
				screenGraphics.setColor(16711680);
				drawTextLine(0, getStr(3), 120, hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing, 17);

				drawTextLine(0, getStr(1), 0, 298, 36);

				for (int i = 0; i < 7; ++i) {
					drawTextLine(0, getStr(9 + i), 120, 100 + i * (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing), 3);
					if (i == saveSlot) {
						// Places the cursor left of the centred text, pulled in by a quarter of a
						// line height.
						hudSprites[3].drawFrame(3 + blinkPhase, (240 - loadSpriteData(getStr(9 + i), hudSprites[0]) >> 1) - (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2), 100 + i * (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing), 0);
					}
				}

				if (!isKeyHeld(65536) && !isKeyPressed(16416)) {
					if (isKeyHeld(2304)) {
						saveSlot = (saveSlot + 1) % 7;
					} else if (isKeyHeld(1028)) {
						// Adding 7 before the modulo keeps the index from going negative when
						// stepping up from 0.
						saveSlot = (saveSlot + 7 - 1) % 7;
					}
				} else {
					loadResourceChunks("/str", (long) (1 << 0 + 2 * saveSlot | 1 << 1 + 2 * saveSlot));
					setFrameData(0, loadBytes(0 + 2 * saveSlot), loadBytes(1 + 2 * saveSlot));
					unloadResources();
					gameState2 = 12;
				}
				break;

			case 5:
				setScreenState(-1);
				// A negative step aborts loading and tears down instead of continuing.
				if (currentTrack < 0) {
					unloadAll();
					clearTexts();
					updateMode();
					return;
				}

				tickLoading();
				currentTrack = loadStep(currentTrack);
				// Loading finishes at step 35. The first completion goes to state 10 and sets
				// hasMenu; later ones go to state 6.
				if (currentTrack >= 35) {
					if (!hasMenu) {
						gameState2 = 10;
						hasMenu = true;
						setScreenState(20);
					} else {
						gameState2 = 6;
						setScreenState(-1);
					}
				}
				break;

			case 6:
				tickHeavyState();
				break;

			case 7:
				if (currentTrack < 0) {
					resetLevel();
					clearTexts();
					changeState(5, 0);
					return;
				}

				tickLoading();
				currentTrack = runStep(currentTrack);
				break;

			case 8:
				updateState2();
				break;

			case 9:
				updateSelection();
				break;

			case 10:
				updateGameplay();
				break;

			case 11:
				updateSplash();
				break;

			case 12:
				updateIntro();
				break;

			case 13:
				// State 13 falls into the empty state 3 case, so both still draw the banner and
				// the fade below.
				handleMenuInput2();
			case 3:
		}

		paintTitleBanner();
		updateFade();
	}

	private static void resetSlots() {
		for (int idx = 0; idx < 11; ++idx) {
			unloadTrack(idx);
		}

	}

	private void handleMenuInput2() {
		int keyCode = 0;
		// Only the first matching mask is reported, so earlier tests take priority. Masks 65536
		// and 16416 both give code 25.
		if (isKeyHeld(1024)) {
			keyCode = 21;
		} else if (isKeyHeld(2048)) {
			keyCode = 32;
		} else if (isKeyHeld(4112)) {
			keyCode = 23;
		} else if (isKeyHeld(8192)) {
			keyCode = 24;
		} else if (isKeyHeld(65536)) {
			keyCode = 25;
		} else if (isKeyHeld(16416)) {
			keyCode = 25;
		} else if (isKeyHeld(32768)) {
			keyCode = 26;
		} else if (isKeyHeld(1)) {
			keyCode = 1;
		} else if (isKeyHeld(2)) {
			keyCode = 2;
		} else if (isKeyHeld(4)) {
			keyCode = 3;
		} else if (isKeyHeld(8)) {
			keyCode = 4;
		} else if (isKeyHeld(16)) {
			keyCode = 5;
		} else if (isKeyHeld(32)) {
			keyCode = 6;
		} else if (isKeyHeld(64)) {
			keyCode = 7;
		} else if (isKeyHeld(128)) {
			keyCode = 8;
		} else if (isKeyHeld(256)) {
			keyCode = 9;
		} else if (isKeyHeld(512)) {
			keyCode = 10;
		} else if (isKeyHeld(524288)) {
			keyCode = 11;
		}

		boolean done = SaveManager.handleKey(keyCode);
		SaveManager.draw(screenGraphics);
		if (done) {
			changeState(5, 0);
		}

	}

	private static void clearCaches() {

		for (int idx = 0; idx < 3; ++idx) {
			frameSets[idx] = null;
		}

		for (int idx = 0; idx < 3; ++idx) {
			loadedSprites[idx] = null;
		}

		// Walks hintIndex back to 0, leaving the count consistent with the emptied array.
		while (hintIndex > 0) {
			extraTracks[--hintIndex] = null;
		}

	}

	private static void activateEntries() {
		// spriteCounts[col] must not exceed the number of filled slots in column col, or the loop
		// hits a null.
		for (int idx = 0; idx < spriteCounts[col]; ++idx) {
			loadedSprites[col][idx].update();
		}

	}

	private static void deactivateEntries() {
		for (int idx = 0; idx < spriteCounts[col]; ++idx) {
			loadedSprites[col][idx].draw();
		}

	}

	private static SpriteAnimator[] loadSprites(byte[] data, boolean flag) {
		short[] shorts = new short[20];
		int pos = 0;
		hintIndex = 0;
		SpriteAnimator[] result = new SpriteAnimator[40];

		// hintIndex ends as the number of kept entries; clearCaches later relies on it to null
		// that many slots.
		while (pos < data.length) {
			int count;
			if ((count = data[pos++] & 255) == 0) {
				continue;
			}

			// Each record is a run of little-endian 16-bit words
			for (int wordIndex = 0; wordIndex < count; ++wordIndex) {
				// Each record is one count byte followed by that many words. A count above 20
				// overflows the word buffer, and more than 40 kept records overflow the result
				// array.
				shorts[wordIndex] = (short) ((data[pos++] & 255) | (data[pos++] & 255) << 8);
			}

			if ((byte) (shorts[10]) == 2) {
				continue;
			}
			result[hintIndex] = new SpriteAnimator(shorts);
			// This test reduces to "type is not 12". Non-12 entries are kept only when flag is
			// false, and type 12 entries only when flag is true. A rejected entry stays in its
			// slot and is overwritten by the next one, because hintIndex does not advance.
			if (result[hintIndex].type == 10 || result[hintIndex].type != 12) {
				if (!flag) {
					++hintIndex;
				}
			} else {
				if (flag) {
					if (result[hintIndex].type == 12) {
						// Needs currentStage and currentCharacter already set, since both start at
						// -1. indexTable has 3 entries per stage, so stage 1 with character 2
						// reads entry 5, which is 15.
						result[hintIndex].move(indexTable[currentStage * 3 + currentCharacter], 0);
					}

					++hintIndex;
				}
			}
		}

		return result;
	}

	private void releaseResources2() {
		hudSprites[11] = null;
		hudSprites[14] = null;
		hudSprites[12] = null;
		hudSprites[10] = null;
		gameMenu = null;
		clearCaches();

		for (int idx = 0; idx < 3; ++idx) {
			levelBytes[idx] = null;
		}

		for (int idx = 10; idx < 27; ++idx) {
			hudSprites[idx] = null;
		}

	}

	private void pickSampleRate() {
		// levelData2 holds six ints per record, and field 5 is the divisor here. Record 0's field
		// 5 is 150; every shown value is nonzero.
		fadeAmount = fromFixedPoint(toFixedPoint(8000) / levelData2[selectedIndex * 6 + 5]);
	}

	private void chooseMode() {
		if (gameMode != 4 && gameMode != 1) {
			if (stageType == 6) {
				if (modeIndex >= 0) {
					return;
				}
				modeIndex = 0;
			}
		} else {
			if (modeIndex >= 0) {
				return;
			}
			modeIndex = 0;
		}

		// modeIndex is used directly as an index, so it reads either ids (even positions) or times
		// (odd positions). 0 reads 0 and 2 reads 1.
		col = eventTimes[modeIndex];
		if (hudMode != 0 && col == 2) {
			modeIndex = 0;
			// The retry always ends, because entry 0 is 0 and never 2.
			chooseMode();
		} else {
			lastRow = 0;
		}
	}
}
