// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, not on
// Maven Central): hands out this installation's registration token, made once on first request
// and the same for the rest of the process (FirebaseMessagingService's onNewToken gets the same
// one). Nothing is sent or received through it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            return Tasks.forResult(token);
        }
    }
}
