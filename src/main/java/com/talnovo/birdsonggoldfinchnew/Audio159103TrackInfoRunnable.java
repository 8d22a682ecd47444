/*
 * A Runnable that opens dialog 2 on an Audio159103 screen for one item without any fetched tags.
 * Before that it removes dialog 3 and clears trackInfoTask and pendingTrackItem, so the screen no
 * longer refers to the ended fetch.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159103TrackInfoRunnable
  implements Runnable
{
  final Audio159103 activity;
  final AudioItem item;

  Audio159103TrackInfoRunnable(Audio159103 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fills only the title and description from the item, clears every other track field, and then
    // shows dialog 2.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null; this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The dialog starts scrolled to the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
