/*
 * Exposes the cache's two switches as static methods that return fixed true values; the private
 * constructor keeps the class from being instantiated.
 */
package com.talnovo.birdsonggoldfinchnew;

/**
 * Fixed settings of the audio cache, read by the cache sync tasks of the activities.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    /**
     * True: a track keeps its "downloaded" mark for as long as its cached file exists.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * True: downloads left QUEUED (for example by a restart) are started again by the sync tasks.
     */
    public static boolean isAutoDownload() {
        return true;
    }
}
