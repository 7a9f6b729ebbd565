/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, which no package registry serves.
 * It holds only what GameScreen calls and plays the sound data through an MMAPI Player of MIDP 2.0.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    private final byte[] data;
    private Player player;

    /**
     * Unlike Nokia's class, type is ignored; the format is guessed from the data.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    // Plays the sound loops times; 0 loops for ever.
    public void play(int loops) {
        stop();
        try {
            String type = data.length > 4 && data[0] == 'M' && data[1] == 'T' ? "audio/midi" : "audio/x-wav";
            player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            player.realize();
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
