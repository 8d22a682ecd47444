/*
 * Handles the result of a track-info lookup for an Audio159125. It closes dialog 3, copies the
 * item's title and description and the result's artist, album and year into that object's fields,
 * and then opens dialog 2. A null result blanks artist, album and year. The stream section and the
 * scroll offset are always reset.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159125TrackInfoListener implements
		com.talnovo.birdsonggoldfinchnew.TrackInfoListener {
final Audio159125 audio;
final AudioItem item;

Audio159125TrackInfoListener(
		final Audio159125 audio,
		final AudioItem item) {
	this.audio = audio;
	this.item = item;
}

@Override
public final void onTrackInfo(final TrackInfo trackInfo) {
	// Clears dialog 3 and the pending lookup before the results are shown.
	audio.removeDialog(3);
	audio.currentTask = null; audio.pendingItem = null;
	audio.trackInfoTitle = item.title;
	// A null trackInfo gives exactly the same fields that Audio159125TrackInfoRunnable writes.
	if (trackInfo != null) {
		audio.trackInfoArtist = trackInfo.artist;
		audio.trackInfoAlbum = trackInfo.album;
		audio.trackInfoYear = trackInfo.year;
	} else {
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
	}
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.trackInfoScrollY = 0;
	audio.showingTrackInfo = true;
	audio.showDialog(2);
}
}
