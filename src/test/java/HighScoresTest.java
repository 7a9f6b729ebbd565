/*
 * Opens the high-score table two entries below new game and checks its ten default rows, from
 * 4000000 down to 25000. Showing the table has written record store 4200 by then.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void tableShowsTheTenDefaultRows() throws Exception {
        Phone.startToMainMenu(false);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(5, Phone.menu());
        assertEquals(10, Phone.get("lineCount"));
        String[] names = (String[]) Phone.get("lineTexts");
        String[] scores = (String[]) Phone.get("lineValues");
        assertEquals("1 Mr.G", names[0]);
        assertEquals("4000000", scores[0]);
        assertEquals("25000", scores[9]);
        assertNotNull("defaults written", Phone.record("4200"));
    }
}
