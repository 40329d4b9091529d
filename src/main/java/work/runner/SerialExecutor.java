/*
 * Wraps an executor so that submitted runnables run one at a time, in the order submitted. Each
 * runnable is queued inside a SerialRunnable, which schedules the next one under the shared lock
 * when it finishes. active holds the runnable currently handed to the executor.
 */
package work.runner;

import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import threading.Dispatcher;

public class SerialExecutor implements Dispatcher {
    /**
     * Null when the executor is idle; execute starts the chain only then.
     */
    private Runnable active;
    private final Executor executor;
    private final ArrayDeque tasks;
    final Object lock;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
        this.tasks = new ArrayDeque();
        this.lock = new Object();
    }

    /**
     * Callers must hold lock; both execute and SerialRunnable do.
     */
    void scheduleNext() {
        Runnable r = (Runnable)this.tasks.poll();
        this.active = r;
        if (r != null) {
            this.executor.execute(this.active);
        }

    }

    @Override
    public void execute(Runnable r) {
        synchronized(this.lock) {
            this.tasks.add(new SerialRunnable(this, r));
            // If a runnable is already active, the new one waits in the queue until that
            // runnable's finally block schedules it.
            if (this.active == null) {
                this.scheduleNext();
            }

        }
    }

    @Override
    public boolean isMainThread() {
        // Whether the calling thread is the main thread, as Dispatcher asks.
        return Looper.getMainLooper().isCurrentThread();
    }

    static class SerialRunnable implements Runnable {
        final SerialExecutor serialExecutor;
        final Runnable runnable;

        SerialRunnable(SerialExecutor serialExecutor, Runnable runnable) {
            this.serialExecutor = serialExecutor;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            try {
                this.runnable.run();
            } finally {
                synchronized(this.serialExecutor.lock) {
                    this.serialExecutor.scheduleNext();
                }
            }

        }
    }
}
