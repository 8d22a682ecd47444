/*
 * A Runnable that opens dialog 2 on an Audio159112 screen for one item when no tags are available,
 * using only the item's title and description. Dialog 3 is removed before anything else.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159112TrackInfoRunnable implements Runnable {
	final Audio159112 audio;
	final AudioItem item;

	Audio159112TrackInfoRunnable(final Audio159112 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.currentTask = null; audio.pendingTrackItem = null;
		// The task and pending item are cleared, so cancelling dialog 3 now does nothing.

		audio.trackInfoTitle = item.title;
		// No tags are read on this path, so the tag fields are cleared rather than left with
		// values from an earlier track.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Dialog 2 opens scrolled to the top.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
