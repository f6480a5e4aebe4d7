import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   static int baseSize = 100;
   static byte[] frameData;
   static short[] colTable;
   static int gameState;
   static boolean running = true;
   private static int mapOffsetX;
   static Graphics graphics = null;
   static long frameTick = 0L;
   static int[][] cachedRects;
   static short[][] fenceSlots;
   static int offsetX;
   static int offsetY;
   public static boolean soundOn;
   public static boolean gameOver;
   private static boolean frozen;
   static Actor player;
   static Actor target;
   static byte currentLevel;
   static byte lastAction;
   static final int[] bestScores;
   static short cursorFrame;
   static int armyCount;
   static Actor actorD;
   static int stageIndex;
   static int queuedTotal;
   static boolean active;
   static boolean active2;
   private static int cameraX;
   private static int cameraY;
   private static int badgeIndex;
   private static AnimationPlayer animator;
   private static AnimationPlayer hudUi;
   private static Sprite labelFont;
   static Sprite font;
   private static String[] messages;
   private static int[] messageFlags;
   private static int messageCount;
   private static int messageAge;
   public static int redrawFlags;
   private static boolean autoSave;
   private static int[] gradientFrom;
   private static int[] gradientTo;
   public static int bgIndex;
   private static short[][] frames;
   static int selectedIndex;
   private static int scriptPos;
   private static int state;
   private static short cursorFlags;
   static boolean bossActive;
   static boolean confirmed;
   static boolean cutscene;
   private static int actionTimer;
   private static int castProgress;
   private static int animTick2;
   static String caption;
   private static String label;
   private static int textScroll;
   private static int blockState;
   private static final byte[] flagBits;
   private static int scaleX;
   private static int scaleY;
   static int cellW;
   static int cellH;
   static int scrollX3;
   static int scrollY3;
   static byte[] tileMap;

   /**
    * Returns true once the caption is fully shown and the script has moved on, false while more
    * text or more of the same script frame remains.
    */
   private static boolean updateMenu(boolean isRepeat, boolean quickExit) {
      boolean moreText = false;
      if (!isRepeat) {
         // Narrower wrap width while badgeIndex is below 8, wider otherwise.
         font.layoutText(caption, badgeIndex < 8 ? 137 : 172, -1, -1);

         // does the caption continue past the four lines shown so far?
         for (int i = textScroll + 4; i < 50; i++) {
            if (Sprite.lineCharCounts[i] > 0) {
               moreText = true;
               break;
            }
         }
      }

      // A repeat call skips the overflow check and always finishes the caption rather than
      // scrolling it.
      if (isRepeat || !moreText) {
         if (quickExit) {
            return true;
         }

         label = caption;
         caption = "";
         textScroll = 0;
         if (bossActive) {
            if (runScriptStep()) {
               bossActive = false;
               frozen = false;
               redrawFlags = 255;
               runScript();
               // A repeat call returns false only while the current frame list has another entry
               // and state is 112, so the caller keeps stepping.
               if (!isRepeat || selectedIndex < 0 || scriptPos + 1 >= frames[selectedIndex].length || state != 112) {
                  return true;
               }
            }
         } else {
            redrawFlags = 255;
            runScript();
            if (!isRepeat || selectedIndex < 0 || scriptPos + 1 >= frames[selectedIndex].length || state != 96) {
               return true;
            }
         }

         return false;
      } else {
         // Scroll by one page of four lines; the next call lays out again and rechecks from the
         // new offset.
         textScroll += 4;
         return false;
      }
   }

   /**
    * Ids below 1 mean an empty tile; sequence ids are shifted down by one.
    */
   private static void drawTile(int posX, int posY, int numX, int numY, int id) {
      if (id < 1) {
         return;
      }

      animator.setSequence(id - 1);
      animator.posX = posX;
      animator.posY = posY;
      animator.draw(graphics);
      // bestScores packs two fields: the low 16 bits are the leading number and the high 16 bits,
      // sign-extended by >>, are the trailing value.
      int data = bestScores[id];
      drawLabel(numX, numY - 1, data & 0xFFFF, 11, data >> 16);
   }

   private static void drawCell(int posX, int posY, int numX, int numY) {
      if ((redrawFlags & 256) == 0 || gameState == 8) {
         hudUi.setSequence(9);
         hudUi.posX = posX;
         hudUi.posY = posY;
         hudUi.draw(graphics);
      }

      drawLabel(numX, numY, -1, -1, cursorFrame);
   }

   private static void drawRowAt(int posX, int posY, int numX, boolean numY) {
      drawRowCells(posX, posY, numX, numY, 5);
   }

   private static void drawRowCells(int posX, int posY, int numX, boolean numY, int cells) {
      hudUi.setSequence(8);
      hudUi.posY = posY;
      animator.setSequence(7);
      animator.posY = posY;
      // Never reset inside the loop, so every cell from the first match onward is drawn with the
      // filled style.
      boolean isEmpty = true;

      for (int i = 0; i < cells; i++) {
         // The stageIndex cell blinks, on for two ticks and off for two, only when numY is set.
         if (i == numX || (i == stageIndex - 1 && numY && (frameTick / 2L) % 2L == 0L)) {
            isEmpty = false;
         }

         if (isEmpty) {
            hudUi.posX = posX;
            hudUi.draw(graphics);
         } else {
            animator.posX = posX;
            animator.draw(graphics);
         }

         posX += 11;
      }
   }

   private static void drawGauge() {
      graphics.setColor(16777215);
      graphics.drawLine(60, 200, 60, 204);
      int speed = Math.abs(player.speed);
      // Each of the five bars covers one fifth of maxSpeed; with maxSpeed 500, bar 2 spans 200 to
      // 300.
      short maxSpeed = Actor.statTable[Actor.statIndex][6];

      for (int i = 0; i < 5; i++) {
         int begin = maxSpeed * i / 5;
         int end = maxSpeed * (i + 1) / 5;
         graphics.setColor(16777215);
         // Bars sit 5 px apart and grow one pixel taller per step; the 6 px outline overlaps its
         // neighbour.
         graphics.drawRect(61 + (i << 2) + i, 200 - i - 1, 5, i + 4 + 1);
         if (end <= speed) {
            if (i > 2) {
               // Bars 3 and 4 fade from orange to red: green is 102 for bar 3 and 0 for bar 4.
               graphics.setColor(255, (5 - i - 1 << 1) * 255 / 5, 0);
            } else {
               // Bars 0 to 2 fade from yellow-green to yellow: red is 153, 204, then 255.
               graphics.setColor(255 - (2 - i) * 255 / 5, 255, 0);
            }

            graphics.fillRect(61 + (i << 2) + i, 200 - i, 5, i + 4);
         } else if (begin < speed && end > speed) {
            if (i > 2) {
               graphics.setColor(255, (5 - i - 1 << 1) * 255 / 5, 0);
            } else {
               graphics.setColor(255 - (2 - i) * 255 / 5, 255, 0);
            }

            // Reached only when begin < speed < end, so end - begin is never zero here.
            int part = 5 * (speed - begin) / (end - begin);
            graphics.fillRect(61 + (i << 2) + i, 200 - i, part, i + 4);
            graphics.setColor(0);
            graphics.fillRect(61 + (i << 2) + i + part, 200 - i, 5 - part, i + 4);
         } else {
            graphics.setColor(0);
            graphics.fillRect(61 + (i << 2) + i, 200 - i, 5, i + 4);
         }
      }

      int newSpeed;
      if (Math.abs(player.speed) > Math.abs(maxSpeed)) {
         newSpeed = maxSpeed / 27;
      } else {
         newSpeed = player.speed / 27;
      }

      // Truncated before squaring: speed 540 gives 20, then 400, shown as 4 with baseSize 100.
      newSpeed *= newSpeed;
      drawLabel(45 + 3, 196 + 1, -1, -1, newSpeed / baseSize);
   }

   private static void drawGradient(boolean useBackground) {
      int[] step = new int[3];
      int[] gradient = useBackground ? gradientFrom : gradientTo;

      int delta;
      for (int i = 0; i < step.length; i++) {
         delta = (gradient[1] >> (i << 3) & 255) - (gradient[0] >> (i << 3) & 255);
         // Per-band change in 8.8 fixed point, spread over 8 bands; index 0 is blue, 2 is red.
         step[i] = (delta << 8) / 8;
      }

      int r = gradient[0] >> 16 & 255;
      int g = gradient[0] >> 8 & 255;
      int b = gradient[0] & 255;
      int i;
      if (useBackground) {
         for (i = 0; i < 8; i++) {
            // + binds tighter than >>, which binds tighter than &, so this is ((r << 8) + step) >>
            // 8, masked to one byte.
            r = (r << 8) + step[2] >> 8 & 255;
            g = (g << 8) + step[1] >> 8 & 255;
            b = (b << 8) + step[0] >> 8 & 255;
            graphics.setColor(r << 16 & 16711680 | g << 8 & '\uff00' | b & 255);
            // 8 bands of 22 px fill the 176 px width.
            graphics.fillRect(i * 22, 0, 22, 12);
         }

         graphics.setColor(8559870);
         graphics.drawLine(0, 11, 176, 11);
      } else {
         for (i = 0; i < 8; i++) {
            r = (r << 8) + step[2] >> 8 & 255;
            g = (g << 8) + step[1] >> 8 & 255;
            b = (b << 8) + step[0] >> 8 & 255;
            graphics.setColor(r << 16 & 16711680 | g << 8 & '\uff00' | b & 255);
            graphics.fillRect(i * 22, 192, 22, 16);
         }

         graphics.setColor(16614905);
         graphics.drawLine(0, 192, 176, 192);
         graphics.setColor(7154035);
         graphics.drawLine(0, 207, 176, 207);
      }
   }

   static void drawSky(int tMin, int tMax) {
      for (int x = 0; x < 176; x += 3) {
         // Red runs from 79 to 253 across the width; green and blue rise in proportion to x.
         graphics.setColor(79 + x, 41 + x * 80 / 176, 115 + x * (145 - 115) / 176);
         // Fills only the rows strictly between the two edge lines drawn below.
         graphics.fillRect(x, tMin + 1, 3, tMax - (tMin + 1));
      }

      graphics.setColor(237, 155, 178);
      graphics.drawLine(0, tMin, 176, tMin);
      graphics.setColor(54, 20, 57);
      graphics.drawLine(0, tMax, 176, tMax);
   }

   private static void drawLabel(int posX, int posY, int numX, int numY, int value) {
      // -1 in numX or value means that part is left out; with both -1, numY is drawn as a string
      // id.
      if (numX != -1) {
         if (value != -1) {
            font.drawString(graphics, new StringBuffer().append(numX).append(getString(numY)).append(value).toString(), posX, posY - 1, 17);
         } else {
            font.drawString(graphics, new StringBuffer().append(numX).append(getString(numY)).toString(), posX, posY - 1, 17);
         }
      } else if (value != -1) {
         font.drawString(graphics, new StringBuffer().append(getString(numY)).append(value).toString(), posX, posY - 1, 17);
      } else {
         labelFont.drawStringById(graphics, numY, posX, posY - 1, 17);
      }
   }

   private static void drawSprites() {
      if (gameState == 7 || soundOn) {
         graphics.setClip(0, 192, 37, 16);
         drawGradient(false);
         graphics.setClip(0, 0, 176, 208);
         graphics.setColor(11665597);
         graphics.fillArc(6, 178, 30, 30, 0, 360);
         graphics.setColor(723209);
         graphics.fillArc(7, 179, 28, 28, 0, 360);
         graphics.setColor(7154035);
         graphics.drawLine(21, 179 + 1, 21, 179 + 27);
         graphics.drawLine(6 + 2, 179 + 14, 6 + 28, 179 + 14);
      }

      if (fenceSlots != null) {
         for (int y = 0; y < tileMap.length; y++) {
            // Only the low 5 bits of a tile select a fence slot.
            int slot = tileMap[y] & 31;
            if (fenceSlots[slot] != null) {
               short[] fence = fenceSlots[slot];

               for (int f = 0; f < fence.length; f += 6) {
                  // Fence entries are six shorts; entry 3 must be non-negative, its low 4 bits
                  // pick a flag and its high byte must equal this row.
                  if (fence[f + 3] >= 0 && flagBits[fence[f + 3] & 15] != 0 && (fence[f + 3] >> 8) == y) {
                     int x = fence[f] + cellToX(y);
                     int fenceY = fence[f + 1] + cellToY(y);
                     graphics.setColor(16744448);
                     graphics.setClip(0, 0, 176, 208);
                     drawDot(x - cameraX, fenceY - cameraY, false);
                  }
               }
            }
         }
      }

      if (autoSave && cachedRects != null) {
         for (int layer = 0; layer < cachedRects.length; layer++) {
            if (cachedRects[layer] != null) {
               int[] rects = cachedRects[layer];

               for (int i = 0; i < rects.length; i += 5) {
                  // pulse between cyan and red
                  int rate = (int)((frameTick & 15L) * 255L / 15L);
                  graphics.setColor(rate, 255 - rate, 255 - rate);
                  graphics.setClip(0, 0, 176, 208);
                  // rects hold five ints each; the last packs width in the low 16 bits and height
                  // in the high 16, read unsigned.
                  int centerX = rects[i] + cellToX(i) + (rects[i + 4] & '\uffff') / 2;
                  int centerY = rects[i + 1] + cellToY(i) + (rects[i + 4] >>> 16) / 2;
                  drawDot(centerX - cameraX, centerY - cameraY, true);
                  drawArrow(centerX << 8, centerY << 8, false, false, false, false);
               }
            }
         }
      }
   }

   private static void drawDot(int x0, int y0, boolean edge) {
      if (bossActive) {
         return;
      }

      int x;
      int y;
      int width;
      int height;
      if (gameState == 10) {
         x0 += cameraX;
         y0 += cameraY;
         // Positions are fixed point with cells 12 << 8 units wide; sub is the remainder inside
         // the cell, scaled to scaleX pixels.
         int cellX = x0 / 12 >> 8;
         int sub = x0 - (cellX * 12 << 8);
         int cellY = y0 / 12 >> 8;
         int subY = y0 - (cellY * 12 << 8);
         // -2 centres the 5 px dot on the point.
         x = mapOffsetX + cellX * scaleX + (sub * scaleX / 12 >> 8) - 2;
         y = 0 + cellY * scaleY + (subY * scaleY / 12 >> 8) - 2;
         width = 5;
         height = 5;
      } else {
         int kx = x0 + cameraX - (player.posX >> 8);
         int ky = y0 + cameraY - (player.posY >> 8);
         // Scaled so cellW world pixels map to 17 radar pixels.
         x = kx * 17 / cellW;
         y = ky * 17 / cellH;
         int dist = x * x + y * y;
         // 169 is 13 squared, the radar radius; points beyond it are dropped unless edge is set.
         if (dist >= 169) {
            if (!edge) {
               return;
            }

            // pin the dot onto the radar's rim
            x = x * 14 / decodeBits(dist);
            y = y * 14 / decodeBits(dist);
         }

         // Offsets place the 3 px dot centred on the radar at (21, 193), drawn in drawSprites.
         x += 5;
         y += 5;
         x += 15;
         y += 187;
         width = 3;
         height = 3;
      }

      graphics.fillRect(x, y, width, height);
   }

   private static void drawArrow(int kShowBar, int targetY, boolean drawCursor, boolean CONST_FALSE, boolean text, boolean withLabel) {
      if (!gameOver && gameState != 10) {
         // True only when no bit above the low five is set.
         boolean maxArmy = (cursorFlags | 31) == 31;
         boolean hasTarget = (cursorFlags & 2) == 2 && active;
         boolean bossWin = (cursorFlags & 16) == 16 && (player.kinds[0] != 4 || (player.flags & 2048) == 0);
         if (withLabel && maxArmy && (hasTarget || bossWin)) {
            return;
         }

         int y = 12;
         int height = 180;
         // Visible height in 8.8 fixed point: 180 << 8 is 46080, and 168 << 8 is 43008 when the
         // upper bar is shown.
         int f = 46080;
         if (castProgress >= 0 || actionTimer > 0 && blockState == 0) {
            y = 24;
            height = 168;
            f = 43008;
         }

         // 22528 is 88 << 8, half the 176 px width.
         int centerX = scrollX3 + 22528;
         int centerY = scrollY3 + f / 2;
         int dx = kShowBar - centerX;
         int dy = targetY - centerY;
         if (Math.abs(dx) < 22528 && Math.abs(dy) < f / 2) {
            // target is on screen: draw the marker above it
            graphics.setClip(0, y, 176, height);
            // The table index wraps every 64 ticks of animTick2.
            int lift = 8 * lookupTable(animTick2 << 2 & 255) / 3;
            int px = (kShowBar >> 8) + offsetX;
            int py = (targetY - lift >> 8) + offsetY - 16;
            if (drawCursor) {
               if ((state != 8 || (cursorFlags & 2) == 0 || (cursorFlags & 4) != 0) && state != 88) {
                  for (int c = 0; c < 8; c++) {
                     graphics.setColor(10027161);
                     graphics.drawLine(px - (8 - c) / 3, py + c, px, py + c);
                     graphics.setColor(13369565);
                     graphics.drawLine(px + 1, py + c, px + 1 + (8 - c) / 3, py + c);
                     graphics.setColor(14483660);
                     graphics.drawLine(px - (8 - c) / 3, py - c, px, py - c);
                     graphics.setColor(16738047);
                     graphics.drawLine(px + 1, py - c, px + 1 + (8 - c) / 3, py - c);
                  }
               }
            } else if (!CONST_FALSE) {
               // Filled with whatever colour the caller last set.
               int top = py - 6;

               for (int r = 0; r < 12; r++) {
                  graphics.drawLine(px - (12 - r) / 3, top + r, px + (12 - r) / 3, top + r);
               }
            }

            return;
         }

         // target is off screen: point at it from the screen border
         if (!cutscene && !text) {
            // Compares slopes to pick the top or bottom border versus a side border.
            if (Math.abs(dx / 180) < Math.abs(dy / 176)) {
               // dy is at least 176 in size on this branch, so the divisor is non-zero; the long
               // math keeps the product from overflowing, and 78 keeps the 10 px arrow inside the
               // screen.
               int aHalf = (int)(88L + 78L * dx * 176L / Math.abs(dy * 180));
               int aRect;
               int dir;
               if (dy > 0) {
                  aRect = y + height - 10 - 1;
                  dir = 1;
               } else {
                  aRect = y + 10;
                  dir = -1;
               }

               for (int p = 0; p < 10; p++) {
                  graphics.drawLine(aHalf - (10 - p), aRect + p * dir, aHalf + (10 - p), aRect + p * dir);
               }

               graphics.setColor(16777215);
               graphics.drawLine(aHalf - 10, aRect, aHalf, aRect + dir * 10);
               graphics.drawLine(aHalf + 10, aRect, aHalf, aRect + dir * 10);
               graphics.drawLine(aHalf - 10, aRect, aHalf + 10, aRect);
               if (withLabel) {
                  font.setStyle(1);
                  if ((actorD == null || (player.flags & 512) == 0 || active2) && (active || (player.flags & 4) == 0)) {
                     if (dir == 1) {
                        font.drawStringById(graphics, 45, aHalf, aRect - 1, 33);
                        return;
                     }

                     font.drawStringById(graphics, 45, aHalf, aRect + 1, 17);
                     return;
                  }
               }
            } else {
               // On this branch dx is far enough from zero that dx * 176 cannot be zero.
               int aRect = (int)(height / 2 + y + (long)((height - 20) / 2) * dy * height / Math.abs(dx * 176));
               int o;
               int dir;
               if (dx > 0) {
                  o = 165;
                  dir = 1;
               } else {
                  o = 10;
                  dir = -1;
               }

               for (int q = 0; q < 10; q++) {
                  graphics.drawLine(o + q * dir, aRect - (10 - q), o + q * dir, aRect + (10 - q));
               }

               graphics.setColor(16777215);
               graphics.drawLine(o, aRect - 10, o + dir * 10, aRect);
               graphics.drawLine(o, aRect + 10, o + dir * 10, aRect);
               graphics.drawLine(o, aRect - 10, o, aRect + 10);
               if (withLabel) {
                  font.setStyle(1);
                  if ((actorD == null || (player.flags & 512) == 0 || active2) && (active || (player.flags & 4) == 0)) {
                     if (dir == 1) {
                        font.drawStringById(graphics, 45, o - 1, aRect, 10);
                        return;
                     }

                     font.drawStringById(graphics, 45, o + 1, aRect, 6);
                  }
               }
            }
         }
      }
   }

   private static void drawHealthBar(Actor actor) {
      int x = (actor.posX >> 8) + offsetX;
      // Clamped to at least 16; the next check then lifts 16 to 24 so the bar and label stay below
      // the top band.
      int y = Math.max((actor.posY - actor.stats[9] >> 8) + offsetY, 16);
      if (y - 4 <= 12) {
         y += 12 - y + 12;
      }

      int amount = armyCount;
      int frame;
      int color;
      if (actor.kinds[0] == 4) {
         frame = 62;
         color = 255;
      } else {
         if (actor.kinds[0] == 6) {
            amount <<= 1;
            frame = 65;
         } else {
            frame = 64;
         }

         color = 16746029;
      }

      // 500 points fill 12 px, so 1500 reach the 36 px cap; kind 6 doubles the amount and caps at
      // 750.
      int width2 = amount * 12 / 500;
      if (width2 > 36) {
         width2 = 36;
      }

      graphics.setColor(16777215);
      graphics.fillRect(x - 18 - 1, y - 3, 38, 6);
      graphics.setColor(color);
      graphics.fillRect(x - 18, y - 2, width2, 4);
      // Records the label top for other code to read.
      bgIndex = y - 11;
      font.drawStringById(graphics, frame, x, y - 4, 33);
   }

   static void addMessage(String text, int type, boolean force) {
      // A forced message overwrites the head slot and restarts its timer; it grows the queue only
      // when empty.
      if (force) {
         messageAge = 0;
         messages[0] = text;
         messageFlags[0] = type;
         if (messageCount == 0) {
            messageCount = 1;
         }

         redrawFlags |= 1;
      } else {
         messageCount++;

         // The queue keeps at most five messages, dropping the oldest first.
         for (; messageCount > 5; removeFirstMessage()) {
         }

         messages[messageCount - 1] = text;
         messageFlags[messageCount - 1] = type;
         if (messageCount == 1) {
            messageAge = 0;
            redrawFlags |= 1;
         }
      }
   }

   private static void removeFirstMessage() {
      if (messageCount > 0) {
         messageCount--;

         // Shifts all five slots regardless of count, so the last slot keeps a stale copy.
         for (int i = 1; i < 5; i++) {
            messages[i - 1] = messages[i];
            messageFlags[i - 1] = messageFlags[i];
         }

         redrawFlags |= 1;
      }
   }

   private static void clearMessages() {
      while (messageCount > 0) {
         removeFirstMessage();
      }
   }

   private static void drawPointer(int posX, int posY, boolean animated, int height, int circleColor, int color) {
      graphics.setColor(color);
      // Height is signed; a negative value flips the pointer, and every ±1 term follows that sign.
      int m = height / 2 + (height >= 0 ? 1 : -1);
      posY -= m;
      graphics.drawLine(posX - height / 2, posY, posX + height / 2, posY);
      graphics.drawLine(posX - height / 2 - (height >= 0 ? 1 : -1), posY, posX, posY + m);
      graphics.drawLine(posX + height / 2 + (height >= 0 ? 1 : -1), posY, posX, posY + m);
      posY += height >= 0 ? 1 : -1;
      graphics.setColor(circleColor);
      int trianglePadding = height - 2 * (height >= 0 ? 1 : -1);
      int m2 = m - (trianglePadding >= 0 ? 1 : -1);

      // Uses != so the fill runs either way; a height of ±2 draws no fill.
      for (int i = 0; i != trianglePadding; i += trianglePadding >= 0 ? 1 : -1) {
         graphics.drawLine(
            posX + i - trianglePadding / 2, posY, posX + i - trianglePadding / 2, posY + trianglePadding - m2 - Math.abs(i - trianglePadding / 2) * (trianglePadding >= 0 ? 1 : -1)
         );
      }
   }

   private static void drawFrame() {
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(0);
      // Clears the 12 px top bar and the 16 px row below it; the bottom band runs from 179 to 208.
      graphics.fillRect(0, 0, 176, 12 + 16);
      graphics.fillRect(0, 179, 176, 29);
      if (!confirmed || blockState != -1) {
         drawSoftKeys(-1, -1, 41);
      }

      // Leaves rows 12 to 191 drawable, the same area drawArrow assumes by default.
      graphics.setClip(0, 12, 176, 180);
   }
}
