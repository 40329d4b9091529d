/*
 * Keeps the processor, token and runtime extras given to its constructor; the constructor argument
 * named workSpecId is stored as token. When run, it passes token and runtimeExtras to q on the
 * object returned by processor.m().
 */
package work.runner;

import androidx.work.WorkerParameters;
import androidx.work.impl.f0_2;
import androidx.work.impl.v_2;

/**
 * Starts the work for the given token on the processor.
 */
public class StartWorkRunnable implements Runnable {

    private f0_2 processor;
    private v_2 token;
    private WorkerParameters.a_2 runtimeExtras;

    public StartWorkRunnable(
            f0_2 processor,
            v_2 workSpecId,
            WorkerParameters.a_2 runtimeExtras) {
        this.processor = processor;
        this.token = workSpecId;
        this.runtimeExtras = runtimeExtras;
    }

    @Override
    public void run() {
        processor.m().q(token, runtimeExtras);
    }
}
