/*
 * Wraps android.util.Log so that each write needs both the static enabled switch and
 * Log.isLoggable for the tag at that level. Because enabled starts false, nothing is written until
 * a caller turns it on. The one-argument helpers log under the fixed tag STD.
 */
package app.data2;

import android.util.Log;

public abstract class Logger2 {
    /**
     * This is a global, unsynchronized switch read by every writer. Turning it on still leaves
     * each tag subject to its Android log level.
     */
    public static boolean enabled = false;

    public static void debug(String tag, String message) {
        if (enabled && Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

    public static void error(String message) {
        logError(TAG, message);
    }

    public static void logError(String tag, String message) {
        if (enabled && Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message);
        }
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {
        if (enabled && Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message, throwable);
        }
    }

    public static void info(String message) {
        logInfo(TAG, message);
    }

    public static void logInfo(String tag, String message) {
        if (enabled && Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, message);
        }
    }

    /**
     * Unlike the writers, this ignores enabled.
     */
    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static void verbose(String message) {
        logVerbose(TAG, message);
    }

    public static void logVerbose(String tag, String message) {
        if (enabled && Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message);
        }
    }

    private static final String TAG = "STD";
}
