/*
 * Fills the owner's track-info fields from the audio item alone, leaving artist, album, year and
 * shoutcast blank and resetting scroll, then swaps dialog 3 for dialog 2; clearing trackInfoTask
 * and pendingTrackItem marks the lookup finished.
 */
package com.talnovo.birdsonggoldfinchnew;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio159126 owner;

    private final com.talnovo.birdsonggoldfinchnew.AudioItem item;

    ShowTrackInfoRunnable(final Audio159126 audio, final com.talnovo.birdsonggoldfinchnew.AudioItem track) {
        owner = audio;
        item = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
