package com.talnovo.birdsonggoldfinchnew;

/**
 * The kind of player the screens use. Its ordinal is the PLAYER_TYPE extra sent to the player
 * service, so STREAM (0) must stay first.
 */
public enum PlayerType {
    /** The app's own AudioService, playing bundled, cached or streamed audio. */
    STREAM
}
