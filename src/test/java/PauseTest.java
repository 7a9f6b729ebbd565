/*
 * Pauses play with the right soft key and checks the ball stands still. Resuming gives mode 4,
 * which waits for a key before the ball moves, and hiding then showing the screen also opens the
 * pause menu. Finally it quits from the pause menu to the main menu with no game left loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseResumesTheSameBallAndQuitReturnsToTheMenu() throws Exception {
        Phone.startGame(1);
        Phone.launch();
        Phone.place(60, 100);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", 3000, () -> !(Boolean) Phone.get("inGame") && Phone.menu() == 2);
        // ball() returns the game's live array, so it is cloned to compare positions later.
        int[] ball = Phone.ball().clone();
        Thread.sleep(500);
        assertEquals("the ball stands still", ball[1], Phone.ball()[1]);
        Phone.press(Phone.SELECT);
        Phone.waitFor("play again", 3000, () -> (Boolean) Phone.get("inGame"));
        assertEquals("waits for a key", 4, Phone.get("gameMode"));
        assertEquals("same ball, same place", ball[1], Phone.ball()[1]);
        GameScreen screen = (GameScreen) MainMidlet.display.getCurrent();
        // A flipper key is enough to leave mode 4 and set the ball moving again in mode 2.
        Phone.key(Phone.LEFT, true);
        Phone.waitFor("the ball moving again", 1000, () -> (Integer) Phone.get("gameMode") == 2);
        Phone.key(Phone.LEFT, false);
        // hideNotify then showNotify, as the phone calls them when another screen covers the game,
        // make it pause by itself.
        screen.hideNotify();
        screen.showNotify();
        Phone.waitFor("the pause menu after hiding", 3000, () -> !(Boolean) Phone.get("inGame") && Phone.menu() == 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("quit", 11, Phone.item());
        // Quit takes a second SELECT before the main menu comes back.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", 5000, () -> !(Boolean) Phone.get("inGame") && Phone.menu() == 0);
        assertTrue(!(Boolean) Phone.get("gameLoaded"));
    }
}
