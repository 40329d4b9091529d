/*
 * Adapts an Amazon AdLayout banner to AdMob's custom event banner interface. When AdMob calls
 * requestBannerAd, the method builds a fresh 320x50 layout, attaches a listener that turns Amazon
 * callbacks into CustomEventBannerListener calls, and then starts the load. The static initializer
 * registers the app key with AdRegistration before any instance exists. onDestroy releases the
 * current layout, and onPause and onResume do nothing.
 */
package com.fennevel.ads;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import app.feed.AppProperties;

/**
 * Read once when the class loads, so every banner in the process shares this key. The literal is
 * used only when AppProperties has no value.
 */
public class AmazonCustomEvent implements CustomEventBanner {

    /**
     * This is the one layout the adapter owns. Each request replaces it, and on a successful load
     * it is handed to AdMob.
     */
    private AdLayout adView;

    static {
        String appKey =
                AppProperties.getStringOrDefault("amazon.ads.appKey", "YOUR_AMAZON_APP_KEY");
        AdRegistration.setAppKey(appKey);
    }

    public void onDestroy() {
        adView.destroy();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void requestBannerAd(
            Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize,
            MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // A repeat request on the same instance destroys the previous layout first, so each
        // adapter keeps only one Amazon view alive.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        // The adSize AdMob asks for is not read; the Amazon size is always 320x50.
        adView = new AdLayout(context, com.amazon.device.ads.AdSize.SIZE_320x50);

        // -1 is MATCH_PARENT for both width and height, so the layout fills the container AdMob
        // puts it in.
        adView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        adView.setListener(new AdListener() {

            @Override
            public void onAdExpanded(Ad ad) {
                // An expansion is reported to AdMob as a click followed by an open, in that order.
                listener.onAdClicked();
                listener.onAdOpened();

            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                AdError.ErrorCode errorCode = adError.getCode();

                // AdMob error codes: 0 internal error, 2 network error, 3 no fill
                if (errorCode == AdError.ErrorCode.NO_FILL) {
                    listener.onAdFailedToLoad(3);
                }
                else if (errorCode == AdError.ErrorCode.NETWORK_ERROR || errorCode== AdError.ErrorCode.NETWORK_TIMEOUT) {
                    // Timeouts are grouped with other network failures as code 2.
                    listener.onAdFailedToLoad(2);
                }
                else if (errorCode == AdError.ErrorCode.INTERNAL_ERROR || errorCode== AdError.ErrorCode.REQUEST_ERROR) {
                    listener.onAdFailedToLoad(0);
                }
                else {
                    // Any Amazon code not matched above also falls back to 0.
                    listener.onAdFailedToLoad(0);
                }


            }

            @Override
            public void onAdLoaded(Ad ad, AdProperties properties) {
                // The field is passed, not the callback's Ad, so AdMob receives the AdLayout
                // created for this request.
                listener.onAdLoaded(adView);
            }

            @Override
            public void onAdCollapsed(Ad ad) {
                // Collapsing the expanded ad maps to AdMob's closed event, which pairs with the
                // open sent on expansion.
                listener.onAdClosed();
            }

        });

        // The targeting options are left at their defaults; nothing is set on them before the
        // load.
        AdTargetingOptions options = new AdTargetingOptions();

        adView.loadAd(options);

    }

}
