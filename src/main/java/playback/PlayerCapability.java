package playback;

/**
 * Optional operations of a player. A caller asks the player whether it supports one before using
 * it, e.g. a live stream cannot seek.
 */
public enum PlayerCapability {
    /** The player can move the play position (seekTo). */
    SEEK_TO
}
