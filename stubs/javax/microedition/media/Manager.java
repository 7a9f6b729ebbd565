/*
 * Stand-in for the phone's media API (JSR-135) class javax.microedition.media.Manager, which no
 * package registry serves with a player that has a VolumeControl. It holds only createPlayer from a
 * stream; the player it makes is ClipPlayer, the phone's player without a loudspeaker.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    private Manager() {
    }

    // Reads the whole clip; the content type does not matter to a player that plays no audio.
    public static Player createPlayer(InputStream stream, String type) throws IOException {
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // A null stream throws NullPointerException here; JSR-135 throws IllegalArgumentException.
        for (int n; (n = stream.read(buffer)) > 0;) {
            clip.write(buffer, 0, n);
        }
        return new ClipPlayer(clip.toByteArray());
    }
}
