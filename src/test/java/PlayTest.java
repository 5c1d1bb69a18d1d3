import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The play jobs, on the shipped levels. Level 1: a wall with a door splits the room; the unit on
 * the left opens the door when talked to, an enemy waits on the right, and a switch opens the
 * barrier in front of the exit.
 */
@RunWith(Phone.class)
public class PlayTest {

    static void newGame() throws Exception {
        Phone.mainMenu(null);
        Phone.tap(Phone.FIRE);
        Phone.untilMenu(4);
        Phone.tap(Phone.FIRE);
        intoPlay();
    }

    static void intoPlay() {
        Phone.until("the level's text", () -> GameMain.state == GameMain.STATE_MENU && GameMain.menuState == 38);
        Phone.tap(Phone.FIRE);
        Phone.until("play", () -> GameMain.state == GameMain.STATE_GAMING);
    }

    static short[] player() {
        return SpriteEngine.spritePools[4].items;
    }

    static int at(int field) {
        return player()[(SpriteEngine.playerSprite & 0xfff) + field];
    }

    /** Walks toward x, y, one axis after the other, holding the key until there, stopped, or play is left. */
    static void walkTo(int x, int y) {
        for (int axis = 0; axis < 2 && GameMain.state == GameMain.STATE_GAMING; axis++) {
            int d = axis == 0 ? x - at(0) : y - at(1);
            int key = axis == 0 ? (d > 0 ? Phone.RIGHT : Phone.LEFT) : (d > 0 ? Phone.DOWN : Phone.UP);
            Phone.press(key);
            for (int last = -1, stuck = 0; stuck < 4 && Math.abs(axis == 0 ? x - at(0) : y - at(1)) >= 2;) {
                Phone.step();
                if (GameMain.state != GameMain.STATE_GAMING || GameMain.dialogQueued) {
                    break;
                }
                stuck = at(axis) == last ? stuck + 1 : 0;
                last = at(axis);
            }
            Phone.release(key);
            Phone.step();
        }
    }

    static void face(int keyCode) {
        Phone.tap(keyCode);
    }

    /** Pages through a dialog with FIRE until it and its chain have run. */
    static void readDialog() {
        for (int i = 0; i < 20 && GameMain.dialogQueued; i++) {
            Phone.steps(11);
            Phone.tap(Phone.FIRE);
        }
        Phone.steps(2);
    }

    static short[] pool(int pool) {
        return SpriteEngine.spritePools[pool].items;
    }

    // the enemy of level 1 is its second pool 8 object
    static final short ENEMY = 52;

