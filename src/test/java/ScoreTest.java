/*
 * Sets the ball above the bumper during play and waits for the score to rise. The gain must be a
 * multiple of 125, one bumper hit's points, since several hits can land before it is read.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreTest {

    @Test
    public void bumperAddsPointsToTheBar() throws Exception {
        Phone.startGame(1);
        Phone.launch();
        // the ball drops onto the bumper
        Phone.place(128, 160);
        int before = (Integer) Phone.get("playerScore");
        Phone.waitFor("points", 3000, () -> (Integer) Phone.get("playerScore") > before);
        int gain = (Integer) Phone.get("playerScore") - before;
        assertEquals("125 a bumper hit: " + gain, 0, gain % 125);
    }
}
