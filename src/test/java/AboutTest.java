import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** On the about screen the keys 7 4 1 2 3 9 toggle level skipping and its mark (text 16). */
@RunWith(Phone.class)
public class AboutTest {

    static final int[] COMBO = {Canvas.KEY_NUM7, Canvas.KEY_NUM4, Canvas.KEY_NUM1, Canvas.KEY_NUM2,
            Canvas.KEY_NUM3, Canvas.KEY_NUM9};

    /** A pixel of the last glyph of text 16, which is drawn at the top right while skipping is on. */
    static int mark() {
        int[] rgb = new int[1];
        Phone.screen.getRGB(rgb, 0, 1, 124, 3, 1, 1);
        return rgb[0];
    }

    @Test
    public void comboTogglesLevelSkippingAndMark() throws Exception {
        Phone.mainMenu(null);
        Phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.untilMenu(7);
        assertFalse(GameMain.levelSkipping);
        int blank = mark();
        Phone.tap(COMBO);
        assertTrue("7 4 1 2 3 9 switch level skipping on", GameMain.levelSkipping);
        assertNotEquals("mark shown top right", blank, mark());
        Phone.tap(COMBO);
        assertFalse(GameMain.levelSkipping);
        assertEquals("mark gone", blank, mark());
    }
}
