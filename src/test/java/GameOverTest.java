/*
 * Plays a one-player game through all three balls, draining each at once and giving the last one
 * 3000000 points. It then checks game over, the ranking, the saved high-score table and that
 * nothing is left to continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void lastBallLeadsToTheRankingAndAHighScoreIsKept() throws Exception {
        Phone.startGame(1);
        for (int ball = 3; ball > 0; ball--) {
            // The lambda can only capture an effectively final local, so ball is copied into left.
            int left = ball;
            // Mode 3 is the end of a ball, which drain waits for, so each wait also needs the next
            // ball's count to be sure a new ball is up.
            Phone.waitFor("ball " + ball, 30000,
                    () -> (Integer) Phone.get("gameMode") != 3 && (Integer) Phone.get("ballsLeft") == left);
            Phone.launch();
            Phone.drain();
            if (ball == 1) {
                Phone.set("playerScore", 3000000);
            }
        }
        Phone.waitFor("game over", 30000, () -> (Integer) Phone.get("gameMode") == 5);
        Phone.press(Phone.SELECT);
        assertEquals("ranking", 6, Phone.get("gameMode"));
        // Record 1 of store 4200 begins with the scores as ints: the default 4000000 stays first
        // and 3000000 goes in second.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("4200")));
        assertEquals(4000000, in.readInt());
        assertEquals("entered second", 3000000, in.readInt());
        Thread.sleep(1600);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", 5000, () -> !(Boolean) Phone.get("inGame") && Phone.menu() == 0);
        assertNull("nothing left to continue", Phone.record("flicontinue"));
        assertEquals("continue hidden", 2, ((short[]) Phone.get("resourceTable"))[356]);
    }
}
