/*
 * Walks the cursor up from new game, which wraps to the exit entry (item 5), and answers the
 * confirmation dialog with SELECT. It then waits until the MIDlet has dropped its display and left
 * no game thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone.startToMainMenu(false);
        Phone.press(Phone.UP);
        assertEquals(5, Phone.item());
        Phone.press(Phone.SELECT);
        assertEquals("confirmation", 5, Phone.get("currDialog"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the MIDlet to end", 5000, () -> MainMidlet.display == null);
        assertNull(GameScreen.gameThread);
    }
}
