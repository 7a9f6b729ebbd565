import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FlipperTest {

    @Test
    public void flipperRisesWhileHeldAndKicksTheBall() throws Exception {
        Phone.startGame(1);
        Phone.launch();
        // set down on the left flipper, where it rolls off the tip within some 30 ms when play runs fast
        Phone.place(100, 392);
        Phone.key(Phone.LEFT, true);
        // ball()[3] is the y speed in 1/256 px; below -2000 the ball is moving up fast, so it has
        // been kicked.
        Phone.waitFor("the kick", 2000, () -> Phone.ball()[3] < -2000);
        byte[] lamps = (byte[]) Phone.get("cellFlags");
        assertEquals("flipper up", 1, lamps[1] & 1);
        assertEquals("flipper down hidden", 0, lamps[0] & 1);
        Phone.key(Phone.LEFT, false);
        // Gives the flipper 300 ms to fall back.
        Thread.sleep(300);
        assertEquals("flipper back down", 1, lamps[0] & 1);
        // a ball held on the flipper's pivot has no direction to be kicked in, and the flipper still rises
        Thread.sleep(500);
        // While hidden, the game runs no passes, so the ball can be moved to the pivot without a
        // step moving it on.
        Phone.set("hidden", true);
        int[] zones = (int[]) Phone.get("zoneRecords");
        Phone.ball()[0] = zones[2];
        Phone.ball()[1] = zones[3];
        // Phone.key restores hidden to true, so play goes on only below, once ball and key are
        // both in place.
        Phone.key(Phone.LEFT, true);
        Phone.set("hidden", false);
        Phone.waitFor("the flipper up on a ball at its pivot", 2000, () -> (lamps[1] & 1) == 1);
    }
}
