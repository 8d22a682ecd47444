/*
 * Runnable that fills Audio159123's track-info fields from an AudioItem's title and description,
 * blanks the other fields, clears the pending task and replaces dialog 3 with dialog 2.
 */
package com.talnovo.birdsonggoldfinchnew;

final class ShowTrackInfoTask implements Runnable {
	final Audio159123 audio;
	final AudioItem item;
	
	ShowTrackInfoTask (final Audio159123 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null; audio.pendingItem = null;
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// The info view starts again from the top.
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
