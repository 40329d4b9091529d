// Stand-in for com.mopub.mobileads.MoPubView (MoPub SDK, discontinued, not on Maven Central): a
// banner view that fills no ad; each loadAd reports NO_FILL to its BannerAdListener on the main
// thread.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public enum MoPubAdSize {
        MATCH_VIEW, HEIGHT_50, HEIGHT_90, HEIGHT_250, HEIGHT_280
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId;
    private MoPubAdSize adSize = MoPubAdSize.MATCH_VIEW;
    private BannerAdListener listener;
    private boolean destroyed;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(MoPubAdSize adSize) {
        this.adSize = adSize;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the MoPub SDK, which requests an ad for the ad unit set on the view, this stub never
     * reads the unit id or the size and always posts NO_FILL.
     */
    public void loadAd() {
        if (destroyed) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            BannerAdListener l = listener;
            if (!destroyed && l != null) {
                l.onBannerFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
