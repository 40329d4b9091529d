// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging,
// not on Maven Central): a plain Service. On first start it hands the subclass the token that
// FirebaseMessaging hands out, kept on this device (onNewToken); it receives nothing by itself. Messages reach
// onMessageReceived only when someone calls it with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    private static final String PREFS = "com.google.firebase.messaging";

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs.getString("token", null) == null) {
            String token = FirebaseMessaging.getInstance().getToken().getResult();
            prefs.edit().putString("token", token).apply();
            onNewToken(token);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }
}
