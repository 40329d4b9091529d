/*
 * Receives Firebase Cloud Messaging callbacks and turns price-level data messages into triggered
 * price alerts. For a data message whose type is priceLevelNotif, the symbol's stored alerts are
 * checked against the pushed price, each match is marked triggered, and the matched list is
 * published on the event bus. If that message also carries a notification payload, its title is
 * shown as a long toast over the activity held by ActivityHolder. Token refreshes are logged and
 * passed to storeToken, and deleted-message notices are logged before the base class handles them.
 */
package com.fennevel.firebase;

import android.util.Log;
import android.widget.Toast;

import app.core.ActivityHolder;
import app.core.EventBus;

import alerts.PriceAlert;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SSFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The type check reads only the data map, so a message without a type key skips alert
        // handling, yet its notification payload is still inspected below.
        Map<String,String> dict = remoteMessage.getData();
        Log.i("PAIDFirebsMsgSvc", "FCM message data: " + dict);
        String type = dict.get("type");
        if (type != null) {
            if (type.equals("priceLevelNotif")) {
                String symbol = dict.get("symbol");
                String priceStr = dict.get("price");
                List<PriceAlert> alerts = PriceAlert.loadAlertsForSymbol(symbol);  // load alerts for this symbol
                // Parsed after the alerts are loaded; a missing or non-numeric price throws here,
                // before any alert is marked.
                Double price = new Double(priceStr);
                List<PriceAlert> triggeredAlerts = new ArrayList<PriceAlert>();
                boolean deletedSomething = false;
                for (PriceAlert alert : alerts) {
                    if (alert.isTriggeredBy(price)) {
                        Log.i("PAIDFirebsMsgSvc", "Deleting matched notification: " + alert.describe());
                        alert.markTriggeredNow();
                        deletedSomething = true;
                        triggeredAlerts.add(alert);
                    }
                }
                // Publishing is skipped when nothing matched, so subscribers never receive an
                // empty list.
                if (deletedSomething) {
                    EventBus.getInstance().publish(PriceAlert.triggeredNotificationChannel,null,triggeredAlerts);
                }
            }
        }

        // Check if message contains a notification payload.
        RemoteMessage.Notification theNotification = remoteMessage.getNotification();
        if (theNotification != null) {
            Log.d("PAIDFirebsMsgSvc", "Message Notification Body: " + theNotification.getBody());
            String title = theNotification.getTitle();
            Log.d("PAIDFirebsMsgSvc", "Message Notification Title: " + title);

            if (type != null) {
                if (type.equals("priceLevelNotif")) {
                    // The toast is posted to the activity's UI thread because this callback does
                    // not run on the main thread.
                    ActivityHolder.getActivity().runOnUiThread(() -> {
                        showToast(title);
                    });
                }
            }
        }
    }

    private static void showToast(String message) {
        Toast toast = Toast.makeText(ActivityHolder.getActivity(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onNewToken(String token) {
        Log.d("PAIDFirebsMsgSvc", "Refreshed token: " + token);
        storeToken(token);
    }

    @Override
    public void onDeletedMessages() {
        Log.i("PAIDFirebsMsgSvc", "onDeletedMessages");
        super.onDeletedMessages();
    }

    /**
     * @param token The new token.
     */
    private void storeToken(String token) {
        // The token is not stored anywhere.
    }
}
