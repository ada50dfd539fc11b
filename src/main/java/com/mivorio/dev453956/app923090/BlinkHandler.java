/*
 * Calls a given Runnable on the main looper at a fixed interval by having one Runnable repost
 * itself after each tick until stop removes it.
 */
package com.mivorio.dev453956.app923090;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread about every 500 ms between start and stop (blinking labels). */
public class BlinkHandler {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick keeps exactly one pending post, which is the one that
            // removeCallbacks in start and stop cancels.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHandler(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start restarts the interval instead of doubling the ticks. */
    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
