/*
 * Stand-in for the phone's media API (JSR-135) interface javax.microedition.media.control.VolumeControl,
 * which no package registry serves with a player that answers it. ClipPlayer gives the implementation;
 * it keeps the level, and plays no audio.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {

    // Sets the level, clamped to 0..100, and answers the level set.
    int setLevel(int level);
}
