import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. Runs the game loop on the display thread and holds the
 * shared game state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // Reference to the parent midlet
    public static WOF midlet;

    /**
     * hideNotify sets this to null unless errorCode is 1 or 2.
     */
    public static CanvasGraphics currentGraphics = null;
    // Default font used for text rendering
    public static Font font;
    /**
     * run sets this to 2 when it handles a resume after hideNotify.
     */
    public static int currentLevel = 0;
    public static int cursorX;
    public static int cursorY;
    /** Basic countdown timer */
    public static int tick;
    // Primary message display (used for general text/dialog)
    public static String[] messages2 = { "", "" };
    public static long seed;

    public static int[] keyStates = new int[8];
    public static int[] keyMasks = new int[7];
    public static int[] animFrame = new int[21];
    public static int[] state2 = new int[144];
    public static boolean paused;
    public static boolean running;
    public static boolean[] dirPressed = new boolean[20];

    // Entity data arrays (94 entities max)
    public static int[] spriteIds = new int[94];
    public static int[] spriteIds2 = new int[94];
    public static int[] entityFlags = new int[94];
    public static int[] actionIds = new int[94];
    public static int[] health = new int[94];
    public static int[] action = new int[94];
    public static boolean[] spriteActive = new boolean[94];
    public static boolean[] spriteHidden = new boolean[94];
    public static boolean[] onGround = new boolean[94];
    public static int[] entityMode = new int[94];
    public static int[] flags = new int[94];
    public static boolean[] facingLeft = new boolean[94];
    public static int[] animFrame2 = new int[94];
    public static int[] deathTimer = new int[94];
    public static int[] spriteAnim = new int[94];
    public static int[] entityLayer = new int[94];
    public static boolean paused2;
    public static int[] spriteType = new int[94];
    public static int[] posX = new int[94];
    public static int[] posY = new int[94];
    public static int[] angle = new int[94];
    public static int[] accelX = new int[94];
    public static int[] velX = new int[94];
    public static int[] velY = new int[94];
    public static int[] accel = new int[94];
    public static int[] dirX = new int[94];
    public static int[] animFrom = new int[94];
    public static int[] animCount = new int[94];
    public static int[] homeX = new int[94];
    public static int[] stateTimer = new int[94];
    public static int[] cooldown = new int[94];
    public static int[] cellTimer = new int[94];
    public static int[] cellCount = new int[94];
    public static int[] cellDamage = new int[94];
    public static int[] cellOwner = new int[94];
    public static int[] hitPoints = new int[94];
    public static int[] barLevels = new int[94];
    public static int[] ammo = new int[94];
    public static int[] bounceCount = new int[94];
    public static int[] aggroTimer = new int[94];
    public static int[] entityAlt = new int[94];
    public static boolean[] dodgeDone = new boolean[94];
    public static int[] spriteFlags = new int[94];
    public static int[] state = new int[94];
    public static int[] dropChance = new int[94];
    public static int[] gravity = new int[94];
    public static int[] actorY = new int[94];
    public static int[] actorState = new int[94];
    public static int[] actorFrame = new int[94];
    public static int[] actorDir = new int[94];
    public static int[] actorSpeed = new int[94];
    public static int[] actorHealth = new int[94];
    public static boolean[] facingRight = new boolean[94];
    public static int[] actorTimer = new int[94];
    public static int[] actorScore = new int[94];
    public static int[] actorBonus = new int[94];
    public static int[] animTimer = new int[94];
    public static int[] gridColsA = new int[94];
    public static int[] gridColsB = new int[94];
    public static int[] bankIds = new int[94];
    public static int[] animTarget = new int[94];
    public static int[] activeList = new int[94];

    public static short[] frameTable = new short[4];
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
    public static short[] attributes = new short[6];
    public static boolean attributesChanged;
    public static boolean dataLoaded;
    public static boolean stageLoaded;
    public static boolean textLoaded;
    public static boolean imagesLoaded;
    public static short[] entityData = new short[6];
    public static short[] attributeLimits;
    public static short[] attributeBase;
    public static short[] menuX = new short[10];
    public static short[] menuY = new short[10];
    public static boolean menuOpen;
    public static short[] shopTypes = new short[6];
    public static boolean[] hasLink = new boolean[6];
    public static boolean[] energyAnimating = new boolean[6];
    public static boolean[] energyDraining = new boolean[6];
    public static boolean[] hasParams = new boolean[6];
    public static boolean[] dashing = new boolean[6];
    public static boolean[] hasStep = new boolean[6];
    public static boolean locked;
    public static boolean loaded2;
    public static boolean ended;
    public static boolean followCamera;
    public static Image[] images = new Image[861];
    public static Image cursorImage = null;
    public static Image logoImage = null;
    public static Image arrowImage = null;
    public static int imageCount;
    public static boolean busy = false;
    public static int imageLoadCount = 0;
    public static Image spriteSheet = null;
    public static short[] frameTable2 = new short[449];
    public static short[][] spriteFrames = new short[3][114];
    public static short[] mapCells = new short[12];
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
    public static short[] baseX = new short[64];
    /**
     * dialogLengths and dialogFlags both have 110 entries, indexed together.
     */
    public static short[] dialogLengths = new short[110];
    public static byte[] dialogFlags = new byte[110];
    public static byte[][] defaultImageBytes = new byte[7][];
    public static int[] auxValues = new int[32];
    // Messages for different languages (5 languages, 332 messages each)
    public static String[][] messages = new String[5][332];
    public static short[][] enemyStats;
    public static short[][] spawnTable;
    public static short[][] scriptRows;
    public static short[][] soundTable;
    public static short[][] dropTable;
    public static short[][] script;
    public static short[][] skillTable;
    public static short[][] eventTable;
    public static short[] bgIndex;
    public static short[] enemyDamageTable;
    public static short[] attackBoxes;
    public static short[] eventData = null;
    public static short[] hitBoxData = null;
    public static short[] levelFrameData = null;
    public static short[][][] levelMaps = new short[5][][];
    public static short[][] hitMap;
    public static short[] currentMap;
    public static short[][] extraSprites;
    public static boolean hardMode;
    public static int exitCode2 = -2;
    /**
     * Counts frames in run and wraps to 0 after 1000.
     */
    public static int frameCounter = 0;
    public static boolean frameReady;
    public static boolean active;
    public static String resourcePrefix;
    public static int[] imageOffsetsUnused;
    public static int chunkCount;
    public static int[] dataOffsetsUnused;
    public static int errorCode;
    public static int loadError;
    public static int difficulty = 0;
    public static int currentPlayerLevel = 0;
    public static int bossPhase = 0;
    /**
     * Resume state: 0 is normal, 1 is set by hideNotify, and 2 lasts for the single frame in which
     * run handles the resume.
     */
    public static int inputFrozen = 0;
    public static int difficulty2 = 10;
    public static int continues = 0;
    public static int coins = 0;
    public static boolean inPaint = false;
    public static boolean aboutVisible = false;
    public static int reloadFlag = 0;
    public static int phase = 0;
    public static int difficulty3 = 0;
    public static long lastVibrateTime = 0L;
    public static int frameIndex = 0;
    public static int creditIndex = 0;
    public static short[] cursorRowOffsets = { 39, 38, 46, 40, 40 };
    public static int[] imageBaseIndexUnused = { 0, 39, 77, 123, 163 };
    public static short[][] menuRows = { { 56, 122, 166, 56, 100, 144, 188 },
        { 106, 150, 194, 106, 150, 194, 238 } };
    public static short[] knockbackTable = { 0, 22, 0, 30, 30, 30, 30, 30 };
    public static short[] rowSpacings = { 0, 24, 16, 20, 18, 22, 14, 14 };
    public static short[] columnWidths = { 0, 28, 32, 28, 28, 20, 20, 28 };
    public static int[] bonusAUnused = { 0, 0, 0, 0, 0, 0, 0, 0 };
    public static short[] tileWidths = { 0, 0, 0, 4, 6, 0, 0, 0, 10, 11, 0, 0,
        0, 0 };
    public static short[] levelTable = { 0, 1, 2, 4, 9, 10 };
    public static short[] levelScroll = { 180, 180, 360, 420, 360, 15 };
    public static short[] bossTable = { 0, 8352, 8353, 8356, 8359, 8361, 8371,
        8371 };
    // Score thresholds for difficulty scaling
    public static int[] scoreThresholds = { 100000, 300000, 500000, 1000000,
            Integer.MAX_VALUE };
    public static short[] weights = { 300, 700, 800, 1000, 3000, 4000 };
    public static short[] dropRates = { 95, 40, 95, 70, 70, 40, 1, 70, 70, 70,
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
    public static int[] timeLimits = { 12000, 20000, 15000, 25000, 80000, 90000 };
    public static short[] pointOffsets = { -8, -23, 6, -17, -6, -14, 10, -7, -4,
        -3, -28, -17, -38, -10, -20, -10, -29, -1, -17, 1 };
    public static short[] boxCoords = { 132, 24, 137, 50, 143, 11, 137, 40, 113,
        60, 0, 0 };
    public static short[] offsetsNear = { 0, 512, 1024 };
    public static short[] offsetsMid = { -9216, -8704, -8192 };
    public static short[] offsetsFar = { -16384, -15616, -14848 };
    public static short[] countTable = { 2, 1, 3, 2, 1, 2, 3, 3, 1, 1, 1, 1, 1,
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
    public static byte[][][] stageImageData = new byte[6][3][];
    public static byte[] stageStates = new byte[6];
    public static byte[] stageLevels = new byte[6];
    /**
     * stageX and stageY give one point per stage, with six entries like stageStates, stageLevels
     * and stageImageData.
     */
    public static short[] stageX = { 93, 111, 105, 89, 76, 89 };
    public static short[] stageY = { 136, 145, 186, 116, 128, 82 };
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
    private static String[] labels;
    static {
        new Random();
        short[] indexOrder = new short[] { 0, 1, 2, 3 };
        int[] skillLabels = new int[] { 42, 53, 50, 54, 52, 42 };
        int[] menuLabels = new int[] { 42, 50, 52, 51, 50, 56, 42 };
    }

    private CanvasGraphics graphics;
    private long frameStartTime = 0L;
    // Timing and frame management
    private int frameRate = 28;
    private short[] pendingKeys = new short[2];

    private MusicPlayer musicPlayer;
    private boolean started = false;
    private int cursorRow = 0;
    private boolean canMoveDown = false;
    private boolean canMoveUp = false;

    private int pageStart = 0;

    private boolean canScrollDown = false;
    private boolean canScrollUp = false;
    private int fadeAlpha = 0;
    private int fadeTarget = 0;
    private Image backBuffer = null;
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
    public int exitCode = 0;
    private boolean cursorMoved = false;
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
        state2[6] = 18;
        state2[3] = 0;
        // errorCode starts at 1, one of the two codes for which hideNotify keeps currentGraphics.
        errorCode = 1;
        frameReady = true;
        active = true;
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
     * Resets settings, key state and the animFrame table. Any exception is swallowed, which leaves
     * only the values set before it.
     */
    private void initGameData() {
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

            state2[124] = -1;
            state2[143] = -1;
            state2[56] = 0;
            loadError = 0;
            state2[56] = 0;
            state2[57] = 0;
            loadFonts();
            // Indices 5..16 map to 1..12 and indices 0..4 map to 13..17, for example animFrame[0]
            // = 13. Indices 17 and 18 get -1 and -2, and 19 and 20 get 0.
            animFrame[5] = 1;
            animFrame[6] = 2;
            animFrame[7] = 3;
            animFrame[8] = 4;
            animFrame[9] = 5;
            animFrame[10] = 6;
            animFrame[11] = 7;
            animFrame[12] = 8;
            animFrame[13] = 9;
            animFrame[14] = 10;
            animFrame[15] = 11;
            animFrame[16] = 12;
            animFrame[0] = 13;
            animFrame[1] = 14;
            animFrame[2] = 15;
            animFrame[3] = 16;
            animFrame[4] = 17;
            animFrame[17] = -1;
            animFrame[18] = -2;
            animFrame[19] = 0;
            animFrame[20] = 0;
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
                    this.backBuffer = null;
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
                    currentLevel = 2;
                    // If an error is pending, resuming only waits 500 ms and skips key and
                    // vibration handling.
                    if (errorCode != 0) {
                        Thread.sleep(500L);
                    } else {
                        // This parses as paused || state2[4] != 0 || (state2[3] != 13 && state2[3]
                        // != 23). The else branch runs only when the game is not paused, state2[4]
                        // is 0 and state2[3] is 13 or 23. It clears keys, sets state2[4] to 1 and
                        // shows message 92.
                        if (paused || state2[4] != 0
                                || state2[3] != 13
                                && state2[3] != 23) {
                            pollKey();
                        } else {
                            clearKeys();
                            // A nonzero state2[4] makes the condition above true on later resumes,
                            // so the message appears once until state2[4] is reset.
                            state2[4] = 1;
                            setMessages(messages2[0], getString(92, 0));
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

                // A negative state2[61] marks an error not yet handled. Setting it to 0 or 1 makes
                // this block run once per error: errorCode 4 gives 1 and every other code gives 0.
                if (errorCode != 0 && state2[61] < 0) {
                    if (errorCode == 4) {
                        state2[61] = 1;
                    } else {
                        state2[61] = 0;
                    }

                    setMessages(" ", " ");
                    clearKeyStates();
                    // Code 12 comes from the frame exception handler below, and for it held keys
                    // are cleared as well.
                    if (errorCode == 12) {
                        clearKeys();
                    }
                }

                // With frameCounter in 0..1000, a collection is requested every tenth frame, and
                // at the wrap both 1000 and 0 request one.
                if (frameCounter % 10 == 0) {
                    System.gc();
                }

                this.frameStartTime = System.currentTimeMillis();
                // Music starts only while started is false and settings[1] is nonzero.
                // initGameData sets settings[1] to 3.
                if (!this.started && settings[1] != 0) {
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
                    this.fps = (long) this.fpsFrames;
                    this.fpsFrames = 0;
                }

                this.frameStart = this.frameStartTime;
            } catch (Exception e) {
                // Any exception in a frame becomes error 12 with state2[61] = -1, so the error
                // block above handles it on the next frame.
                errorCode = 12;
                state2[61] = -1;
            }

            // While cursorMoved is set, hitPoints[0] is forced back to 100 every frame.
            if (this.cursorMoved) {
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
        if (errorCode != 1 && errorCode != 2) {
            currentGraphics = null;
        }
        clearKeys();
        this.started = true;
    }
}
