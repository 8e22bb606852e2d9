/*
 * Keeps one self-rescheduling Runnable on a main-looper Handler: start posts it, each run calls
 * the tick and posts itself again, and stop removes it.
 */
package quavonix.folk.radio.ws;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second from start() until stop().
 */
public class BlinkController {
    private static final long PERIOD_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkController(final Runnable tick) {
        this.loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Each run re-posts itself, so ticking goes on until stop removes the callback.
                BlinkController.this.handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first keeps a repeated start from running two loops; the first tick comes after
        // one period, not at once.
        this.handler.removeCallbacks(this.loop);
        this.handler.postDelayed(this.loop, PERIOD_MILLIS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.loop);
    }
}
