// Stand-in for com.google.android.gms.ads.mediation.customevent.CustomEventBanner (Google Mobile
// Ads SDK, not on Maven Central): a banner custom event as the app's bridges implement it.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {
    void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
            AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras);

    void onDestroy();

    void onPause();

    void onResume();
}
