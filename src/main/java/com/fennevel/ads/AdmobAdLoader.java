/*
 * Wraps one Google Mobile Ads AdView for a single unit id so it can act as both requester and
 * displayer. requestAdFill installs a listener that forwards load, open and close events to the
 * given callback, then loads a request, optionally with keywords. displayAd moves the AdView into
 * whatever container it is given. App background and foreground events pause and resume the view
 * until destroy unsubscribes and destroys it.
 */
package com.fennevel.ads;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.core.JsonConverter;
import app.core.Event;
import app.core.EventBus;
import app.core.Listener;

import app.format.Analytics;
import app.format.Destroyable;

import java.util.List;

import app.feed.AppProperties;

public class AdmobAdLoader implements AdRequester, AdDisplayer, Destroyable {

	private AdView adView;
	private String unitId;
	private static final String testDeviceId = AppProperties.getString("Ad.testDevice");
	/**
	 * Set after loadAd and cleared by the load callbacks; it is read only to log an overlapping
	 * request.
	 */
	private boolean loading = false;
	private final Listener backgroundListener;
	private final Listener foregroundListener;

	public AdmobAdLoader(Context context, String unitId, AdSize adSize) {
		super();
		this.unitId = unitId;
		this.adView = new AdView(context);
		adView.setAdSize(adSize); 
		adView.setVisibility(View.VISIBLE);
		adView.setAdUnitId(unitId);
		this.backgroundListener = (event) -> pauseAdView(event);
		this.foregroundListener = (event) -> resumeAdView(event);
		EventBus.getInstance().subscribe(backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
		EventBus.getInstance().subscribe(foregroundListener, "ApplicationWillEnterForegroundNotification", null);
	}

	/**
	 * Walks the first-child chain of the AdView and skips frame, relative and linear layouts. It
	 * returns the first other class name, or null when the chain ends without one.
	 */
	private String findAdClassName() {
		String classname = "";
		ViewGroup adView = this.adView;
		while(adView.getChildCount()>0) {
            View childAt = adView.getChildAt(0);
            if(childAt instanceof ViewGroup) {
            		adView = (ViewGroup)childAt;
            }
            classname = childAt.getClass().getCanonicalName();
			if(classname == null || classname.contains("FrameLayout") 
					|| classname.contains("RelativeLayout") 
					|| classname.contains("LinearLayout")) {
            		// A layout class that is also a ViewGroup has already become the next level,
            		// so the loop continues into it.
            		classname = null;
            		if(!(childAt instanceof ViewGroup)) {
            			return null;
            		}
            } else {
            		// stop with class name
            		return classname;
            }
		}
		return null;
	}
	
	private void pauseAdView(Event event) {
		System.err.println("AdmobAdLoader adView.pause()");
		adView.pause();;
	}
	
	private void resumeAdView(Event event) {
		System.err.println("AdmobAdLoader adView.resume()");
		adView.resume();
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

	public void displayAd(View contentView) {
		ViewGroup parentView = (ViewGroup)contentView;
		// Clears whatever the container held, such as a placeholder or an earlier ad.
		parentView.removeAllViews();
		parentView.setVisibility(View.VISIBLE);

		if(AppProperties.getBoolean("Admob.logClassname", true)) {
			Log.i("AdmobAdLoader", "Displaying Ad Type: "+findAdClassName());
		}
		// A view can have only one parent, so the AdView is detached from its previous container
		// before being added here; that removes every child of the old parent.
		ViewParent adParent = adView.getParent();
		if (adParent instanceof  ViewGroup) {
			((ViewGroup)adParent).removeAllViews();
		}
		// The property picks full-width wrapping layout; by default the banner wraps its size and
		// is centered.
		if(AppProperties.getBoolean("AdMobAdLoader.wmatch_hwrap", false)) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			parentView.addView(adView,params);
		} else {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			parentView.addView(adView,params);
		}
	}

	public AdView getAdView() {
		return adView;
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
			// The listener is replaced on every request, so events go to the most recent callback.
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdOpened() {
					callback.adOpened();
					Analytics.logEvent("Ads", "Ad Opened", Analytics.defaultParams());
				}

				@Override
				public void onAdClosed() {
					callback.adClosed();
					Analytics.logEvent("Ads", "Ad Closed", Analytics.defaultParams());
				}

				@Override
				public void onAdFailedToLoad(LoadAdError error) {
					loading = false;
					callback.noFill();
					Log.i("AdmobAdLoader", "Failed Admob load "+unitId+" "+error);
				}

				@Override
				public void onAdLoaded() {
					loading = false;
					if(Log.isLoggable("AdmobAdLoader", Log.INFO)) {
						Log.i("AdmobAdLoader", "Filled Admob: "+unitId);
					}
					callback.filled(AdmobAdLoader.this);
				}
				
			});
			AdRequest.Builder builder = new AdRequest.Builder();
			// Keywords come from a JSON array string, read from a property or the built-in
			// default, and each element is added to the request.
			if(AppProperties.getBoolean("AdmobAdLoader.requestWithKeywords", true)) {
				String kdefault = "[\"stocks\",\"bonds\",\"portfolio\",\"etf\",\"invest\",\"trading\",\"shares\",\"dividend\",\"brokerage\",\"NASDAQ\"]";
				String kwords = AppProperties.getStringOrDefault("AdmobAdLoader.keywordsList", kdefault);
				List<String> keywords = (List)JsonConverter.deserialize(kwords);
				for(String w : keywords) {
					builder.addKeyword(w);
				}
			}
			AdRequest request = builder.build();
			adView.loadAd(request);
			loading = true;
		} catch(Throwable t) {
			loading = false;
			callback.noFill();
		}
	}

}
