package com.talnovo.birdsonggoldfinchnew;

final class AudioLookupListener implements MetadataFetchTask.LookupListener {
	
	final Audio159118 OWNER;
	final AudioItem ITEM;

	AudioLookupListener(final Audio159118 AUDIO, final AudioItem ITEM) {
		this.OWNER = AUDIO;
		this.ITEM = ITEM;
	}

	@Override
	public final void onMetadataFound(TrackMetadata trackMetadata) {
		OWNER.showTrackInfo(ITEM, trackMetadata);
	}

	@Override
	public final void onError(String uri, int code) {
		//	Only these error codes keep the uri.
		switch (code) {
		case -3:
		case -1:
			OWNER.lastBadHtml = uri;
			break;
		// Other codes leave lastBadHtml untouched, so it may still hold the uri of an earlier
		// failed lookup.
		default:
			break;
		}
	}

}
