/*
 * Wraps one AppLovin MAX banner view for a unit id, acting as both requester and displayer in the
 * same way as the AdMob loader. Automatic refresh is stopped unless a property enables it, so
 * loads happen only through requestAdFill. requestAdFill forwards load success or failure to the
 * callback and reports a click as adOpened. The background and foreground listeners only write log
 * lines, and destroy unsubscribes them and destroys the view.
 */
package com.fennevel.ads;

import app.ui.ChartColors;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdSize;

import app.chart.ui.DensityUtil;

import app.core.Event;
import app.core.EventBus;
import app.core.Listener;

import app.format.Analytics;
import app.format.Destroyable;

import app.feed.AppProperties;

public class ApplovinAdLoader implements AdRequester, AdDisplayer, Destroyable {


	private MaxAdView adView;
	private String unitId;
	/**
	 * Set after loadAd and cleared by the load callbacks; only used to log an overlapping request.
	 */
	private boolean loading = false;
	private Listener backgroundListener;
	private Listener foregroundListener;

	public ApplovinAdLoader(Context context, String unitId, AdSize adSize) {
		this.unitId = unitId;
		adView = new MaxAdView(unitId, context);

		// Stop refreshing this banner automatically
		if(!AppProperties.getBoolean("Applovin.Autorefresh", false)){
			adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
			adView.stopAutoRefresh();
		}

		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Banner height is fixed at 50 dp converted to pixels, with full parent width.
		int height = (int) DensityUtil.dpToPx(50);
		FrameLayout.LayoutParams adViewParams = new FrameLayout.LayoutParams(width, height);
		adView.setLayoutParams(adViewParams);
		adView.setVisibility(View.VISIBLE);

		// log when the app enters background and foreground
		this.backgroundListener = (event)-> pauseAdView(event);
		this.foregroundListener = (event)-> resumeAdView(event);
		EventBus.getInstance().subscribe(backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
		EventBus.getInstance().subscribe(foregroundListener, "ApplicationWillEnterForegroundNotification", null);
	}

	/**
	 * Writes a log line only; the MaxAdView is not paused.
	 */
	private static void pauseAdView(Event event) {
		System.err.println("MopubAdLoader adView.pause()");
	}

	private static void resumeAdView(Event event) {
		System.err.println("MopubAdLoader adView.resume()");
	}

	/**
	 * Logs the class name found two levels below the MaxAdView, when both levels have at least one
	 * child.
	 */
	private void logAdType() {
		View cadv;
		if(adView.getChildCount() > 0 && (cadv = adView.getChildAt(0)) instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) cadv;
			if (vg.getChildCount() > 0) {
				View childAt = vg.getChildAt(0);
				String classname = childAt.getClass().getCanonicalName();
				if (classname.equals("in")) {
					Log.i("Ads", "Displaying Ad Type: " + classname);
				}
				Log.i("Ads", "Displaying Ad Type: " + classname);
			}
		}
	}

	@Override
	public void destroy() {
		if(backgroundListener != null) {
			EventBus.getInstance().unsubscribe(backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
		}
		if(foregroundListener != null) {
			EventBus.getInstance().unsubscribe(foregroundListener, "ApplicationWillEnterForegroundNotification", null);
		}
		adView.destroy();
	}

	@Override
	public void displayAd(View contentView) {

		ViewGroup parentView = (ViewGroup)contentView;
		parentView.removeAllViews();
		parentView.setVisibility(View.VISIBLE);
		// Sets the banner background from the app's chart color resource before it is shown.
		adView.setBackgroundColor(contentView.getResources().getColor(ChartColors.adBackground));
		logAdType();
		ViewParent adParent = adView.getParent();
		// Detaches the banner from any previous container, since a view can have only one parent;
		// that clears all of the old parent's children.
		if (adParent instanceof  ViewGroup) {
			((ViewGroup)adParent).removeAllViews();
		}

		int sizeInDP = 50;
		int pixelDensity = (int) DensityUtil.dpToPx(sizeInDP);
		// Same 50 dp full-width size as set in the constructor, here as LinearLayout params for
		// the container.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixelDensity);
		parentView.addView(adView,params);

	}

	public String getUnitId() {
		return unitId;
	}

	@Override
	public void requestAdFill(AdResultCallback callback) {
		try {
			if(this.loading) {
				System.err.println("Still loading!");
			}
			adView.setListener(new MaxAdViewAdListener() {

				@Override
				public void onAdClicked(MaxAd maxAd) {
					// A click is reported to the callback as the ad being opened.
					callback.adOpened();
					Analytics.logEvent("Ads", "Ad Clicked", Analytics.defaultParams());
				}

				@Override
				public void onAdCollapsed(MaxAd maxAd) {
					// Collapse only logs an analytics event.
					Analytics.logEvent("Ads", "Ad Closed", Analytics.defaultParams());
				}

				@Override
				public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
					Log.i("AdsApplovinAL", "onAdDisplayFailed: ");
				}

				@Override
				public void onAdDisplayed(MaxAd maxAd) {
					Analytics.logEvent("Ads", "Ad Displayed", Analytics.defaultParams());
				}

				@Override
				public void onAdExpanded(MaxAd maxAd) {
					Analytics.logEvent("Ads", "Ad Expanded", Analytics.defaultParams());
				}

				@Override
				public void onAdHidden(MaxAd maxAd) {
				}

				@Override
				public void onAdLoadFailed(String unitId, MaxError maxError) {
					callback.noFill();
					Log.i("AdsApplovinAL", "Ads onAdLoadFailed: Error " + maxError + " unit: " + unitId);

					loading = false;
				}

				@Override
				public void onAdLoaded(MaxAd maxAd) {

					if(Log.isLoggable("AdsApplovinAL", Log.INFO)) {
						Log.i("AdsApplovinAL", "Filled Applovin: " + unitId);
					}
					callback.filled(ApplovinAdLoader.this);
					loading = false;
				}
			});

			Log.i("AdsApplovinAL", "Requesting ads for unit: " + unitId);

			adView.loadAd();
			loading = true;
		} catch(Throwable t) {
			// Any throwable during setup or load is reported as a no-fill so the retry loop
			// continues.
			loading = false;
			callback.noFill();
		}
	}

}
