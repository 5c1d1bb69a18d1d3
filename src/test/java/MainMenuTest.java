import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Moving through the main menu; Continue (item 3) only when the save holds a level. */
@RunWith(Phone.class)
public class MainMenuTest {

    static int cursor() {
        return (Integer) Phone.get("menuCursor");
    }

    @Test
    public void upDownConfirmBackWithoutContinue() throws Exception {
        Phone.mainMenu(null);
        assertArrayEquals(new int[] {4, 6, 7, 8}, (int[]) Phone.get("menuItems"));
        Phone.tap(Phone.DOWN, Phone.DOWN);
        assertEquals(2, cursor());
        Phone.tap(Phone.UP, Phone.UP, Phone.UP);
        assertEquals("up from the top wraps to the last item", 3, cursor());
        Phone.tap(Phone.DOWN, Phone.DOWN);
        Phone.tap(Phone.SOFT1);
        Phone.untilMenu(6);
        Phone.tap(Phone.SOFT2);
        Phone.untilMenu(2);
        assertEquals("back restores the cursor", 1, cursor());
    }

    @Test
    public void continueListedWhenSaveHoldsLevel() throws Exception {
        Phone.mainMenu(Phone.saveHolding(3));
        assertArrayEquals(new int[] {3, 4, 6, 7, 8}, (int[]) Phone.get("menuItems"));
    }
}
