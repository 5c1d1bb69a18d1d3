import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Difficulty, overwrite confirmation, the loading bar, the intro text of level 1, then play. */
@RunWith(Phone.class)
public class NewGameTest {

    @Test
    public void hardGameLoadsLevelOne() throws Exception {
        Phone.mainMenu(null);
        Phone.tap(Phone.FIRE);
        Phone.untilMenu(4);
        assertEquals(3, ((int[]) Phone.get("menuItems")).length);
        Phone.tap(Phone.DOWN, Phone.DOWN, Canvas.KEY_NUM5);
        Phone.until("loading", () -> GameMain.state == GameMain.STATE_LOADING);
        int progress = GameMain.loadProgress;
        Phone.until("level 1 saved", () -> Phone.save()[0] == 1);
        assertTrue("loading bar moves", GameMain.loadProgress > progress);
        assertEquals("difficulty", 2, Phone.save()[1]);
        Phone.untilMenu(38);
        assertEquals("level 1 intro text", 56, Phone.get("menuTextId"));
        Phone.tap(Phone.FIRE);
        Phone.until("play", () -> GameMain.state == GameMain.STATE_GAMING);
    }

    @Test
    public void overwritingSaveAsksFirst() throws Exception {
        Phone.mainMenu(Phone.saveHolding(4));
        Phone.tap(Phone.DOWN, Phone.FIRE);
        Phone.untilMenu(4);
        Phone.tap(Phone.FIRE);
        Phone.untilMenu(27);
        Phone.tap(Phone.SOFT2);
        Phone.untilMenu(4);
        Phone.tap(Phone.FIRE);
        Phone.untilMenu(27);
        Phone.tap(Phone.SOFT1);
        Phone.until("loading", () -> GameMain.state == GameMain.STATE_LOADING);
        assertEquals(1, GameMain.saveData[0]);
    }
}
