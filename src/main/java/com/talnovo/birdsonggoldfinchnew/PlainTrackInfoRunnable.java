/*
 * Fills the owner's track-info fields from the item's own title and description alone, clearing
 * the pending lookup and leaving all other fields empty, then closes dialog 3 and opens dialog 2
 * to show them.
 */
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
		OWNER.metadataTask = null; OWNER.pendingTrackItem = null;
		// Like TrackInfoCallback with no result: artist, album and year are always empty here.
		OWNER.trackInfoTitle = ITEM.title;
		OWNER.trackInfoArtist = "";
		OWNER.trackInfoAlbum = "";
		OWNER.trackInfoYear = "";
		OWNER.trackInfoShoutcast = "";
		OWNER.trackInfoDescription = ITEM.description;
		OWNER.trackInfoScrollY = 0;
		OWNER.showingTrackInfo = true;
		OWNER.showDialog(2);
	}

}
