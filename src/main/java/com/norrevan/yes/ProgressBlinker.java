package com.norrevan.yes;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats a blink step on the main thread every intervalMillis while running.
 */
public class ProgressBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    boolean running;
    final Runnable runnable;

    public ProgressBlinker(final Runnable step) {
        runnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
