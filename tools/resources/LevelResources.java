import java.io.ByteArrayOutputStream;

/**
 * Writes what the game reads from "New game" until the level is played: the tables archive /e
 * (also read at startup), the maps of both levels (/g /h /f for level 0, /r /s /u for level 1),
 * and the level sprite packs /i and /p. The layouts are described in the comments below; each one
 * is read back by GameCanvas.stepState and the code that uses the values.
 *
 * The level is a city of 8 x 8 blocks of 16 x 16 tiles (12 px): a block (192 px) is no smaller
 * than the 176 x 180 view, so the four corners that updateCornerCells loads the objects of cover every
 * block in view. Roads cross in the middle of every block, downtown blocks (zone 0) have buildings in their corners, outer blocks (zone 1) grass.
 * Two missions: 0 (open on a new game, marker in block 50 next to the spawn in block 49) walks to
 * the crossing of block 43; 1 (opened by 0, marker in block 27) is a 60 s walk, past a cash pickup,
 * to block 14, and ends the game (code 192: end screen, then the About pages and the menu).
 * Mission 2 (also opened by 0, marker at frame 1 of block 50) is a walk (code 80) along race 0
 * against a rival car, which drives the same row: the first at the end wins; a lost walk offers
 * Retry.
 * Missions 3..9, each opened by the one before (3 by 0), use the script's other steps: 3 a man to
 * take out and packages to pick up, 4 a van to wreck and a car bomb, 5 a passenger to drive, 6 a
 * debt to pay (or refuse: mission 1 runs), 7 men to take out in time, 8 a man in a rifle's scope,
 * 9 a car to tail along race 1.
 */
final class LevelResources {

    // map geometry
    static final int MAP_W = 8, MAP_H = 8;          // blocks
    static final int BLOCK = 16;                    // tiles a block side, laid out as 8 cells of 2
    static final int TILE_LAYERS = 18;              // GameCanvas.cellSize
    static final int ZONES = 3;                     // zone 0 downtown, 1 outskirts, 2 TRADE_BLOCK

    // tile ids (groups of the tile sprite) and their terrain (3 blocks actors)
    static final int T_ROAD = 0, T_WALK = 1, T_HOUSE = 2, T_GRASS = 3, T_LANE = 4;
    static final int[] TILE_COLORS = {0x505050, 0xB4B4B4, 0x8B5A2B, 0x3CA03C, 0x505050};
    static final int[] TERRAIN = {0, 2, 3, 1, 0};

    // blocks named by the level
    static final int SPAWN_BLOCK = 49;              // resetGame puts spawnCell = 49, spawnSlot = 0
    static final int BUSTED_BLOCK = 20, WASTED_BLOCK = 45;
    static final int M0_BLOCK = 50, M0_GOAL = 43, M1_BLOCK = 27, M1_GOAL = 14;
    static final int TRADE_BLOCK = 57;              // below the spawn: a market, a property, a bank

    // level script strings (bank 2, written by the menu part)
    static final int S_M0_START = 290, S_M0_DONE = 291, S_M1_START = 292, S_M1_DONE = 293;
    static final int S_M3 = 294;                    // missions 3..8: 294..308
    static final int S_M9 = 309;                    // mission 9: 309, 310

    // Actor.directions
    static final int[] DIRS = {
        256, 0, 237, -98, 181, -181, 98, -237, 0, -256, -98, -237, -181, -181, -237, -98,
        -256, 0, -237, 98, -181, 181, -98, 237, 0, 256, 98, 237, 181, 181, 237, 98
    };

    static void make(String dir) throws Exception {
        strings();
        tables().write(dir + "/e");
        String[][] levelPacks = {{"/g", "/h", "/f"}, {"/r", "/s", "/u"}};
        for (int level = 0; level < 2; level++) {
            tileSprites().write(dir + levelPacks[level][0]);
            maps().write(dir + levelPacks[level][1]);
            objects().write(dir + levelPacks[level][2]);
        }
        sprites().write(dir + "/i");
        // /p: entry 1 is sprite 25, read at load step 0 and kept through the load (entry 0 unused)
        Pack p = new Pack(2);
        p.bytes(0, generic(0x808080, 8, 32, 64));
        p.bytes(1, generic(0x808080, 8, 32, 64));
        p.write(dir + "/p");
    }

