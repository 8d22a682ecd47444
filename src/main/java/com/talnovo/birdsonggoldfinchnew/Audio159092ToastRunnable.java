package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio159092ToastRunnable implements Runnable {
    final Audio159092 audio;

    Audio159092ToastRunnable(Audio159092 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, com.talnovo.birdsonggoldfinchnew.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
