/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio159126 owner;

    TrackInfoErrorRunnable(Audio159126 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
