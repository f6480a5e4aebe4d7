import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas runs the game loop. All state is static, so only one game exists at a time.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    static byte[] frameData;
    private static byte[] levelData;
    static short[] colTable;
    static short[] rowTable;
    static short[] mapTable;
    static short[] objTable;
    private static int loadStep;
    static boolean running = true;
    private static boolean announced;
    /** Actual graphics device to paint to */
    static Graphics graphics = null;
    private static byte[] keyStates;
    // frame tick count
    static long frameTick = 0L;
    private static long idleTimeMs = 0L;
    static short[][] spawnTables;
    static short[][] pathTables;
    static byte[][] byteTable1;
    static Sprite[] sprites;
    static int phase;
    static int cooldown;
    static int elapsed;
    static boolean paused;
    static int offsetX;
    static int offsetY;
    public static boolean levelRestarted;
    private static boolean inputBlocked;
    static Actor player;
    static byte currentLevel;
    static byte lastAction;
    /**
     * Each entry of bestScores packs a count in its high 16 bits and a value in its low 16 bits.
     * Slots 1 to 5 are refilled by applyStepOffsets.
     */
    static final int[] bestScores;
    static int sel;
    static int actionPhase;
    static int activeStage;
    static int activeSubStage;
    static int queuedTotal;
    static boolean inPlay;
    private static boolean dialogOpen;
    private static boolean isFinished;
    private static byte languageId;
    static final int[] actorOrder;
    private static int badgeIndex;
    private static int scrollOffset;
    private static Sprite labelFont;
    static Sprite font;
    public static int redrawFlags;
    public static int nextPhase;
    public static boolean animating;
    private static short[] headerData;
    static final short[] bonusTable;
    private static boolean bonusPending;
    private static boolean confirmPending;
    private static short[][] frames;
    private static short[][] scripts;
    static int selectedIndex;
    private static int scriptPos;
    private static int state;
    private static int cursorX2;
    private static int cursorY;
    private static int cursorW;
    private static int cursorH;
    private static int savedCursorX;
    private static int savedCursorY;
    private static int savedCursorW;
    private static int savedCursorH;
    static boolean frozen;
    static boolean confirmed;
    static boolean cutscene;
    private static int tutorialIndex;
    private static byte tutorialStep;
    private static byte lastTutorialStep;
    static final byte[] checkpointSteps;
    static final Actor[] checkpointActors;
    /**
     * actionTimer is in milliseconds and drops by 125 per call. The value 5000 marks a held
     * countdown.
     */
    private static int actionTimer;
    private static int castProgress;
    private static String castLabel;
    private static Actor hoverTarget;
    private static int scriptDelay;
    static final Actor[] actorPool;
    static String caption;
    private static int textScroll;
    private static String eventLabel;
    private static String labelA;
    private static String labelB;
    private static String labelC;
    private static int labelIndex;
    private static boolean toggleChoice;
    private static int blockState;
    static final Actor[] actorLists;
    private static int followX;
    private static int followY;
    private static int cameraVelX;
    private static int cameraVelY;
    private static byte cameraMode2;
    private static int partIndex;
    private static int pendingTarget;
    private static int stepTimer;
    static Actor focus;

    /**
     * This advances the level script once the current state's goal is met. Nothing advances while
     * blockState is non-zero or no stage is selected. The return value is the frozen flag, which
     * the script-playback state clears when it finishes.
     */
    private static boolean runLevelStep()
    {
        if (selectedIndex < 0)
        {
            return false;
        }

        if (blockState == 0)
        {
            boolean advance = false;
            switch (state)
            {
            case 1:
            case 3:
            case 4:
            case 16:
            case 32:
                // These states advance once an action is allowed and no hover target is set.
                if (isActionAllowed() && hoverTarget == null)
                {
                    advance = true;
                }
                break;
            case 2:
                if (!isActionAllowed())
                {
                    break;
                }
                advance = true;
                // State 2 waits until no actor in list 2 still has flag 0x800.
                for (Actor a = actorLists[2]; a != null; a = a.next)
                {
                    if ((a.flags & 0x800) != 0)
                    {
                        advance = false;
                        break;
                    }
                }
                break;
            case 24:
                if (!isActionAllowed())
                {
                    break;
                }
                advance = true;
                for (Actor a = actorLists[0]; a != null; a = a.next)
                {
                    if (a.params[0] == 2 && (a.flags & 0x800) != 0)
                    {
                        advance = false;
                        break;
                    }
                }
                break;
            case 8:
                if (!isActionAllowed())
                {
                    break;
                }
                advance = player.overlaps(cursorX2, cursorY, cursorX2 + (cursorW << 8), cursorY + (cursorH << 8));
                break;
            case 88:
                if (player.overlaps(cursorX2, cursorY, cursorX2 + (cursorW << 8), cursorY + (cursorH << 8)))
                {
                    // byteTable1 rows hold length-prefixed records. Skipping the count plus one
                    // moves tutorialStep to the next record's count byte.
                    tutorialStep += byteTable1[tutorialIndex][tutorialStep] + 1;
                    int i;
                    // This loop has no bound, so the player must be in checkpointActors. If it
                    // isn't, the search runs off the end of the array.
                    for (i = 0; checkpointActors[i] != player; i++)
                    {
                    }
                    checkpointSteps[i] = tutorialStep;
                    if (tutorialStep >= byteTable1[tutorialIndex].length)
                    {
                        advance = true;
                        break;
                    }
                    prepareNextStep();
                    addMessage(getString(101), 1, true);
                    // The cursor box is saved before refreshTarget() runs for the next tutorial
                    // step.
                    savedCursorX = cursorX2;
                    savedCursorY = cursorY;
                    savedCursorW = cursorW;
                    savedCursorH = cursorH;
                    refreshTarget();
                }
                break;
            case 48:
                // Casting ends when the hover target's step index has passed its whole byteTable1
                // row.
                if (hoverTarget.params[16] >= byteTable1[hoverTarget.params[2]].length && isActionAllowed())
                {
                    castProgress = -1;
                    castLabel = "";
                    advance = true;
                }
                break;
            case 168:
                advance = true;
                // State 168 also accepts actors that have flag 0x1000 together with 0x800.
                for (Actor a = actorLists[2]; a != null; a = a.next)
                {
                    if ((a.flags & 0x800) != 0 && (a.flags & 0x1000) == 0)
                    {
                        advance = false;
                        break;
                    }
                }
                break;
            case 112:
            {
                if ((player.flags & 0x100) == 0)
                {
                    player.setAction(0);
                }
                player.update();
                if (cooldown < 0)
                {
                    player.flags &= ~0x18;
                    player.flags |= 8;
                }
                short[] script = scripts[partIndex];
                boolean done = false;
                // Key 14 ends playback: it moves pendingTarget past the script and resets the
                // camera velocity.
                if (keyStates[14] < 0)
                {
                    // skip the rest of the script and put the camera back on the player
                    cameraMode2 = 0;
                    // 22528 is 88 << 8 and 23040 is 90 << 8. These are half of 176 and half of
                    // 180, in the same 8-bit fixed point the cursor box uses.
                    followX = (focus = player).getX() - 22528;
                    followY = focus.getY() - 23040;
                    cameraVelX = 0;
                    cameraVelY = 0;
                    setCamera(followX, followY);
                    pendingTarget = script.length;
                    done = true;
                }
                else if (pendingTarget >= script.length)
                {
                    cameraMode2 = 0;
                    focus = player;
                    done = true;
                }
                else if (cameraMode2 != 2)
                {
                    switch (script[pendingTarget + 1])
                    {
                    case 0:
                    case 1:
                    case 2:
                        setCamera(followX, followY);
                        cameraMode2 = 3;
                        done = runScriptStep2();
                        break;
                    case 8:
                        stepTimer++;
                        // This shrinks the visible window over about 27 steps. At stepTimer 10 the
                        // window is 110 x 90 at (33, 59). The clip is left narrowed to that window
                        // for whatever paints after it this frame.
                        if (stepTimer * 3 < 80)
                        {
                            int w = 176 - 176 * stepTimer * 3 / 80;
                            int h = 144 - 144 * stepTimer * 3 / 80;
                            int x = 0 + (176 - w) / 2;
                            int y = 32 + (144 - h) / 2;
                            graphics.setClip(0, 32, 176, 144);
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 32, 176, 144);
                            graphics.setClip(x, y, w, h);
                        }
                        else
                        {
                            done = runScriptStep2();
                        }
                        break;
                    case 6:
                        if (focus == null)
                        {
                            done = true;
                            break;
                        }
                        updateCameraTarget();
                        if (script[pendingTarget + 2] > 0)
                        {
                            // Script waits count down by 125 per call, in the same units as
                            // actionTimer.
                            stepTimer -= 125;
                            if (stepTimer > 0)
                            {
                                break;
                            }
                            else
                            {
                                done = runScriptStep2();
                                break;
                            }
                        }
                        else if (focus.params[2] == -1)
                        {
                            done = runScriptStep2();
                            break;
                        }
                        break;
                    case 7:
                        stepTimer -= 125;
                        if (stepTimer > 0)
                        {
                            break;
                        }
                        done = runScriptStep2();
                        break;
                    case 9:
                        break;
                    default:
                        done = runScriptStep2();
                        break;
                    }
                }

                if (done)
                {
                    // Finishing playback unfreezes the level, unblocks input and sets all eight
                    // low redraw flags.
                    frozen = false;
                    inputBlocked = false;
                    redrawFlags = 0xff;
                    advance = true;
                }
                break;
            }
            default:
                break;
            }

            if (advance)
            {
                // Reaching the cursor box in state 8 posts message 101 before the script moves on.
                if (state == 8)
                {
                    addMessage(getString(101), 1, true);
                }
                runScript();
            }
        }
        return frozen;
    }


    public static void applyStepOffsets()
    {
        int a1;
        for (int i = 1; i < 6; i++)
        {
            if (((a1 = bestScores[i]) & 0xffff) != 0 || (a1 & ~0xffff) == 0)
            {
                continue;
            }
            // refill the empty low half from levelData, using up one unit of the high half
            bestScores[i] = (a1 - 0x10000) & ~0xffff;
            bestScores[i] += levelData[i];
        }
    }


    private static boolean cycleSlot(int step)
    {
        if ((player.flags & 8) == 8)
        {
            player.flags &= ~8;
        }
        // The cycle keeps params[3] in 0..5 only while step and the slot are non-negative, since
        // Java % keeps the dividend's sign. Slot 0 is always accepted. Other slots are skipped
        // while their bestScores entry is <= 0.
        byte previous = player.params[3];
        do
        {
            player.params[3] += step;
            player.params[3] %= 6;
        }
        while (player.params[3] != 0 && bestScores[player.params[3]] <= 0 && previous != player.params[3]);
        redrawFlags |= 4;
        // Coming back to the starting slot means no other slot qualified, so selection falls back
        // to 0.
        if (player.params[3] == previous)
        {
            player.params[3] = 0;
        }
        // Landing on slot 5 activates it at once, and the method reports true.
        if (player.params[3] == 5)
        {
            activateSlot();
            return true;
        }
        return false;
    }


    private static boolean drawScreen()
    {
        if (animating)
        {
            return false;
        }
        if (confirmed && blockState == 0 && actionTimer > 0)
        {
            // At 1000 ms per digit, the countdown shows 3, 2, 1 and 0. For example, 3875 / 1000 =
            // 3. Above 4000 the timer runs down without drawing.
            if (actionTimer < 4000)
            {
                sprites[23].paint(graphics, actionTimer / 1000, 88, 104, 0, 0, 0);
                actionTimer -= 125;
                return true;
            }
            actionTimer -= 125;
        }
        graphics.setClip(0, 0, 176, 208);
        // This is a reference comparison. An empty string built at run time would count as
        // non-empty. The clearing code here assigns the literal "".
        if (caption != "" && blockState == 0)
        {
            if (cutscene)
            {
                scrollOffset = 0;
                // The caption slides in over the first 20 ticks, from offset 60 down to 3. It
                // holds while updateMenu returns false, which resets badgeIndex to 20. From 101 to
                // 120 it slides back out by 3 per tick, and past 120 it is cleared.
                if (badgeIndex < 20)
                {
                    scrollOffset = 60 - badgeIndex * 3;
                }
                else if (badgeIndex > 100)
                {
                    if (updateMenu(false, true))
                    {
                        scrollOffset = (badgeIndex - 100) * 3;
                    }
                    else
                    {
                        badgeIndex = 20;
                    }
                }
                if (badgeIndex > 120)
                {
                    caption = "";
                    textScroll = 0;
                    badgeIndex = 0;
                }
                graphics.setClip(0, 0, 176, 192);
                font.drawParagraph(graphics, caption, 2, 187 + scrollOffset, 36, 172, textScroll, textScroll + 4, true);
                // This runs once when a caption starts. It runs again after it is cleared, because
                // badgeIndex restarts at 0.
                if (badgeIndex == 0)
                {
                    runScript();
                }
                badgeIndex++;
                return false;
            }
            if (phase > 1)
            {
                if (keyStates[6] < 0)
                {
                    keyStates[6] = 0;
                    if (phase > 8)
                    {
                        if (updateMenu(false, false))
                        {
                            return true;
                        }
                    }
                    else
                    {
                        // Confirming during the opening animation jumps straight to the fully
                        // opened box instead of acting on the dialog.
                        phase = 8;
                    }
                }
                if (keyStates[14] < 0)
                {
                    if (phase > 8)
                    {
                        boolean a = updateMenu(true, false);
                        // This keeps calling updateMenu until it reports true, all within this one
                        // call.
                        while (!a)
                        {
                            a = updateMenu(true, false);
                        }
                        return true;
                    }
                    else
                    {
                        phase = 8;
                    }
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 28);
                graphics.fillRect(0, 179, 176, 29);
                if (selectedIndex >= 0)
                {
                    font.setStyle(1);
                    font.drawText(graphics, 260 + selectedIndex, 2, 3, 20);
                }
                drawSoftKeys(-1, 40, 41);
                graphics.setClip(0, 12, 176, 180);
                // The opening bar grows with phase. Phases 0 to 3 draw a 2-pixel half height.
                // Phases 4 to 7 give 0, 8, 16 and 24. From phase 8 the full box spans 72 to 136,
                // which is 104 plus or minus 32.
                if (phase < 8)
                {
                    int a;
                    if (phase < 4)
                    {
                        a = 2;
                    }
                    else
                    {
                        a = 32 * (phase - 4) / 4;
                    }
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 104 - a - 1, 176, a * 2 + 3);
                    graphics.setColor(0xFF00E0);
                    graphics.drawLine(0, 104 - a, 176, 104 - a);
                    graphics.setColor(0xB400FC);
                    graphics.drawLine(0, 104 + a, 176, 104 + a);
                }
                else
                {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 71, 176, 67);
                    graphics.setColor(0xFF00E0);
                    graphics.drawLine(0, 72, 176, 72);
                    graphics.setColor(0xB400FC);
                    graphics.drawLine(0, 72 + 64, 176, 72 + 64);
                    if (badgeIndex >= 0)
                    {
                        int a = 0;
                        int b = 0;
                        graphics.setClip(0, 0, 176, 208);
                        String s = getString(239 + badgeIndex);
                        if (badgeIndex != 20)
                        {
                            graphics.setColor(0xFF00E0);
                            graphics.fillRect(0, 64, 90, 15);
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(1, 65, 88, 13);
                        }
                        if (badgeIndex < 8)
                        {
                            a = 137;
                            b = 37;
                            graphics.setColor(0xFF);
                            graphics.fillRect(1, 86, 40 - 6, 40);
                            sprites[3 + badgeIndex].paint(graphics, 0, 2, 125, 0, 0, 0);
                        }
                        else
                        {
                            a = 172;
                            b = 2;
                        }
                        font.drawParagraph(graphics, caption, b, 87, 20, a, textScroll, textScroll + 4, false);
                        font.drawString(graphics, s, 45, 71, 3);
                    }
                }
                return true;
            }
        }
        if (labelA != "" && phase > 1)
        {
            if (keyStates[3] < 0 || keyStates[9] < 0)
            {
                toggleChoice = !toggleChoice;
            }

            // With toggleChoice set, confirming jumps to the script of stage labelIndex from its
            // start. Otherwise the current script continues.
            if (keyStates[14] < 0)
            {
                labelA = labelB = labelC = "";
                if (phase > 8)
                {
                    if (!toggleChoice)
                    {
                        runScript();
                        return true;
                    }
                    selectedIndex = labelIndex;
                    scriptPos = 0;
                    runScript();
                    languageId = 0;
                }
                else
                {
                    phase = 8;
                }
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 28);
            graphics.fillRect(0, 179, 176, 29);
            font.drawText(graphics, 260 + selectedIndex, 2, 3, 20);
            drawSoftKeys(-1, -1, 43);
            graphics.setClip(0, 12, 176, 180);
            if (phase < 8)
            {
                int a;
                if (phase < 4)
                {
                    a = 2;
                }
                else
                {
                    a = 32 * (phase - 4) / 4;
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 104 - a - 1, 176, a * 2 + 3);
                graphics.setColor(0xFF00E0);
                graphics.drawLine(0, 104 - a, 176, 104 - a);
                graphics.setColor(0xB400FC);
                graphics.drawLine(0, 104 + a, 176, 104 + a);
            }
            else
            {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 71, 176, 67);
                graphics.setColor(0xFF00E0);
                graphics.drawLine(0, 72, 176, 72);
                graphics.setColor(0xB400FC);
                graphics.drawLine(0, 72 + 64, 176, 72 + 64);
                font.setStyle(1);
                font.drawWrapped(graphics, labelA, 2, 17, 20, 172, false);

                if (toggleChoice)
                {
                    font.setStyle(0);
                }
                else
                {
                    font.setStyle(1);
                }
                font.drawWrapped(graphics, labelB, 2, 122, 36, 172, false);

                if (!toggleChoice)
                {
                    font.setStyle(0);
                }
                else
                {
                    font.setStyle(1);
                }
                font.drawWrapped(graphics, labelC, 2, 134, 36, 172, false);

                font.setStyle(1);

                if (badgeIndex >= 0)
                {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0xFF);
                    graphics.fillRect(1, -24, 40 - 6, 40);
                    sprites[3 + badgeIndex].paint(graphics, 0, 2, 15, 0, 0, 0);
                }
            }
            return true;
        }
        // The value 5000 in actionTimer means the countdown is held. Setting actionTimer to -1
        // with phase 81 meets the actionTimer <= 0 && phase > 80 test in drawResult. The first
        // press with blockState > 0 only moves phase up to 50.
        if (blockState != 0)
        {
            if (actionTimer != 5000)
            {
                actionTimer -= 125;
                if (keyStates[14] < 0)
                {
                    if (blockState > 0 && phase < 50)
                    {
                        phase = 50;
                    }
                    else
                    {
                        actionTimer = -1;
                        phase = 81;
                    }
                    keyStates[14] = 0;
                }
            }
            return false;
        }

        if (dialogOpen)
        {
            drawSky(79, 129);
            font.setStyle(1);
            if (sel != -1)
            {
                font.drawText(graphics, 66 + currentLevel, 88, 82, 17);
            }
            else
            {
                font.drawText(graphics, 68, 88, 82, 17);
            }
            // loadStep is 0 or 1. It swaps the two option string ids, 97/96 becoming 95/98. The
            // XOR on left or right flips between them.
            font.drawText(graphics, 97 - (loadStep << 1), 88, 112, 3);
            font.drawText(graphics, 96 + (loadStep << 1), 88, 122, 3);

            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 28);
            graphics.fillRect(0, 179, 176, 29);
            drawSoftKeys(39, -1, 43);
            if (keyStates[9] < 0 || keyStates[3] < 0)
            {
                loadStep ^= 1;
                // Negative key states are read as pressed. Writing 0 consumes the press, so later
                // checks on this frame and the next do not see it.
                keyStates[9] = keyStates[3] = 0;
            }
            else if (keyStates[6] < 0 || keyStates[14] < 0)
            {
                keyStates[6] = 0;
                dialogOpen = false;
                if (loadStep == 0)
                {
                    updateActorSlots();
                    if (sel != -1)
                    {
                        player.sendEvent(9, null);
                    }
                    else
                    {
                        confirmed = true;
                        lastAction = currentLevel;
                        setState(6);
                    }
                }
                else
                {
                    resetPosition();
                }
            }
            else if (keyStates[13] < 0)
            {
                keyStates[13] = 0;
                dialogOpen = false;
                resetPosition();
            }

            if (phase > 1)
            {
                return true;
            }
            return false;
        }

        if (isFinished)
        {
            int score;
            int scoreX;
            int iconSpec;
            boolean skip = false;
            // An offer is shown only while stage slot 5 of bonusTable is still -1, or, in phase 3,
            // while no bonus is pending. Buying stores seconds from idleTimeMs, masked to 0 to
            // 255. Once that is stored the first test fails and the offer is not shown again.
            if ((actionPhase == 2 && bonusTable[activeStage * 10 + 5] == -1)
                    || (actionPhase == 3 && !bonusPending))
            {
                drawSky(69, 139);
                font.setStyle(1);
                if (actionPhase == 2)
                {
                    // The price is 100 times the stage's header entry. For example, a header value
                    // of 12 costs 1200.
                    score = headerData[activeStage * 5] * 100;
                    scoreX = 188;
                    drawRowAt(93, 113, bonusTable[activeStage * 10 + 1], false);
                    iconSpec = 24;
                }
                else
                {
                    score = 25000;
                    scoreX = 213;
                    iconSpec = 17;
                }

                font.drawText(graphics, scoreX + activeStage, 88, 95, 17);
                font.drawString(graphics, dollarIntString(score), 83, 110, iconSpec);
                // When queuedTotal is below the price, only the notice is shown and no purchase is
                // possible.
                if (queuedTotal < score)
                {
                    font.drawText(graphics, 167, 88, 75, 17);
                    font.drawText(graphics, 60, 88, 123, 17);
                    if (keyStates[6] < 0)
                    {
                        isFinished = false;
                    }
                }
                else
                {
                    font.drawText(graphics, actionPhase == 2 ? 195 : 212, 88, 75, 17);
                    font.drawText(graphics, 97 - (loadStep << 1), 88, 123, 3);
                    font.drawText(graphics, 96 + (loadStep << 1), 88, 133, 3);
                    if (keyStates[9] < 0 || keyStates[3] < 0)
                    {
                        loadStep ^= 1;
                    }
                    else if (keyStates[6] < 0 || keyStates[14] < 0)
                    {
                        if (loadStep == 0)
                        {
                            addScore(-score);
                            if (actionPhase == 2)
                            {
                                bonusTable[activeStage * 10 + 5] = (short) (idleTimeMs / 1000 & 0xff);
                            }
                            else
                            {
                                bonusPending = true;
                            }
                        }
                        else
                        {
                            isFinished = false;
                        }
                    }
                }
            }
            else
            {
                isFinished = false;
                confirmPending = false;

                setState(8);
                // 240 << 12 is 0xF0000, which sets only bits 16 to 19 of redrawFlags.
                redrawFlags = 240 << 12;
                skip = true;
            }

            if (skip || phase > 1)
            {
                return true;
            }
            return false;
        }
        return false;
    }


    private static void drawTransition()
    {
        if (phase < 0)
        {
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
        for (int i = 0; i < 176; i += 3)
        {
            graphics.setColor(i * 150 / 176, i * 150 / 176, i * 150 / 176);
            graphics.fillRect(i, 62, 3, 43);
        }
        graphics.setColor(200, 200, 200);
        graphics.drawLine(0, 62, 176, 62);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(0, 105, 176, 105);
        if (running && player != null)
        {
            sprites[19].paint(graphics, 0, (player.x >> 8) + offsetX, (player.y >> 8) + offsetY + 2, 0, 0, 0);
            player.animate();
        }
        font.drawText(graphics, 61, 88, 84, 3);
        int frame;
        // The animation starts two frames late and advances 2 * frameCount frames over 80 phases.
        // It is clamped to the last frame once that is reached.
        if ((frame = (phase * sprites[17].frameCount(11) << 1) / 80 - 2) >= 0)
        {
            frame = Math.min(frame, sprites[17].frameCount(11) - 1);
            sprites[17].paintAnimation(graphics, 11, frame, 44, 69, 0, 0, 0);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 28);
        graphics.fillRect(0, 179, 176, 29);
        drawSoftKeys(-1, 40, -1);
    }

    private static void drawTitle()
    {
        for (int i = 0; i < 176; i += 3)
        {
            graphics.setColor(0xFF - (109 + i * 146 / 176), 10 + i * 30 / 176, 10 + i * 30 / 176);
            graphics.fillRect(i, 62, 3, 43);
        }

        graphics.setColor(0xFF, 0x64, 0x64);
        graphics.drawLine(0, 62, 176, 62);
        graphics.setColor(35, 0, 0);
        graphics.drawLine(0, 105, 176, 105);
        // This advances 3 frames every 4 ticks and wraps at the animation's frame count.
        int a = ((int) frameTick >> 2) * 3 % sprites[22].frameCount(4);
        sprites[22].paintAnimation(graphics, 4, a, 45, 76, 0, 0, 0);
        sprites[22].paintAnimation(graphics, 4, a, 131, 76, 0, 0, 0);
        graphics.setColor(0xF8F8F8);
        graphics.drawLine(20, 79, 156, 79);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(20, 78, 136, 2);
        font.drawText(graphics, 62, 88, 91, 3);

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 28);
        graphics.fillRect(0, 179, 176, 29);
        drawSoftKeys(-1, 40, -1);
    }

    private static void drawResult()
    {
        if (blockState > 0)
        {
            if (phase > 15)
            {
                font.setStyle(1);
                font.drawText(graphics, 91, 88, 62, 3);
            }
            if (phase > 40)
            {
                labelFont.drawString(graphics, "+" + intToString(blockState), 88, 77, 3);
            }
            else
            {
                // Before phase 40 the "+" text is only measured, not drawn. The ornaments from
                // phase 30 are placed from Sprite.textWidth, 10 pixels beyond each side of the
                // centred text. For example, a width of 30 puts them at 63 and 113.
                labelFont.measure("+" + blockState, 176, 0, 1);
            }
            if (phase > 30)
            {
                sprites[17].paint(graphics, 5, (176 - Sprite.textWidth - 20) / 2, 77, 0, 0, 0);
                sprites[17].paint(graphics, 5, (176 + Sprite.textWidth + 20) / 2, 77, 0, 0, 0);
            }
        }
        else
        {
            font.drawText(graphics, 92, 88, 70, 3);
        }

        // The announced flag makes the sound, save and message clear happen once per result. It is
        // re-armed whenever actionTimer is back at 5000.
        if (actionTimer == 5000)
        {
            announced = false;
        }
        else if (!announced)
        {
            if (blockState > 0)
            {
                playSoundEffect(1);
            }
            else
            {
                playSoundEffect(2);
            }
            saveOrLoadGame(true);
            clearMessages();
            announced = true;
        }
        if (actionTimer < 3000)
        {
            drawSky(148, 164);
            font.drawText(graphics, 93, 88, 156, 3);
        }

        if (actionTimer <= 0 && phase > 80)
        {
            redrawFlags = 0xff;
            if (confirmed)
            {
                if (blockState <= 0)
                {
                    inPlay = false;
                    player.speed = 0;
                    drawSky(79, 129);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 176, 12);
                    graphics.fillRect(0, 179, 176, 29);
                    drawSoftKeys(-1, -1, 43);
                    font.drawText(graphics, 94, 88, 82, 17);
                    font.drawText(graphics, 97 - (loadStep << 1), 88, 112, 3);
                    font.drawText(graphics, 96 + (loadStep << 1), 88, 122, 3);
                    if (keyStates[9] < 0 || keyStates[3] < 0)
                    {
                        loadStep ^= 1;
                        return;
                    }
                    // This branch tests keyStates[14] for any non-zero value, not only negative.
                    if (keyStates[6] < 0 || keyStates[14] != 0)
                    {
                        blockState = 0;
                        if (loadStep == 0)
                        {
                            // restart from the stage's entry point in its script
                            scriptPos = 0;
                            scriptDelay = 0;
                            // Script records are length-prefixed. Index scriptPos holds the record
                            // length and scriptPos + 1 holds the opcode. The walk stops at the
                            // first record whose opcode is 80 and has no bound, so a stage script
                            // without one runs off the array.
                            while (frames[selectedIndex][scriptPos + 1] != 80)
                            {
                                scriptPos += frames[selectedIndex][scriptPos] + 1;
                            }
                            runStageScript();
                            tutorialStep = 0;
                            lastTutorialStep = -1;
                            refreshTarget();
                            initLevel(false);
                            levelRestarted = true;
                            return;
                        }
                        // Declining the restart clears the stage selection and leaves through
                        // state 6.
                        selectedIndex = -1;
                        lastAction = -1;
                        setState(6);
                    }
                    return;
                }
                lastAction = -1;
                setState(6);
            }
            blockState = 0;
            selectedIndex = -1;
            caption = "";
            eventLabel = "";
            textScroll = 0;
        }
        drawFrame();
    }
}
