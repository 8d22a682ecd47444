/*
 * An immutable value of listener counts, bitrate and title, built only within the package; the
 * shared EMPTY instance stands for absent data and is compared by identity.
 */
package com.talnovo.birdsonggoldfinchnew;

/**
 * The status of a live stream's server, as its status page reports it (see
 * {@link MetadataFetchTask}).
 */
public final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** 0 when the stream is offline. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** kbit/s */
    public final int bitrate;
    private final String streamTitle;

    /**
     * The argument order differs from the field order: currentListeners comes before online, and
     * uniqueListeners after maxListeners, so callers must follow this signature.
     */
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", which is what getStreamTitle's never-null promise rests on.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The title the stream is playing now; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /** "No metadata": a single instance, which callers recognise with ==. */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
