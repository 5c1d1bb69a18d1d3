import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The help text pages forward and back, and the back key leaves. */
@RunWith(Phone.class)
public class HelpTest {

    static int page() {
        return (Integer) Phone.get("menuSubState");
    }

    @Test
    public void pagesForwardAndBackThenLeaves() throws Exception {
        Phone.mainMenu(null);
        Phone.tap(Phone.DOWN, Phone.FIRE);
        Phone.untilMenu(6);
        assertEquals(0, page());
        int next = (Integer) Phone.get("menuNextColumn");
        assertTrue("a second page", next > 0);
        Phone.tap(Phone.FIRE);
        assertEquals(next, page());
        assertEquals("the last page", 0, Phone.get("menuNextColumn"));
        Phone.tap(Phone.SOFT2);
        assertEquals(0, page());
        Phone.tap(Phone.SOFT2);
        Phone.untilMenu(2);
    }
}
