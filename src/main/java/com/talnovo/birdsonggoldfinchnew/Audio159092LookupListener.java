package com.talnovo.birdsonggoldfinchnew;

/**
 * Passes a metadata lookup result on to the track info dialog for this item.
 */
final class Audio159092LookupListener implements MetadataFetchTask.LookupListener {
    final Audio159092 audio;
    final AudioItem item;

    Audio159092LookupListener(Audio159092 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFound(TrackMetadata metadata) {
        audio.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only error codes -3 and -1 keep the uri. Other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            audio.lastBadHtml = uri;
            break;
        default:
        }
    }
}
