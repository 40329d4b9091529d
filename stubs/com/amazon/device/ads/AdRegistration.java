// Stand-in for com.amazon.device.ads.AdRegistration (Amazon Mobile Ads SDK, not on Maven
// Central): keeps the app key.
package com.amazon.device.ads;

public final class AdRegistration {
    private static String appKey;

    private AdRegistration() {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }
}
