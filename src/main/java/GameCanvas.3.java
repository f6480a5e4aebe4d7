import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[] dataBytes;
    static short[] dataShorts;
    static short[] extraShorts;
    static short[] moreShorts;
    private static int difficulty;
    private static int pendingEvent = -1;
    static int gameState;
    private static int resumeState;
    private static int nextState;
    private static byte state;
    private static int pendingAction;
    private static boolean vibrationOn;
    private static boolean pendingActionQueued;
    private static int mapRow;
    private static int minimapLeft;
    private static int minimapTop;
    private static byte vibrationSetting = 1;
    private static String vibError;
    static Graphics g = null;
    private static byte[] keyActive;
    private static byte[] keyEdge;
    private static int lastPressedKey;
    private static boolean paused3 = false;
    private static boolean hidden = false;
    private static boolean painting = false;
    private static long lastL;
    private boolean started = false;
    static long lastM = 0L;
    static long fpsLastTime = 0L;
    static boolean fpsReset;
    private static int gcCounter = 0;
    static int[][] intTable;
    static int[][] intTableExtra;
    static short[][] shortTable;
    static byte[][] byteTable;
    static short[][] shortTableExtra;
    static byte[] byteBuffer;
    static boolean statusFlag;
    static int enteringMapPos;
    private static boolean overlayActive;
    public static boolean soundEnabled;
    private static boolean ending;
    static Actor player;
    static int popupType;
    static int popupIndex;
    static boolean badguy;
    static boolean bonusActive;
    private static boolean gameOver2;
    private static boolean popupShown;
    private static byte initPhase;
    private static byte[] directionMap;
    static Sprite font;
    public static int starsEarned;
    private static int itemName;
    private static int loadStage;
    static final short[] scriptTable;
    private static boolean needlesGenerated;
    static int mapCol;
    static boolean transitioning;
    static boolean timedMode;
    static boolean charMoving;
    private static int timeLeft;
    static int auxCounter;
    static String caption;
    private static String labelA;
    private static String subCaption;
    private static int flying;
    private static byte[] tilePixels;
    private static byte[] tileData;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileSize;
    static byte[] mapTiles;
    static int mapWidth;
    private static int mapHeight;
    private static Image minimapImage;
    static Graphics minimapGraphics;
    private static int markerX;
    private static int markerY;
    private static int minimapMode;
    private static int screenPhase;
    private static int savedScreenPhase;
    private static int[] minimapPalette;
    private static int scaleX;
    private static int scaleY;
    static int cameraX;
    static int cameraY;

    private static void updateMenu() {
        // top is the y of the first item. Each extra row moves it down half a row so the list
        // stays centered.
        int top = state == 1 ? 40 : 51;
        boolean hasHeader = true;
        // soundEnabled asks for the backdrop to be repainted and dimmed on every other scanline.
        // The clip stops at 192, so the soft-key strip is left alone. The flag is consumed here.
        if (soundEnabled) {
            drawBackground();
            g.setClip(0, 0, 176, 192);
            g.setColor(0);
            for (int i = 0; i < 208; i += 2) {
                g.drawLine(0, i, 176, i);
            }
            soundEnabled = false;
        }
        if (state != 0 && state != 5) {
            int extraRows = 0;
            if (state == 6) {
                extraRows = 3;
            } else {
                if (state == 1) {
                    hasHeader = false;
                    if (labelA == "") {
                        ++extraRows;
                    }
                }
                if (state == 1 && charMoving) {
                    ++extraRows;
                }
                if (state == 2) {
                    ++extraRows;
                }
            }
            // Example: state 6 gives extraRows 3, so top = 51 + 45 / 2 = 73 and the panel bottom
            // is 157 - 22 = 135.
            top += extraRows * 15 / 2;
            // pendingActionQueued asks for the panel frame to be redrawn, and vibrationOn asks for
            // the item text to be redrawn. Every selection change sets both.
            if (pendingActionQueued) {
                int bottom = 157 - extraRows * 15 / 2;
                int selection = pendingAction;
                boolean withHeader = hasHeader;
                int panelBottom = bottom;
                int right = 145;
                int panelTop = 51;
                int left = 31;
                int panelHeight = panelBottom - 51;
                boolean tallHeader = false;
                if (state == 6 && nextState != -1) {
                    tallHeader = true;
                }
                int offset = 0;
                // The main menu (state 1) has no header, so the panel grows 30 pixels upward.
                // State 6 with nextState set gets a header 15 pixels taller.
                if (!withHeader) {
                    panelHeight += 30;
                    offset -= 30;
                }
                if (tallHeader) {
                    panelHeight += 15;
                    offset -= 15;
                }
                g.setColor(82, 39, 117);
                g.fillRect(31, offset + 51, 114, panelHeight);
                g.setColor(16751382);
                g.fillRect(31, offset + 51, 114, tallHeader ? 30 : 15);
                g.setColor(16777215);
                g.drawRect(31, offset + 51, 114, panelHeight);
                int lineY = offset + (tallHeader ? 30 : 15);
                g.drawLine(31, lineY + 51, 145, lineY + 51);
                pendingActionQueued = false;
            }
            ++top;
            g.setColor(0);
            g.fillRect(0, 192, 176, 16);
            drawSoftKeys(39, -1, 43);
        }
        int highlight = 10382535;
        switch (state) {
            // State 0 lasts one frame. It opens the options (state 2) when nextState is 2 and
            // otherwise the main menu, and dims the screen.
            case 0: {
                pendingAction = 0;
                if (nextState == 2) {
                    state = 2;
                } else {
                    state = 1;
                }
                g.setClip(0, 0, 176, 192);
                g.setColor(0);
                for (int y = 0; y < 208; y += 2) {
                    g.drawLine(0, y, 176, y);
                }
                flushMedia();
                return;
            }
            case 1: {
                if (vibrationOn) {
                    font.drawStringById(g, 42, 88, 29, 3);
                    int row = 0;
                    for (int item = 0; item < 7; ++item) {
                        if (item == pendingAction) {
                            font.setStyle(0);
                            // The highlight bar follows the visible row, not the item index, so it
                            // stays aligned when an entry is hidden.
                            int y = top - 55 + 51 + row * 15;
                            g.setColor(highlight);
                            g.fillRect(32, y, 113, 15);
                        } else {
                            font.setStyle(1);
                        }
                        // hidden entries take no row
                        if ((item != 3 || labelA != "") && (item != 1 || !charMoving)) {
                            font.drawStringById(g, item + 14, 88, top + row * 15, 17);
                            ++row;
                        }
                    }
                    vibrationOn = false;
                }
                if (keyActive[3] < 0) {
                    // Moving backward wraps from 0 to 6. One extra step past a hidden item is
                    // enough because items 1 and 3 are never adjacent.
                    if (--pendingAction < 0) {
                        pendingAction = 6;
                    }
                    if (pendingAction == 3 && labelA == "") {
                        --pendingAction;
                    } else if (pendingAction == 1 && charMoving) {
                        --pendingAction;
                    }
                    vibrationOn = true;
                    pendingActionQueued = true;
                }
                if (keyActive[9] < 0) {
                    pendingAction = ++pendingAction % 7;
                    if (pendingAction == 3 && labelA == "") {
                        ++pendingAction;
                    } else if (pendingAction == 1 && charMoving) {
                        ++pendingAction;
                    }
                    vibrationOn = true;
                    pendingActionQueued = true;
                }
                // Index 13 picks action 0 directly and runs it through state 5.
                if (keyActive[13] < 0) {
                    pendingAction = 0;
                    state = 5;
                    vibrationOn = true;
                    pendingActionQueued = true;
                }
                // A release of index 6 or 14 confirms. State 5 then runs the action at
                // pendingAction.
                if (keyActive[6] >= 0 && keyActive[14] >= 0) break;
                state = 5;
                vibrationOn = true;
                pendingActionQueued = true;
                return;
            }
            case 2: {
                if (vibrationOn) {
                    font.drawString(g, getString(16), 88, top, 3);
                    int row = 0;
                    for (int item = 0; item < 3; ++item) {
                        // Item 2 is never drawn, and both navigation directions skip it, so the
                        // selection only alternates between 0 and 1.
                        if (item == 2) continue;
                        if (item == pendingAction) {
                            font.setStyle(0);
                            int y = top - 55 + 51 + (row + 2) * 15;
                            g.setColor(highlight);
                            g.fillRect(32, y, 113, 15);
                        } else {
                            font.setStyle(1);
                        }
                        String str = "";
                        if (item == 0) {
                            str = getString(33 + difficulty);
                        } else if (item == 1) {
                            str = getString(96 - vibrationSetting);
                        } else if (item == 2) {
                            str = getString(38 - initPhase);
                        }
                        font.drawString(g, getString(item + 30) + str, 88, top + (row + 2) * 15, 17);
                        ++row;
                    }
                    vibrationOn = false;
                }
                if (keyActive[3] < 0) {
                    if (--pendingAction < 0) {
                        pendingAction = 2;
                    }
                    if (pendingAction == 2) {
                        --pendingAction;
                    }
                    vibrationOn = true;
                    pendingActionQueued = true;
                }
                if (keyActive[9] < 0) {
                    pendingAction = ++pendingAction % 3;
                    if (pendingAction == 2) {
                        pendingAction = ++pendingAction % 3;
                    }
                    vibrationOn = true;
                    pendingActionQueued = true;
                }
                if (keyActive[6] < 0 || keyActive[14] < 0) {
                    switch (pendingAction) {
                        case 0: {
                            changeDifficulty();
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
                            initPhase = (byte) (1 - initPhase);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    vibrationOn = true;
                    pendingActionQueued = true;
                }
                // Leaving the options returns to the main menu with the backdrop repainted.
                if (keyActive[13] < 0) {
                    state = 1;
                    pendingAction = 0;
                    nextState = -1;
                    soundEnabled = true;
                    flushMedia();
                    vibrationOn = true;
                    pendingActionQueued = true;
                    return;
                }
                break;
            }
            case 5: {
                // State 5 carries out the chosen main-menu action once.
                switch (pendingAction) {
                    case 0: {
                        // Resume restores the camera and the saved game state, then runs any
                        // deferred event.
                        starsEarned |= 0xFF;
                        setCamera(cameraX, cameraY);
                        setGameState(resumeState);
                        font.setStyle(1);
                        if (timedMode && flying == 0 && timeLeft > 0 && timeLeft < 4000) {
                            soundEnabled = true;
                        }
                        if (pendingEvent != -1) {
                            handleEvent(pendingEvent);
                            pendingEvent = -1;
                            return;
                        }
                        return;
                    }
                    case 1: {
                        g.setClip(0, 0, 176, 208);
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 208);
                        drawFrame(96, 112);
                        font.drawStringById(g, 0, 88, 104, 3);
                        switchMode(10);
                        state = 0;
                        pendingAction = 0;
                        return;
                    }
                    case 2: {
                        // The options are reached through state 0 with nextState 2.
                        state = 0;
                        nextState = 2;
                        soundEnabled = true;
                        return;
                    }
                    case 3: {
                        switchMode(11);
                        mapRow = 0;
                        return;
                    }
                    case 4: {
                        switchMode(12);
                        state = 0;
                        return;
                    }
                    case 5: {
                        // Actions 5 and 6 both open the confirmation in state 6. nextState is the
                        // state entered on confirming, and the selection starts on 1, the
                        // declining choice.
                        state = 6;
                        nextState = 6;
                        pendingAction = 1;
                        soundEnabled = true;
                        return;
                    }
                    case 6: {
                        state = 6;
                        nextState = -1;
                        pendingAction = 1;
                        soundEnabled = true;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 6: {
                if (vibrationOn) {
                    if (nextState == -1) {
                        font.setStyle(1);
                        font.drawStringById(g, 20, 88, top - 15, 3);
                    } else {
                        font.setStyle(1);
                        font.drawStringById(g, 21, 88, top - 30 + 7, 3);
                    }
                    font.setStyle(1);
                    font.drawStringById(g, 44, 88, top - 15 + 20, 3);
                    // Styles pendingAction and pendingAction ^ 1 highlight exactly one of the two
                    // choices.
                    font.setStyle(pendingAction);
                    font.drawStringById(g, 97 - (pendingAction << 1), 88, top + 22, 17);
                    font.setStyle(pendingAction ^ 1);
                    font.drawStringById(g, 96 + (pendingAction << 1), 88, top + 37, 17);
                    vibrationOn = false;
                }
                if (keyActive[3] < 0 || keyActive[9] < 0) {
                    pendingAction ^= 1;
                    vibrationOn = true;
                    pendingActionQueued = true;
                }
                if (keyActive[6] < 0 || keyActive[14] < 0) {
                    // Choice 0 confirms. With nextState -1, a new game is initialised before the
                    // state switch. Choice 1 goes back to the main menu.
                    if (pendingAction == 0) {
                        if (nextState == -1) {
                            initNewGame(true);
                        }
                        setGameState(nextState);
                        nextState = 2;
                        pendingEvent = -1;
                    } else {
                        state = 0;
                        nextState = -1;
                        soundEnabled = true;
                    }
                    vibrationOn = true;
                    pendingActionQueued = true;
                }
                if (keyActive[13] < 0) {
                    state = 0;
                    nextState = -1;
                    vibrationOn = true;
                    pendingActionQueued = true;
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
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        font.setStyle(3);
        font.drawString(g, getString(17), 88, 10, 3);
        if (mapCol >= 0) {
            font.drawStringById(g, 260 + mapCol, 88, 30, 3);
        }
        font.setStyle(1);
        font.setSpacing(4);
        // Shows 12 wrapped lines per page, with mapRow as the page index.
        font.drawText(g, labelA, 88, 104, 3, 176, mapRow * 12, (mapRow + 1) * 12, false);
        // count of wrapped lines in the text
        int lineCount = 50;
        // Scans back from entry 49 to the last non-zero wrap entry, so at most 50 lines are
        // counted.
        while (Sprite.s_wrap[lineCount - 1] == 0) {
            --lineCount;
        }
        // (lineCount - 1) / 12 is the last page index, so 30 lines give page 2. The center label
        // shows only while a further page exists.
        if (mapRow < (lineCount - 1) / 12) {
            drawSoftKeys(39, 40, -1);
        } else {
            drawSoftKeys(39, -1, -1);
        }
        if (keyActive[13] < 0) {
            starsEarned |= 0x31;
            soundEnabled = true;
            switchMode(9);
            pendingAction = 0;
            state = 1;
        }
        if (keyActive[6] < 0 && mapRow < (lineCount - 1) / 12) {
            ++mapRow;
        }
    }

    private static void updateMinimap() {
        // Until state is 1, the minimap is built one step per frame behind a loading screen, with
        // pendingAction as the step counter.
        if (state != 1) {
            screenPhase = 22;
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            drawFrame(96, 112);
            font.drawStringById(g, 0, 88, 104, 3);
            if (pendingAction == 0) {
                // Scales are 8.8 fixed point. 45056 is 176 << 8 and 39936 is 156 << 8, so the map
                // fits in 176 × 156 pixels. A 240-pixel-wide map gives 187, about 0.73. The cap of
                // 256 keeps the map from being enlarged.
                scaleX = 45056 / (mapWidth * tileWidth);
                scaleY = 39936 / (mapHeight * tileHeight);
                if (scaleX > 256) {
                    scaleX = 256;
                }
                if (scaleY > 256) {
                    scaleY = 256;
                }
                markerX = -1;
                markerY = -1;
            } else if (pendingAction <= tileData.length / tileSize) {
                // render one tile per frame into the minimap image
                int tile = pendingAction - 1;
                // Scaled tiles sit in rows of 192 / tileWidth in minimapImage, and the display
                // pass uses the same count to find them.
                int tilesPerRow = 192 / tileWidth;
                int originX = tile % tilesPerRow * (tileWidth * scaleX >> 8);
                int originY = tile / tilesPerRow * (tileHeight * scaleY >> 8);
                for (int px = 0; px < tileWidth; ++px) {
                    for (int py = 0; py < tileHeight; ++py) {
                        int pixel = tile * tileSize + px + py * tileWidth;
                        // 2-bit palette index per pixel, four pixels per byte
                        minimapGraphics.setColor(minimapPalette[tilePixels[pixel / 4] >> (3 - (pixel & 3) << 1) & 3]);
                        // Below scale 256, several source pixels land on one target pixel, and the
                        // last one drawn wins.
                        minimapGraphics.fillRect(originX + px * scaleX / 256, originY + py * scaleY / 256, 1, 1);
                    }
                }
            } else {
                // After the last tile, this moves to the display state and sets starsEarned to
                // 255, forcing the full redraw below.
                savedScreenPhase = screenPhase;
                state = 1;
                starsEarned = 255;
            }
            ++pendingAction;
            return;
        }
        if (starsEarned != 0) {
            g.setClip(0, 0, 176, 208);
            g.setColor(8701183);
            g.fillRect(0, 0, 176, 208);
            // Centers the scaled map horizontally, then shifts it 2 pixels right.
            minimapLeft = (176 - (mapWidth * tileWidth * scaleX >> 8)) / 2 + 2;
            minimapTop = 0;
            g.setColor(8701183);
            g.fillRect(minimapLeft, 0, 176 - 2 * minimapLeft, 208);
            Graphics gl = g;
            int tilesPerRow = 192 / tileWidth;
            int cellWidth = scaleX * tileWidth >> 8;
            int cellHeight = scaleY * tileHeight >> 8;
            for (int col = 0; col < mapWidth; ++col) {
                for (int row = 0; row < mapHeight; ++row) {
                    // Only the low 5 bits of a map byte select the tile, so at most 32 tiles.
                    int tile = mapTiles[col + row * mapWidth] & 0x1F;
                    int cellX = col * cellWidth;
                    int cellY = row * cellHeight;
                    int clipX = gl.getClipX();
                    int clipY = gl.getClipY();
                    int clipWidth = gl.getClipWidth();
                    int clipHeight = gl.getClipHeight();
                    // Each cell is drawn by clipping to it and offsetting the whole minimapImage
                    // so the wanted tile falls inside the clip. The previous clip is restored
                    // afterwards.
                    gl.clipRect(minimapLeft + cellX, cellY + 0, cellWidth, cellHeight);
                    // Anchor 20 is TOP | LEFT.
                    gl.drawImage(minimapImage, minimapLeft + cellX - tile % tilesPerRow * cellWidth, cellY + 0 - tile / tilesPerRow * cellHeight, 20);
                    gl.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
            drawSprites();
            drawSelection();
            g.setClip(0, 0, 176, 208);
            font.setStyle(3);
            // Anchor 36 is BOTTOM | LEFT.
            font.drawString(g, getString(233), 77, 165, 36);
            g.setColor(16744448);
            g.fillRect(68, 168, 8, 8);
            g.setColor(0);
            g.drawRect(67, 167, 9, 9);
            font.drawString(g, getString(235), 77, 175, 36);
            g.setColor(41215);
            g.fillRect(68, 178, 8, 8);
            g.setColor(0);
            g.drawRect(67, 177, 9, 9);
            font.drawString(g, getString(234), 77, 185, 36);
            g.setColor(16711935);
            g.fillRect(68, 188, 8, 8);
            g.setColor(0);
            g.drawRect(67, 187, 9, 9);
            font.drawString(g, getString(237), 77, 195, 36);
            g.setColor(16776960);
            g.fillRect(68, 198, 8, 8);
            g.setColor(0);
            g.drawRect(67, 197, 9, 9);
            font.drawString(g, getString(236), 77, 205, 36);
            // Only bits 8–15 are cleared and the low byte stays, so a value of 255 keeps this
            // block running every frame.
            starsEarned &= ~0xFF00;
        }
        g.setClip(0, 0, 176, 208);
        int cellCol = (player.x >> 8 >> 8) / 12;
        // The cell offset is the remainder in 1/256 units, from 0 to 3071.
        int cellOffsetX = (player.x >> 8) - (cellCol * 12 << 8);
        int cellRow = (player.y >> 8 >> 8) / 12;
        int cellOffsetY = (player.y >> 8) - (cellRow * 12 << 8);
        // The -2 centers the 5-pixel marker.
        int markX = minimapLeft + cellCol * scaleX + (cellOffsetX * scaleX / 12 >> 8) - 2;
        int markY = 0 + cellRow * scaleY + (cellOffsetY * scaleY / 12 >> 8) - 2;
        // pulsing red player marker
        g.setColor(Math.abs(((int) lastM * 6 & 0xFF) - 127) + 126, 0, 0);
        g.fillRect(markX, markY, 5, 5);
        // The legend square uses the same pulsing red.
        g.fillRect(68, 158, 8, 8);
        g.setColor(0);
        g.drawRect(67, 157, 9, 9);
        drawSoftKeys(39, -1, -1);
        font.setStyle(3);
        font.drawString(g, getString(15), 10, 163, 3);
        // Exit frees the minimap, sets starsEarned to 49 (0x31), and returns to the main menu.
        if (keyActive[13] < 0) {
            screenPhase = 1;
            markerX = -1;
            markerY = -1;
            freeMinimap();
            starsEarned = 49;
            soundEnabled = true;
            switchMode(9);
            pendingAction = 0;
            state = 1;
            return;
        }
    }

    private static void vibrate(int duration) {
        // Vibrates only when the setting is 1, and never in gameState 7 while badguy or
        // bonusActive is set.
        if (vibrationSetting == 1) {
            if (gameState == 7 && (badguy || bonusActive)) {
                return;
            }
            try {
                Display.getDisplay(GloftGAN2.instance).vibrate(200);
                return;
            } catch (Exception exception) {
                // The failure is kept for paint to display.
                vibError = "vib error";
                return;
            }
        }
    }

    GameCanvas() {
        fpsReset = true;
        // 15 slots, the range that paint scans.
        keyActive = new byte[15];
        keyEdge = new byte[15];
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
        setGameState(0);
        resumeState = -1;
        nextState = -1;
        // The pixel buffer is allocated before the thread starts painting.
        Sprite.s_pixbuf = new short[2500];
        Display.getDisplay(GloftGAN2.instance).setCurrent(this);
        // The thread is started last, so run sees every field already set.
        new Thread(this).start();
    }

    public final void refresh() {
        // After requestPause, the canvas is made current again before repainting.
        if (paused3) {
            paused3 = false;
            Display.getDisplay(GloftGAN2.instance).setCurrent(this);
        }
        this.repaint();
    }

    public static void requestPause() {
        paused3 = true;
    }

    public static void stop2() {
        // gameState -1 ends the run loop, which then destroys the app.
        gameState = -1;
        Display.getDisplay(GloftGAN2.instance).setCurrent(null);
    }

    public final void hideNotify() {
        pauseSound();
        // hidden stops run from repainting and paint from drawing until showNotify.
        hidden = true;
        flushMedia();
        // In gameState 3, or in a state 6 confirmation outside gameState 14, the selection moves
        // to choice 1, the declining one.
        if (gameState != 3 && (gameState == 14 || state != 6)) {
            if (timedMode && flying < 0) {
                pendingAction = 0;
            }
        } else {
            pendingAction = 1;
        }
        if (!timedMode || timeLeft > 0 || enteringMapPos <= 80 || flying >= 0) {
            if (timedMode && flying == 0 && timeLeft > 0 && timeLeft < 4000) {
                soundEnabled = true;
                ending = true;
            } else if (gameState == 7 && !transitioning && !overlayActive && !popupShown) {
                soundEnabled = true;
                if (!gameOver2 && !badguy && !bonusActive && flying == 0 && (caption == "" && subCaption == "" || flying != 0 || enteringMapPos <= 1)) {
                    ending = true;
                }
            } else if (gameState == 9) {
                vibrationOn = true;
                pendingActionQueued = true;
                soundEnabled = true;
            } else if (gameState == 8) {
                itemName = 1;
                starsEarned = 983040;
            } else if (gameState == 10) {
                starsEarned = 65280;
            } else if (gameState == 5 || gameState == 14) {
                starsEarned = 1;
            }
        }
        if (popupShown) {
            soundEnabled = true;
            if (popupType == 2 && scriptTable[popupIndex * 10 + 5] == -1 || popupType == 3 && !needlesGenerated) {
                pendingAction = 1;
            }
        }
        if (gameState == 8 && loadStage == 11) {
            itemName = 1;
        }
        flushMedia();
        // Any backdrop repaint request also sets starsEarned to 255.
        if (soundEnabled) {
            starsEarned = 255;
        }
    }

    public final void showNotify() {
        hidden = false;
    }

    public final void run() {
        try {
            this.setFullScreenMode(true);
            this.started = true;
            // The loop ends once gameState goes negative, as stop2 sets it.
            while (gameState >= 0) {
                // Collects garbage every 300 counted frames, about 20 s at 66 ms per frame. Frames
                // while hidden are not counted.
                if (gcCounter == 300) {
                    System.gc();
                    gcCounter = 0;
                }
                if (!hidden) {
                    lastL = System.currentTimeMillis();
                    this.repaint();
                    Thread.yield();
                    if (gameState != 2) {
                        long l;
                        do {
                            l = System.currentTimeMillis() - lastL;
                            Thread.yield();
                        } while (l >= 0L && l < 66L);
                    }
                    ++gcCounter;
                }
            }
        } catch (Exception e) {
            // This catch is outside the loop, so any exception ends the frame loop and the app is
            // destroyed below.
            this.hideNotify();
            hidden = false;
        }
        GloftGAN2.instance.destroyApp(true);
    }

    public final void paint(Graphics gl) {
        // painting guards against re-entry, so a paint arriving while one is in progress is
        // skipped.
        if (!painting) {
            painting = true;
            if (!this.started) {
                painting = false;
                return;
            }
            if (hidden) {
                painting = false;
                return;
            }
            ++lastM;
            try {
                g = gl;
                updateGame();
                // Events stay queued in pendingEvent while gameState is 9 to 12 or ending is set.
                // The menu's resume action replays a queued event.
                if (pendingEvent != -1 && !ending && gameState != 9 && gameState != 10 && gameState != 11 && gameState != 12) {
                    handleEvent(pendingEvent);
                    pendingEvent = -1;
                }
            } catch (Exception e) {
                // Unlike run, an exception here only goes through hideNotify and clears hidden, so
                // the next frame keeps running.
                this.hideNotify();
                hidden = false;
            }
            // vibrate stores its failure in vibError, which is shown as a one-line banner across
            // the top.
            if (vibError != null && vibError.length() > 0) {
                gl.setClip(0, 0, this.getWidth(), this.getHeight());
                gl.setColor(0, 0, 0);
                gl.fillRect(0, 0, this.getWidth(), gl.getFont().getHeight());
                gl.setColor(255, 255, 255);
                gl.drawString(vibError, 1, 0, 20);
            }
            lastPressedKey = -1;
            // Key protocol: keyEdge holds the number of frames a key has been held (positive) or,
            // once released, that count negated. Each frame it is copied into keyActive, so
            // keyActive[i] < 0 means "released since the last frame", which is when menu actions
            // fire. A negative entry is cleared right after the copy, so each release is seen
            // exactly once.
            for (int i = 0; i < 15; ++i) {
                keyActive[i] = keyEdge[i];
                if (keyEdge[i] != 0) {
                    if (keyEdge[i] < 0) {
                        keyEdge[i] = 0;
                    } else if (keyEdge[i] < 126) {
                        if (keyEdge[i] == 1) {
                            // lastPressedKey is set only on the frame a press is first seen.
                            lastPressedKey = i;
                        }
                        keyEdge[i]++;
                        // soft keys fire only once per press
                        if (i >= 13) {
                            // Negating right after the first counted frame makes indices 13 and 14
                            // report a release on the next frame even while still held down.
                            keyEdge[i] = (byte) -keyEdge[i];
                        }
                    }
                }
            }
            painting = false;
        }
    }

    /**
     * Labels go right, center, left. Anchors 36, 33 and 40 pin them to the bottom edge at the
     * left, center and right.
     */
    private static void drawSoftKeys(int rightLabel, int centerLabel, int leftLabel) {
        g.setClip(0, 0, 176, 208);
        font.setStyle(1);
        font.setSpacing(1);
        font.drawStringById(g, leftLabel, 1, 207, 36);
        font.drawStringById(g, centerLabel, 88, 207, 33);
        font.drawStringById(g, rightLabel, 175, 207, 40);
    }

    protected final void keyPressed(int keyCode) {
        byte key = mapKey(keyCode);
        // A key already counted as held ignores further press events.
        if (keyEdge[key] > 0) {
            return;
        }
        // A release that paint has not yet consumed is dropped when the key is pressed again
        // before the next frame.
        if (keyEdge[key] < 0) {
            keyEdge[key] = 0;
        }
        if (keyEdge[key] < 126) {
            keyEdge[key]++;
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        byte key = mapKey(keyCode);
        // Negating the hold count turns it into the release event that paint copies into
        // keyActive. A release with no counted press is ignored.
        if (keyEdge[key] > 0) {
            keyEdge[key] = (byte) -keyEdge[key];
        }
    }
}
