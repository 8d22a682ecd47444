package com.talnovo.birdsonggoldfinchnew;

final class Audio159100TrackInfoRunnable implements Runnable {
    final Audio159100 activity;
    final AudioItem item;

    Audio159100TrackInfoRunnable(Audio159100 audio159100, AudioItem audioItem) {
        this.activity = audio159100;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. The other fields are blanked
        // so nothing from an earlier item remains.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null; this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