    static void talkAndCrossDoor() {
        walkTo(60, 88);
        face(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        readDialog();
        Phone.steps(20);
        walkTo(100, 120);
        walkTo(140, 120);
    }

    static void killEnemy() {
        Phone.until("the enemy comes", () -> pool(8)[ENEMY] - at(0) < 16);
        for (int i = 0; i < 10 && !SpriteEngine.isItemFree(ENEMY, 8); i++) {
            face(Phone.RIGHT);
            Phone.tap(Phone.FIRE);
        }
        readDialog();
    }

    /** From the door up and along the top to the switch, and FIRE at it. */
    static void hitSwitch() {
        walkTo(140, 56);
        walkTo(220, 56);
        face(Phone.UP);
        Phone.tap(Phone.FIRE);
        readDialog();
    }

    @Test
    public void walkStopsAtWallsAndTheViewFollows() throws Exception {
        newGame();
        assertEquals(1, GameMain.currentLevel);
        walkTo(40, 0);
        // the top wall blocks with a strip 4 px high
        assertEquals(4, at(1));
        walkTo(200, 4);
        // the dividing wall's strip starts at x 124
        assertEquals(124 - 12, at(0));
        Phone.steps(40);
        assertTrue("the view follows", GameMain.viewX > 0);
        // a direction pressed while FIRE is held leaves FIRE held
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.step();
        assertTrue(GameCanvas.isKeyDown(0x10) && GameCanvas.isKeyDown(0x1));
        assertTrue("the HUD and radar draw the player's pool", SpriteEngine.playerSprite >> 12 == 4);
    }

    @Test
    public void fireHitsTheEnemyUntilItIsRemovedAndSaved() throws Exception {
        newGame();
        talkAndCrossDoor();
        Phone.until("the enemy comes", () -> pool(8)[ENEMY] - at(0) < 16);
        face(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        assertEquals(1, pool(8)[ENEMY + 45]);
        assertTrue("an effect shows", GameMain.effectLists[1].size > 0);
        killEnemy();
        assertTrue(SpriteEngine.isItemFree(ENEMY, 8));
        // object 1 of level 1: bits 2-3 of the level's first byte, 3 = removed
        assertEquals(3, GameMain.saveData[19] >> 2 & 3);
    }

    @Test
    public void scriptsOpenTheDoorAndBarrierAndTheExitLoadsLevelTwo() throws Exception {
        newGame();
        walkTo(60, 88);
        face(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertTrue("the unit talks", GameMain.dialogQueued);
        assertEquals("the chain waits for the dialog", 0, pool(9)[30]);
        readDialog();
        Phone.steps(20);
        assertEquals("the door is open", 32, pool(9)[23]);
        assertEquals("waypoint 1 is current", 2, GameMain.waypointRefs.items[GameMain.waypointRef + 3]);
        walkTo(100, 120);
        walkTo(140, 120);
        killEnemy();
        hitSwitch();
        assertEquals("the switch lowered the barrier", 0, pool(11)[9]);
        assertEquals("waypoint 2, the exit, is current", 4, GameMain.waypointRefs.items[GameMain.waypointRef + 3]);
        walkTo(210, 160);
        walkTo(210, 216);
        intoPlay();
        assertEquals(2, GameMain.currentLevel);
    }

    @Test
    public void levelTwoRefusesItsExitWhileEnemiesRemain() throws Exception {
        continueGame(saveAt(2));
        walkTo(216, 40);
        walkTo(216, 216);
        Phone.steps(3);
        assertEquals("pop-up 102", 102, GameMain.popupText);
        assertEquals(2, GameMain.currentLevel);
    }

    @Test
    public void enemiesWakeMoveAndHurtUntilPlayRestartsFromTheSave() throws Exception {
        newGame();
        talkAndCrossDoor();
        assertEquals("woken", 2, pool(8)[ENEMY + 44]);
        int x = pool(8)[ENEMY];
        Phone.steps(5);
        assertTrue("it comes", pool(8)[ENEMY] < x);
        Phone.until("hurt", () -> SpriteEngine.hitPoints < 100);
        assertEquals("a touch costs 5 on easy", 95, SpriteEngine.hitPoints);
        assertTrue("the HUD slides in", GameMain.hudTimer > 0);
        Phone.until("down to 0 and back from the save", () -> GameMain.state != GameMain.STATE_GAMING);
        intoPlay();
        assertEquals(100, SpriteEngine.hitPoints);
        assertEquals(40, at(0));
    }

    @Test
    public void deathOnTheExitPadWinsOverTheLevelChange() throws Exception {
        newGame();
        talkAndCrossDoor();
        hitSwitch();
        walkTo(210, 160);
        // just above the exit pad, where the enemy that follows comes to touch the player
        walkTo(210, 202);
        Phone.until("two steps before the enemy's next touch", () -> SpriteEngine.hurtTimer == 2);
        SpriteEngine.hitPoints = 5;
        // onto the pad: its chain queues level 2 in the step in which the touch kills
        Phone.press(Phone.DOWN);
        Phone.step();
        Phone.release(Phone.DOWN);
        Phone.step();
        assertEquals(0, SpriteEngine.hitPoints);
        intoPlay();
        assertEquals(1, GameMain.currentLevel);
        assertEquals(100, SpriteEngine.hitPoints);
        assertEquals(100, GameMain.saveData[2]);
    }

    @Test
    public void continuingAHardGameATouchCostsFifteen() throws Exception {
        byte[] save = saveAt(2);
        save[1] = 2;
        continueGame(save);
        // the hostile unit stands at 200, 64
        walkTo(200, 64);
        Phone.until("hurt", () -> SpriteEngine.hitPoints < 100);
        assertEquals(85, SpriteEngine.hitPoints);
    }

    @Test
    public void fireAtTheBlockShowsItsHitEffect() throws Exception {
        newGame();
        walkTo(80, 152);
        walkTo(100, 152);
        assertEquals("the block at x 100 stops the player", 88, at(0));
        Phone.tap(Phone.FIRE);
        // effect 3, a yellow mark, on the block's corner
        int[] pixel = new int[1];
        Phone.screen.getRGB(pixel, 0, 1, 100 - GameMain.viewX - 1, 150 - GameMain.viewY - 1, 1, 1);
        assertEquals(0xf0e020, pixel[0] & 0xffffff);
    }

    @Test
    public void pickUpsChangePointsAndSlots() throws Exception {
        newGame();
        SpriteEngine.hitPoints = 50;
        walkTo(40, 200);
        assertEquals(75, SpriteEngine.hitPoints);
        assertEquals("pop-up 85", 85, GameMain.popupText);
        walkTo(80, 200);
        assertEquals(10, SpriteEngine.bonusPoints);
        walkTo(40, 150);
        assertNotEquals(-1, SpriteEngine.slotSprites[0]);
        assertEquals(1, pool(0)[(SpriteEngine.slotSummary & 0xfff) + 1]);
        Phone.tap(Canvas.KEY_POUND);
        assertEquals(1, SpriteEngine.activeSlot);
        Phone.tap(Canvas.KEY_STAR);
        assertEquals(0, SpriteEngine.activeSlot);
        assertTrue(GameMain.hudTimer > 0);
    }

    @Test
    public void pauseMenuResumesRepeatsTheTextAndQuits() throws Exception {
        newGame();
        Phone.tap(Phone.SOFT1);
        Phone.untilMenu(9);
        Phone.tap(Phone.FIRE);
        Phone.until("resumed", () -> GameMain.state == GameMain.STATE_GAMING);
        RF2.instance.pauseApp();
        Phone.untilMenu(9);
        Phone.tap(Phone.DOWN, Phone.FIRE);
        Phone.untilMenu(34);
        Phone.tap(Phone.SOFT2);
        Phone.untilMenu(9);
        Phone.tap(Phone.DOWN, Phone.FIRE);
        Phone.untilMenu(36);
        Phone.tap(Phone.FIRE);
        Phone.untilMenu(2);
    }

    @Test
    public void mapShowsAndBackReturnsToPlay() throws Exception {
        newGame();
        Phone.tap(Phone.SOFT2);
        Phone.untilMenu(35);
        Phone.tap(Phone.SOFT2);
        Phone.until("play again", () -> GameMain.state == GameMain.STATE_GAMING);
    }

    @Test
    public void reachingLevelTwoSavesAndContinueRestoresAfterARestart() throws Exception {
        newGame();
        walkTo(40, 200);
        walkTo(40, 150);
        SpriteEngine.hitPoints = 70;
        GameMain.levelSkipping = true;
        Phone.tap(Canvas.KEY_NUM3);
        intoPlay();
        byte[] save = Phone.save();
        assertEquals(2, save[0]);
        assertEquals(70, save[2]);
        assertEquals(1, save[5]);
        Phone.stop();
        // a restart: the game's classes loaded anew, with the record as the phone kept it
        Class<?> restarted = Class.forName("PlayTest", true, new Phone.Fresh(PlayTest.class, GameMain.class));
        restarted.getDeclaredMethod("continueFrom", byte[].class).invoke(null, (Object) save);
    }

    public static void continueFrom(byte[] save) throws Exception {
        try {
            continueGame(save);
            assertEquals(2, GameMain.currentLevel);
            assertEquals(70, SpriteEngine.hitPoints);
            assertEquals(1, pool(0)[(SpriteEngine.slotSprites[0] & 0xfff) + 1]);
        } finally {
            Phone.stop();
        }
    }

    @Test
    public void levelSkippingLoadsTheNextAndThePreviousLevel() throws Exception {
        newGame();
        Phone.tap(Canvas.KEY_NUM3);
        assertEquals("off by default", GameMain.STATE_GAMING, GameMain.state);
        GameMain.levelSkipping = true;
        Phone.tap(Canvas.KEY_NUM3);
        intoPlay();
        assertEquals(2, GameMain.currentLevel);
        Phone.tap(Canvas.KEY_NUM1);
        intoPlay();
        assertEquals(1, GameMain.currentLevel);
    }

    @Test
    public void theExitOfLevelFifteenShowsTheEnding() throws Exception {
        continueGame(saveAt(15));
        walkTo(216, 216);
        Phone.untilMenu(30);
        assertEquals(-1, GameMain.saveData[0]);
        Phone.tap(Phone.FIRE);
        Phone.untilMenu(2);
        assertEquals(4, ((int[]) Phone.get("menuItems")).length);
    }

    @Test
    public void aClosedDoorAndARaisedBarrierBlock() throws Exception {
        newGame();
        walkTo(100, 120);
        walkTo(140, 120);
        assertEquals("stopped by the door at x 124", 112, at(0));
        walkTo(100, 40);
        talkAndCrossDoor();
        killEnemy();
        walkTo(200, 140);
        walkTo(200, 216);
        assertEquals("stopped by the barrier at y 172", 160, at(1));
    }

    @Test
    public void takenObjectsStayRemovedAndSlotsSurviveALevelChange() throws Exception {
        newGame();
        walkTo(40, 200);
        walkTo(40, 150);
        // the first pool 7 object of level 1, saved as removed
        assertEquals(3, GameMain.saveData[83] & 3);
        GameMain.levelSkipping = true;
        Phone.tap(Canvas.KEY_NUM3);
        intoPlay();
        Phone.tap(Canvas.KEY_NUM1);
        intoPlay();
        assertTrue(SpriteEngine.isItemFree((short) 0, 7));
        assertFalse(SpriteEngine.isItemFree((short) 27, 7));
        assertEquals(1, pool(0)[(SpriteEngine.slotSprites[0] & 0xfff) + 1]);
        assertEquals(1, pool(0)[(SpriteEngine.slotSummary & 0xfff) + 1]);
    }

    /** A save of a game at the given level, full hit points and no slots. */
    static byte[] saveAt(int level) {
        byte[] save = Phone.saveHolding(level);
        save[2] = 100;
        Arrays.fill(save, 5, 11, (byte) -1);
        return save;
    }

    static void continueGame(byte[] save) throws Exception {
        Phone.mainMenu(save);
        Phone.tap(Phone.FIRE);
        Phone.until("play", () -> GameMain.state == GameMain.STATE_GAMING
                || GameMain.state == GameMain.STATE_MENU && GameMain.menuState == 38);
        if (GameMain.state != GameMain.STATE_GAMING) {
            intoPlay();
        }
    }
}
