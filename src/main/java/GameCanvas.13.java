import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  private static int[] frameIds;
  private static int[] levelLimits;
  static byte[] frameData;
  static short[] bonusTable2;
  static short[] actorData;
  static short[] animFrames;
  static short[] colTable;
  static int gameState;
  static boolean running = true;
  static boolean copCensor = true;
  static Graphics graphics = null;
  static long tickCount = 0L;
  static int[][] cellInfo;
  static byte[][] idTable;
  static Sprite[] sprites;
  public static boolean gameOver;
  static Actor player;
  static Actor target;
  static byte currentLevel;
  static Actor activeSprite;
  static int activeStage;
  static int stageIndex;
  private static int bonusA;
  static int queuedTotal;
  static boolean active;
  static boolean gameOver2;
  static boolean bonusActive;
  private static int cameraX;
  private static int cameraY;
  public static int redrawFlags;
  private static short[][] frames;
  private static short[][] eventData;
  static int selectedIndex;
  private static int scriptPos;
  private static int state;
  private static int cursorX;
  private static int cursorY2;
  private static int cursorW;
  private static int cursorH;
  private static short cursorFlags;
  static boolean confirmed;
  static boolean cutscene;
  private static byte priorityThreshold;
  private static byte maxPriority;
  private static byte activeSlot;
  static final byte[] counters;
  static final Actor[] slots;
  private static int castProgress;
  private static String message2;
  private static int castMax;
  private static Actor hoverTarget;
  private static int branchIndex;
  static int actorCount;
  static final Actor[] items;
  private static String eventLabel;
  private static int blockState;
  private static int chapter;
  private static final byte[] missionBits;
  private static boolean hasFlag;
  static final Actor[] actorLists;
  private static int maxEnemies;
  public static int anim;
  private static int aggression;
  private static short[] currentRoute;

  private static void drawSelection() {
      if (!cutscene && blockState == 0 && chapter >= 0 && !gameOver2 && !bonusActive
              && !gameOver) {
          if (selectedIndex >= 0) {
              if (state == 40 || state == 4 || state == 8 || state == 88) {
                  // 1 only when no bit above the low five is set in cursorFlags.
                  int flagsClear = (cursorFlags | 31) == 31 ? 1 : 0;
                  int needsActive = (cursorFlags & 2) == 2 && active ? 1 : 0;
                  int needsPlayer = (cursorFlags & 16) == 16 && (player.attrs[0] != 4 || (player.flags & 2048) == 0)
                          ? 1
                          : 0;
                  // The dot is drawn when a high flag bit is set, or when neither the active nor
                  // the player condition holds.
                  if (flagsClear == 0 || needsActive == 0 && needsPlayer == 0) {
                      graphics.setColor(16711935);
                      graphics.setClip(0, 0, 176, 208);
                      drawDot((cursorX >> 8) - cameraX + cursorW / 2,
                              (cursorY2 >> 8) - cameraY + cursorH / 2, true);
                  }

                  // Brightness pulses with the tick counter.
                  int pulse = (int) ((tickCount & 15L) * 255L / 15L);
                  // pulse runs 0 to 255 over 16 ticks; for example tick 8 gives 8 * 255 / 15 =
                  // 136.
                  graphics.setColor(pulse, 0, pulse);
                  // cursorX and cursorY2 are 8-bit fixed point while cursorW and cursorH are
                  // pixels, so the half size is shifted up. 3072 is 12 << 8, placing the arrow 12
                  // pixels above the centre.
                  drawArrow(cursorX + (cursorW / 2 << 8), cursorY2 + (cursorH / 2 << 8) - 3072,
                          true, false, false, true);
                  // Only state 40 goes on to also mark the hover target or the flagged actors.
                  if (state != 40) {
                      return;
                  }
              }

              if (hoverTarget != null && (hoverTarget.flags & 2048) != 0) {
                  if (state != 1 && state != 2 && state != 3) {
                      graphics.setColor(16776960);
                  } else {
                      graphics.setColor(16711680);
                  }

                  graphics.setClip(0, 0, 176, 208);
                  int targetX = hoverTarget.centerX();
                  int targetY = hoverTarget.centerY();
                  drawDot((targetX >> 8) - cameraX, (targetY >> 8) - cameraY, true);
                  int pulse = (int) ((tickCount & 15L) * 255L / 15L);
                  if (state != 1 && state != 2 && state != 3) {
                      graphics.setColor(pulse, pulse, 0);
                  } else {
                      graphics.setColor(pulse, 0, 0);
                  }

                  drawArrow(targetX, targetY - 3072, false, false, false, state != 40);
                  return;
              }

              // States 96 and 144 draw no actor markers.
              if (state == 96 || state == 144) {
                  return;
              }

              int drawnFirst = 0;

              for (int group = 0; group < 4; ++group) {
                  for (Actor actor = actorLists[group]; actor != null; actor = actor.next) {
                      if ((actor.flags & 2048) == 2048 && actor != player) {
                          if (state == 2 && actor.attrs[0] == 9 || state == 3) {
                              graphics.setColor(16711680);
                          } else {
                              graphics.setColor(16776960);
                          }

                          graphics.setClip(0, 0, 176, 208);
                          int actorX = actor.centerX();
                          int actorY = actor.centerY();
                          drawDot((actorX >> 8) - cameraX, (actorY >> 8) - cameraY, true);
                          int pulse = (int) ((tickCount & 15L) * 255L / 15L);
                          if (state == 2 && actor.attrs[0] == 9 || state == 3) {
                              graphics.setColor(pulse, 0, 0);
                          } else {
                              graphics.setColor(pulse, pulse, 0);
                          }

                          // Only the first marked actor gets true as the last argument, and none
                          // does in state 40.
                          drawArrow(actorX, actorY - 3072, false, false, false, drawnFirst == 0 && state != 40);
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
                      short row = frames[entry - first][3];
                      short col = frames[entry - first][2];
                      int markX = tileX(row, col) >> 8;
                      int markY = tileY(row, col) >> 8;
                      graphics.setColor(41215);
                      graphics.setClip(0, 0, 176, 208);
                      drawDot(markX - cameraX, markY - cameraY, true);
                      // + binds tighter than <<, so this is (markX + 12) << 8, back to 8-bit fixed
                      // point. Entries 20 to 29 of a chapter pass true in the fifth argument.
                      drawArrow(markX + 12 << 8, markY + 12 << 8, false, true, entry - first >= 20, false);
                  }
              }
          }
      }
  }

  public static void refreshPriority(Actor actor) {
      // An index at or past the end of the actor's idTable row, and above the threshold, forces
      // the top priority before the re-sort.
      if (actor.attrs[16] >= idTable[actor.attrs[2]].length && actor.attrs[16] > priorityThreshold) {
          maxPriority = Byte.MAX_VALUE;
      }

      sortPriorities();
  }

  private static void sortPriorities() {
      for (int outer = 0; outer < 3; ++outer) {
          for (int inner = outer + 1; inner < 4; ++inner) {
              // Descending sort of the four counters; slots are swapped in step so each actor
              // stays paired with its counter.
              if (counters[outer] < counters[inner]) {
                  byte count = counters[outer];
                  counters[outer] = counters[inner];
                  counters[inner] = count;
                  Actor slot = slots[outer];
                  slots[outer] = slots[inner];
                  slots[inner] = slot;
              }
          }
      }

      // maxPriority is only ever raised here, never lowered; refreshPriority can also push it to
      // Byte.MAX_VALUE.
      for (int index = 0; index < 4; ++index) {
          if (slots[index] != player && maxPriority < counters[index]) {
              maxPriority = counters[index];
          }
      }

      byte playerSlot;
      // Precondition: player must be in one of the slots, or this scan runs past the end of the
      // array. Event 8 never removes the player, because that case aborts the block first.
      for (playerSlot = 0; slots[playerSlot] != player; ++playerSlot) {
      }

      // redrawFlags bit 4 is raised only when the player's rank actually changes.
      if (activeSlot != playerSlot) {
          activeSlot = playerSlot;
          redrawFlags |= 4;
      }
  }

  public static void dispatchEvent(Actor actor, int event) {
      if (actorCount > 0) {
          for (int index = 0; index < actorCount; ++index) {
              if (event == 1) {
                  items[index].signal(1, actor);
                  // -2097409 is ~(2097152 | 256): both flags are cleared on every item.
                  items[index].flags &= -2097409;
              } else if (event == 2) {
                  items[index].signal(514, actor);
                  items[index].refresh();
              } else if (event == 4 && activeSprite != null && ((activeSprite.flags & 2048) == 2048
                      || activeSprite.attrs[6] == 7 || activeSprite.attrs[6] == 5)) {
                  items[index].setBehavior((byte) 3, activeSprite);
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
              if (actor == items[index] && (actor.flags & 2048) != 0) {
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

      if (cutscene && (actor.attrs[6] == 2 || actor.attrs[6] == 3) && actor.stats[0] <= 0) {
          abortBlock();
          return;
      }

      if (blockState != 0) {
          return;
      }

      short[] script = frames[selectedIndex];
      // script[pos + 1] holds the same condition bits that drawSelection tests in cursorFlags.
      int pos = scriptPos + 1;
      if (actor == player) {
          if (confirmed && event == 8) {
              abortBlock();
              return;
          }

          switch (event) {
              case 1:
                  if (state == 32 && (actor.flags & 2048) != 0) {
                      hoverTarget = null;
                      eventLabel = "";
                      runScript();
                      return;
                  }
                  break;
              case 2:
                  if (state == 4 && (actor.flags & 16384) != 0 && actor.inRect(cursorX, cursorY2,
                          cursorX + (cursorW << 8), cursorY2 + (cursorH << 8))) {
                      castProgress = 7000;
                      castMax = 7000;
                      message2 = getString(69);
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

      if (confirmed) {
          if (event == 8) {
              for (int index = 0; index < slots.length; ++index) {
                  if (slots[index] == actor) {
                      slots[index] = null;
                      // A counter of -1 sorts the freed slot below every live one.
                      counters[index] = -1;
                      sortPriorities();
                  }
              }
          }
          return;
      }

      switch (state) {
          case 1:
          case 2:
              if (actor.stats[0] <= 0) {
                  if (actor == hoverTarget) {
                      hoverTarget = null;
                  }

                  short condition;
                  // Same test as in drawSelection: bit 2 with active set, bit 1 with active clear,
                  // or bit 16 while the player lacks type 4 or flag 2048.
                  if (((condition = script[pos + 1]) & 2) == 2 && active || (condition & 1) == 1 && !active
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
                  if (actor == hoverTarget) {
                      hoverTarget = null;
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

  private static void clearEffects(int unused) {
      Actor following;
      for (Actor actor = actorLists[3]; actor != null; actor = following) {
          // The next link is read before the release, so the walk does not rely on the released
          // actor's link.
          following = actor.next;
          releaseActor(3, actor);
      }

      // Group 3 is left empty after the release.
      actorLists[3] = null;
  }

  private static void removeMessage(int unused) {
      for (Actor actor = actorLists[2]; actor != null; actor = actor.next) {
          // attrs[6] values of 2 are kept; all others are reset to 0.
          if (actor.attrs[6] != 2) {
              actor.attrs[6] = 0;
          }
      }
  }

  // Each event record starts with its length, followed by its type and arguments.
  private static void loadLevel(int level) {
      short[] events = eventData[level];
      Actor actor = null;
      // y outlives each record: a type 1 record is initialised with the y of the last type 0, 2, 3
      // or 4 record before it, or 0 if there was none.
      int y = 0;
      short length;

      // Each record is a length word, then the type word and its arguments; the length counts the
      // type and arguments but not itself, so the next record starts at pos + 1 + length. The
      // `continue` in types 5, 6 and 7 still advances pos this way but skips the script-id step at
      // the end.
      for (int pos = 0; pos < events.length; pos += length) {
          length = events[pos];
          pos++;
          switch (events[pos]) {
              case 0: {
                  int x = (tileX(events[pos + 3], events[pos + 2]) >> 8) +
                          tileFrameA(events[pos + 3], events[pos + 2]) / 2;
                  y = (tileY(events[pos + 3], events[pos + 2]) >> 8) +
                          tileFrameB(events[pos + 3], events[pos + 2]) / 2;
                  actor = allocActor(3);
                  // currentRoute holds three shorts per route entry, a sprite index and then a
                  // frame.
                  short spriteIndex = currentRoute[events[pos + 1] * 3];
                  short frame = currentRoute[events[pos + 1] * 3 + 1];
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
                  collideWith(actor);
                  break;
              }
              case 1: {
                  short spriteIndex = currentRoute[events[pos + 1] * 3];
                  short frame = currentRoute[events[pos + 1] * 3 + 1];
                  actor = allocActor(3);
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
                      actor.placeAt(row, col, side);
                  } else {
                      actor.setFacing(events[pos + 4]);
                      actor.moveTo(row, col);
                  }

                  actor.updateFacing();
                  actor.attrs[15] = actor.attrs[1];
                  actor.alignTo(row, col, side);
                  // - binds tighter than <<: facing 4 gives (256 - 64) << 8 = 49152.
                  actor.heading = 256 - (actor.attrs[1] << 4) << 8;
                  if (confirmed) {
                      // Line the actors up in formation behind one another.
                      int min = Math.min(actor.stats[4], actor.stats[5]);
                      int max = Math.max(actor.stats[4], actor.stats[5]);
                      // Actor n sits (n + 2) times twice the larger size along its facing, odd
                      // indices shifted sideways by 1.5 times the smaller size. Speed-like stats
                      // change by 10% per index: index 0 gains 10%, index 1 is unchanged, index 2
                      // loses 10%.
                      int span = max << 1;
                      int dirX = Actor.DIR_VECTORS[actor.attrs[1] << 1] > 0 ? 1 : (Actor.DIR_VECTORS[actor.attrs[1] << 1] == 0 ? 0 : -1);
                      int dirY = Actor.DIR_VECTORS[(actor.attrs[1] << 1) + 1] > 0 ? 1 : (Actor.DIR_VECTORS[(actor.attrs[1] << 1) + 1] == 0 ? 0 : -1);
                      actor.x += dirX * (branchIndex + 2) * span;
                      actor.y += dirY * (branchIndex + 2) * span;
                      if ((branchIndex & 1) != 0) {
                          actor.x += dirY * (min * 3) / 2;
                          actor.y += dirX * (min * 3) / 2;
                      }

                      actor.stats[6] += (1 - branchIndex) * (actor.stats[6] / 10);
                      actor.stats[7] -= (branchIndex - 1) * (actor.stats[7] / 10);
                      // branchIndex must stay within the slots array.
                      slots[branchIndex] = actor;
                  } else if (cell != -1 && (cell & 2 << (side << 1)) != 0) {
                      // Step towards the neighbouring cell until no other actor overlaps.
                      short neighbour = Actor.neighbourCell(row, col, side);
                      // Row is in the high byte and column in the low byte; a row that reads
                      // negative as a byte means there is no neighbour.
                      byte neighbourRow = (byte) (neighbour >>> 8);
                      short neighbourCol;
                      int dx;
                      int dy;
                      int step;
                      if ((neighbourCol = (short) (neighbour & 255)) >= 0 && neighbourRow >= 0) {
                          dx = Actor.cellX(neighbourRow, neighbourCol, side, 0) - actor.x;
                          dy = Actor.cellY(neighbourRow, neighbourCol, side, 0) - actor.y;
                          step = 0;
                      } else {
                          dx = 0;
                          dy = 0;
                          step = 5;
                      }

                      boolean blocked;
                      do {
                          actor.x += dx * step / 5;
                          actor.y += dy * step / 5;
                          blocked = false;

                          for (Actor other = actorLists[3]; other != null; other = other.next) {
                              if (other != actor && other.overlaps(actor)) {
                                  blocked = true;
                                  break;
                              }
                          }
                      } while (++step <= 5 && blocked);
                  }

                  actor.attrs[8] = (byte) events[pos + 5];
                  actor.attrs[14] = (byte) events[pos + 1];
                  collideWith(actor);
                  break;
              }
              case 2:
              case 3: {
                  int x = (tileX(events[pos + 4], events[pos + 3]) >> 8) +
                          tileFrameA(events[pos + 4], events[pos + 3]) / 2;
                  y = (tileY(events[pos + 4], events[pos + 3]) >> 8) +
                          tileFrameB(events[pos + 4], events[pos + 3]) / 2;
                  actor = allocActor(2);
                  if (events[pos] == 2) {
                      actor.init((byte) 9, x, y, sprites[events[pos + 1]], events[pos + 2], (byte) 1, 2049, frameIds[0], 85, 35, events[pos + 7]);
                  } else {
                      // 6145 adds flag 4096 to the 2049 used by type 2 records.
                      actor.init((byte) 9, x, y, sprites[events[pos + 1]], events[pos + 2], (byte) 1, 6145, frameIds[0], 85, 35, events[pos + 7]);
                  }

                  actor.attrs[3] = (byte) events[pos + 5];
                  if (actor.attrs[2] >= 0) {
                      actor.startAnimation();
                  }

                  if (actor.attrs[3] > 0) {
                      actor.attrs[8] = (byte) (actor.attrs[3] - 1);
                  }

                  actor.setBehavior((byte) events[pos + 6], player);
                  // Behaviours 0 and 2 clear flag 2048, so these actors get no marker and no
                  // script id.
                  if (events[pos + 6] == 0) {
                      actor.flags &= -2049;
                  }

                  if (events[pos + 6] == 2) {
                      actor.flags &= -2049;
                      if (!cutscene) {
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
                          tileFrameA(events[pos + 4], events[pos + 3]) / 2;
                  y = (tileY(events[pos + 4], events[pos + 3]) >> 8) +
                          tileFrameB(events[pos + 4], events[pos + 3]) / 2;
                  actor = allocActor(0);
                  actor.init((byte) 2, x, y, sprites[events[pos + 1]], events[pos + 2], (byte) 0, 2048);
                  actor.stats[9] = events[pos + 5];
                  // Once queuedTotal has reached the stored value, a kind 6 pickup's value becomes
                  // 100.
                  if (actor.attrs[12] == 6 && queuedTotal >= actor.stats[9]) {
                      actor.stats[9] = 100;
                  }
                  break;
              }
              case 5:
                  for (actor = actorLists[2]; actor != null; actor = actor.next) {
                      if ((actor.flags & 2048) != 0 && actor.scriptId == events[pos + 1]) {
                          hoverTarget = actor;
                          break;
                      }
                  }

                  // Group 3 is searched only when group 2 has no match.
                  if (actor == null) {
                      for (actor = actorLists[3]; actor != null; actor = actor.next) {
                          if ((actor.flags & 2048) != 0 && actor.scriptId == events[pos + 1]) {
                              hoverTarget = actor;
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
                  maxEnemies = events[pos + 1];
                  break;
              case 9:
                  anim = events[pos + 1];
                  break;
              case 10:
                  aggression = events[pos + 1];
                  break;
              case 11: {
                  // stageIndex is 1-based into levelLimits; 0 means bonusA is 0.
                  if ((stageIndex = events[pos + 1]) > 0) {
                      bonusA = levelLimits[stageIndex - 1];
                  } else {
                      bonusA = 0;
                  }

                  redrawFlags |= 16;
                  break;
              }
              case 12:
                  hasFlag = events[pos + 1] == 1;
                  break;
              default:
                  break;
          }

          // Only actors still carrying flag 2048 take the next branchIndex as their script id, so
          // records that cleared that flag do not use up an id.
          if (actor != null && (actor.flags & 2048) != 0) {
              actor.scriptId = branchIndex++;
          }
      }
  }

  /**
   * A negative type matches any type. Only actors flagged 2048 are found; the first match wins,
   * and null means none.
   */
  public static Actor findSprite(int group, int type, int id) {
      for (Actor actor = actorLists[group]; actor != null; actor = actor.next) {
          if ((type < 0 || actor.attrs[0] == type) && (actor.flags & 2048) == 2048 &&
                  actor.scriptId == id) {
              return actor;
          }
      }

      return null;
  }
}
