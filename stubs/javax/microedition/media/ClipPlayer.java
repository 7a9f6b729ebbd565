/*
 * Stand-in for the phone's media player (JSR-135), which no package registry serves with a
 * VolumeControl: the phone's player without a loudspeaker. It plays no audio, but keeps the player's
 * states and timing for real: started, it takes as long as the clip lasts by its WAV header, loop
 * count times, on a daemon thread, then goes back to PREFETCHED and sends END_OF_MEDIA.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

final class ClipPlayer implements Player, VolumeControl, Runnable {

    private final long lengthMs;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private int loopCount = 1;
    private int level = 100;
    private Thread playing;

    ClipPlayer(byte[] clip) {
        lengthMs = wavLength(clip);
    }

    // The data chunk's bytes over the fmt chunk's bytes a second, in ms; 0 for a clip that is no WAV.
    private static long wavLength(byte[] clip) {
        long bytesPerSecond = 0;
        long dataBytes = 0;
        if (clip.length < 12 || !new String(clip, 0, 4).equals("RIFF")) {
            return 0;
        }
        for (int at = 12; at + 8 <= clip.length;) {
            String chunk = new String(clip, at, 4);
            long size = littleEndian(clip, at + 4);
            if (chunk.equals("fmt ") && at + 20 <= clip.length) {
                bytesPerSecond = littleEndian(clip, at + 16);
            } else if (chunk.equals("data")) {
                dataBytes = size;
            }
            at += 8 + size + (size & 1);
        }
        return bytesPerSecond == 0 ? 0 : dataBytes * 1000 / bytesPerSecond;
    }

    private static long littleEndian(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16
                | (long) (data[at + 3] & 0xFF) << 24;
    }

    public synchronized void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        if (state != STARTED) {
            prefetch();
            state = STARTED;
            playing = new Thread(this);
            playing.setDaemon(true);
            playing.start();
        }
    }

    // Takes the clip's length, loop count times, then ends the play unless it was stopped meanwhile.
    public void run() {
        try {
            for (int i = 0; loopCount < 0 || i < loopCount; i++) {
                Thread.sleep(lengthMs);
            }
        } catch (InterruptedException stopped) {
            return;
        }
        synchronized (this) {
            if (playing != Thread.currentThread()) {
                return;
            }
            playing = null;
            state = PREFETCHED;
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA,
                    Long.valueOf(lengthMs * 1000));
        }
    }

    public synchronized void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
            playing.interrupt();
            playing = null;
        }
    }

    public synchronized void close() {
        stop();
        state = CLOSED;
        listeners.removeAllElements();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Any count is taken here, and 0 ends at once; JSR-135 throws on 0, and while started or
     * closed.
     */
    public synchronized void setLoopCount(int count) {
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Only the bare name matches here; JSR-135 also takes the fully qualified name and throws on
     * null.
     */
    public Control getControl(String controlType) {
        return "VolumeControl".equals(controlType) ? this : null;
    }

    public synchronized int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }
}
