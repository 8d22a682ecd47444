package com.talnovo.birdsonggoldfinchnew;

final class Audio159100LookupListener implements MetadataFetchTask.LookupListener {
    final Audio159100 this$0;
    final AudioItem val$audioItem;

    Audio159100LookupListener(Audio159100 audio159100, AudioItem audioItem) {
        this.this$0 = audio159100;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onMetadataFound(TrackMetadata trackMetadata) {
        // Forwards the found metadata together with the item captured at construction.
        this.this$0.showTrackInfoDialog(this.val$audioItem, trackMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastErrorHtml. Every other code is ignored.
        switch (code) {
            default: {
                break;
            }
            case -3: 
            case -1: {
                this.this$0.lastErrorHtml = message;
            }
        }
    }
}
