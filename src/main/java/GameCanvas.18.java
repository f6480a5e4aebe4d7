import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static game state for the canvas, including the cutscene camera script interpreter and the
 * single-record save format. All of this state is shared, so only one game is live at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static byte[] frameData;
    static short[] bonusTable2;
    static short[] animFrames;
    static short[] colTable;
    private static int difficulty;
    static int gameState;
    private static boolean countdownActive = false;
    static boolean running = true;
    static boolean copCensor = true;
    private static boolean announced;
    private static byte difficulty2 = 1;
    private static long idleTimeMs = 0L;
    static int phase;
    private static int hintCount;
    static Actor player;
    static byte currentLevel;
    static byte cursorX;
    static byte cameraMode;
    static final int[] bestScores;
    static short cursorFrame;
    static int queuedTotal;
    private static byte maxTier;
    private static byte difficultyIndex;
    private static byte languageId;
    static int actorSlot;
    static final int[] actorOrder;
    private static int badgeIndex;
    private static boolean autoSave;
    static final short[] bonusTable;
    private static short[] fallbackValues;
    private static int itemCount3;
    private static boolean bonusPending;
    private static short[] extraHeader;
    private static short[][] scripts;
    static int selectedIndex;
    private static byte[] actorFlags;
    static String caption;
    private static String label;
    private static int textScroll;
    private static final byte[] missionBits;
    private static final byte[] flagBits;
    static int scrollX;
    static int scrollY;
    static final Actor[] actorLists;
    static byte[] tileMap;
    private static int mapWidth2;
    private static int mapHeight;
    static int scrollX3;
    static int scrollY3;
    private static int followX;
    private static int followY;
    private static int cameraVelX;
    private static int cameraVelY;
    private static byte cameraMode2;
    private static int partIndex;
    private static int pendingTarget;
    private static int stepTimer;
    static Actor focus;
    private static int cheatsOffset;
    private static int playTimeOffset;
    private static int autoSaveOffset;
    private static int recordLength;
    private static byte[] saveBuffer;

    /**
     * Runs the next step of scripts[partIndex] and returns true once the script is exhausted. Each
     * step is laid out as [count, opcode, args...], where count is the number of shorts that
     * follow it. A negative pendingTarget means the script has not started yet.
     */
    private static boolean runScriptStep() {
        short[] steps = scripts[partIndex];
        if (pendingTarget < 0) {
            pendingTarget = 0;
        } else {
            // Skips the whole current step. For example, a step of length 3 at index 0 moves the
            // next step to index 4.
            pendingTarget += steps[pendingTarget] + 1;
        }
        if (pendingTarget >= steps.length) {
            // When the script ends, the camera returns to following the player.
            cameraMode2 = 0;
            focus = player;
            return true;
        }
        switch (steps[pendingTarget + 1]) {
            case 3:
            case 5:
                // Opcodes 3 and 5 make the camera glide. They then fall through and share the
                // target lookup with 0 and 2.
                cameraMode2 = 2;
            case 0:
            case 2:
                // Opcodes 2 and 5 target the player. Opcodes 0 and 3 search the chosen actor list
                // for an actor with flag 0x800 set and a matching scriptId.
                if (steps[pendingTarget + 1] != 5 && steps[pendingTarget + 1] != 2) {
                    int listIndex = -1;
                    if (steps[pendingTarget + 2] == 0) {
                        listIndex = 2;
                    } else if (steps[pendingTarget + 2] == 1) {
                        listIndex = 3;
                    } else if (steps[pendingTarget + 2] == 2) {
                        listIndex = 0;
                    }
                    Actor actor;
                    for (actor = actorLists[listIndex];
                         actor != null && ((actor.flags & 0x800) == 0 || actor.scriptId != steps[pendingTarget + 3]);
                         actor = actor.next) {
                    }
                    focus = actor;
                } else {
                    focus = player;
                }
                // Offset by half of the 176x180 view (fixed point) to center on the target
                followX = focus.getX() - 22528;
                followY = focus.getY() - 23040;
                break;
            case 4:
                // Opcode 4 is the gliding form of opcode 1 and falls through to it.
                cameraMode2 = 2;
            case 1:
                // Argument 3 aims at the centre of a tile's frame. Half the frame size is shifted
                // into 8.8 fixed point before it is added.
                if (steps[pendingTarget + 2] == 3) {
                    int tile = steps[pendingTarget + 3];
                    int cellIdx = steps[pendingTarget + 4];
                    followX = tileX(cellIdx, tile) + ((tileFrameA(cellIdx, tile) / 2) << 8);
                    followY = tileY(cellIdx, tile) + ((tileFrameB(cellIdx, tile) / 2) << 8);
                } else if (steps[pendingTarget + 2] == 4) {
                    // Argument 4 takes the tile kind from the low five bits of the map cell.
                    int tile = tileMap[steps[pendingTarget + 4]] & 31;
                    int position = steps[pendingTarget + 4];
                    followX = Actor.tileAnchorX(tile, steps[pendingTarget + 3]) + (cellToX(position) << 8);
                    followY = Actor.tileAnchorY(tile, steps[pendingTarget + 3]) + (cellToY(position) << 8);
                }
                followX -= 22528;
                followY -= 23040;
                break;
            case 6:
                if (steps[pendingTarget + 2] > 0) {
                    // Durations come in seconds and are stored in milliseconds, so 3 becomes 3000.
                    // A non-positive value becomes -1.
                    stepTimer = steps[pendingTarget + 2] * 1000;
                } else {
                    stepTimer = -1;
                }
                cameraMode2 = 1;
                break;
            case 7:
                // Opcodes 7, 8 and 9 leave the camera target, mode and velocity as they were.
                stepTimer = steps[pendingTarget + 2] * 1000;
                break;
            case 8:
                stepTimer = 0;
                break;
            case 9:
                phase = 0;
                caption = getString(steps[pendingTarget + 2]);
                textScroll = 0;
                badgeIndex = steps[pendingTarget + 3];
                break;
            default:
                break;
        }
        // Clamps the camera so the 176x180 view stays inside the map. The shift binds after the
        // subtraction, so a 640-wide map caps followX at 463 << 8 = 118528. The min is applied
        // last, so a map smaller than the view gives a negative limit.
        followX = Math.max(0, followX);
        followY = Math.max(0, followY);
        followX = Math.min(followX, mapWidth2 - 176 - 1 << 8);
        followY = Math.min(followY, mapHeight - 180 - 1 << 8);
        if (steps[pendingTarget + 1] != 7
                && steps[pendingTarget + 1] != 8
                && steps[pendingTarget + 1] != 9) {
            if (cameraMode2 == 2) {
                int signX = followX - scrollX3 > 0 ? 1 : -1;
                int signY = followY - scrollY3 > 0 ? 1 : -1;
                // Velocity is the remaining distance divided by 12500. For example, a distance of
                // 500000 gives 40.
                cameraVelX = (followX - scrollX3) / 12500;
                cameraVelY = (followY - scrollY3) / 12500;
                // Enforce a minimum camera speed
                if (Math.abs(cameraVelX * 125) < 3072) {
                    if (signX < 0) {
                        cameraVelX = -24;
                    } else {
                        cameraVelX = 24;
                    }
                }
                if (Math.abs(cameraVelY * 125) < 3072) {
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
    private static boolean saveGame() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("Gangstar2", true);
            enumeration = store.enumerateRecords(null, null, false);
            saveBuffer[0] = (byte) difficulty;
            saveBuffer[1] = difficulty2;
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
     * queuedTotal, 7 maxTier, 8 cursorFrame, 9 actorFlags[0], 10-24 missionBits, 25
     * difficultyIndex, 26 flag bits, 30-53 six ints, 54-56 bytes, 57-84 14 shorts, 85-224 70
     * shorts, then 7*itemCount3 shorts from 225. All multi-byte values are big-endian.
     */
    private static boolean saveOrLoadGame(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("Gangstar2", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                saveBuffer[0] = (byte) difficulty;
                saveBuffer[1] = difficulty2;
                saveBuffer[2] = languageId;
                if (queuedTotal > 999999999) {
                    // Caps the total at nine digits before it is stored as four bytes.
                    queuedTotal = 999999999;
                }
                saveBuffer[3] = (byte) (queuedTotal >> 24);
                saveBuffer[4] = (byte) (queuedTotal >>> 16);
                saveBuffer[5] = (byte) (queuedTotal >>> 8);
                saveBuffer[6] = (byte) queuedTotal;
                saveBuffer[7] = maxTier;
                // Only the low byte is stored. On load it comes back sign-extended.
                saveBuffer[8] = (byte) cursorFrame;
                System.arraycopy(actorFlags, 0, saveBuffer, 9, 1);
                System.arraycopy(missionBits, 0, saveBuffer, 10, 15);
                // difficultyIndex = min(25, total/100000) + (entries in state 2)*75/60, so it is
                // at most 100. For example, 1250000 with 20 such entries gives 12 + 25 = 37.
                int levelPart = Math.min(25, queuedTotal / 100000);
                int count = 0;
                // Count the 2-bit mission entries in state 2
                for (int index = 0; index < 60; index++) {
                    int bits;
                    // missionBits packs 4 two-bit entries per byte, giving 60 entries in the 15
                    // bytes.
                    if (((bits = (missionBits[index / 4] & 255) >> (index % 4 << 1) & 3) == 2)) {
                        count++;
                    }
                }
                int total = count * 75;
                difficultyIndex = (byte) (levelPart + total / 60);
                saveBuffer[25] = difficultyIndex;
                saveBuffer[26] = 0;
                for (int n = 0; n < 4; n++) {
                    // Each flagBits entry must be 0 or 1, because load reads back only bit n.
                    saveBuffer[26] |= flagBits[n] << n;
                }
                for (int n = 0; n < 6; n++) {
                    saveBuffer[30 + (n << 2) + 0] = (byte) (bestScores[n] >> 24);
                    saveBuffer[30 + (n << 2) + 1] = (byte) (bestScores[n] >>> 16);
                    saveBuffer[30 + (n << 2) + 2] = (byte) (bestScores[n] >>> 8);
                    saveBuffer[30 + (n << 2) + 3] = (byte) (bestScores[n]);
                }
                saveBuffer[54] = currentLevel;
                saveBuffer[55] = cursorX;
                saveBuffer[56] = cameraMode;
                for (int n = 0; n < 14; n++) {
                    saveBuffer[57 + (n << 1) + 0] = (byte) (fallbackValues[n] >>> 8);
                    saveBuffer[57 + (n << 1) + 1] = (byte) (fallbackValues[n]);
                }
                for (int n = 0; n < 70; n++) {
                    saveBuffer[85 + (n << 1) + 0] = (byte) (bonusTable[n] >>> 8);
                    saveBuffer[85 + (n << 1) + 1] = (byte) (bonusTable[n]);
                }
                for (int n = 0; n < 7 * itemCount3; n++) {
                    saveBuffer[225 + (n << 1) + 0] = (byte) (extraHeader[n] >>> 8);
                    saveBuffer[225 + (n << 1) + 1] = (byte) (extraHeader[n]);
                }
                saveBuffer[cheatsOffset] = (byte) (bonusPending ? 1 : 0);
                // Play time is stored as whole seconds, so sub-second time is lost on save.
                saveBuffer[playTimeOffset] = saveBuffer[playTimeOffset] = (byte) ((int) (idleTimeMs / 1000L & 0xffffffffL) >> 24);
                saveBuffer[playTimeOffset + 1] = (byte) ((int) (idleTimeMs / 1000L & 0xffffffffL) >>> 16);
                saveBuffer[playTimeOffset + 2] = (byte) ((int) (idleTimeMs / 1000L & 0xffffffffL) >>> 8);
                saveBuffer[playTimeOffset + 3] = (byte) (int) (idleTimeMs / 1000L & 0xffffffffL);
                saveBuffer[autoSaveOffset] = (byte) (autoSave ? 1 : 0);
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
                    if (((data = store.getRecord(enumeration.nextRecordId())).length == recordLength)) {
                        difficulty = data[0] & 65535;
                        difficulty2 = data[1];
                        languageId = data[2];
                        queuedTotal = (data[3] & 255) << 24 | (data[4] & 255) << 16 | (data[5] & 255) << 8 | data[6] & 255;
                        maxTier = data[7];
                        cursorFrame = (short) data[8];
                        System.arraycopy(data, 9, actorFlags, 0, 1);
                        System.arraycopy(data, 10, missionBits, 0, 15);
                        difficultyIndex = data[25];
                        for (int n = 0; n < 4; n++) {
                            flagBits[n] = (byte) (data[26] >> n & 1);
                        }
                        for (int n = 0; n < 6; n++) {
                            bestScores[n] = (data[30 + (n << 2) + 0] & 255) << 24
                                    | (data[30 + (n << 2) + 1] & 255) << 16
                                    | (data[30 + (n << 2) + 2] & 255) << 8
                                    | data[30 + (n << 2) + 3] & 255;
                        }
                        currentLevel = data[54];
                        cursorX = data[55];
                        cameraMode = data[56];
                        for (int n = 0; n < 14; n++) {
                            fallbackValues[n] = (short) ((data[57 + (n << 1) + 0] & 255) << 8
                                    | data[57 + (n << 1) + 1] & 255);
                        }
                        for (int n = 0; n < 70; n++) {
                            bonusTable[n] = (short) ((data[85 + (n << 1) + 0] & 255) << 8
                                    | data[85 + (n << 1) + 1] & 255);
                        }
                        for (int n = 0; n < 7 * itemCount3; n++) {
                            extraHeader[n] = (short) ((data[225 + (n << 1) + 0] & 255) << 8
                                    | data[225 + (n << 1) + 1] & 255);
                        }
                        bonusPending = data[cheatsOffset] > 0;
                        idleTimeMs = ((data[playTimeOffset] & 255) << 24
                                | (data[playTimeOffset + 1] & 255) << 16
                                | (data[playTimeOffset + 2] & 255) << 8
                                | data[playTimeOffset + 3] & 255) * 1000;
                        autoSave = data[autoSaveOffset] != 0;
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
        countdownActive = false;
        idleTimeMs = 0L;
        bonusPending = false;
        hintCount = 0;
        queuedTotal = 20;
        maxTier = 0;
        cursorFrame = 100;
        for (int i = 0; i < missionBits.length; i++) {
            missionBits[i] = 0;
        }
        // The first mission entry starts in state 1.
        missionBits[0] = 1;
        for (int i = 0; i < 14; i++) {
            fallbackValues[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            flagBits[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            bestScores[i] = 0;
        }
        for (int i = 0; i < 70; i++) {
            bonusTable[i] = 0;
        }
        for (int i = 0; i < 7 * itemCount3; i++) {
            extraHeader[i] = 0;
        }
        clearActors();
        updateActorSlots();
        // Set after the zeroing loop, so bestScores[0] starts at -1 and the others at 0.
        bestScores[0] = -1;
        currentLevel = 0;
        cameraMode = 49;
        cursorX = 0;
        selectedIndex = -1;
        label = "";
        autoSave = false;
        announced = false;
        saveOrLoadGame(true);
    }
}
