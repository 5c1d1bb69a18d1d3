import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The object engine. Every object is an item of shorts in one of the pools, named by a handle
 * pool << 12 | offset. Movers (pools 4 and 6-9) share one layout: +0 x, +1 y,
 * +2 w << 8 | h, +3 velocity, +4 active cells, +5 flags, +6..+9 cells, +10..+13 link slots,
 * +14..+17 layer slots, +18 kind, +19 animation, +21 animation step, +22 facing, +23 script.
 */
final class SpriteEngine {

    static final short STRIDE = 27;
    static final short STRIDE_BUTTON = 52;
    static final short STRIDE_DOOR = 31;
    static final short STRIDE_BARRIER = 12;
    static final short STRIDE_AREA = 6;
    static final int FLAG_FREE = -1;
    static final int EVENT_HIT = 1;
    static final int REACH = 12;
    static final int KIND_PLAYER = 99;
    // GameMain reads pools below 4 as boxes with the size at +4/+5, so the player moves in pool 4
    static final int PLAYER_POOL = 4;
    static final int KIND_UNIT = 9;

    static ShortList[] spritePools = new ShortList[14];
    static short[] modules;
    static short[] frameRects;
    static short[] frameRectRefs;
    static short[] frameDefs;
    static short[] frameCountTable;
    // per animation: id, steps per frame, frame count, then the frames' offsets in frameDefs
    static short[] anims;
    static short playerSprite = -1;
    static short slotSummary = -1;
    static short[] slotSprites = {-1, -1, -1, -1, -1, -1};
    static byte[] slotLevels = new byte[6];
    static byte[] slotFlags = new byte[6];
    static int activeSlot;
    static int hitPoints;
    static int bonusPoints;
    static int actionState;
    static boolean playerVisible;
    static int hurtTimer;

    static void initTables() {
        // room for 16 items a pool, the most a level holds
        short[] strides = {STRIDE, STRIDE_AREA, STRIDE_AREA, STRIDE_AREA, STRIDE, STRIDE_AREA, STRIDE, STRIDE,
                STRIDE_BUTTON, STRIDE_DOOR, STRIDE, STRIDE_BARRIER, STRIDE, STRIDE};
        for (int i = 0; i < 14; i++) {
            spritePools[i] = new ShortList(strides[i] * 16);
        }
    }

    static void init() {
        resetPlayer();
    }

    /**
     * A new game: full hit points, no bonus points and every slot empty.
     */
    static void resetPlayer() {
        hitPoints = 100;
        bonusPoints = 0;
        activeSlot = 0;
        actionState = 0;
        playerVisible = true;
        hurtTimer = 0;
        for (int i = 0; i < 6; i++) {
            slotSprites[i] = -1;
            slotLevels[i] = -1;
            slotFlags[i] = 0;
        }
    }

    /**
     * The pools were cleared, so the slot items and slotSummary are rebuilt from slotLevels and
     * slotFlags.
     */
    static void resetLevel() {
        for (int i = 0; i < 6; i++) {
            slotSprites[i] = -1;
            // A slotLevels entry of -1 means the slot is empty.
            if (slotLevels[i] != -1) {
                slotSprites[i] = alloc(0, STRIDE);
                spritePools[0].items[(slotSprites[i] & 0xfff) + 1] = slotLevels[i];
                spritePools[0].items[(slotSprites[i] & 0xfff) + 2] = slotFlags[i];
            }
        }
        slotSummary = alloc(0, STRIDE);
        updateSlotSummary();
        actionState = 0;
        playerVisible = true;
        hurtTimer = 0;
    }

    static void clearPools() {
        for (int i = 0; i < 14; i++) {
            spritePools[i].clear();
        }
        for (int i = 0; i < 6; i++) {
            slotSprites[i] = -1;
        }
        // Handles die with the pools, so all held ones are set to -1.
        slotSummary = -1;
        playerSprite = -1;
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        short[] data = new short[in.readShort()];
        for (int i = 0; i < data.length; i++) {
            data[i] = in.readShort();
        }
        return data;
    }

    /**
     * Entry 0 of "z": modules, frameRects, frameDefs, frameRectRefs and frameCountTable, each a
     * short count followed by its shorts.
     */
    static void loadSpriteData(InputStream in) {
        try {
            DataInputStream input = new DataInputStream(in);
            modules = readShorts(input);
            frameRects = readShorts(input);
            frameDefs = readShorts(input);
            frameRectRefs = readShorts(input);
            frameCountTable = readShorts(input);
            input.close();
        } catch (IOException e) {
        }
    }

    /**
     * Entry 1 of "z": a short count of shorts, then the animations.
     */
    static void loadAnimData(InputStream in) {
        try {
            DataInputStream input = new DataInputStream(in);
            anims = readShorts(input);
            input.close();
        } catch (IOException e) {
        }
    }

