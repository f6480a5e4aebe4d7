import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[] frameData;

    static short[] animFrames;

    static short[] animSequences;

    static short[] colTable;

    static short[] actorData;

    static int gameState;

    static boolean running = true;

    static Graphics graphics = null;

    private static byte[] keyStates;

    private static long frameTime;

    static boolean paused4;

    static int[][] cellInfo;

    static int[][] cachedRects;

    private static short[][] table3;

    static short[][] objectData;

    static Sprite[] sprites;

    static Actor player;

    static byte currentLevel;

    static byte cursorX;

    static boolean ammoEmpty;

    private static long lastHitTime;

    static final int[] spawnPoints;

    public static int redrawFlags = 0;

    static boolean cutscene;

    static final byte[] counters;

    static final Actor[] slots;

    static int actorCount;

    static final Actor[] items;

    static int scrollX;

    static int scrollY;

    private static int miniMapW;

    private static int attackTimer;

    private static int fadeValue;

    private static int camX;
    private static int camY;
    private static int camW;
    private static int camH;

    private static byte ammo;

    private static short chargeThreshold;

    private static Actor cursorTarget;

    private static Sprite cachedSprite;

    private static byte[] bufferA;

    private static byte[] bufferB;

    private static byte[] bufferC;

    private static int chunkTilesW;

    private static int chunkTilesH;

    private static int chunkSize;

    static byte[] tileMap;

    static int mapWidth;

    private static int chunksH;

    private static int mapWidth2;

    private static int mapHeight;

    private static int[] bucketHeads;

    private static int freeHead;

    // Each entry packs the previous slot in bits 8-15 and the next slot in bits 0-7.
    private static int[] links;

    private static Actor[] actorSlots;

    private static Image offscreenImage;

    static Graphics backBuffer;

    private static int highlightX;

    private static int highlightY;

    private static int fadeStep;

    private static int prevPlayerY;

    private static int fadeCount;

    private static int lastMapId;

    private static int[] colorPalette;

    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    private static int scaleX;
    private static int scaleY;

    private static int[] tmpPoints;

    static int scrollX2;
    static int scrollY2;

    static int scrollX3;
    static int scrollY3;

    private static int cameraTargetX;
    private static int cameraTargetY;

    private static int cameraVelX;
    private static int cameraVelY;

    private static byte cameraMode2;

    static Actor focus;

    private static int tileColor(int x, int y) {
        return (tileMap[cellIndex(x, y)] >> 5 & 7) + currentLevel * 7;
    }

    static int getTerrainAt(int x, int y) {
        if (x >= 0 && y >= 0) {
            // World coordinates are 8.8 fixed point, and a tile is 12 px. Anything off the map or
            // at a negative position reads as terrain 3.
            int tx = (x >> 8) / 12, ty = (y >> 8) / 12;
            if (tx >= chunkTilesW * mapWidth || ty >= chunkTilesH * chunksH)
                return 3;
            int mx = tx / chunkTilesW, my = ty / chunkTilesH;
            int lx = tx % chunkTilesW, ly = ty % chunkTilesH;
            // The low five bits of a tileMap byte select a chunk, and bits 5-7 feed tileColor.
            int cray = tileMap[mx + my * mapWidth] & 31;
            // Four 2-bit values per byte, with the first one in the top bits. For example, index 6
            // reads byte 1 and shifts by (3 - 2) * 2 = 2.
            int px = bufferA[(lx + ly * chunkTilesW + cray * chunkSize) / 4];
            int shift = 3 -
                    ((lx + ly * chunkTilesW + cray * chunkSize) & 3);
            return px >> (shift << 1) & 3;
        } else
            return 3;
    }

    private static void updateActors(int pass) {
        int head = bucketHeads[pass];
        if (head == 0)
            return;
        int cur = head;
        // Entries flagged 1024 are all updated before the rest, whatever their position in the
        // sorted order. Both loops stop on returning to head.
        do {
            Actor obj = actorSlots[cur];
            if ((obj.flags & 1024) == 1024) {
                // While aiming in a cutscene with a full charge, each actor is updated between
                // drawCrosshair and detectTargetColor.
                if (cutscene && fadeValue == 0) {
                    if (pass == 1)
                        if (keyStates[6] > 0) {
                            if (!ammoEmpty) {
                                if (player.charge >= chargeThreshold) {
                                    drawCrosshair();
                                    obj.update();
                                    detectTargetColor(obj);
                                } else
                                    obj.update();
                            } else
                                obj.update();
                        } else
                            obj.update();
                    else
                        obj.update();
                } else
                    obj.update();
            }
        } while ((cur = links[cur] & 255) != head);

        // cur equals head again here, so this walk covers the whole list a second time. The player
        // is never updated in a cutscene, and never while flag 256 is set.
        do {
            Actor obj = actorSlots[cur];
            if (obj == player && (player.flags & 1024) != 1024) {
                if ((player.flags & 256) == 0 && !cutscene)
                    player.update();
            } else if ((obj.flags & 1024) == 0) {
                if (cutscene && fadeValue == 0) {
                    if (pass == 1)
                        if (keyStates[6] > 0) {
                            if (!ammoEmpty) {
                                if (player.charge >= chargeThreshold) {
                                    drawCrosshair();
                                    obj.update();
                                    detectTargetColor(obj);
                                } else
                                    obj.update();
                            } else
                                obj.update();
                        } else
                            obj.update();
                    else
                        obj.update();
                } else
                    obj.update();
            }
        } while ((cur = links[cur] & 255) != head);

        // A shot fires once per pass, after all updates, so cursorTarget holds the last actor that
        // detectTargetColor saw. Without a target an effect is placed at the centre of the camera
        // rectangle.
        if (cutscene && pass == 1 && fadeValue == 0 && keyStates[6] > 0) {
            if (!ammoEmpty && player.charge >= chargeThreshold) {
                if (cursorTarget != null) {
                    cursorTarget.handleEvent(10246, player);
                } else {
                    addEffect(scrollX3 + camX + camW / 2, scrollY3 + camY +
                            camH / 2, 0);
                }
                ammo--;
                player.charge = 0;
                if (ammo == 0) {
                    ammoEmpty = true;
                }
                attackTimer = 36;
                player.velX = 0;
                player.velY = 0;
                redrawFlags |= 4;
            }
        }
    }

    private static void releaseActorSlots() {
        actorSlots = null;
        links = null;
    }

    /**
     * Inserts into a circular list kept in ascending getCenterY order. The new slot goes before
     * the first entry with an equal or greater key, so ties land ahead of older entries. If no
     * entry qualifies the walk returns to head and the slot becomes the tail. Returns 0 when no
     * slot is free; slot 0 is never handed out, since 0 marks an empty bucket.
     */
    static byte insertActor(byte bucket, Actor obj) {
        if (freeHead == 0)
            return 0;
        int newSlot = freeHead;
        // While a slot is free, its links entry holds the next free slot directly rather than a
        // packed pair.
        freeHead = links[freeHead];
        actorSlots[newSlot] = obj;
        int head = bucketHeads[bucket];
        if (head == 0) {
            bucketHeads[bucket] = newSlot;
            links[newSlot] = newSlot << 8 | newSlot;
        } else {
            int key = obj.getCenterY();
            int cur = head;
            int prev;
            do {
                if (actorSlots[cur].getCenterY() >= key) {
                    if (cur == head)
                        bucketHeads[bucket] = newSlot;
                    break;
                }
            } while ((cur = links[cur] & 255) != head);
            prev = links[cur] >>> 8;
            links[prev] = (links[prev] & 65280 | newSlot);
            links[cur] = (newSlot << 8 | links[cur] & 255);
            links[newSlot] = prev << 8 | cur;
        }
        return (byte) newSlot;
    }

    /**
     * Moves one slot to keep its bucket sorted by posY after the actor moved. Lists of one or two
     * entries are skipped, because there prev equals next.
     */
    private static void relinkActor(byte bucket, byte slot) {
        int link = links[slot];
        int next = link & 255;
        int prev = link >>> 8;
        if (prev != next) {
            int key = actorSlots[slot].posY;
            int head = bucketHeads[bucket];
            // The slot moved up: it is unlinked, then the walk goes backwards until it finds an
            // entry not above the key. Passing the head makes the slot the new head, and the old
            // tail becomes its predecessor.
            if (slot != head && actorSlots[prev].posY > key) {
                links[prev] = (links[prev] & 65280 | next);
                links[next] = (prev << 8 | links[next] & 255);
                while (actorSlots[prev].posY > key) {
                    if (prev == head) {
                        bucketHeads[bucket] = slot;
                        prev = links[head] >>> 8;
                        break;
                    }
                    prev = links[prev] >>> 8;
                }
                next = links[prev] & 255;
                links[prev] = (links[prev] & 65280 | slot);
                links[next] = (slot << 8 | links[next] & 255);
                links[slot] = prev << 8 | next;
            } else if (next != head && actorSlots[next].posY < key) {
                links[prev] = (links[prev] & 65280 | next);
                links[next] = (prev << 8 | links[next] & 255);
                // If the moving slot was the head, head must advance before the walk, or the
                // walk's stop test would compare against an unlinked slot.
                if (slot == bucketHeads[bucket])
                    head = bucketHeads[bucket] = next;
                while (actorSlots[next].posY < key) {
                    next = links[next] & 255;
                    if (next == head)
                        break;
                }
                // From here the names swap roles: prev holds the first entry not below the key and
                // next the entry before it, so the slot goes between them.
                prev = next;
                next = links[prev] >>> 8;
                links[next] = (links[next] & 65280 | slot);
                links[prev] = (slot << 8 | links[prev] & 255);
                links[slot] = next << 8 | prev;
            }
        }
    }

    static void removeActor(byte bucket, byte slot) {
        if (bucket < 0 || slot == 0)
            return;
        int link = links[slot];
        int next = link & 255;
        int prev = link >>> 8;
        // A slot whose prev is itself is the only entry, so the bucket becomes empty.
        if (prev == slot) {
            bucketHeads[bucket] = 0;
        } else {
            links[prev] = (links[prev] & 65280 | next);
            links[next] = (prev << 8 | links[next] & 255);
            if (slot == bucketHeads[bucket])
                bucketHeads[bucket] = next;
        }
        // The freed slot is pushed onto the free list, so the next insertActor reuses it first.
        links[slot] = freeHead;
        freeHead = slot;
    }

    private static void renderMapImage() {
        int y;
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(192, 192);
            backBuffer = offscreenImage.getGraphics();
            System.gc();
        }
        if (fadeCount != 1) {
            // 45056 and 39936 are 176 and 156 px in 8.8. The scale is 256 (one pixel per tile) at
            // most. For a map 352 tiles wide it is 128, so two tiles share each pixel.
            scaleX = 45056 / (mapWidth * chunkTilesW);
            scaleY = 39936 / (chunksH * chunkTilesH);
            if (scaleX > 256)
                scaleX = 256;
            if (scaleY > 256)
                scaleY = 256;
            int chunksPerRow = 192 / chunkTilesW;
            for (int i = 0; i < bufferB.length / chunkSize; i++) {
                int xx = i % chunksPerRow;
                int yy = i / chunksPerRow;
                int baseX = xx * chunkTilesW;
                int baseY = yy * chunkTilesH;
                for (int cx = 0; cx < chunkTilesW; cx++) {
                    for (y = 0; y < chunkTilesH; y++) {
                        int index = bufferB[i * chunkSize + cx + y * chunkTilesW] &
                                255;
                        int col = bufferA[index / 4];
                        int color = colorPalette[col >> (3 - (index & 3) << 1) & 3];
                        backBuffer.setColor(color);
                        backBuffer.fillRect(baseX + cx * scaleX / 256, baseY +
                                y * scaleY / 256, 1, 1);
                    }
                }
            }
        }
        // Clearing the highlight forces updateMapView to repaint the whole 16x16 area next time.
        highlightX = -1;
        highlightY = -1;
    }

    private static void redrawRegion(int x1, int y1, int x2, int y2) {
        // Clamped to the map size in tiles. The clip is reset because drawTile narrows it.
        if (x2 > mapWidth * chunkTilesW)
            x2 = mapWidth * chunkTilesW;
        if (y2 > chunksH * chunkTilesH)
            y2 = chunksH * chunkTilesH;
        if (x1 == x2 || y1 == y2)
            return;
        backBuffer.setClip(0, 0, 192, 192);
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++)
                drawTile(x, y);
        }
    }

    private static void updateMapView() {
        if (cutscene) {
            // In a cutscene, tiles are drawn straight at view-relative offsets. The +2 covers
            // partial tiles at both edges of the window.
            int startX = (scrollX + scrollX2) / 12;
            int startY = (scrollY + scrollY2) / 12;
            int endX = startX + (miniMapW - 1) / 12 + 2;
            int endY = startY + (miniMapW - 1) / 12 + 2;
            for (int x = startX; x < endX; x++) {
                for (int y = startY; y < endY; y++) {
                    if (x < 0 || y < 0)
                        continue;
                    drawTile(x, y);
                }
            }
            return;
        }
        if (fadeCount != lastMapId) {
            highlightX = -1;
            highlightY = -1;
            renderMapImage();
            lastMapId = fadeCount;
        }
        if (fadeCount == 22)
            return;
        // Outside cutscenes the 192x192 image is a ring buffer of 16x16 tiles. drawTile puts tile
        // x at x % 16 * 12, so scrolling only repaints the newly exposed column strip and row
        // strip.
        int curX = scrollX2;
        int curY = scrollY2;
        int tx = curX / 12;
        int ty = curY / 12;
        int px = fadeStep / 12;
        int py = prevPlayerY / 12;
        if (tx == highlightX && ty == highlightY) {
            fadeStep = curX;
            prevPlayerY = curY;
            return;
        }
        // With no previous position, or after a jump of 16 tiles or more, no part of the buffer is
        // valid, so everything is redrawn.
        if (highlightX == -1 && highlightY == -1 || Math.abs(tx - px) >= 16 ||
                Math.abs(ty - py) >= 16)
            redrawRegion(tx, ty, tx + 16, ty + 16);
        else {
            int prevCrossX = curX >= fadeStep ? px : tx;
            int prevCrossY = curY >= prevPlayerY ? py : ty;
            int pmnX = tx + px - prevCrossX;
            int pmnY = ty + py - prevCrossY;
            int mx1 = fadeStep < curX ? prevCrossX + 16 : prevCrossX;
            int mx2 = (mx1 - prevCrossX) + pmnX;
            // If the strip has zero width but the view did move, it is widened by one tile toward
            // the movement so the edge is still repainted.
            if (mx1 == mx2)
                if (curX > fadeStep)
                    mx1--;
                else if (curX < fadeStep)
                    mx2++;
            int py1 = prevPlayerY <= curY ? pmnY : prevCrossY;
            redrawRegion(mx1, py1, mx2, py1 + 16);
            int px1 = tx + px - prevCrossX;
            int px2 = prevCrossX + 16;
            int py2 = prevPlayerY < curY ? prevCrossY + 16 : prevCrossY;
            int py3 = prevPlayerY < curY ? pmnY + 16 : pmnY;
            if (py2 == py3)
                if (curY > prevPlayerY)
                    py2--;
                else if (curY < prevPlayerY)
                    py3++;
            redrawRegion(px1, py2, px2, py3);
        }
        highlightX = tx;
        highlightY = ty;
        fadeStep = curX;
        prevPlayerY = curY;
    }

    private static void drawTile(int x, int y) {
        int tile = -1, mirror = 0;

        if (x < mapWidth * chunkTilesW && x >= 0 &&
                y < chunksH * chunkTilesH && y >= 0) {
            int cx = x / chunkTilesW, cy = y / chunkTilesH;
            int lx = x % chunkTilesW, ly = y % chunkTilesH;
            int cray = tileMap[cx + cy * mapWidth] & 31;
            int local = lx + ly * chunkTilesW;
            tile = bufferB[cray * chunkSize + local] & 255;
            // Two flip bits per tile, four tiles per byte
            mirror = bufferC[cray * (chunkSize / 4) + local / 4] >>> (3 - local % 4 << 1) & 3;
        }
        int offsetX, offsetY;
        int x2 = x * 12, y2 = y * 12;
        if (!cutscene) {
            offsetX = x % 16 * 12;
            offsetY = y % 16 * 12;
        } else {
            offsetX = x2 - (scrollX + scrollX2);
            offsetY = y2 - (scrollY + scrollY2);
        }
        int offsetX2 = x2 - offsetX, offsetY2 = y2 - offsetY;
        if (tile == -1) {
            backBuffer.setColor(12303325);
            backBuffer.fillRect(offsetX, offsetY, 12, 12);
        } else {
            if ((mirror & 1) != 0)
                offsetX += 12;
            if ((mirror & 2) != 0)
                offsetY += 12;
            cachedSprite.paintTile(backBuffer, tile, offsetX, offsetY, mirror, 0, 0);
        }
        if (table3 == null)
            return;
        short[][] table = table3;
        int cray = cellIndex(x2 << 8, y2 << 8);
        int tile2 = tileMap[cray] & 31;
        if (table[tile2] == null)
            return;
        Sprite[] sprite = sprites;
        byte level = currentLevel;
        Sprite spr = sprite[18];
        int spX = cellToX(cray), spY = cellToY(cray);
        // Decorations are clipped to this tile's 12x12 cell, so one that spans several tiles is
        // repainted piece by piece with each tile.
        backBuffer.setClip(x2 - offsetX2, y2 - offsetY2, 12, 12);
        // Entries of five: x, y, frame, flip, owning cell (negative for any cell)
        for (int i = 0; i < table[tile2].length; i += 5) {
            short owner;
            if ((owner = table[tile2][i + 4]) < 0 || owner == cray) {
                x = table[tile2][i] + spX;
                y = table[tile2][i + 1] + spY;
                short frame = table[tile2][i + 2];
                short flip = table[tile2][i + 3];
                byte w = spr.frameWidths[frame];
                byte h = spr.frameHeights[frame];
                // Frames whose box misses the cell are skipped.
                if (x < x2 + 12 && x + w > x2 && y < y2 + 12 && y + h > y2)
                    spr.paintFrame(backBuffer, frame, x - offsetX2, y - offsetY2,
                            flip);
            }
        }
        backBuffer.setClip(0, 0, 192, 192);
    }

    private static void blitOffscreen(int x, int y, int w, int h, int mx, int my) {
        if (x < 0) {
            w += x;
            x = 0;
        }
        // The visible area spans x 0..clipWidth and y clipY..clipY+clipHeight. Anchor 20 is TOP |
        // LEFT.
        if (y < clipY) {
            h = h - clipY + y;
            y = clipY;
        }
        if (x + w > 0 + clipWidth)
            w = 0 + clipWidth - x;
        if (y + h > clipY + clipHeight)
            h = clipY + clipHeight - y;
        if (w > 0 && h > 0) {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(offscreenImage, mx, my, 20);
        }
    }

    /**
     * Draws into the ring buffer. A sprite that crosses the wrap seam is painted up to four times,
     * shifted by 192 px per axis, each time clipped to one quadrant.
     */
    static void drawWrapped(Sprite spr, int frame, int pallete, int x, int y, int i) {
        spr.getFrameBounds(tmpPoints, frame, 0, x, y, 0, 0, 0);
        int offsetX2 = scrollX2 / 12 * 12;
        int offsetY2 = scrollY2 / 12 * 12;
        int minX = (tmpPoints[0] >> 8) - offsetX2,
                minY = (tmpPoints[1] >> 8) - offsetY2;
        int drawX = (x >> 8) - offsetX2, drawY = (y >> 8) - offsetY2;

        // The tile-aligned view origin modulo 192 gives where the view's top-left sits inside the
        // buffer.
        int mx = offsetX2 % 192;
        int my = offsetY2 % 192;
        drawX += mx;
        drawY += my;
        int max2X = minX + (tmpPoints[2] - tmpPoints[0] >> 8),
                max2Y = minY + (tmpPoints[3] - tmpPoints[1] >> 8);
        int mt2 = 192 - mx;
        int mb2 = 192 - my;
        if (minX < mt2 && minY < mb2) {
            backBuffer.setClip(mx, my, mt2, mb2);
            spr.paintAnimFrame(backBuffer, frame, 0, drawX, drawY, 0, 0, 0);
        }
        if (max2X > mt2 && minY < mb2) {
            backBuffer.setClip(0, my, mx, mb2);
            spr.paintAnimFrame(backBuffer, frame, 0, drawX - 192, drawY, 0, 0, 0);
        }
        if (max2X > mt2 && max2Y > mb2) {
            backBuffer.setClip(0, 0, mx, my);
            spr.paintAnimFrame(backBuffer, frame, 0, drawX - 192, drawY - 192, 0, 0, 0);
        }
        if (minX < mt2 && max2Y > mb2) {
            backBuffer.setClip(mx, 0, mt2, my);
            spr.paintAnimFrame(backBuffer, frame, 0, drawX, drawY - 192, 0, 0, 0);
        }
        backBuffer.setClip(0, 0, 192, 192);
    }

    /**
     * Draws i parallel lines, each one shifted 1 px right and half a pixel down, then repeats them
     * across the wrap seams like drawWrapped.
     */
    static void drawLineWrapped(int mx, int my, int ax, int ay, int i, int color) {
        int offsetX = scrollX2 / 12 * 12;
        int offsetY = scrollY2 / 12 * 12;
        int x1 = (mx >> 8) - offsetX, y1 = (my >> 8) - offsetY;

        int mx1 = offsetX % 192;
        int my1 = offsetY % 192;
        x1 += mx1;
        y1 += my1;
        int x2 = x1 + (ax - mx >> 8);
        int y2 = y1 + (ay - my >> 8);
        backBuffer.setColor(color);
        backBuffer.setClip(mx1, my1, 192 - mx1, 192 - my1);
        for (int m = 0; m < i; m++) {
            backBuffer.drawLine(x1 + m, y1 + m / 2, x2 + m, y2 + m / 2);
        }
        if (x1 > 192 - mx1 || x2 > 192 - mx1) {
            backBuffer.setClip(0, my1, mx1, 192 - my1);
            for (int m = 0; m < i; m++) {
                backBuffer.drawLine(x1 + m - 192, y1 + m / 2, x2 + m - 192, y2 +
                        m / 2);
            }
            if (y1 > 192 - my1 || y2 > 192 - my1) {
                backBuffer.setClip(0, 0, mx1, my1);
                for (int m = 0; m < i; m++) {
                    backBuffer.drawLine(x1 + m - 192, y1 + m / 2 - 192, x2 + m -
                            192, y2 + m / 2 - 192);
                }
            }
        }
        if (y1 > 192 - my1 || y2 > 192 - my1) {
            backBuffer.setClip(mx1, 0, 192 - mx1, my1);
            for (int m = 0; m < i; m++) {
                backBuffer.drawLine(x1 + m, y1 + m / 2 - 192, x2 + m, y2 + m / 2 -
                        192);
            }
        }
        backBuffer.setClip(0, 0, 192, 192);
    }

    private static boolean isVisiblePoint(int x, int y) {
        // 45056 and 46080 are 176 and 180 px in 8.8. Points on the view edge count as outside.
        if (x < scrollX3 + 45056 &&
                y < scrollY3 + 46080 &&
                x > scrollX3 && y > scrollY3) return true;
        return false;
    }

    /**
     * bounds[2] and bounds[3] are subtracted from the position to get the left and top edges, and
     * bounds[4] and bounds[5] are added as the extent. In a cutscene the camera rectangle replaces
     * the full view.
     */
    public static boolean isActorVisible(Actor px) {
        if (!cutscene)
            return (px.posX - px.bounds[2] + px.bounds[4] > scrollX3 &&
                    px.posY - px.bounds[3] + px.bounds[5] > scrollY3 &&
                    px.posX - px.bounds[2] < scrollX3 + 45056 &&
                    px.posY - px.bounds[3] < scrollY3 + 46080);
        else
            return (px.posX - px.bounds[2] + px.bounds[4] > scrollX3 + camX &&
                    px.posY - px.bounds[3] + px.bounds[5] > scrollY3 + camY &&
                    px.posX - px.bounds[2] < scrollX3 + camX + camW &&
                    px.posY - px.bounds[3] < scrollY3 + camY + camH);
    }

    private static void setCamera(int x, int y) {
        scrollX3 = x;
        scrollY3 = y;
        scrollX3 = Math.max(0, scrollX3);
        scrollY3 = Math.max(0, scrollY3);
        // Shift binds looser than minus, so this is (mapWidth2 - 177) << 8. On a map narrower than
        // 177 px the min wins and the scroll goes negative.
        scrollX3 = Math.min(scrollX3, mapWidth2 - 176 - 1 << 8);
        scrollY3 = Math.min(scrollY3, mapHeight - 180 - 1 << 8);
        scrollX2 = scrollX3 >> 8;
        scrollY2 = scrollY3 >> 8;
        cameraTargetX = scrollX3;
        cameraTargetY = scrollY3;
        cameraVelX = 0;
        cameraVelY = 0;
        // Forces a full ring-buffer redraw. In state 6 the redraw is left for later.
        highlightX = -1;
        highlightY = -1;
        if (gameState == 6) return;
        updateMapView();
    }

    private static void updateCameraTarget() {
        if (cameraMode2 == 3 || cameraMode2 == 2)
            return;
        // In mode 0 the target stops moving while the player is idle and flag 8 is clear. Modes 2
        // and 3 leave the target untouched.
        if (cameraMode2 == 0 && (player.flags & 8) == 0 && player.velX == 0 &&
                player.velY == 0) {
            cameraVelX = 0;
            cameraVelY = 0;
            return;
        }
        int speed;
        if ((focus.flags & 3) == 3)
            speed = focus.moveSpeed * 12 / 12 * 10 /
                    Actor.typeStats[0][6];
        else
            speed = 10;
        cameraVelX = focus.velX >> 8;
        cameraVelX *= 12;
        cameraVelX /= 12;
        cameraVelY = focus.velY >> 8;
        cameraVelY *= 12;
        cameraVelY /= 12;
        // For 200 ms after the last hit there is no look-ahead.
        if (focus == player && frameTime - lastHitTime >= 0L &&
                frameTime - lastHitTime < 200L) {
            speed = 0;
            cameraVelX = 0;
            cameraVelY = 0;
        }
        int dx = lookupTable(256 - (focus.facing[1] << 4));
        int dy = lookupTable(64 - (256 - (focus.facing[1] << 4)));
        int ox = 0, oy = 0;
        // Pushes the target 12 px (3072) toward the facing side.
        if (dx != 0)
            ox = ((dx >= 0) ? 1 : -1) * 3072;
        if (dy != 0)
            oy = ((dx >= 0) ? 1 : -1) * 3072;
        // 176 << 7 is half the 176 px view width in 8.8, so the focus sits at the centre before
        // the look-ahead is added.
        cameraTargetX = ox + focus.getCenterX() - (176 << 7) + speed * 12 / 12 * 176 * dx / 50;
        cameraTargetY = oy + focus.getCenterY() - (180 << 7) + speed * 12 / 12 * 180 * dy / 50;
    }

    private static void centerCameraOn(Actor px) {
        int x1 = px.getCenterX();
        int y1 = px.getCenterY();
        int plax = player.posX;
        int play = player.posY;
        // Aims at the midpoint between the actor and the player. The view origin is then kept
        // within 164 px (176 - 12) of the player horizontally and 168 px vertically.
        cameraTargetX = ((x1 + plax) / 2) - (176 << 7);
        cameraTargetY = ((y1 + play) / 2) - (180 << 7);
        cameraTargetX = Math.min(cameraTargetX, plax + 45056 - 3072);
        cameraTargetY = Math.min(cameraTargetY, play + 46080 - 3072);
        cameraTargetX = Math.max(cameraTargetX, plax - 45056 + 3072);
        cameraTargetY = Math.max(cameraTargetY, play - 46080 + 3072);
        cameraVelX = 0;
        cameraVelY = 0;
    }
}