    /**
     * The strings the level draws, set into bank 2 of /o (written by MenuResources.finish). Ids
     * 0..29 belong to the menu screens and are left as they are; 30..153 are also the About lines.
     */
    static void strings() {
        String[][] texts = {
            {"45", "GO"},
            {"46", "Pistol"}, {"47", "Uzi"}, {"48", "Shotgun"}, {"49", "Rifle"}, {"50", "Rockets"},
            {"51", "Armour"}, {"52", "cash"}, {"53", "Bonus"}, {"54", "Wanted down"}, {"55", "Health"},
            {"57", "Wanted level "}, {"58", "Press 0 to trade"}, {"59", "Press 0"}, {"60", "Not enough cash"},
            {"61", "WASTED"}, {"62", "BUSTED"}, {"64", "Car"}, {"65", "Van"},
            {"66", "Go in?"}, {"67", "Go in?"}, {"68", "Police"},
            {"69", "Defend"}, {"70", "Keep close"}, {"71", "Too close"}, {"72", "Too far"},
            {"73", "Follow"}, {"74", "Escape"}, {"75", "Health"}, {"76", "Time"}, {"77", "Time"},
            {"90", "Aim with the arrows"}, {"91", "MISSION PASSED"}, {"92", "MISSION FAILED"},
            {"93", "Press 5"}, {"94", "Retry?"},
            // choices: 97 / 96 with the first selected, 95 / 98 with the second
            {"95", "Yes"}, {"96", "No"}, {"97", "> Yes <"}, {"98", "> No <"},
            {"101", "Checkpoint"},
            // the shop (GameCanvas.updateTradeMenu, tradeKind 1): title 175 + 1, the selected item
            // 180 + row (applyTrade: health, wanted level, three weapons, a companion), refusals
            {"176", "Shop"}, {"180", "Health +30"}, {"181", "Wanted level off"}, {"182", "Uzi rounds"},
            {"183", "Shotgun shells"}, {"184", "Rockets"}, {"185", "A companion"},
            {"167", "Not enough cash"}, {"169", "You are not wanted"}, {"170", "Health is full"},
            {"174", "You have a companion"},
            // the other trades (updateTradeMenu, tradeKind 0, 2, 3; tradeMenuData rows): the cash line,
            // the market's buy / sell, amount, goods (198 + row), column headers (tableColumns)
            {"107", "Cash"}, {"108", "Buy"}, {"109", "Sell"}, {"128", "How many?"}, {"141", "Choose one"},
            {"175", "Market"}, {"198", "Rice"}, {"199", "Fish"}, {"200", "Cloth"}, {"201", "Tools"},
            {"202", "Radios"}, {"203", "Watches"}, {"204", "Guns"},
            {"131", "Goods"}, {"132", "Price"}, {"133", "Stock"}, {"134", "Held"}, {"135", "Paid"},
            {"136", "Name"}, {"137", "Profit"}, {"138", "Income"}, {"139", "Level"}, {"140", "Value"},
            // a property (propertyIndex 0..6): offer (195, name 188 + stage), list, its rows
            // (148 + row), the values it sets, selling it, sold to pay debts
            {"177", "Properties"}, {"188", "Garage"}, {"195", "For sale"}, {"142", "Your properties"},
            {"148", "Prices"}, {"149", "Class"}, {"150", "Staff"}, {"151", "Ads"}, {"152", "Sell"},
            {"129", "Min"}, {"130", "Max"}, {"187", "Set the value"}, {"196", "Sell for "},
            {"209", "Low"}, {"210", "Medium"}, {"211", "High"},    // ads, 209 + level - 1
            {"197", "Sold to pay your debts"},
            // the 25000 offer (212, name 213 + stage) and its accounts (225 + slot)
            {"178", "Bank"}, {"212", "Invest?"}, {"213", "Bank"}, {"143", "Your accounts"},
            {"217", "New account"}, {"186", "Open a new account"}, {"218", "Choose an account"},
            {"219", "Raise"}, {"220", "Close"}, {"221", "Open it?"}, {"223", "Close it for "},
            {"224", "Raise it for "}, {"172", "Not enough cash"},
            {"225", "Savings"}, {"226", "Bonds"}, {"227", "Shares"}, {"228", "Gold"}, {"229", "Funds"},
            {"230", "Land"}, {"231", "Art"},
            // area names, 111 + area + 7 * level
            {"111", "Downtown"}, {"112", "Harbour"}, {"113", "Suburbs"},
            {"118", "Downtown"}, {"119", "Harbour"}, {"120", "Suburbs"},
            {"232", "Demo"}, {"238", "THE END"},
            {"247", "Boss"},                                // speaker 8
            {"260", "Welcome"}, {"261", "Last run"}, {"262", "Waypoints"}, // mission names, 260 + mission
            {"263", "Clean-up"}, {"264", "Car bomb"}, {"265", "Passenger"}, {"266", "Debt"},
            {"267", "Visitors"}, {"268", "Sniper"}, {"269", "Tail"},
            {"" + S_M0_START, "Walk to the crossing the camera shows you."},
            {"" + S_M0_DONE, "Well done. The next job waits downtown."},
            {"" + S_M1_START, "Reach the harbour within the time."},
            {"" + S_M1_DONE, "You made it."},
            {"294", "Take out the man, then pick up the packages."}, {"295", "Clean work."},
            {"296", "Wreck the van, take the car and leave it at the spot. Then get clear."},
            {"297", "Nice blast."},
            {"298", "Drive my friend to the drop-off, and keep him alive."}, {"299", "Drop-offs"},
            {"300", "He is safe."},
            {"301", "You owe the boss 1000. Refuse, and you run for the harbour."},
            {"302", "Pay the boss?"}, {"303", "Refuse"}, {"304", "Pay 1000"}, {"305", "The boss is happy."},
            {"306", "His men are on the way. Take them out in time."}, {"307", "They are gone."},
            {"308", "Shoot the man in the scope."},
            {"" + S_M9, "Get into the orange car and tail the blue one, which sets off then. Not too close, not too far."},
            {"" + (S_M9 + 1), "He led us to the hideout."},
        };
        for (String[] t : texts)
            MenuResources.setString(Integer.parseInt(t[0]), t[1]);
    }

