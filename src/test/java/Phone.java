import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts the real MainMidlet in MicroEmulator, headless, presses its keys and reads what it keeps. */
final class Phone {

    /**
     * Key codes as the game's keyPressed and keyReleased take them.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    /**
     * Starts the MIDlet with record stores in memory, or in files under user.home when the
     * property phone.rms is "file"; extra arguments come before the MIDlet name.
     */
    static void start(String... extra) {
        String rms = System.getProperty("phone.rms", "memory");
        String[] base = {"--appclassloader", "system", "--rms", rms, "--resizableDevice", "320", "240"};
        String[] args = new String[base.length + extra.length + 1];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        // The MIDlet name must come last, after the extra arguments.
        args[args.length - 1] = "MainMidlet";
        Headless.main(args);
    }

    /** Starts the MIDlet and answers the sound question with yes or no, then leaves the intro. */
    static void startToMainMenu(boolean sound, String... extra) throws Exception {
        start(extra);
        // Dialog 9 is the sound question; SELECT answers yes, RIGHT_SOFT answers no.
        waitFor("the sound question", 20000, () -> (Integer) get("currDialog") == 9 && (Boolean) get("confirmOpen"));
        press(sound ? SELECT : RIGHT_SOFT);
        waitFor("the intro", 5000, () -> (Boolean) get("introPrepared") && !(Boolean) get("confirmOpen"));
        press(SELECT);
        // in the intro the stack already reads menu 0, but no menu's items are loaded
        waitFor("the main menu", 5000, () -> !(Boolean) get("inIntro") && menu() == 0 && (Integer) get("menuItemsCount") > 0);
    }

    /** From the start, through the player-names screen, to the table with the ball on the plunger. */
    static void startGame(int players) throws Exception {
        startToMainMenu(false);
        // SELECT opens the names editor and DOWN reaches the count row. Each RIGHT adds a player
        // to the 1 it starts with, and UP goes back to the top row, where SELECT starts play.
        press(SELECT);
        press(DOWN);
        for (int i = 1; i < players; i++) {
            press(RIGHT);
        }
        press(UP);
        press(SELECT);
        waitFor("the table", 10000, () -> (Boolean) get("inGame") && (Integer) get("gameMode") == 1500);
    }

    /** Holds the launch key and lets go, then waits for the plunger to let the ball go. */
    static void launch() throws Exception {
        // LaunchTest finds the plunger already pulled after 800 ms.
        hold(SELECT, 1000);
        // mode 3 once the ball has drained again
        waitFor("the ball in play", 5000, () -> (Integer) get("ballOnPlunger") == 0 && (Integer) get("gameMode") >= 2);
    }

    /** Puts the ball at rest at x, y (px), again if the game thread's step overwrote it. */
    static void place(int x, int y) throws Exception {
        int[] ball = ball();
        // Writes at least once, then again while y is more than 8 px off, at most 20 times. For y
        // 100 (25600), a step that leaves 27700 is 2100 off, over 2048, so the ball is written
        // again.
        for (int i = 0; i < 20 && (i == 0 || Math.abs(ball[1] - (y << 8)) > 8 << 8); i++) {
            ball[0] = x << 8;
            ball[1] = y << 8;
            ball[2] = 0;
            ball[3] = 0;
            // Lets the game thread run a pass between tries.
            Thread.sleep(1);
        }
    }

    /**
     * Drops the ball into the drain and waits until the game has ended the ball: mode 3 with its
     * message queued down to the last line, the total.
     */
    static void drain() throws Exception {
        place(128, 425);
        String total = ((String[]) get("labels"))[117];
        // The text before % in the total label is matched. A label with no % makes substring
        // throw.
        String prefix = total.substring(0, total.indexOf('%'));
        waitFor("the end of the ball", 10000, () -> {
            int queued = (Integer) get("messageCount");
            // String.valueOf turns a null line into "null" instead of throwing.
            return (Integer) get("gameMode") == 3 && queued > 0
                    && String.valueOf(((String[]) get("messageLines"))[queued - 1]).startsWith(prefix);
        });
    }

    /** The first ball: x, y, x speed, y speed (1/256 px) and the rest of its record. */
    static int[] ball() throws Exception {
        // Gives the game's own array, not a copy, so writing it moves the ball; place relies on
        // that.
        return (int[]) get("ballData");
    }

    /** Presses and releases a key as the phone does, and lets the game thread take it. */
    static void press(int key) throws Exception {
        key(key, true);
        // Down 120 ms and up 180 ms, so the game thread takes each event on a pass of its own.
        Thread.sleep(120);
        key(key, false);
        Thread.sleep(180);
    }

    /** Holds a key down for ms milliseconds; the caller waits for what the release does. */
    static void hold(int key, long ms) throws Exception {
        key(key, true);
        Thread.sleep(ms);
        key(key, false);
    }

    /**
     * Hands the game a key press (down) or release while its thread sleeps between passes: the game
     * empties its key queue after each pass, and a key that comes meanwhile is lost. Hidden, the
     * game sleeps instead of starting a pass; ended, it takes no more keys.
     */
    static void key(int key, boolean down) throws Exception {
        boolean hidden = (Boolean) get("hidden");
        set("hidden", true);
        Thread game = GameScreen.gameThread;
        // A thread that is missing or ended is not waited for; the key is handed over anyway.
        waitFor("the game thread asleep", 5000, () -> game == null || !game.isAlive() || game.getState() == Thread.State.TIMED_WAITING);
        GameScreen screen = (GameScreen) get("instance");
        if (down) {
            screen.keyPressed(key);
        } else {
            screen.keyReleased(key);
        }
        set("hidden", hidden);
    }

    /** The id of the menu on top of the menu stack, or -1 while startMainMenu has emptied the stack. */
    static int menu() throws Exception {
        int top = (Integer) get("screenStackTop");
        return top < 0 ? -1 : ((int[]) get("screenStack"))[top];
    }

    /** The item under the cursor of the current list menu. */
    static int item() throws Exception {
        return ((int[]) get("menuItems"))[(Integer) get("menuCursor")];
    }

    /** A static field of GameScreen, as the game holds it. */
    static Object get(String name) throws Exception {
        // Finds only fields declared in GameScreen itself, and get(null) works only on static
        // ones; an instance field throws NullPointerException.
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        // Primitive fields take the boxed value unboxed; a value of another type throws
        // IllegalArgumentException.
        field.set(null, value);
    }

    /** Record 1 of a record store, or null when the store does not exist. */
    static byte[] record(String store) throws Exception {
        // listRecordStores gives null when no store exists. Checking the name first keeps
        // openRecordStore from throwing for a missing store.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(store)) {
                RecordStore rs = RecordStore.openRecordStore(store, false);
                try {
                    // Record ids start at 1, so this is the first record added.
                    return rs.getRecord(1);
                } finally {
                    rs.closeRecordStore();
                }
            }
        }
        return null;
    }

    /** Waits up to ms milliseconds for c; fails with what if it never holds. */
    static void waitFor(String what, long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // A condition that already holds returns at once. An exception from c goes to the caller.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
