/*
 * Receives the result of a track-info request and shows it in dialog 2, taking title and
 * description from the item and artist, album and year from the info.
 */
package com.talnovo.birdsonggoldfinchnew;

final class TrackInfoHandler implements TrackInfoListener {
    final Audio159126 owner;

    private final AudioItem item;

    TrackInfoHandler(final Audio159126 audio, final AudioItem track) {
        owner = audio;
        item = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. All trackInfo fields are set before
        // dialog 2 is shown.
        owner.removeDialog(3);
        // Clearing the task and pending item marks this request as finished on the owner.
        owner.trackInfoTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;

        // A null info still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
