/*
 * Starts a one-player game and checks the ball rests on the plunger at 243, 414 px, with three
 * balls and no score. It also checks that cell 10's lowest flag bit is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameShowsTheTableWithTheBallOnThePlunger() throws Exception {
        Phone.startGame(1);
        int[] ball = Phone.ball();
        assertEquals(243, ball[0] >> 8);
        assertEquals(414, ball[1] >> 8);
        assertEquals("three balls", 3, Phone.get("ballsLeft"));
        assertEquals(0, Phone.get("playerScore"));
        assertTrue("plunger drawn", (((byte[]) Phone.get("cellFlags"))[10] & 1) == 1);
    }
}
