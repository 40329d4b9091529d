/*
 * Decides whether the device has internet access by sending HTTP requests to up to three hosts in
 * turn and stopping at the first success. The shared instance runs this check when the class
 * loads. isConnected checks again only while the last result was false, so a true result stays
 * until checkConnection is called again.
 */
package app.util;

import app.feed.AppProperties;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import android.util.Log;

import java.util.concurrent.TimeUnit;


public class InternetChecker {
    private static final InternetChecker INSTANCE = new InternetChecker();

    private boolean connected;

    public static InternetChecker getInstance() {
        return INSTANCE;
    }

    public InternetChecker() {
        connected = false;
        checkConnection();
    }

    public boolean pingHost(String hostName) {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(7, TimeUnit.SECONDS)
                    .build();

            // The setting "InternetChecker.url.<host>" points a host at another address (the stand-in server).
            Request request = new Request.Builder().url(AppProperties.getStringOrDefault("InternetChecker.url." + hostName, "https://" + hostName)).build();

            try (Response response = client.newCall(request).execute()) {
                // Only a 2xx status counts as reachable; try-with-resources closes the response.
                return response.isSuccessful();
            }
        } catch (Throwable e) {
            // Every failure, including timeouts and bad URLs, is logged and reported as false.
            Log.e("STD", "Couldn't connect", e);
        }

        return false;
    }

    public void checkConnection() {
        connected = pingHost("www.service-one.example");

        if (connected) {
            return;
        }

        connected = pingHost("service-two.example");

        if (connected) {
            return;
        }

        connected = pingHost("www.google.com");
    }

    public boolean isConnected() {
        if (!connected) {
            checkConnection();
        }

        return connected;
    }
}
