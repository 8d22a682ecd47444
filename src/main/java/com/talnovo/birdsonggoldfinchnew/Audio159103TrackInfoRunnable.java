package com.talnovo.birdsonggoldfinchnew;

final class Audio159103TrackInfoRunnable
  implements Runnable
{
  final Audio159103 this$0;
  final AudioItem val$item;

  Audio159103TrackInfoRunnable(Audio159103 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Fills only the title and description from the item, clears every other track field, and then
    // shows dialog 2.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null; this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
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
