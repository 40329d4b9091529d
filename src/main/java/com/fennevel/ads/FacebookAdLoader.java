/*
 * Loads and shows a fixed-height Facebook Audience Network banner for one placement id and reports
 * results through an AdResultCallback. requestAdFill throttles requests across all instances with
 * a static timestamp and then loads the banner, mapping clicks to adOpened, loads to filled and
 * errors to noFill. displayAd moves the single banner view into a given container. The constructor
 * subscribes to app background and foreground events, and destroy undoes those subscriptions and
 * destroys the banner.
 */
package com.fennevel.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdSize;

import app.core.Event;
import app.core.EventBus;
import app.core.Listener;

import app.format.Analytics;
import app.format.AdSlot;

import java.util.Date;

import app.feed.AppProperties;

public class FacebookAdLoader implements AdRequester, AdDisplayer, AdSlot {
	
	private static final String testDeviceId = AppProperties.getString("Ad.testDevice");

	/**
	 * Time of the last accepted request. It is shared by every FacebookAdLoader and is read and
	 * written only under the class lock.
	 */
	private static Date lastRequestDate = null;
    /**
     * Minimum gap between requests in milliseconds; 30000 unless the property sets another value.
     */
    private static long minRequestInterval = AppProperties.getInt("FacebookAdLoader.minReqInt", 30000);
    private final Listener backgroundListener;
	private final Listener foregroundListener;
	private AdView adView;
	/**
	 * True from a started load until its loaded or error result; it is read only for a log message
	 * on overlapping requests.
	 */
	private boolean loading = false;
    private boolean warmingUp;
	private String unitId;
	
	public FacebookAdLoader(Context context, final String _unitId, AdSize size) {
		unitId = _unitId;
		adView = new AdView(context, _unitId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
		adView.setVisibility(View.VISIBLE);
		// Both handlers only log; the banner is not paused or resumed.
		backgroundListener = event -> pauseAdView(event);
		foregroundListener = event -> resumeAdView(event);
		EventBus.getInstance().subscribe(
				this.backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
		EventBus.getInstance().subscribe(
				this.foregroundListener, "ApplicationWillEnterForegroundNotification", null);
	}
	
	private static void pauseAdView(Event evt) {
		System.err.println("FacebookAdLoader adView.pause()");
	}
	
	private static void resumeAdView(Event evt) {
		System.err.println("FacebookAdLoader adView.resume()");
	}
	
	/**
	 * Walks two levels into the banner's first children to log the class name of the rendered
	 * creative. It returns early when either level is empty or when the first child isn't a
	 * ViewGroup.
	 */
	private void logAdType() {
		if(adView.getChildCount() <= 0) return;
		
		View innerView = adView.getChildAt(0);
		if(!(innerView instanceof ViewGroup)) return;
		
		ViewGroup innerViewGroup = (ViewGroup) innerView;
		if(innerViewGroup.getChildCount() <= 0) return;
		
		View innerInnerView = innerViewGroup.getChildAt(0);
		
		String fullyQualifiedClassName = innerInnerView.getClass().getCanonicalName();
		if(fullyQualifiedClassName.equals("in")) {
			Log.i("FacebookAdLoader", "Displaying Ad Type: " + fullyQualifiedClassName);
		}
		
		Log.i("FacebookAdLoader", "Displaying Ad Type: " + fullyQualifiedClassName);
	}
	
	public void destroy() {
		if(backgroundListener != null) {
			EventBus.getInstance().unsubscribe(
				this.backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
		}
		if(foregroundListener != null) {
			EventBus.getInstance().unsubscribe(
				this.foregroundListener, "ApplicationWillEnterForegroundNotification", null);
		}
		if(adView != null) {
			adView.destroy();
		}
	}
	
	/**
	 * The container must be a ViewGroup or the cast throws. An Android view can have only one
	 * parent, so the banner's previous parent is emptied first; this removes all of that parent's
	 * children, not only the banner.
	 */
	public void displayAd(View superview) {
		ViewGroup superviewGroup = (ViewGroup) superview;
		superviewGroup.removeAllViews();
		superviewGroup.setVisibility(View.VISIBLE);
		logAdType();
		
		ViewParent adParent = adView.getParent();
		if(adParent instanceof ViewGroup) {
			((ViewGroup)adParent).removeAllViews();
		}
		superviewGroup.addView(
				adView,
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
	 * Example: with the default 30000 ms gap, a call 10 seconds after the last accepted one gets
	 * noFill at once and lastRequestDate does not move. The window therefore keeps counting from
	 * the accepted request.
	 */
	public void requestAdFill(final AdResultCallback callback) {
		synchronized(FacebookAdLoader.class) {
			Date now = new Date();
			Date previous = lastRequestDate;
			if (previous != null && now.getTime() - previous.getTime() < minRequestInterval) {
				callback.noFill();
				return;
			}
			lastRequestDate = now;
		}

		try {
			if(loading) System.err.println("Still loading!");
		    adView.loadAd(
		    		adView.buildLoadAdConfig()
			    		.withAdListener(new AdListener() {
		                    @Override
		                    public void onAdClicked(Ad ad) {
		                        callback.adOpened();
		                        Analytics.trackEvent("Ads", "Ad Opened", Analytics.currentLabel());
		                    }
		
		                    @Override
		                    public void onAdLoaded(Ad ad) {
		                        loading = false;
		                        warmingUp = false;

		                        if (Log.isLoggable("FacebookAdLoader", Log.INFO)) {
		                            Log.i("FacebookAdLoader", "Filled Facebook: " + getUnitIdOf(FacebookAdLoader.this));
		                        }
		                        callback.filled(FacebookAdLoader.this);
		                    }
		
		                    @Override
		                    public void onError(Ad ad, AdError error) {
		                        // While warming up, a failure is only logged: loading stays true
		                        // and the callback gets no noFill.
		                        if (isWarmingUp(FacebookAdLoader.this)) {
		                            Log.i("FacebookAdLoader", "Facebook Banner Refresh Failed during warmup/too many req: " + getUnitIdOf(FacebookAdLoader.this) + " " + error.getErrorMessage());
		                        } else {
		                            Log.i("FacebookAdLoader", "Facebook Banner Load Failed: " + getUnitIdOf(FacebookAdLoader.this) + " " + error.getErrorMessage());
		                            loading = false;
		                            callback.noFill();
		                        }
		                    }
		
		                    @Override
		                    public void onLoggingImpression(Ad ad) {
		                    }
			    		})
			    		.build()
		    );
			
			this.loading = true;
		} catch (Throwable t){
			this.loading = false;
			callback.noFill();
		}
	}

    private static boolean isWarmingUp(FacebookAdLoader facebookAdLoader) {
        return facebookAdLoader.warmingUp;
    }

    private static String getUnitIdOf(FacebookAdLoader facebookAdLoader) {
        return facebookAdLoader.unitId;
    }

}
