import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// --------------------------------------------------------------------------
// 
//                                GAMECANVAS
// 
// --------------------------------------------------------------------------

public final class GameCanvas extends Canvas implements Runnable
{
    // STAGE DEFAULTS
    private static byte[] defaultFrames;

    // DATA TABLES
    static byte[] frameData;
    static short[] animFrames;
    static short[] animSequences;
    static short[] colTable;
    static short[] actorData;
    static short[] levelData;

    static int tickCounter;
    private static int resultCode;
    private static boolean scriptSignal = false;

    // INTERNAL STATE
    static boolean running = true;
    static boolean visible = true;
    static Graphics graphics = null;
    static long frameTick = 0L;
    static long lastTime = 0L;

    static short[][] spriteFrames;
    private static short[][] cellFrames;
    static byte[][] waypointPaths;
    private static byte[] levelInfo;
    static byte[] mapBytes;

    // SPRITES
    static Sprite[] sprites;

    // MESSAGE SCROLL
    static int scroll;
    private static int clipTop;
    public static boolean lifeSet;
    public static boolean queueHeld;
    private static Graphics pendingGraphics;

    // PLAYER
    static Actor player;

    static byte currentLevel;
    static byte savedLevel;
    static byte cursorX;
    static byte cursorY;

    static Actor followActor;
    static Actor pickedActor;

    static int stageIndex;
    private static int queuedTotal;
    static int balance;
    static boolean gameEnded;
    static boolean levelCleared;
    static boolean transitionDone;
    static boolean menuShown;
    static boolean hudHidden;
    private static boolean walkSkipped;
    static int actorSlot;
    static final int[] lookupTable;
    private static int lastType;
    public static int redrawFlags;
    private static boolean autoSave;

    // SCRIPTS
    private static short[][] scriptTable;
    private static short[][] blockTable;
    static int loadStep;
    private static int scriptPos;
    private static int blockState;

    // FOCUS RECTANGLE
    private static int focusX;
    private static int focusY;
    private static int focusW;
    private static int focusH;
    private static int focusDir;
    private static short nextCommandArg;
    private static int prevFocusX;
    private static int prevFocusY;
    private static int prevFocusW;
    private static int prevFocusH;

    static boolean bossActive;
    static boolean act;
    static boolean inMenu;

    // WAYPOINT WALK
    private static int pathIndex;
    private static byte pathPos;
    private static byte pathEnd;

    // TIMER
    private static int scriptTimer;
    private static int timerLimit;
    private static String timerLabel;
    private static int timerTotal;
    private static boolean timerFlag;
    private static int focusTimer;
    private static Actor scriptActor;

    // MARKERS
    static int actorCount;
    static final Actor[] markers;
    private static byte[] actorFlags;

    // MESSAGES
    static String message;
    private static String subMessage;
    private static int messagePos;
    private static int promptArg;
    private static int promptId;
    private static String promptText;
    private static String choiceTitle;
    private static String choiceFirst;
    private static String choiceSecond;
    private static int choiceScript;
    private static int promptCount;
    private static int blockResult;
    private static int chapter;
    private static final byte[] missionBits;
    private static final byte[] eventFlags;

    // VIEW
    static int viewX;
    static int viewY;
    private static int viewW;
    private static int viewH;
    private static int viewTick;
    private static int bounceOffset;
    private static int camX;
    private static int camY;
    private static int camW;
    private static int camH;
    private static byte viewSteps;
    private static byte viewStepsLeft;
    private static byte viewSpeed;
    private static short viewDuration;
    private static short viewDelay;
    private static boolean blinkOn;
    private static int[] viewMask;

    // LEVEL ACTORS
    static final Actor[] actorLists;
    private static int resetCountdown;
    public static int resetSteps;
    private static int stageDefault;
    static byte[] tileMap;
    private static Image offscreenImage;
    static Graphics backBuffer;
    private static int highlightX;
    private static int highlightY;

    // MAP VIEW
    static int mapViewX;
    static int mapViewY;
    static int mapOriginX;
    static int mapOriginY;

