import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoreTest {

    @Test
    public void bumperAddsPointsToTheBar() throws Exception {
        Phone.startGame(1);
        Phone.launch();
        int before = (Integer) Phone.get("lastRank");
        int[] ball = Phone.ball();
        // the ball drops onto the bumper
        ball[0] = 128 << 8;
        ball[1] = 160 << 8;
        ball[2] = 0;
        ball[3] = 0;
        Phone.waitFor("points", 3000, () -> (Integer) Phone.get("lastRank") > before);
        assertTrue(Phone.ball()[3] < 0);
    }
}
