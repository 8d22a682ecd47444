package com.talnovo.birdsonggoldfinchnew;

final class Audio159117TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio159117 outer;
	
	Audio159117TrackInfoRunnable(Audio159117 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same as the listener path but with no info: artist, album, year and shoutcast stay empty.
		outer.removeDialog(3);
		outer.metadataTask = null; outer.pendingTrackItem = null;
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
