/*
 * Wraps one MoPubView for a fixed ad unit as an ad requester and displayer. requestAdFill installs
 * a banner listener and starts a load, reporting fill, no fill, open and close to the caller's
 * AdResultCallback. displayAd then moves the view into a container supplied by the caller. The
 * constructor subscribes to application background and foreground events on the shared EventBus,
 * and destroy unsubscribes them and destroys the view. Throttling failures can put the loader into
 * a warm-up state in which later failures are only logged.
 */
package com.fennevel.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import app.core.Event;
import app.core.EventBus;
import app.core.Listener;

import app.format.Analytics;
import app.format.Destroyable;

import app.feed.AppProperties;

public class MopubAdLoader implements AdRequester, AdDisplayer, Destroyable {
    /**
     * Read once, when the class is loaded, from the app properties.
     */
    private static final String testDevice = AppProperties.getString("Ad.testDevice");

    private String unitId;
    private MoPubView adView;
    /**
     * Set once a load starts and cleared on success, on a non-throttling failure or on an
     * exception. An overlapping request is only logged, not blocked.
     */
    private boolean loading=false;
    /**
     * True after a TOO_MANY_REQUESTS or WARMUP failure while backoff is on. Until the next
     * successful load, failures are logged but the callback is not told.
     */
    private boolean warmingUp;
    /**
     * Kept in fields so that destroy can pass the same instances to removeObserver.
     */
    private final Listener backgroundListener;
    private final Listener foregroundListener;

    public MopubAdLoader(final Context context, final String unitId, final AdSize size) {
        this.unitId = unitId;
        adView = new MoPubView(context);

        adView.setVisibility(View.VISIBLE);
        adView.setAdUnitId(unitId);

        // These handlers are static and only write a line to standard error; they do not touch
        // adView.
        backgroundListener = (Event n) -> pauseAd(n);
        foregroundListener = (Event n) -> resumeAd(n);
        EventBus.getInstance().addObserver(backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
        EventBus.getInstance().addObserver(foregroundListener, "ApplicationWillEnterForegroundNotification", null);
    }

    private static void pauseAd(final Event notification) {
        System.err.println("MopubAdLoader adView.pause()");
    }

    private static void resumeAd(final Event notification) {
        System.err.println("MopubAdLoader adView.resume()");
    }

    /**
     * Logs the class name of the view two levels inside the MoPubView. It does so only when both
     * levels have a child and the first child is a ViewGroup.
     */
    private void logAdType() {
        if (this.adView.getChildCount() > 0) {
            View realAd = this.adView.getChildAt(0);
            if (realAd instanceof ViewGroup) {
                ViewGroup realAdGroup = (ViewGroup)realAd;
                if (realAdGroup.getChildCount() > 0) {
                    Object mpAdView = realAdGroup.getChildAt(0);
                    Class mpAdViewClass = mpAdView.getClass();
                    String canonicalName = mpAdViewClass.getCanonicalName();
                    if (canonicalName.equals("in")) {
                        Log.i("MopubAdLoader", "Displaying Ad Type: " + canonicalName);
                    }

                    Log.i("MopubAdLoader", "Displaying Ad Type: " + canonicalName);
                }
            }
        }
    }

    @Override
    public void destroy() {
        if (backgroundListener != null) {
            EventBus.getInstance().removeObserver(backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
        }
        if (foregroundListener != null) {
            EventBus.getInstance().removeObserver(foregroundListener, "ApplicationWillEnterForegroundNotification", null);
        }
        adView.destroy();
    }

    @Override
    public void displayAd(final View inView) {
        // The passed view must be a ViewGroup, or the cast throws ClassCastException. Its existing
        // children are cleared before the ad is added.
        ViewGroup adViewGroup = (ViewGroup)inView;
        adViewGroup.removeAllViews();
        adViewGroup.setVisibility(View.VISIBLE);
        this.logAdType();
        // A View can have only one parent, so the ad is detached from its previous container
        // before addView. Removing all views from that parent also clears its other children.
        ViewParent parent = this.adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeAllViews();
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the ad fills the width and its height fits
        // the ad.
        adViewGroup.addView(this.adView, new LinearLayout.LayoutParams(-1, -2));
    }

    public String getUnitId() {
        return unitId;
    }

    @Override
    public void requestAdFill(final AdResultCallback callback) {
        try {
            if ( loading )
                System.err.println("Still loading!");

            // Each request replaces the banner listener, so later events reach only the newest
            // callback.
            adView.setBannerAdListener( new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {
                    loading=false;
                    warmingUp = false;
                    if (Log.isLoggable("MopubAdLoader", Log.INFO)) {
                        Log.i("MopubAdLoader", "Filled Mopub: " + unitId);
                    }

                    callback.filled(MopubAdLoader.this);
                }

                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                    if(warmingUp) {
                        Log.i("MopubAdLoader", "Mopub Banner Refresh Failed during warmup/too many req: " + unitId + " " + errorCode.toString());
                    } else {
                        Log.i("MopubAdLoader", "Mopub Banner Load Failed: " + unitId + " " + errorCode.toString());
                        // On throttling, let the SDK keep retrying instead of reporting no fill
                        if (AppProperties.getBoolean("mopub.useBackoff", true) && (errorCode == MoPubErrorCode.TOO_MANY_REQUESTS || errorCode == MoPubErrorCode.WARMUP)) {
                            warmingUp = true;
                            Log.i("MopubAdLoader", "Mopub Banner WARMUP mode letting API make periodic requests");
                        } else {
                            loading=false;
                            callback.noFill();
                        }
                    }
                }

                @Override
                public void onBannerClicked(MoPubView moPubView) {
                    // A click is reported as the ad opening and logged to analytics. Expansion
                    // reports nothing, and collapse reports the ad closing.
                    callback.adOpened();
                    Analytics.logEvent("Ads", "Ad Opened", Analytics.sessionInfo());
                }

                @Override
                public void onBannerExpanded(MoPubView banner) {

                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {
                    callback.adClosed();
                    Analytics.logEvent("Ads", "Ad Closed", Analytics.sessionInfo());
                }
            });
            adView.loadAd();
            // Set after loadAd returns. During warm-up the flag stays true until a later success.
            loading=true;
        } catch (Throwable e) {
            loading=false;
            callback.noFill();
        }
    }
}
