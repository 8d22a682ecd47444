/*
 * Routes the result of a metadata lookup for one item to an Audio159112 screen. A found result
 * goes to showTrackInfo with the item, and codes -3 and -1 leave the uri in lastErrorHtml.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159112LookupListener implements MetadataFetchTask.LookupListener {
	final Audio159112 audio;
	final AudioItem item;

	Audio159112LookupListener(final Audio159112 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFound(final TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String uri, final int code) {
		// Only codes -3 and -1 keep the uri for later; every other code is ignored.
		switch (code) {
		case -3:
		case -1:
			audio.lastErrorHtml = uri;
			break;
		}
	}

}
