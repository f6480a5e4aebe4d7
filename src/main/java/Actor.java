import javax.microedition.lcdui.Graphics;

final class Actor {

    // x, y pairs of the sixteen facings, 256 long; facing 0 points right, 4 up, 8 left, 12 down.
    static final short[] directions = {
        256, 0, 237, -98, 181, -181, 98, -237,
        0, -256, -98, -237, -181, -181, -237, -98,
        -256, 0, -237, 98, -181, 181, -98, 237,
        0, 256, 98, 237, 181, 181, 237, 98
    };

    static short[] boxOffsetXs;

    static short[] boxOffsetYs;

    static int[] boxSizes;

    static byte[] actorKinds;

    static short[][] waypoints;

    static short[][] waypointLinks;

    static short[][] statTable;

    static int playerKind;

    static int activeCount;

    static boolean frozen;

    static boolean cameraLocked;

    static boolean switchState;

    static int targetDirection = -1;

    static int pendingState = -1;

    static boolean accelerating;

    static boolean reversing;

    static boolean braking;

    static boolean drifting;

    // position and velocity in 8.8 fixed point
    int x;

    int y;

    int vx;

    int vy;

    int speed;

    // 256 steps a turn, in 8.8 fixed point
    int angle;

    int accel;

    int lastAccel;

    int recoil;

    int driftFlag;

    int energy;

    int weaponTimer;

    int spawnId = -1;

    int scriptId = -1;

    int flags;

    Actor next;

    Actor prev;

    // 0 kind, 1 facing, 2 script (row of waypoints), 3 weapon, 5 action, 6 state, 12 animation,
    // 16 script step (the record of the row)
    byte[] attrs = new byte[19];

    // 0 health, 1 most health, 2..5 box offset and size, 6 top speed, 7 acceleration, 8 size
    short[] stats = new short[10];

    private AnimationPlayer anim = new AnimationPlayer();

    private Actor target;

    private byte layer = -1;

    private byte slot;

    private int routeCell = -1;

    private int routeEntry;

    private int routeDir;

    // the spawn table the actor walks, the point it heads for, and the table's origin on the map
    private int walkType = -1;

    private int walkPoint;

    private int homeX;

    private int homeY;

    static void resetPool() {
        statTable = null;
        playerKind = 0;
        activeCount = 0;
        targetDirection = -1;
        pendingState = -1;
        cameraLocked = false;
    }

    static void prepareAll() {
        short[] data = GameCanvas.actorData;
        statTable = new short[data.length / 10][10];
        for (int i = 0; i < statTable.length * 10; i++)
            statTable[i / 10][i % 10] = data[i];
    }

    static void beginFrame() {
        activeCount = 0;
    }

    static void endFrame() {
        // The map's two-state markers switch every four seconds.
        switchState = (System.currentTimeMillis() / 4000L & 1L) != 0L;
    }

    static int waypointX(int cell, int entry) {
        return GameCanvas.cellInfo[cell][entry * 7] << 8;
    }

    static int waypointY(int cell, int entry) {
        return GameCanvas.cellInfo[cell][entry * 7 + 1] << 8;
    }

    // The link to the neighbouring entry: cell in the high byte, entry in the low byte.
    static short exitInfo(int cell, int entry, int dir) {
        return (short) (GameCanvas.cellInfo[cell][entry * 7 + 5 + (dir >> 1)] >> ((dir & 1) == 0 ? 16 : 0));
    }

    // Exit offsets are bytes biased by 128, packed two directions to an int.
    static int exitX(int cell, int entry, int dir, int distance) {
        int[] edges = GameCanvas.cellInfo[cell];
        int shift = ((dir & 1) ^ 1) * 16 + (dir >> 1) * 8;
        int offset = (edges[entry * 7 + 3 + (dir >> 1)] >> shift & 255) - 128;
        return (edges[entry * 7] + offset << 8) + directions[dir << 3] * distance;
    }

    static int exitY(int cell, int entry, int dir, int distance) {
        int[] edges = GameCanvas.cellInfo[cell];
        int shift = 24 - (dir & 1) * 16 - (dir >> 1) * 8;
        int offset = (edges[entry * 7 + 3 + (dir >> 1)] >> shift & 255) - 128;
        return (edges[entry * 7 + 1] + offset << 8) + directions[(dir << 3) + 1] * distance;
    }

    static int spawnPointX(int type, int index) {
        return GameCanvas.spawnTables[type][index * 5] << 8;
    }

