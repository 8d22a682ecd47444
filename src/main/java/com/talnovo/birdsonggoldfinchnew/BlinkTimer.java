/*
 * Repeats a caller-supplied Runnable on the main looper: start posts the loop once after one
 * interval, the loop runs the tick and posts itself again while the running flag holds, and stop
 * clears the flag and drops any waiting post.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start and stop; the screens use it to blink
 * the current time while paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The flag check ends the chain even if a post is still queued when stop runs, so the
            // tick does not run again after stop.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; a second start while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /**
     * Stops ticking; the caller restores what the tick changed.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