    private static int findAnim(int id) {
        // Entries vary in length, 3 plus their frame count. Example: an entry at 0 with 2 frames
        // is followed by the next at 5.
        for (int i = 0; i < anims.length; i += 3 + anims[i + 2]) {
            if (anims[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes a new item at the end of the pool. Effects and the slot items in pool 0 and 13 reuse
     * freed items; the other pools keep their offsets, which scripts and saves name.
     */
    private static short alloc(int pool, int stride) {
        ShortList list = spritePools[pool];
        short offset = -1;
        if (pool == 0 || pool == 13) {
            for (short i = 0; i < list.size; i += stride) {
                if (list.items[i + 5] == FLAG_FREE) {
                    offset = i;
                    break;
                }
            }
        }
        if (offset == -1) {
            offset = list.size;
            for (int i = 0; i < stride; i++) {
                list.add(0);
            }
        }
        short[] data = list.items;
        for (int i = 0; i < stride; i++) {
            data[offset + i] = 0;
        }
        if (stride >= STRIDE) {
            // 0x7f7f is zero velocity in both bytes, since each byte is biased by 127.
            data[offset + 3] = 0x7f7f;
            for (int i = 6; i < 18; i++) {
                data[offset + i] = -1;
            }
            // +6..+17 start as -1, for no cell and no link, except +17, which starts at 0.
            data[offset + 17] = 0;
            data[offset + 23] = -1;
        }
        return makeHandle(offset, pool);
    }

    private static short mover(int pool, int stride, int kind, int x, int y, int w, int h, int flags) {
        short handle = alloc(pool, stride);
        short[] data = spritePools[pool].items;
        int i = handle & 0xfff;
        data[i + 0] = (short) x;
        data[i + 1] = (short) y;
        // Width and height each take one byte, so both must stay below 256.
        data[i + 2] = (short) (w << 8 | h);
        data[i + 5] = (short) flags;
        data[i + 18] = (short) kind;
        return handle;
    }

    /**
     * The player is kind 99. Everything else made here is an effect that plays its
     * animation once.
     */
    static short createSprite(short pool, short kind, short x, short y, short anim) {
        if (kind == KIND_PLAYER) {
            short player = mover(PLAYER_POOL, STRIDE, kind, x, y, 12, 12, 0x100);
            setAnim(player, frameCountTable[16]);
            return player;
        }
        short effect = mover(pool, STRIDE, kind, x, y, 0, 0, 0);
        setAnim(effect, anim);
        return effect;
    }

    private static void setAnim(short handle, int anim) {
        spritePools[handle >> 12 & 0xf].items[(handle & 0xfff) + 19] = (short) anim;
        spritePools[handle >> 12 & 0xf].items[(handle & 0xfff) + 21] = 0;
    }

    /**
     * Pool 7. Kinds below 9 are pick-ups (0 hit points, 1 bonus points, 2.. slot items); kind 9 +
     * movement is a unit: 0 stands, 1 walks across, 2 up and down, 3 follows the player. hostile
     * units hurt on contact, fragile ones can be destroyed, talking ones run their script when
     * hit; one without any of the three runs its script when the player steps on it. +20 hit
     * points, +24 draw layer, +25 contact, +26 the three roles and speed << 4.
     */
    static short createUnit(short kind, short x, short y, boolean hostile, boolean fragile, boolean talking,
            short monsterId, short speed, int extra) {
        int flags = 0x100;
        if (fragile || talking) {
            flags |= 0x20;
        }
        short unit = mover(7, STRIDE, kind, x, y, 12, 12, flags);
        short[] data = spritePools[7].items;
        int i = unit & 0xfff;
        int roles = (hostile ? 1 : 0) | (fragile ? 2 : 0) | (talking ? 4 : 0);
        data[i + 20] = 3;
        // Speed is stored plus one, so speed 0 still walks 1 a step. Example: hostile and fragile
        // with speed 1 gives 3 | 2 << 4 = 0x23.
        data[i + 26] = (short) (roles | (speed + 1) << 4);
        // Kind 11 (up and down) starts facing down (4); the others face right (2).
        data[i + 22] = (short) (kind == KIND_UNIT + 2 ? 4 : 2);
        // in contact in the last step, so a pad under the start position waits to be stepped on again
        data[i + 25] = 3;
        // Pick-ups are 8 by 8; the animation is 20 for hit points, 21 for bonus points and 22 for
        // any slot item.
        if (kind < KIND_UNIT) {
            data[i + 2] = 8 << 8 | 8;
            setAnim(unit, frameCountTable[20 + (kind < 2 ? kind : 2)]);
        } else {
            data[i + 24] = (short) (roles != 0 ? 1 : 0);
            // A monsterId of 0 or more picks the animation at 24 + monsterId. Otherwise a unit
            // with no role uses 23, a hostile one 17 and the rest 19.
            setAnim(unit, frameCountTable[monsterId >= 0 ? 24 + monsterId : roles == 0 ? 23 : hostile ? 17 : 19]);
        }
        return unit;
    }

    /**
     * Pool 8: kind 0 is a switch that sets its targets when hit, kind 1 an enemy with value hit
     * points. Both sleep (+44 1) until the player comes near, and are removed when used up. Level
     * entries hand over map coordinates here, scaled by 2/3 like all the others.
     */
    static short createButton(short kind, short value, short x, short y) {
        // 2 * x / 3 truncates toward zero. Example: 90 becomes 60, 91 becomes 60.
        short button = mover(8, STRIDE_BUTTON, kind, 2 * x / 3, 2 * y / 3, kind == 0 ? 8 : 12, kind == 0 ? 8 : 12,
                0x100 | 0x80 | 0x20);
        short[] data = spritePools[8].items;
        int i = button & 0xfff;
        data[i + 44] = 1;
        data[i + 45] = value;
        setAnim(button, frameCountTable[kind == 0 ? 18 : 17]);
        return button;
    }

    static void addButtonTarget(short button, short target, short state) {
        short[] data = spritePools[8].items;
        int i = button & 0xfff;
        // targets are pairs from +25 on, counted at +24
        data[i + 25 + data[i + 24] * 2] = target;
        data[i + 26 + data[i + 24] * 2] = state;
        data[i + 24]++;
    }

    /**
     * Pool 9: +18/+19 the closed size, +20 speed, +22 mode (bit 0 opens upward instead of
     * sideways, bit 1 opens by itself when the player is near), +23 how far it is open, +24 0 while
     * it moves toward +30 (1 open), +26..+29 the scripts run as it starts to open, has opened,
     * starts to close and has closed.
     */
    static short createDoor(short x, short y, short w, short h, short speed, int mode) {
        int dw = 2 * w / 3;
        int dh = 2 * h / 3;
        short door = mover(9, STRIDE_DOOR, 0, 2 * x / 3, 2 * y / 3, dw, dh, 0x100);
        short[] data = spritePools[9].items;
        int i = door & 0xfff;
        data[i + 18] = (short) dw;
        data[i + 19] = (short) dh;
        // Speed is at least 1 so a moving door always reaches its state.
        data[i + 20] = (short) (speed < 1 ? 1 : speed);
        data[i + 22] = (short) mode;
        data[i + 24] = 1;
        return door;
    }

    /**
     * Pool 11, a barrier that blocks while +9 is 1. The size is kept both packed at +2 and at
     * +4/+5.
     */
    static short createBarrier(short frame, short x, short y, short length, short type, boolean option,
            boolean orientation) {
        short barrier = alloc(11, STRIDE_BARRIER);
        short[] data = spritePools[11].items;
        int i = barrier & 0xfff;
        // Type 8 runs across and is 8 high; every other type runs down and is 8 wide.
        int w = type == 8 ? length : 8;
        int h = type == 8 ? 8 : length;
        data[i + 0] = x;
        data[i + 1] = y;
        data[i + 2] = (short) (w << 8 | h);
        data[i + 3] = 0x7f7f;
        data[i + 4] = (short) w;
        data[i + 5] = (short) h;
        data[i + 6] = frame;
        data[i + 7] = type;
        data[i + 8] = (short) ((option ? 1 : 0) | (orientation ? 2 : 0));
        data[i + 9] = 1;
        return barrier;
    }

    static short createSegment(short kind, short frame, short x, short y, short length, short direction) {
        short segment = alloc(5, STRIDE_AREA);
        short[] data = spritePools[5].items;
        int i = segment & 0xfff;
        data[i + 0] = x;
        data[i + 1] = y;
        // The kind takes only the low 4 bits, so it must stay below 16.
        data[i + 2] = (short) (frame << 4 | kind);
        data[i + 3] = direction;
        data[i + 4] = length;
        return segment;
    }

    /**
     * Kind 0 (the strips beside walls), 51 and 52 block in pool 2, the last two can also be hit.
     * The others are floors in pool 3: kind 1 under everything, 2 and up in layer 7 or 8.
     */
    static short createFillArea(short x, short y, short w, short h, short kind) {
        if (kind == 0 || kind >= 51) {
            short area = area(2, x, y, w, h);
            // 0x20 marks an area that can be hit; drawObjects draws only those.
            spritePools[2].items[(area & 0xfff) + 2] = (short) (kind == 0 ? 0 : 0x20);
            return area;
        }
        short area = area(3, x, y, w, h);
        short[] data = spritePools[3].items;
        // pool 3 keeps the layer at +5, so its height goes to +3
        data[(area & 0xfff) + 3] = h;
        data[(area & 0xfff) + 5] = (short) (kind == 1 ? -1 : kind - 2);
        return area;
    }

    /**
     * Pool 1: kind 2 lies under the objects (layer 10), kind 1 over them (layer 9).
     */
    static short createEdgeArea(short x, short y, short w, short h, short kind) {
        short area = area(1, x, y, w, h);
        if (kind == 1) {
            // Bit 15 of y marks this area as drawn over the objects; box masks it off.
            spritePools[1].items[(area & 0xfff) + 1] |= 0x8000;
        }
        return area;
    }

    private static short area(int pool, short x, short y, short w, short h) {
        short area = alloc(pool, STRIDE_AREA);
        short[] data = spritePools[pool].items;
        int i = area & 0xfff;
        data[i + 0] = x;
        data[i + 1] = y;
        data[i + 4] = w;
        data[i + 5] = h;
        return area;
    }

    static short makeHandle(short offset, int pool) {
        return (short) (pool << 12 | offset);
    }

    /**
     * Takes the item off the grid and marks it free; its place stays.
     */
    static void freeSprite(short handle) {
        short[] data = spritePools[handle >> 12 & 0xf].items;
        int i = handle & 0xfff;
        // Freeing an item that is already free does nothing.
        if (data[i + 5] == FLAG_FREE) {
            return;
        }
        for (short slot = 0; slot < 4; slot++) {
            if (data[i + 6 + slot] != -1) {
                unlinkFromCell(handle, slot);
            }
        }
        data[i + 5] = FLAG_FREE;
    }

    static boolean isItemFree(short offset, int pool) {
        // An offset at or past the pool's size was never taken and counts as free.
        return offset >= spritePools[pool].size || spritePools[pool].items[offset + 5] == FLAG_FREE;
    }

    private static boolean isFree(short handle) {
        // Only mover layouts keep the free mark at +5. Pool 3 keeps its layer there, and a kind 1
        // floor stores -1, which equals FLAG_FREE and would read as freed.
        return hasMoverLayout(handle) && isItemFree((short) (handle & 0xfff), handle >> 12 & 0xf);
    }

    private static boolean hasMoverLayout(short handle) {
        // Handles of pools 8 to 13 are negative shorts, so the shift copies the sign bit and only
        // the & 0xf keeps the pool number; every handle decode here masks for that reason.
        int pool = handle >> 12 & 0xf;
        return pool == 0 || pool == 4 || pool >= 6 && pool != 11;
    }

    /**
     * Links the item into a grid cell. Movers keep the cell at +6 + slot and the link at +10 +
     * slot, so they can move and be freed; the others never leave their cells.
     */
    static void linkToCell(short handle, short slot, short cell) {
        short link = GameMain.addLink(cell, handle);
        // Only mover layouts record their cell and link, because only they are unlinked again.
        if (hasMoverLayout(handle)) {
            short[] data = spritePools[handle >> 12 & 0xf].items;
            data[(handle & 0xfff) + 6 + slot] = cell;
            data[(handle & 0xfff) + 10 + slot] = link;
        }
    }

    static void unlinkFromCell(short handle, short slot) {
        short[] data = spritePools[handle >> 12 & 0xf].items;
        int i = handle & 0xfff;
        short cell = data[i + 6 + slot];
        data[i + 6 + slot] = -1;
        GameMain.unlinkNode(cell, data[i + 10 + slot]);
    }

    /**
     * Adds dx, dy to the velocity at +3, two bytes biased by 127.
     */
    static void addVelocity(short handle, int dx, int dy) {
        short[] data = spritePools[handle >> 12 & 0xf].items;
        int i = handle & 0xfff;
        int vx = (data[i + 3] >> 8 & 0xff) + dx;
        int vy = (data[i + 3] & 0xff) + dy;
        // Each byte wraps by itself, so a velocity past -127 or +128 wraps instead of spilling
        // into the other byte. Example: 0x7f7f plus dx 2 gives 0x817f, which velocityX reads as 2.
        data[i + 3] = (short) (vx << 8 & 0xff00 | vy & 0xff);
    }

    private static int velocityX(short[] data, int i) {
        return (data[i + 3] >> 8 & 0xff) - 127;
    }

    private static int velocityY(short[] data, int i) {
        return (data[i + 3] & 0xff) - 127;
    }

    static int touches(short[] data, short index, short handle, short[] other, short otherIndex, short otherHandle) {
        return GameMain.intersects(data, index, other, otherIndex) ? 1 : 0;
    }

    /**
     * Two items of layer 4 meet when their boxes after velocity touch; the result is 0x10 | the
     * side of the other one as seen from the first.
     */
    static short collide(short[] data, short index, short handle, short[] other, short otherIndex, short otherHandle) {
        // Two non-movers never collide, whatever their boxes.
        if (!isMover(handle) && !isMover(otherHandle)
                || !GameMain.intersectsWithSpeed(data, index, other, otherIndex)) {
            return 0;
        }
        return (short) (0x10 | sideOf(handle, otherHandle));
    }

    private static boolean isMover(short handle) {
        int pool = handle >> 12 & 0xf;
        short[] data = spritePools[pool].items;
        int i = handle & 0xfff;
        return handle == playerSprite || pool == 8 && data[i + 18] != 0
                || pool == 7 && data[i + 18] > KIND_UNIT;
    }

    private static boolean isSolid(short handle) {
        int pool = handle >> 12 & 0xf;
        short[] data = spritePools[pool].items;
        int i = handle & 0xfff;
        if (pool == 7) {
            return data[i + 18] >= KIND_UNIT && (data[i + 26] & 7) != 0;
        }
        if (pool == 9) {
            // a door blocks until it is fully open
            return data[i + 23] < ((data[i + 22] & 1) != 0 ? data[i + 19] : data[i + 18]);
        }
        return pool == 2 || pool == 8 || handle == playerSprite;
    }

    // x, y, w, h of an item, whichever layout its pool has
    private static int[] box(short handle) {
        short[] data = spritePools[handle >> 12 & 0xf].items;
        int i = handle & 0xfff;
        if ((handle >> 12 & 0xf) < 4) {
            // Bit 15 of x and y is masked off because pool 1 marks an area drawn over the objects
            // with bit 15 of y.
            return new int[] {data[i + 0] & 0x7fff, data[i + 1] & 0x7fff, data[i + 4], data[i + 5]};
        }
        return new int[] {data[i + 0], data[i + 1], data[i + 2] >> 8 & 0xff, data[i + 2] & 0xff};
    }

    private static int sideOf(short handle, short other) {
        int[] a = box(handle);
        int[] b = box(other);
        // Sides use the facing numbers of walk: 0 the other is above, 2 to the right, 4 below, 6
        // to the left, and -1 when the boxes overlap.
        if (a[1] >= b[1] + b[3]) {
            return 0;
        }
        if (a[1] + a[3] <= b[1]) {
            return 4;
        }
        if (a[0] + a[2] <= b[0]) {
            return 2;
        }
        if (a[0] >= b[0] + b[2]) {
            return 6;
        }
        return -1;
    }

    /**
     * Stops a mover at the edge of the other on the side it comes from, or pushes it out when the
     * two already overlap.
     */
    private static void block(short handle, short other) {
        short[] data = spritePools[handle >> 12 & 0xf].items;
        short i = (short) (handle & 0xfff);
        short[] odata = spritePools[other >> 12 & 0xf].items;
        short oi = (short) (other & 0xfff);
        int side = sideOf(handle, other);
        // The blocked flag at +5 bit 14 is set in every case. It makes a walking unit turn round
        // in its next step.
        data[i + 5] |= 0x4000;
        int vx = velocityX(data, i);
        int vy = velocityY(data, i);
        if (side == -1 && !isMover(other)) {
            GameMain.resolveCollision(data, i, handle, odata, oi, other);
            return;
        }
        if (side == -1) {
            // two movers that overlap may only move apart
            int[] a = box(handle);
            int[] b = box(other);
            // a[0] * 2 + a[2] is twice the centre, so no halving is needed. A velocity is kept
            // only when its sign matches the centre difference. Example: a at x 10, w 12 and b at
            // x 14, w 12 give 32 - 40 = -8, so vx 2 becomes 0 and vx -2 stays.
            vx = vx * (a[0] * 2 + a[2] - b[0] * 2 - b[2]) < 0 ? 0 : vx;
            vy = vy * (a[1] * 2 + a[3] - b[1] * 2 - b[3]) < 0 ? 0 : vy;
            data[i + 3] = (short) ((vx + 127) << 8 & 0xff00 | (vy + 127) & 0xff);
            return;
        }
        // clampToEdge gives the edge the mover may reach on that side
        int packed = GameMain.clampToEdge((short) side, data, i, odata, oi, other);
        if (side == 0) {
            // The low 16 bits of packed hold the y edge and the high 16 the x edge. With the other
            // above, the mover may not rise past that edge.
            vy = Math.max(vy, (short) packed - data[i + 1]);
        } else if (side == 4) {
            // Example: y 50, height 12, edge 64 limits vy to at most 2.
            vy = Math.min(vy, (short) packed - data[i + 1] - (data[i + 2] & 0xff));
        } else if (side == 2) {
            vx = Math.min(vx, (packed >> 16) - data[i + 0] - (data[i + 2] >> 8 & 0xff));
        } else {
            vx = Math.max(vx, (packed >> 16) - data[i + 0]);
        }
        data[i + 3] = (short) ((vx + 127) << 8 & 0xff00 | (vy + 127) & 0xff);
    }

    /**
     * Events: 3 from the map edge (other -1) and the blocking areas, EVENT_HIT from
     * the player's FIRE, and 0x10 | side when two items of layer 4 meet.
     */
    static void dispatchUpdate(short handle, short other, int event) {
        if (isFree(handle) || other != -1 && isFree(other)) {
            return;
        }
        int pool = handle >> 12 & 0xf;
        short[] data = spritePools[pool].items;
        int i = handle & 0xfff;
        // at the map edge moveSprite has already stopped the mover and flagged it blocked
        if (other == -1) {
            return;
        }
        if (event == EVENT_HIT) {
            hit(handle);
            return;
        }
        if (other == playerSprite && (pool == 8 && data[i + 18] != 0 && data[i + 44] == 2
                || pool == 7 && (data[i + 26] & 1) != 0)) {
            // the difficulty chosen, 0 to 2, makes a touch cost 5, 10 or 15 hit points
            hurt(5 + 5 * GameMain.saveData[GameMain.SAVE_DIFFICULTY]);
        }
        if (handle == playerSprite) {
            touch(other);
        }
        if (isMover(handle) && isSolid(other)) {
            block(handle, other);
        }
    }

    /**
     * What the player touching another item does: pick-ups are taken, and a unit with a script and
     * no other role runs it each time the player steps on it.
     */
    private static void touch(short other) {
        int pool = other >> 12 & 0xf;
        short[] data = spritePools[pool].items;
        int i = other & 0xfff;
        if (pool != 7) {
            return;
        }
        if (data[i + 18] < KIND_UNIT) {
            pickUp(other);
        } else if ((data[i + 26] & 7) == 0 && data[i + 23] != -1 && (data[i + 25] & 3) == 0) {
            runScript(data[i + 23]);
        }
        // bit 0 is contact in this step, bit 1 in the last one
        data[i + 25] |= 1;
    }

    private static void pickUp(short item) {
        short[] data = spritePools[7].items;
        int i = item & 0xfff;
        int kind = data[i + 18];
        if (kind == 0) {
            hitPoints = Math.min(100, hitPoints + 25);
            GameMain.playEffect((short) 11, 0, 0, 0);
        } else if (kind == 1) {
            bonusPoints = Math.min(100, bonusPoints + 10);
            GameMain.playEffect((short) 12, 0, 0, 0);
        } else {
            // Example: kind 9 goes to slot (9 - 2) % 6 = 1; kinds 2 and 8 share slot 0.
            int slot = (kind - 2) % 6;
            if (slotSprites[slot] == -1) {
                slotSprites[slot] = alloc(0, STRIDE);
                spritePools[0].items[(slotSprites[slot] & 0xfff) + 2] = (short) kind;
            }
            short[] slotData = spritePools[0].items;
            // A slot item's level at +1 stops at 9.
            if (slotData[(slotSprites[slot] & 0xfff) + 1] < 9) {
                slotData[(slotSprites[slot] & 0xfff) + 1]++;
            }
            activeSlot = slot;
            updateSlotSummary();
            GameMain.playEffect((short) 13, 0, 0, 0);
        }
        GameMain.slideInHud();
        remove(item);
    }

    /**
     * slotSummary +1 counts the items held, +2 is the level of the active slot's item.
     */
    private static void updateSlotSummary() {
        short[] data = spritePools[0].items;
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if (slotSprites[i] != -1) {
                // The count sums levels, not slots. Example: slot items at levels 2 and 3 give 5.
                count += data[(slotSprites[i] & 0xfff) + 1];
            }
        }
        data[(slotSummary & 0xfff) + 1] = (short) count;
        data[(slotSummary & 0xfff) + 2] = slotSprites[activeSlot] == -1 ? 0
                : data[(slotSprites[activeSlot] & 0xfff) + 1];
    }

    private static void hurt(int damage) {
        // After a hit the player cannot be hurt for 25 steps, and a dead player is not hurt again.
        if (hurtTimer > 0 || hitPoints <= 0) {
            return;
        }
        hurtTimer = 25;
        hitPoints -= damage;
        int[] b = box(playerSprite);
        // +6 is the centre of the 12 by 12 player. & 6 rounds a diagonal facing down to an even
        // side, for example 3 to 2.
        GameMain.playEffect((short) 4, b[0] + 6, b[1] + 6, spritePools[PLAYER_POOL].items[(playerSprite & 0xfff) + 22] & 6);
        GameMain.slideInHud();
    }

    /**
     * The player's FIRE: switches set their targets and go, enemies and fragile units lose the
     * player's strength in hit points, talking units run their script.
     */
    private static void hit(short handle) {
        int pool = handle >> 12 & 0xf;
        short[] data = spritePools[pool].items;
        int i = handle & 0xfff;
        int[] b = box(handle);
        GameMain.playEffect((short) 0, b[0] + (b[2] >> 1), b[1] + (b[3] >> 1), 0);
        if (pool == 8 && data[i + 18] == 0) {
            for (int t = 0; t < data[i + 24]; t++) {
                short target = data[i + 25 + t * 2];
                short state = data[i + 26 + t * 2];
                short[] targetData = spritePools[target >> 12 & 0xf].items;
                if ((target >> 12 & 0xf) == 9) {
                    targetData[(target & 0xfff) + 30] = state;
                    // Clearing +24 makes the door move step by step and run its scripts, instead
                    // of snapping as a resting door does.
                    targetData[(target & 0xfff) + 24] = 0;
                } else {
                    // Other targets take the state at +9; for barriers, 1 blocks and 0 lets
                    // through.
                    targetData[(target & 0xfff) + 9] = state;
                }
            }
            remove(handle);
        } else if (pool == 8 || pool == 7 && (data[i + 26] & 2) != 0) {
            // Strength is 1 plus the level of the active slot's item. Example: a level 2 item
            // deals 3 and destroys a unit with its starting 3 hit points in one hit.
            int strength = 1 + (slotSprites[activeSlot] == -1 ? 0
                    : spritePools[0].items[(slotSprites[activeSlot] & 0xfff) + 1]);
            int hp = i + (pool == 8 ? 45 : 20);
            data[hp] -= strength;
            if (data[hp] > 0) {
                return;
            }
            GameMain.playEffect((short) 1, b[0] + (b[2] >> 1), b[1] + (b[3] >> 1), 0);
            remove(handle);
        } else if (pool == 7 && (data[i + 26] & 4) != 0) {
            runScript(data[i + 23]);
        } else if (pool == 2) {
            GameMain.playEffect((short) 3, b[0], b[1], 0);
        }
    }

    /**
     * A removed pool 7 or pool 8 object is saved as removed (3) in its two bits of the level's
     * bytes, and its script runs.
     */
    private static void remove(short handle) {
        int pool = handle >> 12 & 0xf;
        short[] data = spritePools[pool].items;
        int i = handle & 0xfff;
        // The save index is the item's position in its pool, so these pools must keep their
        // offsets; alloc reuses freed items only in pools 0 and 13.
        int index = i / (pool == 8 ? STRIDE_BUTTON : STRIDE);
        // Each level has 4 bytes of two-bit states, enough for the 16 items a pool holds. Example:
        // pool 7 offset 135 is index 5, so it lands in byte 1 of the level's bytes at bits 2 and
        // 3.
        int at = (pool == 8 ? GameMain.SAVE_OBJECTS : 83) + (GameMain.currentLevel - 1) * 4 + index / 4;
        GameMain.saveData[at] |= 3 << index % 4 * 2;
        short script = data[i + 23];
        freeSprite(handle);
        runScript(script);
    }

    private static void runScript(short script) {
        if (script != -1) {
            GameMain.queueAction(script);
        }
    }

    /**
     * Direction keys walk, FIRE acts in the facing direction, the keys GameMain leaves unread
     * change the active slot (* and 7 back, # and 9 and 0 on), and the view follows the player.
     */
    static void updatePlayer() {
        short[] data = spritePools[PLAYER_POOL].items;
        short i = (short) (playerSprite & 0xfff);
        // State 2 lasts one step, then the player is shown again with the walking animation.
        if (actionState == 2) {
            actionState = 0;
            playerVisible = true;
            setAnim(playerSprite, frameCountTable[16]);
        }
        int dx = 0;
        int dy = 0;
        // Left is tested before right and up before down, so opposite keys held together move left
        // or up.
        if (GameCanvas.isKeyDown(1)) {
            dx = -2;
        } else if (GameCanvas.isKeyDown(2)) {
            dx = 2;
        }
        if (GameCanvas.isKeyDown(4)) {
            dy = -2;
        } else if (GameCanvas.isKeyDown(8)) {
            dy = 2;
        }
        actionState = dx != 0 || dy != 0 ? 1 : 0;
        if (actionState == 1) {
            data[i + 22] = (short) GameMain.directionOf(dx, dy);
            addVelocity(playerSprite, dx, dy);
        }
        if (GameCanvas.isPressed(16)) {
            act(data, i);
        }
        // Step 5 is one back modulo 6. Example: slot 0 goes to 5, and slot 5 with step 1 goes to
        // 0.
        int step = GameCanvas.isPressed(0x800000) ? 5 : GameCanvas.isPressed(0x401000) ? 1 : 0;
        if (step != 0) {
            activeSlot = (activeSlot + step) % 6;
            updateSlotSummary();
            GameMain.slideInHud();
        }
        // Centres the view on the middle of the 12 by 12 player.
        GameMain.setTarget(data[i + 0] + 6 - GameMain.halfScreenWidth, data[i + 1] + 6 - GameMain.halfScreenHeight);
    }

    private static void act(short[] data, short i) {
        int facing = data[i + 22];
        // diagonals act sideways
        int side = facing == 0 || facing == 4 ? facing : facing < 4 ? 2 : 6;
        int x = data[i + 0];
        int y = data[i + 1];
        int w = data[i + 2] >> 8 & 0xff;
        int h = data[i + 2] & 0xff;
        // px, py is the player's edge on the acting side, and the search width is the player's
        // size across that side.
        int px = side == 2 ? x + w : x;
        int py = side == 4 ? y + h : y;
        GameMain.playEffect((short) 2, x + (w >> 1), y + (h >> 1), side);
        short target = GameMain.findTarget(playerSprite, (short) px, (short) py, side, side == 0 || side == 4 ? w : h,
                true);
        if (target == -1) {
            return;
        }
        int[] b = box(target);
        // Only a target whose near edge lies within REACH pixels past the player's edge is hit.
        if (side == 0 && b[1] + b[3] >= y - REACH || side == 4 && b[1] <= y + h + REACH
                || side == 2 && b[0] <= x + w + REACH || side == 6 && b[0] + b[2] >= x - REACH) {
            dispatchUpdate(target, playerSprite, EVENT_HIT);
        }
    }

    /**
     * Wakes pool 8 objects near the player and counts down the time the player cannot be hurt.
     */
    static void updateObjects() {
        GameMain.applySpriteOp(GameMain.layerLists[4], 6);
        if (hurtTimer > 0) {
            hurtTimer--;
        }
    }

    /**
     * One step of an object in an active cell: units walk, woken enemies follow the player, doors
     * move toward their state; then a mover is stopped by the barriers that are up.
     */
    static void updateSprite(short handle) {
        int pool = handle >> 12 & 0xf;
        short[] data = spritePools[pool].items;
        int i = handle & 0xfff;
        short[] player = spritePools[PLAYER_POOL].items;
        int toX = player[(playerSprite & 0xfff) + 0] - data[i + 0];
        int toY = player[(playerSprite & 0xfff) + 1] - data[i + 1];
        if (pool == 9) {
            // 1600 is 40 squared: a self-opening door reacts within 40 pixels.
            updateDoor(data, i, toX * toX + toY * toY < 1600);
            return;
        }
        if (pool == 7 && data[i + 18] >= KIND_UNIT) {
            // Moves this step's contact bit 0 into bit 1 and clears bit 0, ready for touch to set
            // it again.
            data[i + 25] = (short) (data[i + 25] << 1 & 2);
            int speed = data[i + 26] >> 4;
            int movement = data[i + 18] - KIND_UNIT;
            if ((data[i + 5] & 0x4000) != 0) {
                // Reverses the facing after being blocked. Example: 2 (right) becomes 6 (left).
                data[i + 22] = (short) ((data[i + 22] + 4) & 7);
            }
            // 6400 is 80 squared, so a following unit chases the player within 80 pixels and
            // stands still otherwise.
            if (movement == 3 && toX * toX + toY * toY < 6400) {
                data[i + 22] = (short) GameMain.directionOf(toX, toY);
            } else if (movement == 0 || movement == 3) {
                return;
            }
            walk(handle, data[i + 22], speed);
        } else if (pool == 8 && data[i + 44] == 2) {
            data[i + 5] &= ~0x80;
            int range = data[i + 20] >> 8 & 0xff;
            if (data[i + 18] == 0) {
                return;
            }
            // A range of 0 means the enemy chases the player at any distance.
            if (range == 0 || toX * toX + toY * toY < range * range) {
                walk(handle, GameMain.directionOf(toX, toY), 1);
            }
        } else if (handle != playerSprite) {
            return;
        }
        ShortList barriers = GameMain.layerLists[11];
        for (int b = 0; b < barriers.size; b++) {
            short barrier = barriers.items[b];
            short[] barrierData = spritePools[11].items;
            if (barrier != -1 && barrierData[(barrier & 0xfff) + 9] != 0
                    && GameMain.intersects(data, (short) i, barrierData, (short) (barrier & 0xfff))) {
                block(handle, barrier);
            }
        }
    }

    private static void walk(short handle, int direction, int speed) {
        // Pairs of dx, dy for facings 0 to 7, clockwise from up: 0 up, 2 right, 4 down, 6 left.
        int[] steps = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
        spritePools[handle >> 12 & 0xf].items[(handle & 0xfff) + 22] = (short) direction;
        addVelocity(handle, steps[direction * 2] * speed, steps[direction * 2 + 1] * speed);
    }

    private static void updateDoor(short[] data, int i, boolean near) {
        int mode = data[i + 22];
        // A self-opening door wants to be open exactly while the player is near. A change of that
        // wish clears +24 so the door moves.
        if ((mode & 2) != 0 && data[i + 30] != (near ? 1 : 0)) {
            data[i + 30] = (short) (near ? 1 : 0);
            data[i + 24] = 0;
        }
        // Mode bit 0 opens along the height, otherwise along the width.
        int full = (mode & 1) != 0 ? data[i + 19] : data[i + 18];
        int open = data[i + 23];
        int wanted = data[i + 30] == 1 ? full : 0;
        if (open == wanted) {
            data[i + 24] = 1;
            return;
        }
        // a resting door takes its state at once and runs no script
        if (data[i + 24] != 0) {
            open = wanted;
        } else if (wanted > open) {
            if (open == 0) {
                // The scripts run at the ends of travel. Example: speed 4 and full 16 run +26 when
                // leaving 0, then step 4, 8, 12, 16 and run +27 on reaching 16.
                runScript(data[i + 26]);
            }
            open = Math.min(wanted, open + data[i + 20]);
            if (open == wanted) {
                runScript(data[i + 27]);
            }
        } else {
            if (open == full) {
                runScript(data[i + 28]);
            }
            open = Math.max(wanted, open - data[i + 20]);
            if (open == wanted) {
                runScript(data[i + 29]);
            }
        }
        data[i + 23] = (short) open;
        // The open amount shrinks the box along the opening side. Example: width 24 open by 10
        // leaves 14.
        int w = data[i + 18] - ((mode & 1) == 0 ? open : 0);
        int h = data[i + 19] - ((mode & 1) != 0 ? open : 0);
        data[i + 2] = (short) (w << 8 | h);
    }

    /**
     * After the step: at 0 hit points play goes back to the save, and effects run on. Death wins
     * over a level change queued in the same step, which would save the dead player first.
     */
    static void postUpdate() {
        // queuedSave == -1 makes this fire once per death.
        if (hitPoints <= 0 && GameMain.queuedSave == -1 && GameMain.state == GameMain.STATE_GAMING) {
            GameMain.queuedLevel = -1;
            GameMain.queuedSave = GameMain.currentLevel;
        }
    }

    /**
     * Draws the areas that can be hit, and the player above the lower layers unless a dialog hides
     * it.
     */
    static void drawObjects(Graphics g, int x, int y) {
        ShortList areas = GameMain.layerLists[5];
        for (int a = 0; a < areas.size; a++) {
            if (areas.items[a] != -1 && (spritePools[2].items[(areas.items[a] & 0xfff) + 2] & 0x20) != 0) {
                drawByType(areas.items[a], g, x, y);
            }
        }
        if (playerVisible && playerSprite != -1) {
            drawSprite(playerSprite, g, x, y);
        }
    }

    /**
     * Areas, segments, barriers and doors are boxes in the colour paint has set; the rest are
     * animation frames.
     */
    static void drawByType(short handle, Graphics g, int x, int y) {
        int pool = handle >> 12 & 0xf;
        short[] data = spritePools[pool].items;
        int i = handle & 0xfff;
        if (pool == 5) {
            int length = data[i + 4];
            // drawn where the strip beside the run blocks
            int offset = (data[i + 3] & 4) != 0 ? 4 : 8;
            if ((data[i + 3] & 3) == 0) {
                g.fillRect(x + data[i + 0], y + data[i + 1] - offset, length, 4);
            } else {
                g.fillRect(x + data[i + 0] - offset, y + data[i + 1], 4, length);
            }
        } else if (pool == 3) {
            g.fillRect(x + data[i + 0], y + data[i + 1], data[i + 4], data[i + 3]);
        } else if (pool > 0 && pool < 4 || pool == 9 || pool == 11) {
            int[] b = box(handle);
            if (pool != 11 || data[i + 9] != 0) {
                g.fillRect(x + b[0], y + b[1], b[2], b[3]);
            }
        } else if (handle != playerSprite) {
            drawSprite(handle, g, x, y);
        }
    }

    private static void drawSprite(short handle, Graphics g, int x, int y) {
        short[] data = spritePools[handle >> 12 & 0xf].items;
        int i = handle & 0xfff;
        int anim = findAnim(data[i + 19]);
        if (anim == -1) {
            return;
        }
        // The frame is the step count divided by the steps per frame.
        int frame = data[i + 21] / anims[anim + 1];
        if (handle == playerSprite && anims[anim + 2] == 4) {
            // A player animation of exactly 4 frames has one frame per direction, chosen by facing
            // / 2 (0 to 3).
            frame = data[i + 22] >> 1;
        }
        drawFrame(g, x, y, data[i + 0], data[i + 1], data[i + 19], frame);
        // effects in pools 0 and 13 play once, the others loop
        data[i + 21]++;
        int pool = handle >> 12 & 0xf;
        // Example: 3 steps per frame and 4 frames wrap at step 12; an effect instead stays past
        // 12, and isIdle then reports it.
        if ((pool != 0 && pool != 13 || handle == playerSprite) && data[i + 21] >= anims[anim + 1] * anims[anim + 2]) {
            data[i + 21] = 0;
        }
    }

    /**
     * Draws one frame of an animation at x + px, y + py: each part is its rectangle of the built
     * sprite image, at the part's offset.
     */
    static void drawFrame(Graphics g, int x, int y, int px, int py, short anim, int frame) {
        int a = findAnim(anim);
        if (a == -1) {
            return;
        }
        // The frame wraps by the frame count, so any step number picks a valid frame.
        int def = anims[a + 3 + frame % anims[a + 2]];
        // The low byte of frameDefs[def] is the part count. def + 1 and def + 2 are the frame's
        // offset, and each part's offset holds x and y as two signed bytes.
        for (int part = 0; part < (frameDefs[def] & 0xff); part++) {
            short rect = frameRectRefs[def + 3 + part * 2];
            Image image = GameMain.getSpriteImage(frameRects[rect]);
            short offset = frameDefs[def + 4 + part * 2];
            if (image != null) {
                // frameRects holds three shorts a rectangle: the image, x << 8 | y, then w << 8 |
                // h.
                g.drawRegion(image, frameRects[rect + 1] >> 8 & 0xff, frameRects[rect + 1] & 0xff,
                        frameRects[rect + 2] >> 8 & 0xff, frameRects[rect + 2] & 0xff, 0,
                        x + px + frameDefs[def + 1] + (byte) (offset >> 8), y + py + frameDefs[def + 2] + (byte) offset,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * An effect is idle once its animation has played through.
     */
    static boolean isIdle(short handle) {
        short[] data = spritePools[handle >> 12 & 0xf].items;
        int i = handle & 0xfff;
        int anim = findAnim(data[i + 19]);
        return anim == -1 || data[i + 21] >= anims[anim + 1] * anims[anim + 2];
    }

    /**
     * The length of a segment or barrier of the given frame.
     */
    static int frameValueOf(int frame) {
        return frameCountTable[frame];
    }

    static void setPlayerAnimation(int anim) {
        setAnim(playerSprite, anim);
    }
}
