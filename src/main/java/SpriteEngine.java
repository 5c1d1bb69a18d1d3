import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class SpriteEngine {

    static ShortList[] spritePools = new ShortList[14];
    static short[] modules;
    static short[] frameRects;
    static short[] frameRectRefs;
    static short[] frameDefs;
    static short[] frameCountTable;
    static short selectedSprite;
    static short spriteDefs;
    static short[] slotSprites = new short[6];
    static byte[] slotLevels = new byte[6];
    static byte[] slotFlags = new byte[6];
    static int activeSlot;
    static int hitPoints;
    static int bonusPoints;
    static int actionState;
    static boolean spriteVisible;

    static void initTables() {
        for (int i = 0; i < 14; i++) {
            spritePools[i] = new ShortList(0);
        }
    }

    static void init() {
    }

    static void resetPlayer() {
    }

    static void resetLevel() {
    }

    static void clearPools() {
    }

    static void loadSpriteData(InputStream in) {
    }

    static void loadAnimData(InputStream in) {
    }

    static short createSprite(short pool, short kind, short x, short y, short anim) {
        return -1;
    }

    static short createUnit(short kind, short x, short y, boolean a, boolean b, boolean c, short monsterId,
            short speed, int extra) {
        return -1;
    }

    static short createButton(short kind, short value, short x, short y) {
        return -1;
    }

    static void addButtonTarget(short button, short target, short state) {
    }

    static short createDoor(short x, short y, short w, short h, short speed, int mode) {
        return -1;
    }

    static short createTurret(short frame, short x, short y, short length, short type, boolean option,
            boolean orientation) {
        return -1;
    }

    static short createSegment(short kind, short frame, short x, short y, short length, short direction) {
        return -1;
    }

    static short createFillArea(short x, short y, short w, short h, short kind) {
        return -1;
    }

    static short createEdgeArea(short x, short y, short w, short h, short kind) {
        return -1;
    }

    static short makeHandle(short offset, int pool) {
        return (short) (pool << 12 | offset);
    }

    static void freeSprite(short handle) {
    }

    static boolean isSlotFree(short offset, int pool) {
        return true;
    }

    static void setSlotValue(short handle, short slot, short cell) {
    }

    static void releaseSlot(short handle, short slot) {
    }

    static void adjustPosition(short handle, int dx, int dy) {
    }

    static int touches(short[] data, short index, short handle, short[] other, short otherIndex, short otherHandle) {
        return 0;
    }

    static short collide(short[] data, short index, short handle, short[] other, short otherIndex, short otherHandle) {
        return 0;
    }

    static void dispatchUpdate(short handle, short other, int event) {
    }

    static void updatePlayer() {
    }

    static void updateObjects() {
    }

    static void updateSprite(short handle) {
    }

    static void postUpdate() {
    }

    static void drawObjects(Graphics g, int x, int y) {
    }

    static void drawByType(short handle, Graphics g, int x, int y) {
    }

    static void drawFrame(Graphics g, int x, int y, int px, int py, short anim, int frame) {
    }

    static boolean isIdle(short handle) {
        return true;
    }

    static int frameValueOf(int frame) {
        return 16;
    }

    static void setAnimation(int anim) {
    }
}
