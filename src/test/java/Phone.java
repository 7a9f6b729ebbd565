import org.microemu.app.Headless;

/** Starts the real MainMidlet in MicroEmulator, headless, and waits for the game. */
final class Phone {

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts the MIDlet with record stores in memory; extra arguments go before the MIDlet name. */
    static void start(String... extra) {
        String[] args = new String[8 + extra.length];
        String[] base = {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "320", "240"};
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        args[args.length - 1] = "MainMidlet";
        Headless.main(args);
    }

    /** Waits up to ms milliseconds for c; fails with what if it never holds. */
    static void waitFor(String what, long ms, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
