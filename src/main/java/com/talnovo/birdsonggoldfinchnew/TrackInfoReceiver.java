/*
 * Listener that puts a received TrackInfo's artist, album and year, together with the AudioItem's
 * title and description, into Audio159123's track-info fields, and then replaces dialog 3 with
 * dialog 2.
 */
package com.talnovo.birdsonggoldfinchnew;

final class TrackInfoReceiver implements TrackInfoListener 
{
	final Audio159123 audio;
	final AudioItem item;
	
	TrackInfoReceiver (final Audio159123 audio, final AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) 
	{
		audio.removeDialog(3);
		// Clears the pending lookup, so no stale task runs later.
		audio.pendingTask = null; audio.pendingItem = null;
		
		audio.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year left empty.
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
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