    private static int partTarget;
    private static int partCurrent;


    // =========================================================================
    // RUN NEXT SCRIPT COMMAND

    private static void runScript()
    {
        // A loadStep of -1 means no script block is running; finishBlock sets it when a block
        // completes.
        if (loadStep < 0) return;

        // SKIP THE CURRENT COMMAND
        scriptPos += scriptTable[loadStep][scriptPos] + 1;
        // Each command is stored as its length followed by that many words, so the position skips
        // the length word plus the words it counts. For example, with scriptPos 0 and a stored
        // length of 3, scriptPos becomes 4 and the command code is read at 5.
        final int pos = scriptPos + 1;

        // While the waypoint walk is running, a walk that has stopped early or is marked 127
        // cancels the whole block instead of running the next command.
        if (act && (pathEnd > pathPos || pathEnd == 127))
        {
            resultCode = 0;
            abortBlock();
            return;
        }

        // Running past the end of the table completes the block. During a walk the player is reset
        // first.
        if (pos > scriptTable[loadStep].length)
        {
            if (act) player.setState(0);

            finishBlock();
            return;
        }

        final short[] args = scriptTable[loadStep];
        final int previousState = blockState;
        blockState = args[pos];

        // The word after the command code is kept for later use. Commands without arguments at the
        // table's end leave 0.
        if (pos + 1 < scriptTable[loadStep].length)
        {
            nextCommandArg = args[pos + 1];
        }
        else
        {
            nextCommandArg = 0;
        }

        switch (blockState)
        {
        case 1:
        {
            // The commands that call runScript() again take effect at once and carry on with the
            // next command in the same call. A run of such commands nests one call per command.
            scriptActor = findSprite(2, -1, args[pos + 2]);
            centerOnActor();
            break;
        }

        case 2:
        case 24:
        {
            scriptActor = null;
            focusX = -65535;
            focusY = -65535;
            break;
        }

        case 3:
        {
            scriptActor = findSprite(3, -1, args[pos + 2]);
            if (scriptActor == null)
            {
                // If no matching actor exists, this command is skipped rather than ending the
                // block.
                runScript();
                break;
            }
            scriptActor.flags |= 4;
            centerOnActor();
            break;
        }

        case 4:
        {
            loadFrame(args[pos + 3], args[pos + 2]);
            // Without a suitable script actor, the first actor in list 3 that is both linked
            // (0x800) and has 0x4000 set becomes the timer source. Its values[0] and values[1]
            // feed the timer.
            if (scriptActor == null || scriptActor.attrs[0] != 4)
            {
                // LOOK FOR A LINKED ACTOR
                for (Actor a = actorLists[3]; a != null; a = a.next)
                {
                    if ((a.flags & 0x800) == 2048 && (a.flags & 0x4000) != 0)
                    {
                        scriptActor = a;
                        break;
                    }
                }
            }
            timerLimit = scriptActor.values[0];
            timerTotal = scriptActor.values[1];
            timerLabel = getString(75);
            break;
        }

        case 8:
        {
            loadFrame(args[pos + 3], args[pos + 2]);
            scriptActor = null;
            break;
        }

        case 16:
        {
            scriptActor = findSprite(0, 2, args[pos + 2]);
            centerOnActor();
            break;
        }

        case 32:
        {
            // This command reads its id from pos + 1, unlike the neighbouring commands, and
            // cancels the block when no actor matches.
            scriptActor = findSprite(3, -1, args[pos + 1]);
            if (scriptActor == null)
            {
                abortBlock();
                return;
            }
            centerOnActor();
            break;
        }

        case 40:
        {
            loadFrame(args[pos + 3], args[pos + 2]);
            scriptActor = null;
            break;
        }

        case 48:
        {
            if (scriptActor == null)
            {
                scriptActor = findSprite(3, -1, args[pos + 2]);
            }
            // The total is twice the limit, 3000 against 1500.
            timerLimit = 1500;
            timerTotal = 1500 << 1;
            timerLabel = getString(73);
            break;
        }

        case 56:
        {
            // An expired or negative timer restarts from zero before the seconds are added. An
            // argument of 5 adds 5000.
            if (scriptTimer <= 0)
            {
                scriptTimer = 0;
                timerTotal = 0;
            }
            scriptTimer += args[pos + 1] * 1000;
            if (timerLimit < 0)
            {
                timerTotal += args[pos + 1] * 1000;
                timerLabel = getString(args[pos + 2]);
            }
            runScript();
            break;
        }

        case 64:
        {
            scriptTimer = 0;
            timerLimit = -1;
            runScript();
            break;
        }

        case 72:
        {
            scriptTimer = args[pos + 1] * 1000;
            timerLimit = -1;
            timerLabel = "";
            timerTotal = 0;
            timerFlag = false;
            break;
        }

        // WALK ALONG WAYPOINTS
        case 80:
        {
            // A walk starts at the first waypoint; pathEnd -1 means no end has been reached yet.
            pathIndex = args[pos + 2];
            pathPos = 0;
            pathEnd = -1;
            loadWaypoint();
            // Within each group of 30 steps, steps 20 to 29 skip the walk and only reset the
            // scroll. The block stays on this command.
            if (loadStep % 30 >= 20)
            {
                walkSkipped = true;
                scroll = 0;
                return;
            }
            updateActorSlots();
            act = true;
            savedLevel = currentLevel;
            setGameState(6);
            return;
        }

        case 88:
        {
            scriptTimer = 4000;
            pathEnd = -1;
            break;
        }

        // MESSAGE
        case 96:
        {
            // A message that follows another message or a choice starts at scroll 8 instead of 0.
            if (previousState != 96 && previousState != 144)
            {
                scroll = 0;
            }
            else
            {
                scroll = 8;
            }

            message = getString(args[pos + 1]);
            messagePos = 0;
            if (!inMenu)
            {
                // Inside the map view the type is always 1, so lifeSet is never raised from there.
                lastType = args[pos + 2];
            }
            else
            {
                lastType = 1;
            }
            if (lastType == 20)
            {
                lifeSet = true;
            }
            break;
        }

        case 112:
        {
            partTarget = args[pos + 1];
            partCurrent = -1;
            runScriptStep();
            bossActive = true;

            if ((player.flags & 0x100) == 0)
            {
                player.setState(0);
            }

            player.flags &= ~0xc0;
            player.halt();
            break;
        }

        // PROMPT
        case 128:
        {
            promptId = args[pos + 1];
            promptArg = args[pos + 2];
            promptCount = args[pos + 4];
            // Counts from 0 to 9 are shown as a digit; any larger count is shown as '#'.
            if (promptCount < 10)
            {
                promptText = getString(args[pos + 3]) + "\n'" + promptCount + "'";
            }
            else
            {
                promptText = getString(args[pos + 3]) + "\n'#'";
            }
            runScript();
            break;
        }

        // CHOICE
        case 144:
        {
            if (previousState != 96 && previousState != 144)
            {
                scroll = 0;
            }
            else
            {
                scroll = 8;
            }

            choiceTitle = getString(args[pos + 1]);
            choiceFirst = getString(args[pos + 2]);
            choiceSecond = getString(args[pos + 3]);
            choiceScript = args[pos + 4];
            lastType = args[pos + 5];
            break;
        }

        // MAP VIEW
        case 160:
        {
            // Coordinates are pixels shifted left by 8. 45056 is 176 << 8 and 46080 is 180 << 8,
            // so the map is drawn centred half a screen past the origin. The view is then reset to
            // the origin itself.
            player.flags = 2;
            pickedActor = null;
            followActor = null;
            redrawFlags = 255;
            mapOriginX = tileX(args[pos + 3], args[pos + 2]);
            mapOriginY = tileY(args[pos + 3], args[pos + 2]);
            player.x = mapOriginX + 45056;
            player.y = mapOriginY + 46080;
            mapViewX = ((mapOriginX + player.x) >> 8) / 2;
            mapViewY = ((mapOriginY + player.y) >> 8) / 2;
            drawMap();
            mapViewX = mapOriginX >> 8;
            mapViewY = mapOriginY >> 8;
            // The player is placed at the centre of the target frame, offset by half its width and
            // height in pixels, shifted into the same 8.8 form.
            player.x = tileX(args[pos + 5], args[pos + 4]) + ((tileFrameA(args[pos + 5], args[pos + 4]) / 2) << 8);
            player.y = tileY(args[pos + 5], args[pos + 4]) + ((tileFrameB(args[pos + 5], args[pos + 4]) / 2) << 8);
            // inMenu must be set before initView so that the round mask is built.
            inMenu = true;
            initView(70, 72, 36, 36, 5, 2, 3000, 500);
            runScript();
            break;
        }

        case 168:
        {
            timerTotal = scriptTimer = args[pos + 1] * 1000;
            timerLimit = -1;
            timerLabel = getString(77);
            break;
        }

        case 176:
        {
            runEvent(args[pos + 1]);
            runScript();
            break;
        }

        case 184:
        {
            // At most the current balance is taken, so a non-negative balance never drops below
            // zero. An argument of 3 with a balance of 1200 subtracts 1200.
            addBalance(-Math.min(args[pos + 1] * 1000, balance));
            refreshBalance(true);
            runScript();
            break;
        }

        case 192:
        {
            scriptSignal = true;
            runScript();
            return;
        }

        case 193:
        {
            queueHeld = true;
            runScript();
            return;
        }

        case 194:
        {
            queueHeld = false;
            flushQueued();
            runScript();
            return;
        }

        default:
            break;
        } // END SWITCH

        // Commands that fall through to here request a redraw of part 0x20. Commands that return
        // early do not.
        redrawFlags |= 0x20;
    } // runScript()


