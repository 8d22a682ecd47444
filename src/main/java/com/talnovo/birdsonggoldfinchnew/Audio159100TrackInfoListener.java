package com.talnovo.birdsonggoldfinchnew;

final class Audio159100TrackInfoListener implements TrackInfoListener {
    final Audio159100 this$0;
    final AudioItem val$audioItem;

    Audio159100TrackInfoListener(Audio159100 audio159100, AudioItem audioItem) {
        this.this$0 = audio159100;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, these fields are blanked so values from an earlier item are not
            // shown.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
