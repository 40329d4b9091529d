// Stand-in for com.amazon.device.ads.AdLayout (Amazon Mobile Ads SDK, not on Maven Central): a
// banner view that fills no ad; each loadAd reports NO_FILL to its listener on the main thread.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private final AdSize adSize;
    private AdListener listener;
    private boolean destroyed;

    public AdLayout(Context context, AdSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        if (destroyed) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener l = listener;
            if (!destroyed && l != null) {
                l.onAdFailedToLoad(this, new AdError(AdError.ErrorCode.NO_FILL, "No fill for " + adSize));
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
