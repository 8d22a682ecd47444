/*
 * A Runnable that removes dialog 3 on an Audio159103 screen and then shows a long toast saying the
 * track info could not be fetched.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class Audio159103ToastRunnable
  implements Runnable
{
  final Audio159103 activity;

  Audio159103ToastRunnable(Audio159103 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
