/*
 * Shows a PubMatic OpenWrap 320x50 banner and reports its results through an AdResultCallback.
 * Each requestAdFill installs a new listener bound to that call's callback, sets test mode from
 * the Ad.testDevice property and forces a refresh; this loader has no rate limit. displayAd moves
 * the one banner view into a container. The constructor subscribes to app background and
 * foreground events, and destroy removes those subscriptions before destroying the banner.
 */
package com.fennevel.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.pubmatic.sdk.common.POBAdSize;
import com.pubmatic.sdk.common.POBError;
import com.pubmatic.sdk.openwrap.banner.POBBannerView;
import com.pubmatic.sdk.openwrap.core.POBRequest;

import app.core.Event;
import app.core.EventBus;
import app.core.Listener;

import app.format.AdSlot;

import app.feed.AppProperties;

public class PubmaticAdLoader implements AdRequester, AdDisplayer, AdSlot {

    private final Listener backgroundListener;
    private final Listener foregroundListener;

    private String unitId;
    private final POBBannerView bannerView;
    private static final String testDeviceId = AppProperties.getString("Ad.testDevice");
    /**
     * Holds the latest callback; the listener uses the callback captured from requestAdFill, not
     * this field.
     */
    private AdResultCallback callback;

    public PubmaticAdLoader(Context context, final String _unitId, AdSize size) {
        unitId = _unitId;
        bannerView = new POBBannerView(context, "000000", 0, "OpenWrapBannerAdUnit", POBAdSize.BANNER_SIZE_320x50);

        // The handlers only log; the banner is not paused or resumed.
        backgroundListener = event -> pauseAdView(event);
        foregroundListener = event -> resumeAdView(event);
        EventBus.getInstance().subscribe(
                this.backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
        EventBus.getInstance().subscribe(
                this.foregroundListener, "ApplicationWillEnterForegroundNotification", null);
    }

    private static void pauseAdView(Event evt) {
        Log.i("PubmaticAL", "Pubmatic adView.pause()");
    }

    private static void resumeAdView(Event evt) {
        Log.i("PubmaticAL", "Pubmatic adView.resume()");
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

    @Override
    public void requestAdFill(final AdResultCallback callback) {
        this.callback = callback;

        // Each call replaces the listener, so events from this point on go to this call's
        // callback.
        bannerView.setListener(new POBBannerView.POBBannerViewListener() {

            @Override
            public void onAdReceived(POBBannerView pobBannerView) {
                callback.filled(PubmaticAdLoader.this);
            }

            @Override
            public void onAdFailed(POBBannerView pobBannerView, POBError pobError) {
                callback.noFill();
            }

            @Override
            public void onAdOpened(POBBannerView pobBannerView) {
                callback.adOpened();
            }

            @Override
            public void onAdClosed(POBBannerView pobBannerView) {
                callback.adClosed();
            }

            // Leaving the app is ignored and not reported to the callback.
            @Override
            public void onAppLeaving(POBBannerView pobBannerView) {
            }
        });

        POBRequest request = bannerView.getAdRequest();
        if (request != null) {
            // Test mode is on exactly when Ad.testDevice is a non-empty string. A missing or empty
            // property turns it off, and a null request skips the setting.
            request.enableTestMode(testDeviceId != null && !testDeviceId.isEmpty());
        }

        // Starts the load; results arrive through the listener set above.
        bannerView.forceRefresh();

    }
}
