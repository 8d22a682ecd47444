/*
 * Completes a tag fetch for one item on an Audio159103 screen by copying the result into the
 * screen's trackInfo fields and opening dialog 2. The waiting dialog 3 is removed and
 * trackInfoTask and pendingTrackItem are cleared first, so the screen no longer holds the finished
 * fetch. A null trackInfo still opens dialog 2, showing only the item's title and description.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159103TrackInfoListener
  implements TrackInfoListener
{
  final Audio159103 activity;
  final AudioItem item;

  Audio159103TrackInfoListener(Audio159103 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, on both paths.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null; this.activity.pendingTrackItem = null;
    // The title always comes from the item, not from trackInfo.
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      // Artist, album and year come from trackInfo. Shoutcast is always cleared.
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // A scroll offset of 0 makes dialog 2 open with its description at the top.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      return;
    }
    // With no trackInfo, these fields are blanked so values from an earlier track are not shown.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
