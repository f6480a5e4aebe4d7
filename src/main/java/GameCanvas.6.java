import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int baseSize = 100;
    static byte[] frameData;
    private static byte[] levelData;

    static short[] bonusTable2;
    static short[] animFrames;
    static short[] animSequences;
    static short[] colTable;

    static short[] actorData;

    static int gameState;
    private static int nextState;
    private static boolean firstFrame = true;

    private static boolean countdownActive = false;
    static boolean running = true;
    static boolean copCensor = true;
    private static boolean exitRequested;
    private static boolean exitPending;
    static Graphics graphics = null;

    /**
     * Per-key state: a negative value is read as a fresh press, a positive one as a held amount.
     */
    private static byte[] keyStates;

    private static long frameTime;

    static long frameTick = 0L;

    private static long idleTimeMs = 0L;
    private static long lastTouchTime = 0L;

    /**
     * One row per actor, in records of 7 ints: x, y, exit mask and more.
     */
    static int[][] cellInfo;

    static byte[][] byteTable1;

    static byte[][] byteTable2;
    static int cameraMode3;

    static byte[] keyCodes;

    static boolean paused;

    static Sprite[] sprites;

    static int phase;
    static int cooldown;

    static int hitCount;

    private static int pulseTimer;

    static boolean dirty;

    static int offsetX;
    static int offsetY;

    private static int cooldown2;

    /**
     * 0 arms the end screen, -1 shows it, and positive values run the scan-line transition.
     */
    private static int clipTop;

    private static int hintCount;
    private static long markTimeMs;
    private static boolean autoPlay;

    public static boolean suspended;

    public static boolean gameOver;
    private static Graphics pendingGraphics;
    private static boolean frozen;

    private static int counterA;
    private static int counterB;

    /**
     * Holds the chosen mission offset while the unlock menu is open, and the progress through the
     * key sequence otherwise.
     */
    private static int flagCount;

    private static boolean[] cellVisited;

    private static int[] sequenceTargets;

    private static int[] codeKeys;

    static  Actor player;

    static  Actor target;

    static byte currentLevel;

    static byte lastAction;

    static byte cursorX;

    static byte pendingItem;

    static short bonusFlags;

    static final int[] bestScores;

    static Actor activeSprite;

    static Actor actorD;

    static int actionPhase;

    static int activeStage;

    static int stageIndex;

    private static int bonusA;

    private static int bonusB;

    static int queuedTotal;

    static boolean active;

    static boolean gameOver2;

    static boolean recharging;

    static boolean active2;

    static boolean bonusActive;

    private static boolean dialogOpen;

    static final int[] actorOrder;

    static final int[] spawnPoints;

    private static int scrollOffset;
    private static Sprite bannerFont;

    static Sprite font;

    private static String[] messages;
    private static int[] messageFlags;
    private static int messageCount;
    private static int messageAge;
    public static int redrawFlags;
    public static int bgIndex;

    public static boolean animating;

    private static int effectTimer;

    private static int effectType;

    private static int effectStep;

    static int selectedIndex;

    private static int state;
    static boolean bossActive;
    static boolean confirmed;
    static boolean cutscene;
    private static byte activeSlot;
    private static int actionTimer;
    private static int castProgress;
    private static String message2;
    private static int castMax;
    private static boolean barVisible;
    private static Actor hoverTarget;
    static int actorCount;
    static String caption;
    private static int choiceCount;
    private static int choiceBase;
    private static String eventLabel;
    private static int blockState;
    /**
     * Two bits per mission and four missions per byte, for 60 missions across two levels of 30.
     */
    private static final byte[] missionBits;
    static int scrollX;
    static int scrollY;
    private static int miniMapW;
    private static int miniMapH;
    private static int attackTimer;
    private static int fadeValue;
    private static int camX;
    private static int camY;
    private static int camW;
    private static int camH;
    private static int pushX;
    private static int pushY;
    private static byte ammo;
    private static byte lifeMax;
    private static byte livesLeft;
    private static short healthThreshold;

    private static short chargeThreshold;

    private static int[] miniMapPixels;

    private static Actor cursorTarget;
    static final Actor[] actorLists;

    /**
     * Triples: the first entry is a sprite index, the second an animation value.
     */
    private static short[] currentRoute;
    private static int mapWidth2;
    private static int mapHeight;

    private static Image offscreenImage;
    static Graphics backBuffer;
    private static int highlightX;
    private static int highlightY;
    static int scrollX2;
    static int scrollY2;
    /**
     * scrollX3 and scrollY3 are 8-bit fixed point; scrollX2 and scrollY2 hold the same scroll in
     * whole pixels.
     */
    static int scrollX3;
    static int scrollY3;
    private static int followX;
    private static int followY;
    private static int cameraVelX;
    private static int cameraVelY;
    private static byte cameraMode2;
    public static byte idleTimer;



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
                bannerFont.setStyle(2);
                bannerFont.drawTextById(graphics, 0, 173, 190, 40);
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
        // For 5000 ms after markTimeMs only a full-screen text is drawn and the frame ends here.
        // If frameTime is earlier than the mark, the mark moves to frameTime, so the difference is
        // never negative and the wait restarts.
        if (autoPlay) {
            if (frameTime < markTimeMs)
                markTimeMs = frameTime;
            if (frameTime - markTimeMs < 5000L) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                int tw = 0;
                font.setMode(3);
                font.setStyle(1);
                font.drawTextById(graphics, 232, 88, 104, 3);
                return;
            }
            if (markTimeMs > 0L) {
                autoPlay = false;
                markTimeMs = 0L;
            }
        }
        // clipTop doubles as a state here. 0 arms the end screen and records the start time; -1
        // shows it for 10000 ms, then enters state 6 with state 2 queued. Positive values drive
        // the scan-line transition further down.
        if (countdownActive && blockState == 0)
            if (clipTop == 0) {
                clipTop--;
                markTimeMs = System.currentTimeMillis();
            } else if (clipTop == -1) {
                if (frameTime < markTimeMs)
                    markTimeMs = frameTime;
                if (frameTime - markTimeMs < 10000L) {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    sprites[17].drawFrame(graphics, 5, 68, 20, 0, 0, 0);
                    sprites[17].drawFrame(graphics, 5, 88, 20, 0, 0, 0);
                    sprites[17].drawFrame(graphics, 5, 108, 20, 0, 0, 0);
                    int fda = font.getMode();
                    font.setMode(4);
                    font.drawTextById(graphics, 238, 88, 104, 3);
                    font.setMode(fda);
                    sprites[2].drawAnimFrame(graphics, 0, 0, 68, 198, 0, 0, 0);
                    // currentRoute holds triples, and sd is the start of the last one: a length of
                    // 9 gives 6. Its first entry indexes sprites, and its second is shifted left 4
                    // and passed as the animation argument.
                    int sd = (currentRoute.length / 3 - 1) * 3;
                    short sdS = currentRoute[sd];
                    short sdA = currentRoute[sd + 1];
                    sprites[sdS].drawAnimFrame(graphics, sdA << 4, 0, 108, 188, 0, 0, 0);
                    return;
                }
                if (markTimeMs > 0L) {
                    countdownActive = true;
                    setState(6);
                    nextState = 2;
                    markTimeMs = 0L;
                }
                // Every frame spent in the -1 state ends here, whether or not the timeout has
                // passed.
                return;
            }
        if (!suspended) {
            // These counters advance only while not suspended.
            phase++;
            hitCount++;
            cooldown++;
            if (cellVisited[0]) {
                graphics.setColor(0);
                graphics.fillRect(0, 52, 176, 104);
                graphics.setColor(16777215);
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
                    cellVisited[0] = false;
                    flagCount = 0;
                    saveOrLoadGame(true);
                } else if (keyStates[1] < 0) {
                    cellVisited[0] = false;
                    flagCount = 0;
                }
            } else {
                // Outside the unlock menu, flagCount counts how many sequenceTargets entries were
                // pressed in order. A wrong key resets it to 0 without testing that key against
                // the first entry. Once the whole sequence is in, the next press matching a
                // codeKeys entry runs that code and disarms it; other presses leave it armed.
                keyScan: for (int kx = 0; kx < 15; kx++) {
                    if (keyStates[kx] < 0) {
                        if (flagCount >= sequenceTargets.length) {
                            for (int code = 0; code < 11; code++) {
                                if (kx == codeKeys[code]) {
                                    switch (code) {
                                        default:
                                            break;
                                        case 0:
                                            cellVisited[code] = true;
                                            flagCount = 0;
                                            // Preselects this level's first mission whose state
                                            // has its low bit set, so the menu opens on that
                                            // mission; otherwise it stays at 0.
                                            for (int idx = currentLevel * 30; idx < 60; idx++) {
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
                                            cellVisited[code] = !cellVisited[code];
                                            if (code == 3) {
                                                bonusA = 0;
                                                stageIndex = 0;
                                            }
                                            break;
                                        case 4:
                                            // For slots 1 to 5, adds 4 to the upper 16 bits,
                                            // clears the lower half and stores levelData[i] there.
                                            // Example: 0x00020005 becomes 0x00060000 plus
                                            // levelData[i]. Slot 1 then keeps only its lower half.
                                            for (int i = 1; i < 6; i++) {
                                                bestScores[i] += 262144;
                                                bestScores[i] &= -65536;
                                                bestScores[i] += levelData[i];
                                            }
                                            bestScores[1] &= 65535;
                                            break;
                                        case 5:
                                            addScore(100000);
                                            break;
                                        case 6:
                                            Actor spawned;
                                            (spawned = allocActor(3)).configure((byte) 6, (player.posX >> 8) + randomRange(-10, 11), (player.posY >> 8) + randomRange(10, 20), sprites[currentRoute[currentRoute.length - 3]], currentRoute[currentRoute.length - 2], (byte) 1, 3, 3300, 500, 40, -1);
                                            spawned.params[1] = (byte) (randomRange(0, 4) << 2);
                                            spawned.flags |= 0x100000;
                                            spawned.params[14] = (byte) ((currentRoute.length - 3) / 3);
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
                        if (kx == sequenceTargets[flagCount]) {
                            flagCount++;
                            continue;
                        }
                        flagCount = 0;
                    }
                }
            }
        }
        // Parsed as (!cellVisited[0] && !isTimeReady()) || suspended, so a suspended frame always
        // goes through drawing.
        if (!cellVisited[0] && !isTimeReady() || suspended) {
            updateActorSlots();
            if (!suspended && cooldown2 >= 0) {
                cooldown2--;
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                if (cooldown2 <= 0 || gameOver2 || bonusActive) {
                    resetCounters();
                } else {
                    // Shake offsets take magnitude cooldown2 / 2 % 7, with signs from bits 0 and
                    // 1. Example: cooldown2 9 gives counterA -4 and counterB 4.
                    int rh = 0,
                            rA = 0,
                            rD = cooldown2 / 2 % 7,
                            rG = cooldown2 / 2 % 7;
                    if ((cooldown2 & 0x1) == 1)
                        rD = -rD;
                    if ((cooldown2 & 0x2) == 2)
                        rG = -rG;
                    counterA = rD;
                    counterB = rG;
                }
                redrawFlags = 255;
            }
            if (!bossActive && selectedIndex >= 0 && !confirmed &&
                    (castProgress >= 0 || (blockState == 0 && actionTimer > 0))) {
                if (cutscene) {
                    graphics.setClip(0, 12, 176, 180);
                } else {
                    graphics.setClip(0, 24, 176, 168);
                }
            }
            if (cutscene && caption != "" && blockState == 0) {
                graphics.setClip(0, 12, 176, 175 + scrollOffset - Sprite.textHeight - 4);
            } else {
                graphics.setClip(0, 12, 176, 180);
            }
            pendingGraphics = null;
            if (!active2)
                Actor.cameraLocked = false;
            if (!cutscene) {
                if (!suspended && !Actor.cameraLocked)
                    if (Math.abs(scrollX3 - followX) < 768 && Math.abs(scrollY3 - followY) < 768) {
                        cameraVelX = 0;
                        cameraVelY = 0;
                        updateMapView();
                        if (cameraMode2 == 2)
                            cameraMode2 = 3;
                    } else if (--idleTimer >= 0 || cameraMode2 != 0 || (player.flags & 0x8) != 0 ||
                            player.velX != 0 || player.velY != 0 || highlightX == -1 || highlightY == -1) {

                        int cxpre = scrollX3, cypre = scrollY3;
                        scrollX3 += cameraVelX * 125;
                        scrollY3 += cameraVelY * 125;
                        if (cameraMode2 == 2) {
                            // In mode 2 the velocity is cut once one step would reach the target,
                            // so the next step covers half the remaining gap instead of
                            // overshooting. Example: 1000 left gives velocity 4, so 500 is moved.
                            if (Math.abs(scrollX3 - followX) <= Math.abs(cameraVelX * 125))
                                cameraVelX = (followX - scrollX3) / 250;
                            if (Math.abs(scrollY3 - followY) <= Math.abs(cameraVelY * 125))
                                cameraVelY = (followY - scrollY3) / 250;
                        } else {
                            // Otherwise the camera eases by 125/900 of the remaining gap each
                            // frame: a gap of 9000 moves 1250.
                            scrollX3 += (followX - scrollX3) * 125 / 900;
                            scrollY3 += (followY - scrollY3) * 125 / 900;
                        }
                        scrollX3 = Math.max(0, scrollX3);
                        scrollY3 = Math.max(0, scrollY3);
                        // Keeps the 176 by 180 view inside the map.
                        scrollX3 = Math.min(scrollX3, (mapWidth2 - 176 - 1) << 8);
                        scrollY3 = Math.min(scrollY3, (mapHeight - 180 - 1) << 8);
                        // In mode 0, a step is undone when it would leave the player outside the
                        // view while the player is inside the map. Outside means not within 176
                        // pixels right of the camera's left edge, or 180 pixels below its top.
                        if (cameraMode2 == 0 && active &&
                                ((Math.abs(scrollX3 - player.fixedX() + 22528) > 22528 && (player
                                        .fixedX() > 0) &&
                                        player.fixedX() < (mapWidth2 << 8)) || (
                                        Math.abs(scrollY3 - player.fixedY() + 23040) > 23040 &&
                                                player.fixedY() > 0 && player.fixedY() < mapHeight << 8))) {
                            cameraVelX = 0;
                            cameraVelY = 0;
                            scrollX3 = cxpre;
                            scrollY3 = cypre;
                        }
                        // Whole-pixel scroll used by the background blits and by offsetX and
                        // offsetY.
                        scrollX2 = scrollX3 >> 8;
                        scrollY2 = scrollY3 >> 8;
                        updateMapView();
                    }
                offsetX = -scrollX2;
                // The +12 moves the world below the 12-pixel top bar.
                offsetY = -scrollY2 + 12;
            } else {
                redrawFlags |= 255;
                drawHighlights(true, 0);
                cursorTarget = null;
                if (!suspended) {
                    // The cutscene camera follows the player's damped velocity and is clamped to
                    // fixed-point bounds.
                    camX += (pushX * 125);
                    camY += (pushY * 125);
                    if (camX < 0) {
                        camX = 0;
                    } else if (camX + (camW << 1) >= 90112) {
                        camX = 90112 - (camW << 1) - 1;
                    }
                    if (camY < 0) {
                        camY = 0;
                    } else if (camY + (camH << 1) >= 92160) {
                        camY = 92160 - (camH << 1) - 1;
                    }
                    // fadeValue and attackTimer act like a spring. attackTimer drops by 6 each
                    // frame and is damped harder below 4608. fadeValue is subtracted from the
                    // vertical scroll.
                    if (attackTimer <= 0 && fadeValue <= 0) {
                        if (fadeValue < 0) {
                            fadeValue = 0;
                            attackTimer = 0;
                        }
                    } else {
                        fadeValue += attackTimer * 125;
                        attackTimer -= 6;
                        if (fadeValue < 4608)
                            attackTimer -= (attackTimer << 1) / 5;
                    }
                    // Two lookups on frameTick add a sway, which is halved while the camera is
                    // being pushed.
                    int i = lookupTable((int) (frameTick & 65535L) * 10) / 2;
                    int ix = lookupTable(64 - (int) (frameTick & 65535L) * 15) / 2;
                    if (pushX != 0 || pushY != 0) {
                        i /= 2;
                        ix /= 2;
                    }
                    camX += i;
                    camY += ix;
                    scrollX = camX >> 8;
                    scrollY = camY - fadeValue >> 8;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 12, 176, 180);
                offsetX = -(scrollX2 + scrollX);
                offsetY = -(scrollY2 + scrollY);
                updateMapView();
                // The scene is drawn into backBuffer while the screen Graphics waits in
                // pendingGraphics. Everything drawn to graphics until the minimap step lands in
                // the back buffer.
                pendingGraphics = graphics;
                graphics = backBuffer;
            }
            if (!suspended) {
                updateTimers();
                Actor.beginFrame();
                timerCheck:
                {
                    if (selectedIndex >= 0 && blockState == 0) {
                        if (actionTimer > 0) {
                            // The action timer pauses while a cutscene caption is shown. When it
                            // runs out, state 72 runs its script and any other state aborts the
                            // block.
                            if (!cutscene || caption == "")
                                actionTimer -= 125;
                            if (state == 72) {
                                if (actionTimer <= 0) {
                                    runScript();
                                    barVisible = true;
                                }
                                break timerCheck;
                            }
                            if (actionTimer <= 0) {
                                abortBlock();
                                break timerCheck;
                            }
                        }
                        switch (state) {
                            case 1:
                            case 16:
                            case 32:
                                centerOnActor();
                                break;
                            case 3:
                                if (hoverTarget == null) {
                                    castProgress = -1;
                                    break;
                                }
                                centerOnActor();
                                // Shows the target's stats[0] out of stats[1] on the bar, but only
                                // while the first does not exceed the second.
                                if (hoverTarget.stats[0] > hoverTarget.stats[1])
                                    break;
                                castProgress = hoverTarget.stats[0];
                                castMax = hoverTarget.stats[1];
                                message2 = getString(75);
                                redrawFlags |= 32;
                                break;
                            case 4:
                                if (!active) {
                                    castProgress = hoverTarget.stats[0];
                                    castMax = hoverTarget.stats[1];
                                    message2 = getString(75);
                                    redrawFlags |= 32;
                                    break;
                                }
                                // Counts down only while positive. At zero it pushes nearby units
                                // and sends event 8 to the target, then aborts if the player's
                                // stats[0] is gone. Otherwise it hides the bar with -1 and runs
                                // the script.
                                if (castProgress > 0 && (castProgress -= 125) <= 0) {
                                    pushNearbyUnits(hoverTarget.posX, hoverTarget.posY, 100, 40000, null);
                                    if (hoverTarget != null)
                                        hoverTarget.sendEvent(8, null);
                                    if (player.stats[0] <= 0) {
                                        abortBlock();
                                        break;
                                    }
                                    castProgress = -1;
                                    runScript();
                                }
                                break;
                            case 48:
                                // Progress moves by distance band. Under 3600 it drops 125 per
                                // frame; under 22500 it drifts 62 per frame toward half of
                                // castMax. Beyond that it rises 31 per frame up to castMax, unless
                                // message2 already holds string 73.
                                int nL = player.distanceTo(hoverTarget);
                                redrawFlags |= 32;
                                if (nL < 3600) {
                                    castProgress -= 125;
                                    message2 = getString(71);
                                } else if (nL < 22500) {
                                    if (castProgress - 62 > castMax / 2) {
                                        castProgress -= 62;
                                    } else if (castProgress + 62 < castMax / 2) {
                                        castProgress += 62;
                                    }
                                    message2 = getString(70);
                                } else if (message2 != null && message2.compareTo(getString(73)) != 0) {
                                    castProgress = Math.min(castProgress += 31, castMax);
                                    message2 = getString(72);
                                }
                                // The block ends when progress reaches 0 or castMax, or when both
                                // player and target carry flag 0x200000.
                                if (castProgress > 0 && castProgress != castMax &&
                                        ((player.flags & 0x200000) == 0 || (hoverTarget.flags & 0x200000) == 0))
                                    break;
                                abortBlock();
                                break;
                        }
                    }
                }
                if (cutscene) {
                    if (recharging || player.energy < chargeThreshold)
                        player.energy += 125;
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
                        player.setAngle(str);
                        player.power = power;
                        player.velX += Actor.velocityTable[player.params[1] << 1] * (player.power /
                                baseSize) / 3;
                        player.velY += Actor.velocityTable[(player.params[1] << 1) + 1] * (player.power /
                                baseSize) / 3;
                    }
                    // Damps velocity to 3/4 each frame, so 400 becomes 300.
                    player.velX *= 3;
                    player.velY *= 3;
                    player.velX /= 4;
                    player.velY /= 4;
                    pushX = (player.velX >> 8) * 12 / 12;
                    pushY = (player.velY >> 8) * 12 / 12;
                    if (recharging) {
                        if (player.energy > healthThreshold) {
                            recharging = false;
                            // On recovery, a livesLeft of zero ends the block and a positive one
                            // is spent to refill ammo to lifeMax. A negative value changes
                            // neither.
                            if (livesLeft == 0) {
                                abortBlock();
                            } else if (livesLeft > 0) {
                                livesLeft--;
                                ammo = lifeMax;
                            }
                            redrawFlags |= 4;
                        }
                    }
                    runLevelStep();
                } else if (!dialogOpen) {
                    updateWorld();
                    player.reset();
                    player.alignTo(actorLists[0], true, false);
                }
                // The updates above may have switched the game state; if so, the rest of this
                // frame is skipped.
                if (gameState != 7)
                    return;
                updateActors();
            }
            if (!cutscene) {
                // Must stay paired with the reverse translate near the end of the frame, which
                // uses the same conditions.
                if (!suspended)
                    graphics.translate(counterA, counterB);
                graphics.setClip(0, 12, 176, 180);
                Graphics g = graphics;
                // The background repeats every 192 pixels, so the view is drawn in up to four
                // pieces. Example: scrollX2 200 gives tOff 8, a 184-wide left piece and an 8-wide
                // right piece.
                int tOff = scrollX2 % 192,
                        tmOff = scrollY2 % 192,
                        t1S = 192 - tOff,
                        t1A = 192 - t1S,
                        t2S = 192 - tmOff,
                        t2A = 192 - t2S;
                blitOffscreen(0, 12, t1S, t2S, 0 - tOff, 12 - tmOff);
                blitOffscreen(0 + t1S, 12, t1A, t2S, 0 + t1S, 12 - tmOff);
                blitOffscreen(0, 12 + t2S, t1S, t2A, 0 - tOff, 12 + t2S);
                blitOffscreen(0 + t1S, 12 + t2S, t1A, t2A, 0 + t1S, 12 + t2S);
                g.setClip(0, 12, 176, 180);
                graphics.setClip(0, 12, 176, 180);
                drawDebugRects();
                drawEffects();
            }
            // Several spawn points may share a cell. Each cell is drawn once, using the actorOrder
            // entry of its first occurrence. The object pass below follows the same rule.
            for (int i = 0; i < 4; i++) {
                boolean b = false;
                for (int ix = 0; ix < i; ix++) {
                    if (spawnPoints[ix] == spawnPoints[i]) {
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    int cx = cellToX(spawnPoints[i]);
                    int cy = cellToY(spawnPoints[i]);
                    drawLayerBase(actorOrder[i], spawnPoints[i], cx, cy);
                }
            }
            drawActorLayer(0);
            drawActorLayer(1);
            if ((player.flags & 0x100) != 0)
                player.handleHits();
            // Direction hints form a 3 by 3 grid around the player at 13-pixel spacing, with the
            // centre skipped. They are drawn for at most 20 frames and only while idleTimeMs is
            // under 10000. A held key, keyStates[i + 2], changes its arrow's colour.
            if (active2 && !bossActive && !gameOver && state == 8 &&
                    (missionBits[0] & 0x3) != 2 && player.params[0] != 4 && idleTimeMs < 10000L && hintCount < 20) {
                for (int i = 0; i < 9; i++) {
                    if (i == 4)
                        continue;
                    int color = (keyStates[i + 2] > 0) ? 16711680 : 65280;
                    drawDirectionArrow((i % 3 - 1) * 13, (i / 3 - 1) * 13, (player.fixedX() >> 8) + offsetX,
                            (player.fixedY() >> 8) + offsetY, color, 22, 22, 11, i + 1, false);
                }
                hintCount++;
            }
            if (!suspended) {
                updateMovers();
                drawAllActors();
            }
            Actor.endFrame();
            drawActorLayer(2);
            for (int i = 0; i < 4; i++) {
                boolean b = false;
                for (int ix = 0; ix < i; ix++) {
                    if (spawnPoints[ix] == spawnPoints[i]) {
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    int cx = cellToX(spawnPoints[i]);
                    int cy = cellToY(spawnPoints[i]);
                    drawObjects(actorOrder[i], cx, cy);
                }
            }
            if (!cutscene) {
                if (activeSprite != null &&
                        (player.flags & 0x8) != 0) {
                    pulseTimer++;
                    byte h3 = player.params[3];
                    // When params[0] is 4, slot 3 is always used.
                    if (player.params[0] == 4)
                        h3 = 3;
                    if (player.params[3] == 5) {
                        activeSprite.drawCharge(12, pulseTimer);
                    } else if (h3 == 0 || bestScores[h3] > 0) {
                        // dirty flashes the ring once, with pulseTimer capped at 8.
                        if (dirty) {
                            pulseTimer = Math.min(8, pulseTimer);
                            activeSprite.drawChargeRing(16777215, 6, pulseTimer);
                            dirty = false;
                        } else {
                            activeSprite.drawChargeRing(-1, 6, pulseTimer);
                        }
                    }
                } else {
                    pulseTimer = 0;
                }
                if (actorD != null && (hoverTarget == null || actorD != hoverTarget) &&
                        (hoverTarget != null || (actorD.flags & 0x800) == 0))
                    actorD.tick();
            } else if (pendingGraphics != null) {
                drawHighlights(false, 0);
                // Restores the screen Graphics saved before the scene was drawn.
                graphics = pendingGraphics;
                int sX = graphics.getClipX(),
                        sh2 = graphics.getClipY(),
                        sW = graphics.getClipWidth(),
                        sH = graphics.getClipHeight();
                graphics.clipRect(scrollX / 2, scrollY / 2 + 12, miniMapW, miniMapH);
                graphics.drawImage(offscreenImage, scrollX / 2, scrollY / 2 + 12, 20);
                DirectGraphics dg;
                (dg = DirectUtils.getDirectGraphics(graphics)).drawPixels(miniMapPixels, true, 0, miniMapW, scrollX / 2, scrollY / 2 + 12, miniMapW, miniMapH, 0, 8888);
                drawHighlights(true, 11189247);
                int d = scrollX / 2, e = scrollY / 2 + 12, f = d;
                graphics.setColor(0);
                // Four crosshair arms with a 12-pixel gap around the minimap centre.
                graphics.drawLine(f + miniMapW / 4, e + miniMapH / 2, f + (miniMapW - 12) / 2, e + miniMapH / 2);
                graphics.drawLine(f + miniMapW * 3 / 4, e + miniMapH / 2, f + (miniMapW + 12) / 2, e + miniMapH / 2);
                graphics.drawLine(f + miniMapW / 2, e + miniMapH / 4, f + miniMapW / 2, e + (miniMapH - 12) / 2);
                graphics.drawLine(f + miniMapW / 2, e + miniMapH * 3 / 4, f + miniMapW / 2, e + (miniMapH + 12) / 2);
            }
            if (!bossActive && !gameOver) {
                if (gameOver2) {
                    drawTransition();
                } else if (bonusActive) {
                    drawTitle();
                } else if (blockState != 0) {
                    drawResult();
                    actionTimer -= 125;
                    if (countdownActive && blockState == 0) clipTop = 10;
                } else {
                    graphics.setClip(0, 0, 176, 208);
                    messageAge++;
                    // A message stays up for 30 frames before the head is dismissed.
                    // messageFlags[0] set to 1 centres it on screen; 0 puts it in the top-right
                    // bar.
                    if (messageCount > 0)
                        if (messageAge > 30) {
                            dismissMessage();
                            messageAge = 0;
                        } else {
                            if (messageFlags[0] == 1)
                                redrawFlags |= 1;
                        }
                    if (!cutscene) {
                        // Blinks the stage counter on even frames while stageIndex is positive and
                        // bonusB is negative.
                        boolean hg = (stageIndex > 0 && bonusB < 0 && frameTick % 2L == 0L);
                        if ((redrawFlags & 0x10) == 16 || hg) {
                            graphics.setClip(0, 0, 56, 12);
                            drawGradient(true);
                            int i = 0;
                            drawRowAt(6, 5, stageIndex, hg);
                        }
                        if ((redrawFlags & 0x1) == 1) {
                            if (blockState == 0) {
                                if (messageCount > 0)
                                    if (messageFlags[0] == 0) {
                                        graphics.setClip(56, 0, 120, 12);
                                        drawGradient(true);
                                        font.setStyle(1);
                                        font.drawString(graphics, messages[0], 116, 1, 17);
                                    } else {
                                        graphics.setClip(0, 0, 176, 208);
                                        font.setStyle(1);
                                        font.drawString(graphics, messages[0], 88, 52, 17);
                                    }
                                if (messageCount <= 0 || messageFlags[0] == 1) {
                                    graphics.setClip(56, 0, 120, 12);
                                    drawGradient(true);
                                    font.drawString(graphics, dollarIntString(queuedTotal), 174, 1, 24);
                                }
                            }
                            if (gameOver2 || bonusActive || (confirmed && blockState < 0)) {
                                graphics.setClip(56, 0, 120, 12);
                                drawGradient(true);
                                font.drawString(graphics, dollarIntString(queuedTotal), 174, 1, 24);
                            }
                        }
                        if (eventLabel != "") {
                            graphics.setClip(0, 12, 176, 180);
                            // Tile extents are scaled to 8-bit fixed point and centred, then
                            // turned back into pixels and moved by the screen offset.
                            int mx = tileX(choiceCount, choiceBase),
                                    my = tileY(choiceCount, choiceBase),
                                    mw = tileWidth(choiceCount, choiceBase) << 8,
                                    mh = tileHeight(choiceCount, choiceBase) << 8;
                            mx += mw / 2;
                            my += mh / 2;
                            mx >>= 8;
                            my >>= 8;
                            mx += offsetX;
                            my += offsetY;
                            font.drawTextBox(graphics, eventLabel, mx, my, 33, 176, 0, 50, false, true);
                            sprites[1].drawAnimFrame(graphics, 10, (int) (frameTick >> 1 & 1L), mx, my, 0, 0, 0);
                        }
                    }
                    if (confirmed) {
                        if ((redrawFlags & 0xFF) == 255) {
                            graphics.setClip(0, 192, 176, 16);
                            drawGradient(false);
                        } else if ((redrawFlags & 0x4) == 4) {
                            graphics.setClip(92, 192, 84, 16);
                            drawGradient(false);
                            drawLabel(151, 199, activeSlot + 1, 12, 4);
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
                            if (cutscene) {
                                graphics.setClip(0, 192, 176, 16);
                                sprites[1].drawAnimFrame(graphics, 3, 0, 101, 205, 0, 0, 0);
                                drawLabel(151, 199, ammo, 11, livesLeft);
                            } else {
                                graphics.setClip(91, 192, 85, 16);
                                if (player.params[0] != 4 || bestScores[3] != 0) {
                                    byte h3;
                                    if (player.params[0] == 4) {
                                        h3 = 3;
                                    } else {
                                        h3 = player.params[3];
                                    }
                                    if (h3 == 1) {
                                        drawTile(131, 207, 151, 200, h3);
                                    } else {
                                        drawTile(121, 207, 143, 200, h3);
                                    }
                                }
                            }
                        }
                    }
                    if ((redrawFlags & 0x102) != 0) {
                        graphics.setClip(36, 192, 56, 16);
                        drawGradient(false);
                        if (active) {
                            drawCell(44, 200, 64, 197);
                        } else {
                            drawGauge();
                        }
                    }
                    if (!cutscene && !suspended)
                        drawSprites();
                    if (!confirmed && selectedIndex >= 0 && barVisible && (castProgress >= 0 || (blockState == 0 && actionTimer > 0)) && (!cutscene || caption == "")) {
                        int ya = 0;
                        if (cutscene)
                            ya = 12;
                        graphics.setClip(0, 12 - ya, 176, 12);
                        graphics.setColor(0);
                        graphics.fillRect(0, 12 - ya, 176, 12);
                        if (message2 != null)
                            font.drawString(graphics, message2, 62, 18 - ya, 6);
                        graphics.setColor(16777215);
                        graphics.fillRect(4, 14 - ya, 56, 8);
                        graphics.setColor(16711680);
                        int rr2 = 0;
                        // With no progress value, the bar shows the remaining action time. Below a
                        // fifth, the bar hides on frames where frameTick divides by 30 * progress
                        // / castMax + 1, so it blinks faster as progress falls: a tenth of castMax
                        // gives every 4th frame.
                        if (castProgress < 0) {
                            rr2 = 54 * actionTimer / castMax;
                        } else if (castProgress * 5 < castMax && frameTick % (30 * castProgress / castMax + 1) == 0L) {
                            rr2 = 0;
                        } else {
                            rr2 = 54 * castProgress / castMax;
                        }
                        graphics.fillRect(5, 15 - ya, rr2, 6);
                        // Below a fifth, or at zero, a border is drawn around the whole screen.
                        if (castProgress >= 0 && castProgress * 5 < castMax || castProgress == 0) {
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(16711680);
                            graphics.drawRect(0, 0, 175, 207);
                            redrawFlags |= 512;
                        }
                    }
                    graphics.setClip(0, 0, 176, 208);
                    if (!suspended) {
                        drawSelection();
                    }
                    if (actorD != null &&
                            (player.flags & 0x200) != 0 && !active2)
                        drawHealthBar(actorD);
                    if (!active && (player.flags & 0x4) != 0)
                        drawHealthBar(player);
                    if (frozen && !bossActive && blockState == 0 && (caption == "") && !gameOver2 && !bonusActive && !suspended) {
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
                    if (active && player.stats[0] < 20 && (frameTick & 1L) == 0L) {
                        redrawFlags |= 256;
                    }
                    if ((
                                    actorD == null ||
                                            (player.flags & 0x200) == 0 ||
                                            active2) &&
                            (active ||
                                    (player.flags & 0x4) == 0) &&
                            bgIndex < 12) {
                        // 49 sets bits 0x1, 0x10 and 0x20 so the top bar areas repaint.
                        bgIndex = 208;
                        redrawFlags |= 49;
                    }
                    graphics.setClip(0, 12, 176, 180);
                }
            } else {
                drawScreen();
            }
            if (!cutscene && !bossActive && gameState == 7) {
                updateStatus();
                if (isPauseKeyPressed())
                    drawProgressBarAt(true);
                if (isPauseKeyPressed())
                    handlePauseKey(true);
                if (selectedIndex < 0)
                    idleTimeMs += 125L;
                lastTouchTime += 125L;
                // Scan-line transition, with clipTop counting down. While the countdown is active
                // the line step is clipTop + 1, so lines close in, with bars over the top 28 and
                // bottom 29 pixels. Otherwise the step is 10 - clipTop, so lines thin out. The
                // step must stay positive for the loop to end, which holds while clipTop starts at
                // 10 or less.
                if (clipTop > 0) {
                    clipTop--;
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    int h2;
                    if (countdownActive && blockState == 0) {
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
            if (!cutscene && !suspended)
                graphics.translate(-counterA, -counterB);
            // A fresh press of key 14 enters state 9 and suspends, ending the frame before the
            // effect code.
            if (!suspended && keyStates[14] < 0 && frozen && !bossActive && blockState == 0 && caption == "" && !gameOver2 && !bonusActive) {
                setState(9);
                suspended = true;
                exitRequested = true;
                exitPending = true;
                return;
            }
            // effectType advances every 2000 ms. Type 1 clears the screen and sets the bar height
            // to 104, half of 208. Type 2 shrinks the top and bottom bars by 5 pixels per frame,
            // and type 3 ends the effect. suspended is forced on while it runs.
            if (animating) {
                if (effectType == 3) {
                    suspended = false;
                    animating = false;
                } else {
                    if ((effectTimer -= 125) <= 0) {
                        effectType++;
                        effectTimer = 2000;
                    }
                    switch (effectType) {
                        case 1:
                            effectStep = 104;
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            break;
                        case 2:
                            if (effectStep <= 12 || effectStep >= 192)
                                redrawFlags = 255;
                            if ((effectStep -= 5) <= 0)
                                effectStep = 0;
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, effectStep);
                            graphics.fillRect(0, 208 - effectStep, 176, effectStep);
                            break;
                    }
                }
                suspended = true;
            }
            return;
        }
    }
}
