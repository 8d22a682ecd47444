package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class Audio159100ToastRunnable implements Runnable {
    final Audio159100 activity;

    Audio159100ToastRunnable(Audio159100 audio159100) {
        this.activity = audio159100;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
