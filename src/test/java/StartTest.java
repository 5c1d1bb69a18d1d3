import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The MIDlet starts with the splash text, then the title picture, then the language list. */
@RunWith(Phone.class)
public class StartTest {

    @Test
    public void splashThenTitleThenLanguages() throws Exception {
        Phone.start();
        // Each wait runs to a menu state: 11 shows splash text 0, 12 the title picture, 26 five
        // language names.
        Phone.untilMenu(11);
        assertEquals(0, Phone.get("menuTextId"));
        Phone.untilMenu(12);
        assertNotNull("title picture", Phone.get("menuBackdrop"));
        Phone.untilMenu(26);
        assertEquals(5, ((int[]) Phone.get("menuItems")).length);
    }
}