    // =========================================================================
    // RELEASE ALL QUEUED ACTORS

    private static void flushQueued()
    {
        Actor next;
        for (Actor actor = actorLists[2]; actor != null; actor = next)
        {
            // The next link is read first because releasing the actor unlinks it from the list.
            next = actor.next;

            if (actor.attrs[18] == 1)
            {
                actor.attrs[18] = 0;
                releaseActor(2, actor);
            }
        }
    } // flushQueued()


    // =========================================================================
    // FINISH BLOCK

    private static void finishBlock()
    {
        // IF NOT FINISHED
        if (blockResult == 0)
        {
            // Runs once per block; blockResult stays non-zero until something outside this method
            // clears it.
            final short[] anims = blockTable[loadStep];

            // MARK THE CHAPTER'S FIRST CELL AS FINISHED
            if (loadStep == choiceScript && choiceScript != 0)
            {
                // missionBits holds 2 bits per cell and 4 cells per byte: 0 locked, 1 open, 2
                // finished. Cell n lives in byte n / 4 at bit (n % 4) * 2. Cell 37 uses byte 9,
                // bits 2 and 3.
                final int n = 1 + chapter * 30;
                final int k = n / 4;
                missionBits[k] &= ~(3 << ((n % 4) * 2));
                missionBits[k] |= (2 << ((n % 4) * 2));
            }

            // SET CELL AS FINISHED
            final int n = loadStep + chapter * 30;
            // Each chapter owns 30 consecutive cells, so the cell index is loadStep plus chapter *
            // 30.
            final int k = n / 4;
            missionBits[k] &= ~(3 << ((n % 4) * 2));
            missionBits[k] |= (2 << ((n % 4) * 2));

            blockResult = 1;

            // This holds only for the first cell of chapter 0. Level records are 11 bytes long,
            // with the cursor x at offset 6 and y at offset 5.
            if (loadStep == 0 && k == 0)
            {
                cursorX = levelInfo[currentLevel * 11 + 6];
                cursorY = levelInfo[currentLevel * 11 + 5];
            }

            // loadStep is cleared before the actions run, so runScript does nothing from here on.
            loadStep = -1;
            subMessage = "";

            // DO ACTIONS (each entry starts with its length)
            short step;
            // Each entry is [length, code, arguments...], and the length counts the code and its
            // arguments. The loop steps from the code position: for [2, 3, 17], the code is read
            // at 1 and the next entry starts at 3.
            for (int j = 0; j < anims.length; j += step)
            {
                step = anims[j];
                ++j;

                switch (anims[j])
                {
                case 0:
                {
                    // The amount given here also becomes the block result, so a finished block may
                    // report values other than 1.
                    applyItem(6, anims[j + 1], false);
                    blockResult = anims[j + 1];

                    break;
                }

                case 2:
                {
                    final short item = anims[j + 1];
                    applyItem(item, 1, true);

                    break;
                }

                // OPEN CELL
                case 3:
                {
                    final short cellIndex = anims[j + 1];
                    missionBits[cellIndex / 4] &= ~(3 << ((cellIndex % 4) * 2));
                    missionBits[cellIndex / 4] |= (1 << ((cellIndex % 4) * 2));

                    break;
                }

                // LOCK CELL
                case 4:
                {
                    final short cellIndex = anims[j + 1];
                    missionBits[cellIndex / 4] &= ~(3 << ((cellIndex % 4) * 2));

                    break;
                }

                // EVENTS
                case 5:
                {
                    eventFlags[anims[j + 1]] = 1;
                    refreshCellObjects(actorSlot, cellIndex(player.x, player.y));

                    break;
                }

                // RESTART
                case 6:
                {
                    queuedTotal = 0;
                    stageIndex = 0;
                    redrawFlags |= 0x10;

                    break;
                }

                case 7:
                {
                    autoSave = anims[j + 1] > 0;

                    break;
                }

                default:
                    break;
                } // SWITCH
            }

            // The timer is set before resetState, which clears the timer limit but leaves this
            // value alone.
            scriptTimer = 5000;
            resetState();
        }
    } // finishBlock()


