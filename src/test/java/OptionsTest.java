/*
 * Answers no to sound at start, then opens options and its sound entry. It checks that raising the
 * volume also turns sound on, and that record store ropt keeps sound, volume and a third byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundAndVolumeChangeAndAreKept() throws Exception {
        Phone.startToMainMenu(true);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // Item 6 is the sound entry under the cursor and item 17 the volume row below it.
        assertEquals(6, Phone.item());
        Phone.press(Phone.SELECT);
        byte[] options = (byte[]) Phone.get("optionValues");
        assertEquals("sound off", 0, options[0]);
        Phone.press(Phone.DOWN);
        assertEquals(17, Phone.item());
        Phone.press(Phone.RIGHT);
        // One RIGHT gives 24, and two LEFT presses bring it back to 8, not lower.
        assertEquals("volume up one step and sound on with it", 24, options[1]);
        assertEquals(1, options[0]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(8, options[1]);
        assertArrayEquals(new byte[] {1, 8, 0}, Phone.record("ropt"));
    }
}
