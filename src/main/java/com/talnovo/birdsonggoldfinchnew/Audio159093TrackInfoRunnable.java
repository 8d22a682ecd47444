package com.talnovo.birdsonggoldfinchnew;

final class Audio159093TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio159093 owner;

	Audio159093TrackInfoRunnable(Audio159093 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same result as a null TrackInfo in the listener.
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