    static int spawnPointY(int type, int index) {
        return GameCanvas.spawnTables[type][index * 5 + 1] << 8;
    }

    final void init(byte kind, int x, int y, Sprite sprite, int animation, byte layer, int flags) {
        init(kind, x, y, sprite, animation, layer, flags, -1, -1, -1, -1);
    }

    // x and y in pixels; -1 keeps the kind's value for top speed, health and size.
    final void init(byte kind, int x, int y, Sprite sprite, int animation, byte layer, int flags,
            int topSpeed, int health, int size, int script) {
        reset();
        // attrs[14], the type, may be set before init
        for (int i = 0; i < attrs.length; i++)
            if (i != 14)
                attrs[i] = 0;
        for (int i = 0; i < stats.length; i++)
            stats[i] = statTable != null ? statTable[kind][i] : 0;
        attrs[0] = kind;
        attrs[2] = (byte) script;
        attrs[12] = (byte) animation;
        // no drop until one is given: 0 is a pickup kind of its own
        attrs[8] = -1;
        stats[2] = (short) (boxOffsetXs[kind] << 8);
        stats[3] = (short) (boxOffsetYs[kind] << 8);
        stats[4] = (short) ((boxSizes[kind] & 0xFFFF) << 8);
        stats[5] = (short) (boxSizes[kind] >>> 16 << 8);
        if (topSpeed != -1)
            stats[6] = (short) topSpeed;
        if (health != -1)
            stats[0] = stats[1] = (short) health;
        if (size != -1)
            stats[8] = (short) size;
        this.x = x << 8;
        this.y = y << 8;
        this.flags = flags;
        vx = vy = speed = accel = lastAccel = driftFlag = energy = weaponTimer = 0;
        spawnId = scriptId = routeCell = walkType = -1;
        target = null;
        setFacing(0);
        anim.setSprite(sprite);
        updateFrame();
        if (slot != 0)
            GameCanvas.removeActor(this.layer, slot);
        this.layer = layer;
        slot = layer >= 0 ? GameCanvas.insertActor(layer, this) : 0;
        if (this == GameCanvas.player)
            playerKind = kind;
    }

    // Called on the player every frame, so the velocity that the camera follows stays.
    final void reset() {
        accel = 0;
        recoil = 0;
    }

    final void update() {
        if (frozen)
            return;
        activeCount++;
        // A body lies still.
        if (stats[0] <= 0)
            return;
        weaponTimer += 125;
        if (pendingState >= 0 && this == GameCanvas.player) {
            attrs[6] = (byte) pendingState;
            pendingState = -1;
        }
        behave();
        // The player's car rolls to a stop when no key drives it, and runs down what it touches
        // while it moves (0x100).
        if (this == GameCanvas.player && !GameCanvas.onFoot) {
            if (!accelerating && !reversing && !braking)
                speed = speed > 0 ? Math.max(0, speed - stats[7]) : Math.min(0, speed + stats[7]);
            flags = speed != 0 ? flags | 0x100 : flags & ~0x100;
        }
        // One thrown by a blast (0x400) is back on its feet when the push has run out.
        if (recoil == 0)
            flags &= ~0x400;
        if (recoil > 0) {
            recoil--;
            vx = vx * 3 / 4;
            vy = vy * 3 / 4;
        } else if (driftFlag == 0) {
            vx = directions[attrs[1] << 1] * speed >> 8;
            vy = directions[(attrs[1] << 1) + 1] * speed >> 8;
        }
        driftFlag = 0;
        lastAccel = accel;
        accel = 0;
        if (isBlocked(true)) {
            vx = vy = 0;
            speed = 0;
        }
        x += vx;
        y += vy;
        updateFrame();
        anim.advance();
    }

