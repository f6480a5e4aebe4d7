import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose drawing assumes a 176x208 screen: x 88 is the horizontal centre, and y 205 to 208
 * is the bottom softkey row.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static byte[] frameData;
    static short[] animFrames;
    static short[] colTable;
    private static int difficulty;
    static int gameState;
    private static int mode;
    private static int nextState;
    private static final int STATE_INIT = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_LOADING = 5;
    private static byte screenState;
    private static int loadStep;
    private static boolean countdownActive = false;
    private static String messageText;
    private static String headerText;
    private static boolean announced;
    private static Image backgroundImage2;
    private static Image iconImage;
    private static Sprite bonusTiles;
    private static int firstItemIndex;
    private static int itemCount;
    private static byte difficulty2 = 1;
    static Graphics graphics = null;
    private static byte[] keyStates;
    private static byte[] keyBuffer;
    static long frameTick = 0L;
    private static boolean networkAvailable = true;
    private static int animTick = 0;
    static short[][] objectData;
    static short[][] fenceSlots;
    static short[][] spawnTables;
    static short[][] actorFrames;
    static boolean paused;
    public static boolean soundOn;
    private static Sprite bannerFont;
    static Sprite font;
    public static int redrawFlags;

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
            keyBuffer[i] = 0;
        }

    }
    private static void drawMenu() {
        // Anchor 17 is TOP|HCENTER, so the image is centred on x 88.
        graphics.drawImage(backgroundImage2, 88, 0, 17);

        boolean centered = false;
        if (screenState == 6) {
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
            if (networkAvailable && screenState == STATE_MENU) {
                if (row == 2) {
                    continue;
                }
                if (row > 2) {--row;
                }
            }
            if (!announced && screenState == STATE_MENU) {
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

                bonusTiles.drawFrame(graphics, 0, (int)frameTick % 6, 0, cursorY + cursorOffset, 0, 0, 0);
                bannerFont.setPalette(0);
                if (!centered) {
                    offsetX = 3;
                }
            } else if (!networkAvailable && screenState == STATE_MENU && index == 2) {
                bannerFont.setPalette(1);
            } else {
                bannerFont.setPalette(3);
            }

            String item;
            if (screenState == 2) {
                item = "";
                if (index == 0) {
                    item = getString(22 + difficulty);
                } else if (index == 1) {
                    // difficulty2 starts at 1, which selects string 12.
                    item = getString(13 - difficulty2);
                }

                offsetX += 22;
                bannerFont.drawString(graphics, new StringBuffer().append(getString(firstItemIndex + index)).append(item).toString(), offsetX, 74 + row * 15, 6);
            } else if (!networkAvailable && screenState == STATE_MENU && index == 2) {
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

                bannerFont.drawStringWrapped(graphics, msg, textX, textY, 6, 176, 0, 1, false, true);
            } else {
                if (centered == false) {
                    bannerFont.drawStringById(graphics, firstItemIndex + index, offsetX + 22, 74 + row * 15, 6);
                } else {
                    bannerFont.drawStringById(graphics, firstItemIndex + index, 88, 74 + (row + 2) * 15, 33);
                }
            }

            if (!networkAvailable && screenState == STATE_MENU && index == 2) {
                MessageBox.drawImage(graphics, iconImage, 0, 72 + row * 15, 0);
            }
        }

        if (screenState != STATE_MENU) {
            bannerFont.setPalette(3);
            bannerFont.drawStringById(graphics, 28, 175, 205, 40);
        }

        bannerFont.setPalette(3);
        bannerFont.drawStringById(graphics, 29, 1, 205, 36);
        // Assigns rather than ORs, so any earlier redrawFlags bits are replaced.
        redrawFlags = 2;
    }

    private static void updateState() {
        // Clips to and blacks out the whole screen before every state draws.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        switch (screenState) {
            case STATE_INIT:
                loadStep = 0;
                screenState = 1;
                headerText = getString(11);
                break;
            case STATE_MENU: {
                    String ver = ((MIDlet) GloftGAN2.instance)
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
                        if (countdownActive == true) {
                            bannerFont.drawStringById(graphics, 30, 1, 207, 36);
                        } else {
                            bannerFont.drawStringById(graphics, 28, 175, 205, 40);
                        }
                    } else if (mode == 7) {
                        font.setPalette(3);
                        font.drawString(graphics, getString(18), 88, 10, 3);

                        // Each page in mode 7 is a pair of strings: loadStep 2 shows ids 26 and
                        // 27.
                        int startItem = 22 + (loadStep << 1);
                        font.setPalette(3);
                        font.drawStringById(graphics, startItem, 88, 40, 3);
                        font.setPalette(1);
                        font.drawStringById(graphics, startItem + 1, 88, 124, 3);
                        font.setPalette(1);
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
                    } else if ((countdownActive && keyStates[14] < 0) || (!countdownActive && keyStates[13] < 0)) {
                        screenState = 5;
                    }

                    // The up arrow shows only when an earlier page exists. animTick % 6 / 2 bobs
                    // it by 0 to 2 pixels.
                    if (loadStep != 0) {
                        drawPointer(88, 20 - animTick % 6 / 2, false, -7, 16777215, 16711680);
                    }

                    // The down arrow shows only while loadStep is below the last page for the
                    // current gameState.
                    if ((gameState == 13 && loadStep < 12) || (gameState == 12 && loadStep < 3)) {
                        drawPointer(88, 188 + animTick % 6 / 2, false, 7, 16777215, 16711680);
                    }

                    ++animTick;
                }


                break;
            default:
                break;
            case STATE_LOADING:
                // Mode 7 returns straight to the menu with the cursor on the first item instead of
                // changing state through setState.
                if (mode == 7) {
                    redrawFlags |= 49;
                    soundOn = true;
                    setStateQuiet(9);
                    loadStep = 0;
                    screenState = 1;
                    headerText = getString(11);
                } else if (countdownActive) {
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
}
