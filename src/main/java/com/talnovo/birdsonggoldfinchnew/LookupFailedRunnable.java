/*
 * Closes dialog 3 on its owner and shows a long toast saying the track info could not be fetched.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class LookupFailedRunnable implements Runnable {
	
	final Audio159118 OWNER;

	LookupFailedRunnable(final Audio159118 AUDIO) {
		this.OWNER = AUDIO;
	}

	@Override
	public final void run() {
		OWNER.removeDialog(3);
		Toast.makeText(OWNER, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
