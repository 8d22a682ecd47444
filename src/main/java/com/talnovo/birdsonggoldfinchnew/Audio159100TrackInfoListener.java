package com.talnovo.birdsonggoldfinchnew;

final class Audio159100TrackInfoListener implements TrackInfoListener {
    final Audio159100 activity;
    final AudioItem item;

    Audio159100TrackInfoListener(Audio159100 audio159100, AudioItem audioItem) {
        this.activity = audio159100;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null; this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, these fields are blanked so values from an earlier item are not
            // shown.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
