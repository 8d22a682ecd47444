package com.talnovo.birdsonggoldfinchnew;

final class Audio159103$17
  implements TrackInfoListener
{
  final Audio159103 this$0;
  final AudioItem val$item;

  Audio159103$17(Audio159103 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, on both paths.
    this.this$0.removeDialog(3);
    Audio159103.access$5000(this.this$0);
    // The title always comes from the item, not from trackInfo.
    this.this$0.trackTitle = this.val$item.title;
    if (trackInfo != null)
    {
      // Artist, album and year come from trackInfo. Shoutcast is always cleared.
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      Audio159103.access$4800(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio159103.access$5200(this.this$0);
      this.this$0.showDialog(2);
      return;
    }
    // With no trackInfo, these fields are blanked so values from an earlier track are not shown.
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio159103.access$4800(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio159103.access$5200(this.this$0);
    this.this$0.showDialog(2);
  }
}
