/*
 * Handles the track info result for one AudioItem. It clears the owner's pending task and item,
 * copies the title, artist, album, year and description into the owner's trackInfo fields, and
 * then opens dialog 2 as the last step.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159128TrackInfoListener
implements TrackInfoListener
{

    Audio159128TrackInfoListener(Audio159128 audio159128, AudioItem audioitem)
    {
        owner = audio159128;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // Both are cleared first, so no task or item stays pending once a result arrives.
        owner.currentTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackinfo blanks artist, album and year, so values from an earlier track do not
        // remain.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always blanked and the scroll position is reset to the top for every
        // track.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio159128 owner;
    final AudioItem item;
}
