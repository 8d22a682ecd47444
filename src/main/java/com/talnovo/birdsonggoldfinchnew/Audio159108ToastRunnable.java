/*
 * A Runnable for an Audio159108 owner that closes the waiting dialog and tells the user, in a long
 * toast, that the track info could not be fetched.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class Audio159108ToastRunnable implements Runnable
{
    final Audio159108 owner;
    
    Audio159108ToastRunnable(Audio159108 activity)
    {
        this.owner = activity;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and only shows a toast. No track info fields change.
        owner.removeDialog(Audio159108.DIALOG_WAITING_FOR_METADATA);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
