package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class Audio159100ToastRunnable implements Runnable {
    final Audio159100 this$0;

    Audio159100ToastRunnable(Audio159100 audio159100) {
        this.this$0 = audio159100;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A toast duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
