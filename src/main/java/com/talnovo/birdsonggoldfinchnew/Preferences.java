/*
 * A holder that cannot be instantiated, whose single switch is a constant, so every download and
 * delete check passes.
 */
package com.talnovo.birdsonggoldfinchnew;

/**
 * App-wide switches.
 */
public final class Preferences {
    private Preferences() {
    }

    /**
     * True: tracks may be downloaded to, and deleted from, the audio cache. AudioCacheService checks
     * this before it queues a download or deletes a file.
     */
    public static boolean canDownload() {
        return true;
    }
}
