/*
 * Forwards the outcome of a metadata lookup for one item to an Audio159103 screen. A found result
 * goes to showTrackInfoDialog together with the item, and error codes -1 and -3 leave the uri in
 * lastErrorHtml.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159103LookupListener
  implements MetadataFetchTask.LookupListener
{
  final Audio159103 activity;
  final AudioItem item;

  Audio159103LookupListener(Audio159103 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -1 and -3 store the uri in lastErrorHtml. Any other code is ignored.
    switch (code)
    {
    default:
      return;
    // Both listed cases fall through to the assignment after the switch.
    case -1:
    case -3:
    }
    this.activity.lastErrorHtml = uri;
  }

  @Override
  public final void onMetadataFound(TrackMetadata metadata)
  {
    // The item this listener was created for is passed along with the metadata.
    this.activity.showTrackInfoDialog(this.item, metadata);
  }
}
