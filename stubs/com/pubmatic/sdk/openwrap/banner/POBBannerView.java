// Stand-in for com.pubmatic.sdk.openwrap.banner.POBBannerView (PubMatic OpenWrap SDK, not on Maven
// Central): a banner view that fills no ad; each forceRefresh reports NO_ADS_AVAILABLE to its
// listener on the main thread.
package com.pubmatic.sdk.openwrap.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.pubmatic.sdk.common.POBAdSize;
import com.pubmatic.sdk.common.POBError;
import com.pubmatic.sdk.openwrap.core.POBRequest;

public class POBBannerView extends FrameLayout {
    public abstract static class POBBannerViewListener {
        public void onAdReceived(POBBannerView view) {
        }

        public void onAdFailed(POBBannerView view, POBError error) {
        }

        public void onAdOpened(POBBannerView view) {
        }

        public void onAdClosed(POBBannerView view) {
        }

        public void onAppLeaving(POBBannerView view) {
        }
    }

    private final POBRequest adRequest = new POBRequest();
    private POBBannerViewListener listener;
    private boolean destroyed;

    /**
     * Unlike the OpenWrap SDK, where these arguments choose the ad that is requested, this
     * constructor ignores the publisher id, profile id, ad unit id and sizes.
     */
    public POBBannerView(Context context, String publisherId, int profileId, String adUnitId, POBAdSize... adSizes) {
        super(context);
    }

    public void setListener(POBBannerViewListener listener) {
        this.listener = listener;
    }

    public POBRequest getAdRequest() {
        return adRequest;
    }

    public boolean forceRefresh() {
        if (destroyed) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            POBBannerViewListener l = listener;
            if (!destroyed && l != null) {
                l.onAdFailed(this, new POBError(POBError.NO_ADS_AVAILABLE, "No ads available"));
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
