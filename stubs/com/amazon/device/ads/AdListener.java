// Stand-in for com.amazon.device.ads.AdListener (Amazon Mobile Ads SDK, not on Maven Central):
// the callbacks the app's mediation bridge implements.
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError error);

    void onAdExpanded(Ad ad);

    void onAdCollapsed(Ad ad);
}
