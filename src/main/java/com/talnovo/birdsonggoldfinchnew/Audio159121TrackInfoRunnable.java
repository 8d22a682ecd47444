/*
 * Fallback that fills Audio159121's track-info fields without any TrackInfo. It follows the same
 * steps as Audio159121TrackInfoListener with a null result: close dialog 3, clear the pending task
 * and item, reset the scroll, then show dialog 2.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159121TrackInfoRunnable implements Runnable
{

	final AudioItem item;
	final Audio159121 audio;

	Audio159121TrackInfoRunnable(Audio159121 a, AudioItem ai)
	{
		audio = a;
		item = ai;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
	 * are left empty.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null; audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
        // showDialog(2) comes last, so every field it may read has already been set.
        audio.showDialog(2);
    }
}
