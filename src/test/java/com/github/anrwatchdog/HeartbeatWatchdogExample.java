/*
 * Runs the watchdog against a stalled main thread. A listener that prints each report to standard
 * output is registered with a 2000 ms timeout. The main looper is then parked for four seconds,
 * which is twice that timeout.
 */
package com.github.anrwatchdog;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.locks.LockSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

// A host app, stuck past the timeout.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class HeartbeatWatchdogExample {
    @Test
    public void stuckHost() {
        // Reports only go to System.out, so nothing here asserts on them.
        HeartbeatWatchdog.instance().Listen(System.out::println, 2000, 0);
        // Returns once the main thread is free.
        new Handler(Looper.getMainLooper()).runWithScissors(() -> LockSupport.parkNanos(4000000000L), 0);
    }
}
