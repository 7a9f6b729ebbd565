/*
 * Stand-in for the phone's media API (JSR-135) interface javax.microedition.media.PlayerListener,
 * which no package registry serves with a player that answers it. Only the event the stand-in
 * player sends is here.
 */
package javax.microedition.media;

public interface PlayerListener {

    // Sent when the clip has played to its end, loop count times.
    String END_OF_MEDIA = "endOfMedia";

    void playerUpdate(Player player, String event, Object eventData);
}
