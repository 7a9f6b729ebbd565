/*
 * Opens the player-names editor from new game, changes the player count and types a first name
 * into the MIDP TextBox. It leaves the second name empty, then starts play and checks the names
 * record store and the names in play.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class NamesTest {

    @Test
    public void playerCountChangesAndATypedNameIsKept() throws Exception {
        Phone.startToMainMenu(false);
        Phone.press(Phone.SELECT);
        assertEquals("names editor", 7, Phone.menu());
        // The second row holds the count: from 1, two RIGHT presses give 3 and one LEFT gives 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(3, Phone.get("playerCount"));
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.get("playerCount"));
        Phone.press(Phone.DOWN);
        // The editor screen is kept so the test can wait for it to come back after the TextBox.
        GameScreen screen = (GameScreen) MainMidlet.display.getCurrent();
        Phone.key(Phone.SELECT, true);
        Phone.waitFor("the text box", 5000, () -> MainMidlet.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) MainMidlet.display.getCurrent();
        assertEquals("at most 8 characters", 8, box.getMaxSize());
        box.setString("Ann");
        // The game's OK command is handed straight to commandAction, as the phone would on its
        // soft key.
        screen.commandAction((Command) Phone.get("okCommand"), box);
        Phone.waitFor("the editor again", 5000, () -> MainMidlet.display.getCurrent() == screen);
        Phone.key(Phone.SELECT, false);
        assertEquals("Ann", ((String[]) Phone.get("playerNames"))[0]);
        // a default name is cleared when its box opens; left empty, it is the default again in play
        Phone.press(Phone.DOWN);
        Phone.key(Phone.SELECT, true);
        Phone.waitFor("the second text box", 5000, () -> MainMidlet.display.getCurrent() instanceof TextBox);
        screen.commandAction((Command) Phone.get("okCommand"), MainMidlet.display.getCurrent());
        Phone.waitFor("the editor again", 5000, () -> MainMidlet.display.getCurrent() == screen);
        Phone.key(Phone.SELECT, false);
        // Three UP presses from the second name reach the top row, whose SELECT starts play, as in
        // Phone.startGame.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        // Store mrgdefnames holds the count as a byte, then each name in UTF. The empty second
        // name is saved as the default Player2.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("mrgdefnames")));
        assertEquals(2, in.readByte());
        assertEquals("Ann", in.readUTF());
        assertEquals("Player2", in.readUTF());
        assertEquals("Player2", ((String[]) Phone.get("playerNames"))[1]);
    }
}
