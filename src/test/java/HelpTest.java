/*
 * Opens help and checks its wrapped text runs past one page and scrolls a line at a time. It then
 * goes back and opens about, whose last line is the version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpAndAboutShowTheirWrappedText() throws Exception {
        Phone.startToMainMenu(false);
        // With continue hidden, three DOWN presses from new game land on the entry whose menu is
        // help (4).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("help", 4, Phone.menu());
        int lines = (Integer) Phone.get("lineCount");
        int rows = (Integer) Phone.get("linesPerPage");
        assertTrue("longer than the screen: " + lines + " lines, " + rows + " rows", lines > rows);
        Phone.press(Phone.DOWN);
        assertEquals("scrolled one line", 1, Phone.get("textFirstLine"));
        // Back keeps the cursor on help, so one DOWN reaches about.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("about", 3, Phone.menu());
        String[] names = (String[]) Phone.get("lineTexts");
        assertEquals("Version 1.0", names[(Integer) Phone.get("lineCount") - 1]);
    }
}
