/*
 * Adapts a metadata lookup's callbacks to an Audio159128 screen. A found result is handed on with
 * the AudioItem bound when the listener was built, while an error can only record a string on the
 * owner.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159128LookupListener
implements MetadataFetchTask.LookupListener
{

    Audio159128LookupListener(Audio159128 audio159128, AudioItem audioitem)
    {
        owner = audio159128;
        item = audioitem;
    }

    @Override
    public final void onMetadataFound(TrackMetadata trackmetadata)
    {
        // Passes along the item captured at construction, not one read from owner now.
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 keep the message in lastErrorHtml. Every other code is ignored.
        switch(code)
        {
        case -3: 
        case -1: 
            // The uri argument is stored as given, and nothing else on owner changes.
            owner.lastErrorHtml = uri;
            break;

        default:
            break;
        }
    }

    final Audio159128 owner;
    final AudioItem item;
}
