/*
 * Ends a track-info lookup with no result on the Audio159128 owner: it closes dialog 3, fills the
 * owner's track-info fields from the item's title and description alone, and opens dialog 2 to
 * show them.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159128TrackInfoRunnable
implements Runnable
{

    Audio159128TrackInfoRunnable(Audio159128 audio159128, AudioItem audioitem)
    {
        owner = audio159128;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.currentTask = null; owner.pendingTrackItem = null;
        // The task and pending item are cleared, so cancelling dialog 3 now does nothing.
        // Like the track-info listener but with no lookup result, so every field except title and
        // description is blank.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // A new info view starts scrolled to its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio159128 owner;
    final AudioItem item;
}
