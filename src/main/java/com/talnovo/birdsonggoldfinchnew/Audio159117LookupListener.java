/*
 * Sends lookup results for one audio item to its Audio159117 instance: found metadata is shown for
 * that item, and error codes -3 and -1 store the URI in lastBadHtml.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159117LookupListener implements MetadataFetchTask.LookupListener {

	final AudioItem item;
	final Audio159117 outer;
	
	Audio159117LookupListener(Audio159117 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadataFound(TrackMetadata track) {
		outer.showTrackInfo(this.item, track);
	}

	@Override
	public final void onError(String uri, int code) {
		switch(code) {
	    case -3:
	    case -1:
	    	outer.lastBadHtml = uri;
	    	break;
	    default:
	    	break;
	    }
	}
	

}
