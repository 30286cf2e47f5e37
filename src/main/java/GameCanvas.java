import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas. Runs the game loop on the display thread and holds the
 * shared game state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // Reference to the parent midlet
    public static WOF midlet;

    /**
     * hideNotify sets this to null unless systemScreen is 1 or 2.
     */
    public static CanvasGraphics currentGraphics = null;
    // Default font used for text rendering
    public static Font font;
    /**
     * run sets this to 2 when it handles a resume after hideNotify.
     */
    public static int fontReloads = 0;
    public static int leftSoftPressed;
    public static int rightSoftPressed;
    /** Basic countdown timer */
    public static int tick;
    // Primary message display (used for general text/dialog)
    public static String[] softKeyLabels = { "", "" };
    public static long heldActions;

    public static int[] keyStates = new int[8];
    public static int[] keyMasks = new int[7];
    public static int[] keyActions = new int[21];
    public static int[] gameVars = new int[144];
    public static boolean unpausing;
    public static boolean running;
    public static boolean[] dirPressed = new boolean[20];

    // Entity data arrays (94 entities max)
    public static int[] spriteIds = new int[94];
    public static int[] drawOffsetX = new int[94];
    public static int[] drawOffsetY = new int[94];
    public static int[] actionIds = new int[94];
    public static int[] frameTimer = new int[94];
    public static int[] actionPos = new int[94];
    public static boolean[] spriteActive = new boolean[94];
    public static boolean[] spriteHidden = new boolean[94];
    public static boolean[] alwaysAnimate = new boolean[94];
    public static int[] entityMode = new int[94];
    public static int[] flags = new int[94];
    public static boolean[] facesRight = new boolean[94];
    public static int[] rotation = new int[94];
    public static int[] paletteVariant = new int[94];
    public static int[] drawOrder = new int[94];
    public static int[] drawDepth = new int[94];
    public static boolean animationsOn;
    public static int[] spriteType = new int[94];
    public static int[] posX = new int[94];
    public static int[] posY = new int[94];
    public static int[] posZ = new int[94];
    public static int[] accelZ = new int[94];
    public static int[] velX = new int[94];
    public static int[] velY = new int[94];
    public static int[] velZ = new int[94];
    public static int[] dirX = new int[94];
    public static int[] animFrom = new int[94];
    public static int[] targetZ = new int[94];
    public static int[] homeX = new int[94];
    public static int[] stateTimer = new int[94];
    public static int[] cooldown = new int[94];
    public static int[] spacingMode = new int[94];
    public static int[] cellCount = new int[94];
    public static int[] wanderTimer = new int[94];
    public static int[] wanderMoving = new int[94];
    public static int[] hitPoints = new int[94];
    public static int[] maxHitPoints = new int[94];
    public static int[] knockMeterTimer = new int[94];
    public static int[] reward = new int[94];
    public static int[] attackAction = new int[94];
    public static int[] linkedSprite = new int[94];
    public static boolean[] hasShadow = new boolean[94];
    public static int[] spriteFlags = new int[94];
    public static int[] state = new int[94];
    public static int[] spriteSubtype = new int[94];
    public static int[] gravity = new int[94];
    public static int[] hitSound = new int[94];
    public static int[] hitStun = new int[94];
    public static int[] knockPower = new int[94];
    public static int[] knockMeter = new int[94];
    public static int[] attackDamage = new int[94];
    public static int[] dropId = new int[94];
    public static boolean[] facesLeft = new boolean[94];
    public static int[] bodyX = new int[94];
    public static int[] bodyY = new int[94];
    public static int[] bodyHalfW = new int[94];
    public static int[] bodyHalfH = new int[94];
    public static int[] attackX = new int[94];
    public static int[] attackY = new int[94];
    public static int[] attackHalfW = new int[94];
    public static int[] attackHalfH = new int[94];
    public static int[] hitList = new int[94];

    public static short[] hudX = new short[4];
    public static short[] hudY = new short[4];
    public static boolean redrawAll;
    public static boolean redrawHud;
    public static boolean showHud;
    public static boolean showMap;
    public static boolean levelReady;
    public static int[] settings = new int[17];
    public static short[] commandData = new short[192];
    public static boolean commandActive;
    public static boolean commandDone;
    public static short[] stageTimeLeft = new short[6];
    public static boolean attributesChanged;
    public static boolean dataLoaded;
    public static boolean stageLoaded;
    public static boolean textLoaded;
    public static boolean imagesLoaded;
    public static short[] entityData = new short[6];
    public static short[] attributeLimits;
    public static short[] attributeBase;
    public static short[] bonusMarkerX = new short[10];
    public static short[] bonusMarkerY = new short[10];
    public static boolean menuOpen;
    public static short[] sceneActors = new short[6];
    public static boolean[] actorMovingX = new boolean[6];
    public static boolean[] actorMovingY = new boolean[6];
    public static boolean[] actorDriftingY = new boolean[6];
    public static boolean[] actorTimedWalk = new boolean[6];
    public static boolean[] actorAirborne = new boolean[6];
    public static boolean[] actorAwaitScreenX = new boolean[6];
    public static boolean locked;
    public static boolean bottomBoxShown;
    public static boolean ended;
    public static boolean followCamera;
    public static Image[] images = new Image[861];
    public static Image tintedLogo = null;
    public static Image logoImage = null;
    public static Image arrowImage = null;
    public static int imageCount;
    public static boolean busy = false;
    public static int imageLoadCount = 0;
    public static Image spriteSheet = null;
    public static short[] imageSlots = new short[449];
    public static short[][] variantSlots = new short[3][114];
    public static short[] mirroredImageIds = new short[12];
    public static short[] iconIds = new short[7];
    public static int drawPhase;
    public static int drawStep;
    public static int activeSlot = -1;
    /**
     * imageBytes and recordIds both have 26 slots, indexed together.
     */
    public static byte[][] imageBytes = new byte[26][];
    public static short[] recordIds = new short[26];
    public static byte[] buffer = new byte[137];
    public static short[] mirroredFrames = new short[64];
    /**
     * extraSourceIds and extraPaletteIds both have 110 entries, indexed together.
     */
    public static short[] extraSourceIds = new short[110];
    public static byte[] extraPaletteIds = new byte[110];
    public static byte[][] defaultImageBytes = new byte[7][];
    public static int[] auxValues = new int[32];
    // Messages for different languages (5 languages, 332 messages each)
    public static String[][] messages = new String[5][332];
    public static short[][] levelImageLoads;
    public static short[][] attackStates;
    public static short[][] scriptRows;
    public static short[][] enemyHitBoxes;
    public static short[][] bank3HitBoxes;
    public static short[][] script;
    public static short[][] skillTable;
    public static short[][] enemyHitPoints;
    public static short[] killScores;
    public static short[] hitScores;
    public static short[] objectFrames;
    public static short[] eventData = null;
    public static short[] walkableBoxData = null;
    public static short[] levelFrameData = null;
    public static short[][][] levelMaps = new short[5][][];
    public static short[][] hitMap;
    public static short[] currentMap;
    public static short[][] animScripts;
    public static boolean enemyImagesReleased;
    public static int confirmWaitTicks = -2;
    /**
     * Counts frames in run and wraps to 0 after 1000.
     */
    public static int frameCounter = 0;
    public static boolean frameReady;
    public static boolean updateIdle;
    public static String resourcePrefix;
    public static int[] imageOffsets;
    public static int chunkCount;
    public static int[] dataOffsets;
    public static int systemScreen;
    public static int loadError;
    public static int languageFixed = 0;
    public static int mountVariant = 0;
    public static int bossPhase = 0;
    /**
     * Resume state: 0 is normal, 1 is set by hideNotify, and 2 lasts for the single frame in which
     * run handles the resume.
     */
    public static int inputFrozen = 0;
    public static int bonusTimeDivisor = 10;
    public static int continueLoading = 0;
    public static int textOffsetY = 0;
    public static boolean drawingHud = false;
    public static boolean stageMusicPending = false;
    public static int reloadFlag = 0;
    public static int phase = 0;
    public static int cursorMarkMode = 0;
    public static long lastVibrateTime = 0L;
    public static int frameIndex = 0;
    public static int tickIndex = 0;
    public static short[] spriteImageCounts = { 39, 38, 46, 40, 40 };
    public static int[] imageBaseIndex = { 0, 39, 77, 123, 163 };
    public static short[][] menuRows = { { 56, 122, 166, 56, 100, 144, 188 },
        { 106, 150, 194, 106, 150, 194, 238 } };
    public static short[] weaponReach = { 0, 22, 0, 30, 30, 30, 30, 30 };
    public static short[] weaponDamage = { 0, 24, 16, 20, 18, 22, 14, 14 };
    public static short[] weaponDurability = { 0, 28, 32, 28, 28, 20, 20, 28 };
    public static int[] weaponWear = { 0, 0, 0, 0, 0, 0, 0, 0 };
    public static short[] comboNext = { 0, 0, 0, 4, 6, 0, 0, 0, 10, 11, 0, 0,
        0, 0 };
    public static short[] levelTable = { 0, 1, 2, 4, 9, 10 };
    public static short[] stageTimeLimits = { 180, 180, 360, 420, 360, 15 };
    public static short[] weaponFrames = { 0, 8352, 8353, 8356, 8359, 8361, 8371,
        8371 };
    // Score thresholds for extra lives
    public static int[] scoreThresholds = { 100000, 300000, 500000, 1000000,
            Integer.MAX_VALUE };
    public static short[] timeBonusRates = { 300, 700, 800, 1000, 3000, 4000 };
    public static short[] rushThreshold = { 95, 40, 95, 70, 70, 40, 1, 70, 70, 70,
        70, 70, 50 };
    /**
     * The groups cover indices 0..22 in order with no gaps. The last group is empty, so readers
     * must handle zero length.
     */
    public static short[][] groupIndices = { { 0, 1 }, { 2, 3, 4, 5, 6 },
        { 7, 8, 9, 10, 11 }, { 12, 13, 14, 15, 16, 17 }, { 18, 19, 20, 21, 22 },
        new short[0] };
    public static short[] anchorX = { 33, 52, 31, 31, 51 };
    public static short[] anchorY = { -8, -8, -16, -12, -4 };
    public static short[][] timingTable = { { 200, 250, 300 }, { 200, 250, 300 },
        { 500, 300, 200 }, { 500, 150, 150 }, { 500, 300, 200 } };
    public static int[] stageClearBonus = { 12000, 20000, 15000, 25000, 80000, 90000 };
    public static short[] pointOffsets = { -8, -23, 6, -17, -6, -14, 10, -7, -4,
        -3, -28, -17, -38, -10, -20, -10, -29, -1, -17, 1 };
    public static short[] boxCoords = { 132, 24, 137, 50, 143, 11, 137, 40, 113,
        60, 0, 0 };
    public static short[] shotVelZ = { 0, 512, 1024 };
    public static short[] shotPosZ = { -9216, -8704, -8192 };
    public static short[] offsetsFar = { -16384, -15616, -14848 };
    public static short[] variantCounts = { 2, 1, 3, 2, 1, 2, 3, 3, 1, 1, 1, 1, 1,
        1, 1 };
    // RGB colours
    public static int[] colors = { 16711680, 16776960, 1113872, 16711935, 65535,
        16777215, 16777215, 16777215, 16777215 };
    public static short[] spacingTable = { 0, 0, 0, 48, 48, 64, 48, 48, 48, 96,
        96, 96, 96, 96, 96, 64 };
    public static short[] vectorTable = { 84, 36, -84, 52, 84, -36, 120, 0, -84,
        -52, 84, 36 };
    public static short[] shiftTable = { -18, -10, -8, -6, -4, -2, 0, 0, 0, 0, 2,
        4, 6, 10, 18, -8, -6, -4, -2, 2, 4, 6, 8 };
    /**
     * Holds 12 x,y pairs, and the last six pairs repeat the first six.
     */
    public static short[] positionPairs = { 40, 166, 50, 196, 30, 226, 100, 166,
        110, 196, 90, 226, 40, 166, 50, 196, 30, 226, 100, 166, 110, 196, 90,
        226 };
    public static short[] specialIds = { 116, 117, 118 };
    public static short[][] animImageIds = {
        { 637, 638, 639, 640, 641, 642, 643, 644, 645, 646, 647, 648, 649, 650,
            651, 652 },
        { 653, 654, 655, 656, 657, 658, 659, 660, 661, 662, 663 },
        { 664, 665, 666, 667, 668, 669, 670, 671, 672, 673, 674 },
        { 675, 676, 677, 678, 679, 680, 681, 682, 683, 684, 685, 686, 687, 688,
            689, 690, 691, 692, 693 },
        { 694, 695, 696, 697, 698, 699, 700, 701, 702, 703, 704, 705 },
        { 706, 707, 708, 709, 710, 711, 712, 713, 714, 715, 716, 717 },
        { 745, 746, 747, 748, 749 }, { 316, 317, 324, 330 },
        { 312, 314, 323, 329 }, { 309, 311, 322, 326 }, { 319, 331, 332, 333 },
        { 304, 305, 320, 328 } };
    public static byte[][][] animImageData = null;
    public static short[][] effectImageIds = {
        { 527, 528, 529, 530, 531, 532, 533, 534, 535, 536, 537, 538, 539, 540,
            541 },
        { 542, 543, 544, 545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555,
            556, 557, 558 },
        { 559, 560, 561, 562, 563, 564, 565, 566, 567, 568, 569, 570, 571 },
        { 572, 573, 574, 575, 576, 577, 578, 579, 580, 581, 582, 583, 584, 585,
            586, 587, 588, 589, 590, 591, 592, 593 },
        { 594, 595, 596, 597, 598, 599, 600, 601, 602, 603, 604, 605, 606, 607,
            608, 609, 610, 611, 612 },
        { 613, 614, 615, 616, 617, 618, 619, 620, 621, 622 } };
    public static byte[][][] effectImageData = null;
    public static byte[][][] enemyVariantsPending = new byte[6][3][];
    public static byte[] enemyGroupLoads = new byte[6];
    public static byte[] effectGroupLoads = new byte[6];
    /**
     * enemyGroupWidths and effectGroupWidths give each image group's width for the view test in
     * loadSpriteLayerImages, with six entries like enemyGroupLoads, effectGroupLoads and enemyVariantsPending.
     */
    public static short[] enemyGroupWidths = { 93, 111, 105, 89, 76, 89 };
    public static short[] effectGroupWidths = { 136, 145, 186, 116, 128, 82 };
    public static short[][] stageImageIds = { { 396, 404, 405, 634, 635, 636 },
        { 412, 413, 543, 544, 545, 631, 632, 634, 635, 636, 638, 648 },
        { 435, 614, 615, 616, 617, 620 },
        { 460, 462, 472, 473, 476, 614, 615, 616, 617, 620 },
        { 614, 615, 616, 617, 620, 630, 633, 492, 494, 495, 496 }, { 492 },
        { 460, 462, 472, 473, 476, 513, 514, 515, 516, 517, 518, 519, 520, 521,
            522, 523, 524, 623, 624, 625, 626, 627, 628, 629 },
        { 416, 417, 525, 526, 731, 732, 733, 734, 735, 736, 737, 738, 739 } };
    public static byte[][] cachedBytes = null;
    // Per-language text stored as character codes
    public static byte[][] languageTextBytes = {
        { 78, 79, 87, 32, 76, 79, 65, 68, 73, 78, 71, 46, 46, 46 },
        { 67, 65, 82, 73, 67, 65, 77, 69, 78, 84, 79, 32, 73, 78, 32, 67, 79,
            82, 83, 79 },
        { 76, 65, 68, 69, 86, 79, 82, 71, 65, 78, 71, 32, 76, -61, -124, 85,
            70, 84 },
        { 67, 72, 65, 82, 71, 69, 77, 69, 78, 84, 46, 46, 46 },
        { 67, 65, 82, 71, 65, 78, 68, 79, 46, 46, 46 } };
    public static byte[] textBytes = { 69, 78, 68 };
    private static int screenHeight;
    private static int screenWidth;
    private static boolean compact = false;
    private static String[] wrappedLines;
    static {
        new Random();
        short[] indexOrder = new short[] { 0, 1, 2, 3 };
        int[] skillLabels = new int[] { 42, 53, 50, 54, 52, 42 };
        int[] menuLabels = new int[] { 42, 50, 52, 51, 50, 56, 42 };
    }

    private CanvasGraphics graphics;
    private long frameStartTime = 0L;
    // Timing and frame management
    private int playAreaOffsetY = 28;
    private short[] marqueeCounters = new short[2];

    private MusicPlayer musicPlayer;
    private boolean hidden = false;
    private int cursorRow = 0;
    private boolean canMoveDown = false;
    private boolean canMoveUp = false;

    private int pageStart = 0;

    private boolean canScrollDown = false;
    private boolean canScrollUp = false;
    private int settingsPage = 0;
    private int fadeTarget = 0;
    private Image introLogo = null;
    private boolean introPlaying = true;
    /**
     * Intro length in milliseconds, counted down by elapsed time in run.
     */
    private int introTimer = 1200;
    private boolean debugMode = false;
    /**
     * Number of frames counted in the last one-second window, updated in run.
     */
    private long fps = 0L;
    private long fpsAccum = 0L;
    private int fpsFrames = 0;
    private long frameStart = 0L;
    public int popupTextId = 0;
    private boolean cheatMode = false;
    /**
     * There are five labels, in the same language order as the rows of aboutTexts.
     */
    private String[] aboutLabels = { "ABOUT", "SU", "\u00dcBER", "A PROPOS",
            "INFORMACI\u00d3N" };

    private String[][] aboutTexts =

    {

          { "Developed and Distributed by EXAMPLESOFT.", "Support contact: support@examplesoft.example", "Version: " }, // EN (index 0)
          { "Sviluppato & distribuito da EXAMPLESOFT.", "Supporto: support@examplesoft.example", "Versione: " }, // IT (index 1)
          { "Entwickler & Herausgeber EXAMPLESOFT.", "Support: support@examplesoft.example", "Version: " }, // DE (index 2)
          { "D\u00e9velopp\u00e9 & distribu\u00e9 par EXAMPLESOFT.", "Support technique: support@examplesoft.example", "Version: " }, // FR (index 3)
          { "Desarrollado & Distribuido por EXAMPLESOFT.", "Contacto de Apoyo: support@examplesoft.example", "Versi\u00f3n: " }, // ES (index 4)
    };

    private String[] appInfo = new String[2];
    private String indentMarker = "   ";

    /**
     * Stores the owner in the static midlet field, so the last canvas constructed is the one all
     * static code reaches.
     */
    public GameCanvas(WOF owner) {
        midlet = owner;
        gameVars[6] = 18;
        gameVars[3] = 0;
        // systemScreen starts at 1, one of the two codes for which hideNotify keeps currentGraphics.
        systemScreen = 1;
        frameReady = true;
        updateIdle = true;
        this.graphics = new CanvasGraphics();
        this.musicPlayer = new MusicPlayer();
        this.setFullScreenMode(true);
    }

    /**
     * The cached size is a snapshot from the moment this is called.
     */
    public final void updateScreenSize() {
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
    }

    /**
     * Resets settings, key state and the keyActions table. Any exception is swallowed, which leaves
     * only the values set before it.
     */
    void initGameData() {
        try {
            // All 17 settings are zeroed first, so only the nonzero values below matter.
            // settings[16] alone is -1.
            for (int index = 0; index < 17; ++index) {
                settings[index] = 0;
            }
            settings[0] = 0;
            settings[1] = 3;
            settings[2] = 0;
            settings[3] = 1;
            settings[5] = 1;
            settings[8] = 0;
            settings[6] = 0;
            settings[4] = 0;
            settings[7] = 0;
            settings[9] = 1;
            settings[16] = -1;

            gameVars[124] = -1;
            gameVars[143] = -1;
            gameVars[56] = 0;
            loadError = 0;
            gameVars[56] = 0;
            gameVars[57] = 0;
            loadFonts();
            // Indices 5..16 map to 1..12 and indices 0..4 map to 13..17, for example keyActions[0]
            // = 13. Indices 17 and 18 get -1 and -2, and 19 and 20 get 0.
            keyActions[5] = 1;
            keyActions[6] = 2;
            keyActions[7] = 3;
            keyActions[8] = 4;
            keyActions[9] = 5;
            keyActions[10] = 6;
            keyActions[11] = 7;
            keyActions[12] = 8;
            keyActions[13] = 9;
            keyActions[14] = 10;
            keyActions[15] = 11;
            keyActions[16] = 12;
            keyActions[0] = 13;
            keyActions[1] = 14;
            keyActions[2] = 15;
            keyActions[3] = 16;
            keyActions[4] = 17;
            keyActions[17] = -1;
            keyActions[18] = -2;
            keyActions[19] = 0;
            keyActions[20] = 0;
            clearKeyStates();
            initKeyMasks();
            this.readAppProperties();

            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Runs one frame per call on the display thread and then queues the next call with
     * callSerially. Every path requeues, including a swallowed exception, so the loop never ends
     * by itself.
     */
    public final void run() {
        try {
            // Intro screen: count down its display time before the game loop starts
            if (this.introPlaying) {
                if (this.frameStart == 0L) {
                    this.frameStart = System.currentTimeMillis();
                }

                this.frameStartTime = System.currentTimeMillis();
                // The countdown subtracts wall-clock time, not the number of calls. From 1200,
                // with calls about 12 ms apart, the intro ends after roughly 100 calls.
                this.introTimer = (int) (this.introTimer
                                         - (this.frameStartTime - this.frameStart));
                if (this.introTimer < 0) {
                    this.introPlaying = false;
                    // The intro image is released before the first game frame. The return skips
                    // the game-loop body for this call.
                    this.introLogo = null;
                    Display.getDisplay(GameCanvas.midlet).callSerially(this);

                    return;
                }

                // The next intro call measures from now, so each time slice is subtracted once.
                this.frameStart = this.frameStartTime;
                Thread.sleep(10L);
                Display.getDisplay(GameCanvas.midlet).callSerially(this);

                return;
            }

            try {
                if (this.frameStart == 0L) {
                    this.frameStart = System.currentTimeMillis();
                }

                // While busy, a frame only swaps stage data. There is no paint, tick, key or game
                // update, and busy is cleared so the next frame runs normally.
                if (busy) {
                    releaseBlobs();
                    this.loadStageBlob();
                    busy = false;
                } else {
                    // Phase 2 lasts a single frame and is reset here before the repaint request.
                    if (phase == 2) {
                        phase = 0;
                    }

                    this.repaint();

                    // Timer countdown
                    if (tick > 0) {
                        --tick;
                    }

                    // frameCounter stays in 0..1000. Because of the pre-increment, 1000 is kept
                    // for one frame and 1001 wraps to 0.
                    if (++frameCounter > 1000) {
                        frameCounter = 0;
                    }

                    // Input is sampled just before updateGame, so the update acts on this frame's
                    // keys.
                    updateKeyState();
                    updateVibration();
                    this.updateGame();
                }

                // Resuming after the canvas was hidden
                if (inputFrozen == 1) {
                    // hideNotify sets state 1. Moving it to 2 here makes this resume block run
                    // once, and on the next frame the else branch resets it to 0.
                    inputFrozen = 2;
                    fontReloads = 2;
                    // If an error is pending, resuming only waits 500 ms and skips key and
                    // vibration handling.
                    if (systemScreen != 0) {
                        Thread.sleep(500L);
                    } else {
                        // This parses as unpausing || gameVars[4] != 0 || (gameVars[3] != 13 && gameVars[3]
                        // != 23). The else branch runs only when unpausing is false, gameVars[4]
                        // is 0 and gameVars[3] is 13 or 23. It clears keys, sets gameVars[4] to 1 and
                        // shows message 92.
                        if (unpausing || gameVars[4] != 0
                                || gameVars[3] != 13
                                && gameVars[3] != 23) {
                            resumeMusic();
                        } else {
                            stopMusic();
                            // A nonzero gameVars[4] makes the condition above true on later resumes,
                            // so the message appears once until gameVars[4] is reset.
                            gameVars[4] = 1;
                            setMessages(softKeyLabels[0], getString(92, 0));
                        }

                        if (lastVibrateTime > 0L) {
                            // Any pending vibration time is cut to 1 before updateVibration runs
                            // again.
                            lastVibrateTime = 1L;
                            updateVibration();
                        }

                        drawStep = 0;
                    }
                } else {
                    inputFrozen = 0;
                }

                // A negative gameVars[61] marks an error not yet handled. Setting it to 0 or 1 makes
                // this block run once per error: systemScreen 4 gives 1 and every other code gives 0.
                if (systemScreen != 0 && gameVars[61] < 0) {
                    if (systemScreen == 4) {
                        gameVars[61] = 1;
                    } else {
                        gameVars[61] = 0;
                    }

                    setMessages(" ", " ");
                    clearKeyStates();
                    // Code 12 comes from the frame exception handler below, and for it held keys
                    // are cleared as well.
                    if (systemScreen == 12) {
                        stopMusic();
                    }
                }

                // With frameCounter in 0..1000, a collection is requested every tenth frame, and
                // at the wrap both 1000 and 0 request one.
                if (frameCounter % 10 == 0) {
                    System.gc();
                }

                this.frameStartTime = System.currentTimeMillis();
                // Music starts only while hidden is false and settings[1] is nonzero.
                // initGameData sets settings[1] to 3.
                if (!this.hidden && settings[1] != 0) {
                    new Thread(this.musicPlayer).start();
                }

                // Each frame lasts at least 83 ms
                if (this.frameStartTime < this.frameStart + 83L) {
                    // For example, with frameStart 1000 and the time now 1030, this sleeps 53 ms.
                    // A frame that overran still sleeps 4 ms, so other threads get time.
                    Thread.sleep(this.frameStart + 83L - this.frameStartTime);
                } else {
                    Thread.sleep(4L);
                }

                // frameStartTime is read before the sleep and becomes the next frameStart. Each
                // measured interval therefore includes the previous frame's sleep, and the sum
                // tracks real elapsed time.
                this.fpsAccum += this.frameStartTime - this.frameStart;
                ++this.fpsFrames;
                // fps is the number of frames in a window of about 1000 ms, and any overshoot past
                // 1000 is dropped. At 83 ms per frame it reads about 12.
                if (this.fpsAccum >= 1000L) {
                    this.fpsAccum = 0L;
                    this.fps = this.fpsFrames;
                    this.fpsFrames = 0;
                }

                this.frameStart = this.frameStartTime;
            } catch (Exception e) {
                // Any exception in a frame becomes error 12 with gameVars[61] = -1, so the error
                // block above handles it on the next frame.
                systemScreen = 12;
                gameVars[61] = -1;
            }

            // While cheatMode is set, hitPoints[0] is forced back to 100 every frame.
            if (this.cheatMode) {
                hitPoints[0] = 100;
            }
        } catch (Exception e) {
            ;
        }

        Display.getDisplay(midlet).callSerially(this);
    }

    /**
     * Called when the canvas leaves the screen. It sets inputFrozen to 1 so the next run frame
     * does the resume handling, and it drops held keys. currentGraphics is kept only for error
     * codes 1 and 2.
     */
    public final void hideNotify() {
        inputFrozen = 1;
        if (systemScreen != 1 && systemScreen != 2) {
            currentGraphics = null;
        }
        stopMusic();
        this.hidden = true;
    }
   public static int frameTicks;
   public static boolean bossStarted;
   public static byte[][] endingBytes;
   
   public final void showNotify() {
      stopMusic();
      this.hidden = false;
   }

   private void drawBackdrop() {
      // Clears everything above the bottom bar, then limits drawing to the 240x240 play area.
      currentGraphics.setClipRect(0, 0, this.getWidth(), this.getHeight());
      // The bottom 32 pixels are left for drawBottomBar.
      currentGraphics.setColor(0);
      currentGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
      currentGraphics.setClipRect(0, 0, 240, 240);
   }

   /**
    * frameReady is set on every path out of the normal frame, including the early returns.
    */
   public final synchronized void paint(Graphics screen) {
      this.graphics.graphics = screen;

      if (this.introPlaying) {
         drawLogo(this.graphics);
         return;
      } else {
         try {
            if (frameIndex == tickIndex) {
               frameIndex++;
            }
   
            if (currentGraphics == null) {
               currentGraphics = this.graphics;
               if (systemScreen != 0 && systemScreen != 1 && systemScreen != 2) {
                  drawBackdrop();
                  frameReady = true;
                  return;
               }
               drawBackdrop();
               if (gameVars[3] != 0 && systemScreen == 0) {
                  frameReady = true;
                  return;
               }
            }
   
            if (bossPhase != 0) {
               bossPhase = 0;
               currentGraphics = this.graphics;
               drawStep = 0;
               clearKeyStates();
               if (systemScreen != 0 && systemScreen != 1 && systemScreen != 2) {
                  drawBackdrop();
                  frameReady = true;
                  return;
               }
               drawBackdrop();
               if (gameVars[3] != 0 && gameVars[3] != 25 && gameVars[3] != 2 && gameVars[3] != 35 && gameVars[3] != 10) {
                  frameReady = true;
                  return;
               }
            }
   
            this.graphics.setClipRect(0, 0, screenWidth, screenHeight);
            if (busy) {
               frameReady = true;
               return;
            }
   
            if (systemScreen != 0) {
               this.graphics.setFont(font);
               drawingHud = false;
               paintBoot(this.graphics);
            } else {
               this.graphics.setFont(font);
               drawingHud = false;
               this.drawScreen(this.graphics);
            }
   
            // gameVars[7] cycles through 0..100, one step per painted frame.
            if (++gameVars[7] > 100) {
               gameVars[7] = 0;
            }

            if (inputFrozen == 1 && gameVars[3] != 0 && systemScreen == 0 && gameVars[3] != 25 && gameVars[3] != 2 && gameVars[3] != 35 && gameVars[3] != 10) {
               drawBackdrop();
            }
         } catch (Exception e) {
         }

         drawBottomBar(screen);
      }

      frameReady = true;
      
      // The FPS text sits on a black box so that it stays readable over the scene.
      if (this.debugMode) {
         screen.setColor(255, 0, 255);
         this.graphics.drawText("MEM - Total : " + Runtime.getRuntime().totalMemory() / 1024L + ", Used : " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L, 10, 70 - this.graphics.getTranslationY(), Graphics.TOP | Graphics.LEFT);
         screen.setColor(0, 0, 0);
         this.graphics.fillRectangle(10, 43, 65, 18);
         screen.setColor(255, 0, 255);
         this.graphics.drawText("FPS : " + this.fps, 10, 45 - this.graphics.getTranslationY(), Graphics.TOP | Graphics.LEFT);
      }

      
   }

   private static void drawBottomBar(Graphics g) {
      int barTop = screenHeight - 32;
   
      // Redefinir Clip
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0, 0, 0);
      g.fillRect(0, barTop, screenWidth, 32);
   
      // --- Left text (with shadow) ---
      g.setColor(0x6060FF);
      // The shadow is drawn first, 1 pixel right and down, so that the white text covers it.
      g.drawString(softKeyLabels[0], 3, barTop + 12 + 1, Graphics.TOP | Graphics.LEFT);
   
      g.setColor(0xFFFFFF);
      g.drawString(softKeyLabels[0], 2, barTop + 12, Graphics.TOP | Graphics.LEFT);
   
      // --- Right text (with shadow) ---
      g.setColor(0x6060FF);
      g.drawString(softKeyLabels[1], (screenWidth - 2) + 1, barTop + 12 + 1, Graphics.TOP | Graphics.RIGHT);
   
      g.setColor(0xFFFFFF);
      g.drawString(softKeyLabels[1], screenWidth - 2, barTop + 12, Graphics.TOP | Graphics.RIGHT);
   }

   private void drawLogo(CanvasGraphics gc) {
      try {
         gc.setRgbColor(0, 0, 0);
         gc.fillRectAdjusted(0, 0, screenWidth, screenHeight, false);
         
         if (this.introLogo == null) {
            this.introLogo = Image.createImage("/logo.png");
         }

         if (this.introLogo != null) {
            // The anchor is TOP | HCENTER, so x 120 centres the logo on the 240-wide area. In
            // compact mode the vertical margin is scaled by 100/73. For example, height 320 and
            // logo height 100 give 110, which becomes 150.
            gc.drawImage(this.introLogo, 120, compact ? (screenHeight - introLogo.getHeight()) / 2 * 100 / 73 : (screenHeight - introLogo.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
         }
      } catch (Exception e) {
      }
   }
   
   /**
    * messages is indexed first by settings[16], then by base + offset.
    */
   private static String getString(int base, int offset) {
    return messages[settings[16]][base + offset];
 }
   public static void clearKeyStates() {
      for (int i = 0; i < 8; i++) {
         keyStates[i] = 0;
      }

      heldActions = 0L;
   }

   /**
    * Called when a key is pressed.
    */
   public final void keyPressed(int key) {
      if (this.canMoveDown && key == -2) {
         this.cursorRow++;
      }

      if (this.canMoveUp && key == -1) {
         this.cursorRow--;
      }

      if (this.canScrollDown && key == -2) {
         this.pageStart++;
      }

      if (this.canScrollUp && key == -1) {
         this.pageStart--;
      }

      if (key == -5 || key == -3 || key == -4) {
         this.pageStart = 0;
      }

      // The two soft keys set leftSoftPressed and rightSoftPressed. isKeyDown reads these flags when given masks -1
      // and -2.
      if (key == -6) {
         leftSoftPressed = 1;
      } else if (key == -7) {
         rightSoftPressed = 1;
      } else {
         int action;
         if ((action = this.mapKeyToAction(key)) > 0) {
            // heldActions holds one bit per action while it is held. keyStates[2] latches the press until
            // the next updateKeyState, so a press and release inside one frame is still seen.
            // keyStates[6] counts presses.
            heldActions |= 1L << action;
            keyStates[2] |= 1 << action;
            keyStates[6]++;
         }
      }
   }

   public final void keyReleased(int key) {
      int action;
      if ((action = this.mapKeyToAction(key)) > 0) {
         // Only the held bit is cleared. A press already latched in keyStates[2] survives the
         // release.
         heldActions &= ~(1L << action);
      }
   }

   private static boolean isKeyDown(int mask) {
      if (mask == 0) {
         return false;
      } else if (mask == -1) {
         if (leftSoftPressed != 0) {
            return true;
         } else {
            return false;
         }
      } else if (mask == -2) {
         if (rightSoftPressed != 0) {
            return true;
         } else {
            return false;
         }
      } else {
         if ((keyStates[1] & mask) != 0) {
            return true;
         }

         return false;
      }
   }

   /**
    * The argument is a bit mask, not an action number. It is true while any of those bits is held,
    * or when the mask was pressed this frame.
    */
   private static boolean isActionPressed(int mask) {
      if (mask <= 0) {
         return false;
      }
      if ((keyStates[0] & mask) != 0) {
         return true;
      }
      return isKeyDown(mask);
   }

   /**
    * Advances input by one frame. Latched presses move to keyStates[1] and the latch is emptied.
    * The previous held mask moves to keyStates[5], and the low 32 bits of heldActions become the current
    * held mask. While input is frozen, all of this state is cleared instead.
    */
   private static void updateKeyState() {
      if (inputFrozen != 0) {
         clearKeyStates();
      } else {
         keyStates[7] = keyStates[6];
         keyStates[1] = keyStates[2];
         keyStates[2] = 0;
         keyStates[5] = keyStates[0];
         keyStates[0] = (int)heldActions;
      }
   }

   /**
    * The digit keys map to actions 1..10. '*', '#' and the game actions FIRE, UP, DOWN, LEFT and
    * RIGHT are mapped through the keyActions table. 0 means no action.
    */
   private int mapKeyToAction(int keyCode) {
      int gameAction = 0;

      // getGameAction throws IllegalArgumentException for a code that is not a valid key, and that
      // case is treated as no game action.
      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         return keyCode - Canvas.KEY_NUM0 + 1;
      } else if (keyCode == Canvas.KEY_STAR) {
         return keyActions[15];
      } else if (keyCode == Canvas.KEY_POUND) {
         return keyActions[16];
      } else if (gameAction == Canvas.FIRE) {
         return keyActions[0];
      } else if (gameAction == Canvas.UP) {
         return keyActions[1];
      } else if (gameAction == Canvas.DOWN) {
         return keyActions[2];
      } else if (gameAction == Canvas.LEFT) {
         return keyActions[3];
      } else {
         return gameAction == Canvas.RIGHT ? keyActions[4] : 0;
      }
   }

   private void updateLoadedFlags() {

      for (int i = 0; i < buffer.length; i++) {
         buffer[i] = 0;
      }

      // levelFrameData is read in triples, and only the first value of each triple is a frame.
      // Frames of 512 and above, and frames whose imageSlots entry is negative, mark nothing.
      for (int i = levelFrameData.length - 3; i >= 0; i -= 3) {
         short frame;
         if ((frame = levelFrameData[i]) < 512 && imageSlots[frame] >= 0) {
            buffer[imageSlots[frame] - 390] = 1;
         }
      }

      this.unloadUnusedImages();
   }

   /**
    * Manages image ids 390..526, using buffer index i for id i + 390. The listed indices are never
    * freed. Missing ids are reloaded in ascending order, which loadResourceChunks relies on.
    */
   private boolean unloadUnusedImages() {
      ByteArrayOutputStream missing = new ByteArrayOutputStream(1);
      boolean loaded = true;

      for (int i = 0; i <= 136; i++) {
         if (i != 6 && i != 14 && i != 15 && i != 22 && i != 23 && i != 45 && i != 104 && i != 105 && i != 106 && i != 102 && buffer[i] == 0 && images[i + 390] != null) {
            images[i + 390] = null;
         }
      }

      for (int i = 0; i <= 136; i++) {
         if (buffer[i] != 0 && images[i + 390] == null) {
            missing.write(i);
         }
      }

      byte[] missingIds = missing.toByteArray();
      missing.reset();
      if (missingIds.length > 0) {
         short[] ids = new short[missingIds.length];

         for (int i = 0; i < missingIds.length; i++) {
            int id;
            // ByteArrayOutputStream keeps only the low 8 bits, so indices above 127 come back
            // negative. For example, 130 is read back as -126, and adding 256 restores 130.
            if ((id = missingIds[i]) < 0) {
               id += 256;
            }

            ids[i] = (short)(390 + id);
         }

         // Sorts the ids ascending before loading.
         for (int i = 0; i < ids.length - 1; i++) {
            for (int j = i + 1; j < ids.length; j++) {
               if (ids[i] > ids[j]) {
                  short swap = ids[i];
                  ids[i] = ids[j];
                  ids[j] = swap;
               }
            }
         }

         loaded = this.loadImages(ids);
      } else {
         System.gc();
      }

      return loaded;
   }

   // Resources are packed across numbered .jar files of 51200 bytes each.
   private boolean loadResourceChunks(short[] ids, byte[][] buffers) {
      if (buffers[0] != null) {
         return false;
      } else {
         try {
            int jarIndex = imageOffsets[ids[0]] / 51200;
            InputStream is = this.getClass().getResourceAsStream(resourcePrefix + jarIndex + ".jar");

            for (int n = 0; n < ids.length; n++) {
               if (n == 0) {
                  byte[] skip = new byte[5120];

                  // Skips to the first entry in 5120-byte blocks, then the remainder. For example,
                  // offset 112345 opens file 2, skips 2 blocks (10240 bytes), then 105 bytes.
                  for (int block = 0; block < imageOffsets[ids[0]] % 51200 / 5120; block++) {
                     new DataInputStream(is).readFully(skip);
                  }

                  new DataInputStream(is).readFully(new byte[(imageOffsets[ids[0]] % 51200) % 5120]);
               } else if (imageOffsets[ids[n - 1]] / 51200 != imageOffsets[ids[n]] / 51200) {
                  int nextJar = imageOffsets[ids[n]] / 51200;
                  is.close();
                  is = this.getClass().getResourceAsStream(resourcePrefix + nextJar + ".jar");
                  byte[] skip = new byte[5120];

                  for (int block = 0; block < imageOffsets[ids[n]] % 51200 / 5120; block++) {
                     new DataInputStream(is).readFully(skip);
                  }

                  new DataInputStream(is).readFully(new byte[(imageOffsets[ids[n]] % 51200) % 5120]);
               } else {
                  int gap = 0;

                  // Within the same file the stream already sits at the end of the previous entry,
                  // so only the sizes of the ids between the two are skipped. Each size is
                  // offset[k+1] - offset[k].
                  for (int k = ids[n - 1] + 1; k < ids[n]; k++) {
                     gap += imageOffsets[k + 1] - imageOffsets[k];
                  }

                  if (gap > 0) {
                     new DataInputStream(is).readFully(new byte[gap]);
                  }
               }

               // An entry may straddle two files. For example, offsets 51000..51300 give startJar
               // 0 and endJar 1, so overflow is 100 and headLength is 200. The 200 bytes come from
               // file 0 and the last 100 from file 1. imageOffsets needs an entry at id + 1.
               short id = ids[n];
               int startJar = imageOffsets[id] / 51200;
               int endJar = imageOffsets[id + 1] / 51200;
               int overflow;
               if (startJar == endJar) {
                  overflow = 0;
               } else {
                  overflow = imageOffsets[id + 1] % 51200;
               }

               int headLength;
               int total = (headLength = imageOffsets[id + 1] - imageOffsets[id] - overflow) + overflow;
               buffers[n] = new byte[total];
               new DataInputStream(is).readFully(buffers[n], 0, headLength);
               if (overflow > 0) {
                  // The stream stays on the next file, so the following id continues from there.
                  is.close();
                  is = this.getClass().getResourceAsStream(resourcePrefix + endJar + ".jar");
                  new DataInputStream(is).readFully(buffers[n], headLength, overflow);
               }
            }

            is.close();
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   private static boolean loadImageFromBuffer(int imageId) {
      if (imageId >= 203) {
         return false;
      } else {
         try {
            // Slots are counted from the base index selected by settings[6]. The bytes are
            // released even when the image already existed.
            int slot = imageId - imageBaseIndex[settings[6]];
            if (images[imageId] == null && cachedBytes[slot] != null) {
               images[imageId] = Image.createImage(cachedBytes[slot], 0, cachedBytes[slot].length);
            }

            cachedBytes[slot] = null;
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Ids of 751 and above are aliases whose real item id comes from extraSourceIds. The item id
    * picks a group of packed source bytes.
    */
   private static boolean loadItemImage(int imageId) {
      try {
         int itemId;
         if (imageId < 751) {
            itemId = imageId;
         } else {
            itemId = extraSourceIds[imageId - 751];
         }

         int group;
         if (itemId >= 637 && itemId <= 652) {
            group = 0;
         } else if (itemId >= 653 && itemId <= 663) {
            group = 1;
         } else if (itemId >= 664 && itemId <= 674) {
            group = 2;
         } else if (itemId >= 675 && itemId <= 693) {
            group = 3;
         } else if (itemId >= 694 && itemId <= 705) {
            group = 4;
         } else if (itemId >= 706 && itemId <= 717) {
            group = 5;
         } else if (itemId >= 745 && itemId <= 749) {
            group = 6;
         } else if (itemId != 316 && itemId != 317 && itemId != 324 && itemId != 330) {
            if (itemId != 312 && itemId != 314 && itemId != 323 && itemId != 329) {
               if (itemId != 309 && itemId != 311 && itemId != 322 && itemId != 326) {
                  if (itemId == 319 || itemId == 331 || itemId == 332 || itemId == 333) {
                     group = 10;
                  } else {
                     if (itemId != 304 && itemId != 305 && itemId != 320 && itemId != 328) {
                        return false;
                     }

                     group = 11;
                  }
               } else {
                  group = 9;
               }
            } else {
               group = 8;
            }
         } else {
            group = 7;
         }

         for (int k = 0; k < animImageIds[group].length; k++) {
            if (itemId == animImageIds[group][k]) {
               // Group 6 chooses its second buildImage argument by mountVariant. Its source
               // bytes are released after one build.
               if (group == 6) {
                  if (mountVariant == 0) {
                     images[imageId] = buildImage(animImageData[group][k], defaultImageBytes[6]);
                  } else {
                     images[imageId] = buildImage(animImageData[group][k], imageBytes[14]);
                  }

                  animImageData[group][k] = null;
                  return true;
               }

               // In groups 0..5, one set of source bytes can build up to three variants.
               // enemyVariantsPending[group][0..2][k] marks the variants still pending. Aliases use
               // variant 1 when extraPaletteIds is even and variant 2 when it is odd. The source bytes
               // are released only once all three are cleared.
               if (group >= 0 && group <= 5) {
                  if (imageId >= 751) {
                     images[imageId] = buildImage(animImageData[group][k], imageBytes[extraPaletteIds[imageId - 751]]);
                     if (extraPaletteIds[imageId - 751] % 2 == 0) {
                        enemyVariantsPending[group][1][k] = 0;
                     } else {
                        enemyVariantsPending[group][2][k] = 0;
                     }
                  } else {
                     if (group == 2) {
                        images[imageId] = buildImage(animImageData[group][k], null);
                     } else {
                        images[imageId] = buildImage(animImageData[group][k], defaultImageBytes[group]);
                     }

                     enemyVariantsPending[group][0][k] = 0;
                  }

                  if (enemyVariantsPending[group][0][k] == 0 && enemyVariantsPending[group][1][k] == 0 && enemyVariantsPending[group][2][k] == 0) {
                     animImageData[group][k] = null;
                  }

                  return true;
               }

               images[imageId] = buildImage(animImageData[group][k], null);
               animImageData[group][k] = null;
               return true;
            }
         }

         return false;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Only ids 527..622 are handled. Each range maps to one group of effectImageIds, and the source
    * bytes are released after the image is built.
    */
   private static boolean loadChunkImage(int imageId) {
      int group = 0;

      try {
         if (imageId >= 527 && imageId <= 622) {
            if (imageId >= 527 && imageId <= 541) {
               group = 0;
            } else if (imageId >= 542 && imageId <= 558) {
               group = 1;
            } else if (imageId >= 559 && imageId <= 571) {
               group = 2;
            } else if (imageId >= 572 && imageId <= 593) {
               group = 3;
            } else if (imageId >= 594 && imageId <= 612) {
               group = 4;
            } else if (imageId >= 613 && imageId <= 622) {
               group = 5;
            }

            for (int k = 0; k < effectImageIds[group].length; k++) {
               if (imageId == effectImageIds[group][k]) {
                  images[imageId] = buildImage(effectImageData[group][k], null);
                  effectImageData[group][k] = null;
                  return true;
               }
            }

            return false;
         } else {
            return false;
         }
      } catch (Exception e) {
         return false;
      }
   }

   private void loadStartImages() {
      if (gameVars[43] == 0) {
         this.loadResourceChunks(animImageIds[6], animImageData[6]);
      }

      if (gameVars[43] == 1) {
         this.loadImages(new short[]{543, 544, 545, 638, 648});
      } else if (gameVars[43] == 2 || gameVars[43] == 3 || gameVars[43] == 4) {
         this.loadImages(new short[]{614, 615, 616, 617, 620});
      }

   }

   /**
    * Linear search over the first gameVars[141] entries of mirroredFrames. An item not found is appended and
    * the count grows, so it returns the new index.
    */
   private static int indexOfItem(int item) {
      for (int i = 0; i < gameVars[141]; i++) {
         if (mirroredFrames[i] == item) {
            return i;
         }
      }

      mirroredFrames[gameVars[141]++] = (short)item;
      return gameVars[141] - 1;
   }

   /**
    * When images[220] is absent, the listed imageSlots ranges are released and reset to -1 before
    * the cursor is reloaded.
    */
   private void showTitleMenu() {
      stopMusic();
      if (images[220] == null) {
         clearLevelImages();

         for (int i = 0; i < 46; i++) {
            unloadImage(imageSlots[0 + i]);
            imageSlots[0 + i] = -1;
         }

         for (int i = 1; i <= 68; i++) {
            unloadImage(imageSlots[74 + i]);
            imageSlots[74 + i] = -1;
         }

         for (int i = 0; i < 57; i++) {
            unloadImage(imageSlots[145 + i]);
            imageSlots[145 + i] = -1;
         }

         cachedBytes = null;
         System.gc();
         loadCursor();
      }

      cancelMusic();

      gameVars[3] = 97;
      setMessages(getString(92, 6), getString(92, 7));
   }

   private void drawOptions(CanvasGraphics gc, boolean pauseOverlay) {
      // When pauseOverlay is set, the layout moves up by 22 at languageFixed 1 and by 44 otherwise.
      int offset = 0;
      if (pauseOverlay) {
         if (languageFixed == 1) {
            offset = 22;
         } else {
            offset = 44;
         }

         gc.setColor(0);
         gc.fillRectAdjusted(0, decodeIndex(62 - offset), screenWidth, decodeIndex(186 + offset), false);
         gc.setColor(16777215);
         gc.drawRectAdjusted(0, decodeIndex(62 - offset), screenWidth - 1, decodeIndex(186 + offset), false);
         drawTitleShaded(gc, getString(169, 31), 66 - offset, 255, 255, 0, 128, 128, 0);
      } else {
         drawTitle(gc, getString(169, 33), 2 + (19 - gameVars[13]) / 2 + 6);
      }

      // settingsPage acts as the page index, 0 or 1, of the two settings pages. It is shown as "n/2".
      int top;
      if (settingsPage == 0) {
         if (pauseOverlay) {
            drawShadowText(gc, getString(169, 32), 21, 86 - offset);
            top = 130 - offset;
         } else {
            drawShadowText(gc, getString(169, 34), 21, 56);
            drawGoldText(gc, getString(79, settings[5]), 224, 78);
            String hint;
            if (settings[5] != 2) {
               hint = getString(169, 36);
            } else {
               hint = getString(169, 37);
            }

            this.drawScrollingTitleShaded(gc,
               "(" + getString(169, 35) + " = " + hint + ")",
               98, 240, 240, 240,
               96, 96, 255, 0);
            top = 122;
         }

         drawShadowText(gc, getString(169, 38), 21, top + 0);
         String toggleLabel;
         if (settings[2] != 0) {
            toggleLabel = getString(169, 41);
         } else {
            toggleLabel = getString(169, 42);
         }

         drawGoldText(gc, toggleLabel, 224, top + 22);
         drawShadowText(gc, getString(169, 39), 21, top + 44);
         String levelLabel;
         if (settings[1] != 0) {
            levelLabel = "" + getString(69, settings[1]);
         } else {
            levelLabel = getString(169, 42);
         }

         drawGoldText(gc, levelLabel, 224, top + 66);
      } else {
         if (pauseOverlay) {
            top = 86 - offset;
         } else {
            top = 56;
         }

         drawShadowText(gc, getString(169, 40), 21, top + 0);
         String toggleLabel;
         if (settings[3] != 0) {
            toggleLabel = getString(169, 41);
         } else {
            toggleLabel = getString(169, 42);
         }

         drawGoldText(gc, toggleLabel, 224, top + 22);
         drawShadowText(gc, getString(169, 43), 21, top + 44);
         drawGoldText(gc, getString(169, 14) + getString(69, settings[8] + 1), 224, top + 66);
         if (languageFixed != 1) {
            drawShadowText(gc, "[" + getString(254, 9) + "]", 21, top + 88);
            drawGoldText(gc, getString(254, 10 + settings[16]), 224, top + 110);
         }
      }

      if (pauseOverlay) {
         drawImage(gc, iconIds[0], 2, menuRows[pauseOverlay ? 1 : 0][gameVars[5]] + gameVars[12] - offset - 20);
      } else {
         drawImage(gc, iconIds[0], 2, menuRows[pauseOverlay ? 1 : 0][gameVars[5]] + gameVars[12] - offset);
      }

      String pageLabel = getString(100, 2) + (settingsPage + 1) + "/2";
      if (pauseOverlay) {
         drawImage(gc, iconIds[1], 10, 220);
         drawImage(gc, iconIds[0], 214, 220);
         drawTitle(gc, pageLabel, 220);
      } else {
         drawImage(gc, iconIds[1], 10, 266);
         drawImage(gc, iconIds[0], 214, 266);
         drawTitle(gc, pageLabel, 266);
      }

   }

	public static boolean dirty;
	public static short[] walkableBoxes;
	public static byte[] byteTable;

	private static void drawDialog(CanvasGraphics canvasGraphics) {
		String quitText = getString(169, 46);
		String resumeText = getString(169, 47);
		String[] quitLines = null;
		String[] resumeLines = null;

		// Text wider than the screen minus 48 pixels is wrapped; the same width test is repeated
		// when drawing, so both tests must stay equal.
		if(font.stringWidth(quitText) > (screenWidth - 48))
			quitLines = splitWords(quitText, screenWidth - 48, font);

		if(font.stringWidth(resumeText) > (screenWidth - 48))
			resumeLines = splitWords(resumeText, screenWidth - 48, font);

		// Each text counts as one line when it was not wrapped.
		int linesCount = (quitLines != null) ? quitLines.length : 1;
		linesCount += (resumeLines != null) ? resumeLines.length : 1;

		canvasGraphics.setColor(0);
		// The box is 16 pixels plus one line height, gameVars[11], per line. With gameVars[11] at 14
		// and the first text wrapped into 2 lines, the box is 58 pixels high and the second text
		// starts at y 128.
		canvasGraphics.fillRectangle(0, 90, 240, 16 + (gameVars[11] * linesCount));
		canvasGraphics.setColor(0xffffff);
		canvasGraphics.drawRectangle(0, 90, 239, 16 + (gameVars[11] * linesCount));

		if(font.stringWidth(quitText) > (screenWidth - 48))
			for(int i = 0; i < quitLines.length; i++)
				drawTitle(canvasGraphics, quitLines[i], 100 + (gameVars[11] * i));
		else
			drawTitle(canvasGraphics, quitText, 100 + (gameVars[11] * 0));

		if(font.stringWidth(resumeText) > (screenWidth - 48))
			for(int i = 0; i < resumeLines.length; i++)
				drawTitle(canvasGraphics, resumeLines[i], 100 + (gameVars[11] * i) + (gameVars[11] * ((quitLines != null) ? quitLines.length : 1)));
		else
			drawTitle(canvasGraphics, resumeText, 100 + (gameVars[11] * ((quitLines != null) ? quitLines.length : 1)));

		// gameVars[54] picks which text the markers at x 6 and 218 point at: 0 the first, otherwise
		// the second. A text wrapped into more than one line moves its markers down by half a
		// line.
		if(gameVars[54] == 0) {
			if((quitLines != null) && (quitLines.length > 1)) {
				drawImage(canvasGraphics, iconIds[0], 6, (100 + ((gameVars[54] * gameVars[11]) + (gameVars[11] / 2) + gameVars[12])));
				drawImage(canvasGraphics, iconIds[1], 218, (100 + ((gameVars[54] * gameVars[11]) + (gameVars[11] / 2) + gameVars[12])));
			} else {
				drawImage(canvasGraphics, iconIds[0], 6, (100 + ((gameVars[54] * gameVars[11]) + gameVars[12])));
				drawImage(canvasGraphics, iconIds[1], 218, (100 + ((gameVars[54] * gameVars[11]) + gameVars[12])));
			}
		} else if((resumeLines != null) && (resumeLines.length > 1)) {
			drawImage(canvasGraphics, iconIds[0], 6, (100 + (gameVars[11] / 2) + gameVars[12] + (gameVars[11] * ((quitLines != null) ? quitLines.length : 1))));
			drawImage(canvasGraphics, iconIds[1], 218, (100 + (gameVars[11] / 2) + gameVars[12] + (gameVars[11] * ((quitLines != null) ? quitLines.length : 1))));
		} else {
			drawImage(canvasGraphics, iconIds[0], 6, (100 + gameVars[12] + (gameVars[11] * ((quitLines != null) ? quitLines.length : 1))));
			drawImage(canvasGraphics, iconIds[1], 218, (100 + gameVars[12] + (gameVars[11] * ((quitLines != null) ? quitLines.length : 1))));
		}
	}


	private void enterMenu() {
		// In states 13, 23, 38 and 43 the dialog switches to mode 3 with the second line selected
		// and blank labels, instead of starting the game.
		if(gameVars[3] == 13 || gameVars[3] == 23 || gameVars[3] == 38 || gameVars[3] == 43) {
			stopMusic();
			gameVars[54] = 1;
			gameVars[4] = 3;
			setMessages(" ", " ");
		} else
			showTitleMenu();
	}

	private static void initKeyMasks() {
		// Only layouts 0, 1 and 2 exist; any other settings[8] value leaves the masks as they
		// were.
		if(settings[8] == 0) {
			// Each mask ORs one bit per key index taken from keyActions; Java uses only the low 5
			// bits of a shift count, so indexes must stay within 0 to 31 for the bits to differ.
			keyMasks[0] = (1 << keyActions[12]) | (1 << keyActions[14]) | (1 << keyActions[0]);
			keyMasks[1] = (1 << keyActions[15]) | (1 << keyActions[16]);
			keyMasks[2] = (1 << keyActions[5]);
			keyMasks[3] = (1 << keyActions[1]);
			keyMasks[4] = (1 << keyActions[2]);
			keyMasks[5] = (1 << keyActions[3]);
			keyMasks[6] = (1 << keyActions[4]);

		} else if(settings[8] == 1) {
			keyMasks[0] = (1 << keyActions[14]) | (1 << keyActions[0]);
			keyMasks[1] = (1 << keyActions[16]);
			keyMasks[2] = (1 << keyActions[5]) | (1 << keyActions[11]);
			keyMasks[3] = (1 << keyActions[6]) | (1 << keyActions[7]);
			keyMasks[4] = (1 << keyActions[12]) | (1 << keyActions[13]);
			keyMasks[5] = (1 << keyActions[9]);
			keyMasks[6] = (1 << keyActions[10]);

		} else if(settings[8] == 2) {
			keyMasks[0] = (1 << keyActions[0]);
			keyMasks[1] = (1 << keyActions[6]) | (1 << keyActions[8]);
			keyMasks[2] = (1 << keyActions[7]);
			keyMasks[3] = (1 << keyActions[1]);
			keyMasks[4] = (1 << keyActions[2]);
			keyMasks[5] = (1 << keyActions[3]);
			keyMasks[6] = (1 << keyActions[4]);
		}
	}
	private void readAppProperties() {
		// getAppProperty returns null when the attribute is absent from both the descriptor and
		// the manifest.
		appInfo[0] = GameCanvas.midlet.getAppProperty("MIDlet-Name");
		appInfo[1] = GameCanvas.midlet.getAppProperty("MIDlet-Version");
	}

	private void drawHelp(CanvasGraphics gc) {

		gc.setColor(0);
		gc.fillRectAdjusted(0, 0, screenWidth, (screenHeight - 32), false);
		if(gameVars[3] == 96)
			gc.drawImage(logoImage, 17, 62,
			Graphics.LEFT | Graphics.TOP);

		drawImage(gc, iconIds[1], 10, 266);
		drawImage(gc, iconIds[0], 214, 266);

		// Page 9 shows the number 10 directly; other pages take their number from table 69 at page
		// plus one.
		String titleText = getString(100, 2) + ((gameVars[45] == 9) ? ("10") : getString(69, (gameVars[45] + 1)));
		titleText += getString(100, 31);

		drawTitle(gc, titleText, 266);
		// The hint is hidden on page 0, on page 4 when settings[6] is 1, and on every page from 4
		// on when settings[6] is -1.
		if(!((gameVars[45] == 0) || ((gameVars[45] == 4) && (settings[6] == 1)) || ((gameVars[45] >= 4) && (settings[6] == -1))))
			drawScrollingTitleShaded(gc, getString(100, 30), 246, 255, 255, 0, 128, 128, 0, 1);

		if(gameVars[45] == 0) {
			String menuName = getString(100, 0) + getString(69, (settings[8] + 1));
			menuName += getString(100, 1);

			drawOutlinedText(gc, menuName, 10, 0);

			drawButtons(gc, 40);

			return;
		}
		else if(gameVars[45] == 1) {
			drawOutlinedText(gc, getString(100, 18), 10, 0);
			String[] list = new String[] { getString(100, 19), getString(100, 20), getString(100, 21),
					getString(219, 0), getString(100, 22), getString(219, 1) };
			drawTextBlock(gc, list, 2, 35);
		}
		else if(gameVars[45] == 2) {
			drawOutlinedText(gc, getString(100, 18), 10, 0);
			String[] list = new String[] { getString(100, 23), getString(219, 2),
					getString(100, 24), getString(219, 3),
					getString(100, 25), getString(219, 4) };
			drawTextBlock(gc, list, 2, 35);
		}
		else if(gameVars[45] == 3) {
			drawOutlinedText(gc, getString(100, 26), 10, 0);
			String[] list = new String[] { getString(100, 27), getString(100, 28),
					getString(100, 29), getString(219, 5),
					getString(219, 6) };
			drawTextBlock(gc, list, 2, 35);
		}
		else if((gameVars[45] >= 4) && (settings[6] == -1)) {
			String[] list = new String[] { getString(100, 62), getString(100, 63),
					getString(100, 64) };
			drawTextBlock(gc, list, 2, 35);
		}
		else if(gameVars[45] == 4) {
			String menuName = getString(100, 32) + getString(82, settings[6]);
			menuName += getString(100, 1);

			drawOutlinedText(gc, menuName, 10, 0);
			if(settings[6] == 0) {
				String[] list = new String[] { getString(100, 33), getString(100, 34), getString(100, 36) };
				drawTextBlock(gc, list, 2, 35);
			} else if(settings[6] == 1) {
				String[] list = new String[] {
						getString(100, 37), getString(219, 7),
						getString(100, 38),
						getString(100, 39), getString(100, 40),
						getString(219, 8),
						getString(100, 41), getString(219, 9) };
				drawTextBlock(gc, list, 2, 35);
			} else if(settings[6] == 2) {
				String[] list = new String[] {
						getString(100, 42), getString(100, 43),
						getString(100, 45) };
				drawTextBlock(gc, list, 2, 35);
			} else if(settings[6] == 3) {
				String[] list = new String[] { getString(100, 46),
						getString(100, 47), getString(100, 49),
						getString(100, 48) };
				drawTextBlock(gc, list, 2, 35);
			} else if(settings[6] == 4) {
				String[] list = new String[] {
						getString(100, 51), getString(100, 52),
						getString(100, 54) };
				drawTextBlock(gc, list, 2, 35);
			}

		}
		else if(gameVars[45] == 5) {
			String menuName = getString(100, 55) + getString(82, settings[6]);
			menuName += getString(100, 1);

			drawOutlinedText(gc, menuName, 10, 0);

			// the title stays as the first line when no text matches the setting
			String specialText = menuName;
			String combosTitle = null;
			if(settings[6] == 0) {
				specialText = getString(100, 56);
			} else if(settings[6] == 1) {
				specialText = getString(100, 57);
			} else if(settings[6] == 2) {
				specialText = getString(100, 58);
			} else if(settings[6] == 3) {
				specialText = getString(100, 59);
			} else if(settings[6] == 4) {
				specialText = getString(100, 60);
			}

			String[] comboLines = new String[4];

			// With settings[6] at 3, combosTitle and all four comboLines stay null; with 1, the last two
			// comboLines do. drawTextBlock receives those null entries.
			if(settings[6] != 3) {
				combosTitle = getString(100, 66) + getString(82, settings[6]) + getString(100, 1);
				comboLines[0] = getString(100, 67);
				comboLines[1] = getString(219, 10);
				if(settings[6] != 1) {
					comboLines[2] = getString(100, 68);
					comboLines[3] = getString(219, 11);

				}
			}
			String[] text = new String[] { specialText, "         ", combosTitle, comboLines[0],
					comboLines[1], comboLines[2], comboLines[3] };

			drawTextBlock(gc, text, 2, 35);

		} else if((gameVars[45] == 6)) {
			String menuName = getString(219, 18) + getString(82, settings[6]);
			menuName += getString(100, 1);

			drawOutlinedText(gc, menuName, 10, 0);
			String text = "";
			if(settings[6] == 3) {
				text = getString(219, 13);
			} else {
				text = getString(219, 14);
			}

			String[] list = new String[] { getString(219, 12), text,
					getString(219, 15), getString(219, 16), getString(219, 17) };

			drawTextBlock(gc, list, 2, 35);
		}
		else if((gameVars[45] == 7)) {
			String menuName = getString(219, 18) + getString(82, settings[6]);
			menuName += getString(100, 1);

			drawOutlinedText(gc, menuName, 10, 0);

			String[] list = new String[] { getString(219, 19), getString(219, 20),
					getString(219, 21), getString(219, 22) };

			drawTextBlock(gc, list, 2, 35);
		}
		else if((gameVars[45] == 8)) {
			String menuName = getString(219, 18) + getString(82, settings[6]);
			menuName += getString(100, 1);

			drawOutlinedText(gc, menuName, 10, 0);

			String[] list = new String[] { getString(219, 23), getString(219, 24),
					getString(219, 25), getString(219, 26), getString(219, 27), getString(219, 28)};

			drawTextBlock(gc, list, 2, 35);
		}
		else if((gameVars[45] == 9)) {
			String menuName = getString(219, 18) + getString(82, settings[6]);
			menuName += getString(100, 1);

			drawOutlinedText(gc, menuName, 10, 0);

			String firstTip, secondTip = "";

			if(settings[6] == 3) {
				firstTip = getString(219, 29);
				secondTip = getString(219, 30);
			} else {
				firstTip = getString(219, 29);
				secondTip = getString(219, 33);
			}

			String[] list = null;

			if(settings[6] == 3)
				list = new String[] { firstTip, secondTip,
					getString(219, 31), getString(219, 32) };
			else
				list = new String[] { firstTip, secondTip, getString(219, 31),
					getString(219, 34) };

			drawTextBlock(gc, list, 2, 35);
		}

	}

	private void drawButtons(CanvasGraphics gc, int y) {
		// Centers the 12-pixel-high button image in a row of gameVars[9] pixels; a row of 20 gives
		// an offset of 4.
		int buttonY = (gameVars[9] - 12) / 2;
		if(settings[8] == 0) {
			gc.drawImageRegion(spriteSheet, 0, 0, 48, 12, Sprite.TRANS_NONE, 4,
					y + (gameVars[11] * 0) + buttonY, Graphics.TOP | Graphics.LEFT);

			String[] items = new String[] {
					getString(100, 3),
					getString(100, 4),
					getString(100, 5),
					getString(100, 6) };
			drawTextBlockIndented(gc, items, 4, y);
		} else if(settings[8] == 1) {
			String[] items = new String[] {
					getString(100, 7),
					getString(100, 8),
					getString(100, 9),
					getString(100, 10),
					getString(100, 11),
					getString(100, 12),
					getString(100, 13) };
			drawTextBlockIndented(gc, items, 4, y);
		} else {
			gc.drawImageRegion(spriteSheet, 0, 0, 48, 12, Sprite.TRANS_NONE, 4,
					y + (gameVars[11] * 0) + buttonY, Graphics.TOP | Graphics.LEFT);

			String[] items = new String[] {
					getString(100, 14),
					getString(100, 15),
					getString(100, 16),
					getString(100, 17)
					};
			drawTextBlockIndented(gc, items, 4, y);
		}
	}

	// keeps the highest value of gameVars[67] in the given settings slot
	private static void recordHighScore(int character) {
		// The slot only ever grows, and saveSetting runs only when the value changed.
		if(settings[10 + character] < gameVars[67]) {
			settings[10 + character] = gameVars[67];
			saveSetting(10 + character);
		}
	}

	// prepares loading of the given level with the given script table
	private static void openLevel(int levelNum, int battleNum) {
		// gameVars[56] restarts the load steps at 0 and gameVars[57] holds the table length;
		// gameVars[107] starts at 30 until the table sets another base.
		gameVars[59] = battleNum;
		gameVars[56] = 0;
		gameVars[57] = levelImageLoads[battleNum].length;
		gameVars[2] = levelNum;
		gameVars[3] = 25;
		gameVars[107] = 30;
		setMessages(" ", " ");
		clearLevelImages();
	}

	/**
	 * Returns false only when loadImages does on step 7; every other step returns true.
	 */
	private boolean loadLevelStep() {
		boolean done = true;

		// A collection is requested before each step so memory released by earlier steps is
		// reclaimed before the next load.
		System.gc();
		boolean canLoadFieldSprite = (gameVars[59] >= 0) && (gameVars[59] <= 2);

		// One step runs per call, chosen by gameVars[56]. Steps 1 to 6 load the field images only
		// for tables 0 to 2; setting 3 uses images 743 and 744 and skips the third image.
		switch(gameVars[56]) {
			case 1:
				if(canLoadFieldSprite) {
					if(settings[6] == 3) {
					    loadImage(743);
					} else {
					    loadImage(740);
					}
				}
				break;

			case 2:
				if(canLoadFieldSprite) {
					if(settings[6] == 3) {
					    loadImage(744);
					} else {
					    loadImage(741);
					}
				}
				break;

			case 3:
				if(canLoadFieldSprite && (settings[6] != 3)) {
					loadImage(742);
				}
				break;

			case 4:
				if(canLoadFieldSprite) {
					if(settings[6] == 3) {
						variantSlots[1][106] = (short)loadImageSlot(743, 13, 1);
					} else {
						variantSlots[1][103] = (short)loadImageSlot(740, 12, 1);
					}
				}

				break;

			case 5:
				if(canLoadFieldSprite) {
					if(settings[6] == 3) {
						variantSlots[1][107] = (short)loadImageSlot(744, 13, 1);
					} else {
						variantSlots[1][104] = (short)loadImageSlot(741, 12, 1);
					}
				}
				break;

			case 6:
				if(canLoadFieldSprite && (settings[6] != 3)) {
					variantSlots[1][105] = (short)loadImageSlot(742, 12, 1);
				}
				break;

			case 7:
				done = loadImages(stageImageIds[gameVars[59]]);
				break;

			// loads up to 10 entries of the script table per call
			default:
				int max;
				// Each call handles at most 10 entries from imageLoadCount on; with imageLoadCount
				// at 15 and a table of 22 entries, max is 22 and 7 entries are handled.
				if((max = (imageLoadCount + 10)) > levelImageLoads[gameVars[59]].length)
					max = levelImageLoads[gameVars[59]].length;

				for(int i = imageLoadCount; i < max; i++) {
					int instruction;
					// Entries at or above 8192 select the copy count through variantCounts, entries from
					// 4096 to 8191 set the base passed to loadImageSlot, and lower entries name an
					// image slot; only the last kind loads anything, but every entry advances
					// imageLoadCount.
					if((instruction = levelImageLoads[gameVars[59]][i]) >= 8192)
						gameVars[58] = instruction - 8192;
					else if(instruction >= 4096)
						gameVars[107] = instruction - 4096;
					else {
						// only load entries whose slot is still empty
						if(((instruction < 449) && (imageSlots[instruction] == -1))
								|| ((instruction >= 449) && (variantSlots[0][instruction - 449] == -1))) {
							if(instruction < 449) {
								// Image ids are the entry plus 188, so entry 12 loads image 200
								// into imageSlots[12] and entry 500 loads image 688 into column
								// 51 of variantSlots.
								imageSlots[instruction] = (short)loadImage(instruction + (390 - 202));
							} else {
								// Row 0 gets the loaded image; each further row up to
								// variantCounts[gameVars[58]] first copies it and is then replaced by
								// loadImageSlot with base gameVars[107] shifted by the row. When row
								// 0 holds a value from 740 to 744, the other rows are left
								// untouched.
								for(int row = 0; row < variantCounts[gameVars[58]]; row++) {
									if(row == 0) {
										variantSlots[row][instruction - 449] = (short)loadImage(instruction + (390 - 202));
									} else
										if(!((variantSlots[0][instruction - 449] >= 740) && (variantSlots[0][instruction - 449] <= 744))) {
											variantSlots[row][instruction - 449] = variantSlots[0][instruction - 449];
										}
								}
								if(variantCounts[gameVars[58]] > 1) {
									for(int ii = 1; ii < variantCounts[gameVars[58]]; ii++) {
										if(!((variantSlots[0][instruction - 449] >= 740) && (variantSlots[0][instruction - 449] <= 744))) {
											variantSlots[ii][instruction - 449] = (short)loadImageSlot(variantSlots[ii][instruction - 449], gameVars[107] + ii - 1
													- 271, 1);
										}
									}
								}
							}
						}
					}
					imageLoadCount++;
				}
				break;
		}

		return done;
	}

	private void refreshSlot() {
		unloadImage(variantSlots[0][113]);
		System.gc();
		// The slot is marked empty before reloading, so if loadImage throws, the slot does not
		// keep the unloaded value.
		variantSlots[0][113] = -1;
		variantSlots[0][113] = (short)loadImage(750);
	}

	private static void resetState() {
		gameVars[7] = 0;
		gameVars[23] = 0;
		gameVars[74] = 0;
		gameVars[3] = 8;
		gameVars[23] = 30;
	}

	// switches to the given state and resets the sprite tables
	private static void setScreen(int state) {
		// Along with the new state, the menu page gameVars[45] and position 0 are reset.
		gameVars[43] = 0;
		gameVars[3] = state;
		clearArrays();
		levelReady = true;
		animationsOn = true;
		gameVars[44] = 0;
		posX[0] = 0;
		posY[0] = 0;
		gameVars[45] = 0;
	}

	/**
	 * Both loops cover all 94 slots, including slot 93 used by setPlayerAction.
	 */
	private static void clearArrays() {
		// clear the arrays
		for(int i = 0; i < 94; i++)
			spriteType[i] = 0;
		for(int i = 0; i < 94; i++)
			spriteIds[i] = -1;
	}

	private static void clearAttributes() {
		for(int i = 0; i < 6; i++)
			stageTimeLeft[i] = 0;
	}

	private void handleSoftKeys() {

		// Only states below 98 and state 523 react to these keys.
		if(!(gameVars[3] < 98 || gameVars[3] == 523)) {
			return;
		}
		if(isKeyDown(keyActions[17])) {
			// An empty or single-space label means the key has no action, so pressing it only
			// clears the cursor.
			if(softKeyLabels[0].equals("") || softKeyLabels[0].equals(" "))
				leftSoftPressed = 0;
			else {
				clearKeyStates();
				if(gameVars[4] == 0) {
					if(gameVars[3] == 97) {
						systemScreen = 4;
						gameVars[61] = -1;
					}
					else if(gameVars[3] == 523 ||
							gameVars[3] == 96 ||
							gameVars[3] == 29 ||
							gameVars[3] == 13 ||
							gameVars[3] == 23 ||
							gameVars[3] == 31 ||
							gameVars[3] == 27 ||
							gameVars[3] == 26 ||
							gameVars[3] == 36 ||
							gameVars[3] == 33 ||
							gameVars[3] == 38 && gameVars[123] != 3
							&& gameVars[123] != 1 ||
							gameVars[3] == 43) {
						enterMenu();
					}
				}
				else if(gameVars[4] == 1) {
					gameVars[4] = 0;
					dirty = true;
					enterMenu();
				}
				else if(gameVars[4] == 2) {
					gameVars[4] = 1;
					dirty = true;
					setMessages(getString(92, 1),
							getString(92, 0));
				}
				else if(gameVars[4] == 4) {
					if(gameVars[3] == 29) {
						gameVars[4] = 0;
						setMessages(getString(92, 1),
								softKeyLabels[1]);
					}
				}
			}
		} else if(isKeyDown(keyActions[18])) {
			if(softKeyLabels[1].equals("") || softKeyLabels[1].equals(" "))
				rightSoftPressed = 0;
			else {
				clearKeyStates();
				if(gameVars[4] == 1) {
					unpausing = true;
					gameVars[4] = 0;
					resumeMusic();
					unpausing = false;
					dirty = true;
					setMessages(softKeyLabels[0], getString(92, 2));
				}
				else if(gameVars[4] == 3) {
					return;
				}
				else if(gameVars[4] == 4) {
					if(gameVars[3] != 29)
						{
						gameVars[4] = 1;
						dirty = true;
						setMessages(getString(92, 1),
								getString(92, 0));
					}
				}
				else if(gameVars[3] == 13 ||
						gameVars[3] == 23) {
					if(gameVars[4] == 0) {
						gameVars[4] = 1;
						stopMusic();
						setMessages(softKeyLabels[0], getString(92, 0));
					}
				}
				else if(gameVars[3] == 97) {
					gameVars[45] = 0;
					gameVars[3] = 96;
					setMessages(getString(92, 1),
							" ");
				}
			}
		}
	}

	private void setPlayerAction(int actionId) {
		setSpriteAction(0, actionId);

		// The static spriteType array is reached through this.
		if(this.spriteType[93] == 0)
			return;

		if(gameVars[63] != 0) {
			spriteActive[93] = true;

			spriteFlags[93] &= ~0x20;
			if((actionId == 0) || (actionId == 2)) {
				// Sprite 93 uses seven tiles per value of gameVars[63]; with gameVars[63] at 2 and
				// type 1, the tile is 45 + 7 = 52.
				setSpriteAction(93, 44 + ((gameVars[63] - 1) * 7));

				if((settings[6] == 1) || (settings[6] == 2)
						|| (settings[6] == 4))
					spriteFlags[93] |= 0x20;
			} else if(actionId == 1) {
				setSpriteAction(93, 45 + ((gameVars[63] - 1) * 7));

				if((settings[6] == 1) || (settings[6] == 2)
						|| (settings[6] == 4))
					spriteFlags[93] |= 0x20;
			} else if(actionId == 3) {
				setSpriteAction(93, 46 + ((gameVars[63] - 1) * 7));
				spriteFlags[93] |= 0x20;
			} else if((actionId == 8)
					&& (!(settings[6] == 3)
							&& !((settings[6] == 4) && (gameVars[63] == 2)))) {
				setSpriteAction(93, 47 + ((gameVars[63] - 1) * 7));
				if((settings[6] == 0) || (settings[6] == 4))
					spriteFlags[93] |= 0x20;
			} else if(actionId == 19) {
				setSpriteAction(93, 49 + ((gameVars[63] - 1) * 7));
				spriteFlags[93] |= 0x20;

			} else if(((actionId == 7) && ((settings[6] == 1)
						|| (settings[6] == 0) || (settings[6] == 2)))) {
				setSpriteAction(93, 48 + ((gameVars[63] - 1) * 7));
			} else {
				// frameTimer -1 together with spriteActive false marks sprite 93 as unused.
				frameTimer[93] = -1;

				spriteActive[93] = false;
			}
		} else {
			frameTimer[93] = -1;

			spriteActive[93] = false;
		}
	}

	// initialize an object to the game table
	private static void setSpriteAction(int sprite, int actionId) {
		actionIds[sprite] = actionId;
		spriteActive[sprite] = true;
		flags[sprite] = 0;
		frameTimer[sprite] = 0;
		actionPos[sprite] = 0;
		hitStun[sprite] = 3;

		if(sprite == 0)
			knockPower[sprite] = 3;
		else
			knockPower[sprite] = 7;
		updateSprite(sprite, true);

		// Only a non-negative frameTimer is raised by one, so a negative value set by updateSprite is
		// kept.
		if(frameTimer[sprite] >= 0)
			frameTimer[sprite] = frameTimer[sprite] + 1;

	}
    public static boolean sortEnabled;
    public static boolean animateAll;
    public static boolean topAreaDrawn;
    public static boolean showGoArrow;
    public static boolean canScroll;
    public static boolean bonusCollected;
    public static int levelTicks;

    /**
     * Claims the first slot in [search, search + maxCount) whose spriteType is 0. type must be
     * nonzero, or the slot still reads as free. If every slot is taken, the last index of the
     * range is returned without being reset.
     */
    private int spawnSprite(int type, int search, int maxCount, int action, int x, int y, int flags) {
        for (int i = search; i < search + maxCount; i++) {
            if (spriteType[i] == 0) {
                spriteType[i] = type;
                posX[i] = x;
                posY[i] = y;
                posZ[i] = 0;
                spriteFlags[i] = flags;
                spacingMode[i] = 0;
                wanderTimer[i] = 0;
                wanderMoving[i] = 0;
                velX[i] = 0;
                velY[i] = 0;
                stateTimer[i] = 0;
                cooldown[i] = 0;
                state[i] = 0;
                reward[i] = 0;
                attackAction[i] = 0;
                linkedSprite[i] = -1;
                cellCount[i] = 0;
                knockMeterTimer[i] = 0;
                hitSound[i] = 16;
                knockMeter[i] = 0;
                hasShadow[i] = true;
                // With action -1 the slot gets no script and no frame, so it is never drawn or
                // animated.
                if (action != -1) {
                    resetSprite(i, action);
                } else {
                    actionIds[i] = 8192;
                    spriteIds[i] = -1;
                }
                return i;
            }
        }
        return search + maxCount - 1;
    }

    private static void resetSprite(int sprite, int action) {
        spriteActive[sprite] = true;
        frameTimer[sprite] = 0;
        GameCanvas.actionPos[sprite] = 0;
        actionIds[sprite] = action;
        drawOffsetX[sprite] = 0;
        drawOffsetY[sprite] = 0;
        alwaysAnimate[sprite] = false;
        entityMode[sprite] = -1;
        facesRight[sprite] = false;
        rotation[sprite] = 0;
        paletteVariant[sprite] = 0;
        // Runs the script once right away so the first frame and boxes exist before drawing. The
        // increment then adds one tick to the first frame's duration.
        if (action < 8192) {
            updateSprite(sprite, true);
            frameTimer[sprite]++;
        } else {
            // actions from 8192 up name a single static frame
            spriteIds[sprite] = action & 0x1fff;
            spriteHidden[sprite] = false;
        }
    }

    private static void deactivateSprite(int i) {
        // Only slots below 94 are in the draw list. spriteType stays set, so the slot is still not
        // free for spawnSprite.
        if (i < 94) {
            spriteIds[i] = -1;
        }
    }

    private static short scaleValue(int pos, short input, int character) {
        // When scaling is on, every third pos is left unscaled.
        if (!compact || pos % 3 == 0) {
            return input;
        }
        if (character == 3 && input == -66) {
            input = -65;
        }
        // scale by 3/4 with rounding to the nearest integer
        int scaled = input * 30 / 4;
        // Java's remainder keeps the dividend's sign, so negatives round separately. For example,
        // 10 gives 75 and then 8, and -10 gives -75 and then -8. For character 3, -66 is treated as
        // -65, giving -49 instead of -50.
        if (scaled % 10 <= -5) {
            return (short) (scaled / 10 - 1);
        } else if (scaled % 10 >= 5) {
            return (short) (scaled / 10 + 1);
        } else {
            return (short) (scaled / 10);
        }
    }

    /**
     * currentMap holds triples of (image, dx, dy). Image values below 449 index imageSlots.
     * Higher values index variantSlots[paletteVariant] at value - 449. Any exception abandons the
     * rest of the layer silently, and pieces already drawn stay on screen.
     */
    private static void drawSpriteLayer(CanvasGraphics g, int frameId, int x, int y, boolean mirrored, int paintMode, int paletteVariant) {
        try {
            if (frameId < 512) {
                mirrored = !mirrored;
            }
            // frameId >> 9 picks the bank and frameId & 0x1ff the entry, so each bank holds 512 maps.
            // Bank 0 has its mirroring inverted above.
            int drawSpriteCnt = levelMaps[frameId >> 9][frameId & 0x1ff].length;
            currentMap = levelMaps[frameId >> 9][frameId & 0x1ff];
            if (paintMode == 0) {
                // Walks triples from last to first, so the first triple is drawn last and ends up
                // on top.
                for (int i = (drawSpriteCnt - 3); i >= 0; i -= 3) {
                    if (!mirrored) {
                        int newX = x + currentMap[1 + i];
                        int newY = y + currentMap[2 + i];
                        // Records whether anything reaches above y 42.
                        hudBandTouched |= newY < 42;
                        if (currentMap[i] < 449) {
                            // Skips pieces lying wholly right of x 240 or wholly left of 0.
                            if (newX < 240 && newX > -getImageWidth(imageSlots[currentMap[i]])) {
                                drawImage(g, imageSlots[currentMap[i]], newX, newY);
                            }
                        } else {
                            if (newX < 240 && newX > -getImageWidth(variantSlots[paletteVariant][currentMap[i] - 449])) {
                                drawImage(g, variantSlots[paletteVariant][currentMap[i] - 449], newX, newY);
                            }
                        }
                    } else {
                        int newY = y + currentMap[2 + i];
                        hudBandTouched |= newY < 42;
                        if (currentMap[i] < 449) {
                            // When mirrored, the offset is reflected and the piece's own width
                            // subtracted, so its right edge lands where its left edge would be.
                            int newX = x - currentMap[1 + i] - getImageWidth(imageSlots[currentMap[i]]);
                            if (newX < 240 && newX > -getImageWidth(imageSlots[currentMap[i]])) {
                                drawImageTransformed(g, imageSlots[currentMap[i]], newX, newY, Sprite.TRANS_MIRROR);
                            }
                        } else {
                            int m = currentMap[i] - 449;
                            int newX = x - currentMap[1 + i] - getImageWidth(variantSlots[paletteVariant][m]);
                            if (newX < 240 && newX > -getImageWidth(variantSlots[paletteVariant][m])) {
                                drawImageTransformed(g, variantSlots[paletteVariant][m], newX, newY, Sprite.TRANS_MIRROR);
                            }
                        }
                    }
                }
            } else {
                // This is the smallest dy of all pieces. It stays 65535 for an empty map, and then
                // no piece is drawn.
                int paintMinY = 65535;
                for (int i = 0; i < drawSpriteCnt; i += 3) {
                    if (paintMinY > currentMap[2 + i]) {
                        paintMinY = currentMap[2 + i];
                    }
                }
                if (paintMode == 1) {
                    // Modes 1 and 3 swap dx/dy and width/height, shifting the anchor by half of
                    // paintMinY. Mode 2 subtracts both offsets and sizes.
                    int newX = x + paintMinY / 2;
                    int baseY = y + paintMinY / 2;
                    for (int i = (drawSpriteCnt - 3); i >= 0; i -= 3) {
                        int newY = baseY + currentMap[1 + i];
                        hudBandTouched |= newY < 42;
                        if (currentMap[i] < 449) {
                            drawImageTransformed(g, imageSlots[currentMap[i]], newX - currentMap[2
                                    + i] - getImageHeight(imageSlots[currentMap[i]]), newY, Sprite.TRANS_ROT90);
                        } else {
                            drawImageTransformed(g, variantSlots[paletteVariant][currentMap[i] - 449],
                                    newX - currentMap[2 + i] - getImageHeight(variantSlots[paletteVariant][currentMap[i] - 449]), newY, Sprite.TRANS_ROT90);
                        }
                    }
                } else if (paintMode == 2) {
                    int newY = y + paintMinY;
                    for (int i = (drawSpriteCnt - 3); i >= 0; i -= 3) {
                        if (currentMap[i] < 449) {
                            int directionNewY = newY - currentMap[2 + i] - getImageHeight(imageSlots[currentMap[i]]);
                            hudBandTouched |= directionNewY < 42;
                            drawImageTransformed(g, imageSlots[currentMap[i]], x - currentMap[1 + i] - getImageWidth(imageSlots[currentMap[i]]), directionNewY, Sprite.TRANS_ROT180);
                        } else {
                            int directionNewY = newY - currentMap[2 + i] - getImageHeight(variantSlots[paletteVariant][currentMap[i] - 449]);
                            hudBandTouched |= directionNewY < 42;
                            drawImageTransformed(g, variantSlots[paletteVariant][currentMap[i] - 449], x - currentMap[1 + i]
                                    - getImageWidth(variantSlots[paletteVariant][currentMap[i] - 449]), directionNewY, Sprite.TRANS_ROT180);
                        }
                    }
                } else if (paintMode == 3) {
                    int newX = x - paintMinY / 2;
                    int newY = y + paintMinY / 2;
                    for (int i = (drawSpriteCnt - 3); i >= 0; i -= 3) {
                        if (currentMap[i] < 449) {
                            int directionNewY = newY - currentMap[1 + i] - getImageWidth(imageSlots[currentMap[i]]);
                            hudBandTouched |= directionNewY < 42;
                            drawImageTransformed(g, imageSlots[currentMap[i]], newX + currentMap[2 + i], directionNewY, Sprite.TRANS_ROT270);
                        } else {
                            int m = currentMap[i] - 449;
                            int directionNewY = newY - currentMap[1 + i] - getImageWidth(variantSlots[paletteVariant][m]);
                            hudBandTouched |= directionNewY < 42;
                            drawImageTransformed(g, variantSlots[paletteVariant][m], newX + currentMap[2 + i], directionNewY, Sprite.TRANS_ROT270);
                        }
                    }
                }
            }

        } catch (Exception exc) {
        }
    }

    private static void sortSprites() {
        if (!levelReady) {
            return;
        }
        // Only the first matching flag among 8, 16, 32 and 64 applies.
        int spriteNum = 0;
        for (int i = 0; i < 94; i++) {
            if (spriteIds[i] != -1) {
                drawOrder[spriteNum] = i;
                drawDepth[spriteNum] = posY[i];
                if ((spriteFlags[i] & 8) != 0) {
                    // Flags 8 and 16 move the sprite 2048 behind or in front of others at the same
                    // y.
                    drawDepth[spriteNum] -= 2048;
                } else if ((spriteFlags[i] & 16) != 0) {
                    drawDepth[spriteNum] += 2048;
                } else if ((spriteFlags[i] & 32) != 0) {
                    // Flags 32 and 64 place the sprite just behind or just in front of the player,
                    // whatever its own y.
                    drawDepth[spriteNum] = posY[0] - 1;
                } else if ((spriteFlags[i] & 64) != 0) {
                    drawDepth[spriteNum] = posY[0] + 1;
                }
                ++spriteNum;
            }
        }
        // Selection sort over at most 94 entries. Equal depths may swap order between frames.
        for (int i = 0; i < spriteNum - 1; i++) {
            for (int j = i + 1; j < spriteNum; j++) {
                if (drawDepth[i] > drawDepth[j]) {
                    final int depth = drawDepth[i];
                    drawDepth[i] = drawDepth[j];
                    drawDepth[j] = depth;
                    final int slot = drawOrder[i];
                    drawOrder[i] = drawOrder[j];
                    drawOrder[j] = slot;
                }
            }
        }
        // Scripts advance in draw order. Static frames have no script.
        for (int i = 0; i < spriteNum; i++) {
            if (actionIds[drawOrder[i]] < 8192) {
                updateSprite(drawOrder[i], false);
            }
        }
        // Holds the previous count whenever sorting is off.
        gameVars[85] = spriteNum;
    }

    /**
     * A script is a short array of opcodes from 4096 to 4113, each followed by one argument, or a
     * frame code followed by its duration. frameTimer 0 means read the script. Positive values
     * count down. Once negative (after 4098), it only decreases, so the script never resumes.
     */
    private static boolean updateSprite(int sprite, boolean force) {
        short frameOffset = 0;
        boolean keepReading = true;
        spriteHidden[sprite] = false;
        if ((animationsOn || alwaysAnimate[sprite] || force) && gameVars[4] == 0) {
            if (frameTimer[sprite] == 0) {
                // run the animation script until a frame is shown or the script stops
                do {
                    short code;
                    switch (code = animScripts[actionIds[sprite]][actionPos[sprite]++]) {
                        case 4096: { // jump within the script
                            short target = animScripts[actionIds[sprite]][actionPos[sprite]];
                            // Jump targets count argument pairs, so target 3 resumes at index 6.
                            actionPos[sprite] = target * 2;
                            continue;
                        }
                        case 4097: { // switch to another script
                            short nextAction = animScripts[actionIds[sprite]][actionPos[sprite]];
                            actionPos[sprite] = 0;
                            actionIds[sprite] = nextAction;
                            // The new script's first frame is read on the next call, since
                            // frameTimer stays 0.
                            keepReading = false;
                            continue;
                        }
                        case 4098: // stop the animation
                            frameTimer[sprite] = -1;
                            break;
                        case 4099:
                            spriteIds[sprite] = 0;
                            frameTimer[sprite] = animScripts[actionIds[sprite]][actionPos[sprite]++];
                            keepReading = false;
                            spriteActive[sprite] = false;
                            continue;
                        case 4101: // move along the facing direction
                            moveSprite(sprite, (facesRight[sprite] ? 1 : -1) * animScripts[actionIds[sprite]][actionPos[sprite]++], 0, walkableBoxes);
                            keepReading = true;
                            continue;
                        case 4103:
                            posZ[sprite] = animScripts[actionIds[sprite]][actionPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4104: // mirror the sprite
                            facesRight[sprite] = !facesRight[sprite];
                            // 4104 and 4110 ignore their argument but still step past it.
                            actionPos[sprite]++;
                            keepReading = true;
                            continue;
                        case 4105:
                            flags[sprite] |= animScripts[actionIds[sprite]][actionPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4106:
                            // The offset is local, so it applies only to a frame read later in
                            // this same call.
                            frameOffset = animScripts[actionIds[sprite]][actionPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4107:
                            posY[sprite] += animScripts[actionIds[sprite]][actionPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4109:
                            hitSound[sprite] = animScripts[actionIds[sprite]][actionPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4110:
                            spriteActive[sprite] = true;
                            actionPos[sprite]++;
                            continue;
                        case 4111:
                            hitStun[sprite] = animScripts[actionIds[sprite]][actionPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4112:
                            knockPower[sprite] = animScripts[actionIds[sprite]][actionPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4113:
                            attackDamage[sprite] = animScripts[actionIds[sprite]][actionPos[sprite]++];
                            keepReading = true;
                            continue;
                        default: {
                            spriteIds[sprite] = code + frameOffset;
                            final int actionId = actionIds[sprite];
                            final int pos = GameCanvas.actionPos[sprite];
                            // pos already points at the duration, so odd values mean a frame code
                            // at the even index before it. Such frames are held for 65536 ticks.
                            if (settings[6] == 0 && (actionId == 26 && (pos == 1 || pos == 3 || pos == 5 || pos == 7 || pos == 9 || pos == 11) || actionId == 27
                                    && (pos == 1 || pos == 3 || pos == 5 || pos == 7 || pos == 9 || pos
                                    == 11 || pos == 13 || pos == 15))) {
                                frameTimer[sprite] = 65536;
                                break;
                            }
                            frameTimer[sprite] = animScripts[actionIds[sprite]][GameCanvas.actionPos[sprite]];
                            break;
                        }
                    }
                    // Steps past the argument or duration, then stops reading.
                    actionPos[sprite]++;
                    keepReading = false;
                } while (keepReading && animScripts[actionIds[sprite]].length > actionPos[sprite]);
            } else {
                frameTimer[sprite]--;
            }
            // Boxes are reloaded only while the player's flags bit 2 is clear. Frame ids 1024
            // to 1535 and from 2048 up leave them unchanged.
            if ((flags[0] & 2) == 0) {
                int spriteId;
                if ((spriteId = spriteIds[sprite]) < 512) {
                    loadSpriteFrame(sprite, hitMap, spriteId);
                    // Precedence groups this as (gameVars[63] check and player action 3) or player
                    // action 40. The result widens the attack box of whichever sprite is being
                    // updated.
                    if (gameVars[63] != 0 && actionIds[0] == 3 && gameVars[63] != 2 || actionIds[0] == 40) {
                        int extraWidth;
                        if (actionIds[0] == 40) {
                            extraWidth = 20;
                        } else {
                            extraWidth = weaponReach[gameVars[63]];
                            if (settings[6] == 3) {
                                extraWidth -= 16;
                            }
                        }
                        attackHalfW[sprite] += extraWidth;
                        if (facesRight[sprite]) {
                            // Half the extra width shifts x so the box grows on both sides. For
                            // example, adding 20 widens it by 20 and moves x by 10.
                            attackX[sprite] += extraWidth / 2;
                        } else {
                            attackX[sprite] -= extraWidth / 2;
                        }
                    }
                } else if (spriteId < 1024) {
                    loadSpriteFrame(sprite, enemyHitBoxes, spriteId & 0x1ff);
                } else if (spriteId >= 1536 && spriteId < 2048) {
                    loadSpriteFrame(sprite, bank3HitBoxes, spriteId & 0x1ff);
                }
            }
        }
        return spriteHidden[sprite];
    }

    /**
     * Moves only if the target point lies inside some box of (left, top, right, bottom).
     * Coordinates are made map-relative by removing the scroll in gameVars[14] and the 42-pixel top
     * band. x is inclusive and y exclusive.
     */
    private static boolean moveSprite(int sprite, int dx, int dy, short[] boxes) {
        final int newPosX = posX[sprite] + dx - gameVars[14];
        final int newPosY = posY[sprite] + dy - 42;
        for (int i = 0; i < boxes.length; i += 4) {
            if (newPosX >= boxes[i]) {
                if (newPosX <= boxes[2 + i] && boxes[1 + i] < newPosY && newPosY < boxes[3 + i]) {
                    posX[sprite] += dx;
                    posY[sprite] += dy;
                    return true;
                }
            } else {
                // Boxes must be sorted by left edge. The scan stops at the first box starting
                // right of the point.
                break;
            }
        }
        // For level state 3 there is one extra walkable strip.
        if (gameVars[77] == 3 && newPosX >= 1292 && newPosX <= 1305
                && 55 < newPosY && newPosY < 180) {
            posX[sprite] += dx;
            posY[sprite] += dy;
            return true;
        }
        return false;
    }

    private static void loadSpriteFrame(int sprite, short[][] maps, int sprite_id) {
        // Entries of length over 4 are read as 8 values: body x, y, w, h, then attack x, y, w, h.
        // Entries of length 4 carry only the body box.
        if (maps[sprite_id].length > 4) {
            bodyY[sprite] = maps[sprite_id][1];
            bodyHalfW[sprite] = maps[sprite_id][2];
            bodyHalfH[sprite] = maps[sprite_id][3];
            attackY[sprite] = maps[sprite_id][5];
            attackHalfW[sprite] = maps[sprite_id][6];
            attackHalfH[sprite] = maps[sprite_id][7];
            // `!=` binds tighter than `^`. x offsets are negated for the player when facing left
            // and for other sprites when facing right.
            if (sprite != 0 ^ !facesRight[sprite]) {
                bodyX[sprite] = -maps[sprite_id][0];
                attackX[sprite] = -maps[sprite_id][4];
            } else {
                bodyX[sprite] = maps[sprite_id][0];
                attackX[sprite] = maps[sprite_id][4];
            }
        } else if (maps[sprite_id].length != 0) {
            bodyY[sprite] = maps[sprite_id][1];
            bodyHalfW[sprite] = maps[sprite_id][2];
            bodyHalfH[sprite] = maps[sprite_id][3];
            // In the short form the sign depends on facing alone, for every sprite.
            if (!facesRight[sprite]) {
                bodyX[sprite] = -maps[sprite_id][0];
            } else {
                bodyX[sprite] = maps[sprite_id][0];
            }
            attackX[sprite] = 0;
            attackY[sprite] = 0;
            attackHalfW[sprite] = 0;
            attackHalfH[sprite] = 0;
        } else {
            bodyX[sprite] = 0;
            bodyY[sprite] = 0;
            bodyHalfW[sprite] = 0;
            bodyHalfH[sprite] = 0;
            attackX[sprite] = 0;
            attackY[sprite] = 0;
            attackHalfW[sprite] = 0;
            attackHalfH[sprite] = 0;
        }
    }

    private void resetLevel() {
        tintedLogo = null;
        logoImage = null;
        // Both images are dropped before the new level data is built, so they can be collected
        // first.
        System.gc();
        gameVars[25] = 0;
        initPlayer();
        // Slot 93 is created once and afterwards only reinitialised while it has no frame.
        if (spriteType[93] == 0) {
            spawnSprite(128, 93, 1, 44, 0, 512, 0);
        } else if (spriteIds[93] == -1) {
            resetSprite(93, 44);
            posX[93] = 0;
            posY[93] = 512;
        }
        gameVars[63] = 0;
        spriteActive[93] = false;
        levelTicks = 0;
        if (gameVars[43] == 0) {
            gameVars[65] |= 1;
            hasShadow[0] = false;
            setPlayerAction(32);
            // The returned slot is kept in gameVars[91] and removed on other levels.
            gameVars[91] = spawnSprite(16, 65, 24, 423, posX[0], posY[0], 32);
            posZ[gameVars[91]] = 0;
            dirX[gameVars[91]] = posX[0] - gameVars[14];
            animFrom[gameVars[91]] = posY[0];
            gameVars[98] = 0;
        } else {
            if (gameVars[91] >= 65 && spriteType[gameVars[91]] != 0) {
                deactivateSprite(gameVars[91]);
                spriteType[gameVars[91]] = 0;
            }
            gameVars[65] &= ~1;
            hasShadow[0] = true;
            setPlayerAction(0);
        }
        gameVars[74] = 0;
        // This must be set before buildHitBoxes, which patches boxes by it.
        gameVars[77] = levelTable[gameVars[43]];
        loadMapData();
        computeLevelWidth();
        spawnLevelObjects();
        buildFrameTable();
        buildHitBoxes();
        gameVars[84] = 0;
        gameVars[40] = 0;
        showGoArrow = unpausing = false;
        gameVars[24] = 0;
        bonusCollected = false;
        gameVars[60] = 90;
        gameVars[18] = 0;
        gameVars[16] = 0;
        gameVars[46] = stageTimeLimits[gameVars[43]];
        gameVars[47] = 2;
        gameVars[102] = 0;
        canScroll = false;
        gameVars[14] = 0;
        if (gameVars[43] == 1) {
            scrollBy(936);
        } else if (gameVars[43] == 2) {
            scrollBy(544);
            posX[0] = 520;
            gameVars[16] = 784;
            gameVars[17] = 544;
        } else if (gameVars[43] == 4) {
            posX[0] = -48;
        } else if (gameVars[43] == 5) {
            // This must follow computeLevelWidth, which resets gameVars[78].
            gameVars[78] += 128;
        }
    }

    private static void computeLevelWidth() {
        gameVars[78] = 0;
        // Box right edge is center x + half width. The stored value is that edge minus 4.
        for (int i = 0; i < walkableBoxData.length; i += 4) {
            if (walkableBoxData[i] + walkableBoxData[i + 2] > gameVars[78]) {
                gameVars[78] = walkableBoxData[i] + walkableBoxData[i + 2] - 4;
            }
        }
    }

    private void spawnLevelObjects() {
        int entityCount = 0;
        // Each event is 5 shorts: type, bounce count, state, x, y. Types start at 24, because
        // objectFrames is indexed by type - 24. Objects fill slots 33 to 64, with y shifted by the
        // 42-pixel band.
        for (int j = 0; j < eventData.length; j += 5) {
            short type = eventData[j];
            int newSprite = spawnSprite(type, 33, 32, objectFrames[type - 24],
                    eventData[j + 3], eventData[4 + j] + 42, 0);
            if (objectFrames[type - 24] >= 8192) {
                // Static frames are centered horizontally, and their bottom is placed 4 pixels
                // below the anchor.
                drawOffsetX[newSprite] = -getImageWidth(imageSlots[objectFrames[type - 24]
                        & 0x1fff]) / 2;
                drawOffsetY[newSprite] = -getImageHeight(imageSlots[objectFrames[type - 24]
                        & 0x1fff]) + 4;
            }
            if (eventData[j] == 30) {
                spriteFlags[newSprite] |= 8;
                hitPoints[newSprite] = 3;
            } else if (eventData[j] >= 32) {
                spriteFlags[newSprite] |= 8;
            } else if (eventData[j] == 28) {
                // Types 28 and 29 are listed in entityData, and every three consecutive entries
                // share one entityIndex.
                spriteSubtype[newSprite] = entityCount / 3;
                entityData[entityCount] = (short) newSprite;
                entityCount++;
                state[newSprite] = 0;
                posY[newSprite] += 180;
                posZ[newSprite] = -38400;
                velZ[newSprite] = 0;
                velX[newSprite] = 0;
            } else if (eventData[j] == 29) {
                spriteSubtype[newSprite] = entityCount / 3;
                entityData[entityCount] = (short) newSprite;
                entityCount++;
            }
            if (eventData[j] < 32 && eventData[j] != 28) {
                reward[newSprite] = eventData[j + 1];
                spriteFlags[newSprite] |= 1;
            }
            state[newSprite] = eventData[2 + j];
            // Only objects with state 0 and x up to 272 start enabled, never type 28.
            if (state[newSprite] == 0 && posX[newSprite] <= 272 && eventData[j] != 28)
                spriteActive[newSprite] = true;
            else
                spriteActive[newSprite] = false;
        }
    }

    private static void buildFrameTable() {
        int size = 0;
        final int levelDataLength = levelFrameData.length;
        // The first pass counts and the second fills, so the array is exact. Filling backward from
        // the end while scanning backward keeps the source order.
        for (int j = levelDataLength - 3; j >= 0; j -= 3) {
            if (levelFrameData[j] >= 512 && levelFrameData[j] < 1024) {
                size++;
            }
        }
        altMenuFrame = new short[size * 3];
        int pos = (size - 1) * 3;
        for (int k = levelDataLength - 3; k >= 0; k -= 3) {
            if (levelFrameData[k] >= 512 && levelFrameData[k] < 1024) {
                altMenuFrame[pos + 0] = levelFrameData[k];
                altMenuFrame[pos + 1] = levelFrameData[k + 1];
                altMenuFrame[pos + 2] = levelFrameData[k + 2];
                pos -= 3;
            }
        }
    }

    private static void buildHitBoxes() {
        // convert center/half-size boxes to corner coordinates
        walkableBoxes = new short[walkableBoxData.length];
        for (int i = 0; i < walkableBoxData.length; i += 4) {
            // For example, center 100 with half width 20 gives left 80 and right 120.
            walkableBoxes[i] = (short) (walkableBoxData[i] - walkableBoxData[i + 2]);
            walkableBoxes[i + 1] = (short) (walkableBoxData[i + 1] - walkableBoxData[i + 3]);
            walkableBoxes[i + 2] = (short) (walkableBoxData[i] + walkableBoxData[i + 2]);
            walkableBoxes[i + 3] = (short) (walkableBoxData[i + 1] + walkableBoxData[i + 3]);
        }
        // Index / 4 is the box and index % 4 the field, so 35 is box 8's bottom. State 3 needs at
        // least 16 boxes and state 4 at least 3.
        if (gameVars[77] == 3) {
            walkableBoxes[35]++;
            walkableBoxes[57]++;
            walkableBoxes[59]++;
            walkableBoxes[61]++;
            walkableBoxes[63]++;
            walkableBoxes[47]--;
            walkableBoxes[33] = 10;
            walkableBoxes[37] = 10;
            walkableBoxes[41] = 10;
            walkableBoxes[49] = 27;
            walkableBoxes[52] = 1305;
        } else if (gameVars[77] == 4) {
            walkableBoxes[1]++;
            walkableBoxes[2] += 16;
            walkableBoxes[3] += 27;
            walkableBoxes[4] += 17;
            walkableBoxes[7] += 15;
            walkableBoxes[8] -= 10;
        }
    }
    public static int[] entityHandlerId;
    public static int[] dirY;
    public static int[] spriteTimer;
    public static int[] spriteCounter;
    public static int[] subType;
    public static int[] spriteParam;
    public static int[] spriteValues;
    public static boolean enemiesCleared;
    public static boolean[] slotFlags;
    public static Image bufferImage;
    public static boolean cacheFlag;

    private static void scrollBy(int amount) {
        // Unless gameVars[3] is 38, the offset stops at -(gameVars[78] - 240). For example, with
        // gameVars[78] = 1000, gameVars[14] = -750 and amount 20, the amount becomes 10 and the offset
        // ends at -760.
        if (gameVars[3] != 38 && gameVars[14] - amount < -(gameVars[78] - 240)) {
            amount = gameVars[14] + (gameVars[78] - 240);
        }

        // In section 5 the scroll position is capped at 350
        if ((gameVars[77] == 5) && ((-(gameVars[14] - amount)) > 350)) {
            // For example, gameVars[14] = -340 and amount 20 would reach 360, so the amount drops to
            // 10 and the offset ends at -350.
            amount -= (-(gameVars[14] - amount)) - 350;
        }

        // This shifts every live slot, including the player in slot 0, so positions stay relative
        // to the screen. Sprites with flag 4 stay put.
        for (int i = 0; i < 94; ++i) {
            if (spriteType[i] != 0 && (spriteFlags[i] & 4) == 0) {
                posX[i] -= amount;
            }
        }

        // The offset only falls as the view moves right, so -gameVars[14] is the distance scrolled.
        gameVars[14] -= amount;

        if (gameVars[77] == 0 && gameVars[123] == 2 && posY[0] < 197) {
            ++posY[0];
            if (posY[0] > 197) {
                posY[0] = 197;
            }
        }
    }

    private void followPlayerRightward() {
        int diff;

        //Let's follow the player if he's too much on the right
        if (posX[0] > 160) {
            scrollBy(4);
        } else if (posX[0] > 40 && canScroll) {
            scrollBy(1);
        }

        if (-gameVars[14] > (diff = gameVars[16])) {
            if (enemiesCleared && (gameVars[25] != 5) && (gameVars[25] != 36)) {
                runScript(912 - 608);
            } else {
                // The new offset becomes -gameVars[16], so the view rests exactly on the right
                // limit.
                scrollBy(diff + gameVars[14]);
                canScroll = false;
            }
        } else if (enemiesCleared && !bossStarted) {
            showGoArrow = true;
        }

        // Scroll back if the player is close to the left edge
        if ((diff = posX[0] - 60) < 0 && -gameVars[14] + diff > gameVars[17]) {
            scrollBy(diff);
        }
    }

    private void followPlayerLeftward() {
        //Let's follow the player if he's too much on the right
        int diff;

        // This follows the player right only while the scrolled distance plus diff stays within
        // gameVars[16].
        if ((diff = posX[0] - 160) > 0 && -gameVars[14] + diff <= gameVars[16]) {
            // Scroll at most 10 pixels per step
            if (diff > 10) {
                diff = 10;
            }
            scrollBy(diff);
        }

        // Scroll back if the player is close to the left edge, at most 12 pixels per step
        if ((diff = posX[0] - 100) < 0) {
            if (-gameVars[14] + diff >= gameVars[17]) {
                if (diff > -12) {
                    scrollBy(diff);
                } else {
                    scrollBy(-12);
                }
            } else {
                if (enemiesCleared && (gameVars[25] != 5) && (gameVars[25] != 36)) {
                    runScript(-128);
                    if (diff > -12) {
                        scrollBy(diff);
                    } else {
                        scrollBy(-12);
                    }
                } else {
                    // The new offset becomes -gameVars[17], so the view rests exactly on the left
                    // limit.
                    scrollBy(gameVars[17] - -gameVars[14]);
                }
            }
        }

        if (enemiesCleared && !bossStarted) {
            showGoArrow = true;
        }
    }

    private static void updateWalker(int index) {
        if (posX[index] > 16 && posX[index] < 224 && moveSprite(index, 0, 0, walkableBoxes) == true) {
                // rushThreshold is indexed from type 2. A roll above its entry starts state 35 for
                // 120 ticks, moving 4 pixels towards the player.
                if (nextRandom(100) > rushThreshold[spriteType[index] - 2]) {
                state[index] = 35;
                stateTimer[index] = 120;
                dirX[index] = posX[0] > posX[index] ? 4 : -4;
                return;
            }

            state[index] = 0;
            return;
        }

        // This is an assignment: facesRight becomes true on the left half of the screen (x <=
        // 120).
        if (facesRight[index] = posX[index] <= 120) {
            // At y 192 the sprite moves without any collision check.
            if (posY[index] == 192) {
                posX[index] += 8;
                return;
            }

            if (!moveSprite(index, 8, 0, walkableBoxes)) {
                velX[index] = -8;
                state[index] = 38;
                return;
            }

        } else {
            // posX - gameVars[14] is the level x, compared here with the level width gameVars[78].
            if (state[index] == 28 && posX[index] - gameVars[14] < gameVars[78]) {
                moveSprite(index, -8, 0, walkableBoxes);
                return;
            }

            posX[index] -= 8;
        }
    }

    private void initPlayer() {
        spriteType[0] = 1;
        gravity[0] = settings[6];
        hitPoints[0] = 100;
        knockMeterTimer[0] = 0;
        cooldown[0] = 0;
        hasShadow[0] = true;
        posX[0] = 40;
        posY[0] = 200;
        posZ[0] = 0;
        velX[0] = velY[0] = 0;
        resetSprite(0, 0);
        facesRight[0] = true;
    }

    private void movePlayer(int dx, int dy) {
        int target = 0;
        int relx;
        int rely;
        int type;

        // With gameVars[25] at 1 or below, a sprite within 8x4 of the player replaces the input with
        // a 2-pixel step away from it on each axis.
        if (gameVars[25] <= 1 && (target = findNearbySprite(0, 8, 4)) != 0) {
            dx = posX[0] >= posX[target] ? 2 : -2;
            dy = posY[0] >= posY[target] ? 2 : -2;
        }

        // Only slots 33..64 are checked as obstacles.
        target = 33;
        while (target < 65) {
            type = spriteType[target];

            // Obstacle types 24..30, except 28
            if (type >= 24 && type <= 30 && type != 28 && state[target] != 8) {
                relx = posX[target] - (posX[0] + dx);
                rely = posY[target] - (posY[0] + dy);

                // Scale the distances while bit 0 of gameVars[65] is set
                if ((gameVars[65] & 1) != 0) {
                    // Distances shrink to 3/4 in x and 1/2 in y; for example, relx 40 and rely 10
                    // become 30 and 5.
                    relx = (relx * 3) >> 2;
                    rely = rely >> 1;
                }

                // Type 30 pushes the player back
                if (type == 30) {
                    if (isInAttackRange(relx, rely, 48, 96, false)) {
                        if (dx == 0 && dy == 0) {
                            // When standing still inside the range, the player is pushed left 4
                            // pixels at a time. Only relx is recomputed; rely stays fixed.
                            while (isInAttackRange(relx, rely, 48, 96, false)) {
                                posX[0] -= 4;
                                relx = posX[target] - posX[0];
                            }
                            // x 15 is the lowest position after the push, one pixel inside the
                            // left wall at 14.
                            if (posX[0] < 15) {
                                posX[0] = 15;
                            }
                        }
                        dx = dy = 0;
                    }
                } // Type 29 engages the player on contact
                else if (type == 29) {
                    // Contact needs |relx| < 16 and rely between -16 and 8, with the player's
                    // cooldown and drawOffsetY both zero.
                    if (cooldown[0] == 0 && drawOffsetY[0] == 0 && -16 < relx && relx < 16 && -16 < rely && rely < 8) {
                        gameVars[24] = 20;
                        hitPlayer(8, target);
                    }
                } // Other obstacles block the movement
                else {

                    if (-45 < relx && relx < 45 && -8 < rely && rely < 8) {
                        dx = dy = 0;
                    }

                }
            }

            ++target;
        }

        // x 14 is the left wall. When gameVars[25] is 8, touching it ends the turn.
        if (posX[0] + dx < 14) {
            dx = 0;

            if ((gameVars[25] == 8)) {
                resetTurn();
            }
        }

        if (!moveSprite(0, dx, dy, walkableBoxes)) {
            if (posX[0] - dx < 14) {
                dx = 0;
                canScroll = false;
            }

            if (gameVars[25] == 8) {
                resetTurn();
            }
        }

        // Scrolling is re-enabled past x 160 while the view is within the right limit.
        if (posX[0] > 160 && -gameVars[14] <= gameVars[16]) {
            canScroll = true;
        }

        // The screen is 240 pixels wide, so x is clamped there.
        if (posX[0] > 240) {
            posX[0] = 240;
            if ((gameVars[25] == 8)) {
                resetTurn();
            }
        }

        // Rightward movement is turned into scrolling, and scrollBy moves slot 0 back by the same
        // dx.
        if (canScroll && dx > 0) {
            scrollBy(dx);
        }
    }

    private static boolean tryChainCombo() {
        // gameVars[19] is decremented only when gameVars[63] is 0, because of short-circuit
        // evaluation.
        if (gameVars[63] == 0 && --gameVars[19] > 0 && comboNext[gameVars[20]] != 0 && isActionPressed(keyMasks[0]) && gameVars[75] != 0) {
            gameVars[19] = 0;
            gameVars[75] = 0;
            gameVars[25] = 3;
            gameVars[21] = comboNext[gameVars[20]];
            return true;
        }
        return false;
    }

    private static void buildRenderList(short[] script) {
        if ((activeSlot != gameVars[77]) || script == null) {
            return;
        }

        gameVars[74] = 0;
        int width = 0;
        // Commands are triples of id, x and y, read from the last one back.
        for (int i = script.length - 3; i >= 0; i -= 3) {
            int sx = script[i + 1] + decodeTile(gameVars[14]);

            // A missing frame (-1) ends the whole list rather than skipping the entry.
            if (script[i] < 1024 && imageSlots[script[i] & 511] == -1) {
                return;
            }

            // Indices from 1024 use the second table and are shifted left by their width
            if (script[i] >= 1024) {
                // Ids from 1024 index mirroredImageIds with their low 10 bits. Lower ids index imageSlots
                // with their low 9 bits.
                width = getImageWidth(mirroredImageIds[script[i] & 1023]);
                sx -= width;
            } else {
                width = getImageWidth(imageSlots[script[i] & 511]);
            }

            // An entry is kept while x lies between minus twice its width and 240.
            if (sx > (-(width * 2)) && sx < 240) {
                commandData[gameVars[74]++] = script[i];
                commandData[gameVars[74]++] = (short) sx;
                commandData[gameVars[74]++] = (short) (script[i + 2] + decodeTile(42));
            }

            // The output holds at most 192 shorts, which is 64 triples.
            if (gameVars[74] >= 192) {
                return;
            }
        }
    }

    private static void alignWeaponOverlay(int index) {
        posX[index] = posX[0];
        posY[index] = posY[0] + 1;
        // The copy mirrors the player: it sits 1 pixel lower, its posZ is 256 less, and it faces
        // the other way.
        posZ[index] = posZ[0] - 256;
        facesRight[index] = !facesRight[0];
        rotation[index] = rotation[0];
    }

    private void updateMount(int index) {
        if (state[index] == 0) {
            if ((actionIds[index] == 425) && (gameVars[25] != 13)) {
                setSpriteAction(index, 423);
            }

            posX[index] = posX[0];
            posY[index] = posY[0];

            int wantedAction;

            if (actionIds[0] == 36) {
                wantedAction = 428;
            } else if (gameVars[25] == 8) {
                wantedAction = 427;
            } else {
                wantedAction = 424;
            }

            // When the player's level position has not changed since the last call, this switches
            // to the idle action 423.
            if ((posX[index] - gameVars[14]) == dirX[index] && posY[index] == animFrom[index]) {
                if (actionIds[index] == 424 || actionIds[index] == 427 || (actionIds[index] == 428)) {
                    setSpriteAction(index, 423);
                    return;
                }

            } else {
                dirX[index] = posX[index] - gameVars[14];
                animFrom[index] = posY[index];
                if (actionIds[index] != wantedAction) {
                    setSpriteAction(index, wantedAction);
                    return;
                }

            }

        } else if (state[index] == 1) {
            if (gameVars[97] > 0 || gameVars[25] >= 2) {
                return;
            }

            int relx = posX[index] - posX[0];
            int rely = posY[index] - posY[0];

            // Contact needs |dx| < 16 and |dy| < 8, with the sprite inside x 14..240. It sets bit
            // 0 of gameVars[65], which movePlayer uses to scale distances.
            if ((-16 < relx && relx < 16) && (-8 < rely && rely < 8) && posX[index] > 14 && posX[index] < 240) {
                gameVars[65] |= 1;
                spriteFlags[index] |= 32;
                hasShadow[0] = false;
                setPlayerAction(32);
                posX[0] = posX[index];
                posY[0] = posY[index];
                posZ[0] = 0;
                facesRight[0] = !facesRight[gameVars[91]];
                state[index] = 0;
                if (gameVars[63] != 0) {
                    dropHeldWeapon(gameVars[64], posX[0], posY[0]);
                    return;
                }

            } else {
                ++stateTimer[index];
                // After 120 ticks, or once gameVars[98] exceeds 33, the sprite leaves through state
                // 2.
                if (stateTimer[index] > 120 || gameVars[98] > 33) {
                    facesRight[gameVars[91]] = true;
                    state[index] = 2;
                    setSpriteAction(gameVars[91], 427);
                    return;
                }
            }
        } else if (state[index] == 2) {
            // When blocked, the sprite steers y towards 160 in 8-pixel steps, and only then moves
            // on.
            if (moveSprite(index, -8, 0, walkableBoxes) == false) {
                if (posY[index] > 160) {
                    posY[index] -= 8;
                    if (posY[index] < 160) {
                        posY[index] = 160;
                    }

                } else if (posY[index] < 160) {
                    posY[index] += 8;
                    if (posY[index] > 160) {
                        posY[index] = 160;
                    }

                } else {
                    posX[index] -= 8;
                }
            }

            // The slot is freed once the sprite is 64 pixels past the left edge.
            if (posX[index] < -64) {
                deactivateSprite(index);
                spriteType[index] = 0;
            }
        } else if (state[index] == 3) {
            posX[index] += 8;
            if (posX[index] > 120) {
                setSpriteAction(index, 423);
                state[index] = 1;
                gameVars[97] = 0;
            }

            // playSound(28) runs when the low two bits of gameVars[7] are zero.
            if ((gameVars[7] & 3) == 0) {
                playSound(28);
                return;
            }

        } else if (state[index] == 4 && (actionIds[gameVars[91]] != 426 || (frameTimer[gameVars[91]] < 0 || attackAction[0] != actionIds[0]))) {
            state[index] = 0;
            posX[index] = posX[0];
            posY[index] = posY[0];
            posZ[index] = 0;
        }
    }

    private static void startStage(int next) {
        stopMusic();
        playSound(11);
        drawOffsetY[0] = 0;
        gameVars[18] = 0;
        animationsOn = false;
        gameVars[3] = next;
        gameVars[23] = 45;
        gameVars[87] = 200;
        setMessages(" ", " ");
    }

    private int runScript(int baseX) {
        // Each command takes 8 shorts, and the count rounds up, so a row of 20 shorts gives 3
        // commands.
        for (int i = 0; i < (scriptRows[gameVars[44]].length + 8 - 1) / 8; i++) {
            // A result of 10 comes only from opcodes 65..68, which advance gameVars[44] themselves.
            // The result 9 from opcode 64 is not acted on here.
            if (runScriptCommand(baseX, scriptRows[gameVars[44]], i) == 10) {
                return 1;
            }
        }
        // Once every command of the row has run, the next call reads the following row.
        gameVars[44]++;
        return 0;
    }

    /**
     * Each command reads eight fields: opcode, subType, hit-point index (1-based), variant seed,
     * drop id, x or scroll limit, y, and spawn mode.
     */
    private int runScriptCommand(int baseX, short[] script, int cmd) {
        int i, j, k;

        switch (script[cmd * 8]) {
            case 0:
            case 1:
                break;

            case 64:
                return 9;

            case 65:
                stopActions();
                clearPickups();
                setPlayerAction(1);
                facesRight[0] = true;
                rotation[0] = posZ[0] = 0;
                gameVars[3] = 28;
                gameVars[44]++;
                return 10;

            case 66:
                stopActions();
                clearPickups();
                setPlayerAction(1);
                facesRight[0] = true;
                rotation[0] = posZ[0] = 0;
                gameVars[3] = 39;
                gameVars[44]++;
                return 10;

            case 67:
                stopActions();
                clearPickups();
                setPlayerAction(1);
                facesRight[0] = true;
                rotation[0] = posZ[0] = 0;
                gameVars[3] = 40;
                gameVars[44]++;
                return 10;

            case 68:
                stopActions();
                clearPickups();
                setPlayerAction(1);
                facesRight[0] = false;
                rotation[0] = posZ[0] = 0;
                gameVars[3] = 44;
                gameVars[44]++;
                return 10;

            case 69:
                gameVars[16] = script[cmd * 8 + 5];
                gameVars[17] = gameVars[16];
                break;

            case 70:
                if (gameVars[63] != 0) {
                    loseHeldWeapon();
                    setPlayerAction(actionIds[0]);
                }

                // Remove sprites of types 43..50 that lack flag 8
                for (i = 33; i < 65; i++) {
                    if ((spriteType[i] >= 43 && spriteType[i] <= 50) && (spriteFlags[i] & 8) == 0) {
                        spriteType[i] = 0;
                        deactivateSprite(i);
                    }
                }
                break;

            case 71:
                gameVars[17] = script[cmd * 8 + 5];
                break;

            case 72:
                i = spawnSprite(192, 89, 4, -1, 0, 0, 0);
                spriteSubtype[i] = script[cmd * 8 + 1];
                gravity[i] = script[cmd * 8 + 2];
                break;

            default: {
                int opcode = script[cmd * 8];
                // The low 5 bits of the opcode give the sprite type. Bit 5 adds flag 512 further
                // down.
                int type = opcode & 31;
                i = spawnSprite(type, 1, 32, 93 + (type - 2) * 24, 0, 0, 1);
                spriteSubtype[i] = script[cmd * 8 + 1];
                dropId[i] = script[cmd * 8 + 4];

                // The hit-point index is clamped to the last entry of the subType's row.
                if ((k = script[cmd * 8 + 2] - 1) >= enemyHitPoints[spriteSubtype[i]].length) {
                    k = enemyHitPoints[spriteSubtype[i]].length - 1;
                }

                // Hit points scale with settings[5] as (4 + s) / 5, so an entry of 50 gives 40 at
                // s = 0 and 50 at s = 1; takeDamage applies the same factor to the player.
                hitPoints[i] = (enemyHitPoints[spriteSubtype[i]][k] * (4 + settings[5])) / 5;
                maxHitPoints[i] = hitPoints[i];

                if (script[cmd * 8 + 7] == 2) {
                    setSpriteAction(i, 115 + (type - 2) * 24);
                    state[i] = 23;
                }

                // Mode 3 enters just past the 240-pixel screen at x 256. Its y is 42 + base ±
                // spread from boxCoords for gameVars[43].
                if (script[cmd * 8 + 7] == 3) {
                    posX[i] = 256;
                    posY[i] = 42 + boxCoords[gameVars[43] * 2] + nextRandom(boxCoords[gameVars[43] * 2 + 1] * 2) - (boxCoords[gameVars[43] * 2 + 1]);
                } else if (script[cmd * 8 + 5] == 0) {
                    // A zero x field takes the position from offsets by command index, with ±10
                    // jitter on x and ±15 on y.
                    posX[i] = positionPairs[cmd * 2] + baseX + nextRandom(20) - 10;
                    posY[i] = positionPairs[cmd * 2 + 1] + nextRandom(30) - 15;
                } else {
                    // Otherwise x is relative to the current scroll offset and y is shifted down
                    // by 42.
                    posX[i] = script[cmd * 8 + 5] + gameVars[14];
                    posY[i] = script[cmd * 8 + 6] + 42;
                }

                // y is kept within 51..239, the same band the search below treats as its limits.
                if (posY[i] >= 240) {
                    posY[i] = 239;
                } else if (posY[i] <= 50) {
                    posY[i] = 51;
                }

                // Look for a free spot vertically, then horizontally
                j = posY[i];
                // The search steps 8 pixels towards the middle: upward from below y 141, downward
                // otherwise.
                k = posY[i] > 141 ? -8 : 8;
                while (!moveSprite(i, 0, 0, walkableBoxes)) {
                    if (posY[i] >= 240 || posY[i] <= 50) {
                        break;
                    }
                    posY[i] += k;
                }

                if (posY[i] >= 240 || posY[i] <= 50) {
                    // If the vertical search reached a limit, y is restored and x is searched
                    // instead.
                    posY[i] = j;
                    k = posX[i];
                    while (!moveSprite(i, 0, 0, walkableBoxes)) {
                        if (posX[i] <= 240) {
                            break;
                        }
                        posX[i] -= 8;
                    }
                    if (posX[i] <= 240) {
                        posX[i] = k;
                        if (script[cmd * 8 + 7] == 3) {
                            posY[i] = 192;
                            if (!moveSprite(i, 0, 0, walkableBoxes)) {
                                state[i] = 33;
                            }
                        }
                    }
                }

                // Commands past the third, and every type from 9 up, start in state 6. Types 9 and
                // up are also recorded in gameVars[76].
                if (cmd > 2 || type >= 9) {
                    state[i] = 6;

                    if (type >= 9) {
                        gameVars[76] = i;
                    }

                    if (type == 9) {
                        clearPickups();
                        if ((gameVars[65] & 1) == 0) {
                            setPlayerAction(0);
                        } else {
                            setPlayerAction(32);
                        }
                        startScene(22, 38);
                        setSpriteAction(i, 283);
                        facesRight[i] = false;
                        // Sprites in slots 1..32 other than the new one are shifted 16 pixels
                        // left.
                        for (k = 1; k < 33; k++) {
                            if (k != i && spriteType[k] != 0) {
                                posX[k] -= 16;
                            }
                        }
                    } else if (type == 12) {
                        posX[0] = 40;
                        // The player is placed above the screen, and the other sprites in slots
                        // 1..32 move one screen width (240) to the right.
                        posY[0] = -32;
                        posX[i] = 240 + 64;
                        posY[i] = 200;
                        for (k = 1; k < 33; k++) {
                            if (k != i && spriteType[k] != 0) {
                                posX[k] += 240;
                            }
                        }
                        setPlayerAction(0);
                        prepareEntrance();
                    } else if (type == 13) {
                        posX[i] = posX[0] + 240 + 24;
                        posY[i] = 200;
                        posZ[i] = -51200;
                    } else if (type == 14) {
                        posX[i] = 196;
                        posY[i] = 200;
                    }
                }

                if ((opcode & 32) != 0) {
                    spriteFlags[i] |= 512;
                }

                // The variant seed is reduced modulo the type's entry in variantCounts.
                paletteVariant[i] = script[cmd * 8 + 3] % variantCounts[type];

                int slot = -1;
                // k is the first level-map entry of the sprite's frame plus 188. The ranges
                // 637..717 pick cache slot 0..5 in enemyGroupLoads/enemyVariantsPending, and 527..622 pick
                // slot 0..5 in effectGroupLoads.
                if ((k = (levelMaps[spriteIds[i] >> 9][spriteIds[i] & 511][0] - 202) + 390) >= 637 && k <= 652) {
                    slot = 0;
                } else if (k >= 653 && k <= 663) {
                    slot = 1;
                } else if (k >= 664 && k <= 674) {
                    slot = 2;
                } else if (k >= 675 && k <= 693) {
                    slot = 3;
                } else if (k >= 694 && k <= 705) {
                    slot = 4;
                } else if (k >= 706 && k <= 717) {
                    slot = 5;
                }

                if (slot >= 0) {
                    if (enemyImagesReleased) {
                        enemyGroupLoads[slot] = 1;
                    } else {
                        enemyGroupLoads[slot] = 2;
                    }

                    if (paletteVariant[i] == 0) {
                        for (j = 0; j < enemyVariantsPending[slot][0].length; j++) {
                            enemyVariantsPending[slot][0][j] = 1;
                        }
                    } else {
                        for (j = 0; j < enemyVariantsPending[slot][0].length; j++) {
                            enemyVariantsPending[slot][paletteVariant[i]][j] = 1;
                        }
                    }

                } else if (k >= 527 && k <= 622) {

                    if (k >= 527 && k <= 541) {
                        slot = 0;
                    } else if (k >= 542 && k <= 558) {
                        slot = 1;
                    } else if (k >= 559 && k <= 571) {
                        slot = 2;
                    } else if (k >= 572 && k <= 593) {
                        slot = 3;
                    } else if (k >= 594 && k <= 612) {
                        slot = 4;
                    } else if (k >= 613 && k <= 622) {
                        slot = 5;
                    }

                    if (enemyImagesReleased) {
                        effectGroupLoads[slot] = 1;
                        // This break leaves the switch, so the store of 2 below runs only when
                        // enemyImagesReleased is false.
                        break;
                    }
                    effectGroupLoads[slot] = 2;
                }
            }
        }
        return 0;
    }

    private void takeDamage(int dmg) {
        // Damage uses the same (4 + settings[5]) / 5 factor, and hit points never go below 0.
        hitPoints[0] -= (dmg * (4 + settings[5])) / 5;
        if (hitPoints[0] < 0) {
            hitPoints[0] = 0;
        }

        if (gameVars[63] != 0) {
            // The counter adds the unscaled damage. Reaching the weaponDurability threshold for
            // gameVars[63], or gameVars[64] being 49, clears weaponWear and calls loseHeldWeapon.
            gameVars[105] += dmg;
            weaponWear[gameVars[63]] = gameVars[105];

            if (gameVars[64] == 49 || (gameVars[105] >= weaponDurability[gameVars[63]])) {
                weaponWear[gameVars[63]] = 0;
                loseHeldWeapon();
            }
        }
    }

    private boolean applyDamage(int index, int amount) {
        reduceHitPoints(index, amount);
        setHudTarget(index);

        // knockMeterTimer is set to 15 only when it is exactly 0.
        if (knockMeterTimer[index] == 0) {
            knockMeterTimer[index] = 15;
        }

        if (hitPoints[index] <= 0) {
            return true;
        }

        return false;
    }

    private static int findNearbySprite(int self, int rangeX, int rangeY) {
        // Only slots 1..32 are searched, so 0 always means no match. Ranges are strict, so rangeX
        // 8 accepts |dx| up to 7.
        for (int k = 1; k < 33; k++) {
            if (k != self && spriteType[k] != 0 && (spriteFlags[k] & 1) != 0 && cooldown[k] == 0 && state[k] != 1 && state[k] != 10 && state[k] != 31 && state[k] != 12 && state[k] != 11) {
                int dxs = posX[k] - posX[self];
                if (-rangeX < dxs && dxs < rangeX) {
                    int dys = posY[k] - posY[self];
                    if (-rangeY < dys && dys < rangeY) {
                        return k;
                    }
                }
            }
        }

        return 0;
    }

    private static int findNearbyTarget(int self, int rangeX, int rangeY) {
        for (int k = 1; k < 33; k++) {
            // Unlike findNearbySprite, this also requires knockMeter >= 3 and does not exclude
            // states 11 and 12.
            if (k != self && spriteType[k] != 0 && (spriteFlags[k] & 1) != 0 && cooldown[k] == 0 && knockMeter[k] >= 3 && state[k] != 1 && state[k] != 10 && state[k] != 31) {
                int dxs = posX[k] - posX[self];
                if (-rangeX < dxs && dxs < rangeX) {
                    int dys = posY[k] - posY[self];
                    if (-rangeY < dys && dys < rangeY) {
                        return k;
                    }
                }
            }
        }

        return 0;
    }
    public static int[] owners;
    public static boolean ready;
    public static short[] altMenuFrame;

    // Returns the first sprite in slots 33-64 within the given range of the sprite, or 0
    private static int findCollider(int self, int rx, int ry) {
        for (int j = 33; j < 65; j++) {
            if (j != self && spriteType[j] != 0 && state[j] != 8) {
                if (spriteActive[j] || state[j] == 2) {
                    // Type 30 uses the attack-range band (w 24, h 64) instead of the rx/ry box.
                    if (spriteType[j] == 30) {
                        if (isInAttackRange(posX[j] - posX[self], posY[j] - posY[self], 24, 64, false)) {
                            return j;
                        }
                    } else if (-rx < posX[j] - posX[self] && posX[j] - posX[self] < rx && -ry < posY[j] - posY[self] && posY[j] - posY[self] < ry) {
                        return j;
                    }
                }
            }
        }
        // 0 means no collider. The scan starts at 33, so slot 0 is never returned.
        return 0;
    }

    // Returns whether the bounding boxes of two sprites overlap
    private static boolean overlaps(int a, int b) {
        // A zero half-width on either side means that sprite has no box. A uses attackHalfW,
        // attackX, attackY and attackHalfH, while b uses bodyHalfW, bodyX, bodyY and
        // bodyHalfH.
        if (attackHalfW[a] != 0 && bodyHalfW[b] != 0) {
            if (-(attackHalfW[a] + bodyHalfW[b]) < attackX[a] + posX[a] - (bodyX[b] + posX[b])
                    && attackX[a] + posX[a] - (bodyX[b] + posX[b]) < attackHalfW[a] + bodyHalfW[b]) {
                // The vertical test uses posZ >> 8, so height is kept with 8 fractional bits.
                if (-(attackHalfH[a] + bodyHalfH[b]) < attackY[a] + (posZ[a] >> 8) - (bodyY[b] + (posZ[b] >> 8))
                        && attackY[a] + (posZ[a] >> 8) - (bodyY[b] + (posZ[b] >> 8)) < attackHalfH[a] + bodyHalfH[b]) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    // Returns whether the second sprite lies within the first sprite's box widened by the range
    private static boolean isNearTarget(int a, int b, int range) {
        if (cooldown[b] != 0) {
            return false;
        }

        // The depth (posY) must differ by 16 or less before the boxes are compared.
        if (posY[a] - posY[b] < -16 || posY[a] - posY[b] > 16) {
            return false;
        }

        if (attackHalfW[a] != 0) {
            // This compares b's point against a's box widened by range on each side. The edges are
            // excluded.
            if (-(attackHalfW[a] + range) < attackX[a] + posX[a] - posX[b] && attackX[a] + posX[a] - posX[b] < attackHalfW[a] + range) {
                if (-(attackHalfH[a] + range) < attackY[a] + (posZ[a] >> 8) - (posZ[b] >> 8)
                        && attackY[a] + (posZ[a] >> 8) - (posZ[b] >> 8) < attackHalfH[a] + range) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    // Returns whether a position is within the player's attack range
    private static boolean isInAttackRange(int x, int y, int w, int h, boolean cone) {
        // With cone set, only a player facing right can hit.
        if (!facesRight[0] && cone) {
            return false;
        }
        if (y < -h || y > h) {
            return false;
        }
        // The test is on x - y, so the band slants with y. With w 24 and y 10, x must be -14 to
        // 34, or -38 to 34 with cone.
        if (x - y < -(cone ? w * 2 : w) || x - y > w) {
            return false;
        }
        return true;
    }

    // Hits a nearby sprite when this sprite carries flag 0x2000
    private void hitNearbyWhenThrown(int sprite) {
        if ((spriteFlags[sprite] & 0x2000) != 0) {
            int j = findNearbySprite(sprite, 16, 16);
            if (j != 0) {
                playSound(16);
                applyDamage(j, 2);
                handleHurt(j, true, 3);
            }
        }
    }

    // Removes sprites in state 8 or 10
    private static void removeExpired() {
        for (int i = 33; i < 65; i++) {
            if (spriteType[i] != 0) {
                if (state[i] != 8 && state[i] != 10) {
                    continue;
                }
                // State 8 sprites are always removed. State 10 sprites of types 43-50 stay unless
                // gameVars[43] is 3.
                if (gameVars[43] == 3 || spriteType[i] < 43 || spriteType[i] > 50 || state[i] != 10) {
                    spriteType[i] = 0;
                    deactivateSprite(i);
                }
            }
        }
    }

    // Begins the player's attack action against an enemy
    private void hitEnemy(int target, boolean forceKnockDown, int stunDuration, boolean showSpark) {
        // When the x values are equal, both facing flags end up false.
        facesLeft[target] = posX[0] < posX[target];
        facesRight[target] = posX[0] > posX[target];
        if (gameVars[20] == 5) {
            moveSprite(target, 1, 0, walkableBoxes);
        }
        if (showSpark) {
            if (((gameVars[63] == 3 || gameVars[63] == 6 || gameVars[63] == 7 || gameVars[63] == 1 || gameVars[63] == 4) && actionIds[0] == 3)
                    || ((gameVars[65] & 1) != 0 && actionIds[0] != 34)) {
                int fx = spawnSprite(256, 65, 24, 430, posX[target], posY[target] - 24, 0);
                spriteFlags[fx] |= 0x10;
            } else {
                spawnHitEffect(0, target);
            }
        }
        reduceHitPoints(target, attackDamage[0]);
        setHudTarget(target);
        // knockMeterTimer is set to 15 only when it is 0, so an existing count is kept.
        if (knockMeterTimer[target] == 0) {
            knockMeterTimer[target] = 15;
        }
        if (gameVars[25] != 36) {
            // For actionIds of 38 or below, the score comes from hitScores indexed by the
            // action. 39 and 40 are scored separately, and other ids score nothing.
            if (actionIds[0] <= 38) {
                addScore(hitScores[actionIds[0]], true);
            } else if (actionIds[0] == 39) {
                // Maps knockMeter to a column of timingTable: 0-1 give 0, 2-3 give 1, and 4 or above
                // gives 2. With this code, the 4 case gives 2 through either branch.
                int d = knockMeter[target];
                if (d > 4) {
                    d = 2;
                } else {
                    d /= 2;
                }
                addScore(timingTable[settings[6]][d], true);
            } else if (actionIds[0] == 40) {
                // The score is 500, or 600 when knockMeter is 4 or more.
                addScore(500 + (knockMeter[target] >= 4 ? 100 : 0), true);
            }
        }
        knockMeter[target] += knockPower[0];
        if (knockMeter[target] < 0) {
            knockMeter[target] = 0;
        } else if (forceKnockDown |= knockMeter[target] >= 6) {
            knockMeter[target] = 0;
        }
        state[target] = 3;
        stateTimer[target] = 2;
        // gameVars[22] is the next free index in hitList and is advanced after the store.
        hitList[gameVars[22]++] = target;
        drawOffsetX[target] = 3;
        handleHurt(target, forceKnockDown, stunDuration);
    }

    // Spawns the hit effect sprite at the midpoint between attacker and target
    private void spawnHitEffect(int attacker, int target) {
        spawnSprite(256, 65, 24, 429, (attackX[attacker] + posX[attacker] + (bodyX[target] + posX[target])) / 2 + (nextRandom(9) - 4), (attackY[attacker] + posY[attacker] + (bodyY[target] + posY[target])) / 2 + (nextRandom(9) - 4), 16);
    }

    // Spawns an effect sprite at the given position
    private void spawnEffectAt(int x, int y) {
        if (((gameVars[63] == 3 || gameVars[63] == 1 || gameVars[63] == 6 || gameVars[63] == 7 || gameVars[63] == 4) && actionIds[0] == 3)
                || ((gameVars[65] & 1) != 0 && actionIds[0] != 34)) {
            int fx = spawnSprite(256, 65, 24, 430, x, y, 0);
            spriteFlags[fx] |= 0x10;
        } else {
            int fx = spawnSprite(256, 65, 24, 429, x, y, 0);
            spriteFlags[fx] |= 0x10;
        }
    }

    // Subtracts damage from a sprite's hit points, with the active bonuses applied
    private void reduceHitPoints(int target, int amount) {
        // The order of the bonuses matters. From a base of 10, gameVars[27] gives 15, then the
        // gameVars[65] bonus adds 15 / 5 to give 18.
        if (cheatMode) {
            amount = 1000;
        }
        if (gameVars[27] > 0) {
            amount += amount >> 1;
        }
        if ((gameVars[65] & 1) != 0 && (spriteFlags[gameVars[91]] & 0x1000) != 0) {
            amount += amount / 5;
        }
        hitPoints[target] -= amount;
        if (hitPoints[target] < 0) {
            hitPoints[target] = 0;
        }
    }

    // Handles a sprite taking a hit (stun, animation, or death)
    private void handleHurt(int target, boolean forceKnockDown, int stunDuration) {
        if (hitPoints[target] > 0) {
            spriteFlags[target] &= ~0x60;
            if (forceKnockDown || gameVars[20] == 6 || (posZ[target] != 0 && state[target] != 10)) {
                rotation[target] = 0;
                // Each sprite type has 24 animation entries starting at type 2. For example, type
                // 3 stuns with animation 132.
                setSpriteAction(target, 108 + (spriteType[target] - 2) * 24);
                state[target] = 1;
                stateTimer[target] = 0;
                cooldown[target] = -1;
                knockMeter[target] = 0;
                drawOffsetY[target] += shiftTable[0];
                stateTimer[target] = 0;
            } else {
                setSpriteAction(target, 105 + (spriteType[target] - 2) * 24);
                cooldown[target] = stunDuration;
                state[target] = 37;
                int vx;
                // The push speed grows with knockPower[0]: 2 or below gives 2, 5 or above gives 8,
                // and values in between give 4.
                if (knockPower[0] <= 2) {
                    vx = 2;
                } else if (knockPower[0] >= 5) {
                    vx = 8;
                } else {
                    vx = 4;
                }
                // The sprite is pushed away from the player's side.
                velX[target] = posX[0] > posX[target] ? -vx : vx;
                stateTimer[target] = 3;
            }
        } else {
            die(target);
        }
    }

    // Kills a sprite and triggers death animation and item drop
    private void die(int target) {
        // Sprites already in state 5 or 1 have had shiftTable[0] added (the knock-down path in
        // handleHurt adds it). The check keeps it from being added twice.
        if (state[target] != 5 && state[target] != 1) {
            stateTimer[target] = 0;
            drawOffsetY[target] += shiftTable[0];
        }
        spriteFlags[target] &= ~0x60;
        cooldown[target] = -1;
        state[target] = 5;
        dropItem(target);
        setSpriteAction(target, 107 + (spriteType[target] - 2) * 24);
        rotation[target] = 0;
    }

    // Updates the stun/fall state of a sprite
    private void updateStun(int target, int animOffset) {
        // The sprite idles once the timer goes below zero. A timer of 3 gives three more moves
        // first.
        stateTimer[target]--;
        if (stateTimer[target] < 0) {
            state[target] = 0;
            setSpriteAction(target, 93 + animOffset);
        } else {
            moveSprite(target, velX[target], 0, walkableBoxes);
        }
    }

    // Updates a sprite that either moves away from the player or spawns sprites around itself
    private void updateDazed(int target, int animOffset) {
        // A negative frameTimer ends the behaviour at once. frameTimer 0 stops the retreat at
        // actionPos 2 only when gameVars[63] is not 5.
        if (frameTimer[target] >= 0) {
            if (actionPos[target] == 2) {
                moveSprite(target, posX[0] > posX[target] ? -8 : 8, 0, walkableBoxes);
                if (frameTimer[target] == 0 && gameVars[63] != 5) {
                    state[target] = 0;
                    setSpriteAction(target, 93 + animOffset);
                    spriteFlags[target] &= ~0x800;
                }
            } else {
                // This spawns two sprites every fourth tick, each within 24 px of the sprite's x
                // and 1 px below it.
                if ((stateTimer[target] & 3) == 0) {
                    int s = spawnSprite(74, 65, 24, 412, posX[target] + (nextRandom(48) - 24), posY[target] + 1, 0);
                    // The shift binds looser than the minus, so this is (-48 - nextRandom(24)) <<
                    // 8, an upward posZ with 8 fractional bits.
                    posZ[s] = -48 - nextRandom(24) << 8;
                    gravity[s] = target;
                    s = spawnSprite(74, 65, 24, 412, posX[target] + (nextRandom(48) - 24), posY[target] + 1, 0);
                    posZ[s] = -48 - nextRandom(24) << 8;
                    gravity[s] = target;
                }
                stateTimer[target]++;
            }
        } else {
            state[target] = 0;
            setSpriteAction(target, 93 + animOffset);
            spriteFlags[target] &= ~0x800;
        }
    }

    // Moves a carried sprite along with the player, or sets it down next to the player
    private void updateCarried(int target) {
        if (gameVars[25] == 34) {
            // HomeX keeps the last carried x, so the sprite can be put back there if setting it
            // down fails.
            homeX[target] = posX[0];
            // While carried, the sprite rides at the player's height plus targetZ.
            // carryHeldEnemy sets targetZ to -32 and dirX to 4 in the facing direction.
            posZ[target] = posZ[0] + (targetZ[target] << 8);
            posX[target] = posX[0] + dirX[target];
            return;
        }
        if (settings[6] == 1 && attackAction[0] == 31) {
            moveSprite(target, posX[0] + (facesRight[0] ? -36 : 36) - posX[target], 0, walkableBoxes);
            facesRight[target] = facesRight[0];
        } else {
            facesRight[target] = !facesRight[0];
        }
        // A zero move checks whether the spot is free. If it is not, the sprite falls back to
        // homeX.
        if (!moveSprite(target, 0, 0, walkableBoxes)) {
            posX[target] = homeX[target];
        }
        posZ[target] = 0;
        posY[target] = posY[0];
        knockDown(target, 0, gravity[target]);
        addScore(gameVars[93], true);
    }

    // Carries the held enemy (state 12): the player moves back by speed and rises by riseSpeed
    private void carryHeldEnemy(int speed, int riseSpeed, int riseDecay, int damage) {
        gameVars[25] = 34;
        velX[0] = facesRight[0] ? -speed : speed;
        velY[0] = 0;
        // riseSpeed goes to velZ[0] and riseDecay to accelZ[0].
        velZ[0] = riseSpeed;
        accelZ[0] = riseDecay;
        setPlayerAction(31);
        posX[gameVars[26]] = posX[0];
        posZ[gameVars[26]] = posZ[0];
        dirX[gameVars[26]] = (facesRight[0] ? -1 : 1) * 4;
        targetZ[gameVars[26]] = -32;
        rotation[gameVars[26]] = 1;
        setSpriteAction(gameVars[26], 105 + (spriteType[gameVars[26]] - 2) * 24);
        gravity[gameVars[26]] = damage;
        state[gameVars[26]] = 12;
        posY[gameVars[26]] = posY[0];
    }

    // Resets the player to an idle state
    private void resetPlayer() {
        posZ[0] = 0;
        velX[0] = 0;
        gameVars[20] = 0;
        gameVars[25] = 0;
        setPlayerAction(2);
    }

    // Puts the player into state 33 and releases the held object, if any
    private void startSpecialAttack() {
        gameVars[25] = 33;
        setPlayerAction(5);
        // A stateTimer of -128 is set only when applyAreaAttack(1) holds.
        if (applyAreaAttack(1)) {
            stateTimer[0] = -128;
        }
        playSound(31);
        gameVars[142] = 12;
        // A nonzero gameVars[63] means an object is held. dropHeldWeapon drops it and clears gameVars[63].
        if (gameVars[63] != 0) {
            dropHeldWeapon(gameVars[64], posX[0], posY[0]);
        }
        updateSpecialSprites(1);
    }

    private void startRidingAttack(int actionId) {
        if (settings[6] == 3) {
            gameVars[99] = 0;
            gameVars[100] = 0;
            gameVars[25] = 14;
            setPlayerAction(31);
        } else {
            gameVars[20] = 9;
            gameVars[75] = 0;
            setPlayerAction(actionId);
            gameVars[25] = 2;
            gameVars[19] = 12;
            playSound(14);
            hitSound[0] = 19;
            gameVars[99] = 0;
        }
    }

    private void spawnAfterImage(int parent) {
        if (state[parent] == 10 && gameVars[25] == 10) {
            gameVars[25] = 0;
            setPlayerAction(2);
        }
        int s = spawnSprite(73, 65, 24, 410, posX[parent], posY[parent] + 1, 0);
        gravity[s] = parent;
        posZ[s] = posZ[parent];
        stateTimer[s] = 10;
        facesRight[s] = facesRight[parent];
        drawOffsetY[s] = drawOffsetY[parent] + 12;
    }

    private static void randomizePosition(int sprite) {
        if (gameVars[43] == 0) {
            posX[sprite] = nextRandom(240);
            posY[sprite] = 162 + nextRandom(42);
        } else {
            posX[sprite] = nextRandom(240);
            posY[sprite] = 122 + nextRandom(110);
        }
    }

    private void setIdle(int target, int actionId) {
        state[target] = 0;
        cooldown[target] = 3;
        posZ[target] = 0;
        rotation[target] = 0;
        setSpriteAction(target, actionId);
    }

    private void setStunned(int target, int actionId) {
        state[target] = 34;
        cooldown[target] = 2;
        stateTimer[target] = 4;
        posZ[target] = 0;
        rotation[target] = 0;
        setSpriteAction(target, actionId);
    }

    private static void playHitSound() {
        if (actionIds[0] == 3 && (gameVars[63] == 3 || gameVars[63] == 6 || gameVars[63] == 7 || gameVars[63] == 4 || gameVars[63] == 1)) {
            playSound(19);
        } else if (actionIds[0] == 3 && gameVars[63] == 5) {
            playSound(18);
        } else if (hitSound[0] != 0) {
            playSound(hitSound[0]);
        }
    }

    // Spawns the sprite's drop when a slot is free and the drop is allowed
    private void dropItem(int sprite) {
        int j;
        // This finds the first empty slot in 33-64. If there is none (j reaches 65), nothing is
        // dropped.
        for (j = 33; j < 65 && spriteType[j] != 0; j++) {
        }
        if (j == 65) {
            return;
        }
        // Id 0 gives no drop. Ids 53, 52 and 51 drop only when bits 1, 2 and 4 of settings[7] are
        // set.
        if (dropId[sprite] == 0 || (dropId[sprite] == 53 && (settings[7] & 1) == 0) || (dropId[sprite] == 52 && (settings[7] & 2) == 0) || (dropId[sprite] == 51 && (settings[7] & 4) == 0)) {
            return;
        }
        // Ids below 51 drop only when nextRandom(100) is below 50. Ids above 53 always drop.
        if (dropId[sprite] < 51 && nextRandom(100) >= 50) {
            return;
        }
        spawnDrop(dropId[sprite], posX[sprite], posY[sprite]);
    }

    private void spawnDrop(int id, int x, int y) {
        // objectFrames is indexed by id - 24, so ids below 24 would index before the table.
        int s = spawnSprite(id, 33, 32, objectFrames[id - 24], x, y, 0);
        // A value of 8192 or above marks an image index in the low 13 bits. The offsets centre the
        // sprite horizontally and lift it by the image height minus 4.
        if (objectFrames[id - 24] >= 8192) {
            drawOffsetX[s] = -getImageWidth(imageSlots[objectFrames[id - 24] & 8191]) / 2;
            drawOffsetY[s] = -getImageHeight(imageSlots[objectFrames[id - 24] & 8191]) + 4;
        }
        spriteFlags[s] |= 8;
        reward[s] = 0;
        state[s] = 0;
    }

    private void dropHeldWeapon(int id, int x, int y) {
        int s = spawnSprite(id, 33, 32, objectFrames[id - 24], x, y, 0);
        if (objectFrames[id - 24] >= 8192) {
            drawOffsetX[s] = -getImageWidth(imageSlots[objectFrames[id - 24] & 8191]) / 2;
            drawOffsetY[s] = -getImageHeight(imageSlots[objectFrames[id - 24] & 8191]) + 4;
        }
        gameVars[63] = 0;
        spriteFlags[s] &= ~8;
        reward[s] = 0;
        // State 10 with an upward posZ and negative velZ makes the object pop up. By
        // removeExpired, it survives only as type 43-50.
        state[s] = 10;
        posZ[s] = -48 << 8;
        velZ[s] = -10 << 8;
        velX[s] = 3;
    }

    // Clears pickup sprites
    private static void clearPickups() {
        // Slots 1-88 cover both the 1-32 and 33-64 ranges.
        for (int i = 1; i < 89; i++) {
            if (spriteType[i] == 64 || spriteType[i] == 256 || spriteType[i] == 75 || spriteType[i] == 73 || spriteType[i] == 69) {
                spriteType[i] = 0;
                deactivateSprite(i);
            }
        }
    }

    // Spawns the player's held object as a sprite flying off in the facing direction
    private void loseHeldWeapon() {
        int s = spawnSprite(254, 65, 24, weaponFrames[gameVars[63]], posX[0], posY[0] + (posZ[0] >> 8), 0);
        if (weaponFrames[gameVars[63]] >= 8192) {
            drawOffsetX[s] = -getImageWidth(imageSlots[weaponFrames[gameVars[63]] - 8192]) / 2;
            drawOffsetY[s] = -getImageHeight(imageSlots[weaponFrames[gameVars[63]] - 8192]) + 4;
        }
        spriteFlags[s] |= 16;
        velX[s] = facesRight[0] ? -3 : 3;
        velZ[s] = -13 << 8;
        // Clearing gameVars[63] releases the held object, so it is thrown only once.
        gameVars[63] = 0;
    }

    // Copies key states into the state table
    private static void storeKeyStates() {
        ready = true;
        gameVars[108] = keyStates[5];
        gameVars[109] = keyStates[0];
        gameVars[110] = keyStates[1];
    }

    // Resets the player and hits every flagged sprite in slots 1-32
    private void respawnPlayer() {
        hitPoints[0] = 100;
        posX[0] = 120;
        posY[0] = 194;
        posZ[0] = -194 << 8;
        velZ[0] = 0;
        rotation[0] = 0;
        drawOffsetY[0] = 0;
        facesRight[0] = true;
        cooldown[0] = 10;
        gameVars[63] = 0;
        setPlayerAction(0);
        // State 36 is set before the loop so that hitEnemy adds no score for these hits.
        gameVars[25] = 36;
        for (int i = 1; i < 33; i++) {
            if (spriteType[i] != 0 && (spriteFlags[i] & 1) != 0 && cooldown[i] == 0) {
                attackAction[i] = 0;
                spriteFlags[i] &= ~0x800;
                if (hitPoints[i] > 8) {
                    // The damage is hit points minus 1, capped at 8. gameVars[27] is cleared only
                    // after the loop, so its +50% still applies here.
                    attackDamage[0] = 8;
                } else {
                    attackDamage[0] = hitPoints[i] - 1;
                }
                hitEnemy(i, true, 3, false);
                setHudTarget(i);
            }
        }
        gameVars[60] = 90;
        gameVars[47] = 0;
        gameVars[27] = 0;
        gameVars[28] = 60;
        // When bossStarted is set and gameVars[43] is 5, gameVars[46] is left as it was.
        if (bossStarted) {
            if (gameVars[43] != 5) {
                gameVars[46] = 99;
            }
        } else {
            gameVars[46] = stageTimeLimits[gameVars[43]];
        }
    }

    // Applies a hit from a sprite to the player
    private void hitPlayer(int damage, int attacker) {
        hitList[gameVars[22]++] = 0;
        drawOffsetX[0] = 2;
        posZ[0] = 0;
        if ((gameVars[65] & 1) == 0) {
            // While bit 1 of gameVars[65] is set, a hit does not turn the player.
            facesLeft[0] = posX[attacker] < posX[0];
            facesRight[0] = posX[attacker] > posX[0];
        }
        takeDamage(damage);
        // Only types below 16 copy their bars into the state table for display.
        if (spriteType[attacker] < 16) {
            gameVars[30] = hitPoints[attacker];
            gameVars[31] = maxHitPoints[attacker];
            gameVars[84] = 30;
            gameVars[32] = spriteType[attacker] - 2;
            gameVars[33] = spriteSubtype[attacker];
        }
        gameVars[24] += knockPower[attacker];
        if ((gameVars[65] & 1) != 0) {
            gameVars[98] += damage;
        }
        cooldown[0] = hitStun[attacker];
        if (spriteType[attacker] != 64) {
            spawnHitEffect(attacker, 0);
        } else {
            spawnSprite(256, 65, 24, 429, posX[attacker], posY[attacker] + (posZ[attacker] >> 8), 16);
        }
        startVibration();
        playSound(hitSound[attacker]);
        gameVars[20] = 0;
        // gameVars[24] adds up each attacker's knockPower. At 20 or more, or at zero hit points, the
        // player is knocked down instead of flinching.
        if (gameVars[24] >= 20 || hitPoints[0] <= 0) {
            stateTimer[0] = 0;
            dismount();
            if (hitPoints[0] > 0) {
                setPlayerAction(14);
                // State 32 and cooldown 42 keep tryHitPlayer and tryHitPlayerInRange from hitting again while
                // the player recovers.
                gameVars[25] = 32;
                gameVars[24] = 0;
                rotation[0] = 0;
                drawOffsetY[0] += shiftTable[0];
                velX[0] = posX[0] > posX[attacker] ? 6 : -6;
                cooldown[0] = 42;
            } else {
                killPlayer(posX[0] > posX[attacker] ? 4 : -4);
            }
        } else {
            if ((gameVars[65] & 1) == 0) {
                setPlayerAction(23);
                gameVars[25] = 21;
                stateTimer[0] = 1;
                int vx;
                // The flinch speed grows with the attacker's knockPower: 7 or below gives 4, 14 or
                // above gives 16, and values in between give 8.
                if (knockPower[attacker] <= 7) {
                    vx = 4;
                } else if (knockPower[attacker] >= 14) {
                    vx = 16;
                } else {
                    vx = 8;
                }
                velX[0] = posX[attacker] > posX[0] ? -vx : vx;
            } else {
                facesRight[0] = posX[attacker] > posX[0];
                setPlayerAction(37);
                setSpriteAction(gameVars[91], 423);
                facesRight[gameVars[91]] = !facesRight[0];
                gameVars[25] = 0;
            }
            rotation[0] = 0;
            spriteFlags[attacker] |= 0x100;
        }
    }

    // Knocks the player down with the given horizontal speed
    private void killPlayer(int hitForce) {
        dismount();
        // A held object is thrown before the knockdown, and loseHeldWeapon clears gameVars[63].
        if (gameVars[63] != 0) {
            loseHeldWeapon();
        }
        setPlayerAction(15);
        rotation[0] = 0;
        gameVars[25] = 5;
        gameVars[18] = 1;
        stateTimer[0] = 0;
        // Cooldown 65535 keeps tryHitPlayer and tryHitPlayerInRange from applying further hits until something
        // clears it.
        cooldown[0] = 65535;
        velX[0] = hitForce;
        drawOffsetY[0] += shiftTable[0];
    }

    private void dismount() {
        // The dodge is ended only once. Clearing bit 1 first keeps a second call from doing
        // anything.
        if ((gameVars[65] & 1) != 0) {
            gameVars[65] &= ~1;
            hasShadow[0] = true;
            spriteFlags[gameVars[91]] &= ~32;
            state[gameVars[91]] = 1;
            setSpriteAction(gameVars[91], 423);
        }
    }

    // Applies a hit to the player when the sprite's box overlaps the player's
    private boolean tryHitPlayer(int attacker) {
        // A positive gameVars[28] blocks hits; respawnPlayer sets it to 60.
        if (gameVars[28] > 0 || hitPoints[0] <= 0) {
            return false;
        }
        // gameVars[25] values of 32 and above (knocked down) and any nonzero cooldown[0] block a new
        // hit. Engaging sets them, so one contact gives one hit.
        if (gameVars[25] < 32 && cooldown[0] == 0 && -gameVars[52] < gameVars[50] && gameVars[50] < gameVars[52] && overlaps(attacker, 0)) {
            hitPlayer(gameVars[53], attacker);
            return true;
        }
        return false;
    }

    // Applies a hit to the player when the distances kept in the state table are in range
    private boolean tryHitPlayerInRange(int attacker, boolean bothSides) {
        if (gameVars[28] > 0 || hitPoints[0] <= 0) {
            return false;
        }
        if (gameVars[3] == 38) {
            return false;
        }
        int dx = gameVars[49];
        // The stored distance is mirrored for an attacker facing right. bothSides also allows the
        // opposite side.
        if (facesRight[attacker]) {
            dx = -dx;
        }
        int minDx;
        if (bothSides) {
            minDx = -gameVars[51];
        } else {
            minDx = 0;
        }
        if (gameVars[25] < 32 && cooldown[0] == 0 && minDx < dx && dx < gameVars[51] && -gameVars[52] < gameVars[50]
                && gameVars[50] < gameVars[52]) {
            hitPlayer(gameVars[53], attacker);
            return true;
        }
        return false;
    }

    public static int[] spriteWidths;

    // Moves the sprite along the gravity table for 24 ticks, then picks its next state.
    private void stepEnemy(int idx) {
        boolean shouldAttack = false;
        stateTimer[idx]++;
        // Below 24 the sprite slides. At 24 it resets once, from 25 to 30 it waits, from 31 posZ
        // is held at 0, and from 40 the next state is chosen.
        if (stateTimer[idx] >= 24) {
            if (stateTimer[idx] == 24) {
                drawOffsetY[idx] = 0;
                // -8193 is ~8192, so this clears only bit 8192, the flag that throwHeldEnemy sets.
                spriteFlags[idx] = spriteFlags[idx] & -8193;
                if (spriteType[idx] >= 9) {
                    // Only types 9 and up get a new frame, 113 + (type - 2) * 24, so type 9 gives
                    // 281. spriteType must be at least 2 here and in the table lookups below.
                    setSpriteAction(idx, 113 + ((spriteType[idx] - 2) * 24));
                    rotation[idx] = 0;
                }
                return;
            }
            if (stateTimer[idx] > 30) {
                posZ[idx] = 0;
                if (stateTimer[idx] == 31) {
                    rotation[idx] = 0;
                } else if (stateTimer[idx] > 39) {
                    cooldown[idx] = 18;
                    spriteFlags[idx] = spriteFlags[idx] & -8193;
                    short nextState = 0;
                    // A roll of nextRandom(100) is compared with the type's rushThreshold entry.
                    // Below it, the state becomes 0, or a random entry of the type's attackStates
                    // row when a second roll is 50 or more.
                    if (nextRandom(100) < rushThreshold[spriteType[idx] - 2]) {
                        if (nextRandom(100) >= 50) {
                            nextState = attackStates[spriteType[idx] - 2][nextRandom(attackStates[spriteType[idx] - 2].length)];
                        }
                        state[idx] = nextState;
                        return;
                    }
                    state[idx] = 35;
                    // The timer is set to 120, past every threshold above.
                    stateTimer[idx] = 120;
                    // The step points toward the player, 4 per tick.
                    dirX[idx] = posX[0] > posX[idx] ? 4 : -4;
                }
            }
            return;
        } else if (stateTimer[idx] < shiftTable.length) {
            // Entries of shiftTable are added while the timer still indexes it, and an entry of
            // 18 also calls playSound(24).
            drawOffsetY[idx] = drawOffsetY[idx] + shiftTable[stateTimer[idx]];
            if (shiftTable[stateTimer[idx]] == 18) {
                shouldAttack = true;
            }
        } else {
            drawOffsetY[idx] = 0;
            // Past the end of the table the offset stays 0, and playSound(24) fires once, when the
            // timer equals the table length.
            if (stateTimer[idx] == shiftTable.length) {
                shouldAttack = true;
            }
        }
        if (shouldAttack) {
            playSound(24);
        }
        moveSprite(idx, facesRight[idx] ? -6 : 6, 0, walkableBoxes);
    }

    /**
     * This follows the same shiftTable slide as stepEnemy, then blinks and removes types below 9
     * or flags types 9 and up.
     */
    private void updateDying(int idx) {
        stateTimer[idx]++;
        if (stateTimer[idx] >= 24) {
            if (stateTimer[idx] > 33) {
                if (stateTimer[idx] < 42) {
                    if (spriteType[idx] < 9) {
                        // Toggling on every tick from 34 to 41 makes types below 9 blink for eight
                        // ticks before removal.
                        spriteActive[idx] = !spriteActive[idx];
                        return;
                    }
                    return;
                } else if (spriteType[idx] < 9) {
                    deactivateSprite(idx);
                    spriteType[idx] = 0;
                    // Bit 512 marks a sprite whose removal sets bit 1 of gameVars[96].
                    if ((spriteFlags[idx] & 512) != 0) {
                        gameVars[96] = gameVars[96] | 1;
                        return;
                    }
                    return;
                } else {
                    // Types 9 and up are never removed here; they get bit 1024 on every tick from
                    // 42 on.
                    spriteFlags[idx] = spriteFlags[idx] | 1024;
                    return;
                }
            }
            return;
        } else if (stateTimer[idx] < shiftTable.length) {
            drawOffsetY[idx] = drawOffsetY[idx] + shiftTable[stateTimer[idx]];
            if (shiftTable[stateTimer[idx]] == 18) {
                playSound(24);
                spriteFlags[idx] = spriteFlags[idx] & -8193;
                if (spriteType[idx] >= 9) {
                    setSpriteAction(idx, 113 + ((spriteType[idx] - 2) * 24));
                    rotation[idx] = 0;
                }
            }
        } else {
            if (stateTimer[idx] == shiftTable.length) {
                playSound(24);
            }
            drawOffsetY[idx] = 0;
        }
        moveSprite(idx, facesRight[idx] ? -6 : 6, 0, walkableBoxes);
    }

    /**
     * Every branch leaves the player and sprite gameVars[26] facing opposite ways. With keyMasks[4]
     * the sprite first copies the player's facing, and then the player turns.
     */
    private void throwHeldEnemy(boolean standingThrow, int damage) {
        if (standingThrow) {
            if (isActionPressed(keyMasks[3])) {
                if (facesRight[0]) {
                    facesRight[gameVars[26]] = false;
                } else {
                    facesRight[gameVars[26]] = true;
                }
            } else if (isActionPressed(keyMasks[4])) {
                if (facesRight[0]) {
                    facesRight[gameVars[26]] = true;
                } else {
                    facesRight[gameVars[26]] = false;
                }
                facesRight[0] = !facesRight[0];
            } else if (isActionPressed(keyMasks[6])) {
                facesRight[0] = true;
                facesRight[gameVars[26]] = false;
            } else {
                facesRight[0] = false;
                facesRight[gameVars[26]] = true;
            }
            setPlayerAction(17);
            playSound(13);
        } else if (facesRight[0]) {
            facesRight[gameVars[26]] = false;
        } else {
            facesRight[gameVars[26]] = true;
        }
        addScore(100, true);
        knockDown(gameVars[26], 0, damage);
        gameVars[25] = 11;
        // State 11 is the state in which updateMountedPlayer counts stateTimer[0]. Bit 8192 is cleared
        // again by stepEnemy and updateDying.
        spriteFlags[gameVars[26]] = spriteFlags[gameVars[26]] | 8192;
    }

    private void hitHeldEnemy(int damage) {
        // Because && short-circuits, gameVars[83] only increments when applyDamage returns false.
        // The third such call takes the else branch, and handleHurt is told so.
        if (!applyDamage(gameVars[26], damage) && ((gameVars[83] = gameVars[83] + 1) <= 2)) {
            stateTimer[0] = stateTimer[0] + 3;
        } else {
            stateTimer[0] = 0;
            handleHurt(gameVars[26], gameVars[83] > 2, 3);
            if (!moveSprite(gameVars[26], 0, 0, walkableBoxes)) {
                // If the sprite cannot stay where it is, it is put back at its home X.
                posX[gameVars[26]] = homeX[gameVars[26]];
            }
        }
        addScore(100, true);
        setPlayerAction(16);
    }

    /**
     * The XOR makes againstFacing fire toward the side opposite to facesRight[0]. A true XOR puts
     * the shot 40 to the right moving at +10.
     */
    private void spawnBullet(boolean againstFacing, int score) {
        int projectileIdx;
        if (actionIds[0] == 30) {
            projectileIdx = gameVars[100];
        } else {
            projectileIdx = 2;
        }
        // gameVars[100] must stay between 0 and 2 because it indexes shotVelZ and shotPosZ. Index 0
        // gives frame 418 and index 2 gives 416.
        int bulletIdx = spawnSprite(69, 65, 24, 418 - projectileIdx, posX[0] + (facesRight[0] ^ againstFacing ? 40 : -40), posY[0], 0);
        velX[bulletIdx] = facesRight[0] ^ againstFacing ? 10 : -10;
        velZ[bulletIdx] = shotVelZ[projectileIdx];
        posZ[bulletIdx] = shotPosZ[projectileIdx];
        reward[bulletIdx] = score;
        gravity[bulletIdx] = actionIds[0] == 31 ? 14 : 8;
        facesRight[bulletIdx] = facesRight[0] ^ againstFacing;
        // The index caps at 2, so repeated shots settle on the last entry. updateMountedPlayer resets it
        // to 0.
        if (gameVars[100] < 2) {
            gameVars[100]++;
        }
    }

    private void startTackle(int sprite, int animBase) {
        velX[sprite] = facesRight[sprite] ? 8 : -8;
        setSpriteAction(sprite, 100 + animBase);
        state[sprite] = 51;
        playSound(29);
    }

    private void updateTackle(int sprite, int animBase, int dy) {
        moveSprite(sprite, velX[sprite], 0, walkableBoxes);
        if (frameTimer[sprite] < 0) {
            state[sprite] = 0;
            setSpriteAction(sprite, 93 + animBase);
            return;
        }
        if ((flags[sprite] & 1) != 0) {
            // The arithmetic shift halves toward negative infinity, so 8 becomes 4 and -7 becomes
            // -4.
            velX[sprite] = velX[sprite] >> 1;
            gameVars[50] = dy;
            if (spriteType[sprite] != 11) {
                // Type 11 gets 12 instead of 8.
                gameVars[52] = 8;
            } else {
                gameVars[52] = 12;
            }
            gameVars[53] = attackDamage[sprite];
            tryHitPlayer(sprite);
        }
    }

    private static void tickKnockMeter(int sprite) {
        if (knockMeterTimer[sprite] <= 0) {
            return;
        }
        // This counts down to zero. knockMeter is cleared only on the tick the count reaches 0, and
        // values at or below 0 are left unchanged.
        knockMeterTimer[sprite] = knockMeterTimer[sprite] - 1;
        if (knockMeterTimer[sprite] == 0) {
            knockMeter[sprite] = 0;
        }
    }

    private void resetTurn() {
        gameVars[25] = 0;
        rotation[0] = 0;
        posZ[0] = 0;
        // Bit 1 of gameVars[65] selects button 32 instead of 0.
        if ((gameVars[65] & 1) == 0) {
            setPlayerAction(0);
        } else {
            setPlayerAction(32);
        }
    }

    private void removeSprite(int item) {
        // This runs before spriteType is cleared so that handleCommand gets the real type, not 0.
        handleCommand(spriteType[item]);
        deactivateSprite(item);
        spriteType[item] = 0;
        playSound(21);
    }

    // Checks the player's current attack against every active sprite.
    private void updateCombat() {
        int dy;
        int dx;
        if (gameVars[25] > 1 && gameVars[25] < 4) {
            // Index 0 is the player, so only sprites 1 to 64 are tested.
            for (int idx = 1; idx < 65; idx++) {
                if (spriteType[idx] == 0 || cooldown[idx] != 0 || (spriteFlags[idx] & 1) == 0) {
                    // Empty slots, sprites on cooldown and sprites without bit 1 in spriteFlags
                    // cannot be hit this frame, so they go through updateAttack instead.
                    updateAttack(idx, 16);
                } else {
                    dx = posX[idx] - posX[0];
                    dy = posY[idx] - posY[0];
                    // Mirrors dx by facing so that positive dx lies ahead of the player. Action 13
                    // inverts the test, which flips the side that counts as ahead.
                    if (!facesRight[0] ^ (actionIds[0] == 13)) {
                        dx = -dx;
                    }
                    if (gameVars[63] != 0) {
                        // When gameVars[63] is set, dx is halved so the same window reaches twice as
                        // far. The shift floors, so -7 becomes -4.
                        dx = dx >> 1;
                    }
                    if (spriteType[idx] == 30 && spriteActive[idx] && state[idx] != 8) {
                        int reachDx;
                        if (gameVars[63] == 0) {
                            reachDx = dx - (spacingTable[gameVars[20]] + 16);
                        } else {
                            // Doubling the halved dx restores the distance less its lowest bit,
                            // and this mode widens the offset from 16 to 40.
                            reachDx = (dx << 1) - (spacingTable[gameVars[20]] + 40);
                        }
                        if (attackHalfW[0] != 0 && cooldown[idx] == 0 && isInAttackRange(reachDx, dy, 24, 64, true)) {
                            spawnEffectAt(posX[idx] - dy - 10, (posY[0] - 40) + nextRandom(11) - 5);
                            cooldown[idx] = 4;
                            hitPoints[idx] = hitPoints[idx] - 1;
                            if (hitPoints[idx] <= 0) {
                                startDying(idx);
                            } else {
                                playHitSound();
                            }
                        }
                    } else if (24 <= spriteType[idx] && spriteType[idx] < 32) {
                        // The target must be ahead within spacingTable[gameVars[20]] + 16, have an X
                        // between -24 and 264, and be within 16 of the player's row.
                        if (attackHalfW[0] != 0 && 0 < dx && dx < spacingTable[gameVars[20]] + 16 && posX[idx] > -24 && posX[idx] < 264 && -16 < dy && dy < 16) {
                            if (state[idx] == 2) {
                                // A sprite in state 2 is knocked into state 9 for 5 ticks instead
                                // of dying. Sprites already in state 8 or 9 ignore further hits.
                                state[idx] = 9;
                                stateTimer[idx] = 5;
                                spriteActive[idx] = true;
                            } else if (state[idx] != 8 && state[idx] != 9) {
                                startDying(idx);
                            }
                        }
                    } else if (cooldown[idx] == 0 && -16 < dy && dy < 16 && overlaps(0, idx)) {
                        // This keeps gameVars[20] alive, because updateMountedPlayer resets it only once
                        // gameVars[75] is zero or below.
                        gameVars[75] = 5;
                        attackAction[idx] = 0;
                        facesRight[idx] = posX[0] > posX[idx];
                        if (gameVars[63] != 0) {
                            attackDamage[0] = weaponDamage[gameVars[63]];
                        }
                        if (gameVars[63] == 4) {
                            knockPower[0] = 3;
                        } else if (gameVars[63] == 6 && actionIds[0] == 3) {
                            if (gameVars[64] == 49) {
                                attackDamage[0] = 55;
                            } else {
                                attackDamage[0] = 30;
                            }
                        } else if (gameVars[63] != 0) {
                            knockPower[0] = 2;
                        }
                        hitEnemy(idx, gameVars[63] == 3 || gameVars[63] == 6, hitStun[0], true);
                        playHitSound();
                        setHudTarget(idx);
                        // -2049 is ~2048. Bit 2048 is cleared on every hit and set again below
                        // only in mode 5.
                        spriteFlags[idx] = spriteFlags[idx] & -2049;
                        if ((gameVars[63] == 5 || gameVars[63] == 1 || gameVars[63] == 7 || gameVars[63] == 4) && state[idx] != 1 && hitPoints[idx] > 0) {
                            // The frame is 114 + (type - 2) * 24, one past the frame stepEnemy
                            // uses for the same type, so type 9 gives 282.
                            setSpriteAction(idx, 114 + ((spriteType[idx] - 2) * 24));
                            moveSprite(idx, posX[0] > posX[idx] ? -8 : 8, 0, walkableBoxes);
                            state[idx] = 32;
                            // Mode 4 gives only one tick of cooldown and the other modes give
                            // four.
                            cooldown[idx] = gameVars[63] != 4 ? 4 : 1;
                            if (gameVars[63] == 5) {
                                spriteFlags[idx] = spriteFlags[idx] | 2048;
                            }
                            stateTimer[idx] = 0;
                        } else if (gameVars[63] == 6) {
                            spawnAfterImage(idx);
                        }
                        if (spriteType[idx] >= 9 && hitPoints[idx] <= 0 && gameVars[63] != 0 && actionIds[0] == 3) {
                            bonusCollected = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets a per-type speed and velZ, maps a few states onto others, then starts the frame and
     * advances the state.
     */
    private void advanceSpriteState(int sprite, int animBase) {
        int speed;
        velY[sprite] = 0;
        if (spriteType[sprite] == 6) {
            speed = 4;
            velZ[sprite] = 4352;
        } else if (spriteType[sprite] == 7) {
            speed = 5;
            velZ[sprite] = 3328;
        } else if (spriteType[sprite] == 10 || spriteType[sprite] == 12) {
            speed = 3;
            velZ[sprite] = 3840;
        } else {
            speed = 3;
            velZ[sprite] = 3328;
        }
        if (state[sprite] == 19) {
            velX[sprite] = 0;
            state[sprite] = 13;
        } else if (state[sprite] == 20) {
            velX[sprite] = 0;
            state[sprite] = 21;
        } else if (state[sprite] == 27) {
            velX[sprite] = 0;
            state[sprite] = 15;
        } else {
            velX[sprite] = facesRight[sprite] ? speed : -speed;
        }
        // The frame base is 99 only for state 15, which is reached from 27; every other state uses
        // 111, so animBase 3 gives 102 or 114.
        setSpriteAction(sprite, (state[sprite] == 15 ? 99 : 111) + animBase);
        if (state[sprite] == 15) {
            if (spriteType[sprite] == 13 && nextRandom(100) < 50) {
                // This quadruples the horizontal speed, so 3 becomes 12; it is only reached in
                // state 15.
                velX[sprite] = velX[sprite] << 2;
            } else if (spriteType[sprite] == 10) {
                // Integer division truncates toward zero while the shift below floors: a vertical
                // gap of -20 gives -2 here but -3 for type 12.
                velY[sprite] = (posY[0] - posY[sprite]) / 10;
            } else if (spriteType[sprite] == 12) {
                velY[sprite] = (posY[0] - posY[sprite]) >> 3;
            }
        }
        // State 19 ends as 14, 20 as 22 and 27 as 16 after this increment, and any other state
        // advances by one, so the remapping above must stay before it.
        state[sprite] = state[sprite] + 1;
    }

    private void startDashAttack(int sprite, int actionId) {
        stateTimer[sprite] = 10;
        velX[sprite] = facesRight[sprite] ? 8 : -8;
        setSpriteAction(sprite, actionId);
        state[sprite] = 26;
    }

    // Handles input for the player's current action state; runs again when a new action was started.
    private void updateMountedPlayer() {
        boolean repeat;
        // The loop repeats when a new action was started, so that action is handled in the same
        // frame. A break skips movePlayer but still runs resolvePlayerHits.
        do {
            repeat = false;
            int moveX = 0;
            int moveY = 0;
            if (gameVars[25] < 2) {
                if (gameVars[75] <= 0) {
                    gameVars[20] = 0;
                }
                if (!wasKeyTapped()) {
                    if (dirPressed[1]) {
                        moveY = -3;
                    } else if (dirPressed[3]) {
                        moveY = 3;
                    }
                    if (dirPressed[2]) {
                        moveX = 3;
                    } else {
                        // canScroll is cleared whenever direction 2 is not held.
                        canScroll = false;
                        if (dirPressed[0]) {
                            moveX = -3;
                        }
                    }
                    if (isActionPressed(keyMasks[0])) {
                        gameVars[81] = 72;
                        gameVars[82] = 8;
                        if (isActionPressed(keyMasks[3])) {
                            // When settings[6] is 3, each attack enters its own state (15, 16, 17
                            // or 18) instead of state 2.
                            if (settings[6] == 3) {
                                attackAction[0] = 12;
                                setPlayerAction(12);
                                setSpriteAction(gameVars[91], 426);
                                state[gameVars[91]] = 4;
                                gameVars[25] = 17;
                                // gameVars[101] is later copied to the thrown sprite's paletteVariant:
                                // it is 0 here and 1 for the other direction.
                                gameVars[101] = 0;
                            } else {
                                gameVars[20] = 12;
                                gameVars[25] = 2;
                                attackAction[0] = 40;
                                setPlayerAction(40);
                                setSpriteAction(gameVars[91], 426);
                                state[gameVars[91]] = 4;
                                int spriteIdx = spawnSprite(75, 65, 24, 411, posX[0] + (facesRight[0] ? 80 : -80), posY[0], 0);
                                posZ[spriteIdx] = 1024;
                                facesRight[spriteIdx] = !facesRight[0];
                                paletteVariant[spriteIdx] = 1;
                                attackDamage[0] = 10;
                                playSound(14);
                            }
                            moveY = 0;
                        } else if (isActionPressed(keyMasks[4])) {
                            if (settings[6] == 3) {
                                attackAction[0] = 12;
                                setPlayerAction(12);
                                setSpriteAction(gameVars[91], 426);
                                state[gameVars[91]] = 4;
                                gameVars[25] = 16;
                                gameVars[101] = 1;
                            } else {
                                gameVars[20] = 12;
                                gameVars[25] = 2;
                                attackAction[0] = 40;
                                setPlayerAction(40);
                                setSpriteAction(gameVars[91], 426);
                                state[gameVars[91]] = 4;
                                int spriteIdx = spawnSprite(75, 65, 24, 411, posX[0] + (facesRight[0] ? 80 : -80), posY[0], 0);
                                facesRight[spriteIdx] = !facesRight[0];
                                posZ[spriteIdx] = 1024;
                                attackDamage[0] = 8;
                                playSound(14);
                            }
                            moveY = 0;
                        } else if (moveX != 0 && ((!facesRight[gameVars[91]] || moveX >= 0) && (facesRight[gameVars[91]] || moveX <= 0))) {
                            gameVars[90] = 0;
                            setPlayerAction(13);
                            if (settings[6] != 3) {
                                gameVars[20] = 13;
                                gameVars[25] = 2;
                                playSound(14);
                                hitSound[0] = 19;
                            } else {
                                gameVars[25] = 18;
                            }
                            moveX = 0;
                        } else {
                            startRidingAttack(9);
                        }
                        repeat = true;
                    } else if (isActionPressed(keyMasks[1])) {
                        if (isActionPressed(keyMasks[4])) {
                            // -2 is ~1, so bit 1 of gameVars[65] is cleared and resetTurn picks
                            // button 0.
                            gameVars[65] = gameVars[65] & -2;
                            hasShadow[0] = true;
                            // -33 clears bit 32 of sprite gameVars[91]'s flags.
                            spriteFlags[gameVars[91]] = spriteFlags[gameVars[91]] & -33;
                            state[gameVars[91]] = 1;
                            setPlayerAction(0);
                            setSpriteAction(gameVars[91], 423);
                            gameVars[25] = 0;
                            gameVars[97] = 16;
                            stateTimer[0] = 0;
                            break;
                        }
                        if (settings[6] != 3) {
                            gameVars[81] = 72;
                            gameVars[82] = 8;
                            gameVars[20] = 12;
                            attackAction[0] = 12;
                            setPlayerAction(12);
                            setSpriteAction(gameVars[91], 426);
                            state[gameVars[91]] = 4;
                            gameVars[25] = 2;
                            playSound(14);
                            hitSound[0] = 19;
                        } else {
                            attackAction[0] = 12;
                            setPlayerAction(12);
                            setSpriteAction(gameVars[91], 426);
                            state[gameVars[91]] = 4;
                            gameVars[25] = 15;
                        }
                        repeat = true;
                    } else if (isKeyDown(keyMasks[2]) && hitPoints[0] > 6) {
                        setPlayerAction(33);
                        gameVars[25] = 33;
                        // A stateTimer of 0 starts the move normally. It is -128 when
                        // applyAreaAttack(2) is true, unless settings[6] is 0 or 1 with
                        // actionPos[0] at 4 or less.
                        if ((settings[6] == 0 || settings[6] == 1) && actionPos[0] <= 4 || !applyAreaAttack(2)) {
                            stateTimer[0] = 0;
                        } else {
                            stateTimer[0] = -128;
                        }
                        playSound(31);
                        gameVars[142] = 12;
                        updateSpecialSprites(2);
                        hitSound[0] = 19;
                        repeat = true;
                    } else if (actionIds[0] != 32) {
                        setPlayerAction(32);
                    }
                    if (!isActionPressed(keyMasks[6]) && !isActionPressed(keyMasks[5])) {
                        gameVars[90] = 0;
                    } else if ((facesRight[gameVars[91]] && moveX < 0) || (!facesRight[gameVars[91]] && moveX > 0)) {
                        moveX = moveX << 1;
                        gameVars[90] = 0;
                    } else if (moveX != 0) {
                        gameVars[90] = gameVars[90] + 1;
                        // Otherwise, holding a direction key for more than 15 frames drops the
                        // movement and starts state 13.
                        if (gameVars[90] > 15) {
                            moveY = 0;
                            moveX = 0;
                            setSpriteAction(gameVars[91], 425);
                            gameVars[25] = 13;
                        }
                    }
                } else if (((keyStates[5] & keyMasks[6]) != 0 && facesRight[0]) || ((keyStates[5] & keyMasks[5]) != 0 && !facesRight[0])) {
                    if (facesRight[0]) {
                        velX[0] = 12;
                    } else {
                        velX[0] = -12;
                    }
                    gameVars[25] = 8;
                    gameVars[20] = 7;
                    setPlayerAction(34);
                    gameVars[81] = 72;
                    gameVars[82] = 8;
                    break;
                } else {
                    gameVars[25] = 13;
                    // Starting at 31 makes state 13 end through startRidingAttack(38) instead of
                    // returning to state 0.
                    gameVars[90] = 31;
                    setSpriteAction(gameVars[91], 425);
                    break;
                }
            } else if (gameVars[25] <= 3) {
                if (isActionPressed(keyMasks[0]) && actionIds[0] == 9) {
                    gameVars[99]++;
                    // The third press during action 9 chains into the attack with gameVars[20] set
                    // to 11.
                    if (gameVars[99] >= 3) {
                        gameVars[20] = 11;
                        gameVars[75] = 0;
                        setPlayerAction(11);
                        gameVars[25] = 2;
                        gameVars[19] = 12;
                        playSound(14);
                        hitSound[0] = 19;
                    }
                }
                gameVars[75] = 0;
                if (frameTimer[0] < 0) {
                    if (gameVars[25] == 2) {
                        gameVars[25] = 0;
                        setPlayerAction(32);
                    } else {
                        // When frameTimer[0] drops below zero in state 3, the attack stored in
                        // gameVars[21] restarts as state 2. In state 2 the player returns to state 0
                        // instead.
                        setPlayerAction(gameVars[20] = gameVars[21]);
                        gameVars[25] = 2;
                        gameVars[19] = 7;
                        playSound(14);
                    }
                }
                if (gameVars[25] == 2) {
                    tryChainCombo();
                }
                updateCombat();
            } else if (gameVars[25] == 14) {
                if (isActionPressed(keyMasks[0]) && actionIds[0] == 31) {
                    gameVars[99]++;
                    // After five presses during action 31, the shot switches to action 30 and
                    // spawnBullet restarts from the first table entry.
                    if (gameVars[99] >= 5) {
                        setPlayerAction(30);
                        gameVars[100] = 0;
                    }
                }
                if (frameTimer[0] < 0) {
                    gameVars[25] = 0;
                    setPlayerAction(32);
                } else if ((actionPos[0] == 2 || actionPos[0] == 6 || actionPos[0] == 10) && frameTimer[0] == 0) {
                    playSound(15);
                    spawnBullet(false, actionIds[0] == 30 ? 500 : 450);
                }
            } else if (gameVars[25] == 15 || gameVars[25] == 16 || gameVars[25] == 17) {
                if (frameTimer[0] < 0) {
                    gameVars[25] = 0;
                    setPlayerAction(32);
                } else if (actionPos[0] == 4 && frameTimer[0] == 0) {
                    int frame;
                    if (gameVars[25] == 15) {
                        frame = 416;
                    } else {
                        frame = 419;
                    }
                    playSound(15);
                    int spriteIdx = spawnSprite(69, 65, 24, frame, posX[0] + (facesRight[0] ? 40 : -40), posY[0], 0);
                    velX[spriteIdx] = facesRight[0] ? 15 : -15;
                    velZ[spriteIdx] = 1536;
                    posZ[spriteIdx] = -16896;
                    reward[spriteIdx] = gameVars[25] == 15 ? 500 : 600;
                    // The value is 0 for state 17 and 1 for state 16; state 15 uses whatever value
                    // is left from earlier.
                    paletteVariant[spriteIdx] = gameVars[101];
                    if (gameVars[25] == 15) {
                        gravity[spriteIdx] = 14;
                        facesRight[spriteIdx] = facesRight[0];
                    } else if (gameVars[25] == 16) {
                        gravity[spriteIdx] = 16;
                        facesRight[spriteIdx] = !facesRight[0];
                    } else {
                        gravity[spriteIdx] = 12;
                        facesRight[spriteIdx] = !facesRight[0];
                    }
                }
            } else if (gameVars[25] == 18) {
                if (frameTimer[0] < 0) {
                    gameVars[25] = 0;
                    setPlayerAction(32);
                } else if (spriteIds[0] == 20 && frameTimer[0] == 0) {
                    playSound(15);
                    spawnBullet(true, 450);
                    gameVars[100] = 0;
                }
            } else if (gameVars[25] == 13) {
                if (spriteIds[gameVars[91]] == 2065 && frameTimer[gameVars[91]] == 0) {
                    facesRight[0] = !facesRight[0];
                } else if (frameTimer[gameVars[91]] < 0) {
                    if (gameVars[90] >= 31) {
                        startRidingAttack(38);
                        gameVars[90] = 0;
                    } else {
                        gameVars[25] = 0;
                    }
                }
            } else if (gameVars[25] == 8) {
                if (frameTimer[0] < 0) {
                    gameVars[25] = 0;
                    gameVars[20] = 0;
                    setPlayerAction(32);
                } else {
                    // In the dash, the current velocity is passed to movePlayer instead of the key
                    // steps.
                    moveX = velX[0];
                    moveY = velY[0];
                    if (actionIds[0] == 34) {
                        if (isActionPressed(keyMasks[1])) {
                            setPlayerAction(35);
                            gameVars[82] = 16;
                            velX[0] = velX[0] > 0 ? 6 : -6;
                        } else if (isActionPressed(keyMasks[0])) {
                            setPlayerAction(36);
                            gameVars[82] = 8;
                            velX[0] = velX[0] > 0 ? 6 : -6;
                        }
                    }
                }
            } else if (gameVars[25] == 33) {
                if (((settings[6] != 0 && settings[6] != 1) || actionPos[0] > 4) && applyAreaAttack(2)) {
                    stateTimer[0] = -128;
                }
                // After a reset to -128, the timer counts up from -127.
                stateTimer[0]++;
                if (frameTimer[0] < 0) {
                    gameVars[25] = 0;
                    setPlayerAction(32);
                    // -3 is ~2, so this clears bit 2 of gameVars[65].
                    gameVars[65] = gameVars[65] & -3;
                }
            } else if (gameVars[25] == 11) {
                stateTimer[0]++;
                if (frameTimer[0] < 0) {
                    gameVars[25] = 0;
                    setPlayerAction(32);
                }
            }
            movePlayer(moveX, moveY);
        } while (repeat);
        resolvePlayerHits();
    }
    public static int[] targetIds;
    public static int[] slotIds;
    public static int[] hitTimer;
    public static boolean redrawLives;

    // player state machine, driven by gameVars[25]
    private void updatePlayerOnFoot(int input) {
        int character = settings[6];
        int moveX = 0, moveY = 0;
        boolean repeat;
        // A pass that sets repeat runs the state machine again in the same frame, after movePlayer
        // has applied that pass's movement. A break leaves the loop before movePlayer, so that
        // pass applies no moveX or moveY.
        do {
            repeat = false;
            // States 0 and 1 are idle and walking. Every other player state is entered from here.
            if (gameVars[25] < 2) {
                if (gameVars[75] <= 0) {
                    gameVars[20] = 0;
                }
                // A true result ends this frame's handling before any input is read.
                if (tryDoubleTapAttack()) {
                    break;
                }
                // A tapped key starts state 8 with velX 12 toward the pressed side. For
                // settings[6] 3 it starts from posZ -2048, above the ground line.
                if (wasKeyTapped()) {
                    if ((keyStates[5] & keyMasks[6]) != 0) {
                        facesRight[0] = true;
                        velX[0] = 12;
                    } else if ((keyStates[5] & keyMasks[5]) != 0) {
                        facesRight[0] = false;
                        velX[0] = -12;
                    }
                    gameVars[25] = 8;
                    gameVars[20] = 7;
                    setPlayerAction(7);
                    if (settings[6] == 3) {
                        posZ[0] = -2048;
                    }
                    gameVars[81] = 54;
                    gameVars[82] = 4;
                    break;
                }
                // Slot 0 is the player, so a return of 0 doubles as "nothing found" here and in
                // the other nearby searches.
                int target = findNearbySprite(0, 32, 8);
                if (target != 0 && (state[target] == 0 || state[target] == 32) && hitPoints[0] > 0) {
                    boolean grabTried = false;
                    if (((spriteType[target] == 2) || spriteType[target] == 6 || spriteType[target] == 10) && !isActionPressed(keyMasks[3]) && !isActionPressed(keyMasks[4]) && !isActionPressed(keyMasks[5]) && !isActionPressed(keyMasks[6]) && gameVars[28] == 0) {
                        // grab a nearby object
                        if (cooldown[0] != 0 || state[target] == 32) {
                        } else {
                            grabTried = true;
                            boolean grabOk = true;

                            if (spriteType[target] == 2) {
                                posX[target] = posX[0] + (
                                        facesRight[target] ? -8 : 8);
                                posY[target] = posY[0];
                                posZ[target] = -5888;
                                spriteFlags[target] |= 0x40;
                            } else if (spriteType[target] == 10) {
                                cooldown[target] = 20;
                                // For type 10 the grab goes ahead only if pushSprite returns true,
                                // and the player's cooldown of 36 is set only then. Even when it
                                // fails, grabTried is true, so the snapshot below is still taken and the
                                // frame ends.
                                grabOk = grabOk && pushSprite(target, 0, 32, -16);
                                if (grabOk) {
                                    cooldown[0] = 36;
                                }
                            } else if (spriteType[target] == 6) {
                                cooldown[target] = 20;
                            }
                            if (grabOk) {
                                gameVars[92] = target;
                                gameVars[25] = 12;
                                stateTimer[0] = 14;
                                setPlayerAction(23);
                                posY[target] = posY[0];
                                state[target] = 17;
                                // Each sprite type from 2 up owns a block of 24 animation ids
                                // starting at 93. The grab uses entry 19, so type 2 gives 112 and
                                // type 6 gives 208. The other setSpriteAction calls on held objects
                                // index the same blocks: 108 is entry 15, 107 entry 14 and 105
                                // entry 12.
                                setSpriteAction(target, 93 + 24 * (spriteType[target] - 2) + 19);
                                facesRight[0] = !facesRight[target];
                            }
                        }
                    } else if (isActionPressed(keyMasks[3]) || isActionPressed(keyMasks[4]) || isActionPressed(keyMasks[5]) || isActionPressed(keyMasks[6])) {
                        grabTried = true;
                        // pick the object up
                        homeX[target] = posX[target];
                        // homeX, set just above, is where the held object is put back whenever a
                        // later in-place moveSprite check on it fails.
                        posY[target] = posY[0];
                        pushSprite(0, target, (anchorX
                        [character]), (anchorY
                        [character]));

                        spriteFlags[target] &= ~0x800;
                        // The hold lasts while stateTimer[0] stays above 0. From 40, dropping by 1
                        // each held frame, that is 39 frames, unless hits extend it or it is
                        // forced to -1.
                        stateTimer[0] = 40;
                        gameVars[25] = 10;
                        // gameVars[26] holds the slot of the carried object for state 10 and the
                        // throw states that follow.
                        gameVars[26] = target;
                        setPlayerAction(20);

                        gameVars[83] = 0;
                        state[target] = 10;
                        velX[target] = 0;
                        velY[target] = 0;
                        velZ[target] = 0;
                        spriteFlags[target] |= 0x20;
                        setSpriteAction(target, 93 + 24 * (spriteType[target] - 2) + 16);
                        facesRight[target] = !facesRight[0];
                    }
                    if (grabTried) {
                        // remember the held object's stats
                        gameVars[30] = hitPoints[target];
                        gameVars[31] = maxHitPoints[target];
                        // Stored as the zero-based type, the same offset that selects the 24-entry
                        // animation block.
                        gameVars[32] = spriteType[target] - 2;
                        gameVars[33] = spriteSubtype[target];
                        gameVars[84] = 30;
                        break;
                    } else {
                        // A target was in reach but nothing was grabbed or lifted, so the player
                        // stops in place.
                        velX[0] = 0;
                        velY[0] = 0;
                    }
                }
                if (gameVars[25] == 10) {
                    break;
                }
                if (isActionPressed(keyMasks[0])) {
                    // activate a nearby object in front of the player
                    int slot = 33;
                    while (slot < 65) {
                        if (spriteType[slot] >= 32 && state[slot] == 0) {
                            int dx = posX[slot] - posX[0];
                            int dy = posY[slot] - posY[0];
                            if (-32 < dx && dx < 32 && -16 < dy && dy < 16) {
                                removeSprite(slot);
                                setPlayerAction(19);
                                gameVars[25] = 11;
                                break;
                            }
                        }
                        slot++;
                    }

                    boolean spawnedShot = false;
                    // slot reaches 65 only when the scan found nothing, so this spawn happens
                    // only on an empty-handed press. gameVars[63] 2 is consumed by resetting it to
                    // 0.
                    if (slot == 65 && gameVars[63] == 2) {
                        gameVars[63] = 0;
                        slot = spawnSprite(68, 65, 24, 422, posX[0] + (
                                facesRight[0] ? 40 : -40), posY[0], 0);
                        // The spawned sprite's speed and side follow the player's facing.
                        // facesRight true goes with positive X here, as in walking and state 8.
                        velX[slot] = facesRight[0] ? 12 : -12;
                        velZ[slot] = 0;
                        posZ[slot] = -10240;
                        gravity[slot] = 8;
                        facesRight[slot] = facesRight[0];
                        if (character == 3) {
                            setPlayerAction(3);
                            gameVars[25] = 11;
                            break;
                        }
                        spawnedShot = true;
                    }
                    if (tryChainCombo()) {
                        repeat = true;
                    } else if (gameVars[25] != 11) {
                        gameVars[99] = 0;
                        gameVars[100] = 0;
                        // Only character 3 with gameVars[63] 0 goes into charging state 14.
                        // gameVars[99] and gameVars[100] were just cleared for it.
                        if (settings[6] == 3 && gameVars[63] == 0) {
                            // charging
                            setPlayerAction(24);
                            gameVars[25] = 14;
                        } else {
                            // attack with a 12 frame delay
                            gameVars[20] = 3;
                            gameVars[75] = 0;
                            setPlayerAction(3);
                            gameVars[25] = 2;
                            gameVars[19] = 12;
                            // These gameVars[63] values and settings[6] 4 call playSound(14) instead
                            // of 13.
                            if ((settings[6] == 4) || gameVars[63] == 3 || gameVars[63] == 6 || gameVars[63] == 7 || gameVars[63] == 1 || gameVars[63] == 4) {
                                playSound(14);
                            } else {
                                playSound(13);
                            }
                        }
                        // After a spawn from gameVars[63] 2, attackHalfW[0] is cleared once the attack
                        // has been set up.
                        if (spawnedShot) {
                            attackHalfW[0] = 0;
                        }
                    }
                } else if (isKeyDown(keyMasks[1])) {
                    // jump
                    gameVars[25] = 9;
                    velX[0] = 0;
                    velY[0] = 0;
                    velZ[0] = 3328;
                    gameVars[20] = 8;
                    gameVars[81] = 52;
                    gameVars[82] = 12;
                    setPlayerAction(8);
                    if (character == 3 || character == 4) {
                        playSound(14);
                    } else {
                        playSound(13);
                    }
                    // repeat lets state 9 take its first arc step in this same frame.
                    repeat = true;
                } else if (!isKeyDown(keyMasks[2]) || hitPoints[0] <= 6) {
                    if (gameVars[25] != 8) {
                        if (dirPressed[1]) {
                            moveY = -3;
                        } else if (dirPressed[3]) {
                            moveY = 3;
                        }

                        if (dirPressed[2]) {
                            facesRight[0] = true;
                            moveX = 5;
                        } else {
                            canScroll = false;
                            if (dirPressed[0]) {
                                facesRight[0] = false;
                                // Moving toward negative X is only allowed while posX[0] is above
                                // 19.
                                if (posX[0] > 19) {
                                    moveX = -5;
                                }
                            }
                        }
                        if (gameVars[25] != 0) {
                            // Idle and walking are told apart only by whether any dirPressed entry
                            // is set.
                            if (!dirPressed[0] && !dirPressed[1] && !dirPressed[2] && !dirPressed[3]) {
                                gameVars[25] = 0;
                                setPlayerAction(2);
                            }
                        } else if (dirPressed[0] || dirPressed[1] || dirPressed[2] || dirPressed[3]) {
                            gameVars[25] = 1;
                            setPlayerAction(1);
                        }
                    }
                    // Across these states, frameTimer[0] going negative is taken as the current action
                    // having finished.
                    if (actionIds[0] == 23 && frameTimer[0] < 0) {
                        setPlayerAction(0);
                    }
                } else {
                    startSpecialAttack();
                    repeat = true;
                }
            } else if (gameVars[25] <= 3) {
                if (character == 3 && gameVars[63] == 0 && isActionPressed(keyMasks[0])) {
                    gameVars[99]++;
                    if (gameVars[99] >= 1) {
                        gameVars[25] = 14;
                        setPlayerAction(25);
                        gameVars[100] = 0;
                        break;
                    }
                }
                // Nothing changes while actionIds[0] is 3, 4 or 6, so the current attack plays out.
                if (actionIds[0] == 3 || actionIds[0] == 4 || actionIds[0] == 6) {
                } else if (gameVars[25] == 2) {
                    gameVars[25] = 0;
                    if (gameVars[63] != 0) {
                        setPlayerAction(2);
                        // stateTimer 2 or 1 holds state 19 for three or two frames, since it
                        // counts down until it drops below 0.
                        stateTimer[0] = (
                                gameVars[63] == 5 || gameVars[63] == 1 ? 2 : 1);
                        gameVars[25] = 19;
                    }
                } else {
                    int target;
                    // The non-short-circuit | runs both isActionPressed calls. target is assigned only
                    // when the earlier conditions hold, and 0 means no target.
                    if (gameVars[21] == 6 && ((character != 1 && (isActionPressed(keyMasks[3]) | isActionPressed(keyMasks[4]))) || (character == 1 && isActionPressed(keyMasks[4]))) && (target = findNearbyTarget(0, 88, 16)) != 0) {
                        setPlayerAction(22);
                        gameVars[25] = 11;
                        posX[target] = posX[0];
                        posY[target] = posY[0];
                        posZ[target] = -14080;
                        rotation[target] = 0;
                        setSpriteAction(target, 108 + (spriteType[target] - 2) * 24);
                        state[target] = 11;
                        spriteFlags[target] |= 0x2000;
                        if (isActionPressed(keyMasks[3])) {
                            facesRight[0] = !facesRight[0];
                        }
                        facesRight[target] = !facesRight[0];
                    } else {
                        // gameVars[20] takes gameVars[21] before being passed to setPlayerAction.
                        setPlayerAction(gameVars[20] = gameVars[21]);
                        gameVars[25] = 2;
                        gameVars[19] = 10;
                        if ((settings[6] == 2 && gameVars[20] == 4) || settings[6] == 4) {
                            playSound(14);
                        } else {
                            playSound(13);
                        }
                    }
                }

                // Runs every frame in states 2 and 3, after any transition above.
                updateCombat();
                if (gameVars[25] == 2) {
                    tryChainCombo();
                }
            } else if (gameVars[25] == 8) {
                if (frameTimer[0] < 0) {
                    gameVars[25] = 0;
                    gameVars[20] = 0;
                    setPlayerAction(2);
                    rotation[0] = 0;
                    posZ[0] = 0;
                } else if ((character == 0 && spriteIds[0] != 12) || (character == 1 && spriteIds[0] != 11) || (character == 3 && spriteIds[0] != 31) || (character == 4 && spriteIds[0] != 12)) {
                    if (character == 3 && actionPos[0] != 31) {
                        // The shift halves the speed, e.g. 12 to 6 and -12 to -6.
                        moveX = velX[0] >> 1;
                        moveY = velY[0] >> 1;
                    }
                } else {
                    if (settings[6] == 3) {
                        if (frameTimer[0] == 0) {
                            rotation[0] = 0;
                            posZ[0] = 0;
                        } else {
                            // Parsed as (rotation + step) & 3, so the frame wraps within 0..3 in
                            // both directions: 0 - 1 gives 3.
                            rotation[0] = rotation[0] + (facesRight[0] ? 1 : -1) & 3;
                        }
                    }
                    moveX = velX[0];
                    moveY = velY[0];
                }
            } else if (gameVars[25] == 9) {
                // posZ works as a height offset that is negative while airborne. From velZ 3328,
                // losing 512 a frame, posZ runs -3328, -6144, ... It peaks at -12544 on the
                // seventh frame and reaches exactly 0 on the fourteenth, where resetPlayer ends
                // the jump.
                posZ[0] -= velZ[0];
                velZ[0] -= 512;
                // Air steering is granted once, only on a standing jump and only while still
                // rising.
                if (velX[0] == 0 && velZ[0] > 0) {
                    if (isActionPressed(keyMasks[6])) {
                        velX[0] = 3;
                    } else if (isActionPressed(keyMasks[5])) {
                        velX[0] = -3;
                    }
                }
                if (posZ[0] >= 0) {
                    resetPlayer();
                }
                moveX = velX[0];
                moveY = velY[0];
            } else if (gameVars[25] == 33) {
                stateTimer[0]++;
                if (applyAreaAttack(1)) {
                    stateTimer[0] = -128;
                    if (settings[6] == 2 || settings[6] == 3) {
                        playSound(19);
                    } else {
                        playSound(18);
                    }
                }
                if (frameTimer[0] < 0) {
                    gameVars[25] = 0;
                    setPlayerAction(2);
                    posZ[0] = 0;
                    gameVars[65] &= ~2;
                }
            } else if (gameVars[25] == 11) {
                if (frameTimer[0] < 0 || actionIds[0] == 2) {
                    gameVars[25] = 0;
                    setPlayerAction(2);
                    posZ[0] = 0;
                }
            } else if (gameVars[25] == 19) {
                stateTimer[0]--;
                if (stateTimer[0] < 0) {
                    setPlayerAction(2);
                    gameVars[25] = 0;
                    posZ[0] = 0;
                }
            } else if (gameVars[25] == 20) {
                // The first frame posZ reaches 0 with velX still set lands the player and zeroes
                // frameTimer[0]. The state then waits for frameTimer[0] to go negative.
                if (character == 0) {
                    posZ[0] -= velZ[0];
                    if (posZ[0] < 0) {
                        velZ[0] -= 512;
                    } else if (velX[0] != 0) {
                        posZ[0] = 0;
                        velX[0] = 0;
                        velZ[0] = 0;
                        frameTimer[0] = 0;
                        cooldown[0] = 0;
                    } else if (frameTimer[0] < 0) {
                        gameVars[20] = 0;
                        gameVars[25] = 0;
                        setPlayerAction(2);
                    }
                    moveX = velX[0];
                } else if (character == 1) {
                    if (spriteIds[0] == 9) {
                        if (frameTimer[0] < 0) {
                            // The arithmetic shift halves speed each frame: 12, 6, 3, 1, 0. A
                            // negative speed goes -12, -6, -3, -2, -1 and stays at -1, so for it
                            // only the stateTimer countdown ends this phase.
                            velX[0] >>= 1;
                            stateTimer[0]--;
                            if (stateTimer[0] < 0) {
                                gameVars[20] = 0;
                                gameVars[25] = 19;
                                stateTimer[0] = 2;
                                setPlayerAction(2);
                                cooldown[0] = 0;
                            }
                        }
                        moveX = velX[0];
                    } else {
                        moveX = 0;
                    }
                } else if (character == 2) {
                    if (spriteIds[0] == 34) {
                        posZ[0] -= velZ[0];
                        velZ[0] -= 512;
                        if (posZ[0] >= 0) {
                            resetPlayer();
                            cooldown[0] = 0;
                            facesRight[0] = !facesRight[0];
                        } else if (velZ[0] <= 0 && attackHalfW[0] != 0) {
                            flags[0] |= 2;
                            attackHalfW[0] = 0;
                            facesRight[0] = !facesRight[0];
                        }
                        moveX = velX[0];
                    } else {
                        moveX = 0;
                    }
                } else if (character == 4) {
                    posZ[0] -= velZ[0];
                    velZ[0] -= 448;
                    // Ends before posZ gets back to 0: at -8192 or above it is snapped to 0.
                    if (posZ[0] >= -8192) {
                        posZ[0] = 0;
                        velX[0] = 0;
                        gameVars[20] = 0;
                        gameVars[25] = 19;
                        stateTimer[0] = 2;
                        setPlayerAction(2);
                        cooldown[0] = 0;
                    }
                    moveX = velX[0];
                } else if (character == 3) {
                    posZ[0] -= velZ[0];
                    velZ[0] -= 384;
                    if (spriteIds[0] == 33 && velZ[0] < 0) {
                        gameVars[82] = 5;
                        frameTimer[0] = 0;
                    }
                    if (posZ[0] >= 0) {
                        posZ[0] = 0;
                        velX[0] = 0;
                        gameVars[20] = 0;
                        gameVars[25] = 19;
                        stateTimer[0] = 2;
                        setPlayerAction(2);
                        cooldown[0] = 0;
                    }
                    moveX = velX[0];
                }
            } else if (gameVars[25] == 10) {
                // holding an object
                if ((character != 1 || actionIds[0] != 16) && tryDoubleTapAttack()) {
                    if (!moveSprite(gameVars[26], 0, 0, walkableBoxes)) {
                        posX[gameVars[26]] = homeX[gameVars[26]];
                    }
                    break;
                }
                if (isKeyDown(keyMasks[2]) && hitPoints[0] > 6) {
                    startSpecialAttack();
                    if (!moveSprite(gameVars[26], 0, 0, walkableBoxes)) {
                        // blocked: put the object back where it was picked up
                        posX[gameVars[26]] = homeX[gameVars[26]];
                    }
                    break;
                }
                // Refreshed to 30 on every held frame, as at the grab.
                gameVars[84] = 30;
                stateTimer[0]--;
                if (stateTimer[0] > 0 && state[gameVars[26]] == 10) {
                    if (character == 0) {
                        if (actionIds[0] == 20) {
                            if (isActionPressed(keyMasks[0])) {
                                if (isActionPressed(keyMasks[6]) || isActionPressed(keyMasks[5])) {
                                    throwHeldEnemy(true, 20);
                                    posX[gameVars[26]] = posX[0];
                                    posY[gameVars[26]] = posY[0];
                                    posZ[gameVars[26]] = -10240;
                                } else {
                                    hitHeldEnemy(8);
                                    playSound(16);
                                    int offset = (anchorX[settings[6]] + (nextRandom(4) - 2));
                                    spawnEffectAt(posX[0] + (facesRight[0] ? offset - 4 : 4 - offset), posY[0] + anchorY[settings[6]] - 40 + (nextRandom(4) - 2));
                                }
                            } else if (isActionPressed(keyMasks[1])) {
                                gameVars[25] = 34;
                                if (isActionPressed(keyMasks[6])) {
                                    velX[0] = 4;
                                } else if (isActionPressed(keyMasks[5])) {
                                    velX[0] = -4;
                                } else {
                                    velX[0] = 0;
                                }
                                velY[0] = 0;
                                velZ[0] = 7168;
                                accelZ[0] = 1024;
                                setPlayerAction(18);
                                state[gameVars[26]] = 12;
                                gravity[gameVars[26]] = 20;
                                gameVars[93] = 300;
                                posX[gameVars[26]] = posX[0];
                                posY[gameVars[26]] = posY[0];
                                posZ[gameVars[26]] = posZ[0];
                                dirX[gameVars[26]] = 0;
                                targetZ[gameVars[26]] = -60;
                                rotation[gameVars[26]] = 0;
                                setSpriteAction(gameVars[26], 108 + (spriteType[gameVars[26]] - 2) * 24);
                            }
                        }
                    } else if (character == 1) {
                        if (frameTimer[0] < 0) {
                            if (isActionPressed(keyMasks[0])) {
                                if (!isActionPressed(keyMasks[6]) && !isActionPressed(keyMasks[5])) {
                                    if (actionIds[0] == 20) {
                                        posX[gameVars[26]] = posX[0];
                                        posY[gameVars[26]] = posY[0];
                                        posZ[gameVars[26]] = -13312;
                                        facesRight[gameVars[26]] = facesRight[0];
                                        setSpriteAction(gameVars[26], 107 + (spriteType[gameVars[26]] - 2) * 24);
                                        gameVars[83] = 0;
                                    }
                                    addScore(100, true);
                                    applyDamage(gameVars[26], 8);
                                    setPlayerAction(16);
                                    // Each hit in this branch gives 3 more frames of hold.
                                    stateTimer[0] += 3;
                                    playSound(18);
                                } else if (actionIds[0] != 16) {
                                    // && binds tighter than ||. This holds for keyMasks[6] while
                                    // facesRight or keyMasks[5] while not, i.e. the key matching
                                    // the current facing.
                                    if (isActionPressed(keyMasks[6]) && facesRight[0] || isActionPressed(keyMasks[5]) && !facesRight[0]) {
                                        throwHeldEnemy(true, 20);
                                        if (!moveSprite(gameVars[26], 0, 0, walkableBoxes)) {
                                            posX[gameVars[26]] = homeX[gameVars[26]];
                                        }
                                    } else {
                                        carryHeldEnemy(0, 0, 0, 16);
                                        gameVars[93] = 150;
                                    }
                                } else {
                                    if (isActionPressed(keyMasks[6]) && facesRight[0] || isActionPressed(keyMasks[5]) && !facesRight[0]) {
                                        facesRight[0] = !facesRight[0];
                                    }
                                    carryHeldEnemy(0, 0, 0, 16);
                                    gameVars[93] = 150;
                                }
                            } else if (isActionPressed(keyMasks[1])) {
                                if (isActionPressed(keyMasks[3])) {
                                    gameVars[25] = 34;
                                    velX[0] = 0;
                                    velY[0] = 0;
                                    velZ[0] = 6144;
                                    accelZ[0] = 1024;
                                    setPlayerAction(18);
                                    posX[gameVars[26]] = posX[0];
                                    posY[gameVars[26]] = posY[0];
                                    posZ[gameVars[26]] = posZ[0];
                                    dirX[gameVars[26]] = 0;
                                    targetZ[gameVars[26]] = -54;
                                    state[gameVars[26]] = 12;
                                    gravity[gameVars[26]] = 24;
                                    gameVars[93] = 200;
                                    setSpriteAction(gameVars[26], 108 + (spriteType[gameVars[26]] - 2) * 24);
                                    playSound(13);
                                } else {
                                    if (isActionPressed(keyMasks[6])) {
                                        facesRight[0] = false;
                                    } else if (isActionPressed(keyMasks[5])) {
                                        facesRight[0] = true;
                                    }
                                    carryHeldEnemy(2, 5632, 1024, 20);
                                    gameVars[93] = 200;
                                    playSound(13);
                                }
                            }
                        } else if (actionIds[0] == 16 && frameTimer[0] == 0) {
                            if (actionPos[0] == 2) {
                                posZ[gameVars[26]] = -11264;
                                posX[gameVars[26]] = posX[0] + (facesRight[0] ? -8 : 8);
                            } else {
                                posZ[gameVars[26]] = -13312;
                                posX[gameVars[26]] = posX[0];
                                if (actionPos[0] == 4) {
                                    gameVars[83]++;
                                    // gameVars[83] counts frames on which actionPos[0] is 4. The third
                                    // such frame, or the object running out of hit points, ends
                                    // the hold by forcing stateTimer to -1.
                                    if (gameVars[83] > 2 || hitPoints[gameVars[26]] <= 0) {
                                        stateTimer[0] = -1;
                                        if (hitPoints[gameVars[26]] > 0) {
                                            handleHurt(gameVars[26], true, 3);
                                        } else {
                                            die(gameVars[26]);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (character == 2) {
                        if (actionIds[0] == 20) {
                            if (isActionPressed(keyMasks[0])) {
                                if (isActionPressed(keyMasks[6]) || isActionPressed(keyMasks[5])) {
                                    throwHeldEnemy(true, 16);
                                    if (!moveSprite(gameVars[26], 0, 0, walkableBoxes)) {
                                        posX[gameVars[26]] = homeX[gameVars[26]];
                                    }
                                } else {
                                    hitHeldEnemy(6);
                                    playSound(19);
                                }
                            } else if (isKeyDown(keyMasks[1])) {
                                if (facesRight[0]) {
                                    facesRight[gameVars[26]] = false;
                                } else {
                                    facesRight[gameVars[26]] = true;
                                }
                                gameVars[25] = 11;
                                posZ[0] = -6144;
                                setPlayerAction(18);
                                reduceHitPoints(gameVars[26], 16);
                                setHudTarget(gameVars[26]);
                                addScore(300, true);
                                if (!moveSprite(gameVars[26], 0, 0, walkableBoxes)) {
                                    posX[gameVars[26]] = homeX[gameVars[26]];
                                }
                                handleHurt(gameVars[26], false, 3);
                                if (state[gameVars[26]] == 5 || state[gameVars[26]] == 1) {
                                } else {
                                    state[gameVars[26]] = 29;
                                    // The hit object is driven 16 a frame toward the player's
                                    // facing side for 4 frames, unless it is already in state 5 or
                                    // 1.
                                    velX[gameVars[26]] = (facesRight[0] ? 16 : -16);
                                    stateTimer[gameVars[26]] = 4;
                                    posZ[gameVars[26]] = 0;
                                    spriteFlags[gameVars[26]] |= 0x2000;
                                }
                                playSound(18);
                            }
                        }
                    } else if (character == 3) {
                        if (actionIds[0] == 20) {
                            if (isActionPressed(keyMasks[0])) {
                                if (isActionPressed(keyMasks[6]) || isActionPressed(keyMasks[5])) {
                                    throwHeldEnemy(true, 16);
                                    if (!moveSprite(gameVars[26], 0, 0, walkableBoxes)) {
                                        posX[gameVars[26]] = homeX[gameVars[26]];
                                    }
                                } else {
                                    hitHeldEnemy(8);
                                    playSound(19);
                                }
                            } else if (isKeyDown(keyMasks[1])) {
                                gameVars[25] = 35;
                                // Holding the key against the current facing picks state 38, which
                                // lands without the throwHeldEnemy that state 35 makes.
                                if (isActionPressed(keyMasks[6]) && !facesRight[0] || isActionPressed(keyMasks[5]) && facesRight[0]) {
                                    gameVars[25] = 38;
                                }
                                velX[0] = (facesRight[0] ? 6 : -6);
                                velY[0] = 0;
                                velZ[0] = 5120;
                                setPlayerAction(18);
                                if (!moveSprite(gameVars[26], 0, 0, walkableBoxes)) {
                                    posX[gameVars[26]] = homeX[gameVars[26]];
                                }
                                posZ[gameVars[26]] = 0;
                                state[gameVars[26]] = 31;
                                spriteFlags[gameVars[26]] |= 0x2000;
                                playSound(13);
                            }
                        }
                    } else if (character == 4) {
                        if (actionIds[0] == 20) {
                            if (isActionPressed(keyMasks[0])) {
                                if (isActionPressed(keyMasks[6]) || isActionPressed(keyMasks[5])) {
                                    throwHeldEnemy(true, 16);
                                    if (!moveSprite(gameVars[26], 0, 0, walkableBoxes)) {
                                        posX[gameVars[26]] = homeX[gameVars[26]];
                                    }
                                } else {
                                    hitHeldEnemy(8);
                                    playSound(19);
                                }
                            } else if (isKeyDown(keyMasks[1])) {
                                if (isActionPressed(keyMasks[6])) {
                                    facesRight[0] = true;
                                    facesRight[gameVars[26]] = false;
                                    velX[0] = 3;
                                } else if (isActionPressed(keyMasks[5])) {
                                    facesRight[0] = false;
                                    facesRight[gameVars[26]] = true;
                                    velX[0] = -3;
                                } else {
                                    velX[0] = 0;
                                }
                                if (velX[0] != 0) {
                                    // Moves the held object by the difference, so it ends
                                    // anchorX[character] ahead of the player on the facing
                                    // side.
                                    moveSprite(gameVars[26], posX[0] + (
                                            facesRight[0] ? anchorX
                                                    [character] : (-anchorX
                                                    [character])) - posX[gameVars[26]], 0, walkableBoxes

                                    );
                                }
                                gameVars[25] = 34;
                                velY[0] = 0;
                                velZ[0] = 4608;
                                accelZ[0] = 1024;
                                setPlayerAction(18);
                                state[gameVars[26]] = 12;
                                gravity[gameVars[26]] = 21;
                                gameVars[93] = 300;
                                dirX[gameVars[26]] = (
                                        facesRight[0] ? 16 : (-16));
                                posX[gameVars[26]] = posX[0] + dirX[gameVars[26]];
                                posY[gameVars[26]] = posY[0];
                                posZ[gameVars[26]] = posZ[0];
                                targetZ[gameVars[26]] = anchorY
                                [character];
                                addScore(300, true);
                            }
                        }
                    }
                } else if (actionIds[0] == 16 && state[gameVars[26]] == 10) {
                    gameVars[25] = 11;
                } else {
                    gameVars[25] = 0;
                    setPlayerAction(2);
                }
            } else if (gameVars[25] == 21) {
                stateTimer[0]--;
                if (stateTimer[0] < 0) {
                    gameVars[25] = 0;
                    setPlayerAction(2);
                    posZ[0] = 0;
                } else {
                    moveX = velX[0];
                }
            } else if (gameVars[25] == 32) {
                stateTimer[0]++;
                if (stateTimer[0] < 24) {
                    canScroll = false;
                    // shiftTable is read only while stateTimer[0] is below its length. Past
                    // that, drawOffsetY[0] is held at 0 and playSound(24) fires once, on the frame
                    // equal to the length.
                    if (stateTimer[0] < shiftTable.length) {
                        drawOffsetY[0] += shiftTable[stateTimer[0]];
                        if (shiftTable[stateTimer[0]] == 18) {
                            playSound(24);
                        }
                    } else {
                        drawOffsetY[0] = 0;
                        if (stateTimer[0] == shiftTable.length)
                        {
                            playSound(24);
                        }
                    }
                    moveX = velX[0];
                } else if (stateTimer[0] > 33) {
                    drawOffsetY[0] = 0;
                    rotation[0] = 0;
                    cooldown[0] = 8;
                    gameVars[25] = 11;
                    setPlayerAction(41);
                }
            } else if (gameVars[25] == 34) {
                // With velZ 7168 and accelZ 1024 (character 0) the arc peaks at -28672 and comes
                // back to exactly 0 after 15 frames. While accelZ is 0 the arc continues only if
                // frameTimer[0] is 126 or more.
                posZ[0] -= velZ[0];
                velZ[0] -= accelZ[0];
                if ((posZ[0] < 0) && (accelZ[0] != 0 || frameTimer[0] >= 126)) {
                    if (settings[6] == 1) {
                        if (actionIds[0] == 31) {
                            movePlayer(velX[0], 0);
                            posX[gameVars[26]] = posX[0];
                            dirX[gameVars[26]] = 0;
                        } else if (velZ[0] < 0 && actionPos[0] == 2) {
                            frameTimer[0] = 0;
                            rotation[gameVars[26]] = 2;
                            dirX[gameVars[26]] = (
                                    facesRight[0] ? 8 : -8);
                            posX[gameVars[26]] = posX[0] + dirX[gameVars[26]];
                            posY[gameVars[26]] = posY[0];
                            targetZ[gameVars[26]] = 0;
                            setSpriteAction(gameVars[26], 105 + (spriteType[gameVars[26]] - 2) * 24);
                        }
                    } else if (settings[6] == 4) {
                        movePlayer(velX[0], 0);
                        if (velZ[0] < 0 && actionPos[0] == 2) {
                            frameTimer[0] = 0;
                            dirX[gameVars[26]] = (
                                    facesRight[0] ? 32 : (-32));
                            targetZ[gameVars[26]] = 8;
                            rotation[gameVars[26]] = 0;
                            setSpriteAction(gameVars[26], 108 + (spriteType[gameVars[26]] - 2) * 24);
                        }
                    }
                    moveX = velX[0];
                } else {
                    // landed: hurt everything near the held object
                    int target;
                    // The loop stops only when findNearbySprite returns 0, so each pass must leave
                    // the damaged sprite no longer matching; a target that kept matching would
                    // keep this loop running forever.
                    while ((target = findNearbySprite(gameVars[26], 32, 32)) != 0) {
                        applyDamage(target, 2);
                        handleHurt(target, true, 3);
                    }
                    posZ[0] = 0;
                    velX[0] = 0;
                    attackAction[0] = actionIds[0];
                    if (character == 4) {
                        rotation[gameVars[26]] = 0;
                        setSpriteAction(gameVars[26], 108 + (spriteType[gameVars[26]] - 2) * 24);
                        posY[gameVars[26]] = posY[0];
                        state[gameVars[26]] = 30;
                        velX[gameVars[26]] = (
                                facesRight[0] ? 4 : -4);
                        velZ[gameVars[26]] = 5120;
                        cooldown[gameVars[26]] = 20;
                        if (!moveSprite(gameVars[26], 0, 0, walkableBoxes)) {
                            posX[gameVars[26]] = homeX[gameVars[26]];
                        }
                        gameVars[25] = 11;
                        setPlayerAction(41);
                    } else if (settings[6] == 1 && actionIds[0] == 31) {
                        gameVars[25] = 11;
                        frameTimer[0] = 0;
                    } else {
                        gameVars[25] = 0;
                        setPlayerAction(2);
                    }
                    startVibration();
                    playSound(16);
                }
            } else if (gameVars[25] == 35 || gameVars[25] == 38) {
                posZ[0] -= velZ[0];
                velZ[0] -= 1024;
                movePlayer(velX[0], 0);
                // Landing needs posZ strictly above 0. From velZ 5120, losing 1024 a frame,
                // posZ is exactly 0 after 11 frames, so the landing is seen on the 12th frame at
                // 6144 and snapped back to 0.
                if (posZ[0] > 0) {
                    if (gameVars[25] == 35) {
                        throwHeldEnemy(false, 24);
                        frameTimer[0] = 0;
                        gameVars[25] = 11;
                    } else {
                        gameVars[25] = 0;
                        setPlayerAction(2);
                    }
                    posZ[0] = 0;
                } else if (velZ[0] < 0 && actionPos[0] == 2) {
                    frameTimer[0] = 0;
                }
            } else if (gameVars[25] == 12) {
                if (spriteType[gameVars[92]] == 2 || spriteType[gameVars[92]] == 6) {
                    if (spriteType[gameVars[92]] == 2 || (actionPos[gameVars[92]] == 2 && frameTimer[gameVars[92]] > 0)) {
                        if ((keyStates[1] & (keyMasks[3] | (keyMasks[4] | keyMasks[5]) | keyMasks[6])) != 0) {
                            // Each frame with one of these keys set in keyStates[1] takes 5 off
                            // stateTimer[0], which the grab set to 14, so three such frames (9, 4,
                            // -1) end the state. Nothing else counts it down here, so without them
                            // only the target leaving state 17 ends it.
                            stateTimer[0] -= 5;
                        }
                    }
                    if (stateTimer[0] < 0 || state[gameVars[92]] != 17) {
                        gameVars[25] = 0;
                        posZ[0] = 0;
                        drawOffsetY[0] = 0;
                    }
                } else if (state[gameVars[92]] != 17 && state[gameVars[92]] != 70) {
                    gameVars[25] = 0;
                    posZ[0] = 0;
                    drawOffsetY[0] = 0;
                }
            } else if (gameVars[25] == 14) {
                if (tryDoubleTapAttack()) {
                    break;
                }
                // charging
                if (isActionPressed(keyMasks[0])) {
                    gameVars[99]++;
                }
                if (frameTimer[0] < 0) {
                    // gameVars[99] counts frames with the attack key held during the charge. When
                    // action 24 ends with three or more, setPlayerAction(25) follows instead of a
                    // return to idle.
                    if (actionIds[0] == 24 && gameVars[99] >= 3) {
                        setPlayerAction(25);
                        gameVars[100] = 0;
                    } else {
                        gameVars[25] = 0;
                        setPlayerAction(0);
                    }
                } else if (spriteIds[0] == 6 && frameTimer[0] == 0) {
                    playSound(15);
                    int charge = (
                            actionIds[0] == 25 ? gameVars[100] : 2);
                    // charge is gameVars[100] only in action 25, and 2 otherwise.
                    int bulletIdx = spawnSprite(69, 65, 24, 418 - charge, posX
                            [0] + (facesRight[0] ? 40 : (-40)), posY
                            [0], 0);
                    velX[bulletIdx] = (
                            facesRight[0] ? 10 : (-10));
                    velZ[bulletIdx] = shotVelZ[charge];
                    posZ[bulletIdx] = shotPosZ[charge];
                    reward[bulletIdx] = ((actionIds[0] == 25) ? 500 : 100);
                    gravity[bulletIdx] = 8;
                    facesRight[bulletIdx] = facesRight[0];
                    // Within this method gameVars[100] is only reset to 0 or raised to at most 2.
                    // That keeps charge in 0..2, the range used to index shotVelZ and shotPosZ
                    // and to pick sprite id 418, 417 or 416.
                    if (gameVars[100] < 2) {
                        gameVars[100]++;
                    }
                }
            } else if (gameVars[25] == 5) {
                stateTimer[0]++;
                if (stateTimer[0] < 24) {
                    canScroll = false;
                    if (posZ[0] >= 0) {
                        posZ[0] = 0;
                    } else if (stateTimer[0] > 0 && stateTimer[0] < 15) {
                        // Eases posZ toward 0. At stateTimer 1 a posZ of -1400 loses a
                        // fourteenth and becomes -1300. At stateTimer 14 the divisor is 1, so
                        // posZ is 0 by then. The divisor is never 0 because stateTimer stays
                        // below 15 here.
                        posZ[0] -= posZ[0] / (15 - stateTimer[0]);
                    }
                    if (stateTimer[0] < shiftTable.length) {
                        drawOffsetY[0] += shiftTable[stateTimer[0]];
                        if (shiftTable[stateTimer[0]] == 18) {
                            playSound(24);
                        }
                    } else {
                        drawOffsetY[0] = 0;
                        if (stateTimer[0] == shiftTable.length) {
                            playSound(24);
                        }
                    }
                    moveX = (
                            !facesRight[0] ? 4 : (-4));
                } else if (stateTimer[0] > 32) {
                    gameVars[18] = 0;
                    // A positive gameVars[94] is spent on respawnPlayer. Otherwise recordHighScore runs,
                    // followed by either gameVars[3] = 42 or startStage(17).
                    if (gameVars[94] > 0) {
                        gameVars[94]--;
                        redrawLives = true;
                        respawnPlayer();
                    } else {
                        recordHighScore(settings[6]);
                        // Short-circuit: gameVars[95] is decremented only when settings[5] is 2 or
                        // more. Below that, startStage(17) is never reached.
                        if (settings[5] < 2 || --gameVars[95] >= 0) {
                            gameVars[89] = 0;
                            gameVars[3] = 42;
                        } else {
                            startStage(17);
                        }
                    }
                }
            } else if (gameVars[25] == 36) {
                posZ[0] += velZ[0];
                velZ[0] += 256;
                if (posZ[0] > 0) {
                    posZ[0] = 0;
                    drawOffsetY[0] = 0;
                    gameVars[25] = 0;
                }
            }
            // Runs once per pass, so a repeating frame can move the player twice.
            movePlayer(moveX, moveY);
        } while (repeat);
        // Runs once per call, even when the loop is left by break.
        resolvePlayerHits();
    }
    public static int status;
    public static long startTime;
    public static boolean sndFlag;
    public static boolean deathFlag;
    public static int gameMode;

    // Per-frame behaviour of enemy object i, driven by its state
    private void updateBoss(int i) {
        // Each enemy type owns a block of 24 animation ids starting at type 2, so type 5 gives
        // baseAnim 72 and its state-0 return animation is 93 + 72 = 165.
        int baseAnim = (spriteType[i] - 2) * 24;

        sndFlag = false;

        if (gameVars[40] == 1) {
            spacingMode[i] = 0;
        }

        int dx = posX[i] - posX[0];
        int dy = posY[i] - posY[0];

        switch (state[i]) {
            case 0:
                {
                    rotation[i] = 0;

                    if (spriteType[i] != 14 && (posX[i] < -32 || posX[i] > 272) && state[i] != 33) {
                        setSpriteAction(i, 94 + baseAnim);
                        if (!moveSprite(i, 0, 0, walkableBoxes)) {
                            // The enemy is pushed further off its side, 128 px left or 64 px
                            // right, and parked at y 192 until state 33 brings it back.
                            posX[i] -= posX[i] < -32 ? 128 : -64;
                            posY[i] = 192;
                            state[i] = 33;
                            break;
                        }
                        state[i] = 28;
                        break;
                    }
                    facesRight[i] = dx < 0;
                    if (spacingMode[i] == 0) {
                        if (wanderTimer[i] <= 0) {
                            if (wanderMoving[i] <= 0) {
                                wanderMoving[i] = 1;
                                wanderTimer[i] = nextRandom(8) + 8;
                                // gameVars[39] is incremented at the end of every call, so each
                                // enemy update picks the next of six (x, y) offset pairs in
                                // vectorTable. For example, gameVars[39] = 7 selects entries 2
                                // and 3.
                                int targetIndex = gameVars[39] % 6 * 2;
                                // dx is the enemy's x minus the player's x. A positive difference
                                // means the enemy is short of its chosen offset and moves right.
                                // The speed from random(3) can be zero.
                                if (vectorTable[targetIndex] - dx > 0) {
                                    velX[i] = dirX[i] = nextRandom(3);
                                } else if (vectorTable[targetIndex] - dx < 0) {
                                    velX[i] = -(dirX[i] = nextRandom(3));
                                } else {
                                    velX[i] = nextRandom(5) - 2;
                                    if (velX[i] < 0) {
                                        dirX[i] = -velX[i];
                                    } else {
                                        dirX[i] = velX[i];
                                    }
                                }
                                // Near the edges at x 16 and x 224, the direction is reversed at
                                // speed 1. dirX keeps the earlier magnitude.
                                if (velX[i] > 0 && posX[i] > 224 || velX[i] < 0 && posX[i] < 16) {
                                    velX[i] = velX[i] > 0 ? -1 : 1;
                                }
                                if (vectorTable[targetIndex + 1] - dy > 0) {
                                    velY[i] = animFrom[i] = nextRandom(3);
                                } else if (vectorTable[targetIndex + 1] - dy < 0) {
                                    velY[i] = -(animFrom[i] = nextRandom(3));
                                } else {
                                    velY[i] = nextRandom(5) - 1;
                                    if (velY[i] < 0) {
                                        animFrom[i] = -velY[i];
                                    } else {
                                        animFrom[i] = velY[i];
                                    }
                                }
                            } else {
                                // wanderMoving alternates move and rest phases. Rests last longer
                                // when the enemy is 64 px or more above or below the player.
                                if (dy > -64 && dy < 64) {
                                    wanderTimer[i] = nextRandom(16) + 8;
                                } else {
                                    wanderTimer[i] = nextRandom(32) + 16;
                                }
                                wanderMoving[i] = 0;
                                velX[i] = 0;
                                velY[i] = 0;
                            }

                            // The walk animation is used only when the combined speed is at least
                            // 3; slower movement keeps animation 94.
                            if (velX[i] == 0 && velY[i] == 0 || dirX[i] + animFrom[i] < 3) {
                                setSpriteAction(i, 94 + baseAnim);
                            } else {
                                setSpriteAction(i, 95 + baseAnim);
                            }
                            // facesRight was just set from dx, so this facing test holds whenever
                            // the two x positions differ and fails only when they are equal. The
                            // chosen attack state comes from this type's attackStates row, which must not
                            // be empty.
                            if (nextRandom(100) < 90 && (posX[0] < posX[i] && !facesRight[i]
                                    || posX[0] >= posX[i] && facesRight[i])) {
                                state[i] = attackStates[spriteType[i] - 2][nextRandom(attackStates[spriteType[i] - 2].length)];
                            } else if (gameVars[40] == 2) {
                                if (gameVars[42] == 0) {
                                    gameVars[40] = 0;
                                    spacingMode[i] = 1;
                                } else {
                                    gameVars[42]--;
                                }
                            }
                        }
                        if (wanderTimer[i] > 0) {
                            wanderTimer[i]--;
                        }
                    } else {
                        if (actionIds[i] == 93 + baseAnim) {
                            setSpriteAction(i, 94 + baseAnim);
                        }

                        // Spacing mode keeps 84 px of horizontal distance from the player. Inside
                        // 84 it backs away at 2, and beyond 84 it closes in at 1. Vertically it
                        // closes to within 4 px at speed 2.
                        if (dx >= 0) {
                            if (84 > dx) {
                                velX[i] = 2;
                            } else if (84 < dx) {
                                velX[i] = -1;
                            } else {
                                velX[i] = 0;
                            }
                        } else if (-84 < dx) {
                            velX[i] = -2;
                        } else if (-84 > dx) {
                            velX[i] = 1;
                        } else {
                            velX[i] = 0;
                        }
                        if (dy > 4) {
                            velY[i] = -2;
                        } else if (dy < -4) {
                            velY[i] = 2;
                        } else {
                            velY[i] = 0;
                        }
                    }

                    setMoveAnim(i, baseAnim);

                    moveSprite(i, velX[i], velY[i], walkableBoxes);

                    int relX = posX[i] - posX[0];
                    int relY = posY[i] - posY[0];
                    if (facesRight[i]) {
                        relX = -relX;
                    }

                    // There are two attack triggers. The first is an 80% chance when the player is
                    // within 90 px across and 6 px vertically. The second applies in spacing mode:
                    // a 50% chance on frames where the low six bits of gameVars[7] are zero, which
                    // is one value in 64. moveSprite has already moved the enemy, so the facing
                    // test can fail here.
                    if (nextRandom(100) < 80 && (posX[0] < posX[i] && !facesRight[i] || posX[0] >= posX[i] && facesRight[i])
                            && -90 < relX && relX < 90
                            && -6 < relY && relY < 6
                            || spacingMode[i] != 0 && (gameVars[7] & 0x3f) == 0 && nextRandom(100) < 50) {
                        if (spriteType[i] != 14) {
                            state[i] = attackStates[spriteType[i] - 2][nextRandom(attackStates[spriteType[i] - 2].length)];
                        } else {
                            state[i] = 71;
                        }
                    }
                    // Type 10 replaces its rolled state 15 or 48 with the plain attack in state 4
                    // when the player is too close for those moves.
                    if (spriteType[i] == 10 && (-110 < relX && relX < 110 && state[i] == 15
                            || (-95 < relX && relX < 95 || relY > 8 || relY < -8) && state[i] == 48)) {
                        state[i] = 4;
                    }
                    break;
                }
            case 1:
                if (posZ[i] < 0) {
                    if (stateTimer[i] > 0 && stateTimer[i] < 15) {
                        // Height is negative while above ground. Each frame removes height / (15 -
                        // stateTimer). Keeping stateTimer in 1..14 keeps the divisor non-zero. For
                        // example, at -1400 with stateTimer 10, the height becomes -1400 - (-1400
                        // / 5) = -1120. At 14 the divisor is 1, so the height drops to 0.
                        posZ[i] -= posZ[i] / (15 - stateTimer[i]);
                    }
                } else {
                    posZ[i] = 0;
                }
                stepEnemy(i);
                hitNearbyWhenThrown(i);
                break;
            // This picks attack animation 96 or 97, clears the 0x100 flag and records which
            // animation is the attack, then runs state 2 in the same frame.
            case 4:
                setSpriteAction(i, 96 + nextRandom(2) + baseAnim);
                state[i] = 2;
                spriteFlags[i] &= ~0x100;
                attackAction[i] = actionIds[i];
                // fall through
            case 2:
                // While the attack animation is still playing, its hit parameters are handed to
                // tryHitPlayer through gameVars[50], [52] and [53] every frame. Types 11 and 12 pass 12
                // instead of 8. Once the animation ends, the enemy pauses for 3 frames in state 3.
                if (actionIds[i] == attackAction[i] && frameTimer[i] >= 0) {
                    gameVars[50] = dy;
                    if (spriteType[i] != 11 && spriteType[i] != 12) {
                        gameVars[52] = 8;
                    } else {
                        gameVars[52] = 12;
                    }
                    gameVars[53] = attackDamage[i];
                    tryHitPlayer(i);
                } else if (spriteType[i] == 13 && actionIds[i] == 96 + baseAnim && (spriteFlags[i] & 0x100) != 0) {
                    // A punch that made the player flinch ends in one throw over its back, then
                    // the pause; a throw that takes the last hit points leaves the player falling.
                    hitPlayer(32, i);
                    if (hitPoints[0] > 0) {
                        setPlayerAction(14);
                        gameVars[25] = 32;
                        gameVars[24] = 0;
                        stateTimer[0] = 0;
                        drawOffsetY[0] += shiftTable[0];
                        rotation[0] = 0;
                        velX[0] = facesRight[i] ? -6 : 6;
                        cooldown[0] = 42;
                    }
                    state[i] = 3;
                    stateTimer[i] = 3;
                } else {
                    state[i] = 3;
                    stateTimer[i] = 3;
                }
                break;
            case 3:
                rotation[i] = 0;
                // stateTimer must be at least 1 on entry. A 0 would be decremented past 0 and
                // never end the pause.
                if (--stateTimer[i] == 0) {
                    state[i] = 0;
                    setSpriteAction(i, 93 + baseAnim);
                }
                break;
            case 5:
                if (posZ[i] < 0) {
                    if (stateTimer[i] > 0 && stateTimer[i] < 15) {
                        posZ[i] -= posZ[i] / (15 - stateTimer[i]);
                    }
                } else {
                    posZ[i] = 0;
                }
                updateDying(i);
                // Slot 0 is the player, so only enemy slots 1 to 32 are scanned, and every array
                // needs at least 33 entries.
                for (int other = 1; other < 33; other++) {
                    if (other != i && spriteType[other] != 0 && state[other] != 5 && (spriteFlags[other] & 1) != 0) {
                        die(other);
                        applyDamage(other, hitPoints[other]);
                    }
                }
                if ((spriteFlags[i] & 0x400) != 0) {
                    posZ[0] = 0;
                    drawOffsetY[0] = 0;
                    gameVars[84] = 0;
                    if ((gameVars[65] & 1) == 0) {
                        setPlayerAction(21);
                    } else {
                        setPlayerAction(29);
                    }
                    if (gameVars[91] > 0 && spriteType[gameVars[91]] == 16 && state[gameVars[91]] == 2) {
                        state[gameVars[91]] = 1;
                        setSpriteAction(gameVars[91], 423);
                        gameVars[97] = 1024;
                    }
                    clearPickups();
                    popupTextId = 0;
                    removeExpired();
                    gameVars[23] = 120;
                    startScene(16 + gameVars[43], 38);
                }
                break;
            case 6:
                // The bossStarted latch makes this setup run once until bossStarted is cleared again.
                if (!bossStarted) {
                    bossStarted = true;
                    gameVars[60] = 90;
                    gameVars[47] = 0;
                    gameVars[106] = -1;
                    if (gameVars[43] != 5) {
                        gameVars[46] = 99;
                    } else {
                        gameVars[46] = 15;
                    }
                    if (gameVars[43] == 3 || gameVars[43] == 4) {
                        killTimeouts();
                        seedRandom();
                        startScene(10 + gameVars[43], 38);
                    }
                    if (gameVars[43] == 0) {
                        facesRight[i] = false;
                        setSpriteAction(i, 93 + baseAnim);
                    }
                    if (gameVars[43] != 5) {
                        if (gameMode != 1 && gameVars[4] != 1) {
                            playMusic(6);
                        } else {
                            gameVars[143] = 6;
                        }
                    }
                }
                // While gameVars[43] is not 3 or 4, the enemy stays in state 6 as long as it is at
                // or right of x 260.
                if (posX[i] >= 260 && gameVars[43] != 3 && gameVars[43] != 4) {
                    break;
                }
                state[i] = 0;
                spacingMode[i] = 0;
                break;
            case 10:
                if (gameVars[25] != 10) {
                    spriteFlags[i] &= ~0x60;
                    if (!moveSprite(i, 0, 0, walkableBoxes)) {
                        // When physics rejects the current spot, the x position from before the
                        // move is restored.
                        posX[i] = homeX[i];
                    }
                    if (hitPoints[i] > 0) {
                        if (gameVars[25] == 20) {
                            setStunned(i, 93 + baseAnim);
                            break;
                        }
                        setIdle(i, 93 + baseAnim);
                        break;
                    }
                    die(i);
                }
                break;
            case 11:
                if (frameTimer[0] == 0) {
                    addScore(100, true);
                    knockDown(i, 0, 16);
                }
                break;
            case 12:
                hitNearbyWhenThrown(i);
                updateCarried(i);
                break;
            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
                advanceSpriteState(i, baseAnim);
                // fall through
            case 14:
            case 16:
            case 22:
                updateJump(i, baseAnim, dy);
                break;
            case 17:
                if (frameTimer[i] < 0) {
                    spriteFlags[i] &= ~0x60;
                    if (spriteType[i] == 13 && nextRandom(100) >= 50) {
                        state[i] = 70;
                        setSpriteAction(i, 380);
                        setPlayerAction(14);
                        posX[0] = posX[i];
                        posZ[0] = -24576;
                        break;
                    }
                    cooldown[0] = 0;
                    state[i] = 18;
                    setSpriteAction(i, 104 + baseAnim);
                    knockPower[i] = 20;
                    hitPlayer(14, i);
                }
                break;
            case 18:
                if (frameTimer[i] < 0) {
                    state[i] = 0;
                    setSpriteAction(i, 93 + baseAnim);
                }
                break;
            case 25:
                startDashAttack(i, 101 + baseAnim);
                playSound(29);
                // fall through
            case 26:
                updateDashAttack(i, baseAnim, dy);
                break;
            case 28:
            case 33:
                updateWalker(i);
                break;
            case 29:
                {
                    hitNearbyWhenThrown(i);
                    moveSprite(i, velX[i], 0, walkableBoxes);
                    if (--stateTimer[i] == 0) {
                        setSpriteAction(i, 93 + baseAnim);
                        state[i] = 0;
                        velX[i] = 0;
                        velY[i] = 0;
                    }
                    break;
                }
            case 30:
                {
                    moveSprite(i, velX[i], 0, walkableBoxes);
                    // Falling arc: the vertical speed grows by 512 each frame, and landing is
                    // detected once the height passes 0.
                    posZ[i] += velZ[i];
                    velZ[i] += 512;
                    if (posZ[i] > 0) {
                        velX[i] = 0;
                        velY[i] = 0;
                        posZ[i] = 0;
                        rotation[i] = 0;
                        state[i] = 3;
                        stateTimer[i] = 2;
                        applyDamage(i, gravity[i]);
                        handleHurt(i, true, 3);
                        playSound(24);
                    }
                    break;
                }
            case 31:
                if (gameVars[25] != 35 && gameVars[25] != 38) {
                    state[i] = 34;
                    stateTimer[i] = 6;
                    spriteFlags[i] &= ~0x60;
                }
                break;
            case 32:
                updateDazed(i, baseAnim);
                break;
            case 34:
                stateTimer[i]--;
                if (stateTimer[i] < 0) {
                    state[i] = 0;
                    setSpriteAction(i, 93 + baseAnim);
                }
                break;
            case 35:
                {
                    updateMovement(i, dx, dy);
                    setMoveAnim(i, baseAnim);
                    if (!moveSprite(i, 0, velY[i], walkableBoxes)) {
                        // If the vertical step is blocked, the enemy tries a horizontal step at
                        // one and a half times dirX (integer division, so 3 becomes 4). If that
                        // is also blocked, it drops back to state 0. The x movement after a
                        // successful vertical step uses velX instead.
                        if (!moveSprite(i, dirX[i] * 3 / 2, 0, walkableBoxes)) {
                            state[i] = 0;
                        }
                        break;
                    }
                    moveSprite(i, velX[i], 0, walkableBoxes);
                    break;
                }
            case 37:
                updateStun(i, baseAnim);
                break;
            case 38:
                // Only a move left past -96 ends this state. With a non-negative velX the enemy
                // stays here.
                posX[i] += velX[i];
                if (posX[i] < -96) {
                    posY[i] = 192;
                    state[i] = 33;
                }
                break;
            case 48:
                posZ[i] = -8192;
                velX[i] = facesRight[i] ? 12 : -12;
                state[i] = 49;
                stateTimer[i] = 10;
                setSpriteAction(i, 98 + baseAnim);
                // fall through
            case 49:
                {
                    moveSprite(i, velX[i], 0, walkableBoxes);
                    // The addition happens before the mask, so rotation cycles 0, 1, 2, 3.
                    rotation[i] = rotation[i] + 1 & 3;
                    stateTimer[i]--;
                    if (stateTimer[i] <= 0) {
                        state[i] = 0;
                        posZ[i] = 0;
                        velX[i] = 0;
                        rotation[i] = 0;
                        setSpriteAction(i, 93 + baseAnim);
                        break;
                    }
                    gameVars[50] = dy;
                    gameVars[52] = 8;
                    gameVars[53] = attackDamage[i];
                    tryHitPlayer(i);
                    break;
                }
            case 50:
                startTackle(i, baseAnim);
                // fall through
            case 51:
                updateTackle(i, baseAnim, dy);
                break;
            case 52:
                {
                    setSpriteAction(i, 103 + baseAnim);
                    int spawned = spawnSprite(256, 65, 24, 413, posX[i], posY[i] + 1, 0);
                    // Heights are scaled by 256, so type 13 launches its spawn 10 px up.
                    posZ[spawned] = (spriteType[i] != 13 ? 0 : -10) * 256;
                    facesRight[spawned] = facesRight[i];
                    // Advancing to state 53 makes the spawn happen only once per attack.
                    state[i]++;
                    cooldown[i] = 16;
                }
                // fall through
            case 53:
                {
                    if (frameTimer[i] < 0) {
                        state[i] = 3;
                        stateTimer[i] = 3;
                        cooldown[i] = 0;
                        break;
                    }
                    gameVars[49] = dx;
                    gameVars[50] = dy;
                    gameVars[51] = spriteType[i] == 13 ? 80 : 64;
                    gameVars[52] = 16;
                    gameVars[53] = 10;
                    knockPower[i] = 20;
                    tryHitPlayerInRange(i, true);
                    break;
                }
            case 64:
                velZ[i] = 4096;
                velX[i] = facesRight[i] ? 4 : -4;
                setSpriteAction(i, 278);
                state[i] = 65;
                // fall through
            case 65:
                {
                    moveSprite(i, velX[i], 0, walkableBoxes);
                    // The upward launch loses 512 per frame. From 4096 it reaches the apex after 8
                    // frames at 512 × 36 = 18432 above ground and lands on frame 17.
                    posZ[i] -= velZ[i];
                    velZ[i] -= 512;
                    rotation[i] = rotation[i] + 1 & 3;
                    if (posZ[i] >= 0) {
                        state[i] = 0;
                        posZ[i] = 0;
                        velX[i] = 0;
                        rotation[i] = 0;
                        setSpriteAction(i, 93 + baseAnim);
                        break;
                    }
                    // velZ only moves in steps of 512, so this window matches only the
                    // apex frame, where the speed is 0. The knockback then has a one-in-three
                    // chance.
                    if (velZ[i] > -256 && velZ[i] <= 256 && nextRandom(3) == 0) {
                        startDiveAttack(i);
                        knockPower[i] = 20;
                    }
                    break;
                }
            case 67:
                {
                    // velZ is not changed in this state. It must already be negative on
                    // entry, or the object never returns to the ground.
                    posZ[i] -= velZ[i];
                    moveSprite(i, velX[i], 0, walkableBoxes);
                    if (posZ[i] >= 0) {
                        state[i] = 0;
                        posZ[i] = 0;
                        velX[i] = 0;
                        setSpriteAction(i, 93 + baseAnim);
                        break;
                    }
                    gameVars[50] = dy;
                    gameVars[52] = 8;
                    gameVars[53] = 14;
                    hitStun[i] = 16;
                    tryHitPlayer(i);
                    break;
                }
            case 68:
                if (posX[i] < 180) {
                    state[i] = 0;
                    setSpriteAction(i, 93 + baseAnim);
                    break;
                }
                setSpriteAction(i, 284);
                state[i] = 69;
                // fall through
            case 69:
                if (frameTimer[i] < 0) {
                    posZ[i] = -4096;
                    startDiveAttack(i);
                    knockPower[i] = 0;
                }
                break;
            case 70:
                if (frameTimer[i] < 0) {
                    // The player is placed 32 px ahead of the enemy on its facing side.
                    posX[0] = posX[i] + (facesRight[i] ? 32 : -32);
                    posY[0] = posY[i];
                    knockPower[i] = 20;
                    hitPlayer(27, i);
                    setSpriteAction(i, 376);
                    state[i] = 18;
                }
                break;
            case 71:
                {
                    setSpriteAction(i, 404);
                    state[i]++;
                    // The spawned object and this enemy record each other in linkedSprite, so the
                    // release on frame 2 can find the partner.
                    int spawned = spawnSprite(64, 1, 32, 405, posX[i] + (facesRight[i] ? -14 : 14), posY[i] - 1, 0);
                    linkedSprite[i] = spawned;
                    state[spawned] = 1;
                    posZ[spawned] = -16128;
                    velX[spawned] = facesRight[i] ? 6 : -6;
                    velZ[spawned] = -1536;
                    linkedSprite[spawned] = i;
                }
                // fall through
            case 72:
                if (frameTimer[i] < 0) {
                    state[i] = 0;
                    setSpriteAction(i, 93 + baseAnim);
                    break;
                }
                // frameTimer[i] 0 while actionPos[i] is 2 marks the first tick of that frame, so the
                // release fires once. A partner left in a blocked spot is flagged with 0x8000.
                if (actionPos[i] == 2 && frameTimer[i] == 0) {
                    state[linkedSprite[i]] = 0;
                    if (!moveSprite(linkedSprite[i], 0, 0, walkableBoxes)) {
                        spriteFlags[linkedSprite[i]] |= 0x8000;
                    }
                }
                break;
            case 84:
                setSpriteAction(i, 355);
                state[i]++;
                // fall through
            case 85:
                if (frameTimer[i] < 0) {
                    state[i] = 0;
                    setSpriteAction(i, 93 + baseAnim);
                    break;
                }
                // The projectile spawns once, on the first tick of frame 2, 69 px ahead in the
                // facing direction.
                if (actionPos[i] == 2 && frameTimer[i] == 0) {
                    int spawned = spawnSprite(67, 1, 32, 422, posX[i] + (facesRight[i] ? 69 : -69), posY[i], 0);
                    velX[spawned] = facesRight[i] ? 6 : -6;
                    posZ[spawned] = -8192;
                    facesRight[spawned] = facesRight[i];
                    hitSound[spawned] = 19;
                }
                break;
            default:
                break;
        }
        gameVars[39]++;
    }
    public static long lastTime;
    public static boolean soundEnabled;
    public static boolean bossFight;

    /**
     * Runs one frame of enemy logic, dispatched on state. Several setup cases change state and
     * fall through, so the follow-up case runs in the same frame. type must be at least 2, because
     * it indexes attackStates and rushThreshold at type - 2.
     */
    private void updateEnemy(int index) {
        // Offsets the shared enemy animation numbers per type. Type 2 uses 93 as is; type 3 turns
        // 93 into 117.
        int animBase = (spriteType[index] - 2) * 24;
        int dx = posX[index] - posX[0];
        int dy = posY[index] - posY[0];
        // Counts non-type-2 enemies already facing right. The check below lets another one turn
        // right only while this count is under 1 in a boss fight, or under 2 otherwise.
        if (spriteType[index] != 2 && facesRight[index]) {
            gameVars[86]++;
        }
        switch (state[index]) {
            case 0:
                // Acts only while on screen, with x from -32 to 239. Otherwise control drops to
                // the walk-in code after this block.
                if (posX[index] >= -32 && (posX[index] < 240 || state[index] == 33)) {
                    if (posX[index] > posX[0]) {
                        facesRight[index] = false;
                    } else if (spriteType[index] == 2 || gameVars[86] < (bossStarted ? 1 : 2)) {
                        facesRight[index] = true;
                        if (spriteType[index] != 2) {
                            gameVars[86]++;
                        }
                    }
                    if (spacingMode[index] == 0) {
                        if (wanderTimer[index] <= 0) {
                            if (posX[index] < 240) {
                                if (wanderMoving[index] <= 0) {
                                    // pick a new spot around the player to walk towards
                                    wanderMoving[index] = 1;
                                    wanderTimer[index] = nextRandom(8) + 8;
                                    // gameVars[39] advances once per enemy update, so enemies updated
                                    // in turn take different offset pairs. The index is always
                                    // even (0 to 10), so vectorTable needs at least 12
                                    // entries, stored as x,y pairs.
                                    int offsetIndex = gameVars[39] % 6 * 2;
                                    int targetX = vectorTable[offsetIndex];
                                    // A non-type-2 enemy that is left of the player but facing
                                    // left mirrors a left-side target to the right side.
                                    if (spriteType[index] != 2 && !facesRight[index] && dx < 0 && targetX < 0) {
                                        targetX = -targetX;
                                    }
                                    // dx is the enemy minus the player. A target above dx lies to
                                    // the enemy's right. dirX keeps the magnitude, which later
                                    // picks the walk or run animation.
                                    if (targetX - dx > 0) {
                                        velX[index] = dirX[index] = nextRandom(3);
                                    } else if (targetX - dx < 0) {
                                        velX[index] = -(dirX[index] = nextRandom(3));
                                    } else {
                                        velX[index] = nextRandom(5) - 2;
                                        if (velX[index] < 0) {
                                            dirX[index] = -velX[index];
                                        } else {
                                            dirX[index] = velX[index];
                                        }
                                    }
                                    // Reverses direction near the screen edges, so the walk stays
                                    // roughly within x 16 to 224.
                                    if (velX[index] > 0 && posX[index] > 224 || velX[index] < 0 && posX[index] < 16) {
                                        velX[index] = -velX[index];
                                    }
                                    // A type 2 enemy right of the player, heading left toward a
                                    // left-side target, goes 2 faster for twice as long.
                                    if (spriteType[index] == 2 && dx > 0 && vectorTable[offsetIndex] < 0 && velX[index] < 0) {
                                        velX[index] = velX[index] - 2;
                                        wanderTimer[index] <<= 1;
                                    } else if (spriteType[index] != 2 && dx < 0 && !facesRight[index]) {
                                        velX[index] = 2 + nextRandom(2);
                                        wanderTimer[index] <<= 1;
                                    }
                                    if (vectorTable[offsetIndex + 1] - dy > 0) {
                                        velY[index] = animFrom[index] = nextRandom(3);
                                    } else if (vectorTable[offsetIndex + 1] - dy < 0) {
                                        velY[index] = -(animFrom[index] = nextRandom(3));
                                    } else {
                                        velY[index] = nextRandom(5) - 1;
                                        if (velY[index] < 0) {
                                            animFrom[index] = -velY[index];
                                        } else {
                                            animFrom[index] = velY[index];
                                        }
                                    }
                                } else {
                                    // pause before the next move
                                    if (dy > -64 && dy < 64) {
                                        // gameVars[43] shortens the pause and can take it to zero or
                                        // below. The next frame then picks a new move at once.
                                        wanderTimer[index] = nextRandom(16) + 8 - gameVars[43];
                                    } else {
                                        wanderTimer[index] = nextRandom(32) + 16 - gameVars[43] * 2;
                                    }
                                    wanderMoving[index] = 0;
                                    velX[index] = 0;
                                    velY[index] = 0;
                                }
                            } else {
                                // Beyond x 239, the enemy walks straight back in at speed 4.
                                velX[index] = -4;
                                velY[index] = 0;
                            }
                            // Attacks only when facing the player: 80% of the time, or 10% for
                            // type 2. The attack state is picked at random from the type's
                            // attackStates row.
                            if (nextRandom(100) < (spriteType[index] != 2 ? 80 : 10)
                                    && (posX[0] < posX[index] && !facesRight[index] || posX[0] >= posX[index] && facesRight[index])) {
                                state[index] = attackStates[spriteType[index] - 2][nextRandom(attackStates[spriteType[index] - 2].length)];
                            } else if (nextRandom(100) > rushThreshold[spriteType[index] - 2]) {
                                state[index] = 35;
                                stateTimer[index] = 120;
                                dirX[index] = posX[0] > posX[index] ? 4 : -4;
                            } else if (gameVars[40] == 2) {
                                if (gameVars[42] == 0) {
                                    gameVars[40] = 0;
                                    spacingMode[index] = 1;
                                } else {
                                    gameVars[42]--;
                                }
                            }
                        }
                        // Counts down on every frame, including the frame the timer was set.
                        if (wanderTimer[index] > 0) {
                            wanderTimer[index]--;
                        }
                    } else {
                        if (actionIds[index] == 93 + animBase) {
                            setSpriteAction(index, 94 + animBase);
                        }
                        // keep a horizontal distance of 84 to the player
                        if (dx >= 0) {
                            // Right of the player, the enemy backs off at 2 when closer than 84
                            // and closes in at 1 when farther. The left side mirrors this.
                            if (84 > dx) {
                                velX[index] = 2;
                            } else if (84 < dx) {
                                velX[index] = -1;
                            } else {
                                velX[index] = 0;
                            }
                        } else if (-84 < dx) {
                            velX[index] = -2;
                        } else if (-84 > dx) {
                            velX[index] = 1;
                        } else {
                            velX[index] = 0;
                        }
                        // Lines up in depth to within 4 of the player.
                        if (dy > 4) {
                            velY[index] = -2;
                        } else if (dy < -4) {
                            velY[index] = 2;
                        } else {
                            velY[index] = 0;
                        }
                    }
                    // step away from overlapping entities
                    for (int other = 0; other < 33; other++) {
                        // The player is always checked. Other slots are checked only when flag bit
                        // 1 is set. The first overlap within 16 by 8 overrides the velocity and
                        // ends the loop.
                        if (other != index && spriteType[other] != 0 && (other == 0 || (spriteFlags[other] & 1) != 0)) {
                            int gapX = posX[other] - posX[index];
                            int gapY = posY[other] - posY[index];
                            if (-16 < gapX && gapX < 16 && -8 < gapY && gapY < 8) {
                                if (gapX <= 0) {
                                    velX[index] = 2;
                                } else if (gapX > 0) {
                                    velX[index] = -2;
                                }
                                if (gapY <= 0) {
                                    velY[index] = 2;
                                    break;
                                }
                                if (gapY > 0) {
                                    velY[index] = -2;
                                }
                                break;
                            }
                        }
                    }
                    // Walk or run is chosen only when neither is already playing, so a running
                    // animation is not restarted. For example, dirX 1 plus animFrom 1 gives 2,
                    // which is below 3, so the enemy walks.
                    if (velX[index] == 0 && velY[index] == 0) {
                        if (actionIds[index] != 93 + animBase) {
                            setSpriteAction(index, 93 + animBase);
                        }
                    } else if (actionIds[index] != 94 + animBase && actionIds[index] != 95 + animBase) {
                        if (dirX[index] + animFrom[index] < 3) {
                            setSpriteAction(index, 94 + animBase);
                        } else {
                            setSpriteAction(index, 95 + animBase);
                        }
                    }
                    setMoveAnim(index, animBase);
                    // When blocked, the enemy bounces vertically and the shift quarters horizontal
                    // speed: 3 becomes 0, and -4 becomes -1.
                    if (!moveSprite(index, velX[index], velY[index], walkableBoxes)) {
                        velY[index] = -velY[index];
                        velX[index] >>= 2;
                    }
                    // After mirroring, a positive distX means the player is in front.
                    int distX = posX[index] - posX[0];
                    int distY = posY[index] - posY[0];
                    if (facesRight[index]) {
                        distX = -distX;
                    }
                    if (nextRandom(100) < (spriteType[index] != 2 ? 80 : 10) && (posX[0] < posX[index] && !facesRight[index] || posX[0] >= posX[index] && facesRight[index])
                            && -60 < distX && distX < 60 && -6 < distY && distY < 6) {
                        state[index] = attackStates[spriteType[index] - 2][nextRandom(attackStates[spriteType[index] - 2].length)];
                    }
                    if (spriteType[index] == 6 && state[index] == 15 && distX < 70) {
                        state[index] = 4;
                        break;
                    }
                    // Only the first clause checks type 5. States 25 and 50 fall back to a plain
                    // attack within 70 or 100 for any type.
                    if (spriteType[index] == 5 && state[index] == 75 && distX < 40 || state[index] == 25 && distX < 70 || state[index] == 50 && distX < 100) {
                        state[index] = 4;
                        break;
                    }
                    // A type 7 in state 20 falls back to a plain attack when the player is over 48
                    // ahead or more than 12 away in depth.
                    if (spriteType[index] == 7 && state[index] == 20 && (distX > 48 || distY > 12 || distY < -12)) {
                        state[index] = 4;
                    }
                    break;
                }
                // off screen: walk back in
                setSpriteAction(index, 94 + animBase);
                // A zero move tests whether the current spot is blocked. If so, an enemy left of
                // -32 shifts 128 further left, any other moves 64 right, and it re-enters from y
                // 192.
                if (!moveSprite(index, 0, 0, walkableBoxes)) {
                    posX[index] -= posX[index] < -32 ? 128 : -64;
                    posY[index] = 192;
                    state[index] = 33;
                    break;
                }
                state[index] = 28;
                break;
            case 1:
                if (posZ[index] < 0) {
                    // Negative height is above the ground. Each frame removes height / (15 -
                    // timer). For example, height -3000 at timer 12 loses 1000, and at timer 14 it
                    // reaches 0.
                    if (stateTimer[index] > 0 && stateTimer[index] < 15) {
                        posZ[index] -= posZ[index] / (15 - stateTimer[index]);
                    }
                } else {
                    posZ[index] = 0;
                }
                stepEnemy(index);
                hitNearbyWhenThrown(index);
                break;
            case 4:
            case 86:
                // Picks one of two attack animations. attackAction keeps the animation id, so state 2
                // notices when it changes.
                setSpriteAction(index, 96 + nextRandom(2) + animBase);
                state[index] = 2;
                attackAction[index] = actionIds[index];
            case 2:
                // While that animation still runs, the attack parameters go to tryHitPlayer
                // through gameVars[50] to gameVars[53]. After it, a 3-frame recovery follows.
                if (actionIds[index] == attackAction[index] && frameTimer[index] >= 0) {
                    gameVars[50] = dy;
                    gameVars[52] = 8;
                    gameVars[53] = attackDamage[index];
                    tryHitPlayer(index);
                } else {
                    state[index] = 3;
                    stateTimer[index] = 3;
                }
                break;
            case 3:
                // Pre-decrement means timer must be at least 1 on entry to reach 0.
                if (--stateTimer[index] == 0) {
                    state[index] = 0;
                }
                break;
            case 5:
                hitNearbyWhenThrown(index);
                if (posZ[index] < 0) {
                    if (stateTimer[index] > 0 && stateTimer[index] < 15) {
                        posZ[index] -= posZ[index] / (15 - stateTimer[index]);
                    }
                } else {
                    posZ[index] = 0;
                }
                updateDying(index);
                // The score for the subtype is added when the slot reads type 0 after updateDying.
                // In a boss fight, a boss still waiting in state 6 is then released.
                if (spriteType[index] == 0) {
                    addScore(killScores[spriteSubtype[index]], true);
                    if (bossStarted && state[gameVars[76]] == 6) {
                        state[gameVars[76]] = 0;
                        spacingMode[gameVars[76]] = 0;
                    }
                }
                break;
            case 6:
                // Keeps waiting while at x 272 or beyond and -gameVars[14] is below gameVars[16]. In a
                // boss fight, it also waits only while the boss is still in state 6.
                if (posX[index] >= 272 && -gameVars[14] < gameVars[16] && (!bossStarted || state[gameVars[76]] == 6)) {
                    break;
                }
                state[index] = 0;
                spacingMode[index] = 0;
                break;
            case 10:
                // Held while gameVars[25] is 10. On release, the enemy returns to homeX if its spot is
                // blocked, then is thrown or dropped, or dies at 0 health.
                if (gameVars[25] != 10) {
                    spriteFlags[index] &= ~0x60;
                    if (!moveSprite(index, 0, 0, walkableBoxes)) {
                        posX[index] = homeX[index];
                    }
                    if (hitPoints[index] > 0) {
                        if (gameVars[25] == 20) {
                            setStunned(index, 93 + animBase);
                            break;
                        }
                        setIdle(index, 93 + animBase);
                        break;
                    }
                    die(index);
                }
                break;
            case 11:
                // This checks the player's frame timer, not the enemy's.
                if (frameTimer[0] == 0) {
                    addScore(100, true);
                    knockDown(index, 0, 16);
                }
                break;
            case 12:
                hitNearbyWhenThrown(index);
                updateCarried(index);
                break;
            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
            case 27:
                advanceSpriteState(index, animBase);
            case 14:
            case 16:
            case 22:
                updateJump(index, animBase, dy);
                break;
            case 17:
                if (spriteType[index] == 2) {
                    if (gameVars[25] == 12 && frameTimer[index] >= 0) {
                        // Damage lands only on the first tick of frame 521. The spark is jittered
                        // by up to 4 around the player's upper body.
                        if (spriteIds[index] == 521 && frameTimer[index] == 0) {
                            playSound(16);
                            takeDamage(7);
                            if (hitPoints[0] <= 0) {
                                killPlayer(posX[0] > posX[index] ? 4 : -4);
                            }
                            spawnEffectAt(posX[0] + (nextRandom(8) - 4), posY[0] - 40 + (nextRandom(8) - 4));
                        }
                        break;
                    }
                    state[index] = 0;
                    cooldown[index] = 3;
                    setSpriteAction(index, 93 + animBase);
                    spriteFlags[index] &= ~0x60;
                    posZ[index] = 0;
                    // The player state is reset only once the grab animation has ended.
                    if (frameTimer[index] < 0) {
                        gameVars[25] = 0;
                        setPlayerAction(2);
                    }
                    break;
                }
                if (spriteType[index] == 6) {
                    if (frameTimer[index] >= 0 && gameVars[25] == 12) {
                        if (actionPos[index] == 2 && frameTimer[index] == 0) {
                            pushSprite(index, 0, posX[index] - posX[0], 0);
                            // Lifts the player on frame index 2, then throws on frame index 4.
                            posZ[0] = -18432;
                            setPlayerAction(14);
                            break;
                        }
                        if (actionPos[index] == 4 && frameTimer[index] == 0) {
                            pushSprite(index, 0, -86, 0);
                            knockPower[index] = 20;
                            hitPlayer(20, index);
                        }
                        break;
                    }
                    spriteFlags[index] &= ~0x60;
                    state[index] = 0;
                    setSpriteAction(index, 93 + animBase);
                }
                break;
            case 18:
                if (frameTimer[index] < 0) {
                    state[index] = 0;
                    setSpriteAction(index, 93 + animBase);
                }
                break;
            case 23:
                if (-48 < dx && dx < 48 && -32 < dy && dy < 32 || posX[index] < 0 || -gameVars[14] >= gameVars[16]) {
                    state[index] = 0;
                }
                break;
            case 24:
                setSpriteAction(index, 103 + animBase);
                state[index] = 2;
                attackAction[index] = actionIds[index];
                knockPower[index] = 3;
                break;
            case 25:
                startDashAttack(index, 101 + animBase);
            case 26:
                updateDashAttack(index, animBase, dy);
                break;
            case 28:
            case 33:
                updateWalker(index);
                break;
            case 29:
                {
                    hitNearbyWhenThrown(index);
                    moveSprite(index, velX[index], 0, walkableBoxes);
                    if (--stateTimer[index] == 0) {
                        setSpriteAction(index, 93 + animBase);
                        state[index] = 0;
                        velX[index] = 0;
                        velY[index] = 0;
                        spriteFlags[index] &= ~0x2000;
                    }
                    break;
                }
            case 30:
                {
                    // airborne until landing
                    moveSprite(index, velX[index], 0, walkableBoxes);
                    // velZ grows by 512 each frame. Landing is detected when height passes 0, then
                    // the stored landing damage is applied.
                    posZ[index] += velZ[index];
                    velZ[index] += 512;
                    if (posZ[index] > 0) {
                        velX[index] = 0;
                        velY[index] = 0;
                        posZ[index] = 0;
                        rotation[index] = 0;
                        state[index] = 3;
                        stateTimer[index] = 2;
                        applyDamage(index, gravity[index]);
                        handleHurt(index, true, 3);
                        playSound(24);
                    }
                    break;
                }
            case 31:
                if (gameVars[25] != 35 && gameVars[25] != 38) {
                    state[index] = 34;
                    stateTimer[index] = 6;
                    spriteFlags[index] &= ~0x60;
                }
                break;
            case 32:
                updateDazed(index, animBase);
                break;
            case 34:
                stateTimer[index]--;
                if (stateTimer[index] < 0) {
                    state[index] = 0;
                    setSpriteAction(index, 93 + animBase);
                }
                break;
            case 35:
                {
                    updateMovement(index, dx, dy);
                    setMoveAnim(index, animBase);
                    if (!moveSprite(index, 0, velY[index], walkableBoxes)) {
                        // When vertical movement is blocked, it tries half again the horizontal
                        // speed (4 becomes 6), and stops charging if that is blocked too.
                        if (!moveSprite(index, dirX[index] * 3 / 2, 0, walkableBoxes)) {
                            state[index] = 0;
                        }
                        break;
                    }
                    moveSprite(index, velX[index], 0, walkableBoxes);
                    break;
                }
            case 36:
                startDashAttack(index, 100 + animBase);
                break;
            case 37:
                updateStun(index, animBase);
                break;
            case 38:
                posX[index] += velX[index];
                // Fled past x -96: re-enters from y 192 through the walk-in state.
                if (posX[index] < -96) {
                    posY[index] = 192;
                    state[index] = 33;
                }
                break;
            case 50:
                startTackle(index, animBase);
            case 51:
                updateTackle(index, animBase, dy);
                break;
            case 73:
                setSpriteAction(index, 164);
                state[index]++;
            case 74:
                if (frameTimer[index] < 0) {
                    state[index] = 0;
                    setSpriteAction(index, 93 + animBase);
                    break;
                }
                // Spawns exactly once, on the first tick of frame 540, 69 in front of the enemy.
                if (spriteIds[index] == 540 && frameTimer[index] == 0) {
                    int projectile = spawnSprite(65, 1, 32, 415, posX[index] + (facesRight[index] ? 69 : -69), posY[index], 0);
                    posZ[projectile] = -12032;
                    velX[projectile] = facesRight[index] ? 6 : -6;
                    velZ[projectile] = 0;
                    accelZ[projectile] = 64;
                    hitSound[projectile] = 20;
                    facesRight[projectile] = facesRight[index];
                }
                break;
            case 75:
                setSpriteAction(index, 188);
                state[index]++;
            case 76:
                if (frameTimer[index] < 0) {
                    state[index] = 0;
                    setSpriteAction(index, 93 + animBase);
                    break;
                }
                if (spriteIds[index] == 549 && frameTimer[index] == 0) {
                    int projectile = spawnSprite(66, 1, 32, 421, posX[index] + (facesRight[index] ? 61 : -61), posY[index], 0);
                    posZ[projectile] = -12032;
                    // Speed scales with distance: dx -160 >> 5 gives -5. It is then forced to at
                    // least 4 in the facing direction.
                    velX[projectile] = dx >> 5;
                    if (facesRight[index] && velX[projectile] < 4) {
                        velX[projectile] = 4;
                    } else if (!facesRight[index] && velX[projectile] > -4) {
                        velX[projectile] = -4;
                    }
                    velZ[projectile] = -1024;
                    accelZ[projectile] = 192;
                    facesRight[projectile] = facesRight[index];
                }
                break;
            case 77:
                setSpriteAction(index, 187);
                state[index]++;
            case 78:
                if (spriteIds[index] == 554 && frameTimer[index] == 0) {
                    int projectile = spawnSprite(64, 1, 32, 405, posX[index] + (facesRight[index] ? 61 : -61), posY[index], 0);
                    posZ[projectile] = -12032;
                    // dx -256 gives 4. The break skips the end check only on the spawn frame.
                    velX[projectile] = -(dx >> 6);
                    if (facesRight[index] && velX[projectile] < 4) {
                        velX[projectile] = 4;
                    } else if (!facesRight[index] && velX[projectile] > -4) {
                        velX[projectile] = -4;
                    }
                    velZ[projectile] = -1024;
                    break;
                }
                if (frameTimer[index] < 0) {
                    state[index] = 0;
                    setSpriteAction(index, 93 + animBase);
                }
                break;
            case 79:
                posZ[index] = -3072;
                velX[index] = facesRight[index] ? 8 : -8;
                state[index] = 80;
                stateTimer[index] = 10;
                setSpriteAction(index, 230);
            case 80:
                {
                    moveSprite(index, velX[index], 0, walkableBoxes);
                    // Cycles the tumble frame 0, 1, 2, 3 as (value + 1) & 3.
                    rotation[index] = rotation[index] + 1 & 3;
                    stateTimer[index]--;
                    if (stateTimer[index] <= 0) {
                        posZ[index] = 0;
                        velX[index] = 0;
                        rotation[index] = 0;
                        // After landing, half the time the enemy goes idle. Otherwise state 86
                        // starts an attack next frame.
                        if (nextRandom(100) < 50) {
                            state[index] = 0;
                            setSpriteAction(index, 93 + animBase);
                            break;
                        }
                        state[index] = 86;
                    }
                    break;
                }
            case 81:
                setSpriteAction(index, 260);
                state[index]++;
            case 82:
                if (frameTimer[index] < 0) {
                    state[index] = 0;
                    setSpriteAction(index, 93 + animBase);
                    break;
                }
                // Fires twice, on the first ticks of frame indices 2 and 4.
                if (actionPos[index] == 2 && frameTimer[index] == 0 || actionPos[index] == 4 && frameTimer[index] == 0) {
                    int projectile = spawnSprite(67, 1, 32, 422, posX[index] + (facesRight[index] ? 20 : -20), posY[index], 0);
                    velX[projectile] = facesRight[index] ? 6 : -6;
                    posZ[projectile] = -8192;
                    facesRight[projectile] = facesRight[index];
                    hitSound[projectile] = 19;
                }
                break;
            case 83:
                setSpriteAction(index, 259);
                velX[index] = 0;
                state[index] = 16;
                break;
            default:
                break;
        }
        // Reached on every call, since every break only leaves the switch.
        gameVars[39]++;
    }

    // shows the health bar of the entity that was hit last
    private static void setHudTarget(int index) {
        // The current target stays only while its shown health is 0 and gameVars[84] is at least 28. A
        // target of type 9 or above always replaces one below 9.
        if (gameVars[30] < 0 || gameVars[30] > 0 || gameVars[84] < 28 || spriteType[index] >= 9 && spriteType[gameVars[34]] < 9) {
            gameVars[34] = index;
            gameVars[30] = hitPoints[index];
            gameVars[31] = maxHitPoints[index];
            gameVars[84] = 30;
            // Stored as type - 2, the same offset used for animBase.
            gameVars[32] = spriteType[index] - 2;
            gameVars[33] = spriteSubtype[index];
        }
    }

    // heals the player by a percentage; at full health the bonus is scored instead
    private static void healPlayer(int percent, int bonusScore) {
        // Only exactly 100 counts as full. Otherwise the gain is percent, capped at 100. For
        // example, 90 plus 25 becomes 100.
        if (hitPoints[0] == 100) {
            addScore(bonusScore, true);
            return;
        }
        hitPoints[0] += 100 * percent / 100;
        if (hitPoints[0] > 100) {
            hitPoints[0] = 100;
        }
    }

    private static void addScore(int points, boolean applyModifiers) {
        if (applyModifiers) {
            // Setting 0 scales points to 4/5, setting 2 to 6/5, and any other value leaves them as
            // they are.
            if (settings[5] == 0) {
                points = points * 4 / 5;
            } else if (settings[5] == 2) {
                points = points * 6 / 5;
            }
            // Adds a fifth when gameVars[65] bit 0 is set and the slot in gameVars[91] has flag 0x1000.
            if ((gameVars[65] & 1) != 0 && (spriteFlags[gameVars[91]] & 0x1000) != 0) {
                points += points / 5;
            }
        }
        // Only whole tens count, and the total is capped at 9,999,999. For example, 100 at setting
        // 2 with the bonus gives 120, then 144, which adds 140. Fewer than 10 points add nothing.
        int tens = points / 10;
        gameVars[67] += tens * 10;
        if (gameVars[67] > 9999999) {
            gameVars[67] = 9999999;
        }
        checkExtraLife();
    }

    public static long lastTick;

    public static int[] counters;

    public static int[] frameIds;

    public static int[] animIds;

    public static int[] queuedAction;

    public static int[] auxData;

    public static short[] tileData;

    public static short[] tileFlags;

    public static boolean dialogOpen;

    // Applies the effect of an item or command code (32..53).
    private void handleCommand(int cmd) {
        // Maps command codes 32..53 onto 64..85 (for example 43 becomes 75) before any early
        // return, so every command records this value.
        this.gameVars[33] = cmd - 32 + 64;
        this.gameVars[84] = 30;
        this.gameVars[30] = -1;
        this.gameVars[31] = -1;
        this.gameVars[32] = -1;
        if (cmd == 32 || cmd == 53) {
            // While bit 0 of gameVars[65] is set, commands 32 and 53 do nothing beyond the
            // bookkeeping above.
            if ((this.gameVars[65] & 1) != 0)
                return;
            // Slots 745..749 and their group entries are cleared and collected before the reload,
            // so the old and new data never take up memory together.
            for (int i = 0; i < 5; i++) {
                images[745 + i] = null;
                animImageData[6][i] = null;
            }
            System.gc();
            loadResourceChunks(animImageIds[6], animImageData[6]);
            if (cmd == 32) {
                mountVariant = 0;
            } else {
                mountVariant = 1;
            }
            // The new sprite's slot index is kept in gameVars[91]; the lines after it all index
            // through that value, so this assignment must come first.
            this.gameVars[91] = spawnSprite(16, 65, 24, 427, -64, 157, 0);
            posZ[this.gameVars[91]] = 0;
            state[this.gameVars[91]] = 3;
            this.gameVars[98] = 0;
            if (cmd == 53) {
                spriteFlags[this.gameVars[91]] |= 0x1000;
                gravity[this.gameVars[91]] = 0;
                paletteVariant[this.gameVars[91]] = 1;
            } else {
                paletteVariant[this.gameVars[91]] = 0;
            }
            facesRight[this.gameVars[91]] = false;
            return;
        }
        if (cmd == 33) {
            addScore(10000, true);
            return;
        }
        if (cmd == 42) {
            addScore(15000, true);
            return;
        }
        if (cmd == 34) {
            addScore(10000, true);
            return;
        }
        if (cmd == 35) {
            addScore(5000, true);
            return;
        }
        if (cmd == 40) {
            healPlayer(90, 30000);
            return;
        }
        if (cmd == 37) {
            healPlayer(15, 300);
            return;
        }
        if (cmd == 36) {
            healPlayer(50, 8000);
            return;
        }
        if (cmd == 38) {
            healPlayer(20, 500);
            return;
        }
        if (cmd == 39) {
            healPlayer(30, 800);
            return;
        }
        if (cmd == 41) {
            if (this.gameVars[43] == 0) {
                spawnSprite(70, 65, 24, 414, posX[0], posY[0], 0);
                return;
            }
            if (this.gameVars[43] == 1) {
                spawnSprite(71, 65, 24, 414, posX[0], posY[0], 0);
                return;
            }
            return;
        }
        if (cmd == 51) {
            this.gameVars[27] = 450;
            return;
        }
        if (cmd == 52) {
            this.gameVars[28] = 450;
            return;
        }
        if ((this.gameVars[65] & 1) != 0)
            return;
        // Groups 7 to 11 are all freed before one of them is loaded, so at most one of these
        // groups is held in memory at a time. Command 45 frees them and loads none.
        for (int i = 7; i <= 11; i++) {
            for (int j = 0; j < animImageIds[i].length; j++) {
                images[animImageIds[i][j]] = null;
                animImageData[i][j] = null;
            }
        }
        System.gc();
        int groupIdx = 0;
        if (cmd == 43) {
            groupIdx = 5;
            loadResourceChunks(animImageIds[7], animImageData[7]);
        } else if (cmd == 44) {
            groupIdx = 4;
            loadResourceChunks(animImageIds[8], animImageData[8]);
        } else if (cmd == 45) {
            groupIdx = 2;
        } else if (cmd == 46) {
            groupIdx = 3;
            loadResourceChunks(animImageIds[9], animImageData[9]);
        } else if (cmd == 50) {
            groupIdx = 7;
            loadResourceChunks(animImageIds[10], animImageData[10]);
        } else if (cmd == 47 || cmd == 49) {
            groupIdx = 6;
            loadResourceChunks(animImageIds[10], animImageData[10]);
        } else if (cmd == 48) {
            groupIdx = 1;
            loadResourceChunks(animImageIds[11], animImageData[11]);
        }
        // Codes with no branch above leave groupIdx at 0. For them the freeing above is the only
        // effect.
        if (groupIdx != 0) {
            // A group that is already active is replaced. The weapon of the previous command is
            // dropped first, and only then are the new group, wear and command recorded.
            if (this.gameVars[63] != 0)
                dropHeldWeapon(this.gameVars[64], posX[0], posY[0]);
            this.gameVars[63] = groupIdx;
            this.gameVars[105] = weaponWear[groupIdx];
            this.gameVars[64] = cmd;
        }
    }

    private void knockDown(int id, int timer, int amount) {
        stateTimer[id] = timer;
        cooldown[id] = -1;
        moveSprite(id, facesRight[id] ? -12 : 12, 0, walkableBoxes);
        reduceHitPoints(id, amount);
        setHudTarget(id);
        rotation[id] = 0;
        // Action id is 108 + (type - 2) * 24. For example, type 3 gives 132.
        setSpriteAction(id, 108 + (spriteType[id] - 2) * 24);
        drawOffsetY[id] += shiftTable[0];
        // The timer passed in is in effect only for the calls above. It is cleared here before the
        // state is chosen.
        stateTimer[id] = 0;
        // Clears flag bits 0x20 and 0x40 and keeps all the others.
        spriteFlags[id] &= 0xFFFFFF9F;
        if (hitPoints[id] <= 0) {
            state[id] = 5;
            dropItem(id);
        } else {
            state[id] = 1;
        }
    }

    private boolean applyAreaAttack(int range) {
        for (int i = 1; i < 33; i++) {
            // Slots 1..32 only. The hit needs the player above 6 hit points, so the 6-point cost
            // below cannot bring them to zero or less.
            if (spriteType[i] != 0 && state[i] != 5 && state[i] != 1 && (spriteFlags[i] & 0x1) != 0 && hitPoints[0] > 6) {
                int dx = posX[i] - posX[0];
                int dy = posY[i] - posY[0];
                // Box half-width is 64*range and half-height is 32*range. With range 2 that is 128
                // by 64 around the player.
                if (-64 * range < dx && dx < 64 * range && -32 * range < dy && dy < 32 * range) {
                    // Bit 0x2 of gameVars[65] makes the 6-point cost and the music change happen
                    // only once. Later hits still score and deal damage.
                    if ((this.gameVars[65] & 0x2) == 0) {
                        this.gameVars[65] |= 0x2;
                        hitPoints[0] -= 6;
                        playHitSound();
                    }
                    addScore(500, true);
                    applyDamage(i, 8);
                    handleHurt(i, true, 16);
                }
            } else {
                updateNearbyAttack(i, 64 * range);
            }
        }
        // Always returns false, whatever was hit.
        return false;
    }

    private void updateSpecialSprites(int range) {
        // The ranges read by checkWakeUp and updateStompAttack are set here: 64*range horizontally
        // and 32 vertically.
        this.gameVars[81] = 64 * range;
        this.gameVars[82] = 32;
        for (int i = 33; i < 65; i++) {
            // Slots 33..64, types 24..31, except type 28.
            if (24 <= spriteType[i] && spriteType[i] < 32 && spriteType[i] != 28)
                if (spriteType[i] == 30 && spriteActive[i] && state[i] != 8) {
                    updateStompAttack(i, posX[i] - posX[0], posY[i] - posY[0]);
                } else {
                    checkWakeUp(i, posX[i] - posX[0], posY[i] - posY[0]);
                }
        }
    }

    private void startDying(int id) {
        if (spriteType[id] == 26) {
            playSound(26);
        } else {
            playSound(25);
        }
        state[id] = 8;
        velZ[id] = -2048;
        // The dying sprite drifts opposite to the player's facing.
        velX[id] = facesRight[0] ? 1 : -1;
        posZ[id] = 0;
        int drop = reward[id];
        // Drop 32 depends on the world. If a type-16 sprite exists in slots 65..88, it becomes 33.
        // Otherwise it becomes 53 if bit 0 of settings[7] is set, and stays 32 if not.
        if (drop == 32) {
            int j;
            for (j = 65; j < 89 && spriteType[j] != 16; j++);
            if (j != 89) {
                drop = 33;
            } else if ((settings[7] & 0x1) != 0) {
                drop = 53;
            }
        }
        if (drop != 0)
            spawnDrop(drop, posX[id], posY[id]);
    }

    private static boolean wasKeyTapped() {
        // Double-tap check on key masks 5 and 6. The first press opens a 5-call window and
        // remembers which key was pressed. A second press of the same key inside the window
        // returns true.
        if ((keyStates[5] & keyMasks[6] | keyStates[5] & keyMasks[5]) != 0 && keyStates[0] == 0 && gameVars[79] > -3) {
            if (gameVars[79] <= 0) {
                gameVars[79] = 5;
                gameVars[80] = keyStates[5] & keyMasks[6] | keyStates[5] & keyMasks[5];
            } else if ((gameVars[80] & keyStates[5]) != 0) {
                gameVars[79] = 0;
                return true;
            }
        }
        // The counter runs down on every call. Holding the keys lets it fall to -3 or below, which
        // blocks new taps until the keys are released and it is reset to 0.
        gameVars[79]--;
        if ((keyStates[0] & keyMasks[6] | keyStates[0] & keyMasks[5]) == 0 && gameVars[79] < 0)
            gameVars[79] = 0;
        return false;
    }

    private void updateAttack(int id, int range) {
        if (spriteType[id] == 64 && state[id] == 0 && posZ[id] < 0 && isNearTarget(0, id, range)) {
            spawnEffectAt(posX[id], posY[id] + (posZ[id] >> 8));
            cooldown[id] = 5;
            if ((spriteFlags[id] & 0x8000) == 0)
                velX[id] = (posX[0] > posX[id]) ? -3 : 3;
        } else if ((spriteType[id] == 65 || spriteType[id] == 66) && state[id] == 0 && isNearTarget(0, id, range)) {
            releaseProjectile(id);
        }
    }

    private void updateNearbyAttack(int id, int range) {
        int dx = posX[id] - posX[0];
        int dy = posY[id] - posY[0];
        // Same checks as updateAttack, but here the target is a box with half-height range/2
        // around the player. Type 64 also needs cooldown 0.
        if (-range < dx && dx < range && -(range >> 1) < dy && dy < range >> 1)
            if (spriteType[id] == 64 && state[id] == 0 && cooldown[id] == 0 && posZ[id] < 0) {
                spawnEffectAt(posX[id], posY[id] + (posZ[id] >> 8));
                cooldown[id] = 5;
                if ((spriteFlags[id] & 0x8000) == 0)
                    velX[id] = (posX[0] > posX[id]) ? -3 : 3;
            } else if ((spriteType[id] == 65 || spriteType[id] == 66) && state[id] == 0) {
                releaseProjectile(id);
            }
    }

    private void resolvePlayerHits() {
        if (this.gameVars[20] >= 7)
            for (int i = 1; i < 65; i++) {
                if (spriteType[i] == 0 || (spriteFlags[i] & 0x1) == 0 || cooldown[i] != 0) {
                    updateAttack(i, 12);
                } else {
                    int dx = posX[i] - posX[0];
                    int dy = posY[i] - posY[0];
                    // Above slot 33 the vertical distance is halved, which doubles the vertical
                    // reach.
                    if (i > 33)
                        dy >>= 1;
                    if (spriteType[i] == 30 && spriteActive[i] && state[i] != 8) {
                        updateStompAttack(i, dx, dy);
                    } else if (24 <= spriteType[i] && spriteType[i] < 32) {
                        checkWakeUp(i, dx, dy);
                    } else if (-this.gameVars[82] < dy && dy < this.gameVars[82]) {
                        if (overlaps(0, i)) {
                            this.gameVars[75] = 5;
                            attackAction[i] = 0;
                            spriteFlags[i] = spriteFlags[i] & 0xFFFFF7FF;
                            // State 20 is the one tryDoubleTapAttack sets. In that state the
                            // target's knockMeterTimer is cleared before the action starts.
                            if (this.gameVars[25] == 20)
                                knockMeterTimer[i] = 0;
                            hitEnemy(i, false, hitStun[0], true);
                            setHudTarget(i);
                            playSound(hitSound[0]);
                        }
                    }
                }
            }
    }

    private boolean tryDoubleTapAttack() {
        int character = settings[6];
        // Same double-tap pattern as wasKeyTapped, on keyMasks[3], with an 8-call window kept in
        // gameVars[103] and gameVars[104].
        if ((keyStates[5] & keyMasks[3]) != 0 && keyStates[0] == 0) {
            if (this.gameVars[103] <= 0) {
                this.gameVars[103] = 8;
                this.gameVars[104] = keyStates[5] & keyMasks[3];
            } else if ((this.gameVars[104] & keyStates[5]) != 0) {
                if (this.gameVars[25] == 10)
                    posZ[this.gameVars[26]] = 0;
                this.gameVars[25] = 20;
                this.gameVars[20] = 14;
                setPlayerAction(39);
                this.gameVars[81] = 54;
                cooldown[0] = 128;
                // Weapon types outside 0..4 still switch state and set the reach and cooldown, but
                // they give no push or sound.
                if (character == 0) {
                    this.gameVars[82] = 10;
                    velX[0] = facesRight[0] ? 6 : -6;
                    velZ[0] = 3328;
                    posZ[0] = -1;
                    playSound(13);
                } else if (character == 1) {
                    this.gameVars[82] = 10;
                    velX[0] = facesRight[0] ? 5 : -5;
                    stateTimer[0] = 4;
                    playSound(13);
                } else if (character == 2) {
                    this.gameVars[82] = 16;
                    velX[0] = facesRight[0] ? 2 : -2;
                    velZ[0] = 4096;
                    playSound(14);
                } else if (character == 3) {
                    this.gameVars[82] = 10;
                    // Type 3 pushes in the opposite direction to the other types.
                    velX[0] = facesRight[0] ? -4 : 4;
                    velZ[0] = 2048;
                    posZ[0] = -1;
                    playSound(13);
                } else if (character == 4) {
                    this.gameVars[82] = 10;
                    velX[0] = facesRight[0] ? 4 : -4;
                    posZ[0] = -8192;
                    velZ[0] = 2560;
                    playSound(14);
                }
                return true;
            }
        }
        if (this.gameVars[103] > 0)
            this.gameVars[103]--;
        return false;
    }

    // Moves sprite "to" next to sprite "from"; restores positions when blocked.
    private static boolean pushSprite(int from, int to, int bx, int by) {
        int fromStartX = posX[from];
        int toStartX = posX[to];
        if (!facesRight[from])
            bx = -bx;
        posX[to] = posX[from];
        // Only sprite 0 is held to x between 14 and 240. Other sprites are limited only by the
        // collision map.
        if ((to == 0 && (posX[to] + bx < 14 || posX[to] + bx > 240 || !moveSprite(to, bx, 0, walkableBoxes))) || (to != 0 && !moveSprite(to, bx, 0, walkableBoxes))) {
            if (from != 0) {
                if (!moveSprite(from, -bx, 0, walkableBoxes)) {
                    posX[from] = fromStartX;
                    posX[to] = toStartX;
                }
                return false;
            }
            // When the player pushes and neither side can move, the player goes back to its start
            // and the target is placed bx away from it.
            if (posX[from] - bx < 14 || posX[from] - bx > 240 || !moveSprite(from, -bx, 0, walkableBoxes)) {
                posX[from] = fromStartX;
                posX[to] = fromStartX + bx;
                posZ[to] = posZ[from] + (by << 8);
            }
            return false;
        }
        // posZ keeps 8 fraction bits, so by = 4 adds 1024.
        posZ[to] = posZ[from] + (by << 8);
        // True only when the target moved freely.
        return true;
    }

    private void setMoveAnim(int id, int base) {
        if (velX[id] == 0 && velY[id] == 0) {
            // An animation that is already playing is not restarted. While moving, either 94 or 95
            // is kept once it has started.
            if (actionIds[id] != 93 + base)
                setSpriteAction(id, 93 + base);
        } else if (actionIds[id] != 94 + base && actionIds[id] != 95 + base) {
            if (dirX[id] + animFrom[id] < 3) {
                setSpriteAction(id, 94 + base);
            } else {
                setSpriteAction(id, 95 + base);
            }
        }
    }

    private void updateMovement(int id, int dx, int dy) {
        // Type 14 and sprites in state 33 skip the right-edge bound. Every other sprite must be
        // within -32..240 to be steered.
        if (spriteType[id] == 14 || (posX[id] >= -32 && (posX[id] < 240 || state[id] == 33))) {
            facesRight[id] = (dx < 0);
            if (--stateTimer[id] < 0) {
                state[id] = 0;
                return;
            }
            if (dy < 24 && dy > -24) {
                velX[id] = 0;
                if ((dirX[id] > 0 && dx > 0) || (dirX[id] < 0 && dx <= 0)) {
                    if (dx <= 48 && dx >= -48) {
                        velX[id] = (dx > 0) ? 3 : -3;
                        velY[id] = (dy > 0) ? -1 : 1;
                    } else {
                        velY[id] = (dy > 0) ? -3 : 3;
                    }
                } else {
                    velY[id] = (dy > 0) ? 4 : -4;
                }
                if (dy < 12 && dy > -12 && ((dirX[id] > 0 && dx > 0) || (dirX[id] < 0 && dx <= 0)))
                    if (nextRandom(100) < 80) {
                        state[id] = attackStates[spriteType[id] - 2][nextRandom((attackStates[spriteType[id] - 2]).length)];
                    } else {
                        state[id] = 3;
                        stateTimer[id] = 3;
                    }
            } else {
                velX[id] = dirX[id];
                if ((dy < 48 && dy > -48) || (dirX[id] > 0 && dx > 32) || (dirX[id] < 0 && dx <= 32)) {
                    velY[id] = (dy > 0) ? 1 : -1;
                    if ((dirX[id] > 0 && dx > 0) || (dirX[id] < 0 && dx <= 0))
                        velY[id] = -velY[id];
                } else {
                    velY[id] = 0;
                }
            }
        } else {
            setSpriteAction(id, 94 + (spriteType[id] - 2) * 24);
            if (!moveSprite(id, 0, 0, walkableBoxes)) {
                // A blocked off-screen sprite is shifted a further 128 out on the side it left and
                // set to y 192.
                posX[id] = posX[id] - ((posX[id] < -32) ? 128 : -128);
                posY[id] = 192;
                state[id] = 33;
            } else {
                state[id] = 28;
            }
            velX[id] = 0;
            velY[id] = 0;
        }
    }

    private void updateJump(int id, int base, int dy) {
        // Taken before the move, so it reflects the sprite rising or falling at the start of the
        // tick.
        boolean fallFrame = (state[id] == 22 && velZ[id] < 0);
        moveSprite(id, velX[id], velY[id], walkableBoxes);
        // posZ is the height offset, and negative means airborne. Each tick it drops by velZ,
        // then velZ falls by 512. Starting at 3328, it rises for 7 ticks before velZ turns
        // negative.
        posZ[id] = posZ[id] - velZ[id];
        velZ[id] = velZ[id] - 512;
        if (fallFrame && actionIds[id] == 111 + base)
            if (spriteType[id] == 7 && nextRandom(100) >= 50) {
                setSpriteAction(id, 236);
                velX[id] = 0;
            } else {
                setSpriteAction(id, 99 + base);
            }
        // Reaching ground snaps the height to 0 and stops the sprite, whatever speed it had.
        if (posZ[id] >= 0) {
            posZ[id] = 0;
            velX[id] = 0;
            rotation[id] = 0;
            if (spriteType[id] == 12 && nextRandom(100) >= 50) {
                setSpriteAction(id, 356);
                attackAction[id] = 356;
                state[id] = 2;
            } else {
                state[id] = 0;
                setSpriteAction(id, 93 + base);
            }
            return;
        }
        if (state[id] == 16 || fallFrame) {
            this.gameVars[50] = dy;
            this.gameVars[52] = 8;
            this.gameVars[53] = attackDamage[id];
            tryHitPlayer(id);
        }
    }

    private void updateDashAttack(int id, int base, int dy) {
        stateTimer[id] = stateTimer[id] - 1;
        if (stateTimer[id] < 0) {
            state[id] = 0;
            velX[id] = 0;
            setSpriteAction(id, 93 + base);
        } else {
            moveSprite(id, velX[id], 0, walkableBoxes);
            this.gameVars[50] = dy;
            this.gameVars[52] = 8;
            this.gameVars[53] = attackDamage[id];
            tryHitPlayer(id);
        }
    }

    private void updateStompAttack(int id, int dx, int dy) {
        if (cooldown[id] == 0 && isInAttackRange(dx - this.gameVars[81], dy, 24, 64, true)) {
            spawnEffectAt(posX[id] - dy, posY[0] - 32 + nextRandom(11) - 5);
            cooldown[id] = 12;
            hitPoints[id] = hitPoints[id] - 1;
            if (hitPoints[id] <= 0) {
                startDying(id);
            } else {
                playHitSound();
            }
        }
    }

    private void checkWakeUp(int id, int dx, int dy) {
        if ((attackHalfW[0] != 0 || this.gameVars[25] == 33) && posX[id] > -24 && posX[id] < 264)
            if (-this.gameVars[81] < dx && dx < this.gameVars[81] && -this.gameVars[82] < dy && dy < this.gameVars[82])
                if (state[id] == 2) {
                    state[id] = 9;
                    stateTimer[id] = 5;
                    spriteActive[id] = true;
                } else if (state[id] != 8 && state[id] != 9) {
                    startDying(id);
                }
    }

    private void releaseProjectile(int id) {
        spawnEffectAt(posX[id], posY[id] + (posZ[id] >> 8));
        if (spriteType[id] == 65)
            setSpriteAction(id, 420);
        stateTimer[id] = 8;
        state[id] = 1;
        velX[id] = 0;
        velZ[id] = 256;
        accelZ[id] = 0;
    }

    private void startDiveAttack(int attackerId) {
        velX[attackerId] = facesRight[attackerId] ? 8 : -8;
        velZ[attackerId] = -1024;
        setSpriteAction(attackerId, 279);
        rotation[attackerId] = 0;
        state[attackerId] = 67;
    }

    private static void checkExtraLife() {
        // Advances at most one threshold per call, even when the score has passed several.
        // gameVars[68] must stay inside scoreThresholds.
        if (gameVars[67] > scoreThresholds[gameVars[68]]) {
            gameVars[68]++;
            gameVars[94]++;
            redrawLives = true;
        }
    }

    private static void computeScore() {
        // (1 + settings[5]) / 2 scales every bonus: 0 halves it, 1 keeps it, 3 doubles it.
        // Multiplying comes before dividing, so a price of 3000 with setting 0 gives 1500.
        gameVars[69] = stageClearBonus[gameVars[43]] * (1 + settings[5]) / 2;
        // The net effect is hitPoints * 100. A full 100 gives 10000, which is then doubled.
        gameVars[72] = hitPoints[0] * 100 / 100 * 100;
        if (gameVars[72] == 10000)
            gameVars[72] = 20000;
        gameVars[72] = gameVars[72] * (1 + settings[5]) / 2;
        if (bonusCollected || (gameVars[65] & 0x1) != 0) {
            gameVars[73] = 5000 * (1 + settings[5]) / 2;
        } else {
            gameVars[73] = 1000 * (1 + settings[5]) / 2;
        }
        gameVars[71] = gameVars[46] * 100 * (1 + settings[5]) / 2;
        gameVars[70] = gameVars[69] + gameVars[72] + gameVars[73] + gameVars[71];
        stageTimeLeft[gameVars[43]] = (short)gameVars[46];
    }

    private static void awardPoints() {
        // Moves at most 1000 points per call from the pending total into the score.
        if (gameVars[70] >= 1000) {
            gameVars[70] = gameVars[70] - 1000;
            addScore(1000, false);
        } else {
            addScore(gameVars[70], false);
            gameVars[70] = 0;
        }
    }

    private void initLevelData() {
        this.gameVars[14] = 120;
        this.gameVars[74] = 0;
        // The three sprite slots are kept in gameVars[111..113].
        this.gameVars[111] = spawnSprite(255, 1, 32, 28, 120, 156, 0);
        this.gameVars[112] = spawnSprite(255, 1, 32, 444, 120, 156, 0);
        this.gameVars[113] = spawnSprite(255, 1, 32, 441, 120, 156, 0);
        openLevel(43, 7);
        this.gameVars[77] = 13;
        spriteIds[0] = -1;
        this.gameVars[114] = 5;
        this.gameVars[115] = 30;
        this.gameVars[116] = 10;
        int i;
        for (i = 0; i < 5; i++) {
            // Positions are stored relative to a point at (120, 182). A pair (10, -20) becomes
            // (130, 162). pointOffsets needs 20 entries.
            bonusMarkerX[i] = (short)(pointOffsets[i * 2] + 120);
            bonusMarkerY[i] = (short)(pointOffsets[i * 2 + 1] + 240 - 58);
        }
        for (; i < 10; i++) {
            bonusMarkerX[i] = (short)(pointOffsets[i * 2] + 120);
            bonusMarkerY[i] = (short)(pointOffsets[i * 2 + 1] + 240 - 58);
        }
        levelReady = true;
    }

    private void nextStageSetup() {
        dialogOpen = false;
        this.gameVars[43]++;
        this.gameVars[44]++;
        this.gameVars[23] = 0;
        this.gameVars[3] = 9;
        this.gameVars[27] = 0;
        this.gameVars[28] = 0;
        setMessages(softKeyLabels[0], " ");
        // settings[4] holds the highest stage reached. Key bindings are reapplied only when that
        // record rises.
        if (settings[4] < this.gameVars[43]) {
            settings[4] = this.gameVars[43];
            saveSetting(4);
        }
        // Stage counts after the increment, so only stages 0, 1 and 3 are reset here.
        if (this.gameVars[43] < 4 && this.gameVars[43] != 2)
            startScene(0 + this.gameVars[43], 38);
        recordHighScore(settings[6]);
    }
    public static int[] offsets;
    public static boolean hudBandTouched;
    public static boolean showDialog;
    public static boolean showInfo;
    public static boolean showSecondDialog;
    public static int langMode;
    public static int hintMode;

    private void paintScene(CanvasGraphics g) {
        // This state paints a full-screen card and returns, so no info or dialog is drawn over it.
        if (gameVars[123] == 9) {
            g.setColor(0);
            g.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
            if ((gameVars[7] & 1) == 0) {
                drawScrollingTitleShaded(g, getString(0, 1), 8, 255, 255, 0, 192, 192, 0, 0);
            }
            g.setColor(255);
            g.drawRectAdjusted(0, 0, screenWidth - 1, screenHeight - 32 - 1, false);
            int top;
            // The card starts lower for every entry except the first.
            if (gameVars[125] == 0) {
                top = 38;
            } else {
                top = 58;
            }
            drawTitle(g, getString(57, gameVars[125]), top + 4);
            drawImage(g, imageSlots[specialIds[gameVars[125]]], (240 - getImageWidth(imageSlots[specialIds[gameVars[125]]])) / 2,
                    (38 - getImageHeight(imageSlots[specialIds[gameVars[125]]])) / 2 + (top + gameVars[11] + 5));
            int lines = drawWrappedLines(g, getString(66, gameVars[125]), top + gameVars[11] + 50);
            drawScrollingTitleShaded(g, getString(0, 2), top + gameVars[11] * (lines + 1) + 52, 255, 255, 0, 192, 192, 0, 1);
            return;
        }
        if (locked) {
            g.setColor(0);
            g.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
            int maxY = compact ? (screenHeight - 32) * 4 / 3 : screenHeight - 32;
            if (gameVars[133] != -1) {
                drawImage(g, variantSlots[0][113], 43, 16);
                int lineCount = countWrappedLines(getString(54, gameVars[133]));
                int textHeight;
                // keep the text inside the visible area
                int textY = (textHeight = lineCount * gameVars[11]) + 126 < maxY ? 126 : 126 - (textHeight + 126 - maxY);
                drawWrappedLines(g, getString(54, gameVars[133]), textY);
            }
        }
        if (messageBoxShown) {
            int boxBottom = drawMessageBox(g, gameVars[125], gameVars[121], 95);
            int markerX;
            // The 8-pixel marker is drawn only if some of it overlaps 0..240, then clamped inside;
            // gameVars[134] 2 gives -2, clamped to 0, and 240 gives 236, clamped to 232.
            if ((markerX = gameVars[134] - 4) + 8 >= 0 && markerX < 240) {
                if (markerX < 0) {
                    markerX = 0;
                } else if (markerX + 8 >= 240) {
                    markerX = 232;
                }
                drawImage(g, imageSlots[128], markerX, boxBottom);
            }
            if (gameVars[123] == 6) {
                g.setColor(0);
                g.fillRectangle(66, 135, 108, 57);
                g.setColor(16777215);
                g.drawRectangle(66, 135, 108, 57);
                // Centres two lines in the 57-high box, e.g. line height 16 gives 135 + 12 = 147.
                int menuY = 135 + (57 - gameVars[11] * 2) / 2;
                int textOffset = (gameVars[11] - gameVars[9]) / 2;
                // Both options share the smaller x, so the wider one is centred and the other
                // aligns with it.
                int firstX = (240 - font.stringWidth(getString(0, 3))) / 2;
                int secondX = (240 - font.stringWidth(getString(0, 4))) / 2;
                if (firstX > secondX) {
                    firstX = secondX;
                }
                drawShadowText(g, getString(0, 3), firstX, menuY + textOffset);
                drawShadowText(g, getString(0, 4), firstX, menuY + gameVars[11] + textOffset);
                drawImage(g, iconIds[0], 70, menuY + gameVars[128] * gameVars[11] + (gameVars[11] - 16) / 2);
            }
            if (bottomBoxShown) {
                drawMessageBox(g, gameVars[137], gameVars[138], 175);
            }
        }
    }

    // Draws a message box ending at the given bottom line, with a speaker face when speaker is not 0.
    private static int drawMessageBox(CanvasGraphics g, int speaker, int textId, int bottom) {
        // A negative id draws nothing and leaves the bottom unchanged.
        if (textId < 0) {
            return bottom;
        }
        String text;
        // A name in gameVars[140] takes precedence over the gameVars[127] form.
        if (gameVars[140] != -1) {
            String prefix = new StringBuffer().append(getString(82, gameVars[140])).append(",%").toString();
            text = new StringBuffer().append(prefix).append(getString(0, textId)).toString();
        } else if (gameVars[127] != 0) {
            String prefix = new StringBuffer().append(getString(0, textId)).append(" ").append(getString(191, gameVars[127] - 1)).append(",%").toString();
            text = new StringBuffer().append(prefix).append(getString(0, 5)).toString();
        } else {
            text = getString(0, textId);
        }
        String[] lines;
        int lineCount;
        // Up to four lines the box ends at the given bottom; each extra line moves the bottom
        // down, e.g. bottom 95, line height 16 and 6 lines give 127.
        int boxBottom = (lineCount = (lines = splitWords(text, screenWidth - 38, font)).length) > 4 ? bottom + gameVars[11] * (lineCount - 4) : bottom;
        int boxHeight = gameVars[11] * lineCount + 8;
        int textOffset;
        // A font taller than its line height would give a negative offset; clamp it to 0.
        if ((textOffset = 2 + (gameVars[11] - gameVars[9])) < 0) {
            textOffset = 0;
        }
        g.setColor(0);
        if (speaker != 0) {
            // With a face, one line is padded to two line heights and shifted down half a line,
            // keeping the text centred beside the 32-pixel portrait.
            if (lineCount == 1) {
                textOffset += gameVars[11] / 2;
                lineCount = 2;
                boxHeight = gameVars[11] * 2 + 8;
            }
            g.fillRectangle(0, boxBottom - boxHeight, 239, boxHeight);
            g.setColor(16777215);
            g.drawRectangle(0, boxBottom - boxHeight, 239, boxHeight);
            g.drawRectangle(0, boxBottom - boxHeight, 31, boxHeight);
            int face;
            // Speakers map to icons 64 upward; the ones landing on 70 and 73 reuse icon 69.
            if ((face = 64 + speaker - 1) == 70 || face == 73) {
                face = 69;
            }
            drawImage(g, imageSlots[face], 0, boxBottom - gameVars[11] * lineCount + (gameVars[11] * lineCount - 32) / 2);
        } else {
            g.fillRectangle(32, boxBottom - boxHeight, 207, boxHeight);
            g.setColor(16777215);
            g.drawRectangle(32, boxBottom - boxHeight, 207, boxHeight);
        }
        for (int i = 0; i < lines.length; i++) {
            drawShadowText(g, lines[i], 35, boxBottom - boxHeight + gameVars[11] * i + textOffset);
            // The cursor marks only the first line, and only for text 16 in hint mode 1.
            if (i == 0 && cursorMarkMode == 1 && textId == 16) {
                drawCursorMark(g, 34 + gameVars[10] * 4 - 4, boxBottom - boxHeight + gameVars[11] * i + textOffset + 2);
            }
        }
        // In scaled mode the returned bottom also absorbs the rounding gap between scale(top) +
        // scale(height) and scale(bottom), so the marker drawn beneath starts where the scaled
        // frame actually ends.
        return boxBottom + (compact ? scaleForDisplay(boxBottom - boxHeight) + scaleForDisplay(boxHeight) - scaleForDisplay(boxBottom) : 0);
    }

    private static void paintBoot(CanvasGraphics g) {
        try {
            g.setColor(0);
            g.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
            if (systemScreen == 4) {
                // Same alignment rule as the in-game two-option menu.
                int firstX = (240 - font.stringWidth(getString(169, 0))) / 2;
                int secondX = (240 - font.stringWidth(getString(169, 1))) / 2;
                if (firstX > secondX) {
                    firstX = secondX;
                }
                drawShadowText(g, getString(169, 0), firstX, 160 + gameVars[11] * 0);
                drawShadowText(g, getString(169, 1), firstX, 160 + gameVars[11] * 1);
                drawImage(g, 203, firstX - 20, 160 + gameVars[61] * gameVars[11] + gameVars[12]);
            }
            if (systemScreen == 12 || systemScreen == 11) {
                drawTitle(g, getString(254, 16), 200);
            }
            switch (systemScreen) {
                case 1:
                    return;
                case 2:
                    {
                        int language;
                        // A negative setting means no language chosen yet; fall back to the first
                        // label.
                        if ((language = settings[16]) < 0) {
                            language = 0;
                        }
                        String label = new String(languageTextBytes[language], "UTF-8");
                        g.setColor(16777215);
                        drawAlignedText(g, label, 0, 102, 2);
                        return;
                    }
                case 3:
                    drawTitleShaded(g, "[LANGUAGE]", 40, 255, 255, 0, 128, 128, 0);
                    drawTitle(g, "English", 75);
                    drawTitle(g, "Italian", 110);
                    drawTitle(g, "German", 145);
                    drawTitle(g, "French", 180);
                    drawTitle(g, "Spanish", 215);
                    // Rows sit 35 apart from y 75, so the cursor tracks the row: index 2 gives
                    // 144, beside German at 145.
                    drawImage(g, 203, 52, 39 + (settings[16] + 1) * 35 + gameVars[12]);
                    drawImageTransformed(g, 203, 188 - images[203].getWidth() - 2, 39 + (settings[16] + 1) * 35 + gameVars[12], Sprite.TRANS_MIRROR);
                    return;
                case 4:
                    drawTitle(g, getString(254, 0), 40);
                    drawTitle(g, getString(254, 1), 62);
                    drawTitle(g, getString(254, 2), 84);
                    return;
                case 11:
                case 12:
                    if (systemScreen == 12) {
                        drawTitle(g, getString(254, 3), 40);
                        drawTitle(g, getString(254, 4), 62);
                        drawTitle(g, getString(254, 5), 84);
                        return;
                    }
                    if (systemScreen == 11) {
                        drawTitle(g, getString(254, 5), 106);
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Boot sequence: loading, settings, language choice and error screens.
    private void updateBoot() {
        try {
            boolean confirmPressed = isKeyDown(1 << keyActions[0]);
            // Either direction key steps the two-entry menu; passing 1 wraps back to 0.
            if (systemScreen == 4 && (isKeyDown(1 << keyActions[1]) || isKeyDown(1 << keyActions[2])) && ++gameVars[61] > 1) {
                gameVars[61] = 0;
            }
            switch (systemScreen) {
                case 1:
                    try {
                        System.gc();
                        Thread.sleep(500L);
                    } catch (Exception ignored) {}
                    loadFonts();
                    // Only a store that already has records overrides the default language.
                    if (RecordStore.openRecordStore("tenchi", true).getNumRecords() != 0) {
                        settings[16] = loadRecordInt(17);
                    }
                    systemScreen = 2;
                    return;
                case 2:
                    {
                        try {
                            System.gc();
                            Thread.sleep(500L);
                        } catch (Exception ignored) {}
                        RecordStore store;
                        // A fresh store gets settings[0] to settings[16] written in order; an
                        // existing store is left untouched.
                        if ((store = RecordStore.openRecordStore("tenchi", true)).getNumRecords() == 0) {
                            for (int i = 0; i < 17; i++) {
                                appendRecord(store, settings[i]);
                            }
                        }
                        store.closeRecordStore();
                        String appProperty;
                        // Lang-Mode "1" forces language 0 and skips the language menu.
                        if ((appProperty = midlet.getAppProperty("Lang-Mode")) != null && appProperty.equals("1")) {
                            languageFixed = 1;
                        }
                        for (int i = 0; i < 32; i++) {
                            auxValues[i] = 0;
                        }
                        resetImageSlots();
                        loadSavedSettings();
                        arrowImage = Image.createImage("/arrow.png");
                        if (languageFixed == 1) {
                            settings[16] = 0;
                            systemScreen = 0;
                            return;
                        }
                        // no language chosen yet: show the language menu
                        if (settings[16] < 0) {
                            // The arrow image is loaded only for this menu and released once a
                            // choice is confirmed.
                            images[203] = Image.createImage("/203.png");
                            setMessages(new String(textBytes, "UTF-8"), "");
                            settings[16] = 0;
                            systemScreen = 3;
                            return;
                        }
                        systemScreen = 0;
                        return;
                    }
                case 3:
                    if (confirmPressed) {
                        saveSetting(16);
                        images[203] = null;
                        System.gc();
                        setMessages(" ", " ");
                        systemScreen = 0;
                        return;
                    }
                    // five languages, wrapping around
                    if (isKeyDown(1 << keyActions[1])) {
                        // Wraps to the last of the five entries, 4.
                        if (--settings[16] < 0) {
                            settings[16] = 4;
                            return;
                        }
                        break;
                    }
                    if (isKeyDown(1 << keyActions[2])) {
                        if (++settings[16] > 4) {
                            settings[16] = 0;
                            return;
                        }
                        break;
                    }
                    if (isKeyDown(keyActions[17])) {
                        midlet.exitApp();
                        return;
                    }
                    break;
                case 4:
                    if (confirmPressed) {
                        // Entry 0 quits; entry 1 resumes play and restores the soft keys.
                        if (gameVars[61] == 0) {
                            midlet.exitApp();
                            return;
                        }
                        systemScreen = 0;
                        gameVars[48] = 0;
                        setMessages(getString(92, 6), getString(92, 7));
                        return;
                    }
                    break;
                case 11:
                case 12:
                    if (confirmPressed) {
                        midlet.exitApp();
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            systemScreen = 12;
            return;
        }
    }

    // Draws a rectangle outline from one-pixel fills, adjusted for scaled mode.
    private static void drawOutline(CanvasGraphics g, int x, int y, int width, int height) {
        // Unscaled, the outline moves down a pixel and narrows by one; the corner pixels are left
        // unfilled.
        int top = y + (compact ? 0 : 1);
        int lineWidth = width + (compact ? 0 : -1);
        g.fillRectAdjusted(scaleForDisplay(x) + 1, scaleForDisplay(top), scaleForDisplay(lineWidth), 1, false);
        g.fillRectAdjusted(scaleForDisplay(x) + 1, scaleForDisplay(top + height), scaleForDisplay(lineWidth), 1, false);
        g.fillRectAdjusted(scaleForDisplay(x), scaleForDisplay(top) + 1, 1, scaleForDisplay(height) - 1, false);
        g.fillRectAdjusted(scaleForDisplay(x + lineWidth) + (compact ? 0 : 1), scaleForDisplay(top) + 1, 1, scaleForDisplay(height) - 1, false);
    }
    public static int logoSlot;
    public static byte[][] bannerTexts;

    private void drawScreen(CanvasGraphics canvasGraphics) {
        try {
            // States 95 and above (except 97), and 60..61, clear everything above the bottom 32 px
            // before dispatching. State 97 clears itself only after its image check.
            if (gameVars[3] >= 95 && gameVars[3] != 97) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                canvasGraphics.setColor(0xFFFFFF);
            }
            else if (gameVars[3] >= 60 && gameVars[3] <= 61) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
            }
            // Overlay 2 replaces the whole screen and returns, so the later overlays and the exit
            // box are not drawn.
            if (gameVars[4] == 2) {
                this.drawHelp(canvasGraphics);
                return;
            }
            // Overlay 4 also returns early, skipping the state switch and the exit-code box.
            if (gameVars[4] == 4) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                canvasGraphics.setColor(255);
                canvasGraphics.drawLine(0, 2, 240, 2);
                canvasGraphics.drawLine(0, 21, 240, 21);
                canvasGraphics.setFont(font);
                // The title is centred in the 19 px band between the lines at y 2 and 21. A font
                // height of 13 gives y 5.
                this.drawTitle(canvasGraphics, GameCanvas.getString(169, 49), 2 + (19 - gameVars[13]) / 2);
                if (gameVars[3] == 29) {
                    canvasGraphics.drawImage(logoImage, 17, 62, Graphics.TOP | Graphics.LEFT);
                }
                GameCanvas.drawImage(canvasGraphics, iconIds[1], 32, 36);
                GameCanvas.drawImage(canvasGraphics, iconIds[0], 192, 36);
                String prompt = GameCanvas.getString(100, 0);
                prompt = prompt + GameCanvas.getString(69, settings[8] + 1);
                prompt = prompt + GameCanvas.getString(100, 1);
                this.drawOutlinedText(canvasGraphics, prompt, 56, 0);
                this.drawButtons(canvasGraphics, 86);
                return;
            }
            switch (gameVars[3]) {
                case 96: 
                case 97: {
                    if (gameVars[3] == 97) {
                        // If image 220 is missing, systemScreen 12 is set and the switch is left. The
                        // overlays and exit box after the switch are still drawn.
                        if (GameCanvas.images[220] == null) {
                            systemScreen = 12;
                            gameVars[61] = -1;
                            break;
                        }
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                        // All coordinates in this screen are shifted 20 px down. The translate(0,
                        // -20) at the end must stay paired with this one.
                        canvasGraphics.translate(0, 20);
                        GameCanvas.drawImage(canvasGraphics, logoSlot, 17, 18);
                        String menuLabel = GameCanvas.getString(169, 16 + gameVars[48]);
                        int creditX;
                        int titleWidth;
                        if (compact) {
                            if (font.stringWidth(GameCanvas.getString(169, 20)) < screenWidth - 2) {
                                // Compact mode scales the centring offset by 100/73, the same
                                // factor used for titleWidth and creditBottom. For example, a
                                // screenWidth of 176 and a 120 px string give 28, which becomes
                                // 38.
                                creditX = 100 * ((screenWidth - font.stringWidth(GameCanvas.getString(169, 20))) / 2) / 73;
                            }
                            else {
                                // If credit string 20 does not fit in screenWidth - 2, centring
                                // uses the width of this fixed literal, and the four-line credit
                                // layout is drawn instead.
                                creditX = 100 * ((screenWidth - font.stringWidth("(C)Sample Artist")) / 2) / 73;
                            }
                            titleWidth = 100 * GameCanvas.font.stringWidth((gameVars[48] < 3) ? menuLabel : this.aboutLabels[settings[16]]) / 73;
                        }
                        else {
                            if (font.stringWidth(GameCanvas.getString(169, 20)) < screenWidth - 2) {
                                creditX = (240 - GameCanvas.font.stringWidth(GameCanvas.getString(169, 20))) / 2;
                            }
                            else {
                                creditX = (240 - GameCanvas.font.stringWidth("(C)Sample Artist")) / 2;
                            }
                            titleWidth = GameCanvas.font.stringWidth((gameVars[48] < 3) ? menuLabel : this.aboutLabels[settings[16]]);
                        }
                        int leftArrowX = 27;
                        int rightArrowX = 197;
                        // wide titles push the arrows outwards
                        if (titleWidth > 150) {
                            leftArrowX = (240 - titleWidth) / 2 - 16 - 2;
                            rightArrowX = 240 - (240 - titleWidth) / 2 + 2;
                        }
                        GameCanvas.drawImage(canvasGraphics, iconIds[1], leftArrowX, 145 + gameVars[12]);
                        GameCanvas.drawImage(canvasGraphics, iconIds[0], rightArrowX, 145 + gameVars[12]);
                        // settings[16] must be 0..4 to index aboutLabels. gameVars[48] below 3 uses
                        // string 16 + gameVars[48] instead.
                        if (gameVars[48] < 3) {
                            this.drawTitle(canvasGraphics, menuLabel, 145);
                        }
                        else {
                            this.drawTitle(canvasGraphics, this.aboutLabels[settings[16]], 145);
                        }
                        if (GameCanvas.font.stringWidth(GameCanvas.getString(169, 20)) < screenWidth - 2) {
                            this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 19), creditX, 178);
                            this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 20), creditX, 198);
                            this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 21), creditX, 218);
                        }
                        else {
                            // The credits stack upward in 20 px steps from 2 px above the bottom
                            // 32 px strip. For example, a height of 208 gives 174, or 238 in
                            // compact mode.
                            int creditBottom = screenHeight - 32 - 2;
                            if (compact) {
                                creditBottom = creditBottom * 100 / 73;
                            }
                            this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 19), creditX, creditBottom - 80);
                            this.drawShadowText(canvasGraphics, "(C)SAMPLE STUDIO", creditX, creditBottom - 60);
                            this.drawShadowText(canvasGraphics, "(C)SAMPLE PUBLISHER", creditX, creditBottom - 40);
                            this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 21), creditX, creditBottom - 20);
                        }
                        canvasGraphics.translate(0, -20);
                        break;
                    }
                    this.drawHelp(canvasGraphics);
                    break;
                }
                case 33:
                case 37:
                case 31: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    canvasGraphics.drawImage(logoImage, 17, 62, Graphics.TOP | Graphics.LEFT);
                    canvasGraphics.setColor(255);
                    canvasGraphics.drawLine(0, 2, 240, 2);
                    canvasGraphics.drawLine(0, 21, 240, 21);
                    canvasGraphics.setFont(font);
                    this.drawTitle(canvasGraphics, GameCanvas.getString(169, 15), 2 + (19 - gameVars[13]) / 2 + 6);
                    // Only indices 0, 2 and 3 are shown, mapped to rows 0, 1 and 2 spaced 48 px
                    // apart from y 58. The scores come from settings[10], [12] and [13].
                    for (int i = 0; i < 5; ++i) {
                        int row = -1;
                        if (i == 0) {
                            row = 0;
                        }
                        else if (i == 2) {
                            row = 1;
                        }
                        else if (i == 3) {
                            row = 2;
                        }
                        if (row == -1) {
                            continue;
                        }
                        GameCanvas.drawImage(canvasGraphics, imageSlots[69 + i], 14, 58 + 48 * row);
                        // The label is centred vertically in the 32 px row using font height
                        // gameVars[9].
                        this.drawShadowText(canvasGraphics, GameCanvas.getString(82, i) + " :", 54, 58 + 48 * row + (32 - gameVars[9]) / 2);
                        String padding = "";
                        int score = settings[10 + i];
                        // right-align the score to seven digits
                        for (int j = 6; j >= 1; --j) {
                            int limit = 1;
                            for (int k = 0; k < j; ++k) {
                                limit *= 10;
                            }
                            if (score >= limit) {
                                break;
                            }
                            padding = padding + " ";
                        }
                        this.drawShadowText(canvasGraphics, padding + score, 124, 58 + 48 * row + (32 - gameVars[9]) / 2);
                    }
                    break;
                }
                case 26: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    canvasGraphics.drawImage(logoImage, 17, 62, Graphics.TOP | Graphics.LEFT);
                    this.drawScrollingTitleShaded(canvasGraphics, GameCanvas.getString(169, 10), 4, 255, 255, 255, 96, 96, 255, 0);
                    // The same 0, 2, 3 selection gives three icons 44 px apart starting at x 54.
                    for (int i = 0; i < 5; ++i) {
                        int column = -1;
                        if (i == 0) {
                            column = 0;
                        }
                        else if (i == 2) {
                            column = 1;
                        }
                        else if (i == 3) {
                            column = 2;
                        }
                        if (column == -1) {
                            continue;
                        }
                        GameCanvas.drawImage(canvasGraphics, imageSlots[69 + i], 54 + 44 * column, 30);
                    }
                    int selected;
                    // gameVars[61] maps 0 to 0, 2 to 1, and any other value to 2. The arrow is drawn
                    // 12 px left of the matching icon.
                    if (gameVars[61] == 0) {
                        selected = 0;
                    }
                    else if (gameVars[61] == 2) {
                        selected = 1;
                    }
                    else {
                        selected = 2;
                    }
                    GameCanvas.drawImage(canvasGraphics, iconIds[0], 42 + 44 * selected, 38);
                    String heading = GameCanvas.getString(169, 12);
                    heading = heading + GameCanvas.getString(82, gameVars[61]);
                    heading = heading + GameCanvas.getString(169, 13);
                    // The heading sits one text line (gameVars[11]) above the paged text at y 98.
                    this.drawTitle(canvasGraphics, heading, 98 - gameVars[11]);
                    this.drawPagedText(canvasGraphics, GameCanvas.getString(87, gameVars[61]), 98);
                    break;
                }
                case 12: 
                case 13: 
                case 14: 
                case 15: 
                case 16: 
                case 17: 
                case 21: 
                case 22: 
                case 23: 
                case 24: 
                case 28: 
                case 32: 
                case 38: 
                case 39: 
                case 40: 
                case 41: 
                case 44: {
                    // hudBandTouched starts false each frame. It becomes true whenever something is drawn
                    // with y under 42, or a HUD piece is redrawn.
                    hudBandTouched = false;
                    if (gameVars[123] != 9 && !locked) {
                        // After a dirty frame, the cached HUD values 66, 29 and 35..38 are set to
                        // -1 and drawStep is cleared. Every HUD piece below compares against these
                        // caches, so each one is redrawn once.
                        if (dirty) {
                            dirty = false;
                            redrawLives = true;
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                            gameVars[66] = -1;
                            gameVars[29] = -1;
                            gameVars[35] = -1;
                            gameVars[36] = -1;
                            gameVars[37] = -1;
                            gameVars[38] = -1;
                            GameCanvas.drawStep = 0;
                            if (stageMusicPending) {
                                stageMusicPending = false;
                                this.playMusic(0 + gameVars[43]);
                                this.setMessages(GameCanvas.getString(92, 1), GameCanvas.softKeyLabels[1]);
                            }
                        }
                        // playAreaOffsetY is used here only as a vertical offset (28) for the play area.
                        // The clip and the translate(-2, playAreaOffsetY) must be undone together at the
                        // end of this block, before the HUD is drawn in screen coordinates.
                        canvasGraphics.setClipRect(0, GameCanvas.decodeTile(42) + this.playAreaOffsetY, screenWidth, GameCanvas.decodeTile(198));
                        canvasGraphics.translate(-2, this.playAreaOffsetY);
                        CanvasGraphics.setMode(1);
                        if (GameCanvas.activeSlot == gameVars[77] && GameCanvas.levelFrameData != null) {
                            if (GameCanvas.dialogOpen) {
                                // gameVars[14] is swapped for its decoded value only for the
                                // drawSprites call, then restored. Code after this line relies on
                                // the original value.
                                int savedValue = gameVars[14];
                                gameVars[14] = GameCanvas.decodeTile(gameVars[14]);
                                this.drawSprites(canvasGraphics, GameCanvas.levelFrameData, GameCanvas.decodeTile(42));
                                gameVars[14] = savedValue;
                            }
                            else {
                                try {
                                    // commandData is read as triples of (frame index, x, y).
                                    // gameVars[74] counts shorts, not triples, so it must be a
                                    // multiple of 3. An exception here stops only the background,
                                    // not the frame.
                                    for (int cmd = 0; cmd < gameVars[74]; cmd += 3) {
                                        GameCanvas.hudBandTouched |= (GameCanvas.commandData[cmd + 2] < 42);
                                        GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[GameCanvas.commandData[cmd]], GameCanvas.commandData[cmd + 1], GameCanvas.commandData[cmd + 2]);
                                    }
                                }
                                catch (Exception ignored) {}
                            }
                        }
                        CanvasGraphics.setMode(3);
                        int spriteCount = 0;
                        // State 38 with two or fewer entries draws no sprites.
                        if (gameVars[3] == 38 && gameVars[85] <= 2) {
                            spriteCount = 0;
                        }
                        else {
                            spriteCount = gameVars[85];
                        }
                        // shadows first
                        for (int order = 0; order < spriteCount; ++order) {
                            int slot = GameCanvas.drawOrder[order];
                            if (slot != -1 && GameCanvas.spriteType[slot] != 0 && GameCanvas.spriteType[slot] < 16 && GameCanvas.hasShadow[slot]) {
                                GameCanvas.hudBandTouched |= (GameCanvas.posY[slot] - 8 < 42);
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[142], GameCanvas.posX[slot] - 24, GameCanvas.posY[slot] - 8);
                            }
                        }
                        for (int order = 0; order < spriteCount; ++order) {
                            int slot = GameCanvas.drawOrder[order];
                            if (GameCanvas.spriteActive[slot] && !GameCanvas.spriteHidden[slot]) {
                                if (GameCanvas.spriteIds[slot] != -1) {
                                    CanvasGraphics.setMode(1);
                                    // actionIds below 8192 use the layered sprite renderer. At
                                    // 8192 (0x2000) or above, a single frame is drawn instead,
                                    // taken from imageSlots at the low 13 bits of spriteIds.
                                    if (GameCanvas.actionIds[slot] < 8192) {
                                        this.drawSpriteLayer(canvasGraphics, GameCanvas.spriteIds[slot], GameCanvas.decodeTile(GameCanvas.posX[slot] + GameCanvas.drawOffsetX[slot]), GameCanvas.decodeTile(GameCanvas.posY[slot] + GameCanvas.drawOffsetY[slot] + (GameCanvas.posZ[slot] >> 8)), GameCanvas.facesRight[slot], GameCanvas.rotation[slot], GameCanvas.paletteVariant[slot]);
                                    }
                                    else {
                                        // posZ contributes only its high bits as a vertical
                                        // offset, for example 0x0500 >> 8 = 5. The shift keeps the
                                        // sign, so a negative posZ lifts the sprite.
                                        int spriteY = GameCanvas.posY[slot] + GameCanvas.drawOffsetY[slot] + (GameCanvas.posZ[slot] >> 8);
                                        GameCanvas.hudBandTouched |= (spriteY < 42);
                                        GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[GameCanvas.spriteIds[slot] & 0x1FFF], GameCanvas.decodeTile(GameCanvas.posX[slot]) + GameCanvas.decodeTile(GameCanvas.drawOffsetX[slot]), GameCanvas.decodeTile(spriteY) - (GameCanvas.compact ? 3 : 0));
                                    }
                                    CanvasGraphics.setMode(3);
                                }
                            }
                        }
                        if (GameCanvas.dialogOpen) {
                            CanvasGraphics.setMode(1);
                            for (int cmd = 0; cmd < gameVars[74]; cmd += 3) {
                                // While a dialog is open, command ids 512..1023 are redrawn above
                                // the sprites using their low 9 bits. For example, 600 & 0x1FF =
                                // 88.
                                if (GameCanvas.commandData[cmd] >= 512 && GameCanvas.commandData[cmd] < 1024) {
                                    GameCanvas.hudBandTouched |= (GameCanvas.commandData[cmd + 2] < 42);
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[GameCanvas.commandData[cmd] & 0x1FF], GameCanvas.commandData[cmd + 1], GameCanvas.commandData[cmd + 2]);
                                }
                            }
                            CanvasGraphics.setMode(3);
                            // The four markers take their x from hudX[0..3] and their y from
                            // hudY[0..3].
                            if (gameVars[102] != 0) {
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[143], GameCanvas.hudX[0], GameCanvas.hudY[0]);
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[143], GameCanvas.hudX[1], GameCanvas.hudY[1]);
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[144], GameCanvas.hudX[2], GameCanvas.hudY[2]);
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[144], GameCanvas.hudX[3], GameCanvas.hudY[3]);
                            }
                        }
                        canvasGraphics.translate(2, -this.playAreaOffsetY);
                        canvasGraphics.setClipRect(0, 0, screenWidth, screenHeight);
                    }
                    CanvasGraphics.setMode(73);
                    if (gameVars[3] != 38) {
                        GameCanvas.currentGraphics.setFont(GameCanvas.font);
                        GameCanvas.drawingHud = true;
                        // drawStep 0 draws the static header once. It also sets redrawLives and clears
                        // caches 29 and 66, so the icons, score and health bar follow in the same
                        // frame.
                        if (GameCanvas.drawStep == 0) {
                            GameCanvas.drawStep = 1;
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRectAdjusted(0, 0, screenWidth, GameCanvas.decodeIndex(42) + this.playAreaOffsetY + (GameCanvas.compact ? 1 : 0), false);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[69 + settings[6]], 0, 1);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[75], 36, GameCanvas.compact ? 2 : 1);
                            this.drawShadowText(canvasGraphics, GameCanvas.getString(82, GameCanvas.settings[6]), 36, 18);
                            GameCanvas.redrawLives = true;
                            GameCanvas.gameVars[29] = -1;
                            GameCanvas.gameVars[66] = -1;
                        }
                        if (GameCanvas.redrawLives) {
                            GameCanvas.redrawLives = false;
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[86], 210, GameCanvas.compact ? 2 : 1);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[76 + GameCanvas.gameVars[94]], 228, GameCanvas.compact ? 2 : 1);
                            GameCanvas.hudBandTouched = true;
                        }
                        // The score area is erased and redrawn only when gameVars[67] differs from
                        // the cached gameVars[66].
                        if (GameCanvas.gameVars[66] != GameCanvas.gameVars[67]) {
                            GameCanvas.gameVars[66] = GameCanvas.gameVars[67];
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRectangle(108, 1, 84, 12);
                            GameCanvas.drawNumber(canvasGraphics, 108, GameCanvas.compact ? 2 : 1, 12, GameCanvas.gameVars[67], 1000000, 76);
                            GameCanvas.hudBandTouched = true;
                        }
                        // The health bar is placed after the name width. For example, a 40 px name
                        // gives 46, or (46) * 4 / 3 = 61 in compact mode. The fill is hp * 102 /
                        // 100, so 100 hp is 102 px and 50 hp is 51 px.
                        if (GameCanvas.gameVars[29] != GameCanvas.hitPoints[0]) {
                            GameCanvas.gameVars[29] = GameCanvas.hitPoints[0];
                            int hpBarX;
                            if (GameCanvas.compact) {
                                hpBarX = GameCanvas.font.stringWidth(GameCanvas.getString(82, settings[6])) + 2;
                                hpBarX = (hpBarX + 4) * 4 / 3;
                            }
                            else {
                                hpBarX = GameCanvas.font.stringWidth(GameCanvas.getString(82, settings[6])) + 2;
                                hpBarX += 4;
                            }
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[87], 36 + hpBarX, 21);
                            if (GameCanvas.hitPoints[0] > 0) {
                                canvasGraphics.setColor(16776960);
                                canvasGraphics.fillRectangle(36 + hpBarX + 2, 23, GameCanvas.hitPoints[0] * 102 / 100, 8);
                            }
                            GameCanvas.hudBandTouched = true;
                        }
                        // fadeTarget drops by one per frame and is held at 0.
                        --this.fadeTarget;
                        this.fadeTarget = ((this.fadeTarget < 0) ? 0 : this.fadeTarget);
                        if (gameVars[84] > 0) {
                            if (gameVars[33] < 64) {
                                // The target panel is redrawn only when current, max, label or
                                // icon differ from the copies kept in 35..38. Negative current or
                                // max values skip the redraw.
                                if (gameVars[30] >= 0 && gameVars[31] >= 0 && (gameVars[30] != gameVars[35] || gameVars[31] != gameVars[36] || gameVars[33] != gameVars[37] || gameVars[32] != gameVars[38])) {
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRectangle(0, 36, 242, 22);
                                    gameVars[35] = gameVars[30];
                                    gameVars[36] = gameVars[31];
                                    gameVars[37] = gameVars[33];
                                    gameVars[38] = gameVars[32];
                                    canvasGraphics.setColor(16777215);
                                    // Up to 100, the frame is max + 1 wide. Red fills the max and
                                    // yellow fills the current value on top of it.
                                    if (gameVars[31] <= 100) {
                                        GameCanvas.drawOutline(canvasGraphics, 119, 40, gameVars[31] + 1, 10);
                                        canvasGraphics.setColor(16711680);
                                        canvasGraphics.fillRectangle(120, 43, gameVars[31], 8);
                                        if (gameVars[30] > 0) {
                                            canvasGraphics.setColor(16776960);
                                            canvasGraphics.fillRectangle(120, 43, gameVars[30], 8);
                                        }
                                    }
                                    else {
                                        // bars above 100 are drawn as stacked colour layers
                                        GameCanvas.drawOutline(canvasGraphics, 119, 40, 101, 10);
                                        // Values above 100 are drawn as layers. The full bar uses
                                        // colors[value / 100] and the remainder uses the next
                                        // colour. For example, 250 fills 100 px with colors[2] and
                                        // then 50 px with colors[3]. colors therefore needs at
                                        // least value / 100 + 2 entries.
                                        int colorIndex = gameVars[30] / 100;
                                        canvasGraphics.setColor(GameCanvas.colors[colorIndex]);
                                        canvasGraphics.fillRectangle(120, 43, 100, 8);
                                        if (gameVars[30] > 0) {
                                            canvasGraphics.setColor(GameCanvas.colors[colorIndex + 1]);
                                            canvasGraphics.fillRectangle(120, 43, gameVars[30] % 100, 8);
                                        }
                                    }
                                    if (gameVars[33] >= 0) {
                                        String label;
                                        if (gameVars[33] >= 31) {
                                            label = GameCanvas.getString(191, gameVars[33] - 31);
                                        }
                                        else {
                                            label = GameCanvas.getString(302, gameVars[33]);
                                        }
                                        int labelWidth;
                                        if (GameCanvas.compact) {
                                            labelWidth = (GameCanvas.font.stringWidth(label) + 4) * 4 / 3;
                                        }
                                        else {
                                            labelWidth = GameCanvas.font.stringWidth(label) + 4;
                                        }
                                        // The label is right-aligned to end at x 118, just left of
                                        // the bar frame at 119. Its width is at least 39. For
                                        // example, a 50 px label gives 54 and is drawn at x = 64.
                                        if (labelWidth < 39) {
                                            labelWidth = 39;
                                        }
                                        this.drawShadowText(canvasGraphics, label, 118 - labelWidth, 38);
                                        GameCanvas.hudBandTouched = true;
                                    }
                                    if (gameVars[32] >= 0) {
                                        GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[129 + gameVars[32]], 224, 36);
                                        GameCanvas.hudBandTouched = true;
                                    }
                                }
                            }
                            else if (gameVars[33] != gameVars[37]) {
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRectangle(0, 36, 242, 22);
                                gameVars[37] = gameVars[33];
                                if (gameVars[33] >= 0) {
                                    this.drawShadowText(canvasGraphics, GameCanvas.getString(280, gameVars[33] & 0x3F), 65, 38);
                                    this.fadeTarget = 20;
                                }
                                GameCanvas.hudBandTouched = true;
                            }
                        }
                        else if (gameVars[37] == -1) {
                            gameVars[37] = -2;
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRectangle(0, 36, 242, 22);
                            GameCanvas.hudBandTouched = true;
                        }
                        // This offset applies to the screen-specific content and is undone just
                        // before the break. The state 32 and 17 branches remove it while they draw
                        // from the top, then restore it.
                        canvasGraphics.translate(0, this.playAreaOffsetY);
                        GameCanvas.currentGraphics.setFont(GameCanvas.font);
                        GameCanvas.drawingHud = false;
                        if (gameVars[3] == 24) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[6], 32, 92);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[92], 51, 128);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[89], 38, 164);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[90], 3, 198);
                            GameCanvas.drawNumber(canvasGraphics, 72, 56, 16, gameVars[70], 100000, 94);
                            GameCanvas.drawNumber(canvasGraphics, 116, 92, 16, gameVars[69], 100000, 94);
                            GameCanvas.drawNumber(canvasGraphics, 132, 128, 16, gameVars[71], 10000, 94);
                            GameCanvas.drawNumber(canvasGraphics, 132, 164, 16, gameVars[72], 10000, 94);
                            GameCanvas.drawNumber(canvasGraphics, 148, 198, 16, gameVars[73], 1000, 94);
                        }
                        else if (gameVars[3] == 41) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[6], 92, 44);
                            for (int row = 0; row < 6; ++row) {
                                this.drawShadowText(canvasGraphics, GameCanvas.getString(191, row), 3, 72 + row * 24 + (16 - gameVars[11]) + 1);
                                // A single-digit attribute gets a trailing space so the columns
                                // line up. The weight is scaled by (1 + settings[5]) / 2. For
                                // example, 30 becomes 45 when settings[5] is 2 and 15 when it is
                                // 0.
                                String line = new StringBuffer().append("").append(stageTimeLeft[row]).toString();
                                if (stageTimeLeft[row] < 10) {
                                    line = line + " ";
                                }
                                line = line + GameCanvas.getString(169, 3);
                                line = line + timeBonusRates[row] * (1 + settings[5]) / 2;
                                if (!GameCanvas.compact) {
                                    this.drawShadowText(canvasGraphics, line, 3 + GameCanvas.font.stringWidth(GameCanvas.getString(191, 5)) + 6, 72 + row * 24 + (16 - gameVars[11]) + 1);
                                }
                                // The product is taken before halving, so attribute 3 with weight
                                // 5 and settings[5] 0 gives 15 / 2 = 7. Multiplying the displayed
                                // per-unit 2 would give 6.
                                GameCanvas.drawNumber(canvasGraphics, 142, 70 + row * 24, 16, stageTimeLeft[row] * timeBonusRates[row] * (1 + settings[5]) / 2, 100000, 94);
                            }
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[5], 30, 222);
                            GameCanvas.drawNumber(canvasGraphics, 126, 222, 16, gameVars[70], 1000000, 94);
                        }
                        else if (gameVars[3] != 17 && gameVars[3] != 32) {
                            // gameVars[46] is in seconds, and the timer shows when gameVars[60] is
                            // non-zero or 30 seconds or fewer remain. Minutes use a single digit
                            // frame, so 75 shows as 1:15. When bossStarted is set or in stage 5, minutes are
                            // omitted and the seconds move to x 104.
                            if (gameVars[60] != 0 || gameVars[46] <= 30) {
                                if (gameVars[46] > 30 || gameVars[43] == 5) {
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[92], 91, 44);
                                }
                                else if (gameVars[46] != 0) {
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[4], 64, 44);
                                }
                                int minutes;
                                int digitX;
                                if (!GameCanvas.bossStarted && gameVars[43] != 5) {
                                    minutes = gameVars[46] / 60;
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[94 + minutes], 96, 60);
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[93], 96 + 10, 60);
                                    digitX = 116;
                                }
                                else {
                                    minutes = 0;
                                    digitX = 104;
                                }
                                int seconds = gameVars[46] - minutes * 60;
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[94 + seconds / 10], digitX, 60);
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[94 + seconds % 10], digitX + 16, 60);
                            }
                            if (GameCanvas.showGoArrow && (gameVars[7] & 0x8) == 0x0 && gameVars[46] != 0) {
                                if (gameVars[77] != 2) {
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[88], 184, 100);
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[0], 184 + 36, 100);
                                }
                                else {
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[88], 16, 100);
                                    GameCanvas.drawImageTransformed(canvasGraphics, GameCanvas.iconIds[0], 0, 100, Sprite.TRANS_MIRROR);
                                }
                            }
                        }
                        if (gameVars[3] == 32) {
                            canvasGraphics.translate(0, -this.playAreaOffsetY);
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRectAdjusted(0, 0, screenWidth, GameCanvas.decodeIndex(42) + this.playAreaOffsetY + (GameCanvas.compact ? 1 : 0), false);
                            for (int i = 0; i < 5; ++i) {
                                int column = -1;
                                if (i == 0) {
                                    column = 0;
                                }
                                else if (i == 2) {
                                    column = 1;
                                }
                                else if (i == 3) {
                                    column = 2;
                                }
                                if (column == -1) {
                                    continue;
                                }
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[69 + i], 54 + 44 * column, 5);
                            }
                            if ((gameVars[7] & 0x1) == 0x0) {
                                int selected;
                                if (gameVars[61] == 0) {
                                    selected = 0;
                                }
                                else if (gameVars[61] == 2) {
                                    selected = 1;
                                }
                                else {
                                    selected = 2;
                                }
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[0], 42 + 44 * selected, 13);
                            }
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[2], 62, 96);
                            if (GameCanvas.continueLoading == 0) {
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRectangle(66, 165, 108, 50);
                                canvasGraphics.setColor(16777215);
                                canvasGraphics.drawRectangle(66, 165, 108, 50);
                                if (settings[5] == 2) {
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRectangle(32, 68, 176, 24);
                                    canvasGraphics.setColor(16777215);
                                    canvasGraphics.drawRectangle(32, 68, 176, 24);
                                    this.drawTitle(canvasGraphics, GameCanvas.getString(254, 15) + GameCanvas.getString(69, gameVars[95] + 1), 68 + (24 - gameVars[9]) / 2);
                                }
                                // Two lines of height gameVars[11] are centred in the 50 px box. For
                                // example, 18 gives a top of 172. Both lines share the smaller
                                // left x so they align.
                                int boxTop = 165 + (50 - gameVars[11] * 2) / 2;
                                int lineOffset = (gameVars[11] - gameVars[9]) / 2;
                                int firstX = (240 - GameCanvas.font.stringWidth(GameCanvas.getString(169, 0))) / 2;
                                int secondX = (240 - GameCanvas.font.stringWidth(GameCanvas.getString(169, 1))) / 2;
                                if (firstX > secondX) {
                                    firstX = secondX;
                                }
                                this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 0), firstX, boxTop + lineOffset);
                                this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 1), firstX, boxTop + gameVars[11] + lineOffset);
                                // The cursor row is chosen by gameVars[88].
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[0], 70, boxTop + gameVars[88] * gameVars[11] + (gameVars[11] - 16) / 2);
                            }
                            else if (GameCanvas.continueLoading == 1) {
                                // The box is the text width plus 16 px of padding, with height
                                // equal to the font height plus 16.
                                int boxWidth = GameCanvas.font.stringWidth(GameCanvas.getString(169, 29)) + 16;
                                int boxHeight = gameVars[9] + 16;
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRectAdjusted((screenWidth - boxWidth) / 2, GameCanvas.decodeIndex(165), boxWidth, GameCanvas.decodeIndex(boxHeight), false);
                                canvasGraphics.setColor(16777215);
                                canvasGraphics.drawRectAdjusted((screenWidth - boxWidth) / 2, GameCanvas.decodeIndex(165), boxWidth, GameCanvas.decodeIndex(boxHeight), false);
                                this.drawTitle(canvasGraphics, GameCanvas.getString(169, 29), 165 + (boxHeight - gameVars[9]) / 2);
                            }
                            canvasGraphics.translate(0, this.playAreaOffsetY);
                        }
                        else if (gameVars[3] == 17) {
                            canvasGraphics.translate(0, -this.playAreaOffsetY);
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRectAdjusted(0, 0, screenWidth, GameCanvas.decodeIndex(42) + this.playAreaOffsetY + (GameCanvas.compact ? 1 : 0), false);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[3], 52, 84 + this.playAreaOffsetY);
                            canvasGraphics.translate(0, this.playAreaOffsetY);
                        }
                        canvasGraphics.translate(0, -this.playAreaOffsetY);
                        break;
                    }
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, GameCanvas.decodeIndex(42) + this.playAreaOffsetY + (GameCanvas.compact ? 1 : 0), false);
                    this.paintScene(canvasGraphics);
                    break;
                }
                case 25: 
                case 10: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    if (gameVars[59] == 7) {
                        break;
                    }
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawRectangle(19, 141, 201, 11);
                    if (gameVars[56] > 0) {
                        canvasGraphics.setColor(1965953);
                        // The +1 in the divisor avoids dividing by zero and keeps the fill under
                        // 200 when gameVars[56] equals gameVars[57]. For example, 50 of 99 gives 50 *
                        // 200 / 100 = 100. Compact mode caps the fill at 199.
                        canvasGraphics.fillRectangle(20, 142, GameCanvas.compact ? Math.min(199, gameVars[56] * 200 / (gameVars[57] + 1)) : (gameVars[56] * 200 / (gameVars[57] + 1)), 10);
                    }
                    if (gameVars[59] == 6) {
                        canvasGraphics.setColor(16777215);
                        this.drawWrappedText(canvasGraphics, GameCanvas.getString(169, 30), 102, true, false);
                        break;
                    }
                    canvasGraphics.setColor(16777215);
                    this.drawTitle(canvasGraphics, GameCanvas.getString(169, 5) + GameCanvas.getString(69, gameVars[43] + 1), 62);
                    if (gameVars[43] != 5) {
                        this.drawWrappedText(canvasGraphics, GameCanvas.getString(60, gameVars[43]), 92, false, true);
                        if (GameCanvas.cursorMarkMode == 1 && gameVars[43] == 1) {
                            GameCanvas.drawCursorMark(canvasGraphics, 120 + gameVars[10] * 3 / 2 - 4, 104);
                        }
                    }
                    break;
                }
                case 2: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    canvasGraphics.setColor(16777215);
                    // Case 2 falls through into case 35 on purpose, so the banner screen also gets
                    // the progress bar. The gameVars[3] == 35 guard below keeps case 35's own text
                    // off the banner. new String(..., "UTF-8") can throw a checked exception,
                    // which the outer catch absorbs.
                    this.drawWrappedText(canvasGraphics, new String(GameCanvas.languageTextBytes[settings[16]], "UTF-8"), 102, true, false);
                }
                case 35: {
                    if (gameVars[3] == 35) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                        canvasGraphics.setColor(16777215);
                        this.drawWrappedText(canvasGraphics, GameCanvas.getString(169, 29), 102, true, false);
                    }
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawRectangle(19, 141, 201, 11);
                    if (gameVars[56] > 0) {
                        canvasGraphics.setColor(1965953);
                        canvasGraphics.fillRectangle(20, 142, GameCanvas.compact ? Math.min(199, gameVars[56] * 200 / (gameVars[57] + 1)) : (gameVars[56] * 200 / (gameVars[57] + 1)), 10);
                    }
                    break;
                }
                case 9: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    break;
                }
                case 27: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    this.drawTitle(canvasGraphics, GameCanvas.getString(169, 6), 80);
                    GameCanvas.drawImage(canvasGraphics, iconIds[1], 13, 110 + (32 + gameVars[9] + textOffsetY - 16) / 2);
                    GameCanvas.drawImage(canvasGraphics, iconIds[0], 211, 110 + (32 + gameVars[9] + textOffsetY - 16) / 2);
                    canvasGraphics.setColor(16777215);
                    this.drawTitle(canvasGraphics, GameCanvas.getString(169, 5) + GameCanvas.getString(69, gameVars[43] + 1), 110);
                    this.drawWrappedText(canvasGraphics, GameCanvas.getString(60, gameVars[43]), 140, false, true);
                    if (GameCanvas.cursorMarkMode == 1 && gameVars[43] == 1) {
                        GameCanvas.drawCursorMark(canvasGraphics, 120 + gameVars[10] * 3 / 2 - 4, 142);
                    }
                    break;
                }
                case 29: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    canvasGraphics.drawImage(logoImage, 17, 62, Graphics.TOP | Graphics.LEFT);
                    canvasGraphics.setColor(255);
                    canvasGraphics.drawLine(0, 2, 240, 2);
                    canvasGraphics.drawLine(0, 21, 240, 21);
                    this.drawOptions(canvasGraphics, false);
                    break;
                }
                case 43: {
                    canvasGraphics.setColor(0);
                    // State 43 first clears only y 80..240, draws the background shifted 116 px
                    // down, then blanks the top 80 px over anything that rose into it.
                    canvasGraphics.fillRectangle(0, 80, 240, 160);
                    if (gameVars[114] == 5) {
                        break;
                    }
                    if (GameCanvas.compact) {
                        CanvasGraphics.setMode(1);
                        for (int cmd = 0; cmd < gameVars[74]; cmd += 3) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[GameCanvas.commandData[cmd]], GameCanvas.commandData[cmd + 1], GameCanvas.commandData[cmd + 2] + 116);
                        }
                        CanvasGraphics.setMode(3);
                    }
                    else {
                        for (int cmd = 0; cmd < gameVars[74]; cmd += 3) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[GameCanvas.commandData[cmd]], GameCanvas.commandData[cmd + 1], GameCanvas.commandData[cmd + 2] + 116);
                        }
                    }
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectangle(0, 0, 240, 80);
                    // The draw order is gameVars[112], then 111, then 113 only if active, so later
                    // sprites overlap earlier ones.
                    this.drawSpriteLayer(canvasGraphics, GameCanvas.spriteIds[gameVars[112]], GameCanvas.posX[gameVars[112]] + GameCanvas.drawOffsetX[gameVars[112]], GameCanvas.posY[gameVars[112]] + GameCanvas.drawOffsetY[gameVars[112]] + (GameCanvas.posZ[gameVars[112]] >> 8), GameCanvas.facesRight[gameVars[112]], GameCanvas.rotation[gameVars[112]], GameCanvas.paletteVariant[gameVars[112]]);
                    this.drawSpriteLayer(canvasGraphics, GameCanvas.spriteIds[gameVars[111]], GameCanvas.posX[gameVars[111]] + GameCanvas.drawOffsetX[gameVars[111]], GameCanvas.posY[gameVars[111]] + GameCanvas.drawOffsetY[gameVars[111]] + (GameCanvas.posZ[gameVars[111]] >> 8), GameCanvas.facesRight[gameVars[111]], GameCanvas.rotation[gameVars[111]], GameCanvas.paletteVariant[gameVars[111]]);
                    if (GameCanvas.spriteActive[gameVars[113]]) {
                        this.drawSpriteLayer(canvasGraphics, GameCanvas.spriteIds[gameVars[113]], GameCanvas.posX[gameVars[113]] + GameCanvas.drawOffsetX[gameVars[113]], GameCanvas.posY[gameVars[113]] + GameCanvas.drawOffsetY[gameVars[113]] + (GameCanvas.posZ[gameVars[113]] >> 8), GameCanvas.facesRight[gameVars[113]], GameCanvas.rotation[gameVars[113]], GameCanvas.paletteVariant[gameVars[113]]);
                    }
                    // The ground strip tiles every 14 px, giving 18 tiles from x 0 to 238.
                    for (int x = 0; x < 240; x += 14) {
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[338], x, 156);
                    }
                    GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[337], 72, 164);
                    GameCanvas.drawImageTransformed(canvasGraphics, GameCanvas.imageSlots[337], 120, 164, Sprite.TRANS_MIRROR);
                    // The first five markers use frame 113 and the rest use 112. bonusMarkerX and bonusMarkerY
                    // need gameVars[116] entries.
                    for (int star = 0; star < gameVars[116]; ++star) {
                        if (star < 5) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[113], GameCanvas.bonusMarkerX[star], GameCanvas.bonusMarkerY[star]);
                        }
                        else {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[112], GameCanvas.bonusMarkerX[star], GameCanvas.bonusMarkerY[star]);
                        }
                    }
                    if (gameVars[114] == 0) {
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[6], 38, 24);
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[91], 123, 24);
                        if ((gameVars[7] & 0x1) == 0x0) {
                            String hint = GameCanvas.getString(169, 8);
                            // The hint is wrapped when it is wider than screenWidth - 4, with
                            // lines gameVars[11] apart starting at y 45.
                            if (GameCanvas.font.stringWidth(hint) > screenWidth - 4) {
                                String[] lines = GameCanvas.splitWords(hint, screenWidth - 4, GameCanvas.font);
                                for (int line = 0; line < lines.length; ++line) {
                                    this.drawTitle(canvasGraphics, lines[line], 45 + line * gameVars[11]);
                                }
                                break;
                            }
                            this.drawTitle(canvasGraphics, hint, 45);
                        }
                        break;
                    }
                    if (gameVars[114] == 1 || (gameVars[114] == 4 && (gameVars[7] & 0x1) == 0x0)) {
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[92], 70, 50);
                        // bonusTimeDivisor must be non-zero, or the divide throws and the rest of the
                        // frame is dropped.
                        GameCanvas.drawNumber(canvasGraphics, 122, 50, 16, gameVars[115] / GameCanvas.bonusTimeDivisor, 100, 94);
                        break;
                    }
                    if (gameVars[114] == 2) {
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[112], 55, 37);
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[113], 51, 53);
                        if ((gameVars[7] & 0x1) == 0x0 || gameVars[118] < 0) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[5], 29, 13);
                            GameCanvas.drawNumber(canvasGraphics, 124, 13, 16, gameVars[70], 10000, 94);
                        }
                        int offsetX = 18;
                        // This centres string 9 in an 18 px slot, and becomes negative when the
                        // string is wider.
                        offsetX = (offsetX - GameCanvas.font.stringWidth(GameCanvas.getString(169, 9))) / 2;
                        this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 9), 73 + offsetX, 33 + (16 - gameVars[9]) + 1);
                        this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 9), 73 + offsetX, 53 + (16 - gameVars[9]) + 1);
                        GameCanvas.drawNumber(canvasGraphics, 75, 33, 16, gameVars[119], 10, 94);
                        GameCanvas.drawNumber(canvasGraphics, 75, 53, 16, gameVars[120], 10, 94);
                        GameCanvas.drawNumber(canvasGraphics, 124, 33, 16, gameVars[69], 10000, 94);
                        GameCanvas.drawNumber(canvasGraphics, 124, 53, 16, gameVars[71], 10000, 94);
                        break;
                    }
                    if (gameVars[114] == 3) {
                        if ((gameVars[7] & 0x1) == 0x0 || gameVars[118] < 0) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[5], 34, 13);
                            GameCanvas.drawNumber(canvasGraphics, 120, 13, 16, gameVars[70], 10000, 94);
                        }
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[6], 36, 33);
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.imageSlots[92], 55, 53);
                        GameCanvas.drawNumber(canvasGraphics, 120, 33, 16, gameVars[69], 10000, 94);
                        GameCanvas.drawNumber(canvasGraphics, 120, 53, 16, gameVars[71], 10000, 94);
                    }
                    break;
                }
                case 45: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    // For example, a screenHeight of 208 gives 138 in compact mode and 104
                    // otherwise.
                    int centerY = GameCanvas.compact ? screenHeight * 4 / 3 / 2 : screenHeight / 2;
                    GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[3], 52, centerY - 7);
                    break;
                }
                case 523: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    canvasGraphics.drawImage(logoImage, 17, 62, Graphics.TOP | Graphics.LEFT);
                    canvasGraphics.setColor(255);
                    canvasGraphics.drawLine(0, 2, 240, 2);
                    canvasGraphics.drawLine(0, 21, 240, 21);
                    canvasGraphics.setFont(font);
                    drawTitle(canvasGraphics, aboutLabels[settings[16]], 2 + (19 - gameVars[13]) / 2 + 6);
                    drawTitle(canvasGraphics, appInfo[0], 58);
                    // drawWrappedLines returns the number of lines drawn, so each paragraph starts
                    // below the previous ones. For example, linesBeforeSecond = 2 puts the second paragraph
                    // at 68 + 3 * lineHeight.
                    int linesBeforeSecond = drawWrappedLines(canvasGraphics, aboutTexts[settings[16]][0], 68 + gameVars[11] * (1));
                    int linesBeforeThird = linesBeforeSecond + drawWrappedLines(canvasGraphics, aboutTexts[settings[16]][1], 68 + gameVars[11] * (1 + linesBeforeSecond));
                    drawWrappedLines(canvasGraphics, aboutTexts[settings[16]][2] + appInfo[1], 68 + gameVars[11] * (1 + linesBeforeThird));
                    break;
                }
                default: {
                    break;
                }
            }
            // Overlays 1 and 3 are drawn over the finished screen, and the exit-code box goes on
            // top of everything.
            if (gameVars[4] == 1) {
                this.drawOptions(canvasGraphics, true);
            }
            else if (gameVars[4] == 3) {
                this.drawDialog(canvasGraphics);
            }
            if (this.popupTextId > 0) {
                this.drawMessageBox(canvasGraphics, 0, this.popupTextId, 95);
            }
            return;
        }
        catch (Exception ex) {
            canvasGraphics.setClipRect(0, 0, 240, 240);
            return;
        }
    }
  public static boolean canUpgrade;
  public static boolean dirty3;
  public static int[] chapterIndex;

  private synchronized void updateGame() {
    if (cheatMode) {
      settings[4] = 4;
    }
    try {
      // No frame drawn yet. Re-arm and wait without advancing any state.
      if (!frameReady) {
        updateIdle = true;
        return;
      }
      // updateIdle is a one-shot gate. It is cleared while a tick runs and set again at every exit,
      // so a second call made before that returns at once.
      if (updateIdle) {
        updateIdle = false;
      } else if (!updateIdle) {
        return;
      }

      // Only advance when the tick counter is exactly one step behind the frame counter.
      if (tickIndex != frameIndex - 1) {
        // Resync when the counters drift: if frameIndex fell behind tickIndex or ran more than
        // one step ahead, it snaps back to tickIndex and this tick is skipped. Example:
        // tickIndex 10 and frameIndex 14 give frameIndex 10, and advancing resumes once
        // frameIndex reaches 11.
        if (frameIndex < tickIndex || tickIndex < frameIndex - 1) {
          frameIndex = tickIndex;
        }

        updateIdle = true;
        return;
      }

      // Reaching this point means frameIndex was tickIndex + 1, so both equal 257 here.
      // Resetting both to 0 keeps them in step after the wrap.
      if (++tickIndex > 256) {
        frameIndex = 0;
        tickIndex = 0;
      }

      if (busy) {
        updateIdle = true;
        return;
      }

      // While systemScreen is nonzero, only updateBoot runs and the state machine below stays
      // frozen.
      if (systemScreen != 0) {
        updateBoot();
        updateIdle = true;
        return;
      }

      handleSoftKeys();
      // A nonzero gameVars[4] is an overlay that takes all input this tick and returns before the
      // screen switch.
      if (gameVars[4] != 0) {
        if (gameVars[4] == 1) {
          // Left or right jumps between the first column (rows 0 to 2) and the second (rows 3 and
          // up). settingsPage records which column holds the cursor.
          if (isKeyDown(1 << keyActions[3] | 1 << keyActions[4])) {
            settingsPage = settingsPage == 0 ? 1 : 0;
            gameVars[5] = settingsPage == 0 ? 0 : 3;
          }
          if (isKeyDown(1 << keyActions[1])) {
            int lastRow;
            if (languageFixed == 1) {
              lastRow = 4;
            } else {
              lastRow = 5;
            }
            // Up from row 0 wraps to the last row: 4 on languageFixed 1, otherwise 5.
            gameVars[5] = gameVars[5] <= 0 ? lastRow : gameVars[5] - 1;
            if (gameVars[5] > 2) {
              settingsPage = 1;
            } else {
              settingsPage = 0;
            }
          } else if (isKeyDown(1 << keyActions[2])) {
            int lastRow;
            if (languageFixed == 1) {
              lastRow = 4;
            } else {
              lastRow = 5;
            }
            gameVars[5] = gameVars[5] >= lastRow ? 0 : gameVars[5] + 1;
            if (gameVars[5] > 2) {
              settingsPage = 1;
            } else {
              settingsPage = 0;
            }
          } else if (isKeyDown(1 << keyActions[0])) {
            if (gameVars[5] == 0) {
              // Row 0 confirms only when neither side key is held.
              if (!isKeyDown(1 << keyActions[3] | 1 << keyActions[4])) {
                gameVars[4] = 2;
                gameVars[45] = 0;
                setMessages(getString(92, 0), " ");
              }
            } else if (gameVars[5] == 1) {
              settings[2] = (settings[2] + 1) % 2;
              saveSetting(2);
            } else if (gameVars[5] == 2) {
              if (isKeyDown(1 << keyActions[3])) {
                // settings[1] cycles through 0 to 5, backward while key 3 is held and otherwise
                // forward.
                if (--settings[1] < 0) {
                  settings[1] = 5;
                }
              } else if (++settings[1] > 5) {
                settings[1] = 0;
              }
              saveSetting(1);
            } else if (gameVars[5] == 3) {
              settings[3] = (settings[3] + 1) % 2;
              saveSetting(3);
            } else if (gameVars[5] == 4) {
              gameVars[4] = 4;
              setMessages(" ", getString(92, 0));
            } else if (gameVars[5] == 6 || gameVars[5] == 5) {
              if (isKeyDown(1 << keyActions[3])) {
                setLanguage(settings[16] != 0 ? settings[16] - 1 : 4);
              } else {
                setLanguage(settings[16] = settings[16] != 4 ? settings[16] + 1 : 0);
              }
              saveSetting(16);
              setMessages(getString(92, 1), getString(92, 0));
            }
          }
        } else if (gameVars[4] == 2) {
          if (isKeyDown(1 << keyActions[4])) {
            // gameVars[45] cycles through 0 to 9 in both directions.
            gameVars[45] = gameVars[45] < 9 ? gameVars[45] + 1 : 0;
            resetTextState();
          } else if (isKeyDown(1 << keyActions[3])) {
            gameVars[45] = gameVars[45] > 0 ? gameVars[45] - 1 : 9;
            resetTextState();
          }
        } else if (gameVars[4] == 3) {
          if (isKeyDown(1 << keyActions[1] | 1 << keyActions[2])) {
            // gameVars[54] is a two-way choice, flipped with XOR 1.
            gameVars[54] = gameVars[54] ^ 1;
          } else if (isKeyDown(1 << keyActions[0])) {
            gameVars[4] = 0;
            if (gameVars[54] == 0) {
              recordHighScore(settings[6]);
              clearLevelImages();
              showTitleMenu();
            } else {
              unpausing = true;
              resumeMusic();
              if (gameVars[3] != 13 && gameVars[3] != 23) {
                setMessages(getString(92, 1), " ");
              } else {
                setMessages(getString(92, 1), getString(92, 2));
              }
              unpausing = false;
            }
          }
        } else if (gameVars[4] == 4) {
          if (isKeyDown(1 << keyActions[4] | 1 << keyActions[0])) {
            // settings[8] cycles through 0 to 2. The key masks are rebuilt before the binding is
            // applied.
            settings[8] = settings[8] != 2 ? settings[8] + 1 : 0;
            initKeyMasks();
            saveSetting(8);
          } else if (isKeyDown(1 << keyActions[3])) {
            settings[8] = settings[8] != 0 ? settings[8] - 1 : 2;
            initKeyMasks();
            saveSetting(8);
          }
        }

        updateIdle = true;
        return;
      }

      switch (gameVars[3]) {
        case 0:
        resourcePrefix = "/";
        gameVars[56] = 0;
        gameVars[3] = 2;
        break;
        case 1:
        case 3:
        case 30:
        case 31:
        case 33:
        case 34:
        case 36:
        case 37:
        case 46:
        case 47:
        break;
        case 2:
        // Staged loading. gameVars[56] counts steps and gameVars[57] holds the last step. Step 0 sets
        // the count, steps 1 to 12 each run one runDataLoadStep per tick, and then the state moves
        // to 4.
        if (gameVars[56] == 0) {
          gameVars[57] = 12;
          gameVars[56]++;
        } else {
          if (gameVars[56] <= gameVars[57]) {
            runDataLoadStep();
            gameVars[56]++;
            // A failed load step sets systemScreen, so from the next tick only updateBoot runs.
            if (loadError != 0) {
              systemScreen = 12;
              gameVars[61] = -1;
            }
          } else {
            gameVars[3] = 4;
          }
        }
        break;
        case 4:
        fontReloads = 2;
        currentGraphics = null;
        showTitleMenu();
        break;
        case 7:
        resetState();
        break;
        case 8:
        gameVars[3] = 11;
        gameVars[23] = 110;
        unloadCursor();
        clearArrays();
        levelReady = true;
        dirty3 = false;
        break;
        case 11:
        dialogOpen = false;
        if (settings[4] == 0) {
          setScreen(9);
          startScene(0, 38);
          dirty = true;
        } else {
          setScreen(27);
          setMessages(getString(92, 1), softKeyLabels[1]);
        }
        gameVars[23] = 0;
        gameVars[67] = 0;
        break;
        case 25: {
          if (gameVars[56] == 0) {
            gameVars[57] = 7;
            imageLoadCount = 0;
            // Step count is 7 plus one per ten rows, rounded up. Example: 23 rows give 7 + 2 + 1 =
            // 10 steps.
            int length = levelImageLoads[gameVars[59]].length;
            gameVars[57] += length / 10;
            if ((length % 10) != 0) {
              gameVars[57]++;
            }
            stopMusic();
            cancelMusic();
            System.gc();
            gameVars[56]++;
          } else {
            if (gameVars[56] <= gameVars[57]) {
              // The step advances only when loadLevelStep reports done, so one step may repeat over
              // several ticks.
              if (loadLevelStep()) {
                gameVars[56]++;
              }
              break;
            }

            int value;
            if ((value = gameVars[59]) <= 5) {
              System.gc();
            } else if (value == 6) {
              loadMapData();
              for (int j = 0; j < 3; j++) {
                // These are the three slots just below spriteImageCounts[settings[6]]. Value 6
                // drops them and value 7 reloads any that are missing.
                images[imageSlots[spriteImageCounts[settings[6]] - 3 + j]] = null;
              }
            } else if (value == 7) {
              loadMapData();
              for (int j = 0; j < 3; j++) {
                short frame = imageSlots[spriteImageCounts[settings[6]] - 3 + j];
                if (images[frame] == null) {
                  // A chunk's byte length is the gap to the next offset, so imageOffsets needs an
                  // entry after the last frame.
                  images[frame] = Image.createImage(
                      readChunk(frame),
                      0,
                      imageOffsets[frame + 1] - imageOffsets[frame]);
                }
              }
            }

            if (gameVars[59] >= 6) {
              setMessages(getString(92, 1), softKeyLabels[1]);
            }

            releaseMusicPlayer();
            // Return to the state saved in gameVars[2] before loading began.
            gameVars[3] = gameVars[2];
            dirty = false;
          }
          break;
        }
        case 26:
        if (isKeyDown(1 << keyActions[4])) {
          // Forward cycling skips 1 and 4, so the selection only takes the values 0, 2 and 3.
          // Example: 3 steps to 4 and becomes 0.
          gameVars[61] = (gameVars[61] + 1) % 5;
          if (gameVars[61] == 1) {
            gameVars[61] = 2;
          } else if (gameVars[61] == 4) {
            gameVars[61] = 0;
          }
        } else if (isKeyDown(1 << keyActions[3])) {
          gameVars[61] = gameVars[61] > 0 ? gameVars[61] - 1 : 4;
          // Backward cycling skips 1 and 4 in the same way. Example: 0 wraps to 4 and becomes 3.
          if (gameVars[61] == 1) {
            gameVars[61] = 0;
          } else if (gameVars[61] == 4) {
            gameVars[61] = 3;
          }
        } else if (isKeyDown(1 << keyActions[0])) {
          gameVars[56] = 0;
          gameVars[3] = 35;
        }
        break;
        case 27: {
          int lastEntry;
          // The selection range is capped at 0 to 4 even if settings[4] is larger.
          if ((lastEntry = settings[4]) > 4) {
            lastEntry = 4;
          }

          if (isKeyDown(1 << keyActions[4])) {
            gameVars[43] = gameVars[43] >= lastEntry ? 0 : gameVars[43] + 1;
          } else if (isKeyDown(1 << keyActions[3])) {
            gameVars[43] = gameVars[43] <= 0 ? lastEntry : gameVars[43] - 1;
          } else if (isKeyDown(1 << keyActions[0])) {
            if (gameVars[43] <= settings[4]) {
              gameVars[3] = 9;
              canUpgrade = gameVars[43] == 0;
              gameVars[44] = 0;
              // Skip forward past one 64-terminated script block per selected entry.
              for (int j = 0; j < gameVars[43]; j++) {
                while (scriptRows[gameVars[44]][0] != 64) {
                  gameVars[44]++;
                }

                gameVars[44]++;
              }
              // startScene runs only for entries 0, 1 and 3.
              if (gameVars[43] < 4 && gameVars[43] != 2) {
                startScene(0 + gameVars[43], 38);
                setMessages(" ", " ");
              }
            }
          }
          break;
        }
        case 29:
        if (isKeyDown(1 << keyActions[3] | 1 << keyActions[4])) {
          settingsPage = settingsPage == 0 ? 1 : 0;
          gameVars[5] = settingsPage == 0 ? 0 : 3;
        }
        if (isKeyDown(1 << keyActions[1])) {
          int rowCount;
          if (languageFixed == 1) {
            // The row count comes from menuRows[0], with one row fewer on languageFixed 1. The cursor
            // wraps over 0 to rowCount - 1.
            rowCount = menuRows[0].length - 2;
          } else {
            rowCount = menuRows[0].length - 1;
          }
          gameVars[5] = gameVars[5] <= 0 ? rowCount - 1 : gameVars[5] - 1;
          if (gameVars[5] > 2) {
            settingsPage = 1;
          } else {
            settingsPage = 0;
          }
        } else if (isKeyDown(1 << keyActions[2])) {
          int rowCount;
          if (languageFixed == 1) {
            rowCount = menuRows[0].length - 2;
          } else {
            rowCount = menuRows[0].length - 1;
          }
          gameVars[5] = gameVars[5] >= rowCount - 1 ? 0 : gameVars[5] + 1;
          if (gameVars[5] > 2) {
            settingsPage = 1;
          } else {
            settingsPage = 0;
          }
        } else if (isKeyDown(1 << keyActions[0])) {
          if (gameVars[5] == 0) {
            if (isKeyDown(1 << keyActions[3])) {
              settings[5] = settings[5] != 0 ? settings[5] - 1 : 2;
            } else {
              settings[5] = settings[5] != 2 ? settings[5] + 1 : 0;
            }
            saveSetting(5);
          } else if (gameVars[5] == 1) {
            settings[2] = (settings[2] + 1) % 2;
            saveSetting(2);
          } else if (gameVars[5] == 2) {
            if (isKeyDown(1 << keyActions[3])) {
              if (--settings[1] < 0) {
                settings[1] = 5;
              }
            } else if (++settings[1] > 5) {
              settings[1] = 0;
            }
            saveSetting(1);
          } else if (gameVars[5] == 3) {
            settings[3] = (settings[3] + 1) % 2;
            saveSetting(3);
          } else if (gameVars[5] == 4) {
            gameVars[4] = 4;
            setMessages(getString(92, 0), softKeyLabels[1]);
          } else if (gameVars[5] == 6 || gameVars[5] == 5) {
            if (isKeyDown(1 << keyActions[3])) {
              setLanguage(settings[16] != 0 ? settings[16] - 1 : 4);
            } else {
              setLanguage(settings[16] != 4 ? settings[16] + 1 : 0);
            }
            saveSetting(16);
            setMessages(getString(92, 1), " ");
          }
        }
        break;
        case 35:
        if (gameVars[56] == 0) {
          gameVars[57] = 11;
          setMessages(" ", " ");
          // settings[6] is rewritten and applied only when the chosen level changed.
          if (gameVars[61] != settings[6]) {
            settings[6] = gameVars[61];
            saveSetting(6);
          }

          gameVars[56]++;
        } else {
          if (gameVars[56] <= gameVars[57]) {
            if (runLoadPhase()) {
              gameVars[56]++;
            }
            break;
          }
          // After 11 load phases, control passes to state 7.
          gameVars[3] = 7;
        }
        break;
        case 95:
        setScreen(97);
        setMessages(" ", softKeyLabels[1]);
        break;
        case 96:
        if (isKeyDown(1 << keyActions[4])) {
          gameVars[45] = gameVars[45] < 9 ? gameVars[45] + 1 : 0;
          resetTextState();
        } else if (isKeyDown(1 << keyActions[3])) {
          gameVars[45] = gameVars[45] > 0 ? gameVars[45] - 1 : 9;
          resetTextState();
        } else if (isKeyDown(1 << keyActions[0])) {
          resetTextState();
          showTitleMenu();
        }
        break;
        case 97:
        if (isKeyDown(1 << keyActions[0])) {
          if (gameVars[48] == 0) {
            setMessages(getString(92, 1), " ");
            // A settings[6] of -1 means no level was chosen yet, and the selection then starts at
            // 0.
            if (settings[6] != -1) {
              gameVars[61] = settings[6];
            } else {
              gameVars[61] = 0;
            }
            gameVars[3] = 26;
            gameVars[94] = 1;
            redrawLives = true;
            gameVars[68] = 0;
            gameVars[95] = 3;
            gameVars[65] = 0;
            gameVars[102] = 0;
            canUpgrade = true;
            gameVars[28] = 0;
            gameVars[27] = 0;
            gameVars[63] = 0;
            gameVars[64] = 0;
            initKeyMasks();
            clearAttributes();
          } else if (gameVars[48] == 1) {
            gameVars[3] = 31;
            setMessages(getString(92, 1), " ");
          } else if (gameVars[48] == 2) {
            gameVars[3] = 29;
            setMessages(getString(92, 1), " ");
          } else if (gameVars[48] == 3) {
            gameVars[3] = 523;
            setMessages(getString(92, 1), " ");
          }
        } else if (isKeyDown(1 << keyActions[4])) {
          // gameVars[48] cycles through 0 to 3.
          gameVars[48] = (gameVars[48] + 1) % 4;
        } else if (isKeyDown(1 << keyActions[3])) {
          gameVars[48] = gameVars[48] == 0 ? 3 : gameVars[48] - 1;
        }
        break;
        default: {
          updateFrame();
          if (!enemyImagesReleased && enemiesCleared && !bossStarted) {
            enemyImagesReleased = true;
            releaseImages();
          }

          for (int i = 0; i < enemyGroupLoads.length; i++) {
            // A flag of 1 means a load is pending. It is cleared before loading, so each request
            // loads the group once.
            if (enemyGroupLoads[i] == 1) {
              enemyGroupLoads[i] = 0;
              loadResourceChunks(animImageIds[i], animImageData[i]);
            }
          }

          for (int i = 0; i < effectGroupLoads.length; i++) {
            if (effectGroupLoads[i] == 1) {
              effectGroupLoads[i] = 0;
              loadResourceChunks(effectImageIds[i], effectImageData[i]);
            }
          }

          int screen;
          // Hit checks run only in these play states, over the first gameVars[85] entries of
          // drawOrder, which hold sprite indices.
          if ((screen = gameVars[3]) >= 12 && screen <= 17 || screen >= 21 && screen <= 24 || screen == 28
              || screen == 32 || screen == 38 || screen == 39 || screen == 40 || screen == 41
              || screen == 44) {
            for (int j = 0; j < gameVars[85]; j++) {
              int index = drawOrder[j];
              if (spriteActive[index]
                  && !spriteHidden[index]
                  && spriteIds[index] != -1
                  && actionIds[index] < 8192) {
                loadSpriteLayerImages(spriteIds[index], posX[index] + drawOffsetX[index], paletteVariant[index]);
              }
            }
          }

          if (reloadFlag == 1) {
            reloadFlag = 0;
            // Slot 0 is left untouched. Only slots 1 to 93 are reset.
            for (int j = 1; j < 94; j++) {
              spriteType[j] = 0;
            }

            for (int j = 1; j < 94; j++) {
              deactivateSprite(j);
            }

            stopMusic();
            clearLevelImages();
            recordHighScore(settings[6]);
            // Setting systemScreen freezes the state machine from the next tick.
            systemScreen = 5;
            gameVars[61] = -1;
          }
          break;
        }
      }

      // fontReloads counts down one loadFonts call per tick once graphics exist. State 4 sets it
      // to 2 and clears currentGraphics.
      if (fontReloads > 0 && currentGraphics != null) {
        fontReloads--;
        loadFonts();
        dirty = true;
      }

      updateIdle = true;
      return;
    } catch (Exception e) {
      e.printStackTrace();
      updateIdle = true;
      return;
    }
  }

  private static void setLanguage(int language) {
    settings[16] = language;
  }

  /** The screen that the previous updateFrame ran, so that a screen's first frame is known. */
  public static int frameScreen = -1;

  /**
   * The frame driver of every screen that updateGame hands on: stage start, play, scenes,
   * scripted exits, the results and final tallies, continue, game over and the ending.
   */
  private void updateFrame() {
    boolean entered = frameScreen != gameVars[3];
    frameScreen = gameVars[3];
    switch (gameVars[3]) {
      case 9:
        // Stage start: the loader fetches the stage's images (state 25) and comes back to 10.
        // Past the last stage, the row after the stage intros is the ending's scene.
        if (gameVars[43] > 5) {
          startScene(gameVars[43], 38);
        } else {
          // The stage starts from clear tables, as setScreen(9) and scene op 0x93 leave them; the
          // last stage's boss would otherwise still lie dead in its slot and end the new stage.
          clearArrays();
          openLevel(10, gameVars[43]);
        }
        break;
      case 10:
        resetLevel();
        loadStartImages();
        bossStarted = false;
        animationsOn = true;
        // Stages whose intro does not run before the load (rows 2, 4 and 5) play it on the
        // loaded stage; it brings the player in and ends with 0x84 (state 12).
        if (gameVars[43] == 2 || gameVars[43] >= 4) {
          startScene(gameVars[43], 38);
        } else {
          gameVars[3] = 12;
        }
        break;
      case 12:
        // The stage's first play frame: the first frame drawn starts the stage music.
        stageMusicPending = true;
        dirty = true;
        gameVars[3] = 13;
        setMessages(getString(92, 1), getString(92, 2));
        updatePlay();
        break;
      case 13:
      case 23:
        updatePlay();
        break;
      case 38:
        // A scene: the script moves the actors; nobody fights. The mount carries a riding player.
        if ((gameVars[65] & 1) != 0 && spriteType[gameVars[91]] == 16 && state[gameVars[91]] == 0) {
          updateMount(gameVars[91]);
        }
        updateScene();
        updateMissiles();
        sortSprites();
        buildRenderList(levelFrameData);
        break;
      case 28:
      case 39:
      case 40:
      case 44:
        // Scripted stage exit: the player walks off the screen, then the stage's outro scene.
        posX[0] += facesRight[0] ? 5 : -5;
        sortSprites();
        buildRenderList(levelFrameData);
        if (posX[0] > 272 || posX[0] < -32) {
          startScene(16 + gameVars[43], 38);
        }
        break;
      case 24:
        // Stage results: the bonuses are counted into the score, then the next stage.
        if (entered) {
          computeScore();
          gameVars[23] = 24;
          dirty = true;
        }
        if (gameVars[70] > 0) {
          awardPoints();
        } else if (--gameVars[23] <= 0 || isKeyDown(1 << keyActions[0])) {
          nextStageSetup();
        }
        break;
      case 41:
        // Final tally (set up by script 0x8c), then the ending.
        if (--gameVars[23] <= 0 || isKeyDown(1 << keyActions[0])) {
          addScore(gameVars[70], false);
          recordHighScore(settings[6]);
          initLevelData();
        }
        break;
      case 43:
        updateEnding(entered);
        break;
      case 42:
        // The last life is gone: the continue screen asks.
        stopMusic();
        continueLoading = 0;
        gameVars[88] = 0;
        gameVars[61] = settings[6];
        gameVars[3] = 32;
        setMessages(" ", " ");
        break;
      case 32:
        updateContinue();
        break;
      case 17:
      case 45:
        // Game over and the end picture stay for gameVars[23] frames, then the title.
        sortSprites();
        if (--gameVars[23] <= 0 || isKeyDown(1 << keyActions[0])) {
          clearLevelImages();
          showTitleMenu();
        }
        break;
      default:
        break;
    }
  }

  // One frame of play: input, timers, the player, the enemies, objects, shots, scrolling.
  private void updatePlay() {
    dirPressed[0] = isActionPressed(keyMasks[5]);
    dirPressed[1] = isActionPressed(keyMasks[3]);
    dirPressed[2] = isActionPressed(keyMasks[6]);
    dirPressed[3] = isActionPressed(keyMasks[4]);
    gameVars[22] = 0;
    gameVars[86] = 0;
    int[] timers = { 27, 28, 60, 75, 84, 97 };
    for (int t = 0; t < timers.length; t++) {
      if (gameVars[timers[t]] > 0) {
        gameVars[timers[t]]--;
      }
    }
    for (int i = 0; i < 94; i++) {
      if (cooldown[i] > 0 && cooldown[i] < 65535) {
        cooldown[i]--;
      }
    }
    // The level time counts down once a second (12 frames); at 0 the player goes down.
    if (gameVars[46] > 0 && ++gameVars[47] >= 12) {
      gameVars[47] = 0;
      if (--gameVars[46] == 0 && gameVars[25] != 5) {
        hitPoints[0] = 0;
        killPlayer(facesRight[0] ? -4 : 4);
      }
    }
    for (int i = 33; i < 65; i++) {
      // A waiting object shows once it comes within x 272, as spawnLevelObjects enables the first.
      if (spriteType[i] != 0 && spriteType[i] != 28 && state[i] == 0 && posX[i] <= 272) {
        spriteActive[i] = true;
      }
    }
    if ((gameVars[65] & 1) != 0) {
      updateMountedPlayer();
    } else {
      updatePlayerOnFoot(keyStates[0]);
    }
    if (spriteActive[93]) {
      alignWeaponOverlay(93);
    }
    enemiesCleared = true;
    for (int i = 1; i < 33; i++) {
      int type = spriteType[i];
      if (type >= 2 && type <= 8) {
        updateEnemy(i);
      } else if (type >= 9 && type <= 14) {
        updateBoss(i);
      }
      if (type >= 2 && type <= 14) {
        tickKnockMeter(i);
        enemiesCleared = false;
      }
    }
    if (!enemiesCleared) {
      showGoArrow = false;
    }
    for (int i = 33; i < 65; i++) {
      // Broken crates (state 8) and popped weapons (state 10) fly in an arc until they land.
      if (spriteType[i] != 0 && (state[i] == 8 || state[i] == 10)) {
        posX[i] += velX[i];
        posZ[i] += velZ[i];
        velZ[i] += 256;
        if (velZ[i] > 0 && posZ[i] >= 0) {
          posZ[i] = 0;
          if (state[i] == 10 && spriteType[i] >= 43 && spriteType[i] <= 50 && gameVars[43] != 3) {
            state[i] = 0;
            spriteFlags[i] |= 8;
          } else {
            spriteType[i] = 0;
            deactivateSprite(i);
          }
        }
      }
    }
    for (int i = 65; i < 89; i++) {
      if (spriteType[i] == 16) {
        updateMount(i);
      }
    }
    updateMissiles();
    for (int i = 89; i < 93; i++) {
      // A script trigger starts its scene once the view has passed its x.
      if (spriteType[i] == 192 && (gameVars[77] == 2 ? -gameVars[14] <= gravity[i] : -gameVars[14] >= gravity[i])) {
        spriteType[i] = 0;
        startScene(spriteSubtype[i], 38);
      }
    }
    if (gameVars[3] == 13) {
      if (gameVars[77] == 2) {
        followPlayerLeftward();
      } else {
        followPlayerRightward();
      }
    }
    sortSprites();
    buildRenderList(levelFrameData);
  }

  // Shots, sparks, stars, after-images and knocked-away weapons: they fly, hit and vanish.
  private void updateMissiles() {
    for (int i = 1; i < 89; i++) {
      int type = spriteType[i];
      if (type < 64 || type > 75 && type != 254 && type != 256) {
        continue;
      }
      boolean gone = false;
      if (type <= 69 || type == 75 || type == 254) {
        // A type-64 shot held by its thrower (state 1) waits for it to let go; a type-65/66
        // shot knocked away (state 1, releaseProjectile) drops for its stateTimer frames.
        if (state[i] == 1 && type == 64) {
          continue;
        }
        // spawnSprite clears neither velZ nor accelZ: only the spawns that set them are read.
        // Types 65/66 get their fall (accelZ) and a knocked-away shot its own (0); type-64 shots
        // fall like the type-65 shot (64), weapons knocked away (254) like the popping objects
        // (256); type-67 shots, given no velZ, fly level; the mount's shot (75), given no speed,
        // runs the way it faces.
        if (type == 75) {
          posX[i] += facesRight[i] ? -10 : 10;
        } else {
          posX[i] += velX[i];
          if (type != 67) {
            posZ[i] += velZ[i];
            velZ[i] += type == 65 || type == 66 ? accelZ[i] : type == 64 ? 64 : type == 254 ? 256 : 0;
          }
        }
        gone = posX[i] < -64 || posX[i] > 304 || type != 75 && type != 67 && velZ[i] > 0 && posZ[i] >= 0;
        if (state[i] == 1) {
          gone |= --stateTimer[i] <= 0;
        } else if (type >= 64 && type <= 67) {
          // An enemy shot hits the player when it passes through the player's spot.
          gameVars[49] = posX[0] - posX[i];
          gameVars[50] = posY[0] - posY[i];
          gameVars[51] = 20;
          gameVars[52] = 10;
          gameVars[53] = 10;
          gone |= tryHitPlayerInRange(i, true);
        } else if (type != 254) {
          int target = findNearbySprite(i, 20, 10);
          if (target != 0) {
            // Arrows and thrown weapons carry their damage; the mount's shot uses the rider's.
            applyDamage(target, type == 75 ? attackDamage[0] : gravity[i]);
            addScore(reward[i], true);
            handleHurt(target, true, 3);
            spawnEffectAt(posX[target], posY[target] - 24);
            gone |= type != 75;
          }
        }
      } else if (type == 74) {
        // Dizzy stars last 36 frames.
        gone = ++stateTimer[i] > 36;
      } else {
        gone = frameTimer[i] < 0;
      }
      if (gone) {
        spriteType[i] = 0;
        deactivateSprite(i);
      }
    }
  }

  // The continue screen: choose a character and yes or no; yes goes on with fresh lives.
  private void updateContinue() {
    if (continueLoading == 1) {
      // Loading the chosen character's skeleton, as state 35's last phase does.
      if (gameVars[56] <= gameVars[57]) {
        if (runLoadPhase()) {
          gameVars[56]++;
        }
        return;
      }
      continueLoading = 0;
      gameVars[94] = 1;
      gameVars[67] = 0;
      gameVars[68] = 0;
      gameVars[3] = 13;
      respawnPlayer();
      dirty = true;
      setMessages(getString(92, 1), getString(92, 2));
      return;
    }
    if (isKeyDown(1 << keyActions[1] | 1 << keyActions[2])) {
      gameVars[88] ^= 1;
    } else if (isKeyDown(1 << keyActions[4])) {
      gameVars[61] = gameVars[61] == 0 ? 2 : gameVars[61] == 2 ? 3 : 0;
    } else if (isKeyDown(1 << keyActions[3])) {
      gameVars[61] = gameVars[61] == 3 ? 2 : gameVars[61] == 2 ? 0 : 3;
    } else if (isKeyDown(1 << keyActions[0])) {
      if (gameVars[88] == 0) {
        continueLoading = 1;
        gameVars[56] = 12;
        gameVars[57] = 11;
        if (gameVars[61] != settings[6]) {
          settings[6] = gameVars[61];
          saveSetting(6);
          // run() swaps in the new character's image blob; its skeleton loads here after.
          busy = true;
          gameVars[56] = 11;
        }
      } else {
        startStage(17);
      }
    }
  }

  // The ending's bonus stage: the intro, a timed round in which each press of fire knocks down
  // one of the gameVars[116] objects (the second pile first), its count, the totals, the title.
  private void updateEnding(boolean entered) {
    int actor = gameVars[111];
    int piece = gameVars[113];
    if (entered || gameVars[114] == 5) {
      gameVars[114] = 0;
      gameVars[118] = 0;
      gameVars[119] = 0;
      gameVars[120] = 0;
      spriteActive[piece] = false;
    }
    sortSprites();
    buildRenderList(levelFrameData);
    boolean fire = isKeyDown(1 << keyActions[0]);
    if (gameVars[114] == 0) {
      if (fire) {
        gameVars[114] = 1;
      }
    } else if (gameVars[114] == 1) {
      if (fire && gameVars[116] > 0) {
        int hit = --gameVars[116];
        if (hit >= 5) {
          gameVars[119]++;
        } else {
          gameVars[120]++;
        }
        setSpriteAction(actor, 28);
        setSpriteAction(piece, 441);
        posX[piece] = bonusMarkerX[hit];
        posY[piece] = bonusMarkerY[hit];
      } else if (frameTimer[piece] < 0) {
        spriteActive[piece] = false;
      }
      if (--gameVars[115] <= 0 || gameVars[116] == 0) {
        gameVars[114] = 4;
        gameVars[23] = 24;
      }
    } else if (gameVars[114] == 4) {
      if (--gameVars[23] <= 0) {
        gameVars[69] = gameVars[119] * 1000;
        gameVars[71] = gameVars[120] * 2000;
        gameVars[70] = gameVars[69] + gameVars[71];
        gameVars[118] = 24;
        gameVars[114] = 2;
      }
    } else if (gameVars[114] == 2) {
      if (--gameVars[118] < 0 && fire) {
        gameVars[69] = gameVars[70];
        gameVars[71] = gameVars[115] / bonusTimeDivisor * 100;
        gameVars[70] = gameVars[69] + gameVars[71];
        gameVars[118] = 0;
        gameVars[114] = 3;
      }
    } else if (gameVars[70] > 0) {
      awardPoints();
    } else {
      gameVars[118] = -1;
      if (fire) {
        recordHighScore(settings[6]);
        clearLevelImages();
        showTitleMenu();
      }
    }
  }

  // Stops whatever the player was doing before a scripted exit.
  private static void stopActions() {
    gameVars[25] = 0;
    velX[0] = 0;
    velY[0] = 0;
    velZ[0] = 0;
    stateTimer[0] = 0;
  }

  // The type-12 boss entrance: the player, placed above the screen, drops in onto the ground.
  private static void prepareEntrance() {
    posZ[0] = (posY[0] - 200) << 8;
    posY[0] = 200;
    velZ[0] = 0;
    gameVars[25] = 36;
  }

  // Ends the power-up, invincibility and HUD timers before the boss scene.
  private static void killTimeouts() {
    gameVars[27] = 0;
    gameVars[28] = 0;
    gameVars[84] = 0;
  }

  // Seeds the random numbers from the clock.
  private static void seedRandom() {
    gameVars[8] = (int) (System.currentTimeMillis() & 32767);
  }

    public static int frameCount;

    public static boolean dirty2;

    public static boolean messageBoxShown;

    // -------------------------------------------------------------------------
    // Sprite and overlay helpers

    /**
     * Draws a sprite list at the specified y offset with horizontal culling.
     *
     * @param spriteList sprite entries as 3-value groups (type, x, y)
     * @param baseY vertical rendering offset
     */
    private static void drawSprites(CanvasGraphics gc, short[] spriteList, int baseY) {
        if (gameVars[77] >= 4 && gameVars[77] <= 8) {
            gc.setColor(77 << 16 | 60 << 8 | 10);
            gc.drawLine(0, 239, 239, 239);
        } else if (gameVars[77] == 10) {
            gc.setColor(0);
            gc.drawLine(0, baseY, 239, baseY);
        }
        // Walks the list back to front in (type, x, y) triples, so its length must be a multiple
        // of 3 and later entries are drawn first.
        for (int idx = spriteList.length - 3; idx >= 0; idx -= 3) {
            short type = spriteList[idx];
            int x = spriteList[idx + 1];
            int y = spriteList[idx + 2];
            // Types 512 to 1023 are never drawn. Types 1024 and up index mirroredImageIds by their low 10
            // bits and are drawn transformed, anchored at their right edge.
            if (type < 512 || type >= 1024) {
                int width;
                if (type >= 1024) {
                    width = getImageWidth(mirroredImageIds[type & 1023]);
                    x -= width;
                } else {
                    width = getImageWidth(imageSlots[type]);
                    // Entry 357 is drawn twice, 13 pixels apart, when gameVars[77] is 9, so its
                    // culling width grows by 13 to match.
                    if (gameVars[77] == 9 && idx == 357) {
                        width += 13;
                    }
                }
                // Culls against x shifted by gameVars[14], keeping anything at least partly on
                // screen, with a 2-pixel margin on the right.
                if (x + gameVars[14] > -width && x + gameVars[14] < screenWidth + 2) {
                    if (type < 512) {
                        if (gameVars[77] == 9 && idx == 357) {
                            drawImage(gc, imageSlots[type], x + gameVars[14], y + baseY);
                            x += 13;
                        }
                        if (gameVars[77] == 1) {
                            if (idx == 6) {
                                gc.setColor(56 << 16 | 33 << 8 | 18);
                                gc.fillRectangle(x + gameVars[14] + width - 2, y + baseY + 30, 2, 18);
                            } else if (idx == 9) {
                                gc.setColor(84 << 16 | 102 << 8 | 135);
                                gc.fillRectangle(x + gameVars[14] + width - 2, y + baseY + 4, 2, 5);
                            }
                        }
                        if (gameVars[77] == 6 && imageSlots[type] >= 463 && imageSlots[type] <= 466) {
                            // Frames 463 to 466 are drawn one pixel lower when gameVars[77] is 6.
                            y++;
                        }
                        drawImage(gc, imageSlots[type], x + gameVars[14], y + baseY);
                    } else if (type >= 1024) {
                        drawImageTransformed(gc, mirroredImageIds[type & 1023], x + gameVars[14], y + baseY, Sprite.TRANS_MIRROR);
                    }
                }
            }
        }
    }

    /**
     * Draws a centered title text with drop shadow.
     *
     * @param text string to render
     * @param y pixel y coordinate
     */
    private static void drawTitle(CanvasGraphics gc, String text, int y) {
        int offsetY = textOffsetY;
        if (drawingHud) {
            offsetY = 0;
        }
        gc.setColor(96 << 16 | 96 << 8 | 255);
        // The shadow is drawn first, one pixel down and right, then the face on top.
        gc.drawTextAdjusted(text, decodeIndex(120) + 1, decodeIndex(y + offsetY) + 1, Graphics.TOP | Graphics.HCENTER, false);
        gc.setColor(255 << 16 | 255 << 8 | 255);
        gc.drawTextAdjusted(text, decodeIndex(120), decodeIndex(y + offsetY), Graphics.TOP | Graphics.HCENTER, false);
    }

    private static void drawTitleShaded(CanvasGraphics gc, String text, int y, int r, int g, int b, int shadowR, int shadowG, int shadowB) {
        int offsetY = textOffsetY;
        if (drawingHud) {
            offsetY = 0;
        }
        gc.setRgbColor(shadowR, shadowG, shadowB);
        gc.drawTextAdjusted(text, decodeIndex(121), decodeIndex(y + offsetY) + 1, Graphics.TOP | Graphics.HCENTER, false);
        gc.setRgbColor(r, g, b);
        gc.drawTextAdjusted(text, decodeIndex(120), decodeIndex(y + offsetY), Graphics.TOP | Graphics.HCENTER, false);
    }

    /**
     * Draws text with drop shadow using the font.
     *
     * @param text string to render
     * @param x pixel x coordinate (left edge)
     * @param y pixel y coordinate
     */
    private static void drawShadowText(CanvasGraphics gc, String text, int x, int y) {
        int offsetY = textOffsetY;
        if (drawingHud) {
            offsetY = 0;
        }
        gc.setColor(96 << 16 | 96 << 8 | 255);
        gc.drawTextAdjusted(text, decodeIndex(x) + 1, decodeIndex(y + offsetY) + 1, Graphics.TOP | Graphics.LEFT, false);
        gc.setColor(255 << 16 | 255 << 8 | 255);
        gc.drawTextAdjusted(text, decodeIndex(x), decodeIndex(y + offsetY), Graphics.TOP | Graphics.LEFT, false);
    }

    /**
     * Draws white text with an olive shadow.
     *
     * @param text string to render
     * @param x pixel x coordinate (anchored right)
     * @param y pixel y coordinate
     */
    private static void drawGoldText(CanvasGraphics gc, String text, int x, int y) {
        int offsetY = textOffsetY;
        if (drawingHud) {
            offsetY = 0;
        }
        gc.setRgbColor(128, 128, 0);
        gc.drawTextAdjusted(text, decodeIndex(x) + 1, decodeIndex(y + offsetY) + 1, Graphics.TOP | Graphics.RIGHT, false);
        gc.setColor(255 << 16 | 255 << 8 | 255);
        gc.drawTextAdjusted(text, decodeIndex(x), decodeIndex(y + offsetY), Graphics.TOP | Graphics.RIGHT, false);
    }

    /**
     * Draws text at the right edge of the screen with an olive shadow.
     *
     * @param text string to render
     * @param y pixel y coordinate
     * @param rightEdge right margin in pixels
     */
    private static void drawRightText(CanvasGraphics gc, String text, int y, int rightEdge) {
        int offsetY = textOffsetY;
        if (drawingHud) {
            offsetY = 0;
        }
        gc.setRgbColor(128, 128, 0);
        // The right edge is measured from screenWidth, and only y goes through decodeIndex.
        gc.drawTextAdjusted(text, screenWidth - rightEdge + 1, decodeIndex(y + offsetY) + 1, Graphics.TOP | Graphics.RIGHT, false);
        gc.setColor(255 << 16 | 255 << 8 | 255);
        gc.drawTextAdjusted(text, screenWidth - rightEdge, decodeIndex(y + offsetY), Graphics.TOP | Graphics.RIGHT, false);
    }

    /**
     * Draws a multi-line text block with scrolling and word wrapping, at most 8 rows.
     *
     * @param lines text lines
     * @param x left margin in pixels
     * @param y pixel y coordinate of the first line
     */
    private void drawTextBlock(CanvasGraphics gc, String[] lines, int x, int y) {
        int rows = 0;
        int indent = 0;

        scan:
        for (int idx = cursorRow; idx < lines.length; idx++) {
            // Lines are normalized in place, so the caller's array keeps the rewritten text on
            // later repaints.
            if (lines[idx] != null) {
                if (lines[idx].startsWith("   /    /    /")) {
                    // Drops the first 19 characters and prefixes two spaces, so the line is
                    // handled as a continuation below.
                    lines[idx] = "  " + lines[idx].substring(19);
                }
                if (lines[idx].trim().startsWith("(")) {
                    lines[idx] = lines[idx].trim();
                }
                if (lines[idx].startsWith("<")) {
                    if (rows >= 8) {
                        break;
                    }
                    drawOutlinedText(gc, lines[idx], y + gameVars[11] * rows++, 0);
                } else if (lines[idx].startsWith("  ")) {
                    // A continuation that fits after the previous wrapped line's tail (indent)
                    // shares that row instead of taking a new one.
                    if (indent != 0 && font.stringWidth(lines[idx].trim()) + indent < screenWidth - 5) {
                        rows--;
                    }
                    lines[idx] = collapseSpaces(lines[idx].trim());
                    if (font.stringWidth(lines[idx]) > screenWidth - 5) {
                        String[] wrapped = splitWords(lines[idx], screenWidth - 5, font);
                        for (int j = 0; j < wrapped.length; j++) {
                            if (rows >= 8) {
                                break scan;
                            }
                            drawRightText(gc, wrapped[j], y + gameVars[11] * rows++, 4);
                        }
                    } else {
                        if (rows >= 8) {
                            break;
                        }
                        drawRightText(gc, lines[idx], y + gameVars[11] * rows++, 4);
                    }
                } else {
                    int sep;
                    // For "label: value" lines, the label is drawn left and the value
                    // right-aligned on the same row. The value moves to the next row when both
                    // together exceed the width.
                    if ((sep = lines[idx].indexOf(": ")) != -1) {
                        if (rows >= 8) {
                            break;
                        }
                        drawShadowText(gc, lines[idx].substring(0, sep + 1), x, y + gameVars[11] * rows);
                        if (font.stringWidth(lines[idx].substring(0, sep + 1).trim() + lines[idx].substring(sep + 1).trim()) > screenWidth - 5) {
                            rows++;
                        }
                        if (font.stringWidth(lines[idx].substring(sep + 1).trim()) > screenWidth - 5) {
                            String[] wrapped = splitWords(lines[idx].substring(sep + 1).trim(), screenWidth - 5, font);
                            for (int j = 0; j < wrapped.length; j++) {
                                if (rows >= 8) {
                                    break scan;
                                }
                                drawRightText(gc, wrapped[j], y + gameVars[11] * rows++, 4);
                            }
                        } else {
                            if (rows >= 8) {
                                break;
                            }
                            drawRightText(gc, lines[idx].substring(sep + 1).trim(), y + gameVars[11] * rows++, 4);
                        }
                        indent = 0;
                    } else {
                        int markerPos;
                        // Same split on indentMarker. Wrapped label lines after the first are
                        // indented by 20 pixels.
                        if ((markerPos = lines[idx].indexOf(indentMarker)) != -1) {
                            if (font.stringWidth(lines[idx].substring(0, markerPos).trim()) > screenWidth - 5) {
                                String[] wrapped = splitWords(lines[idx].substring(0, markerPos).trim(), screenWidth - 5, font);
                                for (int j = 0; j < wrapped.length; j++) {
                                    if (rows >= 8) {
                                        break scan;
                                    }
                                    drawShadowText(gc, wrapped[j], x + (j == 0 ? 0 : 20), y + gameVars[11] * rows++);
                                }
                            } else {
                                if (rows >= 8) {
                                    break;
                                }
                                drawShadowText(gc, lines[idx].substring(0, markerPos), x, y + gameVars[11] * rows);
                                if (font.stringWidth(lines[idx].substring(0, markerPos).trim() + lines[idx].substring(markerPos).trim()) > screenWidth - 5) {
                                    rows++;
                                }
                            }
                            if (font.stringWidth(lines[idx].substring(markerPos).trim()) > screenWidth - 5) {
                                String[] wrapped = splitWords(lines[idx].substring(markerPos).trim(), screenWidth - 5, font);
                                for (int j = 0; j < wrapped.length; j++) {
                                    if (rows >= 8) {
                                        break scan;
                                    }
                                    drawRightText(gc, wrapped[j], y + gameVars[11] * rows++, 4);
                                }
                            } else {
                                if (rows >= 8) {
                                    break;
                                }
                                drawRightText(gc, lines[idx].substring(markerPos).trim(), y + gameVars[11] * rows++, 4);
                            }
                            indent = 0;
                        } else if (font.stringWidth(lines[idx]) > screenWidth - 5) {
                            String[] wrapped = splitWords(lines[idx], screenWidth - 5, font);
                            if (rows >= 8) {
                                break;
                            }
                            drawShadowText(gc, wrapped[0], x, y + gameVars[11] * rows++);
                            indent = 0;
                            for (int j = 1; j < wrapped.length; j++) {
                                if (rows >= 8) {
                                    break scan;
                                }
                                drawShadowText(gc, wrapped[j], x + 20, y + gameVars[11] * rows++);
                                indent = font.stringWidth(wrapped[j]) + 20;
                            }
                            // wrapped plain lines skip the last-line adjustment below
                            continue;
                        } else {
                            if (rows >= 8) {
                                break;
                            }
                            drawShadowText(gc, lines[idx], x, y + gameVars[11] * rows++);
                            indent = 0;
                        }
                    }
                }

                // Takes back the last line's row so that a block ending exactly on the eighth row
                // shows no down arrow.
                if (idx == lines.length - 1) {
                    rows--;
                }
            }
        }

        // Eight drawn rows means more text may follow. canMoveDown and canMoveUp gate moving
        // cursorRow.
        if (rows >= 8) {
            canMoveDown = true;
            gc.drawImageRegion(arrowImage, 0, 0, 9, 5, Sprite.TRANS_ROT180, 110, 236, Graphics.TOP | Graphics.LEFT);
        } else {
            canMoveDown = false;
        }

        if (cursorRow > 0) {
            canMoveUp = true;
            gc.drawImage(arrowImage, 121, 236, Graphics.TOP | Graphics.LEFT);
        } else {
            canMoveUp = false;
        }
    }

    private void drawTextBlockIndented(CanvasGraphics gc, String[] lines, int x, int y) {
        // The two-space marker holds only for this call and is restored afterwards, since
        // drawTextBlock reads the field.
        indentMarker = "  ";
        drawTextBlock(gc, lines, x, y);
        indentMarker = "   ";
    }

    /**
     * The y argument is used as the vertical position and scrollIndex only as the marquee counter
     * index, so scrollIndex must be 0 or 1.
     */
    private void drawOutlinedText(CanvasGraphics gc, String text, int y, int scrollIndex) {
        int offsetY = textOffsetY;
        if (drawingHud) {
            offsetY = 0;
        }
        int offset = textScrollOffset(text, scrollIndex);
        // Four one-pixel offsets in the shadow color form an outline before the white face is
        // drawn.
        gc.setColor(96 << 16 | 96 << 8 | 255);
        gc.drawTextAdjusted(text, offset + decodeIndex(120) + 1, decodeIndex(y + offsetY), Graphics.TOP | Graphics.HCENTER, false);
        gc.drawTextAdjusted(text, offset + decodeIndex(120) - 1, decodeIndex(y + offsetY), Graphics.TOP | Graphics.HCENTER, false);
        gc.drawTextAdjusted(text, offset + decodeIndex(120), decodeIndex(y + offsetY) + 1, Graphics.TOP | Graphics.HCENTER, false);
        gc.drawTextAdjusted(text, offset + decodeIndex(120), decodeIndex(y + offsetY) - 1, Graphics.TOP | Graphics.HCENTER, false);
        gc.setColor(255 << 16 | 255 << 8 | 255);
        gc.drawTextAdjusted(text, offset + decodeIndex(120), decodeIndex(y + offsetY), Graphics.TOP | Graphics.HCENTER, false);
    }

    private void drawScrollingTitleShaded(CanvasGraphics gc, String text, int y, int r, int g, int b, int shadowR, int shadowG, int shadowB, int scrollIndex) {
        int offsetY = textOffsetY;
        if (drawingHud) {
            offsetY = 0;
        }
        int offset = textScrollOffset(text, scrollIndex);
        gc.setRgbColor(shadowR, shadowG, shadowB);
        gc.drawTextAdjusted(text, offset + decodeIndex(121), decodeIndex(y + offsetY) + 1, Graphics.TOP | Graphics.HCENTER, false);
        gc.setRgbColor(r, g, b);
        gc.drawTextAdjusted(text, offset + decodeIndex(120), decodeIndex(y + offsetY), Graphics.TOP | Graphics.HCENTER, false);
    }

    /** Returns the marquee offset for text wider than the screen and advances its counter. */
    private int textScrollOffset(String text, int index) {
        // index selects one of the two counters in marqueeCounters, so only 0 and 1 are valid.
        int width;
        if ((width = font.stringWidth(text)) > screenWidth) {
            int offset;
            // The swing is half the overflow plus a 50-pixel margin. The offset runs from +half
            // down to -half, one pixel per call, then the counter restarts. Text 300 wide on a
            // 240-wide screen swings from 55 to -55 over 111 calls.
            if ((offset = (width + 50 - screenWidth) / 2 - marqueeCounters[index]) <= -((width + 50 - screenWidth) / 2)) {
                marqueeCounters[index] = 0;
            } else {
                marqueeCounters[index]++;
            }
            return offset;
        }
        return 0;
    }

    private void resetTextState() {
        // pageStart is left as is; only the block cursor, its arrow flags and both marquee
        // counters reset.
        marqueeCounters[0] = 0;
        marqueeCounters[1] = 0;
        cursorRow = 0;
        canMoveDown = false;
        canMoveUp = false;
    }

    private static String collapseSpaces(String text) {
        int pos;
        // Each pass removes one space from the first double space until none remain, so "a   b"
        // becomes "a b".
        for (; (pos = text.indexOf("  ")) > -1; text = text.substring(0, pos) + text.substring(pos + 1)) {}
        return text;
    }

    /**
     * Draws text at a centered, right-aligned or left-aligned position.
     *
     * @param text string to render
     * @param x x position used unless centered
     * @param y pixel y coordinate
     * @param align alignment (0=left, 1=right, 2=center)
     * @return the given x position
     */
    private static int drawAlignedText(CanvasGraphics gc, String text, int x, int y, int align) {
        int offsetY = textOffsetY;
        if (drawingHud) {
            offsetY = 0;
        }
        // Centering ignores x and uses column 120. The returned x is the input unchanged.
        if (align == 2) {
            gc.drawText(text, 120, y + offsetY, Graphics.TOP | Graphics.HCENTER);
        } else if (align == 1) {
            gc.drawText(text, x, y + offsetY, Graphics.TOP | Graphics.RIGHT);
        } else {
            gc.drawText(text, x, y + offsetY, Graphics.TOP | Graphics.LEFT);
        }
        return x;
    }

    /**
     * Draws centered text with automatic word wrapping, optionally shadowed.
     *
     * @param text string to render (% is treated as a space)
     * @param y y coordinate
     * @param bottomUp if true, the last line is drawn at y and earlier lines above it
     * @param shadow if true, draw shadow
     */
    private static void drawWrappedText(CanvasGraphics gc, String text, int y, boolean bottomUp, boolean shadow) {
        if (font.stringWidth(text) > screenWidth - 2) {
            String[] parts = splitWords(text, screenWidth - 2, font);
            for (int i = 0; i < parts.length; i++) {
                // Centered text grows upward so the last line sits at y. Three lines with spacing
                // 12 at y = 100 land at 76, 88 and 100. Text that fits is drawn once at y either
                // way.
                if (bottomUp) {
                    if (shadow) {
                        gc.setColor(96 << 16 | 96 << 8 | 255);
                        gc.drawText(parts[i], decodeIndex(120) + 1, decodeIndex(y - (parts.length - 1 - i) * gameVars[11]) + 1, Graphics.TOP | Graphics.HCENTER);
                        gc.setColor(255 << 16 | 255 << 8 | 255);
                        gc.drawText(parts[i], decodeIndex(120), decodeIndex(y - (parts.length - 1 - i) * gameVars[11]), Graphics.TOP | Graphics.HCENTER);
                    } else {
                        gc.drawText(parts[i], 120, y - (parts.length - 1 - i) * gameVars[11], Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (shadow) {
                    gc.setColor(96 << 16 | 96 << 8 | 255);
                    gc.drawTextAdjusted(parts[i], decodeIndex(120) + 1, decodeIndex(y + i * gameVars[11]) + 1, Graphics.TOP | Graphics.HCENTER, false);
                    gc.setColor(255 << 16 | 255 << 8 | 255);
                    gc.drawTextAdjusted(parts[i], decodeIndex(120), decodeIndex(y + i * gameVars[11]), Graphics.TOP | Graphics.HCENTER, false);
                } else {
                    gc.drawText(parts[i], 120, y + i * gameVars[11], Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            if (shadow) {
                gc.setColor(96 << 16 | 96 << 8 | 255);
                gc.drawTextAdjusted(text, decodeIndex(120) + 1, decodeIndex(y) + 1, Graphics.TOP | Graphics.HCENTER, false);
                gc.setColor(255 << 16 | 255 << 8 | 255);
                gc.drawTextAdjusted(text, decodeIndex(120), decodeIndex(y), Graphics.TOP | Graphics.HCENTER, false);
            } else {
                gc.drawText(text, 120, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Splits text into lines for word wrapping.
     *
     * @param text string to split (% is treated as a space)
     * @param maxWidth maximum pixel width per line
     * @param font font used for measuring text width
     * @return array of wrapped lines
     */
    private static String[] splitWords(String text, int maxWidth, Font font) {
        int lastSpace = 0;
        int lineStart = 0;
        int count = 0;

        // The shared buffer holds a line for each character, more than the text can wrap to. Each
        // call replaces the buffer.
        wrappedLines = new String[text.length() + 1];
        String clean = text.replace('%', ' ');

        for (int i = 0; i < clean.length(); i++) {
            if (clean.charAt(i) == ' ') {
                // A line breaks at the previous space once the run up to the current space reaches
                // maxWidth. A single word wider than maxWidth stays whole on its line, as a line
                // with no space before it does not break.
                if (lastSpace > lineStart && font.stringWidth(clean.substring(lineStart, i)) >= maxWidth) {
                    wrappedLines[count++] = clean.substring(lineStart, lastSpace);
                    lineStart = lastSpace + 1;
                }
                lastSpace = i;
            }
        }

        // The tail is measured without its last character. The text must be non-empty, or this
        // substring throws.
        if (lastSpace > lineStart && font.stringWidth(clean.substring(lineStart, clean.length() - 1)) >= maxWidth) {
            wrappedLines[count++] = clean.substring(lineStart, lastSpace);
            lineStart = lastSpace + 1;
        }

        wrappedLines[count++] = clean.substring(lineStart);

        String[] result = new String[count];
        System.arraycopy(wrappedLines, 0, result, 0, result.length);
        return result;
    }

    private int drawWrappedLines(CanvasGraphics gc, String text, int y) {
        String[] parts = splitWords(text, screenWidth - 8, font);
        int i;
        for (i = 0; i < parts.length; i++) {
            // Parts still too wide after splitting, such as a single long word, scroll using
            // marquee counter 0.
            if (font.stringWidth(parts[i]) > screenWidth - 8) {
                drawScrollingTitleShaded(gc, parts[i], y, 255, 255, 255, 96, 96, 255, 0);
            } else {
                drawTitle(gc, parts[i], y);
            }
            y += gameVars[11];
        }
        return i;
    }

    private static int countWrappedLines(String text) {
        // Uses the same width as drawWrappedLines so the count matches the lines that method
        // draws.
        return splitWords(text, screenWidth - 8, font).length;
    }

    private void drawPagedText(CanvasGraphics gc, String text, int y) {
        String[] lines;
        // More than eight lines shows an eight-line window from pageStart with scroll arrows.
        // Otherwise all lines from pageStart are drawn and both scroll flags are cleared.
        if ((lines = splitWords(text, screenWidth - 6, font)).length > 8) {
            canScrollDown = false;
            for (int i = pageStart; i < lines.length; i++) {
                if (i - pageStart >= 8) {
                    canScrollDown = true;
                    gc.drawImageRegion(arrowImage, 0, 0, 9, 5, Sprite.TRANS_ROT180, 110, scaleForDisplay(screenHeight - 32 - 5), Graphics.TOP | Graphics.LEFT);
                    break;
                }
                drawTitle(gc, lines[i], y);
                y += gameVars[11];
            }
            if (pageStart > 0) {
                canScrollUp = true;
                gc.drawImage(arrowImage, 121, scaleForDisplay(screenHeight - 32 - 5), Graphics.TOP | Graphics.LEFT);
            } else {
                canScrollUp = false;
            }
        } else {
            canScrollDown = false;
            canScrollUp = false;
            for (int i = pageStart; i < lines.length; i++) {
                drawTitle(gc, lines[i], y);
                y += gameVars[11];
            }
        }
    }

    /**
     * Draws a small diagonal mark of three pixels at the given position.
     *
     * @param x left x coordinate
     * @param y top y coordinate
     */
    private static void drawCursorMark(CanvasGraphics gc, int x, int y) {
        int offsetY = textOffsetY;
        if (drawingHud) {
            offsetY = 0;
        }
        gc.setColor(255 << 16 | 255 << 8 | 255);
        // A line with equal endpoints plots one pixel. The third pixel uses the shadow color.
        gc.drawLine(x + 0, y + 0 + offsetY, x + 0, y + 0 + offsetY);
        gc.drawLine(x + 1, y + 1 + offsetY, x + 1, y + 1 + offsetY);
        gc.setColor(96 << 16 | 96 << 8 | 255);
        gc.drawLine(x + 2, y + 2 + offsetY, x + 2, y + 2 + offsetY);
    }

    /**
     * Generates a random number from 0 to limit-1.
     *
     * @param limit upper bound (exclusive), must be positive
     * @return random integer
     */
    private static int nextRandom(int limit) {
        // Linear congruential step. The multiply wraps in 32-bit int arithmetic and the mask keeps
        // the low 15 bits, so the seed stays in 0..32767. From seed 1 the next seed is 32422, and
        // with limit 10 the result is 324220 / 32768 = 9.
        gameVars[8] = gameVars[8] * 1103515245 + 12345;
        gameVars[8] &= 32767;
        // Scaling by limit and dividing by 32768 gives 0..limit-1 only while 32767 * limit fits in
        // an int.
        return gameVars[8] * limit / 32768;
    }

    /**
     * Draws a number using one image per digit.
     *
     * @param x left x position
     * @param y top y position
     * @param stepX horizontal spacing between digits
     * @param value number to display
     * @param place initial power-of-10 divisor
     * @param baseFrame frame index offset for digit 0
     */
    private static void drawNumber(CanvasGraphics gc, int x, int y, int stepX, int value, int place, int baseFrame) {
        int divisor = place;
        int rest = value;
        int cx = x;
        do {
            // Divisors above the value are skipped but still advance cx, so numbers stay
            // right-aligned with blank leading places. Divisor 1 always draws, so zero shows one
            // digit. For value 42 and place 1000, digits 4 and 2 land at x + 2*stepX and x +
            // 3*stepX. Value must be below 10 * place or a digit index exceeds 9.
            if (value >= divisor || divisor == 1) {
                int digit = rest / divisor;
                drawImage(gc, imageSlots[baseFrame + digit], cx, y);
                rest -= digit * divisor;
            }
            cx += stepX;
        } while ((divisor /= 10) != 0);
    }

    // -------------------------------------------------------------------------
    // Game flow

    private static void saveSetting(int slot) {
        // Record ids 1 to 17 hold settings[0] to settings[16]. A slot of 17 or more writes all of
        // them; a smaller slot writes only that one, and it must not be negative.
        if (slot >= 17) {
            for (int index = 0; index < 17; index++) {
                saveRecord(index + 1, settings[index]);
            }
        } else {
            saveRecord(slot + 1, settings[slot]);
        }
    }

    private static void loadSavedSettings() {
        for (int index = 0; index < 17; index++) {
            settings[index] = loadRecordInt(index + 1);
        }
    }

    /**
     * Starts scene row sceneRow and resets the scene state.
     *
     * @param sceneRow value stored in state slot 124
     * @param screen value stored in state slot 3
     */
    private static void startScene(int sceneRow, int screen) {
        gameVars[124] = sceneRow;
        gameVars[123] = 3;
        gameVars[122] = 0;
        gameVars[126] = 0;
        locked = false;
        gameVars[121] = -1;
        gameVars[125] = 0;
        messageBoxShown = false;
        gameVars[134] = 512;
        gameVars[140] = -1;
        ended = false;
        rotation[0] = 0;
        // Bit 0 of gameVars[65] keeps entry 0's posZ and drawOffsetY across a reset.
        if ((gameVars[65] & 1) == 0) {
            posZ[0] = 0;
            drawOffsetY[0] = 0;
        }
        gameVars[129] = -1;
        gameVars[131] = 0;
        gameVars[135] = 0;
        for (int idx = 0; idx < 6; idx++) {
            actorMovingX[idx] = false;
            actorMovingY[idx] = false;
            actorDriftingY[idx] = false;
            actorTimedWalk[idx] = false;
            actorAirborne[idx] = false;
            actorAwaitScreenX[idx] = false;
        }
        // Only sprite slots 65 to 88 with these four types are cleared, and deactivateSprite runs
        // before the type is zeroed.
        for (int idx = 65; idx < 89; idx++) {
            if (spriteType[idx] == 69 || spriteType[idx] == 68 || spriteType[idx] == 256 || spriteType[idx] == 75) {
                deactivateSprite(idx);
                spriteType[idx] = 0;
            }
        }
        gameVars[132] = 0;
        bottomBoxShown = false;
        gameVars[137] = 0;
        gameVars[138] = -1;
        dirty = true;
        dirty3 = false;
        gameVars[25] = 0;
        gameVars[20] = 0;
        gameVars[3] = screen;
        setMessages(softKeyLabels[0], " ");
    }
    public static int counter;
    public static int[] angleLimit;
    public static short[] shortBuffer;

    private void updateScene() {
        // Mode 0 means nothing is active, so no movement or countdown runs.
        if (gameVars[123] == 0) {
            return;
        }
        // A negative gameVars[129] means no scroll target. The final scroll is by gameVars[129] +
        // gameVars[14], which is the gap between the target and -gameVars[14].
        if (gameVars[129] >= 0) {
            if (-gameVars[14] > gameVars[129]) {
                scrollBy(-4);
                if (-gameVars[14] <= gameVars[129]) {
                    scrollBy(gameVars[129] + gameVars[14]);
                    gameVars[129] = -1;
                }
            } else {
                scrollBy(4);
                if (-gameVars[14] >= gameVars[129]) {
                    scrollBy(gameVars[129] + gameVars[14]);
                    gameVars[129] = -1;
                }
            }
        }
        if (gameVars[135] > 0) {
            gameVars[135]--;
            // Sprite 0 is skipped. Every other live sprite moves by gameVars[136] per tick and stays
            // on action 94 + (type - 2) * 24, then takes the action one below on the last tick;
            // for type 3 that is 118, then 117.
            for (int i = 1; i < 33; i++) {
                if (spriteType[i] != 0) {
                    posX[i] += gameVars[136];
                    if (gameVars[135] != 0) {
                        // setSpriteAction is called only when the action differs, not on every tick of
                        // the shift.
                        if (actionIds[i] != 94 + (spriteType[i] - 2) * 24) {
                            setSpriteAction(i, 94 + (spriteType[i] - 2) * 24);
                        }
                    } else {
                        setSpriteAction(i, 93 + (spriteType[i] - 2) * 24);
                    }
                }
            }
        }
        // The view scrolls by gameVars[130] once per tick for gameVars[131] ticks.
        if (gameVars[131] > 0) {
            gameVars[131]--;
            scrollBy(gameVars[130]);
        }
        // Advance the pending movements of the six linked sprites
        for (int i = 0; i < 6; i++) {
            if (actorMovingX[i]) {
                // velX and velY are used as magnitudes here. The direction comes from which side
                // of the target the sprite is on, and reaching the target clamps the position and
                // clears the flag.
                if (posX[sceneActors[i]] > dirX[sceneActors[i]]) {
                    posX[sceneActors[i]] -= velX[sceneActors[i]];
                    if (posX[sceneActors[i]] <= dirX[sceneActors[i]]) {
                        posX[sceneActors[i]] = dirX[sceneActors[i]];
                        actorMovingX[i] = false;
                    }
                } else {
                    posX[sceneActors[i]] += velX[sceneActors[i]];
                    if (posX[sceneActors[i]] >= dirX[sceneActors[i]]) {
                        posX[sceneActors[i]] = dirX[sceneActors[i]];
                        actorMovingX[i] = false;
                    }
                }
            }
            if (actorMovingY[i]) {
                if (posY[sceneActors[i]] > animFrom[sceneActors[i]]) {
                    posY[sceneActors[i]] -= velY[sceneActors[i]];
                    if (posY[sceneActors[i]] <= animFrom[sceneActors[i]]) {
                        posY[sceneActors[i]] = animFrom[sceneActors[i]];
                        actorMovingY[i] = false;
                    }
                } else {
                    posY[sceneActors[i]] += velY[sceneActors[i]];
                    if (posY[sceneActors[i]] >= animFrom[sceneActors[i]]) {
                        posY[sceneActors[i]] = animFrom[sceneActors[i]];
                        actorMovingY[i] = false;
                    }
                }
            }
            // Unlike the two moves above, this checks before stepping and never clamps, so the
            // sprite can end past animFrom by up to one velY. velY is signed here.
            if (actorDriftingY[i]) {
                if ((velY[sceneActors[i]] > 0 && posY[sceneActors[i]] >= animFrom[sceneActors[i]]) || (velY[sceneActors[i]] < 0 && posY[sceneActors[i]] <= animFrom[sceneActors[i]])) {
                    actorDriftingY[i] = false;
                } else {
                    posY[sceneActors[i]] += velY[sceneActors[i]];
                }
            }
            if (actorTimedWalk[i]) {
                // The count is decremented before the move, so a count of 3 gives two steps.
                stateTimer[sceneActors[i]]--;
                if (stateTimer[sceneActors[i]] > 0) {
                    posX[sceneActors[i]] += velX[sceneActors[i]];
                } else {
                    actorTimedWalk[i] = false;
                }
            }
            if (actorAirborne[i]) {
                // velZ grows by 256 each tick, so the sweep speeds up. From velZ -512 the steps
                // are -512, -256, 0, 256 and so on, until posZ passes targetZ and is clamped.
                posZ[sceneActors[i]] += velZ[sceneActors[i]];
                velZ[sceneActors[i]] += 256;
                if (posZ[sceneActors[i]] > targetZ[sceneActors[i]]) {
                    posZ[sceneActors[i]] = targetZ[sceneActors[i]];
                    actorAirborne[i] = false;
                }
            }
        }
        // The outer loop runs once. The inner one keeps dispatching while the handler leaves
        // running true, so modes 3 and 9 can hand over to step() in the same tick.
        while (true) {
            boolean running = true;
            while (running && gameVars[124] != -1) {
                switch (gameVars[123]) {
                    case 1:
                        running = step();
                        break;
                    case 2:
                        if (gameVars[133] != -1) {
                            gameVars[139]--;
                            if (gameVars[139] == 10 || gameVars[139] == 0) {
                                if (gameVars[133] == 0) {
                                    variantSlots[0][113] = (short) loadImageSlot(variantSlots[0][113], 15, 0);
                                } else if (gameVars[133] == 1) {
                                    // This gives slot 17 when the counter is 10 and slot 18 when
                                    // it reaches 0.
                                    variantSlots[0][113] = (short) loadImageSlot(variantSlots[0][113], (289 - gameVars[139] / 10) - 271, 0);
                                } else if (gameVars[133] == 2) {
                                    variantSlots[0][113] = (short) loadImageSlot(variantSlots[0][113], 16, 0);
                                }
                            }
                        }


                        if (gameVars[126] > 0) {
                            scrollBy(6);
                            gameVars[126] -= 4;
                            if (gameVars[126] <= 0 && actionIds[0] != 0 && (gameVars[65] & 1) == 0) {
                                setPlayerAction(0);
                            }
                            movePlayer(2, 0);
                            if (posX[0] < 60) {
                                if (gameVars[126] <= 0) {
                                                                        posX[0] = 60;                                    
                                } else {
                                    posX[0] += 8;
                                    if (posX[0] > 60) {
                                        posX[0] = 60;
                                    }
                                }
                            }
                        } else {
                            // When entered through showMessage(0), confirm is accepted only after
                            // 45 ticks in this phase. The counter is capped at 100.
                            if (gameVars[121] == 0) {
                                confirmWaitTicks++;
                                if (confirmWaitTicks > 100) {
                                    confirmWaitTicks = 100;
                                }
                            }
                            if (isKeyDown(keyMasks[0] | (1 << keyActions[0])) && (gameVars[121] != 0 || confirmWaitTicks >= 45)) {
                                gameVars[123] = 1;
                                
                                 ended=true;
                            }
                        }
                        running = false;
                        break;
                    case 3:
                        gameVars[123] = 1;
                        break;
                    case 4:
                        if (gameVars[3] == 13 || gameVars[3] == 23) {
                            setMessages(softKeyLabels[0], getString(92, 2));
                        }
                        // gameVars[124] set to -1 ends the inner loop, and the loop does not run on
                        // later ticks while it stays -1.
                        gameVars[124] = -1;
                        velY[0] = 0;
                        break;
                    case 5:
                        // gameVars[126] drops by 8 each tick and the arc starts only when it equals
                        // 16 exactly, so its starting value must be 16 plus a multiple of 8 or the
                        // arc never starts.
                        gameVars[126] -= 8;
                        posX[0] += 8;
                        scrollBy(8);
                        if (gameVars[126] == 16) {
                            velZ[0] = -2688;
                            setPlayerAction(8);
                        } else if (gameVars[126] < 16) {
                            // Starting from velZ -2688 and adding 192 per tick, posZ comes back
                            // to exactly 0 after 29 ticks and first turns positive on tick 30,
                            // where it is snapped to 0 and the mode ends.
                            posZ[0] += velZ[0];
                            velZ[0] += 192;
                            if (velZ[0] > 0 && posZ[0] > 0) {
                                posZ[0] = 0;
                                gameVars[123] = 1;
                                setPlayerAction(0);
                                gameVars[25] = 0;
                                if (gameVars[124] == 23) {
                                    gameVars[102] = 320;
                                }
                            }
                        }
                        running = false;
                        break;
                    case 6:
                        if (isKeyDown((1 << keyActions[1]) | (1 << keyActions[2])) || isKeyDown(keyMasks[3] | keyMasks[4])) {
                            gameVars[128] ^= 1;
                        } else if (isKeyDown(keyMasks[0] | (1 << keyActions[0]))) {
                            gameVars[123] = 1;
                            gameVars[127] = 0;
                        }
                        running = false;
                        break;
                    case 7:
                        // Sprite gameVars[76] moves left 4 per tick until it is past x = -32.
                        posX[gameVars[76]] -= 4;
                        if (posX[gameVars[76]] < -32) {
                            gameVars[123] = 1;
                            gameVars[127] = 0;
                        }
                        running = false;
                        break;
                    case 8:
                        posX[0] += velX[0];
                        if ((velX[0] < 0 && posX[0] < dirX[0]) || (velX[0] > 0 && posX[0] > dirX[0])) {
                            posX[0] = dirX[0];
                            gameVars[123] = 1;
                        }
                        running = false;
                        break;
                    case 9:
                        if (isKeyDown(1 << keyActions[0])) {
                            messageBoxShown = false;
                            locked = false;
                            gameVars[123] = 1;
                            gameVars[127] = 0;
                        } else {
                            running = false;
                        }
                        break;
                    // Only the first set bit of gameVars[132] is checked, in the order 1, 2, 64,
                    // 128, 4, 8, 16, 32. The mode returns to 1 and the mask is cleared once that
                    // condition holds.
                    case 10:
                        if ((gameVars[132] & 1) != 0) {
                            if (gameVars[129] < 0) {
                                gameVars[123] = 1;
                            } else if (isKeyDown(keyMasks[0] | (1 << keyActions[0]))) {
                                scrollBy(gameVars[129] + gameVars[14]);
                                gameVars[123] = 1;
                            }
                        } else if ((gameVars[132] & 2) != 0) {
                            int i = 0;
                            while (i < 6 && !actorMovingX[i]) {
                                i++;
                            }
                            if (i == 6) {
                                gameVars[123] = 1;
                            }
                        } else if ((gameVars[132] & 64) != 0) {
                            int i = 0;
                            while (i < 6 && !actorMovingY[i]) {
                                i++;
                            }
                            if (i == 6) {
                                gameVars[123] = 1;
                            }
                        } else if ((gameVars[132] & 128) != 0) {
                            int i = 0;
                            while (i < 6 && !actorDriftingY[i]) {
                                i++;
                            }
                            if (i == 6) {
                                gameVars[123] = 1;
                            }
                        } else if ((gameVars[132] & 4) != 0) {
                            if (gameVars[131] <= 0) {
                                gameVars[123] = 1;
                            }
                        } else if ((gameVars[132] & 8) != 0) {
                            int i = 0;
                            while (i < 6 && !actorAirborne[i]) {
                                i++;
                            }
                            if (i == 6) {
                                gameVars[123] = 1;
                            }
                        } else if ((gameVars[132] & 16) != 0) {
                            if (posX[0] < dirX[0]) {
                                gameVars[123] = 1;
                            }
                        } else if ((gameVars[132] & 32) != 0) {
                            // This stops at the first slot whose sprite, offset by gameVars[14], has
                            // not yet reached dirX. Later slots are not checked until that one
                            // finishes.
                            int i = 0;
                            while (i < 6) {
                                if (actorAwaitScreenX[i]) {
                                    if (posX[sceneActors[i]] - gameVars[14] < dirX[sceneActors[i]]) {
                                        break;
                                    }
                                    dirX[sceneActors[i]] = posX[sceneActors[i]] - gameVars[14];
                                    actorAwaitScreenX[i] = false;
                                }
                                i++;
                            }
                            if (i == 6) {
                                gameVars[123] = 1;
                            }
                        }

                        if (gameVars[123] == 1) {
                            gameVars[132] = 0;
                        }
                        running = false;
                        break;
                }
            }//internal loop
            return;
        }
    }

    /**
     * This enters mode 2 with gameVars[121] set to textId, which decides whether confirm needs the
     * 45-tick wait.
     */
    private static void showMessage(int textId) {
        gameVars[121] = textId;
        messageBoxShown = true;
        gameVars[123] = 2;
    }
    public static int[] frames;
    public static short[] sav2;

    /**
     * Interprets one command of the script. The opcode comes from
     * script[gameVars[124]][gameVars[122]], where gameVars[122] is the program
     * counter. Returns true when the next command may run at once; returns
     * false when the command started something that has to finish first.
     */
    private boolean step() {
        // Cases that never set this return false. These are 0x81, 0x88, 0x97, 0xab, 0xac, 0xb0,
        // 0xb6, 0xe0, 0xe1, 0xe6, 0xee and the default.
        boolean finished = false;
        // Operands follow the opcode in the same script row. A case reads each operand by
        // advancing gameVars[122] first and leaves the counter on its last operand, so the single
        // increment at the end moves past the whole command.
        int op = script[gameVars[124]][gameVars[122]];

        switch (op) {
            case 0x80:
                messageBoxShown = true;
                gameVars[121] = -1;
                gameVars[127] = 0;
                finished = true;
                break;

            case 0x81:
                showTitleMenu();
                messageBoxShown = false;
                dirty = false;
                break;

            case 0x82:
                finished = true;
                break;

            case 0x83:
                finished = true;
                break;

            case 0x84:
                gameVars[3] = 12;
                followCamera = false;
                gameVars[123] = 4;
                messageBoxShown = false;
                dirty = false;
                finished = true;
                // Only levels 1 and 2 release images. Any other value of gameVars[43] frees nothing.
                if (gameVars[43] == 1) {
                    images[0x21f] = null;
                    images[0x220] = null;
                    images[0x221] = null;
                    images[0x27e] = null;
                    images[0x288] = null;
                } else if (gameVars[43] == 2) {
                    images[0x266] = null;
                    images[0x267] = null;
                    images[0x268] = null;
                    images[0x269] = null;
                    images[0x26c] = null;
                }
                break;

            case 0x85:
                gameVars[3] = 24;
                gameVars[123] = 4;
                messageBoxShown = false;
                dirty = false;
                playSound(7);
                setMessages(" ", " ");
                finished = true;
                break;

            case 0x86:
                gameVars[122]++;
                showMessage(script[gameVars[124]][gameVars[122]]);
                // Cleared after showMessage returns, so 0x87 and 0x8c later see only a value set
                // after this point.
                gameVars[128] = 0;
                gameVars[123] = 6;
                finished = false;
                break;

            case 0x87:
                gameVars[122]++;
                // Reads the target row operand in both branches, so when the jump is not taken the
                // counter still skips it.
                if (gameVars[128] != 0) { // condition -> jump to target
                    gameVars[124] = script[gameVars[124]][gameVars[122]];
                    // -1 so the increment at the end of step starts the new row at index 0.
                    gameVars[122] = -1;
                }
                finished = true;
                break;

            case 0x88:
                gameVars[122]++;
                showMessage(script[gameVars[124]][gameVars[122]]);
                setSpriteAction(gameVars[76], 382);
                gameVars[123] = 7;
                break;

            case 0x89: // jump
                gameVars[122]++;
                gameVars[124] = script[gameVars[124]][gameVars[122]];
                gameVars[122] = -1;
                finished = true;
                break;

            case 0x8a:
                setPlayerAction(1);
                velX[0] = -4;
                dirX[0] = 180;
                gameVars[123] = 8;
                finished = false;
                break;

            case 0x8b:
                gameVars[122]++;
                setPlayerAction(script[gameVars[124]][gameVars[122]]);
                finished = false;
                break;

            case 0x8c:
                if (gameVars[128] != 0) {
                    // Zeroed before the sum, so its term adds nothing to gameVars[70].
                    stageTimeLeft[5] = 0;
                }
                gameVars[70] = 0;
                for (int i = 0; i < 6; i++) {
                    // Each term is truncated on its own. Attribute 3, weight 5 and settings[5] of
                    // 1 give 3*5*2/2 = 15. Attribute 1, weight 1 and settings[5] of 0 give 1/2 =
                    // 0.
                    gameVars[70] += (stageTimeLeft[i] * timeBonusRates[i] * (1 + settings[5])) / 2;
                }
                gameVars[3] = 41;
                gameVars[23] = 120;
                setMessages(" ", softKeyLabels[1]);
                gameVars[123] = 4;
                messageBoxShown = false;
                dirty = false;
                finished = true;
                break;

            case 0x8d:
                refreshSlot();
                finished = true;
                break;

            case 0x8e:
                locked = true;
                gameVars[133] = -1;
                finished = true;
                break;

            case 0x8f:
                gameVars[122]++;
                gameVars[133] = script[gameVars[124]][gameVars[122]];
                // An operand of -1 completes at once. Any other value waits with gameVars[123] set
                // to 2 and gameVars[139] set to 20.
                if (gameVars[133] == -1) {
                    finished = true;
                    break;
                }
                finished = false;
                gameVars[123] = 2;
                gameVars[139] = 20;
                break;

            case 0x90:
                setScreen(9);
                stopMusic();
                gameVars[123] = 4;
                messageBoxShown = false;
                dirty = false;
                finished = true;
                break;

            case 0x91:
                gameVars[122]++;
                playMusic(script[gameVars[124]][gameVars[122]]);
                finished = true;
                break;

            case 0x92:
                finished = false;
                if (canUpgrade) {
                    // Each bit of settings[7] marks one upgrade as given, so none is granted
                    // twice. The bits are tried in the order 1, 2, 4, and one command grants at
                    // most one. gameVars[125] records which one: 0, 1 or 2.
                    if ((settings[7] & 1) == 0 && settings[5] == 2 && gameVars[95] == 3) {
                        settings[7] |= 1;
                        gameVars[125] = 0;
                        gameVars[123] = 9;
                    } else if ((settings[7] & 2) == 0 && settings[5] == 2) {
                        settings[7] |= 2;
                        gameVars[125] = 1;
                        gameVars[123] = 9;
                    } else if ((settings[7] & 4) == 0 && settings[5] >= 1) {
                        settings[7] |= 4;
                        gameVars[125] = 2;
                        gameVars[123] = 9;
                    } else {
                        finished = true;
                    }
                } else {
                    finished = true;
                }
                // Runs whether or not an upgrade was granted.
                saveSetting(7);
                break;

            case 0x93:
                gameVars[3] = 9;
                clearArrays();
                stopMusic();
                gameVars[123] = 4;
                messageBoxShown = false;
                dirty = false;
                finished = true;
                break;

            case 0x94:
                gameVars[122]++;
                gameVars[129] = script[gameVars[124]][gameVars[122]];
                finished = true;
                break;

            case 0x95:
                gameVars[132] |= 1;
                gameVars[123] = 10;
                finished = false;
                break;

            case 0x96:
                gameVars[122]++;
                // The operand is an offset added to gameVars[14]. An operand of 10 with gameVars[14]
                // at 30 scrolls by 40.
                scrollBy(script[gameVars[124]][gameVars[122]] + gameVars[14]);
                finished = false;
                break;

            case 0x97:
                // Clears sprite slots 65 to 88. spriteType is reset after deactivateSprite so the
                // slot reads as empty.
                for (int i = 65; i < 89; i++) {
                    if (spriteType[i] != 0) {
                        deactivateSprite(i);
                        spriteType[i] = 0;
                    }
                }
                break;

            case 0x98:
                sceneActors[0] = (short) spawnSprite(0x0f, 0x41, 24, 381, 48, 189, 0);
                facesRight[sceneActors[0]] = true;
                sceneActors[2] = 0;
                facesRight[0] = false;
                finished = true;
                break;

            case 0x99:
                gameVars[122]++;
                // idx is declared here and shared by the later cases of this switch. Each of them
                // assigns it before use.
                short idx = script[gameVars[124]][gameVars[122]++];
                actorMovingX[idx] = true;
                // Operand order is index, then direction, then speed.
                dirX[sceneActors[idx]] = script[gameVars[124]][gameVars[122]++];
                velX[sceneActors[idx]] = script[gameVars[124]][gameVars[122]];
                finished = true;
                break;

            case 0x9a:
                gameVars[132] |= 2;
                gameVars[123] = 10;
                finished = false;
                break;

            case 0x9b:
                messageBoxShown = false;
                gameVars[121] = -1;
                gameVars[127] = 0;
                gameVars[125] = 0;
                gameVars[140] = -1;
                ended = false;
                finished = true;
                break;

            case 0x9c:
                gameVars[122]++;
                idx = script[gameVars[124]][gameVars[122]];
                // Toggles, so running this command twice restores the original facing.
                facesRight[sceneActors[idx]] = !facesRight[sceneActors[idx]];
                finished = true;
                break;

            case 0x9d:
                gameVars[122]++;
                idx = script[gameVars[124]][gameVars[122]++];
                setSpriteAction(sceneActors[idx], script[gameVars[124]][gameVars[122]]);
                finished = true;
                break;

            case 0x9e:
                gameVars[122]++;
                gameVars[130] = script[gameVars[124]][gameVars[122]++];
                gameVars[131] = script[gameVars[124]][gameVars[122]];
                finished = true;
                break;

            case 0x9f:
                gameVars[132] |= 4;
                gameVars[123] = 10;
                finished = false;
                break;

            case 0xa0:
                gameVars[122]++;
                idx = script[gameVars[124]][gameVars[122]];
                targetZ[sceneActors[idx]] = 0;
                actorAirborne[idx] = true;
                finished = true;
                break;

            case 0xa1:
                gameVars[132] |= 8;
                gameVars[123] = 10;
                finished = false;
                break;

            case 0xa2:
                gameVars[122]++;
                idx = script[gameVars[124]][gameVars[122]++];
                actorTimedWalk[idx] = true;
                stateTimer[sceneActors[idx]] = script[gameVars[124]][gameVars[122]++];
                velX[sceneActors[idx]] = script[gameVars[124]][gameVars[122]];
                finished = true;
                break;

            case 0xa3:
                gameVars[122]++;
                dirX[0] = script[gameVars[124]][gameVars[122]];
                gameVars[132] |= 16;
                gameVars[123] = 10;
                finished = false;
                break;

            case 0xa4:
                gameVars[129] = -1;
                gameVars[131] = 0;
                finished = true;
                break;

            case 0xa5:
                gameVars[122]++;
                idx = script[gameVars[124]][gameVars[122]++];
                dirX[sceneActors[idx]] = script[gameVars[124]][gameVars[122]];
                gameVars[132] |= 32;
                gameVars[123] = 10;
                actorAwaitScreenX[idx] = true;
                finished = false;
                break;

            case 0xa6:
                gameVars[122]++;
                idx = script[gameVars[124]][gameVars[122]++];
                // Reads four operands: index, velocity, acceleration and animation count.
                velX[sceneActors[idx]] = script[gameVars[124]][gameVars[122]++];
                velZ[sceneActors[idx]] = script[gameVars[124]][gameVars[122]++];
                targetZ[sceneActors[idx]] = script[gameVars[124]][gameVars[122]];
                actorAirborne[idx] = true;
                finished = true;
                break;

            case 0xa7:
                gameVars[122]++;
                idx = script[gameVars[124]][gameVars[122]];
                facesRight[sceneActors[idx]] = true;
                finished = true;
                break;

            case 0xa8:
                gameVars[122]++;
                idx = script[gameVars[124]][gameVars[122]];
                hasShadow[sceneActors[idx]] = false;
                finished = true;
                break;
            case 0xa9:
                gameVars[122]++;
                idx = script[gameVars[124]][gameVars[122]++];
                actorMovingY[idx] = true;
                animFrom[sceneActors[idx]] = script[gameVars[124]][gameVars[122]++];
                velY[sceneActors[idx]] = script[gameVars[124]][gameVars[122]];
                finished = true;
                break;
            case 0xaa:
                gameVars[132] |= 64;
                gameVars[123] = 10;
                finished = false;
                break;
            case 0xab:
                sceneActors[0] = (short) gameVars[76];
                break;
            case 0xac:
                sceneActors[0] = (short) spawnSprite(0x0f, 0x41, 24, 382, -24, 180, 0);
                facesRight[sceneActors[0]] = true;
                sceneActors[1] = 0;
                break;
            case 0xad:
                gameVars[122]++;
                // An index of -1 selects the fixed value 512 instead of a sprite position.
                if ((idx = script[gameVars[124]][gameVars[122]]) != -1) {
                    gameVars[134] = posX[sceneActors[idx]];
                    if (actionIds[sceneActors[idx]] == 0x1b3) {
                        // Sprites running action 0x1b3 are offset 32 further right.
                        gameVars[134] += 32;
                    }
                } else {
                    gameVars[134] = 512;
                }
                finished = true;
                break;
            case 0xae:
                gameVars[134] = posX[gameVars[76]];
                finished = true;
                break;
            case 0xaf:
                gameVars[134] = posX[0];
                finished = true;
                break;
            case 0xb0:
                gameVars[122]++;
                gameVars[135] = script[gameVars[124]][gameVars[122]++];
                gameVars[136] = script[gameVars[124]][gameVars[122]];
                break;
            case 0xb1:
                gameVars[122]++;
                gameVars[17] = script[gameVars[124]][gameVars[122]];
                finished = true;
                break;
            case 0xb2:
                if ((gameVars[65] & 1) == 0) {
                    setPlayerAction(0);
                }
                finished = true;
                break;
            case 0xb3:
                gameVars[122]++;
                gameVars[138] = script[gameVars[124]][gameVars[122]];
                bottomBoxShown = true;
                gameVars[123] = 2;
                finished = true;
                break;
            case 0xb4:
                bottomBoxShown = true;
                finished = true;
                break;
            case 0xb5:
                gameVars[122]++;
                // 201 equals 0xc9, the base used by the opcodes that set gameVars[125]. An operand
                // of 203 stores 2.
                gameVars[137] = script[gameVars[124]][gameVars[122]] - 201;
                finished = true;
                break;
            case 0xb6:
                // Clears sprite slots 1 to 32, the same range that 0xec walks.
                for (int i = 1; i < 33; i++) {
                    if (spriteType[i] != 0) {
                        deactivateSprite(i);
                        spriteType[i] = 0;
                    }
                }
                break;
            case 0xb7:
                gameVars[122]++;
                setSpriteAction(gameVars[76], script[gameVars[124]][gameVars[122]]);
                finished = false;
                break;
            case 0xb8:
                gameVars[122]++;
                sceneActors[script[gameVars[124]][gameVars[122]]] = 0;
                finished = true;
                break;
            case 0xb9:
                gameVars[122]++;
                idx = script[gameVars[124]][gameVars[122]++];
                actorDriftingY[idx] = true;
                animFrom[sceneActors[idx]] = script[gameVars[124]][gameVars[122]++];
                velY[sceneActors[idx]] = script[gameVars[124]][gameVars[122]];
                finished = true;
                break;
            case 0xba:
                gameVars[132] |= 128;
                gameVars[123] = 10;
                finished = false;
                break;
            case 0xbb:
                gameVars[140] = settings[6];
                finished = false;
                break;
            case 0xc9:
            case 0xca:
            case 0xcb:
            case 0xcc:
            case 0xcd:
            case 0xce:
            case 0xcf:
            case 0xd0:
            case 0xd1:
            case 0xd2:
            case 0xd3:
                // Gives 0 to 10. For example, 0xcb stores 2.
                gameVars[125] = op - 0xc9;
                finished = true;
                break;
            case 0xd4:
                // settings[6] of 0 gives 6, the same value 0xcf sets. settings[6] of 2 gives 8.
                gameVars[125] = 6 + settings[6];
                finished = true;
                break;
            case 0xe0:
                dialogOpen = false;
                openLevel(0x26, 6);
                gameVars[77] = 11;
                gameVars[14] = 0;
                break;
            case 0xe1:
                dialogOpen = false;
                openLevel(0x26, 6);
                gameVars[77] = 12;
                gameVars[14] = 0;
                break;
            case 0xe2:
                posY[0] = -100;
                sceneActors[0] = (short) spawnSprite(0xff, 0x41, 24, 435, 39, 189, 0);
                sceneActors[1] = (short) spawnSprite(0xff, 0x41, 24, 437, 99, 167, 0);
                sceneActors[2] = (short) spawnSprite(0xff, 0x41, 24, 438, 130, 201, 0);
                facesRight[sceneActors[2]] = true;
                finished = true;
                break;
            case 0xe3:
                sceneActors[0] = (short) spawnSprite(0xff, 0x41, 24, 435, 39, 189, 0);
                spawnSprite(0xff, 0x41, 24, 437, 99, 167, 0);
                initPlayer();
                posX[0] = 288;
                posY[0] = 200;
                spriteActive[0] = true;
                facesRight[0] = false;
                finished = true;
                break;
            case 0xe5:
                if ((gameVars[65] & 1) == 0) {
                    setPlayerAction(1);
                } else {
                    facesRight[gameVars[91]] = false;
                }
                facesRight[0] = true;
                gameVars[122]++;
                gameVars[126] = script[gameVars[124]][gameVars[122]];
                finished = true;
                break;
            case 0xe6:
                setPlayerAction(1);
                gameVars[123] = 5;
                gameVars[126] = 136;
                break;
            case 0xe7:
                sceneActors[0] = (short) spawnSprite(0xff, 0x41, 24, 435, 39, 189, 0);
                sceneActors[1] = (short) spawnSprite(0xff, 0x41, 24, 437, 99, 167, 0);
                initPlayer();
                posX[0] = 180;
                posY[0] = 200;
                spriteActive[0] = true;
                facesRight[0] = false;
                finished = true;
                break;
            case 0xe8:
                sceneActors[0] = (short) spawnSprite(0x0f, 0x41, 24, 285, 603, 189, 0);
                sceneActors[1] = (short) spawnSprite(0x0f, 0x41, 24, 93, 500, 167, 0);
                // Each of the four extra sprites gets a different frameTimer bump, from 1 to 4.
                frameTimer[sceneActors[1]]++;
                sceneActors[2] = (short) spawnSprite(0x0f, 0x41, 24, 93, 548, 226, 0);
                frameTimer[sceneActors[2]] += 2;
                sceneActors[3] = (short) spawnSprite(0x0f, 0x41, 24, 93, 687, 187, 0);
                frameTimer[sceneActors[3]] += 3;
                sceneActors[4] = (short) spawnSprite(0x0f, 0x41, 24, 93, 693, 246, 0);
                frameTimer[sceneActors[4]] += 4;
                finished = true;
                break;
            case 0xe9:
                setSpriteAction(sceneActors[0], 285);
                setSpriteAction(sceneActors[1], 93);
                setSpriteAction(sceneActors[2], 93);
                setSpriteAction(sceneActors[3], 93);
                setSpriteAction(sceneActors[4], 93);
                finished = true;
                break;
            case 0xea:
                sceneActors[1] = (short) spawnSprite(0xff, 0x41, 24, 439, 39, 189, 0);
                sceneActors[2] = (short) spawnSprite(0xff, 0x41, 24, 440, 99, 167, 0);
                sceneActors[0] = (short) spawnSprite(0xff, 0x41, 24, 436, 136, 200, 0);
                facesRight[sceneActors[0]] = true;
                int spawned = spawnSprite(0xff, 0x41, 24, 437, 153, 175, 0);
                facesRight[spawned] = true;
                initPlayer();
                posX[0] = 195;
                posY[0] = 226;
                spriteActive[0] = true;
                facesRight[0] = false;
                finished = true;
                break;
            case 0xeb:
                sceneActors[0] = (short) spawnSprite(0x0f, 0x41, 24, 382, -24, 180, 0);
                facesRight[sceneActors[0]] = true;
                sceneActors[1] = 0;
                posX[0] = -72;
                posY[0] = 200;
                sceneActors[2] = (short) gameVars[76];
                finished = true;
                break;
            case 0xec:
                // Spawns 176 to the right of the player, because 240 - 64 = 176.
                sceneActors[0] = (short) spawnSprite(0x0f, 0x41, 24, 381, posX[0] + 240 - 64, 180, 0);
                facesRight[sceneActors[0]] = true;
                sceneActors[1] = 0;
                rotation[0] = 0;
                posZ[0] = 0;
                sceneActors[2] = (short) gameVars[76];
                posX[gameVars[76]] = posX[0] + 88;
                posZ[gameVars[76]] = -51200;
                velZ[gameVars[76]] = 0;
                hasShadow[gameVars[76]] = false;
                velZ[gameVars[76]] = 0;
                for (int i = 1; i < 33; i++) {
                    // Skips the sprite in gameVars[76] and empty slots. Every other sprite is placed
                    // 40 left of sceneActors[0].
                    if (i == gameVars[76] || spriteType[i] == 0) {
                        continue;
                    }
                    posX[i] = posX[sceneActors[0]] - 40;
                    setSpriteAction(i, 117);
                }
                finished = true;
                break;
            case 0xed:
                sceneActors[0] = (short) gameVars[76];
                sceneActors[1] = 0;
                // Turns the two sprites toward each other. When both are at the same x, the player
                // faces right and the other sprite does not.
                facesRight[gameVars[76]] = (posX[gameVars[76]] < posX[0]);
                facesRight[0] = (posX[gameVars[76]] >= posX[0]);
                followCamera = true;
                finished = true;
                break;
            case 0xee:
                gameVars[122]++;
                idx = script[gameVars[124]][gameVars[122]];
                hasShadow[sceneActors[idx]] = true;
                break;
            case 0xef:
                startStage(45);
                messageBoxShown = false;
                dirty = false;
                finished = false;
                break;
            case 240:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
                // Gives 1 to 6. For example, 242 stores 3. 0 stays reserved for the clear done by
                // 0x80 and 0x9b.
                gameVars[127] = (op - 240) + 1;
                finished = true;
                break;
            case 0xff:
                gameVars[3] = 13;
                gameVars[123] = 4;
                messageBoxShown = false;
                dirty = true;
                finished = true;
                break;
            default:
                // Any opcode not listed above is treated as a text id and passed to showMessage
                // as is.
                if (ended) {
                    ended = false;
                    gameVars[140] = -1;
                }
                showMessage(script[gameVars[124]][gameVars[122]]);
                break;
        }
        // Moves past the opcode or its last operand. Jumps set the counter to -1, so this lands on
        // 0, the first command of the new row.
        gameVars[122]++;
        return finished;
    }

    /**
     * Starts vibration when it is enabled in the settings and not already running.
     */
    private static void startVibration() {
        try {
            // lastVibrateTime of 0 means no vibration is running, so a second call while vibrating
            // is ignored.
            if (settings[3] != 0 && lastVibrateTime == 0) {
                WOF.display.vibrate(1000);
                // Set only after vibrate returns. If vibrate throws, the timer stays 0 and
                // updateVibration sends no stop.
                lastVibrateTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            // Vibrate not supported, ignore
        }
    }

    /**
     * Stops vibration once 165 ms have passed since it started.
     */
    private static void updateVibration() {
        // The start asks for 1000 ms, but this cuts it to about 165 ms. It only takes effect if it
        // is called regularly.
        if (lastVibrateTime > 0 && System.currentTimeMillis() - lastVibrateTime >= 165L) {
            WOF.display.vibrate(0);
            lastVibrateTime = 0;
        }
    }

    /**
     * Stops the music player.
     */
    private static void stopMusic() {
        MusicPlayer.stopMusic();
    }

    /**
     * Stores the track and also plays it when the sound-effects option settings[2] is off
     * (music mode) or the track is 12.
     * 
     * @param track the track to store
     */
    private static void playMusic(int track) {
        MusicPlayer.setStoredTrack(track);
        
        // The track is stored even when it is not played, so resumeMusic can start it later. Only
        // music mode plays it, apart from track 12.
        if (settings[2] == 0 || track == 12) {
            MusicPlayer.setPendingTrack(track);
        }
    }

    /**
     * Plays the track when the sound-effects option settings[2] is on; tracks 7 and 11 play
     * regardless.
     * 
     * @param track the track to play
     */
    private static void playSound(int track) {
        // This is the reverse test of playMusic: only the effects mode plays here, apart from
        // tracks 7 and 11.
        if (settings[2] == 0 && !(track == 7 || track == 11)) {
            return;
        }
        MusicPlayer.setPendingTrack(track);
    }

    /**
     * Plays the stored track if there is one and gameVars[4] is not 1.
     */
    private static void resumeMusic() {
        int track = MusicPlayer.getStoredTrack();
        // -1 means no track is stored.
        if (track == -1) {
            return;
        }
        if (gameVars[4] == 1) {
            return;
        }
        playMusic(track);
    }

    /**
     * Stops the music player.
     */
    private static void cancelMusic() {
        MusicPlayer.stopMusic();
    }

    /**
     * Stops the music player.
     */
    public static void releaseMusicPlayer() {
        MusicPlayer.stopMusic();
    }

    /**
     * Runs the loading step selected by gameVars[56].
     */
    private void runDataLoadStep() {
        // Collects garbage before each load step to give the load the most free heap.
        System.gc();
        switch (gameVars[56]) {
            case 1:
                loadOffsets();
            break;
        
            case 2:
                loadStrings(0);
            break;
        
            case 3:
                loadStrings(1);
            break;
        
            case 4:
                loadStrings(2);
            break;
        
            case 5:
                loadStrings(3);
            break;
        
            case 6:
                loadStrings(4);
            break;
        
            case 7:
                loadSpriteBlobs();
            break;
        
            case 8:
                loadAnimData();
            break;
        
            case 9:
                // Loads images 0xcb to 0xd1 into iconIds[0] to iconIds[6].
                for (int i = 0; i < 7; i++) {
                    iconIds[i] = (short) this.loadImage(0xcb + i);
                }
            break;
        
            // States 10 and 11 load nothing. Any value outside 1 to 12 also does nothing.
            case 10:
            break;
        
            case 11:
                for (int i = 0; i < 0x20; i++) {
                }
            break;
        
            case 12:
                for (int i = 0; i < 10; i++) {
                    // Entries 0x46 and 0x49 of imageSlots keep their previous values. For
                    // example, i = 3 loads image 0xd5 into imageSlots[0x43].
                    if (i == 6 || i == 9) {
                        continue;
                    }
                    imageSlots[0x40 + i] = (short) this.loadImage(0xd2 + i);
                }
            break;
        }
    }
    public static int gameState;

    /**
     * Runs one loading step chosen by gameVars[56]. Steps not listed do nothing. Only the steps
     * that call loadStageBlob or loadImages can return false; every other step returns true.
     */
    private boolean runLoadPhase() {
        boolean success = true;
        System.gc();
        switch (gameVars[56]) {
            case 1:
                success = loadStageBlob();
                break;

            case 2:
                short ids[] = new short[29];
                // Slots 75-103 get ids 221-249; for example, i = 1 gives slot 75 and id 221. Steps
                // 3, 4 and 5 continue up to slot 142, which ends the range that clearLevelImages
                // keeps.
                for (int i = 1; i <= 29; i++) {
                    imageSlots[74 + i] = (short) (220 + i);
                    ids[i - 1] = (short) (220 + i);
                }
                success = loadImages(ids);
                break;

            case 3:
                short ids3[] = new short[24];
                // Slots 104-127 get ids 250-273. Slot 128 (id 274) is skipped here because step 4
                // loads it on its own.
                for (int i = 30; i <= 53; i++) {
                    imageSlots[74 + i] = (short) (220 + i);
                    ids3[i - 30] = (short) (220 + i);
                }
                success = loadImages(ids3);
                break;

            case 4:
                imageSlots[128] = (short) loadImage(274);
                break;

            case 5:
                short ids5[] = new short[14];
                // Slots 129-142 get ids 275-288.
                for (int j = 55; j <= 68; j++) {
                    imageSlots[74 + j] = (short) (220 + j);
                    ids5[j - 55] = (short) (220 + j);
                }
                success = loadImages(ids5);
                break;

            case 6:
                short ids6[] = new short[30];
                // Slots 145-174 get ids 291-320. Step 7 continues with slots 175-201, matching the
                // second kept range in clearLevelImages.
                for (int k = 0; k <= 29; k++) {
                    imageSlots[145 + k] = (short) (291 + k);
                    ids6[k - 0] = (short) (291 + k);
                }

                success = loadImages(ids6);
                break;

            case 7:
                short ids7[] = new short[27];
                for (int k = 30; k <= 56; k++) {
                    imageSlots[145 + k] = (short) (291 + k);
                    ids7[k - 30] = (short) (291 + k);
                }
                success = loadImages(ids7);
                break;

            case 8:
                // Drops the images of animImageIds groups 7 to 11 and image 318. animImageIds itself is kept,
                // so these images can be loaded again on demand.
                for (int l = 7; l <= 11; l++) {
                    for (int n = 0; n < animImageIds[l].length; n++)
                        if (images[animImageIds[l][n]] != null)
                            images[animImageIds[l][n]] = null;
                }

                if (images[318] != null)
                    images[318] = null;

                System.gc();
                break;

            case 9:
                // Sizes animImageData and effectImageData from animImageIds and effectImageIds, and the
                // three rows of each enemyVariantsPending group from animImageIds. enemyVariantsPending must
                // already hold three rows per group and have no more groups than animImageIds.
                animImageData = new byte[animImageIds.length][][];
                for (int i = 0; i < animImageData.length; i++)
                    animImageData[i] = new byte[animImageIds[i].length][];

                effectImageData = new byte[effectImageIds.length][][];
                for (int i = 0; i < effectImageData.length; i++)
                    effectImageData[i] = new byte[effectImageIds[i].length][];

                for (int i = 0; i < enemyVariantsPending.length; i++) {
                    enemyVariantsPending[i][0] = new byte[animImageIds[i].length];
                    enemyVariantsPending[i][1] = new byte[animImageIds[i].length];
                    enemyVariantsPending[i][2] = new byte[animImageIds[i].length];
                }
                break;

            case 11:
                loadSkeleton();
                break;

            default:
                break;
        }
        System.gc();
        return success;
    }

    /**
     * Marks every slot empty with -1 and drops all images. Lookups and unloadImage treat a
     * negative slot as empty.
     */
    private static void resetImageSlots() {
        for (int i = 0; i < 7; i++) {
            iconIds[i] = -1;
        }
        logoSlot = -1;
        for (int i = 0; i < 449; i++) {
            imageSlots[i] = -1;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 114; j++) {
                variantSlots[i][j] = -1;
            }
        }
        for (int i = 0; i < 12; i++) {
            mirroredImageIds[i] = -1;
        }
        imageCount = 0;
        for (int i = 0; i < 26; i++) {
            recordIds[i] = -1;
        }
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        for (int i = 0; i < 110; i++) {
            extraSourceIds[i] = -1;
            extraPaletteIds[i] = -1;
        }
        System.gc();
    }

    private static void clearLevelImages() {
        // slots 0-45, 64-73, 75-142 and 145-201 survive a level change
        for (int i = 0; i < 449; i++) {
            if ((i < 64 || i > 73) && (i < 0 || i > 45) && (i < 75 || i > 142) && (i < 145 || i > 201)) {
                // Unload before overwriting the slot; otherwise the image would stay in images
                // with no slot pointing at it.
                unloadImage(imageSlots[i]);
                imageSlots[i] = -1;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 114; j++) {
                unloadImage(variantSlots[i][j]);
                variantSlots[i][j] = -1;
            }
        }
        for (int i = 0; i < 12; i++) {
            unloadImage(mirroredImageIds[i]);
            mirroredImageIds[i] = -1;
        }
        imageCount = 0;
        for (int i = 0; i < 25; i++) {
            recordIds[i] = -1;
        }
        for (int i = 0; i < 110; i++) {
            extraSourceIds[i] = -1;
            extraPaletteIds[i] = -1;
        }
        if (animImageData != null) {
            for (int i = 0; i < animImageData.length; i++) {
                for (int j = 0; j < animImageData[i].length; j++) {
                    animImageData[i][j] = null;
                }
            }
        }
        if (effectImageData != null) {
            for (int i = 0; i < effectImageData.length; i++) {
                for (int j = 0; j < effectImageData[i].length; j++) {
                    effectImageData[i][j] = null;
                }
            }
        }
        // States are reset for every group, but flags are cleared only for groups whose tables
        // step 9 of runLoadPhase has allocated.
        for (int i = 0; i < enemyGroupLoads.length; i++) {
            enemyGroupLoads[i] = 0;
            if (enemyVariantsPending[i][0] != null) {
                for (int j = 0; j < enemyVariantsPending[i][0].length; j++) {
                    enemyVariantsPending[i][0][j] = 0;
                    enemyVariantsPending[i][1][j] = 0;
                    enemyVariantsPending[i][2][j] = 0;
                }
            }
        }
        for (int i = 0; i < effectGroupLoads.length; i++) {
            effectGroupLoads[i] = 0;
        }
        System.gc();
    }


    /**
     * An image that is not loaded measures 0 by 0.
     */
    private static int getImageWidth(int id) {
        if (images[id] == null)
            return 0;
        else
            return images[id].getWidth();
    }

    private static int getImageHeight(int id) {
        if (images[id] == null)
            return 0;
        else
            return images[id].getHeight();
    }

    /**
     * frameId packs the level row in its high bits and the entry index in its low 9 bits; for
     * example, 1030 is row 2, entry 6. paletteVariant picks the variant set. Any missing image
     * of the frame is loaded, and result reflects only the last load attempted.
     */
    private static boolean loadSpriteLayerImages(int frameId, int x, int paletteVariant) {
        int group = 0;
        boolean result = false;
        // each frame entry is (sprite, x offset, y offset); walk them from the last one
        for (int entry = levelMaps[frameId >> 9][frameId & 511].length - 3; entry >= 0; entry -= 3) {
            short spriteId;
            // Ids below 449 index imageSlots. Higher ids index variantSlots[paletteVariant] after
            // subtracting 449; for example, 455 gives variantSlots[paletteVariant][6].
            if (levelMaps[frameId >> 9][frameId & 511][entry] < 449)
                spriteId = imageSlots[levelMaps[frameId >> 9][frameId & 511][entry]];
            else
                spriteId = variantSlots[paletteVariant][levelMaps[frameId >> 9][frameId & 511][entry] - 449];

            if (images[spriteId] == null) {
                // Chunk images 527-622 are loaded only if the entry overlaps the 240-pixel-wide
                // view: its left edge is below 240 and the left edge plus the group's extent from
                // effectGroupWidths is above 0.
                if (spriteId >= 527 && spriteId <= 622) {
                    if (spriteId >= 527 && spriteId <= 541)
                        group = 0;
                    else if (spriteId >= 542 && spriteId <= 558)
                        group = 1;
                    else if (spriteId >= 559 && spriteId <= 571)
                        group = 2;
                    else if (spriteId >= 572 && spriteId <= 593)
                        group = 3;
                    else if (spriteId >= 594 && spriteId <= 612)
                        group = 4;
                    else if (spriteId >= 613 && spriteId <= 622)
                        group = 5;
                    int left;
                    if ((left = x + levelMaps[frameId >> 9][frameId & 511][entry + 1]) < 240 && left + effectGroupWidths[group] > 0)
                        result = loadChunkImage(spriteId);
                } else if (spriteId >= 0 && spriteId < 203)
                    result = loadImageFromBuffer(spriteId);
                else {
                    short sourceId;
                    // Ids from 751 on are extra slots, and extraSourceIds gives their source id
                    // (see loadImageSlot).
                    if (spriteId < 751)
                        sourceId = spriteId;
                    else
                        sourceId = extraSourceIds[spriteId - 751];
                    // Recoloured images 637-717 use the same overlap test with enemyGroupWidths. An
                    // entry outside the view is skipped, not loaded.
                    if (sourceId >= 637 && sourceId <= 717) {
                        if (sourceId >= 637 && sourceId <= 652)
                            group = 0;
                        else if (sourceId >= 653 && sourceId <= 663)
                            group = 1;
                        else if (sourceId >= 664 && sourceId <= 674)
                            group = 2;
                        else if (sourceId >= 675 && sourceId <= 693)
                            group = 3;
                        else if (sourceId >= 694 && sourceId <= 705)
                            group = 4;
                        else if (sourceId >= 706 && sourceId <= 717)
                            group = 5;
                        int left;
                        if ((left = x + levelMaps[frameId >> 9][frameId & 511][entry + 1]) >= 240 || left + enemyGroupWidths[group] <= 0)
                            continue;
                    }
                    result = loadItemImage(spriteId);
                }
            }
        }
        return result;
    }


    /**
     * Builds image id if it is missing and returns id either way, so callers can store the result as
     * a slot even when nothing was built. Negative ids, extras 637-717, ids 745-749 and chunks
     * 527-622 are never built here. Errors are printed and swallowed.
     */
    private int loadImage(int id) {
        try {
            if (id < 0 || images[id] != null || isExtraImage(id) || id >= 745 && id <= 749 || id >= 527 && id <= 622) {
                return id;
            }


            // Of ids 390-526, only the listed offsets are built, or all of them while gameVars[59]
            // is 7. The rest are set to null.
            if (id >= 390 && id <= 526) {
                int offset = id - 390;
                if (offset == 70 || offset == 72 || offset == 82 || offset == 83 || offset == 86 || offset >= 123 && offset <= 134 ||
                        gameVars[59] == 7 || offset == 6 || offset == 14 || offset == 15 || offset == 22 || offset == 23 ||
                        offset == 45 || offset == 104 || offset == 105 || offset == 106 || offset == 102) {
                    // The chunk length comes from two consecutive imageOffsets entries, so imageOffsets
                    // needs an entry for id + 1.
                    images[id] = Image.createImage(readChunk(id), 0, imageOffsets[id + 1] - imageOffsets[id]);
                } else {
                    images[id] = null;
                }
            } else if (id >= 0 && id < 203)
                images[id] = Image.createImage(readChunk(id), 0, imageOffsets[id + 1] - imageOffsets[id]);
            else if (id == 316 || id == 317 || id == 318 || id == 324 || id == 330 || id == 312 ||
                    id == 314 || id == 323 || id == 329 || id == 309 || id == 311 || id == 322 ||
                    id == 326 || id == 319 || id == 331 || id == 332 || id == 333 || id == 304 ||
                    id == 305 || id == 320 || id == 328) {
                images[id] = null;
            } else {
                images[id] = Image.createImage(readChunk(id), 0, imageOffsets[id + 1] - imageOffsets[id]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Negative ids mark empty slots and are ignored.
     */
    private static void unloadImage(int id) {
        if (id < 0) {
            return;
        }

        if (images[id] != null) {
            images[id] = null;
        }
    }


    private static void drawImage(CanvasGraphics g, int id, int x, int y) {
        if (images[id] == null) return;
        drawImageTransformed(g, id, x, y, Sprite.TRANS_NONE);
    }

    private static void drawImageTransformed(CanvasGraphics g, int id, int x, int y, int transform) {
        if (images[id] == null) return;

        Image img = images[id];

        if (transform == Sprite.TRANS_NONE) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * With loadFlag 0, rebuilds image id in place using palette paletteIndex. Otherwise takes the
     * next extra slot, 751 + extraImageCount, and returns it; for example, with 3 slots used it
     * returns 754. Ids 745-749 return themselves and use no slot.
     */
    private int loadImageSlot(int id, int paletteIndex, int loadFlag) {
        if (id < 0) return -1;

        System.gc();

        if (loadFlag == 0) {
            images[id] = null;

            images[id] = buildImage(readChunk(id), imageBytes[paletteIndex]);

            return id;
        }

        if (!isExtraImage(id)) {
            if (id >= 745 && id <= 749) {
                return id;
            }


            int targetIndex = 751 + imageCount;
            images[targetIndex] = null;


            images[targetIndex] = buildImage(readChunk(id), imageBytes[paletteIndex]);

        } else {
            // recoloured on demand: remember the source image and its palette
            extraSourceIds[imageCount] = (short) id;
            extraPaletteIds[imageCount] = (byte) paletteIndex;
        }

        // Extras only record their source and palette, yet still use up a slot number, so slot
        // numbers stay in step with extraSourceIds.
        imageCount = imageCount + 1;
        return 751 + imageCount - 1;
    }

    /**
     * The palette is copied into data itself, so the caller's buffer changes. A palette of n
     * colours is n * 3 bytes plus 4 more, and those 4 cover the CRC that follows the colour data
     * in a PNG chunk. If the copy fails, the error is printed and the image is built from data as
     * it stands.
     */
    private static Image buildImage(byte[] data, byte[] palette) {
        int paletteOffset = 0;

        try {
            if (palette != null) {
                // overwrite the PNG palette: directly after "PLTE" if present at offset 37, else at 94
                if (data[37] == 0x50 && data[38] == 0x4C && data[39] == 0x54 && data[40] == 0x45) {
                    paletteOffset = 41;
                } else {
                    paletteOffset = 94;
                }

                System.arraycopy(palette, 0, data, paletteOffset, palette.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Image.createImage(data, 0, data.length);
    }


    /**
     * tintedLogo is built once, with palette 24, and is kept until unloadCursor clears it.
     * The key picture of the layout pages is loaded once; if its file is missing it stays null.
     */
    private void loadCursor() {
        logoSlot = loadImage(220);
        if (tintedLogo == null) {
            tintedLogo = buildImage(readChunk(220), imageBytes[24]);
        }
        logoImage = tintedLogo;

        if (spriteSheet == null) {
            try {
                spriteSheet = Image.createImage("/up_arrow.png");
            } catch (IOException exception) {
            }
        }
        System.gc();
    }

    private static void unloadCursor() {
        unloadImage(logoSlot);
        logoSlot = -1;
        tintedLogo = null;
        System.gc();
    }

    private static boolean isExtraImage(int id) {
        if (id >= 637 && id <= 717) {
            return true;
        }
        return false;
    }


    /**
     * Drops every recoloured extra, including extra slots whose source lies in 637-717. Frame
     * groups 0-5 lose their images. A state of 2 drops to 1 and keeps its flags; any other state
     * goes to 0 and its flags are cleared. effectGroupLoads follows the same 2-to-1 rule.
     */
    private static void releaseImages() {
        for (int i = 637; i <= 717; i++) {
            unloadImage(i);
        }
        for (int i = 0; i < 110; i++) {
            int slot = 751 + i;
            if (images[slot] != null && extraSourceIds[i] >= 637 && extraSourceIds[i] <= 717) {
                images[slot] = null;
            }
        }
        for (int j = 0; j <= 5; j++) {
            for (int n = 0; n < animImageData[j].length; n++) {
                animImageData[j][n] = null;
            }
        }

        for (int k = 0; k < enemyGroupLoads.length; k++) {
            if (enemyGroupLoads[k] == 2) {
                enemyGroupLoads[k] = 1;
            } else {
                enemyGroupLoads[k] = 0;

                for (int n = 0; n < enemyVariantsPending[k][0].length; n++) {
                    enemyVariantsPending[k][0][n] = 0;
                    enemyVariantsPending[k][1][n] = 0;
                    enemyVariantsPending[k][2][n] = 0;
                }
            }
        }

        for (int l = 0; l < effectGroupLoads.length; l++) {
            if (effectGroupLoads[l] == 2)
                effectGroupLoads[l] = 1;
            else
                effectGroupLoads[l] = 0;
        }
    }

    /**
     * Each file holds five stage blocks. A block is a big-endian 16-bit record count, then for
     * each record a 16-bit length and that many 16-bit values. settings[6] picks the stage, 0 to
     * 4.
     */
    private void loadSkeleton() {
        try {
            // Drop the old level first so its memory can be reclaimed before the new arrays are
            // allocated.
            levelMaps[0] = null;
            hitMap = null;
            for (int i = 0; i < 93; i++) {
                animScripts[i] = null;
            }
            System.gc();
            // each file holds five stage blocks; skip to the one of the current stage
            InputStream skeletonStream = getClass().getResourceAsStream("/p_skle.bin");
            int stage = 0;
            while (stage < 5) {
                if (stage != settings[6]) {
                    int count = (skeletonStream.read() << 8) + skeletonStream.read();
                    for (int n = 0; n < count; n++) {
                        int length = (skeletonStream.read() << 8) + skeletonStream.read();
                        for (int m = 0; m < length; m++) {
                            skeletonStream.read();
                            skeletonStream.read();
                        }
                    }
                    stage++;
                    continue;
                }
                // read() gives -1 at the end of the stream. A size built from it is negative, so
                // the allocation throws and the catch leaves the level partly or wholly null.
                levelMaps[0] = new short[(skeletonStream.read() << 8) + skeletonStream.read()][];
                for (int n = 0; n < levelMaps[0].length; n++) {
                    levelMaps[0][n] = new short[(skeletonStream.read() << 8) + skeletonStream.read()];
                    // scaleValue receives each value together with its position m and the
                    // stage.
                    for (int m = 0; m < levelMaps[0][n].length; m++)
                        levelMaps[0][n][m] = scaleValue(m, (short) ((skeletonStream.read() << 8) + skeletonStream.read()), stage);
                }
                break;
            }
            skeletonStream.close();
            InputStream hitStream = getClass().getResourceAsStream("/p_hit.bin");
            int hitStage = 0;
            while (hitStage < 5) {
                if (hitStage != settings[6]) {
                    int count = (hitStream.read() << 8) + hitStream.read();
                    for (int n = 0; n < count; n++) {
                        int length = (hitStream.read() << 8) + hitStream.read();
                        for (int m = 0; m < length; m++) {
                            hitStream.read();
                            hitStream.read();
                        }
                    }
                    hitStage++;
                    continue;
                }
                hitMap = new short[(hitStream.read() << 8) + hitStream.read()][];
                for (int n = 0; n < hitMap.length; n++) {
                    hitMap[n] = new short[(hitStream.read() << 8) + hitStream.read()];
                    for (int m = 0; m < hitMap[n].length; m++)
                        hitMap[n][m] = (short) ((hitStream.read() << 8) + hitStream.read());
                }
                break;
            }
            hitStream.close();
            InputStream motionStream = getClass().getResourceAsStream("/p_motion.bin");
            int motionStage = 0;
            while (motionStage < 5) {
                if (motionStage != settings[6]) {
                    int count = (motionStream.read() << 8) + motionStream.read();
                    for (int n = 0; n < count; n++) {
                        int length = (motionStream.read() << 8) + motionStream.read();
                        for (int m = 0; m < length; m++) {
                            motionStream.read();
                            motionStream.read();
                        }
                    }
                    motionStage++;
                    continue;
                }
                int count = (motionStream.read() << 8) + motionStream.read();
                for (int n = 0; n < count; n++) {
                    // Only the first count motion tables are filled; the rest stay null after the
                    // clearing above. A count above 93 throws into the catch.
                    animScripts[0 + n] = new short[(motionStream.read() << 8) + motionStream.read()];
                    for (int m = 0; m < animScripts[0 + n].length; m++)
                        animScripts[0 + n][m] = (short) ((motionStream.read() << 8) + motionStream.read());
                }
                break;
            }
            motionStream.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }


    /**
     * Loads a stage's images only once. While cachedBytes is set, it returns false without
     * loading, until releaseBlobs clears it.
     */
    private boolean loadStageBlob() {
        boolean success = false;
        System.gc();
        if (cachedBytes != null) {
            return false;
        }
        try {
            cachedBytes = new byte[spriteImageCounts[settings[6]] - 3][];
            for (int i = 0; i < cachedBytes.length; i++) {
                cachedBytes[i] = null;
            }

            short ids[] = new short[spriteImageCounts[settings[6]] - 3];
            // The stage's ids start at imageBaseIndex and fill slots from 0. Every id gets a slot,
            // but the last three are left out of the list loaded here. For example, with base 100
            // and count 40, slots 0-39 hold 100-139 and ids 100-136 are loaded.
            int baseId = imageBaseIndex[settings[6]];
            for (int k = 0; k < spriteImageCounts[settings[6]]; k++) {
                imageSlots[k] = (short) (baseId + k);
                if (k < ids.length) {
                    ids[k] = (short) (baseId + k);
                }
            }

            success = loadResourceChunks(ids, cachedBytes);
        } catch (Exception exception) {
        }


        return success;
    }

    private static void releaseBlobs() {
        try {
            for (int i = 0; i < 46; i++) {
                // Slots 0-45 are the stage range that clearLevelImages keeps.
                unloadImage(imageSlots[0 + i]);
                imageSlots[0 + i] = -1;
            }

            cachedBytes = null;
            System.gc();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Font 0, 0, 8 is the small plain system font. gameVars[12] centres a 16-pixel item on a text
     * line; for example, height 20 gives 2 and height 14 gives -1.
     */
    private static void loadFonts() {
        font = null;
        System.gc();

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        gameVars[9] = font.getHeight();
        // The line step is the text height plus 3 pixels.
        gameVars[11] = gameVars[9] + 3;
        gameVars[10] = font.stringWidth("AA");
        gameVars[12] = (gameVars[9] - 16) / 2;
        gameVars[13] = gameVars[9];
    }

    /**
     * Reads the palette block between dataOffsets[0] and dataOffsets[1] of the archive named
     * resourcePrefix + "9.jar", then reads the extra palettes. Any failure sets loadError to 1.
     */
    private void loadSpriteBlobs() {
        int pos = 0;

        try {
            InputStream inputstream = getClass()
                    .getResourceAsStream(new StringBuffer().append(resourcePrefix).append(9).append(".jar").toString());
            new DataInputStream(inputstream).readFully(new byte[dataOffsets[0]]);
            System.gc();
            byte[] rawData = new byte[dataOffsets[1] - dataOffsets[0]];
            new DataInputStream(inputstream).readFully(rawData);
            inputstream.close();
            // each palette: a colour count, then count * 3 + 4 bytes
            for (int i = 0; i < imageBytes.length; i++) {
                byte count = rawData[pos++];
                imageBytes[i] = new byte[count * 3 + 4];
                for (int k = 0; k < imageBytes[i].length; k++) {
                    imageBytes[i][k] = rawData[pos++];
                }
            }
            System.gc();
            // Without a leading slash, the name resolves against this class's package, which here
            // is the default package.
            InputStream paletteStream = getClass().getResourceAsStream("e_palette.bin");
            for (int i = 0; i < defaultImageBytes.length; i++) {
                int count = paletteStream.read();
                defaultImageBytes[i] = new byte[count * 3 + 4];
                for (int k = 0; k < defaultImageBytes[i].length; k++) {
                    defaultImageBytes[i][k] = (byte) paletteStream.read();
                }
            }
            paletteStream.close();
            System.gc();
            return;
        } catch (Exception exception) {
            loadError = 1;
            return;
        }
    }
    public static int[] values;
    public static int[] workValues;
    public static int[] scratchValues;
    public static boolean optionEnabled;
    public static boolean featureEnabled;
    public static boolean modeEnabled;
    public static int[] extraValues;
    public static int[] spareValues;

    /**
     * The language block runs from dataOffsets[3 + langIndex] to the next offset, so dataOffsets
     * needs an entry past the last language. The block holds a 2-byte header, 332 big-endian byte
     * lengths, then 332 UTF-8 strings back to back.
     */
    private void loadStrings(int langIndex) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int[] messageLengths = new int[332];
        byte[] data = null;
        InputStream in = null;
        int pos = 0;
        try {
            for (int n = 0; n < messages[langIndex].length; ++n) {
                messages[langIndex][n] = null;
            }

            System.gc();
            in = GameCanvas.class.getResourceAsStream(resourcePrefix + 9 + ".jar");
            new DataInputStream(in).readFully(new byte[dataOffsets[3 + langIndex]]);
            System.gc();
            data = new byte[dataOffsets[3 + langIndex + 1] - dataOffsets[3 + langIndex]];
            new DataInputStream(in).readFully(data);
            in.close();
            // skip the two-byte header
            ++pos;
            ++pos;

            int n;
            for (n = 0; n < 332; ++n) {
                int high;
                if ((high = data[pos++]) < 0) {
                    high += 256;
                }

                int low;
                if ((low = data[pos++]) < 0) {
                    low += 256;
                }

                // Big-endian unsigned: bytes 01 2C give 256 + 44 = 300.
                messageLengths[n] = (high << 8) + low;
            }

            for (n = 0; n < 332; ++n) {
                buffer.reset();

                // Lengths count bytes, not characters, so a multibyte character adds more than 1.
                for (int j = 0; j < messageLengths[n]; ++j) {
                    buffer.write(data[pos++]);
                }

                messages[langIndex][n] = new String(buffer.toByteArray(), "UTF-8");
            }

            buffer.flush();

            // "a" marks an empty entry
            for (n = 0; n < 332; ++n) {
                if (messages[langIndex][n].equals("a")) {
                    messages[langIndex][n] = null;
                }
            }

            System.gc();
        } catch (Exception e) {
            // Any failure, including a short or missing resource, only sets loadError. Entries
            // already cleared stay null.
            loadError = 1;
        }
    }

    /**
     * Reads the block between dataOffsets[2] and dataOffsets[3] of file 9. The tables follow one
     * another with no markers, so their order here must match the file exactly.
     */
    private void loadAnimData() {
        int pos = 0;

        try {
            InputStream in = GameCanvas.class.getResourceAsStream(resourcePrefix + 9 + ".jar");
            new DataInputStream(in).readFully(new byte[dataOffsets[2]]);
            System.gc();
            byte[] bytes = new byte[dataOffsets[3] - dataOffsets[2]];
            new DataInputStream(in).readFully(bytes);
            in.close();
            int[] data = new int[bytes.length];

            for (int n = 0; n < bytes.length; ++n) {
                int value;
                if ((value = bytes[n]) < 0) {
                    value += 256;
                }

                data[n] = value;
            }

            System.gc();
            // Counts and lengths are unsigned 16-bit values from 0 to 65535. Entries are cast to
            // short, so bytes FF FE read as -2.
            levelMaps[1] = new short[(data[pos++] << 8) + data[pos++]][];

            int row;
            int col;
            for (row = 0; row < levelMaps[1].length; ++row) {
                levelMaps[1][row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < levelMaps[1][row].length; ++col) {
                    levelMaps[1][row][col] = scaleValue(col, (short) ((data[pos++] << 8) + data[pos++]), -1);
                }
            }

            levelMaps[2] = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < levelMaps[2].length; ++row) {
                levelMaps[2][row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < levelMaps[2][row].length; ++col) {
                    levelMaps[2][row][col] = scaleValue(col, (short) ((data[pos++] << 8) + data[pos++]), -1);
                }
            }

            levelMaps[3] = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < levelMaps[3].length; ++row) {
                levelMaps[3][row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < levelMaps[3][row].length; ++col) {
                    levelMaps[3][row][col] = scaleValue(col, (short) ((data[pos++] << 8) + data[pos++]), -1);
                }
            }

            levelMaps[4] = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < levelMaps[4].length; ++row) {
                levelMaps[4][row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < levelMaps[4][row].length; ++col) {
                    levelMaps[4][row][col] = scaleValue(col, (short) ((data[pos++] << 8) + data[pos++]), -1);
                }
            }

            levelImageLoads = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < levelImageLoads.length; ++row) {
                levelImageLoads[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < levelImageLoads[row].length; ++col) {
                    levelImageLoads[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            attackStates = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < attackStates.length; ++row) {
                attackStates[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < attackStates[row].length; ++col) {
                    attackStates[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            scriptRows = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < scriptRows.length; ++row) {
                scriptRows[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < scriptRows[row].length; ++col) {
                    scriptRows[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            enemyHitBoxes = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < enemyHitBoxes.length; ++row) {
                enemyHitBoxes[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < enemyHitBoxes[row].length; ++col) {
                    enemyHitBoxes[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            bank3HitBoxes = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < bank3HitBoxes.length; ++row) {
                bank3HitBoxes[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < bank3HitBoxes[row].length; ++col) {
                    bank3HitBoxes[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            script = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < script.length; ++row) {
                script[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < script[row].length; ++col) {
                    script[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            skillTable = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < skillTable.length; ++row) {
                skillTable[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < skillTable[row].length; ++col) {
                    skillTable[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            enemyHitPoints = new short[(data[pos++] << 8) + data[pos++]][];

            for (row = 0; row < enemyHitPoints.length; ++row) {
                enemyHitPoints[row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < enemyHitPoints[row].length; ++col) {
                    enemyHitPoints[row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            // Flat tables carry only a count, with no per-row length.
            killScores = new short[(data[pos++] << 8) + data[pos++]];

            for (row = 0; row < killScores.length; ++row) {
                killScores[row] = (short) ((data[pos++] << 8) + data[pos++]);
            }

            hitScores = new short[(data[pos++] << 8) + data[pos++]];

            for (row = 0; row < hitScores.length; ++row) {
                hitScores[row] = (short) ((data[pos++] << 8) + data[pos++]);
            }

            objectFrames = new short[(data[pos++] << 8) + data[pos++]];

            for (row = 0; row < objectFrames.length; ++row) {
                objectFrames[row] = (short) ((data[pos++] << 8) + data[pos++]);
            }

            // the first 93 entries are filled elsewhere
            animScripts = new short[93 + ((data[pos++] << 8) + data[pos++])][];

            for (row = 0; row < animScripts.length - 93; ++row) {
                animScripts[93 + row] = new short[(data[pos++] << 8) + data[pos++]];

                for (col = 0; col < animScripts[93 + row].length; ++col) {
                    animScripts[93 + row][col] = (short) ((data[pos++] << 8) + data[pos++]);
                }
            }

            System.gc();
        } catch (Exception e) {
            loadError = 1;
        }

    }

    private void loadMapData() {
        InputStream in = null;

        try {
            // Cleared first so the old arrays can be collected before reallocation, and so a slot
            // missing from a file leaves its array null.
            eventData = null;
            walkableBoxData = null;
            levelFrameData = null;
            System.gc();
            in = this.getClass().getResourceAsStream("/map_evt.bin");
            int count = (in.read() << 8) + in.read();

            int slot;
            for (slot = 0; slot < count; ++slot) {
                // Each file is a slot count followed, per slot, by a 2-byte length and that many
                // 2-byte values. Only slot gameVars[77] is kept; the rest are read and discarded.
                if (slot == gameVars[77]) {
                    eventData = new short[(in.read() << 8) + in.read()];

                    for (int n = 0; n < eventData.length; ++n) {
                        eventData[n] = (short) ((in.read() << 8) + in.read());
                    }
                } else {
                    int length = (in.read() << 8) + in.read();

                    for (int n = 0; n < length; ++n) {
                        in.read();
                        in.read();
                    }
                }
            }

            in.close();
            in = this.getClass().getResourceAsStream("/map_hit.bin");
            int hitCount = (in.read() << 8) + in.read();

            int hitSlot;
            for (hitSlot = 0; hitSlot < hitCount; ++hitSlot) {
                if (hitSlot == gameVars[77]) {
                    walkableBoxData = new short[(in.read() << 8) + in.read()];

                    for (int n = 0; n < walkableBoxData.length; ++n) {
                        walkableBoxData[n] = (short) ((in.read() << 8) + in.read());
                    }
                } else {
                    int length = (in.read() << 8) + in.read();

                    for (int n = 0; n < length; ++n) {
                        in.read();
                        in.read();
                    }
                }
            }

            in.close();
            in = this.getClass().getResourceAsStream("/map_skle.bin");
            count = (in.read() << 8) + in.read();

            for (slot = 0; slot < count; ++slot) {
                int n;
                if (slot == gameVars[77]) {
                    if (slot != 5) {
                        levelFrameData = new short[(in.read() << 8) + in.read()];

                        for (n = 0; n < levelFrameData.length; ++n) {
                            levelFrameData[n] = (short) ((in.read() << 8) + in.read());
                        }
                    } else {
                        // map 5 gets a mirrored copy appended in the second half
                        levelFrameData = new short[((in.read() << 8) + in.read()) * 2];

                        for (n = 0; n < levelFrameData.length / 2; ++n) {
                            levelFrameData[n] = (short) ((in.read() << 8) + in.read());
                        }

                        // Reset before the mirror loop. Its value afterwards is the count used by
                        // the mirroredImageIds loop at the end of the method.
                        gameVars[141] = 0;

                        // Records are triples, so the second half holds one mirrored triple per
                        // loaded triple.
                        for (n = 0; n < levelFrameData.length / 2; n += 3) {
                            levelFrameData[n + 0 + levelFrameData.length / 2] = (short) (indexOfItem(levelFrameData[n]) + 1024);
                            // Mirrors the second field about 418, so 400 becomes 436.
                            levelFrameData[n + 1 + levelFrameData.length / 2] = (short) (418 + (418 - levelFrameData[n + 1]));
                            levelFrameData[n + 2 + levelFrameData.length / 2] = levelFrameData[n + 2];
                        }
                    }

                    // These index-specific adjustments apply only to the named slots and assume
                    // that slot's record length. Slot 5 is never among them.
                    if (slot == 4) {
                        levelFrameData[196] -= 2;
                        levelFrameData[128] -= 1;
                    } else if (slot == 6) {
                        levelFrameData[127] -= 1;
                    } else if (slot == 8) {
                        levelFrameData[16] += 25;
                        levelFrameData[13] += 25;
                        levelFrameData[4] += 25;
                        levelFrameData[1] += 25;
                    } else if (slot == 9) {
                        levelFrameData[86] = 0;
                    }
                } else {
                    n = (in.read() << 8) + in.read();

                    for (int skip = 0; skip < n; ++skip) {
                        in.read();
                        in.read();
                    }
                }
            }

            in.close();
            if (gameVars[77] == 5) {
                for (hitSlot = 0; hitSlot < gameVars[141]; ++hitSlot) {
                    // Example: a mirroredFrames entry of 250 gives 390 + 48 = 438.
                    mirroredImageIds[hitSlot] = (short) (390 + (mirroredFrames[hitSlot] - 202));
                }
            }

            // Runs after the per-slot adjustments above, so those adjustments act on the raw
            // values read from the file.
            if (compact) {
                decodeRows(levelFrameData);
            }

            // Reached only when all three files load. Any exception leaves activeSlot at its
            // previous value, for example when compact is set and levelFrameData is still null.
            activeSlot = gameVars[77];
            System.gc();
        } catch (Exception e) {
            ;
        }

    }

    private static int decodeTile(int tile) {
        return CanvasGraphics.unadjust(tile);
    }

    private static int decodeIndex(int index) {
        return CanvasGraphics.unadjust(index);
    }

    private static void decodeRows(short[] rows) {
        // Works on triples from the end and leaves field 0 of each triple unchanged. An empty
        // array does nothing. The length is assumed to be a multiple of 3.
        for (int i = rows.length - 3; i >= 0; i -= 3) {
            rows[i + 1] = (short) decodeTile(rows[i + 1]);
            rows[i + 2] = (short) decodeTile(rows[i + 2]);
        }

    }

    private static int scaleForDisplay(int value) {
        // Integer scaling truncates, so 73 becomes 100 and 50 becomes 68. Products overflow once
        // the value goes above about 21 million.
        return compact ? value * 100 / 73 : value;
    }

    private static void setMessages(String first, String second) {
        // A null argument throws. Empty strings become a single space, and phase always ends at 2.
        if (first.equals("")) {
            softKeyLabels[0] = " ";
        } else {
            softKeyLabels[0] = first;
        }

        if (second.equals("")) {
            softKeyLabels[1] = " ";
        } else {
            softKeyLabels[1] = second;
        }

        leftSoftPressed = 0;
        rightSoftPressed = 0;
        phase = 1;
        if (phase == 1) {
            phase = 2;
        }

    }

    private static void appendRecord(RecordStore store, int value) {
        try {
            String text = Integer.toString(value);
            byte[] bytes = text.getBytes();
            // Stores the value as decimal text in a new record. Failures are ignored.
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            ;
        }

    }

    private static void saveRecord(int recordId, int value) {
        try {
            // The store is opened with createIfNecessary set to false, so nothing is saved unless
            // "tenchi" already exists and recordId is present. Failures are ignored.
            RecordStore store = RecordStore.openRecordStore("tenchi", false);
            String text = Integer.toString(value);
            byte[] bytes = text.getBytes();
            store.setRecord(recordId, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
            ;
        }

    }

    private static int loadRecordInt(int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore("tenchi", false);
            byte[] record = store.getRecord(recordId);
            int result = Integer.parseInt(new String(record));
            store.closeRecordStore();
            return result;
        } catch (Exception e) {
            // Any failure, such as a missing store or record or non-numeric text, returns 0, the
            // same as a stored 0.
            return 0;
        }
    }

    private void loadOffsets() {
        int[] header = new int[5];
        // The fixed 3166-byte read must hold the whole table: 30 header bytes plus 4 bytes per
        // offset. Since 30 + 4 * 784 = 3166, it allows at most 784 offsets, so header[2] +
        // header[3] + 1 must not exceed 784.
        byte[] raw = new byte[3166];
        int[] data = new int[3166];
        int pos = 0;

        try {
            InputStream in = GameCanvas.class.getResourceAsStream(resourcePrefix + "0.jar");
            new DataInputStream(in).readFully(raw);
            in.close();

            int n;
            for (int i = 0; i < data.length; ++i) {
                int value;
                if ((value = raw[i]) < 0) {
                    value += 256;
                }

                data[i] = value;
            }

            System.gc();
            header[0] = (data[pos++] << 8) + data[pos++];
            header[1] = (data[pos++] << 8) + data[pos++];

            for (n = 0; n < 6; ++n) {
                ++pos;
            }

            header[2] = (data[pos++] << 8) + data[pos++];
            header[3] = (data[pos++] << 8) + data[pos++];
            header[4] = (data[pos++] << 8) + data[pos++];

            for (n = 0; n < 14; ++n) {
                ++pos;
            }

            // One extra slot holds the end offset, so readChunk can take the length of entry i
            // from entries i and i + 1.
            imageOffsets = new int[header[2] + header[3] + 1];
            chunkCount = header[2];

            for (n = 0; n < header[2]; ++n) {
                // Adding header[0] turns each stored offset into a position across the 51200-byte
                // resource files that readChunk splits by.
                imageOffsets[n] = (data[pos++] << 32) + (data[pos++] << 16) + (data[pos++] << 8) + data[pos++] + header[0];
            }

            for (n = 0; n < header[3]; ++n) {
                imageOffsets[chunkCount + n] = (data[pos++] << 32) + (data[pos++] << 16) + (data[pos++] << 8) + data[pos++] + header[0];
            }

            imageOffsets[header[2] + header[3]] = (data[pos++] << 32) + (data[pos++] << 16) + (data[pos++] << 8) + data[pos] + header[0];
            System.gc();
            byte[] indexRaw = new byte[38];
            int[] indexData = new int[38];
            int indexPos = 0;
            in = GameCanvas.class.getResourceAsStream(resourcePrefix + 9 + ".jar");
            new DataInputStream(in).readFully(indexRaw);
            in.close();

            for (int i = 0; i < indexData.length; ++i) {
                int value;
                if ((value = indexRaw[i]) < 0) {
                    value += 256;
                }

                indexData[i] = value;
            }

            System.gc();
            // The 38-byte index at the start of file 9 is a 2-byte count followed by count + 1
            // four-byte offsets. Since 2 + 4 * 9 = 38, the count is capped at 8.
            dataOffsets = new int[(indexData[indexPos++] << 8) + indexData[indexPos++] + 1];

            for (n = 0; n < dataOffsets.length; ++n) {
                // Stored offsets are relative to the end of the index; adding 38 makes them
                // positions in file 9.
                dataOffsets[n] = (indexData[indexPos++] << 32) + (indexData[indexPos++] << 16) + (indexData[indexPos++] << 8) + indexData[indexPos++] + indexData.length;
            }

            System.gc();
        } catch (Exception e) {
            loadError = 1;
        }

    }

    private byte[] readChunk(int index) {
        byte[] result = null;
        InputStream in = null;

        try {
            System.gc();
            // resources are split into files of 51200 bytes each
            int firstFile = imageOffsets[index] / 51200;
            int lastFile = imageOffsets[index + 1] / 51200;
            int tailLength;
            if (firstFile == lastFile) {
                tailLength = 0;
            } else {
                // An end offset that is an exact multiple of 51200 puts lastFile one past
                // firstFile but gives a tail of 0, so no second file is opened.
                tailLength = imageOffsets[index + 1] % 51200;
            }

            int headLength = imageOffsets[index + 1] - imageOffsets[index] - tailLength;
            result = new byte[headLength + tailLength];
            in = GameCanvas.class.getResourceAsStream(resourcePrefix + firstFile + ".jar");
            int skip = imageOffsets[index] % 51200;
            byte[] skipBuffer = new byte[5120];

            // Skips in 5120-byte blocks to keep the scratch buffer small. A skip of 51000 is 9
            // blocks of 5120 plus 4920 bytes.
            for (int n = 0; n < skip / 5120; ++n) {
                new DataInputStream(in).readFully(skipBuffer);
            }

            new DataInputStream(in).readFully(new byte[skip % 5120]);
            System.gc();
            new DataInputStream(in).readFully(result, 0, headLength);
            in.close();
            if (tailLength > 0) {
                in = GameCanvas.class.getResourceAsStream(resourcePrefix + lastFile + ".jar");
                new DataInputStream(in).readFully(result, headLength, tailLength);
                in.close();
            }
        } catch (Exception e) {
            ;
        }

        // Null if the failure comes before allocation, and partly filled if it comes while
        // reading.
        return result;
    }
    public static byte[] byteData;

    // Images are packed back to back across resource files of 51200 bytes each;
    // imageOffsets holds each image's global start offset, so offset / 51200 picks the file.
    private boolean loadImages(short[] ids) {
        InputStream stream = null;
        int failed = 0;
        try {
            // The entries of ids are read in one forward pass, so they must ascend. imageOffsets needs
            // one entry past the last image, because each size is the next offset minus this one.
            int chunk = imageOffsets[ids[0]] / 51200;
            stream = getClass()
                    .getResourceAsStream(new StringBuffer().append(resourcePrefix).append(chunk).append(".jar").toString());
            for (int idx = 0; idx < ids.length; idx++) {
                if (idx == 0) {
                    byte[] bs = new byte[5120];
                    // The skip is done in 5120-byte reads, then the remainder. For offset 112000:
                    // file 2, 9600 bytes in, so one full read, then 4480.
                    for (int skip = 0; skip < imageOffsets[ids[0]] % 51200 / 5120; skip++) {
                        new DataInputStream(stream).readFully(bs);
                    }
                    new DataInputStream(stream).readFully(new byte[imageOffsets[ids[0]] % 51200 % 5120]);
                } else if (imageOffsets[ids[idx - 1]] / 51200 != imageOffsets[ids[idx]] / 51200) {
                    int jarIndex = imageOffsets[ids[idx]] / 51200;
                    stream.close();
                    stream = null;
                    stream = getClass()
                            .getResourceAsStream(new StringBuffer().append(resourcePrefix).append(jarIndex).append(".jar").toString());
                    byte[] bs = new byte[5120];
                    for (int skip = 0; skip < imageOffsets[ids[idx]] % 51200 / 5120; skip++) {
                        new DataInputStream(stream).readFully(bs);
                    }
                    new DataInputStream(stream).readFully(new byte[imageOffsets[ids[idx]] % 51200 % 5120]);
                } else {
                    // Within the same file the stream sits at the end of the previous id, so the
                    // sizes of the ids between them are skipped.
                    int gap = 0;
                    for (int j = ids[idx - 1] + 1; j < ids[idx]; j++) {
                        gap += imageOffsets[j + 1] - imageOffsets[j];
                    }
                    if (gap > 0) {
                        new DataInputStream(stream).readFully(new byte[gap]);
                    }
                }
                short id = ids[idx];
                int startChunk = imageOffsets[id] / 51200;
                int endChunk = imageOffsets[id + 1] / 51200;
                int tail;
                // An image that crosses a file boundary is split. For start 51000 and end 51300:
                // tail 100 from the next file, head 200 from this one.
                if (startChunk == endChunk) {
                    tail = 0;
                } else {
                    tail = imageOffsets[id + 1] % 51200;
                }
                int head;
                byte[] bs = new byte[(head = imageOffsets[id + 1] - imageOffsets[id] - tail) + tail];
                new DataInputStream(stream).readFully(bs, 0, head);
                if (tail > 0) {
                    stream.close();
                    stream = null;
                    new DataInputStream(stream = getClass()
                            .getResourceAsStream(new StringBuffer().append(resourcePrefix).append(endChunk).append(".jar").toString()))
                            .readFully(bs, head, tail);
                }
                // An image already loaded is kept, and entries of one byte or less never produce
                // an image.
                if (images[ids[idx]] == null && bs.length > 1) {
                    images[ids[idx]] = Image.createImage(bs, 0, bs.length);
                }
            }
            stream.close();
            stream = null;
        } catch (Exception ex) {
            failed = 1;
        }
        // This close runs when an exception left the stream open.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ex) {
            failed = 1;
        }
        System.gc();
        if (failed == 1) {
            // The whole batch is cleared, so a failed call leaves none of its images half loaded.
            for (int k = 0; k < ids.length; k++) {
                images[ids[k]] = null;
            }
            System.gc();
            if (gameVars[3] != 25 && gameVars[3] != 2 && gameVars[3] != 35 && gameVars[3] != 10) {
                systemScreen = 12;
                gameVars[61] = -1;
                return false;
            }
            return false;
        }
        return true;
    }
}
