import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** Exit asks to confirm, then the MIDlet is destroyed. */
@RunWith(Phone.class)
public class ExitTest {

    /** MicroEmulator forgets a MIDlet's context once the MIDlet has notified it is destroyed. */
    static boolean destroyed() {
        return MIDletBridge.getMIDletContext(RF2.instance) == null;
    }

    @Test
    public void exitConfirmedDestroysMidlet() throws Exception {
        Phone.mainMenu(null);
        Phone.tap(Phone.UP, Phone.FIRE);
        Phone.untilMenu(8);
        Phone.tap(Phone.SOFT2);
        Phone.untilMenu(2);
        assertFalse(destroyed());
        Phone.tap(Phone.FIRE);
        Phone.untilMenu(8);
        Phone.tap(Phone.FIRE);
        Phone.until("destroyed", ExitTest::destroyed);
    }
}
