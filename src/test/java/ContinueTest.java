import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ContinueTest {

    /**
     * Lets a phase body throw checked exceptions from its lambda.
     */
    interface Body {
        void run() throws Exception;
    }

    /** Ends the phase's JVM: 0 when body passes, 1 with the failure printed when it does not. */
    static void phase(Body body) {
        // Catching Throwable takes in failed asserts too, so any failure gives exit 1. System.exit
        // ends this JVM whatever threads the MIDlet still runs, and run checks its code.
        try {
            body.run();
            System.exit(0);
        } catch (Throwable failure) {
            failure.printStackTrace();
            System.exit(1);
        }
    }

    /** Runs main of the given class in a phone of its own, with record stores kept in files under home. */
    private static void run(Class<?> phase, File home) throws Exception {
        // the phase's output goes to a file and into the failure, so its cause shows in this test's report
        File log = new File(home, phase.getSimpleName() + ".log");
        // Each phase runs in a JVM of its own, so only record stores kept as files under home
        // carry the game across. phone.rms=file makes Phone.start use such stores, and user.home
        // points them at home. The phase class is found through this test's own class path.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dphone.rms=file", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                phase.getName()).redirectErrorStream(true).redirectOutput(log).start();
        // waitFor has no timeout, so a phase that never exits blocks this test.
        int exit = p.waitFor();
        assertEquals(phase.getSimpleName() + " failed:\n" + new String(Files.readAllBytes(log.toPath())), 0, exit);
    }

    @Test
    public void gameLeftUnderWayComesBackAfterARestart() throws Exception {
        // Both phases share this directory, so Resume reads what Play stored.
        File home = Files.createTempDirectory("phone").toFile();
        run(Play.class, home);
        run(Resume.class, home);
    }

    /** Two players; the first loses a ball with 1234 points, then the game is quit. */
    public static final class Play {
        public static void main(String[] args) {
            phase(() -> {
            Phone.startGame(2);
            Phone.launch();
            Phone.drain();
            // Set once the first player's ball has ended; Resume expects it back as
            // playerScores[0].
            Phone.set("playerScore", 1234);
            // Mode 1 with player index 1 means the second player's ball is on the plunger, and the
            // game is quit from there.
            Phone.waitFor("the second player's ball", 30000,
                    () -> (Integer) Phone.get("gameMode") == 1 && (Integer) Phone.get("currentPlayer") == 1);
            // As in PauseTest, quitting from the pause menu takes two SELECTs; the second answers
            // the confirmation.
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("the pause menu", 3000, () -> Phone.menu() == 2);
            Phone.press(Phone.UP);
            Phone.press(Phone.SELECT);
            Phone.press(Phone.SELECT);
            Phone.waitFor("the main menu", 5000, () -> !(Boolean) Phone.get("inGame") && Phone.menu() == 0);
            });
        }
    }

    /** After the restart the continue entry is offered and brings back players, ball and score. */
    public static final class Resume {
        public static void main(String[] args) {
            phase(() -> {
            Phone.startToMainMenu(false);
            // Only the first menuItemsCount entries are shown; the rest of the array is ignored.
            int[] items = Arrays.copyOf((int[]) Phone.get("menuItems"), (Integer) Phone.get("menuItemsCount"));
            // Continue has id 0 and follows new game, so one DOWN reaches it.
            assertEquals("continue offered", 0, items[1]);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.SELECT);
            Phone.waitFor("the table", 10000, () -> (Boolean) Phone.get("inGame") && (Boolean) Phone.get("gameLoaded"));
            assertEquals(2, Phone.get("playersInGame"));
            assertEquals("second player's ball", 1, Phone.get("currentPlayer"));
            assertEquals(3, Phone.get("ballsLeft"));
            assertEquals(1234, ((int[]) Phone.get("playerScores"))[0]);
            assertTrue(((String[]) Phone.get("playerNames"))[1].startsWith("Player"));
            // The loaded table passes through mode 0 first; wait that out before checking mode 1.
            Phone.waitFor("the set-up", 3000, () -> (Integer) Phone.get("gameMode") != 0);
            assertEquals("ball on the plunger", 1, Phone.get("gameMode"));
            Phone.launch();
            });
        }
    }
}
