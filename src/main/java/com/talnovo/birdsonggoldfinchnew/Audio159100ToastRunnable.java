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
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
