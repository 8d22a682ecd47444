package com.talnovo.birdsonggoldfinchnew;

final class Audio159103$18
  implements Runnable
{
  final Audio159103 this$0;
  final AudioItem val$item;

  Audio159103$18(Audio159103 activity, AudioItem item)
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
    Audio159103.access$5000(this.this$0);
    Audio159103.access$5200(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio159103.access$4800(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
