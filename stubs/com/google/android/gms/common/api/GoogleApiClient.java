// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services, not on
// Maven Central). There is no Play services here, so connect() never connects: it reports
// API_UNAVAILABLE, without a resolution, to the OnConnectionFailedListeners on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<OnConnectionFailedListener> failedListeners;

    private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
        this.failedListeners = failedListeners;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnConnectionFailedListener l : failedListeners) {
                l.onConnectionFailed(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
            }
        });
    }

    /**
     * Does nothing in this stub, as no connection is ever made.
     */
    public void disconnect() {
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();
        private final List<Scope> scopes = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            // Only the failure listeners are kept; the ConnectionCallbacks, APIs and scopes are
            // dropped, so onConnected is never called here, unlike Play services after a
            // successful connect.
            return new GoogleApiClient(new ArrayList<>(failedListeners));
        }
    }
}
