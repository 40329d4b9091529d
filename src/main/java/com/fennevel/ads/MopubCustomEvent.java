/*
 * Adapts a MoPub banner to AdMob's custom event banner interface. When AdMob calls
 * requestBannerAd, the method creates a MoPubView, gives it a fixed ad unit ID, starts the load,
 * and then registers a listener that turns MoPub banner events into CustomEventBannerListener
 * calls. The server parameter, size, request and extras AdMob passes in are not read. onDestroy
 * releases the view if a request has created one, and pause and resume do nothing.
 */
package com.fennevel.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class MopubCustomEvent implements CustomEventBanner {

    /**
     * This is null until the first request, and each request assigns a new view here.
     */
    private MoPubView bannerView;

    public void onDestroy() {
        // The guard covers onDestroy arriving before any request has created a view.
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void requestBannerAd(
            Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize,
            MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        bannerView = new MoPubView(context);
        bannerView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
        bannerView.loadAd();

        bannerView.setBannerAdListener(new MoPubView.BannerAdListener() {

            // Clicks, collapses and expansions map one to one onto AdMob's clicked, closed and
            // opened events.
            public void onBannerClicked(MoPubView banner) {
                listener.onAdClicked();
            }

            public void onBannerCollapsed(MoPubView banner) {
                listener.onAdClosed();
            }

            public void onBannerExpanded(MoPubView banner) {
                listener.onAdOpened();
            }

            public void onBannerFailed(MoPubView banner, MoPubErrorCode error) {
                // AdMob error codes: 0 internal error, 1 invalid request, 2 network error, 3 no fill
                if ((error == MoPubErrorCode.INTERNAL_ERROR) ||
                        (error == MoPubErrorCode.UNSPECIFIED) ||
                        (error == MoPubErrorCode.SERVER_ERROR)) {
                    listener.onAdFailedToLoad(0);
                }
                else if ((error == MoPubErrorCode.NO_FILL) ||
                        (error == MoPubErrorCode.NETWORK_NO_FILL)) {
                    // NETWORK_NO_FILL is matched here before the network branch below, so it
                    // reports 3 rather than 2.
                    listener.onAdFailedToLoad(3);
                }
                else if
                        (error == MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR) {
                    // A bad adapter configuration is reported as AdMob's invalid request, code 1.
                    listener.onAdFailedToLoad(1);
                }
                else if ((error == MoPubErrorCode.NO_CONNECTION) ||
                        (error == MoPubErrorCode.NETWORK_INVALID_STATE) ||
                        (error == MoPubErrorCode.NETWORK_TIMEOUT) ||
                        (error == MoPubErrorCode.NETWORK_NO_FILL)) {
                    listener.onAdFailedToLoad(2);
                }
                else {
                    // Any MoPub code not matched above is reported as no fill.
                    listener.onAdFailedToLoad(3);
                }

            }

            public void onBannerLoaded(MoPubView banner) {
                // The MoPubView from the callback is what AdMob shows as the banner.
                listener.onAdLoaded(banner);

            }

        });

    }

}
