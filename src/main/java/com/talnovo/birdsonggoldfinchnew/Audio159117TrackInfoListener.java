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
		
		// Removes dialog 3 before showing dialog 2. A null info yields empty summary, details and
		// credits.
		outer.removeDialog(3);
		outer.finishTrackLookup();
		outer.trackInfoTitle = this.item.title;
		if(info != null) {
			outer.trackInfoSummary = info.summary;
			outer.trackInfoDetails = info.details;
			outer.trackInfoCredits = info.credits;
		} else {
			outer.trackInfoSummary = "";
			outer.trackInfoDetails = "";
			outer.trackInfoCredits = "";
		}
		// Notes are always cleared. The description comes from the item, not the lookup.
		outer.trackInfoNotes = "";
		outer.trackInfoDescription = this.item.description;
		outer.prepareTrackInfo();
		// Set before refreshTrackInfo so the refresh sees the track info as showing.
		outer.showingTrackInfo = true;
		outer.refreshTrackInfo();
		outer.showDialog(2);
	}

}
