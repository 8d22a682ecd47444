/*
 * Finishes a tag fetch for one item on an Audio159112 screen. It removes dialog 3, clears
 * currentTask and pendingTrackItem, copies the item's title and description and any fetched tags
 * into the trackInfo fields, and then opens dialog 2.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159112TrackInfoListener implements TrackInfoListener {
	final Audio159112 audio;
	final AudioItem item;

	Audio159112TrackInfoListener(final Audio159112 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
		audio.removeDialog(3);
		audio.currentTask = null; audio.pendingTrackItem = null;

		audio.trackInfoTitle = item.title;
		// With no tags, artist, album and year are set to empty strings rather than left with
		// values from an earlier track.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is cleared whether or not tags arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// The new dialog opens scrolled to the top.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
