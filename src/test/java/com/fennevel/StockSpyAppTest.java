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
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void executeAsyncRunsTasksOffTheMainThreadInOrder() throws Exception {
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        for (int i = 0; i < 20; i++) {
            int n = i;
            StockSpyApp.getInstance().executeAsync(() -> {
                order.add(n);
                threads.add(Thread.currentThread());
            });
        }
        StockSpyApp.getInstance().scheduleDelayed(done::countDown, 10, TimeUnit.MILLISECONDS);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 20; i++) assertEquals(i, (int) order.get(i));
        assertNotSame(Looper.getMainLooper().getThread(), threads.get(0));
    }

    @Test
    public void startInstallsThePurchaseGateWhichAnswersUnpaid() {
        assertTrue(ProGateManager.getInstance().getGate() instanceof PlayBillingProGate);
        assertFalse(ProGateManager.getInstance().getGate().isPro());
    }
}
