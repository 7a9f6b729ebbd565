import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinkTest {

    @Test
    public void linkEntryFollowsHighScoresWhenTheAddressIsSet() throws Exception {
        Phone.start("--propertiesjad", "src/test/resources/link.jad");
        Phone.waitFor("the sound question", 20000, () -> (Boolean) Phone.get("exitPressed"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the intro", 5000, () -> (Boolean) Phone.get("canStartGame"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", 5000, () -> !(Boolean) Phone.get("exitEnabled"));
        int[] items = (int[]) Phone.get("menuItems");
        assertEquals(7, Phone.get("menuItemsCount"));
        assertEquals(3, items[2]);
        assertEquals("link after high scores", 15, items[3]);
    }
}
