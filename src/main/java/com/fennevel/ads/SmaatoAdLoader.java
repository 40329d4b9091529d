/*
 * Shows a Smaato 320x50 banner and reports its results through an AdResultCallback. One event
 * listener, set in the constructor, reads the callback field as each event arrives, so results go
 * to whichever callback the latest accepted requestAdFill stored. Requests are throttled across
 * all instances by a shared timestamp, and auto-reload is off by default. The constructor also
 * subscribes to app background and foreground events, and destroy removes those subscriptions
 * before destroying the banner.
 */
package com.fennevel.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.smaato.sdk.banner.ad.AutoReloadInterval;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.banner.widget.BannerView;

import app.core.Event;
import app.core.EventBus;
import app.core.Listener;

import app.format.AdSlot;

import java.util.Date;

import app.feed.AppProperties;

public class SmaatoAdLoader implements AdRequester, AdDisplayer, AdSlot {

    private static final String testDeviceId = AppProperties.getString("Ad.testDevice");
    /**
     * Time of the last accepted request for every SmaatoAdLoader; it is touched only under the
     * class lock.
     */
    private static Date lastRequestDate = null;
    /**
     * Minimum gap in milliseconds; 25000 unless the property sets another value.
     */
    private static long minRequestInterval = AppProperties.getInt("SmaatoAdLoader.minReqInt", 25000);
    private final Listener backgroundListener;
    private final Listener foregroundListener;
    private final BannerView bannerView;
    private String unitId;
    /**
     * Null until the first accepted request; the listener's null checks drop any events that
     * arrive before then.
     */
    private AdResultCallback callback;

    public SmaatoAdLoader(Context context, final String _unitId, AdSize size) {
        unitId = _unitId;
        bannerView = new BannerView(context);
        bannerView.setVisibility(View.VISIBLE);

        // The property defaults to true, so auto-reload is disabled unless the property is set to
        // false.
        if (AppProperties.getBoolean("Smaato.disableAutoReload", true)) {
            bannerView.setAutoReloadInterval(AutoReloadInterval.DISABLED);
        }

        bannerView.setEventListener(new BannerView.EventListener() {
            @Override
            public void onAdLoaded(final BannerView bannerView) {
                // The callback is read when the event arrives rather than captured, so a banner
                // created once can serve successive requests.
                final AdResultCallback _callback = SmaatoAdLoader.this.callback;
                if (_callback != null) {
                    _callback.filled(SmaatoAdLoader.this);
                }
                Log.i("SmaatoAL", "m: " + SmaatoAdLoader.this.bannerView.getAdSpaceId() + " pub:" + SmaatoAdLoader.this.bannerView.getCreativeId());
            }

            @Override
            public void onAdFailedToLoad(final BannerView bannerView, final BannerError bannerError) {
                final AdResultCallback _callback = SmaatoAdLoader.this.callback;
                if (_callback != null) {
                    _callback.noFill();
                }
                Log.i("SmaatoAL", "onAdFailedToLoad: " + bannerError);
            }

            @Override
            public void onAdImpression(final BannerView bannerView) {
                Log.i("SmaatoAL", "onAdImpression");
            }

            @Override
            public void onAdTTLExpired(final BannerView bannerView) {
            }

            @Override
            public void onAdClicked(final BannerView bannerView) {
                final AdResultCallback _callback = SmaatoAdLoader.this.callback;
                if (_callback != null) {
                    _callback.adOpened();
                }
            }
        });

        // The handlers only log; the banner is not paused or resumed.
        backgroundListener = event -> pauseAdView(event);
        foregroundListener = event -> resumeAdView(event);
        EventBus.getInstance().subscribe(
                this.backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
        EventBus.getInstance().subscribe(
                this.foregroundListener, "ApplicationWillEnterForegroundNotification", null);

    }

    private static void pauseAdView(Event evt) {
        Log.i("SmaatoAL", "Smaato adView.pause()");
    }

    private static void resumeAdView(Event evt) {
        Log.i("SmaatoAL", "Smaato adView.resume()");
    }

    @Override
    public void destroy() {
        if (backgroundListener != null) {
            EventBus.getInstance().unsubscribe(
                    this.backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
        }
        if (foregroundListener != null) {
            EventBus.getInstance().unsubscribe(
                    this.foregroundListener, "ApplicationWillEnterForegroundNotification", null);
        }
        bannerView.destroy();
    }

    @Override
    public void displayAd(View superview) {
        ViewGroup superviewGroup = (ViewGroup) superview;
        superviewGroup.removeAllViews();
        superviewGroup.setVisibility(View.VISIBLE);

        ViewParent adParent = bannerView.getParent();
        if(adParent instanceof ViewGroup) {
            ((ViewGroup)adParent).removeAllViews();
        }
        superviewGroup.addView(
                bannerView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
    }

    public String getUnitId() {
        return unitId;
    }

    /**
     * Example: with the default 25000 ms gap, a call 20 seconds after the last accepted one gets
     * noFill immediately. Neither lastRequestDate nor the callback field changes, so the earlier
     * callback still receives the earlier load's result.
     */
    @Override
    public void requestAdFill(final AdResultCallback callback) {

        synchronized (SmaatoAdLoader.class) {
            Date now = new Date();
            Date previous = lastRequestDate;
            if (previous != null && now.getTime() - previous.getTime() < minRequestInterval) {
                Log.i("SmaatoAL", "requestAdFill: Smaato nofill, skipping request too soon after last");
                callback.noFill();
                return;
            }
            lastRequestDate = now;
        }

        // The callback is stored only after the throttle check passes, just before the load that
        // will report to it.
        this.callback = callback;

        bannerView.loadAd("000000000", BannerAdSize.XX_LARGE_320x50);
    }
}
