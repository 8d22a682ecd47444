package com.talnovo.birdsonggoldfinchnew;

final class Audio159093TrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Audio159093 owner;

	Audio159093TrackInfoListener(Audio159093 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}	

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Every track field is overwritten, with blanks when info is null, so no values from an
		// earlier track remain.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";									
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
