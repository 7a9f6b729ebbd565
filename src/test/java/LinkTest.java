/*
 * Started with a JAD that sets the link property, the main menu has seven entries, with link item
 * 15 right after high scores.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinkTest {

    @Test
    public void linkEntryFollowsHighScoresWhenTheAddressIsSet() throws Exception {
        Phone.startToMainMenu(false, "--propertiesjad", "src/test/resources/link.jad");
        int[] items = (int[]) Phone.get("menuItems");
        assertEquals(7, Phone.get("menuItemsCount"));
        assertEquals(3, items[2]);
        assertEquals("link after high scores", 15, items[3]);
    }
}
