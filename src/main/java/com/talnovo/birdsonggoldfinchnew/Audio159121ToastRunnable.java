/*
 * Runnable bound to one Audio159121, which is both the owner of the removed dialog 3 and the
 * Context for the failure toast.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class Audio159121ToastRunnable implements Runnable
{

	final Audio159121 audio;

	Audio159121ToastRunnable(Audio159121 a)
	{
		audio = a;
	}

	/**
	 * Removes dialog 3 and shows a long toast saying track info is unavailable.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
