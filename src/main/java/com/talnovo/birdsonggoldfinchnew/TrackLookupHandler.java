/*
 * Passes metadata found for the item to the owner's showTrackInfo; on error it only records the
 * uri in lastErrorHtml.
 */
package com.talnovo.birdsonggoldfinchnew;

final class TrackLookupHandler implements MetadataFetchTask.LookupListener {
    final Audio159126 owner;

    private final com.talnovo.birdsonggoldfinchnew.AudioItem item;

    TrackLookupHandler(final Audio159126 audio, final com.talnovo.birdsonggoldfinchnew.AudioItem track) {
        owner = audio;
        item = track;
    }

    @Override
    public final void onMetadataFound(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);

    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 store the uri; any other code leaves the owner unchanged.
        switch (code) {
            case -3:
            case -1:
                owner.lastErrorHtml = uri;

                break;
        }
    }
}
