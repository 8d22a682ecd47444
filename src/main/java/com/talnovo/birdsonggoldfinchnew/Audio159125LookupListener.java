/*
 * Callback for a metadata lookup on one AudioItem, built for Audio159125. Found metadata goes to
 * the activity's showTrackInfo together with the item this listener was created for, and failures
 * only touch lastBadHtml.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159125LookupListener implements
		MetadataFetchTask.LookupListener {
final Audio159125 audio;
final AudioItem item;

Audio159125LookupListener(
		final Audio159125 audio,
		final AudioItem item) {
	this.audio = audio;
	this.item = item;
}

@Override
public final void onMetadataFound(final TrackMetadata result) {
	// Hands the finished download for this item back to Audio159125.
	audio.showTrackInfo(item, result);
}

@Override
public final void onError(final String uri, final int code) {
	// Only error codes -1 and -3 keep the uri for the activity. All other codes are ignored.
	switch (code) {
		case -1:
		case -3: {
			audio.lastBadHtml = uri;
			break;
		}
		default: {
			break;
		}
	}
}
}
