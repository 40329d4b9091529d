// Stand-in for com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener (Google
// Mobile Ads SDK, not on Maven Central): what a custom event reports back to the mediation layer.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

import com.google.android.gms.ads.AdError;

public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);

    void onAdFailedToLoad(AdError error);

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();
}
