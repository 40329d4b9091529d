// Stand-in for androidx.appcompat.app.AppCompatDelegate (AndroidX AppCompat): the app-wide default night
// mode; changing it recreates the live AppCompatActivity instances, which apply it to their configuration.
package androidx.appcompat.app;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AppCompatDelegate {

    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    private static int defaultNightMode = MODE_NIGHT_FOLLOW_SYSTEM;
    private static final List<WeakReference<AppCompatActivity>> activeActivities = new ArrayList<>();

    /**
     * Stores any int and recreates every live activity; AndroidX ignores unknown modes and updates
     * an activity that handles uiMode changes itself in place.
     */
    public static void setDefaultNightMode(int mode) {
        if (defaultNightMode == mode) {
            return;
        }
        defaultNightMode = mode;
        List<AppCompatActivity> live = new ArrayList<>();
        synchronized (activeActivities) {
            for (WeakReference<AppCompatActivity> ref : activeActivities) {
                AppCompatActivity activity = ref.get();
                if (activity != null) {
                    live.add(activity);
                }
            }
        }
        for (AppCompatActivity activity : live) {
            activity.recreate();
        }
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }

    static void addActiveActivity(AppCompatActivity activity) {
        synchronized (activeActivities) {
            activeActivities.add(new WeakReference<>(activity));
        }
    }

    static void removeActiveActivity(AppCompatActivity activity) {
        synchronized (activeActivities) {
            activeActivities.removeIf(ref -> ref.get() == null || ref.get() == activity);
        }
    }
}
