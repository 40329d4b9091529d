package app.util;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import la.a0_2;
import la.c0_2;
import la.y_2;

/**
 * The shared instance checks connectivity once, when the class is initialised.
 */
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

    /**
     * Any Throwable, including a timeout, is logged and gives false.
     */
    public boolean pingHost(String hostName) {
        try {
            y_2 client = new y_2.a_2()
                    .d(5, TimeUnit.SECONDS)
                    .O(7, TimeUnit.SECONDS)
                    .a();

            a0_2 request = new a0_2.a_2().i("https://" + hostName).b();

            // Try-with-resources closes the response after its result is read.
            try (c0_2 response = client.A(request).execute()) {
                return response.N();
            }
        } catch (Throwable e) {
            Log.e("STD", "Couldn't connect", e);
        }

        return false;
    }

    public void checkConnection() {
        // Hosts are tried in order, and the first one that answers stops the search.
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
        // A true result is cached without rechecking. A false result is re-pinged on every call,
        // so this can block on the network.
        if (!connected) {
            checkConnection();
        }

        return connected;
    }
}
