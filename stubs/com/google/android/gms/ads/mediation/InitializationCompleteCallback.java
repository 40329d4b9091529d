// Stand-in for com.google.android.gms.ads.mediation.InitializationCompleteCallback (Google Mobile
// Ads SDK, not on Maven Central).
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {
    void onInitializationFailed(String error);
}
