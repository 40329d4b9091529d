package app.ui;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fennevel.MainActivity;

import app.core.ActivityHolder;
import app.feed.AppProperties;

/**
 * Sets up the notifications that push messages (price alerts) are shown in: their channel, and
 * the user's permission to post them, asked through MainActivity's permission launcher.
 */
public class NotificationSetup {

    public static final String CHANNEL_ID = "priceAlerts";

    private static final String PERMISSION_KEY = "NotificationSetup.permissionGranted";

    /**
     * Makes the channel. The permission is asked when it is missing and either askAgain is set or
     * the user never answered.
     */
    public static void setupNotifications(boolean askAgain) {
        MainActivity activity = ActivityHolder.getActivity();
        if (activity == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Price Alerts",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        if (Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && (askAgain || AppProperties.getString(PERMISSION_KEY) == null)) {
            activity.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Stores the user's answer to the permission request.
     */
    public static void savePermission(Boolean granted) {
        AppProperties.setString(PERMISSION_KEY, String.valueOf(granted));
    }
}
