/*
 * Repeats a task on the main looper every 500 ms until stopped: the posted runnable runs the task
 * and then posts itself again.
 */
package com.welnodex.lagudadalioffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens use it
 * to blink the current time while playback is paused.
 */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Rescheduled after the task, so a slow task delays the next tick instead of
            // overlapping it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starting again restarts the cycle rather than adding a second one.
     */
    void start() {
        handler.removeCallbacks(tick);
        // The first run happens right away, not after half a second.
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