    // ---- /e --------------------------------------------------------------------------------

    static Pack tables() throws Exception {
        Pack e = new Pack(18);

        // entry 0: byte tables, by row: see GameCanvas runState case 2, loadStep 1
        byte[] spriteEntryIds = new byte[27];
        spriteEntryIds[0] = -1;                         // skip /d: every sprite k is /i entry k
        for (int k = 0; k < 26; k++)
            spriteEntryIds[k + 1] = (byte) k;
        byte[] all = new byte[26];
        java.util.Arrays.fill(all, (byte) 1);           // load all 26 sprites in both levels
        byte[] wantedGains = new byte[9 * 5];           // wanted points [amount * 5 + stage]
        for (int amount = 0; amount < 9; amount++)
            for (int stage = 0; stage < 5; stage++)
                wantedGains[amount * 5 + stage] = (byte) (amount * 4 / (stage + 1));
        Pack.byteArrays(e.entry(0), new byte[][] {
            {60, 25, 15},                               // 0 weaponWeights: enemy weapon level weights
            {10, 15, 20, 25, 30, 35, 40, 45, 50, 55},   // 1 thresholds: hostile % by difficulty
            {0},                                        // 2 frameData (unused)
            {0, 30, 60, 8, 20, 3},                      // 3 clipSizes: clip of weapon slots 1..5
            {10, 12, 15, 20, 30},                       // 4 classPriceFactors: class multipliers
            {1, 2, 3, 4, 5},                            // 5 costScale
            {40, 70, 90, 100},                          // 6 intervalThresholds: cumulative %
            {1, 5, 10, 50, 100},                        // 7 cashTiers: tiers x 10000
            spriteEntryIds,                             // 8 spriteEntryIds
            all, all,                                   // 9, 10 levelSpriteFlags: sprites per level
            all, all,                                   // 11, 12 stageSpriteFlags: same for the race
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},     // 13 actorKinds (unused)
            wantedGains,                                // 14 wantedGains
            {5, 5, 4, 4, 3, 3},                         // 15 intervals per stage (s)
            {10, 30, 50, 70, 90, 100},                  // 16 policePercents: per wanted level
        });

