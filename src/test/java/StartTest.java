import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

    @Test
    public void startAsksForSoundThenShowsTheMainMenu() throws Exception {
        Phone.startToMainMenu(true);
        assertEquals("sound switched on by the answer", 1, ((byte[]) Phone.get("optionValues"))[0]);
        int count = (Integer) Phone.get("menuItemsCount");
        // new game, options, high scores, help, about, exit; continue and the link are hidden
        assertArrayEquals(new int[] {8, 1, 3, 2, 4, 5}, Arrays.copyOf((int[]) Phone.get("menuItems"), count));
        assertEquals("Pinball", ((String[]) Phone.get("labels"))[(Integer) Phone.get("menuTitleLabel")]);
    }
}
