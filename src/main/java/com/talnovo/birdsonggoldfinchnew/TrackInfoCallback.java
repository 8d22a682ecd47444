package com.talnovo.birdsonggoldfinchnew;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio159118 OWNER;
	final AudioItem ITEM;

	TrackInfoCallback(final Audio159118 AUDIO, final AudioItem ITEM) {
		this.OWNER = AUDIO;
		this.ITEM = ITEM;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		OWNER.removeDialog(3);
		OWNER.resetTrackInfo();
		OWNER.trackInfoTitle = ITEM.title;
		// A null result leaves artist, album and year as empty strings, not null. The fields and
		// views are filled before dialog 2 is shown.
		if (trackInfo != null) {
			OWNER.trackInfoArtist = trackInfo.artist;
			OWNER.trackInfoAlbum = trackInfo.album;
			OWNER.trackInfoYear = trackInfo.year;
		} else {
			OWNER.trackInfoArtist = "";
			OWNER.trackInfoAlbum = "";
			OWNER.trackInfoYear = "";
		}
		OWNER.trackInfoShoutcast = "";
		OWNER.trackInfoDescription = ITEM.description;
		OWNER.refreshTrackInfoViews();
		OWNER.showingTrackInfo = true;
		OWNER.prepareTrackInfoDialog();
		OWNER.showDialog(2);
	}

}
