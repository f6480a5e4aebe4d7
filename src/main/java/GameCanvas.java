import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All game state lives in static fields, so every instance of this canvas shares it.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    static int speedScale = 100;
    /**
     * These are computed once at class load from speedScale's value then: 196608 / 200 = 983 and
     * 65536 / 200 = 327. Changing speedScale later leaves them as they are. speedScale must stay
     * declared above them so that it is already 100 here.
     */
    static final int speedStepLarge = 196608 / (speedScale << 1);
    private static int[] levelOffsets;
    static final int speedStepSmall = 65536 / (speedScale << 1);
    private static byte[] mapCodes;
    private static int[] levelLimits;
    private static byte[] dropChances;
    private static byte[] thresholds;
    private static byte[] defaultFrames;
    private static byte[] intervals;
    private static int[] frameTable;
    static byte[] frameData;
    private static byte[] levelData;
    static short[] bonusTable2;
    private static short[] colOffsets;
    static short[] animFrames;
    static short[] animSequences;
    private static short[] hitBoxes;
    static short[] colTable;
    static short[] actorData;
    private static short[] cellData;
    private static short[] rateTable;
    private static short[] baseTable;
    private static byte[] flagData;
    private static int[] bonusCounts;
    private static byte[] bonusData2;
    private static short[] basePrices;
    private static short[] trapFrames;
    private static byte[] layoutData;
    private static byte[] costScale;
    private static short[] powerupFrames;
    private static InputStream archiveStream;
    private static String archiveName;
    private static int archiveEntryCount;
    private static int[] archiveOffsets;
    private static int archiveNextEntry;
    private static Random random;
    private static int[] sineTable;
    private static short stringCount;
    private static byte[] stringData;
    private static short[] stringOffsets;
    private static int loadedStringBank;
    private static boolean soundEnabled = true;
    private static int currentSound = -1;
    private static Player[] soundPlayers;
    private static ByteArrayInputStream[] soundStreams;
    private static String[] soundMimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/amr" };
    private static int soundVolume;
    private static byte[] soundPriorities = { 0, 0, 0, 2, 1, 2, 1 };
    private static int pendingSound = -1;
    static int screenState;
    private static int nextScreenState;
    private static int menuSelection;
    private static byte menuMode;
    private static int menuOffset;
    private static boolean firstRun = true;
    private static boolean paused = false;
    private static boolean pauseRequested = false;
    private static String messageText;
    static boolean vibrationEnabled = true;
    static boolean lightEnabled = true;
    private static String titleText;
    private static Sprite titleSprite;
    private static AnimationPlayer titleAnimation;
    private static Image titleImage;
    private static Sprite menuSprite;
    private static boolean titleLoaded;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Sprite cursorSprite;
    private static int titleTimer;
    private static int titleFrame;
    private static boolean keyLocked;
    private static boolean keyReleased;
    private static int keyPressedCode;
    private static int keyHeld;
    private static int keyRepeat;
    private static byte languageIndex = 1;
    private static String loadingText;
    static Graphics graphics = null;
    private static byte[] saveData;
    private static byte[] recordData;
    private static int recordSize;
    private static boolean saveLoaded = false;
    private static boolean saveDirty = false;
    private static boolean loadFailed = false;
    private static long lastFrameTime;
    private boolean running = false;
    static long frameStartTime = 0L;
    static long frameDuration = 0L;
    private static long pauseStartTime = 0L;
    private static long pausedTime = 0L;
    static boolean hideNotifyPending;
    private static int frameCounter = 0;
    private static boolean repaintNeeded = true;
    private static int tickCount = 0;
    static int[][] levelInts;
    static int[][] objectInts;
    private static short[][] tileLayers;
    private static short[][] pathData;
    static short[][] spriteRects;
    private static short[][] spawnData;
    private static short[][] waveData;
    private static short[][] routeData;
    static short[][] mapLayers;
    static short[][] unitStats;
    private static short[][] upgradeData;
    private static short[][] effectData;
    static byte[][] mapBytes;
    static byte[][] unitBytes;
    private static byte[] levelFlags;
    private static int[] cellSize = { 18, 18 };
    private static String[] resourcePaths = { "/d", "/i", "/j", "/k", "/l", "/m", "/p" };
    private static byte[] resourceLoaded;
    private static byte[][] layerBytes;
    private static boolean[] unlockedLevels;
    private static byte[][] levelScores;
    static int levelIndex;
    static short[][] levelTiles;
    private static int levelTileCount;
    static byte[] tileFlags;
    static boolean levelLoaded;
    static Sprite[] sprites;
    static int mapWidth;
    static int mapHeight;
    private static int mapCols;
    static int cameraX;
    private static int cameraTargetX;
    static boolean cameraMoving;
    static int viewX;
    static int viewY;
    private static int scrollSpeed;
    private static int scrollTimer;
    private static int shakeAmount;
    private static long shakeEndTime;
    private static boolean shaking;
    public static boolean gameOver;
    private static boolean victory;
    public static boolean restartRequested;
    private static Graphics bufferGraphics;
    private static boolean fastForward;
    private static int fastForwardTimer;
    private static int gameSpeed;
    private static int speedTimer;
    private static boolean[] selectedFlags;
    private static int[] elementNameIds;
    private static int[] levelNameIds;
    static Actor selectedActor;
    static Actor targetActor;
    static byte cursorColumn;
    static byte cursorRow;
    static byte buildMenuIndex;
    static byte buildMenuCount;
    static byte buildMenuState;
    static short selectedTowerType;
    static final int[] towerCounts;
    static short hoverTowerType;
    static int buildCost;
    static Actor buildPreview;
    static Actor rangePreview;
    static Actor upgradeTarget;
    static Actor sellTarget;
    private static Actor tempActor;
    static int money;
    static int lives;
    static int score;
    static int waveNumber;
    private static int waveTimer;
    private static int waveCount;
    static int enemiesRemaining;
    private static byte waveState;
    private static byte spawnIndex;
    static boolean waveActive;
    static boolean bossWave;
    static boolean allSpawned;
    static boolean levelCleared;
    static boolean levelFailed;
    private static boolean showRange;
    private static boolean showGrid;
    private static byte speedMultiplier;
    static int spawnTimer;
    private static int lastSpawnType;
    private static long levelStartTime;
    private static int[] screenCorners;
    static final int[] softKeyX;
    private static int[] softKeyY;
    static final int[] softKeyState;
    private static int popupX;
    private static int popupY;
    private static byte[] popupFlags;
    private static int popupIndex;
    private static int popupTimer;
    private static AnimationPlayer explosionAnimation;
    private static AnimationPlayer hitAnimation;
    private static AnimationPlayer coinAnimation;
    private static Sprite iconSprite;
    private static Sprite towerSprite;
    static Sprite enemySprite;
    private static String[] infoLines;
    private static int[] infoColors;
    private static int infoLineCount;
    private static int infoScroll;
    public static int infoHeight;
    private static boolean infoVisible;
    private static short[] projectileData;
    private static int[] projectileTargets;
    private static short[] projectilePositions;
    private static int[] projectileTimers;
    public static int fullScreenHeight;
    public static boolean screenSizeChanged;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textLineHeight;
    private static int textLines;
    private static int textScroll;
    private static int textPage;
    private static int textPageCount;
    private static int textTimer;
    private static String dialogText;
    private static long dialogTime;
    private static int dialogIndex;
    static short[] towerStats;
    private static short[][] towerLevels;
    private static short[] towerRanges;
    private static short[] towerDamage;
    private static boolean statsLoaded;
    private static short[] enemyStats;
    static final short[] enemyPool;
    private static byte[] enemyTypes;
    private static short[][] enemySlots;
    private static short[] enemyTemplate;
    private static int slotFieldX;
    private static int slotFieldY;
    private static int slotFieldType;
    private static int slotFieldHealth;
    private static int slotFieldSpeed;
    private static int slotFieldState;
    private static int slotFieldCount;
    private static boolean slotsDirty;
    private static boolean slotsFull;
    private static short[] slotValues;
    private static short[][] pathPointsX;
    private static short[][] pathPointsY;
    private static short[][] pathLengths;
    private static short[][] pathDirections;
    static int selectedSlot;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragX;
    private static int dragY;
    private static int dragTimer;
    private static int dragState;
    private static int dragIndex;
    private static short dragType;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    static boolean menuOpen;
    static boolean menuClosing;
    static boolean menuChanged;
    private static int menuAnimTimer;
    private static byte menuItem;
    private static byte menuItemCount;
    private static byte menuFirstItem;
    static final byte[] weatherFlags;
    static final Actor[] heroActors;
    private static int heroIndex;
    private static int heroTimer;
    private static String heroName;
    private static int heroLevel;
    private static boolean heroAvailable;
    private static int heroCooldown;
    private static Actor heroTarget;
    private static int heroState;
    static int bossIndex;
    static final Actor[] bossActors;
    private static byte[] bossFlags;
    static String playerName;
    private static String inputText;
    private static int inputCursor;
    private static int inputKey;
    private static int inputChar;
    private static String resultTitle;
    private static String resultLine1;
    private static String resultLine2;
    private static String resultLine3;
    private static int resultTimer;
    private static boolean resultVisible;
    private static int resultScore;
    private static int resultBonus;
    private static int resultStars;
    private static final byte[] achievementFlags;
    private static final byte[] medalFlags;
    static int totalScore;
    static int highScore;
    private static int statKills;
    private static int statShots;
    private static int statTowersBuilt;
    private static int statUpgrades;
    private static int statTowersSold;
    private static int statMoneyEarned;
    private static int statMoneySpent;
    private static int statLeaks;
    private static int statWaves;
    private static int statTime;
    private static byte tutorialStep;
    private static byte tutorialPage;
    private static byte tutorialState;
    private static short tutorialX;
    private static short tutorialY;
    private static boolean tutorialActive;
    private static int[] tutorialSteps;
    private static Actor tutorialActor;
    private static int[] tutorialCounter;
    private static final Actor[] actorPool;
    private static int actorCount;
    static final Actor[] effectActors;
    private static int[] effectTimers;
    private static int[] effectCounts;
    private static int effectIndex;
    private static int bulletCount;
    private static int coinCount;
    private static int hitCount;
    private static int flashTimer;
    public static int flashColor;
    private static int blinkTimer;
    private static int blinkState;
    private static short[] damageNumbers;
    private static int damageCount;
    private static int damageIndex;
    private static final int[] particleData;
    private static final Actor[] particleActors;
    private static final int[] particleTimers;
    private static Sprite particleSprite;
    private static byte[] sortKeys;
    private static byte[] sortOrder;
    private static byte[] sortBuffer;
    private static int sortCount;
    private static int sortFirst;
    private static int sortLast;
    static int mapPixelWidth;
    static int mapPixelHeight;
    static byte[] mapCells;
    static int mapCellCount;
    private static int mapLayerCount;
    static int tileSize;
    private static int tileCols;
    private static int tileRows;
    private static int tileCount;
    private static int[] tilePalette;
    private static int tilePaletteSize;
    private static int[] tileBuffer;
    private static Actor[] mapActors;
    private static Image mapImage;
    static Graphics mapGraphics;
    private static int mapImageX;
    private static int mapImageY;
    private static int mapImageWidth;
    private static int mapImageHeight;
    private static int zoomX;
    private static int zoomY;
    private static int[] clipRect;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewCenterX;
    private static int viewCenterY;
    private static int[] viewBounds;
    static int scrollX;
    static int scrollY;
    static int scrollMaxX;
    static int scrollMaxY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollVelocityX;
    private static int scrollVelocityY;
    private static byte scrollMode;
    public static byte pressedKey;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    static Actor pointerActor;
    private static int saveOffsetScores;
    private static int saveOffsetOptions;
    private static int saveOffsetLanguage;
    private static int saveSize;
    private static byte[] saveBuffer;

    static {
        boolean[] defaultFlags = { false, false, true, false, false, false, false, false, true, true, true, true, true, true,
                false, true, true, true, false, false, false, false, false, false, false };
        sprites = new Sprite[26];
        scrollTimer = 0;
        shakeEndTime = 0L;
        shaking = false;
        gameOver = false;
        victory = false;
        restartRequested = false;
        fastForward = false;
        int[] colors = { 1342177480, 1644167368, 1560281288, 2130706632 };
        elementNameIds = new int[] { 11, 4, 10, 8 };
        levelNameIds = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12 };
        selectedActor = null;
        targetActor = null;
        towerCounts = new int[6];
        tempActor = new Actor();
        speedMultiplier = 1;
        lastSpawnType = -1;
        // These are the four corners of the 176 × 180 view set by viewWidth and viewHeight below.
        screenCorners = new int[] { 0, 0, 176, 0, 0, 180, 176, 180 };
        softKeyX = new int[4];
        softKeyY = new int[4];
        softKeyState = new int[4];
        popupFlags = new byte[15];
        popupIndex = -1;
        infoLines = new String[5];
        infoColors = new int[5];
        infoLineCount = 0;
        infoScroll = 0;
        fullScreenHeight = 208;
        screenSizeChanged = false;
        dialogIndex = 0;
        enemyPool = new short[70];
        enemySlots = new short[8][14];
        enemyTemplate = new short[14];
        slotFieldX = 0;
        slotFieldY = 1;
        slotFieldType = 2;
        slotFieldHealth = 3;
        slotFieldSpeed = 4;
        slotFieldState = 5;
        // This must be set before the save layout at the end of this block is computed. With 6,
        // the 7 × 6 shorts take 84 bytes, giving section offsets 309, 310 and 314 and a total size
        // of 315.
        slotFieldCount = 6;
        // The array has seven rows of slotFieldCount values. The save layout at the end of this
        // block uses the same 7 × slotFieldCount.
        slotValues = new short[7 * slotFieldCount];
        selectedSlot = -1;
        weatherFlags = new byte[4];
        heroActors = new Actor[4];
        heroAvailable = true;
        bossActors = new Actor[1];
        bossFlags = new byte[1];
        inputKey = -1;
        inputChar = -1;
        resultTitle = "";
        resultLine1 = "";
        resultLine2 = "";
        resultLine3 = "";
        resultVisible = true;
        achievementFlags = new byte[15];
        medalFlags = new byte[4];
        tutorialCounter = new int[1];
        actorPool = new Actor[36];
        effectActors = new Actor[5];
        effectTimers = new int[5];
        effectCounts = new int[2];
        bulletCount = 0;
        coinCount = 0;
        hitCount = 0;
        damageCount = 0;
        damageIndex = 0;
        particleData = new int[96];
        particleActors = new Actor[16];
        particleTimers = new int[64];
        zoomX = 1;
        zoomY = 1;
        viewLeft = 0;
        viewTop = 12;
        viewWidth = 176;
        viewHeight = 180;
        viewBounds = new int[4];
        pressedKey = -1;
        pointerX = -1;
        pointerY = -1;
        // Save record layout: offsets of the consecutive sections and the total size
        saveBuffer = new byte[saveSize = (saveOffsetLanguage = (saveOffsetOptions = (saveOffsetScores = 225 + (7 * slotFieldCount << 1)) + 1) + 4) + 1];
    }

    // Opens a packed resource file and reads its table of entry offsets
    private static boolean openArchive(final String name) {
        try {
            // The name is compared by reference. Passing the same String object again keeps the
            // open stream and its current position.
            if (name == GameCanvas.archiveName) {
                return true;
            }
            if (GameCanvas.archiveStream != null) {
                GameCanvas.archiveStream.close();
                GameCanvas.archiveStream = null;
                System.gc();
            }
            System.gc();
            // The name is recorded before the stream is opened, so seekEntry can reopen the same
            // resource later.
            GameCanvas.archiveName = name;
            GameCanvas.archiveStream = name.getClass().getResourceAsStream(name);
            GameCanvas.archiveNextEntry = 0;
            GameCanvas.archiveEntryCount = readShort();
            if (GameCanvas.archiveOffsets != null) {
                GameCanvas.archiveOffsets = null;
            }
            GameCanvas.archiveOffsets = new int[GameCanvas.archiveEntryCount];
            for (int i = 0; i < GameCanvas.archiveEntryCount; ++i) {
                // The header is a 2-byte count followed by that many 4-byte offsets. Adding the
                // header size turns the stored offsets into file positions. With 3 entries the
                // header is 2 + 12 = 14 bytes, so a stored 0 becomes 14.
                GameCanvas.archiveOffsets[i] = readInt() + 2 + 4 * GameCanvas.archiveEntryCount;
            }
        }
        catch (Exception ex) {}
        // The result is true on every path, including after a caught exception.
        return true;
    }

    // Positions the archive stream at the start of the given entry, reopening it to go backwards
    private static void seekEntry(final int entry) {
        try {
            if (GameCanvas.archiveNextEntry == entry) {
                GameCanvas.archiveNextEntry = entry + 1;
                return;
            }
            if (GameCanvas.archiveNextEntry > entry) {
                GameCanvas.archiveStream = GameCanvas.archiveName.getClass().getResourceAsStream(GameCanvas.archiveName);
                GameCanvas.archiveNextEntry = 0;
                GameCanvas.archiveStream.skip(GameCanvas.archiveOffsets[0]);
            }
            final int gap;
            // The stream is assumed to sit at the start of entry archiveNextEntry. That holds only
            // if every entry read before was consumed to its end, so the gap to skip is just the
            // difference of two offsets. For example, going from entry 2 to entry 5 skips
            // offsets[5] - offsets[2] bytes.
            if ((gap = GameCanvas.archiveOffsets[entry] - GameCanvas.archiveOffsets[GameCanvas.archiveNextEntry]) > 0) {
                GameCanvas.archiveStream.skip(gap);
            }
            GameCanvas.archiveNextEntry = entry + 1;
        }
        catch (Exception ex) {}
    }

    private static void closeArchive() {
        try {
            // Clearing the name means the next openArchive call reopens a resource, whatever name
            // it gets.
            if (GameCanvas.archiveName != null) {
                if (GameCanvas.archiveStream != null) {
                    GameCanvas.archiveStream.close();
                    GameCanvas.archiveStream = null;
                }
                GameCanvas.archiveOffsets = null;
                GameCanvas.archiveName = null;
            }
        }
        catch (Exception ex) {}
        System.gc();
    }

    private static int readByte() {
        try {
            return GameCanvas.archiveStream.read();
        }
        catch (Exception ex) {
            return 0;
        }
    }

    private static int readFully(final byte[] buffer, final int offset, final int length) {
        int position = offset;
        int remaining = length;
        try {
            // A single read may return fewer bytes than asked, so this loops until the count is
            // met. The return value is always the requested length.
            while (remaining > 0) {
                final int read = GameCanvas.archiveStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        }
        catch (Exception ex) {}
        return length;
    }

    private static byte[] readEntry(final int entry) {
        byte[] data = null;
        if (entry < 0 || entry >= GameCanvas.archiveEntryCount) {
            return null;
        }
        seekEntry(entry);
        // An entry's size is the distance to the next offset. So entry + 1 must also index the
        // offset table, and the range check above only covers entry itself.
        data = new byte[GameCanvas.archiveOffsets[entry + 1] - GameCanvas.archiveOffsets[entry]];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * Values are little-endian and unsigned: bytes 34 12 give 0x1234 = 4660.
     */
    private static int readShort() {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8;
    }

    /**
     * Values are little-endian. A top byte of 0x80 or more makes the result negative.
     */
    private static int readInt() {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8 | ((readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
    }

    private static Image loadImage(final int entry) {
        final byte[] data = readEntry(entry);
        // The entry's bytes go to Image.createImage whole, from offset 0.
        return Image.createImage(data, 0, data.length);
    }

    private static byte[] readByteArray(final int entry) {
        byte[] data = null;
        seekEntry(entry);
        // The layout is a 16-bit length followed by that many bytes, so at most 65535.
        data = new byte[readShort() & 0xFFFF];
        final int length = data.length;
        readFully(data, 0, length);
        return data;
    }

    private static short[] readShortArray(final int entry) {
        short[] array = null;
        seekEntry(entry);
        // The layout is a 16-bit count followed by that many little-endian shorts, each cast to a
        // signed short.
        array = new short[readShort() & 0xFFFF];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (short)readShort();
        }
        return array;
    }

    private static byte[][] readByteArrays(final int entry) {
        byte[][] array = null;
        seekEntry(entry);
        // The layout is one count byte (at most 255 rows), then for each row a 16-bit length and
        // that many bytes.
        array = new byte[readByte() & 0xFF][];
        for (int i = 0; i < array.length; ++i) {
            final int length;
            if (array[i] != null) {
                array[i] = null;
            }
            array[i] = new byte[length = (readShort() & 0xFFFF)];
            for (int j = 0; j < length; ++j) {
                array[i][j] = (byte)readByte();
            }
        }
        return array;
    }

    private static short[][] readShortArrays(final int entry) {
        short[][] array = null;
        seekEntry(entry);
        // The layout is one count byte, then for each row a 16-bit length and that many
        // little-endian shorts.
        array = new short[readByte() & 0xFF][];
        for (int i = 0; i < array.length; ++i) {
            final int length;
            if (array[i] != null) {
                array[i] = null;
            }
            array[i] = new short[length = (readShort() & 0xFFFF)];
            for (int j = 0; j < length; ++j) {
                array[i][j] = (short)readShort();
            }
        }
        return array;
    }

    private static int[][] readIntArrays(final int entry) {
        int[][] array = null;
        seekEntry(2);
        // The layout is one count byte, then for each row a 16-bit length and that many 4-byte
        // little-endian ints.
        array = new int[readByte() & 0xFF][];
        for (int i = 0; i < array.length; ++i) {
            final int length;
            if (array[i] != null) {
                array[i] = null;
            }
            array[i] = new int[length = (readShort() & 0xFFFF)];
            for (int j = 0; j < length; ++j) {
                array[i][j] = readInt();
            }
        }
        return array;
    }

    static int randomRange(final int min, final int max) {
        if (max == min) {
            return max;
        }
        int nextInt;
        if ((nextInt = GameCanvas.random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        // With min below max, the remainder keeps the result from min up to but not including max.
        // Equal bounds return that bound directly.
        return min + nextInt % (max - min);
    }

    static int cos(final int angle) {
        // A quarter turn is 64 in this 256-step scale, so cos(0) reads the same entry as sin(64).
        return sin(64 - angle);
    }

    // Angles run from 0 to 255 for a full turn
    static int sin(final int angle) {
        // Masking wraps any angle, including negative ones, into the table: -1 reads entry 255.
        return GameCanvas.sineTable[angle & 0xFF];
    }

    // Maps a vector to one of twelve direction indices
    static int directionOf(final int dx, final int dy) {
        // A ratio of 7 : 25 (0.28, about 16 degrees) separates pure horizontal and vertical from
        // the diagonals. Index 0 points right and 3 points up (negative dy), with 6 for left and 9
        // for down. For example, (10, -3) gives 1. A zero vector falls through to 4.
        if (Math.abs(dx) * 7 > Math.abs(dy) * 25) {
            return (dx > 0) ? 0 : 6;
        }
        if (Math.abs(dy) * 7 > Math.abs(dx) * 25) {
            return (dy > 0) ? 9 : 3;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                return (dy > 0) ? 11 : 1;
            }
            return (dy > 0) ? 7 : 5;
        }
        else {
            if (dx > 0) {
                return (dy > 0) ? 10 : 2;
            }
            return (dy > 0) ? 8 : 4;
        }
    }

    // Integer square root, computed bit by bit
    static int integerSqrt(int value) {
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            final long currentShift = shift--;
            // (2 × root + bit) × bit equals (root + bit)² - root², so each accepted bit keeps
            // value equal to the input minus root². The result is the floor root and fits in 16
            // bits; for example, 10 gives 3. A negative input never passes the test and yields 0.
            final long trial = (root << 1) + bit << (int)currentShift;
            if (value >= trial) {
                root += bit;
                value = (int)(value - trial);
            }
        } while ((bit >>= 1) > 0L);
        return (int)root;
    }

    // Loads a bank of zero-separated strings and indexes their start positions
    private static void loadStrings(final int bank) {
        // A bank that is already loaded is not read again.
        if (bank == GameCanvas.loadedStringBank) {
            return;
        }
        GameCanvas.stringCount = 0;
        GameCanvas.stringOffsets = null;
        GameCanvas.stringData = null;
        openArchive("/o");
        GameCanvas.stringData = readEntry(bank);
        GameCanvas.loadedStringBank = bank;
        GameCanvas.stringCount = 1;
        // The count is one more than the number of zero bytes, because the last string need not
        // end with a terminator.
        for (int i = 0; i < GameCanvas.stringData.length; ++i) {
            if (GameCanvas.stringData[i] == 0) {
                ++GameCanvas.stringCount;
            }
        }
        if (GameCanvas.stringOffsets != null) {
            GameCanvas.stringOffsets = null;
        }
        GameCanvas.stringOffsets = new short[GameCanvas.stringCount + 2];
        int index = 0;
        // Offset k records the position of the k-th zero byte. Index 0 is left at 0 so that the
        // first string starts at the beginning of the data.
        for (short position = 0; position < GameCanvas.stringData.length; ++position) {
            if (GameCanvas.stringData[position] == 0) {
                ++index;
                GameCanvas.stringOffsets[index] = position;
            }
        }
        GameCanvas.stringOffsets[GameCanvas.stringCount + 1] = (short)GameCanvas.stringData.length;
        // The string data stays in memory after the archive is closed, so getString does not need
        // the archive.
        closeArchive();
    }

    // Decodes a UTF-8 string from the loaded bank
    static String getString(final int index) {
        if (GameCanvas.stringData == null) {
            return "";
        }
        if (index < 0 || index >= GameCanvas.stringOffsets.length) {
            return "";
        }
        int start;
        // String i starts one byte past the i-th zero terminator. String 0 starts at byte 0, which
        // is why a zero offset is not advanced. For data beginning "ab\0", string 0 is "ab".
        if ((start = (GameCanvas.stringOffsets[index] & 0xFFFF)) != 0) {
            ++start;
        }
        int length;
        if ((length = (GameCanvas.stringOffsets[index + 1] & 0xFFFF) - start) == 0) {
            return "";
        }
        final byte[] data = GameCanvas.stringData;
        final char[] chars = new char[length];
        int count = 0;
        int i = start;
        while (i < start + length) {
            // Characters are decoded from one-byte and multi-byte UTF-8 sequences. For example, C3
            // A9 gives (3 << 6) | 0x29 = 0xE9. A lead byte without the continuation bytes it needs
            // makes the whole result empty. The char buffer sized to the byte length is enough,
            // since every char takes at least one byte.
            if ((data[i] & 0x80) == 0x0) {
                chars[count++] = (char)data[i++];
            }
            else if ((data[i] & 0xC0) == 0xC0 && i + 1 < start + length && (data[i + 1] & 0xC0) == 0x80) {
                chars[count++] = (char)((data[i] & 0x1F) << 6 | (data[i + 1] & 0x3F));
                i += 2;
            }
            else {
                if ((data[i] & 0xE0) != 0xE0 || i + 2 >= start + length || (data[i + 1] & 0xC0) != 0x80 || (data[i + 2] & 0xC0) != 0x80) {
                    return "";
                }
                chars[count++] = (char)((data[i] & 0xF) << 12 | (data[i + 1] & 0x3F) << 6 | (data[i + 2] & 0x3F));
                i += 3;
            }
        }
        return new String(chars, 0, count);
    }

    private static String intToString(final int n) {
        return new String("" + n);
    }
    
    private static String dollarIntString(final int n) {
        return new String("$" + intToString(n));
    }

    private static void loadSound(final int sound) {
        // Sounds 0 to 4 are created as audio/midi and sounds 5 and up as audio/amr (indices 2 and
        // 3 of soundMimeTypes).
        int mimeType = 2;
        if (sound < 0) {
            return;
        }
        if (sound >= 5) {
            mimeType = 3;
        }
        if (GameCanvas.soundStreams == null) {
            GameCanvas.soundStreams = new ByteArrayInputStream[7];
        }
        openArchive("/n");
        final byte[] data = readEntry(sound);
        GameCanvas.soundStreams[sound] = new ByteArrayInputStream(data);
        GameCanvas.soundStreams[sound].reset();
        flushMedia();
        if (GameCanvas.soundPlayers == null) {
            GameCanvas.soundPlayers = new Player[7];
        }
        try {
            GameCanvas.soundPlayers[sound] = Manager.createPlayer(GameCanvas.soundStreams[sound], GameCanvas.soundMimeTypes[mimeType]);
            // Realizing and prefetching here moves resource acquisition to load time, so a later
            // start() has less to do.
            GameCanvas.soundPlayers[sound].realize();
            GameCanvas.soundPlayers[sound].prefetch();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void unloadSound(final int sound) {
        if (sound < 0) {
            return;
        }
        // Only the stream reference is cleared; the player in soundPlayers stays.
        GameCanvas.soundStreams[sound] = null;
        System.gc();
    }

    static void playSound(final int sound) {
        if (GameCanvas.soundVolume == 0) {
            return;
        }
        // 7 matches the sizes of soundStreams, soundPlayers and soundPriorities.
        if (GameCanvas.soundEnabled && sound >= 0 && GameCanvas.soundStreams != null && sound < 7) {
            // A smaller priority value wins. A new sound plays only if the current one's value is
            // equal or larger. For example, sound 4 (value 1) cuts in on sound 3 (value 2), but
            // sound 3 is dropped while sound 4 is playing.
            if (!hasPlayingSound() || GameCanvas.soundPriorities[GameCanvas.currentSound] >= GameCanvas.soundPriorities[sound]) {
                // A sound that is already current is not restarted while hasPlayingSound() reports
                // playback.
                if (!hasPlayingSound() || GameCanvas.currentSound != sound) {
                    flushMedia();
                    try {
                        // A loop count of 1 plays the sound once.
                        GameCanvas.soundPlayers[sound].setLoopCount(1);
                        ((VolumeControl)GameCanvas.soundPlayers[sound].getControl("VolumeControl")).setLevel(GameCanvas.soundVolume * 33);
                        GameCanvas.soundPlayers[sound].start();
                        Thread.sleep(50L);
                        GameCanvas.currentSound = sound;
                    }
                    catch (Exception ex) {
                        // After a failed start no sound is recorded as current, so the priority
                        // check no longer refers to it.
                        GameCanvas.currentSound = -1;
                    }
                }
            }
        }
    }
}
