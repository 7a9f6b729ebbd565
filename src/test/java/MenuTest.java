/*
 * Checks the main-menu cursor starting on new game (item 8), wrapping upward to exit and reaching
 * options two steps down. Leaving options with the right soft key keeps the cursor there.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void cursorMovesAndWrapsSelectOpensAndBackReturns() throws Exception {
        Phone.startToMainMenu(false);
        assertEquals(8, Phone.item());
        Phone.press(Phone.UP);
        assertEquals("wraps to the last entry", 5, Phone.item());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.item());
        Phone.press(Phone.SELECT);
        assertEquals("options", 1, Phone.menu());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
        assertEquals("selection kept", 1, Phone.item());
    }
}
