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
		// Same as the listener path but with no info. Here refreshTrackInfo runs before the fields
		// are reset and before showingTrackInfo is set.
		outer.removeDialog(3);
		outer.finishTrackLookup();
		outer.refreshTrackInfo();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoSummary = "";
		outer.trackInfoDetails = "";
		outer.trackInfoCredits = "";
		outer.trackInfoNotes = "";
		outer.trackInfoDescription = this.item.description;
		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
