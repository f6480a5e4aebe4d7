import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All level data lives in static fields. A load releases it by nulling those fields and rebuilds
 * it over many calls to stepState, one step per call.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static byte[] dataBytes;
    static short[] tableData;
    static short[] offsetData;
    static short[] lookupData;
    static short[] indexData;
    static int globalCounter;
    private static int nextState;
    private static byte spriteIndex;
    private static int loadStep;
    private static boolean loadingScreenHidden = false;
    static boolean bloodEnabled = true;
    static boolean copsEnabled = true;
    private static boolean arrived;
    static Graphics screenGraphics = null;
    static long lastTime = 0L;
    static boolean runningFlag;
    static int[][] tileEdges;
    static int[][] layerObjects;
    private static short[][] objectLayer2;
    private static short[][] objectLayer3;
    static short[][] objectLayer4;
    private static short[][] objectLayer5;
    private static short[][] objectLayer6;
    private static short[][] objectLayer7;
    static short[][] objectLayer8;
    static short[][] objectLayer9;
    private static short[][] objectLayer10;
    private static short[][] objectLayer11;
    static byte[][] mapBytesPrimary;
    static byte[][] mapBytesSecondary;
    private static byte[] levelHeader;
    private static int[] tileSetSizes = {18, 18};
    private static String[] resourcePaths = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
    private static byte[] spriteResourceIds;
    private static byte[][] spriteFlagsNormal;
    private static boolean[] spriteNeeded;
    private static byte[][] spriteFlagsSpecial;
    static int routeIndex;
    static short[][] routes;
    private static int pathOffset;
    static byte[] frameMask;
    static Sprite[] sprites;
    static int extraCount;
    private static int stepCounter;
    private static long startTime;
    private static boolean autoPlay;
    static Actor focusActor;
    static Actor rivalActor;
    static byte gameMode;
    static byte resumeSlot;
    static byte entryPoint;
    static short timerValue;
    static Actor leadActor;
    static Actor chaseActor;
    static Actor escortActor;
    private static Actor scratchActor;
    static boolean roundActive;
    private static AnimationPlayer mainAnim;
    private static AnimationPlayer sideAnim;
    private static AnimationPlayer markerAnim;
    private static Sprite hudSprite;
    static Sprite font;
    public static int fadeLevel;
    private static boolean fuel;
    public static int menuSelection;
    private static short[] extraHeader;
    static final short[] statDefaults;
    private static byte[] levelBytes;
    private static short[] extraStats;
    private static short[][] frames;
    private static short[][] eventData;
    private static short[][] blockTable;
    private static short[][] scripts;
    static boolean demoMode;
    static boolean optionEnabled;
    static final byte[] statusBytes;
    static final Actor[] pendingActors;
    private static int chapter;
    private static final Actor[] actorPool;
    private static int particleCount;
    static final Actor[] effectActors;
    private static int[] counts;
    private static int routeLength;
    private static short[] currentRoute;
    private static final int[] movers;
    private static final Actor[] moverOwners;
    private static final int[] effects;
    private static Sprite tileSprite;
    private static byte[] tileData;
    private static byte[] tileMap;
    private static byte[] tileFlags;
    private static int mapColumns;
    private static int mapRows;
    private static int mapCellCount;
    static int mapPixelWidth;
    static int mapPixelHeight;
    static byte[] blockMap;
    static int blockColumns;
    private static int blockRows;
    static int blockCount;
    private static int zoneCount;
    private static int worldWidth;
    private static int worldHeight;
    private static int[] bucketHeads;
    private static int freeHead;
    private static int[] links;
    private static Actor[] actorSlots;
    static Graphics backBuffer;
    private static int highlightRow;
    private static int highlightColumn;
    static Actor selectedActor;

    // Performs one step of the level loading sequence; loadStep selects the step.
    private static void stepState() {
        if (loadStep == 0) {
            if (demoMode) {
                routeIndex = 0;
            } else if (resumeSlot != -1) {
                fuel = false;
            }
            autoPlay = !demoMode && resumeSlot == -1 && !arrived;
            // A fresh, non-demo start that does not lead to state 2 skips the unloading steps and
            // jumps to 29. Step 29 then runs in this same call.
            if (nextState != 2 && !demoMode && resumeSlot == -1) {
                loadStep = 29;
            } else {
                if (demoMode && resumeSlot == -1) {
                    demoMode = false;
                    for (int index = 0; index < pendingActors.length; index++) {
                        pendingActors[index] = null;
                    }
                }
                // Records which sprites are loaded, so that on resume steps 2 to 27 clear just
                // those.
                for (int index = 0; index < spriteNeeded.length; index++) {
                    spriteNeeded[index] = sprites[index] != null;
                }
                clearKeys();
                // Demo, resume and state-2 runs go through every step from 0.
                loadStep = 0;
            }
            // Sprite 25 is loaded on every step-0 call, kept by steps 2 to 27, and dropped at step
            // 92.
            openGfx("/p");
            byte[] data = readGfx(1);
            sprites[25] = new Sprite();
            sprites[25].load(data, 0);
            closeGfx();
        }
        int progress;
        // Maps the step onto a 0 to 176 bar for each path: steps 0 to 28 when leaving for state 2,
        // 29 to 92 for a fresh start, 0 to 92 otherwise. For a fresh start at step 61 the bar is
        // 32 × 176 / 63 = 89.
        if (nextState == 2) {
            progress = loadStep * 176 / 34;
        } else if (!demoMode && resumeSlot == -1) {
            progress = (loadStep - 29) * 176 / 63;
        } else {
            progress = loadStep * 176 / 92;
        }
        drawProgress(progress);
        if (loadStep == 0) {
            clearActors();
            clearScene();
            focusActor = null;
            rivalActor = null;
            leadActor = null;
            chaseActor = null;
            escortActor = null;
            selectedActor = null;
        } else if (loadStep == 1) {
            freeImages();
            for (int index = 0; index < 36; index++) {
                actorPool[index] = null;
            }
            for (int index = 0; index < 5; index++) {
                effectActors[index] = null;
            }
            bucketHeads = null;
            currentRoute = null;
            levelBytes = null;
            extraHeader = null;
            blockMap = null;
            releaseTileMap();
            releaseTileSprite();
            Actor.resetPool();
            resetMenus();
        } else if (loadStep >= 2 && loadStep < 28) {
            spriteIndex = (byte) (loadStep - 2);
            // Slot 25 is never cleared in this range.
            if ((resumeSlot == -1 || spriteNeeded[spriteIndex]) && spriteIndex != 25) {
                sprites[spriteIndex] = null;
            }
        } else if (loadStep == 28) {
            mainAnim = null;
            sideAnim = null;
            markerAnim = null;
            hudSprite = null;
            mapBytesPrimary = null;
            mapBytesSecondary = null;
            tileEdges = null;
            layerObjects = null;
            objectLayer2 = null;
            objectLayer3 = null;
            objectLayer4 = null;
            objectLayer5 = null;
            objectLayer6 = null;
            objectLayer7 = null;
            objectLayer8 = null;
            objectLayer9 = null;
            objectLayer10 = null;
            objectLayer11 = null;
            frames = null;
            eventData = null;
            blockTable = null;
            scripts = null;
            Actor.waypoints = null;
            Actor.waypointLinks = null;
            System.gc();
            levelHeader = null;
            clearKeys();
            for (int index = 1; index < 7; index++) {
                unloadSound(index);
            }
            // Leaving for state 2 ends here, with the resume slot cleared. Returning skips the
            // final increment, so the next load starts again at step 0.
            if (nextState == 2) {
                System.gc();
                loadStep = 0;
                resumeSlot = -1;
                setState(nextState);
                nextState = -1;
                return;
            }
        } else if (loadStep == 29) {
            if (gameMode == 0) {
                drawLoadingBackground(0);
            } else {
                drawLoadingBackground(1);
            }
            if (font != null && !loadingScreenHidden) {
                font.setPalette(3);
                font.drawStringById(backBuffer, 3, 1, 20, 36);
                font.setPalette(0);
                font.setSpacing(5);
                font.drawStringIdAt(backBuffer, 4 + randomRange(0, 3), 10, 40, 20, 156, false);
                font.setSpacing(2);
                font.drawStringById(backBuffer, 0, 173, 191, 40);
            }
            System.gc();
            highlightRow = -1;
            highlightColumn = -1;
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
            if ((bloodCensor = ((MIDlet) GloftGAN2.instance).getAppProperty("Blood-Censor")) != null
                    && bloodCensor.compareTo("1") == 0) {
                bloodEnabled = false;
            } else {
                bloodEnabled = true;
            }
            String copCensor;
            // Same rule as Blood-Censor: only "1" disables cops.
            if ((copCensor = ((MIDlet) GloftGAN2.instance).getAppProperty("Cop-Censor")) != null
                    && copCensor.compareTo("1") == 0) {
                copsEnabled = false;
            } else {
                copsEnabled = true;
            }
        } else if (loadStep == 30) {
            openGfx("/e");
            levelHeader = readByteArray(10);
            closeGfx();
        } else if (loadStep == 31) {
            if (gameMode == 0) {
                openGfx("/g");
            } else {
                openGfx("/r");
            }
            // levelHeader holds 11 bytes per game mode: +0 block map, +1 tile map, +2 tile sprite,
            // +3 objects, +4 chapter. For gameMode 1 these are bytes 11 to 15.
            byte spriteResource = levelHeader[gameMode * 11 + 2];
            // The tile sprite and its data (the next resource id) are kept across loads. A failed
            // read releases both.
            if (tileSprite == null) {
                try {
                    byte[] data = readGfx(spriteResource);
                    (tileSprite = new Sprite()).load(data, 0);
                    tileData = readGfx(spriteResource + 1);
                } catch (Exception ex) {
                    releaseTileSprite();
                }
            }
            closeGfx();
        } else if (loadStep == 32) {
            if (gameMode == 0) {
                openGfx("/h");
            } else {
                openGfx("/s");
            }
            byte blockResource = levelHeader[gameMode * 11];
            if (blockMap == null) {
                try {
                    // The pack opened above stays open: step 33 reads the map resource from it and
                    // then closes it.
                    openStream(blockResource);
                    // Header layout: columns, rows, one skipped byte, zone count. One byte per
                    // block follows.
                    blockColumns = readByte() & 0xff;
                    blockRows = readByte() & 0xff;
                    int skipped = readByte() & 0xff;
                    blockCount = blockColumns * blockRows;
                    zoneCount = readByte() & 0xff;
                    byte[] map = new byte[blockCount];
                    blockMap = map;
                    int length = blockCount;
                    int offset = 0;
                    byte[] target = map;
                    readBytes(map, 0, length);
                } catch (Exception ex) {
                    blockMap = null;
                }
            }
        } else if (loadStep == 33) {
            byte mapResource = levelHeader[gameMode * 11 + 1];
            if (tileMap == null) {
                try {
                    openStream(mapResource);
                    int tileSetSize = tileSetSizes[gameMode];
                    mapColumns = readByte() & 0xff;
                    mapRows = readByte() & 0xff;
                    // Each map cell is 12 pixels.
                    mapPixelWidth = mapColumns * 12;
                    mapPixelHeight = mapRows * 12;
                    mapCellCount = mapColumns * mapRows;
                    // There are tileSetSize layers of one byte per cell, plus 2 flag bits per cell
                    // rounded up to whole bytes. A 20×15 map has 300 cells, giving 5400 map bytes
                    // and 18 × 75 = 1350 flag bytes.
                    tileMap = new byte[tileSetSize * mapCellCount];
                    int flagBytes = (mapCellCount + 3) / 4;
                    tileFlags = new byte[tileSetSize * flagBytes];
                    byte[] mapBuffer = tileMap;
                    int mapLength = tileSetSize * mapCellCount;
                    int mapOffset = 0;
                    byte[] mapTarget = mapBuffer;
                    readBytes(mapBuffer, 0, mapLength);
                    byte[] flagBuffer = tileFlags;
                    int flagLength = tileSetSize * flagBytes;
                    int flagOffset = 0;
                    byte[] flagTarget = flagBuffer;
                    readBytes(flagBuffer, 0, flagLength);
                } catch (Exception ex) {
                    releaseTileMap();
                }
                // World size is block count times block pixels, so it depends on blockColumns and
                // blockRows from step 32. It is recomputed only when the map is reloaded.
                worldWidth = mapPixelWidth * blockColumns;
                worldHeight = mapPixelHeight * blockRows;
            }
            closeGfx();
        } else if (loadStep == 34) {
            openGfx("/e");
            levelBytes = readByteArray(15 + gameMode);
            extraHeader = readShortArray(17);
            closeGfx();
            pathOffset = 0;
            if (demoMode) {
                routeIndex = 4;
            } else if (entryPoint == -1) {
                routeIndex = randomRange(gameMode, routes.length - 1);
            } else {
                // Advance to the next route that starts where the previous one left off.
                int previousRoute = routeIndex;
                int found = 0;
                while (found == 0) {
                    // The index wraps modulo routes.length - 1, so the last route is never picked
                    // here. The loop ends only when some route matches, so the route data must
                    // always offer one.
                    routeIndex = ++routeIndex % (routes.length - 1);
                    for (int point = 0; point < routes[routeIndex].length; point += 3) {
                        // A match shares the first two fields of the previous route's point at
                        // entryPoint. Entering at point 0 needs a route that starts there; any
                        // other entry point needs a match past the start.
                        if (routes[routeIndex][point] == routes[previousRoute][entryPoint * 3]
                                && routes[routeIndex][point + 1] == routes[previousRoute][entryPoint * 3 + 1]
                                && (entryPoint != 0 || point == 0)
                                && (entryPoint == 0 || point != 0)) {
                            found = 1;
                            // Each point is three shorts, so the offset divided by 3 is the point
                            // number.
                            entryPoint = (byte) (point / 3);
                            break;
                        }
                    }
                }
            }
            routeLength = routes[routeIndex].length / 3;
            currentRoute = routes[routeIndex];
            int gaps = 0;
            if (demoMode) {
                // gaps counts the -1 separators passed so far. slot - gaps is therefore the sprite
                // number and resourcePaths[gaps] its pack; with one separator before it, slot 9 is
                // sprite 8.
                scanDemo: for (int slot = 0; slot < spriteResourceIds.length; slot++) {
                    if (spriteResourceIds[slot] == -1) {
                        gaps++;
                    } else {
                        int spriteSlot = slot - gaps;
                        // Sprites from the /k pack are needed only when the route names them in
                        // the first field of one of its points. All others follow the per-mode
                        // flag table.
                        if (resourcePaths[gaps] == "/k") {
                            spriteNeeded[spriteSlot] = false;
                            int entry = 0;
                            while (true) {
                                if (entry >= routeLength * 3) {
                                    continue scanDemo;
                                }
                                if (currentRoute[entry] == spriteSlot) {
                                    // A sprite that is still loaded is not marked for loading
                                    // again.
                                    spriteNeeded[spriteSlot] = sprites[spriteSlot] == null;
                                    continue scanDemo;
                                }
                                entry += 3;
                            }
                        }
                        spriteNeeded[spriteSlot] = spriteFlagsSpecial[gameMode][spriteSlot] == 1 && sprites[spriteSlot] == null;
                    }
                }
            } else {
                scanNormal: for (int slot = 0; slot < spriteResourceIds.length; slot++) {
                    if (spriteResourceIds[slot] == -1) {
                        gaps++;
                    } else {
                        int spriteSlot = slot - gaps;
                        // Same scan as the demo branch, using spriteFlagsNormal instead of
                        // spriteFlagsSpecial.
                        if (resourcePaths[gaps] == "/k") {
                            spriteNeeded[spriteSlot] = false;
                            int entry = 0;
                            while (true) {
                                if (entry >= routeLength * 3) {
                                    continue scanNormal;
                                }
                                if (currentRoute[entry] == spriteSlot) {
                                    spriteNeeded[spriteSlot] = sprites[spriteSlot] == null;
                                    continue scanNormal;
                                }
                                entry += 3;
                            }
                        }
                        spriteNeeded[spriteSlot] = spriteFlagsNormal[gameMode][spriteSlot] == 1 && sprites[spriteSlot] == null;
                    }
                }
            }
        } else if (loadStep >= 35 && loadStep < 61) {
            // spriteIndex walks spriteResourceIds including separators, while pathOffset counts
            // the separators passed. spriteIndex - pathOffset is always loadStep - 35, so step 35
            // + k handles sprite k for k from 0 to 25.
            spriteIndex = (byte) (loadStep + pathOffset - 35);
            int reopen = 0;
            if (spriteIndex == 0) {
                reopen = 1;
            }
            // A -1 entry marks the start of the next resource pack.
            if (spriteResourceIds[spriteIndex] == -1) {
                // Only one separator is skipped per step, so two separators in a row are not
                // allowed.
                spriteIndex++;
                pathOffset++;
                reopen = 1;
            }
            if (reopen != 0) {
                // A pack stays open across steps. It is closed when the next pack starts and, for
                // the last pack, at step 87.
                closeGfx();
                openGfx(resourcePaths[pathOffset]);
            }
            if (spriteNeeded[spriteIndex - pathOffset]) {
                byte[] data = readGfx(spriteResourceIds[spriteIndex]);
                sprites[spriteIndex - pathOffset] = new Sprite();
                sprites[spriteIndex - pathOffset].load(data, 0);
            }
        } else if (loadStep >= 61 && loadStep < 87) {
            spriteIndex = (byte) (loadStep - 61);
            if (spriteNeeded[spriteIndex]) {
                Sprite sprite;
                if ((sprite = sprites[spriteIndex]).usesModuleCache) {
                    int length = sprite.frameData.length;
                    frameMask = new byte[sprite.moduleCount];
                    for (int index = 0; index < length; index += 5) {
                        if ((sprite.frameData[index + 4] & 0x10) == 0) {
                            int module = sprite.frameData[index] & 0xff;
                            byte bit = sprite.frameData[index + 3];
                            frameMask[module] |= 1 << bit;
                        }
                    }
                    frameMask = null;
                }
                System.gc();
            }
        } else if (loadStep == 87) {
            for (int index = 1; index < 7; index++) {
                loadSound(index);
            }
            // Closes the last sprite pack left open by steps 35 to 60.
            closeGfx();
        } else if (loadStep == 88) {
            highlightRow = -1;
            highlightColumn = -1;
            openGfx("/c");
            byte[] data = readGfx(2);
            (hudSprite = new Sprite()).load(data, 0);
            font.setPalette(1);
            mainAnim = new AnimationPlayer(sprites[0], 0, 0);
            sideAnim = new AnimationPlayer(sprites[17], 0, 0);
            (markerAnim = new AnimationPlayer(sprites[1], 0, 0)).setSequence(1);
        } else if (loadStep == 89) {
            openGfx("/e");
            // A negative chapter skips loading frames, eventData and blockTable.
            if ((chapter = levelHeader[gameMode * 11 + 4]) >= 0) {
                frames = readShortMatrix(3 + chapter);
                eventData = readShortMatrix(5 + chapter);
                blockTable = readShortMatrix(7 + chapter);
            }
            scripts = readShortMatrix(9);
            mapBytesPrimary = readByteMatrix(11);
            mapBytesSecondary = readByteMatrix(12);
            Actor.waypoints = readShortMatrix(13);
            Actor.waypointLinks = readShortMatrix(14);
            closeGfx();
            for (int index = 0; index < 36; index++) {
                actorPool[index] = new Actor();
            }
            for (int index = 0; index < 5; index++) {
                counts[index] = 0;
            }
            particleCount = 36;
            System.gc();
            byte objectResource = levelHeader[gameMode * 11 + 3];
            short[][][] layers = new short[12][][];
            // Number of shorts stored per entry for each object type.
            int[] entrySizes = {-1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3};
            short[] values = new short[11];
            short[] layer = null;
            // If opening or reading the object pack fails, parsing is skipped and the object
            // layers keep their previous contents. scratchActor is still set up below.
            parseObjects: {
                byte[] data;
                int pos;
                int zone;
                try {
                    if (gameMode == 0) {
                        openGfx("/f");
                    } else {
                        openGfx("/u");
                    }
                    data = readGfx(objectResource);
                    closeGfx();
                    pos = 0;
                    zone = 0;
                } catch (Exception ex) {
                    break parseObjects;
                }
                while (pos < data.length) {
                    // Each pass of this loop reads one zone. Zone numbers follow file order from 0
                    // and must stay below zoneCount.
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
                            if (tileEdges == null) {
                                tileEdges = new int[blockCount][];
                            }
                        } else if (type == 1) {
                            if (layerObjects == null) {
                                layerObjects = new int[zoneCount][];
                            }
                            layerObjects[zone] = new int[entryCount * 5];
                        } else {
                            if (layers[type] == null) {
                                layers[type] = new short[zoneCount][];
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
                                for (int block = 0; block < blockCount; block++) {
                                    // The low 5 bits of a block-map byte name its zone. A zone's
                                    // edges are copied into every block of that zone, shifted by
                                    // the block's origin.
                                    if ((blockMap[block] & 0x1f) == zone) {
                                        if (tileEdges[block] == null) {
                                            // The array is sized once, from the entry count of the
                                            // first type-0 group that reaches this block.
                                            tileEdges[block] = new int[entryCount * 7];
                                        }
                                        // Only entries whose first field is still 0 are filled, so
                                        // an entry already written keeps its values.
                                        if (tileEdges[block][entry * 7] == 0) {
                                            tileEdges[block][entry * 7] = values[0] + blockX(block);
                                            tileEdges[block][entry * 7 + 1] = values[1] + blockY(block);
                                            // Four signed offsets are biased by 128 into bytes and
                                            // packed into one int, so -3 becomes 125 (0x7D). Field
                                            // +3 holds values 3, 2, 5, 4 from the high byte down;
                                            // field +4 holds 6, 7, 8, 9.
                                            tileEdges[block][entry * 7 + 3] = (values[3] + 128 & 0xff) << 24
                                                    | (values[2] + 128 & 0xff) << 16 | (values[5] + 128 & 0xff) << 8
                                                    | values[4] + 128 & 0xff;
                                            tileEdges[block][entry * 7 + 4] = (values[6] + 128 & 0xff) << 24
                                                    | (values[7] + 128 & 0xff) << 16 | (values[8] + 128 & 0xff) << 8
                                                    | values[9] + 128 & 0xff;
                                            tileEdges[block][entry * 7 + 2] = values[10] & 0xff;
                                            // Both link fields start as -1, every half 0xFFFF,
                                            // meaning unlinked. Step 90 fills them in.
                                            tileEdges[block][entry * 7 + 5] = -1;
                                            tileEdges[block][entry * 7 + 6] = -1;
                                        }
                                    }
                                }
                            } else if (type == 1) {
                                // values[5] is a block index. The object's position is made
                                // absolute by adding that block's origin.
                                layerObjects[zone][entry * 5] = values[0] + blockX(values[5]);
                                layerObjects[zone][entry * 5 + 1] = values[1] + blockY(values[5]);
                                // Packs the low byte of values[2] with values[3] << 8 and
                                // values[4] << 16.
                                layerObjects[zone][entry * 5 + 2] = values[2] & 0xff | values[3] << 8 | values[4] << 16;
                                layerObjects[zone][entry * 5 + 3] = 0;
                                layerObjects[zone][entry * 5 + 4] = values[6] & 0xffff | values[7] << 16;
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
                objectLayer2 = layers[2];
                objectLayer3 = layers[3];
                objectLayer4 = layers[4];
                objectLayer5 = layers[5];
                objectLayer6 = layers[6];
                objectLayer7 = layers[7];
                objectLayer8 = layers[8];
                objectLayer9 = layers[9];
                objectLayer10 = layers[10];
                objectLayer11 = layers[11];
                System.gc();
            }
            scratchActor.setup((byte) 1, -1, -1, null, -1, (byte) -1, 0);
        } else if (loadStep == 90) {
            if (tileEdges != null) {
                for (int block = 0; block < tileEdges.length; block++) {
                    if (tileEdges[block] != null) {
                        for (int offset = 0; offset < tileEdges[block].length; offset += 7) {
                            short right = findNeighbor(block, offset, 0);
                            short up = findNeighbor(block, offset, 1);
                            // Field +5 holds the right link in its high half and up in its low
                            // half. Field +6 holds left and down.
                            tileEdges[block][offset + 5] = (right & 0xffff) << 16 | up & 0xffff;
                            short left = findNeighbor(block, offset, 2);
                            short down = findNeighbor(block, offset, 3);
                            tileEdges[block][offset + 6] = (left & 0xffff) << 16 | down & 0xffff;
                        }
                    }
                }
                // Link edges that continue into the neighbouring block.
                for (int block = 0; block < tileEdges.length; block++) {
                    if (tileEdges[block] != null) {
                        for (int offset = 0; offset < tileEdges[block].length; offset += 7) {
                            int entryOffset = offset;
                            int blockIndex = block;
                            if (tileEdges[blockIndex] != null) {
                                // Block offsets for right, up, left and down in a grid
                                // blockColumns wide.
                                int[] neighborSteps = {1, -blockColumns, -1, blockColumns};
                                for (int direction = 0; direction < 4; direction++) {
                                    // Bits 2d and 2d + 1 of field +2 belong to direction d, and a
                                    // set lower bit asks for a link that way. Only directions that
                                    // the first pass left unlinked are tried here.
                                    if ((tileEdges[blockIndex][entryOffset + 2] & 1 << (direction << 1)) != 0) {
                                        switch (direction) {
                                            case 0:
                                                // An unlinked half is 0xFFFF, which reads as -1
                                                // after the arithmetic shift or the short cast. So a
                                                // value >= 0 means findNeighbor already linked this
                                                // direction.
                                                if (tileEdges[blockIndex][entryOffset + 5] >> 16 >= 0) {
                                                    continue;
                                                }
                                                break;
                                            case 1:
                                                if ((short) tileEdges[blockIndex][entryOffset + 5] >= 0) {
                                                    continue;
                                                }
                                                break;
                                            case 2:
                                                if (tileEdges[blockIndex][entryOffset + 6] >> 16 >= 0) {
                                                    continue;
                                                }
                                                break;
                                            case 3:
                                                if ((short) tileEdges[blockIndex][entryOffset + 6] < 0) {
                                                    break;
                                                }
                                                continue;
                                            default:
                                                break;
                                        }
                                        int neighbor;
                                        if ((neighbor = blockIndex + neighborSteps[direction]) >= 0 && neighbor < blockCount
                                                && tileEdges[neighbor] != null) {
                                            // Stepping right from the last column, or left from
                                            // the first, would land in another row. Those
                                            // directions are closed instead.
                                            if (direction == 0 && blockIndex % blockColumns == blockColumns - 1
                                                    || direction == 2 && blockIndex % blockColumns == 0) {
                                                // Clearing both bits of the pair marks the direction
                                                // as closed, so later code does not follow it.
                                                tileEdges[blockIndex][entryOffset + 2] &= ~(3 << (direction << 1));
                                            } else {
                                                int edgeX = tileEdges[blockIndex][entryOffset];
                                                int edgeY = tileEdges[blockIndex][entryOffset + 1];
                                                // A link keeps the entry number in the low byte and
                                                // the block index in the high byte. Entry 3 of block
                                                // 10 is 0x0A03, so both numbers must fit in a byte.
                                                short selfLink = (short) (entryOffset / 7 & 0xff | (blockIndex & 0xff) << 8);
                                                int linked = 0;
                                                // The first neighbour entry on the same row or
                                                // column, on the far side and accepting the link, is
                                                // taken. Later candidates are ignored.
                                                for (int other = 0; linked == 0 && other < tileEdges[neighbor].length; other += 7) {
                                                    switch (direction) {
                                                        case 0:
                                                            if (tileEdges[neighbor][other + 1] == edgeY && tileEdges[neighbor][other] >= edgeX) {
                                                                break;
                                                            }
                                                            continue;
                                                        case 1:
                                                            if (tileEdges[neighbor][other] == edgeX && tileEdges[neighbor][other + 1] <= edgeY) {
                                                                break;
                                                            }
                                                            continue;
                                                        case 2:
                                                            if (tileEdges[neighbor][other + 1] == edgeY && tileEdges[neighbor][other] <= edgeX) {
                                                                break;
                                                            }
                                                            continue;
                                                        case 3:
                                                            if (tileEdges[neighbor][other] == edgeX && tileEdges[neighbor][other + 1] >= edgeY) {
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
                                                    if ((tileEdges[neighbor][other + 2] & 2 << ((direction ^ 2) << 1)) != 0) {
                                                        short otherLink = (short) (other / 7 & 0xff | (neighbor & 0xff) << 8);
                                                        switch (direction) {
                                                            case 0:
                                                                // Links are written both ways: this entry's outgoing
                                                                // half and the neighbour's opposite half, so each of
                                                                // the two entries points at the other.
                                                                tileEdges[blockIndex][entryOffset + 5] = otherLink << 16 | tileEdges[blockIndex][entryOffset + 5] & 0xffff;
                                                                tileEdges[neighbor][other + 6] = selfLink << 16 | tileEdges[neighbor][other + 6] & 0xffff;
                                                                break;
                                                            case 1:
                                                                tileEdges[blockIndex][entryOffset + 5] = tileEdges[blockIndex][entryOffset + 5] & ~0xffff | otherLink;
                                                                tileEdges[neighbor][other + 6] &= tileEdges[neighbor][other + 6] & ~0xffff | selfLink;
                                                                break;
                                                            case 2:
                                                                tileEdges[blockIndex][entryOffset + 6] = otherLink << 16 | tileEdges[blockIndex][entryOffset + 6] & 0xffff;
                                                                tileEdges[neighbor][other + 5] = selfLink << 16 | tileEdges[neighbor][other + 5] & 0xffff;
                                                                break;
                                                            case 3:
                                                                tileEdges[blockIndex][entryOffset + 6] = tileEdges[blockIndex][entryOffset + 6] & ~0xffff | otherLink;
                                                                tileEdges[neighbor][other + 5] = tileEdges[neighbor][other + 5] & ~0xffff | selfLink;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        linked = 1;
                                                    }
                                                }
                                                if (linked == 0) {
                                                    tileEdges[blockIndex][entryOffset + 2] &= ~(3 << (direction << 1));
                                                }
                                            }
                                        } else {
                                            tileEdges[blockIndex][entryOffset + 2] &= ~(3 << (direction << 1));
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
            // Only a fresh, non-demo start passes true.
            initRound(!demoMode && resumeSlot == -1);
            // Sprite 25, kept through the whole load, is released here.
            sprites[25] = null;
            // Seven stat records of 10 values each (bases 0 to 60) are applied only while the
            // first default is 0.
            if (statDefaults[0] == 0) {
                for (int index = 0; index < 7; index++) {
                    int base;
                    applyStats(base = index * 10);
                }
            }
            if (extraStats[0] == 0) {
                resetExtraStats();
            }
            resetView();
            stepCounter = 0;
            startRound();
            setState(7);
            fadeLevel = 255;
            if (nextState != 2) {
                startTime = System.currentTimeMillis();
            }
            clearKeys();
        }
        // Each call runs exactly one step, apart from the early return above. After step 92,
        // loadStep is 93.
        loadStep++;
        System.gc();
    }
}
