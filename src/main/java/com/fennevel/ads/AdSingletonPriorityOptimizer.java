/*
 * Keeps one ad slot refreshed by a self-rescheduling request loop that runs on the main-thread
 * Handler, or on a java.util.Timer when the "adRequest.background" property is set. Until any ad
 * has filled, each request goes to the fallback requester; after that it goes to the requester at
 * priorityIndex. A fill shows the ad, resets the priority position and queues a refresh just after
 * the ad goes stale. A no-fill moves down the list after maxAttemptCount tries and retries after
 * requestIntervalMs. The requestQueued flag keeps at most one request pending, and
 * background/foreground events stop and restart the loop.
 */
package com.fennevel.ads;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import app.chart.ui.DensityUtil;
import app.core.ActivityHolder;
import app.core.Event;
import app.core.EventBus;
import app.core.Listener;
import app.data2.SampleTradeCounter;
import app.feed.AppProperties;

import app.format.Destroyable;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdSingletonPriorityOptimizer implements AdDisplayer, AdResultCallback, EnabledAware, Destroyable {

	/**
	 * Window for recent user interaction: a request is allowed only if the last interaction lies
	 * within this many milliseconds of now (default 2,000,000 ms, about 33 minutes).
	 */
	private static final int maxInactivityMs = AppProperties.getInt("AdPriorityOptimizer.maxInactivity", 2_000_000);
	/**
	 * Age in milliseconds after which a filled ad counts as expired and may be replaced.
	 */
	private static final int staleAfterMs = AppProperties.getInt("AdPriorityOptimizer.staleAfterMs.v2", 15000);
	private static final int requestIntervalMs = AppProperties.getInt("AdPriorityOptimizer.reqInterval.v4", 500);
	/**
	 * Tries per priority index before moving on; with the default of 1, each no-fill advances to
	 * the next index at once.
	 */
	private static int maxAttemptCount = AppProperties.getInt("AdPriorityOptimizer.maxAttemptCount", 1);
	private Handler handler = new Handler(Looper.getMainLooper());
	private List requesters;
	private AdRequester fallbackRequester;
	/**
	 * Position in requesters used for the next priority request; reset to 0 on every fill.
	 */
	private int priorityIndex = 0;
	/**
	 * One-based try counter for the current priorityIndex.
	 */
	private int loadAttempt = 1;
	private AdDisplayer displayer;
	/**
	 * True while a request is posted or in flight; scheduleRequest refuses to queue another until
	 * a callback or abort clears it.
	 */
	private boolean requestQueued;

	private Date lastFilledTime = null;
	private boolean adOpen = false;
	/**
	 * Most recent Runnable handed out by getAdRequester, kept so it can be removed from the
	 * Handler.
	 */
	private Runnable pendingRequest;
	private boolean appInForeground = true;
	private Timer refreshTimer;
	private boolean destroyed = false;
	private int orientation;
	private boolean enabled;
	/**
	 * Moment the optimizer was first disabled, used by setEnabled to extend the current ad's
	 * freshness by the paused time.
	 */
	private Date pausedAt;
	private View adContainer;

	private final Listener backgroundListener;
	private final Listener foregroundListener;

	public AdSingletonPriorityOptimizer(
			List<AdRequester> requesters, 
			AdRequester fallbackRequester, 
			int orientation) {
		super();
		this.orientation = orientation;
		this.requesters = requesters;
		this.fallbackRequester = fallbackRequester;
		this.enabled = true;
		scheduleRequest(50);
		this.backgroundListener = (event) -> onEnterBackground(event);
		this.foregroundListener = (event) -> onEnterForeground(event);
		EventBus.getInstance().subscribe(backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
		EventBus.getInstance().subscribe(foregroundListener, "ApplicationWillEnterForegroundNotification", null);
	}

	private int getRequestInterval() {
		return requestIntervalMs;
	}

	/**
	 * Follows single-child chains down the view tree and returns the first canonical class name
	 * starting with "com.". It returns "" when a level has zero or several children, or when the
	 * leaf's name does not match.
	 */
	private String findAdClassName(ViewGroup adView) {
		if(adView != null && adView.getChildCount() == 1) {
			View cadv = adView.getChildAt(0);
			String classname = cadv.getClass().getCanonicalName();
			if(classname != null && classname.startsWith("com.")) {
				return classname;
			} else if(cadv instanceof ViewGroup) {
				return findAdClassName((ViewGroup)cadv);
			}
		}
		return "";
	}
	
	/**
	 * Label for logs: the inner ad view class for AdmobAdLoader, the displayer's class name
	 * otherwise, "" for null.
	 */
	private String describeDisplayer(AdDisplayer displayer) {
		if(displayer instanceof AdmobAdLoader) {
			AdmobAdLoader aal = (AdmobAdLoader)displayer;
			AdView adView = aal.getAdView();
			return findAdClassName(adView);
		} else if(displayer != null) {
			return displayer.getClass().getName();
			
		}
		return "";
	}
	
	/**
	 * Read on every call, so scheduling and cancelling each follow the property's current value.
	 */
	private boolean useTimerForBackground() {
		return AppProperties.getBoolean("adRequest.background", false);
	}
	
	/**
	 * Expired when nothing has filled yet or the fill time is not after now minus staleAfterMs.
	 */
	private boolean isAdExpired() {
		return lastFilledTime == null || !lastFilledTime.after(getOldestAllowedDisplayTime());
	}
	
	/**
	 * True when no interaction is recorded or the last one is newer than now minus
	 * maxInactivityMs.
	 */
	private boolean isUserIdle() {
		Date lastActivity = ActivityHolder.getActivity().getLastInteractionTime();
		return lastActivity == null || oldestAllowedUserActivityTime().before(lastActivity);
	}
	
	private void runRequest() {
		requestNextAd();
	}
	
	private void onEnterBackground(Event event) {
		Log.i("AdPriority", "App entered Background... stoping ad refresh");
		// Cleared so the scheduleRequest made on return to the foreground is not refused as a
		// duplicate.
		requestQueued = false;
		appInForeground = false;
		if(useTimerForBackground()) {
			if(refreshTimer != null) {
				refreshTimer.cancel();
			}
		} else if(pendingRequest != null) {
			handler.removeCallbacks(pendingRequest);
		}
	}

	private void onEnterForeground(Event event) {
		Log.i("AdPriority", "App entered foreground... Starting ad refresh");
		appInForeground = true;
		// Waits one full stale period plus 50 ms, so the shown ad is already expired when the
		// request runs.
		scheduleRequest(staleAfterMs+50);
	}
	
	/**
	 * Does nothing if a request is already queued. The Timer path runs the request on the timer's
	 * own thread, and the Handler path runs it on the main thread.
	 */
	private void scheduleRequest(long delayMs) {
		if(requestQueued) {
			Log.i("AdPriority", "We're already a request queued!");
			return;
		} 
		if(Log.isLoggable("AdPriority", Log.INFO)) {
			Log.i("AdPriority", "Queueing another request in "+delayMs);
		}
		requestQueued = true;
		try {
			if(useTimerForBackground()) {
				refreshTimer = new Timer();
				refreshTimer.schedule(new TimerTask() {
					public void run() {
						getAdRequester().run();
					}
				}, delayMs);
			} else {
				handler.postDelayed(getAdRequester(), delayMs);
			}
		} catch(Exception e) {
			// Un-set the flag so a later call can queue again after scheduling throws.
			requestQueued = false;
			e.printStackTrace();
		}
	}

	public void adClosed() {
		adOpen = false;
	}

	public void adOpened() {
		adOpen = true;
	}
	
	public void destroy() {
		if(requesters != null) {
			for(Object o : requesters) {
				if(o instanceof Destroyable) {
					((Destroyable)o).destroy();
				}
			}
			requesters = null;
		}
		if(fallbackRequester instanceof Destroyable) {
			((Destroyable)fallbackRequester).destroy();
		}
		
		if(backgroundListener != null) {
			EventBus.getInstance().unsubscribe(backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
		}
		if(foregroundListener != null) {
			EventBus.getInstance().unsubscribe(foregroundListener, "ApplicationWillEnterForegroundNotification", null);
		}
		
		if(useTimerForBackground()) {
			if(refreshTimer != null) {
				refreshTimer.cancel();
			}
		} else if(pendingRequest != null) {
			handler.removeCallbacks(pendingRequest);
		}
		
		// An already-posted request that still runs sees this flag in requestNextAd and stops
		// without rescheduling.
		destroyed = true;
	}

	public void displayAd(View adContainer) {
		this.adContainer = adContainer;
		displayAd();
	}

	public void filled(AdDisplayer filled) {
		EventBus.getInstance().publish("AdFilled", null);
		// Cleared before the finally block so the refresh below can be queued.
		requestQueued = false;
		try {
			if(filled == fallbackRequester) {
				Log.i("AdPriority", "Fallback request filled type: "+describeDisplayer(filled));
			} else {
				Log.i("AdPriority", "Priority request FILLED for index: "+priorityIndex+" load try: "+loadAttempt+" type: "+describeDisplayer(filled));
			}
			synchronized(this) {
				lastFilledTime = new Date();
				setDisplayer(filled);
				displayAd();
				// A fill restarts the next cycle at the highest-priority requester.
				priorityIndex = 0;
				loadAttempt = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// In finally, so a refresh is queued even if displaying the ad throws. Fill at t=0
			// gives a run at 15050 ms, when the oldest allowed time is 50 ms and the ad is
			// expired.
			scheduleRequest(staleAfterMs + 50);
			Log.i("AdPriority", "Queued refresh for future");
		}
	}

	public Runnable getAdRequester() {
		// Each call makes a new Runnable and stores it, so only the latest one can be removed from
		// the Handler.
		return pendingRequest = () -> runRequest();
	}

	public AdDisplayer getDisplayer() {
		return displayer;
	}
	
	public Date getOldestAllowedDisplayTime() {
		long now = new Date().getTime();
		return new Date(now - staleAfterMs);
	}

	protected AdRequester currentRequester() {
		// Uses the priority list once a displayer has been set, and the fallback before that.
		return displayer != null ? (AdRequester)requesters.get(priorityIndex) : fallbackRequester;
	}
	
	/**
	 * Example with maxAttemptCount 1 and three requesters: index 0, try 1 fails, try becomes 2 >
	 * 1, so index goes to 1 and try back to 1. At the last index the index stays put and only the
	 * try resets.
	 */
	public void noFill() {
		requestQueued = false;
		try {
			Log.i("AdPriority", "Priority request NO FILL for index: "+priorityIndex+" load try: "+loadAttempt);
			synchronized(this) {
				if(priorityIndex < requesters.size()) {
					loadAttempt++;
					if(loadAttempt>maxAttemptCount) {
						if(priorityIndex < requesters.size()-1) {
							priorityIndex ++;
						}
						loadAttempt = 1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			scheduleRequest(getRequestInterval());
		}
	}
	
	public Date oldestAllowedUserActivityTime() {
		long now = new Date().getTime();
		return new Date(now - maxInactivityMs);
	}
	
	/**
	 * Uses its own callback so a fallback no-fill retries after requestIntervalMs without touching
	 * priorityIndex or loadAttempt. Fill, open and close go to this optimizer.
	 */
	public void requestFallbackAd() {
		AdResultCallback rc = new AdResultCallback() {

			@Override
			public void adClosed() {
				AdSingletonPriorityOptimizer.this.adClosed();
			}

			@Override
			public void adOpened() {
				AdSingletonPriorityOptimizer.this.adOpened();
			}

			@Override
			public void filled(AdDisplayer filled) {
				AdSingletonPriorityOptimizer.this.filled(filled);
			}

			@Override
			public void noFill() {
				Log.i("AdPriority", "No Fill for fallback... retrying");
				requestQueued = false;
				scheduleRequest(getRequestInterval());
			}
			
		};
		fallbackRequester.requestAdFill(rc);
	}
	
	public void requestNextAd() {
		if(destroyed) {
			requestQueued = false;
			return;
		}
		// While a sample is active, return without requesting or rescheduling.
		if(SampleTradeCounter.getInstance().isSampleActive()) {
			return;
		}
		boolean isAdExpired = isAdExpired();
		boolean isUserIdle = isUserIdle();
		boolean acceptableForeground = appInForeground;
		// Requests only while the activity's current orientation equals the one this optimizer was
		// built for.
		boolean correctOrientation = orientation == ActivityHolder.getActivity().getResources().getConfiguration().orientation;
		boolean shouldRequest = acceptableForeground && isAdExpired && isUserIdle && correctOrientation && enabled;
		if(shouldRequest) {
			synchronized(this) {
				try {
					Log.i("AdPriority", "Attempting priority request for index: "+priorityIndex+" load try: "+loadAttempt);
					if(getDisplayer() == null) {
						requestFallbackAd();
					} else {
						currentRequester().requestAdFill(this);
					}
				} catch(Exception e) {
					requestQueued = false;
					e.printStackTrace();
				}
			}
		} else {
			if(!enabled && Log.isLoggable("AdPriority", Log.INFO)) {
				Log.i("AdPriority", "This AdSingletonPriorityOptimizer disabled");
			}
			// Any unmet condition (background, fresh ad, user inactivity, orientation, disabled)
			// polls again after requestIntervalMs.
			requestQueued = false;
			scheduleRequest(requestIntervalMs);
		}
	}

	public void setDisplayer(AdDisplayer displayer) {
		this.displayer = displayer;
	}

	/**
	 * Re-enabling shifts lastFilledTime forward by the paused span. Paused at 10:00:00 and resumed
	 * at 10:00:30, a fill at 09:59:50 counts as 10:00:20, so it keeps the freshness it had.
	 * Repeated disables keep the first pausedAt.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if(enabled) {
			if(pausedAt != null && lastFilledTime != null) {
				long pause = new Date().getTime() - pausedAt.getTime();
				lastFilledTime = new Date(lastFilledTime.getTime() + pause);
			}
			pausedAt = null;
		} else {
			if(pausedAt == null) {
				pausedAt = new Date();
			}
		}
		this.enabled = enabled;
	}

	/**
	 * Skipped while an ad is open or no container is set. Otherwise it shows the current
	 * displayer, or a dark gray placeholder in an empty container, then queues a request if the ad
	 * is expired.
	 */
	public void displayAd() {
		if(!adOpen && adContainer != null) {
			AdDisplayer displayer = getDisplayer();
			if(displayer != null) {
				Log.i("AdPriority", "Ad not expired. Reuse!");
				displayer.displayAd(adContainer);
			} else if(adContainer instanceof ViewGroup) {
				if(((ViewGroup) adContainer).getChildCount() == 0) {
					// add a gray placeholder while no ad is available
					ViewGroup parentView = (ViewGroup)adContainer;
					ImageView image = new ImageView(adContainer.getContext());
					DisplayMetrics metrics = new DisplayMetrics();
					ActivityHolder.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
					float screenHdp = DensityUtil.pxToDp(metrics.heightPixels);
					int pixHeight;
					// Placeholder height by screen height in dp: up to 400 gives 32 dp, up to 720
					// gives 50 dp, taller screens use the property (default 50).
					if(screenHdp <= 400) {
						pixHeight = 32;
					} else if(screenHdp <= 720) {
						pixHeight = 50;
					} else {
						pixHeight = AppProperties.getInt("AdSingletonPriorityOptimizer.over720height.placeholder", 50);
					}
					int pixelDensity = (int) DensityUtil.dpToPx(pixHeight);

					// -1 is MATCH_PARENT, so the placeholder spans the container width.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, pixelDensity);	
					image.setLayoutParams(lp);
					image.setBackgroundColor(Color.DKGRAY);
					parentView.addView(image,lp);
				}
			}
			if(isAdExpired()) {
				Log.i("AdPriority", "No ad available or expired... request again!");
				scheduleRequest(getRequestInterval());
			}
		} else {
			Log.i("AdPriority", "Display ad aborted... adOpen="+adOpen+" appIsForeground="+appInForeground+" ad container="+adContainer);
		}
	}

	public boolean adAvailable() {
		// Reports an ad as available in every case.
		return true;
	}

}
