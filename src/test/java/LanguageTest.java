import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The chosen language is saved, and its text banks serve the menus and soft-key labels. */
@RunWith(Phone.class)
public class LanguageTest {

    /** The glyph codes of a text bank in entry i of "l", as loadGlyphData keeps them. */
    static byte[] bank(int i) {
        GameMain.openResource("l");
        byte[] entry = GameMain.readEntry(i);
        GameMain.closeResource();
        return Arrays.copyOfRange(entry, 8, 8 + ((entry[4] & 0xff) << 8 | entry[5] & 0xff));
    }

    @Test
    public void choosingThirdLanguageSavesItAndSwitchesBanks() throws Exception {
        Phone.start();
        Phone.untilMenu(26);
        assertSame(GameMain.labelBanks[0], GameMain.labelGlyphMap);
        Phone.tap(Phone.DOWN, Phone.DOWN);
        // the soft-key labels follow the highlighted language
        assertArrayEquals(GameMain.labelBanks[2], GameMain.labelGlyphMap);
        assertFalse(Arrays.equals(GameMain.labelBanks[0], GameMain.labelBanks[2]));
        Phone.tap(Phone.FIRE);
        Phone.untilMenu(2);
        assertEquals(2, Phone.save()[18]);
        assertArrayEquals(bank(3 + 2), GameMain.glyphMap);
        assertArrayEquals(bank(13 + 2), GameMain.labelGlyphMap);
    }
}
