import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FlipperTest {

    @Test
    public void flipperRisesWhileHeldAndKicksTheBall() throws Exception {
        Phone.startGame(1);
        Phone.launch();
        // set down on the left flipper, where it rolls off the tip within some 30 ms when play runs fast
        Phone.place(100, 392);
        GameScreen screen = (GameScreen) MainMidlet.display.getCurrent();
        screen.keyPressed(Phone.LEFT);
        Phone.waitFor("the kick", 2000, () -> Phone.ball()[3] < -2000);
        byte[] lamps = (byte[]) Phone.get("cellFlags");
        assertEquals("flipper up", 1, lamps[1] & 1);
        assertEquals("flipper down hidden", 0, lamps[0] & 1);
        screen.keyReleased(Phone.LEFT);
        Thread.sleep(300);
        assertEquals("flipper back down", 1, lamps[0] & 1);
    }
}