        // entry 1: short tables
        // actor kinds 0..11: 1 object, 2 pickup, 4 player in a car, 5 player on foot, 6 car,
        // 7 traffic car, 9 pedestrian, 11 street actor; the box is centred on the position
        int[] boxW = {8, 12, 8, 8, 16, 8, 16, 16, 8, 8, 8, 8};
        int[] boxH = {8, 12, 8, 8, 16, 12, 16, 16, 8, 12, 8, 12};
        short[] boxOffsetXs = new short[12], boxOffsetYs = new short[12];
        for (int k = 0; k < 12; k++) {
            boxOffsetXs[k] = (short) (boxW[k] / 2);
            boxOffsetYs[k] = (short) (boxH[k] / 2);
        }
        // statTable rows: health, most health, box (4, set by init), top speed, acceleration,
        // size, value (pickups: the amount given)
        short[][] stats = {
            {100, 100, 0, 0, 0, 0, 1536, 128, 100, 0},      // 0 (statTable[0][6] is a divisor)
            {10, 10, 0, 0, 0, 0, 0, 0, 100, 0},             // 1 object
            {1, 1, 0, 0, 0, 0, 0, 0, 35, 100},              // 2 pickup
            {100, 100, 0, 0, 0, 0, 512, 64, 100, 0},        // 3
            {200, 200, 0, 0, 0, 0, 3300, 96, 40, 0},        // 4 player in a car (a walk's), as fast as the cars
            {100, 100, 0, 0, 0, 0, 1536, 256, 100, 0},      // 5 player on foot
            {500, 500, 0, 0, 0, 0, 1280, 64, 40, 0},        // 6 car
            {500, 500, 0, 0, 0, 0, 768, 64, 40, 0},         // 7 traffic car
            {100, 100, 0, 0, 0, 0, 512, 64, 100, 0},        // 8
            {85, 85, 0, 0, 0, 0, 384, 64, 35, 0},           // 9 pedestrian
            {100, 100, 0, 0, 0, 0, 512, 64, 100, 0},        // 10
            {50, 50, 0, 0, 0, 0, 384, 64, 35, 0},           // 11 street actor
        };
        short[] actorData = new short[120];
        for (int i = 0; i < 120; i++)
            actorData[i] = stats[i / 10][i % 10];
        // routes: triples (sprite, animation, unused); sprite 14 = cars (animation 0 blue,
        // 1 orange), sprite 15 = police (entry 0 is the police one: spawnTrafficCar flags it 0x20)
        short[] route = {15, 0, 0, 14, 0, 0, 14, 1, 0};
        short[] rateTable = new short[100];
        java.util.Arrays.fill(rateTable, (short) 10);
        short[] baseTable = new short[21];
        for (int s = 0; s < 7; s++) {
            baseTable[s * 3] = 1;           // level
            baseTable[s * 3 + 1] = 5;       // upkeep
            baseTable[s * 3 + 2] = 0;       // tier needed
        }
        // shop rows of 8 by tradeKind: kind, rows, string ids of the list's text, the hint,
        // the row names and the selected row's text (-1 none), sprite (-1 none), sequence
        short[] tradeMenuData = {
            0, 7, -1, 141, -1, 198, -1, 0,          // market: goods 198 + row
            1, 6, -1, 141, 180, 180, -1, 0,         // street dealer
            2, 5, 142, 141, 148, -1, -1, 0,         // property
            3, 7, 143, 141, -1, -1, -1, 0,          // the 25000 offer
        };
        // the accounts' menu columns (tableColumns, by updateTradeMenu's layout): x, header string, x, ..., x
        short[] columns = {2, 136, 70, 139, 130, 140, 174};
        short[] powerups = {5, 10, 5, 10, 5, 10, 5, 10, 5, 10, 5, 10, 5, 10};
        Pack.shortArrays(e.entry(1), new short[][] {
            boxOffsetXs,                                // 0 boxOffsetXs
            boxOffsetYs,                                // 1 boxOffsetYs
            {3000, 2500, 2000, 4000, 6000, 8000, 2000, 2000, 2000, 2000, 2000, 2000}, // 2 weaponDamages
            {0},                                        // 3 colTable (unused)
            actorData,                                  // 4 actorData
            {40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40},   // 5 npcSpreads: spread, others
            {0},                                        // 6 bonusTable2
            {0, 1000, 1500, 2000, 2500, 3000},          // 7 reloadTimes: reload per slot
            {0},                                        // 8 animFrames (unused)
            {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8},       // 9 playerSpreads: spread, player
            {0}, {0},                                   // 10, 11 (unused)
            route, route, route, route, route,          // 12..16 carTypeTables (routes)
            {1000, 50, 500, 10, 300, 10, 3, 1, 100, 10, 100, 10, 100, 10}, // 17 basePrices
            rateTable,                                  // 18 rateTable
            baseTable,                                  // 19 baseTable
            tradeMenuData,                              // 20 tradeMenuData
            {2, 131, 34, 132, 74, 133, 104, 134, 134, 135, 174},   // 21 tableColumns: market
            {2, 136, 90, 132, 130, 134, 174},           // 22 street dealer
            {2, 136, 90, 137, 130, 138, 174},           // 23 property list
            columns,                                    // 24 accounts
            {2, 136, 90, 140, 174},                     // 25 a property's rows
            columns,                                    // 26 accounts to open
            powerups,                                   // 27 dealerPrices
            {20, 25, 30, 35, 40},                       // 28 propertyClassRates
        });

        // entry 2: int tables
        int[] boxSizes = new int[12];
        for (int k = 0; k < 12; k++)
            boxSizes[k] = boxW[k] | boxH[k] << 16;
        Pack.intArrays(e.entry(2), new int[][] {
            {384, 512, 320},                            // 0 pedestrianSpeeds: enemy top speed
            {100, 250, 450, 700, 1000, 1500},           // 1 levelLimits: wanted points a stage
            {160000, 160000, 90000, 160000, 160000},    // 2 activeRanges: despawn distance^2
            {0, 100, 200, 300, 400, 500, 600, 700},     // 3 levelCosts
            {0x505050, 0x3CA03C, 0xB4B4B4, 0x8B5A2B},   // 4 colorPalette by terrain
            {0x202060, 0x6060C0},                       // 5 topBarGradient (top bar)
            {0x303030, 0x808080},                       // 6 bottomBarGradient (bottom bar)
            boxSizes,                                   // 7 boxSizes
        });

