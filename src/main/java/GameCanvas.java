import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * All game state lives in static fields, so every instance of this canvas shares it.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    static int baseSize = 100;
    /**
     * These are computed once at class load from baseSize's value then: 196608 / 200 = 983 and
     * 65536 / 200 = 327. Changing baseSize later leaves them as they are. baseSize must stay
     * declared above them so that it is already 100 here.
     */
    static final int speedStepLarge = 196608 / (baseSize << 1);
    private static int[] pedestrianSpeeds;
    static final int speedStepSmall = 65536 / (baseSize << 1);
    private static byte[] wantedGains;
    private static int[] levelLimits;
    private static byte[] weaponWeights;
    private static byte[] hostileChances;
    private static byte[] policePercents;
    private static byte[] spawnIntervals;
    private static int[] activeRanges;
    static byte[] frameData;
    private static byte[] clipSizes;
    static short[] bonusTable2;
    private static short[] reloadTimes;
    static short[] animFrames;
    static short[] playerSpreads;
    private static short[] weaponDamages;
    static short[] colTable;
    static short[] actorData;
    private static short[] npcSpreads;
    private static short[] rateTable;
    private static short[] baseTable;
    private static byte[] cashTiers;
    private static int[] levelCosts;
    private static byte[] intervalThresholds;
    private static short[] basePrices;
    private static short[] propertyClassRates;
    private static byte[] classPriceFactors;
    private static byte[] costScale;
    private static short[] dealerPrices;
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
    private static int loadedStringBank = -1;
    private static boolean soundEnabled = true;
    private static int currentSound = -1;
    private static Player[] soundPlayers;
    private static ByteArrayInputStream[] soundStreams;
    private static String[] soundMimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/amr" };
    private static int soundVolume;
    private static byte[] soundPriorities = { 0, 0, 0, 2, 1, 2, 1 };
    private static int pendingSound = -1;
    static int gameState;
    private static int returnState;
    private static int nextState;
    private static byte menuMode;
    private static int loadStep;
    private static boolean firstFrame = true;
    private static boolean loadingTextDrawn = false;
    private static boolean gameCompleted = false;
    private static String messageText;
    static boolean bloodEnabled = true;
    static boolean copsEnabled = true;
    private static String headerText;
    private static Sprite titleSprite;
    private static AnimationPlayer titleAnimation;
    private static Image titleImage;
    private static Sprite menuSprite;
    private static boolean announced;
    private static Image menuBackground;
    private static Image iconImage;
    private static Sprite menuCursorSprite;
    private static int firstItemIndex;
    private static int itemCount;
    private static boolean menuItemsDirty;
    private static boolean menuPanelDirty;
    private static int textPage;
    private static int minimapOffsetX;
    private static int keyRepeat;
    private static byte vibrationSetting = 1;
    private static String vibrateErrorText;
    static Graphics graphics = null;
    private static byte[] keyStates;
    private static byte[] keyHoldCounts;
    private static int newlyPressedKey;
    private static boolean pauseRequested = false;
    private static boolean canvasHidden = false;
    private static boolean paintInProgress = false;
    private static long frameTime;
    private boolean running = false;
    static long frameTick = 0L;
    static long lastTime = 0L;
    private static long idleTimeMs = 0L;
    private static long elapsedPlayMs = 0L;
    static boolean clipWholeFrames;
    private static int frameCounter = 0;
    private static boolean messageBoxEmpty = true;
    private static int tickCount = 0;
    static int[][] cellInfo;
    static int[][] cachedRects;
    private static short[][] playerStarts;
    private static short[][] tileDecorations;
    static short[][] objectData;
    private static short[][] spawnData;
    private static short[][] parkedCarSlots;
    private static short[][] streetActorSpawns;
    static short[][] contactSpawns;
    static short[][] spawnTables;
    private static short[][] spotRects;
    private static short[][] switchMarkers;
    static byte[][] mapBytes;
    static byte[][] unitBytes;
    private static byte[] levelFlags;
    private static int[] cellSize = { 18, 18 };
    private static String[] resourcePaths = { "/d", "/i", "/j", "/k", "/l", "/m", "/p" };
    private static byte[] spriteEntryIds;
    private static byte[][] levelSpriteFlags;
    private static boolean[] spriteLoadFlags;
    private static byte[][] stageSpriteFlags;
    static int carTypeTableIndex;
    static short[][] carTypeTables;
    private static int packIndex;
    static byte[] framePaletteMask;
    static boolean policeInView;
    static Sprite[] sprites;
    static int phase;
    static int cooldown;
    private static int meleeChaseMs;
    static int zoneTouchFrames;
    private static int aimRingFrames;
    static boolean aimRingFlash;
    static int offsetX;
    static int offsetY;
    private static int shakeTimer;
    private static int clipTop;
    private static int hintCount;
    private static long overlayStartTime;
    private static boolean introScreenPending;
    public static boolean frameSuspended;
    private static boolean pauseMenuPending;
    public static boolean sceneHeld;
    private static Graphics pendingGraphics;
    private static boolean frozen;
    private static int shakeX;
    private static int shakeY;
    private static int flagCount;
    private static boolean[] cheatFlags;
    private static int[] cheatSequence;
    private static int[] cheatKeys;
    static Actor player;
    static Actor target;
    static byte currentLevel;
    static byte cursorRow;
    static byte spawnSlot;
    static byte spawnCell;
    static byte carriedCarType;
    static short carriedCarHealth;
    static final int[] weaponAmmo;
    static short playerHealth;
    static int overheadBarAmount;
    static Actor aimTarget;
    static Actor nearestCar;
    static Actor meleeTarget;
    static Actor nearbyDealer;
    private static Actor aimCursor;
    static int zoneIndex;
    static int tradeKind;
    static int propertyIndex;
    static int wantedLevel;
    private static int wantedPoints;
    private static int wantedDecay;
    static int playerCash;
    private static byte maxTier;
    private static byte difficultyIndex;
    static boolean onFoot;
    static boolean playerDead;
    static boolean reloading;
    static boolean playerInControl;
    static boolean playerBusted;
    private static boolean zonePromptOpen;
    private static boolean tradePromptOpen;
    private static byte languageId;
    static int playerZone;
    private static int lastAreaShown;
    private static long lastTurnTime;
    private static int[] screenCorners;
    static final int[] cornerZones;
    private static int[] previousCornerCells;
    static final int[] cornerCells;
    private static int blockOriginX;
    private static int blockOriginY;
    private static byte[] directionMap;
    private static int badgeIndex;
    private static int scrollOffset;
    private static AnimationPlayer animator;
    private static AnimationPlayer hitAnimation;
    private static AnimationPlayer markerAnimation;
    private static Sprite bannerFont;
    private static Sprite labelFont;
    static Sprite font;
    private static String[] messages;
    private static int[] messageFlags;
    private static int messageCount;
    private static int messageAge;
    public static int redrawFlags = 0;
    private static boolean zoneMarkersShown;
    private static short[] projectileData;
    private static int[] topBarGradient;
    private static short[] projectilePositions;
    private static int[] bottomBarGradient;
    public static int overheadLabelTop;
    public static boolean animating;
    private static int effectTimer;
    private static int effectPhase;
    private static int effectBarHeight;
    private static int itemKind;
    private static int itemSlot;
    private static int colIndex;
    private static int amount;
    private static int tradeStep;
    private static int listRowCount;
    private static int highlightedSlot;
    private static String message;
    private static long messageTime;
    private static int dialogIndex;
    static short[] tradeMenuData;
    private static short[][] tableColumns;
    private static short[] shopGoods;
    private static short[] ownGoods;
    private static boolean tradeExitPending;
    private static short[] propertyInfo;
    static final short[] propertyTable;
    private static byte[] marketRanges;
    private static short[][] marketGoods;
    private static short[] heldGoods;
    private static int accountFieldTime;
    private static int accountFieldLevel;
    private static int accountFieldRate;
    private static int accountFieldBalance;
    private static int accountFieldLastPayout;
    private static int accountFieldTotal;
    private static int slotStride;
    private static boolean bankJoined;
    private static boolean newAccountMode;
    private static short[] bankAccounts;
    private static short[][] missionScripts;
    private static short[][] eventData;
    private static short[][] blockTable;
    private static short[][] scripts;
    static int selectedIndex;
    private static int scriptPos;
    private static int missionCommand;
    private static int markerX;
    private static int markerY;
    private static int markerW;
    private static int markerH;
    private static int markerDirection;
    private static short commandConditions;
    private static int prevMarkerX;
    private static int prevMarkerY;
    private static int prevMarkerW;
    private static int prevMarkerH;
    static boolean scenePlaying;
    static boolean raceMode;
    static boolean scopeMode;
    private static int racePath;
    private static byte playerWaypoint;
    private static byte rivalProgress;
    private static byte playerRank;
    static final byte[] raceProgress;
    static final Actor[] raceActors;
    static int actionTimer;
    private static int missionBarValue;
    private static String missionBarLabel;
    private static int missionBarMax;
    private static boolean missionBarShown;
    private static int markerTick;
    private static Actor missionTarget;
    private static int nextScriptId;
    static int actorCount;
    static final Actor[] companions;
    private static byte[] companionHealth;
    static String caption;
    private static String lastCaption;
    private static int textScroll;
    private static int promptCell;
    private static int promptSpot;
    private static String eventLabel;
    private static String choiceQuestion;
    private static String choiceJumpText;
    private static String choiceStayText;
    private static int choiceJumpStage;
    private static boolean choiceJumpSelected;
    private static int promptCount;
    private static int blockResult;
    private static int chapter;
    private static final byte[] missionBits;
    private static final byte[] flagBits;
    static int scopeX;
    static int scopeY;
    private static int scopeW;
    private static int scopeH;
    private static int recoilSpeed;
    private static int recoilOffset;
    private static int scopeFixedX;
    private static int scopeFixedY;
    private static int scopeFixedW;
    private static int scopeFixedH;
    private static int scopeVelX;
    private static int scopeVelY;
    private static byte ammo;
    private static byte scopeClipSize;
    private static byte scopeReloads;
    private static short scopeReloadTime;
    private static short chargeThreshold;
    private static boolean showTargetMarkers;
    private static int[] scopeMask;
    private static Actor scopeTarget;
    private static int[] crosshairPixel;
    private static final Actor[] actorPool;
    private static int freeActorCount;
    static final Actor[] actorLists;
    private static int[] listCounts;
    private static int[] policeCounts;
    private static int cullTimer;
    private static int pedestrianTimer;
    private static int trafficTimer;
    private static int policeWindowTimer;
    private static int maxPedestrians;
    public static int maxTraffic;
    private static int policePercent;
    private static int carTypeCount;
    private static short[] carTypes;
    private static int pedestrianSpawnCount;
    private static int trafficSpawnCount;
    private static final int[] movers;
    private static final Actor[] moverOwners;
    private static final int[] effects;
    private static Sprite tileSprite;
    private static byte[] blockTerrain;
    private static byte[] blockTiles;
    private static byte[] tileFlipBits;
    private static int blockTileWidth;
    private static int blockTileHeight;
    private static int blockTileCount;
    static int blockPixelWidth;
    static int blockPixelHeight;
    static byte[] blockMap;
    static int mapWidth;
    private static int mapHeight;
    static int mapCellCount;
    private static int blockTypeCount;
    private static int worldPixelWidth;
    private static int worldPixelHeight;
    private static int[] bucketHeads;
    private static int freeHead;
    private static int[] links;
    private static Actor[] actorSlots;
    private static Image offscreenImage;
    static Graphics backBuffer;
    private static int ringTileX;
    private static int ringTileY;
    private static int ringCameraX;
    private static int ringCameraY;
    private static int offscreenMode;
    private static int offscreenModeDrawn;
    private static int[] colorPalette;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    private static int scaleX;
    private static int scaleY;
    private static int[] spriteBounds;
    static int cameraPixelX;
    static int cameraPixelY;
    static int cameraFixedX;
    static int cameraFixedY;
    private static int followX;
    private static int followY;
    private static int cameraVelX;
    private static int cameraVelY;
    private static byte cameraState;
    public static byte pressedKey;
    private static int sceneIndex;
    private static int scenePos;
    private static int stepTimer;
    static Actor focus;
    private static int saveOffsetBonus;
    private static int saveOffsetIdleTime;
    private static int saveOffsetZoneMarkers;
    private static int saveSize;
    private static byte[] saveBuffer;

    private static final int STATE_INIT = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_LOADING = 5;
    private static final int WHITE = 16777215;
    private static final int BLACK = 0;
    private static final int FONT_UNBOLD = 1;
    private static final int FONT_DISABLED = 2;
    private static final int FONT_HIGHLIGHT = 3;
    static final int LIST_PICKUP = 0;
    static final int LIST_PEOPLE = 2;
    static final int LIST_VEHICLE = 3;
    static final int SCREEN_W = 176;
    static final int SCREEN_H = 180;
    private static final int TICK = 125;

    static {
        boolean[] defaultFlags = { false, false, true, false, false, false, false, false, true, true, true, true, true, true,
                false, true, true, true, false, false, false, false, false, false, false };
        sprites = new Sprite[26];
        clipTop = 0;
        overlayStartTime = 0L;
        introScreenPending = false;
        frameSuspended = false;
        pauseMenuPending = false;
        sceneHeld = false;
        frozen = false;
        cheatSequence = new int[] { 11, 4, 10, 8 };
        cheatKeys = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12 };
        player = null;
        target = null;
        weaponAmmo = new int[6];
        aimCursor = new Actor();
        languageId = 1;
        lastAreaShown = -1;
        // These are the four corners of the 176 × 180 view set by viewWidth and viewHeight below.
        screenCorners = new int[] { 0, 0, SCREEN_W, 0, 0, SCREEN_H, SCREEN_W, SCREEN_H };
        cornerZones = new int[4];
        previousCornerCells = new int[4];
        cornerCells = new int[4];
        directionMap = new byte[15];
        badgeIndex = -1;
        messages = new String[5];
        messageFlags = new int[5];
        messageCount = 0;
        messageAge = 0;
        overheadLabelTop = 208;
        animating = false;
        dialogIndex = 0;
        propertyTable = new short[70];
        marketGoods = new short[8][14];
        heldGoods = new short[14];
        accountFieldTime = 0;
        accountFieldLevel = 1;
        accountFieldRate = 2;
        accountFieldBalance = 3;
        accountFieldLastPayout = 4;
        accountFieldTotal = 5;
        // This must be set before the save layout at the end of this block is computed. With 6,
        // the 7 × 6 shorts take 84 bytes, giving section offsets 309, 310 and 314 and a total size
        // of 315.
        slotStride = 6;
        // The array has seven rows of slotStride values. The save layout at the end of this
        // block uses the same 7 × slotStride.
        bankAccounts = new short[7 * slotStride];
        selectedIndex = -1;
        raceProgress = new byte[4];
        raceActors = new Actor[4];
        missionBarShown = true;
        companions = new Actor[1];
        companionHealth = new byte[1];
        promptCell = -1;
        promptSpot = -1;
        eventLabel = "";
        choiceQuestion = "";
        choiceJumpText = "";
        choiceStayText = "";
        choiceJumpSelected = true;
        missionBits = new byte[15];
        flagBits = new byte[4];
        crosshairPixel = new int[1];
        actorPool = new Actor[36];
        actorLists = new Actor[5];
        listCounts = new int[5];
        policeCounts = new int[2];
        pedestrianTimer = 0;
        trafficTimer = 0;
        policeWindowTimer = 0;
        pedestrianSpawnCount = 0;
        trafficSpawnCount = 0;
        movers = new int[96];
        moverOwners = new Actor[16];
        effects = new int[64];
        offscreenMode = 1;
        offscreenModeDrawn = 1;
        viewLeft = 0;
        viewTop = 12;
        viewWidth = SCREEN_W;
        viewHeight = SCREEN_H;
        spriteBounds = new int[4];
        pressedKey = -1;
        sceneIndex = -1;
        scenePos = -1;
        // Save record layout: offsets of the consecutive sections and the total size
        saveBuffer = new byte[saveSize = (saveOffsetZoneMarkers = (saveOffsetIdleTime = (saveOffsetBonus = 225 + (7 * slotStride << 1)) + 1) + 4) + 1];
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
            GameCanvas.archiveStream = GameCanvas.class.getResourceAsStream(name);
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
        } catch (Exception ex) {}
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
                GameCanvas.archiveStream = GameCanvas.class.getResourceAsStream(GameCanvas.archiveName);
                GameCanvas.archiveNextEntry = 0;
                skip(GameCanvas.archiveOffsets[0]);
            }
            final int gap;
            // The stream is assumed to sit at the start of entry archiveNextEntry. That holds only
            // if every entry read before was consumed to its end, so the gap to skip is just the
            // difference of two offsets. For example, going from entry 2 to entry 5 skips
            // offsets[5] - offsets[2] bytes.
            if ((gap = GameCanvas.archiveOffsets[entry] - GameCanvas.archiveOffsets[GameCanvas.archiveNextEntry]) > 0) {
                skip(gap);
            }
            GameCanvas.archiveNextEntry = entry + 1;
        } catch (Exception ex) {}
    }

    // skip may stop short of the count, at the end of a buffer, so it is repeated.
    private static void skip(long count) throws java.io.IOException {
        while (count > 0) {
            count -= GameCanvas.archiveStream.skip(count);
        }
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
        } catch (Exception ex) {}
        System.gc();
    }

    private static int readByte() {
        try {
            return GameCanvas.archiveStream.read();
        } catch (Exception ex) {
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
        } catch (Exception ex) {}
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
        readFully(data, 0, data.length);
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
        seekEntry(entry);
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
        } else {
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
        GameCanvas.stringOffsets[GameCanvas.stringCount] = (short)GameCanvas.stringData.length;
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
            } else if ((data[i] & 0xC0) == 0xC0 && i + 1 < start + length && (data[i + 1] & 0xC0) == 0x80) {
                chars[count++] = (char)((data[i] & 0x1F) << 6 | (data[i + 1] & 0x3F));
                i += 2;
            } else {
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
        } catch (Exception ex) {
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
                    } catch (Exception ex) {
                        // After a failed start no sound is recorded as current, so the priority
                        // check no longer refers to it.
                        GameCanvas.currentSound = -1;
                    }
                }
            }
        }
    }

    private static boolean hasPlayingSound() {
        if (soundPlayers != null) {
            try {
                // Any exception ends the scan early, and the method then reports that nothing is
                // playing.
                for (int i = 0; i < 7; i++) {
                    // 400 is Player.STARTED
                    if (soundPlayers[i].getState() == 400) {
                        return true;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return false;
    }

    public static void flushMedia() {
        if (soundPlayers != null) {
            try {
                // The first player that throws stops the loop, so later players are left as they
                // were.
                for (int i = 0; i < 7; i++) {
                    soundPlayers[i].stop();
                }
            } catch (Exception ex) {
            }
            System.gc();
        }
    }

    private static void cycleSoundVolume() {
        // Difficulty cycles 0→1→2→3→0. Sound restarts only for non-zero values, and only on states
        // 5 and 9.
        soundVolume = ++soundVolume % 4;
        flushMedia();
        if (soundVolume != 0 && gameState == 5) {
            playSound(0);
        }

        if (soundVolume != 0 && gameState == 9) {
            playSound(5);
        }
    }

    static void setState(int state) {
        // returnState keeps the state we came from. A repeated switch from 9 to 9 leaves it alone, so the
        // state before 9 is not lost. The state-2 loader and its progress bar both read returnState.
        if (gameState != 9 || state != 9) {
            returnState = gameState;
        }
        gameState = state;
        // Every state begins at sub-step 0 and load step 0.
        menuMode = 0;
        loadStep = 0;
        if (state == 6) {
            firstFrame = false;
            Graphics g = backBuffer;
            int height = offscreenImage.getHeight();
            int width = offscreenImage.getWidth();
            // Stripe height is the integer part of height/32. A 192-pixel buffer gives 6-pixel
            // stripes that cover it exactly. Heights not divisible by 32 leave the bottom
            // remainder rows unpainted.
            int stripeHeight = height / 32;
            int red = 0;
            int green = 0;
            int blue = 0;
            // vertical gradient drawn as 32 horizontal stripes
            for (int row = 0; row < 32; row++) {
                // Red stays 255 while green drops 3 and blue drops 7 per stripe. Stripe 31 is
                // (255,162,38), so no channel goes negative and the 0 branches are never taken.
                red = red >= 0 ? 255 - row * 0 : 0;
                green = green >= 0 ? 255 - row * 3 : 0;
                blue = blue >= 0 ? 255 - row * 7 : 0;
                g.setColor((red << 16) + (green << 8) + blue);
                g.fillRect(0, stripeHeight * row, width, stripeHeight);
            }

            // loadingTextDrawn records whether the font was available to draw the text over the gradient.
            if (font != null) {
                loadingTextDrawn = true;
                font.setPalette(FONT_HIGHLIGHT);
                font.drawStringById(backBuffer, 3, 1, 20, 36);
                font.setPalette(0);
                font.setSpacing(5);
                font.drawStringIdAt(backBuffer, 4 + randomRange(0, 3), 10, 40, 20, 156, false);
                font.setSpacing(2);
                font.drawStringById(backBuffer, 0, 173, 191, 40);
            } else {
                loadingTextDrawn = false;
            }
        }
        if (graphics != null) {
            resetShakeOffset();
        }
    }

    /**
     * Unlike setState, this keeps returnState, menuMode and loadStep unchanged.
     */
    private static void setStateQuiet(int state) {
        gameState = state;
        if (graphics != null) {
            resetShakeOffset();
        }
    }

    private static void runState() {
        boolean wasSoundOn = frameSuspended;
        stateSwitch: switch (gameState) {
            case -1:
                saveOrLoadGame(true);
                releaseActorSlots();
                bucketHeads = null;
                sineTable = null;
                random = null;
                titleImage = null;
                break;

            case 0:
                openArchive("/c");
                Sprite.loadLookup(readShortArray(3));
                (bannerFont = new Sprite()).load(readEntry(1), 0);
                System.gc();
                for (int palette = 0; palette < bannerFont.paletteCount; palette++) {
                    bannerFont.buildCache(palette, 0, -1, -1);
                }

                // Every frame is cached before the pixel data is dropped, so buildCache has to run
                // first.
                bannerFont.unloadPixels();
                bannerFont.setSpacing(4);
                bannerFont.setCharPadding(1);
                closeArchive();
                setState(1);
                break;

            case 1:
                // The first frame only clears the screen black. Loading starts on the following
                // frame.
                if (menuMode == 0) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(BLACK);
                    graphics.fillRect(0, 0, 176, 208);
                    menuMode++;
                    break;
                }

                if (menuMode == 1) {
                    try {
                        openArchive("/t");
                        byte[] data = readEntry(1);
                        (titleSprite = new Sprite()).load(data, 0);
                        titleSprite.buildCache(0, 0, -1, -1);
                        titleSprite.unloadPixels();
                        titleAnimation = new AnimationPlayer(titleSprite, 88, 104);
                        closeArchive();
                    } catch (Exception ex) {
                        // On failure menuMode stays 1, so the archive load is retried on the
                        // next frame.
                        break;
                    }
                    menuMode++;
                }
                menuMode++;
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16316664);
                graphics.fillRect(0, 0, 176, 208);
                titleAnimation.advance();
                titleAnimation.draw(graphics);
                if (titleAnimation.isFinished()) {
                    setState(2);
                    titleSprite = null;
                    titleAnimation = null;
                    System.gc();
                }
                break;

            case 2:
                if (loadStep == 0) {
                    font = null;
                    System.gc();
                    if (sineTable == null) {
                        openArchive("/a");
                        seekEntry(0);
                        if (sineTable != null) {
                            sineTable = null;
                        }
                        sineTable = new int[256];
                        for (int j = 0; j < 256; j++) {
                            sineTable[j] = readInt();
                        }

                        closeArchive();
                        random = new Random(System.currentTimeMillis());
                        System.gc();
                    }
                    offscreenMode = 1;
                    renderMapImage();
                    if (returnState < 2) {
                        backBuffer.setColor(BLACK);
                        backBuffer.setClip(0, 0, 176, 208);
                        backBuffer.fillRect(0, 0, 176, 208);
                    }
                } else if (loadStep == 1) {
                    if (Actor.boxOffsetXs == null) {
                        openArchive("/e");
                        // Tables are assigned by their position in the archive. Their order must
                        // match how the "/e" archive is packed.
                        byte[][] byteTables = readByteArrays(0);
                        short[][] shortTables = readShortArrays(1);
                        int[][] intTables = readIntArrays(2);
                        closeArchive();
                        Actor.boxOffsetXs = shortTables[0];
                        Actor.boxOffsetYs = shortTables[1];
                        weaponDamages = shortTables[2];
                        colTable = shortTables[3];
                        actorData = shortTables[4];
                        npcSpreads = shortTables[5];
                        bonusTable2 = shortTables[6];
                        reloadTimes = shortTables[7];
                        animFrames = shortTables[8];
                        playerSpreads = shortTables[9];
                        projectileData = shortTables[10];
                        projectilePositions = shortTables[11];
                        carTypeTables = new short[5][];
                        for (int k = 0; k < 5; k++) {
                            carTypeTables[k] = shortTables[k + 12];
                        }

                        basePrices = shortTables[17];
                        rateTable = shortTables[18];
                        baseTable = shortTables[19];
                        tradeMenuData = shortTables[20];
                        tableColumns = new short[6][];
                        for (int k = 0; k < 6; k++) {
                            tableColumns[k] = shortTables[k + 21];
                        }

                        dealerPrices = shortTables[27];
                        propertyClassRates = shortTables[28];
                        pedestrianSpeeds = intTables[0];
                        levelLimits = intTables[1];
                        activeRanges = intTables[2];
                        levelCosts = intTables[3];
                        colorPalette = intTables[4];
                        topBarGradient = intTables[5];
                        bottomBarGradient = intTables[6];
                        Actor.boxSizes = intTables[7];
                        weaponWeights = byteTables[0];
                        hostileChances = byteTables[1];
                        frameData = byteTables[2];
                        clipSizes = byteTables[3];
                        classPriceFactors = byteTables[4];
                        costScale = byteTables[5];
                        intervalThresholds = byteTables[6];
                        cashTiers = byteTables[7];
                        spriteEntryIds = byteTables[8];
                        (levelSpriteFlags = new byte[2][])[0] = byteTables[9];
                        levelSpriteFlags[1] = byteTables[10];
                        // There is one loaded flag per entry of the first level flag table.
                        spriteLoadFlags = new boolean[levelSpriteFlags[0].length];
                        (stageSpriteFlags = new byte[2][])[0] = byteTables[11];
                        stageSpriteFlags[1] = byteTables[12];
                        Actor.actorKinds = byteTables[13];
                        wantedGains = byteTables[14];
                        spawnIntervals = byteTables[15];
                        policePercents = byteTables[16];
                        System.gc();
                    }
                    loadStrings(2);
                } else if (loadStep == 2) {
                    if (bannerFont == null) {
                        openArchive("/c");
                        Sprite.loadLookup(readShortArray(3));
                        byte[] data = readEntry(1);
                        (bannerFont = new Sprite()).load(data, 0);
                        System.gc();
                        for (int palette = 0; palette < bannerFont.paletteCount; palette++) {
                            bannerFont.buildCache(palette, 0, -1, -1);
                        }

                        bannerFont.unloadPixels();
                        bannerFont.setSpacing(4);
                        bannerFont.setCharPadding(1);
                        closeArchive();
                    }
                } else if (loadStep == 3) {
                    openArchive("/d");
                    byte[] data = readEntry(2);
                    (menuSprite = new Sprite()).load(data, 0);
                    closeArchive();
                    menuSprite.buildCache(0, 0, -1, -1);
                    menuSprite.unloadPixels();
                } else if (loadStep == 6) {
                    loadSound(0);
                    closeArchive();
                } else if (loadStep == 4) {
                    openArchive("/b");
                    menuBackground = loadImage(0);
                    if (titleImage != null) {
                        menuBackground = titleImage;
                    } else {
                        menuBackground = loadImage(0);
                    }

                    iconImage = loadImage(2);
                    byte[] data = readEntry(1);
                    (menuCursorSprite = new Sprite()).load(data, 0);
                    menuCursorSprite.buildCache(0, 0, -1, -1);
                    menuCursorSprite.unloadPixels();
                    if (returnState < 2) {
                        openArchive("/t");
                        titleImage = loadImage(0);
                    }
                    closeArchive();
                }
                int progressPos;
                if (returnState == 1) {
                    // Mode 1 spreads the seven steps over the full width, e.g. step 3 gives
                    // 3*176/6 = 88. Other modes start near the end of a longer bar, e.g. step 0
                    // gives 29*176/34 = 150.
                    progressPos = (loadStep * 176) / 6;
                } else {
                    progressPos = ((29 + loadStep) * 176) / 34;
                }
                drawProgressBar(progressPos);
                loadStep++;
                System.gc();
                if (loadStep >= 7) {
                    if (returnState < 2) {
                        saveOrLoadGame(false);
                        MessageBox.init(GloftGAN2.instance, GloftGAN2.game, 176, 208);
                        messageBoxEmpty = !MessageBox.hasEntries();
                        setState(3);
                        // setState has just reset loadStep to 0. Setting it afterwards makes the
                        // second option of state 3 the initial selection.
                        loadStep = 1;
                        break;
                    }
                    saveOrLoadGame(true);
                    if (gameCompleted) {
                        setState(13);
                        break;
                    }
                    setState(5);
                    blockResult = 0;
                    selectedIndex = -1;
                    if (!hasPlayingSound())
                        playSound(0);
                }
                break;

            case 3:
                graphics.setColor(BLACK);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(BLACK);
                graphics.fillRect(0, 0, 176, 208);
                bannerFont.setPalette(0);
                bannerFont.drawStringById(graphics, 2, 88, 99, 33);
                graphics.setColor(0xffffff);
                graphics.drawLine(58, 104, 118, 104);
                // The selected entry blinks: bit 3 of frameTick switches the palette every 8
                // ticks.
                bannerFont.setPalette(loadStep != 0 ? 0 : ((frameTick & 8) != 0 ? 0 : 1));
                // Selection 0 shows strings 14 and 13, and selection 1 shows strings 12 and 15.
                bannerFont.drawStringById(graphics, 14 - (loadStep << 1), 88, 119, 3);
                bannerFont.setPalette(loadStep != 1 ? 0 : ((frameTick & 8) != 0 ? 0 : 1));
                bannerFont.drawStringById(graphics, 13 + (loadStep << 1), 88, 134, 3);
                bannerFont.setPalette(0);
                bannerFont.drawStringById(graphics, 29, 1, 205, 36);
                // Only two options exist, so either direction key toggles between 0 and 1.
                if (keyStates[3] < 0 || keyStates[9] < 0) {
                    loadStep ^= 1;
                }
                if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                    break;
                }
                // The first option forces a non-zero soundVolume, and the second forces soundVolume
                // 0.
                if (loadStep == 0) {
                    if (soundVolume == 0) {
                        soundVolume = 1;
                    }
                } else {
                    soundVolume = 0;
                }
                saveOrLoadGame(true);
                playSound(0);
                setState(4);
                break;

            case 4:
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(titleImage, 88, 0, 17);
                bannerFont.setPalette(0);
                if ((frameTick & 8) == 0) {
                    bannerFont.drawStringById(graphics, 3, 88, 160, 17);
                }
                if (keyStates[6] < 0) {
                    nextState = -1;
                    setState(5);
                }
                break;

            case 5:
                menuSwitch: switch (menuMode) {
                    case STATE_INIT:
                        redrawFlags = 1;
                        // With no requested selection, the cursor starts on item 1 when announced,
                        // otherwise on item 0.
                        if (nextState == -1) {
                            if (announced) {
                                loadStep = 1;
                            } else {
                                loadStep = 0;
                            }
                        } else {
                            loadStep = nextState;
                            nextState = -1;
                        }
                        menuMode = STATE_MENU;
                        // The main menu shows seven entries taken from strings 4 to 10.
                        firstItemIndex = 4;
                        itemCount = 7;
                        headerText = getString(11);
                        layoutMenu();
                        titleImage = null;
                        System.gc();
                        break;

                    case STATE_MENU:
                        if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                            break;
                        }
                        switch (loadStep) {
                            case 0:
                                if (announced) {
                                    // -2 marks this confirmation as "start a new game" rather than
                                    // "exit" (-1).
                                    nextState = -2;
                                    headerText = getString(4);
                                    menuMode = 6;
                                    redrawFlags = 1;
                                    loadStep = 1;
                                    firstItemIndex = 12;
                                    itemCount = 2;
                                    messageText = getString(17);
                                    break;
                                }
                                menuMode = STATE_LOADING;
                                resetGame();
                                break;

                            case 1:
                                if (announced) {
                                    menuMode = STATE_LOADING;
                                    break;
                                }
                                break menuSwitch;

                            case 2:
                                flushMedia();
                                MessageBox.open("", 0);
                                setState(14);
                                break;

                            case 3:
                                menuMode = 2;
                                redrawFlags = 1;
                                headerText = getString(7);
                                firstItemIndex = 19;
                                itemCount = 2;
                                loadStep = 0;
                                break menuSwitch;

                            case 4:
                                setState(12);
                                break;

                            case 5:
                                setState(13);
                                break;

                            case 6:
                                nextState = -1;
                                headerText = getString(10);
                                menuMode = 6;
                                loadStep = 1;
                                redrawFlags = 1;
                                firstItemIndex = 12;
                                itemCount = 2;
                                messageText = getString(16);
                                break;

                            default:
                                break menuSwitch;
                        }
                        break stateSwitch;

                    case 2:
                        if (keyStates[6] < 0 || keyStates[14] < 0) {
                            switch (loadStep) {
                                case 0:
                                    cycleSoundVolume();
                                    break;
                                case 1:
                                    vibrationSetting = (byte) (1 - vibrationSetting);
                                    vibrate(200);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Back saves the options and returns to the main menu with item 3
                        // selected.
                        if (keyStates[13] < 0) {
                            System.gc();
                            saveSettings();
                            nextState = 3;
                            menuMode = STATE_INIT;
                            break stateSwitch;
                        }
                        break;

                    case 4:
                        break;

                    case STATE_LOADING:
                        // Only items 0 and 1 lead into a level; any other selection waits here.
                        if (loadStep != 0 && loadStep != 1) {
                            break;
                        }
                        carTypeTableIndex = 0;
                        cursorRow = -1;
                        carriedCarType = -1;
                        // Menu assets are dropped before the level loads so their memory is free for
                        // the level.
                        bannerFont = null;
                        menuBackground = null;
                        menuSprite = null;
                        if (menuCursorSprite != null) {
                            menuCursorSprite.release();
                            menuCursorSprite = null;
                        }
                        flushMedia();
                        unloadSound(0);
                        System.gc();
                        setState(6);
                        openArchive("/c");
                        if (font == null) {
                            byte[] data = readEntry(0);
                            (font = new Sprite()).load(data, 0);
                            System.gc();
                            font.buildCache(1, 0, -1, -1);
                        }
                        font.setSpacing(1);
                        font.setCharPadding(0);
                        closeArchive();
                        break stateSwitch;

                    case 6:
                        if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                            if (keyStates[13] < 0) {
                                // Cancelling returns to the main menu with the cursor on the item
                                // that opened the dialog: 6 for exit, 0 for a new game.
                                nextState = nextState == -1 ? 6 : 0;
                                menuMode = STATE_INIT;
                                messageText = "";
                                break stateSwitch;
                            }
                            break;
                        }
                        // "Yes" either ends the program (exit dialog) or starts a new game.
                        if (loadStep == 0) {
                            if (nextState == -1) {
                                setState(-1);
                                break stateSwitch;
                            }
                            raceMode = false;
                            resetGame();
                            menuMode = STATE_LOADING;
                            loadStep = 0;
                            redrawFlags = 1;
                            messageText = "";
                            break stateSwitch;
                        }
                        nextState = nextState == -1 ? 6 : 0;
                        menuMode = STATE_INIT;
                        messageText = "";
                        break stateSwitch;

                    default:
                        menuMode = STATE_MENU;
                        headerText = getString(11);
                        redrawFlags = 1;
                        break;
                }
                drawMenu();
                // Up moves the selection back one item and wraps from 0 to the last item. The
                // network item (2) is skipped before the unannounced item (1), so 3 can cascade
                // 3→2→1→0. Swapping these two checks would leave the selection on a hidden item.
                if (keyStates[3] < 0) {
                    if (--loadStep < 0) {
                        loadStep = itemCount - 1;
                    }
                    // skip menu entries that are not available
                    if (messageBoxEmpty && menuMode == STATE_MENU && loadStep == 2) {
                        loadStep--;
                    }
                    if (menuMode == STATE_MENU && loadStep == 1 && !announced) {
                        loadStep--;
                    }
                    redrawFlags = 4;
                    break;
                }
                // Down checks the unannounced item (1) first and then the network item (2), so 0
                // can cascade 0→1→2→3. The order mirrors the Up branch for the same reason.
                if (keyStates[9] < 0) {
                    loadStep = ++loadStep % itemCount;
                    if (menuMode == STATE_MENU && loadStep == 1 && !announced) {
                        loadStep++;
                    }
                    if (messageBoxEmpty && menuMode == STATE_MENU && loadStep == 2) {
                        loadStep++;
                    }
                    redrawFlags = 4;
                }
                break;

            case 6:
                System.out.println("s_game_loadingState = " + loadStep);
                System.out.println("s_game_subState = " + menuMode);
                stepState();
                break;

            case 7:
                updateFrame();
                break;

            case 8:
                updateTradeMenu();
                break;

            case 9:
                updateMenu();
                break;

            case 10:
                updateMinimap();
                break;

            case 11:
                updateTextScreen();
                break;

            case 12:
            case 13:
                updateInfoPages();
                break;

            case 14:
                // The back buffer is released while the message box is shown.
                backBuffer = null;
                offscreenImage = null;
                System.gc();
                int key = 0;
                if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                    if (keyStates[3] < 0) {
                        key = 21;
                    } else if (keyStates[9] < 0) {
                        key = 32;
                    } else if (keyStates[5] < 0) {
                        key = 23;
                    } else if (keyStates[7] < 0) {
                        key = 24;
                    } else if (keyStates[13] < 0) {
                        key = 26;
                    }
                } else {
                    // Confirm keys map to 25 whatever direction key is also down.
                    key = 25;
                }

                if (MessageBox.handleKey(key)) {
                    // The back buffer is recreated once the message box reports that it is
                    // finished.
                    backBuffer = (offscreenImage = Image.createImage(192, 192)).getGraphics();
                    setState(5);
                }
                MessageBox.paint(graphics);

                if (MessageBox.getState() == 0) {
                    bannerFont.setPalette(0);
                    bannerFont.drawString(graphics, getString(0), 88, 94, 3);
                    break;
                }
                if (MessageBox.getState() == 2) {
                    bannerFont.setPalette(1);
                    bannerFont.drawString(graphics, getString(0), 88, 94, 3);
                }
                break;

            case 16:
                graphics.setColor(BLACK);
                graphics.fillRect(0, 0, 176, 208);
                gameCompleted = false;
                if (messageBoxEmpty) {
                    setState(5);
                    if (!hasPlayingSound()) {
                        playSound(0);
                    }
                    break;
                }
                if (bannerFont != null) {
                    bannerFont.setPalette(1);
                    bannerFont.drawStringIdAt(graphics, 162, 88, 104, 3, 176, false);
                    bannerFont.setPalette(0);
                    bannerFont.drawString(graphics, getString(170), 0, 205, 36);
                }
                if (keyStates[14] < 0) {
                    MessageBox.open("", 0);
                    setState(14);
                }
                break;

            // An unknown state shuts down through state -1.
            default:
                setState(-1);
                break;
        }
        // This is checked after the state ran, so a freeze request overrides any state set during
        // this frame.
        if (pauseMenuPending) {
            pauseMenuPending = false;
            setState(9);
        }
        // frameSuspended lasts only one frame unless an animation is running.
        if (wasSoundOn && !animating) {
            frameSuspended = false;
        }
    }

    private static void updateMenu() {
        // top is the y of the first item. Each extra row moves it down half a row so the list
        // stays centered.
        int top = menuMode == STATE_MENU ? 40 : 51;
        boolean hasHeader = true;
        // frameSuspended asks for the backdrop to be repainted and dimmed on every other scanline.
        // The clip stops at 192, so the soft-key strip is left alone. The flag is consumed here.
        if (frameSuspended) {
            updateFrame();
            graphics.setClip(0, 0, 176, 192);
            graphics.setColor(BLACK);
            for (int i = 0; i < 208; i += 2) {
                graphics.drawLine(0, i, 176, i);
            }
            frameSuspended = false;
        }
        if (menuMode != STATE_INIT && menuMode != STATE_LOADING) {
            int extraRows = 0;
            if (menuMode == 6) {
                extraRows = 3;
            } else {
                if (menuMode == STATE_MENU) {
                    hasHeader = false;
                    if (lastCaption == "") {
                        ++extraRows;
                    }
                }
                if (menuMode == STATE_MENU && scopeMode) {
                    ++extraRows;
                }
                if (menuMode == 2) {
                    ++extraRows;
                }
            }
            // Example: state 6 gives extraRows 3, so top = 51 + 45 / 2 = 73 and the panel bottom
            // is 157 - 22 = 135.
            top += extraRows * 15 / 2;
            // menuPanelDirty asks for the panel frame to be redrawn, and menuItemsDirty asks for
            // the item text to be redrawn. Every selection change sets both.
            if (menuPanelDirty) {
                int panelBottom = 157 - extraRows * 15 / 2;
                int panelHeight = panelBottom - 51;
                boolean tallHeader = false;
                if (menuMode == 6 && nextState != -1) {
                    tallHeader = true;
                }
                int offset = 0;
                // The main menu (state 1) has no header, so the panel grows 30 pixels upward.
                // State 6 with nextState set gets a header 15 pixels taller.
                if (!hasHeader) {
                    panelHeight += 30;
                    offset -= 30;
                }
                if (tallHeader) {
                    panelHeight += 15;
                    offset -= 15;
                }
                graphics.setColor(82, 39, 117);
                graphics.fillRect(31, offset + 51, 114, panelHeight);
                graphics.setColor(16751382);
                graphics.fillRect(31, offset + 51, 114, tallHeader ? 30 : 15);
                graphics.setColor(WHITE);
                graphics.drawRect(31, offset + 51, 114, panelHeight);
                int lineY = offset + (tallHeader ? 30 : 15);
                graphics.drawLine(31, lineY + 51, 145, lineY + 51);
                menuPanelDirty = false;
            }
            ++top;
            graphics.setColor(BLACK);
            graphics.fillRect(0, 192, 176, 16);
            drawSoftKeys(39, -1, 43);
        }
        int highlight = 10382535;
        switch (menuMode) {
            // State 0 lasts one frame. It opens the options (state 2) when nextState is 2 and
            // otherwise the main menu, and dims the screen.
            case STATE_INIT: {
                loadStep = 0;
                if (nextState == 2) {
                    menuMode = 2;
                } else {
                    menuMode = STATE_MENU;
                }
                graphics.setClip(0, 0, 176, 192);
                graphics.setColor(BLACK);
                for (int y = 0; y < 208; y += 2) {
                    graphics.drawLine(0, y, 176, y);
                }
                flushMedia();
                return;
            }
            case STATE_MENU: {
                if (menuItemsDirty) {
                    font.drawStringById(graphics, 42, 88, 29, 3);
                    int row = 0;
                    for (int item = 0; item < 7; ++item) {
                        if (item == loadStep) {
                            font.setPalette(0);
                            // The highlight bar follows the visible row, not the item index, so it
                            // stays aligned when an entry is hidden.
                            int y = top - 55 + 51 + row * 15;
                            graphics.setColor(highlight);
                            graphics.fillRect(32, y, 113, 15);
                        } else {
                            font.setPalette(FONT_UNBOLD);
                        }
                        // hidden entries take no row
                        if ((item != 3 || lastCaption != "") && (item != 1 || !scopeMode)) {
                            font.drawStringById(graphics, item + 14, 88, top + row * 15, 17);
                            ++row;
                        }
                    }
                    menuItemsDirty = false;
                }
                if (keyStates[3] < 0) {
                    // Moving backward wraps from 0 to 6. One extra step past a hidden item is
                    // enough because items 1 and 3 are never adjacent.
                    if (--loadStep < 0) {
                        loadStep = 6;
                    }
                    if (loadStep == 3 && lastCaption == "") {
                        --loadStep;
                    } else if (loadStep == 1 && scopeMode) {
                        --loadStep;
                    }
                    menuItemsDirty = true;
                    menuPanelDirty = true;
                }
                if (keyStates[9] < 0) {
                    loadStep = ++loadStep % 7;
                    if (loadStep == 3 && lastCaption == "") {
                        ++loadStep;
                    } else if (loadStep == 1 && scopeMode) {
                        ++loadStep;
                    }
                    menuItemsDirty = true;
                    menuPanelDirty = true;
                }
                // Index 13 picks action 0 directly and runs it through state 5.
                if (keyStates[13] < 0) {
                    loadStep = 0;
                    menuMode = STATE_LOADING;
                    menuItemsDirty = true;
                    menuPanelDirty = true;
                }
                // A release of index 6 or 14 confirms. State 5 then runs the action at
                // loadStep.
                if (keyStates[6] >= 0 && keyStates[14] >= 0) break;
                menuMode = STATE_LOADING;
                menuItemsDirty = true;
                menuPanelDirty = true;
                return;
            }
            case 2: {
                if (menuItemsDirty) {
                    font.drawString(graphics, getString(16), 88, top, 3);
                    int row = 0;
                    for (int item = 0; item < 3; ++item) {
                        // Item 2 is never drawn, and both navigation directions skip it, so the
                        // selection only alternates between 0 and 1.
                        if (item == 2) continue;
                        if (item == loadStep) {
                            font.setPalette(0);
                            int y = top - 55 + 51 + (row + 2) * 15;
                            graphics.setColor(highlight);
                            graphics.fillRect(32, y, 113, 15);
                        } else {
                            font.setPalette(FONT_UNBOLD);
                        }
                        String str = "";
                        if (item == 0) {
                            str = getString(33 + soundVolume);
                        } else if (item == 1) {
                            str = getString(96 - vibrationSetting);
                        } else if (item == 2) {
                            str = getString(38 - languageId);
                        }
                        font.drawString(graphics, getString(item + 30) + str, 88, top + (row + 2) * 15, 17);
                        ++row;
                    }
                    menuItemsDirty = false;
                }
                if (keyStates[3] < 0) {
                    if (--loadStep < 0) {
                        loadStep = 2;
                    }
                    if (loadStep == 2) {
                        --loadStep;
                    }
                    menuItemsDirty = true;
                    menuPanelDirty = true;
                }
                if (keyStates[9] < 0) {
                    loadStep = ++loadStep % 3;
                    if (loadStep == 2) {
                        loadStep = ++loadStep % 3;
                    }
                    menuItemsDirty = true;
                    menuPanelDirty = true;
                }
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    switch (loadStep) {
                        case 0: {
                            cycleSoundVolume();
                            break;
                        }
                        case 1: {
                            // Subtracting from 1 toggles the setting between 0 and 1.
                            vibrationSetting = (byte) (1 - vibrationSetting);
                            // The setting is flipped before vibrate runs, so the buzz happens only
                            // when vibration has just been turned on.
                            vibrate(200);
                            break;
                        }
                        case 2: {
                            languageId = (byte) (1 - languageId);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    menuItemsDirty = true;
                    menuPanelDirty = true;
                }
                // Leaving the options returns to the main menu with the backdrop repainted.
                if (keyStates[13] < 0) {
                    menuMode = STATE_MENU;
                    loadStep = 0;
                    nextState = -1;
                    frameSuspended = true;
                    flushMedia();
                    menuItemsDirty = true;
                    menuPanelDirty = true;
                    return;
                }
                break;
            }
            case STATE_LOADING: {
                // State 5 carries out the chosen main-menu action once.
                switch (loadStep) {
                    case 0: {
                        // Resume restores the camera and the saved game state, then runs any
                        // deferred event.
                        redrawFlags |= 0xFF;
                        setCamera(cameraFixedX, cameraFixedY);
                        setState(returnState);
                        font.setPalette(FONT_UNBOLD);
                        if (raceMode && blockResult == 0 && actionTimer > 0 && actionTimer < 4000) {
                            frameSuspended = true;
                        }
                        if (pendingSound != -1) {
                            playSound(pendingSound);
                            pendingSound = -1;
                            return;
                        }
                        return;
                    }
                    case 1: {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(BLACK);
                        graphics.fillRect(0, 0, 176, 208);
                        drawTextBand(96, 112);
                        font.drawStringById(graphics, 0, 88, 104, 3);
                        setStateQuiet(10);
                        menuMode = STATE_INIT;
                        loadStep = 0;
                        return;
                    }
                    case 2: {
                        // The options are reached through state 0 with nextState 2.
                        menuMode = STATE_INIT;
                        nextState = 2;
                        frameSuspended = true;
                        return;
                    }
                    case 3: {
                        setStateQuiet(11);
                        textPage = 0;
                        return;
                    }
                    case 4: {
                        setStateQuiet(12);
                        menuMode = STATE_INIT;
                        return;
                    }
                    case 5: {
                        // Actions 5 and 6 both open the confirmation in state 6. nextState is the
                        // state entered on confirming, and the selection starts on 1, the
                        // declining choice.
                        menuMode = 6;
                        nextState = 6;
                        loadStep = 1;
                        frameSuspended = true;
                        return;
                    }
                    case 6: {
                        menuMode = 6;
                        nextState = -1;
                        loadStep = 1;
                        frameSuspended = true;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 6: {
                if (menuItemsDirty) {
                    if (nextState == -1) {
                        font.setPalette(FONT_UNBOLD);
                        font.drawStringById(graphics, 20, 88, top - 15, 3);
                    } else {
                        font.setPalette(FONT_UNBOLD);
                        font.drawStringById(graphics, 21, 88, top - 30 + 7, 3);
                    }
                    font.setPalette(FONT_UNBOLD);
                    font.drawStringById(graphics, 44, 88, top - 15 + 20, 3);
                    // Styles loadStep and loadStep ^ 1 highlight exactly one of the two
                    // choices.
                    font.setPalette(loadStep);
                    font.drawStringById(graphics, 97 - (loadStep << 1), 88, top + 22, 17);
                    font.setPalette(loadStep ^ 1);
                    font.drawStringById(graphics, 96 + (loadStep << 1), 88, top + 37, 17);
                    menuItemsDirty = false;
                }
                if (keyStates[3] < 0 || keyStates[9] < 0) {
                    loadStep ^= 1;
                    menuItemsDirty = true;
                    menuPanelDirty = true;
                }
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    // Choice 0 confirms. With nextState -1, a new game is initialised before the
                    // state switch. Choice 1 goes back to the main menu.
                    if (loadStep == 0) {
                        if (nextState == -1) {
                            saveOrLoadGame(true);
                        }
                        setState(nextState);
                        nextState = 2;
                        pendingSound = -1;
                    } else {
                        menuMode = STATE_INIT;
                        nextState = -1;
                        frameSuspended = true;
                    }
                    menuItemsDirty = true;
                    menuPanelDirty = true;
                }
                if (keyStates[13] < 0) {
                    menuMode = STATE_INIT;
                    nextState = -1;
                    menuItemsDirty = true;
                    menuPanelDirty = true;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void updateTextScreen() {
        graphics.setColor(BLACK);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        font.setPalette(FONT_HIGHLIGHT);
        font.drawString(graphics, getString(17), 88, 10, 3);
        if (selectedIndex >= 0) {
            font.drawStringById(graphics, 260 + selectedIndex, 88, 30, 3);
        }
        font.setPalette(FONT_UNBOLD);
        font.setSpacing(4);
        // Shows 12 wrapped lines per page, with textPage as the page index.
        font.drawTextRange(graphics, lastCaption, 88, 104, 3, 176, textPage * 12, (textPage + 1) * 12, false);
        // count of wrapped lines in the text
        int lineCount = 50;
        // Scans back from entry 49 to the last non-zero wrap entry, so at most 50 lines are
        // counted.
        while (Sprite.lineCharCounts[lineCount - 1] == 0) {
            --lineCount;
        }
        // (lineCount - 1) / 12 is the last page index, so 30 lines give page 2. The center label
        // shows only while a further page exists.
        if (textPage < (lineCount - 1) / 12) {
            drawSoftKeys(39, 40, -1);
        } else {
            drawSoftKeys(39, -1, -1);
        }
        if (keyStates[13] < 0) {
            redrawFlags |= 0x31;
            frameSuspended = true;
            setStateQuiet(9);
            loadStep = 0;
            menuMode = STATE_MENU;
        }
        if (keyStates[6] < 0 && textPage < (lineCount - 1) / 12) {
            ++textPage;
        }
    }

    private static void updateMinimap() {
        // Until state is 1, the minimap is built one step per frame behind a loading screen, with
        // loadStep as the step counter.
        if (menuMode != 1) {
            offscreenMode = 22;
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(BLACK);
            graphics.fillRect(0, 0, 176, 208);
            drawTextBand(96, 112);
            font.drawStringById(graphics, 0, 88, 104, 3);
            if (loadStep == 0) {
                // Scales are 8.8 fixed point. 45056 is 176 << 8 and 39936 is 156 << 8, so the map
                // fits in 176 × 156 pixels. A 240-pixel-wide map gives 187, about 0.73. The cap of
                // 256 keeps the map from being enlarged.
                scaleX = 45056 / (mapWidth * blockTileWidth);
                scaleY = 39936 / (mapHeight * blockTileHeight);
                if (scaleX > 256) {
                    scaleX = 256;
                }
                if (scaleY > 256) {
                    scaleY = 256;
                }
                ringTileX = -1;
                ringTileY = -1;
            } else if (loadStep <= blockTiles.length / blockTileCount) {
                // render one tile per frame into the minimap image
                int tile = loadStep - 1;
                // Scaled tiles sit in rows of 192 / blockTileWidth in offscreenImage, and the display
                // pass uses the same count to find them.
                int tilesPerRow = 192 / blockTileWidth;
                int originX = tile % tilesPerRow * (blockTileWidth * scaleX >> 8);
                int originY = tile / tilesPerRow * (blockTileHeight * scaleY >> 8);
                for (int px = 0; px < blockTileWidth; ++px) {
                    for (int py = 0; py < blockTileHeight; ++py) {
                        int pixel = tile * blockTileCount + px + py * blockTileWidth;
                        // 2-bit palette index per pixel, four pixels per byte
                        backBuffer.setColor(colorPalette[blockTerrain[pixel / 4] >> (3 - (pixel & 3) << 1) & 3]);
                        // Below scale 256, several source pixels land on one target pixel, and the
                        // last one drawn wins.
                        backBuffer.fillRect(originX + px * scaleX / 256, originY + py * scaleY / 256, 1, 1);
                    }
                }
            } else {
                // After the last tile, this moves to the display state and sets redrawFlags to
                // 255, forcing the full redraw below.
                offscreenModeDrawn = offscreenMode;
                menuMode = 1;
                redrawFlags = 255;
            }
            ++loadStep;
            return;
        }
        if (redrawFlags != 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(8701183);
            graphics.fillRect(0, 0, 176, 208);
            // Centers the scaled map horizontally, then shifts it 2 pixels right.
            minimapOffsetX = (176 - (mapWidth * blockTileWidth * scaleX >> 8)) / 2 + 2;
            keyRepeat = 0;
            graphics.setColor(8701183);
            graphics.fillRect(minimapOffsetX, 0, 176 - 2 * minimapOffsetX, 208);
            Graphics gl = graphics;
            int tilesPerRow = 192 / blockTileWidth;
            int cellWidth = scaleX * blockTileWidth >> 8;
            int cellHeight = scaleY * blockTileHeight >> 8;
            for (int col = 0; col < mapWidth; ++col) {
                for (int row = 0; row < mapHeight; ++row) {
                    // Only the low 5 bits of a map byte select the tile, so at most 32 tiles.
                    int tile = blockMap[col + row * mapWidth] & 0x1F;
                    int cellX = col * cellWidth;
                    int cellY = row * cellHeight;
                    int clipX = gl.getClipX();
                    int clipY = gl.getClipY();
                    int clipWidth = gl.getClipWidth();
                    int clipHeight = gl.getClipHeight();
                    // Each cell is drawn by clipping to it and offsetting the whole offscreenImage
                    // so the wanted tile falls inside the clip. The previous clip is restored
                    // afterwards.
                    gl.clipRect(minimapOffsetX + cellX, cellY + 0, cellWidth, cellHeight);
                    // Anchor 20 is TOP | LEFT.
                    gl.drawImage(offscreenImage, minimapOffsetX + cellX - tile % tilesPerRow * cellWidth, cellY + 0 - tile / tilesPerRow * cellHeight, 20);
                    gl.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
            drawRadar();
            drawObjectivePointers();
            graphics.setClip(0, 0, 176, 208);
            font.setPalette(FONT_HIGHLIGHT);
            // Anchor 36 is BOTTOM | LEFT.
            font.drawString(graphics, getString(233), 77, 165, 36);
            graphics.setColor(16744448);
            graphics.fillRect(68, 168, 8, 8);
            graphics.setColor(BLACK);
            graphics.drawRect(67, 167, 9, 9);
            font.drawString(graphics, getString(235), 77, 175, 36);
            graphics.setColor(41215);
            graphics.fillRect(68, 178, 8, 8);
            graphics.setColor(BLACK);
            graphics.drawRect(67, 177, 9, 9);
            font.drawString(graphics, getString(234), 77, 185, 36);
            graphics.setColor(16711935);
            graphics.fillRect(68, 188, 8, 8);
            graphics.setColor(BLACK);
            graphics.drawRect(67, 187, 9, 9);
            font.drawString(graphics, getString(237), 77, 195, 36);
            graphics.setColor(16776960);
            graphics.fillRect(68, 198, 8, 8);
            graphics.setColor(BLACK);
            graphics.drawRect(67, 197, 9, 9);
            font.drawString(graphics, getString(236), 77, 205, 36);
            // Only bits 8–15 are cleared and the low byte stays, so a value of 255 keeps this
            // block running every frame.
            redrawFlags &= ~0xFF00;
        }
        graphics.setClip(0, 0, 176, 208);
        int cellCol = (player.x >> 8 >> 8) / 12;
        // The cell offset is the remainder in 1/256 units, from 0 to 3071.
        int cellOffsetX = (player.x >> 8) - (cellCol * 12 << 8);
        int cellRow = (player.y >> 8 >> 8) / 12;
        int cellOffsetY = (player.y >> 8) - (cellRow * 12 << 8);
        // The -2 centers the 5-pixel marker.
        int markX = minimapOffsetX + cellCol * scaleX + (cellOffsetX * scaleX / 12 >> 8) - 2;
        int markY = 0 + cellRow * scaleY + (cellOffsetY * scaleY / 12 >> 8) - 2;
        // pulsing red player marker
        graphics.setColor(Math.abs(((int) frameTick * 6 & 0xFF) - 127) + 126, 0, 0);
        graphics.fillRect(markX, markY, 5, 5);
        // The legend square uses the same pulsing red.
        graphics.fillRect(68, 158, 8, 8);
        graphics.setColor(BLACK);
        graphics.drawRect(67, 157, 9, 9);
        drawSoftKeys(39, -1, -1);
        font.setPalette(FONT_HIGHLIGHT);
        font.drawString(graphics, getString(15), 10, 163, 3);
        // Exit frees the minimap, sets redrawFlags to 49 (0x31), and returns to the main menu.
        if (keyStates[13] < 0) {
            offscreenMode = 1;
            ringTileX = -1;
            ringTileY = -1;
            updateMapView();
            redrawFlags = 49;
            frameSuspended = true;
            setStateQuiet(9);
            loadStep = 0;
            menuMode = 1;
            return;
        }
    }

    private static void vibrate(int duration) {
        // Vibrates only when the setting is 1, and never in gameState 7 while badguy or
        // playerBusted is set.
        if (vibrationSetting == 1) {
            if (gameState == 7 && (playerDead || playerBusted)) {
                return;
            }
            try {
                Display.getDisplay(GloftGAN2.instance).vibrate(200);
                return;
            } catch (Exception exception) {
                // The failure is kept for paint to display.
                vibrateErrorText = "vib error";
                return;
            }
        }
    }

    GameCanvas() {
        clipWholeFrames = true;
        // 15 slots, the range that paint scans.
        keyStates = new byte[15];
        keyHoldCounts = new byte[15];
        // Direction entries not assigned below stay -1.
        for (int i = 0; i < directionMap.length; ++i) {
            directionMap[i] = -1;
        }
        directionMap[7] = 0;
        directionMap[5] = 8;
        directionMap[3] = 4;
        directionMap[9] = 12;
        directionMap[4] = 2;
        directionMap[2] = 6;
        directionMap[8] = 10;
        directionMap[10] = 14;
        setState(0);
        returnState = -1;
        nextState = -1;
        // The pixel buffer is allocated before the thread starts painting.
        Sprite.pixelScratch = new short[2500];
        Display.getDisplay(GloftGAN2.instance).setCurrent(this);
        // The thread is started last, so run sees every field already set.
        new Thread(this).start();
    }

    public final void refresh() {
        // After requestPause, the canvas is made current again before repainting.
        if (pauseRequested) {
            pauseRequested = false;
            // MicroEmulator answers setCurrent of the canvas that is already current with
            // showNotify and then a queued hideNotify, which would leave it hidden. Such a canvas
            // is hidden and shown here, in that order, so it comes back on its pause menu.
            if (this.isShown()) {
                this.hideNotify();
                this.showNotify();
            } else {
                Display.getDisplay(GloftGAN2.instance).setCurrent(this);
            }
        }
        this.repaint();
    }

    public static void requestPause() {
        pauseRequested = true;
    }

    public static void shutdown() {
        // gameState -1 ends the run loop, which then destroys the app.
        gameState = -1;
        Display.getDisplay(GloftGAN2.instance).setCurrent(null);
    }

    public final void hideNotify() {
        rememberSound();
        // hidden stops run from repainting and paint from drawing until showNotify.
        canvasHidden = true;
        flushMedia();
        // In gameState 3, or in a state 6 confirmation outside gameState 14, the selection moves
        // to choice 1, the declining one.
        if (gameState != 3 && (gameState == 14 || menuMode != 6)) {
            if (raceMode && blockResult < 0) {
                loadStep = 0;
            }
        } else {
            loadStep = 1;
        }
        if (!raceMode || actionTimer > 0 || phase <= 80 || blockResult >= 0) {
            if (raceMode && blockResult == 0 && actionTimer > 0 && actionTimer < 4000) {
                frameSuspended = true;
                pauseMenuPending = true;
            } else if (gameState == 7 && !scenePlaying && !introScreenPending && !tradePromptOpen) {
                frameSuspended = true;
                if (!zonePromptOpen && !playerDead && !playerBusted && blockResult == 0 && (caption == "" && choiceQuestion == "" || blockResult != 0 || phase <= 1)) {
                    pauseMenuPending = true;
                }
            } else if (gameState == 9) {
                menuItemsDirty = true;
                menuPanelDirty = true;
                frameSuspended = true;
            } else if (gameState == 8) {
                colIndex = 1;
                redrawFlags = 983040;
            } else if (gameState == 10) {
                redrawFlags = 65280;
            } else if (gameState == 5 || gameState == 14) {
                redrawFlags = 1;
            }
        }
        if (tradePromptOpen) {
            frameSuspended = true;
            if (tradeKind == 2 && propertyTable[propertyIndex * 10 + 5] == -1 || tradeKind == 3 && !bankJoined) {
                loadStep = 1;
            }
        }
        if (gameState == 8 && tradeStep == 11) {
            colIndex = 1;
        }
        flushMedia();
        // Any backdrop repaint request also sets redrawFlags to 255.
        if (frameSuspended) {
            redrawFlags = 255;
        }
    }

    public final void showNotify() {
        canvasHidden = false;
    }

    public final void run() {
        try {
            this.setFullScreenMode(true);
            this.running = true;
            // The loop ends once gameState goes negative, as shutdown sets it.
            while (gameState >= 0) {
                // Collects garbage every 300 counted frames, about 20 s at 66 ms per frame. Frames
                // while hidden are not counted.
                if (frameCounter == 300) {
                    System.gc();
                    frameCounter = 0;
                }
                if (!canvasHidden) {
                    frameTime = System.currentTimeMillis();
                    this.repaint();
                    Thread.yield();
                    if (gameState != 2) {
                        long l;
                        do {
                            l = System.currentTimeMillis() - frameTime;
                            Thread.yield();
                        } while (l >= 0L && l < 66L);
                    }
                    ++frameCounter;
                }
            }
        } catch (Exception e) {
            // This catch is outside the loop, so any exception ends the frame loop and the app is
            // destroyed below.
            this.hideNotify();
            canvasHidden = false;
        }
        GloftGAN2.instance.destroyApp(true);
    }

    public final void paint(Graphics gl) {
        // painting guards against re-entry, so a paint arriving while one is in progress is
        // skipped.
        if (!paintInProgress) {
            paintInProgress = true;
            if (!this.running) {
                paintInProgress = false;
                return;
            }
            if (canvasHidden) {
                paintInProgress = false;
                return;
            }
            ++frameTick;
            try {
                graphics = gl;
                runState();
                // Events stay queued in pendingSound while gameState is 9 to 12 or ending is set.
                // The menu's resume action replays a queued event.
                if (pendingSound != -1 && !pauseMenuPending && gameState != 9 && gameState != 10 && gameState != 11 && gameState != 12) {
                    playSound(pendingSound);
                    pendingSound = -1;
                }
            } catch (Exception e) {
                // Unlike run, an exception here only goes through hideNotify and clears hidden, so
                // the next frame keeps running.
                this.hideNotify();
                canvasHidden = false;
            }
            // vibrate stores its failure in vibrateErrorText, which is shown as a one-line banner across
            // the top.
            if (vibrateErrorText != null && vibrateErrorText.length() > 0) {
                gl.setClip(0, 0, this.getWidth(), this.getHeight());
                gl.setColor(0, 0, 0);
                gl.fillRect(0, 0, this.getWidth(), gl.getFont().getHeight());
                gl.setColor(255, 255, 255);
                gl.drawString(vibrateErrorText, 1, 0, 20);
            }
            newlyPressedKey = -1;
            // Key protocol: keyHoldCounts holds the number of frames a key has been held (positive) or,
            // once released, that count negated. Each frame it is copied into keyStates, so
            // keyStates[i] < 0 means "released since the last frame", which is when menu actions
            // fire. A negative entry is cleared right after the copy, so each release is seen
            // exactly once.
            for (int i = 0; i < 15; ++i) {
                keyStates[i] = keyHoldCounts[i];
                if (keyHoldCounts[i] != 0) {
                    if (keyHoldCounts[i] < 0) {
                        keyHoldCounts[i] = 0;
                    } else if (keyHoldCounts[i] < 126) {
                        if (keyHoldCounts[i] == 1) {
                            // newlyPressedKey is set only on the frame a press is first seen.
                            newlyPressedKey = i;
                        }
                        keyHoldCounts[i]++;
                        // soft keys fire only once per press
                        if (i >= 13) {
                            // Negating right after the first counted frame makes indices 13 and 14
                            // report a release on the next frame even while still held down.
                            keyHoldCounts[i] = (byte) -keyHoldCounts[i];
                        }
                    }
                }
            }
            paintInProgress = false;
        }
    }

    /**
     * Labels go right, center, left. Anchors 36, 33 and 40 pin them to the bottom edge at the
     * left, center and right.
     */
    private static void drawSoftKeys(int rightLabel, int centerLabel, int leftLabel) {
        graphics.setClip(0, 0, 176, 208);
        font.setPalette(FONT_UNBOLD);
        font.setSpacing(1);
        font.drawStringById(graphics, leftLabel, 1, 207, 36);
        font.drawStringById(graphics, centerLabel, 88, 207, 33);
        font.drawStringById(graphics, rightLabel, 175, 207, 40);
    }

    protected final void keyPressed(int keyCode) {
        byte key = keyToAction(keyCode);
        // A key already counted as held ignores further press events.
        if (keyHoldCounts[key] > 0) {
            return;
        }
        // A release that paint has not yet consumed is dropped when the key is pressed again
        // before the next frame.
        if (keyHoldCounts[key] < 0) {
            keyHoldCounts[key] = 0;
        }
        if (keyHoldCounts[key] < 126) {
            keyHoldCounts[key]++;
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        byte key = keyToAction(keyCode);
        // Negating the hold count turns it into the release event that paint copies into
        // keyStates. A release with no counted press is ignored.
        if (keyHoldCounts[key] > 0) {
            keyHoldCounts[key] = (byte) -keyHoldCounts[key];
        }
    }

    // Maps a raw key code to the game's internal key index (0 = unmapped).
    private static byte keyToAction(int key) {
        if (key == -1) {
            return 3;
        } else if (key == -2) {
            return 9;
        } else if (key == -3) {
            return 5;
        } else if (key == -4) {
            return 7;
        } else if (key == -5) {
            return 6;
        } else if (key == Canvas.KEY_POUND) {
            return 12;
        } else if (key == Canvas.KEY_STAR) {
            return 11;
        } else if (key == Canvas.KEY_NUM0) {
            return 1;
        } else if (key == Canvas.KEY_NUM1) {
            return 2;
        } else if (key == Canvas.KEY_NUM2) {
            return 3;
        } else if (key == Canvas.KEY_NUM3) {
            return 4;
        } else if (key == Canvas.KEY_NUM4) {
            return 5;
        } else if (key == Canvas.KEY_NUM5) {
            return 6;
        } else if (key == Canvas.KEY_NUM6) {
            return 7;
        } else if (key == Canvas.KEY_NUM7) {
            return 8;
        } else if (key == Canvas.KEY_NUM8) {
            return 9;
        } else if (key == Canvas.KEY_NUM9) {
            return 10;
        } else if (key == -7) {
            return 13;
        } else if (key == -6) {
            return 14;
        } else {
            return 0;
        }
    }

    private static void clearKeys() {
        // Resets all 15 slots, matching the highest index 14 from keyToAction. Both arrays must
        // hold at least 15 entries.
        for (int i = 0; i < 15; i++) {
            keyStates[i] = 0;
            keyHoldCounts[i] = 0;
        }

    }

    private static void drawMenu() {
        // Anchor 17 is TOP|HCENTER, so the image is centred on x 88.
        graphics.drawImage(menuBackground, 88, 0, 17);

        boolean centered = false;
        if (menuMode == 6) {
            centered = true;
        }
        if (headerText != "") {
            bannerFont.setPalette(3);
            bannerFont.drawString(graphics, headerText, 176, 16, 24);
        }

        if (messageText != null && messageText.length() != 0 && messageText.trim() != "") {
            bannerFont.setPalette(3);
            bannerFont.drawString(graphics, messageText, 88, 70, 33);
        }
        for (int index = 0; index < itemCount; index++) {
            int offsetX = 0;
            int row = index;
            // hidden items shift the following rows up
            if (messageBoxEmpty && menuMode == STATE_MENU) {
                if (row == 2) {
                    continue;
                }
                if (row > 2) {--row;
                }
            }
            if (!announced && menuMode == STATE_MENU) {
                if (row == 1) {
                    continue;
                }
                if (row > 1) {--row;
                }
            }
            if (index == loadStep) {
                // Centered screens push the cursor down two rows and up 4 pixels: row 1 gives 68 +
                // 3*15 - 4 = 109.
                int cursorY = 68 + (centered ? row + 2 : row) * 15;
                int cursorOffset = 0;
                if (centered) {
                    cursorOffset = -4;
                }

                menuCursorSprite.drawFrame(graphics, 0, (int)frameTick % 6, 0, cursorY + cursorOffset, 0, 0, 0);
                bannerFont.setPalette(0);
                if (!centered) {
                    offsetX = 3;
                }
            } else if (!messageBoxEmpty && menuMode == STATE_MENU && index == 2) {
                bannerFont.setPalette(1);
            } else {
                bannerFont.setPalette(3);
            }

            String item;
            if (menuMode == 2) {
                item = "";
                if (index == 0) {
                    item = getString(22 + soundVolume);
                } else if (index == 1) {
                    // vibrationSetting starts at 1, which selects string 12.
                    item = getString(13 - vibrationSetting);
                }

                offsetX += 22;
                bannerFont.drawString(graphics, new StringBuffer().append(getString(firstItemIndex + index)).append(item).toString(), offsetX, 74 + row * 15, 6);
            } else if (!messageBoxEmpty && menuMode == STATE_MENU && index == 2) {
                String msg = getString(6);

                switch (MessageBox.getState()) {
                    case -1:
                        msg = "ERROR!";
                        break;
                    case 0:
                        msg = getString(174);
                        break;
                    case 1:
                        msg = getString(173);
                        break;
                }

                int textX = offsetX + 22;
                int textY = 74 + row * 15;

                bannerFont.drawTextLayout(graphics, msg, textX, textY, 6, 176, 0, 1, false, true);
            } else {
                if (centered == false) {
                    bannerFont.drawStringById(graphics, firstItemIndex + index, offsetX + 22, 74 + row * 15, 6);
                } else {
                    bannerFont.drawStringById(graphics, firstItemIndex + index, 88, 74 + (row + 2) * 15, 33);
                }
            }

            if (!messageBoxEmpty && menuMode == STATE_MENU && index == 2) {
                MessageBox.drawImage(graphics, iconImage, 0, 72 + row * 15, 0);
            }
        }

        if (menuMode != STATE_MENU) {
            bannerFont.setPalette(3);
            bannerFont.drawStringById(graphics, 28, 175, 205, 40);
        }

        bannerFont.setPalette(3);
        bannerFont.drawStringById(graphics, 29, 1, 205, 36);
        // Assigns rather than ORs, so any earlier redrawFlags bits are replaced.
        redrawFlags = 2;
    }

    private static void updateInfoPages() {
        // Clips to and blacks out the whole screen before every state draws.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(BLACK);
        graphics.fillRect(0, 0, 176, 208);
        switch (menuMode) {
            case STATE_INIT:
                loadStep = 0;
                menuMode = STATE_MENU;
                headerText = getString(11);
                break;
            case STATE_MENU: {
                    String ver = GloftGAN2.instance
                            .getAppProperty("MIDlet-Version");

                    if (gameState == 13) {
                        bannerFont.setPalette(1);
                        bannerFont.drawString(graphics, getString(9), 88, 10, 3);

                        // Pages show 10 string ids starting at 31 and never reach 154. The last
                        // page, loadStep 12, starts at 151 and shows only 3 lines.
                        int startLine = 31 + loadStep * 10;
                        int endLine = Math.min(startLine + 10, 154);

                        bannerFont.setPalette(0);
                        for (int i = startLine; i < endLine; i++) {
                            bannerFont.setPalette(0);

                            if (i == 34) {
                                // this line is followed by the application version
                                bannerFont.drawString(graphics, new StringBuffer()
                                                .append(getString(34))
                                                .append(" ")
                                                .append(ver)
                                                .toString(),
                                        88, (i - startLine + 2) * 15, 17);
                            } else {
                                bannerFont.drawStringById(graphics, i, 88, (i - startLine + 2) * 15, 17);
                            }
                        }

                        bannerFont.setPalette(0);
                        if (gameCompleted == true) {
                            bannerFont.drawStringById(graphics, 30, 1, 207, 36);
                        } else {
                            bannerFont.drawStringById(graphics, 28, 175, 205, 40);
                        }
                    } else if (returnState == 7) {
                        font.setPalette(FONT_HIGHLIGHT);
                        font.drawString(graphics, getString(18), 88, 10, 3);

                        // Each page in returnState 7 is a pair of strings: loadStep 2 shows ids 26 and
                        // 27.
                        int startItem = 22 + (loadStep << 1);
                        font.setPalette(FONT_HIGHLIGHT);
                        font.drawStringById(graphics, startItem, 88, 40, 3);
                        font.setPalette(FONT_UNBOLD);
                        font.drawStringById(graphics, startItem + 1, 88, 124, 3);
                        font.setPalette(FONT_UNBOLD);
                        font.drawStringById(graphics, 39, 175, 208, 40);
                    } else {
                        bannerFont.setPalette(1);
                        bannerFont.drawString(graphics, getString(8), 88, 10, 3);

                        int startItem = 154 + (loadStep << 1);
                        bannerFont.setPalette(1);
                        bannerFont.drawStringById(graphics, startItem, 88, 40, 3);

                        bannerFont.setPalette(0);
                        bannerFont.drawStringById(graphics, startItem + 1, 88, 124, 3);

                        bannerFont.setPalette(0);
                        bannerFont.drawStringById(graphics, 28, 175, 205, 40);
                    }

                    // Up lowers the page and clamps at 0. Down raises it to at most 12 when
                    // gameState is 13 (13 pages) or 3 when it is 12 (4 pages). In any other
                    // gameState, down leaves loadStep unchanged.
                    if (keyStates[3] < 0) {
                        --loadStep;
                        if (loadStep < 0) {
                            loadStep = 0;
                        }
                    } else if (keyStates[9] < 0) {
                        if (gameState == 13 && loadStep + 1 < 13) {
                            ++loadStep;
                        } else if (gameState == 12 && loadStep + 1 < 4) {
                            ++loadStep;
                        } else {
                            if (gameState == 13) {
                                loadStep = 12;
                            }
                            if (gameState == 12) {
                                loadStep = 3;
                            }
                        }
                    } else if ((gameCompleted && keyStates[14] < 0) || (!gameCompleted && keyStates[13] < 0)) {
                        menuMode = STATE_LOADING;
                    }

                    // The up arrow shows only when an earlier page exists. tickCount % 6 / 2 bobs
                    // it by 0 to 2 pixels.
                    if (loadStep != 0) {
                        drawPointer(88, 20 - tickCount % 6 / 2, false, -7, 16777215, 16711680);
                    }

                    // The down arrow shows only while loadStep is below the last page for the
                    // current gameState.
                    if ((gameState == 13 && loadStep < 12) || (gameState == 12 && loadStep < 3)) {
                        drawPointer(88, 188 + tickCount % 6 / 2, false, 7, 16777215, 16711680);
                    }

                    ++tickCount;
                }


                break;
            default:
                break;
            case STATE_LOADING:
                // Mode 7 returns straight to the menu with the cursor on the first item instead of
                // changing state through setState.
                if (returnState == 7) {
                    redrawFlags |= 49;
                    frameSuspended = true;
                    setStateQuiet(9);
                    loadStep = 0;
                    menuMode = STATE_MENU;
                    headerText = getString(11);
                } else if (gameCompleted) {
                    // Media is flushed and garbage collected before entering state 16.
                    flushMedia();
                    System.gc();
                    setState(16);
                } else {
                    // nextState is chosen here because setState(5) runs next and depends on it.
                    if (gameState == 13) {
                        nextState = 5;
                    } else {
                        nextState = 4;
                    }

                    setState(5);
                }
        }
    }

    // Performs one step of the level loading sequence; loadStep selects the step.
    private static void stepState() {
        if (loadStep == 0) {
            if (raceMode) {
                carTypeTableIndex = 0;
            } else if (cursorRow != -1) {
                zoneMarkersShown = false;
            }
            introScreenPending = !raceMode && cursorRow == -1 && !announced;
            // A fresh, non-demo start that does not lead to state 2 skips the unloading steps and
            // jumps to 29. Step 29 then runs in this same call.
            if (nextState != 2 && !raceMode && cursorRow == -1) {
                loadStep = 29;
            } else {
                if (raceMode && cursorRow == -1) {
                    raceMode = false;
                    for (int index = 0; index < raceActors.length; index++) {
                        raceActors[index] = null;
                    }
                }
                // Records which sprites are loaded, so that on resume steps 2 to 27 clear just
                // those.
                for (int index = 0; index < spriteLoadFlags.length; index++) {
                    spriteLoadFlags[index] = sprites[index] != null;
                }
                clearKeys();
                // Demo, resume and state-2 runs go through every step from 0.
                loadStep = 0;
            }
            // Sprite 25 is loaded on every step-0 call, kept by steps 2 to 27, and dropped at step
            // 92.
            openArchive("/p");
            byte[] data = readEntry(1);
            sprites[25] = new Sprite();
            sprites[25].load(data, 0);
            closeArchive();
        }
        int progress;
        // Maps the step onto a 0 to 176 bar for each path: steps 0 to 28 when leaving for state 2,
        // 29 to 92 for a fresh start, 0 to 92 otherwise. For a fresh start at step 61 the bar is
        // 32 × 176 / 63 = 89.
        if (nextState == 2) {
            progress = loadStep * 176 / 34;
        } else if (!raceMode && cursorRow == -1) {
            progress = (loadStep - 29) * 176 / 63;
        } else {
            progress = loadStep * 176 / 92;
        }
        drawProgressBar(progress);
        if (loadStep == 0) {
            releaseCompanions();
            releaseAllActors();
            player = null;
            GameCanvas.target = null;
            aimTarget = null;
            nearestCar = null;
            meleeTarget = null;
            focus = null;
        } else if (loadStep == 1) {
            releaseActorSlots();
            for (int index = 0; index < 36; index++) {
                actorPool[index] = null;
            }
            for (int index = 0; index < 5; index++) {
                actorLists[index] = null;
            }
            bucketHeads = null;
            carTypes = null;
            marketRanges = null;
            propertyInfo = null;
            blockMap = null;
            clearBuffers();
            clearLevelCache();
            Actor.resetPool();
            resetMenus();
        } else if (loadStep >= 2 && loadStep < 28) {
            menuMode = (byte) (loadStep - 2);
            // Slot 25 is never cleared in this range.
            if ((cursorRow == -1 || spriteLoadFlags[menuMode]) && menuMode != 25) {
                sprites[menuMode] = null;
            }
        } else if (loadStep == 28) {
            animator = null;
            hitAnimation = null;
            markerAnimation = null;
            labelFont = null;
            mapBytes = null;
            unitBytes = null;
            cellInfo = null;
            cachedRects = null;
            playerStarts = null;
            tileDecorations = null;
            objectData = null;
            spawnData = null;
            parkedCarSlots = null;
            streetActorSpawns = null;
            contactSpawns = null;
            spawnTables = null;
            spotRects = null;
            switchMarkers = null;
            missionScripts = null;
            eventData = null;
            blockTable = null;
            scripts = null;
            Actor.waypoints = null;
            Actor.waypointLinks = null;
            System.gc();
            levelFlags = null;
            clearKeys();
            for (int index = 1; index < 7; index++) {
                unloadSound(index);
            }
            // Leaving for state 2 ends here, with the resume slot cleared. Returning skips the
            // final increment, so the next load starts again at step 0.
            if (nextState == 2) {
                System.gc();
                loadStep = 0;
                cursorRow = -1;
                setState(nextState);
                nextState = -1;
                return;
            }
        } else if (loadStep == 29) {
            if (currentLevel == 0) {
                drawLoadingBackground(0);
            } else {
                drawLoadingBackground(1);
            }
            if (font != null && !loadingTextDrawn) {
                font.setPalette(FONT_HIGHLIGHT);
                font.drawStringById(backBuffer, 3, 1, 20, 36);
                font.setPalette(0);
                font.setSpacing(5);
                font.drawStringIdAt(backBuffer, 4 + randomRange(0, 3), 10, 40, 20, 156, false);
                font.setSpacing(2);
                font.drawStringById(backBuffer, 0, 173, 191, 40);
            }
            System.gc();
            ringTileX = -1;
            ringTileY = -1;
            if (bucketHeads == null) {
                bucketHeads = new int[3];
            }
            for (int index = 0; index < 3; index++) {
                bucketHeads[index] = 0;
            }
            if (links == null) {
                // Slot 0 is never handed out, leaving slots 1 to 254 usable.
                links = new int[255];
                actorSlots = new Actor[255];
            }
            // Chain all slots into the free list; slot 0 terminates it.
            freeHead = 1;
            for (int index = 1; index < 254; index++) {
                links[index] = index + 1;
            }
            links[254] = 0;
            // Movers are six ints each. The owner of record i is moverOwners[i], hence index / 6.
            for (int index = 0; index < movers.length; index += 6) {
                movers[index] = -1;
                movers[index + 1] = -1;
                movers[index + 2] = 0;
                movers[index + 3] = 0;
                movers[index + 4] = -1;
                movers[index + 5] = 0;
                moverOwners[index / 6] = null;
            }
            // Effects are four ints each; only the first int of each is reset.
            for (int index = 0; index < effects.length; index += 4) {
                effects[index] = -1;
            }
            Actor.activeCount = 0;
            Actor.frozen = false;
            String bloodCensor;
            // Only the exact value "1" disables blood. A missing property, which getAppProperty
            // returns as null, leaves it enabled.
            if ((bloodCensor = GloftGAN2.instance.getAppProperty("Blood-Censor")) != null
                    && bloodCensor.compareTo("1") == 0) {
                bloodEnabled = false;
            } else {
                bloodEnabled = true;
            }
            String copCensor;
            // Same rule as Blood-Censor: only "1" disables cops.
            if ((copCensor = GloftGAN2.instance.getAppProperty("Cop-Censor")) != null
                    && copCensor.compareTo("1") == 0) {
                GameCanvas.copsEnabled = false;
            } else {
                GameCanvas.copsEnabled = true;
            }
        } else if (loadStep == 30) {
            openArchive("/e");
            levelFlags = readByteArray(10);
            closeArchive();
        } else if (loadStep == 31) {
            if (currentLevel == 0) {
                openArchive("/g");
            } else {
                openArchive("/r");
            }
            // levelFlags holds 11 bytes per game mode: +0 block map, +1 tile map, +2 tile sprite,
            // +3 objects, +4 chapter. For currentLevel 1 these are bytes 11 to 15.
            byte spriteResource = levelFlags[currentLevel * 11 + 2];
            // The tile sprite and its data (the next resource id) are kept across loads. A failed
            // read releases both.
            if (tileSprite == null) {
                try {
                    byte[] data = readEntry(spriteResource);
                    (tileSprite = new Sprite()).load(data, 0);
                    blockTerrain = readEntry(spriteResource + 1);
                } catch (Exception ex) {
                    clearLevelCache();
                }
            }
            closeArchive();
        } else if (loadStep == 32) {
            if (currentLevel == 0) {
                openArchive("/h");
            } else {
                openArchive("/s");
            }
            byte blockResource = levelFlags[currentLevel * 11];
            if (blockMap == null) {
                try {
                    // The pack opened above stays open: step 33 reads the map resource from it and
                    // then closes it.
                    seekEntry(blockResource);
                    // Header layout: columns, rows, one skipped byte, zone count. One byte per
                    // block follows.
                    mapWidth = readByte() & 0xff;
                    mapHeight = readByte() & 0xff;
                    readByte();
                    mapCellCount = mapWidth * mapHeight;
                    blockTypeCount = readByte() & 0xff;
                    blockMap = new byte[mapCellCount];
                    readFully(blockMap, 0, mapCellCount);
                } catch (Exception ex) {
                    blockMap = null;
                }
            }
        } else if (loadStep == 33) {
            byte mapResource = levelFlags[currentLevel * 11 + 1];
            if (blockTiles == null) {
                try {
                    seekEntry(mapResource);
                    int tileSetSize = cellSize[currentLevel];
                    blockTileWidth = readByte() & 0xff;
                    blockTileHeight = readByte() & 0xff;
                    // Each map cell is 12 pixels.
                    blockPixelWidth = blockTileWidth * 12;
                    blockPixelHeight = blockTileHeight * 12;
                    blockTileCount = blockTileWidth * blockTileHeight;
                    // There are tileSetSize layers of one byte per cell, plus 2 flag bits per cell
                    // rounded up to whole bytes. A 20×15 map has 300 cells, giving 5400 map bytes
                    // and 18 × 75 = 1350 flag bytes.
                    blockTiles = new byte[tileSetSize * blockTileCount];
                    int flagBytes = (blockTileCount + 3) / 4;
                    tileFlipBits = new byte[tileSetSize * flagBytes];
                    readFully(blockTiles, 0, tileSetSize * blockTileCount);
                    readFully(tileFlipBits, 0, tileSetSize * flagBytes);
                } catch (Exception ex) {
                    clearBuffers();
                }
                // World size is block count times block pixels, so it depends on mapWidth and
                // mapHeight from step 32. It is recomputed only when the map is reloaded.
                worldPixelWidth = blockPixelWidth * mapWidth;
                worldPixelHeight = blockPixelHeight * mapHeight;
            }
            closeArchive();
        } else if (loadStep == 34) {
            openArchive("/e");
            marketRanges = readByteArray(15 + currentLevel);
            propertyInfo = readShortArray(17);
            closeArchive();
            packIndex = 0;
            if (raceMode) {
                carTypeTableIndex = 4;
            } else if (carriedCarType == -1) {
                carTypeTableIndex = randomRange(currentLevel, carTypeTables.length - 1);
            } else {
                // Advance to the next route that starts where the previous one left off.
                int previousRoute = carTypeTableIndex;
                int found = 0;
                while (found == 0) {
                    // The index wraps modulo routes.length - 1, so the last route is never picked
                    // here. The loop ends only when some route matches, so the route data must
                    // always offer one.
                    carTypeTableIndex = ++carTypeTableIndex % (carTypeTables.length - 1);
                    for (int point = 0; point < carTypeTables[carTypeTableIndex].length; point += 3) {
                        // A match shares the first two fields of the previous route's point at
                        // carriedCarType. Entering at point 0 needs a route that starts there; any
                        // other entry point needs a match past the start.
                        if (carTypeTables[carTypeTableIndex][point] == carTypeTables[previousRoute][carriedCarType * 3]
                                && carTypeTables[carTypeTableIndex][point + 1] == carTypeTables[previousRoute][carriedCarType * 3 + 1]
                                && (carriedCarType != 0 || point == 0)
                                && (carriedCarType == 0 || point != 0)) {
                            found = 1;
                            // Each point is three shorts, so the offset divided by 3 is the point
                            // number.
                            carriedCarType = (byte) (point / 3);
                            break;
                        }
                    }
                }
            }
            carTypeCount = carTypeTables[carTypeTableIndex].length / 3;
            carTypes = carTypeTables[carTypeTableIndex];
            int gaps = 0;
            if (raceMode) {
                // gaps counts the -1 separators passed so far. slot - gaps is therefore the sprite
                // number and resourcePaths[gaps] its pack; with one separator before it, slot 9 is
                // sprite 8.
                scanDemo: for (int slot = 0; slot < spriteEntryIds.length; slot++) {
                    if (spriteEntryIds[slot] == -1) {
                        gaps++;
                    } else {
                        int spriteSlot = slot - gaps;
                        // Sprites from the /k pack are needed only when the route names them in
                        // the first field of one of its points. All others follow the per-mode
                        // flag table.
                        if (resourcePaths[gaps] == "/k") {
                            spriteLoadFlags[spriteSlot] = false;
                            int entry = 0;
                            while (true) {
                                if (entry >= carTypeCount * 3) {
                                    continue scanDemo;
                                }
                                if (carTypes[entry] == spriteSlot) {
                                    // A sprite that is still loaded is not marked for loading
                                    // again.
                                    spriteLoadFlags[spriteSlot] = sprites[spriteSlot] == null;
                                    continue scanDemo;
                                }
                                entry += 3;
                            }
                        }
                        spriteLoadFlags[spriteSlot] = stageSpriteFlags[currentLevel][spriteSlot] == 1 && sprites[spriteSlot] == null;
                    }
                }
            } else {
                scanNormal: for (int slot = 0; slot < spriteEntryIds.length; slot++) {
                    if (spriteEntryIds[slot] == -1) {
                        gaps++;
                    } else {
                        int spriteSlot = slot - gaps;
                        // Same scan as the demo branch, using levelSpriteFlags instead of
                        // stageSpriteFlags.
                        if (resourcePaths[gaps] == "/k") {
                            spriteLoadFlags[spriteSlot] = false;
                            int entry = 0;
                            while (true) {
                                if (entry >= carTypeCount * 3) {
                                    continue scanNormal;
                                }
                                if (carTypes[entry] == spriteSlot) {
                                    spriteLoadFlags[spriteSlot] = sprites[spriteSlot] == null;
                                    continue scanNormal;
                                }
                                entry += 3;
                            }
                        }
                        spriteLoadFlags[spriteSlot] = levelSpriteFlags[currentLevel][spriteSlot] == 1 && sprites[spriteSlot] == null;
                    }
                }
            }
        } else if (loadStep >= 35 && loadStep < 61) {
            // menuMode walks spriteEntryIds including separators, while packIndex counts
            // the separators passed. menuMode - packIndex is always loadStep - 35, so step 35
            // + k handles sprite k for k from 0 to 25.
            menuMode = (byte) (loadStep + packIndex - 35);
            int reopen = 0;
            if (menuMode == 0) {
                reopen = 1;
            }
            // A -1 entry marks the start of the next resource pack.
            if (spriteEntryIds[menuMode] == -1) {
                // Only one separator is skipped per step, so two separators in a row are not
                // allowed.
                menuMode++;
                packIndex++;
                reopen = 1;
            }
            if (reopen != 0) {
                // A pack stays open across steps. It is closed when the next pack starts and, for
                // the last pack, at step 87.
                closeArchive();
                openArchive(resourcePaths[packIndex]);
            }
            if (spriteLoadFlags[menuMode - packIndex]) {
                byte[] data = readEntry(spriteEntryIds[menuMode]);
                sprites[menuMode - packIndex] = new Sprite();
                sprites[menuMode - packIndex].load(data, 0);
            }
        } else if (loadStep >= 61 && loadStep < 87) {
            menuMode = (byte) (loadStep - 61);
            if (spriteLoadFlags[menuMode]) {
                Sprite sprite;
                if ((sprite = sprites[menuMode]).frameIndexed) {
                    int length = sprite.partData.length;
                    framePaletteMask = new byte[sprite.frameCount];
                    for (int index = 0; index < length; index += 5) {
                        if ((sprite.partData[index + 4] & 0x10) == 0) {
                            int module = sprite.partData[index] & 0xff;
                            byte bit = sprite.partData[index + 3];
                            framePaletteMask[module] |= 1 << bit;
                        }
                    }
                    framePaletteMask = null;
                }
                System.gc();
            }
        } else if (loadStep == 87) {
            for (int index = 1; index < 7; index++) {
                loadSound(index);
            }
            // Closes the last sprite pack left open by steps 35 to 60.
            closeArchive();
        } else if (loadStep == 88) {
            ringTileX = -1;
            ringTileY = -1;
            openArchive("/c");
            byte[] data = readEntry(2);
            (labelFont = new Sprite()).load(data, 0);
            font.setPalette(FONT_UNBOLD);
            animator = new AnimationPlayer(sprites[0], 0, 0);
            hitAnimation = new AnimationPlayer(sprites[17], 0, 0);
            (markerAnimation = new AnimationPlayer(sprites[1], 0, 0)).setSequence(1);
        } else if (loadStep == 89) {
            openArchive("/e");
            // A negative chapter skips loading missionScripts, eventData and blockTable.
            if ((chapter = levelFlags[currentLevel * 11 + 4]) >= 0) {
                missionScripts = readShortArrays(3 + chapter);
                eventData = readShortArrays(5 + chapter);
                blockTable = readShortArrays(7 + chapter);
            }
            scripts = readShortArrays(9);
            mapBytes = readByteArrays(11);
            unitBytes = readByteArrays(12);
            Actor.waypoints = readShortArrays(13);
            Actor.waypointLinks = readShortArrays(14);
            closeArchive();
            for (int index = 0; index < 36; index++) {
                actorPool[index] = new Actor();
            }
            for (int index = 0; index < 5; index++) {
                listCounts[index] = 0;
            }
            freeActorCount = 36;
            System.gc();
            byte objectResource = levelFlags[currentLevel * 11 + 3];
            short[][][] layers = new short[12][][];
            // Number of shorts stored per entry for each object type.
            int[] entrySizes = {-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3};
            short[] values = new short[11];
            short[] layer = null;
            // If opening or reading the object pack fails, parsing is skipped and the object
            // layers keep their previous contents. aimCursor is still set up below.
            parseObjects: {
                byte[] data;
                int pos;
                int zone;
                try {
                    if (currentLevel == 0) {
                        openArchive("/f");
                    } else {
                        openArchive("/u");
                    }
                    data = readEntry(objectResource);
                    closeArchive();
                    pos = 0;
                    zone = 0;
                } catch (Exception ex) {
                    break parseObjects;
                }
                while (pos < data.length) {
                    // Each pass of this loop reads one zone. Zone numbers follow file order from 0
                    // and must stay below blockTypeCount.
                    byte groupCount = data[pos++];
                    short entryCount;
                    // The header byte counts entries, not groups: each group adds its entryCount
                    // until the total is reached. The byte is read signed, so the total must stay
                    // below 128.
                    for (int group = 0; group < groupCount; group += entryCount) {
                        // The group header is three bytes: type (0 to 11), entry count, and shorts
                        // per entry. That last count is at most 11, the size of values.
                        short type = (short) (data[pos++] & 0xff);
                        entryCount = (short) (data[pos++] & 0xff);
                        short fieldCount = (short) (data[pos++] & 0xff);
                        if (type == 0) {
                            if (cellInfo == null) {
                                cellInfo = new int[mapCellCount][];
                            }
                        } else if (type == 1) {
                            if (cachedRects == null) {
                                cachedRects = new int[blockTypeCount][];
                            }
                            cachedRects[zone] = new int[entryCount * 5];
                        } else {
                            if (layers[type] == null) {
                                layers[type] = new short[blockTypeCount][];
                            }
                            // Other types keep entrySizes[type] shorts per entry for each zone.
                            // The first two shorts are always values 0 and 1.
                            layers[type][zone] = new short[entryCount * entrySizes[type]];
                            layer = layers[type][zone];
                        }
                        for (short entry = 0; entry < entryCount; entry++) {
                            for (short field = 0; field < fieldCount; field++) {
                                // Fields are little-endian 16-bit values, so bytes 0x34 0x12 give
                                // 0x1234. Values from 0x8000 up become negative.
                                values[field] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                            }
                            if (type == 0) {
                                for (int block = 0; block < mapCellCount; block++) {
                                    // The low 5 bits of a block-map byte name its zone. A zone's
                                    // edges are copied into every block of that zone, shifted by
                                    // the block's origin.
                                    if ((blockMap[block] & 0x1f) == zone) {
                                        if (cellInfo[block] == null) {
                                            // The array is sized once, from the entry count of the
                                            // first type-0 group that reaches this block.
                                            cellInfo[block] = new int[entryCount * 7];
                                        }
                                        // Only entries whose first field is still 0 are filled, so
                                        // an entry already written keeps its values.
                                        if (cellInfo[block][entry * 7] == 0) {
                                            cellInfo[block][entry * 7] = values[0] + cellToX(block);
                                            cellInfo[block][entry * 7 + 1] = values[1] + cellToY(block);
                                            // Four signed offsets are biased by 128 into bytes and
                                            // packed into one int, so -3 becomes 125 (0x7D). Field
                                            // +3 holds values 3, 2, 5, 4 from the high byte down;
                                            // field +4 holds 6, 7, 8, 9.
                                            cellInfo[block][entry * 7 + 3] = (values[3] + 128 & 0xff) << 24
                                                    | (values[2] + 128 & 0xff) << 16 | (values[5] + 128 & 0xff) << 8
                                                    | values[4] + 128 & 0xff;
                                            cellInfo[block][entry * 7 + 4] = (values[6] + 128 & 0xff) << 24
                                                    | (values[7] + 128 & 0xff) << 16 | (values[8] + 128 & 0xff) << 8
                                                    | values[9] + 128 & 0xff;
                                            cellInfo[block][entry * 7 + 2] = values[10] & 0xff;
                                            // Both link fields start as -1, every half 0xFFFF,
                                            // meaning unlinked. Step 90 fills them in.
                                            cellInfo[block][entry * 7 + 5] = -1;
                                            cellInfo[block][entry * 7 + 6] = -1;
                                        }
                                    }
                                }
                            } else if (type == 1) {
                                // values[5] is a block index. The object's position is made
                                // absolute by adding that block's origin.
                                cachedRects[zone][entry * 5] = values[0] + cellToX(values[5]);
                                cachedRects[zone][entry * 5 + 1] = values[1] + cellToY(values[5]);
                                // Packs the low byte of values[2] with values[3] << 8 and
                                // values[4] << 16.
                                cachedRects[zone][entry * 5 + 2] = values[2] & 0xff | values[3] << 8 | values[4] << 16;
                                cachedRects[zone][entry * 5 + 3] = 0;
                                cachedRects[zone][entry * 5 + 4] = values[6] & 0xffff | values[7] << 16;
                            } else {
                                layer[entry * entrySizes[type]] = values[0];
                                layer[entry * entrySizes[type] + 1] = values[1];
                                switch (type) {
                                    case 2:
                                    case 3:
                                    case 5:
                                    case 9:
                                    case 11:
                                        for (short field = 2; field < fieldCount; field++) {
                                            layer[entry * entrySizes[type] + field] = values[field];
                                        }
                                        break;
                                    case 4:
                                        layer[entry * 5 + 2] = values[2];
                                        layer[entry * 5 + 3] = values[3];
                                        layer[entry * 5 + 4] = values[4];
                                        break;
                                    case 6:
                                        // Two fields share one short: the low byte comes from
                                        // values[2], the high byte from values[3].
                                        layer[entry * 3 + 2] = (short) (values[2] & 0xff | values[3] << 8);
                                        break;
                                    case 7:
                                        layer[entry * 6 + 2] = values[2];
                                        layer[entry * 6 + 3] = -1;
                                        break;
                                    case 8:
                                        layer[entry * 6 + 2] = values[2];
                                        // Each pair of fields is packed into one short, first
                                        // field in the low byte.
                                        layer[entry * 6 + 3] = (short) (values[3] | values[4] << 8);
                                        layer[entry * 6 + 4] = (short) (values[5] & 0xff | values[6] << 8);
                                        layer[entry * 6 + 5] = (short) (values[7] | values[8] << 8);
                                        break;
                                    case 10:
                                        // entry << 2 equals entry * 4, matching entrySizes[10].
                                        layer[(entry << 2) + 2] = (short) (values[2] | values[3] << 8);
                                        layer[(entry << 2) + 3] = values[4];
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    zone++;
                }
                playerStarts = layers[2];
                tileDecorations = layers[3];
                objectData = layers[4];
                spawnData = layers[5];
                parkedCarSlots = layers[6];
                streetActorSpawns = layers[7];
                contactSpawns = layers[8];
                spawnTables = layers[9];
                spotRects = layers[10];
                switchMarkers = layers[11];
                System.gc();
            }
            aimCursor.init((byte) 1, -1, -1, null, -1, (byte) -1, 0);
        } else if (loadStep == 90) {
            if (cellInfo != null) {
                for (int block = 0; block < cellInfo.length; block++) {
                    if (cellInfo[block] != null) {
                        for (int offset = 0; offset < cellInfo[block].length; offset += 7) {
                            short right = findNearestPoint(block, offset, 0);
                            short up = findNearestPoint(block, offset, 1);
                            // Field +5 holds the right link in its high half and up in its low
                            // half. Field +6 holds left and down.
                            cellInfo[block][offset + 5] = (right & 0xffff) << 16 | up & 0xffff;
                            short left = findNearestPoint(block, offset, 2);
                            short down = findNearestPoint(block, offset, 3);
                            cellInfo[block][offset + 6] = (left & 0xffff) << 16 | down & 0xffff;
                        }
                    }
                }
                // Link edges that continue into the neighbouring block.
                for (int block = 0; block < cellInfo.length; block++) {
                    if (cellInfo[block] != null) {
                        for (int offset = 0; offset < cellInfo[block].length; offset += 7) {
                            int entryOffset = offset;
                            int blockIndex = block;
                            if (cellInfo[blockIndex] != null) {
                                // Block offsets for right, up, left and down in a grid
                                // mapWidth wide.
                                int[] neighborSteps = {1, -mapWidth, -1, mapWidth};
                                for (int direction = 0; direction < 4; direction++) {
                                    // Bits 2d and 2d + 1 of field +2 belong to direction d, and a
                                    // set lower bit asks for a link that way. Only directions that
                                    // the first pass left unlinked are tried here.
                                    if ((cellInfo[blockIndex][entryOffset + 2] & 1 << (direction << 1)) != 0) {
                                        switch (direction) {
                                            case 0:
                                                // An unlinked half is 0xFFFF, which reads as -1
                                                // after the arithmetic shift or the short cast. So a
                                                // value >= 0 means findNearestPoint already linked this
                                                // direction.
                                                if (cellInfo[blockIndex][entryOffset + 5] >> 16 >= 0) {
                                                    continue;
                                                }
                                                break;
                                            case 1:
                                                if ((short) cellInfo[blockIndex][entryOffset + 5] >= 0) {
                                                    continue;
                                                }
                                                break;
                                            case 2:
                                                if (cellInfo[blockIndex][entryOffset + 6] >> 16 >= 0) {
                                                    continue;
                                                }
                                                break;
                                            case 3:
                                                if ((short) cellInfo[blockIndex][entryOffset + 6] < 0) {
                                                    break;
                                                }
                                                continue;
                                            default:
                                                break;
                                        }
                                        int neighbor;
                                        if ((neighbor = blockIndex + neighborSteps[direction]) >= 0 && neighbor < mapCellCount
                                                && cellInfo[neighbor] != null) {
                                            // Stepping right from the last column, or left from
                                            // the first, would land in another row. Those
                                            // directions are closed instead.
                                            if (direction == 0 && blockIndex % mapWidth == mapWidth - 1
                                                    || direction == 2 && blockIndex % mapWidth == 0) {
                                                // Clearing both bits of the pair marks the direction
                                                // as closed, so later code does not follow it.
                                                cellInfo[blockIndex][entryOffset + 2] &= ~(3 << (direction << 1));
                                            } else {
                                                int edgeX = cellInfo[blockIndex][entryOffset];
                                                int edgeY = cellInfo[blockIndex][entryOffset + 1];
                                                // A link keeps the entry number in the low byte and
                                                // the block index in the high byte. Entry 3 of block
                                                // 10 is 0x0A03, so both numbers must fit in a byte.
                                                short selfLink = (short) (entryOffset / 7 & 0xff | (blockIndex & 0xff) << 8);
                                                int linked = 0;
                                                // The first neighbour entry on the same row or
                                                // column, on the far side and accepting the link, is
                                                // taken. Later candidates are ignored.
                                                for (int other = 0; linked == 0 && other < cellInfo[neighbor].length; other += 7) {
                                                    switch (direction) {
                                                        case 0:
                                                            if (cellInfo[neighbor][other + 1] == edgeY && cellInfo[neighbor][other] >= edgeX) {
                                                                break;
                                                            }
                                                            continue;
                                                        case 1:
                                                            if (cellInfo[neighbor][other] == edgeX && cellInfo[neighbor][other + 1] <= edgeY) {
                                                                break;
                                                            }
                                                            continue;
                                                        case 2:
                                                            if (cellInfo[neighbor][other + 1] == edgeY && cellInfo[neighbor][other] <= edgeX) {
                                                                break;
                                                            }
                                                            continue;
                                                        case 3:
                                                            if (cellInfo[neighbor][other] == edgeX && cellInfo[neighbor][other + 1] >= edgeY) {
                                                                break;
                                                            }
                                                            continue;
                                                        default:
                                                            break;
                                                    }
                                                    // The neighbour entry must also carry the accepting
                                                    // bit for the opposite direction. direction ^ 2
                                                    // swaps right with left and up with down, and 2 <<
                                                    // (d * 2) is the upper bit of that pair. For a right
                                                    // link (0) the neighbour is tested with 2 << 4 =
                                                    // 0x20.
                                                    if ((cellInfo[neighbor][other + 2] & 2 << ((direction ^ 2) << 1)) != 0) {
                                                        short otherLink = (short) (other / 7 & 0xff | (neighbor & 0xff) << 8);
                                                        switch (direction) {
                                                            case 0:
                                                                // Links are written both ways: this entry's outgoing
                                                                // half and the neighbour's opposite half, so each of
                                                                // the two entries points at the other.
                                                                cellInfo[blockIndex][entryOffset + 5] = otherLink << 16 | cellInfo[blockIndex][entryOffset + 5] & 0xffff;
                                                                cellInfo[neighbor][other + 6] = selfLink << 16 | cellInfo[neighbor][other + 6] & 0xffff;
                                                                break;
                                                            case 1:
                                                                cellInfo[blockIndex][entryOffset + 5] = cellInfo[blockIndex][entryOffset + 5] & ~0xffff | otherLink;
                                                                cellInfo[neighbor][other + 6] &= cellInfo[neighbor][other + 6] & ~0xffff | selfLink;
                                                                break;
                                                            case 2:
                                                                cellInfo[blockIndex][entryOffset + 6] = otherLink << 16 | cellInfo[blockIndex][entryOffset + 6] & 0xffff;
                                                                cellInfo[neighbor][other + 5] = selfLink << 16 | cellInfo[neighbor][other + 5] & 0xffff;
                                                                break;
                                                            case 3:
                                                                cellInfo[blockIndex][entryOffset + 6] = cellInfo[blockIndex][entryOffset + 6] & ~0xffff | otherLink;
                                                                cellInfo[neighbor][other + 5] = cellInfo[neighbor][other + 5] & ~0xffff | selfLink;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        linked = 1;
                                                    }
                                                }
                                                if (linked == 0) {
                                                    cellInfo[blockIndex][entryOffset + 2] &= ~(3 << (direction << 1));
                                                }
                                            }
                                        } else {
                                            cellInfo[blockIndex][entryOffset + 2] &= ~(3 << (direction << 1));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (loadStep == 91) {
            Actor.prepareAll();
        } else if (loadStep == 92) {
            // A walk (command 80) reloads with raceMode set. Its next command places the cars that
            // resetRound lines the player up behind, as Retry? does in drawResult.
            if (raceMode) runScript();
            // Only a fresh, non-demo start passes true.
            resetRound(!raceMode && cursorRow == -1);
            // Sprite 25, kept through the whole load, is released here.
            sprites[25] = null;
            // Seven stat records of 10 values each (bases 0 to 60) are applied only while the
            // first default is 0.
            if (propertyTable[0] == 0) {
                for (int index = 0; index < 7; index++) {
                    setupSlot(index * 10);
                }
            }
            if (bankAccounts[0] == 0) {
                initAccounts();
            }
            resetShakeOffset();
            shakeTimer = 0;
            initFlags();
            setState(7);
            redrawFlags = 255;
            if (nextState != 2) {
                overlayStartTime = System.currentTimeMillis();
            }
            clearKeys();
        }
        // Each call runs exactly one step, apart from the early return above. After step 92,
        // loadStep is 93.
        loadStep++;
        System.gc();
    }

    /**
     * Draws the loading bar; pct is the filled width in pixels, 0 to 176. With no offscreen image,
     * or on the first frame, the whole screen is cleared and a label drawn; otherwise the
     * offscreen image serves as the backdrop.
     */
    private static void drawProgressBar(int pct) {
        graphics.setClip(0, 0, 176, 208);
        if (offscreenImage == null || firstFrame) {
            graphics.setColor(16316664);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(15512319);
            if (bannerFont != null) {
                bannerFont.setPalette(2);
                bannerFont.drawStringById(graphics, 0, 173, 190, 40);
            }
        } else {
            graphics.drawRegion(offscreenImage, 0, 0, 176, 176, 0, 0, 0, 20);
            graphics.drawImage(offscreenImage, 0, 0, 20);
            graphics.setColor(16769465);
        }
        graphics.fillRect(0, 192, 176, 6);
        graphics.setColor(16711680);
        graphics.fillRect(0, 192, pct, 6);
        if (offscreenImage == null || firstFrame)
            graphics.setColor(16316664);
        else
            graphics.setColor(16157712);
        graphics.fillRect(0, 198, 176, 10);
    }

    /**
     * Finds the closest other point in the same cellInfo row in one of four directions. Records
     * are 7 ints wide: x, y, then an exit mask with two bits per direction, of which only bit axis
     * * 2 is tested. Returns -1 when that exit is closed or no point lies on the required line.
     */
    private static short findNearestPoint(int actorIndex, int slotIdx, int axis) {
        if ((cellInfo[actorIndex][slotIdx + 2] & 1 << (axis << 1)) == 0)
            return -1;
        int myX = cellInfo[actorIndex][slotIdx],
                myY = cellInfo[actorIndex][slotIdx + 1];
        // Larger than any squared distance expected here, so the first qualifying point always
        // replaces it.
        int bestDist = 268435455;
        byte bestIdx = -1;
        byte envIdxB = (byte) actorIndex;
        int j;
        for (j = 0; j < cellInfo[actorIndex].length; j += 7) {
            if (j != slotIdx) {
                switch (axis) {
                    case 0:
                        // Direction 0 takes points on the same row at or right of this one, 1 the
                        // same column at or above, 2 the same row at or left, 3 the same column at
                        // or below. A point at the exact same position qualifies for every
                        // direction.
                        if (cellInfo[actorIndex][j + 1] == myY && cellInfo[actorIndex][j] >= myX)
                            break;
                        continue;
                    case 1:
                        if (cellInfo[actorIndex][j] == myX && cellInfo[actorIndex][j + 1] <= myY)
                            break;
                        continue;
                    case 2:
                        if (cellInfo[actorIndex][j + 1] == myY && cellInfo[actorIndex][j] <= myX)
                            break;
                        continue;
                    case 3:
                        if (cellInfo[actorIndex][j] == myX && cellInfo[actorIndex][j + 1] >= myY)
                            break;
                        continue;
                }
                // Squared distance avoids a square root. On a tie the earlier record stays,
                // because only a strictly smaller value replaces the best.
                int spread = ((cellInfo[actorIndex][j] - myX) * (cellInfo[actorIndex][j] - myX)) +
                        ((cellInfo[actorIndex][j + 1] - myY) * (cellInfo[actorIndex][j + 1] - myY));
                if (spread < bestDist) {
                    bestDist = spread;
                    bestIdx = (byte) (j / 7);
                }
            }
        }
        if (bestIdx == -1)
            return -1;
        // low byte: point index, high byte: actor index
        return (short) (bestIdx & 0xFF | (envIdxB & 0xFF) << 8);
    }

    /**
     * Runs one frame. Overlays that end the frame early come first (timed text, end screen), then
     * key codes, camera, updates, world drawing and the HUD. Timers step by 125 per frame, so each
     * frame counts as 125 ms.
     */
    private static void updateFrame() {
        frozen = true;
        // For 5000 ms after overlayStartTime only a full-screen text is drawn and the frame ends here.
        // If frameTime is earlier than the mark, the mark moves to frameTime, so the difference is
        // never negative and the wait restarts.
        if (introScreenPending) {
            if (frameTime < overlayStartTime)
                overlayStartTime = frameTime;
            if (frameTime - overlayStartTime < 5000L) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(BLACK);
                graphics.fillRect(0, 0, 176, 208);
                font.setSpacing(3);
                font.setPalette(FONT_UNBOLD);
                font.drawStringById(graphics, 232, 88, 104, 3);
                return;
            }
            if (overlayStartTime > 0L) {
                introScreenPending = false;
                overlayStartTime = 0L;
            }
        }
        // clipTop doubles as a state here. 0 arms the end screen and records the start time; -1
        // shows it for 10000 ms, then enters state 6 with state 2 queued. Positive values drive
        // the scan-line transition further down.
        if (gameCompleted && blockResult == 0)
            if (clipTop == 0) {
                clipTop--;
                overlayStartTime = System.currentTimeMillis();
            } else if (clipTop == -1) {
                if (frameTime < overlayStartTime)
                    overlayStartTime = frameTime;
                if (frameTime - overlayStartTime < 10000L) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(BLACK);
                    graphics.fillRect(0, 0, 176, 208);
                    sprites[17].drawGroup(graphics, 5, 68, 20, 0, 0, 0);
                    sprites[17].drawGroup(graphics, 5, 88, 20, 0, 0, 0);
                    sprites[17].drawGroup(graphics, 5, 108, 20, 0, 0, 0);
                    int fda = font.getSpacing();
                    font.setSpacing(4);
                    font.drawStringById(graphics, 238, 88, 104, 3);
                    font.setSpacing(fda);
                    sprites[2].drawFrame(graphics, 0, 0, 68, 198, 0, 0, 0);
                    // carTypes holds triples, and sd is the start of the last one: a length of
                    // 9 gives 6. Its first entry indexes sprites, and its second is shifted left 4
                    // and passed as the animation argument.
                    int sd = (carTypes.length / 3 - 1) * 3;
                    short sdS = carTypes[sd];
                    short sdA = carTypes[sd + 1];
                    sprites[sdS].drawFrame(graphics, sdA << 4, 0, 108, 188, 0, 0, 0);
                    return;
                }
                if (overlayStartTime > 0L) {
                    gameCompleted = true;
                    setState(6);
                    nextState = 2;
                    overlayStartTime = 0L;
                }
                // Every frame spent in the -1 state ends here, whether or not the timeout has
                // passed.
                return;
            }
        if (!frameSuspended) {
            // These counters advance only while not suspended.
            phase++;
            zoneTouchFrames++;
            cooldown++;
            if (cheatFlags[0]) {
                graphics.setColor(BLACK);
                graphics.fillRect(0, 52, 176, 104);
                graphics.setColor(WHITE);
                graphics.drawString("Mission unlocking", 88, 52, 17);
                graphics.drawString("Unlock #" + (flagCount + currentLevel * 30), 88, 94, 17);
                graphics.drawString(getString(260 + flagCount), 88, 114, 17);
                // Negative keyStates entries act as fresh presses. Keys 5 and 7 move the chosen
                // mission through 0 to 29 with wrap-around.
                if (keyStates[5] < 0) {
                    if (--flagCount < 0)
                        flagCount = 29;
                } else if (keyStates[7] < 0) {
                    flagCount++;
                    flagCount %= 30;
                } else if (keyStates[6] < 0) {
                    // Commit: missions before the chosen one get 2, the chosen one 1 and the rest
                    // 0, across both levels of 30. The table is then saved.
                    for (int idx = 0; idx < 60; idx++) {
                        int flag = 0;
                        if (idx < flagCount + currentLevel * 30)
                            flag = 2;
                        else if (idx == flagCount + currentLevel * 30)
                            flag = 1;
                        // Each mission owns two bits, four missions per byte: mission idx is in
                        // byte idx / 4 at bit (idx % 4) * 2. Example: idx 9 uses byte 2, bits 2
                        // and 3. The first line clears those bits and the second writes the new
                        // value.
                        missionBits[idx / 4] = (byte) (missionBits[idx / 4] & (byte) (255 ^ 3 << (idx % 4 << 1)));
                        missionBits[idx / 4] = (byte) (missionBits[idx / 4] | (byte) (flag << (idx % 4 << 1)));
                    }
                    cheatFlags[0] = false;
                    flagCount = 0;
                    saveOrLoadGame(true);
                } else if (keyStates[1] < 0) {
                    cheatFlags[0] = false;
                    flagCount = 0;
                }
            } else {
                // Outside the unlock menu, flagCount counts how many cheatSequence entries were
                // pressed in order. A wrong key resets it to 0 without testing that key against
                // the first entry. Once the whole sequence is in, the next press matching a
                // cheatKeys entry runs that code and disarms it; other presses leave it armed.
                keyScan: for (int kx = 0; kx < 15; kx++) {
                    if (keyStates[kx] < 0) {
                        if (flagCount >= cheatSequence.length) {
                            for (int code = 0; code < 11; code++) {
                                if (kx == cheatKeys[code]) {
                                    switch (code) {
                                        default:
                                            break;
                                        case 0:
                                            cheatFlags[code] = true;
                                            flagCount = 0;
                                            // Preselects this level's first mission whose state
                                            // has its low bit set, so the menu opens on that
                                            // mission; otherwise it stays at 0.
                                            for (int idx = currentLevel * 30; idx < currentLevel * 30 + 30; idx++) {
                                                byte level = (byte) (missionBits[idx / 4] & 0xFF);
                                                level = (byte) (level >> (idx % 4 << 1) & 0x3);
                                                if ((level & 1) == 1) {
                                                    flagCount = idx - currentLevel * 30;
                                                    break;
                                                }
                                            }
                                            // Leaves the key scan so that no later key in this
                                            // frame is read while the menu opens.
                                            break keyScan;
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 9:
                                            cheatFlags[code] = !cheatFlags[code];
                                            if (code == 3) {
                                                wantedPoints = 0;
                                                wantedLevel = 0;
                                            }
                                            break;
                                        case 4:
                                            // For slots 1 to 5, adds 4 to the upper 16 bits,
                                            // clears the lower half and stores clipSizes[i] there.
                                            // Example: 0x00020005 becomes 0x00060000 plus
                                            // clipSizes[i]. Slot 1 then keeps only its lower half.
                                            for (int i = 1; i < 6; i++) {
                                                weaponAmmo[i] += 262144;
                                                weaponAmmo[i] &= -65536;
                                                weaponAmmo[i] += clipSizes[i];
                                            }
                                            weaponAmmo[1] &= 65535;
                                            break;
                                        case 5:
                                            addCash(100000);
                                            break;
                                        case 6:
                                            Actor spawned;
                                            (spawned = allocActor(LIST_VEHICLE)).init((byte) 6, (player.x >> 8) + randomRange(-10, 11), (player.y >> 8) + randomRange(10, 20), sprites[carTypes[carTypes.length - 3]], carTypes[carTypes.length - 2], (byte) 1, 3, 3300, 500, 40, -1);
                                            spawned.attrs[1] = (byte) (randomRange(0, 4) << 2);
                                            spawned.flags |= 0x100000;
                                            spawned.attrs[14] = (byte) ((carTypes.length - 3) / 3);
                                            spawned.launch();
                                            break;
                                        case 7:
                                            if (selectedIndex >= 0)
                                                finishBlock();
                                            break;
                                        case 8:
                                            if (selectedIndex >= 0)
                                                abortBlock();
                                            break;
                                    }
                                    flagCount = 0;
                                    continue keyScan;
                                }
                                redrawFlags = 255;
                            }
                            continue;
                        }
                        if (kx == cheatSequence[flagCount]) {
                            flagCount++;
                            continue;
                        }
                        flagCount = 0;
                    }
                }
            }
        }
        // A suspended frame (frameSuspended) always goes through drawing. The frame before the seconds
        // counter wraps runs too: it moves idleTimeMs on, and isTimeReady then holds for the
        // once-a-wrap updates.
        if (!cheatFlags[0] || frameSuspended) {
            saveCompanionHealth();
            if (!frameSuspended && shakeTimer >= 0) {
                shakeTimer--;
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(BLACK);
                graphics.fillRect(0, 0, 176, 208);
                if (shakeTimer <= 0 || playerDead || playerBusted) {
                    resetShakeOffset();
                } else {
                    // Shake offsets take magnitude shakeTimer / 2 % 7, with signs from bits 0 and
                    // 1. Example: shakeTimer 9 gives shakeX -4 and shakeY 4.
                    int rh = 0,
                            rA = 0,
                            rD = shakeTimer / 2 % 7,
                            rG = shakeTimer / 2 % 7;
                    if ((shakeTimer & 0x1) == 1)
                        rD = -rD;
                    if ((shakeTimer & 0x2) == 2)
                        rG = -rG;
                    shakeX = rD;
                    shakeY = rG;
                }
                redrawFlags = 255;
            }
            if (!scenePlaying && selectedIndex >= 0 && !raceMode &&
                    (missionBarValue >= 0 || (blockResult == 0 && actionTimer > 0))) {
                if (scopeMode) {
                    graphics.setClip(0, 12, SCREEN_W, SCREEN_H);
                } else {
                    graphics.setClip(0, 24, 176, 168);
                }
            }
            if (scopeMode && caption != "" && blockResult == 0) {
                graphics.setClip(0, 12, 176, 175 + scrollOffset - Sprite.textHeight - 4);
            } else {
                graphics.setClip(0, 12, SCREEN_W, SCREEN_H);
            }
            pendingGraphics = null;
            if (!playerInControl)
                Actor.cameraLocked = false;
            if (!scopeMode) {
                if (!frameSuspended && !Actor.cameraLocked)
                    if (Math.abs(cameraFixedX - followX) < 768 && Math.abs(cameraFixedY - followY) < 768) {
                        cameraVelX = 0;
                        cameraVelY = 0;
                        updateMapView();
                        if (cameraState == 2)
                            cameraState = 3;
                    } else if (--pressedKey >= 0 || cameraState != 0 || (player.flags & 0x8) != 0 ||
                            player.vx != 0 || player.vy != 0 || ringTileX == -1 || ringTileY == -1) {

                        int cxpre = cameraFixedX, cypre = cameraFixedY;
                        cameraFixedX += cameraVelX * TICK;
                        cameraFixedY += cameraVelY * TICK;
                        if (cameraState == 2) {
                            // In mode 2 the velocity is cut once one step would reach the target,
                            // so the next step covers half the remaining gap instead of
                            // overshooting. Example: 1000 left gives velocity 4, so 500 is moved.
                            if (Math.abs(cameraFixedX - followX) <= Math.abs(cameraVelX * TICK))
                                cameraVelX = (followX - cameraFixedX) / 250;
                            if (Math.abs(cameraFixedY - followY) <= Math.abs(cameraVelY * TICK))
                                cameraVelY = (followY - cameraFixedY) / 250;
                        } else {
                            // Otherwise the camera eases by 125/900 of the remaining gap each
                            // frame: a gap of 9000 moves 1250.
                            cameraFixedX += (followX - cameraFixedX) * 125 / 900;
                            cameraFixedY += (followY - cameraFixedY) * 125 / 900;
                        }
                        cameraFixedX = Math.max(0, cameraFixedX);
                        cameraFixedY = Math.max(0, cameraFixedY);
                        // Keeps the 176 by 180 view inside the map.
                        cameraFixedX = Math.min(cameraFixedX, (worldPixelWidth - SCREEN_W - 1) << 8);
                        cameraFixedY = Math.min(cameraFixedY, (worldPixelHeight - SCREEN_H - 1) << 8);
                        // In mode 0, a step is undone when it would leave the player outside the
                        // view while the player is inside the map. Outside means not within 176
                        // pixels right of the camera's left edge, or 180 pixels below its top.
                        if (cameraState == 0 && onFoot &&
                                ((Math.abs(cameraFixedX - player.x + 22528) > 22528 && (player
                                        .x > 0) &&
                                        player.x < (worldPixelWidth << 8)) || (
                                        Math.abs(cameraFixedY - player.y + 23040) > 23040 &&
                                                player.y > 0 && player.y < worldPixelHeight << 8))) {
                            cameraVelX = 0;
                            cameraVelY = 0;
                            cameraFixedX = cxpre;
                            cameraFixedY = cypre;
                        }
                        // Whole-pixel scroll used by the background blits and by offsetX and
                        // offsetY.
                        cameraPixelX = cameraFixedX >> 8;
                        cameraPixelY = cameraFixedY >> 8;
                        updateMapView();
                    }
                offsetX = -cameraPixelX;
                // The +12 moves the world below the 12-pixel top bar.
                offsetY = -cameraPixelY + 12;
            } else {
                redrawFlags |= 255;
                drawHighlights(true, 0);
                scopeTarget = null;
                if (!frameSuspended) {
                    // The scopeMode camera follows the player's damped velocity and is clamped to
                    // fixed-point bounds.
                    scopeFixedX += (scopeVelX * TICK);
                    scopeFixedY += (scopeVelY * TICK);
                    if (scopeFixedX < 0) {
                        scopeFixedX = 0;
                    } else if (scopeFixedX + (scopeFixedW << 1) >= 90112) {
                        scopeFixedX = 90112 - (scopeFixedW << 1) - 1;
                    }
                    if (scopeFixedY < 0) {
                        scopeFixedY = 0;
                    } else if (scopeFixedY + (scopeFixedH << 1) >= 92160) {
                        scopeFixedY = 92160 - (scopeFixedH << 1) - 1;
                    }
                    // recoilOffset and recoilSpeed act like a spring. recoilSpeed drops by 6 each
                    // frame and is damped harder below 4608. recoilOffset is subtracted from the
                    // vertical scroll.
                    if (recoilSpeed <= 0 && recoilOffset <= 0) {
                        if (recoilOffset < 0) {
                            recoilOffset = 0;
                            recoilSpeed = 0;
                        }
                    } else {
                        recoilOffset += recoilSpeed * TICK;
                        recoilSpeed -= 6;
                        if (recoilOffset < 4608)
                            recoilSpeed -= (recoilSpeed << 1) / 5;
                    }
                    // Two lookups on frameTick add a sway, which is halved while the camera is
                    // being pushed.
                    int i = sin((int) (frameTick & 65535L) * 10) / 2;
                    int ix = sin(64 - (int) (frameTick & 65535L) * 15) / 2;
                    if (scopeVelX != 0 || scopeVelY != 0) {
                        i /= 2;
                        ix /= 2;
                    }
                    scopeFixedX += i;
                    scopeFixedY += ix;
                    scopeX = scopeFixedX >> 8;
                    scopeY = scopeFixedY - recoilOffset >> 8;
                }
                graphics.setColor(BLACK);
                graphics.fillRect(0, 12, SCREEN_W, SCREEN_H);
                offsetX = -(cameraPixelX + scopeX);
                offsetY = -(cameraPixelY + scopeY);
                updateMapView();
                // The scene is drawn into backBuffer while the screen Graphics waits in
                // pendingGraphics. Everything drawn to graphics until the minimap step lands in
                // the back buffer.
                pendingGraphics = graphics;
                graphics = backBuffer;
            }
            if (!frameSuspended) {
                updateTimers();
                Actor.beginFrame();
                timerCheck: {
                    if (selectedIndex >= 0 && blockResult == 0) {
                        if (actionTimer > 0 && !raceMode) {
                            // The action timer pauses while a caption is shown in scope mode. When it
                            // runs out, missionCommand 72 runs its script and any other aborts the
                            // block. During a walk it is the countdown, which runDialogs runs.
                            if (!scopeMode || caption == "")
                                actionTimer -= TICK;
                            if (missionCommand == 72) {
                                if (actionTimer <= 0) {
                                    runScript();
                                    missionBarShown = true;
                                }
                                break timerCheck;
                            }
                            if (actionTimer <= 0) {
                                abortBlock();
                                break timerCheck;
                            }
                        }
                        switch (missionCommand) {
                            case 1:
                            case 16:
                            case 32:
                                markMissionTarget();
                                break;
                            case 3:
                                if (missionTarget == null) {
                                    missionBarValue = -1;
                                    break;
                                }
                                markMissionTarget();
                                // Shows the target's stats[0] out of stats[1] on the bar, but only
                                // while the first does not exceed the second.
                                if (missionTarget.stats[0] > missionTarget.stats[1])
                                    break;
                                missionBarValue = missionTarget.stats[0];
                                missionBarMax = missionTarget.stats[1];
                                missionBarLabel = getString(75);
                                redrawFlags |= 32;
                                break;
                            case 4:
                                if (!onFoot) {
                                    missionBarValue = missionTarget.stats[0];
                                    missionBarMax = missionTarget.stats[1];
                                    missionBarLabel = getString(75);
                                    redrawFlags |= 32;
                                    break;
                                }
                                // Counts down only while positive. At zero it pushes nearby units
                                // and sends event 8 to the target, then aborts if the player's
                                // stats[0] is gone. Otherwise it hides the bar with -1 and runs
                                // the script.
                                if (missionBarValue > 0 && (missionBarValue -= 125) <= 0) {
                                    pushNearbyActors(missionTarget.x, missionTarget.y, 100, 40000, null);
                                    // The car blown up here is no wreck that fails the block.
                                    if (missionTarget != null) {
                                        missionTarget.flags &= ~0x800;
                                        missionTarget.performAction(8, null);
                                    }
                                    if (player.stats[0] <= 0) {
                                        abortBlock();
                                        break;
                                    }
                                    missionBarValue = -1;
                                    runScript();
                                }
                                break;
                            case 48:
                                // Progress moves by distance band. Under 3600 it drops 125 per
                                // frame; under 22500 it drifts 62 per frame toward half of
                                // missionBarMax. Beyond that it rises 31 per frame up to missionBarMax, unless
                                // missionBarLabel already holds string 73.
                                int nL = player.distanceTo(missionTarget);
                                redrawFlags |= 32;
                                if (nL < 3600) {
                                    missionBarValue -= TICK;
                                    missionBarLabel = getString(71);
                                } else if (nL < 22500) {
                                    if (missionBarValue - 62 > missionBarMax / 2) {
                                        missionBarValue -= 62;
                                    } else if (missionBarValue + 62 < missionBarMax / 2) {
                                        missionBarValue += 62;
                                    }
                                    missionBarLabel = getString(70);
                                } else if (missionBarLabel != null && missionBarLabel.compareTo(getString(73)) != 0) {
                                    missionBarValue = Math.min(missionBarValue += 31, missionBarMax);
                                    missionBarLabel = getString(72);
                                }
                                // The block ends when progress reaches 0 or missionBarMax, or when both
                                // player and target carry flag 0x200000.
                                if (missionBarValue > 0 && missionBarValue != missionBarMax &&
                                        ((player.flags & 0x200000) == 0 || (missionTarget.flags & 0x200000) == 0))
                                    break;
                                abortBlock();
                                break;
                        }
                    }
                }
                if (scopeMode) {
                    if (reloading || player.energy < chargeThreshold)
                        player.energy += TICK;
                    int str = -1;
                    byte strB = 0;
                    // The first matching key wins. Keys 7, 5, 3 and 9 give angles 0, 8, 4 and 12;
                    // keys 4, 2, 8 and 10 give 2, 6, 10 and 14. A positive entry is the held
                    // amount, and it scales the power.
                    if (keyStates[7] > 0) {
                        str = 0;
                        strB = keyStates[7];
                    } else if (keyStates[5] > 0) {
                        str = 8;
                        strB = keyStates[5];
                    } else if (keyStates[3] > 0) {
                        str = 4;
                        strB = keyStates[3];
                    } else if (keyStates[9] > 0) {
                        str = 12;
                        strB = keyStates[9];
                    } else if (keyStates[4] > 0) {
                        str = 2;
                        strB = keyStates[4];
                    } else if (keyStates[2] > 0) {
                        str = 6;
                        strB = keyStates[2];
                    } else if (keyStates[8] > 0) {
                        str = 10;
                        strB = keyStates[8];
                    } else if (keyStates[10] > 0) {
                        str = 14;
                        strB = keyStates[10];
                    }
                    // Equals stats[7] * strB / 4, capped at stats[7]. Example: stats[7] 40 with
                    // strB 3 gives 30, and strB 4 or more gives full power.
                    int power = 2 * player.stats[7] * strB * 125 / 1000;
                    if (power > player.stats[7])
                        power = player.stats[7];
                    if (str >= 0) {
                        player.setFacing(str);
                        player.speed = power;
                        player.vx += Actor.directions[player.attrs[1] << 1] * (player.speed /
                                baseSize) / 3;
                        player.vy += Actor.directions[(player.attrs[1] << 1) + 1] * (player.speed /
                                baseSize) / 3;
                    }
                    // Damps velocity to 3/4 each frame, so 400 becomes 300.
                    player.vx *= 3;
                    player.vy *= 3;
                    player.vx /= 4;
                    player.vy /= 4;
                    scopeVelX = (player.vx >> 8) * 12 / 12;
                    scopeVelY = (player.vy >> 8) * 12 / 12;
                    if (reloading) {
                        if (player.energy > scopeReloadTime) {
                            reloading = false;
                            // On recovery, a scopeReloads of zero ends the block and a positive one
                            // is spent to refill ammo to scopeClipSize. A negative value changes
                            // neither.
                            if (scopeReloads == 0) {
                                abortBlock();
                            } else if (scopeReloads > 0) {
                                scopeReloads--;
                                ammo = scopeClipSize;
                            }
                            redrawFlags |= 4;
                        }
                    }
                    runLevelStep();
                } else if (!zonePromptOpen && !tradePromptOpen) {
                    // The world waits under a zone's dialog and a trade's offer, whose keys would
                    // walk the player away from the place.
                    updateWorld();
                    player.reset();
                    player.handleTouches(actorLists[LIST_PICKUP], true, false);
                }
                // The updates above may have switched the game state; if so, the rest of this
                // frame is skipped.
                if (gameState != 7)
                    return;
                updateActors();
            }
            if (!scopeMode) {
                // Must stay paired with the reverse translate near the end of the frame, which
                // uses the same conditions.
                if (!frameSuspended)
                    graphics.translate(shakeX, shakeY);
                graphics.setClip(0, 12, SCREEN_W, SCREEN_H);
                // The background repeats every 192 pixels, so the view is drawn in up to four
                // pieces. Example: cameraPixelX 200 gives tOff 8, a 184-wide left piece and an 8-wide
                // right piece.
                int tOff = cameraPixelX % 192,
                        tmOff = cameraPixelY % 192,
                        t1S = 192 - tOff,
                        t1A = 192 - t1S,
                        t2S = 192 - tmOff,
                        t2A = 192 - t2S;
                blitOffscreen(0, 12, t1S, t2S, 0 - tOff, 12 - tmOff);
                blitOffscreen(0 + t1S, 12, t1A, t2S, 0 + t1S, 12 - tmOff);
                blitOffscreen(0, 12 + t2S, t1S, t2A, 0 - tOff, 12 + t2S);
                blitOffscreen(0 + t1S, 12 + t2S, t1A, t2A, 0 + t1S, 12 + t2S);
                graphics.setClip(0, 12, SCREEN_W, SCREEN_H);
                drawRegions();
                drawEffects();
            }
            // Several spawn points may share a cell. Each cell is drawn once, using the cornerZones
            // entry of its first occurrence. The object pass below follows the same rule.
            for (int i = 0; i < 4; i++) {
                boolean b = false;
                for (int ix = 0; ix < i; ix++) {
                    if (cornerCells[ix] == cornerCells[i]) {
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    int cx = cellToX(cornerCells[i]);
                    int cy = cellToY(cornerCells[i]);
                    drawOverlayObjects(cornerZones[i], cornerCells[i], cx, cy);
                }
            }
            drawActorLayer(0);
            drawActorLayer(1);
            if ((player.flags & 0x100) != 0)
                player.handleHits();
            // Direction hints form a 3 by 3 grid around the player at 13-pixel spacing, with the
            // centre skipped. They are drawn for at most 20 frames and only while idleTimeMs is
            // under 10000. A held key, keyStates[i + 2], changes its arrow's colour.
            if (playerInControl && !scenePlaying && !sceneHeld && missionCommand == 8 &&
                    (missionBits[0] & 0x3) != 2 && player.attrs[0] != 4 && idleTimeMs < 10000L && hintCount < 20) {
                for (int i = 0; i < 9; i++) {
                    if (i == 4)
                        continue;
                    int color = (keyStates[i + 2] > 0) ? 16711680 : 65280;
                    drawDirectionArrow((i % 3 - 1) * 13, (i / 3 - 1) * 13, (player.x >> 8) + offsetX,
                            (player.y >> 8) + offsetY, color, 22, 22, 11, i + 1, false);
                }
                hintCount++;
            }
            if (!frameSuspended) {
                updateMovers();
                drawMissionMarkers();
            }
            Actor.endFrame();
            drawActorLayer(2);
            for (int i = 0; i < 4; i++) {
                boolean b = false;
                for (int ix = 0; ix < i; ix++) {
                    if (cornerCells[ix] == cornerCells[i]) {
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    int cx = cellToX(cornerCells[i]);
                    int cy = cellToY(cornerCells[i]);
                    drawMapObjects(cornerZones[i], cx, cy);
                }
            }
            if (!scopeMode) {
                if (aimTarget != null &&
                        (player.flags & 0x8) != 0) {
                    aimRingFrames++;
                    byte h3 = player.attrs[3];
                    // When params[0] is 4, slot 3 is always used.
                    if (player.attrs[0] == 4)
                        h3 = 3;
                    if (player.attrs[3] == 5) {
                        aimTarget.drawChargeRing(-1, 12, aimRingFrames);
                    } else if (h3 == 0 || weaponAmmo[h3] > 0) {
                        // aimRingFlash flashes the ring once, with aimRingFrames capped at 8.
                        if (aimRingFlash) {
                            aimRingFrames = Math.min(8, aimRingFrames);
                            aimTarget.drawChargeRing(16777215, 6, aimRingFrames);
                            aimRingFlash = false;
                        } else {
                            aimTarget.drawChargeRing(-1, 6, aimRingFrames);
                        }
                    }
                } else {
                    aimRingFrames = 0;
                }
                if (nearestCar != null && (missionTarget == null || nearestCar != missionTarget) &&
                        (missionTarget != null || (nearestCar.flags & 0x800) == 0))
                    nearestCar.drawOnScreen();
            } else if (pendingGraphics != null) {
                drawHighlights(false, 0);
                // Restores the screen Graphics saved before the scene was drawn.
                graphics = pendingGraphics;
                int sX = graphics.getClipX(),
                        sh2 = graphics.getClipY(),
                        sW = graphics.getClipWidth(),
                        sH = graphics.getClipHeight();
                graphics.clipRect(scopeX / 2, scopeY / 2 + 12, scopeW, scopeH);
                graphics.drawImage(offscreenImage, scopeX / 2, scopeY / 2 + 12, 20);
                DirectUtils.getDirectGraphics(graphics).drawPixels(scopeMask, true, 0, scopeW, scopeX / 2, scopeY / 2 + 12, scopeW, scopeH, 0, DirectGraphics.TYPE_INT_8888_ARGB);
                drawHighlights(true, 11189247);
                int f = scopeX / 2, e = scopeY / 2 + 12;
                graphics.setColor(BLACK);
                // Four crosshair arms with a 12-pixel gap around the minimap centre.
                graphics.drawLine(f + scopeW / 4, e + scopeH / 2, f + (scopeW - 12) / 2, e + scopeH / 2);
                graphics.drawLine(f + scopeW * 3 / 4, e + scopeH / 2, f + (scopeW + 12) / 2, e + scopeH / 2);
                graphics.drawLine(f + scopeW / 2, e + scopeH / 4, f + scopeW / 2, e + (scopeH - 12) / 2);
                graphics.drawLine(f + scopeW / 2, e + scopeH * 3 / 4, f + scopeW / 2, e + (scopeH + 12) / 2);
            }
            if (!runDialogs() && !scenePlaying && !sceneHeld) {
                if (playerDead) {
                    drawWastedScreen();
                } else if (playerBusted) {
                    drawBustedScreen();
                } else if (blockResult != 0) {
                    drawResult();
                    actionTimer -= TICK;
                    if (gameCompleted && blockResult == 0) clipTop = 10;
                } else {
                    graphics.setClip(0, 0, 176, 208);
                    messageAge++;
                    // A message stays up for 30 frames before the head is dismissed.
                    // messageFlags[0] set to 1 centres it on screen; 0 puts it in the top-right
                    // bar.
                    if (messageCount > 0)
                        if (messageAge > 30) {
                            removeFirstMessage();
                            messageAge = 0;
                        } else {
                            if (messageFlags[0] == 1)
                                redrawFlags |= 1;
                        }
                    if (!scopeMode) {
                        // Blinks the stage counter on even frames while wantedLevel is positive and
                        // wantedDecay is negative.
                        boolean hg = (wantedLevel > 0 && wantedDecay < 0 && frameTick % 2L == 0L);
                        if ((redrawFlags & 0x10) == 16 || hg) {
                            graphics.setClip(0, 0, 56, 12);
                            drawGradient(true);
                            drawRowAt(6, 5, wantedLevel, hg);
                        }
                        if ((redrawFlags & 0x1) == 1) {
                            if (blockResult == 0) {
                                if (messageCount > 0)
                                    if (messageFlags[0] == 0) {
                                        graphics.setClip(56, 0, 120, 12);
                                        drawGradient(true);
                                        font.setPalette(FONT_UNBOLD);
                                        font.drawString(graphics, messages[0], 116, 1, 17);
                                    } else {
                                        graphics.setClip(0, 0, 176, 208);
                                        font.setPalette(FONT_UNBOLD);
                                        font.drawString(graphics, messages[0], 88, 52, 17);
                                    }
                                if (messageCount <= 0 || messageFlags[0] == 1) {
                                    graphics.setClip(56, 0, 120, 12);
                                    drawGradient(true);
                                    font.drawString(graphics, dollarIntString(playerCash), 174, 1, 24);
                                }
                            }
                            if (playerDead || playerBusted || (raceMode && blockResult < 0)) {
                                graphics.setClip(56, 0, 120, 12);
                                drawGradient(true);
                                font.drawString(graphics, dollarIntString(playerCash), 174, 1, 24);
                            }
                        }
                        if (eventLabel != "") {
                            graphics.setClip(0, 12, SCREEN_W, SCREEN_H);
                            // Tile extents are scaled to 8-bit fixed point and centred, then
                            // turned back into pixels and moved by the screen offset.
                            int mx = tileX(promptCell, promptSpot),
                                    my = tileY(promptCell, promptSpot),
                                    mw = tileW(promptCell, promptSpot) << 8,
                                    mh = tileH(promptCell, promptSpot) << 8;
                            mx += mw / 2;
                            my += mh / 2;
                            mx >>= 8;
                            my >>= 8;
                            mx += offsetX;
                            my += offsetY;
                            font.drawTextLayout(graphics, eventLabel, mx, my, 33, 176, 0, 50, false, true);
                            sprites[1].drawFrame(graphics, 10, (int) (frameTick >> 1 & 1L), mx, my, 0, 0, 0);
                        }
                    }
                    if (raceMode) {
                        if ((redrawFlags & 0xFF) == 255) {
                            graphics.setClip(0, 192, 176, 16);
                            drawGradient(false);
                        } else if ((redrawFlags & 0x4) == 4) {
                            graphics.setClip(92, 192, 84, 16);
                            drawGradient(false);
                            drawLabel(151, 199, playerRank + 1, 12, 4);
                        }
                    } else {
                        if ((redrawFlags & 0xFF) == 255) {
                            graphics.setClip(0, 192, 176, 16);
                            drawGradient(false);
                        } else if ((redrawFlags & 0x4) != 0) {
                            graphics.setClip(91, 192, 85, 16);
                            drawGradient(false);
                        }
                        if ((redrawFlags & 0x4) != 0) {
                            if (scopeMode) {
                                graphics.setClip(0, 192, 176, 16);
                                sprites[1].drawFrame(graphics, 3, 0, 101, 205, 0, 0, 0);
                                drawLabel(151, 199, ammo, 11, scopeReloads);
                            } else {
                                graphics.setClip(91, 192, 85, 16);
                                if (player.attrs[0] != 4 || weaponAmmo[3] != 0) {
                                    byte h3;
                                    if (player.attrs[0] == 4) {
                                        h3 = 3;
                                    } else {
                                        h3 = player.attrs[3];
                                    }
                                    if (h3 == 1) {
                                        drawWeaponIcon(131, 207, 151, 200, h3);
                                    } else {
                                        drawWeaponIcon(121, 207, 143, 200, h3);
                                    }
                                }
                            }
                        }
                    }
                    if ((redrawFlags & 0x102) != 0) {
                        graphics.setClip(36, 192, 56, 16);
                        drawGradient(false);
                        if (onFoot) {
                            drawHealthIcon(44, 200, 64, 197);
                        } else {
                            drawGauge();
                        }
                    }
                    if (!scopeMode && !frameSuspended)
                        drawRadar();
                    if (!raceMode && selectedIndex >= 0 && missionBarShown && (missionBarValue >= 0 || (blockResult == 0 && actionTimer > 0)) && (!scopeMode || caption == "")) {
                        int ya = 0;
                        if (scopeMode)
                            ya = 12;
                        graphics.setClip(0, 12 - ya, 176, 12);
                        graphics.setColor(BLACK);
                        graphics.fillRect(0, 12 - ya, 176, 12);
                        if (missionBarLabel != null)
                            font.drawString(graphics, missionBarLabel, 62, 18 - ya, 6);
                        graphics.setColor(WHITE);
                        graphics.fillRect(4, 14 - ya, 56, 8);
                        graphics.setColor(16711680);
                        int rr2 = 0;
                        // With no progress value, the bar shows the remaining action time. Below a
                        // fifth, the bar hides on frames where frameTick divides by 30 * progress
                        // / missionBarMax + 1, so it blinks faster as progress falls: a tenth of missionBarMax
                        // gives every 4th frame.
                        if (missionBarValue < 0) {
                            rr2 = 54 * actionTimer / missionBarMax;
                        } else if (missionBarValue * 5 < missionBarMax && frameTick % (30 * missionBarValue / missionBarMax + 1) == 0L) {
                            rr2 = 0;
                        } else {
                            rr2 = 54 * missionBarValue / missionBarMax;
                        }
                        graphics.fillRect(5, 15 - ya, rr2, 6);
                        // Below a fifth, or at zero, a border is drawn around the whole screen.
                        if (missionBarValue >= 0 && missionBarValue * 5 < missionBarMax || missionBarValue == 0) {
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(16711680);
                            graphics.drawRect(0, 0, 175, 207);
                            redrawFlags |= 512;
                        }
                    }
                    graphics.setClip(0, 0, 176, 208);
                    if (!frameSuspended) {
                        drawObjectivePointers();
                    }
                    if (nearestCar != null &&
                            (player.flags & 0x200) != 0 && !playerInControl)
                        drawHealthBar(nearestCar);
                    if (!onFoot && (player.flags & 0x4) != 0)
                        drawHealthBar(player);
                    if (frozen && !scenePlaying && blockResult == 0 && (caption == "") && !playerDead && !playerBusted && !frameSuspended) {
                        graphics.setClip(0, 0, 176, 208);
                        drawPointer(5, 206, false, 7, 16777215, 16711935);
                    }
                    // Bit 0x100 becomes 0x2 instead of being cleared, so it asks for a gauge
                    // redraw on the next frame. Otherwise the low ten bits are cleared after
                    // drawing.
                    if ((redrawFlags & 0x100) != 0) {
                        redrawFlags = (redrawFlags &= ~0x100) | 0x2;
                    } else {
                        redrawFlags &= ~0x3FF;
                    }
                    // Setting 0x100 on even frames makes the gauge redraw every other frame while
                    // stats[0] is under 20.
                    if (onFoot && player.stats[0] < 20 && (frameTick & 1L) == 0L) {
                        redrawFlags |= 256;
                    }
                    if ((
                                    nearestCar == null ||
                                            (player.flags & 0x200) == 0 ||
                                            playerInControl) &&
                            (onFoot ||
                                    (player.flags & 0x4) == 0) &&
                            overheadLabelTop < 12) {
                        // 49 sets bits 0x1, 0x10 and 0x20 so the top bar areas repaint.
                        overheadLabelTop = 208;
                        redrawFlags |= 49;
                    }
                    graphics.setClip(0, 12, SCREEN_W, SCREEN_H);
                }
            }
            if (!scopeMode && !scenePlaying && gameState == 7) {
                rollTables();
                if (isTimeReady())
                    settleSlots(true);
                if (isTimeReady())
                    settleAccounts(true);
                if (selectedIndex < 0)
                    idleTimeMs += TICK;
                elapsedPlayMs += TICK;
                // Scan-line transition, with clipTop counting down. While the countdown is active
                // the line step is clipTop + 1, so lines close in, with bars over the top 28 and
                // bottom 29 pixels. Otherwise the step is 10 - clipTop, so lines thin out. The
                // step must stay positive for the loop to end, which holds while clipTop starts at
                // 10 or less.
                if (clipTop > 0) {
                    clipTop--;
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(BLACK);
                    int h2;
                    if (gameCompleted && blockResult == 0) {
                        h2 = clipTop + 1;
                        graphics.fillRect(0, 0, 176, 28);
                        graphics.fillRect(0, 179, 176, 29);
                    } else {
                        h2 = 10 - clipTop;
                    }
                    for (int i = 0; i < 208; i += h2)
                        graphics.drawLine(0, i, 176, i);
                    redrawFlags = 255;
                }
            }
            // Removes the shake offset applied before the background blit.
            if (!scopeMode && !frameSuspended)
                graphics.translate(-shakeX, -shakeY);
            // A fresh press of key 14 enters state 9 and suspends, ending the frame before the
            // effect code.
            if (!frameSuspended && keyStates[14] < 0 && frozen && !scenePlaying && blockResult == 0 && caption == "" && !playerDead && !playerBusted) {
                setState(9);
                frameSuspended = true;
                menuItemsDirty = true;
                menuPanelDirty = true;
                return;
            }
            // effectPhase advances every 2000 ms. Type 1 clears the screen and sets the bar height
            // to 104, half of 208. Type 2 shrinks the top and bottom bars by 5 pixels per frame,
            // and type 3 ends the effect. suspended is forced on while it runs.
            if (animating) {
                if (effectPhase == 3) {
                    frameSuspended = false;
                    animating = false;
                } else {
                    if ((effectTimer -= 125) <= 0) {
                        effectPhase++;
                        effectTimer = 2000;
                    }
                    switch (effectPhase) {
                        case 1:
                            effectBarHeight = 104;
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(BLACK);
                            graphics.fillRect(0, 0, 176, 208);
                            break;
                        case 2:
                            if (effectBarHeight <= 12 || effectBarHeight >= 192)
                                redrawFlags = 255;
                            if ((effectBarHeight -= 5) <= 0)
                                effectBarHeight = 0;
                            graphics.setColor(BLACK);
                            graphics.fillRect(0, 0, 176, effectBarHeight);
                            graphics.fillRect(0, 208 - effectBarHeight, 176, effectBarHeight);
                            break;
                    }
                }
                frameSuspended = true;
            }
            return;
        }
    }

    static void startScreenShake() {
        shakeTimer = 14;
        vibrate(200);
    }

    private static void resetShakeOffset() {
        shakeX = 0;
        shakeY = 0;
    }

    private static void initFlags() {
        cheatFlags = new boolean[11];

        for(int index = 0; index < 11; ++index) {
            cheatFlags[index] = false;
        }

        flagCount = 0;
    }

    public static boolean isFlagSet(int index) {
        return cheatFlags[index];
    }

    private static void resetRound(boolean fullReset) {
        onFoot = true;
        playerDead = false;
        reloading = false;
        playerInControl = true;
        sceneHeld = false;
        playerBusted = false;
        cooldown = 0;
        target = null;
        scenePlaying = false;
        if (fullReset) {
            wantedLevel = 0;
            wantedPoints = 0;
            wantedDecay = 0;
        }

        if (selectedIndex >= 0 && !raceMode) {
            abortBlock();
        }

        phase = 0;
        tradeKind = -1;
        // The spawn cell and the spawnSlot triple are read before spawnCell and spawnSlot may be
        // overwritten from the level record below, so this spawn uses the previous values.
        byte cell = spawnCell;
        int tileType = blockMap[cell] & 0x1f;
        short spawnX = playerStarts[tileType][spawnSlot * 3];
        short spawnY = playerStarts[tileType][spawnSlot * 3 + 1];
        short spawnDir = playerStarts[tileType][spawnSlot * 3 + 2];
        int startX = spawnX + cellToX(cell);
        int startY = spawnY + cellToY(cell);
        int levelChanged = 0;
        // levelFlags holds 11 bytes per level; bytes 5 and 6 are the cell and the spawn slot. A
        // mismatch is copied in and triggers the save further down.
        if (spawnSlot != levelFlags[currentLevel * 11 + 6] || spawnCell != levelFlags[currentLevel * 11 + 5]) {
            spawnSlot = levelFlags[currentLevel * 11 + 6];
            spawnCell = levelFlags[currentLevel * 11 + 5];
            levelChanged = 1;
        }

        if (raceMode) {
            saveCompanionHealth();
            Actor current = actorLists[LIST_VEHICLE];
            int bestPriority = -1;
            Actor anchor = null;

            // pick the flagged actor with the highest priority as the spawn anchor
            for(; current != null; current = current.next) {
                if ((current.flags & 0x800) != 0 && current.scriptId > bestPriority) {
                    anchor = current;
                    bestPriority = current.scriptId;
                }
            }

            player = allocActor(LIST_VEHICLE);
            byte direction = anchor.attrs[1];
            int minSize = Math.min(anchor.stats[4], anchor.stats[5]);
            int maxSize = Math.max(anchor.stats[4], anchor.stats[5]);
            // distance is maxSize × 2. With maxSize 64 it is 128.
            int distance = (maxSize << 3) / 4;
            // Only the sign of each direction component is used, giving a step of -1, 0 or 1.
            int stepX = Actor.directions[direction << 1] > 0 ? 1 : Actor.directions[direction << 1] == 0 ? 0 : -1;
            int stepY = Actor.directions[(direction << 1) + 1] > 0 ? 1 : Actor.directions[(direction << 1) + 1] == 0 ? 0 : -1;
            // The shift applies after the addition, so the whole sum is scaled down by 256.
            int posX = anchor.x + stepX * distance >> 8;
            int posY = anchor.y + stepY * distance >> 8;
            // An even bestPriority shifts the spawn sideways by 1.5 × minSize, with x and y swapped for
            // the perpendicular. With minSize 256 that is 384 >> 8 = 1.
            if ((bestPriority + 1 & 1) != 0) {
                posX += stepY * (minSize * 3) / 2 >> 8;
                posY += stepX * (minSize * 3) / 2 >> 8;
            }

            player.init((byte)4, posX, posY, sprites[14], 1, (byte)1, 3, -1, -1, 40, -1);
            player.setFacing(direction);

            // Route entries are triples. This finds the first one matching sprite 14 and frame 1, as
            // used by init above.
            for(int route = 0; route < carTypes.length / 3; ++route) {
                if (carTypes[route * 3] == 14 && carTypes[route * 3 + 1] == 1) {
                    player.attrs[14] = (byte)route;
                    break;
                }
            }

            onFoot = false;

            for(int index = 0; index < 4; ++index) {
                raceProgress[index] = 0;
            }

            playerRank = 3;
            raceActors[playerRank] = player;
            Actor.pendingState = 5;
        } else {
            if (player == null) {
                player = new Actor();
            } else {
                player.reset();
            }

            player.init((byte)5, startX, startY, sprites[2], 0, (byte)1, 2, 1536, 32767, 100, -1);
            player.setFacing(spawnDir);
            player.stats[0] = playerHealth;
            player.flags &= ~0x18;
            player.attrs[3] = 0;
            reloadWeapons();

            for(int index = 0; index < 1; ++index) {
                if (companionHealth[index] > 0) {
                    spawnCompanion(companionHealth[index]);
                }
            }

            if (carriedCarType >= 0) {
                target = player;
                randomRange(target.attrs[10], target.attrs[9]);
                player = allocActor(LIST_VEHICLE);
                player.init((byte)4, startX, startY, sprites[carTypes[carriedCarType * 3]], carTypes[carriedCarType * 3 + 1], (byte)1, 3, -1, -1, 40, -1);
                player.setFacing(spawnDir);
                player.attrs[14] = carriedCarType;
                player.stats[0] = carriedCarHealth;
                player.setAction(0);
                if (carriedCarType == 0) {
                    player.flags |= 0x20;
                }

                onFoot = false;
                dispatchEvent(player, 1);
            }

            carriedCarType = -1;
        }

        syncActors();
        if (levelChanged != 0) {
            saveOrLoadGame(true);
        }

        focus = player;
        setCamera(player.x - 22528, player.y - 23040);

        // -1 makes every corner differ from its new cell, so updateCornerCells loads all of them.
        for(int index = 0; index < 4; ++index) {
            cornerCells[index] = -1;
            previousCornerCells[index] = -1;
        }

        updateCornerCells();
        // The camera is set again after updateCornerCells has recomputed the cell data.
        setCamera(player.x - 22528, player.y - 23040);
        maxPedestrians = 6;
        maxTraffic = 4;
        policePercent = policePercents[0];
        if (raceMode) {
            maxPedestrians = 0;
            maxTraffic = 0;
            policePercent = 0;
        } else {
            spawnPedestrian();
            spawnTrafficCar();
        }

        // All eight redraw bits are set.
        redrawFlags = 255;
        if (fullReset) {
            if (blockResult == 0) {
                selectedIndex = -1;
                missionBarValue = -1;
                caption = "";
                lastCaption = "";
                eventLabel = "";
                choiceQuestion = "";
                textScroll = 0;
            }

            clearMessages();
        }
    }

    private static void addCash(int amount) {
        playerCash += amount;

        // The loop stops at the first cashTiers threshold (times 10000) that the total does not exceed.
        // The decrement then leaves the last tier passed, or -1 if none. With thresholds {1,5} and a
        // total of 60000, maxTier ends at 0.
        for(maxTier = 0; maxTier < cashTiers.length && playerCash > cashTiers[maxTier] * 10000; ++maxTier) {
        }

        --maxTier;
        if (playerCash > 999999999) {
            playerCash = 999999999;
        } else if (playerCash < 0) {
            // a negative total is covered by cashing in held bonuses at 90% of their value
            int refunded = 0;

            for(int slot = 0; slot < 7; ++slot) {
                if (propertyTable[slot * 10 + 5] >= 0) {
                    // Refund is 90% of half of 100 × count × unit value. With 4 and 3 that is 600 × 90 / 100
                    // = 540. The slot is let go first, so a recursive call still below zero passes it by.
                    propertyTable[slot * 10 + 5] = -1;
                    propertyTable[slot * 10 + 6] = 0;
                    propertyTable[slot * 10 + 7] = 0;
                    addCash((100 * propertyTable[slot * 10] * propertyInfo[slot * 5 + 2] / 2) * 90 / 100);
                    refunded = 1;
                    if (playerCash > 0) {
                        break;
                    }
                }
            }

            if (bankJoined) {
                initAccounts();
                bankJoined = false;
                addCash(25000);
                refunded = 1;
            }

            if (refunded == 1) {
                caption = getString(197);
                badgeIndex = -1;
                textScroll = 0;
            }
        }

        // The total never ends below zero, even when refunds fall short.
        if (playerCash < 0) {
            playerCash = 0;
        }

    }

    private static void updateCornerCells() {
        playerZone = cellType(player.x, player.y);
        // Rounds down to a cell boundary. With blockPixelWidth 16, x = 37 << 8 gives 32.
        blockOriginX = (player.x >> 8) / blockPixelWidth * blockPixelWidth;
        blockOriginY = (player.y >> 8) / blockPixelHeight * blockPixelHeight;

        for(int corner = 0; corner < 4; ++corner) {
            // The sum is shifted left as a whole, back into the 8-bit fixed-point scale.
            cornerZones[corner] = cellType(cameraPixelX + screenCorners[corner << 1] << 8, cameraPixelY + screenCorners[(corner << 1) + 1] << 8);
            previousCornerCells[corner] = cornerCells[corner];
            cornerCells[corner] = cellIndex(cameraPixelX + screenCorners[corner << 1] << 8, cameraPixelY + screenCorners[(corner << 1) + 1] << 8);
            if (previousCornerCells[corner] != cornerCells[corner]) {
                // only refresh a cell that no other corner already covers
                boolean alreadyLoaded = false;

                for(int other = 0; !alreadyLoaded && other < 4; ++other) {
                    // Skip the reload if any corner held this cell last time, or another corner holds it
                    // now.
                    if (previousCornerCells[other] == cornerCells[corner] || other != corner && cornerCells[other] == cornerCells[corner]) {
                        alreadyLoaded = true;
                    }
                }

                if (!alreadyLoaded) {
                    refreshCellObjects(cornerZones[corner], cornerCells[corner]);
                }
            }
        }

    }

    public static void placeCursor() {
        aimCursor.x = player.x;
        aimCursor.y = player.y;
        // Actor.directions holds x,y pairs, so dir << 1 is the x component and the next entry is
        // y. The cursor is placed 62 times that vector ahead.
        aimCursor.x += Actor.directions[player.attrs[1] << 1] * 62;
        aimCursor.y += Actor.directions[(player.attrs[1] << 1) + 1] * 62;
        aimTarget = aimCursor;
        player.interactWith(aimCursor);
    }

    private static void updateWorld() {
        // Positions are 8.8 fixed point. The player stays between 1 and one unit short of the
        // map's right and bottom edge.
        player.x = Math.max(1, player.x);
        player.x = Math.min(player.x, (worldPixelWidth - 1) << 8);
        player.y = Math.max(1, player.y);
        player.y = Math.min(player.y, (worldPixelHeight - 1) << 8);
        updateCornerCells();
        if (runLevelStep())
            return;

        if (wantedLevel > 0) {
            // True only on the step where wantedDecay goes from -125..-1 to zero or above, so the stage
            // display redraws once as the grace period ends.
            if (wantedDecay < 0 && 125 >= -wantedDecay)
                redrawFlags |= 16;
            if (!policeInView) {
                // wantedDecay grows by 125 per step, and every 400 costs one wantedPoints point, about one
                // point per 3.2 steps. The -2000 set on a stage change gives 16 steps of grace.
                wantedDecay += TICK;
                while (wantedDecay >= 400) {
                    wantedPoints--;
                    int prevStage = wantedLevel;
                    // Stages drop until wantedPoints is back above the previous stage's limit, so one
                    // decrement can lower more than one stage.
                    while (wantedLevel >= 1 && wantedPoints < levelLimits[wantedLevel - 1])
                        wantedLevel--;
                    if (wantedLevel <= 0) {
                        wantedPoints = 0;
                        wantedLevel = 0;
                    }
                    if (prevStage != wantedLevel) {
                        redrawFlags |= 16;
                        if (wantedLevel != 0)
                            addMessage(new StringBuffer().append(getString(57)).append(wantedLevel).toString(),0, true);
                    }
                    policePercent = policePercents[wantedLevel];
                    wantedDecay -= 400;
                }
            }
        }

        if (!playerDead && !playerBusted) {
            if (!sceneHeld) {
                if (onFoot) {
                    control: {
                        if (playerInControl) {
                            byte slot = player.attrs[3];
                            if (reloading && player.weaponTimer > reloadTimes[slot]) {
                                reloadWeapons();
                                reloading = false;
                                redrawFlags |= 4;
                                player.weaponTimer = 0;
                            }
                            if ((player.flags & 8) != 0 && slot == 5) {
                                // move the aiming cursor, keeping it near the player and inside the map
                                int dir;
                                if ((dir = findPressedKey()) >= 0) {
                                    int index = dir << 1;
                                    // With baseSize 100, a direction component of 1 gives 2048 *
                                    // 125 / 100 = 2560, and shifted by 8 that is 10.
                                    int stepX = (Actor.directions[index] << 11) * 125 / baseSize >> 8;
                                    int stepY = (Actor.directions[index + 1] << 11) * 125 / baseSize >> 8;
                                    aimCursor.x += stepX;
                                    aimCursor.y += stepY;
                                    // Only the axis that left the 151-unit box around the player
                                    // is undone, so the cursor can still slide along the other
                                    // axis.
                                    if (Math.abs(aimCursor.x - player.x) > 38656)
                                        aimCursor.x -= stepX;
                                    if (Math.abs(aimCursor.y - player.y) > 38656)
                                        aimCursor.y -= stepY;
                                    // 3072 is 12 << 8, matching the (size - 12) upper bound: a
                                    // 12-unit margin on every side.
                                    if (aimCursor.x < 3072)
                                        aimCursor.x = 3072;
                                    if (aimCursor.x > (worldPixelWidth - 12) << 8)
                                        aimCursor.x = (worldPixelWidth - 12) << 8;
                                    if (aimCursor.y < 3072)
                                        aimCursor.y = 3072;
                                    if (aimCursor.y > (worldPixelHeight - 12) << 8)
                                        aimCursor.y = (worldPixelHeight - 12) << 8;
                                }
                                // -25 clears bits 8 and 16. Setting 8 again leaves only bit 16
                                // cleared.
                                player.flags &= -25;
                                player.flags |= 8;
                                if (keyStates[6] == 1) {
                                    cooldown = -30;
                                    player.performAction(4, aimTarget);
                                    aimTarget = aimCursor;
                                } else {
                                    if (keyStates[1] < 0) {
                                        player.flags &= -25;
                                        centerCameraOn(player);
                                        break control;
                                    }
                                    if (keyStates[12] < 0) {
                                        if (!reloading) {
                                            cycleWeapon(1);
                                            aimTarget = null;
                                            break control;
                                        }
                                    } else if (keyStates[11] < 0 && !reloading) {
                                        cycleWeapon(5);
                                        aimTarget = null;
                                        break control;
                                    }
                                }
                                player.setMotion(0);
                                player.idle();
                                player.setAction(-1);
                                player.update();
                                centerCameraOn(aimCursor);
                            } else {
                                if ((zoneIndex = findTouchedIndex()) != -1) {
                                    zonePromptOpen = true;
                                    phase = 0;
                                } else if (tradeKind != -1) {
                                    addMessage(getString(58),0, true);
                                } else if (nearbyDealer != null) {
                                    addMessage(getString(59),0, true);
                                }

                                if (selectedIndex == -1 && (selectedIndex = findMissionStart()) != -1) {
                                    lastCaption = "";
                                    scriptPos = 0;
                                    blockResult = 0;
                                    actionTimer = 0;
                                    nextScriptId = 0;
                                    missionCommand = missionScripts[selectedIndex][1];
                                    int slotNum;
                                    // Four entries share one byte, two bits each. For example,
                                    // slotNum 6 lands in byte 1 at shift 4, so mask 0x30 is
                                    // cleared and then set.
                                    int idx= (slotNum = selectedIndex + chapter * 30)/ 4;
                                    if (slotNum == 1)
                                        languageId = 1;
                                    // two bits per entry mark it as seen
                                    missionBits[idx] &= ~(3 << ((slotNum % 4) << 1));
                                    missionBits[idx] |= 3 << ((slotNum % 4) << 1);
                                    prevMarkerX = -176;
                                    prevMarkerY = -208;
                                    releaseVehicles(3);
                                    resetPeopleStates(2);
                                    playSound(3);
                                    runScript();
                                }
                                nearestCar = findNearestCar(3, 0x1440);
                                // A pending actor less than half as far away as the nearest target
                                // wins, so the target is dropped.
                                if (nearbyDealer != null && nearestCar != null && nearbyDealer.distanceTo(player) < 2 * nearestCar.distanceTo(player))
                                    nearestCar = null;
                                if (nearestCar != null)
                                    player.faceTo(nearestCar.centerX(), nearestCar.centerY());

                                if ((keyStates[12] >= 0 || reloading || !cycleWeapon(1)) && (keyStates[11] >= 0 || reloading || !cycleWeapon(5))) {
                                    if ((player.flags & 8) != 0) {
                                        player.flags &= -25;
                                        player.flags |= 8;
                                        if (slot == 0)
                                            aimTarget = findTarget(player, 0, 900);
                                        else
                                            aimTarget = findTarget(player, 0, 0x2f44);
                                        if (keyStates[6] != 0)
                                            if (slot == 0)
                                                if (aimTarget != null && aimTarget.attrs[0] == 9 && !collides(player, aimTarget, 15, 3)) {
                                                    meleeTarget = aimTarget;
                                                    aimTarget = null;
                                                    playerInControl = false;
                                                    meleeChaseMs = 0;
                                                    player.flags |= 0x2000000;
                                                } else {
                                                    player.performAction(4, aimTarget);
                                                } else {
                                                player.performAction(4, aimTarget);
                                                if (aimTarget != null)
                                                    cooldown = -30;
                                            }
                                    } else if (keyStates[6] != 0) {
                                        player.flags &= -25;
                                        player.flags |= 8;
                                        player.idle();
                                        cooldown = -30;
                                        pushNearbyActors(player.x, player.y, 0, 0x2400, player);
                                        if (player.attrs[3] == 5) {
                                            addMessage(getString(90),0, true);
                                            placeCursor();
                                            keyStates[6] = 0;
                                            break control;
                                        }
                                    }
                                    if ((aimTarget != null || (player.flags & 8) != 0) && cooldown > 30) {
                                        updateCameraTarget();
                                        player.flags &= -25;
                                        aimTarget = null;
                                        player.idle();
                                    }

                                    if (keyStates[1] < 0) {
                                        if (tradeKind >= 0 && blockResult == 0) {
                                            tradeStep = -1;
                                            tradePromptOpen = true;
                                            phase = 0;
                                            loadStep = 1;
                                            // 983295 is 0xF00FF: all the low eight redraw bits
                                            // plus 0xF0000.
                                            redrawFlags = 983295;
                                            break control;
                                        }
                                        if (nearestCar != null) {
                                            playerInControl = false;
                                            player.interactWith(nearestCar);
                                            aimTarget = null;
                                        } else if (nearbyDealer != null) {
                                            tradeKind = 1;
                                            tradeStep = -1;
                                            setState(8);
                                            redrawFlags = 983295;
                                            break control;
                                        }
                                    }
                                    tradeKind = -1;

                                    int dir;
                                    if ((dir = findPressedKey()) >= 0) {
                                        if (dir != player.attrs[1])
                                            lastTurnTime = frameTime;
                                        if (aimTarget != null && !isInDirection(player, aimTarget, dir))
                                            aimTarget = null;
                                        player.flags &= -25;
                                        player.setFacing(dir);
                                        player.setMotion(61439);
                                    } else if (player.speed == 0) {
                                        player.idle();
                                    } else {
                                        updateCameraTarget();
                                        player.setMotion(0);
                                        player.idle();
                                        if (cooldown < 0) {
                                            player.flags &= -25;
                                            player.flags |= 8;
                                        }
                                    }
                                    if (aimTarget != null && player.vx == 0 && player.vy == 0)
                                        centerCameraOn(aimTarget);
                                    player.update();
                                    directionOf(player.attrs[10], player.attrs[9]);
                                }
                            }
                        } else if ((player.flags & 0x400) != 0) {
                            player.update();
                            directionOf(player.attrs[10], player.attrs[9]);
                            updateCameraTarget();
                        } else if (meleeTarget != null) {
                            if (collides(player, meleeTarget, 15, 3)) {
                                playerInControl = true;
                                player.weaponTimer += bonusTable2[0];
                                player.performAction(4, meleeTarget);
                                cooldown = -30;
                                meleeTarget = null;
                                // -33554433 is ~0x2000000 and clears the chase bit.
                                player.flags &= -33554433;
                            } else if (player.distanceTo(meleeTarget) > 900 || meleeChaseMs >= 3000 || (player.flags & 0x2000000) != 33554432) {
                                playerInControl = true;
                                meleeTarget = null;
                                player.flags &= -33554433;
                            }
                            meleeChaseMs += TICK;
                            player.update();
                        } else {
                            if (nearestCar == null) {
                                boolean flag =false;
                                if (player.hasArrived())
                                    flag = true;
                                if (flag) {
                                    playerInControl = true;
                                    player.flags = 2;

                                    player.idle();
                                    break control;
                                }
                            }
                            if (nearestCar != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0 || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
                                playerInControl = true;

                                nearestCar.setState((byte)0, null);
                                player.flags = 2;
                                player.idle();
                            } else {
                                player.update();
                                directionOf(player.attrs[10], player.attrs[9]);
                                if (nearestCar != null) {
                                    player.performAction(1, nearestCar);
                                    if (!onFoot && !hasPlayingSound()) {
                                        new Thread(new SoundTask()).start();
                                    }
                                }
                            }
                        }
                    }
                    // Keeps y at least stats[3], so the player never sits above that offset from
                    // the top.
                    player.y = Math.max(0, player.y - player.stats[3]) + player.stats[3];
                } else {
                    if (playerInControl) {
                        if (missionCommand == 40 && (player.flags & 0x800) != 0 && player.overlaps(markerX, markerY, markerX + (markerW << 8), markerY + (markerH << 8)) && isActionAllowed()) {
                            if (promptCell != -1 && promptSpot != -1 && markerX == tileX(promptCell, promptSpot) && markerY == tileY(promptCell, promptSpot)) {
                                eventLabel = "";
                                promptSpot = -1;
                                promptCell = -1;
                            }
                            player.flags |= 4;
                            runScript();
                        }
                        if (missionCommand == 32 && (player.flags & 0x800) != 0) {
                            if (isActionAllowed()) {
                                missionTarget = null;
                                runScript();
                            }
                        }
                        nearestCar = null;
                        if (reloading && player.weaponTimer > reloadTimes[3]) {
                            reloadWeapons();
                            reloading = false;
                            redrawFlags |= 4;
                            player.weaponTimer = 0;
                        }
                        if ((zoneIndex = findTouchedIndex()) != -1) {
                            zonePromptOpen = true;
                            phase = 0;
                            Actor.targetDirection = -1;
                            zoneTouchFrames = 0;
                        }

                        if (player.stats[0] > 0 && !hasPlayingSound())
                            new Thread(new SoundTask()).start();
                        if (!raceMode && keyStates[1] < 0) {
                            player.performAction(2, null);
                            handleCancelKey();
                        }
                        if (Actor.targetDirection >= 0 && zoneTouchFrames >= 5) {
                            if (player.attrs[1] != Actor.targetDirection) {
                                player.rotateStep(false);
                            } else {
                                Actor.targetDirection = -1;
                                player.attrs[17] = 0;
                            }
                        } else if (languageId == 1) {
                            Actor.accelerating = false;
                            Actor.reversing = false;
                            Actor.braking = false;
                            Actor.drifting = false;
                            if (keyStates[3] != 0) {
                                Actor.accelerating = true;
                                player.accelerate(1);
                            } else if (keyStates[9] != 0) {
                                Actor.reversing = true;
                                player.accelerate(-1);
                            } else if (keyStates[12] != 0) {
                                Actor.braking = true;
                                player.accelerate(-1);
                                if (player.speed <= 0) {
                                    player.attrs[17] = 0;
                                    player.speed = 0;
                                }
                            }
                            // a second press of the same turn key while moving fast snaps to the next direction
                            if (keyStates[7] > 0 && keyStates[5] == 0) {
                                // A second press of the same turn key while moving at a combined
                                // speed of at least 512 (2 units per step) snaps one whole
                                // direction instead of steering.
                                if (newlyPressedKey == 7 && player.speed > 0 && Math.abs(player.vx) + Math.abs(player.vy) >= 512) {
                                    Actor.drifting = true;
                                    // Adding 15 and masking with 15 is one step back, modulo 16.
                                    player.attrs[1] += 15;
                                    player.attrs[1] &= 15;
                                    // The shift binds after the subtraction: (256 - dir*16) << 8.
                                    // Sixteen directions are 16 angle units apart, so direction 3
                                    // gives 208 << 8 = 53248.
                                    player.angle = 256 - (player.attrs[1] << 4)<<8;
                                    player.driftFlag = 1;
                                } else
                                    player.steer(1);
                            } else if (keyStates[5] > 0 && keyStates[7] == 0) {
                                if (newlyPressedKey == 5 && player.speed > 0 && Math.abs(player.vx) + Math.abs(player.vy) >= 512) {
                                    Actor.drifting = true;
                                    player.attrs[1]++;
                                    player.attrs[1] &= 15;
                                    player.angle = 256 - (player.attrs[1] << 4)<<8;
                                    player.driftFlag = 1;
                                } else
                                    player.steer(-1);
                            } else if (keyStates[5] < 0 || keyStates[7] < 0)
                                player.steer(0);
                        }

                        if (!raceMode && keyStates[6] != 0 && (player.flags & 0x400) == 0) {
                            aimTarget = findTarget(player, 0, 0x2f44);
                            player.performAction(4, aimTarget);
                            player.flags |= 8;
                            cooldown = 0;
                        } else if ((player.flags & 8) != 0) {
                            if (cooldown < 30)
                                aimTarget = findTarget(player, 0, 0x2f44);
                            else {
                                player.flags &= -9;
                                player.attrs[5] = 0;
                            }
                        } else {
                            aimTarget = null;
                            player.attrs[5] = 0;
                        }
                    }
                    tradeKind = -1;
                }
            }
        } else {
            aimTarget = null;
            nearestCar = null;
            player.setMotion(0);
            updateCameraTarget();
            // The result screen closes after 80 phases, or earlier on a negative fire state once
            // phase has passed 1.
            if (phase > 80 || ((phase > 1) && (keyStates[6] < 0))) {
                if (selectedIndex == 0) {
                    spawnSlot = 0;
                    // Assigns the character code of '1', not the number 1.
                    spawnCell = '1';
                } else if (playerDead) {
                    // levelFlags holds 11 bytes per level. Bytes 7 to 10 give the cursor and
                    // camera values for the two end modes.
                    spawnSlot = levelFlags[currentLevel * 11 + 10];
                    spawnCell = levelFlags[currentLevel * 11 + 9];
                } else if (playerBusted) {
                    spawnSlot = levelFlags[currentLevel * 11 + 8];
                    spawnCell = levelFlags[currentLevel * 11 + 7];
                }
                playerHealth = 100;
                releaseCompanions();
                saveCompanionHealth();
                resetRound(true);
                return;
            }
        }

        if (aimTarget != null && (aimTarget.flags & 0x20) == 32 && aimTarget.attrs[0] != 6)
            addWantedPoints(10);

        if (aimTarget == null || player.vx != 0 || player.vy != 0) {
            updateCameraTarget();
        }

        // The area name is checked only every 32 ticks, and a message shows only when the tile
        // changes.
        if ((frameTick & 0x1f) == 0) {
            int tile = districtAt(player.x, player.y);
            if (lastAreaShown != tile) {
                addMessage(getString(111 + tile),0, false);
                lastAreaShown = tile;
            }
        }
        // Cleared every step, so a pending actor lasts only until the end of the update that set
        // it.
        nearbyDealer = null;
        if (!playerDead && player.stats[0] <= 0 && onFoot)
            player.performAction(8, null);
    }

    private static boolean collides(Actor actor, Actor other, int range, int margin) {
        if (actor != null && other != null) {
            int top = (actor.y >> 8) - 3;
            int bottom = (actor.y >> 8) + 3;
            int otherTop = (other.y >> 8) - 3;
            int otherBottom = (other.y >> 8) + 3;
            if (bottom < otherTop)
                return false;
            if (top > otherBottom)
                return false;
            if (actor.x - other.x >> 8 >= -15 && actor.x - other.x >> 8 <= 15)
                return true;
        }
        return false;
    }

    private static int findPressedKey() {
        // The first pressed key in keyStates order that maps to a direction wins. Keys with a
        // negative directionMap entry are ignored.
        for (int i = 0; i < keyStates.length; i++) {
            if (directionMap[i] < 0)
                continue;
            if (keyStates[i] != 0) {
                // -1025 clears 0x400 when the player cannot move.
                if (player.isBlocked(false))
                    player.flags &= -1025;
                return directionMap[i];
            }
        }
        return -1;
    }

    static void addWantedPoints(int amount) {
        if (cheatFlags[3])
            return;
        if (onFoot || (player.flags & 0x8000) == 0) {
            if (scopeMode) {
                return;
            }
            if (amount != 3 && !policeInView) {
                return;
            }
            // Any positive decay progress is dropped, so gaining progress restarts the 400-step
            // count.
            if (wantedDecay > 0)
                wantedDecay = 0;
            // Stage 5 is never changed here.
            if (wantedLevel == 5)
                return;
            // Amount 12 raises the stage by one, up to 4, and refills wantedPoints to that stage's
            // limit. Other amounts of 9 or more only lift stage 0 to 1 with wantedPoints 140. Smaller
            // amounts add from wantedGains, one row of five per amount and one column per stage 0 to
            // 4.
            if (amount >= 9) {
                if (amount == 12) {
                    wantedLevel++;
                    wantedDecay = -2000;
                    wantedLevel = Math.min(wantedLevel, 4);
                    redrawFlags |= 16;
                    wantedPoints = levelLimits[wantedLevel];
                    policePercent = policePercents[wantedLevel];
                    return;
                }
                if (wantedLevel == 0) {
                    wantedLevel = 1;
                    wantedDecay = -2000;
                    redrawFlags |= 16;
                    wantedPoints = 140;
                    addMessage(new StringBuffer().append(getString(57)).append(wantedLevel).toString(),0, true);
                    policePercent = policePercents[wantedLevel];
                    return;
                }
            } else if ((wantedPoints += wantedGains[amount * 5 + wantedLevel]) >= levelLimits[wantedLevel]) {
                wantedLevel++;
                wantedDecay = -2000;
                redrawFlags |= 16;
                addMessage(new StringBuffer().append(getString(57)).append(wantedLevel).toString(),0, true);
                policePercent = policePercents[wantedLevel];
                return;
            }
        }
    }

    static void giveItem(int kind , int value) {
        applyItem(kind, value, true);
    }

    private static void applyItem(int kind, int value, boolean notify) {
        String message = getString(kind + 46);
        if (notify)
            playSound(6);
        switch (kind) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            // Item kinds 0 to 4 fill slots 1 to 5. The packed weaponAmmo value holds a count in
            // the high 16 bits and item data in the low 16 bits.
            int slot = 1 + kind;
            int packed = weaponAmmo[slot];
            int amt = value;
            int newValue;
            // count is kept in the upper 16 bits, the item data in the lower ones
            if (packed == 0) {
                newValue = ((amt - 1)<<16) | clipSizes[slot];
                if (slot == player.attrs[3])
                    reloading = true;
            } else {
                int high;
                int low;
                low = packed & 0xFFFF;
                high = (packed >> 16);
                newValue = low + (Math.min(high + amt,4095)<<16);
            }
            weaponAmmo[slot] = newValue;
            if (onFoot) {
                // Switches to a new slot only if it ranks higher than the current one, never above
                // 5.
                if (player.attrs[3] < slot && slot <= 5)
                    player.attrs[3] = (byte) (slot);
            }
            redrawFlags |= 4;
            break;
        case 6:
            addCash(value);
            addMessage(new StringBuffer().append(dollarIntString(value)).append(" ").append(getString(52)).toString(),0, false);

            // Returns early, so the generic item message is replaced by the amount message.
            return;
        case 9:
            // Heals 30, capped at the maximum in stats[1].
            player.stats[0] += 30;
            if (player.stats[0] > player.stats[1])
                player.stats[0] = player.stats[1];
            playerHealth = player.stats[0];
            redrawFlags |= 2;
            break;
        case 7:
            int slotIndex = randomRange(0, 7);
            int delta = randomRange(1, 16);
            heldGoods[(slotIndex << 1) + 1] += delta;
            break;
        case 8:
            // Dropping to 0 or below resets both stage and wantedPoints to zero. Otherwise wantedPoints
            // refills to the new stage's limit.
            wantedLevel--;
            redrawFlags |= 16;
            if (wantedLevel <= 0) {
                wantedPoints = 0;
                wantedLevel = 0;
            } else {
                wantedPoints = levelLimits[wantedLevel];
                addMessage(new StringBuffer().append(getString(57)).append(wantedLevel).toString(), 0, true);
            }
            policePercent = policePercents[wantedLevel];
            break;
        case 5:
        default:
            break;
        }
        addMessage(message,0, false);
    }

    private static int findTouchedIndex() {
        if (raceMode)
            return -1;
        if (cachedRects == null)
            return -1;
        int[] rect;
        if ((rect = cachedRects[playerZone]) == null)
            return -1;
        // five ints per zone: x, y, unused, unused, packed width/height
        for (int i = 0; i < rect.length; i += 5) {
            // Width is the low 16 bits and height the high 16 bits. The unsigned shift keeps a
            // height with bit 31 set from turning negative.
            if (player.overlaps(rect[i] << 8, rect[i + 1] << 8, (rect[i] + (rect[i + 4] & 0xffff))<<8, (rect[i + 1] + (rect[i + 4] >>> 16))<<8))
                return i / 5;
        }
        return -1;
    }

    private static void resetPosition() {
        // A touched zone puts the player on that slot's spawn point. Otherwise the block is
        // dropped and the player is pushed 36 units right.
        if (zoneIndex != -1) {
            int slot = playerZone;
            short startX = playerStarts[slot][0];
            short startY = playerStarts[slot][1];
            short startDir = playerStarts[slot][2];
            int x = (startX + blockOriginX);
            int y = (startY + blockOriginY);
            player.x = x << 8;
            player.y = y << 8;
            player.setMotion(0);
            player.attrs[17] = 0;
            player.setFacing(startDir);
        } else {
            abortBlock();
            selectedIndex = -1;
            blockResult = 0;
            actionTimer = 0;
            player.x += 0x2400;
        }
        // 22528 and 23040 are 88 and 90 units, so the camera origin sits that far up and left of
        // the player.
        setCamera(player.x - 22528, player.y - 23040);
        redrawFlags |= 255;
        removeCarsTouching(player);
    }

    /**
     * This advances the level script once the current state's goal is met. Nothing advances while
     * blockResult is non-zero or no stage is selected. The return value is the frozen flag, which
     * the script-playback state clears when it finishes.
     */
    private static boolean runLevelStep() {
        if (selectedIndex < 0) {
            return false;
        }

        if (blockResult == 0) {
            boolean advance = false;
            switch (missionCommand) {
            case 1:
            case 3:
            case 4:
            case 16:
            case 32:
                // These states advance once an action is allowed and no hover target is set.
                if (isActionAllowed() && missionTarget == null) {
                    advance = true;
                }
                break;
            case 2:
                if (!isActionAllowed()) {
                    break;
                }
                advance = true;
                // State 2 waits until no actor in list 2 still has flag 0x800.
                for (Actor a = actorLists[LIST_PEOPLE]; a != null; a = a.next) {
                    if ((a.flags & 0x800) != 0) {
                        advance = false;
                        break;
                    }
                }
                break;
            case 24:
                if (!isActionAllowed()) {
                    break;
                }
                advance = true;
                for (Actor a = actorLists[LIST_PICKUP]; a != null; a = a.next) {
                    if (a.attrs[0] == 2 && (a.flags & 0x800) != 0) {
                        advance = false;
                        break;
                    }
                }
                break;
            case 8:
                if (!isActionAllowed()) {
                    break;
                }
                advance = player.overlaps(markerX, markerY, markerX + (markerW << 8), markerY + (markerH << 8));
                break;
            case 88:
                // A racer that has passed its whole row before the player (updateRaceRank) makes
                // runScript fail the walk.
                if (rivalProgress == Byte.MAX_VALUE) {
                    advance = true;
                    break;
                }
                if (player.overlaps(markerX, markerY, markerX + (markerW << 8), markerY + (markerH << 8))) {
                    // mapBytes rows hold length-prefixed records. Skipping the count plus one
                    // moves playerWaypoint to the next record's count byte.
                    playerWaypoint += mapBytes[racePath][playerWaypoint] + 1;
                    int i;
                    // This loop has no bound, so the player must be in raceActors. If it
                    // isn't, the search runs off the end of the array.
                    for (i = 0; raceActors[i] != player; i++) {
                    }
                    raceProgress[i] = playerWaypoint;
                    if (playerWaypoint >= mapBytes[racePath].length) {
                        advance = true;
                        break;
                    }
                    sortRaceRanks();
                    addMessage(getString(101), 1, true);
                    // The cursor box is saved before markWaypoint() runs for the next tutorial
                    // step.
                    prevMarkerX = markerX;
                    prevMarkerY = markerY;
                    prevMarkerW = markerW;
                    prevMarkerH = markerH;
                    markWaypoint();
                }
                break;
            case 48:
                // Casting ends when the hover target's step index has passed its whole mapBytes
                // row.
                if (missionTarget.attrs[16] >= mapBytes[missionTarget.attrs[2]].length && isActionAllowed()) {
                    missionBarValue = -1;
                    missionBarLabel = "";
                    advance = true;
                }
                break;
            case 168:
                advance = true;
                // State 168 also accepts actors that have flag 0x1000 together with 0x800.
                for (Actor a = actorLists[LIST_PEOPLE]; a != null; a = a.next) {
                    if ((a.flags & 0x800) != 0 && (a.flags & 0x1000) == 0) {
                        advance = false;
                        break;
                    }
                }
                break;
            case 112: {
                if ((player.flags & 0x100) == 0) {
                    player.setAction(0);
                }
                player.update();
                if (cooldown < 0) {
                    player.flags &= ~0x18;
                    player.flags |= 8;
                }
                short[] script = scripts[sceneIndex];
                boolean done = false;
                // Key 14 ends playback: it moves scenePos past the script and resets the
                // camera velocity.
                if (keyStates[14] < 0) {
                    // skip the rest of the script and put the camera back on the player
                    cameraState = 0;
                    // 22528 is 88 << 8 and 23040 is 90 << 8. These are half of 176 and half of
                    // 180, in the same 8-bit fixed point the cursor box uses.
                    followX = (focus = player).x - 22528;
                    followY = focus.y - 23040;
                    cameraVelX = 0;
                    cameraVelY = 0;
                    setCamera(followX, followY);
                    scenePos = script.length;
                    done = true;
                } else if (scenePos >= script.length) {
                    cameraState = 0;
                    focus = player;
                    done = true;
                } else if (cameraState != 2) {
                    switch (script[scenePos + 1]) {
                    case 0:
                    case 1:
                    case 2:
                        setCamera(followX, followY);
                        cameraState = 3;
                        done = runSceneStep();
                        break;
                    case 8:
                        stepTimer++;
                        // This shrinks the visible window over about 27 steps. At stepTimer 10 the
                        // window is 110 x 90 at (33, 59). The clip is left narrowed to that window
                        // for whatever paints after it this frame.
                        if (stepTimer * 3 < 80) {
                            int w = 176 - 176 * stepTimer * 3 / 80;
                            int h = 144 - 144 * stepTimer * 3 / 80;
                            int x = 0 + (176 - w) / 2;
                            int y = 32 + (144 - h) / 2;
                            graphics.setClip(0, 32, 176, 144);
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 32, 176, 144);
                            graphics.setClip(x, y, w, h);
                        } else {
                            done = runSceneStep();
                        }
                        break;
                    case 6:
                        if (focus == null) {
                            done = true;
                            break;
                        }
                        updateCameraTarget();
                        if (script[scenePos + 2] > 0) {
                            // Script waits count down by 125 per call, in the same units as
                            // actionTimer.
                            stepTimer -= TICK;
                            if (stepTimer > 0) {
                                break;
                            } else {
                                done = runSceneStep();
                                break;
                            }
                        } else if (focus.attrs[2] == -1) {
                            done = runSceneStep();
                            break;
                        }
                        break;
                    case 7:
                        stepTimer -= TICK;
                        if (stepTimer > 0) {
                            break;
                        }
                        done = runSceneStep();
                        break;
                    case 9:
                        break;
                    default:
                        done = runSceneStep();
                        break;
                    }
                }

                if (done) {
                    // Finishing playback unfreezes the level, unblocks input and sets all eight
                    // low redraw flags.
                    scenePlaying = false;
                    frozen = false;
                    redrawFlags = 0xff;
                    advance = true;
                }
                break;
            }
            default:
                break;
            }

            if (advance) {
                // Reaching the cursor box in missionCommand 8 posts message 101 before the script moves on.
                if (missionCommand == 8) {
                    addMessage(getString(101), 1, true);
                }
                runScript();
            }
        }
        return scenePlaying;
    }

    public static void reloadWeapons() {
        int a1;
        for (int i = 1; i < 6; i++) {
            if (((a1 = weaponAmmo[i]) & 0xffff) != 0 || (a1 & ~0xffff) == 0) {
                continue;
            }
            // refill the empty low half from clipSizes, using up one unit of the high half
            weaponAmmo[i] = (a1 - 0x10000) & ~0xffff;
            weaponAmmo[i] += clipSizes[i];
        }
    }

    private static boolean cycleWeapon(int step) {
        if ((player.flags & 8) == 8) {
            player.flags &= ~8;
        }
        // The cycle keeps params[3] in 0..5 only while step and the slot are non-negative, since
        // Java % keeps the dividend's sign. Slot 0 is always accepted. Other slots are skipped
        // while their weaponAmmo entry is <= 0.
        byte previous = player.attrs[3];
        do {
            player.attrs[3] += step;
            player.attrs[3] %= 6;
        }
        while (player.attrs[3] != 0 && weaponAmmo[player.attrs[3]] <= 0 && previous != player.attrs[3]);
        redrawFlags |= 4;
        // Coming back to the starting slot means no other slot qualified, so selection falls back
        // to 0.
        if (player.attrs[3] == previous) {
            player.attrs[3] = 0;
        }
        // Landing on slot 5 activates it at once, and the method reports true.
        if (player.attrs[3] == 5) {
            placeCursor();
            return true;
        }
        return false;
    }

    private static boolean runDialogs() {
        if (animating) {
            return false;
        }
        if (raceMode && blockResult == 0 && actionTimer > 0) {
            // At 1000 ms per digit, the countdown shows 3, 2, 1 and 0. For example, 3875 / 1000 =
            // 3. Above 4000 the timer runs down without drawing.
            if (actionTimer < 4000) {
                sprites[23].drawGroup(graphics, actionTimer / 1000, 88, 104, 0, 0, 0);
                actionTimer -= TICK;
                return true;
            }
            actionTimer -= TICK;
        }
        graphics.setClip(0, 0, 176, 208);
        // This is a reference comparison. An empty string built at run time would count as
        // non-empty. The clearing code here assigns the literal "".
        if (caption != "" && blockResult == 0) {
            if (scopeMode) {
                scrollOffset = 0;
                // The caption slides in over the first 20 ticks, from offset 60 down to 3. It
                // holds while advanceCaption returns false, which resets badgeIndex to 20. From 101 to
                // 120 it slides back out by 3 per tick, and past 120 it is cleared.
                if (badgeIndex < 20) {
                    scrollOffset = 60 - badgeIndex * 3;
                } else if (badgeIndex > 100) {
                    if (advanceCaption(false, true)) {
                        scrollOffset = (badgeIndex - 100) * 3;
                    } else {
                        badgeIndex = 20;
                    }
                }
                if (badgeIndex > 120) {
                    caption = "";
                    textScroll = 0;
                    badgeIndex = 0;
                }
                graphics.setClip(0, 0, 176, 192);
                font.drawTextRange(graphics, caption, 2, 187 + scrollOffset, 36, 172, textScroll, textScroll + 4, true);
                // This runs once when a caption starts. It runs again after it is cleared, because
                // badgeIndex restarts at 0.
                if (badgeIndex == 0) {
                    runScript();
                }
                badgeIndex++;
                return false;
            }
            if (phase > 1) {
                if (keyStates[6] < 0) {
                    keyStates[6] = 0;
                    if (phase > 8) {
                        if (advanceCaption(false, false)) {
                            return true;
                        }
                    } else {
                        // Confirming during the opening animation jumps straight to the fully
                        // opened box instead of acting on the dialog.
                        phase = 8;
                    }
                }
                if (keyStates[14] < 0) {
                    if (phase > 8) {
                        boolean a = advanceCaption(true, false);
                        // This keeps calling advanceCaption until it reports true, all within this one
                        // call.
                        while (!a) {
                            a = advanceCaption(true, false);
                        }
                        return true;
                    } else {
                        phase = 8;
                    }
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 28);
                graphics.fillRect(0, 179, 176, 29);
                if (selectedIndex >= 0) {
                    font.setPalette(FONT_UNBOLD);
                    font.drawStringById(graphics, 260 + selectedIndex, 2, 3, 20);
                }
                drawSoftKeys(-1, 40, 41);
                graphics.setClip(0, 12, SCREEN_W, SCREEN_H);
                // The opening bar grows with phase. Phases 0 to 3 draw a 2-pixel half height.
                // Phases 4 to 7 give 0, 8, 16 and 24. From phase 8 the full box spans 72 to 136,
                // which is 104 plus or minus 32.
                if (phase < 8) {
                    int a;
                    if (phase < 4) {
                        a = 2;
                    } else {
                        a = 32 * (phase - 4) / 4;
                    }
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 104 - a - 1, 176, a * 2 + 3);
                    graphics.setColor(0xFF00E0);
                    graphics.drawLine(0, 104 - a, 176, 104 - a);
                    graphics.setColor(0xB400FC);
                    graphics.drawLine(0, 104 + a, 176, 104 + a);
                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 71, 176, 67);
                    graphics.setColor(0xFF00E0);
                    graphics.drawLine(0, 72, 176, 72);
                    graphics.setColor(0xB400FC);
                    graphics.drawLine(0, 72 + 64, 176, 72 + 64);
                    if (badgeIndex >= 0) {
                        int a = 0;
                        int b = 0;
                        graphics.setClip(0, 0, 176, 208);
                        String s = getString(239 + badgeIndex);
                        if (badgeIndex != 20) {
                            graphics.setColor(0xFF00E0);
                            graphics.fillRect(0, 64, 90, 15);
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(1, 65, 88, 13);
                        }
                        if (badgeIndex < 8) {
                            a = 137;
                            b = 37;
                            graphics.setColor(0xFF);
                            graphics.fillRect(1, 86, 40 - 6, 40);
                            sprites[3 + badgeIndex].drawGroup(graphics, 0, 2, 125, 0, 0, 0);
                        } else {
                            a = 172;
                            b = 2;
                        }
                        font.drawTextRange(graphics, caption, b, 87, 20, a, textScroll, textScroll + 4, false);
                        font.drawString(graphics, s, 45, 71, 3);
                    }
                }
                return true;
            }
        }
        if (choiceQuestion != "" && phase > 1) {
            if (keyStates[3] < 0 || keyStates[9] < 0) {
                choiceJumpSelected = !choiceJumpSelected;
            }

            // With choiceJumpSelected set, confirming jumps to the script of stage choiceJumpStage from its
            // start. Otherwise the current script continues.
            if (keyStates[14] < 0) {
                choiceQuestion = choiceJumpText = choiceStayText = "";
                if (phase > 8) {
                    if (!choiceJumpSelected) {
                        runScript();
                        return true;
                    }
                    selectedIndex = choiceJumpStage;
                    scriptPos = 0;
                    runScript();
                    languageId = 0;
                } else {
                    phase = 8;
                }
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 28);
            graphics.fillRect(0, 179, 176, 29);
            font.drawStringById(graphics, 260 + selectedIndex, 2, 3, 20);
            drawSoftKeys(-1, -1, 43);
            graphics.setClip(0, 12, SCREEN_W, SCREEN_H);
            if (phase < 8) {
                int a;
                if (phase < 4) {
                    a = 2;
                } else {
                    a = 32 * (phase - 4) / 4;
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 104 - a - 1, 176, a * 2 + 3);
                graphics.setColor(0xFF00E0);
                graphics.drawLine(0, 104 - a, 176, 104 - a);
                graphics.setColor(0xB400FC);
                graphics.drawLine(0, 104 + a, 176, 104 + a);
            } else {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 71, 176, 67);
                graphics.setColor(0xFF00E0);
                graphics.drawLine(0, 72, 176, 72);
                graphics.setColor(0xB400FC);
                graphics.drawLine(0, 72 + 64, 176, 72 + 64);
                font.setPalette(FONT_UNBOLD);
                font.drawTextAligned(graphics, choiceQuestion, 2, 17, 20, 172, false);

                if (choiceJumpSelected) {
                    font.setPalette(0);
                } else {
                    font.setPalette(FONT_UNBOLD);
                }
                font.drawTextAligned(graphics, choiceJumpText, 2, 122, 36, 172, false);

                if (!choiceJumpSelected) {
                    font.setPalette(0);
                } else {
                    font.setPalette(FONT_UNBOLD);
                }
                font.drawTextAligned(graphics, choiceStayText, 2, 134, 36, 172, false);

                font.setPalette(FONT_UNBOLD);

                if (badgeIndex >= 0) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0xFF);
                    graphics.fillRect(1, -24, 40 - 6, 40);
                    sprites[3 + badgeIndex].drawGroup(graphics, 0, 2, 15, 0, 0, 0);
                }
            }
            return true;
        }
        // The value 5000 in actionTimer means the countdown is held. Setting actionTimer to -1
        // with phase 81 meets the actionTimer <= 0 && phase > 80 test in drawResult. The first
        // press with blockResult > 0 only moves phase up to 50. Past phase 80, 5 is left to the
        // Retry? choice in drawResult.
        if (blockResult != 0) {
            if (actionTimer != 5000) {
                actionTimer -= TICK;
                if (keyStates[6] < 0 && phase <= 80 || keyStates[14] < 0) {
                    if (blockResult > 0 && phase < 50) {
                        phase = 50;
                    } else {
                        actionTimer = -1;
                        phase = 81;
                    }
                    keyStates[6] = keyStates[14] = 0;
                }
            }
            return false;
        }

        if (zonePromptOpen) {
            drawTextBand(79, 129);
            font.setPalette(FONT_UNBOLD);
            if (zoneIndex != -1) {
                font.drawStringById(graphics, 66 + currentLevel, 88, 82, 17);
            } else {
                font.drawStringById(graphics, 68, 88, 82, 17);
            }
            // loadStep is 0 or 1. It swaps the two option string ids, 97/96 becoming 95/98. The
            // XOR on left or right flips between them.
            font.drawStringById(graphics, 97 - (loadStep << 1), 88, 112, 3);
            font.drawStringById(graphics, 96 + (loadStep << 1), 88, 122, 3);

            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 28);
            graphics.fillRect(0, 179, 176, 29);
            drawSoftKeys(39, -1, 43);
            if (keyStates[9] < 0 || keyStates[3] < 0) {
                loadStep ^= 1;
                // Negative key states are read as pressed. Writing 0 consumes the press, so later
                // checks on this frame and the next do not see it.
                keyStates[9] = keyStates[3] = 0;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                // Both confirming keys are consumed, so the left one does not also pause the game.
                keyStates[6] = keyStates[14] = 0;
                zonePromptOpen = false;
                if (loadStep == 0) {
                    saveCompanionHealth();
                    if (zoneIndex != -1) {
                        player.performAction(9, null);
                    } else {
                        raceMode = true;
                        cursorRow = currentLevel;
                        setState(6);
                    }
                } else {
                    resetPosition();
                }
            } else if (keyStates[13] < 0) {
                keyStates[13] = 0;
                zonePromptOpen = false;
                resetPosition();
            }

            if (phase > 1) {
                return true;
            }
            return false;
        }

        if (tradePromptOpen) {
            int score;
            int scoreX;
            int iconSpec;
            boolean skip = false;
            // An offer is shown only while stage slot 5 of propertyTable is still -1, or, in phase 3,
            // while no bonus is pending. Buying stores seconds from idleTimeMs, masked to 0 to
            // 255. Once that is stored the first test fails and the offer is not shown again.
            if ((tradeKind == 2 && propertyTable[propertyIndex * 10 + 5] == -1)
                    || (tradeKind == 3 && !bankJoined)) {
                drawTextBand(69, 139);
                font.setPalette(FONT_UNBOLD);
                if (tradeKind == 2) {
                    // The price is 100 times the stage's header entry. For example, a header value
                    // of 12 costs 1200.
                    score = propertyInfo[propertyIndex * 5] * 100;
                    scoreX = 188;
                    drawRowAt(93, 113, propertyTable[propertyIndex * 10 + 1], false);
                    iconSpec = 24;
                } else {
                    score = 25000;
                    scoreX = 213;
                    iconSpec = 17;
                }

                font.drawStringById(graphics, scoreX + propertyIndex, 88, 95, 17);
                font.drawString(graphics, dollarIntString(score), 83, 110, iconSpec);
                // When playerCash is below the price, only the notice is shown and no purchase is
                // possible.
                if (playerCash < score) {
                    font.drawStringById(graphics, 167, 88, 75, 17);
                    font.drawStringById(graphics, 60, 88, 123, 17);
                    if (keyStates[6] < 0) {
                        tradePromptOpen = false;
                    }
                } else {
                    font.drawStringById(graphics, tradeKind == 2 ? 195 : 212, 88, 75, 17);
                    font.drawStringById(graphics, 97 - (loadStep << 1), 88, 123, 3);
                    font.drawStringById(graphics, 96 + (loadStep << 1), 88, 133, 3);
                    if (keyStates[9] < 0 || keyStates[3] < 0) {
                        loadStep ^= 1;
                    } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                        if (loadStep == 0) {
                            addCash(-score);
                            if (tradeKind == 2) {
                                propertyTable[propertyIndex * 10 + 5] = (short) (idleTimeMs / 1000 & 0xff);
                            } else {
                                bankJoined = true;
                            }
                        } else {
                            tradePromptOpen = false;
                        }
                    }
                }
            } else {
                tradePromptOpen = false;
                newAccountMode = false;

                setState(8);
                // 240 << 12 is 0xF0000, which sets only bits 16 to 19 of redrawFlags.
                redrawFlags = 240 << 12;
                skip = true;
            }

            if (skip || phase > 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void drawWastedScreen() {
        if (phase < 0) {
            phase = 0;
        }
        int a, b, x, y;
        // The window closes over about 27 phases. At phase 10 it is 110 x 112. Math.max stops it
        // going negative once phase passes 80 / 3.
        a = Math.max(0, 176 - 176 * phase * 3 / 80);
        b = Math.max(0, 180 - 180 * phase * 3 / 80);
        x = 0 + (176 - a) / 2;
        y = 12 + (180 - b) / 2;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
        // These four rectangles black out everything between rows 12 and 192 except the shrinking
        // window.
        graphics.fillRect(0, 12, 176, y - 12);
        graphics.fillRect(0, y, x, b);
        graphics.fillRect(x + a, y, 176 - x - a, b);
        graphics.fillRect(0, y + b, 176, 192 - y - b);
        graphics.fillRect(0, 0, 176, 12);
        graphics.fillRect(192, 0, 176, 16);
        for (int i = 0; i < 176; i += 3) {
            graphics.setColor(i * 150 / 176, i * 150 / 176, i * 150 / 176);
            graphics.fillRect(i, 62, 3, 43);
        }
        graphics.setColor(200, 200, 200);
        graphics.drawLine(0, 62, 176, 62);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(0, 105, 176, 105);
        if (bloodEnabled && player != null) {
            sprites[19].drawGroup(graphics, 0, (player.x >> 8) + offsetX, (player.y >> 8) + offsetY + 2, 0, 0, 0);
            player.drawOnScreen();
        }
        font.drawStringById(graphics, 61, 88, 84, 3);
        int frame;
        // The animation starts two frames late and advances 2 * frameCount frames over 80 phases.
        // It is clamped to the last frame once that is reached.
        if ((frame = (phase * sprites[17].getSequenceLength(11) << 1) / 80 - 2) >= 0) {
            frame = Math.min(frame, sprites[17].getSequenceLength(11) - 1);
            sprites[17].drawFrame(graphics, 11, frame, 44, 69, 0, 0, 0);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 28);
        graphics.fillRect(0, 179, 176, 29);
        drawSoftKeys(-1, 40, -1);
    }

    private static void drawBustedScreen() {
        for (int i = 0; i < 176; i += 3) {
            graphics.setColor(0xFF - (109 + i * 146 / 176), 10 + i * 30 / 176, 10 + i * 30 / 176);
            graphics.fillRect(i, 62, 3, 43);
        }

        graphics.setColor(0xFF, 0x64, 0x64);
        graphics.drawLine(0, 62, 176, 62);
        graphics.setColor(35, 0, 0);
        graphics.drawLine(0, 105, 176, 105);
        // This advances 3 frames every 4 ticks and wraps at the animation's frame count.
        int a = ((int) frameTick >> 2) * 3 % sprites[22].getSequenceLength(4);
        sprites[22].drawFrame(graphics, 4, a, 45, 76, 0, 0, 0);
        sprites[22].drawFrame(graphics, 4, a, 131, 76, 0, 0, 0);
        graphics.setColor(0xF8F8F8);
        graphics.drawLine(20, 79, 156, 79);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(20, 78, 136, 2);
        font.drawStringById(graphics, 62, 88, 91, 3);

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 28);
        graphics.fillRect(0, 179, 176, 29);
        drawSoftKeys(-1, 40, -1);
    }

    private static void drawResult() {
        if (blockResult > 0) {
            if (phase > 15) {
                font.setPalette(FONT_UNBOLD);
                font.drawStringById(graphics, 91, 88, 62, 3);
            }
            if (phase > 40) {
                labelFont.drawString(graphics, "+" + intToString(blockResult), 88, 77, 3);
            } else {
                // Before phase 40 the "+" text is only measured, not drawn. The ornaments from
                // phase 30 are placed from Sprite.textWidth, 10 pixels beyond each side of the
                // centred text. For example, a width of 30 puts them at 63 and 113.
                labelFont.layoutText("+" + blockResult, 176, 0, 1);
            }
            if (phase > 30) {
                sprites[17].drawGroup(graphics, 5, (176 - Sprite.textWidth - 20) / 2, 77, 0, 0, 0);
                sprites[17].drawGroup(graphics, 5, (176 + Sprite.textWidth + 20) / 2, 77, 0, 0, 0);
            }
        } else {
            font.drawStringById(graphics, 92, 88, 70, 3);
        }

        // The announced flag makes the sound, save and message clear happen once per result. It is
        // re-armed whenever actionTimer is back at 5000.
        if (actionTimer == 5000) {
            announced = false;
        } else if (!announced) {
            if (blockResult > 0) {
                playSound(1);
            } else {
                playSound(2);
            }
            saveOrLoadGame(true);
            clearMessages();
            announced = true;
        }
        if (actionTimer < 3000) {
            drawTextBand(148, 164);
            font.drawStringById(graphics, 93, 88, 156, 3);
        }

        if (actionTimer <= 0 && phase > 80) {
            redrawFlags = 0xff;
            if (raceMode) {
                if (blockResult <= 0) {
                    onFoot = false;
                    player.speed = 0;
                    drawTextBand(79, 129);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 176, 12);
                    graphics.fillRect(0, 179, 176, 29);
                    drawSoftKeys(-1, -1, 43);
                    font.drawStringById(graphics, 94, 88, 82, 17);
                    font.drawStringById(graphics, 97 - (loadStep << 1), 88, 112, 3);
                    font.drawStringById(graphics, 96 + (loadStep << 1), 88, 122, 3);
                    if (keyStates[9] < 0 || keyStates[3] < 0) {
                        loadStep ^= 1;
                        return;
                    }
                    // This branch tests keyStates[14] for any non-zero value, not only negative.
                    if (keyStates[6] < 0 || keyStates[14] != 0) {
                        blockResult = 0;
                        if (loadStep == 0) {
                            // restart from the stage's entry point in its script
                            scriptPos = 0;
                            nextScriptId = 0;
                            // Script records are length-prefixed. Index scriptPos holds the record
                            // length and scriptPos + 1 holds the opcode. The walk stops at the
                            // first record whose opcode is 80 and has no bound, so a stage script
                            // without one runs off the array.
                            while (missionScripts[selectedIndex][scriptPos + 1] != 80) {
                                scriptPos += missionScripts[selectedIndex][scriptPos] + 1;
                            }
                            // The lost walk's ranks are cleared first, or runScript fails it again.
                            playerWaypoint = 0;
                            rivalProgress = -1;
                            runScript();
                            markWaypoint();
                            resetRound(false);
                            frameSuspended = true;
                            return;
                        }
                        // Declining the restart clears the stage selection and leaves through
                        // state 6.
                        selectedIndex = -1;
                        cursorRow = -1;
                        setState(6);
                    }
                    return;
                }
                cursorRow = -1;
                setState(6);
            }
            blockResult = 0;
            selectedIndex = -1;
            caption = "";
            eventLabel = "";
            textScroll = 0;
        }
        drawFrame();
    }

    /**
     * Returns true once the caption is fully shown and the script has moved on, false while more
     * text or more of the same script frame remains.
     */
    private static boolean advanceCaption(boolean isRepeat, boolean quickExit) {
        boolean moreText = false;
        if (!isRepeat) {
            // Narrower wrap width while badgeIndex is below 8, wider otherwise.
            font.layoutText(caption, badgeIndex < 8 ? 137 : 172, -1, -1);

            // does the caption continue past the four lines shown so far?
            for (int i = textScroll + 4; i < 50; i++) {
                if (Sprite.lineCharCounts[i] > 0) {
                    moreText = true;
                    break;
                }
            }
        }

        // A repeat call skips the overflow check and always finishes the caption rather than
        // scrolling it.
        if (isRepeat || !moreText) {
            if (quickExit) {
                return true;
            }

            lastCaption = caption;
            caption = "";
            textScroll = 0;
            if (scenePlaying) {
                if (runSceneStep()) {
                    scenePlaying = false;
                    frozen = false;
                    redrawFlags = 255;
                    runScript();
                    // A repeat call returns false only while the current frame list has another entry
                    // and missionCommand is 112, so the caller keeps stepping.
                    if (!isRepeat || selectedIndex < 0 || scriptPos + 1 >= missionScripts[selectedIndex].length || missionCommand != 112) {
                        return true;
                    }
                }
            } else {
                redrawFlags = 255;
                runScript();
                if (!isRepeat || selectedIndex < 0 || scriptPos + 1 >= missionScripts[selectedIndex].length || missionCommand != 96) {
                    return true;
                }
            }

            return false;
        } else {
            // Scroll by one page of four lines; the next call lays out again and rechecks from the
            // new offset.
            textScroll += 4;
            return false;
        }
    }

    /**
     * Ids below 1 mean an empty tile; sequence ids are shifted down by one.
     */
    private static void drawWeaponIcon(int posX, int posY, int numX, int numY, int id) {
        if (id < 1) {
            return;
        }

        animator.setSequence(id - 1);
        animator.posX = posX;
        animator.posY = posY;
        animator.draw(graphics);
        // weaponAmmo packs two fields: the low 16 bits are the leading number and the high 16 bits,
        // sign-extended by >>, are the trailing value.
        int data = weaponAmmo[id];
        drawLabel(numX, numY - 1, data & 0xFFFF, 11, data >> 16);
    }

    private static void drawHealthIcon(int posX, int posY, int numX, int numY) {
        if ((redrawFlags & 256) == 0 || gameState == 8) {
            hitAnimation.setSequence(9);
            hitAnimation.posX = posX;
            hitAnimation.posY = posY;
            hitAnimation.draw(graphics);
        }

        drawLabel(numX, numY, -1, -1, playerHealth);
    }

    private static void drawRowAt(int posX, int posY, int numX, boolean numY) {
        drawRowCells(posX, posY, numX, numY, 5);
    }

    private static void drawRowCells(int posX, int posY, int numX, boolean numY, int cells) {
        hitAnimation.setSequence(8);
        hitAnimation.posY = posY;
        animator.setSequence(7);
        animator.posY = posY;
        // Never reset inside the loop, so every cell from the first match onward is drawn with the
        // filled style.
        boolean isEmpty = true;

        for (int i = 0; i < cells; i++) {
            // The wantedLevel cell blinks, on for two ticks and off for two, only when numY is set.
            if (i == numX || (i == wantedLevel - 1 && numY && (frameTick / 2L) % 2L == 0L)) {
                isEmpty = false;
            }

            if (isEmpty) {
                hitAnimation.posX = posX;
                hitAnimation.draw(graphics);
            } else {
                animator.posX = posX;
                animator.draw(graphics);
            }

            posX += 11;
        }
    }

    private static void drawGauge() {
        graphics.setColor(WHITE);
        graphics.drawLine(60, 200, 60, 204);
        int speed = Math.abs(player.speed);
        // Each of the five bars covers one fifth of maxSpeed; with maxSpeed 500, bar 2 spans 200 to
        // 300.
        short maxSpeed = Actor.statTable[Actor.playerKind][6];

        for (int i = 0; i < 5; i++) {
            int begin = maxSpeed * i / 5;
            int end = maxSpeed * (i + 1) / 5;
            graphics.setColor(WHITE);
            // Bars sit 5 px apart and grow one pixel taller per step; the 6 px outline overlaps its
            // neighbour.
            graphics.drawRect(61 + (i << 2) + i, 200 - i - 1, 5, i + 4 + 1);
            if (end <= speed) {
                if (i > 2) {
                    // Bars 3 and 4 fade from orange to red: green is 102 for bar 3 and 0 for bar 4.
                    graphics.setColor(255, (5 - i - 1 << 1) * 255 / 5, 0);
                } else {
                    // Bars 0 to 2 fade from yellow-green to yellow: red is 153, 204, then 255.
                    graphics.setColor(255 - (2 - i) * 255 / 5, 255, 0);
                }

                graphics.fillRect(61 + (i << 2) + i, 200 - i, 5, i + 4);
            } else if (begin < speed && end > speed) {
                if (i > 2) {
                    graphics.setColor(255, (5 - i - 1 << 1) * 255 / 5, 0);
                } else {
                    graphics.setColor(255 - (2 - i) * 255 / 5, 255, 0);
                }

                // Reached only when begin < speed < end, so end - begin is never zero here.
                int part = 5 * (speed - begin) / (end - begin);
                graphics.fillRect(61 + (i << 2) + i, 200 - i, part, i + 4);
                graphics.setColor(BLACK);
                graphics.fillRect(61 + (i << 2) + i + part, 200 - i, 5 - part, i + 4);
            } else {
                graphics.setColor(BLACK);
                graphics.fillRect(61 + (i << 2) + i, 200 - i, 5, i + 4);
            }
        }

        int newSpeed;
        if (Math.abs(player.speed) > Math.abs(maxSpeed)) {
            newSpeed = maxSpeed / 27;
        } else {
            newSpeed = player.speed / 27;
        }

        // Truncated before squaring: speed 540 gives 20, then 400, shown as 4 with baseSize 100.
        newSpeed *= newSpeed;
        drawLabel(45 + 3, 196 + 1, -1, -1, newSpeed / baseSize);
    }

    private static void drawGradient(boolean useBackground) {
        int[] step = new int[3];
        int[] gradient = useBackground ? topBarGradient : bottomBarGradient;

        int delta;
        for (int i = 0; i < step.length; i++) {
            delta = (gradient[1] >> (i << 3) & 255) - (gradient[0] >> (i << 3) & 255);
            // Per-band change in 8.8 fixed point, spread over 8 bands; index 0 is blue, 2 is red.
            step[i] = (delta << 8) / 8;
        }

        int r = gradient[0] >> 16 & 255;
        int g = gradient[0] >> 8 & 255;
        int b = gradient[0] & 255;
        int i;
        if (useBackground) {
            for (i = 0; i < 8; i++) {
                // + binds tighter than >>, which binds tighter than &, so this is ((r << 8) + step) >>
                // 8, masked to one byte.
                r = (r << 8) + step[2] >> 8 & 255;
                g = (g << 8) + step[1] >> 8 & 255;
                b = (b << 8) + step[0] >> 8 & 255;
                graphics.setColor(r << 16 & 16711680 | g << 8 & '\uff00' | b & 255);
                // 8 bands of 22 px fill the 176 px width.
                graphics.fillRect(i * 22, 0, 22, 12);
            }

            graphics.setColor(8559870);
            graphics.drawLine(0, 11, 176, 11);
        } else {
            for (i = 0; i < 8; i++) {
                r = (r << 8) + step[2] >> 8 & 255;
                g = (g << 8) + step[1] >> 8 & 255;
                b = (b << 8) + step[0] >> 8 & 255;
                graphics.setColor(r << 16 & 16711680 | g << 8 & '\uff00' | b & 255);
                graphics.fillRect(i * 22, 192, 22, 16);
            }

            graphics.setColor(16614905);
            graphics.drawLine(0, 192, 176, 192);
            graphics.setColor(7154035);
            graphics.drawLine(0, 207, 176, 207);
        }
    }

    static void drawTextBand(int tMin, int tMax) {
        for (int x = 0; x < 176; x += 3) {
            // Red runs from 79 to 253 across the width; green and blue rise in proportion to x.
            graphics.setColor(79 + x, 41 + x * 80 / 176, 115 + x * (145 - 115) / 176);
            // Fills only the rows strictly between the two edge lines drawn below.
            graphics.fillRect(x, tMin + 1, 3, tMax - (tMin + 1));
        }

        graphics.setColor(237, 155, 178);
        graphics.drawLine(0, tMin, 176, tMin);
        graphics.setColor(54, 20, 57);
        graphics.drawLine(0, tMax, 176, tMax);
    }

    private static void drawLabel(int posX, int posY, int numX, int numY, int value) {
        // -1 in numX or value means that part is left out; with both -1, numY is drawn as a string
        // id.
        if (numX != -1) {
            if (value != -1) {
                font.drawString(graphics, new StringBuffer().append(numX).append(getString(numY)).append(value).toString(), posX, posY - 1, 17);
            } else {
                font.drawString(graphics, new StringBuffer().append(numX).append(getString(numY)).toString(), posX, posY - 1, 17);
            }
        } else if (value != -1) {
            font.drawString(graphics, new StringBuffer().append(getString(numY)).append(value).toString(), posX, posY - 1, 17);
        } else {
            labelFont.drawStringById(graphics, numY, posX, posY - 1, 17);
        }
    }

    private static void drawRadar() {
        if (gameState == 7 || frameSuspended) {
            graphics.setClip(0, 192, 37, 16);
            drawGradient(false);
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(11665597);
            graphics.fillArc(6, 178, 30, 30, 0, 360);
            graphics.setColor(723209);
            graphics.fillArc(7, 179, 28, 28, 0, 360);
            graphics.setColor(7154035);
            graphics.drawLine(21, 179 + 1, 21, 179 + 27);
            graphics.drawLine(6 + 2, 179 + 14, 6 + 28, 179 + 14);
        }

        if (contactSpawns != null) {
            for (int y = 0; y < blockMap.length; y++) {
                // Only the low 5 bits of a tile select a fence slot.
                int slot = blockMap[y] & 31;
                if (contactSpawns[slot] != null) {
                    short[] fence = contactSpawns[slot];

                    for (int f = 0; f < fence.length; f += 6) {
                        // Fence entries are six shorts; entry 3 must be non-negative, its low 4 bits
                        // pick a flag and its high byte must equal this row.
                        if (fence[f + 3] >= 0 && flagBits[fence[f + 3] & 15] != 0 && (fence[f + 3] >> 8) == y) {
                            int x = fence[f] + cellToX(y);
                            int fenceY = fence[f + 1] + cellToY(y);
                            graphics.setColor(16744448);
                            graphics.setClip(0, 0, 176, 208);
                            drawDot(x - blockOriginX, fenceY - blockOriginY, false);
                        }
                    }
                }
            }
        }

        if (zoneMarkersShown && cachedRects != null) {
            for (int layer = 0; layer < cachedRects.length; layer++) {
                if (cachedRects[layer] != null) {
                    int[] rects = cachedRects[layer];

                    for (int i = 0; i < rects.length; i += 5) {
                        // pulse between cyan and red
                        int rate = (int)((frameTick & 15L) * 255L / 15L);
                        graphics.setColor(rate, 255 - rate, 255 - rate);
                        graphics.setClip(0, 0, 176, 208);
                        // rects hold five ints each, x and y already made absolute when loaded; the last
                        // packs width in the low 16 bits and height in the high 16, read unsigned.
                        int centerX = rects[i] + (rects[i + 4] & '\uffff') / 2;
                        int centerY = rects[i + 1] + (rects[i + 4] >>> 16) / 2;
                        drawDot(centerX - blockOriginX, centerY - blockOriginY, true);
                        drawArrow(centerX << 8, centerY << 8, false, false, false, false);
                    }
                }
            }
        }
    }

    private static void drawDot(int x0, int y0, boolean edge) {
        if (scenePlaying) {
            return;
        }

        int x;
        int y;
        int width;
        int height;
        if (gameState == 10) {
            x0 += blockOriginX;
            y0 += blockOriginY;
            // Positions are fixed point with cells 12 << 8 units wide; sub is the remainder inside
            // the cell, scaled to scaleX pixels.
            int cellX = x0 / 12 >> 8;
            int sub = x0 - (cellX * 12 << 8);
            int cellY = y0 / 12 >> 8;
            int subY = y0 - (cellY * 12 << 8);
            // -2 centres the 5 px dot on the point.
            x = minimapOffsetX + cellX * scaleX + (sub * scaleX / 12 >> 8) - 2;
            y = 0 + cellY * scaleY + (subY * scaleY / 12 >> 8) - 2;
            width = 5;
            height = 5;
        } else {
            int kx = x0 + blockOriginX - (player.x >> 8);
            int ky = y0 + blockOriginY - (player.y >> 8);
            // Scaled so blockPixelWidth world pixels map to 17 radar pixels.
            x = kx * 17 / blockPixelWidth;
            y = ky * 17 / blockPixelHeight;
            int dist = x * x + y * y;
            // 169 is 13 squared, the radar radius; points beyond it are dropped unless edge is set.
            if (dist >= 169) {
                if (!edge) {
                    return;
                }

                // pin the dot onto the radar's rim
                x = x * 14 / integerSqrt(dist);
                y = y * 14 / integerSqrt(dist);
            }

            // Offsets place the 3 px dot centred on the radar at (21, 193), drawn in drawRadar.
            x += 5;
            y += 5;
            x += 15;
            y += 187;
            width = 3;
            height = 3;
        }

        graphics.fillRect(x, y, width, height);
    }

    private static void drawArrow(int kShowBar, int targetY, boolean drawCursor, boolean CONST_FALSE, boolean text, boolean withLabel) {
        if (!sceneHeld && gameState != 10) {
            // True only when no bit above the low five is set.
            boolean maxArmy = (commandConditions | 31) == 31;
            boolean hasTarget = (commandConditions & 2) == 2 && onFoot;
            boolean bossWin = (commandConditions & 16) == 16 && (player.attrs[0] != 4 || (player.flags & 2048) == 0);
            if (withLabel && maxArmy && (hasTarget || bossWin)) {
                return;
            }

            int y = 12;
            int height = 180;
            // Visible height in 8.8 fixed point: 180 << 8 is 46080, and 168 << 8 is 43008 when the
            // upper bar is shown.
            int f = 46080;
            if (missionBarValue >= 0 || actionTimer > 0 && blockResult == 0) {
                y = 24;
                height = 168;
                f = 43008;
            }

            // 22528 is 88 << 8, half the 176 px width.
            int centerX = cameraFixedX + 22528;
            int centerY = cameraFixedY + f / 2;
            int dx = kShowBar - centerX;
            int dy = targetY - centerY;
            if (Math.abs(dx) < 22528 && Math.abs(dy) < f / 2) {
                // target is on screen: draw the marker above it
                graphics.setClip(0, y, 176, height);
                // The table index wraps every 64 ticks of markerTick.
                int lift = 8 * sin(markerTick << 2 & 255) / 3;
                int px = (kShowBar >> 8) + offsetX;
                int py = (targetY - lift >> 8) + offsetY - 16;
                if (drawCursor) {
                    if ((missionCommand != 8 || (commandConditions & 2) == 0 || (commandConditions & 4) != 0) && missionCommand != 88) {
                        for (int c = 0; c < 8; c++) {
                            graphics.setColor(10027161);
                            graphics.drawLine(px - (8 - c) / 3, py + c, px, py + c);
                            graphics.setColor(13369565);
                            graphics.drawLine(px + 1, py + c, px + 1 + (8 - c) / 3, py + c);
                            graphics.setColor(14483660);
                            graphics.drawLine(px - (8 - c) / 3, py - c, px, py - c);
                            graphics.setColor(16738047);
                            graphics.drawLine(px + 1, py - c, px + 1 + (8 - c) / 3, py - c);
                        }
                    }
                } else if (!CONST_FALSE) {
                    // Filled with whatever colour the caller last set.
                    int top = py - 6;

                    for (int r = 0; r < 12; r++) {
                        graphics.drawLine(px - (12 - r) / 3, top + r, px + (12 - r) / 3, top + r);
                    }
                }

                return;
            }

            // target is off screen: point at it from the screen border
            if (!scopeMode && !text) {
                // Compares slopes to pick the top or bottom border versus a side border.
                if (Math.abs(dx / 180) < Math.abs(dy / 176)) {
                    // dy is at least 176 in size on this branch, so the divisor is non-zero; the long
                    // math keeps the product from overflowing, and 78 keeps the 10 px arrow inside the
                    // screen.
                    int aHalf = (int)(88L + 78L * dx * 176L / Math.abs(dy * 180));
                    int aRect;
                    int dir;
                    if (dy > 0) {
                        aRect = y + height - 10 - 1;
                        dir = 1;
                    } else {
                        aRect = y + 10;
                        dir = -1;
                    }

                    for (int p = 0; p < 10; p++) {
                        graphics.drawLine(aHalf - (10 - p), aRect + p * dir, aHalf + (10 - p), aRect + p * dir);
                    }

                    graphics.setColor(WHITE);
                    graphics.drawLine(aHalf - 10, aRect, aHalf, aRect + dir * 10);
                    graphics.drawLine(aHalf + 10, aRect, aHalf, aRect + dir * 10);
                    graphics.drawLine(aHalf - 10, aRect, aHalf + 10, aRect);
                    if (withLabel) {
                        font.setPalette(FONT_UNBOLD);
                        if ((nearestCar == null || (player.flags & 512) == 0 || playerInControl) && (onFoot || (player.flags & 4) == 0)) {
                            if (dir == 1) {
                                font.drawStringById(graphics, 45, aHalf, aRect - 1, 33);
                                return;
                            }

                            font.drawStringById(graphics, 45, aHalf, aRect + 1, 17);
                            return;
                        }
                    }
                } else {
                    // On this branch dx is far enough from zero that dx * 176 cannot be zero.
                    int aRect = (int)(height / 2 + y + (long)((height - 20) / 2) * dy * height / Math.abs(dx * 176));
                    int o;
                    int dir;
                    if (dx > 0) {
                        o = 165;
                        dir = 1;
                    } else {
                        o = 10;
                        dir = -1;
                    }

                    for (int q = 0; q < 10; q++) {
                        graphics.drawLine(o + q * dir, aRect - (10 - q), o + q * dir, aRect + (10 - q));
                    }

                    graphics.setColor(WHITE);
                    graphics.drawLine(o, aRect - 10, o + dir * 10, aRect);
                    graphics.drawLine(o, aRect + 10, o + dir * 10, aRect);
                    graphics.drawLine(o, aRect - 10, o, aRect + 10);
                    if (withLabel) {
                        font.setPalette(FONT_UNBOLD);
                        if ((nearestCar == null || (player.flags & 512) == 0 || playerInControl) && (onFoot || (player.flags & 4) == 0)) {
                            if (dir == 1) {
                                font.drawStringById(graphics, 45, o - 1, aRect, 10);
                                return;
                            }

                            font.drawStringById(graphics, 45, o + 1, aRect, 6);
                        }
                    }
                }
            }
        }
    }

    private static void drawHealthBar(Actor actor) {
        int x = (actor.x >> 8) + offsetX;
        // Clamped to at least 16; the next check then lifts 16 to 24 so the bar and label stay below
        // the top band.
        int y = Math.max((actor.y - actor.stats[9] >> 8) + offsetY, 16);
        if (y - 4 <= 12) {
            y += 12 - y + 12;
        }

        int amount = overheadBarAmount;
        int frame;
        int color;
        if (actor.attrs[0] == 4) {
            frame = 62;
            color = 255;
        } else {
            if (actor.attrs[0] == 6) {
                amount <<= 1;
                frame = 65;
            } else {
                frame = 64;
            }

            color = 16746029;
        }

        // 500 points fill 12 px, so 1500 reach the 36 px cap; kind 6 doubles the amount and caps at
        // 750.
        int width2 = amount * 12 / 500;
        if (width2 > 36) {
            width2 = 36;
        }

        graphics.setColor(WHITE);
        graphics.fillRect(x - 18 - 1, y - 3, 38, 6);
        graphics.setColor(color);
        graphics.fillRect(x - 18, y - 2, width2, 4);
        // Records the label top for other code to read.
        overheadLabelTop = y - 11;
        font.drawStringById(graphics, frame, x, y - 4, 33);
    }

    static void addMessage(String text, int type, boolean force) {
        // A forced message overwrites the head slot and restarts its timer; it grows the queue only
        // when empty.
        if (force) {
            messageAge = 0;
            messages[0] = text;
            messageFlags[0] = type;
            if (messageCount == 0) {
                messageCount = 1;
            }

            redrawFlags |= 1;
        } else {
            messageCount++;

            // The queue keeps at most five messages, dropping the oldest first.
            for (; messageCount > 5; removeFirstMessage()) {
            }

            messages[messageCount - 1] = text;
            messageFlags[messageCount - 1] = type;
            if (messageCount == 1) {
                messageAge = 0;
                redrawFlags |= 1;
            }
        }
    }

    private static void removeFirstMessage() {
        if (messageCount > 0) {
            messageCount--;

            // Shifts all five slots regardless of count, so the last slot keeps a stale copy.
            for (int i = 1; i < 5; i++) {
                messages[i - 1] = messages[i];
                messageFlags[i - 1] = messageFlags[i];
            }

            redrawFlags |= 1;
        }
    }

    private static void clearMessages() {
        while (messageCount > 0) {
            removeFirstMessage();
        }
    }

    private static void drawPointer(int posX, int posY, boolean animated, int height, int circleColor, int color) {
        graphics.setColor(color);
        // Height is signed; a negative value flips the pointer, and every ±1 term follows that sign.
        int m = height / 2 + (height >= 0 ? 1 : -1);
        posY -= m;
        graphics.drawLine(posX - height / 2, posY, posX + height / 2, posY);
        graphics.drawLine(posX - height / 2 - (height >= 0 ? 1 : -1), posY, posX, posY + m);
        graphics.drawLine(posX + height / 2 + (height >= 0 ? 1 : -1), posY, posX, posY + m);
        posY += height >= 0 ? 1 : -1;
        graphics.setColor(circleColor);
        int trianglePadding = height - 2 * (height >= 0 ? 1 : -1);
        int m2 = m - (trianglePadding >= 0 ? 1 : -1);

        // Uses != so the fill runs either way; a height of ±2 draws no fill.
        for (int i = 0; i != trianglePadding; i += trianglePadding >= 0 ? 1 : -1) {
            graphics.drawLine(
                posX + i - trianglePadding / 2, posY, posX + i - trianglePadding / 2, posY + trianglePadding - m2 - Math.abs(i - trianglePadding / 2) * (trianglePadding >= 0 ? 1 : -1)
            );
        }
    }

    private static void drawFrame() {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(BLACK);
        // Clears the 12 px top bar and the 16 px row below it; the bottom band runs from 179 to 208.
        graphics.fillRect(0, 0, 176, 12 + 16);
        graphics.fillRect(0, 179, 176, 29);
        if (!raceMode || blockResult != -1) {
            drawSoftKeys(-1, -1, 41);
        }

        // Leaves rows 12 to 191 drawable, the same area drawArrow assumes by default.
        graphics.setClip(0, 12, SCREEN_W, SCREEN_H);
    }

    // Runs one frame of the trading menus: reads the keys, advances the menu state and redraws the dirty areas.
    private static void updateTradeMenu() {
        int rowBase = tradeKind << 3;
        int rowCount = tradeMenuData[rowBase + 1];
        if (tradeStep == -1) {
            tradeExitPending = false;
            tradeStep = 6;
            switch (tradeKind) {
                case 0:
                    shopGoods = marketGoods[districtAt(player.x, player.y) - currentLevel * 7];
                    ownGoods = heldGoods;
                    break;
                case 1:
                    shopGoods = dealerPrices;
                    ownGoods = heldGoods;
                    break;
                case 2:
                    int openCount = 0;

                    for (int slot = 0; slot < 7; slot++) {
                        if (propertyTable[slot * 10 + 5] >= 0) {
                            openCount++;
                        }
                    }

                    tradeStep = 5;
                    settleSlots(false);
                    listRowCount = openCount;
                    break;
                case 3:
                    int usedCount = 0;

                    for (int slot = 0; slot < 7; slot++) {
                        if (bankAccounts[slot * slotStride] >= 0) {
                            usedCount++;
                        }
                    }

                    if (hasOpenableAccount()) {
                        listRowCount = usedCount + 1;
                    } else {
                        listRowCount = usedCount;
                    }

                    tradeStep = 5;
                    settleAccounts(false);
            }

            if (listRowCount == 0 && tradeKind >= 2) {
                redrawFlags = 255;
                drawTextBand(148, 164);
                font.drawStringById(graphics, 93, 88, 156, 3);
                tradeExitPending = true;
                return;
            }

            itemSlot = 0;
            colIndex = 0;
            amount = 1;
            itemKind = tradeMenuData[rowBase];
            message = "";
            messageTime = frameTime;
            highlightedSlot = propertyIndex;
            redrawFlags = 983040;
        } else if (tradeExitPending) {
            saveOrLoadGame(true);
            setState(7);
            flushMedia();
            return;
        }

        if (tradeStep <= 5) {
            if (newAccountMode) {
                int freeCount = 0;

                for (int slot = 0; slot < 7; slot++) {
                    if (bankAccounts[slot * slotStride] < 0 && baseTable[slot * 3 + 2] <= maxTier) {
                        freeCount++;
                    }
                }

                rowCount = freeCount;
            } else {
                rowCount = listRowCount;
            }
        }

        if (message != "") {
            drawMessage();
            if (keyStates[6] < 0 || frameTime - messageTime >= 2500L) {
                message = "";
                redrawFlags |= 983040;
            }

            return;
        } else {
            if (tradeStep == 7) {
                if (keyStates[5] < 0) {
                    colIndex = 0;
                } else if (keyStates[7] < 0) {
                    colIndex = 1;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (itemKind == 2) {
                        tradeStep = 9;
                        itemSlot = 0;
                    } else {
                        tradeStep++;
                        amount = 0;
                        redrawFlags |= 131072;
                    }
                }
            } else if (tradeStep == 2) {
                int entry = highlightedSlot * slotStride;
                if (keyStates[5] < 0) {
                    amount = Math.max(amount - 1, bankAccounts[entry + accountFieldLevel]);
                } else if (keyStates[7] < 0) {
                    amount = Math.min(amount + 1, 4);
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    int cost = getLevelCost(entry);
                    if (bankAccounts[entry + accountFieldLevel] == amount) {
                        tradeStep = -1;
                    } else if (cost > playerCash) {
                        showMessage(172);
                    } else {
                        tradeStep = 3;
                    }
                }
            } else if (tradeStep < 5) {
                int entry = highlightedSlot * slotStride;
                if (keyStates[5] < 0) {
                    colIndex = 0;
                } else if (keyStates[7] < 0) {
                    colIndex = 1;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (tradeStep == 4) {
                        if (colIndex == 0 && newAccountMode) {
                            bankAccounts[entry] = (short)((int)(idleTimeMs / 1000L) & 0xFF);
                            addCash(-((bankAccounts[entry + accountFieldLevel] + 1) * baseTable[highlightedSlot * 3 + 1]));
                            newAccountMode = false;
                            itemSlot = 0;
                        }

                        tradeStep = -1;
                    } else if (tradeStep == 0) {
                        if (colIndex == 0) {
                            if (bankAccounts[entry + accountFieldLevel] == 4) {
                                showMessage(173);
                            } else {
                                amount = bankAccounts[entry + accountFieldLevel] + 1;
                                if (getLevelCost(entry) > playerCash) {
                                    showMessage(172);
                                } else {
                                    amount = bankAccounts[entry + accountFieldLevel];
                                    tradeStep = 2;
                                }
                            }
                        } else {
                            tradeStep = 1;
                        }
                    } else if (tradeStep == 1) {
                        if (colIndex == 0) {
                            bankAccounts[entry] = -1;
                            addCash(bankAccounts[entry + accountFieldBalance]);
                            bankAccounts[entry + accountFieldBalance] = 0;
                            bankAccounts[entry + accountFieldTotal] = 0;
                            bankAccounts[entry + accountFieldLastPayout] = 0;
                        }

                        tradeStep = -1;
                    } else if (tradeStep == 3) {
                        if (colIndex == 0) {
                            int cost = getLevelCost(entry);
                            bankAccounts[entry + accountFieldLevel] = (short)amount;
                            addCash(-cost);
                        }

                        tradeStep = -1;
                    }

                    redrawFlags |= 983040;
                }
            } else if (tradeStep <= 6) {
                if (keyStates[9] < 0) {
                    messageTime = 0L;
                    itemSlot = ++itemSlot % rowCount;
                    redrawFlags |= 983040;
                } else if (keyStates[3] >= 0) {
                    if (keyStates[6] < 0 || keyStates[14] < 0) {
                        if (itemKind == 3) {
                            int entry = highlightedSlot * slotStride;
                            if (highlightedSlot == -1) {
                                itemSlot = 0;
                                newAccountMode = true;
                            } else if (newAccountMode) {
                                if (playerCash >= (bankAccounts[entry + accountFieldLevel] + 1) * baseTable[highlightedSlot * 3 + 1]) {
                                    tradeStep = 4;
                                }
                            } else {
                                tradeStep = 0;
                                if (bankAccounts[entry + accountFieldLevel] == 4) {
                                    colIndex = 1;
                                } else {
                                    colIndex = 0;
                                }
                            }
                        } else if (itemKind != 0 && itemKind < 2) {
                            if (itemKind == 1) {
                                colIndex = 1;
                                int price = shopGoods[itemSlot << 1] * amount * 100;
                                if (itemSlot == 0 && playerHealth == 100) {
                                    showMessage(170);
                                } else if (itemSlot == 1 && wantedLevel == 0) {
                                    showMessage(169);
                                } else if (price > playerCash) {
                                    showMessage(167);
                                } else if (itemSlot == 5 && actorCount >= 1) {
                                    showMessage(174);
                                } else {
                                    tradeStep = 11;
                                }
                            }
                        } else {
                            colIndex = 1;
                            tradeStep++;
                            if (itemKind == 2 && tradeStep == 7 && itemSlot == 4) {
                                tradeStep = 10;
                            } else if (itemKind >= 2 && tradeStep == 7) {
                                tradeStep = 9;
                                colIndex = 0;
                            } else if ((itemKind == 2 || itemKind == 3) && tradeStep == 6) {
                                itemSlot = 0;
                            }
                        }

                        redrawFlags |= 983040;
                    }
                } else {
                    messageTime = 0L;
                    itemSlot = (itemSlot += rowCount - 1) % rowCount;
                    redrawFlags |= 983040;
                }
            } else if (tradeStep == 11) {
                if (keyStates[5] < 0) {
                    colIndex = 0;
                } else if (keyStates[7] < 0) {
                    colIndex = 1;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (colIndex == 0) {
                        applyTrade();
                    }

                    tradeStep = 6;
                    redrawFlags |= 983040;
                    return;
                }
            } else if (tradeStep == 8) {
                if (keyStates[5] < 0) {
                    amount--;
                    redrawFlags |= 131072;
                } else if (keyStates[7] < 0) {
                    short stock = colIndex == 0 ? ownGoods[(itemSlot << 1) + 1] : shopGoods[(itemSlot << 1) + 1];
                    int previous = amount;
                    amount++;
                    if (stock + amount > 32767) {
                        amount = 32767 - stock;
                        if (stock + previous == 32767) {
                            showMessage(colIndex == 0 ? 167 : 170);
                        }
                    }

                    if (colIndex == 0 && playerCash < shopGoods[itemSlot << 1] * amount) {
                        amount = previous;
                    }

                    redrawFlags |= 131072;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (tradeKind == 1) {
                        colIndex = 0;
                        tradeStep = 11;
                    } else {
                        applyTrade();
                    }

                    redrawFlags |= 983040;
                    return;
                }

                amount = Math.max(0, amount);
                short limit;
                if (colIndex == 0) {
                    limit = shopGoods[(itemSlot << 1) + 1];
                } else {
                    limit = ownGoods[(itemSlot << 1) + 1];
                }

                amount = Math.min(amount, limit);
            } else if (tradeStep == 9) {
                if (keyStates[5] < 0) {
                    amount -= basePrices[(itemSlot << 1) + 1];
                    redrawFlags |= 131072;
                } else if (keyStates[7] < 0) {
                    amount += basePrices[(itemSlot << 1) + 1];
                    redrawFlags |= 131072;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    applyTrade();
                    redrawFlags |= 983040;
                    return;
                }

                if (itemSlot == 0) {
                    short tier = propertyTable[highlightedSlot * 10 + 1];
                    amount = Math.min(basePrices[0] * classPriceFactors[tier - 1] / classPriceFactors[0] / basePrices[1] * basePrices[1], amount);
                    amount = Math.max(basePrices[(itemSlot << 1) + 1], amount);
                } else {
                    amount = Math.min(basePrices[itemSlot << 1], amount);
                    amount = Math.max(basePrices[(itemSlot << 1) + 1], amount);
                }
            } else if (tradeStep == 10) {
                int slotBase = highlightedSlot * 10;
                if (keyStates[5] < 0) {
                    colIndex = 0;
                    redrawFlags |= 131072;
                } else if (keyStates[7] < 0) {
                    colIndex = 1;
                    redrawFlags |= 131072;
                } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (colIndex == 0) {
                        addCash(getSlotPrice(slotBase));
                        setupSlot(slotBase);
                        tradeStep = -1;
                    } else {
                        tradeStep = 6;
                        itemSlot = 0;
                    }

                    redrawFlags |= 983040;
                }
            }

            if (tradeStep >= 7 && itemKind == 0 && ownGoods[(itemSlot << 1) + 1] == 0 && colIndex == 1) {
                colIndex = 0;
            }

            font.setPalette(0);
            if (redrawFlags == 0
                && (tradeStep == 4 || tradeStep == 1 || tradeStep == 3 || tradeStep == 11 || tradeStep == 10 || tradeStep == 2 || tradeStep == 8)) {
                redrawFlags |= 131072;
            }

            graphics.setClip(0, 0, 176, 208);
            if ((redrawFlags & 983040) == 983040) {
                graphics.setColor(WHITE);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(15725567);
                graphics.fillRect(0, 182, 176, 26);
            }

            if ((redrawFlags & 131072) != 0) {
                graphics.setColor(WHITE);
                graphics.fillRect(4, 14, 128, 37);
                graphics.setColor(14605278);
                graphics.drawRect(4, 14, 128, 37);
            }

            if ((redrawFlags & 524288) != 0) {
                font.setPalette(FONT_UNBOLD);
                font.drawStringById(graphics, 107, 0, 186, 20);
                font.drawString(graphics, dollarIntString(playerCash), 174, 186, 24);
            }

            int layout = tradeKind;
            if (itemKind > 1 && (tradeStep <= 5 ^ !newAccountMode)) {
                layout += 2;
            }

            if ((redrawFlags & 65536) != 0) {
                graphics.setColor(187);
                graphics.fillRect(5, 2, 127, 11);
                graphics.setColor(14605278);
                graphics.drawRect(4, 1, 128, 12);
                if (layout <= 3 || layout == 5) {
                    font.drawStringById(graphics, 175 + tradeKind, 68, 7, 3);
                }
            }

            int menuBase = tradeKind << 3;
            short visibleRows = tradeMenuData[menuBase + 1];
            if (tradeStep <= 5) {
                visibleRows = 7;
            }

            int tableBottom = 68 + visibleRows * 15;
            if ((redrawFlags & 262144) != 0) {
                graphics.setColor(14605278);
                graphics.drawLine(
                    tableColumns[layout][0], 68, tableColumns[layout][tableColumns[layout].length - 1], 68
                );
                graphics.setColor(7829367);
                graphics.drawRect(tableColumns[layout][0], 53, tableColumns[layout][tableColumns[layout].length - 1] - tableColumns[layout][0], tableBottom - 53);
                if (tradeMenuData[menuBase + 6] >= 0) {
                    if (tradeMenuData[menuBase + 6] == 1) {
                        graphics.setColor(15725567);
                        graphics.fillRect(140, 11, 25, 32);
                        graphics.setColor(3242445);
                        graphics.drawRect(139, 10, 26, 33);
                        sprites[tradeMenuData[menuBase + 6]].drawFrame(graphics, tradeMenuData[menuBase + 7], 0, 152, 32, 0, 0, 0);
                    } else {
                        sprites[tradeMenuData[menuBase + 6]].drawGroup(graphics, 0, 139, 51, 0, 0, 0);
                    }
                }
            }

            if (tradeStep <= 5) {
                if ((redrawFlags & 131072) != 0) {
                    graphics.setClip(4, 14, 128, 37);
                    font.setPalette(FONT_UNBOLD);
                    if (tradeStep == 4) {
                        font.drawStringIdAt(graphics, 221, 6, 17, 20, 124, false);
                        drawButtons();
                    } else if (tradeStep == 1) {
                        short refund = bankAccounts[highlightedSlot * slotStride + accountFieldBalance];
                        font.drawTextAligned(graphics, getString(223) + dollarIntString(refund) + "?", 68, 17, 17, 124, false);
                        drawButtons();
                    } else if (tradeStep == 3) {
                        int cost = getLevelCost(highlightedSlot * slotStride);
                        font.drawTextAligned(graphics, getString(224) + dollarIntString(cost) + "?", 68, 17, 17, 124, false);
                        drawButtons();
                    } else if (tradeStep == 2) {
                        drawRowCells(52, 43, amount, false, 4);
                        font.drawStringById(graphics, 11, 32, 44, 10);
                        font.drawStringById(graphics, 13, 104, 44, 6);
                        int cost = getLevelCost(highlightedSlot * slotStride);
                        font.drawTextAligned(graphics, getString(106) + " " + dollarIntString(cost), 68, 17, 17, 124, false);
                    } else if (newAccountMode) {
                        font.drawStringIdAt(graphics, 218, 6, 17, 20, 124, false);
                    } else {
                        font.drawStringIdAt(graphics, tradeMenuData[menuBase + 2], 6, 17, 20, 124, false);
                    }

                    font.setPalette(0);
                }

                graphics.setClip(0, 0, 176, 208);
                if (tradeStep == 0) {
                    drawChoiceButtons(219, 220, colIndex, tradeStep == 7, true, true);
                }

                if ((redrawFlags & 262144) != 0) {
                    int columns = (tableColumns[layout].length - 1) / 2;
                    int stride = 10;
                    short[] table = propertyTable;
                    int flagOffset = 5;
                    if (tradeKind == 3) {
                        stride = slotStride;
                        table = bankAccounts;
                        flagOffset = 0;
                    }

                    int row = 0;

                    for (int slot = 0; slot < 7; slot++) {
                        if (!(table[slot * stride + flagOffset] < 0 ^ newAccountMode)
                            && (baseTable[slot * 3 + 2] <= maxTier || !newAccountMode)) {
                            if (row != itemSlot) {
                                font.setPalette(FONT_UNBOLD);
                            } else {
                                graphics.setColor(4295133);
                                graphics.fillRect(
                                    tableColumns[layout][0] + 1,
                                    53 + (row + 1) * 15,
                                    tableColumns[layout][columns << 1] - tableColumns[layout][0] - 1,
                                    15
                                );
                                highlightedSlot = slot;
                                font.setPalette(FONT_HIGHLIGHT);
                            }

                            if (tradeKind == 3) {
                                int nameX = (tableColumns[layout][0] + tableColumns[layout][2]) / 2;
                                font.drawStringById(graphics, slot + 225, nameX, 60 + (row + 1) * 15, 3);
                                drawRowCells(
                                    (tableColumns[layout][2] + tableColumns[layout][4]) / 2 - 16,
                                    58 + (row + 1) * 15 + 2,
                                    bankAccounts[slot * slotStride + accountFieldLevel],
                                    false,
                                    4
                                );
                                int valueX = (tableColumns[layout][4] + tableColumns[layout][6]) / 2;
                                int value;
                                if (newAccountMode) {
                                    value = baseTable[slot * 3 + 1] * (bankAccounts[slot * slotStride + accountFieldLevel] + 1);
                                } else if (bankAccounts[slot * slotStride + accountFieldRate] % 20 != 0) {
                                    value = bankAccounts[slot * slotStride + accountFieldLastPayout];
                                } else {
                                    value = bankAccounts[slot * slotStride + accountFieldBalance];
                                }

                                font.drawString(graphics, dollarIntString(value), valueX, 60 + (row + 1) * 15, 3);
                            } else {
                                int slotBase = slot * 10;
                                int nameX = (tableColumns[layout][0] + tableColumns[layout][2]) / 2;
                                font.drawStringById(graphics, slot + 188, nameX, 60 + (row + 1) * 15, 3);
                                int valueX = (tableColumns[layout][2] + tableColumns[layout][4]) / 2;
                                int value = propertyTable[slotBase + 6] - propertyTable[slotBase + 7];
                                font.drawString(graphics, dollarIntString(value), valueX, 60 + (row + 1) * 15, 3);
                                int priceX = tableColumns[layout][6] - 2;
                                short price = propertyTable[slotBase + 9];
                                font.drawString(graphics, dollarIntString(price), priceX, 60 + (row + 1) * 15, 10);
                            }

                            row++;
                        }
                    }

                    if (hasOpenableAccount() && tradeKind == 3 && !newAccountMode) {
                        if (row != itemSlot) {
                            font.setPalette(0);
                        } else {
                            graphics.setColor(4295133);
                            graphics.fillRect(
                                tableColumns[layout][0] + 1,
                                53 + (row + 1) * 15,
                                tableColumns[layout][columns << 1] - tableColumns[layout][0] - 1,
                                15
                            );
                            highlightedSlot = -1;
                            font.setPalette(FONT_UNBOLD);
                        }

                        int nameX = (tableColumns[layout][0] + tableColumns[layout][2]) / 2;
                        font.drawStringById(graphics, 217, nameX, 60 + (row + 1) * 15, 3);
                    }

                    if ((redrawFlags & 131072) != 0 && highlightedSlot == -1) {
                        graphics.setClip(4, 14, 128, 37);
                        graphics.setColor(WHITE);
                        graphics.fillRect(4, 14, 128, 37);
                        graphics.setColor(14605278);
                        graphics.drawRect(4, 14, 128, 37);
                        font.setPalette(FONT_UNBOLD);
                        font.drawStringIdAt(graphics, 186, 6, 17, 20, 124, false);
                        graphics.setClip(0, 0, 176, 208);
                    }

                    font.setPalette(0);
                    graphics.setColor(14605278);

                    for (int col = 0; col < columns; col++) {
                        if (col != columns - 1) {
                            graphics.drawLine(
                                tableColumns[layout][col * 2 + 2], 54, tableColumns[layout][col * 2 + 2], tableBottom - 1
                            );
                        }

                        int headerX = (tableColumns[layout][col * 2] + tableColumns[layout][col * 2 + 2]) / 2;
                        font.drawStringById(graphics, tableColumns[layout][col * 2 + 1], headerX + 1, 58, 17);
                    }
                }
            } else {
                graphics.setClip(0, 0, 176, 208);
                if ((redrawFlags & 65536) != 0 && itemKind == 2) {
                    font.drawStringById(graphics, 188 + highlightedSlot, 68, 7, 3);
                }

                if ((redrawFlags & 131072) != 0) {
                    font.setPalette(FONT_UNBOLD);
                    graphics.setClip(4, 14, 128, 37);
                    if (tradeStep == 6 && frameTime - messageTime < 2500L && message == "") {
                        int spacing = font.getSpacing();
                        font.setSpacing(4);
                        font.drawStringIdAt(graphics, tradeMenuData[menuBase + 3], 6, 17, 20, 124, false);
                        font.setSpacing(spacing);
                    } else if (tradeStep == 8) {
                        font.drawStringIdAt(graphics, 128, 6, 17, 20, 124, false);
                    } else if (tradeStep == 9) {
                        font.drawStringIdAt(graphics, 187, 6, 17, 20, 124, false);
                    } else if (tradeStep == 11) {
                        int price = shopGoods[itemSlot << 1] * amount * 100;
                        font.drawTextAligned(graphics, getString(146) + dollarIntString(price) + "?", 68, 17, 17, 124, false);
                        drawButtons();
                    } else if (tradeMenuData[menuBase + 5] >= 0 && tradeStep != 10) {
                        int spacing = font.getSpacing();
                        font.setSpacing(4);
                        font.drawStringIdAt(graphics, tradeMenuData[menuBase + 5] + itemSlot, 6, 17, 20, 124, false);
                        font.setSpacing(spacing);
                    }

                    if (tradeStep == 8 || tradeStep == 9) {
                        int shown = amount;
                        int textId = -1;
                        if (tradeStep == 9 && itemSlot == 3) {
                            shown = 0;
                            textId = 209 + amount - 1;
                        }

                        graphics.setColor(getPulseColor());
                        graphics.fillRect(35, 39, 66, 11);
                        font.drawStringById(graphics, 11, 32, 44, 10);
                        font.drawStringById(graphics, 13, 104, 44, 6);
                        if (tradeStep == 9 && itemSlot == 1) {
                            drawRowAt(47, 43, shown, false);
                        } else {
                            font.setPalette(FONT_UNBOLD);
                            if (textId != -1) {
                                font.drawString(graphics, getString(textId), 68, 44, 3);
                            } else {
                                font.drawString(graphics, shown + "", 68, 44, 3);
                            }
                        }
                    } else if (tradeStep == 10) {
                        if (itemKind == 2) {
                            font.drawTextAligned(
                                graphics, getString(196) + dollarIntString(getSlotPrice(highlightedSlot * 10)) + "?", 6, 17, 20, 124, false
                            );
                        }

                        drawButtons();
                    }

                    font.setPalette(0);
                }

                graphics.setClip(0, 0, 176, 208);
                if (tradeStep >= 7 && itemKind == 0) {
                    if (ownGoods[(itemSlot << 1) + 1] == 0) {
                        drawChoiceButtons(108, 109, colIndex, tradeStep == 7, true, false);
                    } else {
                        drawChoiceButtons(108, 109, colIndex, tradeStep == 7, true, true);
                    }
                }

                graphics.setClip(0, 0, 176, 208);
                int columns = (tableColumns[layout].length - 1) / 2;
                if ((redrawFlags & 262144) != 0) {
                    graphics.setColor(14605278);
                    font.setPalette(FONT_UNBOLD);

                    for (int col = 0; col < columns; col++) {
                        if (col != columns - 1) {
                            graphics.drawLine(
                                tableColumns[layout][col * 2 + 2], 54, tableColumns[layout][col * 2 + 2], tableBottom - 1
                            );
                        }

                        int headerX = (tableColumns[layout][col * 2] + tableColumns[layout][col * 2 + 2]) / 2;
                        font.drawStringById(graphics, tableColumns[layout][col * 2 + 1], headerX + 1, 58, 17);
                    }
                }

                for (int row = 0; row < tradeMenuData[menuBase + 1]; row++) {
                    if (row == itemSlot) {
                        if (tradeStep <= 6) {
                            graphics.setColor(getPulseColor());
                            graphics.fillRect(
                                tableColumns[layout][0] + 1,
                                53 + (row + 1) * 15,
                                tableColumns[layout][columns << 1] - tableColumns[layout][0] - 1,
                                15
                            );
                        }

                        font.setPalette(FONT_HIGHLIGHT);
                    } else {
                        font.setPalette(FONT_UNBOLD);
                    }

                    int cellX = tableColumns[layout][0] + 2;
                    if (itemKind == 0) {
                        animator.setSequence(row + 8);
                        animator.posY = 58 + ((row + 1) * 15 + 2);
                        animator.posX = cellX + 12;
                        animator.draw(graphics);
                        if (row != itemSlot && (redrawFlags & 262144) == 0) {
                            continue;
                        }
                    } else if (row == itemSlot || (redrawFlags & 262144) != 0) {
                        font.drawStringById(graphics, tradeMenuData[menuBase + 4] + row, cellX, 60 + (row + 1) * 15, 6);
                    }

                    if (itemKind == 0) {
                        int priceX = tableColumns[layout][4] - 2;
                        font.drawString(graphics, dollarIntString(shopGoods[row << 1]), priceX, 60 + (row + 1) * 15, 10);
                        int haveX = (tableColumns[layout][4] + tableColumns[layout][6]) / 2;
                        font.drawString(graphics, "" + shopGoods[(row << 1) + 1], haveX, 60 + (row + 1) * 15, 3);
                        int stockX = (tableColumns[layout][6] + tableColumns[layout][8]) / 2;
                        font.drawString(graphics, "" + ownGoods[(row << 1) + 1], stockX, 60 + (row + 1) * 15, 3);
                        int offerX = tableColumns[layout][10] - 2;
                        if (ownGoods[(row << 1) + 1] > 0) {
                            if (ownGoods[row << 1] > shopGoods[row << 1]) {
                                font.setPalette(FONT_HIGHLIGHT);
                            } else if (ownGoods[row << 1] < shopGoods[row << 1]) {
                                font.setPalette(FONT_DISABLED);
                            }

                            font.drawString(graphics, dollarIntString(ownGoods[row << 1]), offerX, 60 + (row + 1) * 15, 10);
                        } else {
                            font.drawString(graphics, "--", offerX, 60 + (row + 1) * 15, 10);
                        }
                    } else if (itemKind == 1) {
                        if (row == itemSlot || (redrawFlags & 262144) != 0) {
                            int priceX = tableColumns[layout][4] - 2;
                            font.drawString(graphics, dollarIntString(shopGoods[row << 1] * 100), priceX, 60 + (row + 1) * 15, 10);
                        }

                        int iconX = tableColumns[layout][4] + 30;
                        int iconY = 53 + (row + 1) * 15 + 6;
                        switch (row) {
                            case 0:
                                drawHealthIcon(iconX - 8, iconY + 1, iconX + 17, iconY);
                                break;
                            case 1:
                                drawRowAt(iconX - 20, iconY + 2, wantedLevel, false);
                                break;
                            case 2:
                                drawWeaponIcon(iconX - 6, iconY + 8, iconX + 17, iconY + 1, 2);
                                break;
                            case 3:
                                drawWeaponIcon(iconX - 5, iconY + 8, iconX + 17, iconY + 1, 3);
                                break;
                            case 4:
                                drawWeaponIcon(iconX - 9, iconY + 8, iconX + 17, iconY + 1, 5);
                        }
                    } else if (row == itemSlot || (redrawFlags & 262144) != 0) {
                        int valueX = (tableColumns[layout][2] + tableColumns[layout][4]) / 2;
                        int valueY = 60 + (row + 1) * 15;
                        short tier = propertyTable[highlightedSlot * 10 + 1];
                        int cap = basePrices[0] * classPriceFactors[tier - 1] / classPriceFactors[0] / basePrices[1] * basePrices[1];
                        if (row == itemSlot && tradeStep != 9) {
                            amount = propertyTable[highlightedSlot * 10 + row];
                        }

                        switch (row) {
                            case 0:
                                font.drawString(graphics, "" + propertyTable[highlightedSlot * 10], valueX, valueY, 3);
                                if (propertyTable[highlightedSlot * 10] >= cap) {
                                    font.setPalette(FONT_HIGHLIGHT);
                                    font.drawStringById(graphics, 130, tableColumns[layout][columns << 1] - 1, valueY, 10);
                                } else if (propertyTable[highlightedSlot * 10] <= basePrices[1]) {
                                    font.setPalette(FONT_HIGHLIGHT);
                                    font.drawStringById(graphics, 129, tableColumns[layout][2] + 1, valueY, 6);
                                }
                                break;
                            case 1:
                                drawRowAt(valueX - 22, 53 + (row + 1) * 15 + 6, tier, false);
                                break;
                            case 2:
                                font.drawString(graphics, "" + propertyTable[highlightedSlot * 10 + 2], valueX, valueY, 3);
                                break;
                            case 3:
                                font.drawStringById(graphics, 209 + propertyTable[highlightedSlot * 10 + 3] - 1, valueX, valueY, 3);
                                break;
                            case 4:
                                font.drawString(graphics, dollarIntString(getSlotPrice(highlightedSlot * 10)), valueX, valueY, 3);
                        }
                    }
                }
            }

            font.setPalette(FONT_UNBOLD);
            drawSoftKeys(110, -1, 43);
            drawMessage();
            redrawFlags &= -983041;
            if (keyStates[13] < 0) {
                redrawFlags |= 983040;
                if (tradeStep < 5) {
                    tradeStep = -1;
                } else if (tradeStep == 5 && newAccountMode) {
                    tradeStep = -1;
                    newAccountMode = false;
                } else if (tradeStep == 9) {
                    tradeStep = 6;
                } else if (itemKind > 1 && listRowCount > 1 && tradeStep == 6) {
                    tradeStep = 5;
                    if (itemKind == 2 || itemKind == 3) {
                        int stride = 10;
                        short[] table = propertyTable;
                        int flagOffset = 5;
                        if (tradeKind == 3) {
                            stride = slotStride;
                            table = bankAccounts;
                            flagOffset = 0;
                        }

                        int row = 0;

                        for (int slot = 0; slot < 7; slot++) {
                            if (!(table[slot * stride + flagOffset] < 0 ^ newAccountMode)
                                && (baseTable[slot * 3 + 2] <= maxTier || !newAccountMode)) {
                                if (slot == highlightedSlot) {
                                    itemSlot = row;
                                    return;
                                }

                                row++;
                            }
                        }
                    }
                } else if (tradeStep > 6) {
                    tradeStep = 6;
                } else {
                    redrawFlags = 255;
                    drawTextBand(148, 164);
                    font.drawStringById(graphics, 93, 88, 156, 3);
                    tradeExitPending = true;
                }
            }
        }
    }

    private static void applyTrade() {
        int mul = 1;
        int u = itemSlot << 1;
        if (itemKind == 0 && colIndex == 1) {
            mul = -1;
        }
        tradeStep = 6;
        if (itemKind == 0) {
            if (mul > 0 && amount > 0) {

                // Weighted average cost of the holding after a buy. For example, 10 held at 50
                // plus 5 bought at 80 gives (400 + 500) / 15 = 60. Sells (mul = -1) leave the
                // average unchanged.
                ownGoods[u] = (short) ((amount * shopGoods[u] + ownGoods[u + 1] * ownGoods[u]) / (amount + ownGoods[u + 1]));
            }
            ownGoods[u + 1] += mul * amount;
            shopGoods[u + 1] -= mul * amount;
            // An emptied holding has no meaningful average, so it is reset.
            if (ownGoods[u + 1] == 0) {
                ownGoods[u] = 0;
            }
            // Buying lowers the score by price times amount, and selling raises it by the same
            // amount.
            addCash(-(mul * (shopGoods[u] * amount)));
        } else if (itemKind == 1) {
            int price = mul * (shopGoods[u] * amount) * 100;

            if (tradeKind == 1) {
                int s = 0;
                switch (itemSlot) {
                case 0: {
                        if ((playerHealth += 30) > 100) {
                            playerHealth = 100;
                        }
                        player.stats[0] = playerHealth;

                        break;
                    }
                case 1: {
                        wantedLevel = 0;
                        wantedPoints = 0;

                        break;
                    }
                case 2:
                    s = 2;


                    break;
                case 3:
                    s = 3;


                    break;
                case 4:
                    s = 5;


                    break;
                case 5:
                    spawnCompanion(35);

                    break;
                default:
                    break;
                }
                if (itemSlot > 1 && itemSlot < 5) {
                    player.flags &= ~(1 << 3);
                    cooldown = 0;
                    // Adding 256 * 1024 raises the upper 16 bits by 4. The mask then keeps only
                    // the upper half and replaces the lower 16 bits with clipSizes[s].
                    int d = weaponAmmo[s] + 256 * 1024;
                    weaponAmmo[s] = (d & 0xffffffff << 16) + clipSizes[s];
                    if (onFoot && player.attrs[3] < s && s <= 5) {
                        player.attrs[3] = (byte) s;
                    }
                }
            }
            addCash(-price);
        } else {



            if (itemSlot == 1) {
                short price = propertyTable[highlightedSlot * 10];
                propertyTable[highlightedSlot * 10 + 1] = (short) amount;
                // The price ceiling for the chosen class is rounded down to a multiple of
                // basePrices[1]. The price is kept between basePrices[1] and that ceiling. amount
                // must be at least 1 to index classPriceFactors.
                int max = basePrices[0] * classPriceFactors[propertyTable[highlightedSlot * 10 + 1] - 1] / classPriceFactors[0] / basePrices[1] * basePrices[1];
                if (price > max) {
                    propertyTable[highlightedSlot * 10] = (short) max;
                } else if (price < basePrices[1]) {
                    propertyTable[highlightedSlot * 10] = basePrices[1];
                } else {
                    propertyTable[highlightedSlot * 10] = price;
                }
            } else {
                propertyTable[highlightedSlot * 10 + itemSlot] = (short) amount;
            }

        }
    }

    private static boolean isTimeReady() {
        int pastTime = (int) (idleTimeMs / 1000L & 0xFF);
        int currentTime = (int) ((idleTimeMs + 125L) / 1000L & 0xFF);
        // This is true only in the last 125 ms before the seconds counter wraps from 255 to 0, for
        // example at 255900 ms it compares 255 with 0. It is also true while no touch has been
        // recorded.
        if (currentTime < pastTime || elapsedPlayMs == 0L) {
            return true;
        } else {
            return false;
        }
    }

    private static void setupSlot(int slot) {
        int typeIdx = slot / 10;
        // The random offset is divided by 3 before it is added to the type's level, and the result
        // is clamped to 1..5.
        int maxClass = Math.min(propertyInfo[typeIdx * 5 + 2] + randomRange(-3, 4) / 3, 5);
        maxClass = Math.max(1, maxClass);
        propertyTable[slot + 1] = (short) maxClass;
        propertyTable[slot] = (short) (basePrices[0] / 2 + randomRange(0, basePrices[0] / 10) - basePrices[0] / 20);
        // Scales by class and rounds down to a multiple of basePrices[1]. Each slot is a 10-short
        // record.
        propertyTable[slot] = (short) (propertyTable[slot] * classPriceFactors[maxClass - 1] / classPriceFactors[0] / basePrices[1] * basePrices[1]);
        propertyTable[slot + 2] = (short) Math.max(propertyTable[slot] / propertyInfo[typeIdx * 5 + 1] + randomRange(0, 9) - 4, 1);
        propertyTable[slot + 3] = 1;
        propertyTable[slot + 4] = 0;
        // -1 marks the slot as not yet running.
        propertyTable[slot + 5] = -1;

        propertyTable[slot + 6] = 0;


        propertyTable[slot + 7] = 0;
        propertyTable[slot + 9] = 0;
    }

    private static int getSlotValue(int slot) {
        int row = propertyTable[slot + 1] - 1;
        int basePrice = propertyTable[slot] * classPriceFactors[row] / classPriceFactors[0];
        short sold = propertyTable[slot + 2];

        int typeIdx = slot / 10;
        int slotBase = typeIdx * 5;

        int typeLvl = propertyInfo[slotBase + 2] - 1;
        int skip = Math.abs(row - typeLvl);
        // Each class step away from the type's own level removes 15 percent, divided by slot + 3,
        // which must be non-zero. Two steps with slot + 3 = 1 leave 70 percent. From 7 steps on,
        // the value is 0.
        int distScore = Math.min(basePrice, sold * propertyInfo[slotBase + 1]) * (100 - 15 * skip / propertyTable[slot + 3]);
        int priceMultVal = propertyClassRates[row];
        int finalPrice;
        if (distScore <= 0) {
            finalPrice = 0;
        } else {
            finalPrice = distScore * priceMultVal / 100;
        }
        return finalPrice;
    }

    private static int getSlotCost(int slot) {
        int lvl = propertyTable[slot + 1] - 1;
        int offer = propertyTable[slot] * classPriceFactors[lvl] / classPriceFactors[0];
        short sold = propertyTable[slot + 2];
        int idx = propertyTable[slot + 3] - 1;




        // The last term grows quadratically. For example, idx 2 adds 800.
        return sold * costScale[lvl] + offer * (lvl + 1) * 3 + ((basePrices[0] << 1) + (200 * idx) * idx);
    }

    private static void settleSlots(boolean forced) {
        int curTime = (int) (idleTimeMs / 1000L & 0xFF);
        int totalDelta = 0;
        for (int s = 0; s < 7; s++) {
            int base = s * 10;
            if (propertyTable[base + 5] < 0) {
                continue;
            }
            // Slot + 5 holds the second (mod 256) of the last settlement, and -1 means the slot is
            // unused. A forced settlement charges the rest of the 255-second period and restarts
            // it at 0.
            if (curTime != propertyTable[base + 5] || forced) {

                int dt;
                if (forced) {
                    dt = 255 - propertyTable[base + 5];
                    propertyTable[base + 5] = 0;
                    int typeIdx = base / 10;
                    int slotBase = typeIdx * 5;
                    int lvl = propertyInfo[slotBase + 2] - 1;
                    int profitFactor = propertyClassRates[lvl];
                    profitFactor -= (lvl + 1) * 3;
                    int offer = propertyTable[base] * classPriceFactors[lvl] / classPriceFactors[0];
                    int cost = offer * profitFactor;
                    cost -= offer / propertyInfo[slotBase + 1] * costScale[lvl];
                    int thing = propertyTable[base + 3] - 1;
                    cost -= (basePrices[0] << 1);
                    cost -= 200 * thing * thing;
                    // A zero reference cost would divide by zero below.
                    if (cost == 0) {
                        cost = 1;
                    }
                    int diff = getSlotValue(base) - getSlotCost(base);
                    if (diff > cost) {


                        // The trend in slot + 8 is the percentage gap to the reference cost,
                        // capped at +50 or -50.
                        propertyTable[base + 8] = (short) (Math.min(100 * Math.abs(diff - cost) / Math.abs(cost), 50));
                    } else {


                        propertyTable[base + 8] = (short) (Math.max(-(100 * Math.abs(diff - cost) / Math.abs(cost)), -50));
                    }
                }

                else {
                    dt = curTime - propertyTable[base + 5];
                    propertyTable[base + 5] = (short) curTime;
                }

                // Value and cost are prorated by dt / 255 of one period.
                propertyTable[base + 6] += getSlotValue(base) * dt / 255;
                propertyTable[base + 7] += getSlotCost(base) * dt / 255;
                propertyTable[base + 9] += (short) (getSlotValue(base) * dt / 255 - getSlotCost(base) * dt / 255);
                // A forced settlement pays the accumulated net into the score and clears it.
                if (forced) {
                    totalDelta += propertyTable[base + 9];
                    propertyTable[base + 9] = 0;
                    redrawFlags |= 1;
                }


            }
        }
        addCash(totalDelta);
    }

    private static int getSlotPrice(int slot) {
        int lvl = propertyTable[slot + 8];

        int typeIdx = slot / 10;
        int slotBase = typeIdx * 5;
        int avgTypeVal = propertyInfo[slotBase];
        int price = avgTypeVal * 100;


        // A positive trend adds price / 10000 * lvl², divided first, so prices under 10000 gain
        // nothing. For example, 20000 with trend 10 gives 20200. A negative trend of -50 cuts
        // 20000 to 10910.
        if (lvl > 0) { price = price + price / 10000 * lvl * lvl; } else { price = price + price * lvl / 110; }

        if (price < 1000) {
            price = 1000;
        }

        return price;
    }

    private static void rollTables() {
        if (isTimeReady()) {
            for (int j = 0; j < 8; j++) {
                for (int i = 0; i < 7; i++) {
                    int fluct = randomRange(0, 200) - 100;
                    int cell = ((i << 3) + j) << 2;
                    // The second value moves opposite to the first with the complementary size. A
                    // fluct of 30 gives 70, and a fluct of -30 gives -70.
                    int spread = fluct < 0 ? -100 - fluct : 100 - fluct;
                    // Each cell in marketRanges holds 4 bytes: a base and a swing for each of the
                    // two values. marketGoods[j] stores them as pairs at 2i and 2i+1.
                    marketGoods[j][(i << 1) + 1] = (byte) Math.max(marketRanges[cell + 2] + marketRanges[cell + 3] * spread / 100, 0);
                    marketGoods[j][i << 1] = (byte) Math.max(0, marketRanges[cell] + marketRanges[cell + 1] * fluct / 100);
                }
            }
        }
    }

    private static int rollInterval() {
        int random = randomRange(0, 100);
        int i;
        for (i = 0; i < intervalThresholds.length; i++) {
            if (random < intervalThresholds[i]) {
                break;
            }
        }
        // intervalThresholds must be ascending cumulative thresholds. If none is hit, the result is
        // length * 20.
        return i * 20;
    }

    private static int getLevelCost(int index) {
        int result = 0;
        if (amount > bankAccounts[index + accountFieldLevel]) {
            // Sums the bonus for every level above the stored one up to amount, for example stored
            // 2 and amount 4 gives levelCosts[3] + levelCosts[4]. Otherwise the result is 0.
            for (int i = bankAccounts[index + accountFieldLevel] + 1; i <= amount; i++) {
                result += levelCosts[i];
            }
        }
        return result;
    }

    private static void settleAccounts(boolean forced) {
        int curTime = (int) (idleTimeMs / 1000L & 0xFF);
        for (int s = 0; s < 7; s++) {
            int row = s * slotStride;
            if (bankAccounts[row] < 0) {
                continue;
            }
            if (curTime != bankAccounts[row] || forced) {




                int dt;
                if (forced) {
                    dt = 255 - bankAccounts[row];
                    bankAccounts[row] = 0;
                }

                else {
                    dt = curTime - bankAccounts[row];
                    bankAccounts[row] = (short) curTime;
                }




                // Income per period is the rate times the level, minus upkeep times (level + 1),
                // prorated by dt / 255.
                bankAccounts[row + accountFieldBalance] = (short) (bankAccounts[row + accountFieldBalance]
                        + (rateTable[bankAccounts[row + accountFieldRate]] * bankAccounts[row + accountFieldLevel]
                        - baseTable[row / slotStride * 3 + 1] * (bankAccounts[row + accountFieldLevel] + 1)) * dt / 255);
                if (forced) {
                    addCash(bankAccounts[row + accountFieldBalance]);

                    // CURRENCY3 keeps the last payout, and CURRENCY4 keeps the running total.
                    bankAccounts[row + accountFieldLastPayout] = bankAccounts[row + accountFieldBalance];
                    bankAccounts[row + accountFieldTotal] += bankAccounts[row + accountFieldBalance];
                    bankAccounts[row + accountFieldBalance] = 0;

                    bankAccounts[row + accountFieldRate]++;
                    // rollInterval always returns a multiple of 20, so the counter rerolls once
                    // every 20 settlements and indexes rateTable in between.
                    if (bankAccounts[row + accountFieldRate] % 20 == 0) {
                        bankAccounts[row + accountFieldRate] = (short) rollInterval();
                    }
                }
            }
        }
    }

    private static void initAccounts() {
        for (int s = 0; s < 7; s++) {
            int row = s * slotStride;
            bankAccounts[row] = -1;
            bankAccounts[row + accountFieldLevel] = baseTable[s * 3];
            bankAccounts[row + accountFieldRate] = (short) rollInterval();
            bankAccounts[row + accountFieldBalance] = 0;
            bankAccounts[row + accountFieldLastPayout] = 0;
            bankAccounts[row + accountFieldTotal] = 0;
        }
    }

    private static void drawButtons() {
        if (colIndex == 0) {
            font.setPalette(FONT_DISABLED);
        } else {
            font.setPalette(FONT_UNBOLD);
        }
        // Label ids swap with the column: 97/96 for column 0 and 95/98 for column 1.
        font.drawStringById(graphics, 97 - (colIndex << 1), 36, 44, 3);
        if (colIndex == 0) {
            font.setPalette(FONT_UNBOLD);
        } else {
            font.setPalette(FONT_DISABLED);
        }
        font.drawStringById(graphics, 96 + (colIndex << 1), 100, 44, 3);
        font.setPalette(FONT_UNBOLD);
    }

    private static int getPulseColor() {
        int rAdj;
        int gAdj;
        if ((frameTick & 0xF) > 7) {
            // A 16-frame triangle wave: frames 0-7 ramp up and frames 8-15 ramp down. Red adds up
            // to 128 and green up to 96 onto the base colour.
            rAdj = (128 - (int) (128L * (frameTick & 7L)) / 7);
            gAdj = (96 - (int) (96L * (frameTick & 7L)) / 7);
            return 4286975 + (rAdj << 16) + (gAdj << 8);
        } else {
            rAdj = (int) (128L * (frameTick & 7L)) / 7;
            gAdj = (int) (96L * (frameTick & 7L)) / 7;
            return 4286975 + (rAdj << 16) + (gAdj << 8);
        }
    }

    private static void drawMessage() {
        if (message != "") {
            graphics.setColor(WHITE);
            graphics.fillRect(10, 88, 156, 32);
            graphics.setColor(BLACK);
            graphics.drawRect(10, 88, 156, 32);
            font.setPalette(FONT_HIGHLIGHT);
            font.drawTextAligned(graphics,  message,  88, 104, 3, 156,  false);
        }
    }

    private static void showMessage(int msgId) {
        messageTime = frameTime;
        message = getString(msgId);
    }

    private static void drawChoiceButtons(int yesLabel, int noLabel, int fillVor, boolean enabledY, boolean enabledN, boolean enabledV) {
        if (fillVor == 0) {
            if (enabledY) {
                graphics.setColor(getPulseColor());
            } else {
                graphics.setColor(5347813);
            }
        } else {
            graphics.setColor(3172795);
        }
        graphics.fillRect(40, 193, 46, 12);
        if (fillVor == 1) {
            if (enabledY) {
                graphics.setColor(getPulseColor());
            } else {
                graphics.setColor(5347813);
            }
        } else {
            if (enabledV) {
                graphics.setColor(3172795);
            } else {
                graphics.setColor(4473924);
            }
        }
        graphics.fillRect(88, 193, 46, 12);
        graphics.setColor(BLACK);
        graphics.drawRect(40, 193, 46, 12);
        graphics.drawRect(88, 193, 46, 12);

        graphics.setColor(3242445);
        graphics.drawLine(41, 206, 87, 206);
        graphics.drawLine(87, 194, 87, 205);
        graphics.drawLine(89, 206, 135, 206);
        graphics.drawLine(135, 194, 135, 205);
        font.setPalette(FONT_UNBOLD);
        font.drawStringById(graphics,  yesLabel,  63, 199, 3);
        font.drawStringById(graphics,  noLabel,  111, 199, 3);
    }

    private static boolean hasOpenableAccount() {
        int count = 0;
        for (int s = 0; s < 7; s++) {
            // A value of <= 0 covers both never started (-1) and just settled (0). baseTable[s*3 +
            // 2] is the level required.
            if (bankAccounts[s * slotStride] <= 0 && baseTable[s * 3 + 2] <= maxTier) {
                count++;
            }
        }
        if (count > 0) {
            return true;
        }

        return false;
    }

    private static int findMissionStart() {
        if (selectedIndex < 0 && blockResult == 0) {
            if (chapter < 0) {
                return -1;
            }
            int picStart = chapter * 30;
            int picEnd = picStart + 30;
            for (int i = picStart; i < picEnd; i++) {
                // two flag bits per mission slot
                int flags = missionBits[i / 4] & 255;
                flags = (flags >> (i % 4 << 1) & 3);
                if (((flags & 1) == 1)) {
                    int cx = tileX(missionScripts[i - picStart][3], missionScripts[i - picStart][2]);
                    int cy = tileY(missionScripts[i - picStart][3], missionScripts[i - picStart][2]);
                    // Tile coordinates carry 8 fraction bits, so 6144 is a 24-pixel hit box.
                    if (player.overlaps(cx, cy, cx + 6144, cy + 6144)) {
                        // Global mission 0 is returned without starting the effect.
                        if (i != 0) {
                            animating = true;
                            effectTimer = 2000;
                            effectPhase = 1;
                            effectBarHeight = 0;
                        }
                        showTargetMarkers = true;
                        return i - picStart;
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    private static boolean isActionAllowed() {
        // Each commandConditions bit adds a blocking condition, and any single one forbids the action.
        if ((commandConditions & 2) == 2 && onFoot || (commandConditions & 1) == 1 && !onFoot || (commandConditions & 4) == 4 && player.countFollowers() != 0 || (commandConditions & 8) == 8 && wantedLevel > 0
                || (commandConditions & 0x10) == 16 && (player.attrs[0] != 4 || (player.flags & 0x800) == 0)) {
            return false;
        }
        return true;
    }

    private static void drawMissionMarkers() {
        markerTick++;

        if (scopeMode || blockResult != 0 || chapter < 0) {
            return;
        }
        if (selectedIndex >= 0) {
            if (missionCommand == 40 || missionCommand == 4 || missionCommand == 8 || missionCommand == 88) {
                // This is true only when no bit above the lowest five of commandConditions is set.
                boolean plainFlags = (commandConditions | 0x1f) == 31;
                boolean targetBlocked = (commandConditions & 2) == 2 && onFoot;
                boolean ridingBlocked = (commandConditions & 0x10) == 16 && (player.attrs[0] != 4 || (player.flags & 0x800) == 0);
                if (plainFlags && (targetBlocked || ridingBlocked)) {
                    return;
                }
                int rx = (markerX >> 8) + offsetX;
                int ry = (markerY >> 8) + offsetY;
                // The visible area is 176 by 180, and the top 12 rows are excluded.
                if (rx < 176 && rx + markerW >= 0 && ry < 180 && ry + markerH >= 12) {
                    if (markerDirection != 255 && markerDirection != -1) {
                        // Skipping every tenth tick makes the edge markers blink.
                        if (markerTick % 10 != 0) {
                            markerAnimation.setSequence(6 + (markerDirection >> 2));
                            for (int i = 0; i < 4; i++) {
                                if (markerDirection == 0) {
                                    markerAnimation.posX = rx + markerW;
                                    // The four markers sit at 1/8, 3/8, 5/8 and 7/8 along the
                                    // edge.
                                    markerAnimation.posY = ry + (i * 2 + 1) * markerH / 8;
                                } else if (markerDirection == 8) {
                                    markerAnimation.posX = rx;
                                    markerAnimation.posY = ry + (i * 2 + 1) * markerH / 8;
                                } else if (markerDirection == 4) {
                                    markerAnimation.posX = rx + (i * 2 + 1) * markerW / 8;
                                    markerAnimation.posY = ry;
                                } else {
                                    markerAnimation.posX = rx + (i * 2 + 1) * markerW / 8;
                                    markerAnimation.posY = ry + markerH;
                                }
                                markerAnimation.draw(graphics);
                            }
                        }
                    } else {
                        if (missionTarget != null && (missionTarget.flags & 0x800) != 0 && missionTarget != player) {
                            graphics.setColor(0xFFFF00);
                        }


                        else {
                            int b = sin(markerTick * 6 & 0xFF) * 255 / 256;
                            graphics.setColor(255, 127 + b / 3, 255);
                        }
                        for (int i = 0; i < 3; i++) {
                            graphics.drawArc(rx - 1 + i, ry - 1 + markerH / 4 + i, markerW + 2 - (i << 1), markerH / 2 + 2 - (i << 1), 0, 360);
                        }
                    }
                }
                int albertoGU = (prevMarkerX >> 8) + offsetX;
                int albertoGU2 = (prevMarkerY >> 8) + offsetY;

                if (albertoGU < 176 && albertoGU + prevMarkerW >= 0 && albertoGU2 < 180 && albertoGU2 + prevMarkerH >= 12) {
                    // The base ring is drawn only on ticks 1 and 3. From tick 3 onward, other
                    // ticks clear the base point to -1.
                    if (markerTick != 1 && markerTick != 3) {
                        if (markerTick > 2) {
                            prevMarkerX = -1;
                            prevMarkerY = -1;
                            return;
                        }
                    } else {
                        graphics.setColor(WHITE);
                        if ((missionCommand != 8 || (commandConditions & 2) == 0 || (commandConditions & 4) != 0) && missionCommand != 88) {
                            graphics.fillArc(albertoGU - 1, albertoGU2 - 1 + prevMarkerH / 4, prevMarkerW + 2, prevMarkerH / 2 + 2, 0, 360);
                            return;
                        }
                    }
                }
            }
        } else {
            int picStart = chapter * 30;
            int picEnd = picStart + 30;
            for (int i = picStart; i < picEnd; i++) {
                int flags = (missionBits[i / 4] & 255) >> (i % 4 << 1);

                if (((flags & 1) == 1)) {
                    short tileRow = missionScripts[i - picStart][3];
                    short tileCol = missionScripts[i - picStart][2];
                    int tx = tileX(tileRow, tileCol) >> 8;
                    int ty = tileY(tileRow, tileCol) >> 8;

                    int sx = tx + offsetX;
                    int sy = ty + offsetY;
                    if (sx <= 176 && sx + 26 + 2 >= 0 && sy <= 180 && sy + 14 + 2 >= 12) {
                        int b = sin(markerTick * 6 & 0xFF) * 255 / 256;
                        graphics.setColor(127 + b / 2, 191 + b / 4, 255);


                        // In display mode 10 a filled box replaces the rings and the icon.
                        if (gameState == 10) {
                            graphics.fillRect(sx, sy, 26, 14);
                        }


                        else {
                            for (int d = 0; d < 3; d++) {
                                graphics.drawArc(sx + d, sy + d + 6, 26 - (d << 1), 14 - (d << 1), 0, 360);
                            }
                            int images = missionScripts[i - picStart][4];
                            if (images >= 0) {
                                int iconY = sy - ((8 * sin(markerTick * 10 & 0xFF) / 3 >> 8) + 16);
                                images += 2;
                                markerAnimation.setSequence(images);
                                markerAnimation.posX = sx + 13;
                                markerAnimation.posY = iconY + 14 + 6;
                                markerAnimation.draw(graphics);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawObjectivePointers() {
            if (!scopeMode && blockResult == 0 && chapter >= 0 && !playerDead && !playerBusted
                            && !sceneHeld) {
                    if (selectedIndex >= 0) {
                            if (missionCommand == 40 || missionCommand == 4 || missionCommand == 8 || missionCommand == 88) {
                                    // 1 only when no bit above the low five is set in commandConditions.
                                    int flagsClear = (commandConditions | 31) == 31 ? 1 : 0;
                                    int needsActive = (commandConditions & 2) == 2 && onFoot ? 1 : 0;
                                    int needsPlayer = (commandConditions & 16) == 16 && (player.attrs[0] != 4 || (player.flags & 2048) == 0)
                                                    ? 1
                                                    : 0;
                                    // The dot is drawn when a high flag bit is set, or when neither the onFoot condition nor
                                    // the player condition holds.
                                    if (flagsClear == 0 || needsActive == 0 && needsPlayer == 0) {
                                            graphics.setColor(16711935);
                                            graphics.setClip(0, 0, 176, 208);
                                            drawDot((markerX >> 8) - blockOriginX + markerW / 2,
                                                            (markerY >> 8) - blockOriginY + markerH / 2, true);
                                    }

                                    // Brightness pulses with the tick counter.
                                    int pulse = (int) ((frameTick & 15L) * 255L / 15L);
                                    // pulse runs 0 to 255 over 16 ticks; for example tick 8 gives 8 * 255 / 15 =
                                    // 136.
                                    graphics.setColor(pulse, 0, pulse);
                                    // markerX and markerY are 8-bit fixed point while markerW and markerH are
                                    // pixels, so the half size is shifted up. 3072 is 12 << 8, placing the arrow 12
                                    // pixels above the centre.
                                    drawArrow(markerX + (markerW / 2 << 8), markerY + (markerH / 2 << 8) - 3072,
                                                    true, false, false, true);
                                    // Only missionCommand 40 goes on to also mark the hover target or the flagged actors.
                                    if (missionCommand != 40) {
                                            return;
                                    }
                            }

                            if (missionTarget != null && (missionTarget.flags & 2048) != 0) {
                                    if (missionCommand != 1 && missionCommand != 2 && missionCommand != 3) {
                                            graphics.setColor(16776960);
                                    } else {
                                            graphics.setColor(16711680);
                                    }

                                    graphics.setClip(0, 0, 176, 208);
                                    int targetX = missionTarget.centerX();
                                    int targetY = missionTarget.centerY();
                                    drawDot((targetX >> 8) - blockOriginX, (targetY >> 8) - blockOriginY, true);
                                    int pulse = (int) ((frameTick & 15L) * 255L / 15L);
                                    if (missionCommand != 1 && missionCommand != 2 && missionCommand != 3) {
                                            graphics.setColor(pulse, pulse, 0);
                                    } else {
                                            graphics.setColor(pulse, 0, 0);
                                    }

                                    drawArrow(targetX, targetY - 3072, false, false, false, missionCommand != 40);
                                    return;
                            }

                            // States 96 and 144 draw no actor markers.
                            if (missionCommand == 96 || missionCommand == 144) {
                                    return;
                            }

                            int drawnFirst = 0;

                            for (int group = 0; group < 4; ++group) {
                                    for (Actor actor = actorLists[group]; actor != null; actor = actor.next) {
                                            if ((actor.flags & 2048) == 2048 && actor != player) {
                                                    if (missionCommand == 2 && actor.attrs[0] == 9 || missionCommand == 3) {
                                                            graphics.setColor(16711680);
                                                    } else {
                                                            graphics.setColor(16776960);
                                                    }

                                                    graphics.setClip(0, 0, 176, 208);
                                                    int actorX = actor.centerX();
                                                    int actorY = actor.centerY();
                                                    drawDot((actorX >> 8) - blockOriginX, (actorY >> 8) - blockOriginY, true);
                                                    int pulse = (int) ((frameTick & 15L) * 255L / 15L);
                                                    if (missionCommand == 2 && actor.attrs[0] == 9 || missionCommand == 3) {
                                                            graphics.setColor(pulse, 0, 0);
                                                    } else {
                                                            graphics.setColor(pulse, pulse, 0);
                                                    }

                                                    // Only the first marked actor gets true as the last argument, and none
                                                    // does in missionCommand 40.
                                                    drawArrow(actorX, actorY - 3072, false, false, false, drawnFirst == 0 && missionCommand != 40);
                                                    if (drawnFirst == 0) {
                                                            drawnFirst = 1;
                                                    }
                                            }
                                    }
                            }
                    } else {
                            // Each chapter owns 30 mission entries, two bits per entry.
                            int first = chapter * 30;
                            int end = first + 30;

                            for (int entry = first; entry < end; ++entry) {
                                    // Tests the low bit of the entry's two-bit pair. Example: entry 37 reads byte 9,
                                    // shifted right by (37 % 4) * 2 = 2.
                                    if (((missionBits[entry / 4] & 255) >> (entry % 4 << 1) & 1) == 1) {
                                            short row = missionScripts[entry - first][3];
                                            short col = missionScripts[entry - first][2];
                                            int markX = tileX(row, col) >> 8;
                                            int markY = tileY(row, col) >> 8;
                                            graphics.setColor(41215);
                                            graphics.setClip(0, 0, 176, 208);
                                            drawDot(markX - blockOriginX, markY - blockOriginY, true);
                                            // + binds tighter than <<, so this is (markX + 12) << 8, back to 8-bit fixed
                                            // point. Entries 20 to 29 of a chapter pass true in the fifth argument.
                                            drawArrow(markX + 12 << 8, markY + 12 << 8, false, true, entry - first >= 20, false);
                                    }
                            }
                    }
            }
    }

    public static void updateRaceRank(Actor actor) {
            // An index at or past the end of the actor's mapBytes row, and above the threshold, forces
            // the top priority before the re-sort.
            if (actor.attrs[16] >= mapBytes[actor.attrs[2]].length && actor.attrs[16] > playerWaypoint) {
                    rivalProgress = Byte.MAX_VALUE;
            }

            sortRaceRanks();
    }

    private static void sortRaceRanks() {
            for (int outer = 0; outer < 3; ++outer) {
                    for (int inner = outer + 1; inner < 4; ++inner) {
                            // Descending sort of the four raceProgress entries; raceActors are swapped in step so each actor
                            // stays paired with its counter.
                            if (raceProgress[outer] < raceProgress[inner]) {
                                    byte count = raceProgress[outer];
                                    raceProgress[outer] = raceProgress[inner];
                                    raceProgress[inner] = count;
                                    Actor slot = raceActors[outer];
                                    raceActors[outer] = raceActors[inner];
                                    raceActors[inner] = slot;
                            }
                    }
            }

            // rivalProgress is only ever raised here, never lowered; updateRaceRank can also push it to
            // Byte.MAX_VALUE.
            for (int index = 0; index < 4; ++index) {
                    if (raceActors[index] != player && rivalProgress < raceProgress[index]) {
                            rivalProgress = raceProgress[index];
                    }
            }

            byte playerSlot;
            // Precondition: player must be in one of the raceActors, or this scan runs past the end of the
            // array. Event 8 never removes the player, because that case aborts the block first.
            for (playerSlot = 0; raceActors[playerSlot] != player; ++playerSlot) {
            }

            // redrawFlags bit 4 is raised only when the player's rank actually changes.
            if (playerRank != playerSlot) {
                    playerRank = playerSlot;
                    redrawFlags |= 4;
            }
    }

    public static void dispatchEvent(Actor actor, int event) {
            if (actorCount > 0) {
                    for (int index = 0; index < actorCount; ++index) {
                            if (event == 1) {
                                    companions[index].performAction(1, actor);
                                    // -2097409 is ~(2097152 | 256): both flags are cleared on every item.
                                    companions[index].flags &= -2097409;
                            } else if (event == 2) {
                                    companions[index].performAction(514, actor);
                                    companions[index].updateFrame();
                            } else if (event == 4 && aimTarget != null && ((aimTarget.flags & 2048) == 2048
                                            || aimTarget.attrs[6] == 7 || aimTarget.attrs[6] == 5)) {
                                    companions[index].setState((byte) 3, aimTarget);
                            }
                    }
            }

            // With no selection only the item broadcast above takes place.
            if (selectedIndex < 0) {
                    return;
            }

            // A dead item that is still flagged 2048 ends the block.
            if (actorCount > 0 && actor.stats[0] <= 0) {
                    for (int index = 0; index < actorCount; ++index) {
                            if (actor == companions[index] && (actor.flags & 2048) != 0) {
                                    abortBlock();
                                    return;
                            }
                    }
            }

            // Flag 4096 is set by type 3 level records and cleared by type 6 and 7 records, so it marks
            // actors whose death ends the block.
            if ((actor.flags & 4096) == 4096 && actor.stats[0] <= 0) {
                    abortBlock();
                    return;
            }

            if (scopeMode && (actor.attrs[6] == 2 || actor.attrs[6] == 3) && actor.stats[0] <= 0) {
                    abortBlock();
                    return;
            }

            if (blockResult != 0) {
                    return;
            }

            short[] script = missionScripts[selectedIndex];
            // script[pos + 1] holds the same condition bits that drawObjectivePointers tests in commandConditions.
            int pos = scriptPos + 1;
            if (actor == player) {
                    if (raceMode && event == 8) {
                            abortBlock();
                            return;
                    }

                    switch (event) {
                            case 1:
                                    if (missionCommand == 32 && (actor.flags & 2048) != 0) {
                                            missionTarget = null;
                                            eventLabel = "";
                                            runScript();
                                            return;
                                    }
                                    break;
                            case 2:
                                    if (missionCommand == 4 && (actor.flags & 16384) != 0 && actor.overlaps(markerX, markerY,
                                                    markerX + (markerW << 8), markerY + (markerH << 8))) {
                                            missionBarValue = 7000;
                                            missionBarMax = 7000;
                                            missionBarLabel = getString(69);
                                            actor.flags |= 4;
                                            redrawFlags |= 32;
                                    }
                                    break;
                            default:
                                    break;
                    }
            }

            if ((actor.flags & 2048) == 0) {
                    return;
            }

            if (raceMode) {
                    if (event == 8) {
                            for (int index = 0; index < raceActors.length; ++index) {
                                    if (raceActors[index] == actor) {
                                            raceActors[index] = null;
                                            // A counter of -1 sorts the freed slot below every live one.
                                            raceProgress[index] = -1;
                                            sortRaceRanks();
                                    }
                            }
                    }
                    return;
            }

            // A body is no longer one of those the block waits for (states 2 and 168).
            if (actor.stats[0] <= 0) {
                    actor.flags &= ~0x800;
            }

            switch (missionCommand) {
                    case 1:
                    case 2:
                    case 3:
                            if (actor.stats[0] <= 0) {
                                    if (actor == missionTarget) {
                                            missionTarget = null;
                                    }

                                    short condition;
                                    // Same test as in drawObjectivePointers: bit 2 with onFoot set, bit 1 with onFoot clear,
                                    // or bit 16 while the player lacks type 4 or flag 2048.
                                    if (((condition = script[pos + 1]) & 2) == 2 && onFoot || (condition & 1) == 1 && !onFoot
                                                    || (condition & 16) == 16 && (player.attrs[0] != 4 || (player.flags & 2048) == 0)) {
                                            abortBlock();
                                            return;
                                    }
                            }
                            return;
                    case 4:
                    case 32:
                    case 40:
                    case 48:
                            // In these states only a dead actor with both of the two low flag bits set ends the
                            // block.
                            if ((actor.flags & 3) == 3 && actor.stats[0] <= 0) {
                                    if (actor == missionTarget) {
                                            missionTarget = null;
                                    }
                                    break;
                            }
                            return;
                    case 8:
                            // State 8 ends the block only when a type 6 actor dies and bit 2 of the condition is
                            // set.
                            if (actor.attrs[0] == 6 && actor.stats[0] <= 0 && (script[pos + 1] & 2) == 2) {
                                    break;
                            }
                            return;
                    default:
                            return;
            }

            abortBlock();
    }

    private static void releaseVehicles(int unused) {
            Actor following;
            for (Actor actor = actorLists[LIST_VEHICLE]; actor != null; actor = following) {
                    // The next link is read before the release, so the walk does not rely on the released
                    // actor's link.
                    following = actor.next;
                    releaseActor(LIST_VEHICLE, actor);
            }

            // Group 3 is left empty after the release.
            actorLists[LIST_VEHICLE] = null;
    }

    private static void resetPeopleStates(int unused) {
            for (Actor actor = actorLists[LIST_PEOPLE]; actor != null; actor = actor.next) {
                    // attrs[6] values of 2 are kept; all others are reset to 0.
                    if (actor.attrs[6] != 2) {
                            actor.attrs[6] = 0;
                    }
            }
    }

    // Each event record starts with its length, followed by its type and arguments.
    private static void runEventList(int level) {
            short[] events = eventData[level];
            Actor actor = null;
            // y outlives each record: a type 1 record is initialised with the y of the last type 0, 2, 3
            // or 4 record before it, or 0 if there was none.
            int y = 0;
            short length;

            // Each record is a length word, then the type word and its arguments; the length counts the
            // type and arguments but not itself, so the next record starts at pos + 1 + length. The
            // `continue` in types 5 to 12 still advances pos this way but skips the script-id step at
            // the end.
            for (int pos = 0; pos < events.length; pos += length) {
                    length = events[pos];
                    pos++;
                    switch (events[pos]) {
                            case 0: {
                                    int x = (tileX(events[pos + 3], events[pos + 2]) >> 8) +
                                                    tileW(events[pos + 3], events[pos + 2]) / 2;
                                    y = (tileY(events[pos + 3], events[pos + 2]) >> 8) +
                                                    tileH(events[pos + 3], events[pos + 2]) / 2;
                                    actor = allocActor(LIST_VEHICLE);
                                    // carTypes holds three shorts per route entry, a sprite index and then a
                                    // frame.
                                    short spriteIndex = carTypes[events[pos + 1] * 3];
                                    short frame = carTypes[events[pos + 1] * 3 + 1];
                                    actor.init((byte) 6, x, y, sprites[spriteIndex], frame, (byte) 1, 2051, 3300, 500, 40, -1);
                                    actor.setFacing(events[pos + 4]);
                                    if (events[pos + 1] == 0) {
                                            actor.flags |= 32;
                                    }

                                    actor.attrs[8] = (byte) events[pos + 5];
                                    // The record's mode word: 1 plays action 27, 2 gives 35 hit points, 3 gives 400,
                                    // 4 only sets a flag, 5 gives 32000.
                                    if (events[pos + 6] == 1) {
                                            actor.flags |= 4;
                                            actor.setAction(27);
                                    } else if (events[pos + 6] == 2) {
                                            actor.flags |= 16384;
                                            actor.stats[1] = 35;
                                            actor.stats[0] = 35;
                                    } else if (events[pos + 6] == 3) {
                                            actor.stats[1] = 400;
                                            actor.stats[0] = 400;
                                            actor.flags |= 65536;
                                    } else if (events[pos + 6] == 4) {
                                            actor.flags |= 32768;
                                    } else if (events[pos + 6] == 5) {
                                            actor.stats[1] = 32000;
                                            actor.stats[0] = 32000;
                                            actor.flags |= 4;
                                    }

                                    actor.attrs[14] = (byte) events[pos + 1];
                                    actor.flags |= 1048576;
                                    removeCarsTouching(actor);
                                    break;
                            }
                            case 1: {
                                    short spriteIndex = carTypes[events[pos + 1] * 3];
                                    short frame = carTypes[events[pos + 1] * 3 + 1];
                                    actor = allocActor(LIST_VEHICLE);
                                    actor.init((byte) 7, -1, y, sprites[spriteIndex], frame, (byte) 1, 2051, 3300, 500, 40, events[pos + 5]);
                                    if (events[pos + 1] == 0) {
                                            actor.flags |= 32;
                                    }

                                    actor.attrs[6] = (byte) events[pos + 6];
                                    short row = events[pos + 3];
                                    short col = events[pos + 2];
                                    int cell = -1;
                                    // >> binds tighter than ^, so this is (events[pos + 4] >> 2) ^ 2. Example: 4
                                    // gives 1 ^ 2 = 3, 0 gives 2.
                                    int side = events[pos + 4] >> 2 ^ 2;
                                    if (row >= 0 && col >= 0) {
                                            cell = cellInfo[row][col * 7 + 2];
                                            actor.setFacing(events[pos + 4]);
                                            actor.placeAtExit(row, col, side);
                                    } else {
                                            actor.setFacing(events[pos + 4]);
                                            actor.moveTo(row, col);
                                    }

                                    actor.updateFrame();
                                    actor.attrs[15] = actor.attrs[1];
                                    actor.setRoute(row, col, side);
                                    // - binds tighter than <<: facing 4 gives (256 - 64) << 8 = 49152.
                                    actor.angle = 256 - (actor.attrs[1] << 4) << 8;
                                    if (raceMode) {
                                            // Line the actors up in formation behind one another.
                                            int min = Math.min(actor.stats[4], actor.stats[5]);
                                            int max = Math.max(actor.stats[4], actor.stats[5]);
                                            // Actor n sits (n + 2) times twice the larger size along its facing, odd
                                            // indices shifted sideways by 1.5 times the smaller size. Speed-like stats
                                            // change by 10% per index: index 0 gains 10%, index 1 is unchanged, index 2
                                            // loses 10%.
                                            int span = max << 1;
                                            int dirX = Actor.directions[actor.attrs[1] << 1] > 0 ? 1 : (Actor.directions[actor.attrs[1] << 1] == 0 ? 0 : -1);
                                            int dirY = Actor.directions[(actor.attrs[1] << 1) + 1] > 0 ? 1 : (Actor.directions[(actor.attrs[1] << 1) + 1] == 0 ? 0 : -1);
                                            actor.x += dirX * (nextScriptId + 2) * span;
                                            actor.y += dirY * (nextScriptId + 2) * span;
                                            if ((nextScriptId & 1) != 0) {
                                                    actor.x += dirY * (min * 3) / 2;
                                                    actor.y += dirX * (min * 3) / 2;
                                            }

                                            actor.stats[6] += (1 - nextScriptId) * (actor.stats[6] / 10);
                                            actor.stats[7] -= (nextScriptId - 1) * (actor.stats[7] / 10);
                                            // nextScriptId must stay within the raceActors array.
                                            raceActors[nextScriptId] = actor;
                                    } else if (cell != -1 && (cell & 2 << (side << 1)) != 0) {
                                            // Step towards the neighbouring cell until no other actor overlaps.
                                            short neighbour = Actor.exitInfo(row, col, side);
                                            // Row is in the high byte and column in the low byte; a row that reads
                                            // negative as a byte means there is no neighbour.
                                            byte neighbourRow = (byte) (neighbour >>> 8);
                                            short neighbourCol;
                                            int dx;
                                            int dy;
                                            int step;
                                            if ((neighbourCol = (short) (neighbour & 255)) >= 0 && neighbourRow >= 0) {
                                                    dx = Actor.exitX(neighbourRow, neighbourCol, side, 0) - actor.x;
                                                    dy = Actor.exitY(neighbourRow, neighbourCol, side, 0) - actor.y;
                                                    step = 0;
                                            } else {
                                                    dx = 0;
                                                    dy = 0;
                                                    step = 5;
                                            }

                                            boolean blocked;
                                            int startX = actor.x;
                                            int startY = actor.y;
                                            do {
                                                    actor.x = startX + dx * step / 5;
                                                    actor.y = startY + dy * step / 5;
                                                    blocked = false;

                                                    for (Actor other = actorLists[LIST_VEHICLE]; other != null; other = other.next) {
                                                            if (other != actor && other.collides(actor)) {
                                                                    blocked = true;
                                                                    break;
                                                            }
                                                    }
                                            } while (++step <= 5 && blocked);
                                    }

                                    actor.attrs[8] = (byte) events[pos + 5];
                                    actor.attrs[14] = (byte) events[pos + 1];
                                    removeCarsTouching(actor);
                                    break;
                            }
                            case 2:
                            case 3: {
                                    int x = (tileX(events[pos + 4], events[pos + 3]) >> 8) +
                                                    tileW(events[pos + 4], events[pos + 3]) / 2;
                                    y = (tileY(events[pos + 4], events[pos + 3]) >> 8) +
                                                    tileH(events[pos + 4], events[pos + 3]) / 2;
                                    actor = allocActor(LIST_PEOPLE);
                                    if (events[pos] == 2) {
                                            actor.init((byte) 9, x, y, sprites[events[pos + 1]], events[pos + 2], (byte) 1, 2049, pedestrianSpeeds[0], 85, 35, events[pos + 7]);
                                    } else {
                                            // 6145 adds flag 4096 to the 2049 used by type 2 records.
                                            actor.init((byte) 9, x, y, sprites[events[pos + 1]], events[pos + 2], (byte) 1, 6145, pedestrianSpeeds[0], 85, 35, events[pos + 7]);
                                    }

                                    actor.attrs[3] = (byte) events[pos + 5];
                                    if (actor.attrs[2] >= 0) {
                                            actor.startAnimation();
                                    }

                                    if (actor.attrs[3] > 0) {
                                            actor.attrs[8] = (byte) (actor.attrs[3] - 1);
                                    }

                                    actor.setState((byte) events[pos + 6], player);
                                    // Behaviours 0 and 2 clear flag 2048, so these actors get no marker and no
                                    // script id.
                                    if (events[pos + 6] == 0) {
                                            actor.flags &= -2049;
                                    }

                                    if (events[pos + 6] == 2) {
                                            actor.flags &= -2049;
                                            if (!scopeMode) {
                                                    actor.stats[7] = 1536;
                                            }
                                    }

                                    // A record of length 9 carries one word more than usual and sets attrs[18].
                                    if (length == 9) {
                                            actor.attrs[18] = 1;
                                    }
                                    break;
                            }
                            case 4: {
                                    int x = (tileX(events[pos + 4], events[pos + 3]) >> 8) +
                                                    tileW(events[pos + 4], events[pos + 3]) / 2;
                                    y = (tileY(events[pos + 4], events[pos + 3]) >> 8) +
                                                    tileH(events[pos + 4], events[pos + 3]) / 2;
                                    actor = allocActor(LIST_PICKUP);
                                    actor.init((byte) 2, x, y, sprites[events[pos + 1]], events[pos + 2], (byte) 0, 2048);
                                    actor.stats[9] = events[pos + 5];
                                    // Once playerCash has reached the stored value, a kind 6 pickup's value becomes
                                    // 100.
                                    if (actor.attrs[12] == 6 && playerCash >= actor.stats[9]) {
                                            actor.stats[9] = 100;
                                    }
                                    break;
                            }
                            case 5:
                                    for (actor = actorLists[LIST_PEOPLE]; actor != null; actor = actor.next) {
                                            if ((actor.flags & 2048) != 0 && actor.scriptId == events[pos + 1]) {
                                                    missionTarget = actor;
                                                    break;
                                            }
                                    }

                                    // Group 3 is searched only when group 2 has no match.
                                    if (actor == null) {
                                            for (actor = actorLists[LIST_VEHICLE]; actor != null; actor = actor.next) {
                                                    if ((actor.flags & 2048) != 0 && actor.scriptId == events[pos + 1]) {
                                                            missionTarget = actor;
                                                            break;
                                                    }
                                            }
                                    }

                                    if (actor != null) {
                                            actor.attrs[2] = (byte) events[pos + 2];
                                            if (actor.attrs[0] == 6) {
                                                    actor.attrs[0] = 7;
                                            }

                                            actor.attrs[16] = 0;
                                    }
                                    continue;
                            case 6:
                            case 7: {
                                    boolean found = false;

                                    for (int group = 0; group < 4 && !found; ++group) {
                                            actor = actorLists[group];

                                            while (actor != null) {
                                                    if ((actor.flags & 2048) == 0 || actor.scriptId != events[pos + 1]) {
                                                            actor = actor.next;
                                                            continue;
                                                    }

                                                    // Type 7 clears flag 4096 only; type 6 also clears 2048 (-6145 is
                                                    // ~6144).
                                                    if (events[pos] == 7) {
                                                            actor.flags &= -4097;
                                                    } else {
                                                            actor.flags &= -6145;
                                                    }

                                                    found = true;
                                                    break;
                                            }
                                    }
                                    continue;
                            }
                            case 8:
                                    maxPedestrians = events[pos + 1];
                                    continue;
                            case 9:
                                    maxTraffic = events[pos + 1];
                                    continue;
                            case 10:
                                    policePercent = events[pos + 1];
                                    continue;
                            case 11: {
                                    // wantedLevel is 1-based into levelLimits; 0 means wantedPoints is 0.
                                    if ((wantedLevel = events[pos + 1]) > 0) {
                                            wantedPoints = levelLimits[wantedLevel - 1];
                                    } else {
                                            wantedPoints = 0;
                                    }

                                    redrawFlags |= 16;
                                    continue;
                            }
                            case 12:
                                    showTargetMarkers = events[pos + 1] == 1;
                                    continue;
                            default:
                                    break;
                    }

                    // Only actors still carrying flag 2048 take the next nextScriptId as their script id, so
                    // records that cleared that flag do not use up an id.
                    if (actor != null && (actor.flags & 2048) != 0) {
                            actor.scriptId = nextScriptId++;
                    }
            }
    }

    /**
     * A negative type matches any type. Only actors flagged 2048 are found; the first match wins,
     * and null means none.
     */
    public static Actor findScriptActor(int group, int type, int id) {
            for (Actor actor = actorLists[group]; actor != null; actor = actor.next) {
                    if ((type < 0 || actor.attrs[0] == type) && (actor.flags & 2048) == 2048 &&
                                    actor.scriptId == id) {
                            return actor;
                    }
            }

            return null;
    }

    private static void runScript() {
        // A loadStep of -1 means no script block is running; finishBlock sets it when a block
        // completes.
        if (selectedIndex < 0) return;

        // SKIP THE CURRENT COMMAND
        scriptPos += missionScripts[selectedIndex][scriptPos] + 1;
        // Each command is stored as its length followed by that many words, so the position skips
        // the length word plus the words it counts. For example, with scriptPos 0 and a stored
        // length of 3, scriptPos becomes 4 and the command code is read at 5.
        final int pos = scriptPos + 1;

        // While the waypoint walk is running, a walk that has stopped early or is marked 127
        // cancels the whole block instead of running the next command.
        if (raceMode && (rivalProgress > playerWaypoint || rivalProgress == 127)) {
            loadStep = 0;
            abortBlock();
            return;
        }

        // Running past the end of the table completes the block. During a walk the player is reset
        // first.
        if (pos > missionScripts[selectedIndex].length) {
            if (raceMode) player.setState(0, null);

            finishBlock();
            return;
        }

        final short[] args = missionScripts[selectedIndex];
        final int previousState = missionCommand;
        missionCommand = args[pos];

        // The word after the command code is kept for later use. Commands without arguments at the
        // table's end leave 0.
        if (pos + 1 < missionScripts[selectedIndex].length) {
            commandConditions = args[pos + 1];
        } else {
            commandConditions = 0;
        }

        switch (missionCommand) {
        case 1: {
            // The commands that call runScript() again take effect at once and carry on with the
            // next command in the same call. A run of such commands nests one call per command.
            missionTarget = findScriptActor(2, -1, args[pos + 2]);
            markMissionTarget();
            break;
        }

        case 2:
        case 24: {
            missionTarget = null;
            markerX = -65535;
            markerY = -65535;
            break;
        }

        case 3: {
            missionTarget = findScriptActor(3, -1, args[pos + 2]);
            if (missionTarget == null) {
                // If no matching actor exists, this command is skipped rather than ending the
                // block.
                runScript();
                break;
            }
            missionTarget.flags |= 4;
            markMissionTarget();
            break;
        }

        case 4: {
            markSpot(args[pos + 3], args[pos + 2]);
            // Without a suitable script actor, the first actor in list 3 that is both linked
            // (0x800) and has 0x4000 set becomes the timer source. Its values[0] and values[1]
            // feed the timer.
            if (missionTarget == null || missionTarget.attrs[0] != 4) {
                // LOOK FOR A LINKED ACTOR
                for (Actor a = actorLists[LIST_VEHICLE]; a != null; a = a.next) {
                    if ((a.flags & 0x800) == 2048 && (a.flags & 0x4000) != 0) {
                        missionTarget = a;
                        break;
                    }
                }
            }
            missionBarValue = missionTarget.stats[0];
            missionBarMax = missionTarget.stats[1];
            missionBarLabel = getString(75);
            break;
        }

        case 8: {
            markSpot(args[pos + 3], args[pos + 2]);
            missionTarget = null;
            break;
        }

        case 16: {
            missionTarget = findScriptActor(0, 2, args[pos + 2]);
            markMissionTarget();
            break;
        }

        case 32: {
            // This command reads its id from pos + 1, unlike the neighbouring commands, and
            // cancels the block when no actor matches.
            missionTarget = findScriptActor(3, -1, args[pos + 1]);
            if (missionTarget == null) {
                abortBlock();
                return;
            }
            markMissionTarget();
            break;
        }

        case 40: {
            markSpot(args[pos + 3], args[pos + 2]);
            missionTarget = null;
            break;
        }

        case 48: {
            if (missionTarget == null) {
                missionTarget = findScriptActor(3, -1, args[pos + 2]);
            }
            // The total is twice the limit, 3000 against 1500.
            missionBarValue = 1500;
            missionBarMax = 1500 << 1;
            missionBarLabel = getString(73);
            break;
        }

        case 56: {
            // An expired or negative timer restarts from zero before the seconds are added. An
            // argument of 5 adds 5000.
            if (actionTimer <= 0) {
                actionTimer = 0;
                missionBarMax = 0;
            }
            actionTimer += args[pos + 1] * 1000;
            if (missionBarValue < 0) {
                missionBarMax += args[pos + 1] * 1000;
                missionBarLabel = getString(args[pos + 2]);
            }
            runScript();
            break;
        }

        case 64: {
            actionTimer = 0;
            missionBarValue = -1;
            runScript();
            break;
        }

        case 72: {
            actionTimer = args[pos + 1] * 1000;
            missionBarValue = -1;
            missionBarLabel = "";
            missionBarMax = 0;
            missionBarShown = false;
            break;
        }

        // WALK ALONG WAYPOINTS
        case 80: {
            // A walk starts at the first waypoint; rivalProgress -1 means no end has been reached yet.
            racePath = args[pos + 2];
            playerWaypoint = 0;
            rivalProgress = -1;
            markWaypoint();
            // Within each group of 30 steps, steps 20 to 29 skip the walk and only reset the
            // scroll. The block stays on this command.
            if (selectedIndex % 30 >= 20) {
                zonePromptOpen = true;
                phase = 0;
                return;
            }
            saveCompanionHealth();
            raceMode = true;
            cursorRow = currentLevel;
            setState(6);
            return;
        }

        case 88: {
            actionTimer = 4000;
            rivalProgress = -1;
            break;
        }

        // MESSAGE
        case 96: {
            // A message that follows another message or a choice starts at scroll 8 instead of 0.
            if (previousState != 96 && previousState != 144) {
                phase = 0;
            } else {
                phase = 8;
            }

            caption = getString(args[pos + 1]);
            textScroll = 0;
            if (!scopeMode) {
                // Inside the map view the type is always 1, so frameSuspended is never raised from there.
                badgeIndex = args[pos + 2];
            } else {
                badgeIndex = 1;
            }
            if (badgeIndex == 20) {
                frameSuspended = true;
            }
            break;
        }

        case 112: {
            sceneIndex = args[pos + 1];
            scenePos = -1;
            runSceneStep();
            scenePlaying = true;

            if ((player.flags & 0x100) == 0) {
                player.setState(0, null);
            }

            player.flags &= ~0xc0;
            player.idle();
            break;
        }

        // PROMPT
        case 128: {
            promptSpot = args[pos + 1];
            promptCell = args[pos + 2];
            promptCount = args[pos + 4];
            // Counts from 0 to 9 are shown as a digit; any larger count is shown as '#'.
            if (promptCount < 10) {
                eventLabel = getString(args[pos + 3]) + "\n'" + promptCount + "'";
            } else {
                eventLabel = getString(args[pos + 3]) + "\n'#'";
            }
            runScript();
            break;
        }

        // CHOICE
        case 144: {
            if (previousState != 96 && previousState != 144) {
                phase = 0;
            } else {
                phase = 8;
            }

            choiceQuestion = getString(args[pos + 1]);
            choiceJumpText = getString(args[pos + 2]);
            choiceStayText = getString(args[pos + 3]);
            choiceJumpStage = args[pos + 4];
            badgeIndex = args[pos + 5];
            break;
        }

        // MAP VIEW
        case 160: {
            // Coordinates are pixels shifted left by 8. 45056 is 176 << 8 and 46080 is 180 << 8,
            // so the map is drawn centred half a screen past the origin. The view is then reset to
            // the origin itself.
            player.flags = 2;
            nearestCar = null;
            aimTarget = null;
            redrawFlags = 255;
            cameraFixedX = tileX(args[pos + 3], args[pos + 2]);
            cameraFixedY = tileY(args[pos + 3], args[pos + 2]);
            player.x = cameraFixedX + 45056;
            player.y = cameraFixedY + 46080;
            cameraPixelX = ((cameraFixedX + player.x) >> 8) / 2;
            cameraPixelY = ((cameraFixedY + player.y) >> 8) / 2;
            updateCornerCells();
            cameraPixelX = cameraFixedX >> 8;
            cameraPixelY = cameraFixedY >> 8;
            // The player is placed at the centre of the target frame, offset by half its width and
            // height in pixels, shifted into the same 8.8 form.
            player.x = tileX(args[pos + 5], args[pos + 4]) + ((tileW(args[pos + 5], args[pos + 4]) / 2) << 8);
            player.y = tileY(args[pos + 5], args[pos + 4]) + ((tileH(args[pos + 5], args[pos + 4]) / 2) << 8);
            // scopeMode must be set before initView so that the round mask is built.
            scopeMode = true;
            initView(70, 72, 36, 36, 5, 2, 3000, 500);
            runScript();
            break;
        }

        case 168: {
            missionBarMax = actionTimer = args[pos + 1] * 1000;
            missionBarValue = -1;
            missionBarLabel = getString(77);
            break;
        }

        case 176: {
            runEventList(args[pos + 1]);
            runScript();
            break;
        }

        case 184: {
            // At most the current balance is taken, so a non-negative balance never drops below
            // zero. An argument of 3 with a balance of 1200 subtracts 1200.
            addCash(-Math.min(args[pos + 1] * 1000, playerCash));
            refreshBalance(true);
            runScript();
            break;
        }

        case 192: {
            gameCompleted = true;
            runScript();
            return;
        }

        case 193: {
            sceneHeld = true;
            runScript();
            return;
        }

        case 194: {
            sceneHeld = false;
            releaseTaggedPeople();
            runScript();
            return;
        }

        default:
            break;
        } // END SWITCH

        // Commands that fall through to here request a redraw of part 0x20. Commands that return
        // early do not.
        redrawFlags |= 0x20;
    }

    private static void releaseTaggedPeople() {
        Actor next;
        for (Actor actor = actorLists[LIST_PEOPLE]; actor != null; actor = next) {
            // The next link is read first because releasing the actor unlinks it from the list.
            next = actor.next;

            if (actor.attrs[18] == 1) {
                actor.attrs[18] = 0;
                releaseActor(LIST_PEOPLE, actor);
            }
        }
    }

    private static void finishBlock() {
        // IF NOT FINISHED
        if (blockResult == 0) {
            // Runs once per block; blockResult stays non-zero until something outside this method
            // clears it.
            final short[] anims = blockTable[selectedIndex];

            // MARK THE CHAPTER'S FIRST CELL AS FINISHED
            if (selectedIndex == choiceJumpStage && choiceJumpStage != 0) {
                // missionBits holds 2 bits per cell and 4 cells per byte: 0 locked, 1 open, 2
                // finished. Cell n lives in byte n / 4 at bit (n % 4) * 2. Cell 37 uses byte 9,
                // bits 2 and 3.
                final int n = 1 + chapter * 30;
                final int k = n / 4;
                missionBits[k] &= ~(3 << ((n % 4) * 2));
                missionBits[k] |= (2 << ((n % 4) * 2));
            }

            // SET CELL AS FINISHED
            final int n = selectedIndex + chapter * 30;
            // Each chapter owns 30 consecutive cells, so the cell index is loadStep plus chapter *
            // 30.
            final int k = n / 4;
            missionBits[k] &= ~(3 << ((n % 4) * 2));
            missionBits[k] |= (2 << ((n % 4) * 2));

            blockResult = 1;

            // This holds only for the first cell of chapter 0. Level records are 11 bytes long,
            // with the cursor x at offset 6 and y at offset 5.
            if (selectedIndex == 0 && k == 0) {
                spawnSlot = levelFlags[currentLevel * 11 + 6];
                spawnCell = levelFlags[currentLevel * 11 + 5];
            }

            // loadStep is cleared before the actions run, so runScript does nothing from here on.
            selectedIndex = -1;
            lastCaption = "";

            // DO ACTIONS (each entry starts with its length)
            short step;
            // Each entry is [length, code, arguments...], and the length counts the code and its
            // arguments. The loop steps from the code position: for [2, 3, 17], the code is read
            // at 1 and the next entry starts at 3.
            for (int j = 0; j < anims.length; j += step) {
                step = anims[j];
                ++j;

                switch (anims[j]) {
                case 0: {
                    // The amount given here also becomes the block result, so a finished block may
                    // report values other than 1.
                    applyItem(6, anims[j + 1], false);
                    blockResult = anims[j + 1];

                    break;
                }

                case 2: {
                    final short item = anims[j + 1];
                    applyItem(item, 1, true);

                    break;
                }

                // OPEN CELL
                case 3: {
                    final short cellIndex = anims[j + 1];
                    missionBits[cellIndex / 4] &= ~(3 << ((cellIndex % 4) * 2));
                    missionBits[cellIndex / 4] |= (1 << ((cellIndex % 4) * 2));

                    break;
                }

                // LOCK CELL
                case 4: {
                    final short cellIndex = anims[j + 1];
                    missionBits[cellIndex / 4] &= ~(3 << ((cellIndex % 4) * 2));

                    break;
                }

                // EVENTS
                case 5: {
                    flagBits[anims[j + 1]] = 1;
                    refreshCellObjects(playerZone, cellIndex(player.x, player.y));

                    break;
                }

                // RESTART
                case 6: {
                    wantedPoints = 0;
                    wantedLevel = 0;
                    redrawFlags |= 0x10;

                    break;
                }

                case 7: {
                    zoneMarkersShown = anims[j + 1] > 0;

                    break;
                }

                default:
                    break;
                } // SWITCH
            }

            // The timer is set before clearMissionState, which clears the timer limit but leaves this
            // value alone.
            actionTimer = 5000;
            clearMissionState();
        }
    }

    static void abortBlock() {
        // IF NOT FINISHED
        if (blockResult == 0) {
            // The -1 result marks the block as failed and stops both finishBlock and a second
            // abort from running.
            blockResult = -1;
            actionTimer = 5000;

            // HIDE MESSAGES
            caption = "";
            eventLabel = "";
            lastCaption = "";
            textScroll = 0;

            clearMissionState();
        }
    }

    private static void clearMissionState() {
        // All four actor lists are scanned, and every actor linked to the block loses its link.
        for (int i = 0; i < 4; ++i) {
            for (Actor a = actorLists[i]; a != null; a = a.next) {
                if ((a.flags & 0x800) != 0) {
                    // UNLINK
                    a.flags &= ~0x800;
                    a.scriptId = -1;
                }
            }
        }

        missionTarget = null;
        missionBarValue = -1;
        scenePlaying = false;
        phase = 0;

        // During a walk the countdown and the stage default are left untouched.
        if (!raceMode) {
            maxPedestrians = 6;
            maxTraffic = 4;
            policePercent = policePercents[wantedLevel];
        }

        // LEAVE MAP VIEW
        if (scopeMode) {
            // scopeMode is cleared before initView so that the normal clip and graphics are restored.
            // The offsets 0x5800 and 0x5A00 are 88 and 90 pixels, which centre the camera on the
            // player. Anything the player now overlaps is then removed.
            scopeMode = false;
            initView(0, 0, 0, 0, 0, 0, 0, 0);
            setCamera(player.x - 0x5800, player.y - 0x5A00);
            removeCarsTouching(player);
        }

        // REFRESH SCREEN
        redrawFlags = 0xFF;
    }

    private static void markSpot(final int xcell, final int jfrm) {
        // The previous rectangle is kept so that markerTick can move from old to new.
        prevMarkerX = markerX;
        prevMarkerY = markerY;
        prevMarkerW = markerW;
        prevMarkerH = markerH;
        markerTick = 0;
        markerX = tileX(xcell, jfrm);
        markerY = tileY(xcell, jfrm);
        // Frame rows are chosen by the low 5 bits of the cell's tile. Each frame takes 4 shorts:
        // x, y, width and height packed into one short (width in the low byte), and direction.
        markerW = spotRects[blockMap[xcell] & 0x1F][(jfrm << 2) + 2] & 0xFF;
        markerH = (spotRects[blockMap[xcell] & 0x1F][(jfrm << 2) + 2] >> 8) & 0xFF;

        markerDirection = spotRects[blockMap[xcell] & 0x1F][(jfrm << 2) + 3] & 0xFF;
        // After the 0xFF mask, 255 means no direction. Other values are scaled by 4 to match the
        // codes set in markWaypoint.
        if (markerDirection != -1 && markerDirection != 255) {
            markerDirection <<= 2;
        }
    }

    private static void markWaypoint() {
        prevMarkerX = markerX;
        prevMarkerY = markerY;
        prevMarkerW = markerW;
        prevMarkerH = markerH;
        markerTick = 0;
        markerW = 64;
        markerH = 64;

        // Waypoints take 3 bytes each, with y at offset 1 and x at offset 2. The focus is a
        // 64-pixel square centred on the point, since 8192 is 32 << 8.
        final byte x = unitBytes[racePath][playerWaypoint + 2];
        final byte y = unitBytes[racePath][playerWaypoint + 1];
        markerX = Actor.waypointX(x, y) - 8192;
        markerY = Actor.waypointY(x, y) - 8192;

        markerDirection = -1;
        // The direction points at the next waypoint: 0 right, 8 left, 4 up, 12 down. Horizontal
        // movement wins over vertical, and the last waypoint has none (-1).
        if (playerWaypoint + 3 < unitBytes[racePath].length) {
            final byte x2 = unitBytes[racePath][playerWaypoint + 3 + 2];
            final byte y2 = unitBytes[racePath][playerWaypoint + 3 + 1];

            final int x2i = Actor.waypointX(x2, y2) - 8192 - markerX;
            final int y2i = Actor.waypointY(x2, y2) - 8192 - markerY;
            int x2d;
            int y2d;

            if (x2i > 0) {
                x2d = 1;
            } else if (x2i == 0) {
                x2d = 0;
            } else {
                x2d = -1;
            }

            if (y2i > 0) {
                y2d = 1;
            } else if (y2i == 0) {
                y2d = 0;
            } else {
                y2d = -1;
            }

            if (x2d == 1) {
                markerDirection = 0;
            } else if (x2d == -1) {
                markerDirection = 4 * 2;
            } else if (y2d == -1) {
                markerDirection = 4;
            } else if (y2d == 1) {
                markerDirection = 4 * 3;
            }
        }
    }

    static int tileX(final int xcell, final int jfrm) {
        // The frame offset and the cell origin are both shifted into 8.8 fixed point.
        final int xpixel = (spotRects[blockMap[xcell] & 0x1F][jfrm << 2] << 8) +
            (cellToX(xcell) << 8);

        return xpixel;
    }

    static int tileY(final int xcell, final int jfrm) {
        final int ypixel = (spotRects[blockMap[xcell] & 0x1F][(jfrm << 2) + 1] << 8) +
            (cellToY(xcell) << 8);

        return ypixel;
    }

    private static int tileW(final int xcell, final int jfrm) {
        // The width is the low byte of the packed size word and the height is the high byte.
        return spotRects[blockMap[xcell] & 0x1F][(jfrm << 2) + 2] & 0xFF;
    }

    private static int tileH(final int xcell, final int jfrm) {
        return (spotRects[blockMap[xcell] & 0x1F][(jfrm << 2) + 2] >> 8) & 0xFF;
    }

    private static void markMissionTarget() {
        if (missionTarget != null) {
            // Actor sizes in values[4] and values[5] are in 8.8 form. The width and height are
            // kept in pixels, while half the fixed-point size is subtracted to reach the top-left
            // corner.
            markerX = missionTarget.centerX();
            markerY = missionTarget.centerY();
            markerW = missionTarget.stats[4] >> 8;
            markerH = missionTarget.stats[5] >> 8;
            markerX -= missionTarget.stats[4] / 2;
            markerY -= missionTarget.stats[5] / 2;
        }
    }

    private static void removeCarsTouching(final Actor a) {
        Actor n;
        for (Actor a2 = actorLists[LIST_VEHICLE]; a2 != null; a2 = n) {
            // The next link is saved first because releaseActor unlinks a2.
            n = a2.next;
            if (a != a2 && a.collides(a2)) {
                if (a2 == player) {
                    // The player is detached before the caught handler runs and before it is
                    // released.
                    player.setState(2, null);
                    startScreenShake();
                }
                releaseActor(LIST_VEHICLE, a2);
            }
        }
    }

    public static void removeCompanion(final Actor a) {
        for (int i = 0; i < actorCount; ++i) {
            // Markers stay packed from index 0. Later entries move down one and the freed last
            // slot is nulled.
            if (a == companions[i]) {
                // MOVE actors back
                for (int j = i + 1; j < actorCount; ++j) {
                    companions[j - 1] = companions[j];
                }

                --actorCount;
                companions[actorCount] = null;
            }
        }
    }

    private static void releaseCompanions() {
        for (int i = 0; i < actorCount; ++i) {
            if (companions[i] != null) {
                // releasing removes the marker from the list, so check this slot again
                releaseActor(LIST_PEOPLE, companions[i]);
                --i;
            }
        }
    }

    private static void saveCompanionHealth() {
        if (raceMode) {
            return;
        }

        // Only the first marker slot is copied into companionHealth, as 0 when that slot is empty.
        for (int i = 0; i < 1; ++i) {
            if (companions[i] != null) {
                companionHealth[i] = (byte) companions[i].stats[0];
            } else {
                companionHealth[i] = 0;
            }
        }
    }

    private static void spawnCompanion(final int markerType) {
        // Markers are laid out in two columns 3 pixels apart. The fourth marker (actorCount 3)
        // sits 3 pixels right and 3 down from the player.
        final Actor a0;
        a0 = allocActor(LIST_PEOPLE);
        a0.init((byte) 9,
                (player.x >> 8) + actorCount / 2 * 3,
                (player.y >> 8) + actorCount % 2 * 3,
                sprites[2],
                0,
                (byte) 1,
                1,
                1536,
                32767,
                35,
                -1);
        a0.setAction(0);
        a0.stats[0] = (short) markerType;
        a0.attrs[3] = 3;
        a0.setState((byte) 2, player);
        a0.flags |= 0x800000;

        companions[actorCount] = a0;
        ++actorCount;
    }

    private static void initView(final int x, final int y, final int w, final int h, final int steps, final int speed, final int duration, final int delay) {
        // The view is kept in pixels and the camera in 8.8 fixed point.
        scopeX = x;
        scopeY = y;
        scopeW = w;
        scopeH = h;
        scopeFixedX = x << 8;
        scopeFixedY = y << 8;
        scopeFixedW = w << 8;
        scopeFixedH = h << 8;
        scopeClipSize = ammo = (byte) steps;
        scopeReloads = (byte) speed;
        scopeReloadTime = (short) duration;
        chargeThreshold = (short) delay;
        reloading = false;
        recoilOffset = 0;
        recoilSpeed = 0;

        System.gc();

        if (scopeMode) {
            // BUILD A ROUND MASK
            scopeMask = new int[w * h];
            // A yellow ellipse is drawn on black and read back. getDisplayColor gives the colour
            // the device actually stored, so the comparison also works on displays with fewer
            // colours. Pixels inside become transparent white and the rest keep their read-back
            // colour.
            backBuffer.setColor(BLACK);
            backBuffer.fillRect(0, 0, w, h);
            backBuffer.setColor(0x00FFFF00);
            backBuffer.fillArc(0, 0, w, h, 0, 360);
            final int circle = backBuffer.getDisplayColor(0x00FFFF00);
            offscreenImage.getRGB(scopeMask, 0, w, 0, 0, w, h);

            for (int i = 0; i < w * h; ++i) {
                if ((scopeMask[i] & 0x00FFFFFF) == circle) {
                    scopeMask[i] = 0x00FFFFFF;
                }
            }

            // CLEAR SCREEN
            graphics.setClip(0, 0, 176, 208 - 16);
            // The whole 176x208 screen is filled, but the clip leaves out the bottom 16 rows.
            graphics.setColor(BLACK);
            graphics.fillRect(0, 0, 176, 208);
        } else {
            scopeMask = null;

            System.gc();
            if (pendingGraphics != null) {
                graphics = pendingGraphics;
                pendingGraphics = null;
            }

            // The normal view leaves 12 rows at the top and 16 at the bottom outside the clip.
            graphics.setClip(0, 12, 176, 208 - 12 - 16);

            clipTop = 12 - 2;
        }

        ringTileX = -1;
        ringTileY = -1;
    }

    private static void drawHighlights(final boolean offView, final int direction) {
        for (int list = 2; list <= 3; ++list) {
            for (Actor a = actorLists[list]; a != null; a = a.next) {
                // Only linked actors other than the player are drawn, and only those without
                // 0x1000 get a marker or arrow.
                if ((a.flags & 0x0800) == 2048 && a != player) {
                    final int x = a.centerX();
                    final int y = a.centerY();

                    // OFFSET FROM VIEW CENTER
                    final int centerX = cameraFixedX + scopeFixedX + scopeFixedW / 2;
                    final int centerY = cameraFixedY + scopeFixedY + scopeFixedH / 2;
                    final int distanceX = (x - centerX) >> 8;
                    final int distanceY = (y - centerY) >> 8;
                    final int screenX = scopeW / 2 + distanceX;
                    final int screenY = scopeH / 2 + distanceY;
                    final int radiusX = scopeW / 2;
                    final int radiusY = scopeH / 2;

                    // The distance test compares the squared distance with radiusX * radiusY,
                    // which is exact only for a round view.
                    if (!offView && distanceX * distanceX + distanceY * distanceY <= radiusX * radiusY
                            && (a.flags & 0x1800) == 2048) {
                        // INSIDE THE VIEW
                        if (showTargetMarkers) {
                            sprites[1].drawFrame(backBuffer, 3, 0, screenX,
                                    screenY - 12 + (recoilOffset >> 8), 0, 0, 0);
                        }
                    } else if (offView && distanceX * distanceX + distanceY * distanceY > radiusX * radiusY
                            && x > cameraFixedX && x < cameraFixedX + 90112
                            && y > cameraFixedY && y < cameraFixedY + 92160) {
                        // OUTSIDE THE VIEW: POINT TOWARDS IT
                        if (showTargetMarkers && (a.flags & 0x1800) == 2048) {
                            // Arrows are drawn only for actors inside the map area, 352 by 360
                            // pixels from the origin (90112 and 92160 in 8.8).
                            drawDirectionArrow(distanceX, distanceY, 0 + scopeX / 2 + radiusX,
                                    scopeY / 2 + radiusY + 12, direction, radiusX, radiusY, 10, -1, true);
                        }
                    }
                }
            }
        }
    }

private static void drawDirectionArrow(int i, int j, int relx, int rely, int color, int gapX, int gapY, int size, int label, boolean arrowboxes) {

        int dx = i;
        int dy = j;
        int l = Math.abs(dx)+Math.abs(dy); 
        // Scales the direction so that |i|+|j| is about 100.
        i = dx*100/l; j = dy*100/l;
        int t=Math.abs(i)+Math.abs(j); if (t==0) t=1;
        // One-pixel offset for the doubled line, taken across the direction. For i=0, j=100 it
        // gives sx=1, sy=0.
        int sx= (( (Math.abs(j)<<1) -1)/(t+1));
        int sy= (( (Math.abs(i)<<1) )/(t+1));
        int ax1 = i*Math.abs(i); 
        int ay1 = j*Math.abs(j);
        int at = Math.abs(ax1)+Math.abs(ay1); if (at==0) at=1;
        // Builds a length-100 direction vector, halved into bx/by. For i=100, j=0 it gives ax=199
        // and bx=99. For i=j=50 it gives bx=by=74.
        int ax = (i*100*t/(at+1));
        int ay = (j*100*t/(at+1));		
        ax+=(i*100)/t;
        ay+=(j*100)/t;
        int bx=ax/2;
        int by=ay/2;


        if (arrowboxes) {
            graphics.setColor(color);
            for (int k = -(size-1); k < (size); k++) {
                int lengthfactor = ((size-1)-Math.abs(k));
                int ix=-(k*by)/2;
                int iy=(k*bx)/2;

                int x1= relx+(ix+bx*(gapX+5))/100; 
                int y1= rely+(iy+by*(gapY+5))/100;
                int x2= relx+(ix+bx*(gapX+5+(lengthfactor)))/100; 
                int y2= rely+(iy+by*(gapY+5+(lengthfactor)))/100;
                graphics.drawLine(x1+sx,y1+sy,x2+sx,y2+sy);
                graphics.drawLine(x1,y1,x2,y2);
            }		
            // Halves each channel. Clearing each low bit first stops it shifting into the next
            // channel, so 0xff8040 becomes 0x7f4020.
            graphics.setColor((color&0xfefefe)>>1);  
        } else graphics.setColor(BLACK);


        int x1= relx+(-(by*(-size))/2+bx*(gapX+5))/100; 
        int y1= rely+((bx*(-size))/2+by*(gapY+5))/100; 
        int x2= relx+(-(by*(size))/2+bx*(gapX+5))/100; 
        int y2= rely+((bx*(size))/2+by*(gapY+5))/100; 

        int x = relx+(bx*(gapX+5+(size+1)))/100; 
        int y = rely+(by*(gapY+5+(size+1)))/100;
        graphics.drawLine(x,y,x1,y1);
        graphics.drawLine(x,y,x2,y2);
        graphics.drawLine(x+sx,y+sy,x1+sx,y1+sy);
        graphics.drawLine(x+sx,y+sy,x2+sx,y2+sy);


        if (!arrowboxes) {

        graphics.setColor(color);
        x--;y--;x1--;y1--;x2--;y2--;
        graphics.drawLine(x,y,x1,y1);
        graphics.drawLine(x,y,x2,y2);
        graphics.drawLine(x+sx,y+sy,x1+sx,y1+sy);
        graphics.drawLine(x+sx,y+sy,x2+sx,y2+sy);
        }


        if (label!=-1) {
        int anchor=0;
        // The anchor sits on the side facing the arrow, so the label is drawn beyond the tip.
        if (i==0) {
            anchor |= Graphics.HCENTER;
        } else {

            if (i<0) { anchor |=Graphics.RIGHT; }
            else {  anchor|=Graphics.LEFT; }
             }

        if (j==0) {
            anchor|=Graphics.VCENTER;
        } else {

            if (j<0) { anchor|=Graphics.BOTTOM; }
            else {  anchor|=Graphics.TOP; }
             }

        font.drawString(graphics,label+"",x,y,anchor );
        }

    }

    private static void drawCrosshair(){
        backBuffer.setColor(0xff0000);
        backBuffer.drawLine((scopeW/2),(scopeH/2),(scopeW/2),(scopeH/2));
    }

    private static void detectTargetColor(Actor next){
        offscreenImage.getRGB(crosshairPixel,0,1,(scopeW/2),(scopeH/2),1,1);
        // Compares colours as the device shows them, because getRGB returns display colours. The
        // red crosshair and the grey are not taken as a hit.
        int avoid=backBuffer.getDisplayColor(0xff0000);
        int avoid2=backBuffer.getDisplayColor(0x646464);
        int found=crosshairPixel[0]&0xffffff;
        if (found!=avoid && found!=avoid2) scopeTarget=next;
    }

    private static void updateActors() {
        Actor next;
        policeInView = false;
        // Culling runs only when the cooldown reaches zero. At 125 per tick from 300 it goes 175,
        // 50, -75, so culling happens every third tick.
        cullTimer -= TICK;
        policeCounts[0] = 0;
        policeCounts[1] = 0;
        for (int i = 0; i < 5; i++) {
            Actor curr = actorLists[i];
            while (curr != null) {
                // next is taken before update or release, because releaseActor unlinks curr and
                // moves it to the pool.
                next = curr.next;
                curr.update();
                if ((curr.flags & 0x20) != 0 && curr.attrs[0] != 6 && curr.attrs[0] != 4
                        && curr.stats[0] > 0 && !playerDead && !playerBusted) {
                    // Rebuilt every pass. Slot 0 counts flagged type-9 actors, and spawnPedestrian
                    // reads it for its ratio.
                    policeCounts[(curr.attrs[0] == 9) ? 0 : 1]++;
                    if (isActorVisible(curr)) policeInView = true;
                }
                if (curr.attrs[9] != 0)
                    directionOf(curr.attrs[10], curr.attrs[9]);
                if (cullTimer <= 0 && curr.attrs[0] != 0 && (curr.stats[1] <= 0 || curr.stats[0] > 0) && (curr.flags & 0x800) == 0 && curr.attrs[6] != 2 && curr.attrs[6] != 3 && (curr.flags & 0x800000) == 0) {
                    if (curr.spawnId == -1) {
                        int distance;
                        if (scopeMode) {
                            // 45056 and 46080 are SCREEN_W and SCREEN_H shifted left by 8. The
                            // result is a squared pixel distance on the same scale as the
                            // activeRanges threshold.
                            distance = ((curr.x - (cameraFixedX + 45056)) >> 8);
                            int disty = ((curr.y - (cameraFixedY + 46080)) >> 8);
                            distance = distance * distance + disty * disty;
                        } else distance = player.distanceTo(curr);
                        if (distance > activeRanges[i] && !sceneHeld) {
                            releaseActor(i, curr);
                        }
                    } else {
                        // The high 16 bits hold a spawn-point cell. The actor is dropped once that
                        // cell is no longer one of the four current cornerCells.
                        int id = curr.spawnId >> 16;
                        boolean containsid = false;
                        for (int j = 0; !containsid && j < 4; j++) {
                            if (cornerCells[j] == id) containsid = true;
                        }
                        if (!containsid) {
                            releaseActor(i, curr);
                        }
                    }
                }
                curr = next;
            }
        }
        if (cullTimer <= 0) cullTimer = 300;
    }

    private static void drawMapObjects(int index, int x, int y) {
        if (objectData != null && objectData[index] != null) {
            short[] data = objectData[index];
            // Records are 5 shorts: x, y, animation id and flags. Flag bit 2 marks objects drawn
            // on this pass.
            for (int k = 0; k < data.length; k += 5) {
                int ox = data[k] + x;
                int oy = data[k + 1] + y;
                if (isOnScreen(ox, oy) && (data[k + 3] & 2) != 0) {
                    int sx = ox + offsetX;
                    int sy = oy + offsetY;
                    sprites[16].drawFrame(graphics, data[k + 2], sprites[16].getFrameAtTime(data[k + 2], frameTick), sx, sy, 0, 0, 0);
                }
            }
        }
        if (switchMarkers != null && switchMarkers[index] != null) {
            short[] data = switchMarkers[index];
            for (int k = 0; k < data.length; k += 3) {
                int ox = data[k] + x;
                int oy = data[k + 1] + y;
                if (isOnScreen(ox, oy)) {
                    int sx = ox + offsetX;
                    int sy = oy + offsetY;
                    // two frames per marker, the second one when its state matches the switch
                    int frame = 3 + (data[k + 2] << 1);
                    if (Actor.switchState == ((data[k + 2] & 1) == 0)) frame++;
                    sprites[16].drawGroup(graphics, frame, sx, sy, 0, 0, 0);
                }
            }
        }
    }

    private static void drawOverlayObjects(int index, int layer, int x, int y) {
        if (objectData != null && objectData[index] != null) {
            short[] data = objectData[index];
            for (int k = 0; k < data.length; k += 5) {
                int ox = data[k] + x;
                int oy = data[k + 1] + y;
                // bits 3..10 of the flags hold the layer, 0 means every layer
                if (ox - 25 <= cameraPixelX + SCREEN_W && oy - 75 <= cameraPixelY + SCREEN_H + 12 && ox + 25 >= cameraPixelX && oy + 75 >= cameraPixelY
                        && ((data[k + 3] >> 3 & 0xff) == 0 || (data[k + 3] >> 3 & 0xff) == layer + 1)
                        && (data[k + 3] & 4) != 0 && data[k + 2] != 9 && data[k + 2] != 12) {
                    int sx = ox + offsetX;
                    int sy = oy + offsetY;
                    sprites[16].drawFrame(graphics, data[k + 2], sprites[16].getFrameAtTime(data[k + 2], frameTick), sx, sy, 0, 0, 0);
                }
            }
        }
    }

    private static void drawRegions() {
        if (raceMode) return;
        if (cachedRects == null) return;
        int[] rects = cachedRects[playerZone];
        if (rects == null) return;
        for (int k = 0; k < rects.length; k += 5) {
            // The counter advances for every rect, even off-screen ones.
            rects[k + 3]++;
            int rx = rects[k];
            int ry = rects[k + 1];
            int w = rects[k + 4] & 0xffff;
            int h = rects[k + 4] >>> 16;
            int sx = rx + offsetX;
            int sy = ry + offsetY;
            // Rects that end above y 12 are not drawn.
            if (sx <= SCREEN_W && sx + w >= 0 && sy <= SCREEN_H && sy + h >= 12) {
                graphics.setColor(0xff0000);
                graphics.drawRect(sx, sy, w, h);
            }
        }
    }

    private static void releaseAllActors() {
        for (int i = 0; i < 5; i++) {
            Actor next;
            // next is saved first because releaseActor relinks curr.
            for (Actor curr = actorLists[i]; curr != null; curr = next) {
                next = curr.next;
                releaseActor(i, curr);
            }
            actorLists[i] = null;
        }
    }

    static Actor allocActor(int f) {
        Actor actor;
        // Returns null when the pool is empty. Otherwise it pops the top of the pool stack and
        // pushes the actor onto the front of list f.
        if (freeActorCount <= 0) return null;
        freeActorCount--;
        listCounts[f]++;
        actor = actorPool[freeActorCount];
        actorPool[freeActorCount] = null;
        actor.next = actorLists[f];
        actorLists[f] = actor;
        if (actor.next != null) actor.next.prev = actor;
        return actor;
    }

    static void recycleActor(int index, Actor at, int f) {
        // Always unlinks from LIST_PEOPLE and links onto LIST_PICKUP, whatever index or f is
        // passed.
        if (at == actorLists[LIST_PEOPLE]) {
            actorLists[LIST_PEOPLE] = at.next;
            if (actorLists[LIST_PEOPLE] != null) actorLists[LIST_PEOPLE].prev = null;
        } else {
            at.prev.next = at.next;
            if (at.next != null) at.next.prev = at.prev;
        }
        listCounts[LIST_PEOPLE]--;
        listCounts[LIST_PICKUP]++;
        at.next = actorLists[LIST_PICKUP];
        at.prev = null;
        actorLists[LIST_PICKUP] = at;
        if (at.next != null) at.next.prev = at;
    }

    static void releaseActor(int index, Actor at) {
        if (at == aimTarget) {
            aimTarget = null;
        }
        if (at == nearestCar) nearestCar = null;
        if (at == meleeTarget) meleeTarget = null;
        if (at == missionTarget) missionTarget = null;
        if (at == focus) focus = player;
        removeCompanion(at);
        // The links are read here, before reset is called.
        if (at == actorLists[index]) {
            actorLists[index] = at.next;
            if (actorLists[index] != null) actorLists[index].prev = null;
        } else {
            at.prev.next = at.next;
            if (at.next != null) at.next.prev = at.prev;
        }
        at.reset();
        listCounts[index]--;
        actorPool[freeActorCount] = at;
        freeActorCount++;
    }

    private static Actor findNearestCar(int x, int y) {
        Actor curr = actorLists[LIST_VEHICLE];
        Actor min = null;
        int dist = 1296 * 4;
        while (curr != null) {
            int dx;
            // Only actors strictly closer than 5184 are taken. A distance of 0 is skipped.
            if ((curr.flags & 4) == 0 && curr.stats[0] > 0 && (dx = curr.distanceTo(player)) > 0 && dx < dist) {
                dist = dx;
                min = curr;
            }
            curr = curr.next;
        }
        return min;
    }

    private static boolean isInDirection(Actor from, Actor t, int dir) {
        int diffX = t.x - from.x;
        int diffY = t.y - from.y;
        // Sixteen steps: 0 is +x, 4 is -y, 8 is -x and 12 is +y. Each case is a half-plane test,
        // and the odd steps use slopes of 2, 1 and 1/2.
        switch (dir) {
            case 0:
                if (diffX > 0) return true;
                break;
            case 1:
                if (diffY < diffX * 2) return true;
                break;
            case 2:
                if (diffY < diffX * 1) return true;
                break;
            case 3:
                if (diffY * 2 < diffX) return true;
                break;
            case 4:
                if (diffY < 0) return true;
                break;
            case 5:
                if (diffY * 2 < -diffX) return true;
                break;
            case 6:
                if (diffY < -diffX) return true;
                break;
            case 7:
                if (diffY < diffX * -2) return true;
                break;
            case 8:
                if (diffX < 0) return true;
                break;
            case 9:
                if (diffY > diffX * 2) return true;
                break;
            case 10:
                if (diffY > diffX * 1) return true;
                break;
            case 11:
                if (diffY * 2 > diffX * 1) return true;
                break;
            case 12:
                if (diffY > 0) return true;
                break;
            case 13:
                if (diffY * 2 > -diffX) return true;
                break;
            case 14:
                if (diffY > -diffX) return true;
                break;
            case 15:
                if (diffY > 2 * -diffX) return true;
                break;
        }
        return false;
    }

    private static Actor findTarget(Actor from, int filter, int maxdist) {
        Actor curr;
        Actor found = null;
        int mindist = maxdist;
        int highpri = 0;
        byte angle = from.attrs[1];
        int dir;
        if (from.attrs[0] == 4) {
            if (keyStates[6] > 0) player.attrs[5] = 6; 
            dir = (angle % 16);
        } else dir = player.getDirection() << 2;
        // Scans the enemy list, then the obstacle list. A hit in the enemy list returns before the
        // obstacles are scanned.
        for (int i = LIST_PEOPLE; i != 4; i++) {
            for (curr = actorLists[i]; curr != null; curr = curr.next) {
                if (curr.stats[0] > 0 && (curr.attrs[0] != 11)) {
                    int type = curr.flags;
                    if (!(from == player && (curr.attrs[6] == 2 || curr.attrs[6] == 3 || (curr.flags & 0x800000) != 0))) {
                        if (!(wantedLevel == 0 && (type & 0x20) != 0 && found != null && (found.flags & 0x20) == 0)) {
                            // skip candidates below the priority class already found
                            switch (highpri) {
                                case 0:
                                    break;
                                case 1:
                                    if (curr.attrs[6] > 4) break;
                                    if ((type & 0x20) != 0) break;
                                    if ((type & 0x800) == 0) continue;
                                    break;
                                case 2:
                                    if ((type & 0x20) != 0) break;
                                    if ((type & 0x800) == 0) continue;
                                    break;
                                case 3:
                                    if ((type & 0x800) == 0) continue;
                                    break;
                                default:
                                    continue;
                            }
                            if (isInDirection(from, curr, dir)) {
                                // Distance is measured from the player, not from the caller.
                                int dx = curr.distanceTo(player);
                                if (dx > 0 && dx < maxdist) {
                                    if (dx < mindist || (found != null && (found.flags & 0x20) != 0 && wantedLevel == 0)
                                            || (curr.attrs[6] > 4 && highpri < 1)
                                            ) {
                                        if (wantedLevel != 0 && (type & 0x20) != 0) {
                                            if (highpri > 2 || dx > mindist) continue;
                                            highpri = 2;
                                        } else if ((type & 0x800) != 0) {
                                            if (highpri > 3 || dx > mindist) continue;
                                            highpri = 3;
                                        } else if (curr.attrs[6] > 4) {
                                            if (highpri > 1 || dx > mindist) continue;
                                            highpri = 1;
                                        }
                                        found = curr;
                                        mindist = dx;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (found != null) return found;
        }
        // aimTarget replaces the result when it lies in the direction and is closer to the
        // player.
        if (aimTarget != null && aimTarget.stats[0] > 0) {
            if (!isInDirection(from, aimTarget, dir)) {
            } else if (found != null) {
                if (found.distanceTo(player) > aimTarget.distanceTo(player)) {
                    found = aimTarget;
                }
            } else found = aimTarget;
        }
        return found;
    }

    private static boolean isOnScreen(int xa, int ya) {
        if (!scopeMode) {
            // Allows 25 px horizontally and 75 px vertically. The scopeMode camera is in 8.8 fixed
            // point.
            if ((xa + 25 > cameraPixelX && ya + 75 > cameraPixelY
                    && xa - 25 < cameraPixelX + SCREEN_W
                    && ya - 75 < cameraPixelY + SCREEN_H))
                return true;
        } else if ((xa + 25 > ((cameraFixedX + scopeFixedX) >> 8)
                && ya + 75 > ((cameraFixedY + scopeFixedY) >> 8)
                && xa - 25 < ((cameraFixedX + scopeFixedX + scopeFixedW) >> 8)
                && ya - 75 < ((cameraFixedY + scopeFixedY + scopeFixedH) >> 8)))
            return true;
        return false;
    }

    private static void updateTimers() {
        pedestrianTimer -= TICK;
        if (pedestrianTimer <= 0) {
            spawnPedestrian();
            pedestrianTimer = 500 + randomRange(0, 500);
        }
        trafficTimer -= TICK;
        if (trafficTimer <= 0) {
            int i = 0;
            // Up to three waves, stopping at the first one that fails.
            while (i < 3 && spawnTrafficCar()) {
                i++;
            }
            trafficTimer = 300 + randomRange(0, 1000);
        }
        policeWindowTimer -= TICK;
        // policeWindowTimer cycles from +interval*1000 down to -interval*1000 ms. With an interval of 5,
        // spawnPedestrian sees it positive for 5 s out of every 10.
        if (policeWindowTimer < -spawnIntervals[wantedLevel] * 1000) {
            policeWindowTimer = spawnIntervals[wantedLevel] * 1000;
        }
    }

    private static boolean overlapsVehicle(int x1, int y1, int x2, int y2) {
        Actor ba = actorLists[LIST_VEHICLE];
        int bx = 0;
        int by = 0;
        int bx2 = 0;
        int by2 = 0;
        while (ba != null) {
            bx = ba.x - ba.stats[2];
            by = ba.y - ba.stats[3];
            bx2 = bx + ba.stats[4];
            by2 = by + ba.stats[5];
            // Box edges are inclusive. stats[2] and stats[3] offset the box from the actor's
            // position, and stats[4] and stats[5] give its size.
            if (x1 <= bx2 && x2 >= bx && y1 <= by2 && y2 >= by) {
                return true;
            }
            ba = ba.next;
        }
        return false;
    }

    private static boolean spawnPedestrian() {
        if (maxPedestrians - listCounts[LIST_PEOPLE] > 0) {
            int logics = 0;
            int npt = randomRange(0, 4);
            int ipt = cornerZones[npt];
            if (spawnTables[ipt] == null) {
                ipt = playerZone;
                if (spawnTables[ipt] == null) return false;
            }
            int sx = cellToX(cornerCells[npt]) << 8; 
            int sy = cellToY(cornerCells[npt]) << 8;
            int cnt = spawnTables[ipt].length / 5;
            if (cnt == 0) return false;
            int pick = randomRange(0, cnt);
            int px = 0;
            int py = 0;
            int dist;
            do {
                pick++;
                pick %= cnt;
                px = Actor.spawnPointX(ipt, pick) + sx;
                py = Actor.spawnPointY(ipt, pick) + sy;
                if (scopeMode) {
                    dist = ((px >> 8) - (cameraFixedX + 45056 >> 8));
                    int disty = ((py >> 8) - (cameraFixedY + 46080 >> 8));
                    dist = dist * dist + disty * disty;
                } else dist = player.distanceToPoint(px, py);
            } while (logics++ < cnt &&
                    (isVisiblePoint(px - 3 * 1024, py - 6 * 1024) ||
                            isVisiblePoint(px + 3 * 1024, py) || dist < 0 || dist > activeRanges[LIST_PEOPLE] * 12));
            // Gives up when every entry was rejected.
            if (logics > cnt) return false;
            int ex = Actor.spawnPointX(ipt, pick) + sx;
            int ey = Actor.spawnPointY(ipt, pick) + sy;
            // Spawns with flag 0x20 are allowed only while policeWindowTimer is positive and flagged
            // type-9 actors make up no more than policePercent percent of the enemy list. For
            // example, 2 of 8 gives 25, which passes when policePercent is 30. The count is checked
            // first so the division never sees zero.
            boolean lowHealth = policeWindowTimer > 0 && listCounts[LIST_PEOPLE] != 0 && policeCounts[0] * 100 / listCounts[LIST_PEOPLE] <= policePercent;
            // Positions are 8.8 fixed point, so this jitters by -3 to +4 pixels.
            ex += randomRange(-768, 1024);
            ey += randomRange(-768, 1024);
            if (overlapsVehicle(ex, ey, ex, ey)) return false;
            Actor spawned = allocActor(LIST_PEOPLE);
            if (spawned == null) return false;
            initPedestrian(spawned, ex, ey, lowHealth, -1);
            spawned.setSpawnPoint(ipt, pick);
            spawned.setFacing(randomRange(0, 4) << 2);
            return false;
        }
        return false;
    }

    static void initPedestrian(Actor e, int x, int y, boolean lowHealth, int id) {
        int score = 0;
        boolean isUFO = false;
        if (lowHealth) {
            score = 1;
        } else if (randomRange(0, 100) > 40) {
            score = 0;
        } else { score = 2; isUFO = true;}
        e.init((byte) 9, x >> 8, y >> 8, sprites[2], score,
                (byte) 1, 1, pedestrianSpeeds[score], 85,
                35, -1);
        // Stages 0–2 get level 1, stage 3 gets 2, and later stages get 4. attrs[8] is one below.
        if (lowHealth) {
            e.flags |= 0x20;
            if (wantedLevel < 3) {
                e.attrs[3] = 1;
            } else if (wantedLevel == 3) e.attrs[3] = 2;
            else e.attrs[3] = 4;
            e.attrs[8] = (byte)(e.attrs[3]-1); 
        } else {
            if (isUFO) {
                e.attrs[3] = 0;
                if (randomRange(0, 100) < 60)
                    e.attrs[8] = (byte) (randomRange(6, 8));
                return;
            }
            int rand = randomRange(0, 100);
            byte dif = 0;
            pedestrianSpawnCount++;
            // Every 20th regular spawn skips the weighted pick and gets level 3 with flag 0x20000.
            if ((pedestrianSpawnCount>=20)) {
                dif = 3;
                e.flags|=0x20000;
                pedestrianSpawnCount=0;
            } else {
                // Maps difficultyIndex, read as a percentage, onto a table slot. With a 10-entry
                // table and difficultyIndex 45, slot 4 is used.
                if (rand < hostileChances[difficultyIndex * hostileChances.length / 100]) {
                    e.setState((byte) 7, player);
                    // Rerolling from weaponWeights[0] upward means the first subtraction still
                    // leaves the roll non-negative, so bucket 0 is never picked for these enemies.
                    rand = randomRange(weaponWeights[0], 100);
                }
                // Weighted pick: the roll is reduced by each weaponWeights entry until it goes
                // negative, then stepped back one. With entries {50, 30, 20} and a roll of 60, it
                // goes 60→10→-20, dif ends at 2 and becomes 1.
                while (rand >= 0) {
                    rand -= weaponWeights[dif];
                    dif++;
                }
                if (dif > 0) dif--;
            }
            e.attrs[3] = dif;
            if (randomRange(0, 100) < 60) {
                if (randomRange(0, 100) < 50 && dif > 0) {
                    e.attrs[8] = (byte) (dif - 1);
                } else e.attrs[8] = (byte) (randomRange(6, 8));
            }
        }
    }

    /**
     * Adds one group-3 actor at the waypoint of a random spawn route nearest the player (or the
     * scopeMode point), entering through an open exit out of view. Returns true only when an
     * attempt was started and given up. Returns false when an actor was placed or nothing was
     * tried.
     */
    private static boolean spawnTrafficCar() {
        // Runs only while maxTraffic exceeds listCounts[LIST_VEHICLE].
        if (maxTraffic - listCounts[LIST_VEHICLE] > 0) {
            int routePathIndex = cornerCells[randomRange(0, 4)];
            if (cellInfo != null && cellInfo[routePathIndex] != null) {
                int waypointCount;
                // Each waypoint takes seven ints in cellInfo. Index 2 holds the exit mask used
                // below.
                if ((waypointCount = cellInfo[routePathIndex].length / 7) == 0) {
                    return false;
                }

                int min = 268435455;
                int smallIndex = -1;

                for (int index = 0; index < waypointCount; ++index) {
                    int distance;
                    if (scopeMode) {
                        // In scope mode the reference point is cameraFixedX + 176 and cameraFixedY + 180
                        // pixels (45056 >> 8, 46080 >> 8).
                        int dx = (Actor.waypointX(routePathIndex, index) >> 8) - (cameraFixedX + 45056 >> 8);
                        int dy = (Actor.waypointY(routePathIndex, index) >> 8) - (cameraFixedY + 46080 >> 8);
                        distance = dx * dx + dy * dy;
                    } else {
                        distance = player.distanceToPoint(Actor.waypointX(routePathIndex, index), Actor.waypointY(routePathIndex, index));
                    }

                    // Requiring distance > 0 skips a waypoint lying exactly on the reference
                    // point.
                    if (distance < min && distance > 0) {
                        min = distance;
                        smallIndex = index;
                    }
                }

                int waypointIndex = smallIndex;
                if (smallIndex == -1) {
                    return true;
                }

                int result;
                // listCounts[LIST_VEHICLE] != 0 guards the division. While the kill percentage is below
                // policePercent, type 0 is forced.
                if (policeWindowTimer > 0 && listCounts[LIST_VEHICLE] != 0 && (policeCounts[1] * 100) / listCounts[LIST_VEHICLE] < policePercent) {
                    result = 0;
                } else {
                    result = randomRange(1, carTypeCount);
                    trafficSpawnCount++;
                    // A type flagged 1 in carTypeTables is stepped down one type until ten non-zero
                    // picks have accumulated. It is then kept once and the counter restarts.
                    if (carTypeTables[carTypeTableIndex][result * 3 + 1] == 1) {
                        if (trafficSpawnCount < 10) {
                            result--;
                        } else {
                            trafficSpawnCount = 0;
                        }
                    }
                }

                Actor spawnedActor;
                (spawnedActor = allocActor(LIST_VEHICLE)).attrs[14] = (byte) result;
                // The player position is only a starting point; placeAtExit moves the actor below.
                spawnedActor.init((byte) 7,
                        player.x >> 8,
                        player.y >> 8,
                        sprites[carTypes[result * 3]],
                        carTypes[result * 3 + 1],
                        (byte) 1,
                        3,
                        3300, 500, 40, -1);

                if (result == 0) {
                    spawnedActor.flags |= 32;
                    spawnedActor.attrs[8] = 1;

                } else if (randomRange(0, 100) < 5) {
                    spawnedActor.attrs[8] = 0;

                } else if (randomRange(0, 100) - 5 < 10) {
                    spawnedActor.attrs[8] = (byte) randomRange(6, 8);

                }

                int direction = randomRange(0, 4);
                int exitMask = cellInfo[routePathIndex][waypointIndex * 7 + 2];
                int attempts = 0;
                int step = 5;
                // try each open exit of the waypoint until the actor can be placed unseen and unblocked
                do {
                    // direction is incremented before use, so the first direction tried is one
                    // past the random start.
                    direction++;
                    direction %= 4;
                    // Direction d owns bit 2 << (2 * d): direction 0 tests 2, 1 tests 8, 2 tests
                    // 32 and 3 tests 128.
                    if ((exitMask & 2 << (direction << 1)) != 0) {
                        int x;
                        int y;
                        short tileIndex;
                        byte nextRoute;
                        int exitIndex;

                        // The actor faces away from the exit. Facings are multiples of 4, e.g.
                        // direction 1 gives (1 ^ 2) << 2 = 12.
                        spawnedActor.setFacing((direction ^ 2) << 2);
                        spawnedActor.placeAtExit(routePathIndex, waypointIndex, direction);
                        spawnedActor.updateFrame();
                        // The high byte is the linked route (negative after the byte cast means no
                        // link) and the low byte is the exit index on it.
                        nextRoute = (byte) ((tileIndex = Actor.exitInfo(routePathIndex, waypointIndex, direction)) >>> 8);
                        if ((exitIndex = tileIndex & 255) >= 0 && nextRoute >= 0) {
                            x = Actor.exitX(nextRoute, exitIndex, direction, 0) - spawnedActor.x;
                            y = Actor.exitY(nextRoute, exitIndex, direction, 0) - spawnedActor.y;
                            // With a link, step starts at 0 and each pass puts the actor step / 5
                            // of the gap toward the linked exit. Without one, step stays 5 and
                            // the actor is checked once where it stands.
                            step = 0;
                        } else {
                            x = 0;
                            y = 0;
                            step = 5;
                        }

                        int stillInside;
                        int startX = spawnedActor.x;
                        int startY = spawnedActor.y;
                        do {
                            spawnedActor.x = startX + x * step / 5;
                            spawnedActor.y = startY + y * step / 5;

                            stillInside = 0;
                            for (Actor checkActor = actorLists[LIST_VEHICLE]; checkActor != null; checkActor = checkActor.next) {
                                if (checkActor != spawnedActor && checkActor.collides(spawnedActor)) {
                                    stillInside = 1;
                                    break;
                                }
                            }
                        } while (++step <= 5 && (stillInside != 0 || isActorVisible(spawnedActor)));
                    }
                } while (attempts++ < 4 && step >= 5);

                // step stays 5 or more when no pass placed the actor. The allocated actor is then
                // handed back with releaseActor instead of staying half placed.
                if (step >= 5) {
                    releaseActor(LIST_VEHICLE, spawnedActor);
                    return true;
                }

                spawnedActor.attrs[15] = (byte) ((direction ^ 2) << 2);
                spawnedActor.setRoute(routePathIndex, waypointIndex, direction);
                spawnedActor.setSize(baseSize);

                // Overlap is checked again with the final route, facing and size applied.
                for (Actor other = actorLists[LIST_VEHICLE]; other != null; other = other.next) {
                    if (other != spawnedActor && other.collides(spawnedActor)) {
                        releaseActor(LIST_VEHICLE, spawnedActor);
                        return true;
                    }
                }

                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * For each table, slots whose actor still lives are first marked (matched by level and slot
     * index from spawnId). Every unmarked slot is then spawned and the marks are cleared, so they
     * never carry into the next call.
     */
    private static void refreshCellObjects(int cellIndexValue, int level) {
        int baseX = cellToX(level);
        int baseY = cellToY(level);

        Actor currentActor;
        int k;
        int typeIdx;
        Actor newActor;
        int px;
        int py;
        short frameNo;
        Sprite sp;
        int[] bounds = new int[4];

        if (parkedCarSlots != null && parkedCarSlots[cellIndexValue] != null) {
            short[] slots = parkedCarSlots[cellIndexValue];

            for (currentActor = actorLists[LIST_VEHICLE]; currentActor != null; currentActor = currentActor.next) {
                if (currentActor.attrs[0] == 6 && (currentActor.flags & 2048) == 0 && currentActor.spawnId != -1 && currentActor.spawnId >> 16 == level) {
                    slots[(currentActor.spawnId >> 8 & 255) * 3 + 2] = (short) (slots[(currentActor.spawnId >> 8 & 255) * 3 + 2] | 16384);
                }
            }

            // Three shorts per barrier: x, y, then type in the low byte with facing from bit 8 up.
            // Bit 14 is the live mark.
            for (k = 0; k < slots.length; k += 3) {
                if ((slots[k + 2] & 16384) == 0) {
                    typeIdx = slots[k + 2] & 255;

                    if (carTypes[typeIdx * 3] != -1) {
                        sp = sprites[carTypes[typeIdx * 3]];
                        frameNo = carTypes[typeIdx * 3 + 1];
                        px = slots[k] + baseX;
                        py = slots[k + 1] + baseY;
                        sp.getFrameBounds(bounds, frameNo << 4, 0, px << 8, py << 8, 0, 0, 0);

                        // A barrier spawns only when its fixed-point bounds are not out of zone.
                        if (!overlapsVehicle(bounds[0], bounds[1], bounds[2], bounds[3])) {
                            (newActor = allocActor(LIST_VEHICLE)).init((byte) 6, px, py, sp, frameNo, (byte) 1, 3, 3300, 500, 40, -1);
                            newActor.attrs[14] = (byte) typeIdx;
                            newActor.setFacing(slots[k + 2] >> 8);
                            newActor.updateFrame();
                            // spawnId packs cell, slot and level one byte each. For example, cell
                            // 5, slot 3, level 2 gives 5 | 3 << 8 | 2 << 16 = 131845. Values above
                            // 255 lose their high bits.
                            newActor.spawnId = cellIndexValue & 255 | (k / 3 & 255) << 8 | (level & 255) << 16;
                        }
                    }
                } else {
                    slots[k + 2] = (short) (slots[k + 2] & ~16384);
                }
            }
        }

        if (streetActorSpawns != null && streetActorSpawns[cellIndexValue] != null) {
            short[] slots = streetActorSpawns[cellIndexValue];

            for (currentActor = actorLists[LIST_PEOPLE]; currentActor != null; currentActor = currentActor.next) {
                if (currentActor.attrs[0] == 11 && (currentActor.flags & 2048) == 0 && currentActor.spawnId != -1 && currentActor.spawnId >> 16 == level) {
                    slots[(currentActor.spawnId >> 8 & 255) * 6 + 2] = (short) (slots[(currentActor.spawnId >> 8 & 255) * 6 + 2] | 128);
                }
            }

            // Six shorts per slot. Bit 128 of the frame short is the mark, so frames must stay
            // below 128. A negative entry 3 always spawns; otherwise its high byte must equal
            // level and flagBits at its low four bits must be non-zero.
            for (k = 0; k < slots.length; k += 6) {
                if ((slots[k + 2] & 128) == 0) {
                    if (slots[k + 3] < 0 || slots[k + 3] >> 8 == level && flagBits[slots[k + 3] & 15] != 0) {
                        (newActor = allocActor(LIST_PEOPLE)).init((byte) 11, slots[k] + baseX, slots[k + 1] + baseY, sprites[2], slots[k + 2], (byte) 1, 0, -1, -1, 35, -1);
                        newActor.spawnId = cellIndexValue & 255 | (k / 6 & 255) << 8 | (level & 255) << 16;
                    }
                } else {
                    slots[k + 2] = (short) (slots[k + 2] & ~128);
                }
            }
        }

        // Same layout and mark as streetActorSpawns, and skipped entirely once raceMode is set.
        if (!raceMode && contactSpawns != null && contactSpawns[cellIndexValue] != null) {
            short[] slots = contactSpawns[cellIndexValue];

            for (currentActor = actorLists[LIST_PEOPLE]; currentActor != null; currentActor = currentActor.next) {
                if (currentActor.attrs[0] == 11 && (currentActor.flags & 2048) == 0 && currentActor.spawnId != -1 && currentActor.spawnId >> 16 == level) {
                    slots[(currentActor.spawnId >> 8 & 255) * 6 + 2] = (short) (slots[(currentActor.spawnId >> 8 & 255) * 6 + 2] | 128);
                }
            }

            for (k = 0; k < slots.length; k += 6) {
                if ((slots[k + 2] & 128) == 0) {
                    if (slots[k + 3] < 0 || slots[k + 3] >> 8 == level && flagBits[slots[k + 3] & 15] != 0) {
                        (newActor = allocActor(LIST_PEOPLE)).init((byte) 11, slots[k] + baseX, slots[k + 1] + baseY, sprites[2], slots[k + 2], (byte) 1, 0, -1, -1, 35, -1);
                        newActor.spawnId = cellIndexValue & 255 | (k / 6 & 255) << 8 | (level & 255) << 16;
                    }
                } else {
                    slots[k + 2] = (short) (slots[k + 2] & ~128);
                }
            }
        }

        if (objectData != null && objectData[cellIndexValue] != null) {
            short[] slots = objectData[cellIndexValue];

            // Objects may sit in group 0 or 1, so both lists are scanned.
            for (k = 0; k < 2; ++k) {
                for (currentActor = actorLists[k]; currentActor != null; currentActor = currentActor.next) {
                    if (currentActor.attrs[0] == 1 && (currentActor.flags & 2048) == 0 && currentActor.spawnId != -1 && currentActor.spawnId >> 16 == level) {
                        slots[(currentActor.spawnId >> 8 & 255) * 5 + 2] = (short) (slots[(currentActor.spawnId >> 8 & 255) * 5 + 2] | 128);
                    }
                }
            }

            for (k = 0; k < slots.length; k += 5) {
                // Five shorts per slot. Bits 3–10 of entry 3 hold level + 1, or 0 for any level.
                // Bits 1 and 2 block spawning, and entry 4 equal to 1 adds flag 8.
                if ((slots[k + 2] & 128) == 0 && ((slots[k + 3] >> 3 & 255) == 0 || (slots[k + 3] >> 3 & 255) == level + 1)) {
                    if ((slots[k + 3] & 2) == 0 && (slots[k + 3] & 4) == 0) {
                        (newActor = allocActor(1)).init((byte) 1, slots[k] + baseX, slots[k + 1] + baseY, sprites[16], slots[k + 2], (byte) 1, 0);
                        if (slots[k + 4] == 1) {
                            newActor.flags |= 8;
                        }

                        newActor.spawnId = cellIndexValue & 255 | (k / 5 & 255) << 8 | (level & 255) << 16;
                    }
                } else {
                    slots[k + 2] = (short) (slots[k + 2] & ~128);
                }
            }
        }

        if (spawnData != null && spawnData[cellIndexValue] != null) {
            short[] slots = spawnData[cellIndexValue];

            for (currentActor = actorLists[LIST_PICKUP]; currentActor != null; currentActor = currentActor.next) {
                if (currentActor.attrs[0] == 2 && (currentActor.flags & 2048) == 0 && currentActor.spawnId != -1 && currentActor.spawnId >> 16 == level) {
                    slots[((currentActor.spawnId >> 8 & 255) << 2) + 2] = (short) (slots[((currentActor.spawnId >> 8 & 255) << 2) + 2] | 128);
                }
            }

            for (k = 0; k < slots.length; k += 4) {
                // Marks are cleared only for slots of this level or of any level; others keep
                // theirs.
                if (slots[k + 3] < 0 || slots[k + 3] == level) {
                    if ((slots[k + 2] & 128) == 0) {
                        (newActor = allocActor(LIST_PICKUP)).init((byte) 2, slots[k] + baseX, slots[k + 1] + baseY, sprites[17], slots[k + 2], (byte) 0, 0);
                        newActor.spawnId = cellIndexValue & 255 | (k / 4 & 255) << 8 | (level & 255) << 16;
                    } else {
                        slots[k + 2] = (short) (slots[k + 2] & ~128);
                    }
                }
            }
        }
    }

    /**
     * The owner's weapon (props[3]) is stored, and the velocity gets a random spread. The spread
     * comes from playerSpreads for the player and from npcSpreads for everyone else.
     */
    static void addMover(int x, int y, int dx, int dy, Actor actor) {
        int slot;
        for (slot = 0; slot < movers.length; slot += 6) {
            // A slot is free when its x is -1.
            if (movers[slot] == -1) {
                break;
            }

        }

        // all slots taken: reuse the first one
        if (slot >= movers.length) {
            slot = 0;
        }

        movers[slot] = x;
        movers[slot + 1] = y;
        movers[slot + 2] = dx;
        movers[slot + 3] = dy;
        movers[slot + 4] = actor.attrs[3];
        movers[slot + 5] = 1;
        int rand;
        if (actor == player) {
            rand = playerSpreads[movers[slot + 4]];
        } else {
            rand = npcSpreads[movers[slot + 4]];
        }

        movers[slot + 2] += randomRange(-rand, rand);
        movers[slot + 3] += randomRange(-rand, rand);
        moverOwners[slot / 6] = actor;
    }

    static void addEffect(int x, int y, int kind) {
        if (!bloodEnabled && kind == 1) {
            return;
        }

        if (kind == 0) {
            if (scopeMode) {
                // Kind 0 passes strength 0 over 24 pixels, so group-2 actors in range only get a
                // zero-strength hit.
                pushNearbyActors(x, y, 0, 6144, player);
            } else {
                pushNearbyActors(x, y, 0, 6144, null);
            }
        }

        int slot;
        for (slot = 0; slot < effects.length; slot += 4) {
            if (effects[slot] == -1) {
                break;
            }
        }

        if (slot == effects.length) {
            slot = 0;
        }

        effects[slot] = x;
        effects[slot + 1] = y;
        effects[slot + 2] = kind;
        effects[slot + 3] = 0;
    }

    private static void updateMovers() {

        int e;
        for (e = 0; e < movers.length; e += 6) {
            if (movers[e] >= 0) {
                boolean hit = false;
                int startX = movers[e];
                int startY = movers[e + 1];
                // This update's end point is velocity * 125 past the start. The 2048 step limit is
                // 8 pixels.
                int fullDx = startX + movers[e + 2] * TICK;
                int fullDy = startY + movers[e + 3] * TICK;

                int nextDx;
                int nextDy;
                // advance in steps of at most 2048 so no target is skipped
                do {
                    nextDx = fullDx - movers[e];
                    nextDy = fullDy - movers[e + 1];
                    int stepX = (nextDx > 0 ? 1 : nextDx == 0 ? 0 : -1) * Math.min(Math.abs(nextDx), 2048);
                    int stepY = (nextDy > 0 ? 1 : nextDy == 0 ? 0 : -1) * Math.min(Math.abs(nextDy), 2048);
                    // Projectiles of other owners (unless props[6] is 3) can hit only the player.
                    // The rest test groups 3 down to 1, and a list scan stops at the player or at
                    // any actor with props[6] 3.
                    if (moverOwners[e / 6] != player && moverOwners[e / 6].attrs[6] != 3) {
                        hit = checkMoverHit(e, player, stepX, stepY);
                    } else {
                        for (int group = 3; !hit && group >= 1; --group) {
                            Actor currentActor = actorLists[group];

                            while (!hit && currentActor != null && currentActor != player && currentActor.attrs[6] != 3) {
                                hit = checkMoverHit(e, currentActor, stepX, stepY);
                                currentActor = currentActor.next;
                            }
                        }
                    }

                    if (!hit) {
                        movers[e] += stepX;
                        movers[e + 1] += stepY;
                    }
                } while (!hit && (movers[e] != fullDx || movers[e + 1] != fullDy));

                // Leaving the 176 × 180 pixel view at cameraPixelX, cameraPixelY frees the slot.
                if (movers[e] >> 8 > cameraPixelX + 176 || movers[e + 1] >> 8 > cameraPixelY + 180 || movers[e] >> 8 < cameraPixelX || movers[e + 1] >> 8 < cameraPixelY) {
                    movers[e] = -1;
                    movers[e + 1] = -1;
                }

                movers[e + 5] += TICK;
            }
        }

        for (e = 0; e < effects.length; e += 4) {
            if (effects[e] != -1) {
                effects[e + 3] += TICK;
                // Kind 2 lives three updates (375 > 300) and kind 1 four (500 > 400, only while
                // running). Kinds 0 and 3 are freed by drawEffects.
                if (effects[e + 2] == 2 && effects[e + 3] > 300 || bloodEnabled && effects[e + 2] == 1 && effects[e + 3] > 400) {
                    effects[e] = -1;
                }
            }
        }

    }

    private static boolean checkMoverHit(int m, Actor target, int dx, int dy) {
        if (target.crosses(movers[m], movers[m + 1], movers[m] + dx, movers[m + 1] + dy)) {
            int enemyReward;
            // damage falls off with the distance travelled
            if ((enemyReward = weaponDamages[movers[m + 4]] / Math.max(movers[m + 5], 100)) != 0) {
                int effectType = 0;
                // Binds as (running && type 9) || type 5.
                if (bloodEnabled && target.attrs[0] == 9 || target.attrs[0] == 5) {
                    effectType = 1;
                }

                addEffect(target.centerX(), target.centerY(), effectType);
                // The hit code keeps type 6 in the low byte and the damage, cut to 8 bits, above
                // it.
                target.performAction(6 | (enemyReward & 255) << 8, moverOwners[m / 6]);
            }

            if (movers[m + 4] == 5) {
                // Weapon 5 also pushes everything within 87 pixels (22500 >> 8) at strength 35,
                // credited to the player.
                pushNearbyActors(movers[m], movers[m + 1], 35, 22500, player);
            }

            movers[m] = -1;
            movers[m + 1] = -1;
            return true;
        } else {
            return false;
        }
    }

    private static void drawEffects() {
        int i;
        for (i = 0; i < effects.length; i += 4) {
            if (effects[i] != -1) {
                int x = (effects[i] >> 8) + offsetX;
                int y = (effects[i + 1] >> 8) + offsetY;
                if (effects[i + 2] == 0) {
                    int frame;
                    // Past the last frame the slot is freed here, not in updateMovers.
                    if ((frame = effects[i + 3] / 70) >= sprites[21].getSequenceLength(0)) {
                        effects[i] = -1;
                    } else {
                        sprites[21].drawFrame(graphics, 0, frame, x, y, 0, 0, 0);
                    }
                } else {
                    int spawnRange2;
                    if (bloodEnabled && effects[i + 2] == 1) {
                        graphics.setColor(16711680);
                        spawnRange2 = (effects[i + 3] - 120) / 40;
                        int maxRadius = effects[i + 3] / 40;

                        for (int j = 0; j < 5; ++j) {
                            // Five red 2×2 dots spread wider by age / 40. The outer dots sit 3 and
                            // 6 pixels above the centre one.
                            graphics.fillRect(x
                                    + (j - 2) * 3
                                    + ((j - 2 > 0) ? 1 : ((j - 2 == 0) ? 0 : -1)) * maxRadius,
                                    y + spawnRange2 + -Math.abs(j - 2) * 3, 2, 2);
                        }
                    } else if (effects[i + 2] == 2) {
                        int frame;
                        graphics.setColor(16776960 + randomRange(40, 256));
                        spawnRange2 = (frame = effects[i + 3] / 80) * randomRange(1, 4);

                        for (int j = 0; j < 5; ++j) {
                            // (j * 3 + i) & 15 picks one of 16 Actor.DIRS pairs, offset by slot so
                            // effects differ.
                            int dirOffset = j * 3 + i & 15;
                            graphics.fillRect(
                                    x + Actor.directions[dirOffset << 1] * spawnRange2,
                                    y + Actor.directions[(dirOffset << 1) + 1] * spawnRange2,
                                    2, 2);
                        }
                    } else if (effects[i + 2] == 3) {
                        int frame;
                        if ((frame = effects[i + 3] / 100) >= sprites[20].getSequenceLength(26)) {
                            effects[i] = -1;
                        } else {
                            sprites[20].drawFrame(graphics, 26, frame, x, y, 0, 0, 0);
                        }
                    }
                }
            }
        }

    }

    /**
     * Pushes and hits actors within radius (fixed point) of x, y, with kind as the strength. Kind
     * 0 scans only group 2; otherwise groups 2 and 3 are scanned. Distances are whole pixels.
     */
    static void pushNearbyActors(int x, int y, int kind, int radius, Actor source) {
        boolean sourceOnly = false;
        int typeGroup = 3;
        if (kind == 0) {
            typeGroup = 2;
        }

        for (int typeCheck = 2; typeCheck <= typeGroup; ++typeCheck) {
            Actor currentTarget = actorLists[typeCheck];
            while (currentTarget != null) {
                int distX = currentTarget.x - x >> 8;
                int distY = currentTarget.y - y >> 8;
                // A target exactly at the centre has no direction and is skipped.
                if (distX == 0 && distY == 0) {
                    currentTarget = currentTarget.next;
                    continue;
                }

                int sqrDistance = distX * distX + distY * distY;
                int radius2 = (radius >> 8) * (radius >> 8);
                if (sqrDistance < radius2) {
                    int acceleration;
                    // Division by radius2 * baseSize happens before the multiply by kind, so
                    // acceleration stays 0 unless kicktable[0][6] * (radius2 - sqrDistance)
                    // reaches radius2 * baseSize. With kind 0 it is always 0.
                    int accelX = (acceleration = (Actor.statTable[0][6] * (radius2 - sqrDistance) / (radius2 * baseSize) * kind << 1) / 3) * distX
                            / (Math.abs(distX) + Math.abs(distY) + 1) << 8;
                    int accelY = acceleration * distY / (Math.abs(distX) + Math.abs(distY) + 1) << 8;
                    if (typeCheck == 3) {
                        if (accelX != 0 || accelY != 0) {
                            if (currentTarget.attrs[0] == 7) {
                                currentTarget.setState((byte) 9, source);
                            }

                            // A larger stats[8] gives a smaller velocity change.
                            currentTarget.vx += accelX / ((currentTarget.stats[8] >> 8) + 1) * 12 / 12;
                            currentTarget.vy += accelY / ((currentTarget.stats[8] >> 8) + 1) * 12 / 12;
                            stopIfBlocked(currentTarget, source);
                        }

                        if (source == player) {
                            // A player source earns 1 progress per target in range, even when the
                            // push is 0.
                            addWantedPoints(1);
                        }

                        currentTarget.applyForce((radius2 - sqrDistance) * kind / radius2);
                    } else {
                        if (kind > 0 && (accelX != 0 || accelY != 0)) {
                            currentTarget.flags &= ~24;
                            currentTarget.flags &= ~256;
                            currentTarget.flags &= ~512;
                            if (currentTarget.attrs[0] != 4) {
                                currentTarget.flags |= 1024;
                            }

                            if (currentTarget.attrs[0] == 5) {
                                // A type 5 target drops playerInControl, nearestCar, aimTarget and
                                // cooldown.
                                playerInControl = false;
                                nearestCar = null;
                                aimTarget = null;
                                cooldown = 0;
                            }

                            stopIfBlocked(currentTarget, source);

                            if (currentTarget.attrs[0] == 9) {
                                // Facing follows the larger velocity axis: 0 for +x, 8 for −x, 12
                                // for +y, 4 for −y.
                                if (Math.abs(currentTarget.vx) > Math.abs(currentTarget.vy)) {
                                    if (currentTarget.vx > 0) {
                                        currentTarget.attrs[1] = 0;
                                    } else {
                                        currentTarget.attrs[1] = 8;
                                    }
                                } else if (currentTarget.vy > 0) {
                                    currentTarget.attrs[1] = 12;
                                } else {
                                    currentTarget.attrs[1] = 4;
                                }
                            }

                            currentTarget.updateFrame();
                        }

                        if (source == player) {
                            addWantedPoints(1);
                        }

                        // Strength uses three times the squared distance, so only targets with
                        // squared distance under a third of radius2 (about 58% of the radius) get
                        // more than 0. Hit type 10 sits in the low byte.
                        currentTarget.performAction(10 | Math.max(0, (radius2 - sqrDistance * 3) * kind / radius2) << 8, source);
                    }
                }

                if (sourceOnly && currentTarget == player) {
                    currentTarget = null;
                    continue;
                }

                currentTarget = currentTarget.next;
                // after the group list, the player is checked once as well
                if (!sourceOnly && currentTarget == null && !scopeMode) {
                    currentTarget = player;
                    sourceOnly = true;
                }
            }
        }

    }

    /**
     * Position, facing (props[1]) and lastAccel always survive reset(). Velocity, accel and recoil
     * come back only if the actor is not blocked; otherwise its speed is set to 0.
     */
    private static void stopIfBlocked(Actor actor, Actor source) {
        int moverX;
        int moverY;
        int moverC;
        int moverD;
        int moverH2;
        int moverR;
        byte moverState;
        int moverLastAccel;
        moverX = actor.x;
        moverY = actor.y;
        moverC = actor.vx;
        moverD = actor.vy;
        moverH2 = actor.accel;
        moverR = actor.recoil;
        moverState = actor.attrs[1];
        moverLastAccel = actor.lastAccel;
        actor.reset();
        actor.x = moverX;
        actor.y = moverY;
        actor.attrs[1] = moverState;
        actor.lastAccel = moverLastAccel;
        if (actor.isBlocked(false)) {
            actor.setMotion(0);
        } else {
            actor.vx = moverC;
            actor.vy = moverD;
            actor.accel = moverH2;
            actor.recoil = moverR;
            if (actor.attrs[0] == 7) {
                actor.setState((byte) 9, source);
            }
        }

    }

    private static void clearLevelCache() {
        tileSprite = null;
        blockTerrain = null;
    }

    /**
     * Nothing is cleared while blockTiles is null, so blockTerrain keeps its value then.
     */
    private static void clearBuffers() {
        if (blockTiles != null) {
            blockTiles = null;
            tileFlipBits = null;
            blockTerrain = null;
        }

    }

    /**
     * Cells run row by row, mapWidth per row, in whole pixels. For example, mapWidth 10, cell 23,
     * blockPixelWidth 16 gives x 48.
     */
    static int cellToX(int cell) {
        return cell % mapWidth * blockPixelWidth;
    }

    static int cellToY(int cell) {
        return cell / mapWidth * blockPixelHeight;
    }

    /**
     * Takes fixed-point coordinates: x 10240 (40 pixels) with blockPixelWidth 16 gives column 2.
     */
    static int cellIndex(int x, int y) {
        return (x / blockPixelWidth >> 8) + (y / blockPixelHeight >> 8) * mapWidth;
    }

    /**
     * Uses the low five bits (0–31); the coordinates must map inside blockMap.
     */
    static int cellType(int x, int y) {
        return blockMap[cellIndex(x, y)] & 31;
    }

    private static int districtAt(int x, int y) {
        return (blockMap[cellIndex(x, y)] >> 5 & 7) + currentLevel * 7;
    }

    static int getTerrainAt(int x, int y) {
        if (x >= 0 && y >= 0) {
            // World coordinates are 8.8 fixed point, and a tile is 12 px. Anything off the map or
            // at a negative position reads as terrain 3.
            int tx = (x >> 8) / 12, ty = (y >> 8) / 12;
            if (tx >= blockTileWidth * mapWidth || ty >= blockTileHeight * mapHeight)
                return 3;
            int mx = tx / blockTileWidth, my = ty / blockTileHeight;
            int lx = tx % blockTileWidth, ly = ty % blockTileHeight;
            // The low five bits of a blockMap byte select a chunk, and bits 5-7 feed districtAt.
            int cray = blockMap[mx + my * mapWidth] & 31;
            // Four 2-bit values per byte, with the first one in the top bits. For example, index 6
            // reads byte 1 and shifts by (3 - 2) * 2 = 2.
            int px = blockTerrain[(lx + ly * blockTileWidth + cray * blockTileCount) / 4];
            int shift = 3 -
                    ((lx + ly * blockTileWidth + cray * blockTileCount) & 3);
            return px >> (shift << 1) & 3;
        } else
            return 3;
    }

    private static void drawActorLayer(int pass) {
        int head = bucketHeads[pass];
        if (head == 0)
            return;
        int cur = head;
        // Entries flagged 1024 are all updated before the rest, whatever their position in the
        // sorted order. Both loops stop on returning to head.
        do {
            Actor obj = actorSlots[cur];
            if ((obj.flags & 1024) == 1024) {
                // While aiming in scope mode with a full charge, each actor is updated between
                // drawCrosshair and detectTargetColor.
                if (scopeMode && recoilOffset == 0) {
                    if (pass == 1)
                        if (keyStates[6] > 0) {
                            if (!reloading) {
                                if (player.energy >= chargeThreshold) {
                                    drawCrosshair();
                                    obj.drawOnScreen();
                                    detectTargetColor(obj);
                                } else
                                    obj.drawOnScreen();
                            } else
                                obj.drawOnScreen();
                        } else
                            obj.drawOnScreen();
                    else
                        obj.drawOnScreen();
                } else
                    obj.drawOnScreen();
            }
        } while ((cur = links[cur] & 255) != head);

        // cur equals head again here, so this walk covers the whole list a second time. The player
        // is never updated in scope mode, and never while flag 256 is set.
        do {
            Actor obj = actorSlots[cur];
            if (obj == player && (player.flags & 1024) != 1024) {
                if ((player.flags & 256) == 0 && !scopeMode)
                    player.drawOnScreen();
            } else if ((obj.flags & 1024) == 0) {
                if (scopeMode && recoilOffset == 0) {
                    if (pass == 1)
                        if (keyStates[6] > 0) {
                            if (!reloading) {
                                if (player.energy >= chargeThreshold) {
                                    drawCrosshair();
                                    obj.drawOnScreen();
                                    detectTargetColor(obj);
                                } else
                                    obj.drawOnScreen();
                            } else
                                obj.drawOnScreen();
                        } else
                            obj.drawOnScreen();
                    else
                        obj.drawOnScreen();
                } else
                    obj.drawOnScreen();
            }
        } while ((cur = links[cur] & 255) != head);

        // A shot fires once per pass, after all updates, so scopeTarget holds the last actor that
        // detectTargetColor saw. Without a target an effect is placed at the centre of the camera
        // rectangle.
        if (scopeMode && pass == 1 && recoilOffset == 0 && keyStates[6] > 0) {
            if (!reloading && player.energy >= chargeThreshold) {
                if (scopeTarget != null) {
                    scopeTarget.performAction(10246, player);
                } else {
                    addEffect(cameraFixedX + scopeFixedX + scopeFixedW / 2, cameraFixedY + scopeFixedY +
                            scopeFixedH / 2, 0);
                }
                ammo--;
                player.energy = 0;
                if (ammo == 0) {
                    reloading = true;
                }
                recoilSpeed = 36;
                player.vx = 0;
                player.vy = 0;
                redrawFlags |= 4;
            }
        }
    }

    private static void releaseActorSlots() {
        actorSlots = null;
        links = null;
    }

    /**
     * Inserts into a circular list kept in ascending centerY order. The new slot goes before
     * the first entry with an equal or greater key, so ties land ahead of older entries. If no
     * entry qualifies the walk returns to head and the slot becomes the tail. Returns 0 when no
     * slot is free; slot 0 is never handed out, since 0 marks an empty bucket.
     */
    static byte insertActor(byte bucket, Actor obj) {
        if (freeHead == 0)
            return 0;
        int newSlot = freeHead;
        // While a slot is free, its links entry holds the next free slot directly rather than a
        // packed pair.
        freeHead = links[freeHead];
        actorSlots[newSlot] = obj;
        int head = bucketHeads[bucket];
        if (head == 0) {
            bucketHeads[bucket] = newSlot;
            links[newSlot] = newSlot << 8 | newSlot;
        } else {
            int key = obj.centerY();
            int cur = head;
            int prev;
            do {
                if (actorSlots[cur].centerY() >= key) {
                    if (cur == head)
                        bucketHeads[bucket] = newSlot;
                    break;
                }
            } while ((cur = links[cur] & 255) != head);
            prev = links[cur] >>> 8;
            links[prev] = (links[prev] & 65280 | newSlot);
            links[cur] = (newSlot << 8 | links[cur] & 255);
            links[newSlot] = prev << 8 | cur;
        }
        return (byte) newSlot;
    }

    /**
     * Moves one slot to keep its bucket sorted by posY after the actor moved. Lists of one or two
     * entries are skipped, because there prev equals next.
     */
    private static void relinkActor(byte bucket, byte slot) {
        int link = links[slot];
        int next = link & 255;
        int prev = link >>> 8;
        if (prev != next) {
            int key = actorSlots[slot].y;
            int head = bucketHeads[bucket];
            // The slot moved up: it is unlinked, then the walk goes backwards until it finds an
            // entry not above the key. Passing the head makes the slot the new head, and the old
            // tail becomes its predecessor.
            if (slot != head && actorSlots[prev].y > key) {
                links[prev] = (links[prev] & 65280 | next);
                links[next] = (prev << 8 | links[next] & 255);
                while (actorSlots[prev].y > key) {
                    if (prev == head) {
                        bucketHeads[bucket] = slot;
                        prev = links[head] >>> 8;
                        break;
                    }
                    prev = links[prev] >>> 8;
                }
                next = links[prev] & 255;
                links[prev] = (links[prev] & 65280 | slot);
                links[next] = (slot << 8 | links[next] & 255);
                links[slot] = prev << 8 | next;
            } else if (next != head && actorSlots[next].y < key) {
                links[prev] = (links[prev] & 65280 | next);
                links[next] = (prev << 8 | links[next] & 255);
                // If the moving slot was the head, head must advance before the walk, or the
                // walk's stop test would compare against an unlinked slot.
                if (slot == bucketHeads[bucket])
                    head = bucketHeads[bucket] = next;
                while (actorSlots[next].y < key) {
                    next = links[next] & 255;
                    if (next == head)
                        break;
                }
                // From here the names swap roles: prev holds the first entry not below the key and
                // next the entry before it, so the slot goes between them.
                prev = next;
                next = links[prev] >>> 8;
                links[next] = (links[next] & 65280 | slot);
                links[prev] = (slot << 8 | links[prev] & 255);
                links[slot] = next << 8 | prev;
            }
        }
    }

    static void removeActor(byte bucket, byte slot) {
        if (bucket < 0 || slot == 0)
            return;
        int link = links[slot];
        int next = link & 255;
        int prev = link >>> 8;
        // A slot whose prev is itself is the only entry, so the bucket becomes empty.
        if (prev == slot) {
            bucketHeads[bucket] = 0;
        } else {
            links[prev] = (links[prev] & 65280 | next);
            links[next] = (prev << 8 | links[next] & 255);
            if (slot == bucketHeads[bucket])
                bucketHeads[bucket] = next;
        }
        // The freed slot is pushed onto the free list, so the next insertActor reuses it first.
        links[slot] = freeHead;
        freeHead = slot;
    }

    private static void renderMapImage() {
        int y;
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(192, 192);
            backBuffer = offscreenImage.getGraphics();
            System.gc();
        }
        if (offscreenMode != 1) {
            // 45056 and 39936 are 176 and 156 px in 8.8. The scale is 256 (one pixel per tile) at
            // most. For a map 352 tiles wide it is 128, so two tiles share each pixel.
            scaleX = 45056 / (mapWidth * blockTileWidth);
            scaleY = 39936 / (mapHeight * blockTileHeight);
            if (scaleX > 256)
                scaleX = 256;
            if (scaleY > 256)
                scaleY = 256;
            int chunksPerRow = 192 / blockTileWidth;
            for (int i = 0; i < blockTiles.length / blockTileCount; i++) {
                int xx = i % chunksPerRow;
                int yy = i / chunksPerRow;
                int baseX = xx * blockTileWidth;
                int baseY = yy * blockTileHeight;
                for (int cx = 0; cx < blockTileWidth; cx++) {
                    for (y = 0; y < blockTileHeight; y++) {
                        int index = blockTiles[i * blockTileCount + cx + y * blockTileWidth] &
                                255;
                        int col = blockTerrain[index / 4];
                        backBuffer.setColor(colorPalette[col >> (3 - (index & 3) << 1) & 3]);
                        backBuffer.fillRect(baseX + cx * scaleX / 256, baseY +
                                y * scaleY / 256, 1, 1);
                    }
                }
            }
        }
        // Clearing the highlight forces updateMapView to repaint the whole 16x16 area next time.
        ringTileX = -1;
        ringTileY = -1;
    }

    private static void redrawRegion(int x1, int y1, int x2, int y2) {
        // Clamped to the map size in tiles. The clip is reset because drawTile narrows it.
        if (x2 > mapWidth * blockTileWidth)
            x2 = mapWidth * blockTileWidth;
        if (y2 > mapHeight * blockTileHeight)
            y2 = mapHeight * blockTileHeight;
        if (x1 == x2 || y1 == y2)
            return;
        backBuffer.setClip(0, 0, 192, 192);
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++)
                drawTile(x, y);
        }
    }

    private static void updateMapView() {
        if (scopeMode) {
            // In scope mode, tiles are drawn straight at view-relative offsets. The +2 covers
            // partial tiles at both edges of the window.
            int startX = (scopeX + cameraPixelX) / 12;
            int startY = (scopeY + cameraPixelY) / 12;
            int endX = startX + (scopeW - 1) / 12 + 2;
            int endY = startY + (scopeH - 1) / 12 + 2;
            for (int x = startX; x < endX; x++) {
                for (int y = startY; y < endY; y++) {
                    if (x < 0 || y < 0)
                        continue;
                    drawTile(x, y);
                }
            }
            return;
        }
        if (offscreenMode != offscreenModeDrawn) {
            ringTileX = -1;
            ringTileY = -1;
            renderMapImage();
            offscreenModeDrawn = offscreenMode;
        }
        if (offscreenMode == 22)
            return;
        // Outside scope mode the 192x192 image is a ring buffer of 16x16 tiles. drawTile puts tile
        // x at x % 16 * 12, so scrolling only repaints the newly exposed column strip and row
        // strip.
        int curX = cameraPixelX;
        int curY = cameraPixelY;
        int tx = curX / 12;
        int ty = curY / 12;
        int px = ringCameraX / 12;
        int py = ringCameraY / 12;
        if (tx == ringTileX && ty == ringTileY) {
            ringCameraX = curX;
            ringCameraY = curY;
            return;
        }
        // With no previous position, or after a jump of 16 tiles or more, no part of the buffer is
        // valid, so everything is redrawn.
        if (ringTileX == -1 && ringTileY == -1 || Math.abs(tx - px) >= 16 ||
                Math.abs(ty - py) >= 16)
            redrawRegion(tx, ty, tx + 16, ty + 16);
        else {
            int prevCrossX = curX >= ringCameraX ? px : tx;
            int prevCrossY = curY >= ringCameraY ? py : ty;
            int pmnX = tx + px - prevCrossX;
            int pmnY = ty + py - prevCrossY;
            int mx1 = ringCameraX < curX ? prevCrossX + 16 : prevCrossX;
            int mx2 = (mx1 - prevCrossX) + pmnX;
            // If the strip has zero width but the view did move, it is widened by one tile toward
            // the movement so the edge is still repainted.
            if (mx1 == mx2)
                if (curX > ringCameraX)
                    mx1--;
                else if (curX < ringCameraX)
                    mx2++;
            int py1 = ringCameraY <= curY ? pmnY : prevCrossY;
            redrawRegion(mx1, py1, mx2, py1 + 16);
            int px1 = tx + px - prevCrossX;
            int px2 = prevCrossX + 16;
            int py2 = ringCameraY < curY ? prevCrossY + 16 : prevCrossY;
            int py3 = ringCameraY < curY ? pmnY + 16 : pmnY;
            if (py2 == py3)
                if (curY > ringCameraY)
                    py2--;
                else if (curY < ringCameraY)
                    py3++;
            redrawRegion(px1, py2, px2, py3);
        }
        ringTileX = tx;
        ringTileY = ty;
        ringCameraX = curX;
        ringCameraY = curY;
    }

    private static void drawTile(int x, int y) {
        int tile = -1, mirror = 0;

        if (x < mapWidth * blockTileWidth && x >= 0 &&
                y < mapHeight * blockTileHeight && y >= 0) {
            int cx = x / blockTileWidth, cy = y / blockTileHeight;
            int lx = x % blockTileWidth, ly = y % blockTileHeight;
            int cray = blockMap[cx + cy * mapWidth] & 31;
            int local = lx + ly * blockTileWidth;
            tile = blockTiles[cray * blockTileCount + local] & 255;
            // Two flip bits per tile, four tiles per byte
            mirror = tileFlipBits[cray * (blockTileCount / 4) + local / 4] >>> (3 - local % 4 << 1) & 3;
        }
        int offsetX, offsetY;
        int x2 = x * 12, y2 = y * 12;
        if (!scopeMode) {
            offsetX = x % 16 * 12;
            offsetY = y % 16 * 12;
        } else {
            offsetX = x2 - (scopeX + cameraPixelX);
            offsetY = y2 - (scopeY + cameraPixelY);
        }
        int offsetX2 = x2 - offsetX, offsetY2 = y2 - offsetY;
        if (tile == -1) {
            backBuffer.setColor(12303325);
            backBuffer.fillRect(offsetX, offsetY, 12, 12);
        } else {
            if ((mirror & 1) != 0)
                offsetX += 12;
            if ((mirror & 2) != 0)
                offsetY += 12;
            tileSprite.drawGroup(backBuffer, tile, offsetX, offsetY, mirror, 0, 0);
        }
        if (tileDecorations == null)
            return;
        short[][] table = tileDecorations;
        int cray = cellIndex(x2 << 8, y2 << 8);
        int tile2 = blockMap[cray] & 31;
        if (table[tile2] == null)
            return;
        Sprite spr = sprites[18];
        int spX = cellToX(cray), spY = cellToY(cray);
        // Decorations are clipped to this tile's 12x12 cell, so one that spans several tiles is
        // repainted piece by piece with each tile.
        backBuffer.setClip(x2 - offsetX2, y2 - offsetY2, 12, 12);
        // Entries of five: x, y, frame, flip, owning cell (negative for any cell)
        for (int i = 0; i < table[tile2].length; i += 5) {
            short owner;
            if ((owner = table[tile2][i + 4]) < 0 || owner == cray) {
                x = table[tile2][i] + spX;
                y = table[tile2][i + 1] + spY;
                short frame = table[tile2][i + 2];
                short flip = table[tile2][i + 3];
                int w = spr.frameWidths[frame] & 0xFF;
                int h = spr.frameHeights[frame] & 0xFF;
                // Frames whose box misses the cell are skipped.
                if (x < x2 + 12 && x + w > x2 && y < y2 + 12 && y + h > y2)
                    spr.drawDecodedFrame(backBuffer, frame, x - offsetX2, y - offsetY2,
                            flip);
            }
        }
        backBuffer.setClip(0, 0, 192, 192);
    }

    private static void blitOffscreen(int x, int y, int w, int h, int mx, int my) {
        if (x < 0) {
            w += x;
            x = 0;
        }
        // The visible area spans x 0..clipWidth and y clipY..clipY+clipHeight. Anchor 20 is TOP |
        // LEFT.
        if (y < viewTop) {
            h = h - viewTop + y;
            y = viewTop;
        }
        if (x + w > 0 + viewWidth)
            w = 0 + viewWidth - x;
        if (y + h > viewTop + viewHeight)
            h = viewTop + viewHeight - y;
        if (w > 0 && h > 0) {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(offscreenImage, mx, my, 20);
        }
    }

    /**
     * Draws into the ring buffer. A sprite that crosses the wrap seam is painted up to four times,
     * shifted by 192 px per axis, each time clipped to one quadrant.
     */
    static void drawWrapped(Sprite spr, int frame, int pallete, int x, int y, int i) {
        spr.getFrameBounds(spriteBounds, frame, 0, x, y, 0, 0, 0);
        int offsetX2 = cameraPixelX / 12 * 12;
        int offsetY2 = cameraPixelY / 12 * 12;
        int minX = (spriteBounds[0] >> 8) - offsetX2,
                minY = (spriteBounds[1] >> 8) - offsetY2;
        int drawX = (x >> 8) - offsetX2, drawY = (y >> 8) - offsetY2;

        // The tile-aligned view origin modulo 192 gives where the view's top-left sits inside the
        // buffer.
        int mx = offsetX2 % 192;
        int my = offsetY2 % 192;
        drawX += mx;
        drawY += my;
        int max2X = minX + (spriteBounds[2] - spriteBounds[0] >> 8),
                max2Y = minY + (spriteBounds[3] - spriteBounds[1] >> 8);
        int mt2 = 192 - mx;
        int mb2 = 192 - my;
        if (minX < mt2 && minY < mb2) {
            backBuffer.setClip(mx, my, mt2, mb2);
            spr.drawFrame(backBuffer, frame, 0, drawX, drawY, 0, 0, 0);
        }
        if (max2X > mt2 && minY < mb2) {
            backBuffer.setClip(0, my, mx, mb2);
            spr.drawFrame(backBuffer, frame, 0, drawX - 192, drawY, 0, 0, 0);
        }
        if (max2X > mt2 && max2Y > mb2) {
            backBuffer.setClip(0, 0, mx, my);
            spr.drawFrame(backBuffer, frame, 0, drawX - 192, drawY - 192, 0, 0, 0);
        }
        if (minX < mt2 && max2Y > mb2) {
            backBuffer.setClip(mx, 0, mt2, my);
            spr.drawFrame(backBuffer, frame, 0, drawX, drawY - 192, 0, 0, 0);
        }
        backBuffer.setClip(0, 0, 192, 192);
    }

    /**
     * Draws i parallel lines, each one shifted 1 px right and half a pixel down, then repeats them
     * across the wrap seams like drawWrapped.
     */
    static void drawLineWrapped(int mx, int my, int ax, int ay, int i, int color) {
        int offsetX = cameraPixelX / 12 * 12;
        int offsetY = cameraPixelY / 12 * 12;
        int x1 = (mx >> 8) - offsetX, y1 = (my >> 8) - offsetY;

        int mx1 = offsetX % 192;
        int my1 = offsetY % 192;
        x1 += mx1;
        y1 += my1;
        int x2 = x1 + (ax - mx >> 8);
        int y2 = y1 + (ay - my >> 8);
        backBuffer.setColor(color);
        backBuffer.setClip(mx1, my1, 192 - mx1, 192 - my1);
        for (int m = 0; m < i; m++) {
            backBuffer.drawLine(x1 + m, y1 + m / 2, x2 + m, y2 + m / 2);
        }
        if (x1 > 192 - mx1 || x2 > 192 - mx1) {
            backBuffer.setClip(0, my1, mx1, 192 - my1);
            for (int m = 0; m < i; m++) {
                backBuffer.drawLine(x1 + m - 192, y1 + m / 2, x2 + m - 192, y2 +
                        m / 2);
            }
            if (y1 > 192 - my1 || y2 > 192 - my1) {
                backBuffer.setClip(0, 0, mx1, my1);
                for (int m = 0; m < i; m++) {
                    backBuffer.drawLine(x1 + m - 192, y1 + m / 2 - 192, x2 + m -
                            192, y2 + m / 2 - 192);
                }
            }
        }
        if (y1 > 192 - my1 || y2 > 192 - my1) {
            backBuffer.setClip(mx1, 0, 192 - mx1, my1);
            for (int m = 0; m < i; m++) {
                backBuffer.drawLine(x1 + m, y1 + m / 2 - 192, x2 + m, y2 + m / 2 -
                        192);
            }
        }
        backBuffer.setClip(0, 0, 192, 192);
    }

    private static boolean isVisiblePoint(int x, int y) {
        // 45056 and 46080 are 176 and 180 px in 8.8. Points on the view edge count as outside.
        if (x < cameraFixedX + 45056 &&
                y < cameraFixedY + 46080 &&
                x > cameraFixedX && y > cameraFixedY) return true;
        return false;
    }

    /**
     * bounds[2] and bounds[3] are subtracted from the position to get the left and top edges, and
     * bounds[4] and bounds[5] are added as the extent. In scope mode the camera rectangle replaces
     * the full view.
     */
    public static boolean isActorVisible(Actor px) {
        if (!scopeMode)
            return (px.x - px.stats[2] + px.stats[4] > cameraFixedX &&
                    px.y - px.stats[3] + px.stats[5] > cameraFixedY &&
                    px.x - px.stats[2] < cameraFixedX + 45056 &&
                    px.y - px.stats[3] < cameraFixedY + 46080);
        else
            return (px.x - px.stats[2] + px.stats[4] > cameraFixedX + scopeFixedX &&
                    px.y - px.stats[3] + px.stats[5] > cameraFixedY + scopeFixedY &&
                    px.x - px.stats[2] < cameraFixedX + scopeFixedX + scopeFixedW &&
                    px.y - px.stats[3] < cameraFixedY + scopeFixedY + scopeFixedH);
    }

    private static void setCamera(int x, int y) {
        cameraFixedX = x;
        cameraFixedY = y;
        cameraFixedX = Math.max(0, cameraFixedX);
        cameraFixedY = Math.max(0, cameraFixedY);
        // Shift binds looser than minus, so this is (worldPixelWidth - 177) << 8. On a map narrower than
        // 177 px the min wins and the scroll goes negative.
        cameraFixedX = Math.min(cameraFixedX, worldPixelWidth - SCREEN_W - 1 << 8);
        cameraFixedY = Math.min(cameraFixedY, worldPixelHeight - SCREEN_H - 1 << 8);
        cameraPixelX = cameraFixedX >> 8;
        cameraPixelY = cameraFixedY >> 8;
        followX = cameraFixedX;
        followY = cameraFixedY;
        cameraVelX = 0;
        cameraVelY = 0;
        // Forces a full ring-buffer redraw. In state 6 the redraw is left for later.
        ringTileX = -1;
        ringTileY = -1;
        if (gameState == 6) return;
        updateMapView();
    }

    private static void updateCameraTarget() {
        if (cameraState == 3 || cameraState == 2)
            return;
        // In mode 0 the target stops moving while the player is idle and flag 8 is clear. Modes 2
        // and 3 leave the target untouched.
        if (cameraState == 0 && (player.flags & 8) == 0 && player.vx == 0 &&
                player.vy == 0) {
            cameraVelX = 0;
            cameraVelY = 0;
            return;
        }
        int speed;
        if ((focus.flags & 3) == 3)
            speed = focus.speed * 12 / 12 * 10 /
                    Actor.statTable[0][6];
        else
            speed = 10;
        cameraVelX = focus.vx >> 8;
        cameraVelX *= 12;
        cameraVelX /= 12;
        cameraVelY = focus.vy >> 8;
        cameraVelY *= 12;
        cameraVelY /= 12;
        // For 200 ms after the last hit there is no look-ahead.
        if (focus == player && frameTime - lastTurnTime >= 0L &&
                frameTime - lastTurnTime < 200L) {
            speed = 0;
            cameraVelX = 0;
            cameraVelY = 0;
        }
        int dx = sin(256 - (focus.attrs[1] << 4));
        int dy = sin(64 - (256 - (focus.attrs[1] << 4)));
        int ox = 0, oy = 0;
        // Pushes the target 12 px (3072) toward the facing side.
        if (dx != 0)
            ox = ((dx >= 0) ? 1 : -1) * 3072;
        if (dy != 0)
            oy = ((dy >= 0) ? 1 : -1) * 3072;
        // 176 << 7 is half the 176 px view width in 8.8, so the focus sits at the centre before
        // the look-ahead is added.
        followX = ox + focus.centerX() - (SCREEN_W << 7) + speed * 12 / 12 * 176 * dx / 50;
        followY = oy + focus.centerY() - (SCREEN_H << 7) + speed * 12 / 12 * 180 * dy / 50;
    }

    private static void centerCameraOn(Actor px) {
        int x1 = px.centerX();
        int y1 = px.centerY();
        int plax = player.x;
        int play = player.y;
        // Aims at the midpoint between the actor and the player. The view origin is then kept
        // within 164 px (176 - 12) of the player horizontally and 168 px vertically.
        followX = ((x1 + plax) / 2) - (SCREEN_W << 7);
        followY = ((y1 + play) / 2) - (SCREEN_H << 7);
        followX = Math.min(followX, plax + 45056 - 3072);
        followY = Math.min(followY, play + 46080 - 3072);
        followX = Math.max(followX, plax - 45056 + 3072);
        followY = Math.max(followY, play - 46080 + 3072);
        cameraVelX = 0;
        cameraVelY = 0;
    }

    /**
     * Runs the next step of scripts[sceneIndex] and returns true once the script is exhausted. Each
     * step is laid out as [count, opcode, args...], where count is the number of shorts that
     * follow it. A negative scenePos means the script has not started yet.
     */
    private static boolean runSceneStep() {
        short[] steps = scripts[sceneIndex];
        if (scenePos < 0) {
            scenePos = 0;
        } else {
            // Skips the whole current step. For example, a step of length 3 at index 0 moves the
            // next step to index 4.
            scenePos += steps[scenePos] + 1;
        }
        if (scenePos >= steps.length) {
            // When the script ends, the camera returns to following the player.
            cameraState = 0;
            focus = player;
            return true;
        }
        switch (steps[scenePos + 1]) {
            case 3:
            case 5:
                // Opcodes 3 and 5 make the camera glide. They then fall through and share the
                // target lookup with 0 and 2.
                cameraState = 2;
            case 0:
            case 2:
                // Opcodes 2 and 5 target the player. Opcodes 0 and 3 search the chosen actor list
                // for an actor with flag 0x800 set and a matching scriptId.
                if (steps[scenePos + 1] != 5 && steps[scenePos + 1] != 2) {
                    int listIndex = -1;
                    if (steps[scenePos + 2] == 0) {
                        listIndex = 2;
                    } else if (steps[scenePos + 2] == 1) {
                        listIndex = 3;
                    } else if (steps[scenePos + 2] == 2) {
                        listIndex = 0;
                    }
                    Actor actor;
                    for (actor = actorLists[listIndex];
                         actor != null && ((actor.flags & 0x800) == 0 || actor.scriptId != steps[scenePos + 3]);
                         actor = actor.next) {
                    }
                    focus = actor;
                } else {
                    focus = player;
                }
                // Offset by half of the 176x180 view (fixed point) to center on the target
                followX = focus.x - 22528;
                followY = focus.y - 23040;
                break;
            case 4:
                // Opcode 4 is the gliding form of opcode 1 and falls through to it.
                cameraState = 2;
            case 1:
                // Argument 3 aims at the centre of a tile's frame. Half the frame size is shifted
                // into 8.8 fixed point before it is added.
                if (steps[scenePos + 2] == 3) {
                    int tile = steps[scenePos + 3];
                    int cellIdx = steps[scenePos + 4];
                    followX = tileX(cellIdx, tile) + ((tileW(cellIdx, tile) / 2) << 8);
                    followY = tileY(cellIdx, tile) + ((tileH(cellIdx, tile) / 2) << 8);
                } else if (steps[scenePos + 2] == 4) {
                    // Argument 4 takes the tile kind from the low five bits of the map cell.
                    int tile = blockMap[steps[scenePos + 4]] & 31;
                    int position = steps[scenePos + 4];
                    followX = Actor.spawnPointX(tile, steps[scenePos + 3]) + (cellToX(position) << 8);
                    followY = Actor.spawnPointY(tile, steps[scenePos + 3]) + (cellToY(position) << 8);
                }
                followX -= 22528;
                followY -= 23040;
                break;
            case 6:
                if (steps[scenePos + 2] > 0) {
                    // Durations come in seconds and are stored in milliseconds, so 3 becomes 3000.
                    // A non-positive value becomes -1.
                    stepTimer = steps[scenePos + 2] * 1000;
                } else {
                    stepTimer = -1;
                }
                cameraState = 1;
                break;
            case 7:
                // Opcodes 7, 8 and 9 leave the camera target, mode and velocity as they were.
                stepTimer = steps[scenePos + 2] * 1000;
                break;
            case 8:
                stepTimer = 0;
                break;
            case 9:
                phase = 0;
                caption = getString(steps[scenePos + 2]);
                textScroll = 0;
                badgeIndex = steps[scenePos + 3];
                break;
            default:
                break;
        }
        // Clamps the camera so the 176x180 view stays inside the map. The shift binds after the
        // subtraction, so a 640-wide map caps followX at 463 << 8 = 118528. The min is applied
        // last, so a map smaller than the view gives a negative limit.
        followX = Math.max(0, followX);
        followY = Math.max(0, followY);
        followX = Math.min(followX, worldPixelWidth - SCREEN_W - 1 << 8);
        followY = Math.min(followY, worldPixelHeight - SCREEN_H - 1 << 8);
        if (steps[scenePos + 1] != 7
                && steps[scenePos + 1] != 8
                && steps[scenePos + 1] != 9) {
            if (cameraState == 2) {
                int signX = followX - cameraFixedX > 0 ? 1 : -1;
                int signY = followY - cameraFixedY > 0 ? 1 : -1;
                // Velocity is the remaining distance divided by 12500. For example, a distance of
                // 500000 gives 40.
                cameraVelX = (followX - cameraFixedX) / 12500;
                cameraVelY = (followY - cameraFixedY) / 12500;
                // Enforce a minimum camera speed
                if (Math.abs(cameraVelX * TICK) < 3072) {
                    if (signX < 0) {
                        cameraVelX = -24;
                    } else {
                        cameraVelX = 24;
                    }
                }
                if (Math.abs(cameraVelY * TICK) < 3072) {
                    if (signY < 0) {
                        cameraVelY = -24;
                    } else {
                        cameraVelY = 24;
                    }
                }
            } else {
                cameraVelX = 0;
                cameraVelY = 0;
            }
        }
        return false;
    }

    /**
     * Writes only the settings bytes 0 to 2. The rest of saveBuffer is stored as it currently
     * stands. The first record is updated, or a record is added if the store is empty. Any
     * exception returns false.
     */
    private static boolean saveSettings() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("Gangstar2", true);
            enumeration = store.enumerateRecords(null, null, false);
            saveBuffer[0] = (byte) soundVolume;
            saveBuffer[1] = vibrationSetting;
            saveBuffer[2] = languageId;
            if (enumeration.hasNextElement()) {
                store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
            } else {
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            }
        } catch (Exception ex) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.reset();
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
            System.gc();
        }
        return true;
    }

    /**
     * Save writes, and load reads, one fixed-layout record. Offsets: 0-2 settings, 3-6
     * playerCash, 7 maxTier, 8 playerHealth, 9 companionHealth[0], 10-24 missionBits, 25
     * difficultyIndex, 26 flag bits, 30-53 six ints, 54-56 bytes, 57-84 14 shorts, 85-224 70
     * shorts, then 7*slotStride shorts from 225. All multi-byte values are big-endian.
     */
    private static boolean saveOrLoadGame(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("Gangstar2", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                saveBuffer[0] = (byte) soundVolume;
                saveBuffer[1] = vibrationSetting;
                saveBuffer[2] = languageId;
                if (playerCash > 999999999) {
                    // Caps the total at nine digits before it is stored as four bytes.
                    playerCash = 999999999;
                }
                saveBuffer[3] = (byte) (playerCash >> 24);
                saveBuffer[4] = (byte) (playerCash >>> 16);
                saveBuffer[5] = (byte) (playerCash >>> 8);
                saveBuffer[6] = (byte) playerCash;
                saveBuffer[7] = maxTier;
                // Only the low byte is stored. On load it comes back sign-extended.
                saveBuffer[8] = (byte) playerHealth;
                System.arraycopy(companionHealth, 0, saveBuffer, 9, 1);
                System.arraycopy(missionBits, 0, saveBuffer, 10, 15);
                // difficultyIndex = min(25, total/100000) + (entries in state 2)*75/60, so it is
                // at most 100. For example, 1250000 with 20 such entries gives 12 + 25 = 37.
                int levelPart = Math.min(25, playerCash / 100000);
                int count = 0;
                // Count the 2-bit mission entries in state 2
                for (int index = 0; index < 60; index++) {
                    // missionBits packs 4 two-bit entries per byte, giving 60 entries in the 15
                    // bytes.
                    if (((missionBits[index / 4] & 255) >> (index % 4 << 1) & 3) == 2) {
                        count++;
                    }
                }
                difficultyIndex = (byte) (levelPart + count * 75 / 60);
                saveBuffer[25] = difficultyIndex;
                saveBuffer[26] = 0;
                for (int n = 0; n < 4; n++) {
                    // Each flagBits entry must be 0 or 1, because load reads back only bit n.
                    saveBuffer[26] |= flagBits[n] << n;
                }
                for (int n = 0; n < 6; n++) {
                    saveBuffer[30 + (n << 2) + 0] = (byte) (weaponAmmo[n] >> 24);
                    saveBuffer[30 + (n << 2) + 1] = (byte) (weaponAmmo[n] >>> 16);
                    saveBuffer[30 + (n << 2) + 2] = (byte) (weaponAmmo[n] >>> 8);
                    saveBuffer[30 + (n << 2) + 3] = (byte) (weaponAmmo[n]);
                }
                saveBuffer[54] = currentLevel;
                saveBuffer[55] = spawnSlot;
                saveBuffer[56] = spawnCell;
                for (int n = 0; n < 14; n++) {
                    saveBuffer[57 + (n << 1) + 0] = (byte) (heldGoods[n] >>> 8);
                    saveBuffer[57 + (n << 1) + 1] = (byte) (heldGoods[n]);
                }
                for (int n = 0; n < 70; n++) {
                    saveBuffer[85 + (n << 1) + 0] = (byte) (propertyTable[n] >>> 8);
                    saveBuffer[85 + (n << 1) + 1] = (byte) (propertyTable[n]);
                }
                for (int n = 0; n < 7 * slotStride; n++) {
                    saveBuffer[225 + (n << 1) + 0] = (byte) (bankAccounts[n] >>> 8);
                    saveBuffer[225 + (n << 1) + 1] = (byte) (bankAccounts[n]);
                }
                saveBuffer[saveOffsetBonus] = (byte) (bankJoined ? 1 : 0);
                // Play time is stored as whole seconds, so sub-second time is lost on save.
                saveBuffer[saveOffsetIdleTime] = (byte) ((int) (idleTimeMs / 1000L & 0xffffffffL) >> 24);
                saveBuffer[saveOffsetIdleTime + 1] = (byte) ((int) (idleTimeMs / 1000L & 0xffffffffL) >>> 16);
                saveBuffer[saveOffsetIdleTime + 2] = (byte) ((int) (idleTimeMs / 1000L & 0xffffffffL) >>> 8);
                saveBuffer[saveOffsetIdleTime + 3] = (byte) (int) (idleTimeMs / 1000L & 0xffffffffL);
                saveBuffer[saveOffsetZoneMarkers] = (byte) (zoneMarkersShown ? 1 : 0);
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else {
                byte[] data;
                try {
                    // A record of any other length is rejected before any field is assigned, so
                    // the current state stays untouched.
                    if (((data = store.getRecord(enumeration.nextRecordId())).length == saveSize)) {
                        soundVolume = data[0] & 65535;
                        vibrationSetting = data[1];
                        languageId = data[2];
                        playerCash = (data[3] & 255) << 24 | (data[4] & 255) << 16 | (data[5] & 255) << 8 | data[6] & 255;
                        maxTier = data[7];
                        playerHealth = data[8];
                        System.arraycopy(data, 9, companionHealth, 0, 1);
                        System.arraycopy(data, 10, missionBits, 0, 15);
                        difficultyIndex = data[25];
                        for (int n = 0; n < 4; n++) {
                            flagBits[n] = (byte) (data[26] >> n & 1);
                        }
                        for (int n = 0; n < 6; n++) {
                            weaponAmmo[n] = (data[30 + (n << 2) + 0] & 255) << 24
                                    | (data[30 + (n << 2) + 1] & 255) << 16
                                    | (data[30 + (n << 2) + 2] & 255) << 8
                                    | data[30 + (n << 2) + 3] & 255;
                        }
                        currentLevel = data[54];
                        spawnSlot = data[55];
                        spawnCell = data[56];
                        for (int n = 0; n < 14; n++) {
                            heldGoods[n] = (short) ((data[57 + (n << 1) + 0] & 255) << 8
                                    | data[57 + (n << 1) + 1] & 255);
                        }
                        for (int n = 0; n < 70; n++) {
                            propertyTable[n] = (short) ((data[85 + (n << 1) + 0] & 255) << 8
                                    | data[85 + (n << 1) + 1] & 255);
                        }
                        for (int n = 0; n < 7 * slotStride; n++) {
                            bankAccounts[n] = (short) ((data[225 + (n << 1) + 0] & 255) << 8
                                    | data[225 + (n << 1) + 1] & 255);
                        }
                        bankJoined = data[saveOffsetBonus] > 0;
                        idleTimeMs = ((data[saveOffsetIdleTime] & 255) << 24
                                | (data[saveOffsetIdleTime + 1] & 255) << 16
                                | (data[saveOffsetIdleTime + 2] & 255) << 8
                                | data[saveOffsetIdleTime + 3] & 255) * 1000;
                        zoneMarkersShown = data[saveOffsetZoneMarkers] != 0;
                        // Sets announced when the first mission entry is already in state 2.
                        if ((missionBits[0] & 3) == 2) {
                            announced = true;
                        }
                    } else {
                        return false;
                    }
                } catch (InvalidRecordIDException ex) {
                    // An empty store makes nextRecordId throw. This is reported as a failed load.
                    enumeration.reset();
                    return false;
                }
            }
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            // Runs on every path, including the early returns. Close errors are ignored.
            if (enumeration != null) {
                enumeration.reset();
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
            System.gc();
        }
        // Also reached after a successful save.
        return true;
    }

    /**
     * Resets progress to a new-game state and immediately overwrites the saved record with it.
     * Settings bytes 0 to 2 are kept.
     */
    private static void resetGame() {
        gameCompleted = false;
        idleTimeMs = 0L;
        bankJoined = false;
        hintCount = 0;
        playerCash = 20;
        maxTier = 0;
        playerHealth = 100;
        for (int i = 0; i < missionBits.length; i++) {
            missionBits[i] = 0;
        }
        // The first mission entry starts in state 1.
        missionBits[0] = 1;
        for (int i = 0; i < 14; i++) {
            heldGoods[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            flagBits[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            weaponAmmo[i] = 0;
        }
        for (int i = 0; i < 70; i++) {
            propertyTable[i] = 0;
        }
        for (int i = 0; i < 7 * slotStride; i++) {
            bankAccounts[i] = 0;
        }
        releaseCompanions();
        saveCompanionHealth();
        // Set after the zeroing loop, so weaponAmmo[0] starts at -1 and the others at 0.
        weaponAmmo[0] = -1;
        currentLevel = 0;
        spawnCell = 49;
        spawnSlot = 0;
        selectedIndex = -1;
        lastCaption = "";
        zoneMarkersShown = false;
        announced = false;
        saveOrLoadGame(true);
    }

    // Keeps the sound that is playing so that it is played again when the game comes back.
    private static void rememberSound() {
        if (hasPlayingSound()) {
            pendingSound = currentSound;
        }
    }

    // Paints the loading backdrop of setState(6) into the back buffer again.
    private static void drawLoadingBackground(int mode) {
        int stripeHeight = offscreenImage.getHeight() / 32;
        for (int row = 0; row < 32; row++) {
            backBuffer.setColor(16711680 + ((255 - row * 3) << 8) + 255 - row * 7);
            backBuffer.fillRect(0, stripeHeight * row, offscreenImage.getWidth(), stripeHeight);
        }
    }

    // The money shown in the top bar is drawn again on the next frame.
    private static void refreshBalance(boolean redraw) {
        if (redraw) {
            redrawFlags |= 1;
        }
    }

    private static void layoutMenu() {
    }

    private static void resetMenus() {
    }

    private static void syncActors() {
    }

    private static void handleCancelKey() {
    }
}
