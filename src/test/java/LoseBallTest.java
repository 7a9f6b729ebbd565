/*
 * Drains the first of two players' balls and checks the ball-lost label comes first among the
 * messages. The turn then passes to player index 1, with the ball back on the plunger and three
 * balls still left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoseBallTest {

    @Test
    public void drainedBallEndsWithMessagesAndTheTurnPasses() throws Exception {
        Phone.startGame(2);
        assertEquals(2, Phone.get("playersInGame"));
        Phone.launch();
        Phone.drain();
        String[] labels = (String[]) Phone.get("labels");
        assertEquals("ball lost message first", labels[120], ((String[]) Phone.get("messageLines"))[0]);
        Phone.waitFor("the second player's ball", 30000,
                () -> (Integer) Phone.get("gameMode") == 1 && (Integer) Phone.get("currentPlayer") == 1);
        Thread.sleep(200);
        // Coordinates are 1/256 px, so >> 8 gives the plunger spot 243, 414 px.
        assertEquals(243, Phone.ball()[0] >> 8);
        assertEquals(414, Phone.ball()[1] >> 8);
        assertEquals("still the first round", 3, Phone.get("ballsLeft"));
    }
}
