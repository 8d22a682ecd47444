package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class Audio159093ToastRunnable implements Runnable {

	final Audio159093 owner;

	Audio159093ToastRunnable(Audio159093 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		int toastId = R.string.unable_to_get_track_info;
		Toast.makeText(owner, toastId, Toast.LENGTH_LONG).show();		
	}
}
