/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying the track info could
 * not be obtained.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class Audio159128ToastRunnable
implements Runnable
{

    Audio159128ToastRunnable(Audio159128 audio159128)
    {
        owner = audio159128;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio159128 owner;
}
