/*
 * Declares the index operations, all keyed by the remote URI; the getters fall back to empty
 * values rather than null, and only setItem, setStatus and setPath are documented to create a
 * missing item.
 */
package com.talnovo.birdsonggoldfinchnew;

/**
 * The audio cache: one {@link CacheItem} per remote URI, with the local path of its file, the
 * download progress, whether the file is downloaded, and a status. Implemented by
 * {@link AudioCacheMap} (the index itself) and by {@link AudioCacheService}, which forwards to it.
 */
public interface AudioCache {
    /** The item of the given URI, or {@link CacheItem#empty()} when there is none. */
    CacheItem getItem(String fromUri);

    /** The directory that holds the cached files. */
    String getCacheDirectory();

    /** Sets the single listener told about status changes; null removes it. */
    void setListener(StatusListener listener);

    /**
     * Sets the download progress; AudioCacheMap ignores a URI that has no item yet, so the item
     * must be added first through setItem, setStatus or setPath.
     */
    void setProgress(String fromUri, int progress);

    /** Sets progress and status, adding the item when it is not in the cache yet. */
    void setItem(String fromUri, int progress, CacheItem.CacheState status);

    /** Sets the status, adding the item when it is not in the cache yet. */
    void setStatus(String fromUri, CacheItem.CacheState status);

    /** Sets the local path, adding the item when it is not in the cache yet. */
    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);

    /**
     * True when the URI has an item, whatever its status; isCached asks about the download only.
     */
    boolean contains(String fromUri);

    /** True if the item's file has been downloaded. */
    boolean isCached(String fromUri);

    /** The item's status, {@link CacheItem.CacheState#NONE NONE} when there is no item. */
    CacheItem.CacheState getStatus(String fromUri);

    /** The item's local path, "" when there is none. */
    String getPath(String fromUri);

    /** The file name of the item's local path, "" when there is none. */
    String getFileName(String fromUri);

    /** A new local path in the cache directory for the given URI. */
    String generatePath(String fromUri);
}
