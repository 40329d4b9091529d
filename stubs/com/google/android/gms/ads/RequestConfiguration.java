// Stand-in for com.google.android.gms.ads.RequestConfiguration (Google Mobile Ads SDK, not on
// Maven Central): the app only builds an empty one.
package com.google.android.gms.ads;

public class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static class Builder {
        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
