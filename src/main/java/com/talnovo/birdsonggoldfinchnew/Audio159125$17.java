package com.talnovo.birdsonggoldfinchnew;

final class Audio159125$17 implements
		com.talnovo.birdsonggoldfinchnew.TrackInfoListener {
final Audio159125 audio;
final AudioItem item;

Audio159125$17(
		final Audio159125 audio,
		final AudioItem item) {
	this.audio = audio;
	this.item = item;
}

@Override
public final void onTrackInfo(final TrackInfo trackInfo) {
	// Clears dialog 3 and the progress indicator before the results are shown.
	audio.removeDialog(3);
	Audio159125.dismissProgress(audio);
	audio.trackInfoTitle = item.title;
	if (trackInfo != null) {
		audio.trackInfoArtist = trackInfo.artist;
		audio.trackInfoAlbum = trackInfo.album;
		audio.trackInfoYear = trackInfo.year;
	} else {
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
	}
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	Audio159125.refreshTrackInfoView(audio);
	// This is set before the state is saved so that the saved state records the info as showing.
	audio.showingTrackInfo = true;
	Audio159125.saveTrackInfoState(audio);
	audio.showDialog(2);
}
}
