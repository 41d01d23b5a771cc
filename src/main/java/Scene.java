/*
 * Keeps a pool of 35 actors, with slot 0 always the player, that are spawned from and returned to
 * level object records stored in data. A slot is used when its record's bounds meet the camera
 * viewport or the record is flagged to stay spawned. Live and free slots form two doubly linked
 * lists through nextSlot and prevSlot, headed by head and freeHead. allocate and free move slots
 * between the lists and keep slotIndex in step. init clears the pool, binds the player, snaps the
 * camera and runs one update; each later update spawns, frees and steps actors, then eases the
 * camera.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Scene {
    public static Game host;
    public static Player player;
    public static final int MAX_OBJECT_NUM = 35;
    /**
     * Number of object records; offsets, slotIndex and visibleMask are indexed by record.
     */
    public static int count;
    public static short[] data;
    public static short[] offsets;
    /**
     * Slot bound to each record, or -1 while it has none.
     */
    public static short[] slotIndex;
    /**
     * Precomputed 256x256 cell mask of each record's bounds, used as a cheap test before the exact
     * intersection.
     */
    public static long[] visibleMask;
    public static int[] nextSlot;
    public static int[] prevSlot;
    public static int head;
    public static int freeHead;
    public static int[] sortNext;
    /**
     * Shared walk position. update stores the next slot here before the actor runs, because free
     * rewrites the current slot's nextSlot.
     */
    public static int cursor;
    public static Actor[] slots = new Actor[MAX_OBJECT_NUM];
    public static Random random = new Random();
    public static boolean paused;
    public static boolean signalOn;
    public static short hudOffset;
    public static int pending;
    public static boolean slowMotion;
    public static boolean visible = true;
    public static byte frame;
    public static byte shakeHold;
    public static byte flashTimer;
    public static boolean flip;
    public static boolean busy;
    public static boolean fitCamera;
    public static boolean shakeDir;
    public static byte shakeSteps;
    public static byte shakeAmp;
    /**
     * Point the camera centres on; the camera's top-left is this point minus (120, 160).
     */
    public static int targetX;
    public static int targetY;
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera rectangle as left, top, right, bottom.
     */
    public static short[] viewport;
    /**
     * Largest per-axis step, before halving, that an animated camera move may take.
     */
    public static byte maxStep;
    public static Actor active;
    public static int activeVelX;
    public static int activeVelY;
    public static short[] boundsA;
    public static short[] boundsB;
    public static int liveCount;
    public static short[] savedData;
    public static short[] savedAlt;
    public static short savedHealth;
    public static int savedLevel;

    public Scene(Game game) {
        host = game;
    }


    static {
        nextSlot = new int[MAX_OBJECT_NUM];
        prevSlot = new int[MAX_OBJECT_NUM];
        sortNext = new int[MAX_OBJECT_NUM];
        // Slot 0 holds the Player; clearPool later resets every poolSlot to -1.
        slots[0] = player = new Player();

        for (int i = 1; i < MAX_OBJECT_NUM; i++) {
            slots[i] = new Actor();
            slots[i].poolSlot = i;
        }

        fitCamera = true;
        targetX = 120;
        targetY = 160;

        viewport = new short[4];
        maxStep = 40;
        boundsA = new short[4];
        boundsB = new short[4];
        savedData = new short[2000];
        savedAlt = new short[2000];
    }

    public static void init() {
        clearPool();
        paused = false;

        // Every record starts unbound, and its cell mask is computed once here instead of each
        // frame.
        for (int idx = 0; idx < count; idx++) {
            slotIndex[idx] = -1;
            readBounds(idx, Actor.rectA);
            visibleMask[idx] = computeCellMask(Actor.rectA);
        }

        // clearPool left freeHead at 0, so record 0 binds to the player's slot 0. update never
        // visits record 0, so the player is never freed by visibility.
        allocate(0, true);
        player.init();
        // Snaps the camera without easing so the first frame starts on target.
        updateCamera(false);

        if (TileMap.mapBuffered) {
            TileMap.updateMapBuffer(cameraX, cameraY, true);
        }

        update();
        visible = true;
        Game.stageTicks = 0;
        Game.stageTimer = 0;
        Game.stageEnded = false;

        Game.stageCleared = false;
        frame = 0;
        shakeHold = 0;
        flashTimer = 0;
        flip = false;

        busy = false;
        Game.stageState = 0;
        System.gc();
    }

    public static void releaseAll(boolean full) {
        data = null;
        TileMap.release();

        if (full) {
            for (int id = 0; id < Game.animationCount; id++) {
                if (Game.sprites[id] != null) {
                    Game.sprites[id].release();
                }
            }

            // With prevSegment at -1, the next releaseDiff treats the previous segment as using no
            // animations.
            Game.prevSegment = -1;
        } else {
            releaseDiff(Game.segment, Game.prevSegment);
        }

        System.gc();
    }

    // Releases the animations used by the previous segment but not by the current one
    public static void releaseDiff(int seg, int prevSeg) {
        long prevMask = prevSeg == -1 ? 0L : Game.segmentAnimations[prevSeg];
        long curMask = Game.segmentAnimations[seg];
        // This equals prev & ~cur. For example, prev 0b1101 and cur 0b0110 give 0b1001, so
        // animations 0 and 3 are released.
        long released = prevMask & (prevMask ^ curMask);

        // Ends early once every released bit has been cleared. Only IDs below 64 can be
        // represented in the long masks.
        for (int id = 0; id < Game.animationCount && released != 0L; id++) {
            if ((released & (1L << id)) != 0L) {
                Game.sprites[id].release();
                released &= ~(1L << id);
                System.out.println("release animation ID=" + id);
            }
        }
    }

    public static void update() {
        long cellMask = computeCellMask(viewport);

        for (int idx = count - 1; idx > 0; idx--) {
            // Flag 0x04 in the record's third word keeps the object spawned whatever the camera
            // shows.
            boolean shouldSpawn = (data[offsets[idx] + 2] & 0x04) == 0x04;

            if (!shouldSpawn) {
                // The cell mask test rejects far records cheaply; readBounds and intersects then
                // give the exact answer.
                shouldSpawn = (visibleMask[idx] & cellMask) != 0L && intersects(viewport, readBounds(idx, Actor.rectA));
            }

            boolean shouldFree = !shouldSpawn;
            short slot = slotIndex[idx];
            Actor a;

            if (shouldSpawn && slot < 0) {
                // allocate returns null when the pool is full, so the record stays unbound and is
                // retried on the next update.
                a = allocate(idx, false);

                if (a != null) {
                    a.init();
                }
            }

            if (shouldFree && slot >= 0) {
                a = free(slot);

                if (a != null) {
                    a.clearPlayerRefs();
                }
            }
        }

        for (int slot = head; slot >= 0; slot = cursor) {
            cursor = nextSlot[slot];
            Actor a = slots[slot];
            a.animate();

            // Actors whose kind has flag 4 become the active actor, and their velocity is recorded
            // before they update.
            if ((Game.kindFlags[a.kind] & 4) != 0) {
                setActive(a);
            }

            a.update();
        }

        // The camera moves after all actors have moved, so a target set during their updates is
        // followed this frame.
        updateCamera(true);
        wobble();

        if (TileMap.mapBuffered) {
            TileMap.updateMapBuffer(cameraX, cameraY, false);
        }
    }

    public void paint(Graphics g) {
        TileMap.paintMap(g, cameraX, cameraY);
        paintSprites(g);
        g.setClip(0, 0, TileMap.screenWidth, TileMap.screenHeight);
        g.setColor(0x00FFFFFF);
        paintHud(g);
    }

    public void paintHud(Graphics g) {
        g.setClip(0, 0, TileMap.screenWidth, TileMap.screenHeight);
        byte hud = Game.typeSprite[44];
        final int FOCUS_X = 120;
        final int FOCUS_Y = 160;

        if (Player.hasTarget) {
            // Frame 15 or 14 is chosen by whether the player has a target; every HUD piece is
            // drawn at the same anchor.
            Game.sprites[hud].draw(g, 15, 0, FOCUS_X, FOCUS_Y, false);
        } else {
            Game.sprites[hud].draw(g, 14, 0, FOCUS_X, FOCUS_Y, false);
        }

        Game.sprites[hud].draw(g, Player.upgradeLevel, 0, FOCUS_X, FOCUS_Y, false);

        if (Player.comboLevel == Player.comboMax) {
            // At full combo, frame 13 animates using the shared frame counter, which wraps at that
            // animation's frame count.
            Game.sprites[hud].draw(g, 13, frame++, FOCUS_X, FOCUS_Y, false);

            if (frame >= Game.sprites[hud].frameCount[13]) {
                frame = 0;
            }
        } else {
            Game.sprites[hud].draw(g, 6 + Player.comboLevel, 0, FOCUS_X, FOCUS_Y, false);
        }

        // The clip width is half the health, so the bar image shows 50 pixels at health 100.
        // Anchor 20 is TOP|LEFT.
        g.setClip(37, 6, player.health / 2, 8);
        g.drawImage(Game.images[1], 37, 6, 20);

    }

    public static void wobble() {
        if (shakeSteps > 0) {
            // Alternates the offset each call, so each pair of steps cancels out. viewport is not
            // refreshed until the next updateCamera.
            cameraY += shakeDir ? shakeAmp : -shakeAmp;
            shakeDir = !shakeDir;
            shakeSteps--;
        }

    }

    // Draws the live sprites sorted by ascending draw order
    public void paintSprites(Graphics g) {
        // sortNext is rebuilt from scratch every frame into a list that holds only drawable
        // actors.
        int sortedHead = -1;

        for (int idx = head; idx >= 0; idx = nextSlot[idx]) {
            int order = slots[idx].drawOrder;

            // Only actors with a non-negative drawOrder and one of the flag bits set are drawn.
            // All others are skipped entirely.
            if (order >= 0 && slots[idx].hasFlag(0x80000008)) {
                int t = sortedHead;
                int q = -1;

                // Insertion sort by drawOrder. It stops at the first entry not smaller, so a new
                // entry goes in front of earlier ones with an equal value.
                for (; t >= 0 && slots[t].drawOrder < order; t = sortNext[t]) {
                    q = t;
                }

                // q below zero means the new entry is smaller than all sorted entries, so it
                // becomes the new head.
                if (q < 0) {
                    sortedHead = idx;
                } else {
                    sortNext[q] = idx;
                }

                sortNext[idx] = t;
            }
        }

        // Uses the shared cursor, so calls that also walk with cursor must not run between these
        // steps.
        cursor = sortedHead;

        while (cursor >= 0) {
            slots[cursor].paint(g);
            cursor = sortNext[cursor];
        }
    }

    public static void updateCamera(boolean animated) {
        int tx = targetX - 120;

        if (tx < 0) {
            tx = 0;
        }

        // Keeps the right edge inside the map. With mapWidth 480 and screenWidth 240, tx is held
        // at 239 at most.
        if (tx >= TileMap.mapWidth - TileMap.screenWidth) {
            tx = TileMap.mapWidth - TileMap.screenWidth - 1;
        }

        int ty = targetY - 160;

        if (ty < 0) {
            ty = 0;
        }

        if (ty >= TileMap.mapHeight - TileMap.screenHeight) {
            ty = TileMap.mapHeight - TileMap.screenHeight - 1;
        }

        if (animated) {
            int dx = tx - cameraX;
            int dy = ty - cameraY;
            int adx = dx >= 0 ? dx : -dx;
            int ady = dy >= 0 ? dy : -dy;

            // Limits the major axis to maxStep and scales the minor axis by the 8.8 fixed-point
            // slope. For example, dx 100, dy 50 and maxStep 40 give slope 128, so dx becomes 40
            // and dy 20. When adx equals ady, dx is the one limited.
            if (adx >= ady) {
                if (adx > maxStep) {
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? maxStep : -maxStep;
                    dy = (dx * slope) >> 8;
                }
            } else if (adx < ady && ady > maxStep) {
                int slope = (dx << 8) / dy;
                dy = dy > 0 ? maxStep : -maxStep;
                dx = (dy * slope) >> 8;
            }

            // Only half the limited step is applied, so each axis moves at most maxStep / 2, or 20
            // pixels, per call.
            cameraX += dx / 2;
            cameraY += dy / 2;
        } else {
            cameraX = tx;
            cameraY = ty;
            // Rewrites the target to the clamped camera centre, so a later animated update starts
            // with no leftover distance.
            targetX = tx + 120;
            targetY = ty + 160;
        }

        viewport[0] = (short) cameraX;
        viewport[1] = (short) cameraY;
        viewport[2] = (short) (cameraX + TileMap.screenWidth);
        viewport[3] = (short) (cameraY + TileMap.screenHeight);
    }

    public static void setCameraTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    public static void setActive(Actor actor) {
        active = actor;
        activeVelX = active.velX;
        activeVelY = active.velY;
    }

    public static int commitPending(int deltaX) {
        // Pushes the active actor out of whatever its hitbox 1 overlaps, using the offsets that
        // resolveCollision leaves in Actor.
        active.getHitbox(1, Actor.spareRect);
        Actor.resolveCollision(null, Actor.spareRect, true);

        if (Actor.offsetX != 0) {
            active.posX += Actor.offsetX;
            // Clearing the low 8 bits snaps the corrected position down to a multiple of 256.
            active.posX &= ~0xff;
        }

        if (Actor.offsetY != 0) {
            active.posY += Actor.offsetY;
            active.posY &= ~0xff;
        }

        active.getHitbox(1, Actor.spareRect);
        // Probes again with the corrected hitbox in the actor's facing direction.
        Actor.probe(Actor.spareRect, active.facing(), 0);
        return 0;
    }

    public static void clearPool() {
        liveCount = 0;

        // Chains every slot into the free list in order 0..34 and leaves the live list empty.
        for (int slot = 0; slot < MAX_OBJECT_NUM; slot++) {
            nextSlot[slot] = slot + 1;
            prevSlot[slot] = slot - 1;
            slots[slot].poolSlot = -1;
        }

        prevSlot[0] = -1;
        nextSlot[MAX_OBJECT_NUM - 1] = -1;
        head = -1;
        freeHead = 0;
    }

    /**
     * Pops the head of the free list and pushes it onto the front of the live list. It returns
     * null when the pool is exhausted or bind refuses; in that case neither list changes.
     */
    public static Actor allocate(int objectIdx, boolean isRetained) {
        // The cast to short matches slotIndex's element type. A freeHead of -1 means the pool is
        // exhausted.
        short slot = (short) freeHead;

        if (slot < 0) {
            return null;
        } else if (slots[slot].bind(slot, objectIdx, isRetained)) {
            // A negative objectIdx binds an actor with no record, so there is no slotIndex entry
            // to set.
            if (objectIdx >= 0) {
                slotIndex[objectIdx] = slot;
            }

            freeHead = nextSlot[slot];

            if (freeHead >= 0) {
                prevSlot[freeHead] = -1;
            }

            nextSlot[slot] = head;

            if (head >= 0) {
                prevSlot[head] = slot;
            }

            head = slot;
            liveCount++;
            return slots[slot];
        }

        return null;
    }

    /**
     * The reverse of allocate: unlink from the live list and push onto the front of the free list.
     * It returns null and changes nothing if detach refuses.
     */
    public static Actor free(int slotIdx) {
        // Read before detach runs, so the record link can be cleared after the slot is released.
        int objectIdx = slots[slotIdx].objectIndex;

        if (slots[slotIdx].detach()) {
            if (objectIdx >= 0) {
                slotIndex[objectIdx] = -1;
            }

            // A slot with no previous neighbour is the live head, so head moves on to its
            // successor.
            if (prevSlot[slotIdx] >= 0) {
                nextSlot[prevSlot[slotIdx]] = nextSlot[slotIdx];
            } else {
                head = nextSlot[slotIdx];
            }

            if (nextSlot[slotIdx] >= 0) {
                prevSlot[nextSlot[slotIdx]] = prevSlot[slotIdx];
            }

            prevSlot[slotIdx] = -1;
            nextSlot[slotIdx] = freeHead;

            if (freeHead >= 0) {
                prevSlot[freeHead] = slotIdx;
            }

            freeHead = slotIdx;
            liveCount--;
            return slots[slotIdx];
        }

        return null;
    }

    /**
     * Spawns the record's actor on demand. It returns null when the pool is full or bind refuses.
     */
    public static Actor get(int objectIdx) {
        int slot;

        if (slotIndex[objectIdx] < 0) {
            Actor actor = allocate(objectIdx, false);

            if (actor == null) {
                return null;
            }

            actor.init();
        }

        slot = slotIndex[objectIdx];
        return slots[slot];
    }

    public static short[] readBounds(int objectIdx, short[] out) {
        // Bounds sit at word 10 of each record as left, top, right, bottom.
        System.arraycopy(data, offsets[objectIdx] + 10, out, 0, 4);
        return out;
    }

    // One bit per 256x256 pixel cell covered by the rectangle
    public static long computeCellMask(short[] rect) {
        long mask = 0L;
        // Ceiling division by 256. A 600-pixel-wide map has (599 >> 8) + 1 = 3 columns.
        int totalCols = (TileMap.mapWidth - 1 >> 8) + 1;
        int totalRows = (TileMap.mapHeight - 1 >> 8) + 1;
        int lastCol = rect[2] >> 8;

        if (lastCol > totalCols - 1) {
            lastCol = totalCols - 1;
        }

        int lastRow = rect[3] >> 8;

        if (lastRow > totalRows - 1) {
            lastRow = totalRows - 1;
        }

        int firstRow = rect[1] >> 8;

        if (firstRow < 0) {
            firstRow = 0;
        }

        int firstCol = rect[0] >> 8;

        if (firstCol < 0) {
            firstCol = 0;
        }

        // Bits are laid out row by row, totalCols per row. For example, in a 3-column map a
        // rectangle from x 300 to 520 in row 0 sets bits 1 and 2, giving mask 0b110.
        long bit = 1L << firstRow * totalCols;

        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                mask |= bit << col;
            }

            bit <<= totalCols;
        }

        return mask;
    }

    public static boolean containsPoint(short[] rect, int x, int y) {
        return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
    }

    public static void unionInto(short[] dest, short[] src) {
        dest[0] = dest[0] < src[0] ? dest[0] : src[0];
        dest[1] = dest[1] < src[1] ? dest[1] : src[1];
        dest[2] = dest[2] > src[2] ? dest[2] : src[2];
        dest[3] = dest[3] > src[3] ? dest[3] : src[3];
    }

    // Integer approximation of the euclidean distance
    public static int approxDistance(int dx, int dy) {
        int adx = dx >= 0 ? dx : -dx;
        int ady = dy >= 0 ? dy : -dy;
        int min = adx > ady ? ady : adx;
        // Computes max + 0.375 * min. For (3, 4) it gives 7 - 1 = 6 against a true 5; for (100,
        // 100) it gives 137 against about 141.
        return (adx + ady) - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static boolean intersects(short[] a, short[] b) {
        // Rectangles with zero width never intersect, and edges that only touch do not count.
        return a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    public static void translate(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    // Walks the line in half-tile steps and fails on a tile of type 10
    public static boolean isPathClear(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int adx = Math.abs(dx / TileMap.tileWidth);
        int ady = Math.abs(dy / TileMap.tileHeight);
        // Two samples per tile crossed on the longer axis. The start point is never tested, but
        // the end point is.
        int steps = (adx > ady ? adx : ady) << 1;

        if (steps < 1) {
            steps = 1;
        }

        // 8.8 fixed point. A 64-pixel move over 16-pixel tiles makes 8 steps of 2048, which is 8
        // pixels each.
        int stepX = (dx << 8) / steps;
        int stepY = (dy << 8) / steps;
        int px = x1 << 8;
        int py = y1 << 8;

        for (int i = 0; i < steps; i++) {
            px += stepX;
            py += stepY;
            int value = TileMap.tileAt((px >> 8) / TileMap.tileWidth, (py >> 8) / TileMap.tileHeight);

            if (10 == value) {
                return false;
            }
        }

        return true;
    }

    public static void restore(int id) {
        clearPool();

        // id 0 returns to the last save. Any other id loads the alternate snapshot and saves it as
        // the new restore point.
        if (id == 0) {
            System.arraycopy(savedData, 0, data, 0, data.length);
            player.health = savedHealth;
            Player.upgradeLevel = savedLevel;
        } else {
            System.arraycopy(savedAlt, 0, data, 0, data.length);
            // The pool was just cleared, so save writes no actor state here; it only records
            // health, level and data.
            save();
        }

    }

    public static void save() {
        savedHealth = player.health;
        savedLevel = Player.upgradeLevel;

        for (int slot = head; slot >= 0; slot = nextSlot[slot]) {
            // Each live actor's masked status flags go through writeVar before data is copied into
            // the snapshot.
            slots[slot].writeVar((short) 16386, slots[slot].statusFlags & 0x30000fff);
        }

        System.arraycopy(data, 0, savedData, 0, data.length);
    }
}
