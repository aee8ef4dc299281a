/*
 * Repeats a caller's tick on the main thread every 500 ms. The wrapper Runnable re-posts itself
 * after each tick, and start and stop add or remove that one callback on a main-looper Handler.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start until stop, e.g. to blink a label.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    public Blinker(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // The repost comes after the tick, so a tick that throws ends the chain.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first keeps a second start from queueing a second chain, which would tick twice
        // per interval.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
