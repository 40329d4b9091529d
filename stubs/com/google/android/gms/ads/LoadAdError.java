// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK, not on Maven
// Central): the error an AdView hands to AdListener.onAdFailedToLoad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
