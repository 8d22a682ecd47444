/*
 * Turns TrackInfo for one AudioItem into Audio159121's track-info fields and then shows dialog 2.
 * It closes dialog 3, clears the pending task and item, fills title, artist, album, year,
 * shoutcast and description, and resets the scroll. The fields are set before showDialog(2) is
 * called, so the dialog is opened only after its data is in place.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159121TrackInfoListener implements TrackInfoListener
{

	final AudioItem item;
	final Audio159121 audio;

	Audio159121TrackInfoListener(Audio159121 a, AudioItem ai)
	{
		audio = a;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		// Both references are cleared together, so neither is left pointing at this finished
		// lookup.
		audio.trackInfoTask = null; audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;

        // With no track info, artist, album and year become empty, so dialog 2 shows empty
        // strings. Title and description always come from the item.
        if (trackinfo != null) 
        {
		    audio.trackInfoArtist = trackinfo.artist;
		    audio.trackInfoAlbum = trackinfo.album;
		    audio.trackInfoYear = trackinfo.year;
		}
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Each newly shown track starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
