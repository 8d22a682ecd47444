package com.talnovo.birdsonggoldfinchnew;

final class Audio159100TrackInfoRunnable implements Runnable {
    final Audio159100 this$0;
    final AudioItem val$audioItem;

    Audio159100TrackInfoRunnable(Audio159100 audio159100, AudioItem audioItem) {
        this.this$0 = audio159100;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. The other fields are blanked
        // so nothing from an earlier item remains.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