    // What the actor does by its state, attrs[6]: 2 keeps with its target and waits without one;
    // 3 and above 4 go for their target (7 for the player when it has none) and use their weapon
    // on it; 0 drives its row of waypoints or its route, or walks the points of its spawn table.
    // Police (flag 0x20) go for the player while it is wanted, and go up to it on foot to catch
    // it: BUSTED, once; then they stop attacking while the card shows.
    private void behave() {
        Actor player = GameCanvas.player;
        boolean police = (flags & 0x20) != 0 && GameCanvas.wantedLevel > 0 && this != player;
        boolean attack = attrs[6] == 3 || attrs[6] > 4 || police;
        boolean armed = attrs[3] != 0 && !(police && GameCanvas.onFoot);
        Actor goal = target == null && (attrs[6] == 7 || police) ? player : target;
        // A street actor near the player on foot: the low byte of its entry's fifth short in
        // GameCanvas.contactSpawns is the trade that 0 opens there (0 the market, 2 a property, 3 the
        // 25000 offer), the high byte the property or offer. -1 makes it a street dealer, who
        // sells to the player: "Press 0", and 0 opens the shop.
        if (attrs[0] == 11 && GameCanvas.onFoot && distanceTo(player) < 0x1440) {
            short trade = GameCanvas.contactSpawns[spawnId & 255][(spawnId >> 8 & 255) * 6 + 4];
            if ((byte) trade < 0)
                GameCanvas.nearbyDealer = this;
            else {
                GameCanvas.tradeKind = (byte) trade;
                GameCanvas.propertyIndex = trade >> 8;
            }
        }
        if (attack && goal != null && goal.stats[0] <= 0 && this != player) {
            // The one it went for is down: the player's own go back to the player.
            if ((flags & 0x800000) != 0)
                setState(2, player);
            else
                setState(0, null);
            goal = target;
            attack = false;
        }
        if (goal != null) {
            int distance = distanceTo(goal);
            headFor(goal.centerX(), goal.centerY(), collides(goal) || attack && armed && distance < 900 ? 0 : stats[6]);
            if (!attack)
                return;
            if (police && goal == player && GameCanvas.onFoot && collides(player) && !GameCanvas.playerDead && !GameCanvas.playerBusted) {
                GameCanvas.playerBusted = true;
                GameCanvas.phase = 0;
            }
            if (weaponTimer > 1000 && !(police && GameCanvas.playerBusted) && (!armed ? collides(goal) : distance < 12100))
                performAction(4, goal);
        } else if (attrs[6] == 2 && this != player) {
            setMotion(0);
        } else if (attrs[2] >= 0 && attrs[16] < GameCanvas.mapBytes[attrs[2]].length) {
            followRow();
        } else if (routeCell >= 0) {
            followRoute();
        } else if (walkType >= 0 && GameCanvas.spawnTables[walkType] != null) {
            int px = spawnPointX(walkType, walkPoint) + homeX;
            int py = spawnPointY(walkType, walkPoint) + homeY;
            headFor(px, py, stats[6]);
            if (isBlocked(true) || Math.abs(px - centerX()) + Math.abs(py - centerY()) < 512)
                walkPoint = GameCanvas.randomRange(0, GameCanvas.spawnTables[walkType].length / 5);
        }
    }

