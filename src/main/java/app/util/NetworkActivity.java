/*
 * Counts requests in progress and logs when the count falls back to zero; each start call must be
 * paired with one finish call.
 */
package app.util;

import android.util.Log;

public abstract class NetworkActivity {
    private static int activeRequests;

    public static void activityFinished() {
        activeRequests--;
        if (activeRequests == 0) Log.i("STD", "Network activity complete");
    }

    public static void activityStarted() {
        activeRequests++;
    }
}
