package com.talnovo.birdsonggoldfinchnew;

/**
 * Told about every change of a cache item's status (see {@link AudioCache#setListener}).
 */
public interface StatusListener {
    /**
     * @param fromUri The URI of the item whose status changed.
     * @param status The new status.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
