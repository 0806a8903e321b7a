/*
 * Drives the shared HeartbeatWatchdog singleton through Robolectric's main looper. Each test
 * stalls the main thread with block and checks the static reports queue that the listener feeds.
 * The tests run in name order because the listener, timeout and response mode all carry over
 * between them. Later tests depend on the listener registered in a, and e must run last.
 */
package com.github.anrwatchdog;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowProcess;

// Listen works once: the tests share it, in name order.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeartbeatWatchdogTest {
    /**
     * Static, so the listener registered in a keeps feeding it in every later test.
     */
    private static final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private static final HeartbeatWatchdog watchdog = HeartbeatWatchdog.instance();

    // Holds the main thread for ms; returns what was reported.
    private static String block(long ms) {
        reports.clear();
        new Handler(Looper.getMainLooper()).runWithScissors(() -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }, 0);
        // poll does not wait, so it gives null when no report was queued during the stall.
        return reports.poll();
    }

    @Test
    public void a_listenReportsBlocksLongerThanTimeOut() {
        watchdog.Listen(reports::offer, 2000, 0);
        // The stall is twice the 2000 ms timeout. The report carries the blocked main thread's
        // stack, which names block's lambda.
        assertTrue(block(4000).contains("HeartbeatWatchdogTest.lambda$block"));
        assertNull(block(1000));
    }

    // 1 ends the watchdog: it comes last, with SpawnANR.
    @Test
    public void b_setResponceIsReadWhenTheReportFires() {
        assertNotNull(block(4500));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // After this call, a reported stall also kills the process, as ShadowProcess records.
        watchdog.SetResponce(3);
        assertNotNull(block(3500));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void c_setTimeOutHoldsForTheNextReport() {
        watchdog.SetTimeOut(500);
        // With the timeout lowered to 500 ms, a 2000 ms stall lasts four timeouts.
        assertNotNull(block(2000));
    }

    @Test
    public void d_laterListenIsIgnored() {
        LinkedBlockingQueue<String> second = new LinkedBlockingQueue<>();
        // This 60000 ms listener is dropped, so the first listener still reports the stall.
        watchdog.Listen(second::offer, 60000, 0);
        assertNotNull(block(2000));
        assertTrue(second.isEmpty());
    }

    @Test
    public void e_spawnANRIsReportedAndResponce1Rethrows() throws InterruptedException {
        // This routes the watchdog thread's uncaught error into the same queue.
        watchdog.anrWatchDog.setUncaughtExceptionHandler((thread, error) -> reports.offer(error.toString()));
        watchdog.SetResponce(1);
        watchdog.SpawnANR();
        try {
            // The stall report from the SpawnANR runnable comes first, then the ANRError thrown
            // under response 1.
            assertTrue(reports.poll(3, TimeUnit.SECONDS).contains("HeartbeatWatchdog$3.run"));
            assertTrue(reports.poll(1, TimeUnit.SECONDS).startsWith(ANRError.class.getName()));
        } finally {
            // Else teardown waits for good.
            Thread main = Looper.getMainLooper().getThread();
            // This ends the main thread that SpawnANR holds. join waits for it for up to 2000 ms.
            main.stop();
            main.join(2000);
            ShadowPausedLooper.resetLoopers();
        }
    }
}
