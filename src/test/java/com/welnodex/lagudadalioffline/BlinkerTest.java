/*
 * Checks that Blinker runs its action repeatedly on the main looper between start and stop, and
 * that a second start does not add a second schedule.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkerTest {

    @Test
    public void repeatsBetweenStartAndStopWithoutDoublingOnRestart() {
        AtomicInteger runs = new AtomicInteger();
        Blinker blinker = new Blinker(runs::incrementAndGet);

        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Three runs in one idled second come from a single schedule; a doubled one from the
        // repeated start would show a higher count.
        assertEquals(3, runs.get());

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Two more idled seconds add no run, so stop leaves nothing scheduled.
        assertEquals(3, runs.get());
    }
}
