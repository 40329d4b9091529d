// Stand-in for com.inmobi.ads.InMobiBanner (InMobi SDK, not on Maven Central): a banner view that
// fills no ad; each load reports a NO_FILL status to its listener's onAdLoadFailed on the main
// thread.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends RelativeLayout {
    private final long placementId;
    private BannerAdEventListener listener;
    private boolean destroyed;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setBannerSize(int widthDp, int heightDp) {
        setMinimumHeight((int) (heightDp * getResources().getDisplayMetrics().density));
    }

    public void load() {
        if (destroyed) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            BannerAdEventListener l = listener;
            if (!destroyed && l != null) {
                l.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL,
                        "No fill for placement " + placementId));
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
