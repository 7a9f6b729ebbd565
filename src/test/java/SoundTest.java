import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    @Test
    public void soundsPlayByPriorityAndNotWithSoundOff() throws Exception {
        Phone.startGame(1);
        // Sound on, volume option 40, in a new array.
        Phone.set("optionValues", new byte[] {1, 40, 0});
        // The plunger stays held while the flipper's sound is checked.
        Phone.key(Phone.SELECT, true);
        Thread.sleep(300);
        assertEquals("flipper sound", 22, soundOf(Phone.LEFT));
        // a flipper sounds once in 500 ms of the game's clock at most, so the next press is not held back by that
        Thread.sleep(500);
        Phone.key(Phone.SELECT, false);
        Phone.waitFor("the launch sound", 3000, () -> (Integer) Phone.get("currentMusicId") == 3);
        Player launch = (Player) Phone.get("musicPlayer");
        assertEquals("the launch plays", Player.STARTED, launch.getState());
        // The level is option × 100 >> 6: 4000 >> 6 is 62.
        assertEquals("at the volume option's level", 40 * 100 >> 6, level(Phone.get("volumeControl")));
        Phone.key(Phone.LEFT, true);
        // keyStates is indexed by key code plus 50: LEFT gives 47.
        Phone.waitFor("the flipper key taken", 1000, () -> ((boolean[]) Phone.get("keyStates"))[Phone.LEFT + 50]);
        assertEquals("a flipper does not cut off the launch", 3, Phone.get("currentMusicId"));
        Phone.key(Phone.LEFT, false);
        Phone.place(128, 425);
        Phone.waitFor("the drain sound", 10000, () -> (Integer) Phone.get("currentMusicId") == 11);
        // headless, the end-of-ball messages can run out before the 400 ms clip: the game stands still meanwhile
        Phone.set("hidden", true);
        Phone.waitFor("the drain sound to end", 5000, () -> (Integer) Phone.get("currentMusicId") == -1);
        assertEquals("ended when its clip has played, before the next ball", 3, Phone.get("gameMode"));
        // the game takes the next key on its first frame back, still in mode 3; held still this long, its clock is past the 500 ms by then
        Thread.sleep(1000);
        assertEquals("a lower sound plays again", 22, soundOf(Phone.LEFT));
        Phone.waitFor("the next ball", 30000, () -> (Integer) Phone.get("gameMode") == 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", 3000, () -> !(Boolean) Phone.get("inGame") && Phone.menu() == 2);
        // DOWN and SELECT open the options; the next SELECT turns the sound off. RIGHT_SOFT goes
        // back and UP returns to the first entry, which resumes play.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals("sound off", 0, ((byte[]) Phone.get("optionValues"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitFor("play again", 3000, () -> (Boolean) Phone.get("inGame"));
        Phone.key(Phone.SELECT, true);
        Thread.sleep(300);
        assertEquals("nothing plays", -1, soundOf(Phone.LEFT));
        Phone.key(Phone.SELECT, false);
    }

    /** Presses key, lets a game held still go on, and answers the sound it plays meanwhile (a flipper's lasts 40 ms), or -1. */
    private static int soundOf(int key) throws Exception {
        Phone.key(key, true);
        // Lets the game go on even when the caller held it still.
        Phone.set("hidden", false);
        int heard = -1;
        // Polled every millisecond for 300 ms, so a 40 ms clip is not missed.
        for (long end = System.currentTimeMillis() + 300; heard == -1 && System.currentTimeMillis() < end;) {
            heard = (Integer) Phone.get("currentMusicId");
            Thread.sleep(1);
        }
        Phone.key(key, false);
        // Waits after the release as press does.
        Thread.sleep(180);
        return heard;
    }

    /** The level kept by the player's volume control. */
    private static int level(Object control) throws Exception {
        // Looks only in the control's own class, which must declare level itself.
        Field field = control.getClass().getDeclaredField("level");
        field.setAccessible(true);
        return field.getInt(control);
    }
}
