// Stand-in for com.applovin.mediation.ads.MaxAdView (AppLovin MAX SDK, not on Maven Central): a
// banner view that fills no ad; each loadAd reports a no-fill MaxError (code 204) to its listener
// on the main thread. Each request is noted in standin.AdRequests.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private static final int NO_FILL = 204;

    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private boolean autoRefresh = true;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (destroyed) {
            return;
        }
        standin.AdRequests.record("applovin", adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAdViewAdListener l = listener;
            if (!destroyed && l != null) {
                l.onAdLoadFailed(adUnitId, new MaxError() {
                    @Override
                    public String toString() {
                        return "MaxError{code=" + NO_FILL + ", message=No Fill}";
                    }
                });
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
