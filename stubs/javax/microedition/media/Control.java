/*
 * Stand-in for the phone's media API (JSR-135) interface javax.microedition.media.Control: what
 * Player.getControl answers. A stand-in for the phone's player, which no package registry serves.
 */
package javax.microedition.media;

public interface Control {
}
