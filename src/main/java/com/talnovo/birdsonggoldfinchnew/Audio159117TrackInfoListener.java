package com.talnovo.birdsonggoldfinchnew;

final class Audio159117TrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Audio159117 outer;
	
	Audio159117TrackInfoListener(Audio159117 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		// Removes dialog 3 before showing dialog 2. A null info yields empty artist, album and
		// year.
		outer.removeDialog(3);
		outer.metadataTask = null; outer.pendingTrackItem = null;
		outer.trackInfoTitle = this.item.title;
		if(info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast line is always cleared. The description comes from the item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
