/*
 * Holds the launch key and checks that the plunger offset has grown while the ball rests low. It
 * then releases the key and waits for the ball high up the lane in mode 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void holdingPullsThePlungerAndReleasingShootsTheBall() throws Exception {
        Phone.startGame(1);
        Phone.key(Phone.SELECT, true);
        Thread.sleep(800);
        int pulled = ((int[]) Phone.get("objectOffsets"))[21];
        assertTrue("plunger pulled down: " + pulled, pulled > 0);
        // Ball coordinates are in 1/256 px, so 414 << 8 is 105984.
        assertTrue("ball rests on the plunger", Phone.ball()[1] >= 414 << 8);
        Phone.key(Phone.SELECT, false);
        Phone.waitFor("the ball up the lane", 3000, () -> Phone.ball()[1] < 200 << 8);
        assertEquals("in play", 2, Phone.get("gameMode"));
    }
}
