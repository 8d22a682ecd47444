/*
 * A static holder that cannot be instantiated; getPlayerType returns a constant whatever context
 * is passed in.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player the screens bind to and send with their play requests. Only the streaming player
     * exists, so this is always PlayerType.STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
