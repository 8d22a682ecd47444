/*
 * A Runnable that reports a failed track info fetch on an Audio159112 screen by closing dialog 3
 * and showing a long toast.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class Audio159112ToastRunnable implements Runnable {
	final Audio159112 audio;

	Audio159112ToastRunnable(final Audio159112 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 first, so it does not stay open once the failure message shows.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
