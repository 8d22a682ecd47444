package com.talnovo.birdsonggoldfinchnew;

import android.widget.Toast;

final class Audio159103ToastRunnable
  implements Runnable
{
  final Audio159103 this$0;

  Audio159103ToastRunnable(Audio159103 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
