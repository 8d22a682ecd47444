/*
 * An immutable holder of three tag strings; the constructor replaces null with "", so readers
 * never need to null-check a field.
 */
package com.talnovo.birdsonggoldfinchnew;

/**
 * The tags read from an audio file by {@link AssetInfoTask} or {@link AudioInfoFetcher}; a tag
 * that the file lacks is "".
 */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
