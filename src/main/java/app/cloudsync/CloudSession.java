/*
 * Sends account requests to the cloud sync server over OkHttp: login and registration post the
 * stored username and password, logout sends a plain request, and deregistration posts a
 * lowercased name. login and register read a configurable URL and hand sendCredentials to the
 * app's async executor. sendCredentials blocks on the call, stores the parsed JSON reply in
 * documents, updates CloudSync's logged-in and logging-in flags, and reports the outcome to the
 * listener. The listener must be set before login or register, because every outcome of
 * sendCredentials calls it.
 */
package app.cloudsync;

import android.util.Log;

import com.fennevel.StockSpyApp;

import app.feed.AppProperties;

import app.core.JsonConverter;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import api.splits.StockSpyApi;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class CloudSession {
    /**
     * Holds the last parsed login or register reply; it is reset to null at the start of each
     * sendCredentials call and replaced only once the server answers with a 2xx status.
     */
    private Map documents;
    private LoginListener listener;

    public CloudSession() {}

    /**
     * Deregisters the user at the sync server; the callback receives
     * whether the request succeeded
     */
    public static void deregister(ResultCallback callback, String userName) {
        // Runs asynchronously: enqueue returns at once, and the callback later receives false for
        // a transport failure, otherwise whether the status is 2xx.
        FormBody.Builder form = new FormBody.Builder();
        // Lowercased the same way sendCredentials lowercases the stored username.
        form.add("username", userName.toLowerCase());

        Request request = new Request.Builder()
                .url(AppProperties.getStringOrDefault("cloud.deregister.url", "https://cloud.example/stockspy-app/sync/login.php?action=deregister"))
                .post(form.build())
                .addHeader("Accept","application/json")
                .build();


        Call call = StockSpyApi.getClient().newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Handle failure
                callback.onResult(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Handle response
                boolean ok = response.isSuccessful();
                // The body is read only for logging; the result passed on depends only on the
                // status.
                Log.i("SSCloudConn", "onResponse: " + response.body().string());
                callback.onResult(ok);
            }

        });
    }

    /**
     * Login and registration differ only in the URL chosen by login or register; both post the
     * same credentials.
     */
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

        // Blocks the calling thread until the server answers, since execute() is synchronous.
        try {
            String urlPattern = AppProperties.getStringOrDefault("cloud.logout.urlpattern",
                    "https://cloud.example/stockspy-app/sync/login.php?action=logout");

            Request request = new Request.Builder()
                    .url(urlPattern)
                    .build();

            Response response = StockSpyApi.getClient().newCall(request).execute();

            try {
                boolean ok = response.isSuccessful();
                // Only a 2xx reply clears the logged-in flag and calls CloudSync.logout, which
                // removes the stored credentials and each document's version and changes-pending
                // keys.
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
            // Any exception is logged and turns into false; if the request itself failed, local
            // login state is left unchanged.
            Log.e("STD","Failed logout!", ex);
        }
        return false;
    }

    /**
     * Synchronized so that overlapping login and register calls on one session run one at a time.
     */
    public synchronized void sendCredentials(String url) {
        try {
            // The outer finally clears this flag on every path.
            CloudSync.setLoggingIn(true);

            // Clear the previous server response
            this.setDocuments(null);

            String username = AppProperties.getStringOrDefault("sscloud.username","").toLowerCase();
            String password = AppProperties.getStringOrDefault("sscloud.password","");

            FormBody.Builder form = new FormBody.Builder();
            form.add("username", username);
            form.add("password", password);

            Request request = new Request.Builder()
                    .url(url)
                    .post(form.build())
                    .build();

            Response response = StockSpyApi.getClient().newCall(request).execute();

            try {
                // A non-2xx status lands in the catch below, so the default case of the switch is
                // reached only for 2xx codes other than 200, such as 201.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                String bodyValue = response.body() != null ? response.body().string() : null;

                // A reply that deserializes to something other than a Map fails this cast and is
                // handled by the catch below.
                Map respDoc = (Map) JsonConverter.deserialize(bodyValue);
                this.setDocuments( respDoc );
                int statusCode = response.code();

                switch (statusCode) {
                    case 200: {
                        // The "result" value must equal "SUCCESS" exactly; a missing key or any
                        // other value, such as "FAILED", counts as a failed login.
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
            // Network errors, non-2xx statuses and cast failures all end here as a failed login.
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

    /**
     * Returns immediately; the outcome arrives later through the listener.
     */
    public void login() {
        String url = AppProperties.getStringOrDefault("cloud.login.url", "https://cloud.example/stockspy-app/sync/login.php");

        StockSpyApp.getInstance().executeAsync(() -> {
            this.loginAt( url );
        });
    }

    /**
     * Only meaningful after a reply has been stored by sendCredentials.
     */
    public String getMessage() {
        return (String)this.getDocuments().get("message");
    }

    public void register() {
        String url = AppProperties.getStringOrDefault("cloud.register.url", "https://cloud.example/stockspy-app/sync/login.php?action=register");

        StockSpyApp.getInstance().executeAsync(() -> {
            this.registerAt( url );
        });
    }

    /**
     * Used by deregister to report whether the request succeeded.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }
}
