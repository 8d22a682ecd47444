package com.talnovo.birdsonggoldfinchnew;

/**
 * Receives the result of {@link AssetInfoTask} or {@link AudioInfoFetcher} on the UI thread.
 */
public interface TrackInfoListener {
    /**
     * @param info The tags, or null when the file could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