    // =========================================================================
    // ABORT BLOCK

    static void abortBlock()
    {
        // IF NOT FINISHED
        if (blockResult == 0)
        {
            // The -1 result marks the block as failed and stops both finishBlock and a second
            // abort from running.
            blockResult = -1;
            scriptTimer = 5000;

            // HIDE MESSAGES
            message = "";
            promptText = "";
            subMessage = "";
            messagePos = 0;

            resetState();
        }
    } // abortBlock()


    // =========================================================================
    // RESET STATE

    private static void resetState()
    {
        // All four actor lists are scanned, and every actor linked to the block loses its link.
        for (int i = 0; i < 4; ++i)
        {
            for (Actor a = actorLists[i]; a != null; a = a.next)
            {
                if ((a.flags & 0x800) != 0)
                {
                    // UNLINK
                    a.flags &= ~0x800;
                    a.link = -1;
                }
            }
        }

        scriptActor = null;
        timerLimit = -1;
        bossActive = false;
        scroll = 0;

        // During a walk the countdown and the stage default are left untouched.
        if (!act)
        {
            resetCountdown = 6;
            resetSteps = 4;
            stageDefault = defaultFrames[stageIndex];
        }

        // LEAVE MAP VIEW
        if (inMenu)
        {
            // inMenu is cleared before initView so that the normal clip and graphics are restored.
            // The offsets 0x5800 and 0x5A00 are 88 and 90 pixels, which centre the camera on the
            // player. Anything the player now overlaps is then removed.
            inMenu = false;
            initView(0, 0, 0, 0, 0, 0, 0, 0);
            setCamera(player.x - 0x5800, player.y - 0x5A00);
            collideWith(player);
        }

        // REFRESH SCREEN
        redrawFlags = 0xFF;
    } // resetState()


