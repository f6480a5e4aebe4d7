import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
  private static byte[] defaultFrames;
  static byte[] frameData;
  static short[] bonusTable2;
  static short[] animSequences;
  static short[] colTable;
  static short[] actorData;
  private static byte[] flagData;
  static int gameState;
  static boolean running = true;
  static long frameTick = 0L;
  static long lastTime = 0L;
  static int[][] cellInfo;
  private static short[][] spawnPoints2;
  static short[][] objectData;
  private static byte[] levelData2;
  static int cameraMode3;
  static short[][] actorFrames;
  static byte[] keyCodes;
  static boolean paused;
  static Sprite[] sprites;
  static int phase;
  static int cooldown;
  private static int cooldown2;
  public static boolean gameOver;
  private static int counterA;
  private static int counterB;
  private static int flagCount;
  private static boolean[] cellVisited;
  static Actor player;
  static Actor target;
  static byte currentLevel;
  static byte lastAction;
  static byte cursorX;
  static byte cameraMode;
  static byte pendingItem;
  static short pendingValue;
  static short cursorFrame;
  static int actionPhase;
  static int stageIndex;
  private static int bonusA;
  private static int bonusB;
  static int queuedTotal;
  private static byte maxTier;
  static boolean active;
  static boolean gameOver2;
  static boolean roundFlag;
  static boolean active2;
  static boolean bonusActive;
  static int actorSlot;
  private static int[] offsets;
  static final int[] actorOrder;
  private static int[] prevTiles;
  static final int[] spawnPoints;
  private static int cameraX;
  private static int cameraY;
  private static int badgeIndex;
  public static int redrawFlags;
  private static int lastIndex2;
  static short[] bonusData;
  private static short[] headerData;
  static final short[] bonusTable;
  private static boolean bonusPending;
  static int selectedIndex;
  static boolean bossActive;
  static boolean confirmed;
  private static byte activeSlot;
  static final byte[] counters;
  static final Actor[] slots;
  private static int castProgress;
  private static byte[] actorFlags;
  static String caption;
  private static String label;
  private static int textScroll;
  private static String eventLabel;
  private static String labelA;
  private static int blockState;
  static final Actor[] actorLists;
  private static int maxEnemies;
  public static int anim;
  private static int aggression;
  private static short[] currentRoute;
  static int cellW;
  static int cellH;
  static byte[] tileMap;
  static int scrollX2;
  static int scrollY2;
  static Actor focus;

  static void initLevelState() {
    cooldown2 = 14;
    vibrate2(200);
  }

  private static void resetCounters() {
    counterA = 0;
    counterB = 0;
  }

  private static void initFlags() {
    cellVisited = new boolean[11];

    for(int index = 0; index < 11; ++index) {
      cellVisited[index] = false;
    }

    flagCount = 0;
  }

  public static boolean isFlagSet(int index) {
    return cellVisited[index];
  }

  private static void resetRound(boolean fullReset) {
    active = true;
    gameOver2 = false;
    roundFlag = false;
    active2 = true;
    gameOver = false;
    bonusActive = false;
    cooldown = 0;
    target = null;
    bossActive = false;
    if (fullReset) {
      stageIndex = 0;
      bonusA = 0;
      bonusB = 0;
    }

    if (selectedIndex >= 0 && !confirmed) {
      abortBlock();
    }

    phase = 0;
    actionPhase = -1;
    // The spawn cell and the cursorX triple are read before cameraMode and cursorX may be
    // overwritten from the level record below, so this spawn uses the previous values.
    byte cell = cameraMode;
    int tileType = tileMap[cell] & 0x1f;
    short spawnX = spawnPoints2[tileType][cursorX * 3];
    short spawnY = spawnPoints2[tileType][cursorX * 3 + 1];
    short spawnDir = spawnPoints2[tileType][cursorX * 3 + 2];
    int startX = spawnX + cellToX(cell);
    int startY = spawnY + cellToY(cell);
    int levelChanged = 0;
    // levelData2 holds 11 bytes per level; bytes 5 and 6 are the cell and the spawn slot. A
    // mismatch is copied in and triggers the save further down.
    if (cursorX != levelData2[currentLevel * 11 + 6] || cameraMode != levelData2[currentLevel * 11 + 5]) {
      cursorX = levelData2[currentLevel * 11 + 6];
      cameraMode = levelData2[currentLevel * 11 + 5];
      levelChanged = 1;
    }

    if (confirmed) {
      updateActorSlots();
      Actor current = actorLists[3];
      int bestPriority = -1;
      Actor anchor = null;

      // pick the flagged actor with the highest priority as the spawn anchor
      for(; current != null; current = current.next) {
        if ((current.flags & 0x800) != 0 && current.priority > bestPriority) {
          anchor = current;
          bestPriority = current.priority;
        }
      }

      player = allocActor(3);
      byte direction = anchor.info[1];
      int minSize = Math.min(anchor.params[4], anchor.params[5]);
      int maxSize = Math.max(anchor.params[4], anchor.params[5]);
      // distance is maxSize × 2. With maxSize 64 it is 128.
      int distance = (maxSize << 3) / 4;
      // Only the sign of each direction component is used, giving a step of -1, 0 or 1.
      int stepX = Actor.directionTable[direction << 1] > 0 ? 1 : Actor.directionTable[direction << 1] == 0 ? 0 : -1;
      int stepY = Actor.directionTable[(direction << 1) + 1] > 0 ? 1 : Actor.directionTable[(direction << 1) + 1] == 0 ? 0 : -1;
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
      player.setKind(direction);

      // Route entries are triples. This finds the first one matching sprite 14 and frame 1, as
      // used by init above.
      for(int route = 0; route < currentRoute.length / 3; ++route) {
        if (currentRoute[route * 3] == 14 && currentRoute[route * 3 + 1] == 1) {
          player.info[14] = (byte)route;
          break;
        }
      }

      active = false;

      for(int index = 0; index < 4; ++index) {
        counters[index] = 0;
      }

      activeSlot = 3;
      slots[activeSlot] = player;
      Actor.pendingState = 5;
    } else {
      if (player == null) {
        player = new Actor();
      } else {
        player.reset();
      }

      player.init((byte)5, startX, startY, sprites[2], 0, (byte)1, 2, 1536, 32767, 100, -1);
      player.setKind(spawnDir);
      player.params[0] = cursorFrame;
      player.flags &= ~0x18;
      player.info[3] = 0;
      applyStepOffsets();

      for(int index = 0; index < 1; ++index) {
        if (actorFlags[index] > 0) {
          spawnMarker(actorFlags[index]);
        }
      }

      if (pendingItem >= 0) {
        target = player;
        randomRange(target.info[10], target.info[9]);
        player = allocActor(3);
        player.init((byte)4, startX, startY, sprites[currentRoute[pendingItem * 3]], currentRoute[pendingItem * 3 + 1], (byte)1, 3, -1, -1, 40, -1);
        player.setKind(spawnDir);
        player.info[14] = pendingItem;
        player.params[0] = pendingValue;
        player.setSequence(0);
        if (pendingItem == 0) {
          player.flags |= 0x20;
        }

        active = false;
        dispatchEvent(player, 1);
      }

      pendingItem = -1;
    }

    syncActors();
    if (levelChanged != 0) {
      saveOrLoadGame(true);
    }

    focus = player;
    setCamera(player.x - 22528, player.y - 23040);

    // -1 makes every corner differ from its new cell, so updateTiles loads all of them.
    for(int index = 0; index < 4; ++index) {
      spawnPoints[index] = -1;
      prevTiles[index] = -1;
    }

    updateTiles();
    // The camera is set again after updateTiles has recomputed the cell data.
    setCamera(player.x - 22528, player.y - 23040);
    maxEnemies = 6;
    anim = 4;
    aggression = defaultFrames[0];
    if (confirmed) {
      maxEnemies = 0;
      anim = 0;
      aggression = 0;
    } else {
      spawnEnemy();
      spawnWave();
    }

    // All eight redraw bits are set.
    redrawFlags = 255;
    if (fullReset) {
      if (blockState == 0) {
        selectedIndex = -1;
        castProgress = -1;
        caption = "";
        label = "";
        eventLabel = "";
        labelA = "";
        textScroll = 0;
      }

      clearMessages();
    }
  }

  private static void addScore(int amount) {
    queuedTotal += amount;

    // The loop stops at the first flagData threshold (times 10000) that the total does not exceed.
    // The decrement then leaves the last tier passed, or -1 if none. With thresholds {1,5} and a
    // total of 60000, maxTier ends at 0.
    for(maxTier = 0; maxTier < flagData.length && queuedTotal > flagData[maxTier] * 10000; ++maxTier) {
    }

    --maxTier;
    if (queuedTotal > 999999999) {
      queuedTotal = 999999999;
    } else if (queuedTotal < 0) {
      // a negative total is covered by cashing in held bonuses at 90% of their value
      int refunded = 0;

      for(int slot = 0; slot < 7; ++slot) {
        if (bonusTable[slot * 10 + 5] >= 0) {
          // Refund is 90% of half of 100 × count × unit value. With 4 and 3 that is 600 × 90 / 100
          // = 540. The recursive call gets a positive amount, so it never re-enters this branch.
          addScore((100 * bonusTable[slot * 10] * headerData[slot * 5 + 2] / 2) * 90 / 100);
          bonusTable[lastIndex2 * 10 + 5] = -1;
          bonusTable[lastIndex2 * 10 + 6] = 0;
          bonusTable[lastIndex2 * 10 + 7] = 0;
          refunded = 1;
          if (queuedTotal > 0) {
            break;
          }
        }
      }

      if (bonusPending) {
        initTimers();
        addScore(25000);
        bonusPending = false;
        refunded = 1;
      }

      if (refunded == 1) {
        caption = getString(197);
        badgeIndex = -1;
        textScroll = 0;
      }
    }

    // The total never ends below zero, even when refunds fall short.
    if (queuedTotal < 0) {
      queuedTotal = 0;
    }

  }

  private static void updateTiles() {
    actorSlot = cellType(player.x, player.y);
    // Rounds down to a cell boundary. With cellW 16, x = 37 << 8 gives 32.
    cameraX = (player.x >> 8) / cellW * cellW;
    cameraY = (player.y >> 8) / cellH * cellH;

    for(int corner = 0; corner < 4; ++corner) {
      // The sum is shifted left as a whole, back into the 8-bit fixed-point scale.
      actorOrder[corner] = cellType(scrollX2 + offsets[corner << 1] << 8, scrollY2 + offsets[(corner << 1) + 1] << 8);
      prevTiles[corner] = spawnPoints[corner];
      spawnPoints[corner] = cellIndex(scrollX2 + offsets[corner << 1] << 8, scrollY2 + offsets[(corner << 1) + 1] << 8);
      if (prevTiles[corner] != spawnPoints[corner]) {
        // only refresh a cell that no other corner already covers
        boolean alreadyLoaded = false;

        for(int other = 0; !alreadyLoaded && other < 4; ++other) {
          // Skip the reload if any corner held this cell last time, or another corner holds it
          // now.
          if (prevTiles[other] == spawnPoints[corner] || other != corner && spawnPoints[other] == spawnPoints[corner]) {
            alreadyLoaded = true;
          }
        }

        if (!alreadyLoaded) {
          refreshCellObjects(actorOrder[corner], spawnPoints[corner]);
        }
      }
    }

  }
}
