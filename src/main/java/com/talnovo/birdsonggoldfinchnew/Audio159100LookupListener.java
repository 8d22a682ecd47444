package com.talnovo.birdsonggoldfinchnew;

final class Audio159100LookupListener implements MetadataFetchTask.LookupListener {
    final Audio159100 activity;
    final AudioItem item;

    Audio159100LookupListener(Audio159100 audio159100, AudioItem audioItem) {
        this.activity = audio159100;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataFound(TrackMetadata trackMetadata) {
        // Forwards the found metadata together with the item captured at construction.
        this.activity.showTrackInfoDialog(this.item, trackMetadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 store the uri in lastErrorHtml. Every other code is ignored.
        switch (code) {
            default: {
                break;
            }
            case -3: 
            case -1: {
                this.activity.lastErrorHtml = uri;
            }
        }
    }
}
