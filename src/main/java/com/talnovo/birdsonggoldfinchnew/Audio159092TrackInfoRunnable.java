package com.talnovo.birdsonggoldfinchnew;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is blank.
 */
final class Audio159092TrackInfoRunnable implements Runnable {
    final Audio159092 audio;
    final AudioItem item;

    Audio159092TrackInfoRunnable(Audio159092 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingInfoTask = null; audio.pendingInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast  = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
