import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
		SpriteSheet.setTarget(screenGraphics);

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
		saveGame();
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
		readCheatKeys();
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
				initSprites();

				loadPack("/d1");
				hudSprites[3] = new SpriteSheet();
				hudSprites[3].load(takeChunk(1), 0);
				preloadIndex = -1;
				unloadPack();

				hudSprites[3].prepareImage(0, 0, -1, -1);
				loadSplashImage();
				break;

			case 1:
				resetProgress();

				resetInput();

				loadGame();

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
				loadPack("/str", (long) (1 << 0 + 2 * saveSlot | 1 << 1 + 2 * saveSlot));
				setTileData(0, takeChunk(0 + 2 * saveSlot), takeChunk(1 + 2 * saveSlot));
				unloadPack();
				activeSprite = -1;
				break;

			case 2:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 300);
				screenGraphics.setColor(16711680);
				drawTextLine(0, getText(3), 120, hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing, 17);

				drawTextLine(0, getText(1), 0, 298, 36);

				for (int i = 0; i < 7; ++i) {
					drawTextLine(0, getText(9 + i), 120, 100 + i * (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing), 3);
					if (i == saveSlot) {
						// Places the cursor left of the centred text, pulled in by a quarter of a
						// line height.
						hudSprites[3].drawFrame(3 + blinkPhase, (240 - loadSpriteData(getText(9 + i), hudSprites[0]) >> 1) - (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2), 100 + i * (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing), 0);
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
					loadPack("/str", (long) (1 << 0 + 2 * saveSlot | 1 << 1 + 2 * saveSlot));
					setTileData(0, takeChunk(0 + 2 * saveSlot), takeChunk(1 + 2 * saveSlot));
					unloadPack();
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
		fadeAmount = fromFixed(toFixed(8000) / levelData2[selectedIndex * 6 + 5]);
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

    // On every other turn in column 2 one is taken away; type 3 levels give it back after the first turn
    private void updateRemaining()
    {
        if(gameMode == 3)
        {
            return;
        }
        if(loadingDone && levelData2[selectedIndex * 6 + 3] == 0 || !loadingDone && popupHeight == 0)
        {
            return;
        }
        // The early returns skip phase 3 and levels of kind 0. Kind is read from field 3 of the
        // selected entry in chart mode, or from levelKind otherwise. For kind 3, every turn after
        // the first adds back what was taken, so only turn 0 costs one.
        if(col == 2 && (effectTimer & 1) == 0)
        {
            lastRow--;
            if((loadingDone && levelData2[selectedIndex * 6 + 3] == 3 || !loadingDone && popupHeight == 3) && effectTimer > 1)
            {
                lastRow++;
            }
        }
    }

    private static void endPhase()
    {
        gameMode = 5;
    }

    public static boolean isOptionEnabled()
    {
        // Options form rows of three columns.
        return enabledFlags[currentStage * 3 + col];
    }

    private static void redrawPlayfield()
    {
        if(gameMode != 3)
        {
            activateEntries();
        }
        // The clip leaves the top 20 pixels untouched while the playfield draws, and the full
        // 240x300 clip is restored afterwards.
        screenGraphics.setClip(0, 20, 240, 280);
        deactivateEntries();
        screenGraphics.setClip(0, 0, 240, 300);
    }

    private void vibrate2(int vibrationTime)
    {
        if(firstRun)
        {
            // Vibration is blocked until a gap as long as the vibration itself has passed. For
            // example, a 100 ms pulse blocks new ones for 200 ms from its start. Any failure from
            // the device is ignored.
            if(this.startTime < System.currentTimeMillis())
            {
                try
                {
                    Display.getDisplay(GloftGILG.instance).vibrate(vibrationTime);
                    this.startTime = System.currentTimeMillis() + (vibrationTime * 2);
                }
                catch(Exception localException2) {}
            }
        }
    }

    private void startGame2()
    {
        loadPack("/d5", 1 << 1);
        overlaySprite = new SpriteSheet();
        // The bytes must be read before unloadResources drops the loaded chunks.
        overlaySprite.load(takeChunk(1), 0);
        unloadPack();
        overlaySprite.prepareImage(0, 0, -1, -1);
        overlaySprite.buildFrames();
        SaveManager.init();
    }

    private void releaseMainLayer()
    {
        overlaySprite = null;
    }

    private void updateGameplay()
    {
        if(showHud)
        {
            // The track is queued only on the first gameplay frame.
            queueTrack(0, 2);
            showHud = false;
        }
        if(exitRequested)
        {
            queueTrack(0, cursorY);
        }
        textTimer++;
        if(isKeyHeld(16416))
        {
            resetKeys();
            gameState2 = 6;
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
        overlaySprite.drawFrame(0, 120, 150, 0);
        // Bit 2 of the tick counter makes the prompt show for four ticks and hide for four.
        boolean b = (textTimer >> 2 & 1) == 0;
        if(b)
        {
            drawTextLine(0, getText(5), 120, 267, 3);
        }
    }
    
    private void loadSplashImage()
    {
        loadPack("/d5", 1 << 2);
        byte[] splashData = takeChunk(2);
        splashImage = Image.createImage(splashData, 0, splashData.length);
        
        unloadPack();
        
        splashTimer = 0;
        
        screenGraphics.setColor(0);
    }
    
    private void releaseSplash()
    {
        splashImage = null;
    }
    
    private void updateSplash()
    {
        splashTimer += frameDelta;
        // elapsed collects frame time, so the splash advances after just over 3500 ms.
        if(splashTimer > 3500)
        {
            gameState2 = 1;
        }
        drawSplash();
    }
    
    private void drawSplash()
    {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 300);
        
        screenGraphics.drawImage(splashImage, 120, 150, 3);
    }
    
    private void changeState(int state, int newMode)
    {
        setScreenState(-1);
        clearTexts();
        gameState2 = state;
        currentTrack = newMode;
        if(gameState2 == 7)
        {
            if(currentTrack == 0)
            {
                // One of ten texts, 425 to 434, is chosen from the frame counter.
                titleText = getText(425 + keepAliveCounter % 10);
                subtitleText = getText(435);
                if(loadingDone)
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
                statusText = getText(276 + popupY);
            }
        }
    }
    
    private void clearTexts()
    {
        demoMode = false;
        titleText = null;
        subtitleText = null;
        statusText = null;
        // The large sheet in hudSprites[4] is kept while mode is negative.
        if(gameState2 == 7 && currentTrack >= 0) {
            hudSprites[4] = null;
        }
        System.gc();
    }
    
    private void checkResultTimeout()
    {
        // mode reaching 72 marks the end of the stage 7 progress run. Only then can the key move
        // on to stage 8.
        if(gameState2 == 7 && currentTrack >= 72 && isKeyPressed(16416))
        {
            clearTexts();
            gameState2 = 8;
        }
    }
    
    private void drawLoading()
    {
        int barWidth = gameState2 == 5 ? 35 : 72;
        if(demoMode)
        {
            screenGraphics.drawImage(images[0], 0, 0, 0);
        }
        else if((hasMenu) && (hudSprites[4] != null) && (hudSprites[4].frameData != null))
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);
            hudSprites[4].drawFrame(0, 120, 150, 0);
        }
        else
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);
        }
        screenGraphics.setColor(255);
        // The bar fills in proportion to mode. At mode 72 outside stage 5 it spans the full 240
        // pixels, and stage 5 is full at 35.
        screenGraphics.fillRect(0, 280, currentTrack * 240 / barWidth, 5);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 280, 239, 5);
        if(hudSprites[0] != null)
        {
            if(titleText != null)
            {
                if((gameState2 == 7) && (currentTrack >= 72))
                {
                    // The subtitle jitters by 0 to 3 pixels with the frame counter.
                    drawTextLine(0, subtitleText, 120 + (keepAliveCounter & 0x3), 263 + (keepAliveCounter & 0x3) - 0, 3);
                }
                else
                {
                    drawTextLine(0, getText(78), 120, 225, 3);
                }
                drawTextLine(0, statusText, 120, 75, 3);
                hudSprites[0].wrapText(titleText, 240, 300);
                hudSprites[0].drawWrappedText(titleText, null, 120, 150, 0, -1, 3);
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
        lives = 0;
        resetBar();
        // The current screen state is remembered so that updateMenu can restore it when the prompt
        // is answered.
        scrollX = fadeLength;
        setScreenState(0);
        resetKeys();
        if(gameState2 != 6)
        {
            drawScene();
        }
    }
    
    private void updateMenu()
    {
        if(groupDone) {
            lives = 0;
        }
        animateBar();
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
                animateBar();
                if(isKeyHeld(3332))
                {
                    // This toggles between 0 and 1.
                    lives = lives + 1 & 0x1;
                    return;
                }
                if(isKeyPressed(81952))
                {
                    // Choice 1 ends as mode 3 and choice 0 as mode 4. Every path that breaks out
                    // of the switch restores the saved screen state.
                    if(lives != 0)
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
        setScreenState(scrollX);
    }
    
    private void drawBottomPanel(int menuHeight, boolean centered)
    {
        int top;
        int bottom;
        if(centered)
        {
            // In centered mode the panel starts one text line above the screen middle and is one
            // line taller.
            top = 150 - (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing);
            bottom = 0 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing);
        }
        else
        {
            top = 244 + -cursorSprite.getFrameHeight(1);
            bottom = 0;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, top, 240, outfitIndex + bottom);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, top, 239, outfitIndex + bottom);
        // Text is drawn only once the panel has grown to its full height of 56, and never for id
        // -1.
        if((outfitIndex != 56) || (menuHeight == -1))
        {
            return;
        }
        if((centered) && ((displayMode == 2) || (displayMode == 3) || (displayMode == 4)))
        {
            drawCenteredText(0, resolveTemplate(menuHeight), 120, top + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) + 2, 236, 52, 0);
        }
        else
        {
            drawCenteredText(0, resolveTemplate(menuHeight), 120, top + (outfitIndex + bottom >> 1) - 0, 236, outfitIndex + bottom, 0);
        }
    }
    
    private void drawMenuItems(int ind1)
    {
        if(displayMode != 3)
        {
            drawBottomPanel(ind1, true);
        }
        if(outfitIndex != 56)

            return;
        if(displayMode == 2)
        {
            int menuHeight = 0;
            int titleWidth = 0;
            if(lives == 0)
            {
                // The two choices sit two and three line heights below y 145, plus a quarter line.
                // The arrows flank whichever one is selected, and blinkPhase shifts their frame.
                menuHeight = 145 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing << 1) + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2);
                titleWidth = loadSpriteData(getText(308), hudSprites[0]);
            }
            else
            {
                menuHeight = 145 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) * 3 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2);
                titleWidth = loadSpriteData(getText(307), hudSprites[0]);
            }
            hudSprites[3].drawFrame(3 + blinkPhase, 240 - titleWidth - hudSprites[3].getFrameWidth(3) >> 1, menuHeight, 0);
            hudSprites[3].drawFrame(5 + blinkPhase, 240 + titleWidth + hudSprites[3].getFrameWidth(5) >> 1, menuHeight, 0);
            if(gameState2 == 6)
            {
                drawTextLine(0, getText(308), 120, 145 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing << 1) + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2), 3);
                drawTextLine(0, getText(307), 120, 145 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) * 3 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2), 3);
            }
            else
            {
                drawTextLine(0, getText(77), 120, 145 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing << 1) + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2), 3);
                drawTextLine(0, getText(76), 120, 145 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) * 3 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2), 3);
            }
        }
    }
    
    private void updateIntro()
    {
        // Only the key that is checked first clears attractMode, while the second one sets it.
        if(isKeyHeld(32768))
        {
            gameState2 = 5;
            attractMode = false;
            return;
        }
        if(isKeyHeld(81952))
        {
            gameState2 = 5;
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
        gameState2 = 7;
        currentTrack = 0;
    }
    
    private void updateSelection()
    {
        if(isKeyHeld(2304))
        {
            selectedIndex += 1;
            // Moving past either end of the group's range wraps to the other end.
            if(selectedIndex > rangeTable[(currentLevel * 3 + 1)]) {
                selectedIndex = rangeTable[(currentLevel * 3 + 0)];
            }
        }
        else if(isKeyHeld(1028))
        {
            selectedIndex -= 1;
            if(selectedIndex < rangeTable[(currentLevel * 3 + 0)]) {
                selectedIndex = rangeTable[(currentLevel * 3 + 1)];
            }
        }
        else if(isKeyHeld(8256))
        {
            currentLevel += 1;
            if(currentLevel >= rangeTable.length / 3) {
                currentLevel = 0;
            }
            // Changing group always puts the cursor on that group's first entry. There are
            // menuRanges.length / 3 groups, which is 9.
            selectedIndex = rangeTable[(currentLevel * 3 + 0)];
        }
        else if(isKeyHeld(4112))
        {
            currentLevel -= 1;
            if(currentLevel < 0) {
                currentLevel = (rangeTable.length / 3 - 1);
            }
            selectedIndex = rangeTable[(currentLevel * 3 + 0)];
        }
        else if((isKeyPressed(16416)) || (isKeyHeld(32768)))
        {
            beginStage();
        }
        if(isKeyHeld(65536))
        {
            // Leaving the list negates mode, so clearTexts keeps hudSprites[4] while mode is below
            // zero.
            currentTrack *= -1;
            gameState2 = 5;
        } else if(gameState2 == 9) {
            drawLevelList();
        }
    }
    
    private static void drawLevelList()
    {
        int lineHeight = screenGraphics.getFont().getHeight();
        // The height is the entry count times the line height. For example, 5 entries at 16 pixels
        // give 80, so the first line's bottom sits at 110 and the list is centred on y 150.
        int finish = (rangeTable[(currentLevel * 3 + 1)] - rangeTable[(currentLevel * 3 + 0)] + 1) * lineHeight;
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
        screenGraphics.drawString(getText(rangeTable[currentLevel * 3 + 2]), 120, top - lineHeight, 33);
        for(int i = rangeTable[currentLevel * 3 + 0]; i <= rangeTable[currentLevel * 3 + 1]; i++)
        {
            if(i == selectedIndex) {
                screenGraphics.setColor(16776960);
            } else {
                screenGraphics.setColor(16777215);
            }
            screenGraphics.drawString(getText(levelData2[(i * 6 + 0)] + 276), 120, startY, 33);
            startY += lineHeight;
        }
        hudSprites[3].drawFrame(5, hudSprites[3].getFrameWidth(3), 150, 0);
        hudSprites[3].drawFrame(3, 240 - hudSprites[3].getFrameWidth(5), 150, 0);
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
                loadPack("/d5", 1L);
                break;
            case 2:
                hudSprites[4] = new SpriteSheet();
                hudSprites[4].load(takeChunk(0), 0);
                break;
            case 3:
                hudSprites[4].prepareImage(0, 0, -1, -1);
                hudSprites[4].buildFrames();
                unloadPack();
                break;
            case 4:
                loadPack("/d0");
                break;
            case 5:
                hudSprites[1] = new SpriteSheet();
                hudSprites[2] = new SpriteSheet();
                this.codeBuffer = takeChunk(0);
                hudSprites[1].load(takeChunk(2), 0);
                SpriteSheet.setData(this.codeBuffer);
                // The data is set again after each load, and the origin is the screen's horizontal
                // centre.
                SpriteSheet.lastResult = 120;
                hudSprites[2].load(takeChunk(3), 0);
                SpriteSheet.setData(this.codeBuffer);
                SpriteSheet.lastResult = 120;
                hudSprites[2].lineSpacing = 3;
                unloadPack();
                break;
            case 6:
                loadPack("/d5");
                // Row 1 holds 3 header ints followed by pairs. A length of 13, for example, gives
                // (13-3)>>1 = 5 sheets.
                menuSprites = new SpriteSheet[menuLayouts[1].length - 3 >> 1];
                break;
            case 7:
            case 8:
            case 9:
                // Each of steps 7, 8 and 9 loads one third of the sheets, from length*(step-7)/3
                // up to length*(step-6)/3. With 7 sheets that gives 0-1, 2-3 and 4-6, so every
                // index is covered once even when the count doesn't divide by three.
                for(int i = menuSprites.length * (step - 7) / 3; i < menuSprites.length * (step - 6) / 3; i++)
                {
                    menuSprites[i] = new SpriteSheet();
                    menuSprites[i].load(takeChunk(3 + i), 0);
                    menuSprites[i].prepareImage(0, 0, -1, -1);
                    menuSprites[i].buildFrames();
                }
                break;
            case 10:
                cursorSprite = new SpriteSheet();
                cursorSprite.load(takeChunk(8), 0);
                break;
            case 11:
                cursorSprite.prepareImage(0, 0, -1, -1);

                cursorSprite.buildFrames();
                unloadPack();
                break;
                   
            case 12:
                iconSprites = new SpriteSheet[23];
                loadPack("/d7");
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
                    iconSprites[i] = new SpriteSheet();
                    iconSprites[i].load(takeChunk(0 + i), 0);
                }
                break;
            case 18:
                unloadPack();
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
                        iconSprites[levelData2[(i * 6 + 4)]].prepareImage(1, 0, -1, -1);
                        iconSprites[levelData2[(i * 6 + 4)]].prepareImage(0, 0, -1, -1);
                        // A set bit in collectedMask at the item's index selects variant 0, and a
                        // clear bit selects variant 1.
                        if((iconCount & 1 << levelData2[(i * 6 + 4)]) != 0) {
                            iconSprites[levelData2[(i * 6 + 4)]].setPalette(0);
                        } else {
                            iconSprites[levelData2[(i * 6 + 4)]].setPalette(1);
                        }
                        iconSprites[levelData2[(i * 6 + 4)]].buildFrames();
                    }
                }
                break;
                    
            case 24:
                hudSprites[1].prepareImage(0, 0, -1, -1);
                hudSprites[1].prepareImage(1, 0, -1, -1);
                viewX = 0;
                viewY = -1;
                lastKey = -1;
                blinkPhase = 0;
                blinkTimer = 0;
                selectionMade = false;
                fontSprite = null;
                break;
            case 25:
                loadPack("/d5", 512L);
                break;
            case 26:
                shopSprite = new SpriteSheet();
                shopSprite.load(takeChunk(9), 0);
                break;
            case 27:

                shopSprite.prepareImage(0, 0, -1, -1);
                shopSprite.buildFrames();
                guitarIndex = (-shopSprite.getFrameWidth(0));
                unloadPack();
                outfitIndex = 2;
                cash = -1;
                break;
            case 28:
                if(!textReady) {
                    // Without the option this returns 32. That step has no case, so it only
                    // advances to 33, and dialog loading and sparkle setup (29 to 31) are skipped.
                    step += 3;
                } else {
                    // The shift binds looser than the addition, so this is 1 << (7 +
                    // currentCharacter).
                    loadPack("/d1", (long) (1 << 7 + activeSprite));
                }
                break;
            case 29:
                fontSprite = new SpriteSheet();
                fontSprite.load(takeChunk(7 + activeSprite), 0);
                unloadPack();
                break;
            case 30:
                fontSprite.prepareImage(0, 0, -1, -1);
                fontSprite.buildFrames();
                wrapWidth = 0;
                break;
            case 31:
                initSparkles();
                setSparkleLife();
                wrapIndex = 0;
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
                if(preloadIndex == -1) {
                    setMode(0);
                } else {
                    setMode(preloadIndex);
                }
                preloadIndex = -1;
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
        switch(fadeStep)
        {
            case 0:
                // Entries after the three header ints come in pairs, and cameraY2 picks the pair.
                // The value 101 in the first int of a pair makes that row save and leave.
                if(menuLayouts[fadeStep][3 + fadeTarget * 2 + 0] == 101)
                {
                    soundOn = false;


                    saveGame();
                    System.gc();
                    SaveManager.init();
                    SaveManager.writeSlot(getText(78), saveSlot);
                    setScreenState(20);
                    gameState2 = 13;
                }
                break;
            case 2:
            case 3:
            case 9:
                if(fadeStep == 9)
                {
                    loadingDone = false;
                }
                else
                {
                    if(fadeStep == 2) {
                        loadingDone = true;
                    }
                }
                changeState(7, 0);
                return;
        }
    }
    
    private void tickHeavyState()
    {
        if(gameState2 != 6) {
            return;
        }
        updateFrame();
    }
    
    private void clearResources()
    {
        hudSprites[1] = null;
        hudSprites[2] = null;
        codeBuffer = null;
        menuSprites = null;
        cursorSprite = null;
        selectionMade = false;
        fontSprite = null;
        releaseItemSprites();
        resetBonusItem();
    }
    
    private void setMode(int newMode)
    {
        fadeStep = newMode;
        fadeTarget = 0;
        viewX = 0;
        scoreValue = 0;
        resetKeys();
        resetBar();
        if(menuLayouts[fadeStep][0] != -1) {
            setScreenState(2);
            // A group or index of -1 falls back to the first entry.
            if(currentLevel == -1)
            {
                currentLevel = 0;
                selectedIndex = 0;
            }
            if((fadeStep == 5) || (fadeStep == 12) || (fadeStep == 11)) {
                setScreenState(3);
            }
            if(fadeStep == 8) {
                loadingDone = false;
            }
            if(selectedIndex == -1) {
                selectedIndex = 0;
            }
            if(fadeStep == 1) {
                fadeTarget = 0;
                if(viewY == -1) {
                    viewY = 0;
                }
                menuIndex = 0;
                fontSprite = null;
            }
            if((fadeStep == 2) && (soundIndex == 0) && (!purchaseFailed)) {
                fadeTarget = 0;
            }
            if(fadeStep == 2)
            {
                updateLevelLock();
                // This selects the first entry of the current page that is not cleared. When every
                // entry is cleared, selectedIndex keeps its old value.
                for(int i = rangeTable[(soundIndex * 3 + 0)]; i <= rangeTable[(soundIndex * 3 + 1)]; i++)
                {
                    if(soundVolumes[i] == 0)
                    {
                        selectedIndex = i;
                        break;
                    }
                }
                // The row is counted from the first entry of the current group.
                fadeTarget = (selectedIndex - rangeTable[(currentLevel * 3 + 0)]);
                // This keeps the cursor inside a four-row window. For example, cameraY2 5 with
                // offset 0 moves the offset to 2.
                if(fadeTarget - viewX >= 4) {
                    viewX = (fadeTarget - 4 + 1);
                }
                viewY = 1000;
                setScreenState(2);
            }
        } else if(gameState2 == 6) {
            setScreenState(0);
        }
        switch(fadeStep)
        {
            case 4:
                if((!bonusUnlocked) || (recordVersion == 0)) {
                    beginItem(401);
                }
                // If no intro item from 401 to 409 is active, one of 410 to 413 is picked from the
                // frame counter.
                if((cash < 401) || (cash > 409)) {
                    beginItem(0x19A + keepAliveCounter % 4);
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
                if(fadeStep == 2)
                {
                    beginItem(0);
                    break;
                }
                viewWidth = 0;
                beginItem(-1);
                if(fadeStep == 3)
                {
                    // A set bonus timer (not -1) skips the grading and goes straight to bonus
                    // stage 2.
                    if(pauseTime != -1L)
                    {
                        effectY = 0;
                        bonusTimer = 2; break;
                    }
                    // maxScore must be nonzero here. For example, 45 of 50 points is 90 percent
                    // and gives tier 4, while anything under 30 percent gives tier 0.
                    int percent = meterLevel * 100 / starCount;
                    bonusY = effectY;
                    bonusTimer = 0;
                    if(percent >= 90) {
                        viewHeight = 4;
                    } else if(percent >= 80) {
                        viewHeight = 3;
                    } else if(percent >= 50) {
                        viewHeight = 2;
                    } else if(percent >= 30) {
                        viewHeight = 1;
                    } else {
                        viewHeight = 0;
                    }
                }
                break;
            default:
                beginItem(menuLayouts[fadeStep][1]);
        }
        if(fadeStep == 0) {
            if(SaveManager.enabled) {
                // Index 11 is the first int of pair 4 (3 + 4*2), so the fifth row of stage 0
                // becomes the save row only when saving is enabled. Otherwise it is marked -1.
                menuLayouts[fadeStep][11] = 101;
            } else {
                menuLayouts[fadeStep][11] = -1;
            }
            activeSprite = -1;
        }
    }
    
    private void updateTimer()
    {
        // animTimer counts milliseconds up to 1000, then stops at -1. A value of -1 means idle.
        if(((fadeStep == 2) || (fadeStep == 7) || (fadeStep == 9)) && (viewY > -1))
        {
            viewY = ((int)(viewY + frameDelta));
            if(viewY >= 1000) {
                viewY = -1;
            }
        }
    }

    /**
     * Opens the target of the selected row. In chart mode, with a sprite chosen, a target of 1
     * goes to screen 4 with the first uncleared entry of the current page preselected.
     */
    private void openScreen() {
        // Screen 8 keeps the chosen row in cameraY for its later title lookup.
        if (fadeStep == 8) {
            popupX = fadeTarget;
        }
        if (activeSprite != -1 && menuLayouts[fadeStep][3 + fadeTarget * 2 + 1] == 1 && loadingDone) {
            // Leaves selectedIndex unchanged when every entry in the page range is cleared.
            for (int i = rangeTable[soundIndex * 3 + 0]; i <= rangeTable[soundIndex * 3 + 1]; i++) {
                if (soundVolumes[i] == 0) {
                    selectedIndex = i;
                    break;
                }

            }

            // Only the last page falls back to its final entry when the search left the index
            // below the range.
            if (selectedIndex < rangeTable[soundIndex * 3 + 0] && soundIndex == rangeTable.length / 3 - 1) {
                selectedIndex = rangeTable[soundIndex * 3 + 1];
            }

            // currentGroup only ever grows, so it records the furthest page reached.
            if (soundIndex > currentLevel) {
                currentLevel = soundIndex;
            }

            setMode(4);
        } else {
            setMode(menuLayouts[fadeStep][3 + fadeTarget * 2 + 1]);
        }

    }

    private void restartGame() {
        saveGame();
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
        soundOn = false;
        saveGame();
        System.gc();
        SaveManager.clearAll();
        SaveManager.writeSlot(getText(78), saveSlot);
        gameState2 = 13;
    }

    /**
     * Acts on the selected row when its target is -1, keyed on the current screen number.
     */
    private void handleScreenAction() {
        switch (fadeStep) {
        case 0 :
            // Label 87 opens the confirmation dialog unless one is already showing. Label 101
            // leaves to the menu.
            if (menuLayouts[fadeStep][3 + fadeTarget * 2 + 0] == 87) {
                if (displayMode != 2 && displayMode != 1) {
                    enterScreen(2);
                    return;
                }
            } else if (menuLayouts[fadeStep][3 + fadeTarget * 2 + 0] == 101) {
                exitToMenu();
                return;
            }
            break;
        case 1 :
            clearLoadingData();

            if (loadingDone) {
                for (int i = rangeTable[soundIndex * 3 + 0]; i <= rangeTable[soundIndex * 3 + 1]; i++) {
                    if (soundVolumes[i] == 0) {
                        selectedIndex = i;
                        break;
                    }
                }

                if (selectedIndex < rangeTable[soundIndex * 3 + 0] && soundIndex == rangeTable.length / 3 - 1) {
                    selectedIndex = rangeTable[soundIndex * 3 + 1];
                }

                if (soundIndex > currentLevel) {
                    currentLevel = soundIndex;
                }

                setMode(4);
            } else {
                popupWidth = fadeTarget;
                viewY = 0;
                setMode(7);
            }
            break;
        case 2 :
            // advanceBar 5 marks the action as started, so repeated presses do nothing.
            if (textColor != 5) {
                textPage = 0;
                setScreenState(-2);
                textColor = 5;
            }
            break;
        case 3 :
        case 6 :
            if (pauseTime != -1L) {
                if (fadeTarget == 0) {
                    // Flipping the sign of currentTrack is done together with state 5 here and in
                    // case 9.
                    currentTrack *= -1;
                    gameState2 = 5;
                } else {
                    setMode(0);
                }
                return;
            } else if (loadingDone) {
                if (comboShown) {
                    setMode(6);

                    beginItem(351 + levelData2[selectedIndex * 6 + 4]);
                    comboShown = false;
                    return;
                } else if (textReady) {
                    setMode(13);
                    outfitIndex = 56;
                    guitarIndex = 0;

                    prepareItem(99, true);
                    setScreenState(20);
                    return;
                } else if (pauseTime == -1L) {
                    // Remembers which entry gets highlighted on screen 2 and restarts its bar
                    // animation.
                    typingIndex = selectedIndex;
                    textScroll = 0;

                    textColor = 2;

                    if (isChapterComplete()) {
                        scoreChanged = true;
                    }
                } else {
                    textColor = 1;
                }

                setMode(2);
            } else {
                setMode(0);
            }

            saveGame();
            break;
        case 4 :
            textColor = 1;
            setMode(2);
            break;
        case 7 :
            popupY = fadeTarget;

            setMode(9);
            break;
        case 9 :
            popupHeight = fadeTarget;

            currentTrack *= -1;
            gameState2 = 5;
            break;
        case 10 :
            handleSelect();
            break;
        case 13 :
            saveGame();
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
            fadeTarget++;

            // (length - 3) >> 1 is the row count, because subtraction binds tighter than the
            // shift.
            if (fadeTarget >= menuLayouts[fadeStep].length - 3 >> 1) {
                fadeTarget = 0;
            }

            while (fadeTarget - viewX > 9) {
                viewX++;
            }
        }

        if (isKeyHeld(1028)) {
            fadeTarget--;

            if (fadeTarget < 0) {
                fadeTarget = (menuLayouts[fadeStep].length - 3 >> 1) - 1;
            }

            while (fadeTarget - viewX > 9) {
                viewX++;
            }
        }

    }

    /**
     * Same wraparound as the row cursor. It restarts animTimer so the detail view waits again
     * before loading.
     */
    private static void moveSelectionHorizontal() {
        if (isKeyHeld(8256)) {
            fadeTarget++;

            if (fadeTarget >= menuLayouts[fadeStep].length - 3 >> 1) {
                fadeTarget = 0;
            }

            viewY = 0;
        }

        if (isKeyHeld(4112)) {
            fadeTarget--;

            if (fadeTarget < 0) {
                fadeTarget = (menuLayouts[fadeStep].length - 3 >> 1) - 1;
            }

            viewY = 0;
        }

    }

    /**
     * Per-frame input, dispatched on the screen type at [2].
     */
    private void handleScreenInput() {
        switch (menuLayouts[fadeStep][2]) {
        case 0 :
            moveCursorRows();

            if (menuLayouts[fadeStep][3 + fadeTarget * 2 + 0] == -1) {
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
            if (textColor == 5) {
                return;
            }
            break;
        case 3 :
            updateMenu2();
            break;
        case 5 :
            updateItemMenu();
            break;
        case 7 :
            updateListMenu();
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
            if (wrapWidth == 0) {
                return;
            }
            break;
        }

        // Type 5 screens handle confirm inside moveSelection, so they are excluded here.
        if ((isKeyHeld(65536) || isKeyPressed(16416)) && cash == -1 && menuLayouts[fadeStep][2] != 5) {
            // Pending points are added to the total before the selection is acted on
            if (menuLayouts[fadeStep][2] == 3 && bonusY != 0 && pauseTime == -1L && bonusTimer <= 1) {
                recordSize += bonusY;
                bonusY = 0;
                bonusTimer = 2;
                return;
            }

            handleItemInput();
        } else if (isKeyHeld(32768) && (fadeLength == 2 || fadeLength == 3)) {
            if (menuLayouts[fadeStep][0] != -1) {
                // Type 1 outside chart mode returns to screen 8 instead of the stored parent.
                if (menuLayouts[fadeStep][2] == 1 && !loadingDone) {
                    setMode(8);
                } else {
                    setMode(menuLayouts[fadeStep][0]);
                }
            }
        } else {
            advanceBar();
        }

    }

    private void handleItemInput() {
        // A length of 4 or less has no complete row pair to read.
        if (menuLayouts[fadeStep].length > 4) {
            // Label 79 switches chart mode on before the target is followed.
            if (menuLayouts[fadeStep][3 + fadeTarget * 2 + 0] == 79) {
                loadingDone = true;
            }

            if (menuLayouts[fadeStep][2] == 1 && loadingDone) {
                activeSprite = fadeTarget;
            }

            if (menuLayouts[fadeStep][3 + fadeTarget * 2 + 1] != -1) {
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
        hudSprites[4].drawFrame(0, 120, 150, 0);

        cursorSprite.drawFrame(0, 120, 0, 0);
        cursorSprite.drawFrame(1, 0, 300, 0);

        if (menuLayouts[fadeStep][2] == 2 || menuLayouts[fadeStep][2] == 5) {
            drawText(1, hudSprites[1], formatNumber(recordSize), 215, 290, 40);
        }

        screenGraphics.setColor(0);
        screenGraphics.drawLine(0, 300 - cursorSprite.getFrameHeight(1), 240, 300 - cursorSprite.getFrameHeight(1));
    }

    private void drawTitle2() {
        String s;

        if (menuLayouts[fadeStep][2] == 4) {
            // Groups are shown one-based, so currentGroup 0 appears as 1.
            s = (new StringBuffer()).append(getText(398)).append(" ").append(currentLevel + 1).toString();
        } else if (menuLayouts[fadeStep][2] != 2 && menuLayouts[fadeStep][2] != 7) {
            if (menuLayouts[fadeStep][2] == 1 && !loadingDone) {
                s = getText(82);
            } else {
                s = getText(menuLayouts[fadeStep][1]);
            }
        } else if (menuLayouts[fadeStep][2] == 7) {
            s = getText(394 + popupX);
        } else {
            s = getText(rangeTable[currentLevel * 3 + 2]);
        }

        drawSmallText(0, s, 120, 4, 238, 18, 0, 17);
    }

    /**
     * Draws up to 9 rows from scrollOffset. Row pitch is cell height plus twice the padding, minus
     * 2.
     */
    private void drawItemList() {
        int j = viewX;
        for (int i = 0; j < menuLayouts[fadeStep].length - 3 >> 1 && i < 9; i++, j++) {
            if (menuLayouts[fadeStep][3 + j * 2 + 0] != -1) {
                String s;

                if (menuLayouts[fadeStep][3 + j * 2 + 0] == 79) {
                    if (bonusUnlocked && recordId != 0) {
                        s = (new StringBuffer()).append(getText(menuLayouts[fadeStep][3 + j * 2 + 0])).append(" ").append(recordId).append("%").toString();
                    } else {
                        s = getText(80);
                    }

                    // Total width of label and icon, used to place the icons symmetrically about
                    // the centre x of 120.
                    int k = loadSpriteData(s, hudSprites[1]) + hudSprites[3].getFrameWidth(11);
                    hudSprites[3].drawFrame(
                    11,
                    240 - k >> 1,
                    i * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + (hudSprites[3].getFrameHeight(11) >> 1) + 0,
                    0);

                    hudSprites[3].drawFrame(
                    11,
                    240 - (240 - k >> 1),
                    i * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + (hudSprites[3].getFrameHeight(11) >> 1) + 0,
                    0);
                } else {
                    s = getText(menuLayouts[fadeStep][3 + j * 2 + 0]);
                }

                if (menuLayouts[fadeStep][3 + j * 2 + 0] == 101) {
                    drawText(
                    j != fadeTarget ? 2 : 1,
                    hudSprites[1],
                    s,
                    120,
                    i * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + 0,
                    17);

                    if (soundOn && blinkPhase != 0 && j != fadeTarget) {
                        String s2 = "New!";
                        // The badge starts 4 px right of the centred label's right edge. For
                        // example, a 100 px label gives (240 + 100) / 2 + 4 = 174.
                        int l = (240 + loadSpriteData(s, hudSprites[1]) >> 1) + 4;
                        int j1 = loadSpriteData(s2, hudSprites[0]) + hudSprites[0].lineSpacing;
                        int l1 = i * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + 0 + 0;

                        // When the badge would pass x 236, it is moved left to end 4 px before 240
                        // and raised by one row.
                        if (l + j1 > 236) {
                            l -= l + j1 - 240 + 4;
                            l1 -= hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2;
                        }

                        screenGraphics.setColor(0xff0000);
                        screenGraphics.fillRect(l, l1, j1, hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing + hudSprites[0].lineSpacing);
                        drawTextLine(0, s2, l + 1, l1 + hudSprites[0].lineSpacing - 1, 20);
                    }
                } else if (j == fadeTarget) {
                    drawText(1, hudSprites[1], s, 120, i * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + 0, 17);
                } else {
                    drawText(0, hudSprites[1], s, 120, i * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + 0, 17);
                }

                // Scroll arrows appear only when there are more than 9 rows.
                if (menuLayouts[fadeStep].length - 3 >> 1 > 9) {
                    hudSprites[3].drawFrame(13 + blinkPhase, 120, cursorSprite.getFrameHeight(0) - hudSprites[3].getFrameHeight(13) - 0, 0);
                    hudSprites[3].drawFrame(15 + blinkPhase, 120, 300 - cursorSprite.getFrameHeight(1) + 0, 0);
                }
            }
        }
    }

    /**
     * Counts frame time. After 1000 ms it stops (-1) and starts the staged load at stage 0.
     */
    private void updateAnimTimer() {
        if (viewY != -1) {
            viewY += (int) frameDelta;

            if (viewY >= 1000) {
                viewY = -1;
                scoreValue = 0;
                menuIndex = 0;
                selectionMade = true;
            }
        }

    }

    /**
     * Loads one stage per call, so the load is spread over frames. fadeLevel is the progress
     * percent shown in the bar.
     */
    private void runLoadingStep() {
        switch (scoreValue) {
        // The stage after 4 closes the loader and rewinds the animation. cheatCode keeps counting,
        // but dialogOpen is false, so no more stages run.
        default :
            selectionMade = false;
            menuCount = 0;
            break;
        case 0 :
            clearLoadingData();
            break;
        case 1 :
            fontSprite = new SpriteSheet();
            menuIndex = 35;
            break;
        case 2 :
            // Shift binds looser than addition, so this is 1 << (7 + cameraY2). Row 2 gives 512.
            loadPack("/d1", (long) (1 << 7 + fadeTarget));
            fontSprite.load(takeChunk(7 + fadeTarget), 0);
            unloadPack();
            menuIndex = 60;
            break;
        case 3 :
            fontSprite.prepareImage(0, 0, -1, -1);
            menuIndex = 90;
            break;
        case 4 :
            fontSprite.buildFrames();
            menuIndex = 100;
            break;
        }
        scoreValue++;
    }

    private static void clearLoadingData() {
        menuIndex = 20;
        fontSprite = null;
        System.gc();
    }

    /**
     * Detail view for one row. Text fills the area between the sprite bottom and 244 minus the
     * bottom panel height.
     */
    private void drawItemDetail() {
        int i = 244 + -cursorSprite.getFrameHeight(1);
        updateAnimTimer();

        // Eases the scroll back by 6 per frame, never below 0.
        viewX -= 6;

        if (viewX < 0) {
            viewX = 0;
        }

        // Rows past the end of sprites draw nothing here.
        if (fadeTarget < menuSprites.length) {
            menuSprites[fadeTarget].drawFrame(0, 80, cursorSprite.getFrameHeight(0), 0);

            int j = cursorSprite.getFrameHeight(0) + menuSprites[fadeTarget].getFrameHeight(0);
            drawText(1, hudSprites[1], getText(menuLayouts[fadeStep][3 + fadeTarget * 2 + 0]), 80, j + (i - j >> 1) + 0, 33);

            if (viewY == -1) {
                outfitIndex = 56;
                drawBottomPanel(94 + fadeTarget, false);
            } else {
                outfitIndex = 56;
                drawBottomPanel(-1, false);
            }

            if (hudMode == 0) {
                int k = 80 + (menuSprites[fadeTarget].getFrameWidth(0) >> 1);
                int l = k + (240 - k >> 1);

                if (selectionMade) {
                    screenGraphics.setColor(0xf4b300);
                    // Bar width is scaled to 60 px. fadeLevel 60 fills 36 px.
                    screenGraphics.fillRect(l - 15, cursorSprite.getFrameHeight(0) + (i - cursorSprite.getFrameHeight(0) >> 1), menuIndex * 60 / 100, 5);
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(l - 15, cursorSprite.getFrameHeight(0) + (i - cursorSprite.getFrameHeight(0) >> 1), 60, 5);
                    // Returns while loading, so the dialog sprite is not drawn before it is ready.
                    runLoadingStep();
                    return;
                }

                if (fontSprite != null && viewY == -1) {
                    int i1 = fontSprite.getFrame(0, 0);
                    int j1 = fontSprite.getFrameHeight(i1) + fontSprite.getOffset(i1);
                    fontSprite.drawSequence(0, menuCount, l, cursorSprite.getFrameHeight(0) + (i - cursorSprite.getFrameHeight(0) >> 1) + (fontSprite.getFrameHeight(i1) >> 1) - j1, 0);
                    // Advances the animation frame only on odd frameCount, so at half the frame
                    // rate. It wraps to 0 after the last frame.
                    menuCount += keepAliveCounter & 1;

                    if (fontSprite.getFrameCount(0) <= menuCount) {
                        menuCount = 0;
                    }
                }
            }
        }
    }

    private void drawScreenContent() {
        switch (menuLayouts[fadeStep][2]) {
        case 0 :
            drawItemList();
            break;
        case 1 :
            drawItemDetail();
            break;
        case 2 :
            drawLevelList3();
            break;
        case 3 :
            drawStats();
            break;
        case 4 :
            drawChapterTitle();
            break;
        case 5 :
            drawItemMenu();
            break;
        case 6 :
            drawChallenger();
            break;
        case 7 :
            drawListMenu();
            break;
        case 10 :
            drawMenu();
            break;
        case 11 :
            layoutLines(true);
            break;
        case 12 :
            stepScreen();
            break;
        case 13 :
            updateTitleScreen();
            break;
        case 14 :
            enterIntro();
            break;
        }
    }

    private void drawItemLabel() {
        if (menuLayouts[fadeStep].length == 4) {
            return;
        }

        if (displayMode != 2 && displayMode != 1) {
            String s;

            if (menuLayouts[fadeStep][3 + fadeTarget * 2 + 0] == 79) {
                if (bonusUnlocked && recordId != 0) {
                    s = (new StringBuffer()).append(getText(menuLayouts[fadeStep][3 + fadeTarget * 2 + 0])).append(" ").append(recordId).append("%").toString();
                } else {
                    s = getText(80);
                }
            } else {
                s = getText(menuLayouts[fadeStep][3 + fadeTarget * 2 + 0]);
            }

            // Vertical centre of the selected row, relative to the top of the list after
            // scrolling.
            int i = (fadeTarget - viewX) * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2 >> 1) + cursorSprite.getFrameHeight(0) + 0;
            int j = loadSpriteData(s, hudSprites[1]) + hudSprites[3].getFrameWidth(3);

            if (menuLayouts[fadeStep][3 + fadeTarget * 2 + 0] == 79) {
                // Label 79 has side icons, so the markers sit 1.5 icon widths further out.
                j += hudSprites[3].getFrameWidth(11) + (hudSprites[3].getFrameWidth(11) >> 1);
            }
            // Markers swap between frames 3/4 and 5/6 as blinkPhase toggles.
            hudSprites[3].drawFrame(3 + blinkPhase, 240 - j >> 1, i, 0);
            hudSprites[3].drawFrame(5 + blinkPhase, 240 - (240 - j >> 1), i, 0);
        }
    }

    private void drawSpriteCaption() {
        if (menuLayouts[fadeStep].length == 4) {
            return;
        } else {
            String s = getText(menuLayouts[fadeStep][3 + fadeTarget * 2 + 0]);
            int i = cursorSprite.getFrameHeight(0) + menuSprites[fadeTarget].getFrameHeight(0);
            int j = i + (244 + -cursorSprite.getFrameHeight(1) - i >> 1);
            int k = loadSpriteData(s, hudSprites[1]) + hudSprites[3].getFrameWidth(3);
            hudSprites[3].drawFrame(5 + blinkPhase, 80 - (k >> 1) - hudSprites[3].getFrameWidth(5), j, 0);
            hudSprites[3].drawFrame(3 + blinkPhase, 80 + (k >> 1) + hudSprites[3].getFrameWidth(5), j, 0);
            return;
        }
    }

    private void drawExtras() {
        switch (menuLayouts[fadeStep][2]) {
        case 0 :
            drawItemLabel();
            break;
        case 1 :
            drawSpriteCaption();
            break;
        case 2 :
            drawPageArrows();
            return;
        case 3 :
            drawCursorArrows();
            return;
        case 4 :
        case 6 :
            return;
        case 5 :
            drawSideArrows();
            return;
        case 7 :
            drawListCursor();
            break;
        }
    }

    /**
     * Order matters: each step draws over the one before it, so the background goes first and the
     * extras last.
     */
    private void drawFrame2() {
        drawBackground();
        drawTitle2();
        drawScreenContent();
        drawItemPanel();
        drawItemBar();
        drawExtras();
    }

    private void updateFrame() {
        // baseIndex -1 resets screen state. Screens 2 and 7 then get state 2 instead of 0.
        if (fadeLength == -1) {
            setScreenState(0);

            if (fadeStep == 2 || fadeStep == 7) {
                setScreenState(2);
            }
        }

        if (exitRequested) {
            queueTrack(0, cursorY);
        }

        blinkTimer += (int) frameDelta;

        // Blinks at 250 ms while type 2 shows advanceBar 2, otherwise at 500 ms. The +1 & 1 keeps
        // blinkPhase at 0 or 1.
        if (menuLayouts[fadeStep][2] == 2 && textColor == 2) {
            if (blinkTimer >= 250) {
                blinkPhase = blinkPhase + 1 & 1;
                blinkTimer = 0;
            }
        } else if (blinkTimer >= 500) {
            blinkPhase = blinkPhase + 1 & 1;
            blinkTimer = 0;

            // Each blink after the action has started advances actionCode by one.
            if (menuLayouts[fadeStep][2] == 2 && textColor == 5) {
                textPage++;
            }
        }

        updateTimer();
        drawFrame2();

        // Fires once when the countdown crosses zero. Setting -1 stops it from repeating.
        if (lastKey > 0) {
            lastKey -= (int) frameDelta;

            if (lastKey <= 0) {
                if (menuLayouts[fadeStep][2] != 2 && menuLayouts[fadeStep][2] != 7) {
                    queueTrack(0, levelData2[selectedIndex * 6 + 0]);
                }

                lastKey = -1;
            }

        }

        // While a dialog (displayMode 1 or 2) is shown, normal screen input is not processed.
        if (displayMode == 2 || displayMode == 1) {
            updateMenu();

            if (menuLayouts[fadeStep][2] == 0) {
                drawMenuItems(423);

                // displayMode 3 after updateMenu means the dialog was accepted.
                if (displayMode == 3) {
                    restartGame();
                    return;
                }
            } else if (menuLayouts[fadeStep][2] == 10) {
                if (displayMode == 2) {
                    drawMenuItems(422);
                } else if (displayMode == 1) {
                    drawMenuItems(424);
                    // Dialog mode 1 on type 10 resets the cursor to the first row.
                    fadeTarget = 0;
                }

                if (displayMode == 3) {
                    resetGame2();
                    enterScreen(1);
                    return;
                }
            } else if (menuLayouts[fadeStep][2] == 2) {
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
        bonusX = 0;

        if (stageScores == null) {
            stageScores = new int[30];
            stageScores[0] = 0;

            for (int i = 1; i < 30; i++) {
                stageScores[i] = -1;
            }
        }

    }

    /**
     * Steps through the history stack. Down pushes an entry and is limited by the last page's line
     * count. Up pops, never below index 0.
     */
    private void handleHistoryNav() {
        if (isKeyHeld(2304)) {
            bonusX++;
            fadeTarget = stageScores[bonusX];
            layoutLines(false);

            if (fadeTarget >= 121 + (stageTextIds.length - 1) * ((300 - cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0) / (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing))) {
                fadeTarget = 121 + (stageTextIds.length - 1) * ((300 - cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0) / (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing)) - 1;
                bonusX--;
            }

            return;
        }
        if (isKeyHeld(1028)) {
            bonusX--;

            if (bonusX < 0) {
                bonusX = 0;
            }

            fadeTarget = stageScores[bonusX];
        }

    }

    /**
     * Joins text keys pageStarts[index] up to pageStarts[index + 1] - 1 with spaces, so index + 1
     * must be a valid entry.
     */
    private void drawTextBlock(int index) {
        short h = cursorSprite.getFrameHeight(0);
        drawTextLine(1, getText(stageNameIds[index]), 120, h, 17);
        int y = h + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing);

        String text = "";
        int k = 0;

        for (int l = stageTextIds[index]; l < stageTextIds[index + 1]; l++) {
            text = (new StringBuffer()).append(text).append(getText(l)).append(" ").toString();
        }

        hudSprites[0].wrapText(text, 238, 300);
        // + binds tighter than <<, so the spacing is twice (cell height + padding).
        drawTextBox(0, text, 120, y, 240, hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing << 1, 0, 17);
    }

  private void layoutLines(boolean draw) {
    // cameraY2 is the scroll row here; text entries below 238 are wrapped and fitted line by line,
    // later ones are paged by a fixed line count.
    if (fadeTarget + 117 < 238) {
      int y = cursorSprite.getFrameHeight(0);
      int spare = 0;
      int endIndex = 0;
      int row = fadeTarget;
      short[] widths;
      // lay out text lines until the visible area between the panel bars is full
      for (; y < cursorSprite.getFrameHeight(0) + (300 - cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0)
          && row + 117 < 238; y += (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing)
              * widths[0], row++) {
        String text = resolveTemplate(row + 117);
        // widths[0] is taken as the number of wrapped lines, so y advances by that many line
        // heights.
        widths = hudSprites[0].wrapText(
            text, 230, hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing << 1);
        if (y + widths[0] * (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) >= cursorSprite.getFrameHeight(0)
            + (300 - cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0)) {
          endIndex = row;
          break;
        }
        // Rows at or past the recorded page end are measured but not drawn.
        if (draw && row < stageScores[bonusX + 1]) {
          hudSprites[0].drawWrappedText(
              text, widths, 120, y, 0, 3, 17);
        }
      }
      // -1 marks a page end not yet measured. It becomes the row after the last line of length 1
      // or less at or before the stop row, so pages break at short lines; if that leaves the page
      // empty or backs up more than two rows, the stop row is used instead.
      if (stageScores[bonusX + 1] == -1) {
        String text;
        for (text = getText(
            row + 117); text
                .length() > 1; text = getText(row + 117)) {
          row--;
        }
        if (text.length() <= 1) {
          row++;
        }
        stageScores[bonusX + 1] = row;
        if (stageScores[bonusX] == stageScores[bonusX + 1]
            || endIndex - row > 2) {
          stageScores[bonusX + 1] = endIndex;
        }
      }
    } else {
      if (draw) {
        drawTextBlock(
            (fadeTarget + 117 - 238) / ((300 - cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15)
                - cursorSprite.getFrameHeight(0) + 0) / (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing)));
      }
      if (stageScores[bonusX + 1] == -1) {
        stageScores[bonusX + 1] = stageScores[bonusX]
            + (300 - cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0)
                / (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing);
      }
    }
    drawArrows();
  }

  private void drawArrows() {
    if (fadeTarget != 0) {
      hudSprites[3].drawFrame(
          13 + blinkPhase, 120, cursorSprite.getFrameHeight(0) - hudSprites[3].getFrameHeight(13), 0);
    }
    // The down arrow shows until the scroll row reaches the last page start; arrow frames are 13
    // and 15 plus blinkPhase.
    if (fadeTarget < 121 + (stageTextIds.length - 2)
        * ((300 - cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0)
            / (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing))) {
      hudSprites[3].drawFrame(
          15 + blinkPhase, 120, 300 - cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) + 10, 0);
    }
  }

  private void resetCursor() {
    unlockIndex = 0;
    beginItem(-1);
  }

  private static void moveCursorRow() {
    // chainCount + 103 stays within 103..115; stepping past 115 wraps to 0 and below 0 wraps to
    // 12.
    if (isKeyHeld((1 << 13) | (1 << 6)) || isKeyHeld(1 << 6)) {
      unlockIndex++;
      // entry 109 is skipped
      if (unlockIndex + 103 == 109) {
        unlockIndex++;
      }
      if (unlockIndex + 103 > 115) {
        unlockIndex = 0;
        return;
      }
    } else if (isKeyHeld((1 << 12) | (1 << 4)) || isKeyHeld(1 << 4)) {
      unlockIndex--;
      if (unlockIndex + 103 == 109) {
        unlockIndex--;
      }
      if (unlockIndex < 0) {
        unlockIndex = 12;
        return;
      }
    }
  }

  private void stepScreen() {
    drawChainResult();
  }

  private void handleSelect() {
    // Rows: 0 toggles attractMode, 1 isMuted, 2 currentBank, 3 cycles saveSlot, 4 enters screen 2
    // when allowed.
    if (fadeTarget == 4) {
      if (bonusUnlocked && displayMode != 2 && displayMode != 1) {
        enterScreen(2);
        return;
      }
    } else if (fadeTarget == 2) {
      // Precedence makes this (currentBank + 1) & 1, flipping between 0 and 1.
      totalScore = totalScore + 1 & 1;
      return;
    } else if (fadeTarget == 3) {
      saveSlot++;
      if (saveSlot >= 7) {
        saveSlot = 0;
      }
      // The shift binds after the addition, so slot 2 requests chunks 4 and 5, mask 0x30.
      loadPack(
          "/str", (long) ((1 << 0 + 2 * saveSlot) | (1 << 1 + 2 * saveSlot)));
      setTileData(0, takeChunk(
          0 + 2 * saveSlot), takeChunk(
              1 + 2 * saveSlot));
      unloadPack();
      return;
    } else if (fadeTarget == 0) {
      attractMode = !attractMode;
      if (attractMode) {
        lastKey = 1500;
        return;
      } else {
        stopPlayback();
        return;
      }
    } else if (fadeTarget == 1) {
      firstRun = !firstRun;
      if (firstRun) {
        vibrate2(100);
        return;
      }
    }
  }

  private static void moveMenuSelection() {
    // cameraY2 is reused as the menu row 0..4; row 4 exists only when bonusUnlocked, and both
    // directions wrap around it.
    if (isKeyHeld((1 << 11) | (1 << 8))) {
      fadeTarget++;
      if (!bonusUnlocked && fadeTarget == 4) {
        fadeTarget++;
      }
      if (fadeTarget >= 5) {
        fadeTarget = 0;
        return;
      }
    } else if (isKeyHeld((1 << 10) | (1 << 2))) {
      fadeTarget--;
      if (!bonusUnlocked && fadeTarget == 4) {
        fadeTarget--;
      }
      if (fadeTarget < 0) {
        if (bonusUnlocked) {
          fadeTarget = 4;
          return;
        } else {
          fadeTarget = 3;
          return;
        }
      }
    }
  }

  private void drawMenu() {
    // Centres four rows of height font height + 2 * spacing - 2 in 150 pixels; the subtraction
    // happens before the shift.
    int offset = 150 - 4 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) >> 1;
    String text1;
    if (attractMode) {
      text1 = new StringBuffer().append(getText(417)).append(" ")
          .append(getText(420)).toString();
    } else {
      text1 = new StringBuffer().append(getText(417)).append(" ")
          .append(getText(421)).toString();
    }
    // The selected row is drawn with style 1 and also passed to drawLabel.
    if (fadeTarget == 0) {
      drawText(1, hudSprites[1], text1, 120,
          0 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0)
              + offset,
          17);
      drawLabel(text1, 0 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0)
          + offset);
    } else {
      drawText(0, hudSprites[1], text1, 120,
          0 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0)
              + offset,
          17);
    }
    String text2;
    if (firstRun) {
      text2 = new StringBuffer().append(getText(418)).append(" ")
          .append(getText(420)).toString();
    } else {
      text2 = new StringBuffer().append(getText(418)).append(" ")
          .append(getText(421)).toString();
    }
    if (fadeTarget == 1) {
      drawText(1, hudSprites[1], text2, 120,
          1 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0)
              + offset,
          17);
      drawLabel(text2, 1 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0)
          + offset);
    } else {
      drawText(0, hudSprites[1], text2, 120,
          1 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0)
              + offset,
          17);
    }
    String text3 = new StringBuffer().append(getText(416)).append(" ")
        .append(totalScore + 1).toString();
    if (fadeTarget == 2) {
      drawText(1, hudSprites[1], text3, 120,
          2 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + offset,
          17);
      drawLabel(text3, 2 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0)
          + offset);
    } else {
      drawText(0, hudSprites[1], text3, 120,
          2 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + offset,
          17);
    }
    String text4 = getText(9 + saveSlot);
    if (fadeTarget == 3) {
      drawText(1, hudSprites[1], text4, 120,
          3 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + offset,
          17);
      drawLabel(text4, 3 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0)
          + offset);
    } else {
      drawText(0, hudSprites[1], text4, 120,
          3 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + offset,
          17);
    }
    String text5 = getText(419);
    if (fadeTarget == 4) {
      drawText(1, hudSprites[1], text5, 120,
          4 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + offset,
          17);
      drawLabel(text5, 4 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1)
          - 2) + cursorSprite.getFrameHeight(0) + offset);
      return;
    } else if (bonusUnlocked) {
      drawText(0, hudSprites[1], text5, 120,
          4 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + offset,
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
      fadeTarget = fadeTarget + 1 & 1;
    }
  }

  private void updateStage() {
    switch (bonusTimer) {
      case 0:
        // Stage 0 waits until 1200 units of frameDelta have built up before the bonus starts
        // counting.
        viewWidth += (int) frameDelta;
        if (viewWidth >= 1200) {
          bonusTimer = 1;
        }
        break;
      case 1:
        if (bonusY > 0) {
          viewWidth = 0;
          // move one chunk of the pending bonus, sized by its highest decimal digit
          for (int step = 1000000; step > 0; step /= 10) {
            // Each call moves a quarter of the highest power of ten not above pendingBonus, or a
            // single point once it is below 10: 5000 moves 250 and leaves 4750, 10 moves 2. The
            // chunk never exceeds pendingBonus, so it cannot go negative, and reaching 0 moves to
            // stage 2.
            if (bonusY / step >= 1) {
              if (step != 1) {
                step >>= 2;
              }
              recordSize += step;
              bonusY -= step;
              if (bonusY == 0) {
                bonusY = 0;
                bonusTimer = 2;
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
    if (loadingDone) {
      if (selectedIndex == 0) {
        drawText(0, hudSprites[1],
            getText(275), 120, cursorSprite.getFrameHeight(0), 17);
      } else {
        // levelData holds six values per entry: offset 0 feeds this text and loadBoard, 3 the
        // second line, 2 the percentage divisor.
        drawText(0, hudSprites[1],
            getText(levelData2[selectedIndex * 6 + 0] + 276),
            120, cursorSprite.getFrameHeight(0), 17);
      }
    } else {
      drawText(0, hudSprites[1],
          getText(276 + popupY), 120, cursorSprite.getFrameHeight(0), 17);
    }
    int row1 = 0 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    if (loadingDone) {
      drawText(0, hudSprites[1],
          getText(303 + levelData2[selectedIndex * 6 + 3]),
          120, row1 + cursorSprite.getFrameHeight(0), 17);
    } else {
      drawText(0, hudSprites[1],
          getText(303 + popupHeight), 120, row1 + cursorSprite.getFrameHeight(0), 17);
    }
    int row2 = row1 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    drawText(0, hudSprites[1], getText(310), 7, cursorSprite.getFrameHeight(0) + row2, 0);
    // -1 is shown as 100% and unlocks the extra totals; otherwise bonusTimer3 is divided by the
    // stage length in long arithmetic, so 97500 against delayTable[0]'s 195000 shows 50%.
    if (pauseTime == -1L) {
      drawText(1, hudSprites[1], "100%", 233, cursorSprite.getFrameHeight(0) + row2, 24);
    } else if (loadingDone) {
      drawText(1, hudSprites[1],
          new StringBuffer().append("").append(
              pauseTime * 100L / levelData2[selectedIndex * 6 + 2])
              .append("%").toString(),
          233, cursorSprite.getFrameHeight(0) + row2, 24);
    } else {
      drawText(1, hudSprites[1],
          new StringBuffer().append("").append(pauseTime * 100L / trackDurations[popupY]).append("%").toString(),
          233, cursorSprite.getFrameHeight(0) + row2, 24);
    }
    int row3 = row2 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    if (pauseTime == -1L) {
      drawText(0, hudSprites[1],
          getText(311), 7, cursorSprite.getFrameHeight(0) + row3, 0);
      drawText(1, hudSprites[1],
          new StringBuffer().append("").append(meterLevel).append("/")
              .append(starCount).toString(),
          233, cursorSprite.getFrameHeight(0) + row3, 24);
    }
    int row4 = row3 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    if (pauseTime == -1L) {
      drawText(0, hudSprites[1],
          getText(312), 7, cursorSprite.getFrameHeight(0) + row4, 0);
      drawText(1, hudSprites[1],
          new StringBuffer().append("").append(crowdLevel).append("/")
              .append(meterLevel).toString(),
          233, cursorSprite.getFrameHeight(0) + row4, 24);
    }
    int row5 = row4 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    drawText(0, hudSprites[1], getText(313), 7, cursorSprite.getFrameHeight(0) + row5, 0);
    // maxScore must be non-zero here; the division truncates, so 2 of 3 shows 66%.
    drawText(1, hudSprites[1],
        new StringBuffer().append("").append(crowdLevel * 100 / starCount)
            .append("%").toString(),
        233, cursorSprite.getFrameHeight(0) + row5, 24);
    int row6 = row5 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    // Later rows appear by bonusStage: rows 6 and 7 from stage 1, the choice or result line from
    // stage 2.
    if (bonusTimer < 1) {
      return;
    }
    if (pauseTime == -1L) {
      drawText(0, hudSprites[1], getText(314),
          7, cursorSprite.getFrameHeight(0) + row6, 0);
      drawText(1, hudSprites[1],
          formatNumber(effectY),
          233, cursorSprite.getFrameHeight(0) + row6, 24);
    }
    int row7 = row6 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    if (pauseTime == -1L) {
      drawText(0, hudSprites[1], getText(400),
          7, cursorSprite.getFrameHeight(0) + row7, 0);
      drawText(1, hudSprites[1],
          formatNumber(recordSize),
          233, cursorSprite.getFrameHeight(0) + row7, 24);
    }
    if (bonusTimer < 2) {
      return;
    }
    if (pauseTime != -1L) {
      row7 += 0;
      drawText(0, hudSprites[1], getText(316),
          120, cursorSprite.getFrameHeight(0) + row7, 17);
      int row8 = row7
          + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2 << 1);
      // cameraY2 picks between the choices at x 60 and 180, toggled by updateMenu2;
      // drawCursorArrows uses the same columns.
      if (fadeTarget == 0) {
        drawText(1, hudSprites[1], getText(307),
            60, cursorSprite.getFrameHeight(0) + row8, 3);
        drawText(0, hudSprites[1], getText(308),
            180, cursorSprite.getFrameHeight(0) + row8, 3);
        return;
      } else {
        drawText(0, hudSprites[1], getText(307),
            60, cursorSprite.getFrameHeight(0) + row8, 3);
        drawText(1, hudSprites[1], getText(308),
            180, cursorSprite.getFrameHeight(0) + row8, 3);
        return;
      }
    }
    if (bonusY == 0) {
      int row8 = row7
          + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2
              + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2 >> 1));
      drawText(0, hudSprites[1], getText(315),
          7, cursorSprite.getFrameHeight(0) + row8, 0);
      drawText(1, hudSprites[1],
          getText(317 + viewHeight),
          233, cursorSprite.getFrameHeight(0) + row8, 24);
    }
  }

  private void drawCursorArrows() {
    if (pauseTime == -1L) {
      return;
    }
    int temp;
    // This works out to nine row heights plus the top bar plus 5, the line where drawStats draws
    // the two choices.
    int y = (temp = 4 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)
        + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)
        + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2 << 1) + cursorSprite.getFrameHeight(0) - 0 + 5)
        + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2
            + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1)
                - 2));
    int spare = 0;
    int x;
    if (fadeTarget == 0) {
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
    loadPack("/d4");
    int setIndex;
    int levelIndex;
    if (loadingDone) {
      setIndex = selectedIndex + 11;
      levelIndex = levelData2[selectedIndex * 6 + 0];
    } else {
      // Eight sets per contactDamage value: chartIndex 3 with contactDamage 1 reads set 67.
      setIndex = 56 + popupY + popupX * 8;
      levelIndex = popupY;
    }
    noteTimes = readPackedInts(setIndex, true);
    // The decoded array holds frameY, frameW, frameH triples; a trailing partial triple is
    // ignored.
    noteCount = noteTimes.length / 3;
    noteTypes = new int[noteCount];
    noteLanes = new int[noteCount];
    noteStates = new int[noteCount];
    for (int index = 0; index < noteCount; index++) {
      noteTypes[index] = noteTimes[index * 3];
      noteLanes[index] = noteTimes[index * 3 + 1];
      noteStates[index] = noteTimes[index * 3 + 2];
    }
    noteTimes = null;
    noteScores = readPackedInts(levelIndex, true);
    unloadPack();
    int k = 0;
    int first;
    // Finds the first two markers, entries whose frameW is 4 or less; the data must hold at least
    // two of them.
    for (first = 0; noteLanes[first] > 4; first++) {

    }
    int second;
    for (second = first + 1; noteLanes[second] > 4; second++) {

    }
    // Entries before the second marker stay where they are; from here each kept entry is copied
    // down to index write.
    int write = second;
    // compact the entries: drop those covered by the previous one and trim overlaps
    for (; second < noteCount; second++) {
      if (noteLanes[second] <= 4) {
        // A marker lying wholly inside the previous marker's span is dropped and does not become
        // the new previous marker.
        if (noteTypes[first] <= noteTypes[second]
            && noteTypes[first] + noteStates[first] >= noteTypes[second] + noteStates[second]) {
          continue;
        }
        // write + first - second is the compacted slot of the previous marker, since every entry
        // between two markers is kept. With a gap of at most 300 the earlier marker is cut to 301
        // and this one is pushed past it: y 100 height 500 then y 250 height 400 give heights 301
        // and 248, this one starting at 402. A wider gap cuts the earlier marker to end where this
        // one starts.
        if (noteTypes[first] <= noteTypes[second] && noteTypes[second] < noteTypes[first] + noteStates[first]) {
          int gap;
          if ((gap = noteTypes[second] - noteTypes[first]) <= 300) {
            noteStates[write + first - second] = 301;
            noteTypes[second] += 302 - gap;
            noteStates[second] -= 302 - gap;
          } else {
            noteStates[write + first - second] = gap;
          }
        }
        first = second;
      }
      noteTypes[write] = noteTypes[second];
      noteLanes[write] = noteLanes[second];
      noteStates[write] = noteStates[second];
      write++;
    }
    // Only the first hitBox entries are valid from here; the arrays keep their old length.
    noteCount = write;
  }

  private void releaseBoard() {
    noteTypes = null;
    noteLanes = null;
    noteStates = null;
    noteScores = null;
  }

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
          SpriteSheet.setTarget(screenGraphics);
          hudSprites[4].drawFrame(0, 120, 150, 0);

          SpriteSheet.setTarget(previousGraphics);
          hudSprites[4] = null;

          screenGraphics = previousGraphics;
          demoMode = true;
          break;
        }

        case 2:
          {
            loadBoard();
            break;
          } // end of case

        case 3:
          {
            loadPack("/d1");
            break;
          }

        case 4:
          {
            hudSprites[5] = new SpriteSheet();
            hudSprites[5].load(takeChunk(0), 0);
            break;
          } // end of case

        case 5:
          {
            hudSprites[7] = new SpriteSheet();
            hudSprites[7].load(takeChunk(2), 0);
            hudSprites[8] = new SpriteSheet();
            hudSprites[8].load(takeChunk(3), 0);

            break;
          } // end of case

        case 6:
          {
            hudSprites[6] = new SpriteSheet();
            hudSprites[6].load(takeChunk(4), 0);

            unloadPack();
            break;
          } // end of case

        case 7:
          {

            loadPack("/d0");
            break;
          }

        case 8:
          {
            hudSprites[1] = new SpriteSheet();
            hudSprites[2] = new SpriteSheet();
            codeBuffer = takeChunk(0);
            hudSprites[1].load(takeChunk(2), 0);
            // Both sheets get the data from block 0 of the resource just loaded, applied right
            // after each load.
            SpriteSheet.setData(codeBuffer);
            hudSprites[2].load(takeChunk(3), 0);
            SpriteSheet.setData(codeBuffer);

            hudSprites[2].lineSpacing = 3;

            unloadPack();

            break;
          } // end of case

        case 9:
          {
            for (int i = 0; i < hudSprites[2].paletteCount; i++) {
              hudSprites[2].prepareImage(i, 0, -1, -1);
            }
            hudSprites[2].buildFrames();

            // The last frame of hudSprites[1] gets no range.
            for (int i = 0; i < hudSprites[1].paletteCount - 1; i++) {
              hudSprites[1].prepareImage(i, 0, -1, -1);
            }
            hudSprites[1].buildFrames();
            break;
          } // end of case

        case 23:
          {
            hudSprites[8].prepareImage(0, 0, -1, -1);
            hudSprites[8].buildFrames();

            effectData = new int[4];
            break;
          } // end of case

        case 24:
          {
            loadPack("/d2");
            break;
          } // end of case

        case 25:
          {
            effectSprites = new SpriteSheet[2];
            for (int i = 0; i < this.effectSprites.length; i++) {

              effectSprites[i] = new SpriteSheet();
              effectSprites[i].load(takeChunk(1 + i), 0);

              effectSprites[i].prepareImage(0, 0, -1, -1);
              effectSprites[i].buildFrames();
            }
            unloadPack();
            break;
          } // end of case

        case 26:
          {
            loadPack("/d1");
            break;
          }

        case 27:
          {
            hudSprites[12] = new SpriteSheet();
            hudSprites[12].load(takeChunk(7 + (GameState.loadingDone ? GameState.activeSprite : this.popupWidth)), 0);

            break;
          } // end of case

        case 29:
          {
            hudSprites[10] = new SpriteSheet();
            hudSprites[10].load(takeChunk(5), 0);
            break;
          } // end of case

        case 31:
          {
            hudSprites[11] = new SpriteSheet();
            hudSprites[11].load(takeChunk(6), 0);
            break;
          } // end of case

        case 33:
          {
            hudSprites[14] = new SpriteSheet();
            hudSprites[14].load(takeChunk(13), 0);

            break;
          } // end of case

        case 35:
          {
            hudSprites[13] = new SpriteSheet();
            hudSprites[13].load(takeChunk(12), 0);
            break;
          }

        case 38:
          {
            unloadPack();
            break;
          } // end of case

        case 39:
          {
            loadPack("/d6");
            break;
          }

        case 40:
          {
            int group;
            // levelData2 rows have six entries: column 0 is the track and column 3 the group. Each
            // group owns three byte blocks starting at group*3.
            int base = (group = (GameState.loadingDone) ? GameState.levelData2[selectedIndex * 6 + 3] : this.popupHeight) * 3 + 0;
            for (int i4 = 0; i4 < 3; i4++) {
              GameState.levelBytes[i4] = takeChunk(base + i4);
            }
            unloadPack();
            break;
          } // end of case

        case 41:
          {
            loadPack("/d3");
            break;
          }

        case 42: // part 1
          {
            int group = GameState.loadingDone ? GameState.levelData2[selectedIndex * 6 + 3] : this.popupHeight;
            int start = GameState.groupOffsets[group];
            int end = (group < GameState.groupOffsets.length - 1) ? GameState.groupOffsets[group + 1] : 38;
            // Loads this group's frames in three slices, one per step 42 to 44. Slice k covers
            // start + span*k/3 up to start + span*(k+1)/3. Example: group 1 has start 9 and end
            // 18, so step 42 loads frames 9-11, 43 loads 12-14 and 44 loads 15-17, into slots
            // 16-24.
            for (int frame = start + (end - start) * (step - 42) / 3; frame < start + (end - start) * (step - 42 + 1) / 3; frame++) {
              int slot = 16 + frame - start;
              hudSprites[slot] = new SpriteSheet();
              hudSprites[slot].load(GameState.takeChunk(frame), 0);
            }
            break;
          } // end of case

        case 43: // part 2
          {
            int group = GameState.loadingDone ? GameState.levelData2[selectedIndex * 6 + 3] : this.popupHeight;
            int start = GameState.groupOffsets[group];
            int end = (group < GameState.groupOffsets.length - 1) ? GameState.groupOffsets[group + 1] : 38;
            for (int frame = start + (end - start) * (step - 42) / 3; frame < start + (end - start) * (step - 42 + 1) / 3; frame++) {
              int slot = 16 + frame - start;
              hudSprites[slot] = new SpriteSheet();
              hudSprites[slot].load(GameState.takeChunk(frame), 0);
            }
            break;
          } // end of case

        case 44: // part 3
          {
            int group = GameState.loadingDone ? GameState.levelData2[selectedIndex * 6 + 3] : this.popupHeight;
            int start = GameState.groupOffsets[group];
            int end = (group < GameState.groupOffsets.length - 1) ? GameState.groupOffsets[group + 1] : 38;
            for (int frame = start + (end - start) * (step - 42) / 3; frame < start + (end - start) * (step - 42 + 1) / 3; frame++) {
              int slot = 16 + frame - start;
              hudSprites[slot] = new SpriteSheet();
              hudSprites[slot].load(GameState.takeChunk(frame), 0);
            }
            break;
          } // end of case

        case 45:
          {
            unloadPack();
            break;
          } // end of case

        case 46:
          {
            GameState.pendingState = -1;
            GameState.currentStage = GameState.loadingDone ? GameState.levelData2[selectedIndex * 6 + 3] : this.popupHeight;

            for (int i = 0; i < 3; i++) {
              // currentCharacter is set before each loadSprites call. hintIndex is read straight
              // after the call and kept as that character's count.
              GameState.currentCharacter = i;
              GameState.frameSets[i] = loadSprites(GameState.levelBytes[i], false);
              GameState.frameSetCounts[i] = GameState.hintIndex;
            }

            loadPack("/d2");
            break;
          } // end of case

        case 47:
          GameState.this.gameMenu = new SpriteSheet();
          GameState.this.gameMenu.load(takeChunk(0), 0);

          unloadPack();
          break;
        case 48:
          for (int i = 0; i < 3; i++) {
            GameState.currentCharacter = i;
            GameState.loadedSprites[i] = loadSprites(GameState.levelBytes[i], true);
            GameState.spriteCounts[i] = GameState.hintIndex;
          }
          break;
        case 49:
          if (GameState.loadingDone) {
            loadTrack(GameState.levelData2[selectedIndex * 6 + 0]);
            GameState.switchTrack(GameState.levelData2[selectedIndex * 6 + 0]);
            break;
          }

          loadTrack(GameState.this.popupY);
          GameState.switchTrack(GameState.this.popupY);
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
          hudSprites[12].prepareImage(0, 0, -1, -1);
          hudSprites[12].buildFrames();
          break;
        case 53:
          if (GameState.this.gameMenu != null) {
            GameState.this.gameMenu.prepareImage(0, 0, -1, -1);
            GameState.this.gameMenu.buildFrames();
          }
          break;
        case 54:
          {
            hudSprites[10].prepareImage(0, 0, -1, -1);
            hudSprites[10].buildFrames();
            break;
          }
        case 55:
          {
            int group = GameState.loadingDone ? GameState.levelData2[selectedIndex * 6 + 3] : this.popupHeight;
            int start = GameState.groupOffsets[group];
            int end = (group < GameState.groupOffsets.length - 1) ? GameState.groupOffsets[group + 1] : 38;
            // Steps 55 to 57 build the same three slices that steps 42 to 44 loaded. The group is
            // recomputed on every step, so chartMode, selectedIndex and dashCharge must not change
            // between those steps, or the wrong slots are built.
            for (int frame = start + (end - start) * (step - 55) / 3; frame < start + (end - start) * (step - 55 + 1) / 3; frame++) {
              int slot = 16 + frame - start;
              hudSprites[slot].prepareImage(0, 0, -1, -1);
              hudSprites[slot].buildFrames();
            }
            break;
          }
        case 56:
          {
            int group = GameState.loadingDone ? GameState.levelData2[selectedIndex * 6 + 3] : this.popupHeight;
            int start = GameState.groupOffsets[group];
            int end = (group < GameState.groupOffsets.length - 1) ? GameState.groupOffsets[group + 1] : 38;
            for (int frame = start + (end - start) * (step - 55) / 3; frame < start + (end - start) * (step - 55 + 1) / 3; frame++) {
              int slot = 16 + frame - start;
              hudSprites[slot].prepareImage(0, 0, -1, -1);
              hudSprites[slot].buildFrames();
            }
            break;
          }
        case 57:
          {
            int group = GameState.loadingDone ? GameState.levelData2[selectedIndex * 6 + 3] : this.popupHeight;
            int start = GameState.groupOffsets[group];
            int end = (group < GameState.groupOffsets.length - 1) ? GameState.groupOffsets[group + 1] : 38;
            for (int frame = start + (end - start) * (step - 55) / 3; frame < start + (end - start) * (step - 55 + 1) / 3; frame++) {
              int slot = 16 + frame - start;
              hudSprites[slot].prepareImage(0, 0, -1, -1);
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
          for (int i = (hudSprites[5].paletteCount * (step - 58)) / 7; i < (hudSprites[5].paletteCount * (step - 58 + 1)) / 7; i++) {
            if (i == hudSprites[5].paletteCount - 2) {
              hudSprites[5].prepareImage(i, 11, 11, -1);
            } else if (i != hudSprites[5].paletteCount - 1) {
              hudSprites[5].prepareImage(i, 0, 18, -1);
              hudSprites[5].prepareImage(i, 19, 19, -1);
              hudSprites[5].prepareImage(i, 20, 21, -1);
              hudSprites[5].prepareImage(i, 22, 24, -1);
              hudSprites[5].prepareImage(i, 25, -1, -1);
            }
          }
          break;

        case 65:
          hudSprites[5].buildFrames();
          break;

        case 66:
        case 67:
        case 68:
          for (int i = (hudSprites[6].paletteCount * (step - 66)) / 3; i < (hudSprites[6].paletteCount * (step - 66 + 1)) / 3; i++) {
            if (i < 5) {
              if (i == 2) {
                hudSprites[6].prepareImage(i, 12, 12, -1);
                hudSprites[6].prepareImage(i, (i * 12) + 13, (i * 12) + 13, -1);
              } else if (i < 2) {
                // Frame 0 takes parts 0-5 and 13-24, and frame 1 takes 6-11 and 25-36. Frame 2,
                // above, takes only parts 12 and 37.
                hudSprites[6].prepareImage(i, i * 6, i * 6 + 6 - 1, -1);
                hudSprites[6].prepareImage(i, 13 + (i * 12), 13 + (i * 12) + 12 - 1, -1);
              } else {
                // Frames 3 and 4 reuse the ranges of frames 1 and 0. Example: i = 3 gives 6-11 and
                // 25-36, the same as i = 1.
                hudSprites[6].prepareImage(i, ((5 - i) - 1) * 6, (((5 - i) - 1) * 6) + 6 - 1, -1);
                hudSprites[6].prepareImage(i, 13 + (((5 - i) - 1) * 12), 13 + (((5 - i) - 1) * 12) + 12 - 1, -1);
              }
            } else if (i >= 5) {
              hudSprites[6].prepareImage(i, 0, 12, -1);
            }
          }
          break;
        case 69:
          hudSprites[6].buildFrames();
          for (int i = 0; i < 4; i++) {
            // Frame 0 gets parts 0-3 here, and step 70 adds 4-7 to every frame before building.
            hudSprites[7].prepareImage(0, i, i, -1);
          }
          break;
        case 70:
          for (int i = 0; i < hudSprites[7].paletteCount; i++) {
            for (int j = 4; j < 8; j++) {
              hudSprites[7].prepareImage(i, j, j, -1);
            }
          }
          hudSprites[7].buildFrames();
          break;

        case 71:
          hudSprites[11].prepareImage(0, 0, -1, -1);
          hudSprites[11].buildFrames();

          hudSprites[14].prepareImage(0, 0, -1, -1);
          hudSprites[14].buildFrames();

          hudSprites[13].prepareImage(0, 0, -1, -1);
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
      effectSprites = null;
      releaseResources2();
      releaseResources();
      if (GameState.isTrackReady()) {
        GameState.stopAndRewind();
        GameState.closePlayer();
      }
      GameState.stopPlayback();

      comboActive = false;
      this.statusText = null;
    }

	private void drawScene()
    {
        screenGraphics.setClip(0, 0, 240, 300);
        drawFrame();
        redrawPlayfield();

        // Only the notes are shifted. applyShake and undoShake must stay paired so the HUD painted
        // after them is not moved.
        applyShake();
        paintNotes();
        undoShake();

		paintBeatIndicator();
        drawFlashEffect();
        paintProgressBar();
        paintLifeGauge();
        drawComboInfo();
        drawFloatingText();
        paintScoreBar();
    }

	// Screen shake
	private void startShake() {
      effectCount = 2;
    }

    private void updateShake() {
      // -20 marks idle and is never used as an offset.
      if (effectCount == -20) { // idle
        return;
      }

      // The offset alternates sign and shrinks on each positive turn, so a start of 2 gives
      // offsets 2, -2, 1, -1 and then the idle value.
      effectCount = -effectCount;
      if (effectCount > 0) {
        effectCount--;
      }

      if (effectCount == 0) {
        effectCount = -20;
      }
    }

    private void applyShake() {
      if (effectCount == -20) { // idle
        return;
      }

      screenGraphics.translate(effectCount, 0);
    }

    private void undoShake() {
      if (effectCount == -20) { // idle
        return;
      }

      screenGraphics.translate(-effectCount, 0);
    }

    private void startGame() {
      gameMode = 4;
      GameState.modeIndex = -1;
      chooseMode();

      // Keeps the current gridRows2 so finishLevel and applyPendingState can set it back with
      // setVolume.
      effectX = GameState.queuedLoop;

      if (pauseTime == -1) {
		setSparkleLife();
		initSparkles();
	  } else {
		GameState.stageType = 8;
	  }

      multiplier = 0;
      if (nextNote != -1) {
        noteIndex = 4;
      }
      highScore = 1;
    }

	private void updateState() {
      if (gameMode == 5) {
        finishLevel();
        return;
      }

      // Timeout and scrolling are skipped only during phase 1.
      if (highScore != 1)  {
        updateSongTimer();
        updateScrollPosition();
      }

      switch (highScore) {
        case 1:
          updateGame();

          // heroHp times each phase in milliseconds. Phase 1 ends after 5000 ms or on key 16416.
          multiplier += (int) GameState.frameDelta;
          if (multiplier > 5000 ||
            isKeyPressed(16416)) {
            highScore = 2;
            break;
          }
          break;
        case 2:
          clearGrid();
          listTimer = -1;

          if (pauseTime == -1) {
            GameState.stageType = 7;
          }
          highScore = 3;
          break;
        case 3:
          multiplier = 0;
          break;
        case 4:
          if (GameState.isTrackReady() && GameState.queuedLoop > 0) {
            setVolume(GameState.queuedLoop-1);
          }

          multiplier += (int) GameState.frameDelta;

          // The volume phase ends after 5000 ms, or after 2500 ms when bonusTimer3 is set. It also
          // ends when gridRows2 is 0 or on key 16416.
          if (pauseTime == -1 && multiplier >= 5000 ||
	        pauseTime != -1 && multiplier >= 2500 ||
			GameState.queuedLoop == 0 ||
			isKeyPressed(16416))
          {
            setVolume(0);
            // When bonusTimer3 is -1, phase 5 shows hint 51 for 1250 ms before phase 6. Otherwise
            // it goes straight to phase 6.
            if (pauseTime == -1) {
              listTimer = 51;
              highScore = 5;
              multiplier = 0;
            } else {
              highScore = 6;
            }
          }

          break;
        case 5:
          multiplier += (int) GameState.frameDelta;

          if (multiplier > 1250 ||
            isKeyPressed(16416)) {
            highScore = 6;
            listTimer = -1;
            multiplier = 0;
            break;
          }
          break;
        case 6:
          endPhase();
          break;
      }
    }

    // Stores the results of the finished level
    private void finishLevel() {
      GameState.recordVersion = 1;

      if (!GameState.isTrackReady() && !GameState.isTrackReady()) {
		setVolume(effectX);

        if (pauseTime == -1) {
          if (GameState.loadingDone) {
            // Column 4 of the level row gives a bit in collectedMask, and -1 means no bit. The bit
            // is set only on the first clear and only if it is not already set.
            if (GameState.soundVolumes[selectedIndex] == 0 && GameState.levelData2[selectedIndex * 6 + 4] != -1 &&
              (((GameState.iconCount) & (1 << GameState.levelData2[selectedIndex * 6 + 4])) != 0) == false) {

              GameState.iconCount |= (1 << GameState.levelData2[selectedIndex * 6 + 4]);
              GameState.comboShown = true;
            }
            if (GameState.soundVolumes[selectedIndex] == 0){
              int count = 0;
              for(int i = 0; i < GameState.levelData2.length / 6; i++){
                if(GameState.soundVolumes[i] > 0){
                  count++;
                }
              }
              // This level still reads 0, so a count of N-1 means every other level is already
              // cleared.
              if(count == GameState.levelData2.length / 6 - 1){
                GameState.textReady = true;
              }
            }

            // These checks must run before cleared[selectedIndex] is raised below, since they rely
            // on a zero there meaning a first clear. maxScore must be nonzero here. Example:
            // bonusPoints 45 and maxScore 60 store 75.
            if (GameState.soundVolumes[selectedIndex] < (GameState.meterLevel * 100) / GameState.starCount) {
              GameState.soundVolumes[selectedIndex] = (GameState.meterLevel * 100) / GameState.starCount;
            }
            // The cleared array holds N best percents, then N best chart scores, where N =
            // levelData2.length / 6. Scores for the other mode follow from 2N, indexed by
            // contactDamage*8 + chartIndex.
            if (GameState.soundVolumes[selectedIndex + GameState.levelData2.length / 6] < this.effectY) {
              GameState.soundVolumes[selectedIndex + GameState.levelData2.length / 6] = this.effectY;
            }
          } else {
            if (GameState.soundVolumes[(GameState.levelData2.length / 6 << 1) + this.popupX * 8 + this.popupY] < this.effectY) {
              GameState.soundVolumes[(GameState.levelData2.length / 6 << 1) + this.popupX * 8 + this.popupY] = this.effectY;
            }
          }
        }

        this.preloadIndex = 3;
        changeState(7, -GameState.currentTrack);

      } else {
        // This method runs every frame while gameState is 5. Results are stored only once the
        // track is no longer ready.
        GameState.stopPlayback();
      }
      dropSparkles();
    }

    private void selectLevel() {

      nextNote = -1;
      noteIndex = 0x0;
      if (GameState.loadingDone) {
        for (int i = 0; i < sectionStarts.length; i++) {
          // In chart mode the lane is the position of selectedIndex in laneOffsets. The first
          // selection (drawTitle 0) also resets bonusIndex to -1, sets bossPhase and saves.
          if (sectionStarts[i] == selectedIndex) {

            if (recordVersion == 0) {
              noteIndex = -1;
              firstVisible = 1;

            }
            nextNote = i;
            recordVersion = 1;

            saveGame();
            return;
          }
        }
      }

      if (recordVersion == 0) {
        firstVisible = 1;
        noteIndex = -1;
        nextNote = 0;
        recordVersion = 1;
        saveGame();

      }
    }

    private void updateTimer2() {
      missCount += (int) GameState.frameDelta;

      // Every 3500 ms advances the banner text. Reaching 4 moves the intro to state 2.
      if (missCount >= 3500) {
        noteIndex++;
        missCount = 0;

        if (noteIndex >= 0x4) {
          stageCount = 2;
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
      if (noteIndex >= 0x4 && gameMode == 1) {
        return;
      }

      drawCenteredText(0, getText(0x39 + noteIndex), 120, 103, 236, 52, 0);

      if (gameMode == 1) {
        drawTextLine(0, getText(0x3e), 120,
          131 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing), 3);
      }
    }

    private void drawMenuItems() {
      for (int i = -2; i <= 2; i++) {

        lastVisible = (240 / 2) + i * hudSprites[5].getFrameWidth(14);
        // With difficultyMode 0 the two outer items use the second-to-last image and get no label.
        if (this.resultRank == 0 &&
          (i == -2 || i == 2)) {
          hudSprites[5].setPalette(hudSprites[5].paletteCount - 2);
          hudSprites[5].drawFrame(23, lastVisible, selectedSong, 0);

        } else {
          hudSprites[5].setPalette(i + 2);
          hudSprites[5].drawFrame(23, lastVisible, selectedSong, 0);
          if (blinkPhase == 0) {
            // An even currentBank adds 5 to pick the second set of five labels. Example: bank 0
            // uses 0x44-0x48 and bank 1 uses 0x3F-0x43.
            drawText(1, hudSprites[1], getText(0x3F + (i + 2) + 0x5 *
              (((totalScore + 1) & 1))), lastVisible, selectedSong - 0x5, 0x3);
          }
        }
      }
    }

    private void drawItemLabel(int item) {
      if (GameState.gameMode == 3) {
        return;
      }

      // Subtraction binds tighter than the shift, so this shifts by 12 - 2*item. gridRows[0x8e]
      // holds two bits per item: item 0 in bits 12-13, item 4 in bits 4-5. Example: item 2 reads
      // bits 8-9.
      if (this.flagData[item] != 0 || ((this.noteTable[0x8e] >> 12 - (item << 1)) & 0x3) != 0x0) {
        drawText(1, hudSprites[1], getText(0x3F + item + 0x5 * (((totalScore + 1) & 1))),
          (240 / 2) + (item - 2) * hudSprites[5].getFrameWidth(14),
          selectedSong - 0x5, 0x3);

      }
    }

    private void updateIntro2() {

      switch (stageCount) {
        case 0x1:
          updateTimer2();
          drawScene();

          drawBanner();

          drawMenuItems();

          if (isKeyHeld(32768) || isKeyPressed(16416)) {
            stageCount = 2;
            return;
          }
          break;
        case 0x2:

          streak = 0x0;
          bestStreak = 0x1;
          missCount = 0;
          stageCount = 3;
          hudSprites[1].lineSpacing = 0;
          drawScene();
          break;
        case 0x3:
          drawScene();
          break;
        case 0x4:
          missCount += (int) GameState.frameDelta;

          if (streak != -1) {
            // Every 100 ms columnCount steps by rowCount: up from 0 to 5, then down until it
            // reaches -1, where counting stops.
            if (missCount >= 0x64) {
              streak += bestStreak;
              if (streak == 0x5) {

                bestStreak = -1;
              }

              missCount = 0x0;
            }
          }

          updateGame();
          updateSpawns();
          drawScene();
          drawCredits();

          break;
      }

    }

    private void drawIntroItems() {
      if (stageCount == 0x4) {

        for (int i = -2; i <= 2; i++) {

          // Items up to columnCount show frame 14. While counting down, the rest show the menu
          // frame 23.
          if (streak >= i + 2) {
            lastVisible = (240 / 2) + i * hudSprites[5].getFrameWidth(14);

            hudSprites[5].setPalette(i + 2);
            hudSprites[5].drawFrame(14, (240 / 2) + i * hudSprites[5].getFrameWidth(14),
              selectedSong, 0);

          } else if (bestStreak == -1) {

            lastVisible = (240 / 2) + i * hudSprites[5].getFrameWidth(14);

            if (this.resultRank == 0 &&
              (i == -2 || i == 2)) {
              hudSprites[5].setPalette(hudSprites[5].paletteCount - 2);

            } else {
              hudSprites[5].setPalette(i + 2);
            }

            hudSprites[5].drawFrame(23, lastVisible, selectedSong, 0);
          }
        }
      }
    }

    // Switches to the state held in bulletX
    private void applyPendingState() {
      clearHitFlags();
      for (int i = 0; i < 5; i++) {
        this.laneData[i] = 0;
      }
      // State 1 only sets deadlineTime to -1500. Other states queue the track only in attractMode
      // and only below state 4.
      if (this.hitCount != 1) {
        if (GameState.attractMode) {
          if (effectX > 0) {
            setVolume(effectX);
          }
          if (hitCount < 4) {
            if (GameState.loadingDone) {
              queueTrack(0, GameState.levelData2[selectedIndex * 6 + 0]);
            } else {
              queueTrack(0, this.popupY);
            }
            Thread.yield();
          }
        }
      } else {
        songStart = -1500L;
      }

      setScreenState(4);
      // gameState changes only after setScreenState(4) and the lane reset.
      gameMode = hitCount;
    }

   private void updateState2() {
      if (gameState2 != 8) {
         return;
      }
      if (fadeLength == -1) {
         setScreenState(4);
      }
      // When groupDone or exitRequested is set, the track is reloaded and the game enters state 3,
      // unless it is already there.
      if (groupDone || exitRequested) {
         System.gc();
         this.drawScene();
         if (loadingDone) {
            loadTrack(levelData2[selectedIndex * 6 + 0]);
            switchTrack(levelData2[selectedIndex * 6 + 0]);
         } else {
            loadTrack(this.popupY);
            switchTrack(this.popupY);
         }
         if (gameMode != 3) {
            this.enterBonusState();
         }
      }
      blinkTimer += (int) frameDelta;
      if (blinkTimer >= 500) {
         // Toggles blinkPhase between 0 and 1 every 500 ms of frame time. Resetting to 0 drops any
         // overshoot.
         blinkPhase = blinkPhase + 1 & 1;
         blinkTimer = 0;
      }
      // Nothing in this switch updates while ammo is non-zero, but the pause key below is still
      // checked.
      if (bonusType == 0) {
         switch (gameMode) {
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
               switch (unlockCount) {
                  case 1:
                     this.clearPanel();
                     this.drawChainResult();
                     moveCursorRow();
                     if (isKeyHeld(32768)) {
                        System.gc();
                        setScreenState(2);
                        this.drawScene();
                        this.clearPanel();
                        unlockCount = 0;
                     }
                     break;
                  case 2:
                     this.updateMenu();
                     this.drawMainMenu();
                     if (displayMode == 2) {
                        this.drawMenuItems(75);
                        break;
                     }
                     if (displayMode == 3) {
                        this.saveGame();
                        this.changeState(7, -currentTrack);
                        if (loadingDone) {
                           this.preloadIndex = 2;
                           textColor = 1;
                           return;
                        }
                        this.preloadIndex = 7;
                        return;
                     }
                     if (displayMode == 4) {
                        unlockCount = 0;
                        this.drawScene();
                        this.drawMainMenu();
                     }
                     break;
                  case 3:
                     this.updateMenu();
                     this.drawMainMenu();
                     if (displayMode == 2) {
                        this.drawMenuItems(73);
                        break;
                     }
                     if (displayMode == 3) {
                        this.restartGame();
                        return;
                     }
                     if (displayMode == 4) {
                        unlockCount = 0;
                        this.drawScene();
                        this.drawMainMenu();
                     }
                     break;
                  case 4:
                     this.updateMenu();
                     this.drawMainMenu();
                     if (displayMode == 2) {
                        this.drawMenuItems(74);
                        break;
                     }
                     // Restart: the track is reloaded and rewound to 0, and the game is reset
                     // before going back to screen state 4.
                     if (displayMode == 3) {
                        if (loadingDone) {
                           loadTrack(levelData2[selectedIndex * 6 + 0]);
                           switchTrack(levelData2[selectedIndex * 6 + 0]);
                        } else {
                           loadTrack(this.popupY);
                           switchTrack(this.popupY);
                        }
                        resetKeys();
                        this.resetGame();
                        stopAndRewind();
                        this.seekTrack(0L);
                        resultScore = 1;
                        soundLoops = 0;
                        setVolume(126);
                        setScreenState(4);
                        return;
                     }
                     if (displayMode == 4) {
                        unlockCount = 0;
                        this.drawScene();
                        this.drawMainMenu();
                     }
                     break;
                  case 5:
                     this.handleMenuInput();
                     this.drawOptions();
                     break;
                  default:
                     this.handleButtons();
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
               if (this.firstVisible == 1 && highScore > 1 && highScore < 6) {
                  this.startShake();
               }
               break;
            default:
               break;
         }
      }
      if (isKeyHeld(65536) && gameMode != 3) {
         this.enterBonusState();
      }
   }

   private void enterBonusState() {
      this.listTop = 0;
      guitarIndex = 0;
      // The state being left is kept in bulletX, so it has to be stored before gameState becomes
      // 3.
      this.hitCount = gameMode;
      gameMode = 3;
      setScreenState(2);
      resetKeys();
      unlockCount = 0;
      this.effectX = queuedLoop;
      stopPlayback();
   }

   private void drawFrame() {
      if (pendingState != col) {
         pendingState = col;
         // A level change marks both buffers for redraw. A buffer is rendered only while its
         // bufferReady flag is set, so each is drawn once and then reused.
         for (int index = 0; index < 2; index++) {
            bufferDirty[index] = true;
         }
         stateTimer = 0;
         // Starting at -1 makes the first switch after a level change take three frames instead of
         // the steady two.
         stateCounter = -1;
      }
      // the two background buffers alternate every second frame
      if (newRecord && gameMode != 3 && ++stateCounter == 2) {
         stateCounter = 0;
         stateTimer = (stateTimer + 1) % 2;
      }
      if (bufferDirty[stateTimer]) {
         bufferDirty[stateTimer] = false;
         this.renderFrame(stateTimer);
      }
      screenGraphics.drawImage(images[stateTimer], 0, 0, 0);
   }

   private void renderFrame(int frame) {
      Graphics previous = screenGraphics;
      Graphics buffer;
      // Helpers that draw through the static screenGraphics now land in the offscreen buffer. It
      // must be restored at the end, or later frames draw into the buffer.
      screenGraphics = buffer = graphicsBuffers[frame];
      stateChanged = true;
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 300);
      for (int index = 0; index < frameSetCounts[col]; index++) {
         frameSets[col][index].setFrame(frame);
         frameSets[col][index].drawClipped(buffer, previous, 0);
      }
      // Each helper runs with the buffer bound, and the previous target is rebound right after it.
      // Keep these pairs together when adding drawing.
      SpriteSheet.setTarget(buffer);
      this.gameMenu.drawFrame(0, 120, 300, 0);
      SpriteSheet.setTarget(previous);
      SpriteSheet.setTarget(buffer);
      initCheckerboard();
      SpriteSheet.setTarget(previous);
      SpriteSheet.setTarget(buffer);
      this.paintScoreBar();
      hudSprites[8].drawFrame(2, hudSprites[8].getFrameWidth(3), 100, 0);
      SpriteSheet.setTarget(previous);
      screenGraphics = previous;
      stateChanged = false;
   }

   private void computeScale() {
      this.songLength = toFixed(153) / 155;
   }

   private void computeSizeFactor() {
      // For example, drawY 153 gives 85 + 135 = 220.
      this.scrollSpeed = 85 + this.hitWindow * 135 / 153;
   }

   private void layoutHud(int column, int row) {
      this.hitWindow = fromFixed(row * (this.songLength - (142 - row + 1)));
      this.computeSizeFactor();
      column -= 2;
      this.lastVisible = column * (this.scrollSpeed / 5) + 120;
      // Only the upper bound of 13 is enforced. A labelHeight of 85 gives about 0, and lower
      // values go negative.
      this.songPosition = 13 - fromFixed(toFixed((218 - this.scrollSpeed) * 13) / 133);
      this.songPosition = this.songPosition > 13 ? 13 : this.songPosition;
      this.hitWindow += 147;
   }

   private void loadResources() {
      // 160 grid rows and five lanes. holdTimers holds five (animation, frame) pairs.
      this.noteTable = new short[160];
      this.barTimes = new int[10];
      this.laneData = new byte[5];
      this.chordData = new byte[5];
      this.lengthData = new byte[5];
      this.flagData = new byte[5];
      this.effectFlags = new byte[5];
      this.effectData = new int[10];
      loadPack("/d2");
      hudTimer = 0;
      byte[] data;
      // Reads little-endian signed 16-bit values, two bytes each, and ignores a trailing odd byte.
      // Later code reads indices 0..7, so the resource needs at least 16 bytes.
      rankThresholds = new int[(data = takeChunk(3 + hudTimer)).length / 2];
      for (int index = 0; index < data.length / 2; index++) {
         rankThresholds[index] = (short) (data[2 * index] & 0xff | (data[2 * index + 1] & 0xff) << 8);
      }
      unloadPack();
      // Divides 60000 by field 5 of the stage entry, so 120 gives 500. The field must be non-zero.
      this.meterValue = 60000 / levelData2[selectedIndex * 6 + 5];
      this.computeScale();
      this.firstVisible = 0;
      // resetGame reads highScores and hudSprites, so it has to run after the load above.
      this.resetGame();
      // judgeY is computed only on the first load and is kept once it differs from -1.
      if (selectedSong == -1) {
         this.hitWindow = fromFixed(141 * (this.songLength - 2));
         this.hitWindow += 147;
         selectedSong = this.hitWindow;
      }
      this.pickSampleRate();
   }

   private void resetGame() {
      guitarIndex = 0;
      comboShown = false;
      this.songPlaying = false;
      songEnded = false;
      comboActive = false;
      resultShown = true;
      this.meterTarget = 0;
      this.startTime = 0L;
      this.effectStart = 0L;
      this.effectCount = -20;
      this.effectFrame = -10;
      this.effectTimer = 0;
      meterLevel = 0;
      this.crowdLevel = 0;
      this.crowdTimer = 0;
      this.crowdFrame = 0;
      this.starPower = 0;
      this.starTimer = 0;
      this.flashTimer = 0;
      this.flashFrame = 0;
      this.shakeX = 1;
      this.shakeTimer = 1;
      this.effectY = 0;
      this.menuTarget = 0;
      careerLevel = 0;
      careerStage = -1;
      this.resultTimer = 0;
      this.listCount = 0;
      this.listCursor = 0;
      this.listScroll = 0;
      gameMode = 1;
      this.selectLevel();
      if (this.nextNote != -1 && this.noteIndex == -1) {
         this.noteIndex = 0;
         stageCount = 1;
      } else {
         stageCount = 2;
      }
      // Starting at -1500 gives the song timer a 1.5 s lead-in before it reaches 0.
      songStart = -1500L;
      this.barIndex = 0;
      this.beatIndex = 0;
      this.resultStart = 0L;
      // Field 5 of the stage picks ammoCount. A value of 100 or less gives 125, 101..129 and above
      // 300 give 100, and 130..300 give 75.
      if (levelData2[selectedIndex * 6 + 5] <= 100) {
         this.resultStep = 125;
      } else if (levelData2[selectedIndex * 6 + 5] <= 129 || levelData2[selectedIndex * 6 + 5] > 300) {
         this.resultStep = 100;
      } else {
         this.resultStep = 75;
      }
      this.listTimer = -1;
      this.resultRank = 0;
      starCount = 0;
      for (int index = 0; index < this.noteCount; index++) {
         // maxScore counts every lane kind except 5 and 6, which are the kinds that write no
         // judged lane cell.
         if (this.noteLanes[index] == 3 || this.noteLanes[index] == 4) {
            this.resultRank = 1;
         }
         if (this.noteLanes[index] != 5 && this.noteLanes[index] != 6) {
            starCount++;
         }
      }
      this.resetCounters();
      modeIndex = -1;
      this.chooseMode();
      this.seekTrack(0L);
      // highScores[5] must differ from 4, or the division fails.
      this.resultY = fromFixed(toFixed(1) / (rankThresholds[5] - 4) * (hudSprites[8].getFrameWidth(0) - 8));
      this.clearGrid();
      this.resetSpawnTimers();
      songOffset = 0;
      this.shakeY = 1;
      newRecord = false;
      stageType = 6;
      this.clearHitFlags();
   }

   private void clearGrid() {
      for (int index = 159; index >= 0; index--) {
         this.noteTable[index] = 0;
      }
   }

   private void resetCounters() {
      menuState = rankThresholds[1];
      this.menuScroll = 0;
      this.resultX = 0;
      this.pauseTime = -1L;
   }

   private void updateScroll(boolean hit) {
      this.menuScroll += rankThresholds[3];
      if (!hit) {
         songOffset++;
         menuState -= (songOffset >> 1) - 1;
      } else {
         songOffset = 0;
         if (!songEnded) {
            this.menuScroll += rankThresholds[2];
         } else {
            this.menuScroll = rankThresholds[4];
            menuState++;
         }
      }
      // blinkCounter moves toward +highScores[4] to raise lifeLevel, capped at highScores[5], or
      // toward -highScores[4] to lower it. Each crossing resets the counter. In bonus mode a hit
      // raises lifeLevel once directly and once more here, because the counter is set straight to
      // the threshold.
      if (this.menuScroll >= rankThresholds[4]) {
         this.menuScroll = 0;
         this.resultX = 0;
         menuState++;
         if (menuState >= rankThresholds[5]) {
            menuState = rankThresholds[5];
         }
         this.updateSpeedLevel();
         return;
      }
      if (-this.menuScroll >= rankThresholds[4]) {
         this.menuScroll = 0;
         this.resultX = 0;
         menuState--;
         this.updateSpeedLevel();
         // Dropping below 0 clamps lifeLevel to 0 and calls startGame only once. nextSpawnTime -1
         // is the not-yet-fired marker set in resetCounters, and deadlineTime is kept as the
         // moment it fired. Exceptions from startGame are swallowed, so hintId 50 is still set.
         if (menuState < 0) {
            menuState = 0;
            if (this.pauseTime == -1L) {
               this.pauseTime = songStart;
               try {
                  this.startGame();
               } catch (Exception e) {}
               this.listTimer = 50;
            }
         }
      }
   }

   public static int getHealthCap() {
      return rankThresholds[7];
   }

   public static int getWarnThreshold() {
      return rankThresholds[6];
   }

   private void updateSpeedLevel() {
      // highScores[7] is tested first, so it gives multiplier 3 only if it is not below
      // highScores[6].
      if (menuState >= rankThresholds[7]) {
         this.shakeX = 3;
         return;
      }
      if (menuState >= rankThresholds[6]) {
         this.shakeX = 2;
         return;
      }
      this.shakeX = 1;
   }

   private void addEnergy(int amount) {
      if (songEnded) {
         return;
      }
      if (this.purchaseDone && amount < 0) {
         return;
      }
      // A bar at exactly 6000 is frozen, so no gain or loss applies until bonus mode drains it.
      // Otherwise energy stays within 0..6000, and losses are ignored while isHolding is set.
      if (this.menuTarget != 6000) {
         this.menuTarget += amount;
         if (this.menuTarget < 0) {
            this.menuTarget = 0;
            return;
         }
         if (this.menuTarget > 6000) {
            this.menuTarget = 6000;
         }
      }
   }

   private void updateEnergyDrain() {
      if (songEnded) {
         this.menuTimer -= (int) frameDelta;
         // The bar follows the remaining drain in proportion. With 5000 of 10000 left it shows
         // about 3000 of 6000.
         this.menuTarget = fromFixed(toFixed(6000) / 10000 * this.menuTimer);
         if (this.menuTimer <= 0) {
            this.shakeTimer = 1;
            songEnded = false;
            this.menuTarget = 0;
         }
      }
   }

   private void releaseResources() {
      this.releaseBoard();
      this.effectData = null;
      this.noteTable = null;
      this.effectFlags = null;
      this.lengthData = null;
      this.flagData = null;
      this.barTimes = null;
      this.laneData = null;
      this.chordData = null;
      // After this, resetGame, updateScroll and the hit handlers dereference null arrays until
      // loadResources runs again.
      rankThresholds = null;
   }

   private static void setTrackAudible(boolean audible) {
      // Acts only while muted is true, audio is ready and the state actually changes. trackAudible
      // is updated only after all three channels succeed, so a failed call is tried again next
      // time.
      if (isTrackReady() && resultShown != audible && comboActive) {
         try {
            if (audible) {
               sendMidiControl(0, 126);
               sendMidiControl(1, 126);
               sendMidiControl(2, 126);
            } else {
               sendMidiControl(0, 0);
               sendMidiControl(1, 0);
               sendMidiControl(2, 0);
            }
            resultShown = audible;
            return;
         } catch (Exception e) {
            return;
         }
      }
   }

   private void registerMiss(int lane) {
      this.laneData[lane] = 0;
      setTrackAudible(false);
      // The 500 ms window restarts only after the previous one has run out, so misses in quick
      // succession don't extend it.
      if (this.effectStart < System.currentTimeMillis()) {
         this.effectStart = System.currentTimeMillis() + 500L;
      }
      this.vibrate2(500);
      this.playMissEffect();
      this.effectFrame = lane + 1;
   }

   // A short low tone on each miss, only while sound is on.
   private void playMissEffect() {
      if (attractMode) {
         try {
            Manager.playTone(40, 100, 60);
         } catch (Exception e) {
         }
      }
   }

   private void resetSpawnTimers() {
      for (int index = 0; index < 10; index += 2) {
         // -1 marks an idle slot, and advanceCooldowns keeps the frame counter of idle slots at 0.
         this.effectData[index] = -1;
         this.effectData[index + 1] = 0;
      }
   }

   // each grid row keeps two bits per lane
   private int countHoldLength(int lane) {
      int length = 0;
      // Scans a window around judge row 142, from above to below, sized by highScores[0]. With
      // highScores[0] = 10 the sum is 60, so rows 144 down to 138 are checked. The upper bound
      // must stay at most 159.
      for (int row = 142 + ((rankThresholds[0] + 50 >> 1) + (rankThresholds[0] + 50) / 3) / 20; row
            >= 142 - (rankThresholds[0] + 50 + (rankThresholds[0] + 50) / 3) / 20; row--) {
         // Lane n sits in bits 12-2n and 13-2n, so lane 0 is the top pair and lane 4 is bits 4-5.
         this.barCount = this.noteTable[row] >> 12 - (lane << 1) & 3;
         if (this.barCount == 1) {
            length++;
         } else if (length > 0) {
            if (this.barCount != 2 && this.barCount != 3) {
               return 0;
            }
            return length;
         }
      }
      return 0;
   }

   private void advanceCooldowns() {
      for (int index = 0; index < 10; index += 2) {
         if (this.effectData[index] != -1) {
            this.effectData[index + 1]++;
            if (this.effectData[index + 1] >= hudSprites[5].getFrameCount(this.effectData[index])) {
               // Animation 0 plays once and then frees the slot (-1). Any other animation loops
               // from frame 0 until it is replaced.
               if (this.effectData[index] == 0) {
                  this.effectData[index] = -1;
               }
               this.effectData[index + 1] = 0;
            }
         } else {
            this.effectData[index + 1] = 0;
         }
      }
   }

   private void startHitAnimation(int lane) {
      // Picks animation 1 when a run of hold cells lies ahead or the judge-row cell is 2, and
      // animation 0 otherwise. holdTimers keeps one (animation, frame) pair per lane at index lane
      // * 2.
      if (this.countHoldLength(lane) <= 0 && (this.noteTable[142] >> 12 - (lane << 1) & 3) != 2) {
         this.effectData[lane << 1] = 0;
      } else {
         this.effectData[lane << 1] = 1;
      }
      this.effectData[(lane << 1) + 1] = 0;
   }

   private void hitTertiaryNote(int lane) {
      if (gameMode == 2) {
         this.listTimer = 52;
         this.listCursor = 15;
      }
      setTrackAudible(true);
      this.laneData[lane] = 3;
      this.startHitAnimation(lane);
      GameState self;
      int base;
      int points;
      int divisor;
      if (loadingDone) {
         self = this;
         base = self.effectY;
         points = 18 * this.shakeY * this.shakeTimer;
         divisor = levelData2[selectedIndex * 6 + 1];
      } else {
         self = this;
         base = self.effectY;
         points = 18 * this.shakeY * this.shakeTimer;
         divisor = this.popupX == 0 ? 10 : this.popupX == 1 ? 5 : 1;
      }
      self.effectY = base + points / divisor;
      this.addEnergy(18);
      this.crowdTimer++;
      this.recordHit(lane);
      // hitStates 5 keeps handleLanePress from judging this lane again until hitStates is given
      // another value.
      this.chordData[lane] = 5;
   }

   private void hitSecondaryNote(int lane) {
      if (gameMode == 2) {
         this.listTimer = 52;
         this.listCursor = 15;
      }
      setTrackAudible(true);
      this.laneData[lane] = 2;
      this.startHitAnimation(lane);
      GameState self;
      int base;
      int points;
      int divisor;
      if (loadingDone) {
         self = this;
         base = self.effectY;
         points = 15 * this.shakeY * this.shakeTimer;
         divisor = levelData2[selectedIndex * 6 + 1];
      } else {
         self = this;
         base = self.effectY;
         points = 15 * this.shakeY * this.shakeTimer;
         divisor = this.popupX == 0 ? 10 : this.popupX == 1 ? 5 : 1;
      }
      self.effectY = base + points / divisor;
      this.addEnergy(15);
      this.crowdFrame++;
      this.recordHit(lane);
      this.chordData[lane] = 5;
   }

   private void hitPrimaryNote(int lane) {
      if (gameMode == 2) {
         this.listTimer = 51;
         this.listCursor = 15;
      }
      setTrackAudible(true);
      this.laneData[lane] = 1;
      this.startHitAnimation(lane);
      GameState self;
      int base;
      int points;
      int divisor;
      if (loadingDone) {
         self = this;
         base = self.effectY;
         points = 20 * this.shakeY * this.shakeTimer;
         divisor = levelData2[selectedIndex * 6 + 1];
      } else {
         self = this;
         base = self.effectY;
         points = 20 * this.shakeY * this.shakeTimer;
         divisor = this.popupX == 0 ? 10 : this.popupX == 1 ? 5 : 1;
      }
      // Integer division: a primary hit at difficultyLevel 0 gives 20 * 1 * 1 / 10 = 2 points, and
      // 8 with alpha 4. In chart mode the divisor is field 1 of the stage entry and must not be
      // zero.
      self.effectY = base + points / divisor;
      this.addEnergy(20);
      this.crowdLevel++;
      this.recordHit(lane);
      this.chordData[lane] = 5;
   }

   private void recordHit(int lane) {
      meterLevel++;
      if (lane == 0 || lane == 4) {
         this.starTimer++;
      }
      this.registerHit(true, lane);
      if (this.flashTimer < this.flashFrame) {
         this.flashTimer = this.flashFrame;
      }
   }

   private void handleLanePress(int lane) {
      if (isKeyHeld(buttonMasks[totalScore][lane]) && this.chordData[lane] != 5) {
         if (this.lengthData[lane] == 1) {
            this.hitPrimaryNote(lane);
         } else if (this.lengthData[lane] == 3) {
            this.hitTertiaryNote(lane);
         } else if (this.lengthData[lane] == 2) {
            this.hitSecondaryNote(lane);
         } else if (gameMode == 2) {
            this.registerMiss(lane);
            this.flashFrame = 0;
            this.updateScroll(false);
            this.songLocked = false;
         }
      }
      // Key mask 257 starts bonus mode only with a full bar. Alpha 4 quadruples every score award,
      // and energyDrain counts 10000 ms down in updateEnergyDrain.
      if (isKeyHeld(257) && this.menuTarget == 6000 && gameMode == 2) {
         songEnded = true;
         this.shakeTimer = 4;
         this.menuTimer = 10000;
         this.setDragY(45);
         careerLevel = 10;
         this.setSparkleLife();
         this.initSparkles();
      }
   }

   private void advanceEventTimer() {
      long currentTimeMillis = System.currentTimeMillis();
      if (this.resultStart <= currentTimeMillis) {
         modeIndex += 2;
         if (modeIndex >= eventTimes.length) {
            modeIndex = 0;
         }
         // ammoCount scales the event duration as a percentage: 5000 ms becomes 3750 ms at 75 and
         // 6250 ms at 125.
         this.resultStart = currentTimeMillis + eventTimes[modeIndex + 1] * this.resultStep / 100;
         this.chooseMode();
      }
   }

   private void handleLaneHeld(int lane) {
      if (isHeld(buttonMasks[totalScore][lane])) {
         if (this.laneData[lane] > 0) {
            // The hold ends when this lane's judge-row cell is empty and laneType is 0. Otherwise
            // it awards a 10-point tick on every frame the key stays down.
            if ((this.noteTable[142] >> 12 - (lane << 1) & 3) == 0 && this.lengthData[lane] == 0) {
               this.laneData[lane] = 0;
               return;
            }
            GameState self;
            int base;
            int points;
            int divisor;
            if (loadingDone) {
               self = this;
               base = self.effectY;
               points = 10 * this.shakeY * this.shakeTimer;
               divisor = levelData2[selectedIndex * 6 + 1];
            } else {
               self = this;
               base = self.effectY;
               points = 10 * this.shakeY * this.shakeTimer;
               divisor = this.popupX == 0 ? 10 : this.popupX == 1 ? 5 : 1;
            }
            self.effectY = base + points / divisor;
            this.addEnergy(10);
            return;
         }
         this.laneData[lane] = 0;
      }
   }

   private void handleLaneRelease(int lane) {
      if (isKeyPressed(buttonMasks[totalScore][lane])) {
         // Releasing while the judge-row cell is 3 earns one more 10-point award. The lane's hold
         // state is cleared either way.
         if ((this.noteTable[142] >> 12 - (lane << 1) & 3) == 3) {
            GameState self;
            int base;
            int points;
            int divisor;
            if (loadingDone) {
               self = this;
               base = self.effectY;
               points = 10 * this.shakeY * this.shakeTimer;
               divisor = levelData2[selectedIndex * 6 + 1];
            } else {
               self = this;
               base = self.effectY;
               points = 10 * this.shakeY * this.shakeTimer;
               divisor = this.popupX == 0 ? 10 : this.popupX == 1 ? 5 : 1;
            }
            self.effectY = base + points / divisor;
         }
         this.laneData[lane] = 0;
      }
   }

   private void updateSpawns() {
      for (int lane = 0; lane < 5; lane++) {
         // Lanes 0 and 4 are served only when resetGame found a lane kind 3 or 4, and those are
         // the kinds that setLaneCell writes to these two lanes.
         if (lane != 0 && lane != 4 || this.resultRank != 0) {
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
      if (this.noteLanes[kindIndex] == 0) {
         this.noteTable[row] = (short) (this.noteTable[row] & 0xf3ff | (value & 3) << 10);
         return;
      }
      if (this.noteLanes[kindIndex] == 1) {
         this.noteTable[row] = (short) (this.noteTable[row] & 0xfcff | (value & 3) << 8);
         return;
      }
      if (this.noteLanes[kindIndex] == 2) {
         this.noteTable[row] = (short) (this.noteTable[row] & 0xff3f | (value & 3) << 6);
         return;
      }
      if (this.noteLanes[kindIndex] == 3) {
         this.noteTable[row] = (short) (this.noteTable[row] & 0xcfff | (value & 3) << 12);
         return;
      }
      if (this.noteLanes[kindIndex] == 4) {
         this.noteTable[row] = (short) (this.noteTable[row] & 0xffcf | (value & 3) << 4);
         return;
      }
      if (this.noteLanes[kindIndex] == 6) {
         this.noteTable[row] = (short) (this.noteTable[row] & 0xfffc | value & 3);
      }
   }

   private void updateSongTimer() {
      songStart += frameDelta;
      int songLength;
      if (loadingDone) {
         songLength = levelData2[selectedIndex * 6 + 2];
      } else {
         songLength = trackDurations[this.popupY];
      }
      // Song length is in ms, so delayTable[0] = 195000 is 195 s. Once it is passed, startGame
      // runs with hint 54, except while gameState is 4.
      if (songStart > songLength && gameMode != 4) {
         this.listTimer = 54;
         this.startGame();
         return;
      }
   }
  private static final int STR_COMBO_GOOD = 55;
  private static final int STR_COMBO_MISS = 56;
  private static final int GFX_TITLE_CV = 3;
  private static final int STATE_CALIBRATE = 5;
  private static final int GRID_COLS = 160;
  private static final int GRID_LANES = 5;
  private static final int JUDGE_COL = GRID_COLS - 18;
  private static final int ITEM_STRIDE = 3;

  // Snaps the scroll position down to the last multiple of scrollStep and flags a change.
  private void updateScrollPosition() {
    // Leaves fpsCounter at the largest multiple of scrollStep not above deadlineTime. For example,
    // step 500 and time 1234 give 1000, and a negative time gives -scrollStep. scrollStep must be
    // positive or the loop never ends.
    meterSpeed = 0;
    for (newRecord = false; meterSpeed <= songStart; meterSpeed += meterValue) {
    }
    meterSpeed -= meterValue;
    if (meterTarget != meterSpeed) {
      meterTarget = meterSpeed;
      newRecord = true;
    }
  }

  private void updateGame() {
    advanceEventTimer();
    updateRemaining();
    updateSongTimer();

    // While deadlineTime is negative the clock counts a lead-in. The first non-negative tick
    // starts the track, switches to state 2 and restarts the clock at zero.
    if (!comboActive && songStart >= 0L) {
      gameMode = 2;
      if (loadingDone) {
        queueTrack(0, levelData2[selectedIndex * 6 + 0]);
      } else {
        queueTrack(0, popupY);
      }
      comboActive = true;
      songStart = 0L;
    }

    // Column 159 gets the time 360 ms before the clock and each lower column is 20 ms later, so
    // column 0 sits at clock + 2820 and the horizon of clock + 2840 lies just past it. Each column
    // matches events within (time - 10, time + 10].
    long now = songStart - 360L;
    // Skips notes that ended before the oldest column. The skip stops at the first unfinished
    // note, so notes must be ordered by start time and detailY never moves back.
    for (int noteIdx = barIndex; noteIdx < noteCount && now > noteTypes[noteIdx] + noteStates[noteIdx]; noteIdx++) {
      barIndex++;
    }

    // Items are triples of (time, kind, duration). The loop breaks at the first item later than
    // now, so items must be ordered by time. An item fires only when its time falls in the last
    // frameDelta ms, so it triggers once.
    for (int cell = beatIndex; cell < noteScores.length / ITEM_STRIDE; cell++) {
      if (now > noteScores[cell * ITEM_STRIDE] + noteScores[cell * ITEM_STRIDE + 2]) {
        beatIndex++;
      }
      if (noteScores[cell * ITEM_STRIDE + 1] != 5 && noteScores[cell * ITEM_STRIDE] > now - frameDelta
          && noteScores[cell * ITEM_STRIDE] <= now) {
        if (noteScores[cell * ITEM_STRIDE + 1] == 6 || noteScores[cell * ITEM_STRIDE + 1] == 3) {
          if (noteScores[cell * ITEM_STRIDE + 1] == 6) {
            stageType = 6;
            modeIndex = -1;
            chooseMode();
          } else if (gameMode != 4) {
          }
        } else if (gameMode != 4) {
          stageType = noteScores[cell * ITEM_STRIDE + 1];
        }
      }
      if (now < noteScores[cell * ITEM_STRIDE]) {
        break;
      }
    }

    long horizon = songStart + 2840L;
    clearHitFlags();

    for (int col = 159; col >= 0; col--) {
      noteTable[col] = 0;

      for (int cell = beatIndex;
        cell < noteScores.length / ITEM_STRIDE && horizon > noteScores[cell * ITEM_STRIDE];
        cell++) {
        if (noteScores[cell * ITEM_STRIDE] > now - 10L && noteScores[cell * ITEM_STRIDE] <= now + 10L
            && noteScores[cell * ITEM_STRIDE + 1] == 5) {
          if (cell != 0) {
            // Bits 2-3 hold the beat line mark. The very first item is marked 3 and every later
            // one 1, and paintNotes draws both.
            noteTable[col] = (short) (noteTable[col] & 0xfff3 | 0x0004);
          } else {
            noteTable[col] = (short) (noteTable[col] & 0xfff3 | 0x000c);
          }
        }
      }

      for (int noteIdx = barIndex; noteIdx < noteCount && horizon > noteTypes[noteIdx]; noteIdx++) {
        if (noteStates[noteIdx] > 75) {
          if (noteTypes[noteIdx] < now && noteTypes[noteIdx] + noteStates[noteIdx] > now) {
            setLaneCell(noteIdx, col, 2);
          }
          if (noteTypes[noteIdx] + noteStates[noteIdx] > now - 10L && noteTypes[noteIdx] + noteStates[noteIdx] <= now + 10L) {
            setLaneCell(noteIdx, col, 3);
          }
        }

        if (noteTypes[noteIdx] > now - 10L && noteTypes[noteIdx] <= now + 10L) {
          setLaneCell(noteIdx, col, 1);
        }

        if (col == JUDGE_COL) {
          // highScores[0] + 50 is the judging window width in ms. For example, highScores[0] = 100
          // gives a width of 150. That makes on time ±75, late from 75 to 200 ms past the note,
          // and early up to 100 ms before it.
          int hitWindow = rankThresholds[0] + 50;
          // If the next note is in the same lane, starts under 500 ms after this one and is due
          // within 900 ms, the width is fixed at 100 (on time ±50). The length check keeps noteIdx
          // + 1 in range.
          if (noteIdx < noteTypes.length - 1 && noteLanes[noteIdx + 1] == noteLanes[noteIdx]
              && noteTypes[noteIdx + 1] - songStart < 900L && noteTypes[noteIdx + 1] - noteTypes[noteIdx] < 500) {
            hitWindow = 100;
          }

          if (noteTypes[noteIdx] > songStart - (hitWindow >> 1)
              && noteTypes[noteIdx] < songStart + (hitWindow >> 1)) {
            setHitFlagAndMark(noteIdx, 1, lengthData, true);
            setHitFlag(noteIdx, 1, flagData);
          } else if (noteTypes[noteIdx] <= songStart - (hitWindow >> 1)
              && noteTypes[noteIdx] >= songStart - hitWindow - hitWindow / 3) {
            setHitFlagAndMark(noteIdx, 3, lengthData, true);
            setHitFlag(noteIdx, 1, flagData);
          } else if (noteTypes[noteIdx] > songStart + (hitWindow >> 1)
              && noteTypes[noteIdx] <= songStart + (hitWindow << 1) / 3) {
            setHitFlagAndMark(noteIdx, 2, lengthData, true);
          }

          // The good flag is also set over the full untightened window, so a shortened window does
          // not drop it.
          if (noteTypes[noteIdx] > songStart - (rankThresholds[0] + 50)
              && noteTypes[noteIdx] <= songStart + (rankThresholds[0] + 50)) {
            setHitFlag(noteIdx, 1, flagData);
          }

          // Hold notes (longer than 75 ms) accept a tail exactly on the lower bound, and tap notes
          // do not. Both go into laneTimer without marking hitStates.
          if (noteStates[noteIdx] > 75) {
            if (noteTypes[noteIdx] + noteStates[noteIdx] >= songStart - ((rankThresholds[0] + 50) >> 1)
                && noteTypes[noteIdx] + noteStates[noteIdx] <= songStart + ((rankThresholds[0] + 50) >> 1)) {
              setHitFlagAndMark(noteIdx, 1, effectFlags, false);
            }
          } else if (noteTypes[noteIdx] + noteStates[noteIdx] > songStart - ((rankThresholds[0] + 50) >> 1)
              && noteTypes[noteIdx] + noteStates[noteIdx] <= songStart + ((rankThresholds[0] + 50) >> 1)) {
            setHitFlagAndMark(noteIdx, 1, effectFlags, false);
          }
        }
      }

      now += 20L;
    }

    updateScrollPosition();
    effectTimer = effectTimer + 1 & 3;
    if (menuState <= 3) {
      resultX++;
      // Shifts bind looser than +, so the limit is (blendMode + 1) * 2. For example, blendMode 2
      // resets after 6, and the red border shows while the counter is above 2.
      if (resultX > menuState + 1 << 1) {
        resultX = 0;
      }
    }
  }

  private void clearHitFlags() {
    for (int lane = 0; lane < GRID_LANES; lane++) {
      lengthData[lane] = 0;
      flagData[lane] = 0;
      effectFlags[lane] = 0;
    }
  }

  private void setHitFlag(int noteIdx, int value, byte[] flags) {
    // Lane mapping: frameW 0-2 go to lanes 1-3, 3 to lane 0 and 4 to lane 4. frameW 5 and 6 set no
    // flag here.
    if (noteLanes[noteIdx] != 3 && noteLanes[noteIdx] != 4 && noteLanes[noteIdx] != 5 && noteLanes[noteIdx] != 6) {
      flags[noteLanes[noteIdx] + 1] = (byte) value;
    } else if (noteLanes[noteIdx] == 3) {
      flags[0] = (byte) value;
    } else if (noteLanes[noteIdx] == 4) {
      flags[noteLanes[noteIdx]] = (byte) value;
    }
  }

  private void setHitFlagAndMark(int noteIdx, int value, byte[] flags, boolean mark) {
    if (noteLanes[noteIdx] != 3 && noteLanes[noteIdx] != 4 && noteLanes[noteIdx] != 5 && noteLanes[noteIdx] != 6) {
      flags[noteLanes[noteIdx] + 1] = (byte) value;
      // A value of 4 marks a note waiting in the window. checkHoldRelease counts it as a miss if
      // it is still 4 with no input. A lane already at 5 is left alone.
      if (mark && value != 0 && chordData[noteLanes[noteIdx] + 1] != 5) {
        chordData[noteLanes[noteIdx] + 1] = 4;
      }
    } else if (noteLanes[noteIdx] != 4 && noteLanes[noteIdx] != 5 && noteLanes[noteIdx] != 6) {
      flags[0] = (byte) value;
      if (mark && value != 0 && chordData[0] != 5) {
        chordData[0] = 4;
      }
    } else if (noteLanes[noteIdx] != 5 && noteLanes[noteIdx] != 6) {
      flags[noteLanes[noteIdx]] = (byte) value;
      if (mark && value != 0 && chordData[noteLanes[noteIdx]] != 5) {
        chordData[noteLanes[noteIdx]] = 4;
      }
    } else if (noteLanes[noteIdx] == 6) {
      // frameW 6 arms isFullscreen at the head. The tail pays 2000 energy only once, because the
      // flag is cleared before the payout.
      if (mark) {
        songLocked = true;
      } else if (songLocked) {
        songLocked = false;
        addEnergy(2000);
      }
    }
  }

  private void checkHoldRelease() {
    for (int lane = 0; lane < GRID_LANES; lane++) {
      if (lengthData[lane] == 0) {
        // Bits 12 - 2 * lane hold that lane's cell: 1 is a note head, 2 a hold body and 3 a hold
        // end.
        if (effectData[lane << 1] == 1 && ((noteTable[JUDGE_COL] >> 12 - (lane << 1)) & 3) == 0) {
          effectData[lane << 1] = -1;
        }
        // A lane still waiting in the window with no judgement this frame and no input is scored
        // as a miss.
        if (chordData[lane] == 4 && pauseTime == -1L) {
          if (gameMode == 2) {
            listTimer = 53;
            listCursor = 30;
          }
          registerHit(false, -1);
          setTrackAudible(false);
          starPower++;
          songLocked = false;
          laneData[lane] = 0;
        }
        chordData[lane] = 0;
      }
    }
  }

  private void registerHit(boolean hit, int judgeKind) {
    // While holding, a miss neither breaks the streak nor moves the scroll.
    if (purchaseDone && !hit) {
      return;
    }

    updateScroll(hit);
    if (hit) {
      if (songPlaying) {
        resultTimer++;
      }
      flashFrame++;

      // The left side is consecutiveHits % 8. Every 8th hit in a row adds 40 * multiplier to the
      // score and 20 * (streak / 8 + 1) energy, so the 16th hit gives 60 energy.
      if ((flashFrame - (flashFrame / 8) * 8) == 0) {
        effectY += (shakeX * 20) << 1;
        addEnergy(20 * ((flashFrame / 8) + 1));
        careerLevel = 10;
        careerStage = judgeKind;
      }
    } else {
      flashFrame = 0;
    }
  }

  private void drawHolds(boolean includeOpen) {
    checkHoldRelease();

    // Each lane has a pair of columns: [slot] is the head (near end) and [slot + 1] the tail (far
    // end), with -1 for unset. The pair is cleared after drawing.
    for (int slot = 0; slot < GRID_LANES * 2; slot += 2) {
      if ((barTimes[slot] != -1 || includeOpen) && barTimes[slot + 1] != -1) {
        int spriteIdx = slot >> 1;
        int frameNo = spriteIdx;

        hitWindow = fromFixed(barTimes[slot + 1] * (songLength - (142 - barTimes[slot + 1] + 1)));
        hitWindow += 147;
        int yTop = hitWindow;

        int yBottom;
        // When the head has left the grid, the body is drawn down to the bottom of the screen.
        if (includeOpen && barTimes[slot] == -1) {
          yBottom = 300;
        } else {
          hitWindow = fromFixed(barTimes[slot] * (songLength - (142 - barTimes[slot] + 1)));
          hitWindow += 147;
          yBottom = hitWindow;
        }

        // A head at or past JUDGE_COL either extends to the bottom while held, disappears once
        // judged, or is cut off at the receptor row.
        if (barTimes[slot] >= 142 || barTimes[slot] == -1) {
          if (laneData[slot >> 1] > 0) {
            spriteIdx = 5 + slot + (effectTimer > 1 ? 0 : 1);
            yBottom = 300;
            resultScore = resultScore != 2 ? 1 : 2;
          } else if (((noteTable[JUDGE_COL] >> 12 - ((slot >> 1) << 1)) & 3) != 0 && effectFlags[slot >> 1] == 0) {
            if (chordData[slot >> 1] == 5) {
              continue;
            } else if (lengthData[slot >> 1] != 0) {
              continue;
            } else {
              frameNo = hudSprites[6].paletteCount - 1;
              resultScore = 2;
              songLocked = false;
              effectData[slot] = -1;
            }
          } else {
            yBottom = selectedSong;
          }
        }

        if (yBottom - yTop > 0) {
          // The background pass starts 3% of the tail column higher, with a minimum of 2 px. For
          // example, a tail at column 100 gives 3.
          int pad = (barTimes[slot + 1] * 3) / 100;
          if (pad < 2) {
            pad = 2;
          }
          screenGraphics.setClip(0, yTop - pad, 240, yBottom - yTop);
          hudSprites[6].setPalette(hudSprites[6].paletteCount - 1);
          hudSprites[6].drawFrame(spriteIdx, 240 >> 1, 147, 0);

          screenGraphics.setClip(0, yTop, 240, yBottom - yTop);
          hudSprites[6].setPalette(frameNo);
          hudSprites[6].drawFrame(spriteIdx, 240 >> 1, 147, 0);
        }

        barTimes[slot] = -1;
        barTimes[slot + 1] = -1;
      }
    }
  }

  private void paintNotes() {
    resultScore = 0;

    int prevCol = -1;
    for (int col = 159; col >= 0; col--) {
      if (((noteTable[col] >> 2) & 3) == 1 || ((noteTable[col] >> 2) & 3) == 3) {
        screenGraphics.setColor(0xFFFFFF);
        hitWindow = fromFixed(col * (songLength - (142 - col + 1)));
        computeSizeFactor();
        hitWindow += 147;
        screenGraphics.drawLine((240 >> 1) - (scrollSpeed >> 1), hitWindow - 1, (240 >> 1) + (scrollSpeed >> 1),
            hitWindow - 1);
        screenGraphics.drawLine((240 >> 1) - (scrollSpeed >> 1), hitWindow, (240 >> 1) + (scrollSpeed >> 1), hitWindow);

        if (prevCol != -1) {
          screenGraphics.setColor(0x8F8F8F);

          // Gray half-lines go midway between beat lines. They are extended one half gap past the
          // first and last line if the next full gap would leave the grid.
          if (prevCol + (prevCol - col) >= 160 && ((noteTable[prevCol] >> 2) & 3) == 1) {
            hitWindow = fromFixed(
                (prevCol + ((prevCol - col) >> 1)) * (songLength - (142 - (prevCol + ((prevCol - col) >> 1)) + 1)));
            computeSizeFactor();
            hitWindow += 147;
            screenGraphics.drawLine((240 >> 1) - (scrollSpeed >> 1), hitWindow - 1, (240 >> 1) + (scrollSpeed >> 1),
                hitWindow - 1);
          }
          hitWindow = fromFixed(
              (prevCol - ((prevCol - col) >> 1)) * (songLength - (142 - (prevCol - ((prevCol - col) >> 1)) + 1)));
          computeSizeFactor();
          hitWindow += 147;
          screenGraphics.drawLine((240 >> 1) - (scrollSpeed >> 1), hitWindow - 1, (240 >> 1) + (scrollSpeed >> 1), hitWindow - 1);
          if (col - (prevCol - col) < 0) {
            hitWindow =
                fromFixed((col - ((prevCol - col) >> 1)) * (songLength - (142 - (col - ((prevCol - col) >> 1)) + 1)));
            computeSizeFactor();
            hitWindow += 147;
            if (hitWindow >= 147) {
              screenGraphics.drawLine((240 >> 1) - (scrollSpeed >> 1), hitWindow - 1,
                  (240 >> 1) + (scrollSpeed >> 1), hitWindow - 1);
            }
          }
        }

        prevCol = col;
      }
    }

    for (int i = 0; i < GRID_LANES * 2; i++) {
      barTimes[i] = -1;
    }

    for (int laneIdx = 0; laneIdx < GRID_LANES; laneIdx++) {
      // A body cell at column 0 means the tail lies beyond the far edge, so the tail starts at
      // column 0.
      if (((noteTable[0] >> 12 - (laneIdx << 1)) & 3) == 2) {
        barTimes[(laneIdx << 1) + 1] = 0;
      }
    }

    for (int col = 0; col < 160; col++) {
      for (int lane = 0; lane < GRID_LANES; lane++) {
        barCount = (noteTable[col] >> 12 - (lane << 1)) & 3;

        if (barCount == 1) {
          // A head only opens a hold when the cell before it is filled. A lone tap leaves the head
          // at -1 and draws nothing here.
          if (col <= 0 || ((noteTable[col - 1] >> 12 - (lane << 1)) & 3) != 0) {
            barTimes[lane << 1] = col;
            if (barTimes[(lane << 1) + 1] == -1) {
              barTimes[(lane << 1) + 1] = 0;
            }
          }
          drawHolds(false);
        }

        if (barCount == 3) {
          barTimes[(lane << 1) + 1] = col;
          drawHolds(false);
        }
      }
    }

    // This pass draws holds whose head has already left the grid.
    drawHolds(true);

    if (resultScore == 1) {
      setTrackAudible(true);
    } else if (resultScore == 2) {
      setTrackAudible(false);
    }

    screenGraphics.setClip(0, 0, 240, 300);

    if (gameMode != 1) {
      for (int off = -2; off <= 2; off++) {
        lastVisible = (240 >> 1) + off * hudSprites[5].getFrameWidth(14);

        // moveCount equal to lane + 3 shakes that receptor 5 px left for one frame, then 5 px
        // right, then stops at -10.
        if (effectFrame == off + 3) {
          lastVisible -= 5;
          effectFrame = -effectFrame;
        } else if (effectFrame == -(off + 3)) {
          lastVisible += 5;
          effectFrame = -10;
        }

        if (resultRank != 0 || (off != -2 && off != 2)) {
          hudSprites[5].setPalette(off + 2);
        } else {
          hudSprites[5].setPalette(hudSprites[5].paletteCount - 2);
        }

        hudSprites[5].drawFrame(23, lastVisible, selectedSong, 0);

        if (gameMode != 4 && gameMode != 3 && isHeld(buttonMasks[totalScore][off + 2])) {
          hudSprites[5].drawFrame(14, (240 >> 1) + off * hudSprites[5].getFrameWidth(14), selectedSong, 0);
        }
      }
    } else {
      drawIntroItems();
    }

    for (int col = 0; col < 160; col++) {
      for (int lane = 0; lane < GRID_LANES; lane++) {
        if (((noteTable[col] >> 12 - (lane << 1)) & 3) == 1
            && (col < 142 || (col >= 142 && chordData[lane] == 4))) {
          layoutHud(lane, col);

          hudSprites[5].setPalette(lane);
          if (songEnded && effectTimer > 1) {
            songPosition += 33;
          }
          hudSprites[5].drawFrame(songPosition, lastVisible, hitWindow, 0);
        }
      }
    }

    for (int off = -2; off <= 2; off++) {
      if (resultRank != 0 || (off != -2 && off != 2)) {
        hudSprites[5].setPalette(off + 2);
      } else {
        hudSprites[5].setPalette(hudSprites[5].paletteCount - 2);
      }

      if (effectData[(off + 2) << 1] != -1 && gameMode == 2) {
        hudSprites[5].drawSequence(effectData[(off + 2) << 1], effectData[((off + 2) << 1) + 1],
            (240 >> 1) + off * hudSprites[5].getFrameWidth(14), selectedSong, 0);
      }

      if (nextNote != -1) {
        drawItemLabel(off + 2);
      }
    }
  }

  private static void setScreenState(int state) {
    fadeLength = state;
  }

  private static void paintTitleBanner() {
    if ((hudSprites[GFX_TITLE_CV] == null && gameState2 != 0) || fadeLength == 20 || gameState2 == STATE_CALIBRATE) {
      return;
    }

    if (fadeLength == 0 || fadeLength == 1 || fadeLength == 2) {
      hudSprites[GFX_TITLE_CV].drawFrame(1, 10, 298, 0);
    }

    if (fadeLength == 1) {
      hudSprites[GFX_TITLE_CV].drawFrame(0, 10, 300, 0);
    }

    if (fadeLength == 4) {
      hudSprites[GFX_TITLE_CV].drawFrame(0, 10, 300, 0);
    }

    if (fadeLength == 2 || fadeLength == 3) {
      hudSprites[GFX_TITLE_CV].drawFrame(2, 230, 298, 0);
    }
  }

  private void paintScoreBar() {
    if (stateChanged) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, hudSprites[8].getFrameHeight(0));
      screenGraphics.setColor(0xD56A00);
      screenGraphics.drawLine(0, hudSprites[8].getFrameHeight(0), 240, hudSprites[8].getFrameHeight(0));
      hudSprites[8].drawFrame(0, 0, 0, 0);
      return;
    }

    drawText(0, hudSprites[1], "$" + effectY, 238, 0, 24);
    drawText(0, hudSprites[1], "" + meterLevel, 150, 0, 17);

    if (menuState <= 3 && resultX > menuState) {
      screenGraphics.setColor(0xFF0000);
      screenGraphics.drawRoundRect(0, 0, hudSprites[8].getFrameWidth(0) - 2,
          hudSprites[8].getFrameHeight(0) - 2, 2, 2);
    }

    int steps;
    if (menuState > 3) {
      steps = 4 + resultY * (menuState - 3);
    } else {
      steps = 4 + resultY * menuState / 4;
    }

    // For example, a width of 96, blendMode 2 and levelDisplay 8 give 4 steps plus 8 * 2 / 4 = 8,
    // so barPos is 8.
    int barPos = steps * hudSprites[8].getFrameWidth(0) / 96;

    int offset = effectTimer > 1 ? 0 : 1;
    hudSprites[8].drawFrame(1, barPos - offset, 0, 0);

    if (menuState <= 3 && resultX > menuState) {
      screenGraphics.setColor(0xFF0000);
      screenGraphics.drawRect(0, 0, 240 - 1, 300 - 1);
    }
  }

  private void paintLifeGauge() {
    int top;
    if (songStart < 0L) {
      top = 100 + (hudSprites[8].getFrameHeight(2) - 4);
    } else if (loadingDone) {
      // The elapsed fraction of the chart scales the gauge height. For example, half of 195000 ms
      // with a height of 44 raises the top by 20, to 120. The top is clamped at 100.
      top = 100 + (hudSprites[8].getFrameHeight(2) - 4) - fromFixed(
          (toFixed((int) songStart) / levelData2[selectedIndex * 6 + 2])
              * (hudSprites[8].getFrameHeight(2) - 4));
    } else {
      top = 100 + (hudSprites[8].getFrameHeight(2) - 4) - fromFixed(
          (toFixed((int) songStart) / trackDurations[popupY])
              * (hudSprites[8].getFrameHeight(2) - 4));
    }

    if (top < 100) {
      top = 100;
    }

    hudSprites[8].drawFrame(3, 3 + (hudSprites[8].getFrameWidth(3) - 4), top + 2 - 2, 0);
  }

  private void paintProgressBar() {
    int y = 210;
    if (menuTarget == 6000 || songEnded) {
      // beatPhase 0, 1, 2, 3 gives offsets 0, 1, -1, -2, so the bar pulses at full energy or in
      // bonus mode.
      y += effectTimer > 1 ? -effectTimer + 1 : effectTimer;
    }

    effectSprites[0].drawFrame(0, y, 150, 0);
    // Energy tops out at 6000. For example, 3000 with an 80 px sprite fills 40 px upward from the
    // sprite centre.
    int fill = menuTarget * effectSprites[1].getFrameHeight(0) / 6000;
    screenGraphics.setClip(0, 150 + (effectSprites[1].getFrameHeight(0) >> 1) - fill, 240, fill);
    if (menuTarget == 6000) {
      y -= (effectTimer > 1 ? -effectTimer + 1 : effectTimer) << 1;
    }

    effectSprites[1].drawFrame(0, y, 150, 0);
    screenGraphics.setClip(0, 0, 240, 300);

    if (gameMode != 2) {
      return;
    }

    if (menuTarget == 6000) {
      // At full energy the first text shows for 40 frames, then the second. Falling below full
      // re-arms the count.
      if (listFrame == -1) {
        listFrame = 40;
      }

      if (listFrame > 0) {
        listFrame--;
        drawWordsWrapped(0, hudSprites[2], getText(STR_COMBO_GOOD), 240 >> 1, 75, 3);
      } else {
        drawWordsWrapped(0, hudSprites[2], getText(STR_COMBO_MISS), 240 >> 1,
            75 - (hudSprites[2].getFontHeight() << 1) + 30, 3);
      }
    } else {
      listFrame = -1;
    }
  }

  private void paintBeatIndicator() {
    int beatCount = flashFrame / 8;
    // For example, 19 hits give beatCount 2 and phaseLeft 5, so slots 5-7 use the next frame.
    // Before 8 hits, one more slot appears per hit.
    int phaseLeft = 8 - (flashFrame - beatCount * 8);

    hitWindow = 153;
    int baseFrame = beatCount > 0 ? beatCount - 1 : beatCount;

    for (int slot = 0; slot < 3; slot++) {
      hitWindow -= hudSprites[7].getFrameHeight(slot) >> 1;
    }

    for (int slot = 0; slot < 8; slot++) {
      int frame;
      if (slot >= phaseLeft && baseFrame + 1 < hudSprites[7].paletteCount && flashFrame > 8) {
        frame = baseFrame + 1;
      } else {
        frame = baseFrame;
      }

      // The frame is clamped to the last one for long streaks.
      if (frame >= hudSprites[7].paletteCount) {
        frame = hudSprites[7].paletteCount - 1;
      }

      if ((slot & 1) == 0) {
        if (flashFrame >= 8 || slot >= phaseLeft) {
          hudSprites[7].setPalette(frame);
          hudSprites[7].drawFrame((slot + 8) >> 1, 240, 300, 0);
        }
      } else if (flashFrame >= 8 || slot >= phaseLeft) {
        hudSprites[7].setPalette(frame);
        hudSprites[7].drawFrame((slot + 8) >> 1, 0, 300, 1);
      }
    }
  }

    private static void initCheckerboard() {
        hudSprites[7].setPalette(0);
        for (int i = 0; i < 8; i++) {
            if ((i & 1) == 0) {
                hudSprites[7].drawFrame(i >> 1, 240, 300, 0);
            } else {
                hudSprites[7].drawFrame(i >> 1, 0, 300, 1);
            }
        }
    }

    private void drawFlashEffect() {
        if (gameMode == 3)
            return;

        if (careerLevel > 0) {
            int frameIndex = careerLevel % hudSprites[5].getFrameCount(2);

            if (songEnded) {
                for (int i = 0; i < 5; i++) {
                    if ((10 - careerLevel < 5 || i == 2) &&
                            (10 - careerLevel == i || 10 - careerLevel >= 5) &&
                            careerLevel > 8) {

                        layoutHud(i, 141);

                        hudSprites[5].setPalette(i);
                        hudSprites[5].drawSequence(2, frameIndex, lastVisible, hitWindow, 0);
                    }
                }
            } else {
                int unusedCounter = 0;
                if (effectData[careerStage << 1] != -1 && careerLevel > 8) {
                    layoutHud(careerStage, 141);
                    hudSprites[5].setPalette(careerStage);
                    hudSprites[5].drawSequence(2, frameIndex, lastVisible, hitWindow, 0);
                }

                // Combo message, clamped to texts 40..43
                int textId = 40 + (flashFrame / 8 - 1);
                if (textId > 43) {
                    textId = 43;
                }
                if (textId < 40) {
                    textId = 40;
                }
                if (menuTarget == 6000) {
                    drawText(0, hudSprites[1], getText(textId), 120, hudSprites[8].getFrameHeight(0) + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2), 3);
                } else {
                    drawText(0, hudSprites[1], getText(textId), 120, 75, 3);
                }
            }

            careerLevel--;
            return;
        }
        careerStage = -1;
    }

    private void handleMenuInput()
    {
        if (isKeyHeld(32768)) {
            unlockCount = 0;
        } else if (isKeyHeld(65536) || isKeyPressed(16416)) {
            if (fadeTarget == 2) {
                totalScore = totalScore + 1 & 1;
            } else if (fadeTarget == 3) {
                saveSlot++;

                if (saveSlot >= 7) {
                    saveSlot = 0;
                }

                // Reload the string resources for the selected slot
                loadPack("/str", (long) (1 << 0 + 2 * saveSlot | 1 << 1 + 2 * saveSlot));
                setTileData(0, takeChunk(0 + 2 * saveSlot), takeChunk(1 + 2 * saveSlot));

                unloadPack();
                drawScene();
            } else if (fadeTarget == 0) {
                attractMode = !attractMode;
                if (attractMode) {
                    lastKey = 1500;
                }
            } else if (fadeTarget == 1) {
                firstRun = !firstRun;
                if (firstRun) {
                    vibrate2(100);
                }
            }
        }

        if (isKeyHeld(2304)) {
            fadeTarget++;
            if (fadeTarget == 4) {
                fadeTarget++;
            }
            if (fadeTarget >= 5) {
                fadeTarget = 0;
            }
        } else if (isKeyHeld(1028)) {
            fadeTarget--;
            if (fadeTarget == 4) {
                fadeTarget--;
            }
            if (fadeTarget < 0) {
                fadeTarget = 3;
            }
        }
    }

    private void drawOptions() {
        clearPanel();

        int fmFlag = 0;
        int sLevel = 0;
        int highlightNightMode = 0;
        String oSttmp;

        if (fadeTarget == 0)
            highlightNightMode = 1;
        if (attractMode)
            oSttmp = getText(33) + " " + getText(29);
        else
            oSttmp = getText(33) + " " + getText(30);
        drawText(
                highlightNightMode,
                hudSprites[1],
                oSttmp,
                60 + hudSprites[3].getFrameWidth(3),
                100,
                20);
        int cNumHival = 100
                + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
        highlightNightMode = 0;
        if (fadeTarget == 1)
            highlightNightMode = 1;
        if (firstRun)
            oSttmp = getText(34) + " " + getText(29);
        else
            oSttmp = getText(34) + " " + getText(30);
        drawText(
                highlightNightMode,
                hudSprites[1],
                oSttmp,
                60 + hudSprites[3].getFrameWidth(3),
                cNumHival,
                20);

        cNumHival += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
        oSttmp = getText(32) + " " + (totalScore + 1);
        highlightNightMode = 0;
        if (fadeTarget == 2)
            highlightNightMode = 1;
        drawText(
                highlightNightMode,
                hudSprites[1],
                oSttmp,
                60 + hudSprites[3].getFrameWidth(3),
                cNumHival,
                20);

        cNumHival += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
        oSttmp = getText(9 + saveSlot);
        highlightNightMode = 0;
        if (fadeTarget == 3)
            highlightNightMode = 1;
        drawText(
                highlightNightMode,
                hudSprites[1],
                oSttmp,
                60 + hudSprites[3].getFrameWidth(3),
                cNumHival,
                20);
        hudSprites[3].drawFrame(
                3 + blinkPhase,
                60,
                100 + fadeTarget
                        * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)
                        + (hudSprites[3].getFrameHeight(3) >> 1),
                0);
    }

    private void handleButtons() {
        if (isKeyHeld(32768) ||
                ((isKeyHeld(65536) || isKeyPressed(16416)) &&
                        listTop == 0)) {
            applyPendingState();
        } else if (isKeyHeld(65536) ||
                isKeyPressed(16416)) {
            if (listTop == 5) {
                unlockCount = 3;
                enterScreen(2);
            } else if (listTop == 3) {
                enterScreen(2);
                unlockCount = 4;
            } else if (listTop == 4) {
                unlockCount = 2;
                enterScreen(2);
            } else if (listTop == 2) {
                unlockCount = 5;
                fadeTarget = 0;
            } else if (listTop == 1) {
                setScreenState(3);
                clearPanel();
                fadeTarget = 0;
                unlockIndex = 0;
                System.gc();
                scrollX = fadeLength;
                unlockCount = 1;
            }
        }
        if (isKeyHeld(1028)) {
            listTop--;
            if (listTop < 0) {
                listTop = 5;
            }
        } else if (isKeyHeld(2304)) {
            listTop++;
            if (listTop > 5) {
                listTop = 0;
            }
        }
    }

    private void clearPanel() {
        drawScene();
        screenGraphics.setColor(5767168);
        screenGraphics.fillRect(0,
                100 -
                        (hudSprites[1]
                                .getFontHeight() + (hudSprites[1].lineSpacing << 1)
                                - 2),
                240,
                8 * (hudSprites[1]
                        .getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2));
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0,
                100
                        - (hudSprites[1]
                        .getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2),
                239,
                8 * (hudSprites[1]
                        .getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2));
    }

    private void drawMainMenu() {
        if (unlockCount == 1 || unlockCount == 5) {
            return;
        }
        clearPanel();
        int v_STmp = 0;
        int v_STmp2 = 0;
        int v_NumTmp = 0;
        String s;
        int cNumHival = 100;
        if (listTop == 0) {
            v_STmp = 1;
        }
        s = getText(35);
        drawText(
                v_STmp,
                hudSprites[1],
                s,
                60 + hudSprites[3].getFrameWidth(3),
                cNumHival,
                20);

        cNumHival += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);

        v_STmp = 0;
        if (listTop == 1) {
            v_STmp = 1;
        }
        s = getText(39);

        drawText(
                v_STmp,
                hudSprites[1],
                s,
                60 + hudSprites[3].getFrameWidth(3),
                cNumHival,
                20);
        cNumHival += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);

        v_STmp = 0;
        if (listTop == 2) {
            v_STmp = 1;
        }
        s = getText(31);

        drawText(
                v_STmp,
                hudSprites[1],
                s,
                60 + hudSprites[3].getFrameWidth(3),
                cNumHival,
                20);
        cNumHival += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);

        v_STmp = 0;
        if (listTop == 3) {
            v_STmp = 1;
        }
        s = getText(36);

        drawText(
                v_STmp,
                hudSprites[1],
                s,
                60 + hudSprites[3].getFrameWidth(3),
                cNumHival,
                20);
        cNumHival += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);

        v_STmp = 0;
        if (listTop == 4) {
            v_STmp = 1;
        }
        s = getText(37);

        drawText(
                v_STmp,
                hudSprites[1],
                s,
                60 + hudSprites[3].getFrameWidth(3),
                cNumHival,
                20);
        cNumHival += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);

        v_STmp = 0;
        if (listTop == 5) {
            v_STmp = 1;
        }
        s = getText(38);
        v_NumTmp = 60;

        drawText(
                v_STmp,
                hudSprites[1],
                s,
                v_NumTmp
                        + hudSprites[3].getFrameWidth(3),
                cNumHival,
                20);
        v_NumTmp = 100
                + listTop
                * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)
                + (hudSprites[3].getFrameHeight(3) >> 1);

        hudSprites[3].drawFrame(3 + blinkPhase, 60, v_NumTmp, 0);
    }

    private void setDragY(int i) {
        listCount = 60;
        listScroll = i;
    }

    private void drawFloatingText() {
        if (gameMode == 3)
            return;
        if (listCount > 0) {
            layoutHud(2, 142);

            drawText(0, hudSprites[1], getText(listScroll), lastVisible, hitWindow - (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) - (30 - listCount), 3);
            listCount -= 2;
        }
    }

    private void drawTitle() {
        if (listTimer == -1)
            return;
        int hY;
        if (highScore == 5 && gameMode == 4) {
            hY = 200;
        } else {
            hY = 100;
        }
        drawText(0, hudSprites[2],
                getText(listTimer), 120, hY, 3);
    }

    private static void drawCredits() {
        if (-songStart > 300L) {
            int unusedCounter = 0;
            hudSprites[2].drawString(getText(48), 120, 60, 3);
            int y = 60 + (hudSprites[2].getFontHeight() + hudSprites[2].lineSpacing << 1);
            hudSprites[2].drawString(getText(47), 120, y, 3);
            y += (hudSprites[2].getFontHeight() + hudSprites[2].lineSpacing << 1);
            hudSprites[2].drawString(getText(46), 120, y, 3);
            return;
        }
        hudSprites[2].drawString(getText(49), 120, 100, 3);
    }

    private void drawComboInfo() {
        int comboCounterX = 239;
        int flags = 9;

        if (listCursor > 0 && listTimer != -1) {
            hudSprites[1].setPalette(0);
            hudSprites[1].drawString(getText(listTimer), comboCounterX, 150 + (effectSprites[0].getFrameHeight(0) >> 1) - 0, flags);
            listCursor--;
        } else if (pauseTime == -1L && gameMode != 4) {
            listTimer = -1;
        }

        shakeY = flashFrame / 8 + 1;
        shakeY = Math.min(shakeY, 5);

        if (shakeY > 1) {
            drawText(0, hudSprites[1], "X" + shakeY,
                    comboCounterX, 150 + (effectSprites[0].getFrameHeight(0) >> 1) - 0 + (hudSprites[1].getFontHeight()
                            + (hudSprites[1].lineSpacing << 1) - 2),
                    flags);
        }
    }

    private void drawChainResult() {
        if (unlockIndex + 103 < 110) {
            drawTextLine(1, getText(102), 120, 100, 3);
        } else {
            drawTextLine(1, getText(109), 120, 100, 3);
        }

        drawCenteredText(0, getText(unlockIndex + 103), 120, 150, 240, hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing << 1, 0);

        drawSideSprites();
    }

    private static void drawSideSprites() {
        hudSprites[3].drawFrame(3 + blinkPhase, 240 - hudSprites[3].getFrameWidth(3), 100, 0);
        hudSprites[3].drawFrame(5 + blinkPhase, hudSprites[3].getFrameWidth(5), 100, 0);
    }

    private void initSprites()
    {
        if (hudSprites[0] != null) return;

        hudSprites[0] = new SpriteSheet();
        loadPack("/d0", 3L);

        unlockData = takeChunk(0);
        hudSprites[0].load(takeChunk(1), 0);
        unloadPack();

        SpriteSheet.setData(unlockData);
        hudSprites[0].prepareImage(0, 0, -1, -1);
        hudSprites[0].lineSpacing = 3;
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
        int maxLines = (fadeStep == 11) ? (300
                - cursorSprite.getFrameHeight(1)
                - hudSprites[3].getFrameHeight(15)
                - cursorSprite.getFrameHeight(0)) / (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) : 3;

        hudSprites[0].drawWrappedText(text, wrapped, x, y, offset, maxLines, align);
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

        spritesheet.drawWrappedText(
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
            y += (spritesheet.getFontHeight() + spritesheet.lineSpacing) * POS_Y / POS_CENTER;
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
        hudSprites[2].drawWrappedText(text, offsetsAndRows, offsetX, offsetY, startRow, 3, align);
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
        int jd = hudSprites[0].getFontHeight()
                + hudSprites[0].lineSpacing;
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
        shopSprite = null;
        cash = -1;
    }

    private static void resetBar() {
        if (shopSprite != null) {
            guitarIndex = -shopSprite.getFrameWidth(0);
        }
        outfitIndex = 2;
    }

    private void beginItem(int itemId) {
        prepareItem(itemId, false);
    }

    private void prepareItem(int itemId, boolean instant) {
        cash = itemId;
        shopItem = 0;
        shopPrice = 0;
        venueIndex = instant ? 236 : 116;
        songCount = 0;
        bandIndex = instant
                ? 120
                : shopSprite.getFrameWidth(0) + 60 - 0;

        if (cash != -1
                && menuLayouts[fadeStep][2] != 2) {
            short[] offsetsAndRows;
            offsetsAndRows = hudSprites[0]
                    .wrapText(resolveTemplate(cash), venueIndex, 52);

            fans = offsetsAndRows[0];
        } else {
            fans = 0;
        }
    }

    private void advanceBar() {
        int sideText = 3;

        shopPrice += frameDelta;
        if ((shopPrice > 500 || fans <= sideText)
                && (isKeyPressed(16416) || isKeyHeld(65536))) {
            if (sideText < fans - shopItem) {
                shopItem += sideText;
                shopPrice = 0;
            } else {
                handleItemInput();
            }
        }
    }

    private static void animateBar() {
        if (outfitIndex < 56) {
            outfitIndex += 11;
            if (outfitIndex > 56) {
                outfitIndex = 56;
            }
        } else if (guitarIndex < 0) {
            if (shopSprite != null) {
                guitarIndex += shopSprite.getFrameWidth(0) / 5;
                if (guitarIndex <= 0) {
                    return;
                }
            }
            guitarIndex = 0;
        }
    }

    private void drawItemPanel() {
        if (!(cash != -1 && (menuLayouts[fadeStep][2] != 2 || textColor == 1))) {
            return;
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 244 - cursorSprite.getFrameHeight(1), 240, outfitIndex);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 244 - cursorSprite.getFrameHeight(1), 239, outfitIndex);

        if (outfitIndex != 56 || guitarIndex != 0) {
            return;
        }

        if (menuLayouts[fadeStep][2] != 2 && menuLayouts[fadeStep][2] != 7) {
            drawCenteredText(0, resolveTemplate(cash), bandIndex, 272 - cursorSprite.getFrameHeight(1), venueIndex, 52, shopItem);
            drawTimeout();
            return;
        }

        if (textColor == 3) {
            return;
        }

        int i = 244 - cursorSprite.getFrameHeight(1) + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 1) - 4;
        if (loadingDone) {
            int idx;
            if (selectedIndex == 0)
                idx = 275;
            else
                idx = levelData2[selectedIndex * 6 + 0] + 376;
            drawTextLine(0, getText(idx), hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2, i, 20);
        } else {
            drawTextLine(0, getText(376 + fadeTarget), hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2, i, 20);
        }
        i += hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing + 2;

        int idx;
        if (loadingDone) {
            if (levelData2[selectedIndex * 6 + 1] == 10) {
                idx = 0;
            } else if (levelData2[selectedIndex * 6 + 1] == 5) {
                idx = 1;
            } else {
                idx = 2;
            }
        } else {
            idx = popupX;
        }
        drawTextLine(0, getText(idx + 394), hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2, i, 20);
        i += hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing + 2;

        drawTextLine(0, getText(397), hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2, i, 20);
        if (loadingDone) {
            drawTextLine(0, formatNumber(soundVolumes[selectedIndex + levelData2.length / 6]), 239, i, 24);
            return;
        }
        drawTextLine(0, formatNumber(soundVolumes[(levelData2.length / 6 << 1) + popupX * 8 + fadeTarget]), 239, i, 24);
    }

    private void drawItemBar() {
        if (cash == -1) return;

        if (menuLayouts[fadeStep][2] != 2 && menuLayouts[fadeStep][2] != 7
                && menuLayouts[fadeStep][2] != 13) {
            if (saveSlot == 1) {
                songCount = 0;
            }
            shopSprite.drawFrame(
                    0,
                    guitarIndex - songCount,
                    300 - cursorSprite.getFrameHeight(1),
                    0);
        }
        animateBar();
    }

    private void drawTimeout() {
        final int COL_RED = 16711680;
        final String STR_DOTS = "...";

        if (shopPrice > 500 && blinkPhase == 0) {
            screenGraphics.setColor(COL_RED);
            drawTextLine(0, STR_DOTS, 236,
                    244 - cursorSprite.getFrameHeight(1)
                            + 56 -
                            (hudSprites[0].getFontHeight()
                                    + hudSprites[0].lineSpacing),
                    24);
        }
    }

    private void resetInput() {
        purchaseDone = false;
        purchaseFailed = false;
        purchaseTimer = 0;
        confirmOption = 1;

        for (int i = 1; i < 5; i++) {
            confirmOption *= 10;
        }
    }

    private void setupBonus() {
        if (gameState2 == 8 && gameMode == 2) {
            if (loadingDone)
            {
                songStart = levelData2[selectedIndex * 6 + 2];
            }
            else
                songStart = trackDurations[popupY];
            meterLevel = starCount;
        }
    }

    private void clearSelection() {
        if (gameState2 == 8 && gameMode == 2) {
            menuState = -1;
            updateScroll(false);
        }
    }

    private void beginHold() {
        purchaseDone = true;
    }

    private void endHold() {
        purchaseDone = false;
    }

	private void appendCheatDigit(int digit) {
		// cheatModulus sets how many earlier digits survive. With 10000, code 12345 plus digit 6
		// becomes 23456. With the default 1, only the newest digit is kept.
		purchaseTimer %= confirmOption;
		purchaseTimer = purchaseTimer * 10 + digit;
	}

	private void applyCheatCode() {
		// A code that matches nothing is kept, so further digits keep shifting it.
		switch (purchaseTimer) {
			case 77777:
				setupBonus();
				purchaseTimer = 0;
				break;
			case 77997:
				clearSelection();
				purchaseTimer = 0;
				return;
			case 79797:
				purchaseFailed = true;
				// Marks every level but the last as cleared in the one-byte progress block.
				for (int i = 0; i < levelData2.length / 6 - 1; i++) {
					soundVolumes[i] = 1;
				}
				purchaseTimer = 0;
				return;
			case 99779:
				beginHold();
				purchaseTimer = 0;
				return;
			case 99999:
				endHold();
				purchaseTimer = 0;
				return;
			default:
				break;
		}
	}

	private void readCheatKeys() {
		// A modulus of zero turns cheat input off and keeps the % in appendCheatDigit from
		// dividing by zero.
		if (confirmOption == 0) {
			return;
		}
		if (isKeyHeld(1)) {
			appendCheatDigit(0);
		}
		if (isKeyHeld(2)) {
			appendCheatDigit(1);
		}
		// Paired key bits enter the same digit.
		if (isKeyHeld(4) || isKeyHeld(1024)) {
			appendCheatDigit(2);
		}
		if (isKeyHeld(8)) {
			appendCheatDigit(3);
		}
		if (isKeyHeld(16) || isKeyHeld(4096)) {
			appendCheatDigit(4);
		}
		if (isKeyHeld(32)) {
			appendCheatDigit(5);
		}
		if (isKeyHeld(64) || isKeyHeld(8192)) {
			appendCheatDigit(6);
		}
		if (isKeyHeld(128)) {
			appendCheatDigit(7);
		}
		if (isKeyHeld(256) || isKeyHeld(2048)) {
			appendCheatDigit(8);
		}
		if (isKeyHeld(512)) {
			appendCheatDigit(9);
		}
		// Only this key checks the collected digits.
		if (isKeyHeld(262144)) {
			applyCheatCode();
		}
	}

	// the divisor expression is the number of list rows that fit inside the frame
	private void updateListMenu() {
		if (isKeyHeld(2304)) {
			fadeTarget++;
			// Eight entries. Wrapping down to the first one also resets the scroll.
			if (fadeTarget >= 8) {
				fadeTarget = 0;
				viewX = 0;
			}
			// Row height is font height plus twice spacing minus 2. The number of rows that fit is
			// 244 minus the frame bottom, the bottom arrow and the frame top, divided by row
			// height. With 5 rows, moving down to entry 7 gives scrollTop 3.
			if (fadeTarget - viewX >= (244 + -cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)) {
				viewX = fadeTarget - (244 + -cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)
						+ 1;
			}
			viewY = 0;
			// Help text ids follow the entry, 376 to 383.
			beginItem(376 + fadeTarget);
		} else if (isKeyHeld(1028)) {
			fadeTarget--;
			if (fadeTarget < 0) {
				fadeTarget = 7;
			}
			viewY = 0;
			beginItem(376 + fadeTarget);
		}
		// Runs after either move, so a wrap up to entry 7 also scrolls it into view.
		if (fadeTarget - viewX >= (244 + -cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) - 1) {
			viewX = fadeTarget - (244 + -cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + 1;
		}
		if (fadeTarget < viewX) {
			viewX = fadeTarget;
		}
	}

	private void drawListMenu() {
		int row = viewX;
		// Draws at most one window of rows, starting at scrollTop. Labels are text 276 plus the
		// entry.
		for (int i = 0; row < 8
				&& i < (244 + -cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2); i++, row++) {
			if (row == fadeTarget) {
				drawText(1, hudSprites[1], getText(276 + row), hudSprites[3].getFrameWidth(5) << 1,
						i * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + 0, 20);
			} else {
				drawText(0, hudSprites[1], getText(276 + row), hudSprites[3].getFrameWidth(5) << 1,
						i * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + cursorSprite.getFrameHeight(0) + 0, 20);
			}
		}
		drawScrollArrows();
	}

	private void drawListCursor() {
		getText(276 + fadeTarget);
		// Arrow y is the middle of the cursor row, rounded up, then one pixel higher.
		int y = (fadeTarget - viewX + 1) * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) - (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2 >> 1)
				+ cursorSprite.getFrameHeight(0) + 0 - 1;
		short arrowX = hudSprites[3].getFrameWidth(5);
		// When the cursor is one row past the window, the arrow moves up one row.
		if (fadeTarget - viewX == (244 + -cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)) {
			y = (fadeTarget - viewX) * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) - (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2 >> 1)
					+ cursorSprite.getFrameHeight(0) + 0 - 1;
		}
		hudSprites[3].drawFrame(3 + blinkPhase, arrowX, y, 0);
	}

	private void drawScrollArrows() {
		// Arrows are drawn only when the eight entries do not all fit.
		if (8 > (244 + -cursorSprite.getFrameHeight(1) - hudSprites[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)) {
			hudSprites[3].drawFrame(13 + blinkPhase, 120, cursorSprite.getFrameHeight(0) + 0 - hudSprites[3].getFrameHeight(13) + 0, 0);
			hudSprites[3].drawFrame(15 + blinkPhase, 120, 244 + -cursorSprite.getFrameHeight(1) + 0 - hudSprites[3].getFrameHeight(15) - 5, 0);
		}
	}

	private static void resetProgress() {
		// Layout is n one-byte flags (non-zero means cleared), then n ints, then 24 ints, with n =
		// levelData.length / 6. This matches the save record.
		soundVolumes = new int[(levelData2.length / 6 << 1) + 24];
		for (int i = 0; i < soundVolumes.length; i++) {
			soundVolumes[i] = 0;
		}
		soundIndex = 0;
	}

	private static boolean isChapterComplete() {
		if (soundIndex >= rangeTable.length / 3 - 1) {
			return false;
		}
		int completed = 0;
		for (int level = rangeTable[soundIndex * 3 + 0]; level <= rangeTable[soundIndex * 3 + 1]; level++) {
			if (soundVolumes[level] > 0) {
				completed++;
			}
		}
		// Complete only when every level in the chapter's inclusive range has progress above zero.
		if (completed == rangeTable[soundIndex * 3 + 1] - rangeTable[soundIndex * 3 + 0] + 1) {
			return true;
		}
		return false;
	}

	private static void releaseItemSprites() {
		for (int i = 0; i < 23; i++) {
			iconSprites[i] = null;
		}
		iconSprites = null;
	}

	private void updateItemMenu() {
		if (isKeyHeld(8256)) {
			fadeTarget++;
			// 23 items, one bit each in itemFlags. The cursor wraps at both ends.
			if (fadeTarget >= 23) {
				fadeTarget = 0;
			}
		}
		if (isKeyHeld(4112)) {
			fadeTarget--;
			if (fadeTarget < 0) {
				fadeTarget = 22;
			}
		}
	}

	private void drawItemMenu() {
		int textId;
		// Unlocked items show title 328+k and description 351+k. Locked ones show 375 and 374.
		if ((iconCount & 1 << fadeTarget) != 0) {
			textId = 351 + fadeTarget;
			drawTextLine(0, getText(328 + fadeTarget), 120, cursorSprite.getFrameHeight(0), 17);
		} else {
			textId = 374;
			drawTextLine(0, getText(375), 120, cursorSprite.getFrameHeight(0), 17);
		}
		iconSprites[fadeTarget].drawFrame(0, 120, 150, 0);
		drawTextBox(0, getText(textId), 120, 300 - cursorSprite.getFrameHeight(0) - 0, 160, (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) * 10, 0, 17);
		drawTextLine(0, new StringBuffer().append("").append(fadeTarget + 1).append("/").append(23).toString(), 120,
				300 - (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) - cursorSprite.getFrameHeight(1), 17);
	}

	private static void drawSideArrows() {
		hudSprites[3].drawFrame(5 + blinkPhase, 60, 150, 0);
		hudSprites[3].drawFrame(3 + blinkPhase, 180, 150, 0);
	}

	private void drawChallenger() {
		drawTextLine(0, getText(323), 120, cursorSprite.getFrameHeight(0), 17);
		// Field 4 of a level row is the item index. The y sum cancels to frame top + 43, whatever
		// the sprite heights.
		iconSprites[levelData2[selectedIndex * 6 + 4]]
				.drawFrame(0, 50,
				cursorSprite.getFrameHeight(0) + (menuSprites[activeSprite].getFrameHeight(0) >> 1) + (iconSprites[levelData2[selectedIndex * 6 + 4]].getFrameHeight(0) >> 1)
				- (-43 + ((menuSprites[activeSprite].getFrameHeight(0) >> 1) + (iconSprites[levelData2[selectedIndex * 6 + 4]].getFrameHeight(0) >> 1))), 0);
		menuSprites[activeSprite].drawFrame(0, 160 + (menuSprites[activeSprite].getFrameWidth(0) >> 2) + 0, cursorSprite.getFrameHeight(0) + (menuSprites[activeSprite].getFrameHeight(0) >> 2) + 0, 0);
	}

	private static void closeRecordStore() {
		if (saveStore == null) {
			return;
		}
		try {
			// Close errors are dropped. The field is cleared anyway, so the next open starts
			// fresh.
			saveStore.closeRecordStore();
		} catch (RecordStoreException e) {}
		saveStore = null;
	}

	private static void openRecordStore(String name) throws RecordStoreException {
		saveStore = RecordStore.openRecordStore(name, true);
	}

	private static byte[] readRecord(String name) {
		byte[] data = null;
		try {
			openRecordStore(name);
			// Only record 1 is used. An empty or failing store gives null.
			if (saveStore.getNumRecords() > 0) {
				data = saveStore.getRecord(1);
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
			if (saveStore.getNumRecords() > 0) {
				saveStore.setRecord(1, data, 0, data.length);
			} else {
				saveStore.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreException e) {}
		closeRecordStore();
	}

	private void loadGame() {
		byte[] data;
		// The record must hold exactly 14 header bytes, one byte per level, four bytes per level
		// and 24 four-byte ints (96 bytes). With 45 levels that is 14+45+180+96 = 335 bytes. Any
		// other length resets the game.
		if ((data = readRecord("GLEGENDS")) != null && data.length == 14 + levelData2.length / 6 + levelData2.length / 6 * 4 + 96) {
			// any non-zero byte other than the option bytes means there is real progress
			for (int i = 0; i < data.length; i++) {
				// Byte 0 is never checked. A reset writes byte 1 as 1, so a zero there also counts
				// as progress, while non-zero bytes 1 and 4 do not.
				if (i != 0 && data[i] != 0) {
					if (i != 1 && i != 4) {
						bonusUnlocked = true;
						break;
					}
				} else if (i == 1) {
					bonusUnlocked = true;
					break;
				}
			}
			soundOn = data[0] == 1;
			firstRun = data[1] == 1;
			saveSlot = data[4];
			recordVersion = data[2];
			selectedIndex = data[3];
			recordSize = data[5] & 0xff;
			recordSize |= (data[6] & 0xff) << 8;
			recordSize |= (data[7] & 0xff) << 16;
			recordSize |= (data[8] & 0xff) << 24;
			iconCount = data[9] & 0xff;
			iconCount |= (data[10] & 0xff) << 8;
			iconCount |= (data[11] & 0xff) << 16;
			iconCount |= (data[12] & 0xff) << 24;
			totalScore = data[13];
			for (int i = 0; i < rangeTable.length / 3; i++) {
				if (selectedIndex >= rangeTable[i * 3 + 0] && selectedIndex <= rangeTable[i * 3 + 1]) {
					currentLevel = i;
					break;
				}
			}
			for (int i = 0; i < levelData2.length / 6; i++) {
				soundVolumes[i + levelData2.length / 6] = data[14 + levelData2.length / 6 + i * 4] & 0xff;
				soundVolumes[i + levelData2.length / 6] |= (data[14 + levelData2.length / 6 + i * 4 + 1] & 0xff) << 8;
				soundVolumes[i + levelData2.length / 6] |= (data[14 + levelData2.length / 6 + i * 4 + 2] & 0xff) << 16;
				soundVolumes[i + levelData2.length / 6] |= (data[14 + levelData2.length / 6 + i * 4 + 3] & 0xff) << 24;
			}
			for (int i = 0; i < 24; i++) {
				soundVolumes[i + (levelData2.length / 6 << 1)] = data[14 + levelData2.length / 6 + levelData2.length / 6 * 4 + i * 4] & 0xff;
				soundVolumes[i + (levelData2.length / 6 << 1)] |= (data[14 + levelData2.length / 6 + levelData2.length / 6 * 4 + i * 4 + 1] & 0xff) << 8;
				soundVolumes[i + (levelData2.length / 6 << 1)] |= (data[14 + levelData2.length / 6 + levelData2.length / 6 * 4 + i * 4 + 2] & 0xff) << 16;
				soundVolumes[i + (levelData2.length / 6 << 1)] |= (data[14 + levelData2.length / 6 + levelData2.length / 6 * 4 + i * 4 + 3] & 0xff) << 24;
			}
			for (int i = 0; i < levelData2.length / 6; i++) {
				soundVolumes[i] = data[i + 14];
				if (soundVolumes[i] > 0) {
					// unlockedChapter ends as the chapter of the highest cleared level.
					for (int chapter = 0; chapter < rangeTable.length / 3; chapter++) {
						if (i >= rangeTable[chapter * 3 + 0] && i <= rangeTable[chapter * 3 + 1]) {
							soundIndex = chapter;
							break;
						}
					}
				}
			}
			// The last chapter never counts as complete, so the increment keeps unlockedChapter a
			// valid chapter index.
			if (isChapterComplete()) {
				soundIndex++;
			}
			// bestLevelValue becomes the largest field 3 among all levels up to the end of the
			// unlocked chapter, minus one.
			for (int i = 0; i <= rangeTable[soundIndex * 3 + 1]; i++) {
				if (vibrateTime < levelData2[i * 6 + 3]) {
					vibrateTime = levelData2[i * 6 + 3];
				}
			}
			vibrateTime--;
			updateCompletion();
			return;
		}
		resetGame2();
	}

	private void saveGame() {
		byte[] data;
		(data = new byte[14 + levelData2.length / 6 + levelData2.length / 6 * 4 + 96])[0] = (byte) (soundOn ? 1 : 0);
		data[1] = (byte) (firstRun ? 1 : 0);
		data[2] = (byte) recordVersion;
		// first level of the unlocked chapter that is not cleared yet
		for (int i = rangeTable[soundIndex * 3 + 0]; i <= rangeTable[soundIndex * 3 + 1]; i++) {
			if (soundVolumes[i] == 0) {
				// If every level is cleared, byte 3 stays 0, and loadGame then starts from level
				// 0.
				data[3] = (byte) i;
				break;
			}
		}
		data[4] = (byte) saveSlot;
		// Ints are stored little-endian, low byte first, matching loadGame.
		data[5] = (byte) (recordSize & 0xff);
		data[6] = (byte) ((recordSize & 0xff00) >> 8);
		data[7] = (byte) ((recordSize & 0xff0000) >> 16);
		data[8] = (byte) ((recordSize & ~0xffffff) >> 24);
		data[9] = (byte) (iconCount & 0xff);
		data[10] = (byte) ((iconCount & 0xff00) >> 8);
		data[11] = (byte) ((iconCount & 0xff0000) >> 16);
		data[12] = (byte) ((iconCount & ~0xffffff) >> 24);
		data[13] = (byte) totalScore;
		for (int i = 0; i < levelData2.length / 6; i++) {
			// Only the low 8 bits of each first-block entry are kept.
			data[i + 14] = (byte) soundVolumes[i];
		}
		for (int i = 0; i < levelData2.length / 6; i++) {
			data[14 + levelData2.length / 6 + i * 4] = (byte) (soundVolumes[i + levelData2.length / 6] & 0xff);
			data[14 + levelData2.length / 6 + i * 4 + 1] = (byte) ((soundVolumes[i + levelData2.length / 6] & 0xff00) >> 8);
			data[14 + levelData2.length / 6 + i * 4 + 2] = (byte) ((soundVolumes[i + levelData2.length / 6] & 0xff0000) >> 16);
			data[14 + levelData2.length / 6 + i * 4 + 3] = (byte) ((soundVolumes[i + levelData2.length / 6] & ~0xffffff) >> 24);
		}
		for (int i = 0; i < 24; i++) {
			data[14 + levelData2.length / 6 + levelData2.length / 6 * 4 + i * 4] = (byte) (soundVolumes[i + (levelData2.length / 6 << 1)] & 0xff);
			data[14 + levelData2.length / 6 + levelData2.length / 6 * 4 + i * 4 + 1] = (byte) ((soundVolumes[i + (levelData2.length / 6 << 1)] & 0xff00)
					>> 8);
			data[14 + levelData2.length / 6 + levelData2.length / 6 * 4 + i * 4 + 2] = (byte) ((soundVolumes[i + (levelData2.length / 6 << 1)] & 0xff0000)
					>> 16);
			data[14 + levelData2.length / 6 + levelData2.length / 6 * 4 + i * 4 + 3] = (byte) ((soundVolumes[i + (levelData2.length / 6 << 1)] & ~0xffffff)
					>> 24);
		}
		writeRecord("GLEGENDS", data);
		bonusUnlocked = true;
		updateCompletion();
	}

	private static void updateCompletion() {
		int cleared = levelData2.length / 6;
		for (int i = 0; i < levelData2.length / 6; i++) {
			if (soundVolumes[i] == 0) {
				cleared--;
			}
		}
		// Integer percent rounded down: 10 of 45 cleared gives 22.
		recordId = cleared * 100 / (levelData2.length / 6);
	}

	private void resetGame2() {
		if (soundVolumes != null) {
			for (int i = 0; i < soundVolumes.length; i++) {
				soundVolumes[i] = 0;
			}
		}
		soundIndex = 0;
		vibrateTime = 0;
		selectedIndex = 0;
		currentLevel = 0;
		hudMode = 0;
		recordSize = 0;
		activeSprite = -1;
		totalScore = 0;
		recordVersion = 0;
		firstRun = true;
		iconCount = 0;
		// itemFlags was just cleared, so every level with an item (field 4 not -1) gets palette 1.
		if (iconSprites != null) {
			for (int i = 0; i < levelData2.length / 6; i++) {
				if (levelData2[i * 6 + 4] != -1) {
					if ((iconCount & 1 << levelData2[i * 6 + 4]) != 0) {
						iconSprites[levelData2[i * 6 + 4]].setPalette(0);
					} else {
						iconSprites[levelData2[i * 6 + 4]].setPalette(1);
					}
				}
			}
		}
		// saveGame sets saveExists, so the flag is cleared after writing the blank record.
		saveGame();
		bonusUnlocked = false;
	}

	private void drawChapterTitle() {
		drawSmallText(0, getText(rangeTable[currentLevel * 3 + 2]), 120, 100, 240, 18, 0, 17);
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
		if (musicPath != null && musicPath.indexOf(name) != -1) {
			return;
		}
		unloadPack();
		// Set before reading, so a failed read still counts this pack as loaded.
		musicPath = name;
		try {
			InputStream resourceAsStream;
			// Pack header is the chunk count as 2 bytes, then count offsets of 4 bytes each, all
			// little-endian.
			textLength = (resourceAsStream = "a".getClass().getResourceAsStream(name)).read() & 0xff;
			textLength += (resourceAsStream.read() & 0xff) << 8;
			int[] offsets = new int[textLength];
			for (int i = 0; i < textLength; i++) {
				offsets[i] = resourceAsStream.read() & 0xff;
				offsets[i] += (resourceAsStream.read() & 0xff) << 8;
				offsets[i] += (resourceAsStream.read() & 0xff) << 16;
				offsets[i] += (resourceAsStream.read() & 0xff) << 24;
			}
			textData = new byte[textLength][];
			// Chunk i spans offsets[i] to offsets[i+1]. The last offset only ends the data, so the
			// last slot stays null. Empty chunks also stay null and need no skip.
			for (int i = 0; i < textLength - 1; i++) {
				int size;
				if ((size = offsets[i + 1] - offsets[i]) > 0) {
					// Unselected chunks are skipped so the stream stays aligned with the next
					// chunk. The default mask -1 selects all.
					if ((mask & 1L << i) != 0L) {
						textData[i] = new byte[size];
						resourceAsStream.read(textData[i]);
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
		musicPath = null;
		textData = (byte[][]) null;
		textLength = 0;
		System.gc();
	}

	public static byte[] takeChunk(int index) {
		Object released = null;
		// Hands the chunk over and clears its slot, so a second take of the same index returns
		// null.
		byte[] data = textData[index];
		textData[index] = null;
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
		textChunks[index] = data;
		if (offsets != null) {
			// A given table is a 2-byte count then 2-byte little-endian entries. Operands evaluate
			// left to right, so the low byte is read first.
			int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
			textOffsets[index] = new short[count];
			int pos = 2;
			for (int i = 0; i < count; i++) {
				textOffsets[index][i] = (short) ((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
			}
		} else {
			int count = 0;
			for (int i = 0; i < textChunks[index].length; i++) {
				if (textChunks[index][i] == 0) {
					count++;
				}
			}
			textOffsets[index] = new short[count];
			int pos = 0;
			for (int i = 0; i < textChunks[index].length; i++) {
				if (textChunks[index][i] == 0) {
					// Without a table, the positions of zero bytes are stored as index plus one.
					textOffsets[index][pos++] = (short) (i + 1);
				}
			}
		}
	}

	private static String getText(int id) {
		return readText(0, id);
	}

	private static String readText(int bank, int n) {
		int start, length;
		if (n == 0) {
			start = 0;
		} else {
			start = textOffsets[bank][(n - 1)] & 0xFFFF;
		}
		// Each entry is the end offset of entry n, and each string is followed by one separator
		// byte, hence the -1. For offsets {5, 12}, entry 0 is bytes 0 to 3 and entry 1 starts at 5
		// with length 6. Masking with 0xFFFF reads the shorts unsigned, so offsets up to 65535
		// work.
		length = (textOffsets[bank][n] & 0xFFFF) - start - 1;
		return new String(textChunks[bank], start, length);
	}

	// Resets input flags.
	private static void resetKeys() {
		textX = 0;
		textY = 0;
		textWidth = 0;
		textLine = 0;
		textLines = 0;
	}

	// Records a key press for the next input update.
	public final void keyPressed(final int key) {
		textLine |= keyToBit(key);
	}

	// Records a key release for the next input update.
	public final void keyReleased(final int key) {
		textLines |= keyToBit(key);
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
		int previous = textX;
		textX &= ~textLines;
		textX |= textLine;
		// A key pressed and released between two updates stays in initialGroup, so it counts as
		// held for this update and is cleared on the next one; a tap shorter than a frame is not
		// lost.
		textLines &= textLine;
		textLine = 0;
		// Newly pressed keys are those held now but not before; newly released keys are the
		// reverse.
		textY = textX & ~previous;
		textWidth = previous & ~textX;
	}

	// Returns true if one of the given keys went down in this update.
	private static boolean isKeyHeld(final int n) {
		return (textY & n) != 0;
	}

	// Returns true if one of the given keys was released in this update.
	private static boolean isKeyPressed(final int n) {
		return (textWidth & n) != 0;
	}

	// Returns true while one of the given keys is held.
	private static boolean isHeld(final int n) {
		return (textX & n) != 0;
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
		handleMenuInput3();
	}

	private void updateLevelLock() {
		int unlocked = 0;
		for (int i = rangeTable[currentLevel * 3]; i <= rangeTable[currentLevel * 3 + 1]; i++) {
			if (soundVolumes[i] > 0) {
				unlocked++;
			}
		}
		if (unlocked >= (rangeTable[soundIndex * 3 + 1] - rangeTable[soundIndex * 3])) {
			typingTimer = 1;
		} else {
			typingTimer = 0;
		}
	}

	private void drawLevelList3() {
		int row = 0;
		int count = 0;
		int itemHeight = hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2;
		int itemSpacing = itemHeight + hudSprites[3].getFrameHeight(11);
		int y = cursorSprite.getFrameHeight(row);
		// Shows at most four rows starting at scrollOffset. In state 5 only the selected row is
		// drawn.
		for (int v = rangeTable[currentLevel * 3 + row] + viewX; (v <= rangeTable[currentLevel * 3 + 1]) && (count < 4); v++, count++) {
			if ((textColor != 5) || (v == selectedIndex)) {
				if ((typingTimer == 0) && (v == rangeTable[currentLevel * 3 + 1])) {
					continue;
				}

				// In state 5 the selection blinks, toggling every two frames on bit 1 of
				// frameCounter.
				boolean isSelected = (v == selectedIndex) && ((textColor != 5) || ((keepAliveCounter & 2) != 0));
				boolean isAnimating = (textColor == 2) && (v == typingIndex);
				int stars = 0;

				if (isAnimating) {
					stars = starsFromScore(textScroll);
					if (blinkPhase != 0) {
						// Drops one star on alternate blink phases so the newest star flashes
						// while counting.
						stars--;
					}
				} else {
					stars = starsFromScore(soundVolumes[v]);
				}

				String label;
				if (v == 0) {
					label = getText(275);
					drawText((isSelected ? 1 : 0), hudSprites[1], label, 120, y, 17);
					if (v == selectedIndex) {
						drawLabel(label, y);
					}
				} else {
					int index = levelData2[6 * v + 0];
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
						hudSprites[3].drawFrame(11, 120 + (star * hudSprites[3].getFrameWidth(11)), y + itemHeight + 2, 0);
					}
				}
			}
			y += itemSpacing;
		}

		if (textColor == 2) {
			updateStreaks();
		}
		drawMenuCursor();
	}

	private void drawPageArrows() {
		if ((textColor == 5) || (textColor == 3)) {
			return;
		}
		// No page arrows for level data with four entries.
		if (menuLayouts[fadeStep].length == 4) {
			return;
		}
		if ((soundIndex != 0) || (purchaseFailed)) {
			if (currentLevel != 0) {
				hudSprites[3].drawFrame(9 + blinkPhase, 0, 150, 0);
			}
			// The right arrow shows only when a further group can be reached.
			if ((!purchaseFailed) && (currentLevel < soundIndex) || (purchaseFailed) && (currentLevel < rangeTable.length / 3 - 1)) {
				hudSprites[3].drawFrame(7 + blinkPhase, 240, 150, 0);
			}
		}
	}

	private void handleMenuInput3() {
		setScreenState(2);

		int advancing = (textColor == 5) ? 1 : 0;

		// Each mask joins two key bits from keyToBit: 8256 is 8192 + 64 (NUM6), 4112 is 4096 + 16
		// (NUM4), 2304 is 2048 + 256 (NUM8), 1028 is 1024 + 4 (NUM2).
		if (isKeyHeld(8256) && (advancing == 0)) {
			currentLevel++;
			// Without allUnlocked, groups past currentPage cannot be reached.
			if (!purchaseFailed && currentLevel > soundIndex || purchaseFailed && currentLevel >= (rangeTable.length / 3)) {
				currentLevel--;
			} else {
				selectedIndex = rangeTable[currentLevel * 3];
				fadeTarget = 0;
				viewY = 0;
				viewX = 0;
			}
			updateLevelLock();
			return;
		}
		if (isKeyHeld(4112) && (advancing == 0)) {
			currentLevel--;
			if (currentLevel < 0) {
				currentLevel = 0;
			} else {
				viewY = 0;
				fadeTarget = 0;
				selectedIndex = rangeTable[currentLevel * 3];
				viewX = 0;
			}
			updateLevelLock();
			return;
		}
		if (isKeyHeld(2304) && (advancing == 0)) {
			fadeTarget++;
			// Wraps to the first item after the last; when hudY is 0 the group's last item is
			// hidden, so the wrap happens one item earlier.
			if ((fadeTarget > (rangeTable[currentLevel * 3 + 1] - rangeTable[currentLevel * 3])) || (fadeTarget == rangeTable[currentLevel * 3 + 1] - rangeTable[currentLevel * 3] && typingTimer == 0)) {
				fadeTarget = 0;
				viewX = 0;
			}
			selectedIndex = rangeTable[currentLevel * 3] + fadeTarget;
			viewY = 0;
			// Keeps the cursor inside the four visible rows. With cameraY2 5 and scrollOffset 1,
			// the gap is 4, so scrollOffset becomes 2 and rows 2 to 5 show.
			if (fadeTarget - viewX >= 4) {
				viewX = fadeTarget - 4 + 1;
			}
			beginItem(376 + selectedIndex);
		}
		if (isKeyHeld(1028) && (advancing == 0)) {
			fadeTarget--;
			if (fadeTarget < 0) {
				// Wrapping upward lands on the last item, or on the one before it while the last
				// is hidden.
				fadeTarget = (rangeTable[currentLevel * 3 + 1] - rangeTable[currentLevel * 3]);
				if (typingTimer == 0) {
					fadeTarget = rangeTable[currentLevel * 3 + 1] - rangeTable[currentLevel * 3] - 1;
				}
				if (fadeTarget - viewX >= 4) {
					viewX = fadeTarget - 4 + 1;
				}
			}
			if (fadeTarget - viewX < 0) {
				viewX = fadeTarget;
			}
			selectedIndex = rangeTable[currentLevel * 3] + fadeTarget;
			viewY = 0;
			beginItem(376 + selectedIndex);
		}
		switch (textColor) {
		case 1:
			if (scoreChanged) {
				scoreChanged = false;
				textColor = 3;
				enterScreen(1);
				return;
			}
			break;
		case 2:
			// Counts up by 2 per frame until it passes the row's score, so the stars fill in
			// gradually.
			textScroll = textScroll + 2;
			if (textScroll > soundVolumes[typingIndex]) {
				if (isChapterComplete()) {
					scoreChanged = false;
					textColor = 3;
					enterScreen(1);
				} else {
					clearStreaks();
					textColor = 1;
				}
				return;
			}
			break;
		case 3:
			if (displayMode == 5) {
				textColor = 1;
				clearStreaks();
				soundIndex++;
				currentLevel = soundIndex;
				selectedIndex = rangeTable[currentLevel * 3];
				setMode(4);
				beginItem(401 + soundIndex);
				viewY = 0;
				saveGame();
				return;
			}
			break;
		case 4:
			if (textPage == 4) {
				viewY = 1000;
				saveGame();
				textColor = 1;
				return;
			}
			break;
		case 5:
			setScreenState(20);
			if (textPage == 4) {
				currentTrack = currentTrack * -1;
				gameState2 = 5;
			}
			break;
		}
	}

	private void drawMenuCursor() {
		if (textColor == 5) {
			return;
		}
		hudSprites[3].drawFrame(13 + blinkPhase, 120, cursorSprite.getFrameHeight(0) - 2, 0);
		hudSprites[3].drawFrame(15 + blinkPhase, 120, 240 + 4 - cursorSprite.getFrameHeight(1) - 10, 0);
	}

	private void initSparkles() {
		if (lineBreaks == null) {
			lineBreaks = new int[4 * 10];
		}
		reseedSparkles();
		setSparkleLife();
	}

	private void setSparkleLife() {
		// Sets how many sparkle bursts play: 4 in state 4, 2 in state 2, none in state 1, else 8.
		if (gameMode == 4) {
			lineIndex = 4;
		} else if (gameMode == 2) {
			lineIndex = 2;
		} else if (gameMode == 1) {
			lineIndex = 0;
		} else {
			lineIndex = 8;
		}
	}

	private void clearSparkleLife() {
		lineIndex = 0;
	}

	private void reseedSparkles() {
		// drawTimeout is the number of bursts left; every reseed uses one, and a non-positive
		// count stops reseeding.
		lineIndex--;
		if (lineIndex <= 0) {
			return;
		}
		for (int v = 0; v < lineBreaks.length; v++) {
			lineBreaks[v] = (lineBreaks[v] & ~0xFF) | (((byte) randomRange(0, 6)) & 0xFF);
			lineBreaks[v] = (lineBreaks[v] & ~0xFF00) | ((((byte) randomRange(0, 6)) & 0xFF) << 8);
			lineBreaks[v] = (lineBreaks[v] & ~0xFF0000) | ((((byte) randomRange(1, 10)) & 0xFF) << 16);
			// The top byte holds the y speed; line 486 shifts it with >>, which stays positive
			// while the speed is below 128.
			lineBreaks[v] = (lineBreaks[v] & 0xFFFFFF) | ((((byte) randomRange(1, 10)) & 0xFF) << 24);
		}
		// Frames until the next burst.
		lineCount = 10;
	}

	private void dropSparkles() {
		lineBreaks = null;
	}

	private void fadeSparkles() {
		if (lineIndex <= 0) {
			return;
		}
		if ((lineBreaks != null) && ((gameState2 == 6) || (gameMode == 4) || (gameMode == 2))) {
			for (int v = 0; v < lineBreaks.length; v++) {
				// Offsets are masked to 8 bits, so they wrap past 255 instead of spilling into the
				// speed bytes.
				lineBreaks[v] = (lineBreaks[v] & ~0xFF) | (((lineBreaks[v] & 0xFF) + ((lineBreaks[v] & 0xFF0000) >> 16)) & 0xFF);
				lineBreaks[v] = (lineBreaks[v] & ~0xFF00) | ((((lineBreaks[v] & 0xFF00) >> 8) + ((lineBreaks[v] & ~0xFFFFFF) >> 24)) & 0xFF) << 8;
			}
			drawSparkles();
			return;
		}
	}

	private void drawSparkles() {
		screenGraphics.setColor(0xFFFFFF);
		for (int v = 0; v < lineBreaks.length; v++) {
			// 40 sparkles, 10 per quadrant around (114, 144); the quadrant decides which offsets
			// are negated.
			if (v >= 30) {
				screenGraphics.fillRect(114 + (lineBreaks[v] & 0xFF), 144 + ((lineBreaks[v] & 0xFF00) >> 8), 2, 2);
			} else if (v >= 20) {
				screenGraphics.fillRect(114 - (lineBreaks[v] & 0xFF), 144 + ((lineBreaks[v] & 0xFF00) >> 8), 2, 2);
			} else if (v >= 10) {
				screenGraphics.fillRect(114 + (lineBreaks[v] & 0xFF), 144 - ((lineBreaks[v] & 0xFF00) >> 8), 2, 2);
			} else {
				screenGraphics.fillRect(114 - (lineBreaks[v] & 0xFF), 144 - ((lineBreaks[v] & 0xFF00) >> 8), 2, 2);
			}
		}
		lineCount--;
		if (lineCount <= 0) {
			reseedSparkles();
		}
	}

	private void initStreaks() {
		charWidths = new int[10];
		reseedStreaks();
	}

	private void reseedStreaks() {
		for (int v = 0; v < charWidths.length; v++) {
			charWidths[v] = (charWidths[v] & ~0xFF) | (((byte) randomRange(0, 120)) & 0xFF);
			// Values 128 to 150 turn negative in the byte cast; the 0xFF mask restores them.
			charWidths[v] = (charWidths[v] & ~0xFF00) | ((((byte) randomRange(0, 150)) & 0xFF) << 8);
			charWidths[v] = (charWidths[v] & ~0xFF0000) | ((((byte) randomRange(1, 5)) & 0xFF) << 16);
		}
		// Frames until the streaks are reseeded.
		charCount = 15;
	}

	private static void clearStreaks() {
		charWidths = null;
	}

	private void updateStreaks() {
		if (charWidths == null) {
			initStreaks();
			return;
		}
		for (int v = 0; v < charWidths.length; v++) {
			// The cross size cycles 0 to 4, one step per frame.
			charWidths[v] = (charWidths[v] & ~0xFF0000) | (((((charWidths[v] & 0xFF0000) >> 16) + 1) % 5) & 0xFF) << 16;
		}
		drawStreaks();
	}

	private void drawStreaks() {
		screenGraphics.setColor(0xFFFFFF);
		for (int v = 0; v < charWidths.length; v++) {
			// Each streak is a plus sign centred at (x + 60, y + 75), with arms half the cycled
			// size.
			screenGraphics.drawLine((charWidths[v] & 0xFF) - ((((charWidths[v] & 0xFF0000) >> 16) >> 1)) + 60, ((charWidths[v] & 0xFF00) >> 8) + 75, (charWidths[v] & 0xFF) + ((((charWidths[v] & 0xFF0000) >> 16) >> 1)) + 60, ((charWidths[v] & 0xFF00) >> 8) + 75);
			screenGraphics.drawLine((charWidths[v] & 0xFF) + 60, ((charWidths[v] & 0xFF00) >> 8) - ((((charWidths[v] & 0xFF0000) >> 16) >> 1)) + 75, (charWidths[v] & 0xFF) + 60, ((charWidths[v] & 0xFF00) >> 8) + ((((charWidths[v] & 0xFF0000) >> 16) >> 1)) + 75);
		}
		charCount--;
		if (charCount <= 0) {
			reseedStreaks();
		}
	}

	private void resetTitle() {
		fontSprite = null;
		textReady = false;
		dropSparkles();
	}

	private void updateTitleScreen() {
		drawTitleSprite();
		if (wrapWidth == 0) {
			fadeSparkles();
			wrapIndex += (int) frameDelta;
			// The title screen moves on once frameDelta adds up to 3000.
			if (wrapIndex >= 3000) {
				wrapWidth = 1;
				setScreenState(0);
			}
		}
	}

	private void drawTitleSprite() {
		menuSprites[activeSprite].drawFrame(0, 80, cursorSprite.getFrameHeight(0), 0);
		fontSprite.drawSequence(7, menuCount, 80 + 80 + (fontSprite.getFrameWidth(0) >> 1) - 10, cursorSprite.getFrameHeight(0) + fontSprite.getFrameHeight(0), 0);
		// Advances every other frame and then holds on the last frame of animation 7.
		menuCount = menuCount + (keepAliveCounter & 1);
		if (fontSprite.getFrameCount(7) <= menuCount) {
			menuCount = fontSprite.getFrameCount(7) - 1;
		}
	}

	private void enterIntro() {
		displayMode = 5;
		outfitIndex = 56;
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
		while ((index < soundTypeFlags.length) && (v >= skip + soundTypeFlags[index])) {
			skip += soundTypeFlags[index++];
		}
		loadPack("/s" + (index + 1));
		byte[] data = takeChunk(v - skip);
		unloadPack();
		try {

			soundStreams[v] = new ByteArrayInputStream(data);
			setVolume(126);

		} catch (Exception e) {
		}
		System.gc();
	}

	private static void switchTrack(int track) {
		// Only one player is kept open; the old one is closed before the new one is created.
		if (player != null) {
			player.close();
		}
		player = createPlayer(track);
		loadedTrack = track;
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
		if (track == loadedTrack) {
			loadedTrack = -1;
			if (player != null) {
				player.close();
			}
			player = null;
		}
		System.gc();
	}

	private static boolean isTrackReady() {
		int track = loadedTrack;
		if (track >= 0) {
			try {
				// True only while the player is in the STARTED state.
				if ((player == null) || (player.getState() != Player.STARTED)) {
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
			if ((pendingReset) && (playingTrack != -1)) {
				return;
			}
			playingTrack = cursor;
			queuedTrack = keyRepeat;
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
			newPlayer = Manager.createPlayer(soundStreams[track], mimeTypes[menuItemSizes[track]]);
			newPlayer.prefetch();
		} catch (Exception exception) {
		}
		// Any failure leaves null, which callers test before use.
		return newPlayer;
	}

	private static void playQueued() {
		if ((!attractMode) || (playingTrack < 0)) {
			return;
		}
		stopAndRewind();
		// Reuses the open player only when it already holds the queued track.
		if (loadedTrack != playingTrack) {
			closePlayer();
		}
		pendingReset = false;
		try {
			if (player == null) {
				player = createPlayer(playingTrack);
			}
			if (player != null) {
				player.start();
				queuedLoop = 126;
				loadedTrack = playingTrack;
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
		int v = loadedTrack;
		if (v >= 0) {
			try {
				if (player != null) {
					queuedLoop = 126;
					if (player.getState() == Player.STARTED) {
						player.stop();
					}
					// Rewinding here makes the next start play from the beginning.
					player.setMediaTime(0L);
				}
			} catch (Exception pe) {
			}
		}
	}

	private static void closePlayer() {
		if (player != null) {
			player.close();
		}
		player = null;
		loadedTrack = -1;
	}

	private static void stopPlayback() {
		stopAndRewind();
	}

	private static void setVolume(int volume) {
		try {
			// Stores the level even when no player exists.
			queuedLoop = volume;
			if (player != null) {
				((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void seekTrack(long time) {
		int v = loadedTrack;
		if (v < 0) {
			return;
		}
		try {
			if (player != null) {
				player.setMediaTime(time);
			}
		} catch (Exception e) {
		}
	}

	private static boolean sendMidiControl(int data1, int data2) {
		int v = loadedTrack;
		if (v < 0) {
			return false;
		}
		MIDIControl mc = null;
		if ((player != null)
				&& (mc = (MIDIControl) player.getControl("MIDIControl")) != null) {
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
		queuedLoop = 0;
		soundStreams = new ByteArrayInputStream[11];
	}

	private static void releaseAudio() {
		// Tracks are unloaded before soundStreams is cleared, since unloadTrack writes into that
		// array.
		unloadAllTracks();
		player = null;
		soundStreams = null;
	}

	private static void shutdownAudio() {
		releaseAudio();
	}

	private static void updateFade() {
		if (soundLoops > 0) {
			// Counts down by frameDelta; once it reaches zero colCount is applied as the volume,
			// once.
			soundLoops -= frameDelta;
			if (soundLoops <= 0) {
				setVolume(soundCount);
			}
		}
	}
}
