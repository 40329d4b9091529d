// Stand-in for com.smaato.sdk.banner.widget.BannerView (Smaato SDK, not on Maven Central): a banner
// view that fills no ad; each loadAd reports NO_AD_AVAILABLE to its EventListener on the main
// thread. Each request is noted in standin.AdRequests.
package com.smaato.sdk.banner.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.smaato.sdk.banner.ad.AutoReloadInterval;
import com.smaato.sdk.banner.ad.BannerAdSize;

public class BannerView extends FrameLayout {
    public interface EventListener {
        void onAdLoaded(BannerView bannerView);

        void onAdFailedToLoad(BannerView bannerView, BannerError bannerError);

        void onAdImpression(BannerView bannerView);

        void onAdClicked(BannerView bannerView);

        void onAdTTLExpired(BannerView bannerView);
    }

    private EventListener eventListener;
    private AutoReloadInterval autoReloadInterval;
    private String adSpaceId;
    private boolean destroyed;

    public BannerView(Context context) {
        super(context);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setAutoReloadInterval(AutoReloadInterval interval) {
        this.autoReloadInterval = interval;
    }

    public String getAdSpaceId() {
        return adSpaceId;
    }

    /** No creative is ever shown, so there is none to name. */
    public String getCreativeId() {
        return null;
    }

    public void loadAd(String adSpaceId, BannerAdSize bannerAdSize) {
        if (destroyed) {
            return;
        }
        this.adSpaceId = adSpaceId;
        standin.AdRequests.record("smaato", adSpaceId);
        new Handler(Looper.getMainLooper()).post(() -> {
            EventListener l = eventListener;
            if (!destroyed && l != null) {
                l.onAdFailedToLoad(this, BannerError.NO_AD_AVAILABLE);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
