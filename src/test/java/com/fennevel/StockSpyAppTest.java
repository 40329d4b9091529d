/*
 * Checks the app singleton's background executor and its purchase gate under Robolectric. The
 * first test queues twenty numbered tasks and then a task that queues another and waits for it.
 * The latches show the nested task ran, the list shows the queued order, and the recorded thread
 * is not the main looper's. A delayed task is then timed. The second test checks that the
 * installed gate is the billing one and answers not pro.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.billing.PlayBillingProGate;
import app.billing.ProGateManager;

@RunWith(RobolectricTestRunner.class)
public class StockSpyAppTest {
    @Test
    public void executeAsyncRunsTasksInOrderOffTheMainThreadAndATaskCanWaitForWorkItHandsOn() throws Exception {
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < 20; i++) {
            // The lambda needs an effectively final copy of the loop index.
            int n = i;
            StockSpyApp.getInstance().executeAsync(() -> order.add(n));
        }
        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch inner = new CountDownLatch(1);
        CountDownLatch outer = new CountDownLatch(1);
        StockSpyApp.getInstance().executeAsync(() -> {
            threads.add(Thread.currentThread());
            StockSpyApp.getInstance().executeAsync(inner::countDown);
            try {
                // If tasks ran one at a time on a single thread, the inner task would sit behind
                // this blocked one, the await would time out, and outer would stay at one.
                if (inner.await(5, TimeUnit.SECONDS)) outer.countDown();
            } catch (InterruptedException ignored) {
            }
        });
        // The order list is read only after this wait, and the twenty tasks were queued before the
        // waiting one.
        assertTrue(outer.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 20; i++) assertEquals(i, (int) order.get(i));
        assertNotSame(Looper.getMainLooper().getThread(), threads.get(0));

        CountDownLatch delayed = new CountDownLatch(1);
        long t0 = System.nanoTime();
        StockSpyApp.getInstance().scheduleDelayed(delayed::countDown, 200, TimeUnit.MILLISECONDS);
        assertTrue(delayed.await(5, TimeUnit.SECONDS));
        // The clock starts before scheduling, so the elapsed time must be at least 200 ms, which
        // is 200,000,000 ns.
        assertTrue(System.nanoTime() - t0 >= TimeUnit.MILLISECONDS.toNanos(200));
    }

    @Test
    public void startInstallsThePurchaseGateWhichAnswersUnpaid() {
        assertTrue(ProGateManager.getInstance().getGate() instanceof PlayBillingProGate);
        assertFalse(ProGateManager.getInstance().getGate().isPro());
    }
}
