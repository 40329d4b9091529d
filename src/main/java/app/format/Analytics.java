package app.format;

import android.util.Log;

/**
 * Usage tracking. Screens and events are written to the log; the last screen shown is kept as the
 * label that ad events carry.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private static volatile String currentScreen = "";

    private Analytics() {
    }

    public static void logScreenView(String screenName, String screenClass) {
        currentScreen = screenName;
        Log.i(TAG, "screen " + screenName + " (" + screenClass + ")");
    }

    public static void logScreen(String screenName, String screenClass) {
        logScreenView(screenName, screenClass);
    }

    public static void trackScreen(String screenName, String screenClass) {
        logScreenView(screenName, screenClass);
    }

    public static void logEvent(String category, String action) {
        logEvent(category, action, null);
    }

    /** The label may be null. */
    public static void logEvent(String category, String action, Object label) {
        Log.i(TAG, "event " + category + " / " + action + (label == null ? "" : " / " + label));
    }

    public static void trackEvent(String category, String action) {
        logEvent(category, action, null);
    }

    public static void trackEvent(String category, String action, String label) {
        logEvent(category, action, label);
    }

    /** The name of the screen shown last ("" before the first one). */
    public static String currentLabel() {
        return currentScreen;
    }

    /** The label ad events carry: the current screen. */
    public static String defaultParams() {
        return currentLabel();
    }

    public static String sessionInfo() {
        return currentLabel();
    }
}
