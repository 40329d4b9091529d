package work.runner;

import androidx.work.impl.f0_2;
import androidx.work.impl.v_2;

import logging.WorkLogger;

/**
 * Stops the work for the given token on the processor and logs the outcome.
 */
public class StopWorkRunnable implements Runnable {

    private static final String LOG_TAG = WorkLogger.createTag("StopWorkRunnable");
    private final f0_2 processor;
    private final v_2 token;
    private final boolean isForeground;

    /**
     * @param processor  The {@link f0_2} used for stopping work.
     * @param token      The {@link v_2} to stop.
     * @param isForeground Selects which of the two stop calls is used.
     */
    public StopWorkRunnable(
            f0_2 processor,
            v_2 token,
            boolean isForeground) {

        this.processor = processor;
        this.token = token;
        this.isForeground = isForeground;
    }

    @Override
    public void run() {
        // isForeground selects t over u. The boolean either call returns is only logged and
        // changes nothing else.
        boolean isStopped = isForeground
                ? processor.m().t(token)
                : processor.m().u(token);
        // The work spec id is taken from the token only for the log line.
        String workSpecId = token.a().b();
        WorkLogger.get().log(LOG_TAG, "StopWorkRunnable for " + workSpecId + "; "
                + "Processor.stopWork = " + isStopped);
    }
}
