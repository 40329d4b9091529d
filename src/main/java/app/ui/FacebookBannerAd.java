/*
 * Holds one banner ad view from the Facebook ads library for a placement ID and creates it only
 * when it is first requested. Static helpers decide whether banners appear at all: the
 * showFacebookAds property must be on and a failure count shared by all instances must stay below
 * a configured limit.
 */
package app.ui;

import android.content.Context;
import android.view.ViewGroup;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import app.feed.AppProperties;

public class FacebookBannerAd {

    /**
     * Static, so a single count applies to every banner instance.
     */
    private static int loadFailCount = 0;

    private String placementId;
    private AdView adView;
    private Context context;

    /**
     * @param placementId The Facebook banner placement ID
     * @param context App context
     */
    public FacebookBannerAd(String placementId, Context context) {
        this.placementId = placementId;
        this.context = context;
    }

    /**
     * Read as a string property with a default of "3" and parsed on every call; a value that is
     * not an integer throws NumberFormatException.
     */
    private static int maxLoadFailures() {
        return Integer.parseInt(AppProperties.getStringOrDefault("facebookAds.loadFailMax", "3"));
    }

    public static boolean shouldShowAds() {
        return AppProperties.getBoolean("showFacebookAds", false) && loadFailCount < maxLoadFailures();
    }

    public static void resetFailureCount() {
        loadFailCount = maxLoadFailures();
    }

    public boolean hasAdView() {
        return adView != null;
    }

    /**
     * Creates a 50dp-high banner on the first call; later calls return the same view until the
     * instance is discarded.
     */
    public AdView getAdView() {
        if (!hasAdView()) {
            adView = new AdView(context, placementId, AdSize.BANNER_HEIGHT_50);
        }
        return adView;
    }

    /**
     * Removes the banner from its current parent so it can be added to a different container. If
     * no view exists yet, one is created first.
     */
    public void detachAdView() {
        ViewGroup parent = (ViewGroup) getAdView().getParent();
        if (parent != null) {
            parent.removeView(getAdView());
        }
    }

}
