/*
 * Carries the result of one metadata lookup back to Audio159121 for a single AudioItem. Found
 * metadata goes to the activity's showTrackInfo, and some failures record their uri there.
 */
package com.talnovo.birdsonggoldfinchnew;

final class Audio159121LookupListener implements MetadataFetchTask.LookupListener
{


	final AudioItem item;
	final Audio159121 audio;

	Audio159121LookupListener(Audio159121 a, AudioItem ai)
	{
		audio = a;
		item = ai;
	}

	@Override
	public final void onMetadataFound(TrackMetadata trackmetadata)
	{
		// The item is stored at construction, so the metadata is shown for the item the lookup was
		// made for.
		audio.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only codes -1 and -3 keep the message, in lastBadHtml. Other codes are ignored.
		switch (code)
		{
		default:
			break;

		case -1: 
		case -3: 
			audio.lastBadHtml = uri;
			break;
		}
	}
}
