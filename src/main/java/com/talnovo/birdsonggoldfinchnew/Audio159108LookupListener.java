/*
 * Passes the result of a metadata lookup for one item to an Audio159108 owner. A found result goes
 * to showTrackInfo together with the item this listener was built for, and the two listed error
 * codes store the uri in lastTrackInfoHtml.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159108LookupListener implements MetadataFetchTask.LookupListener
{
    final Audio159108 owner;
    final AudioItem item;
    
    Audio159108LookupListener(Audio159108 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataFound(TrackMetadata result)
    {
        this.owner.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 keep the track info text on the owner. Every other code is ignored.
        switch (code)
        {
            case -3:
            case -1:
                this.owner.lastTrackInfoHtml = uri;
                break;
        }
    }
}
