/*
 * Runnable that removes Audio159123's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable 
{
	final Audio159123 audio;
	
	TrackInfoFailure (final Audio159123 audio) 
	{
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
