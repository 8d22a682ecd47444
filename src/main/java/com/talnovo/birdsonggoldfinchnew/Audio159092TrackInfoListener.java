package com.talnovo.birdsonggoldfinchnew;

/**
 * Closes dialog 3 and the lookup progress, fills the track info fields and shows dialog 2.
 */
final class Audio159092TrackInfoListener implements TrackInfoListener {
    final Audio159092 audio;
    final AudioItem item;

    Audio159092TrackInfoListener(Audio159092 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.pendingInfoTask = null; audio.pendingInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null info blanks artist, album and year. Title and description still come from the
        // item.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast  = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