    // =========================================================================
    // FOCUS ON CELL FRAME

    private static void loadFrame(final int xcell, final int jfrm)
    {
        // The previous rectangle is kept so that focusTimer can move from old to new.
        prevFocusX = focusX;
        prevFocusY = focusY;
        prevFocusW = focusW;
        prevFocusH = focusH;
        focusTimer = 0;
        focusX = tileX(xcell, jfrm);
        focusY = tileY(xcell, jfrm);
        // Frame rows are chosen by the low 5 bits of the cell's tile. Each frame takes 4 shorts:
        // x, y, width and height packed into one short (width in the low byte), and direction.
        focusW = cellFrames[tileMap[xcell] & 0x1F][(jfrm << 2) + 2] & 0xFF;
        focusH = (cellFrames[tileMap[xcell] & 0x1F][(jfrm << 2) + 2] >> 8) & 0xFF;

        focusDir = cellFrames[tileMap[xcell] & 0x1F][(jfrm << 2) + 3] & 0xFF;
        // After the 0xFF mask, 255 means no direction. Other values are scaled by 4 to match the
        // codes set in loadWaypoint.
        if (focusDir != -1 && focusDir != 255)
        {
            focusDir <<= 2;
        }
    } // loadFrame()


    // =========================================================================
    // FOCUS ON NEXT WAYPOINT

