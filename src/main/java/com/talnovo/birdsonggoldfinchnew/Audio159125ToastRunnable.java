/*
 * Runnable holding one Audio159125, which is both the owner of dialog 3 and the Context for the
 * failure toast.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class Audio159125ToastRunnable implements
		Runnable {
final Audio159125 audio;

Audio159125ToastRunnable(
		final Audio159125 audio) {
	this.audio = audio;
}

@Override
public final void run() {
	// Unlike the fallback in Audio159125TrackInfoRunnable, this shows only a long toast and no info dialog.
	audio.removeDialog(3);
	// Dialog 3 is removed first, so the toast does not appear alongside it.
	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
