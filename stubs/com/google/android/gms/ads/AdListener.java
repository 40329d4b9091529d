// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not on Maven
// Central): the banner callbacks the app overrides; each does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