    private static void loadWaypoint()
    {
        prevFocusX = focusX;
        prevFocusY = focusY;
        prevFocusW = focusW;
        prevFocusH = focusH;
        focusTimer = 0;
        focusW = 64;
        focusH = 64;

        // Waypoints take 3 bytes each, with y at offset 1 and x at offset 2. The focus is a
        // 64-pixel square centred on the point, since 8192 is 32 << 8.
        final byte x = waypointPaths[pathIndex][pathPos + 2];
        final byte y = waypointPaths[pathIndex][pathPos + 1];
        focusX = Actor.tileToX(x, y) - 8192;
        focusY = Actor.tileToY(x, y) - 8192;

        focusDir = -1;
        // The direction points at the next waypoint: 0 right, 8 left, 4 up, 12 down. Horizontal
        // movement wins over vertical, and the last waypoint has none (-1).
        if (pathPos + 3 < waypointPaths[pathIndex].length)
        {
            final byte x2 = waypointPaths[pathIndex][pathPos + 3 + 2];
            final byte y2 = waypointPaths[pathIndex][pathPos + 3 + 1];

            final int x2i = Actor.tileToX(x2, y2) - 8192 - focusX;
            final int y2i = Actor.tileToY(x2, y2) - 8192 - focusY;
            int x2d;
            int y2d;

            if (x2i > 0)
            {
                x2d = 1;
            }
            else if (x2i == 0)
            {
                x2d = 0;
            }
            else
            {
                x2d = -1;
            }

            if (y2i > 0)
            {
                y2d = 1;
            }
            else if (y2i == 0)
            {
                y2d = 0;
            }
            else
            {
                y2d = -1;
            }

            if (x2d == 1)
            {
                focusDir = 0;
            }
            else if (x2d == -1)
            {
                focusDir = 4 * 2;
            }
            else if (y2d == -1)
            {
                focusDir = 4;
            }
            else if (y2d == 1)
            {
                focusDir = 4 * 3;
            }
        }
    } // loadWaypoint()


    // =========================================================================
    // GET CELL XPIXEL COORDINATE FOR FRAME

    static int tileX(final int xcell, final int jfrm)
    {
        // The frame offset and the cell origin are both shifted into 8.8 fixed point.
        final int xpixel = (cellFrames[tileMap[xcell] & 0x1F][jfrm << 2] << 8) +
            (cellToX(xcell) << 8);

        return xpixel;
    } // tileX()


    // =========================================================================
    // GET CELL YPIXEL COORDINATE FOR FRAME

    static int tileY(final int xcell, final int jfrm)
    {
        final int ypixel = (cellFrames[tileMap[xcell] & 0x1F][(jfrm << 2) + 1] << 8) +
            (cellToY(xcell) << 8);

        return ypixel;
    } // tileY()


    // =========================================================================
    // GET PIXEL WIDTH OF VISIBLE FRAME REGION

    private static int tileFrameA(final int xcell, final int jfrm)
    {
        // The width is the low byte of the packed size word and the height is the high byte.
        final int w = cellFrames[tileMap[xcell] & 0x1F][(jfrm << 2) + 2] & 0xFF;

        return w;
    } // tileFrameA()


