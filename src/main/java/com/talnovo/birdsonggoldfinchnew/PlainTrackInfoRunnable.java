package com.talnovo.birdsonggoldfinchnew;

final class PlainTrackInfoRunnable implements Runnable {
	
	final Audio159118 OWNER;
	final AudioItem ITEM;

	PlainTrackInfoRunnable(final Audio159118 AUDIO, final AudioItem ITEM) {
		this.OWNER = AUDIO;
		this.ITEM = ITEM;
	}

	@Override
	public final void run() {
		OWNER.removeDialog(3);
		OWNER.resetTrackInfo();
		// Unlike TrackInfoCallback, this prepares the dialog before the fields are filled. Artist,
		// album and year are always empty here.
		OWNER.prepareTrackInfoDialog();
		OWNER.trackInfoTitle = ITEM.title;
		OWNER.trackInfoArtist = "";
		OWNER.trackInfoAlbum = "";
		OWNER.trackInfoYear = "";
		OWNER.trackInfoShoutcast = "";
		OWNER.trackInfoDescription = ITEM.description;
		OWNER.refreshTrackInfoViews();
		OWNER.showingTrackInfo = true;
		OWNER.showDialog(2);
	}

}
