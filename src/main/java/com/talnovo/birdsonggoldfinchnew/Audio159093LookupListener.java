package com.talnovo.birdsonggoldfinchnew;

/**
 * Forwards lookup results for one item to the owner.
 */
final class Audio159093LookupListener implements MetadataFetchTask.LookupListener {

	final AudioItem item;
	final Audio159093 owner;

	Audio159093LookupListener(Audio159093 owner, AudioItem audioItem) {	
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataFound(TrackMetadata trackMetadata) {
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String uri, int code)  {	
		// Only codes -3 and -1 keep the uri. Other codes leave lastBadHtml as it was.
		switch (code) {
		case -3: 			
		case -1:
			owner.lastBadHtml = uri;
			break;
		default:
			break;
		}
	}

}
