/*
 * Posted in place of a lookup result. It closes dialog 3 on an Audio159125, clears its running
 * task and pending item, resets the scroll offset and opens dialog 2 for the item alone. It writes
 * the same fields that Audio159125TrackInfoListener writes when it gets a null result.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159125TrackInfoRunnable implements
		Runnable {
final Audio159125 audio;
final AudioItem item;

Audio159125TrackInfoRunnable(
		final Audio159125 audio,
		final AudioItem item) {
	this.audio = audio;
	this.item = item;
}

@Override
public final void run() {
	// Used when no track info is available. Only the title and description of the item are shown,
	// and every other field is blanked.
	audio.removeDialog(3);
	audio.currentTask = null; audio.pendingItem = null;
	audio.trackInfoTitle = item.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.trackInfoScrollY = 0;
	audio.showingTrackInfo = true;
	audio.showDialog(2);
}
}
