/*
 * Stand-in for the phone's media API (JSR-135) interface javax.microedition.media.Player, which no
 * package registry serves with a VolumeControl. It holds only the members the game and the Nokia
 * Sound stand-in call; ClipPlayer gives the implementation, which plays no audio.
 */
package javax.microedition.media;

public interface Player {

    int CLOSED = 0;
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;

    void realize();

    void prefetch();

    void start();

    void stop();

    void close();

    int getState();

    // Plays the clip count times when started; -1 loops until stopped.
    void setLoopCount(int count);

    void addPlayerListener(PlayerListener listener);

    Control getControl(String controlType);
}
