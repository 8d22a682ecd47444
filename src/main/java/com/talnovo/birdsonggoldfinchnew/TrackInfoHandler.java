package com.talnovo.birdsonggoldfinchnew;

final class TrackInfoHandler implements TrackInfoListener {
    final Audio159126 owner;

    private final AudioItem item;

    TrackInfoHandler(final Audio159126 audio, final AudioItem track) {
        owner = audio;
        item = track;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. All trackInfo fields are set before
        // fillTrackInfoDialog runs.
        owner.removeDialog(3);
        Audio159126.resetTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;

        // With no info, artist, album and year are blanked rather than left from an earlier track.
        // The shoutcast field is always cleared.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio159126.fillTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        Audio159126.updateTrackInfoState(owner);
        owner.showDialog(2);
    }
}
