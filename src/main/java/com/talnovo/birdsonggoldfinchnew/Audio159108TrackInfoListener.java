/*
 * Completes a tag fetch for one item on an Audio159108 owner. It closes the waiting dialog, drops
 * the owner's references to the task and item, fills the owner's trackInfo fields from the item
 * and the fetched tags, and opens the track info dialog. Only artist, album and year come from
 * trackInfo, and the shoutcast field is always cleared.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159108TrackInfoListener implements TrackInfoListener
{
    final Audio159108 owner;
    final AudioItem item;
    
    Audio159108TrackInfoListener(Audio159108 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(Audio159108.DIALOG_WAITING_FOR_METADATA);
        owner.trackInfoTask = null; owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        // Title and description always come from the item, whatever trackInfo holds.
        owner.trackInfoDescription = item.description;
        // Reset to 0 so the dialog opens at the top of its content.
        owner.trackInfoScrollY = 0;
        // Set before showDialog so the dialog sees the flag.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio159108.DIALOG_TRACK_INFO);
    }
}
