// Stand-in for com.facebook.ads.AdListener (Meta Audience Network SDK, not on Maven Central):
// the banner callbacks the app implements.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
