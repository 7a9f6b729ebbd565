import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void phoneStartsTheMidletAndItsGameThread() throws Exception {
        Phone.start();
        Phone.waitFor("the game thread", 10000,
                () -> GameScreen.gameThread != null && GameScreen.gameThread.getState() != Thread.State.NEW);
        Phone.waitFor("the canvas", 10000, () -> MainMidlet.display.getCurrent() instanceof GameScreen);
        assertSame(GameScreen.class, MainMidlet.display.getCurrent().getClass());
    }
}