    // =========================================================================
    // GET PIXEL HEIGHT OF VISIBLE FRAME REGION

    private static int tileFrameB(final int xcell, final int jfrm)
    {
        final int h = (cellFrames[tileMap[xcell] & 0x1F][(jfrm << 2) + 2] >> 8) & 0xFF;

        return h;
    } // tileFrameB()


    // =========================================================================
    // FOCUS ON SCRIPT ACTOR

    private static void centerOnActor()
    {
        if (scriptActor != null)
        {
            // Actor sizes in values[4] and values[5] are in 8.8 form. The width and height are
            // kept in pixels, while half the fixed-point size is subtracted to reach the top-left
            // corner.
            focusX = scriptActor.centerX();
            focusY = scriptActor.centerY();
            focusW = scriptActor.values[4] >> 8;
            focusH = scriptActor.values[5] >> 8;
            focusX -= scriptActor.values[4] / 2;
            focusY -= scriptActor.values[5] / 2;
        }
    } // centerOnActor()


    // =========================================================================
    // REMOVE ACTORS OVERLAPPING THE GIVEN ONE

    private static void collideWith(final Actor a)
    {
        Actor n;
        for (Actor a2 = actorLists[3]; a2 != null; a2 = n)
        {
            // The next link is saved first because releaseActor unlinks a2.
            n = a2.next;
            if (a != a2 && a.intersects(a2))
            {
                if (a2 == player)
                {
                    // The player is detached before the caught handler runs and before it is
                    // released.
                    player.attach(2, null);
                    onPlayerCaught();
                }
                releaseActor(3, a2);
            }
        }
    } // collideWith()


    // =========================================================================
    // REMOVE ACTOR FROM MARKER LIST

    public static void removeActor(final Actor a)
    {
        for (int i = 0; i < actorCount; ++i)
        {
            // Markers stay packed from index 0. Later entries move down one and the freed last
            // slot is nulled.
            if (a == markers[i])
            {
                // MOVE actors back
                for (int j = i + 1; j < actorCount; ++j)
                {
                    markers[j - 1] = markers[j];
                }

                --actorCount;
                markers[actorCount] = null;
            }
        }
    } // removeActor()


    // =========================================================================
    // CLEAR MARKER LIST

    private static void clearActors()
    {
        for (int i = 0; i < actorCount; ++i)
        {
            if (markers[i] != null)
            {
                // releasing removes the marker from the list, so check this slot again
                releaseActor(2, markers[i]);
                --i;
            }
        }
    } // clearActors()


    // =========================================================================
    // UPDATE MARKER SLOTS

    private static void updateActorSlots()
    {
        if (act)
        {
            return;
        }

        // Only the first marker slot is copied into actorFlags, as 0 when that slot is empty.
        for (int i = 0; i < 1; ++i)
        {
            if (markers[i] != null)
            {
                actorFlags[i] = (byte) markers[i].values[0];
            }
            else
            {
                actorFlags[i] = 0;
            }
        }
    } // updateActorSlots()


    // =========================================================================
    // SPAWN MARKER (markerType)

    private static void spawnMarker(final int markerType)
    {
        // Markers are laid out in two columns 3 pixels apart. The fourth marker (actorCount 3)
        // sits 3 pixels right and 3 down from the player.
        final Actor a0;
        a0 = allocActor(2);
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
        a0.setFrame(0);
        a0.values[0] = (short) markerType;
        a0.attrs[3] = 3;
        a0.attach((byte) 2, player);
        a0.flags |= 0x800000;

        markers[actorCount] = a0;
        ++actorCount;
    } // spawnMarker()


    // =========================================================================
    // INITIALIZE VIEW

