import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {

    @Test
    public void soundsPlayByPriorityAndNotWithSoundOff() throws Exception {
        Phone.startGame(1);
        Phone.set("headerBytes", new byte[] {1, 40, 0});
        GameScreen screen = (GameScreen) MainMidlet.display.getCurrent();
        screen.keyPressed(Phone.SELECT);
        Thread.sleep(300);
        Phone.press(Phone.LEFT);
        assertEquals("flipper sound", 22, Phone.get("currentMusicId"));
        screen.keyReleased(Phone.SELECT);
        Thread.sleep(100);
        assertEquals("launch sound", 3, Phone.get("currentMusicId"));
        screen.keyPressed(Phone.LEFT);
        Thread.sleep(60);
        assertEquals("a flipper does not cut off the launch", 3, Phone.get("currentMusicId"));
        screen.keyReleased(Phone.LEFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", 3000, () -> !(Boolean) Phone.get("inGame") && Phone.menu() == 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals("sound off", 0, ((byte[]) Phone.get("headerBytes"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitFor("play again", 3000, () -> (Boolean) Phone.get("inGame"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals("nothing plays", -1, Phone.get("currentMusicId"));
    }
}