    // Heads for the point; where the way is blocked, along the one axis toward it that is open.
    private void headFor(int px, int py, int motion) {
        faceTo(px, py);
        setMotion(motion);
        int dx = px - centerX();
        int dy = py - centerY();
        for (int i = 0; i < 2 && motion != 0 && isBlocked(true); i++) {
            setFacing(i == 0 == Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 0 : 8) : (dy > 0 ? 12 : 4));
            setMotion(motion);
        }
    }

    // A racer, or a car to follow, drives its row of waypoints (attrs[2]) to the point of record
    // attrs[16], read as GameCanvas.markWaypoint reads the player's. Within the 64 px square round
    // it, attrs[16] moves on to the next record; in a walk its counter follows, and the racers
    // are ranked again. Racers start when the walk's countdown has run out.
    private void followRow() {
        if (GameCanvas.raceMode && GameCanvas.actionTimer > 0) {
            setMotion(0);
            return;
        }
        byte[] row = GameCanvas.unitBytes[attrs[2]];
        int px = waypointX(row[attrs[16] + 2], row[attrs[16] + 1]);
        int py = waypointY(row[attrs[16] + 2], row[attrs[16] + 1]);
        faceTo(px, py);
        accelerate(1);
        if (!overlaps(px - 8192, py - 8192, px + 8192, py + 8192))
            return;
        attrs[16] += GameCanvas.mapBytes[attrs[2]][attrs[16]] + 1;
        for (int i = 0; i < GameCanvas.raceActors.length; i++) {
            if (GameCanvas.raceActors[i] == this) {
                GameCanvas.raceProgress[i] = attrs[16];
                GameCanvas.updateRaceRank(this);
            }
        }
    }

    // Drives to the exit of the current entry, then takes the link and a new open exit.
    private void followRoute() {
        int tx = exitX(routeCell, routeEntry, routeDir, 0);
        int ty = exitY(routeCell, routeEntry, routeDir, 0);
        if (Math.abs(tx - x) + Math.abs(ty - y) > Math.abs(speed) + 256) {
            faceTo(tx, ty);
            setMotion(stats[6]);
            return;
        }
        short link = exitInfo(routeCell, routeEntry, routeDir);
        if ((byte) (link >> 8) < 0 || GameCanvas.cellInfo[link >> 8 & 255] == null) {
            routeCell = -1;
            setMotion(0);
            return;
        }
        routeCell = link >> 8 & 255;
        routeEntry = link & 255;
        int mask = GameCanvas.cellInfo[routeCell][routeEntry * 7 + 2];
        int first = GameCanvas.randomRange(0, 4);
        int dir = routeDir ^ 2;
        for (int i = 0; i < 4; i++) {
            int d = first + i & 3;
            if (d != (routeDir ^ 2) && (mask & 2 << (d << 1)) != 0) {
                dir = d;
                break;
            }
        }
        routeDir = dir;
    }

    // Draws the current frame at the position on screen.
    final void drawOnScreen() {
        anim.posX = (x >> 8) + GameCanvas.offsetX;
        anim.posY = (y >> 8) + GameCanvas.offsetY;
        anim.draw(GameCanvas.graphics);
    }

    // A ring round the centre that closes in over eight calls; a negative colour draws red.
    final void drawChargeRing(int color, int size, int time) {
        Graphics g = GameCanvas.graphics;
        int r = size + Math.max(0, 8 - time);
        g.setColor(color < 0 ? 0xFF0000 : color);
        g.drawArc((centerX() >> 8) + GameCanvas.offsetX - r, (centerY() >> 8) + GameCanvas.offsetY - r, r << 1, r << 1, 0, 360);
    }

    final void updateFrame() {
        anim.setSequence(sequence(Math.max(0, attrs[5])));
    }

    // The sprite sequence of an action, one for each facing where the sprite has them.
    private int sequence(int action) {
        int sequence = attrs[12] + action;
        if ((flags & 3) != 0)
            sequence = (sequence << 4) + (attrs[1] & 15);
        return sequence;
    }

    final void setAction(int action) {
        attrs[5] = (byte) action;
        updateFrame();
    }

    final void startAnimation() {
        attrs[16] = 0;
        anim.frame = anim.tick = 0;
    }

    final void setFacing(int facing) {
        attrs[1] = (byte) (facing & 15);
        angle = 256 - (attrs[1] << 4) << 8;
    }

    final int getDirection() {
        return attrs[1] + 2 >> 2 & 3;
    }

    final void faceTo(int px, int py) {
        int dx = px - centerX();
        int dy = py - centerY();
        int best = 0;
        for (int d = 1; d < 16; d++) {
            if (directions[d << 1] * (dx >> 8) + directions[(d << 1) + 1] * (dy >> 8)
                    > directions[best << 1] * (dx >> 8) + directions[(best << 1) + 1] * (dy >> 8))
                best = d;
        }
        setFacing(best);
    }

    final void steer(int turn) {
        if (turn == 0) {
            angle = 256 - (attrs[1] << 4) << 8;
            return;
        }
        if (speed != 0)
            angle += turn * GameCanvas.speedStepLarge;
        attrs[1] = (byte) (256 - (angle >> 8) + 8 >> 4 & 15);
    }

    // One facing toward targetDirection; a half turn goes clockwise when back is set.
    final void rotateStep(boolean back) {
        int diff = targetDirection - attrs[1] & 15;
        if (diff != 0)
            setFacing(attrs[1] + (diff < 8 || diff == 8 && !back ? 1 : -1));
    }

    final void accelerate(int sign) {
        accel = sign * stats[7];
        if (braking)
            accel <<= 1;
        speed = Math.max(-(stats[6] >> 1), Math.min(stats[6], speed + accel));
    }

    final void setMotion(int value) {
        speed = Math.max(-stats[6], Math.min(stats[6], value));
        vx = directions[attrs[1] << 1] * speed >> 8;
        vy = directions[(attrs[1] << 1) + 1] * speed >> 8;
    }

    final void launch() {
        setMotion(stats[6]);
    }

    final void idle() {
        target = null;
        setMotion(0);
    }

    // Sends this actor to the other, which waits for it (state 2) until it is set back to 0.
    final void interactWith(Actor other) {
        target = other;
        other.setState(2, null);
    }

    final boolean hasArrived() {
        return target == null || collides(target);
    }

    final void setState(int state, Actor other) {
        attrs[6] = (byte) state;
        target = other;
    }

    // Counts the actors that have this one as target.
    final int countFollowers() {
        int count = 0;
        for (int i = 0; i < GameCanvas.actorLists.length; i++)
            for (Actor a = GameCanvas.actorLists[i]; a != null; a = a.next)
                if (a.target == this)
                    count++;
        return count;
    }

    // The low byte is the event; hits (6 and 10) carry the damage above it.
    final void performAction(int code, Actor other) {
        int event = code & 255;
        switch (event) {
            case 1:
                target = other;
                // The walking player reached the car it was sent to: the car becomes the player.
                if (this == GameCanvas.player && GameCanvas.onFoot && other == GameCanvas.nearestCar && collides(other)) {
                    idle();
                    GameCanvas.removeActor(layer, slot);
                    slot = 0;
                    other.idle();
                    other.routeCell = other.spawnId = -1;
                    GameCanvas.target = this;
                    GameCanvas.player = GameCanvas.focus = other;
                    GameCanvas.onFoot = false;
                    GameCanvas.playerInControl = true;
                    GameCanvas.dispatchEvent(other, 1);
                }
                break;
            case 2:
                // The car hears its get-out while it is still the player (GameCanvas.dispatchEvent).
                if (code >> 8 == 0)
                    GameCanvas.dispatchEvent(this, 2);
                // Those with the player follow it out of the car: the walker it leaves, kept in
                // GameCanvas.target while it drives, as they hear the get-out before it is done.
                target = this == GameCanvas.player ? null
                        : GameCanvas.onFoot || GameCanvas.target == null ? GameCanvas.player : GameCanvas.target;
                // The driving player gets out: the walker kept in target stands beside the car.
                if (this == GameCanvas.player && !GameCanvas.onFoot && GameCanvas.target != null) {
                    Actor walker = GameCanvas.target;
                    setMotion(0);
                    attrs[6] = 0;
                    walker.x = x + (directions[(attrs[1] + 4 & 15) << 1] * stats[4] >> 8);
                    walker.y = y + (directions[((attrs[1] + 4 & 15) << 1) + 1] * stats[4] >> 8);
                    walker.slot = walker.layer >= 0 ? GameCanvas.insertActor(walker.layer, walker) : 0;
                    GameCanvas.target = null;
                    GameCanvas.player = GameCanvas.focus = walker;
                    GameCanvas.onFoot = true;
                }
                break;
            case 4:
                // The player's shot takes a round from the clip, the low half of weaponAmmo; the
                // last one sets reloading, and GameCanvas reloads. A car shoots from slot 3.
                int weaponSlot = attrs[0] == 4 ? 3 : attrs[3];
                if (this == GameCanvas.player && weaponSlot != 0) {
                    if (GameCanvas.reloading || (GameCanvas.weaponAmmo[weaponSlot] & 0xFFFF) == 0)
                        return;
                    if ((--GameCanvas.weaponAmmo[weaponSlot] & 0xFFFF) == 0)
                        GameCanvas.reloading = true;
                }
                int dir = attrs[1];
                if (other != null) {
                    faceTo(other.centerX(), other.centerY());
                    dir = attrs[1];
                }
                GameCanvas.addMover(centerX(), centerY(), directions[dir << 1] >> 3, directions[(dir << 1) + 1] >> 3, this);
                weaponTimer = 0;
                break;
            case 9:
                // Yes in the zone the player stands in (GameCanvas.zoneIndex): its bytes are an item
                // kind, an amount and a price in hundreds. The player pays, gets the item as from a
                // pickup, and steps out below the zone.
                int[] zone = GameCanvas.cachedRects[GameCanvas.playerZone];
                int bytes = zone[GameCanvas.zoneIndex * 5 + 2];
                int price = (bytes >> 16 & 255) * 100;
                if (GameCanvas.playerCash < price) {
                    GameCanvas.addMessage(GameCanvas.getString(60), 0, true);
                } else {
                    GameCanvas.playerCash -= price;
                    GameCanvas.giveItem(bytes & 255, bytes >> 8 & 255);
                }
                y = (zone[GameCanvas.zoneIndex * 5 + 1] + (zone[GameCanvas.zoneIndex * 5 + 4] >>> 16) << 8) + stats[3];
                break;
            case 6:
            case 10:
                // A body takes no more hits.
                if (stats[0] <= 0)
                    return;
                stats[0] -= code >> 8;
                // The player hurting people raises the wanted level; killing a policeman, a level.
                if (other == GameCanvas.player && this != other)
                    GameCanvas.addWantedPoints((flags & 0x20) != 0 && stats[0] <= 0 ? 12 : 3);
                if (stats[0] <= 0)
                    event = 8;
                break;
        }
        if (event == 8) {
            // A car brought down blows up: the driver is thrown out, and what stands next to it
            // is pushed and hurt.
            boolean blast = stats[0] + (code >> 8) > 0 && (attrs[0] == 4 || attrs[0] == 6 || attrs[0] == 7);
            stats[0] = 0;
            idle();
            // The body shows its death frame, action 27, where the sprite has one.
            if (anim.sprite != null && sequence(27) < anim.sprite.sequenceLengths.length)
                setAction(27);
            // An enemy leaves its drop, attrs[8], as the map's pickups are made.
            Actor drop;
            if (attrs[0] == 9 && attrs[8] >= 0 && (drop = GameCanvas.allocActor(0)) != null)
                drop.init((byte) 2, centerX() >> 8, centerY() >> 8, GameCanvas.sprites[17], attrs[8], (byte) 0, 0);
            if (blast) {
                GameCanvas.addEffect(centerX(), centerY(), 3);
                if (this == GameCanvas.player && !GameCanvas.onFoot)
                    performAction(2, null);
                GameCanvas.pushNearbyActors(x, y, 100, 40000, other);
            }
            // The player's death is WASTED; the end screen counts its phases from 0.
            if (this == GameCanvas.player) {
                GameCanvas.playerDead = true;
                GameCanvas.phase = 0;
            }
        }
        if (event == 4 && this == GameCanvas.player && code >> 8 == 0 || event == 8)
            GameCanvas.dispatchEvent(this, event);
    }

    // The moving car, left out of the sorted drawing, is drawn over the rest and hits what it
    // touches, harder the faster it goes.
    final void handleHits() {
        drawOnScreen();
        for (int i = 0; i < GameCanvas.actorLists.length; i++)
            for (Actor a = GameCanvas.actorLists[i]; a != null; a = a.next)
                if (a != this && collides(a))
                    a.performAction(6 | (Math.abs(speed) >> 8) << 8, this);
    }

    // Walks the list from first: touched actors are taken as items (list 0), or stop this one.
    final void handleTouches(Actor first, boolean take, boolean stop) {
        Actor following;
        for (Actor a = first; a != null; a = following) {
            following = a.next;
            if (a == this || !collides(a))
                continue;
            if (take) {
                GameCanvas.giveItem(a.attrs[12], a.stats[9]);
                GameCanvas.releaseActor(GameCanvas.LIST_PICKUP, a);
            } else if (stop) {
                setMotion(0);
            }
        }
    }

    final void applyForce(int force) {
        recoil = force;
    }

    final boolean isBlocked(boolean ahead) {
        return GameCanvas.getTerrainAt(ahead ? x + vx : x, ahead ? y + vy : y) == 3;
    }

    final void setRoute(int cell, int entry, int dir) {
        routeCell = cell;
        routeEntry = entry;
        routeDir = dir;
    }

    final void moveTo(int cell, int entry) {
        routeCell = cell;
        routeEntry = entry;
    }

    final void placeAtExit(int cell, int entry, int dir) {
        x = exitX(cell, entry, dir, 0);
        y = exitY(cell, entry, dir, 0);
    }

    // The actor walks from this point of the spawn table to its other points.
    final void setSpawnPoint(int type, int index) {
        walkType = type;
        walkPoint = index;
        homeX = x - spawnPointX(type, index);
        homeY = y - spawnPointY(type, index);
    }

    final void setSize(int size) {
        stats[8] = (short) size;
    }

    final int centerX() {
        return x - stats[2] + (stats[4] >> 1);
    }

    final int centerY() {
        return y - stats[3] + (stats[5] >> 1);
    }

    final boolean overlaps(int x1, int y1, int x2, int y2) {
        int left = x - stats[2];
        int top = y - stats[3];
        return left < x2 && left + stats[4] > x1 && top < y2 && top + stats[5] > y1;
    }

    final boolean collides(Actor other) {
        return other.overlaps(x - stats[2], y - stats[3], x - stats[2] + stats[4], y - stats[3] + stats[5]);
    }

    final boolean crosses(int x1, int y1, int x2, int y2) {
        return overlaps(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1);
    }

    // Squared distance in whole pixels.
    final int distanceTo(Actor other) {
        return distanceToPoint(other.x, other.y);
    }

    final int distanceToPoint(int px, int py) {
        int dx = x - px >> 8;
        int dy = y - py >> 8;
        return dx * dx + dy * dy;
    }
}
