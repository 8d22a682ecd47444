/*
 * Removes dialog 3 from outer, then shows a long toast saying the track info could not be fetched.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class Audio159117ToastRunnable implements Runnable {

	final Audio159117 outer;
	
	Audio159117ToastRunnable(Audio159117 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
