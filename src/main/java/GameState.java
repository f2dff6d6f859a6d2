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
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState extends Canvas implements Runnable {
	public static String[] mimeTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
	/**
	 * Per track, its format: an index into mimeTypes.
	 */
	public static final int[] trackFormats = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
	/**
	 * The number of tracks in each of the packs /s1 to /s5.
	 */
	public static final int[] tracksPerPack = {2, 2, 2, 2, 3};
	public static int selectedLevel = 0;
	/**
	 * Six ints per record; field 5 is read as a divisor by pickSampleRate.
	 */
	public static final int[] levelTable = new int[]{2, 10, '\uea60', 0, 0, 150, 0, 10, 74000, 0, -1, 116, 1, 10, 82000, 0, -1, 120, 2, 10, 120000, 0, -1, 150, 8, 10, 123000, 1, 1, 122, 3, 10, 80000, 0, -1, 123, 4, 10, 81000, 1, 2, 150, 1, 10, 120000, 0, 3, 120, 0, 10, 120000, 1, -1, 116, 9, 10, 120000, 0, 4, 145, 5, 5, 80000, 2, -1, 120, 7, 10, 120000, 0, -1, 100, 3, 5, 81000, 3, 5, 123, 6, 5, 82000, 1, -1, 140, 10, 10, 120000, 1, 6, 120, 2, 5, 120000, 2, -1, 150, 1, 5, 83000, 1, 7, 120, 4, 5, 82000, 2, 8, 150, 7, 5, 120000, 1, -1, 120, 8, 5, 187000, 3, 9, 122, 0, 5, 120000, 0, 10, 116, 5, 5, 120000, 1, -1, 120, 3, 5, 125000, 0, 11, 123, 2, 5, 186000, 2, -1, 150, 9, 5, 120000, 1, 12, 145, 0, 1, 77000, 2, -1, 116, 4, 5, 198000, 3, 13, 150, 6, 1, 82000, 3, -1, 140, 1, 1, 83000, 2, 14, 120, 10, 5, 120000, 3, -1, 120, 5, 1, 80000, 0, 15, 120, 3, 1, 134000, 1, 16, 123, 2, 1, 120000, 2, -1, 150, 6, 1, 126000, 1, -1, 140, 8, 1, 130000, 1, 17, 122, 7, 1, 179000, 3, -1, 100, 4, 1, 198000, 3, 18, 150, 0, 1, 77000, 2, -1, 116, 6, 1, 120000, 1, -1, 140, 9, 1, 120000, 1, 19, 122, 2, 1, 81000, 0, 20, 150, 3, 1, 135000, 1, -1, 123, 4, 1, 198000, 2, 21, 150, 5, 1, 185000, 2, -1, 120, 10, 1, 180000, 3, 22, 122};
	public static int currentChapter = 0;
	/**
	 * Triples of low, high and id. The ranges run contiguously from 0 to 44, so 7 maps to 295.
	 */
	public static final int[] chapterRanges = {0, 4, 294, 5, 9, 295, 10, 14, 296, 15, 19, 297, 20, 24, 298, 25, 29, 299, 30, 34,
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
	public static int softKeyMode;
	public static int menuScreen;
	public static int menuRow;
	public static final int[][] menuLayouts;
	public static Graphics screenGraphics;
	public static Image[] images;
	public static Graphics[] graphicsBuffers;
	public static boolean[] bufferDirty;
	public static SpriteAnimator[][] frameSets;
	public static int[] frameSetCounts;
	public static int renderedSceneLayer;
	public static int bufferIndex;
	public static int bufferSwapCounter;
	public static boolean drawingToBuffer;
	public static boolean wasHidden;
	public static int appState;
	public static boolean resumedFromHide;
	public static boolean isPaused;
	public static int frameCounter;
	public int trackBeforeHide = -1;
	public static long frameStartTime;
	public static long frameDelta;
	public static boolean careerMode;
	public int languageIndex = 0;
	public static int loadingStep;
	public static byte[][] levelBytes;
	public static SpriteAnimator[][] loadedSprites;
	public static SpriteAnimator[] extraTracks;
	public static int[] spriteCounts;
	public static int keptSpriteCount;
	public static int currentStage;
	public static int currentCharacter;
	public SpriteSheet gameMenu;
	public static int sceneLayer;
	public static int lastRow;
	public static int frameDelay;
	private static boolean vibrationOn;
	public long vibrateBlockedUntil;
	public SpriteSheet overlaySprite;
	public int promptBlinkTicks;
	public static boolean titleMusicPending;
	public Image splashImage;
	public int splashTimer;
	public String titleText;
	public String subtitleText;
	public String statusText;
	public static boolean backdropCached;
	public static int dialogMode;
	public static int dialogChoice;
	public int savedSoftKeyMode;
	public static boolean menuLoadedOnce;
	public int pendingScreen;
	public byte[] codeBuffer;
	public SpriteSheet[] menuSprites;
	public SpriteSheet menuBarsSprite;
	public static int scrollOffset;
	public static int animTimer;
	public static int resultsWaitTimer;
	public static int resultGrade;
	public static int musicStartDelay;
	public static int blinkPhase;
	public static int blinkTimer;
	public static int previewLoadPercent;
	public static SpriteSheet characterSprite;
	public static int characterFrame;
	public boolean previewLoading;
	public static int previewLoadStep;
	public static boolean scoreChanged;
	public static final int[] stageTextIds;
	public static final int[] stageNameIds;
	public static int[] pageStarts;
	public static int pageHistoryIndex;
	public static int pendingMoney;
	public static int resultsStage;
	public static int bonusType;
	public static int hudMode;
	public static int hudTimer;
	public static int careerCharacter;
	public static SpriteSheet[] hudSprites;
	public SpriteSheet[] effectSprites;
	public int savedVolume;
	public int score;
	public int receptorShake;
	public int framePhase;
	public long effectStart;
	public int shakeOffset;
	public int[] laneAnims;
	public static boolean trackStarted;
	public static boolean comboShown;
	public int[] noteTimes;
	public int[] noteStarts;
	public int[] noteLanes;
	public int[] noteLengths;
	public int[] chartEvents;
	public int noteCount;
	public static int gameMode;
	public int modeBeforePause;
	public int introTimer;
	public int revealCount;
	public int revealStep;
	public static int controlScheme;
	public static int songEndPhase;
	public int songEndTimer;
	public static int introPhase;
	public int tutorialPage;
	public int nextNote;
	public int firstVisible;
	public int drawX;
	public int drawY;
	public int rowWidth;
	public int noteFrame;
	public int perspective;
	public int barIndex;
	public int beatIndex;
	public static long songStart;
	public long failTime;
	public boolean songPlaying;
	public static boolean starPowerActive;
	public int cellValue;
	public short[] noteTable;
	public int[] holdSpan;
	public byte[] laneHoldState;
	public byte[] laneJudgeState;
	public byte[] laneTiming;
	public byte[] laneInWindow;
	public byte[] tailInWindow;
	public int beatLength;
	public int currentBeatStart;
	public int beatTime;
	public static int notesHit;
	public int perfectHits;
	public int lateHits;
	public int earlyHits;
	public int missedNotes;
	public int outerLaneHits;
	public static int notesJudged;
	public int bestCombo;
	public int combo = 0;
	public int lifeMultiplier;
	public int scoreMultiplier;
	public int starPowerMultiplier;
	public static int lifeLevel;
	public int lifeProgress;
	public int energy;
	public int starPowerTimer;
	public static int flashCountdown;
	public static int flashLane;
	public int resultTimer;
	public long nextEventTime;
	public static int modeIndex;
	public int eventTimeScale;
	public static boolean trackAudible;
	public static int holdSoundState;
	public int outerLanesUsed;
	public static int[] tuning;
	public int lowLifeBlink;
	public int lifeBarStep;
	public static boolean beatChanged;
	public static int stageType;
	public static int judgeY;
	public static int missStreak;
	public boolean songLocked;
	public int pauseMenuRow;
	public int floatingTextTimer;
	public int messageTimer;
	public int floatingTextId;
	public int messageTextId;
	public int starReadyFrames;
	public static int pauseScreen;
	public static int howToPlayPage;
	public byte[] fontCharMap;
	public static int infoTopLine;
	public static int infoPageTime;
	public static SpriteSheet infoSprite;
	public static int infoTextId;
	public static int infoLineCount;
	public static int infoSpriteX;
	public static int panelHeight;
	public static int infoWrapWidth;
	public static int infoTextX;
	public static int infoSpriteShift;
	public boolean noFailCheat;
	public boolean allUnlockedCheat;
	public int cheatCode;
	public int cheatModulus = 1;
	public int quickDifficulty;
	public int quickSong;
	public int quickCharacter;
	public int quickVenue;
	public static int[] levelRecords;
	public static int unlockedChapter;
	public static SpriteSheet[] iconSprites;
	public static int itemFlags;
	private static RecordStore saveStore;
	public static boolean saveExists;
	public static int completionPercent;
	public static int money;
	public static int careerStarted;
	public static boolean newBadgeShown;
	public static int vibrateTime;
	public static Random random;
	public static String loadedPackName;
	public static int packChunkCount;
	public static byte[][] packChunks;
	public static byte[][] textChunks;
	public static short[][] textOffsets;
	public static int keysDown;
	public static int keysPressed;
	public static int keysReleased;
	private static int pendingPresses;
	private static int pendingReleases;
	public int countingLevel;
	public int lastSongShown;
	public static int careerMenuState;
	public int countedScore;
	public static int blinkCount;
	public int[] sparkles;
	public int sparkleTimer;
	public int sparkleBursts;
	public static int[] streaks;
	public int streakTimer;
	public static boolean textReady;
	public static int congratsReady;
	public int congratsTime;
	public static boolean musicOn;
	public static boolean playRequested;
	public static int requestedTrack;
	public static int queuedTrack;
	public static int currentVolume;
	public static Player player;
	public static int loadedTrack;
	public static ByteArrayInputStream[] soundStreams;
	public static int delayedVolume;
	public static int volumeDelay;

	static {
		int[] offsets = {0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169, 51,
				70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88, 238,
				157, 116, 6, 234, 1};
		softKeyMode = 20;
		menuScreen = 0;
		menuRow = 0;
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
		renderedSceneLayer = -1;
		bufferIndex = 0;
		bufferSwapCounter = 0;
		drawingToBuffer = false;
		careerMode = false;
		loadingStep = 0;
		levelBytes = new byte[3][];
		loadedSprites = new SpriteAnimator[3][40];
		extraTracks = new SpriteAnimator[40];
		spriteCounts = new int[3];
		currentStage = -1;
		currentCharacter = -1;
		vibrationOn = true;
		titleMusicPending = true;
		backdropCached = false;
		dialogMode = 0;
		dialogChoice = 0;
		menuLoadedOnce = false;
		musicStartDelay = -1;
		blinkPhase = 0;
		previewLoadPercent = 0;
		characterSprite = null;
		scoreChanged = false;
		stageTextIds = new int[]{241, 248, 252, 257, 261, 264, 269, 272, 275};
		stageNameIds = new int[]{276, 277, 278, 279, 280, 281, 282, 283, 284};
		hudSprites = new SpriteSheet[27];
		trackStarted = false;
		comboShown = false;
		controlScheme = 0;
		beatChanged = false;
		judgeY = -1;
		missStreak = 0;
		pauseScreen = 0;
		howToPlayPage = 0;
		itemFlags = 0;
		saveExists = false;
		completionPercent = 0;
		money = 0;
		careerStarted = 0;
		newBadgeShown = true;
		vibrateTime = 0;
		// The generator is seeded from the clock, so sequences differ between launches.
		random = new Random(System.currentTimeMillis());
		textChunks = new byte[1][];
		textOffsets = new short[1][];
		blinkCount = 0;
		textReady = false;
		musicOn = true;
		playRequested = false;
		requestedTrack = -2;
		loadedTrack = -1;
		soundStreams = null;
	}

	public final void paint(Graphics g) {
		frameCounter++;
		updateKeys();
		screenGraphics = g;
		SpriteSheet.setTarget(screenGraphics);

		// Any exception in a frame is dropped so the next repaint still runs. A failing state
		// therefore repeats silently each frame.
		try {
			runStateMachine();
		} catch (Exception ignore) {
		}

		// resumedFromHide lasts a single frame, except with music on while in state 6 or 10, where
		// it stays set until those states consume it.
		if (!musicOn || musicOn && appState != 6 && appState != 10) {
			resumedFromHide = false;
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

	public final void stopAndSave() {
		// Playback is stopped before saving.
		stopPlayback();
		saveGame();
	}

	public final void hideNotify() {
		Thread.yield();
		// Remembers which track was playing, or -1, before audio is stopped.
		if (isTrackReady()) {
			trackBeforeHide = requestedTrack;
		} else {
			trackBeforeHide = -1;
		}

		stopAndRewind();
		resetKeys();
		if (dialogMode == 2) {
			dialogChoice = 0;
		}

		isPaused = true;
		// wasHidden makes the next showNotify raise resumedFromHide exactly once.
		wasHidden = true;
	}

	public final void showNotify() {
		Thread.yield();
		isPaused = false;
		if (wasHidden) {
			wasHidden = false;
			resumedFromHide = true;
		}

	}

	public final void run() {
		appState = 0;
		frameCounter = 0;
		frameStartTime = System.currentTimeMillis();
		frameDelta = 0L;

		while (appState != -1) {
			Thread.yield();
			// frameStartTime holds the time the last frame began. Each frame waits until at least 58 ms
			// have passed, giving about 17 frames per second. Time lost to a slow frame is not
			// made up.
			frameDelta = System.currentTimeMillis() - frameStartTime;
			// Resynchronise when the clock jumps backwards or far ahead
			if (frameDelta < 0L || frameDelta > 36000000L) {
				// A backwards clock or a jump over ten hours counts as exactly one frame, so the
				// loop neither stalls nor races.
				frameDelta = 58L;
				frameStartTime = System.currentTimeMillis() - frameDelta;
			}

			try {
				while (frameDelta < 58L) {
					Thread.sleep(5L);
					frameDelta = System.currentTimeMillis() - frameStartTime;
					if (frameDelta < 0L || frameDelta > 36000000L) {
						frameDelta = 58L;
						frameStartTime = System.currentTimeMillis() - frameDelta;
					}
				}
			} catch (Exception ignore) {
			}

			// This advances to roughly the current time. Paused frames keep the clock moving, so
			// resuming does not produce one huge delta.
			frameStartTime += frameDelta;
			if (isPaused) {
				continue;
			}

			repaint();
			serviceRepaints();
			if (playRequested) {
				playQueued();
			}

			if (PromoScreen.pendingUrl != null) {
				try {
					String url = PromoScreen.pendingUrl;
					// The URL is cleared before the request so a request that throws is not
					// retried every frame.
					PromoScreen.pendingUrl = null;
					GloftGILG.instance.platformRequest(url);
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
		switch (appState) {
			case -1:
				stopPlayback();
				shutdownAudio();
				break;

			case 0:
				// The first frame only clears the screen to black, so something is shown before
				// the slow loading below.
				if (frameCounter <= 1) {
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
				appState = 11;
				initFont();

				loadPack("/d1");
				hudSprites[GFX_ICONS] = new SpriteSheet();
				hudSprites[GFX_ICONS].load(takeChunk(1), 0);
				pendingScreen = -1;
				unloadPack();

				hudSprites[GFX_ICONS].prepareImage(0, 0, -1, -1);
				loadSplashImage();
				break;

			case 1:
				resetProgress();

				resetCheats();

				loadGame();

				// When saveExists is false after loadGame, the language picker runs first;
				// otherwise it is skipped.
				if (!saveExists) {
					languageIndex = getLocaleIndex();
					appState = 2;
				} else {
					appState = 12;
				}

				releaseSplash();
				initAudio();
				loadPressKeyScreen();
				// Addition binds tighter than the shift, so the mask selects bits 2*languageIndex and
				// 2*languageIndex+1. For slot 2 that is bits 4 and 5 (mask 48), the same two chunks
				// read back by takeChunk(4) and takeChunk(5).
				loadPack("/str", 1 << 0 + 2 * languageIndex | 1 << 1 + 2 * languageIndex);
				setTextBank(0, takeChunk(0 + 2 * languageIndex), takeChunk(1 + 2 * languageIndex));
				unloadPack();
				careerCharacter = -1;
				break;

			case 2:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 300);
				screenGraphics.setColor(16711680);
				drawTextLine(0, getText(3), 120, hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing, 17);

				drawTextLine(0, getText(1), 0, 298, 36);

				for (int i = 0; i < 7; ++i) {
					drawTextLine(0, getText(9 + i), 120, 100 + i * (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing), 3);
					if (i == languageIndex) {
						// Places the cursor left of the centred text, pulled in by a quarter of a
						// line height.
						hudSprites[GFX_ICONS].drawFrame(3 + blinkPhase, (240 - measureText(getText(9 + i), hudSprites[0]) >> 1) - (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2), 100 + i * (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing), 0);
					}
				}

				if (!wasKeyPressed(65536) && !wasKeyReleased(16416)) {
					if (wasKeyPressed(2304)) {
						languageIndex = (languageIndex + 1) % 7;
					} else if (wasKeyPressed(1028)) {
						// Adding 7 before the modulo keeps the index from going negative when
						// stepping up from 0.
						languageIndex = (languageIndex + 7 - 1) % 7;
					}
				} else {
					loadPack("/str", 1 << 0 + 2 * languageIndex | 1 << 1 + 2 * languageIndex);
					setTextBank(0, takeChunk(0 + 2 * languageIndex), takeChunk(1 + 2 * languageIndex));
					unloadPack();
					appState = 12;
				}
				break;

			case STATE_MENU_LOADING:
				setSoftKeys(-1);
				// A negative step aborts loading and tears down instead of continuing.
				if (loadingStep < 0) {
					unloadAll();
					clearTexts();
					updateMode();
					return;
				}

				tickLoading();
				loadingStep = loadStep(loadingStep);
				// Loading finishes at step 35. The first completion goes to state 10 and sets
				// menuLoadedOnce; later ones go to state 6.
				if (loadingStep >= 35) {
					if (!menuLoadedOnce) {
						appState = 10;
						menuLoadedOnce = true;
						setSoftKeys(20);
					} else {
						appState = 6;
						setSoftKeys(-1);
					}
				}
				break;

			case 6:
				tickHeavyState();
				break;

			case 7:
				if (loadingStep < 0) {
					resetLevel();
					clearTexts();
					changeState(5, 0);
					return;
				}

				tickLoading();
				loadingStep = runStep(loadingStep);
				break;

			case 8:
				updateSongScreen();
				break;

			case 9:
				updateSelection();
				break;

			case 10:
				updatePressKeyScreen();
				break;

			case 11:
				updateSplash();
				break;

			case 12:
				updateSoundPrompt();
				break;

			case 13:
				// State 13 falls into the empty state 3 case, so both still draw the banner and
				// the fade below.
				updatePromotion();
			case 3:
		}

		paintSoftKeys();
		updateFade();
	}

	private static void resetSlots() {
		for (int idx = 0; idx < 11; ++idx) {
			unloadTrack(idx);
		}

	}

	private void updatePromotion() {
		int action = 0;
		// Only the first matching mask is reported, so earlier tests take priority. Masks 65536
		// and 16416 both give code 25.
		if (wasKeyPressed(1024)) {
			action = 21;
		} else if (wasKeyPressed(2048)) {
			action = 32;
		} else if (wasKeyPressed(4112)) {
			action = 23;
		} else if (wasKeyPressed(8192)) {
			action = 24;
		} else if (wasKeyPressed(65536)) {
			action = 25;
		} else if (wasKeyPressed(16416)) {
			action = 25;
		} else if (wasKeyPressed(32768)) {
			action = 26;
		} else if (wasKeyPressed(1)) {
			action = 1;
		} else if (wasKeyPressed(2)) {
			action = 2;
		} else if (wasKeyPressed(4)) {
			action = 3;
		} else if (wasKeyPressed(8)) {
			action = 4;
		} else if (wasKeyPressed(16)) {
			action = 5;
		} else if (wasKeyPressed(32)) {
			action = 6;
		} else if (wasKeyPressed(64)) {
			action = 7;
		} else if (wasKeyPressed(128)) {
			action = 8;
		} else if (wasKeyPressed(256)) {
			action = 9;
		} else if (wasKeyPressed(512)) {
			action = 10;
		} else if (wasKeyPressed(524288)) {
			action = 11;
		}

		boolean done = PromoScreen.handleKey(action);
		PromoScreen.draw(screenGraphics);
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

		// Walks keptSpriteCount back to 0, leaving the count consistent with the emptied array.
		while (keptSpriteCount > 0) {
			extraTracks[--keptSpriteCount] = null;
		}

	}

	private static void updateSceneSprites() {
		// spriteCounts[sceneLayer] must not exceed the number of filled slots in column sceneLayer, or the loop
		// hits a null.
		for (int idx = 0; idx < spriteCounts[sceneLayer]; ++idx) {
			loadedSprites[sceneLayer][idx].update();
		}

	}

	private static void drawSceneSprites() {
		for (int idx = 0; idx < spriteCounts[sceneLayer]; ++idx) {
			loadedSprites[sceneLayer][idx].draw();
		}

	}

	private static SpriteAnimator[] loadSprites(byte[] data, boolean sheet12Only) {
		short[] shorts = new short[20];
		int pos = 0;
		keptSpriteCount = 0;
		SpriteAnimator[] result = new SpriteAnimator[40];

		// keptSpriteCount ends as the number of kept entries; clearCaches later relies on it to null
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
			result[keptSpriteCount] = new SpriteAnimator(shorts);
			// This test reduces to "type is not 12". Non-12 entries are kept only when sheet12Only is
			// false, and type 12 entries only when sheet12Only is true. A rejected entry stays in its
			// slot and is overwritten by the next one, because keptSpriteCount does not advance.
			if (result[keptSpriteCount].sheetIndex == 10 || result[keptSpriteCount].sheetIndex != 12) {
				if (!sheet12Only) {
					++keptSpriteCount;
				}
			} else {
				if (sheet12Only) {
					if (result[keptSpriteCount].sheetIndex == 12) {
						// Needs currentStage and currentCharacter already set, since both start at
						// -1. indexTable has 3 entries per stage, so stage 1 with character 2
						// reads entry 5, which is 15.
						result[keptSpriteCount].move(indexTable[currentStage * 3 + currentCharacter], 0);
					}

					++keptSpriteCount;
				}
			}
		}

		return result;
	}

	private void releaseSceneSheets() {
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

	private void applyTempo() {
		// levelTable holds six ints per record, and field 5 is the divisor here. Record 0's field
		// 5 is 150; every shown value is nonzero.
		frameDelay = fromFixed(toFixed(8000) / levelTable[selectedLevel * 6 + 5]);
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
		sceneLayer = eventTimes[modeIndex];
		if (hudMode != 0 && sceneLayer == 2) {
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
        if(careerMode && levelTable[selectedLevel * 6 + 3] == 0 || !careerMode && quickVenue == 0)
        {
            return;
        }
        // The early returns skip phase 3 and levels of kind 0. Kind is read from field 3 of the
        // selected entry in career mode, or from quickVenue otherwise. For kind 3, every turn after
        // the first adds back what was taken, so only turn 0 costs one.
        if(sceneLayer == 2 && (framePhase & 1) == 0)
        {
            lastRow--;
            if((careerMode && levelTable[selectedLevel * 6 + 3] == 3 || !careerMode && quickVenue == 3) && framePhase > 1)
            {
                lastRow++;
            }
        }
    }

    private static void endPhase()
    {
        gameMode = 5;
    }

    public static boolean hasStarPowerArea()
    {
        // Options form rows of three columns.
        return enabledFlags[currentStage * 3 + sceneLayer];
    }

    private static void redrawPlayfield()
    {
        if(gameMode != 3)
        {
            updateSceneSprites();
        }
        // The clip leaves the top 20 pixels untouched while the playfield draws, and the full
        // 240x300 clip is restored afterwards.
        screenGraphics.setClip(0, 20, 240, 280);
        drawSceneSprites();
        screenGraphics.setClip(0, 0, 240, 300);
    }

    private void vibrate(int vibrationTime)
    {
        if(vibrationOn)
        {
            // Vibration is blocked until a gap as long as the vibration itself has passed. For
            // example, a 100 ms pulse blocks new ones for 200 ms from its start. Any failure from
            // the device is ignored.
            if(this.vibrateBlockedUntil < System.currentTimeMillis())
            {
                try
                {
                    Display.getDisplay(GloftGILG.instance).vibrate(vibrationTime);
                    this.vibrateBlockedUntil = System.currentTimeMillis() + (vibrationTime * 2);
                }
                catch(Exception ignore) {}
            }
        }
    }

    private void loadPressKeyScreen()
    {
        loadPack("/d5", 1 << 1);
        overlaySprite = new SpriteSheet();
        // The bytes must be read before unloadPack drops the loaded chunks.
        overlaySprite.load(takeChunk(1), 0);
        unloadPack();
        overlaySprite.prepareImage(0, 0, -1, -1);
        overlaySprite.buildFrames();
        PromoScreen.init();
    }

    private void releaseOverlaySprite()
    {
        overlaySprite = null;
    }

    private void updatePressKeyScreen()
    {
        if(titleMusicPending)
        {
            // The track is queued only on the first gameplay frame.
            queueTrack(0, 2);
            titleMusicPending = false;
        }
        if(resumedFromHide)
        {
            queueTrack(0, trackBeforeHide);
        }
        promptBlinkTicks++;
        if(wasKeyPressed(16416))
        {
            resetKeys();
            appState = 6;
            setSoftKeys(0);
            // The return after the release matters, because drawPressKeyScreen would otherwise draw the
            // now null layer.
            releaseOverlaySprite();

            return;
        }
        drawPressKeyScreen();
    }

    private void drawPressKeyScreen()
    {
        overlaySprite.drawFrame(0, 120, 150, 0);
        // Bit 2 of the tick counter makes the prompt show for four ticks and hide for four.
        if((promptBlinkTicks >> 2 & 1) == 0)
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
        // splashTimer collects frame time, so the splash advances after just over 3500 ms.
        if(splashTimer > 3500)
        {
            appState = 1;
        }
        drawSplash();
    }
    
    private void drawSplash()
    {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 300);
        
        screenGraphics.drawImage(splashImage, 120, 150, 3);
    }
    
    private void changeState(int state, int step)
    {
        setSoftKeys(-1);
        clearTexts();
        appState = state;
        loadingStep = step;
        if(appState == 7)
        {
            if(loadingStep == 0)
            {
                // One of ten texts, 425 to 434, is chosen from the frame counter.
                titleText = getText(425 + frameCounter % 10);
                subtitleText = getText(435);
                if(careerMode)
                {
                    // Entry 0 uses its own text. Other entries take their title offset from field
                    // 0, based at 276.
                    if(selectedLevel == 0) {
                        statusText = getText(275);
                    } else {
                        statusText = getText(levelTable[selectedLevel * 6 + 0] + 276);
                    }
                    return;
                }
                statusText = getText(276 + quickSong);
            }
        }
    }
    
    private void clearTexts()
    {
        backdropCached = false;
        titleText = null;
        subtitleText = null;
        statusText = null;
        // The large sheet in hudSprites[4] is kept while loadingStep is negative.
        if(appState == 7 && loadingStep >= 0) {
            hudSprites[4] = null;
        }
        System.gc();
    }
    
    private void checkContinueKey()
    {
        // loadingStep reaching 72 marks the end of the stage 7 progress run. Only then can the key move
        // on to stage 8.
        if(appState == 7 && loadingStep >= 72 && wasKeyReleased(16416))
        {
            clearTexts();
            appState = 8;
        }
    }
    
    private void drawLoading()
    {
        int stepCount = appState == STATE_MENU_LOADING ? 35 : 72;
        if(backdropCached)
        {
            screenGraphics.drawImage(images[0], 0, 0, 0);
        }
        else if((menuLoadedOnce) && (hudSprites[4] != null) && (hudSprites[4].builtPalettes != null))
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
        // The bar fills in proportion to loadingStep. At loadingStep 72 outside stage 5 it spans the full 240
        // pixels, and stage 5 is full at 35.
        screenGraphics.fillRect(0, 280, loadingStep * 240 / stepCount, 5);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 280, 239, 5);
        if(hudSprites[0] != null)
        {
            if(titleText != null)
            {
                if((appState == 7) && (loadingStep >= 72))
                {
                    // The subtitle jitters by 0 to 3 pixels with the frame counter.
                    drawTextLine(0, subtitleText, 120 + (frameCounter & 0x3), 263 + (frameCounter & 0x3) - 0, 3);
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
        setSoftKeys(-1);
        checkContinueKey();
    }
    
    private void openDialog(int mode)
    {
        dialogMode = mode;
        dialogChoice = 0;
        resetInfoPanel();
        // The current screen state is remembered so that updateDialog can restore it when the prompt
        // is answered.
        savedSoftKeyMode = softKeyMode;
        setSoftKeys(0);
        resetKeys();
        if(appState != 6)
        {
            drawScene();
        }
    }
    
    private void updateDialog()
    {
        if(wasHidden) {
            dialogChoice = 0;
        }
        animateInfoPanel();
        switch(dialogMode)
        {
            case 1:
                if(!wasKeyReleased(16416) && !wasKeyPressed(65536))
                {
                    return;
                }
                dialogMode = 5;
                break;
            case 2:
                animateInfoPanel();
                if(wasKeyPressed(3332))
                {
                    // This toggles between 0 and 1.
                    dialogChoice = dialogChoice + 1 & 0x1;
                    return;
                }
                if(wasKeyReleased(81952))
                {
                    // Choice 1 ends as dialogMode 3 and choice 0 as dialogMode 4. Every path that breaks out
                    // of the switch restores the saved screen state.
                    if(dialogChoice != 0)
                    {
                        dialogMode = 3;
                    }
                    else
                    {
                        dialogMode = 4;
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
        setSoftKeys(savedSoftKeyMode);
    }
    
    private void drawMessagePanel(int textId, boolean centered)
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
            top = 244 + -menuBarsSprite.getFrameHeight(1);
            bottom = 0;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, top, 240, panelHeight + bottom);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, top, 239, panelHeight + bottom);
        // Text is drawn only once the panel has grown to its full height of 56, and never for id
        // -1.
        if((panelHeight != 56) || (textId == -1))
        {
            return;
        }
        if((centered) && ((dialogMode == 2) || (dialogMode == 3) || (dialogMode == 4)))
        {
            drawCenteredText(0, resolveTemplate(textId), 120, top + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) + 2, 236, 52, 0);
        }
        else
        {
            drawCenteredText(0, resolveTemplate(textId), 120, top + (panelHeight + bottom >> 1) - 0, 236, panelHeight + bottom, 0);
        }
    }
    
    private void drawDialog(int textId)
    {
        if(dialogMode != 3)
        {
            drawMessagePanel(textId, true);
        }
        if(panelHeight != 56)

            return;
        if(dialogMode == 2)
        {
            int menuHeight = 0;
            int titleWidth = 0;
            if(dialogChoice == 0)
            {
                // The two choices sit two and three line heights below y 145, plus a quarter line.
                // The arrows flank whichever one is selected, and blinkPhase shifts their frame.
                menuHeight = 145 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing << 1) + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2);
                titleWidth = measureText(getText(308), hudSprites[0]);
            }
            else
            {
                menuHeight = 145 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) * 3 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2);
                titleWidth = measureText(getText(307), hudSprites[0]);
            }
            hudSprites[GFX_ICONS].drawFrame(3 + blinkPhase, 240 - titleWidth - hudSprites[GFX_ICONS].getFrameWidth(3) >> 1, menuHeight, 0);
            hudSprites[GFX_ICONS].drawFrame(5 + blinkPhase, 240 + titleWidth + hudSprites[GFX_ICONS].getFrameWidth(5) >> 1, menuHeight, 0);
            if(appState == 6)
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
    
    private void updateSoundPrompt()
    {
        // Only the key that is checked first clears musicOn, while the second one sets it.
        if(wasKeyPressed(32768))
        {
            appState = STATE_MENU_LOADING;
            musicOn = false;
            return;
        }
        if(wasKeyPressed(81952))
        {
            appState = STATE_MENU_LOADING;
            musicOn = true;
            return;
        }
        drawSoundPrompt();
    }
    
    private static void drawSoundPrompt()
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
        appState = 7;
        loadingStep = 0;
    }
    
    private void updateSelection()
    {
        if(wasKeyPressed(2304))
        {
            selectedLevel += 1;
            // Moving past either end of the group's range wraps to the other end.
            if(selectedLevel > chapterRanges[(currentChapter * 3 + 1)]) {
                selectedLevel = chapterRanges[(currentChapter * 3 + 0)];
            }
        }
        else if(wasKeyPressed(1028))
        {
            selectedLevel -= 1;
            if(selectedLevel < chapterRanges[(currentChapter * 3 + 0)]) {
                selectedLevel = chapterRanges[(currentChapter * 3 + 1)];
            }
        }
        else if(wasKeyPressed(8256))
        {
            currentChapter += 1;
            if(currentChapter >= chapterRanges.length / 3) {
                currentChapter = 0;
            }
            // Changing group always puts the cursor on that group's first entry. There are
            // chapterRanges.length / 3 groups, which is 9.
            selectedLevel = chapterRanges[(currentChapter * 3 + 0)];
        }
        else if(wasKeyPressed(4112))
        {
            currentChapter -= 1;
            if(currentChapter < 0) {
                currentChapter = (chapterRanges.length / 3 - 1);
            }
            selectedLevel = chapterRanges[(currentChapter * 3 + 0)];
        }
        else if((wasKeyReleased(16416)) || (wasKeyPressed(32768)))
        {
            beginStage();
        }
        if(wasKeyPressed(65536))
        {
            // Leaving the list negates loadingStep, so clearTexts keeps hudSprites[4] while it is below
            // zero.
            loadingStep *= -1;
            appState = STATE_MENU_LOADING;
        } else if(appState == 9) {
            drawLevelList();
        }
    }
    
    private static void drawLevelList()
    {
        int lineHeight = screenGraphics.getFont().getHeight();
        // The height is the entry count times the line height. For example, 5 entries at 16 pixels
        // give 80, so the first line's bottom sits at 110 and the list is centred on y 150.
        int listHeight = (chapterRanges[(currentChapter * 3 + 1)] - chapterRanges[(currentChapter * 3 + 0)] + 1) * lineHeight;
        int startY = 150 - (listHeight >> 1);
        int boxHeight = listHeight + (lineHeight >> 1);
        int top = startY - lineHeight;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 300);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(3, top, 233, boxHeight);
        screenGraphics.fillRect(3, top - lineHeight * 2, 233, lineHeight * 3 / 2);
        screenGraphics.setColor(16711935);
        screenGraphics.drawRect(3, top, 233, boxHeight);
        screenGraphics.drawRect(3, top - lineHeight * 2, 233, lineHeight * 3 / 2);
        screenGraphics.setColor(16777215);
        // Anchor 33 is HCENTER|BOTTOM, so each string ends just above its y.
        screenGraphics.drawString(getText(chapterRanges[currentChapter * 3 + 2]), 120, top - lineHeight, 33);
        for(int i = chapterRanges[currentChapter * 3 + 0]; i <= chapterRanges[currentChapter * 3 + 1]; i++)
        {
            if(i == selectedLevel) {
                screenGraphics.setColor(16776960);
            } else {
                screenGraphics.setColor(16777215);
            }
            screenGraphics.drawString(getText(levelTable[(i * 6 + 0)] + 276), 120, startY, 33);
            startY += lineHeight;
        }
        hudSprites[GFX_ICONS].drawFrame(5, hudSprites[GFX_ICONS].getFrameWidth(3), 150, 0);
        hudSprites[GFX_ICONS].drawFrame(3, 240 - hudSprites[GFX_ICONS].getFrameWidth(5), 150, 0);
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
                SpriteSheet.setCharMap(this.codeBuffer);
                // The data is set again after each load, and the origin is the screen's horizontal
                // centre.
                SpriteSheet.lastWidth = 120;
                hudSprites[2].load(takeChunk(3), 0);
                SpriteSheet.setCharMap(this.codeBuffer);
                SpriteSheet.lastWidth = 120;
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
                menuBarsSprite = new SpriteSheet();
                menuBarsSprite.load(takeChunk(8), 0);
                break;
            case 11:
                menuBarsSprite.prepareImage(0, 0, -1, -1);

                menuBarsSprite.buildFrames();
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
                for(int i = 0 + levelTable.length / 6 * (step - 19) / 5; i < 0 + levelTable.length / 6 * (step - 18) / 5; i++)
                {
                    if(levelTable[(i * 6 + 4)] != -1)
                    {
                        iconSprites[levelTable[(i * 6 + 4)]].prepareImage(1, 0, -1, -1);
                        iconSprites[levelTable[(i * 6 + 4)]].prepareImage(0, 0, -1, -1);
                        // A set bit in itemFlags at the item's index selects variant 0, and a
                        // clear bit selects variant 1.
                        if((itemFlags & 1 << levelTable[(i * 6 + 4)]) != 0) {
                            iconSprites[levelTable[(i * 6 + 4)]].setPalette(0);
                        } else {
                            iconSprites[levelTable[(i * 6 + 4)]].setPalette(1);
                        }
                        iconSprites[levelTable[(i * 6 + 4)]].buildFrames();
                    }
                }
                break;
                    
            case 24:
                hudSprites[1].prepareImage(0, 0, -1, -1);
                hudSprites[1].prepareImage(1, 0, -1, -1);
                scrollOffset = 0;
                animTimer = -1;
                musicStartDelay = -1;
                blinkPhase = 0;
                blinkTimer = 0;
                previewLoading = false;
                characterSprite = null;
                break;
            case 25:
                loadPack("/d5", 512L);
                break;
            case 26:
                infoSprite = new SpriteSheet();
                infoSprite.load(takeChunk(9), 0);
                break;
            case 27:

                infoSprite.prepareImage(0, 0, -1, -1);
                infoSprite.buildFrames();
                infoSpriteX = (-infoSprite.getFrameWidth(0));
                unloadPack();
                panelHeight = 2;
                infoTextId = -1;
                break;
            case 28:
                if(!textReady) {
                    // Without the option this returns 32. That step has no case, so it only
                    // advances to 33, and dialog loading and sparkle setup (29 to 31) are skipped.
                    step += 3;
                } else {
                    // The shift binds looser than the addition, so this is 1 << (7 +
                    // currentCharacter).
                    loadPack("/d1", 1 << 7 + careerCharacter);
                }
                break;
            case 29:
                characterSprite = new SpriteSheet();
                characterSprite.load(takeChunk(7 + careerCharacter), 0);
                unloadPack();
                break;
            case 30:
                characterSprite.prepareImage(0, 0, -1, -1);
                characterSprite.buildFrames();
                congratsReady = 0;
                break;
            case 31:
                initSparkles();
                setSparkleLife();
                congratsTime = 0;
                break;
            case 33:
                if(!menuLoadedOnce)
                {
                    loadTrack(2);
                    switchTrack(2);
                }
                else
                {
                    loadTrack(levelTable[(selectedLevel * 6 + 0)]);

                    switchTrack(levelTable[(selectedLevel * 6 + 0)]);
                }
                break;
            case 34:
                // -1 means no requested state, so loading falls back to menuScreen 0. It is reset
                // afterwards so the next load starts clean.
                if(pendingScreen == -1) {
                    setMenuScreen(0);
                } else {
                    setMenuScreen(pendingScreen);
                }
                pendingScreen = -1;
                if(menuLoadedOnce) {
                    queueTrack(0, levelTable[(selectedLevel * 6 + 0)]);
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
        switch(menuScreen)
        {
            case 0:
                // Entries after the three header ints come in pairs, and menuRow picks the pair.
                // The value 101 in the first int of a pair makes that row save and leave.
                if(menuLayouts[menuScreen][3 + menuRow * 2 + 0] == 101)
                {
                    newBadgeShown = false;


                    saveGame();
                    System.gc();
                    PromoScreen.init();
                    PromoScreen.open(getText(78), languageIndex);
                    setSoftKeys(20);
                    appState = 13;
                }
                break;
            case 2:
            case 3:
            case 9:
                if(menuScreen == 9)
                {
                    careerMode = false;
                }
                else
                {
                    if(menuScreen == 2) {
                        careerMode = true;
                    }
                }
                changeState(7, 0);
                return;
        }
    }
    
    private void tickHeavyState()
    {
        if(appState != 6) {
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
        menuBarsSprite = null;
        previewLoading = false;
        characterSprite = null;
        releaseItemSprites();
        clearInfoText();
    }
    
    private void setMenuScreen(int newMode)
    {
        menuScreen = newMode;
        menuRow = 0;
        scrollOffset = 0;
        previewLoadStep = 0;
        resetKeys();
        resetInfoPanel();
        if(menuLayouts[menuScreen][0] != -1) {
            setSoftKeys(2);
            // A group or index of -1 falls back to the first entry.
            if(currentChapter == -1)
            {
                currentChapter = 0;
                selectedLevel = 0;
            }
            if((menuScreen == 5) || (menuScreen == 12) || (menuScreen == 11)) {
                setSoftKeys(3);
            }
            if(menuScreen == 8) {
                careerMode = false;
            }
            if(selectedLevel == -1) {
                selectedLevel = 0;
            }
            if(menuScreen == 1) {
                menuRow = 0;
                if(animTimer == -1) {
                    animTimer = 0;
                }
                previewLoadPercent = 0;
                characterSprite = null;
            }
            if((menuScreen == 2) && (unlockedChapter == 0) && (!allUnlockedCheat)) {
                menuRow = 0;
            }
            if(menuScreen == 2)
            {
                updateLevelLock();
                // This selects the first entry of the current page that is not cleared. When every
                // entry is cleared, selectedLevel keeps its old value.
                for(int i = chapterRanges[(unlockedChapter * 3 + 0)]; i <= chapterRanges[(unlockedChapter * 3 + 1)]; i++)
                {
                    if(levelRecords[i] == 0)
                    {
                        selectedLevel = i;
                        break;
                    }
                }
                // The row is counted from the first entry of the current group.
                menuRow = (selectedLevel - chapterRanges[(currentChapter * 3 + 0)]);
                // This keeps the cursor inside a four-row window. For example, menuRow 5 with
                // offset 0 moves the offset to 2.
                if(menuRow - scrollOffset >= 4) {
                    scrollOffset = (menuRow - 4 + 1);
                }
                animTimer = 1000;
                setSoftKeys(2);
            }
        } else if(appState == 6) {
            setSoftKeys(0);
        }
        switch(menuScreen)
        {
            case 4:
                if((!saveExists) || (careerStarted == 0)) {
                    showInfoText(401);
                }
                // If no intro item from 401 to 409 is active, one of 410 to 413 is picked from the
                // frame counter.
                if((infoTextId < 401) || (infoTextId > 409)) {
                    showInfoText(0x19A + frameCounter % 4);
                }
                break;
            case 11:
                initHistory();
                setSoftKeys(3);
                break;
            case 12:
                resetHowToPlayPage();
                setSoftKeys(3);
                break;
            case 10:
                showInfoText(-1);
                break;
            case 1:
            case 3:
            case 5:
            case 0:
            case 2:
            case 8:
                if(menuScreen == 2)
                {
                    showInfoText(0);
                    break;
                }
                resultsWaitTimer = 0;
                showInfoText(-1);
                if(menuScreen == 3)
                {
                    // A set failTime (not -1) skips the grading and goes straight to results
                    // stage 2.
                    if(failTime != -1L)
                    {
                        score = 0;
                        resultsStage = 2; break;
                    }
                    // notesJudged must be nonzero here. For example, 45 of 50 points is 90 percent
                    // and gives tier 4, while anything under 30 percent gives tier 0.
                    int percent = notesHit * 100 / notesJudged;
                    pendingMoney = score;
                    resultsStage = 0;
                    if(percent >= 90) {
                        resultGrade = 4;
                    } else if(percent >= 80) {
                        resultGrade = 3;
                    } else if(percent >= 50) {
                        resultGrade = 2;
                    } else if(percent >= 30) {
                        resultGrade = 1;
                    } else {
                        resultGrade = 0;
                    }
                }
                break;
            default:
                showInfoText(menuLayouts[menuScreen][1]);
        }
        if(menuScreen == 0) {
            if(PromoScreen.enabled) {
                // Index 11 is the first int of pair 4 (3 + 4*2), so the fifth row of stage 0
                // becomes the save row only when saving is enabled. Otherwise it is marked -1.
                menuLayouts[menuScreen][11] = 101;
            } else {
                menuLayouts[menuScreen][11] = -1;
            }
            careerCharacter = -1;
        }
    }
    
    private void updateMenuAnimTimer()
    {
        // animTimer counts milliseconds up to 1000, then stops at -1. A value of -1 means idle.
        if(((menuScreen == 2) || (menuScreen == 7) || (menuScreen == 9)) && (animTimer > -1))
        {
            animTimer = ((int)(animTimer + frameDelta));
            if(animTimer >= 1000) {
                animTimer = -1;
            }
        }
    }

    /**
     * Opens the target of the selected row. In career mode, with a sprite chosen, a target of 1
     * goes to screen 4 with the first uncleared entry of the current page preselected.
     */
    private void openScreen() {
        // Screen 8 keeps the chosen row in quickDifficulty for its later title lookup.
        if (menuScreen == 8) {
            quickDifficulty = menuRow;
        }
        if (careerCharacter != -1 && menuLayouts[menuScreen][3 + menuRow * 2 + 1] == 1 && careerMode) {
            // Leaves selectedLevel unchanged when every entry in the page range is cleared.
            for (int i = chapterRanges[unlockedChapter * 3 + 0]; i <= chapterRanges[unlockedChapter * 3 + 1]; i++) {
                if (levelRecords[i] == 0) {
                    selectedLevel = i;
                    break;
                }

            }

            // Only the last page falls back to its final entry when the search left the index
            // below the range.
            if (selectedLevel < chapterRanges[unlockedChapter * 3 + 0] && unlockedChapter == chapterRanges.length / 3 - 1) {
                selectedLevel = chapterRanges[unlockedChapter * 3 + 1];
            }

            // currentChapter only ever grows, so it records the furthest page reached.
            if (unlockedChapter > currentChapter) {
                currentChapter = unlockedChapter;
            }

            setMenuScreen(4);
        } else {
            setMenuScreen(menuLayouts[menuScreen][3 + menuRow * 2 + 1]);
        }

    }

    private void quitGame() {
        saveGame();
        stopPlayback();
        resetSlots();
        appState = -1;
    }

    /**
     * Stored data is cleared before the slot is written again, and only after resources are
     * released and collected.
     */
    private void openPromotion() {
        setSoftKeys(20);
        stopPlayback();
        clearResources();
        newBadgeShown = false;
        saveGame();
        System.gc();
        PromoScreen.reset();
        PromoScreen.open(getText(78), languageIndex);
        appState = 13;
    }

    /**
     * Acts on the selected row when its target is -1, keyed on the current screen number.
     */
    private void handleScreenAction() {
        switch (menuScreen) {
        case 0 :
            // Label 87 opens the confirmation dialog unless one is already showing. Label 101
            // leaves to the menu.
            if (menuLayouts[menuScreen][3 + menuRow * 2 + 0] == 87) {
                if (dialogMode != 2 && dialogMode != 1) {
                    openDialog(2);
                    return;
                }
            } else if (menuLayouts[menuScreen][3 + menuRow * 2 + 0] == 101) {
                openPromotion();
                return;
            }
            break;
        case 1 :
            releaseCharacterPreview();

            if (careerMode) {
                for (int i = chapterRanges[unlockedChapter * 3 + 0]; i <= chapterRanges[unlockedChapter * 3 + 1]; i++) {
                    if (levelRecords[i] == 0) {
                        selectedLevel = i;
                        break;
                    }
                }

                if (selectedLevel < chapterRanges[unlockedChapter * 3 + 0] && unlockedChapter == chapterRanges.length / 3 - 1) {
                    selectedLevel = chapterRanges[unlockedChapter * 3 + 1];
                }

                if (unlockedChapter > currentChapter) {
                    currentChapter = unlockedChapter;
                }

                setMenuScreen(4);
            } else {
                quickCharacter = menuRow;
                animTimer = 0;
                setMenuScreen(7);
            }
            break;
        case 2 :
            // careerMenuState 5 marks the action as started, so repeated presses do nothing.
            if (careerMenuState != 5) {
                blinkCount = 0;
                setSoftKeys(-2);
                careerMenuState = 5;
            }
            break;
        case 3 :
        case 6 :
            if (failTime != -1L) {
                if (menuRow == 0) {
                    // Flipping the sign of loadingStep is done together with state 5 here and in
                    // case 9.
                    loadingStep *= -1;
                    appState = STATE_MENU_LOADING;
                } else {
                    setMenuScreen(0);
                }
                return;
            } else if (careerMode) {
                if (comboShown) {
                    setMenuScreen(6);

                    showInfoText(351 + levelTable[selectedLevel * 6 + 4]);
                    comboShown = false;
                    return;
                } else if (textReady) {
                    setMenuScreen(13);
                    panelHeight = 56;
                    infoSpriteX = 0;

                    setInfoText(99, true);
                    setSoftKeys(20);
                    return;
                } else if (failTime == -1L) {
                    // Remembers which entry gets highlighted on screen 2 and restarts its bar
                    // animation.
                    countingLevel = selectedLevel;
                    countedScore = 0;

                    careerMenuState = 2;

                    if (isChapterComplete()) {
                        scoreChanged = true;
                    }
                } else {
                    careerMenuState = 1;
                }

                setMenuScreen(2);
            } else {
                setMenuScreen(0);
            }

            saveGame();
            break;
        case 4 :
            careerMenuState = 1;
            setMenuScreen(2);
            break;
        case 7 :
            quickSong = menuRow;

            setMenuScreen(9);
            break;
        case 9 :
            quickVenue = menuRow;

            loadingStep *= -1;
            appState = STATE_MENU_LOADING;
            break;
        case 10 :
            selectOption();
            break;
        case 13 :
            saveGame();
            resetTitle();

            if (PromoScreen.confirmed) {
                setMenuScreen(14);
                showInfoText(-1);
            } else {
                setMenuScreen(0);
            }
            break;
        case 14 :
            openPromotion();
            break;
        }
    }

    /**
     * Row cursor with wraparound at both ends. scrollOffset rises until the cursor is at most 9
     * rows below it.
     */
    private static void moveCursorRows() {
        if (wasKeyPressed(2304)) {
            menuRow++;

            // (length - 3) >> 1 is the row count, because subtraction binds tighter than the
            // shift.
            if (menuRow >= menuLayouts[menuScreen].length - 3 >> 1) {
                menuRow = 0;
            }

            while (menuRow - scrollOffset > 9) {
                scrollOffset++;
            }
        }

        if (wasKeyPressed(1028)) {
            menuRow--;

            if (menuRow < 0) {
                menuRow = (menuLayouts[menuScreen].length - 3 >> 1) - 1;
            }

            while (menuRow - scrollOffset > 9) {
                scrollOffset++;
            }
        }

    }

    /**
     * Same wraparound as the row cursor. It restarts animTimer so the detail view waits again
     * before loading.
     */
    private static void moveCharacterCursor() {
        if (wasKeyPressed(8256)) {
            menuRow++;

            if (menuRow >= menuLayouts[menuScreen].length - 3 >> 1) {
                menuRow = 0;
            }

            animTimer = 0;
        }

        if (wasKeyPressed(4112)) {
            menuRow--;

            if (menuRow < 0) {
                menuRow = (menuLayouts[menuScreen].length - 3 >> 1) - 1;
            }

            animTimer = 0;
        }

    }

    /**
     * Per-frame input, dispatched on the screen type at [2].
     */
    private void handleScreenInput() {
        switch (menuLayouts[menuScreen][2]) {
        case 0 :
            moveCursorRows();

            if (menuLayouts[menuScreen][3 + menuRow * 2 + 0] == -1) {
                // A label of -1 marks a row that cannot be selected. Running the input again moves
                // past it while the key is still held.
                handleScreenInput();
            }
            break;
        case 1 :
            moveCharacterCursor();
            break;
        case 2 :
            updateCareerMenu();

            // Once the action has started (careerMenuState 5), the confirm and back checks below are
            // skipped this frame.
            if (careerMenuState == 5) {
                return;
            }
            break;
        case 3 :
            updateResultsScreen();
            break;
        case 5 :
            updateItemMenu();
            break;
        case 7 :
            updateListMenu();
            break;
        case 10 :
            moveOptionsCursor();
            break;
        case 11 :
            handleHistoryNav();
            break;
        case 12 :
            turnHowToPlayPage();
            break;
        case 13 :
            // Input is ignored until congratsReady is set.
            if (congratsReady == 0) {
                return;
            }
            break;
        }

        // Type 5 screens (the item collection) take no confirm, so they are excluded here.
        if ((wasKeyPressed(65536) || wasKeyReleased(16416)) && infoTextId == -1 && menuLayouts[menuScreen][2] != 5) {
            // Pending points are added to the total before the selection is acted on
            if (menuLayouts[menuScreen][2] == 3 && pendingMoney != 0 && failTime == -1L && resultsStage <= 1) {
                money += pendingMoney;
                pendingMoney = 0;
                resultsStage = 2;
                return;
            }

            handleItemInput();
        } else if (wasKeyPressed(32768) && (softKeyMode == 2 || softKeyMode == 3)) {
            if (menuLayouts[menuScreen][0] != -1) {
                // Type 1 outside career mode returns to screen 8 instead of the stored parent.
                if (menuLayouts[menuScreen][2] == 1 && !careerMode) {
                    setMenuScreen(8);
                } else {
                    setMenuScreen(menuLayouts[menuScreen][0]);
                }
            }
        } else {
            updateInfoPaging();
        }

    }

    private void handleItemInput() {
        // A length of 4 or less has no complete row pair to read.
        if (menuLayouts[menuScreen].length > 4) {
            // Label 79 switches career mode on before the target is followed.
            if (menuLayouts[menuScreen][3 + menuRow * 2 + 0] == 79) {
                careerMode = true;
            }

            if (menuLayouts[menuScreen][2] == 1 && careerMode) {
                careerCharacter = menuRow;
            }

            if (menuLayouts[menuScreen][3 + menuRow * 2 + 1] != -1) {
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

        menuBarsSprite.drawFrame(0, 120, 0, 0);
        menuBarsSprite.drawFrame(1, 0, 300, 0);

        if (menuLayouts[menuScreen][2] == 2 || menuLayouts[menuScreen][2] == 5) {
            drawText(1, hudSprites[1], formatNumber(money), 215, 290, 40);
        }

        screenGraphics.setColor(0);
        screenGraphics.drawLine(0, 300 - menuBarsSprite.getFrameHeight(1), 240, 300 - menuBarsSprite.getFrameHeight(1));
    }

    private void drawScreenTitle() {
        String s;

        if (menuLayouts[menuScreen][2] == 4) {
            // Groups are shown one-based, so currentChapter 0 appears as 1.
            s = (new StringBuffer()).append(getText(398)).append(" ").append(currentChapter + 1).toString();
        } else if (menuLayouts[menuScreen][2] != 2 && menuLayouts[menuScreen][2] != 7) {
            if (menuLayouts[menuScreen][2] == 1 && !careerMode) {
                s = getText(82);
            } else {
                s = getText(menuLayouts[menuScreen][1]);
            }
        } else if (menuLayouts[menuScreen][2] == 7) {
            s = getText(394 + quickDifficulty);
        } else {
            s = getText(chapterRanges[currentChapter * 3 + 2]);
        }

        drawSmallText(0, s, 120, 4, 238, 18, 0, 17);
    }

    /**
     * Draws up to 9 rows from scrollOffset. Row pitch is cell height plus twice the padding, minus
     * 2.
     */
    private void drawItemList() {
        int row = scrollOffset;
        for (int visibleRow = 0; row < menuLayouts[menuScreen].length - 3 >> 1 && visibleRow < 9; visibleRow++, row++) {
            if (menuLayouts[menuScreen][3 + row * 2 + 0] != -1) {
                String label;

                if (menuLayouts[menuScreen][3 + row * 2 + 0] == 79) {
                    if (saveExists && completionPercent != 0) {
                        label = (new StringBuffer()).append(getText(menuLayouts[menuScreen][3 + row * 2 + 0])).append(" ").append(completionPercent).append("%").toString();
                    } else {
                        label = getText(80);
                    }

                    // Total width of label and icon, used to place the icons symmetrically about
                    // the centre x of 120.
                    int labelWidth = measureText(label, hudSprites[1]) + hudSprites[GFX_ICONS].getFrameWidth(11);
                    hudSprites[GFX_ICONS].drawFrame(
                    11,
                    240 - labelWidth >> 1,
                    visibleRow * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + (hudSprites[GFX_ICONS].getFrameHeight(11) >> 1) + 0,
                    0);

                    hudSprites[GFX_ICONS].drawFrame(
                    11,
                    240 - (240 - labelWidth >> 1),
                    visibleRow * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + (hudSprites[GFX_ICONS].getFrameHeight(11) >> 1) + 0,
                    0);
                } else {
                    label = getText(menuLayouts[menuScreen][3 + row * 2 + 0]);
                }

                if (menuLayouts[menuScreen][3 + row * 2 + 0] == 101) {
                    drawText(
                    row != menuRow ? 2 : 1,
                    hudSprites[1],
                    label,
                    120,
                    visibleRow * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + 0,
                    17);

                    if (newBadgeShown && blinkPhase != 0 && row != menuRow) {
                        String badgeText = "New!";
                        // The badge starts 4 px right of the centred label's right edge. For
                        // example, a 100 px label gives (240 + 100) / 2 + 4 = 174.
                        int badgeX = (240 + measureText(label, hudSprites[1]) >> 1) + 4;
                        int badgeWidth = measureText(badgeText, hudSprites[0]) + hudSprites[0].lineSpacing;
                        int badgeY = visibleRow * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + 0 + 0;

                        // When the badge would pass x 236, it is moved left to end 4 px before 240
                        // and raised by one row.
                        if (badgeX + badgeWidth > 236) {
                            badgeX -= badgeX + badgeWidth - 240 + 4;
                            badgeY -= hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2;
                        }

                        screenGraphics.setColor(0xff0000);
                        screenGraphics.fillRect(badgeX, badgeY, badgeWidth, hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing + hudSprites[0].lineSpacing);
                        drawTextLine(0, badgeText, badgeX + 1, badgeY + hudSprites[0].lineSpacing - 1, 20);
                    }
                } else if (row == menuRow) {
                    drawText(1, hudSprites[1], label, 120, visibleRow * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + 0, 17);
                } else {
                    drawText(0, hudSprites[1], label, 120, visibleRow * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + 0, 17);
                }

                // Scroll arrows appear only when there are more than 9 rows.
                if (menuLayouts[menuScreen].length - 3 >> 1 > 9) {
                    hudSprites[GFX_ICONS].drawFrame(13 + blinkPhase, 120, menuBarsSprite.getFrameHeight(0) - hudSprites[GFX_ICONS].getFrameHeight(13) - 0, 0);
                    hudSprites[GFX_ICONS].drawFrame(15 + blinkPhase, 120, 300 - menuBarsSprite.getFrameHeight(1) + 0, 0);
                }
            }
        }
    }

    /**
     * Counts frame time. After 1000 ms it stops (-1) and starts the staged load at stage 0.
     */
    private void updateAnimTimer() {
        if (animTimer != -1) {
            animTimer += (int) frameDelta;

            if (animTimer >= 1000) {
                animTimer = -1;
                previewLoadStep = 0;
                previewLoadPercent = 0;
                previewLoading = true;
            }
        }

    }

    /**
     * Loads one stage per call, so the load is spread over frames. previewLoadPercent is the progress
     * percent shown in the bar.
     */
    private void loadPreviewStep() {
        switch (previewLoadStep) {
        // The stage after 4 closes the loader and rewinds the animation. previewLoadStep keeps counting,
        // but previewLoading is false, so no more stages run.
        default :
            previewLoading = false;
            characterFrame = 0;
            break;
        case 0 :
            releaseCharacterPreview();
            break;
        case 1 :
            characterSprite = new SpriteSheet();
            previewLoadPercent = 35;
            break;
        case 2 :
            // Shift binds looser than addition, so this is 1 << (7 + menuRow). Row 2 gives 512.
            loadPack("/d1", 1 << 7 + menuRow);
            characterSprite.load(takeChunk(7 + menuRow), 0);
            unloadPack();
            previewLoadPercent = 60;
            break;
        case 3 :
            characterSprite.prepareImage(0, 0, -1, -1);
            previewLoadPercent = 90;
            break;
        case 4 :
            characterSprite.buildFrames();
            previewLoadPercent = 100;
            break;
        }
        previewLoadStep++;
    }

    private static void releaseCharacterPreview() {
        previewLoadPercent = 20;
        characterSprite = null;
        System.gc();
    }

    /**
     * Detail view for one row. Text fills the area between the sprite bottom and 244 minus the
     * bottom panel height.
     */
    private void drawCharacterDetail() {
        int listBottom = 244 + -menuBarsSprite.getFrameHeight(1);
        updateAnimTimer();

        // Eases the scroll back by 6 per frame, never below 0.
        scrollOffset -= 6;

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        // Rows past the end of menuSprites draw nothing here.
        if (menuRow < menuSprites.length) {
            menuSprites[menuRow].drawFrame(0, 80, menuBarsSprite.getFrameHeight(0), 0);

            int nameTop = menuBarsSprite.getFrameHeight(0) + menuSprites[menuRow].getFrameHeight(0);
            drawText(1, hudSprites[1], getText(menuLayouts[menuScreen][3 + menuRow * 2 + 0]), 80, nameTop + (listBottom - nameTop >> 1) + 0, 33);

            if (animTimer == -1) {
                panelHeight = 56;
                drawMessagePanel(94 + menuRow, false);
            } else {
                panelHeight = 56;
                drawMessagePanel(-1, false);
            }

            if (hudMode == 0) {
                int spriteRight = 80 + (menuSprites[menuRow].getFrameWidth(0) >> 1);
                int previewX = spriteRight + (240 - spriteRight >> 1);

                if (previewLoading) {
                    screenGraphics.setColor(0xf4b300);
                    // Bar width is scaled to 60 px. previewLoadPercent 60 fills 36 px.
                    screenGraphics.fillRect(previewX - 15, menuBarsSprite.getFrameHeight(0) + (listBottom - menuBarsSprite.getFrameHeight(0) >> 1), previewLoadPercent * 60 / 100, 5);
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(previewX - 15, menuBarsSprite.getFrameHeight(0) + (listBottom - menuBarsSprite.getFrameHeight(0) >> 1), 60, 5);
                    // Returns while loading, so the dialog sprite is not drawn before it is ready.
                    loadPreviewStep();
                    return;
                }

                if (characterSprite != null && animTimer == -1) {
                    int firstFrame = characterSprite.getFrame(0, 0);
                    int frameBottom = characterSprite.getFrameHeight(firstFrame) + characterSprite.getOffset(firstFrame);
                    characterSprite.drawSequence(0, characterFrame, previewX, menuBarsSprite.getFrameHeight(0) + (listBottom - menuBarsSprite.getFrameHeight(0) >> 1) + (characterSprite.getFrameHeight(firstFrame) >> 1) - frameBottom, 0);
                    // Advances the animation frame only on odd frameCounter, so at half the frame
                    // rate. It wraps to 0 after the last frame.
                    characterFrame += frameCounter & 1;

                    if (characterSprite.getFrameCount(0) <= characterFrame) {
                        characterFrame = 0;
                    }
                }
            }
        }
    }

    private void drawScreenContent() {
        switch (menuLayouts[menuScreen][2]) {
        case 0 :
            drawItemList();
            break;
        case 1 :
            drawCharacterDetail();
            break;
        case 2 :
            drawCareerLevels();
            break;
        case 3 :
            drawResults();
            break;
        case 4 :
            drawChapterTitle();
            break;
        case 5 :
            drawItemMenu();
            break;
        case 6 :
            drawItemWon();
            break;
        case 7 :
            drawListMenu();
            break;
        case 10 :
            drawOptionsMenu();
            break;
        case 11 :
            layoutLines(true);
            break;
        case 12 :
            stepScreen();
            break;
        case 13 :
            updateCongratsScreen();
            break;
        case 14 :
            enterIntro();
            break;
        }
    }

    private void drawRowMarkers() {
        if (menuLayouts[menuScreen].length == 4) {
            return;
        }

        if (dialogMode != 2 && dialogMode != 1) {
            String s;

            if (menuLayouts[menuScreen][3 + menuRow * 2 + 0] == 79) {
                if (saveExists && completionPercent != 0) {
                    s = (new StringBuffer()).append(getText(menuLayouts[menuScreen][3 + menuRow * 2 + 0])).append(" ").append(completionPercent).append("%").toString();
                } else {
                    s = getText(80);
                }
            } else {
                s = getText(menuLayouts[menuScreen][3 + menuRow * 2 + 0]);
            }

            // Vertical centre of the selected row, relative to the top of the list after
            // scrolling.
            int rowCenterY = (menuRow - scrollOffset) * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2 >> 1) + menuBarsSprite.getFrameHeight(0) + 0;
            int markerSpan = measureText(s, hudSprites[1]) + hudSprites[GFX_ICONS].getFrameWidth(3);

            if (menuLayouts[menuScreen][3 + menuRow * 2 + 0] == 79) {
                // Label 79 has side icons, so the markers sit 1.5 icon widths further out.
                markerSpan += hudSprites[GFX_ICONS].getFrameWidth(11) + (hudSprites[GFX_ICONS].getFrameWidth(11) >> 1);
            }
            // Markers swap between frames 3/4 and 5/6 as blinkPhase toggles.
            hudSprites[GFX_ICONS].drawFrame(3 + blinkPhase, 240 - markerSpan >> 1, rowCenterY, 0);
            hudSprites[GFX_ICONS].drawFrame(5 + blinkPhase, 240 - (240 - markerSpan >> 1), rowCenterY, 0);
        }
    }

    private void drawCharacterMarkers() {
        if (menuLayouts[menuScreen].length == 4) {
            return;
        } else {
            String label = getText(menuLayouts[menuScreen][3 + menuRow * 2 + 0]);
            int spriteBottom = menuBarsSprite.getFrameHeight(0) + menuSprites[menuRow].getFrameHeight(0);
            int markerY = spriteBottom + (244 + -menuBarsSprite.getFrameHeight(1) - spriteBottom >> 1);
            int markerSpan = measureText(label, hudSprites[1]) + hudSprites[GFX_ICONS].getFrameWidth(3);
            hudSprites[GFX_ICONS].drawFrame(5 + blinkPhase, 80 - (markerSpan >> 1) - hudSprites[GFX_ICONS].getFrameWidth(5), markerY, 0);
            hudSprites[GFX_ICONS].drawFrame(3 + blinkPhase, 80 + (markerSpan >> 1) + hudSprites[GFX_ICONS].getFrameWidth(5), markerY, 0);
            return;
        }
    }

    private void drawExtras() {
        switch (menuLayouts[menuScreen][2]) {
        case 0 :
            drawRowMarkers();
            break;
        case 1 :
            drawCharacterMarkers();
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
    private void drawMenuScreen() {
        drawBackground();
        drawScreenTitle();
        drawScreenContent();
        drawInfoPanel();
        drawInfoSprite();
        drawExtras();
    }

    private void updateFrame() {
        // softKeyMode -1 resets screen state. Screens 2 and 7 then get state 2 instead of 0.
        if (softKeyMode == -1) {
            setSoftKeys(0);

            if (menuScreen == 2 || menuScreen == 7) {
                setSoftKeys(2);
            }
        }

        if (resumedFromHide) {
            queueTrack(0, trackBeforeHide);
        }

        blinkTimer += (int) frameDelta;

        // Blinks at 250 ms while type 2 shows careerMenuState 2, otherwise at 500 ms. The +1 & 1 keeps
        // blinkPhase at 0 or 1.
        if (menuLayouts[menuScreen][2] == 2 && careerMenuState == 2) {
            if (blinkTimer >= 250) {
                blinkPhase = blinkPhase + 1 & 1;
                blinkTimer = 0;
            }
        } else if (blinkTimer >= 500) {
            blinkPhase = blinkPhase + 1 & 1;
            blinkTimer = 0;

            // Each blink after the action has started advances blinkCount by one.
            if (menuLayouts[menuScreen][2] == 2 && careerMenuState == 5) {
                blinkCount++;
            }
        }

        updateMenuAnimTimer();
        drawMenuScreen();

        // Fires once when the countdown crosses zero. Setting -1 stops it from repeating.
        if (musicStartDelay > 0) {
            musicStartDelay -= (int) frameDelta;

            if (musicStartDelay <= 0) {
                if (menuLayouts[menuScreen][2] != 2 && menuLayouts[menuScreen][2] != 7) {
                    queueTrack(0, levelTable[selectedLevel * 6 + 0]);
                }

                musicStartDelay = -1;
            }

        }

        // While a dialog (dialogMode 1 or 2) is shown, normal screen input is not processed.
        if (dialogMode == 2 || dialogMode == 1) {
            updateDialog();

            if (menuLayouts[menuScreen][2] == 0) {
                drawDialog(423);

                // dialogMode 3 after updateDialog means the dialog was accepted.
                if (dialogMode == 3) {
                    quitGame();
                    return;
                }
            } else if (menuLayouts[menuScreen][2] == 10) {
                if (dialogMode == 2) {
                    drawDialog(422);
                } else if (dialogMode == 1) {
                    drawDialog(424);
                    // Dialog mode 1 on type 10 resets the cursor to the first row.
                    menuRow = 0;
                }

                if (dialogMode == 3) {
                    resetSaveData();
                    openDialog(1);
                    return;
                }
            } else if (menuLayouts[menuScreen][2] == 2) {
                drawDialog(399);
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
        showInfoText(-1);
        pageHistoryIndex = 0;

        if (pageStarts == null) {
            pageStarts = new int[30];
            pageStarts[0] = 0;

            for (int i = 1; i < 30; i++) {
                pageStarts[i] = -1;
            }
        }

    }

    /**
     * Steps through the history stack. Down pushes an entry and is limited by the last page's line
     * count. Up pops, never below index 0.
     */
    private void handleHistoryNav() {
        if (wasKeyPressed(2304)) {
            pageHistoryIndex++;
            menuRow = pageStarts[pageHistoryIndex];
            layoutLines(false);

            if (menuRow >= 121 + (stageTextIds.length - 1) * ((300 - menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0) + 0) / (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing))) {
                menuRow = 121 + (stageTextIds.length - 1) * ((300 - menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0) + 0) / (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing)) - 1;
                pageHistoryIndex--;
            }

            return;
        }
        if (wasKeyPressed(1028)) {
            pageHistoryIndex--;

            if (pageHistoryIndex < 0) {
                pageHistoryIndex = 0;
            }

            menuRow = pageStarts[pageHistoryIndex];
        }

    }

    /**
     * Joins text keys pageStarts[index] up to pageStarts[index + 1] - 1 with spaces, so index + 1
     * must be a valid entry.
     */
    private void drawTextBlock(int index) {
        short h = menuBarsSprite.getFrameHeight(0);
        drawTextLine(1, getText(stageNameIds[index]), 120, h, 17);
        int y = h + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing);

        String text = "";

        for (int l = stageTextIds[index]; l < stageTextIds[index + 1]; l++) {
            text = (new StringBuffer()).append(text).append(getText(l)).append(" ").toString();
        }

        hudSprites[0].wrapText(text, 238, 300);
        // + binds tighter than <<, so the spacing is twice (cell height + padding).
        drawTextBox(0, text, 120, y, 240, hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing << 1, 0, 17);
    }

  private void layoutLines(boolean draw) {
    // menuRow is the scroll row here; text entries below 238 are wrapped and fitted line by line,
    // later ones are paged by a fixed line count.
    if (menuRow + 117 < 238) {
      int y = menuBarsSprite.getFrameHeight(0);
      int endIndex = 0;
      int row = menuRow;
      short[] widths;
      // lay out text lines until the visible area between the panel bars is full
      for (; y < menuBarsSprite.getFrameHeight(0) + (300 - menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0) + 0)
          && row + 117 < 238; y += (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing)
              * widths[0], row++) {
        String text = resolveTemplate(row + 117);
        // widths[0] is taken as the number of wrapped lines, so y advances by that many line
        // heights.
        widths = hudSprites[0].wrapText(
            text, 230, hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing << 1);
        if (y + widths[0] * (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) >= menuBarsSprite.getFrameHeight(0)
            + (300 - menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0) + 0)) {
          endIndex = row;
          break;
        }
        // Rows at or past the recorded page end are measured but not drawn.
        if (draw && row < pageStarts[pageHistoryIndex + 1]) {
          hudSprites[0].drawWrappedText(
              text, widths, 120, y, 0, 3, 17);
        }
      }
      // -1 marks a page end not yet measured. It becomes the row after the last line of length 1
      // or less at or before the stop row, so pages break at short lines; if that leaves the page
      // empty or backs up more than two rows, the stop row is used instead.
      if (pageStarts[pageHistoryIndex + 1] == -1) {
        String text;
        for (text = getText(
            row + 117); text
                .length() > 1; text = getText(row + 117)) {
          row--;
        }
        if (text.length() <= 1) {
          row++;
        }
        pageStarts[pageHistoryIndex + 1] = row;
        if (pageStarts[pageHistoryIndex] == pageStarts[pageHistoryIndex + 1]
            || endIndex - row > 2) {
          pageStarts[pageHistoryIndex + 1] = endIndex;
        }
      }
    } else {
      if (draw) {
        drawTextBlock(
            (menuRow + 117 - 238) / ((300 - menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15)
                - menuBarsSprite.getFrameHeight(0) + 0) / (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing)));
      }
      if (pageStarts[pageHistoryIndex + 1] == -1) {
        pageStarts[pageHistoryIndex + 1] = pageStarts[pageHistoryIndex]
            + (300 - menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0) + 0)
                / (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing);
      }
    }
    drawArrows();
  }

  private void drawArrows() {
    if (menuRow != 0) {
      hudSprites[GFX_ICONS].drawFrame(
          13 + blinkPhase, 120, menuBarsSprite.getFrameHeight(0) - hudSprites[GFX_ICONS].getFrameHeight(13), 0);
    }
    // The down arrow shows until the scroll row reaches the last page start; arrow frames are 13
    // and 15 plus blinkPhase.
    if (menuRow < 121 + (stageTextIds.length - 2)
        * ((300 - menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0) + 0)
            / (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing))) {
      hudSprites[GFX_ICONS].drawFrame(
          15 + blinkPhase, 120, 300 - menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) + 10, 0);
    }
  }

  private void resetHowToPlayPage() {
    howToPlayPage = 0;
    showInfoText(-1);
  }

  private static void turnHowToPlayPage() {
    // howToPlayPage + 103 stays within 103..115; stepping past 115 wraps to 0 and below 0 wraps to
    // 12.
    if (wasKeyPressed((1 << 13) | (1 << 6)) || wasKeyPressed(1 << 6)) {
      howToPlayPage++;
      // entry 109 is skipped
      if (howToPlayPage + 103 == 109) {
        howToPlayPage++;
      }
      if (howToPlayPage + 103 > 115) {
        howToPlayPage = 0;
        return;
      }
    } else if (wasKeyPressed((1 << 12) | (1 << 4)) || wasKeyPressed(1 << 4)) {
      howToPlayPage--;
      if (howToPlayPage + 103 == 109) {
        howToPlayPage--;
      }
      if (howToPlayPage < 0) {
        howToPlayPage = 12;
        return;
      }
    }
  }

  private void stepScreen() {
    drawHowToPlayPage();
  }

  private void selectOption() {
    // Rows: 0 toggles musicOn, 1 vibrationOn, 2 controlScheme, 3 cycles languageIndex, 4 enters screen 2
    // when allowed.
    if (menuRow == 4) {
      if (saveExists && dialogMode != 2 && dialogMode != 1) {
        openDialog(2);
        return;
      }
    } else if (menuRow == 2) {
      // Precedence makes this (controlScheme + 1) & 1, flipping between 0 and 1.
      controlScheme = controlScheme + 1 & 1;
      return;
    } else if (menuRow == 3) {
      languageIndex++;
      if (languageIndex >= 7) {
        languageIndex = 0;
      }
      // The shift binds after the addition, so slot 2 requests chunks 4 and 5, mask 0x30.
      loadPack(
          "/str", (1 << 0 + 2 * languageIndex) | (1 << 1 + 2 * languageIndex));
      setTextBank(0, takeChunk(
          0 + 2 * languageIndex), takeChunk(
              1 + 2 * languageIndex));
      unloadPack();
      return;
    } else if (menuRow == 0) {
      musicOn = !musicOn;
      if (musicOn) {
        musicStartDelay = 1500;
        return;
      } else {
        stopPlayback();
        return;
      }
    } else if (menuRow == 1) {
      vibrationOn = !vibrationOn;
      if (vibrationOn) {
        vibrate(100);
        return;
      }
    }
  }

  private static void moveOptionsCursor() {
    // menuRow is reused as the menu row 0..4; row 4 exists only when saveExists, and both
    // directions wrap around it.
    if (wasKeyPressed((1 << 11) | (1 << 8))) {
      menuRow++;
      if (!saveExists && menuRow == 4) {
        menuRow++;
      }
      if (menuRow >= 5) {
        menuRow = 0;
        return;
      }
    } else if (wasKeyPressed((1 << 10) | (1 << 2))) {
      menuRow--;
      if (!saveExists && menuRow == 4) {
        menuRow--;
      }
      if (menuRow < 0) {
        if (saveExists) {
          menuRow = 4;
          return;
        } else {
          menuRow = 3;
          return;
        }
      }
    }
  }

  private void drawOptionsMenu() {
    // Centres four rows of height font height + 2 * spacing - 2 in 150 pixels; the subtraction
    // happens before the shift.
    int offset = 150 - 4 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) >> 1;
    String musicLabel;
    if (musicOn) {
      musicLabel = new StringBuffer().append(getText(417)).append(" ")
          .append(getText(420)).toString();
    } else {
      musicLabel = new StringBuffer().append(getText(417)).append(" ")
          .append(getText(421)).toString();
    }
    // The selected row is drawn with style 1 and also measured by measureLabel.
    if (menuRow == 0) {
      drawText(1, hudSprites[1], musicLabel, 120,
          0 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0)
              + offset,
          17);
      measureLabel(musicLabel, 0 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0)
          + offset);
    } else {
      drawText(0, hudSprites[1], musicLabel, 120,
          0 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0)
              + offset,
          17);
    }
    String vibrationLabel;
    if (vibrationOn) {
      vibrationLabel = new StringBuffer().append(getText(418)).append(" ")
          .append(getText(420)).toString();
    } else {
      vibrationLabel = new StringBuffer().append(getText(418)).append(" ")
          .append(getText(421)).toString();
    }
    if (menuRow == 1) {
      drawText(1, hudSprites[1], vibrationLabel, 120,
          1 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0)
              + offset,
          17);
      measureLabel(vibrationLabel, 1 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0)
          + offset);
    } else {
      drawText(0, hudSprites[1], vibrationLabel, 120,
          1 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0)
              + offset,
          17);
    }
    String controlsLabel = new StringBuffer().append(getText(416)).append(" ")
        .append(controlScheme + 1).toString();
    if (menuRow == 2) {
      drawText(1, hudSprites[1], controlsLabel, 120,
          2 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + offset,
          17);
      measureLabel(controlsLabel, 2 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0)
          + offset);
    } else {
      drawText(0, hudSprites[1], controlsLabel, 120,
          2 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + offset,
          17);
    }
    String languageLabel = getText(9 + languageIndex);
    if (menuRow == 3) {
      drawText(1, hudSprites[1], languageLabel, 120,
          3 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + offset,
          17);
      measureLabel(languageLabel, 3 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0)
          + offset);
    } else {
      drawText(0, hudSprites[1], languageLabel, 120,
          3 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + offset,
          17);
    }
    String resetLabel = getText(419);
    if (menuRow == 4) {
      drawText(1, hudSprites[1], resetLabel, 120,
          4 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + offset,
          17);
      measureLabel(resetLabel, 4 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1)
          - 2) + menuBarsSprite.getFrameHeight(0) + offset);
      return;
    } else if (saveExists) {
      drawText(0, hudSprites[1], resetLabel, 120,
          4 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + offset,
          17);
    }
  }

  private void measureLabel(String text, int y) {
    // Skipped in dialogMode 1 or 2, the same modes in which selectOption refuses row 4.
    if (dialogMode != 2 && dialogMode != 1) {
      measureText(text,
          hudSprites[1]);
    }
  }

  private void updateResultsScreen() {
    countUpMoney();
    if (wasKeyPressed((1 << 13) | (1 << 6))
        || wasKeyPressed((1 << 12) | (1 << 4))) {
      // Same precedence as controlScheme: the row flips between 0 and 1.
      menuRow = menuRow + 1 & 1;
    }
  }

  private void countUpMoney() {
    switch (resultsStage) {
      case 0:
        // Stage 0 waits until 1200 units of frameDelta have built up before the bonus starts
        // counting.
        resultsWaitTimer += (int) frameDelta;
        if (resultsWaitTimer >= 1200) {
          resultsStage = 1;
        }
        break;
      case 1:
        if (pendingMoney > 0) {
          resultsWaitTimer = 0;
          // move one chunk of the pending bonus, sized by its highest decimal digit
          for (int step = 1000000; step > 0; step /= 10) {
            // Each call moves a quarter of the highest power of ten not above pendingMoney, or a
            // single point once it is below 10: 5000 moves 250 and leaves 4750, 10 moves 2. The
            // chunk never exceeds pendingMoney, so it cannot go negative, and reaching 0 moves to
            // stage 2.
            if (pendingMoney / step >= 1) {
              if (step != 1) {
                step >>= 2;
              }
              money += step;
              pendingMoney -= step;
              if (pendingMoney == 0) {
                resultsStage = 2;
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

  private void drawResults() {
    if (careerMode) {
      if (selectedLevel == 0) {
        drawText(0, hudSprites[1],
            getText(275), 120, menuBarsSprite.getFrameHeight(0), 17);
      } else {
        // levelTable holds six values per entry: offset 0 feeds this text and loadBoard, 3 the
        // second line, 2 the percentage divisor.
        drawText(0, hudSprites[1],
            getText(levelTable[selectedLevel * 6 + 0] + 276),
            120, menuBarsSprite.getFrameHeight(0), 17);
      }
    } else {
      drawText(0, hudSprites[1],
          getText(276 + quickSong), 120, menuBarsSprite.getFrameHeight(0), 17);
    }
    int row1 = 0 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    if (careerMode) {
      drawText(0, hudSprites[1],
          getText(303 + levelTable[selectedLevel * 6 + 3]),
          120, row1 + menuBarsSprite.getFrameHeight(0), 17);
    } else {
      drawText(0, hudSprites[1],
          getText(303 + quickVenue), 120, row1 + menuBarsSprite.getFrameHeight(0), 17);
    }
    int row2 = row1 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    drawText(0, hudSprites[1], getText(310), 7, menuBarsSprite.getFrameHeight(0) + row2, 0);
    // -1 is shown as 100% and unlocks the extra totals; otherwise failTime is divided by the
    // stage length in long arithmetic, so 97500 against trackDurations[0]'s 195000 shows 50%.
    if (failTime == -1L) {
      drawText(1, hudSprites[1], "100%", 233, menuBarsSprite.getFrameHeight(0) + row2, 24);
    } else if (careerMode) {
      drawText(1, hudSprites[1],
          new StringBuffer().append("").append(
              failTime * 100L / levelTable[selectedLevel * 6 + 2])
              .append("%").toString(),
          233, menuBarsSprite.getFrameHeight(0) + row2, 24);
    } else {
      drawText(1, hudSprites[1],
          new StringBuffer().append("").append(failTime * 100L / trackDurations[quickSong]).append("%").toString(),
          233, menuBarsSprite.getFrameHeight(0) + row2, 24);
    }
    int row3 = row2 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    if (failTime == -1L) {
      drawText(0, hudSprites[1],
          getText(311), 7, menuBarsSprite.getFrameHeight(0) + row3, 0);
      drawText(1, hudSprites[1],
          new StringBuffer().append("").append(notesHit).append("/")
              .append(notesJudged).toString(),
          233, menuBarsSprite.getFrameHeight(0) + row3, 24);
    }
    int row4 = row3 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    if (failTime == -1L) {
      drawText(0, hudSprites[1],
          getText(312), 7, menuBarsSprite.getFrameHeight(0) + row4, 0);
      drawText(1, hudSprites[1],
          new StringBuffer().append("").append(perfectHits).append("/")
              .append(notesHit).toString(),
          233, menuBarsSprite.getFrameHeight(0) + row4, 24);
    }
    int row5 = row4 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    drawText(0, hudSprites[1], getText(313), 7, menuBarsSprite.getFrameHeight(0) + row5, 0);
    // notesJudged must be non-zero here; the division truncates, so 2 of 3 shows 66%.
    drawText(1, hudSprites[1],
        new StringBuffer().append("").append(perfectHits * 100 / notesJudged)
            .append("%").toString(),
        233, menuBarsSprite.getFrameHeight(0) + row5, 24);
    int row6 = row5 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    // Later rows appear by resultsStage: rows 6 and 7 from stage 1, the choice or result line from
    // stage 2.
    if (resultsStage < 1) {
      return;
    }
    if (failTime == -1L) {
      drawText(0, hudSprites[1], getText(314),
          7, menuBarsSprite.getFrameHeight(0) + row6, 0);
      drawText(1, hudSprites[1],
          formatNumber(score),
          233, menuBarsSprite.getFrameHeight(0) + row6, 24);
    }
    int row7 = row6 + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
    if (failTime == -1L) {
      drawText(0, hudSprites[1], getText(400),
          7, menuBarsSprite.getFrameHeight(0) + row7, 0);
      drawText(1, hudSprites[1],
          formatNumber(money),
          233, menuBarsSprite.getFrameHeight(0) + row7, 24);
    }
    if (resultsStage < 2) {
      return;
    }
    if (failTime != -1L) {
      drawText(0, hudSprites[1], getText(316),
          120, menuBarsSprite.getFrameHeight(0) + row7, 17);
      int row8 = row7
          + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2 << 1);
      // menuRow picks between the choices at x 60 and 180, toggled by updateResultsScreen;
      // drawCursorArrows uses the same columns.
      if (menuRow == 0) {
        drawText(1, hudSprites[1], getText(307),
            60, menuBarsSprite.getFrameHeight(0) + row8, 3);
        drawText(0, hudSprites[1], getText(308),
            180, menuBarsSprite.getFrameHeight(0) + row8, 3);
        return;
      } else {
        drawText(0, hudSprites[1], getText(307),
            60, menuBarsSprite.getFrameHeight(0) + row8, 3);
        drawText(1, hudSprites[1], getText(308),
            180, menuBarsSprite.getFrameHeight(0) + row8, 3);
        return;
      }
    }
    if (pendingMoney == 0) {
      int row8 = row7
          + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2
              + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2 >> 1));
      drawText(0, hudSprites[1], getText(315),
          7, menuBarsSprite.getFrameHeight(0) + row8, 0);
      drawText(1, hudSprites[1],
          getText(317 + resultGrade),
          233, menuBarsSprite.getFrameHeight(0) + row8, 24);
    }
  }

  private void drawCursorArrows() {
    if (failTime == -1L) {
      return;
    }
    // This works out to nine row heights plus the top bar plus 5, the line where drawResults draws
    // the two choices.
    int y = (4 * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)
        + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)
        + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2 << 1) + menuBarsSprite.getFrameHeight(0) - 0 + 5)
        + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2
            + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1)
                - 2));
    int x;
    if (menuRow == 0) {
      x = 60;
    } else {
      x = 180;
    }
    hudSprites[GFX_ICONS].drawFrame(
        3 + blinkPhase, x - (hudSprites[GFX_ICONS].getFrameWidth(3) << 1), y, 0);
    hudSprites[GFX_ICONS].drawFrame(
        5 + blinkPhase, x + (hudSprites[GFX_ICONS].getFrameWidth(5) << 1), y, 0);
  }

  private void loadBoard() {
    loadPack("/d4");
    int setIndex;
    int levelIndex;
    if (careerMode) {
      setIndex = selectedLevel + 11;
      levelIndex = levelTable[selectedLevel * 6 + 0];
    } else {
      // Eight sets per quickDifficulty value: quickSong 3 with quickDifficulty 1 reads set 67.
      setIndex = 56 + quickSong + quickDifficulty * 8;
      levelIndex = quickSong;
    }
    noteTimes = readPackedInts(setIndex, true);
    // The decoded array holds noteStarts, noteLanes, noteLengths triples; a trailing partial triple is
    // ignored.
    noteCount = noteTimes.length / 3;
    noteStarts = new int[noteCount];
    noteLanes = new int[noteCount];
    noteLengths = new int[noteCount];
    for (int index = 0; index < noteCount; index++) {
      noteStarts[index] = noteTimes[index * 3];
      noteLanes[index] = noteTimes[index * 3 + 1];
      noteLengths[index] = noteTimes[index * 3 + 2];
    }
    noteTimes = null;
    chartEvents = readPackedInts(levelIndex, true);
    unloadPack();
    int first;
    // Finds the first two markers, entries whose noteLanes is 4 or less; the data must hold at least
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
        if (noteStarts[first] <= noteStarts[second]
            && noteStarts[first] + noteLengths[first] >= noteStarts[second] + noteLengths[second]) {
          continue;
        }
        // write + first - second is the compacted slot of the previous marker, since every entry
        // between two markers is kept. With a gap of at most 300 the earlier marker is cut to 301
        // and this one is pushed past it: y 100 height 500 then y 250 height 400 give heights 301
        // and 248, this one starting at 402. A wider gap cuts the earlier marker to end where this
        // one starts.
        if (noteStarts[first] <= noteStarts[second] && noteStarts[second] < noteStarts[first] + noteLengths[first]) {
          int gap;
          if ((gap = noteStarts[second] - noteStarts[first]) <= 300) {
            noteLengths[write + first - second] = 301;
            noteStarts[second] += 302 - gap;
            noteLengths[second] -= 302 - gap;
          } else {
            noteLengths[write + first - second] = gap;
          }
        }
        first = second;
      }
      noteStarts[write] = noteStarts[second];
      noteLanes[write] = noteLanes[second];
      noteLengths[write] = noteLengths[second];
      write++;
    }
    // Only the first noteCount entries are valid from here; the arrays keep their old length.
    noteCount = write;
  }

  private void releaseBoard() {
    noteStarts = null;
    noteLanes = null;
    noteLengths = null;
    chartEvents = null;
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
          backdropCached = true;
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
            SpriteSheet.setCharMap(codeBuffer);
            hudSprites[2].load(takeChunk(3), 0);
            SpriteSheet.setCharMap(codeBuffer);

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

            laneAnims = new int[4];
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
            hudSprites[12].load(takeChunk(7 + (GameState.careerMode ? GameState.careerCharacter : this.quickCharacter)), 0);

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
            // levelTable rows have six entries: column 0 is the track and column 3 the group. Each
            // group owns three byte blocks starting at group*3.
            int base = ((GameState.careerMode) ? GameState.levelTable[selectedLevel * 6 + 3] : this.quickVenue) * 3 + 0;
            for (int block = 0; block < 3; block++) {
              GameState.levelBytes[block] = takeChunk(base + block);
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
            int group = GameState.careerMode ? GameState.levelTable[selectedLevel * 6 + 3] : this.quickVenue;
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
            int group = GameState.careerMode ? GameState.levelTable[selectedLevel * 6 + 3] : this.quickVenue;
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
            int group = GameState.careerMode ? GameState.levelTable[selectedLevel * 6 + 3] : this.quickVenue;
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
            GameState.renderedSceneLayer = -1;
            GameState.currentStage = GameState.careerMode ? GameState.levelTable[selectedLevel * 6 + 3] : this.quickVenue;

            for (int i = 0; i < 3; i++) {
              // currentCharacter is set before each loadSprites call. keptSpriteCount is read straight
              // after the call and kept as that character's count.
              GameState.currentCharacter = i;
              GameState.frameSets[i] = loadSprites(GameState.levelBytes[i], false);
              GameState.frameSetCounts[i] = GameState.keptSpriteCount;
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
            GameState.spriteCounts[i] = GameState.keptSpriteCount;
          }
          break;
        case 49:
          if (GameState.careerMode) {
            loadTrack(GameState.levelTable[selectedLevel * 6 + 0]);
            GameState.switchTrack(GameState.levelTable[selectedLevel * 6 + 0]);
            break;
          }

          loadTrack(GameState.this.quickSong);
          GameState.switchTrack(GameState.this.quickSong);
          break;
        case 50:
          loadResources();
          break;
        case 51:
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
            int group = GameState.careerMode ? GameState.levelTable[selectedLevel * 6 + 3] : this.quickVenue;
            int start = GameState.groupOffsets[group];
            int end = (group < GameState.groupOffsets.length - 1) ? GameState.groupOffsets[group + 1] : 38;
            // Steps 55 to 57 build the same three slices that steps 42 to 44 loaded. The group is
            // recomputed on every step, so careerMode, selectedLevel and quickVenue must not change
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
            int group = GameState.careerMode ? GameState.levelTable[selectedLevel * 6 + 3] : this.quickVenue;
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
            int group = GameState.careerMode ? GameState.levelTable[selectedLevel * 6 + 3] : this.quickVenue;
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
          // Splits the frames into seven slices, paletteCount*k/7 to paletteCount*(k+1)/7. The last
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
      hudSprites[2] = null;
      effectSprites = null;
      releaseSceneSheets();
      releaseResources();
      if (GameState.isTrackReady()) {
        GameState.stopAndRewind();
        GameState.closePlayer();
      }
      GameState.stopPlayback();

      trackStarted = false;
      this.statusText = null;
    }

	private void drawScene()
    {
        screenGraphics.setClip(0, 0, 240, 300);
        drawStageBackground();
        redrawPlayfield();

        // Only the notes are shifted. applyShake and undoShake must stay paired so the HUD painted
        // after them is not moved.
        applyShake();
        paintNotes();
        undoShake();

		paintComboLights();
        drawFlashEffect();
        paintEnergyMeter();
        paintSongProgress();
        drawComboInfo();
        drawFloatingText();
        paintScoreBar();
    }

	// Screen shake
	private void startShake() {
      shakeOffset = 2;
    }

    private void updateShake() {
      // -20 marks idle and is never used as an offset.
      if (shakeOffset == -20) { // idle
        return;
      }

      // The offset alternates sign and shrinks on each positive turn, so a start of 2 gives
      // offsets 2, -2, 1, -1 and then the idle value.
      shakeOffset = -shakeOffset;
      if (shakeOffset > 0) {
        shakeOffset--;
      }

      if (shakeOffset == 0) {
        shakeOffset = -20;
      }
    }

    private void applyShake() {
      if (shakeOffset == -20) { // idle
        return;
      }

      screenGraphics.translate(shakeOffset, 0);
    }

    private void undoShake() {
      if (shakeOffset == -20) { // idle
        return;
      }

      screenGraphics.translate(-shakeOffset, 0);
    }

    private void startGame() {
      gameMode = 4;
      GameState.modeIndex = -1;
      chooseMode();

      // Keeps currentVolume so finishLevel and resumeFromPause can set it back with
      // setVolume.
      savedVolume = GameState.currentVolume;

      if (failTime == -1) {
		setSparkleLife();
		initSparkles();
	  } else {
		GameState.stageType = 8;
	  }

      songEndTimer = 0;
      if (nextNote != -1) {
        tutorialPage = 4;
      }
      songEndPhase = 1;
    }

	private void updateState() {
      if (gameMode == 5) {
        finishLevel();
        return;
      }

      // Timeout and scrolling are skipped only during phase 1.
      if (songEndPhase != 1)  {
        updateSongTimer();
        updateBeat();
      }

      switch (songEndPhase) {
        case 1:
          updateGame();

          // songEndTimer times each phase in milliseconds. Phase 1 ends after 5000 ms or on key 16416.
          songEndTimer += (int) GameState.frameDelta;
          if (songEndTimer > 5000 ||
            wasKeyReleased(16416)) {
            songEndPhase = 2;
            break;
          }
          break;
        case 2:
          clearGrid();
          messageTextId = -1;

          if (failTime == -1) {
            GameState.stageType = 7;
          }
          songEndPhase = 3;
          break;
        case 3:
          songEndTimer = 0;
          break;
        case 4:
          if (GameState.isTrackReady() && GameState.currentVolume > 0) {
            setVolume(GameState.currentVolume-1);
          }

          songEndTimer += (int) GameState.frameDelta;

          // The volume phase ends after 5000 ms, or after 2500 ms when failTime is set. It also
          // ends when currentVolume is 0 or on key 16416.
          if (failTime == -1 && songEndTimer >= 5000 ||
	        failTime != -1 && songEndTimer >= 2500 ||
			GameState.currentVolume == 0 ||
			wasKeyReleased(16416))
          {
            setVolume(0);
            // When failTime is -1, phase 5 shows hint 51 for 1250 ms before phase 6. Otherwise
            // it goes straight to phase 6.
            if (failTime == -1) {
              messageTextId = 51;
              songEndPhase = 5;
              songEndTimer = 0;
            } else {
              songEndPhase = 6;
            }
          }

          break;
        case 5:
          songEndTimer += (int) GameState.frameDelta;

          if (songEndTimer > 1250 ||
            wasKeyReleased(16416)) {
            songEndPhase = 6;
            messageTextId = -1;
            songEndTimer = 0;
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
      GameState.careerStarted = 1;

      if (!GameState.isTrackReady()) {
		setVolume(savedVolume);

        if (failTime == -1) {
          if (GameState.careerMode) {
            // Column 4 of the level row gives a bit in itemFlags, and -1 means no bit. The bit
            // is set only on the first clear and only if it is not already set.
            if (GameState.levelRecords[selectedLevel] == 0 && GameState.levelTable[selectedLevel * 6 + 4] != -1 &&
              (((GameState.itemFlags) & (1 << GameState.levelTable[selectedLevel * 6 + 4])) != 0) == false) {

              GameState.itemFlags |= (1 << GameState.levelTable[selectedLevel * 6 + 4]);
              GameState.comboShown = true;
            }
            if (GameState.levelRecords[selectedLevel] == 0){
              int count = 0;
              for(int i = 0; i < GameState.levelTable.length / 6; i++){
                if(GameState.levelRecords[i] > 0){
                  count++;
                }
              }
              // This level still reads 0, so a count of N-1 means every other level is already
              // cleared.
              if(count == GameState.levelTable.length / 6 - 1){
                GameState.textReady = true;
              }
            }

            // These checks must run before levelRecords[selectedLevel] is raised below, since they rely
            // on a zero there meaning a first clear. notesJudged must be nonzero here. Example:
            // notesHit 45 and notesJudged 60 store 75.
            if (GameState.levelRecords[selectedLevel] < (GameState.notesHit * 100) / GameState.notesJudged) {
              GameState.levelRecords[selectedLevel] = (GameState.notesHit * 100) / GameState.notesJudged;
            }
            // The levelRecords array holds N best percents, then N best chart scores, where N =
            // levelTable.length / 6. Scores for the other mode follow from 2N, indexed by
            // quickDifficulty*8 + quickSong.
            if (GameState.levelRecords[selectedLevel + GameState.levelTable.length / 6] < this.score) {
              GameState.levelRecords[selectedLevel + GameState.levelTable.length / 6] = this.score;
            }
          } else {
            if (GameState.levelRecords[(GameState.levelTable.length / 6 << 1) + this.quickDifficulty * 8 + this.quickSong] < this.score) {
              GameState.levelRecords[(GameState.levelTable.length / 6 << 1) + this.quickDifficulty * 8 + this.quickSong] = this.score;
            }
          }
        }

        this.pendingScreen = 3;
        changeState(7, -GameState.loadingStep);

      } else {
        // This method runs every frame while gameMode is 5. Results are stored only once the
        // track is no longer ready.
        GameState.stopPlayback();
      }
      dropSparkles();
    }

    private void selectLevel() {

      nextNote = -1;
      tutorialPage = 0x0;
      if (GameState.careerMode) {
        for (int i = 0; i < sectionStarts.length; i++) {
          // In career mode the lane is the position of selectedLevel in sectionStarts. The first
          // selection (careerStarted 0) also resets tutorialPage to -1, sets firstVisible and saves.
          if (sectionStarts[i] == selectedLevel) {

            if (careerStarted == 0) {
              tutorialPage = -1;
              firstVisible = 1;

            }
            nextNote = i;
            careerStarted = 1;

            saveGame();
            return;
          }
        }
      }

      if (careerStarted == 0) {
        firstVisible = 1;
        tutorialPage = -1;
        nextNote = 0;
        careerStarted = 1;
        saveGame();

      }
    }

    private void advanceTutorialPage() {
      introTimer += (int) GameState.frameDelta;

      // Every 3500 ms advances the banner text. Reaching 4 moves the intro to state 2.
      if (introTimer >= 3500) {
        tutorialPage++;
        introTimer = 0;

        if (tutorialPage >= 0x4) {
          introPhase = 2;
        }
      }
    }

    // Draw black banner background
    private void drawBanner() {
      screenGraphics.setColor(0x000000);
      screenGraphics.fillRect(0, 75, 240, 56);

      screenGraphics.setColor(0xffffff);
      screenGraphics.drawRect(0, 75, 239, 56);

      // In gameMode 1 the banner text is dropped once tutorialPage reaches 4.
      if (tutorialPage >= 0x4 && gameMode == 1) {
        return;
      }

      drawCenteredText(0, getText(0x39 + tutorialPage), 120, 103, 236, 52, 0);

      if (gameMode == 1) {
        drawTextLine(0, getText(0x3e), 120,
          131 + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing), 3);
      }
    }

    private void drawTutorialReceptors() {
      for (int i = -2; i <= 2; i++) {

        drawX = (240 / 2) + i * hudSprites[5].getFrameWidth(14);
        // With outerLanesUsed 0 the two outer items use the second-to-last image and get no label.
        if (this.outerLanesUsed == 0 &&
          (i == -2 || i == 2)) {
          hudSprites[5].setPalette(hudSprites[5].paletteCount - 2);
          hudSprites[5].drawFrame(23, drawX, judgeY, 0);

        } else {
          hudSprites[5].setPalette(i + 2);
          hudSprites[5].drawFrame(23, drawX, judgeY, 0);
          if (blinkPhase == 0) {
            // An even controlScheme adds 5 to pick the second set of five labels. Example: scheme 0
            // uses 0x44-0x48 and scheme 1 uses 0x3F-0x43.
            drawText(1, hudSprites[1], getText(0x3F + (i + 2) + 0x5 *
              (((controlScheme + 1) & 1))), drawX, judgeY - 0x5, 0x3);
          }
        }
      }
    }

    private void drawLaneKeyLabel(int item) {
      if (GameState.gameMode == 3) {
        return;
      }

      // Subtraction binds tighter than the shift, so this shifts by 12 - 2*item. noteTable[JUDGE_COL]
      // holds two bits per item: item 0 in bits 12-13, item 4 in bits 4-5. Example: item 2 reads
      // bits 8-9.
      if (this.laneInWindow[item] != 0 || ((this.noteTable[JUDGE_COL] >> 12 - (item << 1)) & 0x3) != 0x0) {
        drawText(1, hudSprites[1], getText(0x3F + item + 0x5 * (((controlScheme + 1) & 1))),
          (240 / 2) + (item - 2) * hudSprites[5].getFrameWidth(14),
          judgeY - 0x5, 0x3);

      }
    }

    private void updateLeadIn() {

      switch (introPhase) {
        case 0x1:
          advanceTutorialPage();
          drawScene();

          drawBanner();

          drawTutorialReceptors();

          if (wasKeyPressed(32768) || wasKeyReleased(16416)) {
            introPhase = 2;
            return;
          }
          break;
        case 0x2:

          revealCount = 0x0;
          revealStep = 0x1;
          introTimer = 0;
          introPhase = 3;
          hudSprites[1].lineSpacing = 0;
          drawScene();
          break;
        case 0x3:
          drawScene();
          break;
        case 0x4:
          introTimer += (int) GameState.frameDelta;

          if (revealCount != -1) {
            // Every 100 ms revealCount steps by revealStep: up from 0 to 5, then down until it
            // reaches -1, where counting stops.
            if (introTimer >= 0x64) {
              revealCount += revealStep;
              if (revealCount == 0x5) {

                revealStep = -1;
              }

              introTimer = 0x0;
            }
          }

          updateGame();
          handleLaneInput();
          drawScene();
          drawCountdown();

          break;
      }

    }

    private void drawRevealedReceptors() {
      if (introPhase == 0x4) {

        for (int i = -2; i <= 2; i++) {

          // Items up to revealCount show frame 14. While counting down, the rest show the menu
          // frame 23.
          if (revealCount >= i + 2) {
            drawX = (240 / 2) + i * hudSprites[5].getFrameWidth(14);

            hudSprites[5].setPalette(i + 2);
            hudSprites[5].drawFrame(14, (240 / 2) + i * hudSprites[5].getFrameWidth(14),
              judgeY, 0);

          } else if (revealStep == -1) {

            drawX = (240 / 2) + i * hudSprites[5].getFrameWidth(14);

            if (this.outerLanesUsed == 0 &&
              (i == -2 || i == 2)) {
              hudSprites[5].setPalette(hudSprites[5].paletteCount - 2);

            } else {
              hudSprites[5].setPalette(i + 2);
            }

            hudSprites[5].drawFrame(23, drawX, judgeY, 0);
          }
        }
      }
    }

    // Switches to the state held in modeBeforePause
    private void resumeFromPause() {
      clearHitFlags();
      for (int i = 0; i < GRID_LANES; i++) {
        this.laneHoldState[i] = 0;
      }
      // State 1 only sets songStart to -1500. Other states queue the track only in musicOn
      // and only below state 4.
      if (this.modeBeforePause != 1) {
        if (GameState.musicOn) {
          if (savedVolume > 0) {
            setVolume(savedVolume);
          }
          if (modeBeforePause < 4) {
            if (GameState.careerMode) {
              queueTrack(0, GameState.levelTable[selectedLevel * 6 + 0]);
            } else {
              queueTrack(0, this.quickSong);
            }
            Thread.yield();
          }
        }
      } else {
        songStart = -1500L;
      }

      setSoftKeys(4);
      // gameMode changes only after setSoftKeys(4) and the lane reset.
      gameMode = modeBeforePause;
    }

   private void updateSongScreen() {
      if (appState != 8) {
         return;
      }
      if (softKeyMode == -1) {
         setSoftKeys(4);
      }
      // When wasHidden or resumedFromHide is set, the track is reloaded and the game enters state 3,
      // unless it is already there.
      if (wasHidden || resumedFromHide) {
         System.gc();
         this.drawScene();
         if (careerMode) {
            loadTrack(levelTable[selectedLevel * 6 + 0]);
            switchTrack(levelTable[selectedLevel * 6 + 0]);
         } else {
            loadTrack(this.quickSong);
            switchTrack(this.quickSong);
         }
         if (gameMode != 3) {
            this.enterPause();
         }
      }
      blinkTimer += (int) frameDelta;
      if (blinkTimer >= 500) {
         // Toggles blinkPhase between 0 and 1 every 500 ms of frame time. Resetting to 0 drops any
         // overshoot.
         blinkPhase = blinkPhase + 1 & 1;
         blinkTimer = 0;
      }
      // Nothing in this switch updates while bonusType is non-zero, but the pause key below is still
      // checked.
      if (bonusType == 0) {
         switch (gameMode) {
            case 1:
               this.updateLeadIn();
               break;
            case 2:
               this.updateGame();
               this.handleLaneInput();
               this.advanceLaneAnims();
               this.updateEnergyDrain();
               this.updateShake();
               this.drawScene();
               this.fadeSparkles();
               break;
            case 3:
               // pauseScreen selects the sub-screen of state 3. In cases 2 to 4, dialogMode 2 keeps
               // drawing, 3 confirms and 4 returns to case 0.
               switch (pauseScreen) {
                  case 1:
                     this.drawMenuPanel();
                     this.drawHowToPlayPage();
                     turnHowToPlayPage();
                     if (wasKeyPressed(32768)) {
                        System.gc();
                        setSoftKeys(2);
                        this.drawScene();
                        this.drawMenuPanel();
                        pauseScreen = 0;
                     }
                     break;
                  case 2:
                     this.updateDialog();
                     this.drawPauseMenu();
                     if (dialogMode == 2) {
                        this.drawDialog(75);
                        break;
                     }
                     if (dialogMode == 3) {
                        this.saveGame();
                        this.changeState(7, -loadingStep);
                        if (careerMode) {
                           this.pendingScreen = 2;
                           careerMenuState = 1;
                           return;
                        }
                        this.pendingScreen = 7;
                        return;
                     }
                     if (dialogMode == 4) {
                        pauseScreen = 0;
                        this.drawScene();
                        this.drawPauseMenu();
                     }
                     break;
                  case 3:
                     this.updateDialog();
                     this.drawPauseMenu();
                     if (dialogMode == 2) {
                        this.drawDialog(73);
                        break;
                     }
                     if (dialogMode == 3) {
                        this.quitGame();
                        return;
                     }
                     if (dialogMode == 4) {
                        pauseScreen = 0;
                        this.drawScene();
                        this.drawPauseMenu();
                     }
                     break;
                  case 4:
                     this.updateDialog();
                     this.drawPauseMenu();
                     if (dialogMode == 2) {
                        this.drawDialog(74);
                        break;
                     }
                     // Restart: the track is reloaded and rewound to 0, and the game is reset
                     // before going back to screen state 4.
                     if (dialogMode == 3) {
                        if (careerMode) {
                           loadTrack(levelTable[selectedLevel * 6 + 0]);
                           switchTrack(levelTable[selectedLevel * 6 + 0]);
                        } else {
                           loadTrack(this.quickSong);
                           switchTrack(this.quickSong);
                        }
                        resetKeys();
                        this.resetGame();
                        stopAndRewind();
                        this.seekTrack(0L);
                        holdSoundState = 1;
                        volumeDelay = 0;
                        setVolume(126);
                        setSoftKeys(4);
                        return;
                     }
                     if (dialogMode == 4) {
                        pauseScreen = 0;
                        this.drawScene();
                        this.drawPauseMenu();
                     }
                     break;
                  case 5:
                     this.handleOptionsInput();
                     this.drawOptions();
                     break;
                  default:
                     this.handlePauseMenuInput();
                     this.drawPauseMenu();
                     break;
               }
               break;
            case 4:
            case 5:
               this.updateState();
               this.handleLaneInput();
               this.updateShake();
               this.drawScene();
               this.drawMessage();
               this.fadeSparkles();
               if (this.firstVisible == 1 && songEndPhase > 1 && songEndPhase < 6) {
                  this.startShake();
               }
               break;
            default:
               break;
         }
      }
      if (wasKeyPressed(65536) && gameMode != 3) {
         this.enterPause();
      }
   }

   private void enterPause() {
      this.pauseMenuRow = 0;
      infoSpriteX = 0;
      // The state being left is kept in modeBeforePause, so it has to be stored before gameMode becomes
      // 3.
      this.modeBeforePause = gameMode;
      gameMode = 3;
      setSoftKeys(2);
      resetKeys();
      pauseScreen = 0;
      this.savedVolume = currentVolume;
      stopPlayback();
   }

   private void drawStageBackground() {
      if (renderedSceneLayer != sceneLayer) {
         renderedSceneLayer = sceneLayer;
         // A level change marks both buffers for redraw. A buffer is rendered only while its
         // bufferDirty flag is set, so each is drawn once and then reused.
         for (int index = 0; index < 2; index++) {
            bufferDirty[index] = true;
         }
         bufferIndex = 0;
         // Starting at -1 makes the first switch after a level change take three frames instead of
         // the steady two.
         bufferSwapCounter = -1;
      }
      // the two background buffers alternate every second frame
      if (beatChanged && gameMode != 3 && ++bufferSwapCounter == 2) {
         bufferSwapCounter = 0;
         bufferIndex = (bufferIndex + 1) % 2;
      }
      if (bufferDirty[bufferIndex]) {
         bufferDirty[bufferIndex] = false;
         this.renderBackgroundBuffer(bufferIndex);
      }
      screenGraphics.drawImage(images[bufferIndex], 0, 0, 0);
   }

   private void renderBackgroundBuffer(int frame) {
      Graphics previous = screenGraphics;
      Graphics buffer;
      // Helpers that draw through the static screenGraphics now land in the offscreen buffer. It
      // must be restored at the end, or later frames draw into the buffer.
      screenGraphics = buffer = graphicsBuffers[frame];
      drawingToBuffer = true;
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 300);
      for (int index = 0; index < frameSetCounts[sceneLayer]; index++) {
         frameSets[sceneLayer][index].setFrame(frame);
         frameSets[sceneLayer][index].drawInto(buffer, previous, 0);
      }
      // Each helper runs with the buffer bound, and the previous target is rebound right after it.
      // Keep these pairs together when adding drawing.
      SpriteSheet.setTarget(buffer);
      this.gameMenu.drawFrame(0, 120, 300, 0);
      SpriteSheet.setTarget(previous);
      SpriteSheet.setTarget(buffer);
      drawUnlitComboLights();
      SpriteSheet.setTarget(previous);
      SpriteSheet.setTarget(buffer);
      this.paintScoreBar();
      hudSprites[8].drawFrame(2, hudSprites[8].getFrameWidth(3), 100, 0);
      SpriteSheet.setTarget(previous);
      screenGraphics = previous;
      drawingToBuffer = false;
   }

   private void computePerspective() {
      this.perspective = toFixed(153) / 155;
   }

   private void computeRowWidth() {
      // For example, drawY 153 gives 85 + 135 = 220.
      this.rowWidth = 85 + this.drawY * 135 / 153;
   }

   private void projectGridCell(int lane, int gridCol) {
      this.drawY = fromFixed(gridCol * (this.perspective - (142 - gridCol + 1)));
      this.computeRowWidth();
      lane -= 2;
      this.drawX = lane * (this.rowWidth / 5) + 120;
      // Only the upper bound of 13 is enforced. A rowWidth of 85 gives about 0, and lower
      // values go negative.
      this.noteFrame = 13 - fromFixed(toFixed((218 - this.rowWidth) * 13) / 133);
      this.noteFrame = this.noteFrame > 13 ? 13 : this.noteFrame;
      this.drawY += 147;
   }

   private void loadResources() {
      // 160 grid rows and five lanes. laneAnims holds five (animation, frame) pairs.
      this.noteTable = new short[GRID_COLS];
      this.holdSpan = new int[GRID_LANES * 2];
      this.laneHoldState = new byte[GRID_LANES];
      this.laneJudgeState = new byte[GRID_LANES];
      this.laneTiming = new byte[GRID_LANES];
      this.laneInWindow = new byte[GRID_LANES];
      this.tailInWindow = new byte[GRID_LANES];
      this.laneAnims = new int[GRID_LANES * 2];
      loadPack("/d2");
      hudTimer = 0;
      byte[] data;
      // Reads little-endian signed 16-bit values, two bytes each, and ignores a trailing odd byte.
      // Later code reads indices 0..7, so the resource needs at least 16 bytes.
      tuning = new int[(data = takeChunk(3 + hudTimer)).length / 2];
      for (int index = 0; index < data.length / 2; index++) {
         tuning[index] = (short) (data[2 * index] & 0xff | (data[2 * index + 1] & 0xff) << 8);
      }
      unloadPack();
      // Divides 60000 by field 5 of the stage entry, so 120 gives 500. The field must be non-zero.
      this.beatLength = 60000 / levelTable[selectedLevel * 6 + 5];
      this.computePerspective();
      this.firstVisible = 0;
      // resetGame reads tuning and hudSprites, so it has to run after the load above.
      this.resetGame();
      // judgeY is computed only on the first load and is kept once it differs from -1.
      if (judgeY == -1) {
         this.drawY = fromFixed(141 * (this.perspective - 2));
         this.drawY += 147;
         judgeY = this.drawY;
      }
      this.applyTempo();
   }

   private void resetGame() {
      infoSpriteX = 0;
      comboShown = false;
      this.songPlaying = false;
      starPowerActive = false;
      trackStarted = false;
      trackAudible = true;
      this.currentBeatStart = 0;
      this.vibrateBlockedUntil = 0L;
      this.effectStart = 0L;
      this.shakeOffset = -20;
      this.receptorShake = -10;
      this.framePhase = 0;
      notesHit = 0;
      this.perfectHits = 0;
      this.lateHits = 0;
      this.earlyHits = 0;
      this.missedNotes = 0;
      this.outerLaneHits = 0;
      this.bestCombo = 0;
      this.combo = 0;
      this.lifeMultiplier = 1;
      this.starPowerMultiplier = 1;
      this.score = 0;
      this.energy = 0;
      flashCountdown = 0;
      flashLane = -1;
      this.resultTimer = 0;
      this.floatingTextTimer = 0;
      this.messageTimer = 0;
      this.floatingTextId = 0;
      gameMode = 1;
      this.selectLevel();
      if (this.nextNote != -1 && this.tutorialPage == -1) {
         this.tutorialPage = 0;
         introPhase = 1;
      } else {
         introPhase = 2;
      }
      // Starting at -1500 gives the song timer a 1.5 s lead-in before it reaches 0.
      songStart = -1500L;
      this.barIndex = 0;
      this.beatIndex = 0;
      this.nextEventTime = 0L;
      // Field 5 of the stage picks eventTimeScale. A value of 100 or less gives 125, 101..129 and above
      // 300 give 100, and 130..300 give 75.
      if (levelTable[selectedLevel * 6 + 5] <= 100) {
         this.eventTimeScale = 125;
      } else if (levelTable[selectedLevel * 6 + 5] <= 129 || levelTable[selectedLevel * 6 + 5] > 300) {
         this.eventTimeScale = 100;
      } else {
         this.eventTimeScale = 75;
      }
      this.messageTextId = -1;
      this.outerLanesUsed = 0;
      notesJudged = 0;
      for (int index = 0; index < this.noteCount; index++) {
         // notesJudged counts every lane kind except 5 and 6, which are the kinds that write no
         // judged lane cell.
         if (this.noteLanes[index] == 3 || this.noteLanes[index] == 4) {
            this.outerLanesUsed = 1;
         }
         if (this.noteLanes[index] != 5 && this.noteLanes[index] != 6) {
            notesJudged++;
         }
      }
      this.resetLife();
      modeIndex = -1;
      this.chooseMode();
      this.seekTrack(0L);
      // tuning[5] must differ from 4, or the division fails.
      this.lifeBarStep = fromFixed(toFixed(1) / (tuning[5] - 4) * (hudSprites[8].getFrameWidth(0) - 8));
      this.clearGrid();
      this.resetLaneAnims();
      missStreak = 0;
      this.scoreMultiplier = 1;
      beatChanged = false;
      stageType = 6;
      this.clearHitFlags();
   }

   private void clearGrid() {
      for (int index = GRID_COLS - 1; index >= 0; index--) {
         this.noteTable[index] = 0;
      }
   }

   private void resetLife() {
      lifeLevel = tuning[1];
      this.lifeProgress = 0;
      this.lowLifeBlink = 0;
      this.failTime = -1L;
   }

   private void updateLife(boolean hit) {
      this.lifeProgress += tuning[3];
      if (!hit) {
         missStreak++;
         lifeLevel -= (missStreak >> 1) - 1;
      } else {
         missStreak = 0;
         if (!starPowerActive) {
            this.lifeProgress += tuning[2];
         } else {
            this.lifeProgress = tuning[4];
            lifeLevel++;
         }
      }
      // lifeProgress moves toward +tuning[4] to raise lifeLevel, capped at tuning[5], or
      // toward -tuning[4] to lower it. Each crossing resets the counter. In star power a hit
      // raises lifeLevel once directly and once more here, because the counter is set straight to
      // the threshold.
      if (this.lifeProgress >= tuning[4]) {
         this.lifeProgress = 0;
         this.lowLifeBlink = 0;
         lifeLevel++;
         if (lifeLevel >= tuning[5]) {
            lifeLevel = tuning[5];
         }
         this.updateLifeMultiplier();
         return;
      }
      if (-this.lifeProgress >= tuning[4]) {
         this.lifeProgress = 0;
         this.lowLifeBlink = 0;
         lifeLevel--;
         this.updateLifeMultiplier();
         // Dropping below 0 clamps lifeLevel to 0 and calls startGame only once. failTime -1
         // is the not-yet-fired marker set in resetLife, and then holds songStart as the
         // moment it fired. Exceptions from startGame are swallowed, so messageTextId 50 is still set.
         if (lifeLevel < 0) {
            lifeLevel = 0;
            if (this.failTime == -1L) {
               this.failTime = songStart;
               try {
                  this.startGame();
               } catch (Exception e) {}
               this.messageTextId = 50;
            }
         }
      }
   }

   public static int getTripleMultiplierLife() {
      return tuning[7];
   }

   public static int getDoubleMultiplierLife() {
      return tuning[6];
   }

   private void updateLifeMultiplier() {
      // tuning[7] is tested first, so it gives multiplier 3 only if it is not below
      // tuning[6].
      if (lifeLevel >= tuning[7]) {
         this.lifeMultiplier = 3;
         return;
      }
      if (lifeLevel >= tuning[6]) {
         this.lifeMultiplier = 2;
         return;
      }
      this.lifeMultiplier = 1;
   }

   private void addEnergy(int amount) {
      if (starPowerActive) {
         return;
      }
      if (this.noFailCheat && amount < 0) {
         return;
      }
      // A bar at exactly 6000 is frozen, so no gain or loss applies until star power drains it.
      // Otherwise energy stays within 0..6000, and losses are ignored while noFailCheat is set.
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
      if (starPowerActive) {
         this.starPowerTimer -= (int) frameDelta;
         // The bar follows the remaining drain in proportion. With 5000 of 10000 left it shows
         // about 3000 of 6000.
         this.energy = fromFixed(toFixed(6000) / 10000 * this.starPowerTimer);
         if (this.starPowerTimer <= 0) {
            this.starPowerMultiplier = 1;
            starPowerActive = false;
            this.energy = 0;
         }
      }
   }

   private void releaseResources() {
      this.releaseBoard();
      this.laneAnims = null;
      this.noteTable = null;
      this.tailInWindow = null;
      this.laneTiming = null;
      this.laneInWindow = null;
      this.holdSpan = null;
      this.laneHoldState = null;
      this.laneJudgeState = null;
      // After this, resetGame, updateLife and the hit handlers dereference null arrays until
      // loadResources runs again.
      tuning = null;
   }

   private static void setTrackAudible(boolean audible) {
      // Acts only while trackStarted is true, audio is ready and the state actually changes. trackAudible
      // is updated only after all three channels succeed, so a failed call is tried again next
      // time.
      if (isTrackReady() && trackAudible != audible && trackStarted) {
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
            trackAudible = audible;
            return;
         } catch (Exception e) {
            return;
         }
      }
   }

   private void registerMiss(int lane) {
      this.laneHoldState[lane] = 0;
      setTrackAudible(false);
      // The 500 ms window restarts only after the previous one has run out, so misses in quick
      // succession don't extend it.
      if (this.effectStart < System.currentTimeMillis()) {
         this.effectStart = System.currentTimeMillis() + 500L;
      }
      this.vibrate(500);
      this.playMissEffect();
      this.receptorShake = lane + 1;
   }

   // A short low tone on each miss, only while sound is on.
   private void playMissEffect() {
      if (musicOn) {
         try {
            Manager.playTone(40, 100, 60);
         } catch (Exception e) {
         }
      }
   }

   private void resetLaneAnims() {
      for (int index = 0; index < GRID_LANES * 2; index += 2) {
         // -1 marks an idle slot, and advanceLaneAnims keeps the frame counter of idle slots at 0.
         this.laneAnims[index] = -1;
         this.laneAnims[index + 1] = 0;
      }
   }

   // each grid row keeps two bits per lane
   private int countHoldLength(int lane) {
      int length = 0;
      // Scans a window around judge row 142, from above to below, sized by tuning[0]. With
      // tuning[0] = 10 the sum is 60, so rows 144 down to 138 are checked. The upper bound
      // must stay at most 159.
      for (int row = JUDGE_COL + ((tuning[0] + 50 >> 1) + (tuning[0] + 50) / 3) / 20; row
            >= JUDGE_COL - (tuning[0] + 50 + (tuning[0] + 50) / 3) / 20; row--) {
         // Lane n sits in bits 12-2n and 13-2n, so lane 0 is the top pair and lane 4 is bits 4-5.
         this.cellValue = this.noteTable[row] >> 12 - (lane << 1) & 3;
         if (this.cellValue == 1) {
            length++;
         } else if (length > 0) {
            if (this.cellValue != 2 && this.cellValue != 3) {
               return 0;
            }
            return length;
         }
      }
      return 0;
   }

   private void advanceLaneAnims() {
      for (int index = 0; index < GRID_LANES * 2; index += 2) {
         if (this.laneAnims[index] != -1) {
            this.laneAnims[index + 1]++;
            if (this.laneAnims[index + 1] >= hudSprites[5].getFrameCount(this.laneAnims[index])) {
               // Animation 0 plays once and then frees the slot (-1). Any other animation loops
               // from frame 0 until it is replaced.
               if (this.laneAnims[index] == 0) {
                  this.laneAnims[index] = -1;
               }
               this.laneAnims[index + 1] = 0;
            }
         } else {
            this.laneAnims[index + 1] = 0;
         }
      }
   }

   private void startHitAnimation(int lane) {
      // Picks animation 1 when a run of hold cells lies ahead or the judge-row cell is 2, and
      // animation 0 otherwise. laneAnims keeps one (animation, frame) pair per lane at index lane
      // * 2.
      if (this.countHoldLength(lane) <= 0 && (this.noteTable[JUDGE_COL] >> 12 - (lane << 1) & 3) != 2) {
         this.laneAnims[lane << 1] = 0;
      } else {
         this.laneAnims[lane << 1] = 1;
      }
      this.laneAnims[(lane << 1) + 1] = 0;
   }

   private void hitLateNote(int lane) {
      if (gameMode == 2) {
         this.messageTextId = 52;
         this.messageTimer = 15;
      }
      setTrackAudible(true);
      this.laneHoldState[lane] = 3;
      this.startHitAnimation(lane);
            int points;
      int divisor;
      if (careerMode) {
         points = 18 * this.scoreMultiplier * this.starPowerMultiplier;
         divisor = levelTable[selectedLevel * 6 + 1];
      } else {
         points = 18 * this.scoreMultiplier * this.starPowerMultiplier;
         divisor = this.quickDifficulty == 0 ? 10 : this.quickDifficulty == 1 ? 5 : 1;
      }
      score += points / divisor;
      this.addEnergy(18);
      this.lateHits++;
      this.recordHit(lane);
      // laneJudgeState 5 keeps handleLanePress from judging this lane again until laneJudgeState is given
      // another value.
      this.laneJudgeState[lane] = 5;
   }

   private void hitEarlyNote(int lane) {
      if (gameMode == 2) {
         this.messageTextId = 52;
         this.messageTimer = 15;
      }
      setTrackAudible(true);
      this.laneHoldState[lane] = 2;
      this.startHitAnimation(lane);
            int points;
      int divisor;
      if (careerMode) {
         points = 15 * this.scoreMultiplier * this.starPowerMultiplier;
         divisor = levelTable[selectedLevel * 6 + 1];
      } else {
         points = 15 * this.scoreMultiplier * this.starPowerMultiplier;
         divisor = this.quickDifficulty == 0 ? 10 : this.quickDifficulty == 1 ? 5 : 1;
      }
      score += points / divisor;
      this.addEnergy(15);
      this.earlyHits++;
      this.recordHit(lane);
      this.laneJudgeState[lane] = 5;
   }

   private void hitPerfectNote(int lane) {
      if (gameMode == 2) {
         this.messageTextId = 51;
         this.messageTimer = 15;
      }
      setTrackAudible(true);
      this.laneHoldState[lane] = 1;
      this.startHitAnimation(lane);
            int points;
      int divisor;
      if (careerMode) {
         points = 20 * this.scoreMultiplier * this.starPowerMultiplier;
         divisor = levelTable[selectedLevel * 6 + 1];
      } else {
         points = 20 * this.scoreMultiplier * this.starPowerMultiplier;
         divisor = this.quickDifficulty == 0 ? 10 : this.quickDifficulty == 1 ? 5 : 1;
      }
      // Integer division: a primary hit at quickDifficulty 0 gives 20 * 1 * 1 / 10 = 2 points, and
      // 8 with starPowerMultiplier 4. In career mode the divisor is field 1 of the stage entry and must not be
      // zero.
      score += points / divisor;
      this.addEnergy(20);
      this.perfectHits++;
      this.recordHit(lane);
      this.laneJudgeState[lane] = 5;
   }

   private void recordHit(int lane) {
      notesHit++;
      if (lane == 0 || lane == 4) {
         this.outerLaneHits++;
      }
      this.registerHit(true, lane);
      if (this.bestCombo < this.combo) {
         this.bestCombo = this.combo;
      }
   }

   private void handleLanePress(int lane) {
      if (wasKeyPressed(buttonMasks[controlScheme][lane]) && this.laneJudgeState[lane] != 5) {
         if (this.laneTiming[lane] == 1) {
            this.hitPerfectNote(lane);
         } else if (this.laneTiming[lane] == 3) {
            this.hitLateNote(lane);
         } else if (this.laneTiming[lane] == 2) {
            this.hitEarlyNote(lane);
         } else if (gameMode == 2) {
            this.registerMiss(lane);
            this.combo = 0;
            this.updateLife(false);
            this.songLocked = false;
         }
      }
      // Key mask 257 starts star power only with a full bar. starPowerMultiplier 4 quadruples every score award,
      // and starPowerTimer counts 10000 ms down in updateEnergyDrain.
      if (wasKeyPressed(257) && this.energy == 6000 && gameMode == 2) {
         starPowerActive = true;
         this.starPowerMultiplier = 4;
         this.starPowerTimer = 10000;
         this.showFloatingText(45);
         flashCountdown = 10;
         this.setSparkleLife();
         this.initSparkles();
      }
   }

   private void advanceEventTimer() {
      long currentTimeMillis = System.currentTimeMillis();
      if (this.nextEventTime <= currentTimeMillis) {
         modeIndex += 2;
         if (modeIndex >= eventTimes.length) {
            modeIndex = 0;
         }
         // eventTimeScale scales the event duration as a percentage: 5000 ms becomes 3750 ms at 75 and
         // 6250 ms at 125.
         this.nextEventTime = currentTimeMillis + eventTimes[modeIndex + 1] * this.eventTimeScale / 100;
         this.chooseMode();
      }
   }

   private void handleLaneHeld(int lane) {
      if (isKeyDown(buttonMasks[controlScheme][lane])) {
         if (this.laneHoldState[lane] > 0) {
            // The hold ends when this lane's judge-row cell is empty and laneTiming is 0. Otherwise
            // it awards a 10-point tick on every frame the key stays down.
            if ((this.noteTable[JUDGE_COL] >> 12 - (lane << 1) & 3) == 0 && this.laneTiming[lane] == 0) {
               this.laneHoldState[lane] = 0;
               return;
            }
                        int points;
            int divisor;
            if (careerMode) {
               points = 10 * this.scoreMultiplier * this.starPowerMultiplier;
               divisor = levelTable[selectedLevel * 6 + 1];
            } else {
               points = 10 * this.scoreMultiplier * this.starPowerMultiplier;
               divisor = this.quickDifficulty == 0 ? 10 : this.quickDifficulty == 1 ? 5 : 1;
            }
            score += points / divisor;
            this.addEnergy(10);
            return;
         }
         this.laneHoldState[lane] = 0;
      }
   }

   private void handleLaneRelease(int lane) {
      if (wasKeyReleased(buttonMasks[controlScheme][lane])) {
         // Releasing while the judge-row cell is 3 earns one more 10-point award. The lane's hold
         // state is cleared either way.
         if ((this.noteTable[JUDGE_COL] >> 12 - (lane << 1) & 3) == 3) {
                        int points;
            int divisor;
            if (careerMode) {
               points = 10 * this.scoreMultiplier * this.starPowerMultiplier;
               divisor = levelTable[selectedLevel * 6 + 1];
            } else {
               points = 10 * this.scoreMultiplier * this.starPowerMultiplier;
               divisor = this.quickDifficulty == 0 ? 10 : this.quickDifficulty == 1 ? 5 : 1;
            }
            score += points / divisor;
         }
         this.laneHoldState[lane] = 0;
      }
   }

   private void handleLaneInput() {
      for (int lane = 0; lane < GRID_LANES; lane++) {
         // Lanes 0 and 4 are served only when resetGame found a lane kind 3 or 4, and those are
         // the kinds that setLaneCell writes to these two lanes.
         if (lane != 0 && lane != 4 || this.outerLanesUsed != 0) {
            this.handleLaneHeld(lane);
            this.handleLanePress(lane);
            this.handleLaneRelease(lane);
         }
      }
   }

   /**
    * Writes a two-bit cell into the lane that noteLanes maps to. Kind 3 goes to bits 12-13 (lane
    * 0), kind 0 to bits 10-11 (lane 1), kind 1 to bits 8-9 (lane 2), kind 2 to bits 6-7 (lane 3)
    * and kind 4 to bits 4-5 (lane 4). Kind 6 uses bits 0-1, which no lane reads, and kind 5 writes
    * nothing. Only the low two bits of value are kept.
    */
   private void setLaneCell(int noteIdx, int gridCol, int value) {
      if (this.noteLanes[noteIdx] == 0) {
         this.noteTable[gridCol] = (short) (this.noteTable[gridCol] & 0xf3ff | (value & 3) << 10);
         return;
      }
      if (this.noteLanes[noteIdx] == 1) {
         this.noteTable[gridCol] = (short) (this.noteTable[gridCol] & 0xfcff | (value & 3) << 8);
         return;
      }
      if (this.noteLanes[noteIdx] == 2) {
         this.noteTable[gridCol] = (short) (this.noteTable[gridCol] & 0xff3f | (value & 3) << 6);
         return;
      }
      if (this.noteLanes[noteIdx] == 3) {
         this.noteTable[gridCol] = (short) (this.noteTable[gridCol] & 0xcfff | (value & 3) << 12);
         return;
      }
      if (this.noteLanes[noteIdx] == 4) {
         this.noteTable[gridCol] = (short) (this.noteTable[gridCol] & 0xffcf | (value & 3) << 4);
         return;
      }
      if (this.noteLanes[noteIdx] == 6) {
         this.noteTable[gridCol] = (short) (this.noteTable[gridCol] & 0xfffc | value & 3);
      }
   }

   private void updateSongTimer() {
      songStart += frameDelta;
      int songLength;
      if (careerMode) {
         songLength = levelTable[selectedLevel * 6 + 2];
      } else {
         songLength = trackDurations[this.quickSong];
      }
      // Song length is in ms, so trackDurations[0] = 195000 is 195 s. Once it is passed, startGame
      // runs with hint 54, except while gameMode is 4.
      if (songStart > songLength && gameMode != 4) {
         this.messageTextId = 54;
         this.startGame();
         return;
      }
   }
  private static final int STR_STAR_POWER_READY = 55;
  private static final int STR_PRESS_0 = 56;
  private static final int GFX_ICONS = 3;
  private static final int STATE_MENU_LOADING = 5;
  private static final int GRID_COLS = 160;
  private static final int GRID_LANES = 5;
  private static final int JUDGE_COL = GRID_COLS - 18;
  private static final int ITEM_STRIDE = 3;

  // Snaps the scroll position down to the last multiple of beatLength and flags a change.
  private void updateBeat() {
    // Leaves beatTime at the largest multiple of beatLength not above songStart. For example,
    // step 500 and time 1234 give 1000, and a negative time gives -beatLength. beatLength must be
    // positive or the loop never ends.
    beatTime = 0;
    for (beatChanged = false; beatTime <= songStart; beatTime += beatLength) {
    }
    beatTime -= beatLength;
    if (currentBeatStart != beatTime) {
      currentBeatStart = beatTime;
      beatChanged = true;
    }
  }

  private void updateGame() {
    advanceEventTimer();
    updateRemaining();
    updateSongTimer();

    // While songStart is negative the clock counts a lead-in. The first non-negative tick
    // starts the track, switches to state 2 and restarts the clock at zero.
    if (!trackStarted && songStart >= 0L) {
      gameMode = 2;
      if (careerMode) {
        queueTrack(0, levelTable[selectedLevel * 6 + 0]);
      } else {
        queueTrack(0, quickSong);
      }
      trackStarted = true;
      songStart = 0L;
    }

    // Column 159 gets the time 360 ms before the clock and each lower column is 20 ms later, so
    // column 0 sits at clock + 2820 and the horizon of clock + 2840 lies just past it. Each column
    // matches events within (time - 10, time + 10].
    long now = songStart - 360L;
    // Skips notes that ended before the oldest column. The skip stops at the first unfinished
    // note, so notes must be ordered by start time and barIndex never moves back.
    for (int noteIdx = barIndex; noteIdx < noteCount && now > noteStarts[noteIdx] + noteLengths[noteIdx]; noteIdx++) {
      barIndex++;
    }

    // Items are triples of (time, kind, duration). The loop breaks at the first item later than
    // now, so items must be ordered by time. An item fires only when its time falls in the last
    // frameDelta ms, so it triggers once.
    for (int cell = beatIndex; cell < chartEvents.length / ITEM_STRIDE; cell++) {
      if (now > chartEvents[cell * ITEM_STRIDE] + chartEvents[cell * ITEM_STRIDE + 2]) {
        beatIndex++;
      }
      if (chartEvents[cell * ITEM_STRIDE + 1] != 5 && chartEvents[cell * ITEM_STRIDE] > now - frameDelta
          && chartEvents[cell * ITEM_STRIDE] <= now) {
        if (chartEvents[cell * ITEM_STRIDE + 1] == 6 || chartEvents[cell * ITEM_STRIDE + 1] == 3) {
          if (chartEvents[cell * ITEM_STRIDE + 1] == 6) {
            stageType = 6;
            modeIndex = -1;
            chooseMode();
          } else if (gameMode != 4) {
          }
        } else if (gameMode != 4) {
          stageType = chartEvents[cell * ITEM_STRIDE + 1];
        }
      }
      if (now < chartEvents[cell * ITEM_STRIDE]) {
        break;
      }
    }

    long horizon = songStart + 2840L;
    clearHitFlags();

    for (int col = GRID_COLS - 1; col >= 0; col--) {
      noteTable[col] = 0;

      for (int cell = beatIndex;
        cell < chartEvents.length / ITEM_STRIDE && horizon > chartEvents[cell * ITEM_STRIDE];
        cell++) {
        if (chartEvents[cell * ITEM_STRIDE] > now - 10L && chartEvents[cell * ITEM_STRIDE] <= now + 10L
            && chartEvents[cell * ITEM_STRIDE + 1] == 5) {
          if (cell != 0) {
            // Bits 2-3 hold the beat line mark. The very first item is marked 3 and every later
            // one 1, and paintNotes draws both.
            noteTable[col] = (short) (noteTable[col] & 0xfff3 | 0x0004);
          } else {
            noteTable[col] = (short) (noteTable[col] & 0xfff3 | 0x000c);
          }
        }
      }

      for (int noteIdx = barIndex; noteIdx < noteCount && horizon > noteStarts[noteIdx]; noteIdx++) {
        if (noteLengths[noteIdx] > 75) {
          if (noteStarts[noteIdx] < now && noteStarts[noteIdx] + noteLengths[noteIdx] > now) {
            setLaneCell(noteIdx, col, 2);
          }
          if (noteStarts[noteIdx] + noteLengths[noteIdx] > now - 10L && noteStarts[noteIdx] + noteLengths[noteIdx] <= now + 10L) {
            setLaneCell(noteIdx, col, 3);
          }
        }

        if (noteStarts[noteIdx] > now - 10L && noteStarts[noteIdx] <= now + 10L) {
          setLaneCell(noteIdx, col, 1);
        }

        if (col == JUDGE_COL) {
          // tuning[0] + 50 is the judging window width in ms. For example, tuning[0] = 100
          // gives a width of 150. That makes on time ±75, late from 75 to 200 ms past the note,
          // and early up to 100 ms before it.
          int hitWindow = tuning[0] + 50;
          // If the next note is in the same lane, starts under 500 ms after this one and is due
          // within 900 ms, the width is fixed at 100 (on time ±50). The length check keeps noteIdx
          // + 1 in range.
          if (noteIdx < noteStarts.length - 1 && noteLanes[noteIdx + 1] == noteLanes[noteIdx]
              && noteStarts[noteIdx + 1] - songStart < 900L && noteStarts[noteIdx + 1] - noteStarts[noteIdx] < 500) {
            hitWindow = 100;
          }

          if (noteStarts[noteIdx] > songStart - (hitWindow >> 1)
              && noteStarts[noteIdx] < songStart + (hitWindow >> 1)) {
            setHitFlagAndMark(noteIdx, 1, laneTiming, true);
            setHitFlag(noteIdx, 1, laneInWindow);
          } else if (noteStarts[noteIdx] <= songStart - (hitWindow >> 1)
              && noteStarts[noteIdx] >= songStart - hitWindow - hitWindow / 3) {
            setHitFlagAndMark(noteIdx, 3, laneTiming, true);
            setHitFlag(noteIdx, 1, laneInWindow);
          } else if (noteStarts[noteIdx] > songStart + (hitWindow >> 1)
              && noteStarts[noteIdx] <= songStart + (hitWindow << 1) / 3) {
            setHitFlagAndMark(noteIdx, 2, laneTiming, true);
          }

          // The good flag is also set over the full untightened window, so a shortened window does
          // not drop it.
          if (noteStarts[noteIdx] > songStart - (tuning[0] + 50)
              && noteStarts[noteIdx] <= songStart + (tuning[0] + 50)) {
            setHitFlag(noteIdx, 1, laneInWindow);
          }

          // Hold notes (longer than 75 ms) accept a tail exactly on the lower bound, and tap notes
          // do not. Both go into tailInWindow without marking laneJudgeState.
          if (noteLengths[noteIdx] > 75) {
            if (noteStarts[noteIdx] + noteLengths[noteIdx] >= songStart - ((tuning[0] + 50) >> 1)
                && noteStarts[noteIdx] + noteLengths[noteIdx] <= songStart + ((tuning[0] + 50) >> 1)) {
              setHitFlagAndMark(noteIdx, 1, tailInWindow, false);
            }
          } else if (noteStarts[noteIdx] + noteLengths[noteIdx] > songStart - ((tuning[0] + 50) >> 1)
              && noteStarts[noteIdx] + noteLengths[noteIdx] <= songStart + ((tuning[0] + 50) >> 1)) {
            setHitFlagAndMark(noteIdx, 1, tailInWindow, false);
          }
        }
      }

      now += 20L;
    }

    updateBeat();
    framePhase = framePhase + 1 & 3;
    if (lifeLevel <= 3) {
      lowLifeBlink++;
      // Shifts bind looser than +, so the limit is (lifeLevel + 1) * 2. For example, lifeLevel 2
      // resets after 6, and the red border shows while the counter is above 2.
      if (lowLifeBlink > lifeLevel + 1 << 1) {
        lowLifeBlink = 0;
      }
    }
  }

  private void clearHitFlags() {
    for (int lane = 0; lane < GRID_LANES; lane++) {
      laneTiming[lane] = 0;
      laneInWindow[lane] = 0;
      tailInWindow[lane] = 0;
    }
  }

  private void setHitFlag(int noteIdx, int value, byte[] flags) {
    // Lane mapping: noteLanes 0-2 go to lanes 1-3, 3 to lane 0 and 4 to lane 4. noteLanes 5 and 6 set no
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
      if (mark && value != 0 && laneJudgeState[noteLanes[noteIdx] + 1] != 5) {
        laneJudgeState[noteLanes[noteIdx] + 1] = 4;
      }
    } else if (noteLanes[noteIdx] != 4 && noteLanes[noteIdx] != 5 && noteLanes[noteIdx] != 6) {
      flags[0] = (byte) value;
      if (mark && value != 0 && laneJudgeState[0] != 5) {
        laneJudgeState[0] = 4;
      }
    } else if (noteLanes[noteIdx] != 5 && noteLanes[noteIdx] != 6) {
      flags[noteLanes[noteIdx]] = (byte) value;
      if (mark && value != 0 && laneJudgeState[noteLanes[noteIdx]] != 5) {
        laneJudgeState[noteLanes[noteIdx]] = 4;
      }
    } else if (noteLanes[noteIdx] == 6) {
      // noteLanes 6 arms songLocked at the head. The tail pays 2000 energy only once, because the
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
      if (laneTiming[lane] == 0) {
        // Bits 12 - 2 * lane hold that lane's cell: 1 is a note head, 2 a hold body and 3 a hold
        // end.
        if (laneAnims[lane << 1] == 1 && ((noteTable[JUDGE_COL] >> 12 - (lane << 1)) & 3) == 0) {
          laneAnims[lane << 1] = -1;
        }
        // A lane still waiting in the window with no judgement this frame and no input is scored
        // as a miss.
        if (laneJudgeState[lane] == 4 && failTime == -1L) {
          if (gameMode == 2) {
            messageTextId = 53;
            messageTimer = 30;
          }
          registerHit(false, -1);
          setTrackAudible(false);
          missedNotes++;
          songLocked = false;
          laneHoldState[lane] = 0;
        }
        laneJudgeState[lane] = 0;
      }
    }
  }

  private void registerHit(boolean hit, int lane) {
    // While holding, a miss neither breaks the streak nor moves the scroll.
    if (noFailCheat && !hit) {
      return;
    }

    updateLife(hit);
    if (hit) {
      if (songPlaying) {
        resultTimer++;
      }
      combo++;

      // The left side is combo % 8. Every 8th hit in a row adds 40 * multiplier to the
      // score and 20 * (streak / 8 + 1) energy, so the 16th hit gives 60 energy.
      if ((combo - (combo / 8) * 8) == 0) {
        score += (lifeMultiplier * 20) << 1;
        addEnergy(20 * ((combo / 8) + 1));
        flashCountdown = 10;
        flashLane = lane;
      }
    } else {
      combo = 0;
    }
  }

  private void drawHolds(boolean includeOpen) {
    checkHoldRelease();

    // Each lane has a pair of columns: [slot] is the head (near end) and [slot + 1] the tail (far
    // end), with -1 for unset. The pair is cleared after drawing.
    for (int slot = 0; slot < GRID_LANES * 2; slot += 2) {
      if ((holdSpan[slot] != -1 || includeOpen) && holdSpan[slot + 1] != -1) {
        int trailFrame = slot >> 1;
        int trailPalette = trailFrame;

        drawY = fromFixed(holdSpan[slot + 1] * (perspective - (142 - holdSpan[slot + 1] + 1)));
        drawY += 147;
        int yTop = drawY;

        int yBottom;
        // When the head has left the grid, the body is drawn down to the bottom of the screen.
        if (includeOpen && holdSpan[slot] == -1) {
          yBottom = 300;
        } else {
          drawY = fromFixed(holdSpan[slot] * (perspective - (142 - holdSpan[slot] + 1)));
          drawY += 147;
          yBottom = drawY;
        }

        // A head at or past JUDGE_COL either extends to the bottom while held, disappears once
        // judged, or is cut off at the receptor row.
        if (holdSpan[slot] >= JUDGE_COL || holdSpan[slot] == -1) {
          if (laneHoldState[slot >> 1] > 0) {
            trailFrame = 5 + slot + (framePhase > 1 ? 0 : 1);
            yBottom = 300;
            holdSoundState = holdSoundState != 2 ? 1 : 2;
          } else if (((noteTable[JUDGE_COL] >> 12 - ((slot >> 1) << 1)) & 3) != 0 && tailInWindow[slot >> 1] == 0) {
            if (laneJudgeState[slot >> 1] == 5) {
              continue;
            } else if (laneTiming[slot >> 1] != 0) {
              continue;
            } else {
              trailPalette = hudSprites[6].paletteCount - 1;
              holdSoundState = 2;
              songLocked = false;
              laneAnims[slot] = -1;
            }
          } else {
            yBottom = judgeY;
          }
        }

        if (yBottom - yTop > 0) {
          // The background pass starts 3% of the tail column higher, with a minimum of 2 px. For
          // example, a tail at column 100 gives 3.
          int pad = (holdSpan[slot + 1] * 3) / 100;
          if (pad < 2) {
            pad = 2;
          }
          screenGraphics.setClip(0, yTop - pad, 240, yBottom - yTop);
          hudSprites[6].setPalette(hudSprites[6].paletteCount - 1);
          hudSprites[6].drawFrame(trailFrame, 240 >> 1, 147, 0);

          screenGraphics.setClip(0, yTop, 240, yBottom - yTop);
          hudSprites[6].setPalette(trailPalette);
          hudSprites[6].drawFrame(trailFrame, 240 >> 1, 147, 0);
        }

        holdSpan[slot] = -1;
        holdSpan[slot + 1] = -1;
      }
    }
  }

  private void paintNotes() {
    holdSoundState = 0;

    int prevCol = -1;
    for (int col = GRID_COLS - 1; col >= 0; col--) {
      if (((noteTable[col] >> 2) & 3) == 1 || ((noteTable[col] >> 2) & 3) == 3) {
        screenGraphics.setColor(0xFFFFFF);
        drawY = fromFixed(col * (perspective - (142 - col + 1)));
        computeRowWidth();
        drawY += 147;
        screenGraphics.drawLine((240 >> 1) - (rowWidth >> 1), drawY - 1, (240 >> 1) + (rowWidth >> 1),
            drawY - 1);
        screenGraphics.drawLine((240 >> 1) - (rowWidth >> 1), drawY, (240 >> 1) + (rowWidth >> 1), drawY);

        if (prevCol != -1) {
          screenGraphics.setColor(0x8F8F8F);

          // Gray half-lines go midway between beat lines. They are extended one half gap past the
          // first and last line if the next full gap would leave the grid.
          if (prevCol + (prevCol - col) >= 160 && ((noteTable[prevCol] >> 2) & 3) == 1) {
            drawY = fromFixed(
                (prevCol + ((prevCol - col) >> 1)) * (perspective - (142 - (prevCol + ((prevCol - col) >> 1)) + 1)));
            computeRowWidth();
            drawY += 147;
            screenGraphics.drawLine((240 >> 1) - (rowWidth >> 1), drawY - 1, (240 >> 1) + (rowWidth >> 1),
                drawY - 1);
          }
          drawY = fromFixed(
              (prevCol - ((prevCol - col) >> 1)) * (perspective - (142 - (prevCol - ((prevCol - col) >> 1)) + 1)));
          computeRowWidth();
          drawY += 147;
          screenGraphics.drawLine((240 >> 1) - (rowWidth >> 1), drawY - 1, (240 >> 1) + (rowWidth >> 1), drawY - 1);
          if (col - (prevCol - col) < 0) {
            drawY =
                fromFixed((col - ((prevCol - col) >> 1)) * (perspective - (142 - (col - ((prevCol - col) >> 1)) + 1)));
            computeRowWidth();
            drawY += 147;
            if (drawY >= 147) {
              screenGraphics.drawLine((240 >> 1) - (rowWidth >> 1), drawY - 1,
                  (240 >> 1) + (rowWidth >> 1), drawY - 1);
            }
          }
        }

        prevCol = col;
      }
    }

    for (int i = 0; i < GRID_LANES * 2; i++) {
      holdSpan[i] = -1;
    }

    for (int laneIdx = 0; laneIdx < GRID_LANES; laneIdx++) {
      // A body cell at column 0 means the tail lies beyond the far edge, so the tail starts at
      // column 0.
      if (((noteTable[0] >> 12 - (laneIdx << 1)) & 3) == 2) {
        holdSpan[(laneIdx << 1) + 1] = 0;
      }
    }

    for (int col = 0; col < 160; col++) {
      for (int lane = 0; lane < GRID_LANES; lane++) {
        cellValue = (noteTable[col] >> 12 - (lane << 1)) & 3;

        if (cellValue == 1) {
          // A head only opens a hold when the cell before it is filled. A lone tap leaves the head
          // at -1 and draws nothing here.
          if (col <= 0 || ((noteTable[col - 1] >> 12 - (lane << 1)) & 3) != 0) {
            holdSpan[lane << 1] = col;
            if (holdSpan[(lane << 1) + 1] == -1) {
              holdSpan[(lane << 1) + 1] = 0;
            }
          }
          drawHolds(false);
        }

        if (cellValue == 3) {
          holdSpan[(lane << 1) + 1] = col;
          drawHolds(false);
        }
      }
    }

    // This pass draws holds whose head has already left the grid.
    drawHolds(true);

    if (holdSoundState == 1) {
      setTrackAudible(true);
    } else if (holdSoundState == 2) {
      setTrackAudible(false);
    }

    screenGraphics.setClip(0, 0, 240, 300);

    if (gameMode != 1) {
      for (int off = -2; off <= 2; off++) {
        drawX = (240 >> 1) + off * hudSprites[5].getFrameWidth(14);

        // receptorShake equal to lane + 3 shakes that receptor 5 px left for one frame, then 5 px
        // right, then stops at -10.
        if (receptorShake == off + 3) {
          drawX -= 5;
          receptorShake = -receptorShake;
        } else if (receptorShake == -(off + 3)) {
          drawX += 5;
          receptorShake = -10;
        }

        if (outerLanesUsed != 0 || (off != -2 && off != 2)) {
          hudSprites[5].setPalette(off + 2);
        } else {
          hudSprites[5].setPalette(hudSprites[5].paletteCount - 2);
        }

        hudSprites[5].drawFrame(23, drawX, judgeY, 0);

        if (gameMode != 4 && gameMode != 3 && isKeyDown(buttonMasks[controlScheme][off + 2])) {
          hudSprites[5].drawFrame(14, (240 >> 1) + off * hudSprites[5].getFrameWidth(14), judgeY, 0);
        }
      }
    } else {
      drawRevealedReceptors();
    }

    for (int col = 0; col < 160; col++) {
      for (int lane = 0; lane < GRID_LANES; lane++) {
        if (((noteTable[col] >> 12 - (lane << 1)) & 3) == 1
            && (col < JUDGE_COL || (col >= JUDGE_COL && laneJudgeState[lane] == 4))) {
          projectGridCell(lane, col);

          hudSprites[5].setPalette(lane);
          if (starPowerActive && framePhase > 1) {
            noteFrame += 33;
          }
          hudSprites[5].drawFrame(noteFrame, drawX, drawY, 0);
        }
      }
    }

    for (int off = -2; off <= 2; off++) {
      if (outerLanesUsed != 0 || (off != -2 && off != 2)) {
        hudSprites[5].setPalette(off + 2);
      } else {
        hudSprites[5].setPalette(hudSprites[5].paletteCount - 2);
      }

      if (laneAnims[(off + 2) << 1] != -1 && gameMode == 2) {
        hudSprites[5].drawSequence(laneAnims[(off + 2) << 1], laneAnims[((off + 2) << 1) + 1],
            (240 >> 1) + off * hudSprites[5].getFrameWidth(14), judgeY, 0);
      }

      if (nextNote != -1) {
        drawLaneKeyLabel(off + 2);
      }
    }
  }

  private static void setSoftKeys(int state) {
    softKeyMode = state;
  }

  private static void paintSoftKeys() {
    if ((hudSprites[GFX_ICONS] == null && appState != 0) || softKeyMode == 20 || appState == STATE_MENU_LOADING) {
      return;
    }

    if (softKeyMode == 0 || softKeyMode == 1 || softKeyMode == 2) {
      hudSprites[GFX_ICONS].drawFrame(1, 10, 298, 0);
    }

    if (softKeyMode == 1) {
      hudSprites[GFX_ICONS].drawFrame(0, 10, 300, 0);
    }

    if (softKeyMode == 4) {
      hudSprites[GFX_ICONS].drawFrame(0, 10, 300, 0);
    }

    if (softKeyMode == 2 || softKeyMode == 3) {
      hudSprites[GFX_ICONS].drawFrame(2, 230, 298, 0);
    }
  }

  private void paintScoreBar() {
    if (drawingToBuffer) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, hudSprites[8].getFrameHeight(0));
      screenGraphics.setColor(0xD56A00);
      screenGraphics.drawLine(0, hudSprites[8].getFrameHeight(0), 240, hudSprites[8].getFrameHeight(0));
      hudSprites[8].drawFrame(0, 0, 0, 0);
      return;
    }

    drawText(0, hudSprites[1], "$" + score, 238, 0, 24);
    drawText(0, hudSprites[1], "" + notesHit, 150, 0, 17);

    if (lifeLevel <= 3 && lowLifeBlink > lifeLevel) {
      screenGraphics.setColor(0xFF0000);
      screenGraphics.drawRoundRect(0, 0, hudSprites[8].getFrameWidth(0) - 2,
          hudSprites[8].getFrameHeight(0) - 2, 2, 2);
    }

    int steps;
    if (lifeLevel > 3) {
      steps = 4 + lifeBarStep * (lifeLevel - 3);
    } else {
      steps = 4 + lifeBarStep * lifeLevel / 4;
    }

    // For example, a width of 96, lifeLevel 2 and lifeBarStep 8 give 4 steps plus 8 * 2 / 4 = 8,
    // so barPos is 8.
    int barPos = steps * hudSprites[8].getFrameWidth(0) / 96;

    int offset = framePhase > 1 ? 0 : 1;
    hudSprites[8].drawFrame(1, barPos - offset, 0, 0);

    if (lifeLevel <= 3 && lowLifeBlink > lifeLevel) {
      screenGraphics.setColor(0xFF0000);
      screenGraphics.drawRect(0, 0, 240 - 1, 300 - 1);
    }
  }

  private void paintSongProgress() {
    int top;
    if (songStart < 0L) {
      top = 100 + (hudSprites[8].getFrameHeight(2) - 4);
    } else if (careerMode) {
      // The elapsed fraction of the chart scales the gauge height. For example, half of 195000 ms
      // with a height of 44 raises the top by 20, to 120. The top is clamped at 100.
      top = 100 + (hudSprites[8].getFrameHeight(2) - 4) - fromFixed(
          (toFixed((int) songStart) / levelTable[selectedLevel * 6 + 2])
              * (hudSprites[8].getFrameHeight(2) - 4));
    } else {
      top = 100 + (hudSprites[8].getFrameHeight(2) - 4) - fromFixed(
          (toFixed((int) songStart) / trackDurations[quickSong])
              * (hudSprites[8].getFrameHeight(2) - 4));
    }

    if (top < 100) {
      top = 100;
    }

    hudSprites[8].drawFrame(3, 3 + (hudSprites[8].getFrameWidth(3) - 4), top + 2 - 2, 0);
  }

  private void paintEnergyMeter() {
    int x = 210;
    if (energy == 6000 || starPowerActive) {
      // framePhase 0, 1, 2, 3 gives offsets 0, 1, -1, -2, so the bar pulses at full energy or in
      // star power.
      x += framePhase > 1 ? -framePhase + 1 : framePhase;
    }

    effectSprites[0].drawFrame(0, x, 150, 0);
    // Energy tops out at 6000. For example, 3000 with an 80 px sprite fills 40 px upward from the
    // sprite centre.
    int fill = energy * effectSprites[1].getFrameHeight(0) / 6000;
    screenGraphics.setClip(0, 150 + (effectSprites[1].getFrameHeight(0) >> 1) - fill, 240, fill);
    if (energy == 6000) {
      x -= (framePhase > 1 ? -framePhase + 1 : framePhase) << 1;
    }

    effectSprites[1].drawFrame(0, x, 150, 0);
    screenGraphics.setClip(0, 0, 240, 300);

    if (gameMode != 2) {
      return;
    }

    if (energy == 6000) {
      // At full energy the first text shows for 40 frames, then the second. Falling below full
      // re-arms the count.
      if (starReadyFrames == -1) {
        starReadyFrames = 40;
      }

      if (starReadyFrames > 0) {
        starReadyFrames--;
        drawWordsWrapped(0, hudSprites[2], getText(STR_STAR_POWER_READY), 240 >> 1, 75, 3);
      } else {
        drawWordsWrapped(0, hudSprites[2], getText(STR_PRESS_0), 240 >> 1,
            75 - (hudSprites[2].getFontHeight() << 1) + 30, 3);
      }
    } else {
      starReadyFrames = -1;
    }
  }

  private void paintComboLights() {
    int beatCount = combo / 8;
    // For example, 19 hits give beatCount 2 and phaseLeft 5, so slots 5-7 use the next frame.
    // Before 8 hits, one more slot appears per hit.
    int phaseLeft = 8 - (combo - beatCount * 8);

    drawY = 153;
    int baseFrame = beatCount > 0 ? beatCount - 1 : beatCount;

    for (int slot = 0; slot < 3; slot++) {
      drawY -= hudSprites[7].getFrameHeight(slot) >> 1;
    }

    for (int slot = 0; slot < 8; slot++) {
      int frame;
      if (slot >= phaseLeft && baseFrame + 1 < hudSprites[7].paletteCount && combo > 8) {
        frame = baseFrame + 1;
      } else {
        frame = baseFrame;
      }

      // The frame is clamped to the last one for long streaks.
      if (frame >= hudSprites[7].paletteCount) {
        frame = hudSprites[7].paletteCount - 1;
      }

      if ((slot & 1) == 0) {
        if (combo >= 8 || slot >= phaseLeft) {
          hudSprites[7].setPalette(frame);
          hudSprites[7].drawFrame((slot + 8) >> 1, 240, 300, 0);
        }
      } else if (combo >= 8 || slot >= phaseLeft) {
        hudSprites[7].setPalette(frame);
        hudSprites[7].drawFrame((slot + 8) >> 1, 0, 300, 1);
      }
    }
  }

    private static void drawUnlitComboLights() {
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

        if (flashCountdown > 0) {
            int frameIndex = flashCountdown % hudSprites[5].getFrameCount(2);

            if (starPowerActive) {
                for (int i = 0; i < 5; i++) {
                    if ((10 - flashCountdown < 5 || i == 2) &&
                            (10 - flashCountdown == i || 10 - flashCountdown >= 5) &&
                            flashCountdown > 8) {

                        projectGridCell(i, 141);

                        hudSprites[5].setPalette(i);
                        hudSprites[5].drawSequence(2, frameIndex, drawX, drawY, 0);
                    }
                }
            } else {
                if (laneAnims[flashLane << 1] != -1 && flashCountdown > 8) {
                    projectGridCell(flashLane, 141);
                    hudSprites[5].setPalette(flashLane);
                    hudSprites[5].drawSequence(2, frameIndex, drawX, drawY, 0);
                }

                // Combo message, clamped to texts 40..43
                int textId = 40 + (combo / 8 - 1);
                if (textId > 43) {
                    textId = 43;
                }
                if (textId < 40) {
                    textId = 40;
                }
                if (energy == 6000) {
                    drawText(0, hudSprites[1], getText(textId), 120, hudSprites[8].getFrameHeight(0) + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2), 3);
                } else {
                    drawText(0, hudSprites[1], getText(textId), 120, 75, 3);
                }
            }

            flashCountdown--;
            return;
        }
        flashLane = -1;
    }

    private void handleOptionsInput()
    {
        if (wasKeyPressed(32768)) {
            pauseScreen = 0;
        } else if (wasKeyPressed(65536) || wasKeyReleased(16416)) {
            if (menuRow == 2) {
                controlScheme = controlScheme + 1 & 1;
            } else if (menuRow == 3) {
                languageIndex++;

                if (languageIndex >= 7) {
                    languageIndex = 0;
                }

                // Reload the string resources for the selected slot
                loadPack("/str", 1 << 0 + 2 * languageIndex | 1 << 1 + 2 * languageIndex);
                setTextBank(0, takeChunk(0 + 2 * languageIndex), takeChunk(1 + 2 * languageIndex));

                unloadPack();
                drawScene();
            } else if (menuRow == 0) {
                musicOn = !musicOn;
                if (musicOn) {
                    musicStartDelay = 1500;
                }
            } else if (menuRow == 1) {
                vibrationOn = !vibrationOn;
                if (vibrationOn) {
                    vibrate(100);
                }
            }
        }

        if (wasKeyPressed(2304)) {
            menuRow++;
            if (menuRow == 4) {
                menuRow++;
            }
            if (menuRow >= 5) {
                menuRow = 0;
            }
        } else if (wasKeyPressed(1028)) {
            menuRow--;
            if (menuRow == 4) {
                menuRow--;
            }
            if (menuRow < 0) {
                menuRow = 3;
            }
        }
    }

    private void drawOptions() {
        drawMenuPanel();

        int highlight = 0;
        String label;

        if (menuRow == 0)
            highlight = 1;
        if (musicOn)
            label = getText(33) + " " + getText(29);
        else
            label = getText(33) + " " + getText(30);
        drawText(
                highlight,
                hudSprites[1],
                label,
                60 + hudSprites[GFX_ICONS].getFrameWidth(3),
                100,
                20);
        int rowY = 100
                + (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
        highlight = 0;
        if (menuRow == 1)
            highlight = 1;
        if (vibrationOn)
            label = getText(34) + " " + getText(29);
        else
            label = getText(34) + " " + getText(30);
        drawText(
                highlight,
                hudSprites[1],
                label,
                60 + hudSprites[GFX_ICONS].getFrameWidth(3),
                rowY,
                20);

        rowY += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
        label = getText(32) + " " + (controlScheme + 1);
        highlight = 0;
        if (menuRow == 2)
            highlight = 1;
        drawText(
                highlight,
                hudSprites[1],
                label,
                60 + hudSprites[GFX_ICONS].getFrameWidth(3),
                rowY,
                20);

        rowY += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);
        label = getText(9 + languageIndex);
        highlight = 0;
        if (menuRow == 3)
            highlight = 1;
        drawText(
                highlight,
                hudSprites[1],
                label,
                60 + hudSprites[GFX_ICONS].getFrameWidth(3),
                rowY,
                20);
        hudSprites[GFX_ICONS].drawFrame(
                3 + blinkPhase,
                60,
                100 + menuRow
                        * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)
                        + (hudSprites[GFX_ICONS].getFrameHeight(3) >> 1),
                0);
    }

    private void handlePauseMenuInput() {
        if (wasKeyPressed(32768) ||
                ((wasKeyPressed(65536) || wasKeyReleased(16416)) &&
                        pauseMenuRow == 0)) {
            resumeFromPause();
        } else if (wasKeyPressed(65536) ||
                wasKeyReleased(16416)) {
            if (pauseMenuRow == 5) {
                pauseScreen = 3;
                openDialog(2);
            } else if (pauseMenuRow == 3) {
                openDialog(2);
                pauseScreen = 4;
            } else if (pauseMenuRow == 4) {
                pauseScreen = 2;
                openDialog(2);
            } else if (pauseMenuRow == 2) {
                pauseScreen = 5;
                menuRow = 0;
            } else if (pauseMenuRow == 1) {
                setSoftKeys(3);
                drawMenuPanel();
                menuRow = 0;
                howToPlayPage = 0;
                System.gc();
                savedSoftKeyMode = softKeyMode;
                pauseScreen = 1;
            }
        }
        if (wasKeyPressed(1028)) {
            pauseMenuRow--;
            if (pauseMenuRow < 0) {
                pauseMenuRow = 5;
            }
        } else if (wasKeyPressed(2304)) {
            pauseMenuRow++;
            if (pauseMenuRow > 5) {
                pauseMenuRow = 0;
            }
        }
    }

    private void drawMenuPanel() {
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

    private void drawPauseMenu() {
        if (pauseScreen == 1 || pauseScreen == 5) {
            return;
        }
        drawMenuPanel();
        int highlight = 0;
        int arrowY = 0;
        String label;
        int rowY = 100;
        if (pauseMenuRow == 0) {
            highlight = 1;
        }
        label = getText(35);
        drawText(
                highlight,
                hudSprites[1],
                label,
                60 + hudSprites[GFX_ICONS].getFrameWidth(3),
                rowY,
                20);

        rowY += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);

        highlight = 0;
        if (pauseMenuRow == 1) {
            highlight = 1;
        }
        label = getText(39);

        drawText(
                highlight,
                hudSprites[1],
                label,
                60 + hudSprites[GFX_ICONS].getFrameWidth(3),
                rowY,
                20);
        rowY += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);

        highlight = 0;
        if (pauseMenuRow == 2) {
            highlight = 1;
        }
        label = getText(31);

        drawText(
                highlight,
                hudSprites[1],
                label,
                60 + hudSprites[GFX_ICONS].getFrameWidth(3),
                rowY,
                20);
        rowY += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);

        highlight = 0;
        if (pauseMenuRow == 3) {
            highlight = 1;
        }
        label = getText(36);

        drawText(
                highlight,
                hudSprites[1],
                label,
                60 + hudSprites[GFX_ICONS].getFrameWidth(3),
                rowY,
                20);
        rowY += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);

        highlight = 0;
        if (pauseMenuRow == 4) {
            highlight = 1;
        }
        label = getText(37);

        drawText(
                highlight,
                hudSprites[1],
                label,
                60 + hudSprites[GFX_ICONS].getFrameWidth(3),
                rowY,
                20);
        rowY += (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2);

        highlight = 0;
        if (pauseMenuRow == 5) {
            highlight = 1;
        }
        label = getText(38);
        arrowY = 60;

        drawText(
                highlight,
                hudSprites[1],
                label,
                arrowY
                        + hudSprites[GFX_ICONS].getFrameWidth(3),
                rowY,
                20);
        arrowY = 100
                + pauseMenuRow
                * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)
                + (hudSprites[GFX_ICONS].getFrameHeight(3) >> 1);

        hudSprites[GFX_ICONS].drawFrame(3 + blinkPhase, 60, arrowY, 0);
    }

    private void showFloatingText(int i) {
        floatingTextTimer = 60;
        floatingTextId = i;
    }

    private void drawFloatingText() {
        if (gameMode == 3)
            return;
        if (floatingTextTimer > 0) {
            projectGridCell(2, JUDGE_COL);

            drawText(0, hudSprites[1], getText(floatingTextId), drawX, drawY - (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) - (30 - floatingTextTimer), 3);
            floatingTextTimer -= 2;
        }
    }

    private void drawMessage() {
        if (messageTextId == -1)
            return;
        int y;
        if (songEndPhase == 5 && gameMode == 4) {
            y = 200;
        } else {
            y = 100;
        }
        drawText(0, hudSprites[2],
                getText(messageTextId), 120, y, 3);
    }

    private static void drawCountdown() {
        if (-songStart > 300L) {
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

        if (messageTimer > 0 && messageTextId != -1) {
            hudSprites[1].setPalette(0);
            hudSprites[1].drawString(getText(messageTextId), comboCounterX, 150 + (effectSprites[0].getFrameHeight(0) >> 1) - 0, flags);
            messageTimer--;
        } else if (failTime == -1L && gameMode != 4) {
            messageTextId = -1;
        }

        scoreMultiplier = combo / 8 + 1;
        scoreMultiplier = Math.min(scoreMultiplier, 5);

        if (scoreMultiplier > 1) {
            drawText(0, hudSprites[1], "X" + scoreMultiplier,
                    comboCounterX, 150 + (effectSprites[0].getFrameHeight(0) >> 1) - 0 + (hudSprites[1].getFontHeight()
                            + (hudSprites[1].lineSpacing << 1) - 2),
                    flags);
        }
    }

    private void drawHowToPlayPage() {
        if (howToPlayPage + 103 < 110) {
            drawTextLine(1, getText(102), 120, 100, 3);
        } else {
            drawTextLine(1, getText(109), 120, 100, 3);
        }

        drawCenteredText(0, getText(howToPlayPage + 103), 120, 150, 240, hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing << 1, 0);

        drawSideSprites();
    }

    private static void drawSideSprites() {
        hudSprites[GFX_ICONS].drawFrame(3 + blinkPhase, 240 - hudSprites[GFX_ICONS].getFrameWidth(3), 100, 0);
        hudSprites[GFX_ICONS].drawFrame(5 + blinkPhase, hudSprites[GFX_ICONS].getFrameWidth(5), 100, 0);
    }

    private void initFont()
    {
        if (hudSprites[0] != null) return;

        hudSprites[0] = new SpriteSheet();
        loadPack("/d0", 3L);

        fontCharMap = takeChunk(0);
        hudSprites[0].load(takeChunk(1), 0);
        unloadPack();

        SpriteSheet.setCharMap(fontCharMap);
        hudSprites[0].prepareImage(0, 0, -1, -1);
        hudSprites[0].lineSpacing = 3;
        SpriteSheet.lastWidth = 120;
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
        int maxLines = (menuScreen == 11) ? (300
                - menuBarsSprite.getFrameHeight(1)
                - hudSprites[GFX_ICONS].getFrameHeight(15)
                - menuBarsSprite.getFrameHeight(0)) / (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) : 3;

        hudSprites[0].drawWrappedText(text, wrapped, x, y, offset, maxLines, align);
    }

    private static int measureText(String res, SpriteSheet sheet) {
        sheet.measureWidth(SpriteSheet.stripPaletteMark(res));
        return SpriteSheet.lastWidth;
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
        if (spritesheet == null) {
            return;
        }

        // One word per line
        int nextPosition = text.indexOf(' ', startPos);
        while (nextPosition != -1) {
            drawText(palette, spritesheet, text.substring(startPos, nextPosition), x, y, align);

            startPos = nextPosition + 1;
            y += (spritesheet.getFontHeight() + spritesheet.lineSpacing) * POS_Y / POS_CENTER;
            nextPosition = text.indexOf(' ', startPos);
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
        int shownLines = 3;
        if (lines - startRow < 3) {
            lines -= startRow;
        }
        if (3 > lines) {
            shownLines = lines;
        }
        int lineHeight = hudSprites[0].getFontHeight()
                + hudSprites[0].lineSpacing;
        drawTextBox(
                palette,
                text,
                offsetX,
                offsetY - (lineHeight * shownLines >> 1),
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
                player = getText(89 + careerCharacter);
            }
            str = str.substring(0, idx) + player + str.substring(idx + TOKEN_NAME.length());
        }

        while ((idx = str.indexOf(TOKEN_VERSION)) != -1) {
            String version = GloftGILG.instance.getAppProperty("MIDlet-Version");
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

    private static void clearInfoText() {
        infoSprite = null;
        infoTextId = -1;
    }

    private static void resetInfoPanel() {
        if (infoSprite != null) {
            infoSpriteX = -infoSprite.getFrameWidth(0);
        }
        panelHeight = 2;
    }

    private void showInfoText(int itemId) {
        setInfoText(itemId, false);
    }

    private void setInfoText(int itemId, boolean instant) {
        infoTextId = itemId;
        infoTopLine = 0;
        infoPageTime = 0;
        infoWrapWidth = instant ? 236 : 116;
        infoSpriteShift = 0;
        infoTextX = instant
                ? 120
                : infoSprite.getFrameWidth(0) + 60 - 0;

        if (infoTextId != -1
                && menuLayouts[menuScreen][2] != 2) {
            short[] offsetsAndRows;
            offsetsAndRows = hudSprites[0]
                    .wrapText(resolveTemplate(infoTextId), infoWrapWidth, 52);

            infoLineCount = offsetsAndRows[0];
        } else {
            infoLineCount = 0;
        }
    }

    private void updateInfoPaging() {
        int linesPerPage = 3;

        infoPageTime += frameDelta;
        if ((infoPageTime > 500 || infoLineCount <= linesPerPage)
                && (wasKeyReleased(16416) || wasKeyPressed(65536))) {
            if (linesPerPage < infoLineCount - infoTopLine) {
                infoTopLine += linesPerPage;
                infoPageTime = 0;
            } else {
                handleItemInput();
            }
        }
    }

    private static void animateInfoPanel() {
        if (panelHeight < 56) {
            panelHeight += 11;
            if (panelHeight > 56) {
                panelHeight = 56;
            }
        } else if (infoSpriteX < 0) {
            if (infoSprite != null) {
                infoSpriteX += infoSprite.getFrameWidth(0) / 5;
                if (infoSpriteX <= 0) {
                    return;
                }
            }
            infoSpriteX = 0;
        }
    }

    private void drawInfoPanel() {
        if (!(infoTextId != -1 && (menuLayouts[menuScreen][2] != 2 || careerMenuState == 1))) {
            return;
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 244 - menuBarsSprite.getFrameHeight(1), 240, panelHeight);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(0, 244 - menuBarsSprite.getFrameHeight(1), 239, panelHeight);

        if (panelHeight != 56 || infoSpriteX != 0) {
            return;
        }

        if (menuLayouts[menuScreen][2] != 2 && menuLayouts[menuScreen][2] != 7) {
            drawCenteredText(0, resolveTemplate(infoTextId), infoTextX, 272 - menuBarsSprite.getFrameHeight(1), infoWrapWidth, 52, infoTopLine);
            drawMoreMark();
            return;
        }

        if (careerMenuState == 3) {
            return;
        }

        int i = 244 - menuBarsSprite.getFrameHeight(1) + (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 1) - 4;
        if (careerMode) {
            int idx;
            if (selectedLevel == 0)
                idx = 275;
            else
                idx = levelTable[selectedLevel * 6 + 0] + 376;
            drawTextLine(0, getText(idx), hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2, i, 20);
        } else {
            drawTextLine(0, getText(376 + menuRow), hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2, i, 20);
        }
        i += hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing + 2;

        int idx;
        if (careerMode) {
            if (levelTable[selectedLevel * 6 + 1] == 10) {
                idx = 0;
            } else if (levelTable[selectedLevel * 6 + 1] == 5) {
                idx = 1;
            } else {
                idx = 2;
            }
        } else {
            idx = quickDifficulty;
        }
        drawTextLine(0, getText(idx + 394), hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2, i, 20);
        i += hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing + 2;

        drawTextLine(0, getText(397), hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing >> 2, i, 20);
        if (careerMode) {
            drawTextLine(0, formatNumber(levelRecords[selectedLevel + levelTable.length / 6]), 239, i, 24);
            return;
        }
        drawTextLine(0, formatNumber(levelRecords[(levelTable.length / 6 << 1) + quickDifficulty * 8 + menuRow]), 239, i, 24);
    }

    private void drawInfoSprite() {
        if (infoTextId == -1) return;

        if (menuLayouts[menuScreen][2] != 2 && menuLayouts[menuScreen][2] != 7
                && menuLayouts[menuScreen][2] != 13) {
            if (languageIndex == 1) {
                infoSpriteShift = 0;
            }
            infoSprite.drawFrame(
                    0,
                    infoSpriteX - infoSpriteShift,
                    300 - menuBarsSprite.getFrameHeight(1),
                    0);
        }
        animateInfoPanel();
    }

    private void drawMoreMark() {
        final int COL_RED = 16711680;
        final String STR_DOTS = "...";

        if (infoPageTime > 500 && blinkPhase == 0) {
            screenGraphics.setColor(COL_RED);
            drawTextLine(0, STR_DOTS, 236,
                    244 - menuBarsSprite.getFrameHeight(1)
                            + 56 -
                            (hudSprites[0].getFontHeight()
                                    + hudSprites[0].lineSpacing),
                    24);
        }
    }

    private void resetCheats() {
        noFailCheat = false;
        allUnlockedCheat = false;
        cheatCode = 0;
        cheatModulus = 1;

        for (int i = 1; i < 5; i++) {
            cheatModulus *= 10;
        }
    }

    private void cheatWinSong() {
        if (appState == 8 && gameMode == 2) {
            if (careerMode)
            {
                songStart = levelTable[selectedLevel * 6 + 2];
            }
            else
                songStart = trackDurations[quickSong];
            notesHit = notesJudged;
        }
    }

    private void cheatEmptyLife() {
        if (appState == 8 && gameMode == 2) {
            lifeLevel = -1;
            updateLife(false);
        }
    }

    private void enableNoFail() {
        noFailCheat = true;
    }

    private void disableNoFail() {
        noFailCheat = false;
    }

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
				cheatWinSong();
				cheatCode = 0;
				break;
			case 77997:
				cheatEmptyLife();
				cheatCode = 0;
				return;
			case 79797:
				allUnlockedCheat = true;
				// Marks every level but the last as cleared in the one-byte progress block.
				for (int i = 0; i < levelTable.length / 6 - 1; i++) {
					levelRecords[i] = 1;
				}
				cheatCode = 0;
				return;
			case 99779:
				enableNoFail();
				cheatCode = 0;
				return;
			case 99999:
				disableNoFail();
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
		if (wasKeyPressed(1)) {
			appendCheatDigit(0);
		}
		if (wasKeyPressed(2)) {
			appendCheatDigit(1);
		}
		// Paired key bits enter the same digit.
		if (wasKeyPressed(4) || wasKeyPressed(1024)) {
			appendCheatDigit(2);
		}
		if (wasKeyPressed(8)) {
			appendCheatDigit(3);
		}
		if (wasKeyPressed(16) || wasKeyPressed(4096)) {
			appendCheatDigit(4);
		}
		if (wasKeyPressed(32)) {
			appendCheatDigit(5);
		}
		if (wasKeyPressed(64) || wasKeyPressed(8192)) {
			appendCheatDigit(6);
		}
		if (wasKeyPressed(128)) {
			appendCheatDigit(7);
		}
		if (wasKeyPressed(256) || wasKeyPressed(2048)) {
			appendCheatDigit(8);
		}
		if (wasKeyPressed(512)) {
			appendCheatDigit(9);
		}
		// Only this key checks the collected digits.
		if (wasKeyPressed(262144)) {
			applyCheatCode();
		}
	}

	// the divisor expression is the number of list rows that fit inside the frame
	private void updateListMenu() {
		if (wasKeyPressed(2304)) {
			menuRow++;
			// Eight entries. Wrapping down to the first one also resets the scroll.
			if (menuRow >= 8) {
				menuRow = 0;
				scrollOffset = 0;
			}
			// Row height is font height plus twice spacing minus 2. The number of rows that fit is
			// 244 minus the frame bottom, the bottom arrow and the frame top, divided by row
			// height. With 5 rows, moving down to entry 7 gives scrollOffset 3.
			if (menuRow - scrollOffset >= (244 + -menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)) {
				scrollOffset = menuRow - (244 + -menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)
						+ 1;
			}
			animTimer = 0;
			// Help text ids follow the entry, 376 to 383.
			showInfoText(376 + menuRow);
		} else if (wasKeyPressed(1028)) {
			menuRow--;
			if (menuRow < 0) {
				menuRow = 7;
			}
			animTimer = 0;
			showInfoText(376 + menuRow);
		}
		// Runs after either move, so a wrap up to entry 7 also scrolls it into view.
		if (menuRow - scrollOffset >= (244 + -menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) - 1) {
			scrollOffset = menuRow - (244 + -menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + 1;
		}
		if (menuRow < scrollOffset) {
			scrollOffset = menuRow;
		}
	}

	private void drawListMenu() {
		int row = scrollOffset;
		// Draws at most one window of rows, starting at scrollOffset. Labels are text 276 plus the
		// entry.
		for (int i = 0; row < 8
				&& i < (244 + -menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2); i++, row++) {
			if (row == menuRow) {
				drawText(1, hudSprites[1], getText(276 + row), hudSprites[GFX_ICONS].getFrameWidth(5) << 1,
						i * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + 0, 20);
			} else {
				drawText(0, hudSprites[1], getText(276 + row), hudSprites[GFX_ICONS].getFrameWidth(5) << 1,
						i * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) + menuBarsSprite.getFrameHeight(0) + 0, 20);
			}
		}
		drawScrollArrows();
	}

	private void drawListCursor() {
		// Arrow y is the middle of the cursor row, rounded up, then one pixel higher.
		int y = (menuRow - scrollOffset + 1) * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) - (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2 >> 1)
				+ menuBarsSprite.getFrameHeight(0) + 0 - 1;
		short arrowX = hudSprites[GFX_ICONS].getFrameWidth(5);
		// When the cursor is one row past the window, the arrow moves up one row.
		if (menuRow - scrollOffset == (244 + -menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)) {
			y = (menuRow - scrollOffset) * (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2) - (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2 >> 1)
					+ menuBarsSprite.getFrameHeight(0) + 0 - 1;
		}
		hudSprites[GFX_ICONS].drawFrame(3 + blinkPhase, arrowX, y, 0);
	}

	private void drawScrollArrows() {
		// Arrows are drawn only when the eight entries do not all fit.
		if (8 > (244 + -menuBarsSprite.getFrameHeight(1) - hudSprites[GFX_ICONS].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2)) {
			hudSprites[GFX_ICONS].drawFrame(13 + blinkPhase, 120, menuBarsSprite.getFrameHeight(0) + 0 - hudSprites[GFX_ICONS].getFrameHeight(13) + 0, 0);
			hudSprites[GFX_ICONS].drawFrame(15 + blinkPhase, 120, 244 + -menuBarsSprite.getFrameHeight(1) + 0 - hudSprites[GFX_ICONS].getFrameHeight(15) - 5, 0);
		}
	}

	private static void resetProgress() {
		// Layout is n one-byte flags (non-zero means cleared), then n ints, then 24 ints, with n =
		// levelTable.length / 6. This matches the save record.
		levelRecords = new int[(levelTable.length / 6 << 1) + 24];
		for (int i = 0; i < levelRecords.length; i++) {
			levelRecords[i] = 0;
		}
		unlockedChapter = 0;
	}

	private static boolean isChapterComplete() {
		if (unlockedChapter >= chapterRanges.length / 3 - 1) {
			return false;
		}
		int completed = 0;
		for (int level = chapterRanges[unlockedChapter * 3 + 0]; level <= chapterRanges[unlockedChapter * 3 + 1]; level++) {
			if (levelRecords[level] > 0) {
				completed++;
			}
		}
		// Complete only when every level in the chapter's inclusive range has progress above zero.
		if (completed == chapterRanges[unlockedChapter * 3 + 1] - chapterRanges[unlockedChapter * 3 + 0] + 1) {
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
		if (wasKeyPressed(8256)) {
			menuRow++;
			// 23 items, one bit each in itemFlags. The cursor wraps at both ends.
			if (menuRow >= 23) {
				menuRow = 0;
			}
		}
		if (wasKeyPressed(4112)) {
			menuRow--;
			if (menuRow < 0) {
				menuRow = 22;
			}
		}
	}

	private void drawItemMenu() {
		int textId;
		// Unlocked items show title 328+k and description 351+k. Locked ones show 375 and 374.
		if ((itemFlags & 1 << menuRow) != 0) {
			textId = 351 + menuRow;
			drawTextLine(0, getText(328 + menuRow), 120, menuBarsSprite.getFrameHeight(0), 17);
		} else {
			textId = 374;
			drawTextLine(0, getText(375), 120, menuBarsSprite.getFrameHeight(0), 17);
		}
		iconSprites[menuRow].drawFrame(0, 120, 150, 0);
		drawTextBox(0, getText(textId), 120, 300 - menuBarsSprite.getFrameHeight(0) - 0, 160, (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) * 10, 0, 17);
		drawTextLine(0, new StringBuffer().append("").append(menuRow + 1).append("/").append(23).toString(), 120,
				300 - (hudSprites[0].getFontHeight() + hudSprites[0].lineSpacing) - menuBarsSprite.getFrameHeight(1), 17);
	}

	private static void drawSideArrows() {
		hudSprites[GFX_ICONS].drawFrame(5 + blinkPhase, 60, 150, 0);
		hudSprites[GFX_ICONS].drawFrame(3 + blinkPhase, 180, 150, 0);
	}

	private void drawItemWon() {
		drawTextLine(0, getText(323), 120, menuBarsSprite.getFrameHeight(0), 17);
		// Field 4 of a level row is the item index. The y sum cancels to frame top + 43, whatever
		// the sprite heights.
		iconSprites[levelTable[selectedLevel * 6 + 4]]
				.drawFrame(0, 50,
				menuBarsSprite.getFrameHeight(0) + (menuSprites[careerCharacter].getFrameHeight(0) >> 1) + (iconSprites[levelTable[selectedLevel * 6 + 4]].getFrameHeight(0) >> 1)
				- (-43 + ((menuSprites[careerCharacter].getFrameHeight(0) >> 1) + (iconSprites[levelTable[selectedLevel * 6 + 4]].getFrameHeight(0) >> 1))), 0);
		menuSprites[careerCharacter].drawFrame(0, 160 + (menuSprites[careerCharacter].getFrameWidth(0) >> 2) + 0, menuBarsSprite.getFrameHeight(0) + (menuSprites[careerCharacter].getFrameHeight(0) >> 2) + 0, 0);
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
		if ((data = readRecord("GLEGENDS")) != null && data.length == 14 + levelTable.length / 6 + levelTable.length / 6 * 4 + 96) {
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
			newBadgeShown = data[0] == 1;
			vibrationOn = data[1] == 1;
			languageIndex = data[4];
			careerStarted = data[2];
			selectedLevel = data[3];
			money = data[5] & 0xff;
			money |= (data[6] & 0xff) << 8;
			money |= (data[7] & 0xff) << 16;
			money |= (data[8] & 0xff) << 24;
			itemFlags = data[9] & 0xff;
			itemFlags |= (data[10] & 0xff) << 8;
			itemFlags |= (data[11] & 0xff) << 16;
			itemFlags |= (data[12] & 0xff) << 24;
			controlScheme = data[13];
			for (int i = 0; i < chapterRanges.length / 3; i++) {
				if (selectedLevel >= chapterRanges[i * 3 + 0] && selectedLevel <= chapterRanges[i * 3 + 1]) {
					currentChapter = i;
					break;
				}
			}
			for (int i = 0; i < levelTable.length / 6; i++) {
				levelRecords[i + levelTable.length / 6] = data[14 + levelTable.length / 6 + i * 4] & 0xff;
				levelRecords[i + levelTable.length / 6] |= (data[14 + levelTable.length / 6 + i * 4 + 1] & 0xff) << 8;
				levelRecords[i + levelTable.length / 6] |= (data[14 + levelTable.length / 6 + i * 4 + 2] & 0xff) << 16;
				levelRecords[i + levelTable.length / 6] |= (data[14 + levelTable.length / 6 + i * 4 + 3] & 0xff) << 24;
			}
			for (int i = 0; i < 24; i++) {
				levelRecords[i + (levelTable.length / 6 << 1)] = data[14 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4] & 0xff;
				levelRecords[i + (levelTable.length / 6 << 1)] |= (data[14 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4 + 1] & 0xff) << 8;
				levelRecords[i + (levelTable.length / 6 << 1)] |= (data[14 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4 + 2] & 0xff) << 16;
				levelRecords[i + (levelTable.length / 6 << 1)] |= (data[14 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4 + 3] & 0xff) << 24;
			}
			for (int i = 0; i < levelTable.length / 6; i++) {
				levelRecords[i] = data[i + 14];
				if (levelRecords[i] > 0) {
					// unlockedChapter ends as the chapter of the highest cleared level.
					for (int chapter = 0; chapter < chapterRanges.length / 3; chapter++) {
						if (i >= chapterRanges[chapter * 3 + 0] && i <= chapterRanges[chapter * 3 + 1]) {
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
			// vibrateTime becomes the largest field 3 among all levels up to the end of the
			// unlocked chapter, minus one.
			for (int i = 0; i <= chapterRanges[unlockedChapter * 3 + 1]; i++) {
				if (vibrateTime < levelTable[i * 6 + 3]) {
					vibrateTime = levelTable[i * 6 + 3];
				}
			}
			vibrateTime--;
			updateCompletion();
			return;
		}
		resetSaveData();
	}

	private void saveGame() {
		byte[] data;
		(data = new byte[14 + levelTable.length / 6 + levelTable.length / 6 * 4 + 96])[0] = (byte) (newBadgeShown ? 1 : 0);
		data[1] = (byte) (vibrationOn ? 1 : 0);
		data[2] = (byte) careerStarted;
		// first level of the unlocked chapter that is not cleared yet
		for (int i = chapterRanges[unlockedChapter * 3 + 0]; i <= chapterRanges[unlockedChapter * 3 + 1]; i++) {
			if (levelRecords[i] == 0) {
				// If every level is cleared, byte 3 stays 0, and loadGame then starts from level
				// 0.
				data[3] = (byte) i;
				break;
			}
		}
		data[4] = (byte) languageIndex;
		// Ints are stored little-endian, low byte first, matching loadGame.
		data[5] = (byte) (money & 0xff);
		data[6] = (byte) ((money & 0xff00) >> 8);
		data[7] = (byte) ((money & 0xff0000) >> 16);
		data[8] = (byte) ((money & ~0xffffff) >> 24);
		data[9] = (byte) (itemFlags & 0xff);
		data[10] = (byte) ((itemFlags & 0xff00) >> 8);
		data[11] = (byte) ((itemFlags & 0xff0000) >> 16);
		data[12] = (byte) ((itemFlags & ~0xffffff) >> 24);
		data[13] = (byte) controlScheme;
		for (int i = 0; i < levelTable.length / 6; i++) {
			// Only the low 8 bits of each first-block entry are kept.
			data[i + 14] = (byte) levelRecords[i];
		}
		for (int i = 0; i < levelTable.length / 6; i++) {
			data[14 + levelTable.length / 6 + i * 4] = (byte) (levelRecords[i + levelTable.length / 6] & 0xff);
			data[14 + levelTable.length / 6 + i * 4 + 1] = (byte) ((levelRecords[i + levelTable.length / 6] & 0xff00) >> 8);
			data[14 + levelTable.length / 6 + i * 4 + 2] = (byte) ((levelRecords[i + levelTable.length / 6] & 0xff0000) >> 16);
			data[14 + levelTable.length / 6 + i * 4 + 3] = (byte) ((levelRecords[i + levelTable.length / 6] & ~0xffffff) >> 24);
		}
		for (int i = 0; i < 24; i++) {
			data[14 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4] = (byte) (levelRecords[i + (levelTable.length / 6 << 1)] & 0xff);
			data[14 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4 + 1] = (byte) ((levelRecords[i + (levelTable.length / 6 << 1)] & 0xff00)
					>> 8);
			data[14 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4 + 2] = (byte) ((levelRecords[i + (levelTable.length / 6 << 1)] & 0xff0000)
					>> 16);
			data[14 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4 + 3] = (byte) ((levelRecords[i + (levelTable.length / 6 << 1)] & ~0xffffff)
					>> 24);
		}
		writeRecord("GLEGENDS", data);
		saveExists = true;
		updateCompletion();
	}

	private static void updateCompletion() {
		int cleared = levelTable.length / 6;
		for (int i = 0; i < levelTable.length / 6; i++) {
			if (levelRecords[i] == 0) {
				cleared--;
			}
		}
		// Integer percent rounded down: 10 of 45 cleared gives 22.
		completionPercent = cleared * 100 / (levelTable.length / 6);
	}

	private void resetSaveData() {
		if (levelRecords != null) {
			for (int i = 0; i < levelRecords.length; i++) {
				levelRecords[i] = 0;
			}
		}
		unlockedChapter = 0;
		vibrateTime = 0;
		selectedLevel = 0;
		currentChapter = 0;
		hudMode = 0;
		money = 0;
		careerCharacter = -1;
		controlScheme = 0;
		careerStarted = 0;
		vibrationOn = true;
		itemFlags = 0;
		// itemFlags was just cleared, so every level with an item (field 4 not -1) gets palette 1.
		if (iconSprites != null) {
			for (int i = 0; i < levelTable.length / 6; i++) {
				if (levelTable[i * 6 + 4] != -1) {
					if ((itemFlags & 1 << levelTable[i * 6 + 4]) != 0) {
						iconSprites[levelTable[i * 6 + 4]].setPalette(0);
					} else {
						iconSprites[levelTable[i * 6 + 4]].setPalette(1);
					}
				}
			}
		}
		// saveGame sets saveExists, so the flag is cleared after writing the blank record.
		saveGame();
		saveExists = false;
	}

	private void drawChapterTitle() {
		drawSmallText(0, getText(chapterRanges[currentChapter * 3 + 2]), 120, 100, 240, 18, 0, 17);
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
		if (loadedPackName != null && loadedPackName.indexOf(name) != -1) {
			return;
		}
		unloadPack();
		// Set before reading, so a failed read still counts this pack as loaded.
		loadedPackName = name;
		try {
			InputStream resourceAsStream;
			// Pack header is the chunk count as 2 bytes, then count offsets of 4 bytes each, all
			// little-endian.
			packChunkCount = (resourceAsStream = "a".getClass().getResourceAsStream(name)).read() & 0xff;
			packChunkCount += (resourceAsStream.read() & 0xff) << 8;
			int[] offsets = new int[packChunkCount];
			for (int i = 0; i < packChunkCount; i++) {
				offsets[i] = resourceAsStream.read() & 0xff;
				offsets[i] += (resourceAsStream.read() & 0xff) << 8;
				offsets[i] += (resourceAsStream.read() & 0xff) << 16;
				offsets[i] += (resourceAsStream.read() & 0xff) << 24;
			}
			packChunks = new byte[packChunkCount][];
			// Chunk i spans offsets[i] to offsets[i+1]. The last offset only ends the data, so the
			// last slot stays null. Empty chunks also stay null and need no skip.
			for (int i = 0; i < packChunkCount - 1; i++) {
				int size;
				if ((size = offsets[i + 1] - offsets[i]) > 0) {
					// Unselected chunks are skipped so the stream stays aligned with the next
					// chunk. The default mask -1 selects all.
					if ((mask & 1L << i) != 0L) {
						packChunks[i] = new byte[size];
						resourceAsStream.read(packChunks[i]);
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
		loadedPackName = null;
		packChunks = null;
		packChunkCount = 0;
		System.gc();
	}

	public static byte[] takeChunk(int index) {
		// Hands the chunk over and clears its slot, so a second take of the same index returns
		// null.
		byte[] data = packChunks[index];
		packChunks[index] = null;
		return data;
	}

	// values use 7 bits per byte, high bit set means more bytes follow
	private static int[] readPackedInts(int index, boolean delta) {
		int pos = 0;
		// The first two bytes hold the value count, low byte first.
		byte[] data = takeChunk(index);
		pos++;
		int low = data[0] & 0xff;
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

	private static void setTextBank(int index, byte[] data, byte[] offsets) {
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
		keysDown = 0;
		keysPressed = 0;
		keysReleased = 0;
		pendingPresses = 0;
		pendingReleases = 0;
	}

	// Records a key press for the next input update.
	public final void keyPressed(final int key) {
		pendingPresses |= keyToBit(key);
	}

	// Records a key release for the next input update.
	public final void keyReleased(final int key) {
		pendingReleases |= keyToBit(key);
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
		int previous = keysDown;
		keysDown &= ~pendingReleases;
		keysDown |= pendingPresses;
		// A key pressed and released between two updates stays in pendingReleases, so it counts as
		// held for this update and is cleared on the next one; a tap shorter than a frame is not
		// lost.
		pendingReleases &= pendingPresses;
		pendingPresses = 0;
		// Newly pressed keys are those held now but not before; newly released keys are the
		// reverse.
		keysPressed = keysDown & ~previous;
		keysReleased = previous & ~keysDown;
	}

	// Returns true if one of the given keys went down in this update.
	private static boolean wasKeyPressed(final int n) {
		return (keysPressed & n) != 0;
	}

	// Returns true if one of the given keys was released in this update.
	private static boolean wasKeyReleased(final int n) {
		return (keysReleased & n) != 0;
	}

	// Returns true while one of the given keys is held.
	private static boolean isKeyDown(final int n) {
		return (keysDown & n) != 0;
	}

	// Maps a score to a rating count used by the level menu.
	private static int starsFromScore(final int percent) {
		// 0 gives no stars, but any other value below 30, including a negative one, gives one
		// star; 85 gives 4.
		if (percent >= 90) {
			return 5; // full stars
		} else if (percent >= 80) {
			return 4; // four star rating
		} else if (percent >= 50) {
			return 3; // three star rating
		} else if (percent >= 30) {
			return 2; // two stars rating
		} else if (percent != 0) {
			return 1; // one star rating
		} else {
			return 0; // no star rating
		}
	}

	private void updateCareerMenu() {
		handleCareerMenuKeys();
	}

	private void updateLevelLock() {
		int unlocked = 0;
		for (int i = chapterRanges[currentChapter * 3]; i <= chapterRanges[currentChapter * 3 + 1]; i++) {
			if (levelRecords[i] > 0) {
				unlocked++;
			}
		}
		if (unlocked >= (chapterRanges[unlockedChapter * 3 + 1] - chapterRanges[unlockedChapter * 3])) {
			lastSongShown = 1;
		} else {
			lastSongShown = 0;
		}
	}

	private void drawCareerLevels() {
		int row = 0;
		int count = 0;
		int itemHeight = hudSprites[1].getFontHeight() + (hudSprites[1].lineSpacing << 1) - 2;
		int itemSpacing = itemHeight + hudSprites[GFX_ICONS].getFrameHeight(11);
		int y = menuBarsSprite.getFrameHeight(row);
		// Shows at most four rows starting at scrollOffset. In state 5 only the selected row is
		// drawn.
		for (int v = chapterRanges[currentChapter * 3 + row] + scrollOffset; (v <= chapterRanges[currentChapter * 3 + 1]) && (count < 4); v++, count++) {
			if ((careerMenuState != 5) || (v == selectedLevel)) {
				if ((lastSongShown == 0) && (v == chapterRanges[currentChapter * 3 + 1])) {
					continue;
				}

				// In state 5 the selection blinks, toggling every two frames on bit 1 of
				// frameCounter.
				boolean isSelected = (v == selectedLevel) && ((careerMenuState != 5) || ((frameCounter & 2) != 0));
				boolean isAnimating = (careerMenuState == 2) && (v == countingLevel);
				int stars = 0;

				if (isAnimating) {
					stars = starsFromScore(countedScore);
					if (blinkPhase != 0) {
						// Drops one star on alternate blink phases so the newest star flashes
						// while counting.
						stars--;
					}
				} else {
					stars = starsFromScore(levelRecords[v]);
				}

				String label;
				if (v == 0) {
					label = getText(275);
					drawText((isSelected ? 1 : 0), hudSprites[1], label, 120, y, 17);
					if (v == selectedLevel) {
						measureLabel(label, y);
					}
				} else {
					int index = levelTable[6 * v + 0];
					label = getText(276 + index);
					drawText((isSelected ? 1 : 0), hudSprites[1], label, 120, y, 17);
					if (v == selectedLevel) {
						measureLabel(label, y);
					}
				}

				// Five star slots centred on x = 120. Slot star is filled when stars >= star + 3,
				// so 3 stars fill the three leftmost slots.
				for (int star = -2; star <= 2; star++) {
					if (stars >= star + 2 + 1) {
						hudSprites[GFX_ICONS].drawFrame(11, 120 + (star * hudSprites[GFX_ICONS].getFrameWidth(11)), y + itemHeight + 2, 0);
					}
				}
			}
			y += itemSpacing;
		}

		if (careerMenuState == 2) {
			updateStreaks();
		}
		drawMenuCursor();
	}

	private void drawPageArrows() {
		if ((careerMenuState == 5) || (careerMenuState == 3)) {
			return;
		}
		// No page arrows for a menuLayouts row of four entries.
		if (menuLayouts[menuScreen].length == 4) {
			return;
		}
		if ((unlockedChapter != 0) || (allUnlockedCheat)) {
			if (currentChapter != 0) {
				hudSprites[GFX_ICONS].drawFrame(9 + blinkPhase, 0, 150, 0);
			}
			// The right arrow shows only when a further group can be reached.
			if ((!allUnlockedCheat) && (currentChapter < unlockedChapter) || (allUnlockedCheat) && (currentChapter < chapterRanges.length / 3 - 1)) {
				hudSprites[GFX_ICONS].drawFrame(7 + blinkPhase, 240, 150, 0);
			}
		}
	}

	private void handleCareerMenuKeys() {
		setSoftKeys(2);

		int inputLocked = (careerMenuState == 5) ? 1 : 0;

		// Each mask joins two key bits from keyToBit: 8256 is 8192 + 64 (NUM6), 4112 is 4096 + 16
		// (NUM4), 2304 is 2048 + 256 (NUM8), 1028 is 1024 + 4 (NUM2).
		if (wasKeyPressed(8256) && (inputLocked == 0)) {
			currentChapter++;
			// Without allUnlockedCheat, groups past unlockedChapter cannot be reached.
			if (!allUnlockedCheat && currentChapter > unlockedChapter || allUnlockedCheat && currentChapter >= (chapterRanges.length / 3)) {
				currentChapter--;
			} else {
				selectedLevel = chapterRanges[currentChapter * 3];
				menuRow = 0;
				animTimer = 0;
				scrollOffset = 0;
			}
			updateLevelLock();
			return;
		}
		if (wasKeyPressed(4112) && (inputLocked == 0)) {
			currentChapter--;
			if (currentChapter < 0) {
				currentChapter = 0;
			} else {
				animTimer = 0;
				menuRow = 0;
				selectedLevel = chapterRanges[currentChapter * 3];
				scrollOffset = 0;
			}
			updateLevelLock();
			return;
		}
		if (wasKeyPressed(2304) && (inputLocked == 0)) {
			menuRow++;
			// Wraps to the first item after the last; when lastSongShown is 0 the group's last item is
			// hidden, so the wrap happens one item earlier.
			if ((menuRow > (chapterRanges[currentChapter * 3 + 1] - chapterRanges[currentChapter * 3])) || (menuRow == chapterRanges[currentChapter * 3 + 1] - chapterRanges[currentChapter * 3] && lastSongShown == 0)) {
				menuRow = 0;
				scrollOffset = 0;
			}
			selectedLevel = chapterRanges[currentChapter * 3] + menuRow;
			animTimer = 0;
			// Keeps the cursor inside the four visible rows. With menuRow 5 and scrollOffset 1,
			// the gap is 4, so scrollOffset becomes 2 and rows 2 to 5 show.
			if (menuRow - scrollOffset >= 4) {
				scrollOffset = menuRow - 4 + 1;
			}
			showInfoText(376 + selectedLevel);
		}
		if (wasKeyPressed(1028) && (inputLocked == 0)) {
			menuRow--;
			if (menuRow < 0) {
				// Wrapping upward lands on the last item, or on the one before it while the last
				// is hidden.
				menuRow = (chapterRanges[currentChapter * 3 + 1] - chapterRanges[currentChapter * 3]);
				if (lastSongShown == 0) {
					menuRow = chapterRanges[currentChapter * 3 + 1] - chapterRanges[currentChapter * 3] - 1;
				}
				if (menuRow - scrollOffset >= 4) {
					scrollOffset = menuRow - 4 + 1;
				}
			}
			if (menuRow - scrollOffset < 0) {
				scrollOffset = menuRow;
			}
			selectedLevel = chapterRanges[currentChapter * 3] + menuRow;
			animTimer = 0;
			showInfoText(376 + selectedLevel);
		}
		switch (careerMenuState) {
		case 1:
			if (scoreChanged) {
				scoreChanged = false;
				careerMenuState = 3;
				openDialog(1);
				return;
			}
			break;
		case 2:
			// Counts up by 2 per frame until it passes the row's score, so the stars fill in
			// gradually.
			countedScore = countedScore + 2;
			if (countedScore > levelRecords[countingLevel]) {
				if (isChapterComplete()) {
					scoreChanged = false;
					careerMenuState = 3;
					openDialog(1);
				} else {
					clearStreaks();
					careerMenuState = 1;
				}
				return;
			}
			break;
		case 3:
			if (dialogMode == 5) {
				careerMenuState = 1;
				clearStreaks();
				unlockedChapter++;
				currentChapter = unlockedChapter;
				selectedLevel = chapterRanges[currentChapter * 3];
				setMenuScreen(4);
				showInfoText(401 + unlockedChapter);
				animTimer = 0;
				saveGame();
				return;
			}
			break;
		case 4:
			if (blinkCount == 4) {
				animTimer = 1000;
				saveGame();
				careerMenuState = 1;
				return;
			}
			break;
		case 5:
			setSoftKeys(20);
			if (blinkCount == 4) {
				loadingStep = loadingStep * -1;
				appState = STATE_MENU_LOADING;
			}
			break;
		}
	}

	private void drawMenuCursor() {
		if (careerMenuState == 5) {
			return;
		}
		hudSprites[GFX_ICONS].drawFrame(13 + blinkPhase, 120, menuBarsSprite.getFrameHeight(0) - 2, 0);
		hudSprites[GFX_ICONS].drawFrame(15 + blinkPhase, 120, 240 + 4 - menuBarsSprite.getFrameHeight(1) - 10, 0);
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
		if (gameMode == 4) {
			sparkleBursts = 4;
		} else if (gameMode == 2) {
			sparkleBursts = 2;
		} else if (gameMode == 1) {
			sparkleBursts = 0;
		} else {
			sparkleBursts = 8;
		}
	}

	private void clearSparkleLife() {
		sparkleBursts = 0;
	}

	private void reseedSparkles() {
		// sparkleBursts is the number of bursts left; every reseed uses one, and a non-positive
		// count stops reseeding.
		sparkleBursts--;
		if (sparkleBursts <= 0) {
			return;
		}
		for (int v = 0; v < sparkles.length; v++) {
			sparkles[v] = (sparkles[v] & ~0xFF) | (((byte) randomRange(0, 6)) & 0xFF);
			sparkles[v] = (sparkles[v] & ~0xFF00) | ((((byte) randomRange(0, 6)) & 0xFF) << 8);
			sparkles[v] = (sparkles[v] & ~0xFF0000) | ((((byte) randomRange(1, 10)) & 0xFF) << 16);
			// The top byte holds the y speed; fadeSparkles shifts it with >>, which stays positive
			// while the speed is below 128.
			sparkles[v] = (sparkles[v] & 0xFFFFFF) | ((((byte) randomRange(1, 10)) & 0xFF) << 24);
		}
		// Frames until the next burst.
		sparkleTimer = 10;
	}

	private void dropSparkles() {
		sparkles = null;
	}

	private void fadeSparkles() {
		if (sparkleBursts <= 0) {
			return;
		}
		if ((sparkles != null) && ((appState == 6) || (gameMode == 4) || (gameMode == 2))) {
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
		sparkleTimer--;
		if (sparkleTimer <= 0) {
			reseedSparkles();
		}
	}

	private void initStreaks() {
		streaks = new int[10];
		reseedStreaks();
	}

	private void reseedStreaks() {
		for (int v = 0; v < streaks.length; v++) {
			streaks[v] = (streaks[v] & ~0xFF) | (((byte) randomRange(0, 120)) & 0xFF);
			// Values 128 to 150 turn negative in the byte cast; the 0xFF mask restores them.
			streaks[v] = (streaks[v] & ~0xFF00) | ((((byte) randomRange(0, 150)) & 0xFF) << 8);
			streaks[v] = (streaks[v] & ~0xFF0000) | ((((byte) randomRange(1, 5)) & 0xFF) << 16);
		}
		// Frames until the streaks are reseeded.
		streakTimer = 15;
	}

	private static void clearStreaks() {
		streaks = null;
	}

	private void updateStreaks() {
		if (streaks == null) {
			initStreaks();
			return;
		}
		for (int v = 0; v < streaks.length; v++) {
			// The cross size cycles 0 to 4, one step per frame.
			streaks[v] = (streaks[v] & ~0xFF0000) | (((((streaks[v] & 0xFF0000) >> 16) + 1) % 5) & 0xFF) << 16;
		}
		drawStreaks();
	}

	private void drawStreaks() {
		screenGraphics.setColor(0xFFFFFF);
		for (int v = 0; v < streaks.length; v++) {
			// Each streak is a plus sign centred at (x + 60, y + 75), with arms half the cycled
			// size.
			screenGraphics.drawLine((streaks[v] & 0xFF) - ((((streaks[v] & 0xFF0000) >> 16) >> 1)) + 60, ((streaks[v] & 0xFF00) >> 8) + 75, (streaks[v] & 0xFF) + ((((streaks[v] & 0xFF0000) >> 16) >> 1)) + 60, ((streaks[v] & 0xFF00) >> 8) + 75);
			screenGraphics.drawLine((streaks[v] & 0xFF) + 60, ((streaks[v] & 0xFF00) >> 8) - ((((streaks[v] & 0xFF0000) >> 16) >> 1)) + 75, (streaks[v] & 0xFF) + 60, ((streaks[v] & 0xFF00) >> 8) + ((((streaks[v] & 0xFF0000) >> 16) >> 1)) + 75);
		}
		streakTimer--;
		if (streakTimer <= 0) {
			reseedStreaks();
		}
	}

	private void resetTitle() {
		characterSprite = null;
		textReady = false;
		dropSparkles();
	}

	private void updateCongratsScreen() {
		drawCongratsCharacter();
		if (congratsReady == 0) {
			fadeSparkles();
			congratsTime += (int) frameDelta;
			// The title screen moves on once frameDelta adds up to 3000.
			if (congratsTime >= 3000) {
				congratsReady = 1;
				setSoftKeys(0);
			}
		}
	}

	private void drawCongratsCharacter() {
		menuSprites[careerCharacter].drawFrame(0, 80, menuBarsSprite.getFrameHeight(0), 0);
		characterSprite.drawSequence(7, characterFrame, 80 + 80 + (characterSprite.getFrameWidth(0) >> 1) - 10, menuBarsSprite.getFrameHeight(0) + characterSprite.getFrameHeight(0), 0);
		// Advances every other frame and then holds on the last frame of animation 7.
		characterFrame = characterFrame + (frameCounter & 1);
		if (characterSprite.getFrameCount(7) <= characterFrame) {
			characterFrame = characterSprite.getFrameCount(7) - 1;
		}
	}

	private void enterIntro() {
		dialogMode = 5;
		panelHeight = 56;
		drawMessagePanel(100, true);
		if (blinkPhase == 0) {
			drawTextLine(0, getText(435), 120, 75 * 3, 3);
		}
	}

	private static void loadTrack(int track) {
		if (soundStreams[track] != null) {
			return;
		}
		int index = 0, skip = 0;
		// Tracks are packed into resource files /s1 to /s5, with tracksPerPack giving the count
		// per file (11 in all, matching soundStreams). Track 5 skips 2 + 2, so it is entry 1 of
		// /s3.
		while ((index < tracksPerPack.length) && (track >= skip + tracksPerPack[index])) {
			skip += tracksPerPack[index++];
		}
		loadPack("/s" + (index + 1));
		byte[] data = takeChunk(track - skip);
		unloadPack();
		try {

			soundStreams[track] = new ByteArrayInputStream(data);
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
		if (loadedTrack >= 0) {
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

	private static void queueTrack(final int keyRepeat, final int track) {
		if (track < 0) {
			return;
		}
		if (musicOn) {
			// While a request is pending, later ones are ignored until playQueued runs.
			if ((playRequested) && (requestedTrack != -1)) {
				return;
			}
			requestedTrack = track;
			queuedTrack = keyRepeat;
			playRequested = true;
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
			newPlayer = Manager.createPlayer(soundStreams[track], mimeTypes[trackFormats[track]]);
			newPlayer.prefetch();
		} catch (Exception exception) {
		}
		// Any failure leaves null, which callers test before use.
		return newPlayer;
	}

	private static void playQueued() {
		if ((!musicOn) || (requestedTrack < 0)) {
			return;
		}
		stopAndRewind();
		// Reuses the open player only when it already holds the queued track.
		if (loadedTrack != requestedTrack) {
			closePlayer();
		}
		playRequested = false;
		try {
			if (player == null) {
				player = createPlayer(requestedTrack);
			}
			if (player != null) {
				player.start();
				currentVolume = 126;
				loadedTrack = requestedTrack;
				if (resumedFromHide) {
					if ((appState == 6) || (appState == 10)) {
						resumedFromHide = false;
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void stopAndRewind() {
		if (loadedTrack >= 0) {
			try {
				if (player != null) {
					currentVolume = 126;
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
			currentVolume = volume;
			if (player != null) {
				((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void seekTrack(long time) {
		if (loadedTrack < 0) {
			return;
		}
		try {
			if (player != null) {
				player.setMediaTime(time);
			}
		} catch (Exception e) {
		}
	}

	private static boolean sendMidiControl(int channel, int volume) {
		if (loadedTrack < 0) {
			return false;
		}
		MIDIControl mc = null;
		if ((player != null)
				&& (mc = (MIDIControl) player.getControl("MIDIControl")) != null) {
			// 0xB0 | channel is a MIDI control change on that channel; controller 7 is channel
			// volume, and volume is the level, 0 to 127.
			mc.shortMidiEvent(0xb0 | channel, 7, volume);
			return true;
		}
		return false;
	}

	private static void initAudio() {
		// Releasing first closes any player still open; 11 slots match the track count.
		releaseAudio();
		currentVolume = 0;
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
		if (volumeDelay > 0) {
			// Counts down by frameDelta; once it reaches zero delayedVolume is applied as the volume,
			// once.
			volumeDelay -= frameDelta;
			if (volumeDelay <= 0) {
				setVolume(delayedVolume);
			}
		}
	}
}
