import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int baseSize = 100;
    
    static byte[] frameData;
    static short[] colTable;
    static short[] animSequences;
    private static short[] weaponDamage;
    static short[] hitBoxes;
    static short[] actorData;
    private static short[] cellData;

    static int gameState;
    
    static boolean running = true;
    static Graphics graphics = null;
    static long frameTick = 0L;
    static long lastTime = 0L;
    static int[][] cellInfo;
    static short[][] objectData;
    private static short[][] flagSlots;
    private static short[][] barrierSlots;
    private static short[][] table7;
    static short[][] fenceSlots;
    static int cameraMode3;
    static short[][] actorFrames;
    static Sprite[] spriteTable;
    static int cooldown;
    static int offsetX;
    static int offsetY;
    static Actor player;
    static Actor activeSprite;
    static Actor actorD;
    static boolean active2;
    static final int[] spawnPoints;
    static final short[] bonusTable;
    static int selectedIndex;
    static boolean bossActive;
    static boolean confirmed;
    static boolean cutscene;

    private static final byte[] flagBits;

    static final Actor[] actorLists;
    private static int[] counts;
    private static int[] killCounts;
    private static int spawnDelay;
    public static int anim;
    private static int aggression;
    private static int routeLength;
    private static short[] currentRoute;
    private static int spawnCounter;
    // six ints per projectile: x, y, dx, dy, weapon type, distance travelled
    private static final int[] movers;
    private static final Actor[] moverOwners;
    // four ints per effect: x, y, kind, age
    private static final int[] effects;

    private static Sprite cachedSprite;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static byte[] bufferC;
    static int cellW;
    static int cellH;
    static byte[] tileMap;
    static int mapWidth;
    static int scrollX2;
    static int scrollY2;
    static int scrollX3;
    static int scrollY3;
    
    /**
     * Adds one group-3 actor at the waypoint of a random spawn route nearest the player (or the
     * cutscene point), entering through an open exit out of view. Returns true only when an
     * attempt was started and given up. Returns false when an actor was placed or nothing was
     * tried.
     */
    private static boolean spawnWave() {
        int turningPoint;
        // Runs only while anim exceeds counts[3].
        if ((turningPoint = anim - counts[3]) > 0) {
            int routePathIndex = spawnPoints[randomRange(0, 4)];
            if (cellInfo != null && cellInfo[routePathIndex] != null) {
                int waypointCount;
                // Each waypoint takes seven ints in cellInfo. Index 2 holds the exit mask used
                // below.
                if ((waypointCount = cellInfo[routePathIndex].length / 7) == 0) {
                    return false;
                }

                int min = 268435455;
                int smallIndex = -1;

                for (int index = 0; index < waypointCount; ++index) {
                    int distance;
                    if (cutscene) {
                        // In a cutscene the reference point is scrollX3 + 176 and scrollY3 + 180
                        // pixels (45056 >> 8, 46080 >> 8).
                        int dx = (Actor.waypointX(routePathIndex, index) >> 8) - (scrollX3 + 45056 >> 8);
                        int dy = (Actor.waypointY(routePathIndex, index) >> 8) - (scrollY3 + 46080 >> 8);
                        distance = dx * dx + dy * dy;
                    } else {
                        distance = player.distanceSq(Actor.waypointX(routePathIndex, index), Actor.waypointY(routePathIndex, index));
                    }

                    // Requiring distance > 0 skips a waypoint lying exactly on the reference
                    // point.
                    if (distance < min && distance > 0) {
                        min = distance;
                        smallIndex = index;
                    }
                }

                int waypointIndex = smallIndex;
                if (smallIndex == -1) {
                    return true;
                }

                int result;
                // counts[3] != 0 guards the division. While the kill percentage is below
                // aggression, type 0 is forced.
                if (spawnDelay > 0 && counts[3] != 0 && (killCounts[1] * 100) / counts[3] < aggression) {
                    result = 0;
                } else {
                    result = randomRange(1, routeLength);
                    spawnCounter++;
                    // A type flagged 1 in actorFrames is stepped down one type until ten non-zero
                    // picks have accumulated. It is then kept once and the counter restarts.
                    if (actorFrames[cameraMode3][result * 3 + 1] == 1) {
                        if (spawnCounter < 10) {
                            result--;
                        } else {
                            spawnCounter = 0;
                        }
                    }
                }

                Actor spawnedActor;
                (spawnedActor = allocActor(3)).props[14] = (byte) result;
                // The player position is only a starting point; placeAtExit moves the actor below.
                spawnedActor.init((byte) 7,
                        player.x >> 8,
                        player.y >> 8,
                        spriteTable[currentRoute[result * 3]],
                        currentRoute[result * 3 + 1],
                        (byte) 1,
                        3,
                        3300, 500, 40, -1);

                if (result == 0) {
                    spawnedActor.flags |= 32;
                    spawnedActor.props[8] = 1;

                } else if (randomRange(0, 100) < 5) {
                    spawnedActor.props[8] = 0;

                } else if (randomRange(0, 100) - 5 < 10) {
                    spawnedActor.props[8] = (byte) randomRange(6, 8);

                }

                int direction = randomRange(0, 4);
                int exitMask = cellInfo[routePathIndex][waypointIndex * 7 + 2];
                int attempts = 0;
                int step = 5;
                // try each open exit of the waypoint until the actor can be placed unseen and unblocked
                do {
                    // direction is incremented before use, so the first direction tried is one
                    // past the random start.
                    direction++;
                    direction %= 4;
                    // Direction d owns bit 2 << (2 * d): direction 0 tests 2, 1 tests 8, 2 tests
                    // 32 and 3 tests 128.
                    if ((exitMask & 2 << (direction << 1)) != 0) {
                        int x;
                        int y;
                        short tileIndex;
                        byte nextRoute;
                        int exitIndex;

                        // The actor faces away from the exit. Facings are multiples of 4, e.g.
                        // direction 1 gives (1 ^ 2) << 2 = 12.
                        spawnedActor.setFacing((direction ^ 2) << 2);
                        spawnedActor.placeAtExit(routePathIndex, waypointIndex, direction);
                        spawnedActor.updateFrame();
                        // The high byte is the linked route (negative after the byte cast means no
                        // link) and the low byte is the exit index on it.
                        nextRoute = (byte) ((tileIndex = Actor.exitInfo(routePathIndex, waypointIndex, direction)) >>> 8);
                        if ((exitIndex = tileIndex & 255) >= 0 && nextRoute >= 0) {
                            x = Actor.exitX(nextRoute, exitIndex, direction, 0) - spawnedActor.x;
                            y = Actor.exitY(nextRoute, exitIndex, direction, 0) - spawnedActor.y;
                            // With a link, step starts at 0 and the actor is nudged toward the
                            // linked exit by step / 5 of the gap each pass. Without one, step
                            // stays 5 and the actor is checked once where it stands.
                            step = 0;
                        } else {
                            x = 0;
                            y = 0;
                            step = 5;
                        }

                        int stillInside;
                        do {
                            spawnedActor.x += x * step / 5;
                            spawnedActor.y += y * step / 5;

                            stillInside = 0;
                            for (Actor checkActor = actorLists[3]; checkActor != null; checkActor = checkActor.next) {
                                if (checkActor != spawnedActor && checkActor.collides(spawnedActor)) {
                                    stillInside = 1;
                                    break;
                                }
                            }
                        } while (++step <= 5 && (stillInside != 0 || isActorVisible(spawnedActor)));
                    }
                } while (attempts++ < 4 && step >= 5);

                // attempts is post-incremented in the loop test, so it has reached 4 by the fourth
                // pass. The allocated actor is then handed back with releaseActor instead of
                // staying half placed.
                if (attempts >= 4) {
                    releaseActor(3, spawnedActor);
                    return true;
                }

                spawnedActor.props[15] = (byte) ((direction ^ 2) << 2);
                spawnedActor.setRoute(routePathIndex, waypointIndex, direction);
                spawnedActor.setSize(baseSize);

                // Overlap is checked again with the final route, facing and size applied.
                for (Actor other = actorLists[3]; other != null; other = other.next) {
                    if (other != spawnedActor && other.collides(spawnedActor)) {
                        releaseActor(3, spawnedActor);
                        return true;
                    }
                }

                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * For each table, slots whose actor still lives are first marked (matched by level and slot
     * index from spawnId). Every unmarked slot is then spawned and the marks are cleared, so they
     * never carry into the next call.
     */
    private static void refreshCellObjects(int cellIndexValue, int level) {
        int baseX = cellToX(level);
        int baseY = cellToY(level);

        Actor currentActor;
        int k;
        int typeIdx;
        Actor newActor;
        int px;
        int py;
        short frameNo;
        Sprite sp;
        int[] bounds = new int[4];

        if (barrierSlots != null && barrierSlots[cellIndexValue] != null) {
            short[] slots = barrierSlots[cellIndexValue];

            for (currentActor = actorLists[3]; currentActor != null; currentActor = currentActor.next) {
                if (currentActor.props[0] == 6 && (currentActor.flags & 2048) == 0 && currentActor.spawnId != -1 && currentActor.spawnId >> 16 == level) {
                    slots[(currentActor.spawnId >> 8 & 255) * 3 + 2] = (short) (slots[(currentActor.spawnId >> 8 & 255) * 3 + 2] | 16384);
                }
            }

            // Three shorts per barrier: x, y, then type in the low byte with facing from bit 8 up.
            // Bit 14 is the live mark.
            for (k = 0; k < slots.length; k += 3) {
                if ((slots[k + 2] & 16384) == 0) {
                    typeIdx = slots[k + 2] & 255;

                    if (currentRoute[typeIdx * 3] != -1) {
                        sp = spriteTable[currentRoute[typeIdx * 3]];
                        frameNo = currentRoute[typeIdx * 3 + 1];
                        px = slots[k] + baseX;
                        py = slots[k + 1] + baseY;
                        sp.getBounds(bounds, frameNo << 4, 0, px << 8, py << 8, 0, 0, 0);

                        // A barrier spawns only when its fixed-point bounds are not out of zone.
                        if (!isOutOfZone(bounds[0], bounds[1], bounds[2], bounds[3])) {
                            (newActor = allocActor(3)).init((byte) 6, px, py, sp, frameNo, (byte) 1, 3, 3300, 500, 40, -1);
                            newActor.props[14] = (byte) typeIdx;
                            newActor.setFacing(slots[k + 2] >> 8);
                            newActor.updateFrame();
                            // spawnId packs cell, slot and level one byte each. For example, cell
                            // 5, slot 3, level 2 gives 5 | 3 << 8 | 2 << 16 = 131845. Values above
                            // 255 lose their high bits.
                            newActor.spawnId = cellIndexValue & 255 | (k / 3 & 255) << 8 | (level & 255) << 16;
                        }
                    }
                } else {
                    slots[k + 2] = (short) (slots[k + 2] & ~16384);
                }
            }
        }

        if (table7 != null && table7[cellIndexValue] != null) {
            short[] slots = table7[cellIndexValue];

            for (currentActor = actorLists[2]; currentActor != null; currentActor = currentActor.next) {
                if (currentActor.props[0] == 11 && (currentActor.flags & 2048) == 0 && currentActor.spawnId != -1 && currentActor.spawnId >> 16 == level) {
                    slots[(currentActor.spawnId >> 8 & 255) * 6 + 2] = (short) (slots[(currentActor.spawnId >> 8 & 255) * 6 + 2] | 128);
                }
            }

            // Six shorts per slot. Bit 128 of the frame short is the mark, so frames must stay
            // below 128. A negative entry 3 always spawns; otherwise its high byte must equal
            // level and flagBits at its low four bits must be non-zero.
            for (k = 0; k < slots.length; k += 6) {
                if ((slots[k + 2] & 128) == 0) {
                    if (slots[k + 3] < 0 || slots[k + 3] >> 8 == level && flagBits[slots[k + 3] & 15] != 0) {
                        (newActor = allocActor(2)).init((byte) 11, slots[k] + baseX, slots[k + 1] + baseY, spriteTable[2], slots[k + 2], (byte) 1, 0, -1, -1, 35, -1);
                        newActor.spawnId = cellIndexValue & 255 | (k / 6 & 255) << 8 | (level & 255) << 16;
                    }
                } else {
                    slots[k + 2] = (short) (slots[k + 2] & ~128);
                }
            }
        }

        // Same layout and mark as table7, and skipped entirely once confirmed is set.
        if (!confirmed && fenceSlots != null && fenceSlots[cellIndexValue] != null) {
            short[] slots = fenceSlots[cellIndexValue];

            for (currentActor = actorLists[2]; currentActor != null; currentActor = currentActor.next) {
                if (currentActor.props[0] == 11 && (currentActor.flags & 2048) == 0 && currentActor.spawnId != -1 && currentActor.spawnId >> 16 == level) {
                    slots[(currentActor.spawnId >> 8 & 255) * 6 + 2] = (short) (slots[(currentActor.spawnId >> 8 & 255) * 6 + 2] | 128);
                }
            }

            for (k = 0; k < slots.length; k += 6) {
                if ((slots[k + 2] & 128) == 0) {
                    if (slots[k + 3] < 0 || slots[k + 3] >> 8 == level && flagBits[slots[k + 3] & 15] != 0) {
                        (newActor = allocActor(2)).init((byte) 11, slots[k] + baseX, slots[k + 1] + baseY, spriteTable[2], slots[k + 2], (byte) 1, 0, -1, -1, 35, -1);
                        newActor.spawnId = cellIndexValue & 255 | (k / 6 & 255) << 8 | (level & 255) << 16;
                    }
                } else {
                    slots[k + 2] = (short) (slots[k + 2] & ~128);
                }
            }
        }

        if (objectData != null && objectData[cellIndexValue] != null) {
            short[] slots = objectData[cellIndexValue];

            // Objects may sit in group 0 or 1, so both lists are scanned.
            for (k = 0; k < 2; ++k) {
                for (currentActor = actorLists[k]; currentActor != null; currentActor = currentActor.next) {
                    if (currentActor.props[0] == 1 && (currentActor.flags & 2048) == 0 && currentActor.spawnId != -1 && currentActor.spawnId >> 16 == level) {
                        slots[(currentActor.spawnId >> 8 & 255) * 5 + 2] = (short) (slots[(currentActor.spawnId >> 8 & 255) * 5 + 2] | 128);
                    }
                }
            }

            for (k = 0; k < slots.length; k += 5) {
                // Five shorts per slot. Bits 3–10 of entry 3 hold level + 1, or 0 for any level.
                // Bits 1 and 2 block spawning, and entry 4 equal to 1 adds flag 8.
                if ((slots[k + 2] & 128) == 0 && ((slots[k + 3] >> 3 & 255) == 0 || (slots[k + 3] >> 3 & 255) == level + 1)) {
                    if ((slots[k + 3] & 2) == 0 && (slots[k + 3] & 4) == 0) {
                        (newActor = allocActor(1)).place((byte) 1, slots[k] + baseX, slots[k + 1] + baseY, spriteTable[16], slots[k + 2], (byte) 1, 0);
                        if (slots[k + 4] == 1) {
                            newActor.flags |= 8;
                        }

                        newActor.spawnId = cellIndexValue & 255 | (k / 5 & 255) << 8 | (level & 255) << 16;
                    }
                } else {
                    slots[k + 2] = (short) (slots[k + 2] & ~128);
                }
            }
        }

        if (flagSlots != null && flagSlots[cellIndexValue] != null) {
            short[] slots = flagSlots[cellIndexValue];

            for (currentActor = actorLists[0]; currentActor != null; currentActor = currentActor.next) {
                if (currentActor.props[0] == 2 && (currentActor.flags & 2048) == 0 && currentActor.spawnId != -1 && currentActor.spawnId >> 16 == level) {
                    slots[((currentActor.spawnId >> 8 & 255) << 2) + 2] = (short) (slots[((currentActor.spawnId >> 8 & 255) << 2) + 2] | 128);
                }
            }

            for (k = 0; k < slots.length; k += 4) {
                // Marks are cleared only for slots of this level or of any level; others keep
                // theirs.
                if (slots[k + 3] < 0 || slots[k + 3] == level) {
                    if ((slots[k + 2] & 128) == 0) {
                        (newActor = allocActor(0)).place((byte) 2, slots[k] + baseX, slots[k + 1] + baseY, spriteTable[17], slots[k + 2], (byte) 0, 0);
                        newActor.spawnId = cellIndexValue & 255 | (k / 4 & 255) << 8 | (level & 255) << 16;
                    } else {
                        slots[k + 2] = (short) (slots[k + 2] & ~128);
                    }
                }
            }
        }
    }

    /**
     * The owner's weapon (props[3]) is stored, and the velocity gets a random spread. The spread
     * comes from animSequences for the player and from cellData for everyone else.
     */
    static void addMover(int x, int y, int dx, int dy, Actor actor) {
        int slot;
        for (slot = 0; slot < movers.length; slot += 6) {
            // A slot is free when its x is -1.
            if (movers[slot] == -1) {
                break;
            }

        }

        // all slots taken: reuse the first one
        if (slot >= movers.length) {
            slot = 0;
        }

        movers[slot] = x;
        movers[slot + 1] = y;
        movers[slot + 2] = dx;
        movers[slot + 3] = dy;
        movers[slot + 4] = actor.props[3];
        movers[slot + 5] = 1;
        int rand;
        if (actor == player) {
            rand = animSequences[movers[slot + 4]];
        } else {
            rand = cellData[movers[slot + 4]];
        }

        movers[slot + 2] += randomRange(-rand, rand);
        movers[slot + 3] += randomRange(-rand, rand);
        moverOwners[slot / 6] = actor;
    }

    static void addEffect(int x, int y, int kind) {
        if (!running && kind == 1) {
            return;
        }

        if (kind == 0) {
            if (cutscene) {
                // Kind 0 passes strength 0 over 24 pixels, so group-2 actors in range only get a
                // zero-strength hit.
                pushNearbyUnits(x, y, 0, 6144, player);
            } else {
                pushNearbyUnits(x, y, 0, 6144, null);
            }
        }

        int slot;
        for (slot = 0; slot < effects.length; slot += 4) {
            if (effects[slot] == -1) {
                break;
            }
        }

        if (slot == effects.length) {
            slot = 0;
        }

        effects[slot] = x;
        effects[slot + 1] = y;
        effects[slot + 2] = kind;
        effects[slot + 3] = 0;
    }

    private static void updateMovers() {

        int e;
        for (e = 0; e < movers.length; e += 6) {
            if (movers[e] >= 0) {
                boolean hit = false;
                int startX = movers[e];
                int startY = movers[e + 1];
                // This update's end point is velocity * 125 past the start. The 2048 step limit is
                // 8 pixels.
                int fullDx = startX + movers[e + 2] * 125;
                int fullDy = startY + movers[e + 3] * 125;

                int nextDx;
                int nextDy;
                // advance in steps of at most 2048 so no target is skipped
                do {
                    nextDx = fullDx - movers[e];
                    nextDy = fullDy - movers[e + 1];
                    int stepX = (nextDx > 0 ? 1 : nextDx == 0 ? 0 : -1) * Math.min(Math.abs(nextDx), 2048);
                    int stepY = (nextDy > 0 ? 1 : nextDy == 0 ? 0 : -1) * Math.min(Math.abs(nextDy), 2048);
                    // Projectiles of other owners (unless props[6] is 3) can hit only the player.
                    // The rest test groups 3 down to 1, and a list scan stops at the player or at
                    // any actor with props[6] 3.
                    if (moverOwners[e / 6] != player && moverOwners[e / 6].props[6] != 3) {
                        hit = moveMover(e, player, stepX, stepY);
                    } else {
                        for (int group = 3; !hit && group >= 1; --group) {
                            Actor currentActor = actorLists[group];

                            while (!hit && currentActor != null && currentActor != player && currentActor.props[6] != 3) {
                                hit = moveMover(e, currentActor, stepX, stepY);
                                currentActor = currentActor.next;
                            }
                        }
                    }

                    if (!hit) {
                        movers[e] += stepX;
                        movers[e + 1] += stepY;
                    }
                } while (!hit && (movers[e] != fullDx || movers[e + 1] != fullDy));

                // Leaving the 176 × 180 pixel view at scrollX2, scrollY2 frees the slot.
                if (movers[e] >> 8 > scrollX2 + 176 || movers[e + 1] >> 8 > scrollY2 + 180 || movers[e] >> 8 < scrollX2 || movers[e + 1] >> 8 < scrollY2) {
                    movers[e] = -1;
                    movers[e + 1] = -1;
                }

                nextDx = movers[e + 5];
                movers[e + 5] = nextDx + 125;
            }
        }

        for (e = 0; e < effects.length; e += 4) {
            if (effects[e] != -1) {
                effects[e + 3] += 125;
                // Kind 2 lives three updates (375 > 300) and kind 1 four (500 > 400, only while
                // running). Kinds 0 and 3 are freed by drawEffects.
                if (effects[e + 2] == 2 && effects[e + 3] > 300 || running && effects[e + 2] == 1 && effects[e + 3] > 400) {
                    effects[e] = -1;
                }
            }
        }

    }

    private static boolean moveMover(int m, Actor target, int dx, int dy) {
        if (target.crosses(movers[m], movers[m + 1], movers[m] + dx, movers[m + 1] + dy)) {
            int enemyReward;
            // damage falls off with the distance travelled
            if ((enemyReward = weaponDamage[movers[m + 4]] / Math.max(movers[m + 5], 100)) != 0) {
                int effectType = 0;
                // Binds as (running && type 9) || type 5.
                if (running && target.props[0] == 9 || target.props[0] == 5) {
                    effectType = 1;
                }

                addEffect(target.centerX(), target.centerY(), effectType);
                // The hit code keeps type 6 in the low byte and the damage, cut to 8 bits, above
                // it.
                target.hit(6 | (enemyReward & 255) << 8, moverOwners[m / 6]);
            }

            if (movers[m + 4] == 5) {
                // Weapon 5 also pushes everything within 87 pixels (22500 >> 8) at strength 35,
                // credited to the player.
                pushNearbyUnits(movers[m], movers[m + 1], 35, 22500, player);
            }

            movers[m] = -1;
            movers[m + 1] = -1;
            return true;
        } else {
            return false;
        }
    }

    private static void drawEffects() {
        int i;
        for (i = 0; i < effects.length; i += 4) {
            if (effects[i] != -1) {
                int x = (effects[i] >> 8) + offsetX;
                int y = (effects[i + 1] >> 8) + offsetY;
                if (effects[i + 2] == 0) {
                    int frame;
                    // Past the last frame the slot is freed here, not in updateMovers.
                    if ((frame = effects[i + 3] / 70) >= spriteTable[21].frameCount(0)) {
                        effects[i] = -1;
                    } else {
                        spriteTable[21].draw(graphics, 0, frame, x, y, 0, 0, 0);
                    }
                } else {
                    int spawnRange2;
                    if (running && effects[i + 2] == 1) {
                        graphics.setColor(16711680);
                        spawnRange2 = (effects[i + 3] - 120) / 40;
                        int maxRadius = effects[i + 3] / 40;

                        for (int j = 0; j < 5; ++j) {
                            // Five red 2×2 dots spread wider by age / 40. The outer dots sit 3 and
                            // 6 pixels above the centre one.
                            graphics.fillRect(x
                                    + (j - 2) * 3
                                    + ((j - 2 > 0) ? 1 : ((j - 2 == 0) ? 0 : -1)) * maxRadius,
                                    y + spawnRange2 + -Math.abs(j - 2) * 3, 2, 2);
                        }
                    } else if (effects[i + 2] == 2) {
                        int frame;
                        graphics.setColor(16776960 + randomRange(40, 256));
                        spawnRange2 = (frame = effects[i + 3] / 80) * randomRange(1, 4);

                        for (int j = 0; j < 5; ++j) {
                            // (j * 3 + i) & 15 picks one of 16 Actor.DIRS pairs, offset by slot so
                            // effects differ.
                            int dirOffset = j * 3 + i & 15;
                            graphics.fillRect(
                                    x + Actor.DIRS[dirOffset << 1] * spawnRange2,
                                    y + Actor.DIRS[(dirOffset << 1) + 1] * spawnRange2,
                                    2, 2);
                        }
                    } else if (effects[i + 2] == 3) {
                        int frame;
                        if ((frame = effects[i + 3] / 100) >= spriteTable[20].frameCount(26)) {
                            effects[i] = -1;
                        } else {
                            spriteTable[20].draw(graphics, 26, frame, x, y, 0, 0, 0);
                        }
                    }
                }
            }
        }

    }

    /**
     * Pushes and hits actors within radius (fixed point) of x, y, with kind as the strength. Kind
     * 0 scans only group 2; otherwise groups 2 and 3 are scanned. Distances are whole pixels.
     */
    static void pushNearbyUnits(int x, int y, int kind, int radius, Actor source) {
        boolean sourceOnly = false;
        int typeGroup = 3;
        if (kind == 0) {
            typeGroup = 2;
        }

        for (int typeCheck = 2; typeCheck <= typeGroup; ++typeCheck) {
            Actor currentTarget = actorLists[typeCheck];
            while (currentTarget != null) {
                int distX = currentTarget.x - x >> 8;
                int distY = currentTarget.y - y >> 8;
                // A target exactly at the centre has no direction and is skipped.
                if (distX == 0 && distY == 0) {
                    currentTarget = currentTarget.next;
                    continue;
                }

                int sqrDistance = distX * distX + distY * distY;
                int radius2 = (radius >> 8) * (radius >> 8);
                if (sqrDistance < radius2) {
                    int acceleration;
                    // Division by radius2 * baseSize happens before the multiply by kind, so
                    // acceleration stays 0 unless kicktable[0][6] * (radius2 - sqrDistance)
                    // reaches radius2 * baseSize. With kind 0 it is always 0.
                    int accelX = (acceleration = (Actor.kicktable[0][6] * (radius2 - sqrDistance) / (radius2 * baseSize) * kind << 1) / 3) * distX
                            / (Math.abs(distX) + Math.abs(distY) + 1) << 8;
                    int accelY = acceleration * distY / (Math.abs(distX) + Math.abs(distY) + 1) << 8;
                    if (typeCheck == 3) {
                        if (accelX != 0 || accelY != 0) {
                            if (currentTarget.props[0] == 7) {
                                currentTarget.setState((byte) 9, source);
                            }

                            // A larger stats[8] gives a smaller velocity change.
                            currentTarget.vx += accelX / ((currentTarget.stats[8] >> 8) + 1) * 12 / 12;
                            currentTarget.vy += accelY / ((currentTarget.stats[8] >> 8) + 1) * 12 / 12;
                            undoMove(currentTarget, source);
                        }

                        if (source == player) {
                            // A player source earns 1 progress per target in range, even when the
                            // push is 0.
                            addProgress(1);
                        }

                        currentTarget.applyForce((radius2 - sqrDistance) * kind / radius2);
                    } else {
                        if (kind > 0 && (accelX != 0 || accelY != 0)) {
                            currentTarget.flags &= ~24;
                            currentTarget.flags &= ~256;
                            currentTarget.flags &= ~512;
                            if (currentTarget.props[0] != 4) {
                                currentTarget.flags |= 1024;
                            }

                            if (currentTarget.props[0] == 5) {
                                // A type 5 target drops active2, actorD, activeSprite and
                                // cooldown.
                                active2 = false;
                                actorD = null;
                                activeSprite = null;
                                cooldown = 0;
                            }

                            undoMove(currentTarget, source);

                            if (currentTarget.props[0] == 9) {
                                // Facing follows the larger velocity axis: 0 for +x, 8 for −x, 12
                                // for +y, 4 for −y.
                                if (Math.abs(currentTarget.vx) > Math.abs(currentTarget.vy)) {
                                    if (currentTarget.vx > 0) {
                                        currentTarget.props[1] = 0;
                                    } else {
                                        currentTarget.props[1] = 8;
                                    }
                                } else if (currentTarget.vy > 0) {
                                    currentTarget.props[1] = 12;
                                } else {
                                    currentTarget.props[1] = 4;
                                }
                            }

                            currentTarget.updateFrame();
                        }

                        if (source == player) {
                            addProgress(1);
                        }

                        // Strength uses three times the squared distance, so only targets with
                        // squared distance under a third of radius2 (about 58% of the radius) get
                        // more than 0. Hit type 10 sits in the low byte.
                        currentTarget.hit(10 | Math.max(0, (radius2 - sqrDistance * 3) * kind / radius2) << 8, source);
                    }
                }

                if (sourceOnly && currentTarget == player) {
                    currentTarget = null;
                    continue;
                }

                currentTarget = currentTarget.next;
                // after the group list, the player is checked once as well
                if (!sourceOnly && currentTarget == null && !cutscene) {
                    currentTarget = player;
                    sourceOnly = true;
                }
            }
        }

    }

    /**
     * Position, facing (props[1]) and lastAccel always survive reset(). Velocity, accel and recoil
     * come back only if the actor is not blocked; otherwise its speed is set to 0.
     */
    private static void undoMove(Actor actor, Actor source) {
        int moverX;
        int moverY;
        int moverC;
        int moverD;
        int moverH2;
        int moverR;
        byte moverState;
        int moverLastAccel;
        moverX = actor.x;
        moverY = actor.y;
        moverC = actor.vx;
        moverD = actor.vy;
        moverH2 = actor.accel;
        moverR = actor.recoil;
        moverState = actor.props[1];
        moverLastAccel = actor.lastAccel;
        actor.reset();
        actor.x = moverX;
        actor.y = moverY;
        actor.props[1] = moverState;
        actor.lastAccel = moverLastAccel;
        if (actor.isBlocked(false)) {
            actor.setSpeed(0);
        } else {
            actor.vx = moverC;
            actor.vy = moverD;
            actor.accel = moverH2;
            actor.recoil = moverR;
            if (actor.props[0] == 7) {
                actor.setState((byte) 9, source);
            }
        }

    }

    private static void clearLevelCache() {
        cachedSprite = null;
        bufferA = null;
    }

    /**
     * Nothing is cleared while bufferB is null, so bufferA keeps its value then.
     */
    private static void clearBuffers() {
        if (bufferB != null) {
            bufferB = null;
            bufferC = null;
            bufferA = null;
        }

    }

    /**
     * Cells run row by row, mapWidth per row, in whole pixels. For example, mapWidth 10, cell 23,
     * cellW 16 gives x 48.
     */
    static int cellToX(int cell) {
        return cell % mapWidth * cellW;
    }

    static int cellToY(int cell) {
        return cell / mapWidth * cellH;
    }

    /**
     * Takes fixed-point coordinates: x 10240 (40 pixels) with cellW 16 gives column 2.
     */
    static int cellIndex(int x, int y) {
        return (x / cellW >> 8) + (y / cellH >> 8) * mapWidth;
    }

    /**
     * Uses the low five bits (0–31); the coordinates must map inside tileMap.
     */
    static int cellType(int x, int y) {
        return tileMap[cellIndex(x, y)] & 31;
    }

   
}
