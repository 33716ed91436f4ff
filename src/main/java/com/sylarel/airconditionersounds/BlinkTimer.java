package com.sylarel.airconditionersounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running is set. The owner posts
 * tickRunnable to start it and removes it to stop it.
 */
public class BlinkTimer {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    boolean running;
    final Runnable tickRunnable;

    public BlinkTimer(final Runnable action) {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
