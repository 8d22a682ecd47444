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
		OWNER.metadataTask = null; OWNER.pendingTrackItem = null;
		OWNER.trackInfoTitle = ITEM.title;
		// A null result leaves artist, album and year as empty strings, not null. The fields are
		// filled before dialog 2 is shown.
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
		OWNER.trackInfoScrollY = 0;
		OWNER.showingTrackInfo = true;
		OWNER.showDialog(2);
	}

}
