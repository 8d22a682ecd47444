package com.talnovo.birdsonggoldfinchnew;

final class Audio159103TrackInfoListener
  implements TrackInfoListener
{
  final Audio159103 this$0;
  final AudioItem val$item;

  Audio159103TrackInfoListener(Audio159103 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, on both paths.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null; this.this$0.pendingTrackItem = null;
    // The title always comes from the item, not from trackInfo.
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      // Artist, album and year come from trackInfo. Shoutcast is always cleared.
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      return;
    }
    // With no trackInfo, these fields are blanked so values from an earlier track are not shown.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
