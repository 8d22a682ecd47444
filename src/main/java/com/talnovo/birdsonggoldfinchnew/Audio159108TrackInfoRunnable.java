/*
 * A Runnable that opens the track info dialog on an Audio159108 owner for one item when no fetched
 * info is available. It closes the waiting dialog, clears the owner's task and item fields, and
 * fills every trackInfo field before showDialog runs.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159108TrackInfoRunnable implements Runnable
{
    final Audio159108 owner;
    final AudioItem item;
    
    Audio159108TrackInfoRunnable(Audio159108 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback without fetched info: the item's own title and description, all other fields
        // blank.
        owner.removeDialog(Audio159108.DIALOG_WAITING_FOR_METADATA);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        // The task and item are cleared, so cancelling dialog 3 now does nothing.

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio159108.DIALOG_TRACK_INFO);
    }
}
