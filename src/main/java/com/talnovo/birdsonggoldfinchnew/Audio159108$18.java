package com.talnovo.birdsonggoldfinchnew;

final class Audio159108$18 implements Runnable
{
    final Audio159108 owner;
    final AudioItem item;
    
    Audio159108$18(Audio159108 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback without fetched info: the item's own title and description, all other fields
        // blank.
        owner.removeDialog(3);
        Audio159108.access$5000(owner);
        // Runs before the fields are filled, unlike the loaded path in Audio159108$17.
        Audio159108.access$5200(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio159108.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