    private static void initView(final int x, final int y, final int w, final int h, final int steps, final int speed, final int duration, final int delay)
    {
        // The view is kept in pixels and the camera in 8.8 fixed point.
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
        camX = x << 8;
        camY = y << 8;
        camW = w << 8;
        camH = h << 8;
        viewStepsLeft = viewSteps = (byte) steps;
        viewSpeed = (byte) speed;
        viewDuration = (short) duration;
        viewDelay = (short) delay;
        transitionDone = false;
        bounceOffset = 0;
        viewTick = 0;

        System.gc();

        if (inMenu)
        {
            // BUILD A ROUND MASK
            viewMask = new int[w * h];
            // A yellow ellipse is drawn on black and read back. getDisplayColor gives the colour
            // the device actually stored, so the comparison also works on displays with fewer
            // colours. Pixels inside become transparent white and the rest keep their read-back
            // colour.
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, w, h);
            backBuffer.setColor(0x00FFFF00);
            backBuffer.fillArc(0, 0, w, h, 0, 360);
            final int circle = backBuffer.getDisplayColor(0x00FFFF00);
            offscreenImage.getRGB(viewMask, 0, w, 0, 0, w, h);

            for (int i = 0; i < w * h; ++i)
            {
                if ((viewMask[i] & 0x00FFFFFF) == circle)
                {
                    viewMask[i] = 0x00FFFFFF;
                }
            }

            // CLEAR SCREEN
            graphics.setClip(0, 0, 176, 208 - 16);
            // The whole 176x208 screen is filled, but the clip leaves out the bottom 16 rows.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }
        else
        {
            viewMask = null;

            System.gc();
            if (pendingGraphics != null)
            {
                graphics = pendingGraphics;
                pendingGraphics = null;
            }

            // The normal view leaves 12 rows at the top and 16 at the bottom outside the clip.
            graphics.setClip(0, 12, 176, 208 - 12 - 16);

            clipTop = 12 - 2;
        }

        highlightX = -1;
        highlightY = -1;
    } // initView()


    // =========================================================================
    // RENDER LINKED ACTORS ON THE MAP VIEW (offView)

    private static void drawHighlights(final boolean offView, final int direction)
    {
        for (int list = 2; list <= 3; ++list)
        {
            for (Actor a = actorLists[list]; a != null; a = a.next)
            {
                // Only linked actors other than the player are drawn, and only those without
                // 0x1000 get a marker or arrow.
                if ((a.flags & 0x0800) == 2048 && a != player)
                {
                    final int x = a.centerX();
                    final int y = a.centerY();

                    // OFFSET FROM VIEW CENTER
                    final int centerX = mapOriginX + camX + camW / 2;
                    final int centerY = mapOriginY + camY + camH / 2;
                    final int distanceX = (x - centerX) >> 8;
                    final int distanceY = (y - centerY) >> 8;
                    final int screenX = viewW / 2 + distanceX;
                    final int screenY = viewH / 2 + distanceY;
                    final int radiusX = viewW / 2;
                    final int radiusY = viewH / 2;

                    // The distance test compares the squared distance with radiusX * radiusY,
                    // which is exact only for a round view.
                    if (!offView && distanceX * distanceX + distanceY * distanceY <= radiusX * radiusY
                            && (a.flags & 0x1800) == 2048)
                    {
                        // INSIDE THE VIEW
                        if (blinkOn)
                        {
                            sprites[1].drawFrame(backBuffer, 3, 0, screenX,
                                    screenY - 12 + (bounceOffset >> 8), 0, 0, 0);
                        }
                    }
                    else if (offView && distanceX * distanceX + distanceY * distanceY > radiusX * radiusY
                            && x > mapOriginX && x < mapOriginX + 90112
                            && y > mapOriginY && y < mapOriginY + 92160)
                    {
                        // OUTSIDE THE VIEW: POINT TOWARDS IT
                        if (blinkOn && (a.flags & 0x1800) == 2048)
                        {
                            // Arrows are drawn only for actors inside the map area, 352 by 360
                            // pixels from the origin (90112 and 92160 in 8.8).
                            drawDirectionArrow(distanceX, distanceY, 0 + viewX / 2 + radiusX,
                                    viewY / 2 + radiusY + 12, direction, radiusX, radiusY, 10, -1, true);
                        }
                    }
                }
            }
        }
    } // drawHighlights()


} // class GameCanvas
