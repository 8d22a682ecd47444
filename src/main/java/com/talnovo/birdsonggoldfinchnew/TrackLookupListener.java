package com.talnovo.birdsonggoldfinchnew;

/** Receives the result of a track metadata lookup. */
final class TrackLookupListener implements MetadataFetchTask.LookupListener 
{
	final Audio159123 audio;
	final AudioItem item;
	
	TrackLookupListener (final Audio159123 audio, final AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataFound(final TrackMetadata m_metadata) 
	{	    						
		audio.showTrackInfo(item, m_metadata);
	}
	
	@Override
	public final void onError(final String uri, final int code) 
	{
		// Only codes -3 and -1 record the uri; other codes are ignored.
		switch (code) 
		{
			case -3:
			case -1:
			{
				audio.lastBadHtml = uri;
				break;
			}
		}
	}
}
