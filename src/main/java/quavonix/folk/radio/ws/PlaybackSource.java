/*
 * Lists the sources the player can take audio from; STREAM is the only one.
 */
package quavonix.folk.radio.ws;

/**
 * Where the player takes its audio from.
 */
public enum PlaybackSource {
    STREAM
}
