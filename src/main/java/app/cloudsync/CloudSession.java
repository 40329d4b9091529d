package app.cloudsync;

import android.util.Log;

import com.fennevel.StockSpyApp;

import app.feed.AppProperties;

import app.core.JsonConverter;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import api.splits.StockSpyApi;

import la.a0_2;
import la.c0_2;
import la.e_2;
import la.f_2;

/**
 * One login or registration attempt that keeps the last server response and reports the outcome to
 * its listener. A listener must be set before login or register, since every outcome calls it.
 */
public class CloudSession {
    private Map documents;
    private LoginListener listener;

    public CloudSession() {}

    /**
     * Deregisters the user at the sync server; the callback receives
     * whether the request succeeded
     */
    public static void deregister(ResultCallback callback, String userName) {
        la.s_2.a_2 form = new la.s_2.a_2();
        // Lowercased as in sendCredentials, so the server sees one form of the account name.
        form.a("username", userName.toLowerCase());

        a0_2 request = new a0_2.a_2()
                .i("https://cloud.example/stockspy-app/sync/login.php?action=deregister")
                .g(form.b())
                .a("Accept","application/json")
                .b();


        e_2 call = StockSpyApi.getClient().A(request);
        call.w(new f_2() {

            @Override
            public void a(e_2 call, IOException e) {
                // Handle failure
                callback.onResult(false);
            }

            @Override
            public void b(e_2 call, c0_2 response) {
                // Handle response
                boolean ok = response.N();
                Log.i("SSCloudConn", "onResponse: " + response.a().w());
                callback.onResult(ok);
            }

        });
    }

    private void loginAt(String url) {
        this.sendCredentials( url );
    }

    /**
     * Register the user credentials on the server
     */
    private void registerAt(String url) {
        this.sendCredentials( url );
    }

    /**
     * Logs out the current session from the cloud sync server
     */
    public static boolean logout() {

        try {
            String urlPattern = AppProperties.getStringOrDefault("cloud.logout.urlpattern",
                    "https://cloud.example/stockspy-app/sync/login.php?action=logout");

            a0_2 request = new a0_2.a_2()
                    .i(urlPattern)
                    .b();

            c0_2 response = StockSpyApi.getClient().A(request).execute();

            try {
                boolean ok = response.N();
                if ( ok ) {
                    CloudSync.setLoggedIn(false);
                    CloudSync.getInstance().logout();
                }

                return ok;
            }
            finally {
                if ( response != null ) {
                    response.close();
                }
            }
        }
        catch (Throwable ex) {
            Log.e("STD","Failed logout!", ex);
        }
        return false;
    }

    /**
     * Synchronized so one session sends one set of credentials at a time. The finally block clears
     * loggingIn on every path, including exceptions.
     */
    public synchronized void sendCredentials(String url) {
        try {
            CloudSync.setLoggingIn(true);

            // Clear the previous server response
            this.setDocuments(null);

            String username = AppProperties.getStringOrDefault("sscloud.username","").toLowerCase();
            String password = AppProperties.getStringOrDefault("sscloud.password","");

            la.s_2.a_2 form = new la.s_2.a_2();
            form.a("username", username);
            form.a("password", password);

            a0_2 request = new a0_2.a_2()
                    .i(url)
                    .g(form.b())
                    .b();

            c0_2 response = StockSpyApi.getClient().A(request).execute();

            try {
                if (!response.N()) throw new IOException("Unexpected code " + response);

                String bodyValue = response.a() != null ? response.a().w() : null;

                Map respDoc = (Map) JsonConverter.deserialize(bodyValue);
                this.setDocuments( respDoc );
                int statusCode = response.g();

                switch (statusCode) {
                    case 200: {
                        // Login counts only when "result" is exactly "SUCCESS"; any other 200 body
                        // is a failure.
                        if (respDoc != null && Objects.equals(respDoc.get("result"), "SUCCESS")) {
                            CloudSync.setLoggedIn(true);
                            this.getListener().onLoginSucceeded(this);
                        } else {
                            CloudSync.setLoggedIn(false);
                            this.getListener().onLoginFailed(this);
                        }
                        break;
                    }
                    default: {
                        CloudSync.setLoggedIn(false);
                        this.getListener().onLoginFailed(this);
                    }
                }

            } finally {
                if (response != null) response.close();
            }
        }
        catch (Throwable ex) {
            CloudSync.setLoggedIn(false);
            Log.e("STD", "Failed login connect", ex);
            this.getListener().onLoginFailed(this);
        }
        finally {
            CloudSync.setLoggingIn(false);
        }
    }

    public LoginListener getListener() {
        return listener;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public Map getDocuments() {
        return documents;
    }

    public void setDocuments(Map documents) {
        this.documents = documents;
    }

    public void login() {
        String url = AppProperties.getStringOrDefault("cloud.login.url", "https://cloud.example/stockspy-app/sync/login.php");

        StockSpyApp.getInstance().executeAsync(() -> {
            this.loginAt( url );
        });
    }

    /**
     * Needs a stored response; getDocuments is null before the first attempt and after a failed
     * request.
     */
    public String getMessage() {
        String message = (String)this.getDocuments().get("message");
        return message;
    }

    public void register() {
        String url = AppProperties.getStringOrDefault("cloud.login.url", "https://cloud.example/stockspy-app/sync/login.php?action=register");

        StockSpyApp.getInstance().executeAsync(() -> {
            this.registerAt( url );
        });
    }

    public interface ResultCallback {
        void onResult(boolean result);
    }
}
