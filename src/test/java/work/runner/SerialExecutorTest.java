/*
 * Wraps a single-thread executor in a SerialExecutor and asks isMainThread from the test thread,
 * which Robolectric runs as the main thread, then from a task on the wrapped executor's worker.
 */
package work.runner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * As a Dispatcher the serial executor tells whether its caller is on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialExecutorTest {
    @Test
    public void isMainThreadAnswersForTheCallingThread() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            SerialExecutor serial = new SerialExecutor(background);
            assertTrue("asked on the main thread", serial.isMainThread());
            Future<Boolean> asked = background.submit(serial::isMainThread);
            assertFalse("asked on a background thread", asked.get());
        } finally {
            // Shutting down in finally lets the worker thread end even after a failed assertion.
            background.shutdown();
        }
    }
}