        // entries 3, 4: missions of chapter 0 and 1. Row i: [4, state, frame, block, icon], then
        // commands [length, code, flags or first argument, arguments...]
        // Each message is put between code 193 (hold the scene) and 194 (release it).
        short[][] missions = {
            {4, 8, 0, M0_BLOCK, 0,
                1, 193, 3, 96, S_M0_START, 8, 1, 194,   // message, speaker 8 (no portrait)
                2, 112, 0,                              // camera script 0: show the goal
                4, 8, 0, 0, M0_GOAL,                    // go to frame 0 of block M0_GOAL
                1, 193, 3, 96, S_M0_DONE, 8, 1, 194},
            {4, 8, 0, M1_BLOCK, 1,
                1, 193, 3, 96, S_M1_START, 8, 1, 194,
                3, 56, 60, 77,                          // 60 s timer, label string 77
                2, 176, 0,                              // spawn eventData row 0 (cash on the way)
                4, 8, 0, 0, M1_GOAL,
                1, 193, 3, 96, S_M1_DONE, 8, 1, 194,
                1, 192},                                // the game ends after this mission
            {4, 8, 1, M0_BLOCK, 0,                      // marker at frame 1 of mission 0's block
                3, 80, 0, 0,                            // walk race 0 (entries 11, 12)
                2, 176, 1,                              // eventData row 1: the rival car
                1, 88},                                 // countdown, then the walk's waypoints
            {4, 8, 0, 57, 0,                            // 3: marker south of the spawn
                1, 193, 3, 96, S_M3, 8, 1, 194,
                2, 176, 2,                              // the man (id 0) and three packages (1..3)
                3, 1, 0, 0,                             // take out person 0
                3, 16, 0, 1,                            // pick up package 1
                2, 24, 0,                               // pick up every other package
                1, 193, 3, 96, S_M3 + 1, 8, 1, 194},
            {4, 8, 0, 41, 0,                            // 4: marker north of the spawn
                1, 193, 3, 96, S_M3 + 2, 8, 1, 194,
                2, 176, 3,                              // the bomb car (id 0) and the van (id 1)
                3, 3, 0, 1,                             // wreck car 1
                2, 32, 0,                               // get into car 0
                4, 4, 0, 0, 40,                         // leave it at frame 0 of block 40
                1, 193, 3, 96, S_M3 + 3, 8, 1, 194},
            {4, 8, 0, 48, 0,                            // 5: marker west of the spawn
                1, 193, 3, 96, S_M3 + 4, 8, 1, 194,
                2, 176, 4,                              // a car and the passenger
                5, 128, 0, 32, S_M3 + 5, 1,             // label: drop-offs, 1
                4, 40, 0, 0, 32,                        // drive to frame 0 of block 32
                1, 193, 3, 96, S_M3 + 6, 8, 1, 194},
            {4, 8, 1, 58, 0,                            // 6
                1, 193, 3, 96, S_M3 + 7, 8, 1, 194,
                6, 144, S_M3 + 8, S_M3 + 9, S_M3 + 10, 1, 8, // the first answer runs mission 1
                2, 184, 1,                              // 1000 taken
                1, 193, 3, 96, S_M3 + 11, 8, 1, 194},
            {4, 8, 0, 56, 0,                            // 7
                1, 193, 3, 96, S_M3 + 12, 8, 1, 194,
                2, 72, 3,                               // 3 s, then
                2, 176, 5,                              // two men
                2, 168, 30,                             // all down within 30 s
                1, 64,                                  // the timer cleared
                1, 193, 3, 96, S_M3 + 13, 8, 1, 194},
            {4, 8, 1, 56, 0,                            // 8
                1, 193, 3, 96, S_M3 + 14, 8, 1, 194,
                2, 176, 6,                              // the man
                6, 160, 0, 0, 42, 0, 42,                // the scope over frame 0 of block 42
                2, 2, 0},                               // every flagged person down
            {4, 8, 0, 18, 0,                            // 9: marker at the crossing of block 18
                1, 193, 3, 96, S_M9, 8, 1, 194,
                2, 176, 7,                              // the blue car (id 0) and the orange one (1)
                2, 32, 1,                               // get into car 1
                2, 176, 8,                              // car 0 sets off along race 1
                3, 48, 0, 0,                            // follow it until it has driven the row
                1, 193, 3, 96, S_M9 + 1, 8, 1, 194},
        };
        Pack.shortArrays(e.entry(3), missions);
        Pack.shortArrays(e.entry(4), missions);
        // entries 5, 6: eventData; type 4 = pickup: sprite, animation (item kind 6 = cash),
        // frame, block, value
        short[][] events = {{6, 4, 17, 6, 1, M1_BLOCK + 1, 250},
                {7, 1, 1, 0, SPAWN_BLOCK, 0, 0, 0},    // type 1: a car (route 1) on waypoint 0 of the block,
                                                        // its script (row) race 0: the rival drives it
                // type 2: a person (sprite, animation, frame, block, weapon, behaviour 1 goes to
                // the player, script -1: no row); pickups: cash (6) and health (9)
                {8, 2, 2, 1, 0, 58, 0, 1, -1, 6, 4, 17, 6, 1, 57, 100, 6, 4, 17, 9, 0, 56, 10,
                    6, 4, 17, 6, 1, 56, 100},
                // type 0: a car (route, frame, block, facing, drop, mode 2: 35 health, the bomb)
                {7, 0, 1, 1, 41, 0, -1, 2, 7, 0, 2, 0, 42, 0, -1, 0},
                // a car, and a person of type 3, whose death ends the block
                {7, 0, 1, 1, 48, 0, -1, 0, 8, 3, 2, 2, 0, 48, 0, 1, -1},
                {8, 2, 2, 1, 0, 57, 0, 1, -1, 8, 2, 2, 1, 1, 57, 0, 1, -1},
                {8, 2, 2, 1, 0, 42, 0, 1, -1},
                // the blue car at the crossing of block 19, the orange one at the block's left edge
                {7, 0, 1, 0, 19, 0, -1, 0, 7, 0, 2, 1, 19, 0, -1, 0},
                {3, 5, 0, 1}};                          // type 5: car 0 drives row 1 (race 1)
        Pack.shortArrays(e.entry(5), events);
        Pack.shortArrays(e.entry(6), events);
        // entries 7, 8: blockTable, rewards: [2, 0, cash] pays (and is the shown result),
        // [2, 3, n] opens mission n, [2, 5, f] sets flag f (0: the dealer in the spawn block)
        short[][] rewards = {{2, 0, 500, 2, 3, 1, 2, 3, 2, 2, 5, 0, 2, 3, 3}, {2, 0, 1000}, {2, 0, 500},
                {2, 0, 500, 2, 3, 4}, {2, 0, 1000, 2, 3, 5}, {2, 0, 500, 2, 3, 6}, {2, 3, 7},
                {2, 0, 1000, 2, 3, 8}, {2, 0, 2000, 2, 3, 9}, {2, 0, 1000}};
        Pack.shortArrays(e.entry(7), rewards);
        Pack.shortArrays(e.entry(8), rewards);
        // entry 9: camera scripts: [4, 4, 3, frame, block] glide to a frame, [2, 7, s] wait,
        // [2, 5, 0] glide back to the player
        Pack.shortArrays(e.entry(9), new short[][] {{4, 4, 3, 0, M0_GOAL, 2, 7, 2, 2, 5, 0}});
        // entry 10: levelFlags, 11 a level: block map, tile map, tile sprite (+1 terrain) and
        // objects entries, chapter, spawn block/slot, after BUSTED, after WASTED
        Pack.byteArray(e.entry(10), new byte[] {
            0, 1, 0, 0, 0, SPAWN_BLOCK, 0, BUSTED_BLOCK, 1, WASTED_BLOCK, 1,
            0, 1, 0, 0, 1, SPAWN_BLOCK, 0, BUSTED_BLOCK, 1, WASTED_BLOCK, 1,
        });
        // entries 11, 12: mapBytes and unitBytes, waypoint races: records [2, entry, block]; race 1
        // runs along the road of blocks 20..23
        byte[][] race = {{2, 0, SPAWN_BLOCK, 2, 0, M0_BLOCK}, {2, 0, 20, 2, 0, 21, 2, 0, 22, 2, 0, 23}};
        Pack.byteArrays(e.entry(11), race);
        Pack.byteArrays(e.entry(12), race);
        // entries 13, 14: Actor.waypoints and waypointLinks (nothing reads them)
        Pack.shortArrays(e.entry(13), new short[][] {{0}});
        Pack.shortArrays(e.entry(14), new short[][] {{0}});
        // entries 15, 16: marketRanges, 8 x 7 cells of base, swing, base, swing
        byte[] market = new byte[224];
        for (int i = 0; i < 224; i += 4) {
            market[i] = 20;
            market[i + 1] = 5;
            market[i + 2] = 10;
            market[i + 3] = 3;
        }
        Pack.byteArray(e.entry(15), market);
        Pack.byteArray(e.entry(16), market);
        // entry 17: propertyInfo, 7 x (value, divisor, class, -, -)
        short[] header = new short[35];
        for (int s = 0; s < 7; s++) {
            header[s * 5] = 50;
            header[s * 5 + 1] = 10;
            header[s * 5 + 2] = (short) (1 + s % 5);
        }
        Pack.shortArray(e.entry(17), header);
        return e;
    }

    // ---- maps --------------------------------------------------------------------------------

    static int zoneOf(int block) {
        if (block == TRADE_BLOCK)
            return 2;
        int row = block / MAP_W, col = block % MAP_W;
        return row >= 2 && row <= 5 && col >= 2 && col <= 5 ? 0 : 1;
    }

    // area name: string 111 + area (+ 7 * level)
    static int areaOf(int block) {
        if (zoneOf(block) == 0)
            return 0;
        return block / MAP_W < 2 ? 1 : 2;
    }

    static int tileAt(int zone, int tx, int ty) {
        if (zone >= ZONES)
            return T_GRASS;
        tx = tx * 8 / BLOCK;
        ty = ty * 8 / BLOCK;
        boolean road = tx == 3 || tx == 4 || ty == 3 || ty == 4;
        boolean walk = tx == 2 || tx == 5 || ty == 2 || ty == 5;
        if (road)
            return (tx == 3 || tx == 4) && (ty == 3 || ty == 4) ? T_ROAD : T_LANE;
        if (walk)
            return T_WALK;
        return zone == 0 ? T_HOUSE : T_GRASS;
    }

    /** /h and /s: entry 0 block map, entry 1 tile map (read back to back, so exact lengths). */
    static Pack maps() {
        Pack h = new Pack(2);
        ByteArrayOutputStream b = h.entry(0);
        b.write(MAP_W);
        b.write(MAP_H);
        b.write(0);                                 // skipped
        b.write(ZONES);                             // zone count (object layers)
        for (int block = 0; block < MAP_W * MAP_H; block++)
            b.write(zoneOf(block) | areaOf(block) << 5);

        ByteArrayOutputStream t = h.entry(1);
        t.write(BLOCK);
        t.write(BLOCK);
        for (int z = 0; z < TILE_LAYERS; z++)
            for (int ty = 0; ty < BLOCK; ty++)
                for (int tx = 0; tx < BLOCK; tx++)
                    t.write(tileAt(z, tx, ty));
        int flipBytes = (BLOCK * BLOCK + 3) / 4;
        for (int i = 0; i < TILE_LAYERS * flipBytes; i++)
            t.write(0);                             // no tile is flipped
        return h;
    }

    /** /g and /r: entry 0 tile sprite (group = tile id), entry 1 terrain (2 bits a tile). */
    static Pack tileSprites() {
        Pack g = new Pack(2);
        Sprites s = new Sprites();
        for (int id = 0; id < TILE_COLORS.length; id++) {
            int f = s.rect(TILE_COLORS[id], 12, 12, true);
            if (id == T_LANE)
                s.group(f, 0, 0, 0, s.rect(0xE0E0E0, 2, 2, true), 5, 5, 0);
            else
                s.group(f, 0, 0, 0);
        }
        byte[] blob = s.toBytes();
        g.bytes(0, blob);
        // terrain by position (getTerrainAt, the minimap); at least 64 bytes, as renderMapImage
        // indexes it by tile id
        int n = BLOCK * BLOCK;
        byte[] terrain = new byte[Math.max(64, (TILE_LAYERS * n + 3) / 4)];
        for (int z = 0; z < TILE_LAYERS; z++)
            for (int i = 0; i < n; i++) {
                int pos = z * n + i;
                int value = TERRAIN[tileAt(z, i % BLOCK, i / BLOCK)];
                terrain[pos / 4] |= value << ((3 - (pos & 3)) << 1);
            }
        g.bytes(1, terrain);
        return g;
    }

    /** /f and /u: objects of zones 0 and 1. */
    static Pack objects() {
        Pack f = new Pack(1);
        ByteArrayOutputStream o = f.entry(0);
        for (int zone = 0; zone < ZONES; zone++) {
            short[][] waypoint = {{96, 96, 94, 0, 0, -94, -94, 0, 0, 94, 0xFF}};
            short[][] spawn = {{60, 60, 0}, {132, 132, 8}};        // player spawn slots
            short[][] walkers = {{60, 60, 0, 0, 0}, {132, 60, 0, 0, 0}, {60, 132, 0, 0, 0}, {132, 132, 0, 0, 0}};
            // mission frames (x, y, w, h, arrow): 0 the crossing, 1 a spot on the road at the left edge
            short[][] frames = {{72, 72, 48, 48, 255}, {12, 84, 24, 24, 255}};
            // pickups: x, y, item kind (GameCanvas.applyItem: 0..4 weapons of slots 1..5, 5 armour,
            // 6 cash, 7 bonus, 8 wanted down, 9 health), block (-1 any); round the spawn (60, 60)
            // of block SPAWN_BLOCK: the weapons below it, armour and bonus left, wanted down above
            short[][] pickups = zone == 0 ? new short[][] {{96, 36, 6, 36}} : new short[][] {{36, 96, 9, 41},
                {60, 84, 0, SPAWN_BLOCK}, {60, 108, 1, SPAWN_BLOCK}, {60, 132, 2, SPAWN_BLOCK}, {60, 156, 3, SPAWN_BLOCK},
                {60, 180, 4, SPAWN_BLOCK}, {36, 60, 5, SPAWN_BLOCK}, {12, 60, 7, SPAWN_BLOCK}, {60, 36, 8, SPAWN_BLOCK}};
            int count = waypoint.length + spawn.length + walkers.length + frames.length + pickups.length;
            short[][] parked = zone == 1 ? new short[][] {{36, 108, 1}} : new short[0][];
            count += parked.length;
            // zones (GameCanvas.findTouchedIndex, a dialog with Yes: Actor.performAction(9)): x, y,
            // item kind, amount and price in hundreds (GameCanvas.applyItem gives the item), block,
            // w, h; in the spawn block: a hospital (free) right of the weapons, police (wanted level
            // down) below it and a gun shop (rifle) at the left
            short[][] zones = zone == 1 ? new short[][] {{144, 84, 9, 0, 0, SPAWN_BLOCK, 24, 48},
                {144, 156, 8, 0, 5, SPAWN_BLOCK, 24, 24}, {0, 144, 3, 20, 3, SPAWN_BLOCK, 24, 24}} : new short[0][];
            count += zones.length;
            // street actors (type 8, kind 11): x, y, frame, flag, block, trade, stage, two unused.
            // Near the player, Actor.behave makes the trade GameCanvas.tradeKind and the stage
            // propertyIndex, or, with trade -1, makes the actor nearbyDealer. A street dealer stands
            // once flag 0 is set; in TRADE_BLOCK, always there (flag and block -1), the market at
            // the bottom left, a property (a garage, stage 0) at the right, the 25000 offer above it
            // (away from the way down from the spawn)
            short[][] dealer = zone == 1 ? new short[][] {{132, 36, 32, 0, SPAWN_BLOCK, -1, 0, 0, 0}} : new short[0][];
            if (zone == 2)
                dealer = new short[][] {{36, 180, 32, 0, -1, 0, 0, 0, 0}, {156, 156, 32, 0, -1, 2, 0, 0, 0},
                    {156, 36, 32, 0, -1, 3, 0, 0, 0}};
            count += dealer.length;
            o.write(count);
            group(o, 0, waypoint);
            group(o, 2, spawn);
            group(o, 9, walkers);
            group(o, 10, frames);
            group(o, 5, pickups);
            if (parked.length > 0)
                group(o, 6, parked);
            if (zones.length > 0)
                group(o, 1, zones);
            if (dealer.length > 0)
                group(o, 8, dealer);
        }
        return f;
    }

    static void group(ByteArrayOutputStream o, int type, short[][] entries) {
        o.write(type);
        o.write(entries.length);
        o.write(entries[0].length);
        for (short[] entry : entries)
            for (short v : entry)
                Pack.u16(o, v);
    }

    // ---- sprites -----------------------------------------------------------------------------

    /** /i: sprite k is entry k (spriteEntryIds). */
    static Pack sprites() {
        Pack p = new Pack(26);
        for (int k = 0; k < 26; k++) {
            byte[] blob;
            if (k == 2)
                blob = actor(new int[] {0x00E0E0, 0xE02020, 0xE0E000}, 8, 12);   // people
            else if (k == 14)
                blob = actor(new int[] {0x2060FF, 0xFF8020}, 16, 16);            // cars
            else if (k == 15)
                blob = actor(new int[] {0xF0F0F0, 0x202020}, 16, 16);            // police
            else if (k >= 3 && k <= 10)
                blob = portrait(0x6040C0 + k * 0x101000);
            else if (k == 17)
                blob = generic(0, 8, 32, 64);                                   // pickups, HUD
            else if (k == 16)
                blob = generic(0x806040, 12, 32, 64);                           // objects
            else
                blob = generic(0x808080 + k * 0x030507, 8, 32, 64);
            p.bytes(k, blob);
        }
        return p;
    }

    /**
     * People and cars: sequence (animation + action) * 16 + facing (Actor.updateFrame with flags
     * & 3) shows group (animation % colours) * 16 + facing: a body with a white nose on the
     * facing side; 512 sequences cover actions up to 27.
     */
    static byte[] actor(int[] colors, int w, int h) {
        Sprites s = new Sprites();
        int nose = s.rect(0xFFFFFF, 4, 4, true);
        int edge = s.rect(0x000000, w - 1, h - 1, false);
        int[] groups = new int[colors.length * 16];
        for (int a = 0; a < colors.length; a++) {
            int body = s.rect(colors[a], w, h, true);
            for (int d = 0; d < 16; d++) {
                int nx = DIRS[d * 2] * (w / 2 - 2) / 256 - 2;
                int ny = DIRS[d * 2 + 1] * (h / 2 - 2) / 256 - 2;
                groups[a * 16 + d] = s.group(body, -w / 2, -h / 2, 0, edge, -w / 2, -h / 2, 0, nose, nx, ny, 0);
            }
        }
        for (int seq = 0; seq < 512; seq++)
            s.anim(groups[(seq >> 4) % colors.length * 16 + (seq & 15)], 1, 0, 0, 0);
        return s.toBytes();
    }

    static final int[] KIND_COLORS = {
        0xFF8000, 0xFFA000, 0xFFC000, 0xFFE000, 0xE0E000, 0x8080FF, 0x00C000, 0xC0C0C0, 0x4040FF, 0xFF2020
    };

    /**
     * Everything else: groups 0..n-1 are size x size boxes centred on the position (colour by
     * index when color is 0), sequence q shows group q % n over two records.
     */
    static byte[] generic(int color, int size, int groups, int sequences) {
        Sprites s = new Sprites();
        for (int g = 0; g < groups; g++) {
            int c = color != 0 ? color : KIND_COLORS[g % KIND_COLORS.length];
            s.group(s.rect(c, size, size, true), -size / 2, -size / 2, 0);
        }
        for (int q = 0; q < sequences; q++)
            s.anim(q % groups, 4, 0, 0, 0, q % groups, 4, 0, 0, 0);
        return s.toBytes();
    }

    /** Speaker portraits (drawGroup group 0 at the bottom left of the dialog box). */
    static byte[] portrait(int color) {
        Sprites s = new Sprites();
        s.group(s.rect(color & 0xFFFFFF, 32, 36, true), 0, -36, 0, s.rect(0xF0D0B0, 16, 16, true), 8, -30, 0);
        s.anim(0, 1, 0, 0, 0);
        return s.toBytes();
    }
}
