import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoreTest {

    @Test
    public void bumperAddsPointsToTheBar() throws Exception {
        Phone.startGame(1);
        Phone.launch();
        int before = (Integer) Phone.get("lastRank");
        Phone.place(128, 160);
        Phone.waitFor("points", 3000, () -> (Integer) Phone.get("lastRank") > before);
        assertTrue(Phone.ball()[3] < 0);
    }
}
