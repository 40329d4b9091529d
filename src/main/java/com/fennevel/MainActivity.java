/*
 * Hosts the symbol list as the master fragment and, on layouts with a secondary pane, a detail
 * fragment beside it, and routes app-wide events to dialogs, ads and navigation. onCreate copies
 * launch extras into properties, installs the crash handler, starts the billing gate, then either
 * reuses restored fragments or rebuilds them and starts background loaders. Event-bus listeners
 * are kept in fields so that onDestroy can unsubscribe the same instances. The server-properties
 * listener shows server messages or the upsell, migrates symbols and starts the rater. The
 * selected symbol and group live in the shared ChartScreenState, which onSaveInstanceState and
 * restoreDetailSelection read and write.
 */
package com.fennevel;

import app.feed.AppProperties;
import app.feed.Feed;
import app.feed.SelectionHolder;
import app.feed.Symbol;
import app.feed.SymbolGroup;
import app.feed.SymbolGroupManager;
import app.feed.WatchlistStore;

import app.ui.AlertResIds;
import app.ui.AndroidPropertiesDownloader;
import app.ui.AnimationResources;
import app.ui.ChartBrowserFragment;
import app.ui.ChartColors;
import app.ui.ChartPeriodFragment;
import app.ui.ChartScreenState;
import app.ui.CrashReporter;
import app.ui.DividerResources;
import app.ui.FacebookBannerAd;
import app.ui.FeatureFlags;
import app.ui.LayoutResources;
import app.ui.NotificationSetup;
import app.ui.PipFragment;
import app.ui.SymbolMigration;
import app.ui.ViewUtils;

import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.DateUtils;
import app.core.Event;
import app.core.EventBus;
import app.core.Listener;
import app.core.NumberUtils;

import app.rater.AppRater;

import app.data.ChartOptionsDocument;
import app.data.NotesCloudHelper;

import app.billing.ProGateManager;

import app.chart.ui.DensityUtil;
import app.chart.ui.SymbolCellView;

import app.cloudsync.CloudSync;

import app.data2.Logger2;
import app.data2.SampleTradeCounter;

import app.text.StringUtil;

import app.util.InternetChecker;

import api.splits.StockSpyApi;

import chart.ChartController;

import com.fennevel.custom.BaseFragment;
import com.fennevel.custom.VisibilityFilterLinearLayout;

import com.fennevel.ads.AdDisplayChooser;
import com.fennevel.ads.AdHelper;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Main Activity - entry point of app & controller for master/detail arrangement.

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity {

    /**
     * A handler returns true when it has consumed the back press; false lets onBackPressed fall
     * through to the default behaviour.
     */
    public interface BackPressHandler {
        boolean onBackPressed();
    }

	/**
	 * Static, so it outlives a single activity instance; set only from the running_emulator launch
	 * extra.
	 */
	private static boolean runningInEmulator;
	/**
	 * Process-wide guard so the rater check thread starts at most once, even if server properties
	 * load again or the activity is recreated.
	 */
	private static boolean appiraterLaunched;
	/**
	 * -1 means no night mode has been recorded yet; onStart compares the masked uiMode bits
	 * against it to detect a theme switch.
	 */
	private static int lastNightMode = -1;
	/**
	 * Updated only on transitions by onKeyboardLayoutChanged; the tablet ad visibility filter
	 * reads it to refuse showing the ad while the keyboard is open.
	 */
	boolean keyboardVisible = false;
	/**
	 * Set when picture-in-picture ends after state was saved, because the PIP fragment can't be
	 * popped then; onStart performs the pop.
	 */
	private boolean deferredFragmentPop = false;

	/**
	 * Set when the cloud symbols updated dialog is shown.
	 */
	private boolean upsellVisible = false;
	
	/**
	 * Stays null until setPaneMode is called; getPaneMode substitutes a no-op callback so callers
	 * never receive null.
	 */
	private SymbolListFragment.Callback paneMode;
	
	/**
	 * Found by MASTER_TAG or newly created in onCreate and cleared in onDestroy; the delayed
	 * notification handlers dereference it without a null check.
	 */
	private SymbolListFragment masterFragment;
	
	/**
	 * Non-null only with a secondary pane, and may be a ChartPeriodFragment; getDetailFragment
	 * exposes it only when it is a ChartBrowserFragment.
	 */
	private BaseFragment detailFragment;

	/**
	 * Kept so onDestroy unsubscribes the exact listener instance that onCreate subscribed.
	 */
	private Listener symbolGroupsListener;

	/**
	 * Created lazily by getExtrasBundle, so every caller shares one bundle per activity instance.
	 */
	private Bundle extrasBundle;

	/**
	 * Null when the layout has no such view; showAdContainer and hideTabletAd use it without
	 * checking.
	 */
	private View tabletAdContainer;

	/**
	 * Replaced each time server properties load with the app rater feature enabled.
	 */
	private AppRater appRater;

	/**
	 * Read from the current thread when the activity object is constructed, before onCreate
	 * installs a new process-wide default handler.
	 */
	Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
	
	/**
	 * The placement id comes from a property, falling back to the given default key; the ad view
	 * is destroyed in onDestroy when one exists.
	 */
	private FacebookBannerAd symbolListAdHelper = new FacebookBannerAd(AppProperties.getStringOrDefault
            ("symbolListFbAdviewHelper.adID", "FB_SYMBOL_LIST_PLACEMENT_ID"), this);
	
	private FacebookBannerAd symbolDetailAdHelper = new FacebookBannerAd(AppProperties.getStringOrDefault
            ("symbolDetailFbAdviewHelper.adID", "FB_SYMBOL_DETAIL_PLACEMENT_ID"), this);

	/**
	 * Starts at construction time and is refreshed by onUserInteraction on every touch or key
	 * event.
	 */
	private Date lastInteractionTime = new Date();

	/**
	 * Assigned inside createServerPropsListener so onDestroy can unsubscribe it.
	 */
	private Listener serverPropsListener;

	/**
	 * Only set on the secondary-pane path of onCreate, hence the null check in onDestroy.
	 */
	private Listener iapPurchasedListener;
	
	private BackPressHandler backPressHandler = null;

	/**
	 * Receives the outcome of the notification permission request; the result is stored through
	 * NotificationSetup whether it was granted or denied.
	 */
	private static void handlePermissionResult(Boolean result) {
		if (result) {
			Log.i("MainActivity", "registerForActivityResult: granted");
		} else {
			Log.i("MainActivity", "registerForActivityResult: denied");
		}
		NotificationSetup.savePermission(result);
	}

	/**
	 * Registered during field initialisation, i.e. at construction, because
	 * registerForActivityResult must run before the activity reaches the started state.
	 */
	public final ActivityResultLauncher permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(), MainActivity::handlePermissionResult);

	/**
     * Shows the top-level Activity, with the symbol list.
     */
    public MainActivity() {
		Log.i("MainActivity", "MainActivity: created");
    }

	/**
	 * Posted from onCreate with a delay so ad setup doesn't compete with the first layout.
	 */
	private void runDelayedAdInit() {
		initAdsIfConnected();
	}

	/**
	 * Runs on the low-priority background thread; checkConnectivity hops to the UI thread itself
	 * before any dialog is shown.
	 */
	private void checkConnectionThenLoad() {
		checkConnectivity();
		new AndroidPropertiesDownloader().reload();
	}

	/**
	 * Static so it can run on a worker thread without touching the activity; skipped when the
	 * startup cleanup property is false.
	 */
	private static void cleanupOldNews() {
		if (AppProperties.getBoolean("onStartup.cleanupOldNews", true)) {
			Feed.cleanupOldNews();
		}
	}

	/**
	 * Returns silently on layouts without the tablet ad wrapper; a displayer that can't be created
	 * only logs through logTabletDisplayFailure.
	 */
	private void addTabletAd() {
		View container = this.findTabletAdView();
		if (container == null) {
			return;
		}

		AdDisplayChooser.getFactory()
				.createTabletDisplayer(MainActivity::logTabletDisplayFailure)
				.displayAd(container);
	}

	/**
	 * Called on every global layout pass; compares the visible frame against the root height.
	 * Example: root 2000 px, visible bottom 1500 px gives 500 px, above the 300 px (15%) limit, so
	 * the keyboard counts as open. Only a change of state hides or shows the bar, so repeated
	 * passes don't toggle it again.
	 */
	private void onKeyboardLayoutChanged(View rootViewToWatch)
	{	
		Rect r = new Rect();
	    rootViewToWatch.getWindowVisibleDisplayFrame(r);
	    int screenHeight = rootViewToWatch.getRootView().getHeight();
	    
	    // r.bottom is the position above soft keypad or device button.
	    // if keypad is shown, the r.bottom is smaller than that before.
	    int keypadHeight = screenHeight - r.bottom;
	    
	    if (((double)keypadHeight) > ((double)screenHeight)*.15) {
	        // keyboard is opened
	    	if (!keyboardVisible) {
	    		keyboardVisible = true;
	    		hideBottomBar();
	    	}
	    }
	    else if (keyboardVisible) {
	        // keyboard is closed
	    	keyboardVisible = false;
	    	showBottomBar();
	    }
	}

	/**
	 * Positive button of the upsell alert; the dialog and button arguments are ignored and the URL
	 * comes from a property with a built-in default.
	 */
	private void onSubscribeClicked(DialogInterface dialog, int which) {
		String subscribeUrl = AppProperties.getStringOrDefault("Sub.messageActionUrl",
				"https://stocks.example/androidSubscribe?sub=sspro01&direct=false");

		openSubscribeUrl(subscribeUrl);
	}

	/**
	 * A bad URL or a device with no activity for ACTION_VIEW throws; any exception becomes a toast
	 * instead of a crash.
	 */
	public void openInBrowser(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(MainActivity.this, "Cannot load... Something wrong with the URL.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Binds the button index so each message button later looks up its own messageActionUrl
	 * property.
	 */
	private DialogInterface.OnClickListener getMessageActionListener(final int index)
	{
		return (dialog, which) -> handleMessageAction(index, dialog, which);
	}

	/**
	 * Called from onCreate only when the master container was empty, so a recreated activity with
	 * restored fragments doesn't start these again. Properties reload on a minimum-priority
	 * thread, the watchlist and group singletons are obtained on the calling thread, old news
	 * cleanup runs on a maximum-priority thread, and cloud sync starts only when its property
	 * allows.
	 */
	private void startBackgroundLoaders() {
		Thread propertiesThread = new Thread(() -> checkConnectionThenLoad(), "CheckConnectAndLoadProps");
		propertiesThread.setPriority(Thread.MIN_PRIORITY);
		propertiesThread.start();

		WatchlistStore.getInstance();
		SymbolGroupManager.getInstance();

		Thread tradesThread = new Thread(() -> cleanupOldNews(), "LoadAllTrades");
		tradesThread.setPriority(Thread.MAX_PRIORITY);
		tradesThread.start();

		if (AppProperties.getBoolean("sscloud.enabled", true)) {
			NotesCloudHelper.registerLoginListeners();
			CloudSync.getInstance().initialize();
		}
	}

	/**
	 * Called both from onCreate (before super.onCreate) and from onRestoreInstanceState, reading
	 * the keys written by onSaveInstanceState. Without saved state it only logs the
	 * openSymbolDetails extra. findSymbol's result is passed on unchecked.
	 */
	private void restoreDetailSelection(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restore selected symbol and symbol group (may only be one but doesn't matter)

			String sym = (String) savedInstanceState.get("detailSymbol");
			if (sym != null) {
				showSymbolDetail(WatchlistStore.getInstance().findSymbol(sym));
			}

			// containsKey is needed because getInt yields 0 for a missing key, which would be
			// indistinguishable from a group with id 0.
			if (savedInstanceState.containsKey("detailSymbolGroup")) {
				int grpId = savedInstanceState.getInt("detailSymbolGroup");
				showSymbolGroupDetail(SymbolGroupManager.getInstance().findGroupById(grpId));
			}
		} else {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				String openSymbolDetails = bundle.getString("openSymbolDetails");
				if (openSymbolDetails != null) {
					Log.i(TAG, "openSymbolDetails " + openSymbolDetails);

				}
			}
		}
	}

	/**
	 * Stores the listener in the field as a side effect so it can be unsubscribed later.
	 */
	private Listener createSymbolGroupsListener() {
		return symbolGroupsListener = e -> onShowUpsellNotification(e);
	}

	/**
	 * Installed as a click listener so taps on the bottom container are consumed by it instead of
	 * reaching views underneath.
	 */
	private static void noOpClick(View v) {
		/* No-op */
	}

	private void hideTabletAd(View v) {
		tabletAdContainer.setVisibility(View.GONE);
	}

	/**
	 * Returns the no-op handler used for the bottom container.
	 */
	private View.OnClickListener createHideClickListener() {
		return MainActivity::noOpClick;
	}

	/**
	 * The filter lets the ad wrapper hide at any time but show only while the keyboard is closed.
	 * The global layout listener is added on each call and keeps keyboardVisible current for the
	 * life of the root view.
	 */
	private void setupTabletAdContainer() {
		View container = this.findTabletAdView();
		if (container == null) {
			return;
		}

		if (container instanceof VisibilityFilterLinearLayout) {
			((VisibilityFilterLinearLayout) container).setFilter(
					new VisibilityFilterLinearLayout.VisibilityFilter() {
						@Override
						public boolean allowsShow() {
							return !keyboardVisible;
						}

						@Override
						public boolean allowsHide() {
							return true;
						}
					});
		}

		View activityRootView = findViewById(AlertResIds.rootLayout);
		if (activityRootView != null) {
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
					() -> onKeyboardLayoutChanged(activityRootView));
		}
	}

	/**
	 * The cast and removal are inside a catch of Throwable, so a missing or non-ViewGroup wrapper
	 * is only printed, not thrown.
	 */
	private void clearTabletAdContainer() {
		try {
			ViewGroup container = (ViewGroup) findTabletAdView();
			container.removeAllViews();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * A tap on the tablet ad container hides it.
	 */
	private View.OnClickListener createCloseAdClickListener() {
		return this::hideTabletAd;
	}

	private Listener createIapListener() {
		return e -> onIapPurchased(e);
	}

	/**
	 * The listener is subscribed only when no sample was active at creation, so this clears the ad
	 * area only once a sample has become active since. The event may arrive off the UI thread,
	 * hence runOnUiThread.
	 */
	private void onIapPurchased(Event e) {
		if (!SampleTradeCounter.getInstance().isSampleActive()) {
			return;
		}

		ActivityHolder.getActivity().runOnUiThread(
				this::clearTabletAdContainer);
	}

	/**
	 * Example: index 1 reads messageActionUrl1. An empty value does nothing. The dontShowMessageID
	 * sentinel records the current messageID, which onServerPropsLoaded then compares to suppress
	 * the message. URLs with the subscribe prefix go to openSubscribeUrl; anything else opens as a
	 * plain ACTION_VIEW intent.
	 */
	private void handleMessageAction(int i, DialogInterface dialog, int which) {
		String key = String.format("messageActionUrl%d", i);

		String url = AppProperties.getStringOrDefault(key, "");
		Log.i(TAG, key + " " + url);

		if (url.length() > 0) {
			if (url.equals("dontShowMessageID")) {
				AppProperties.setString("dontShowMessageID", AppProperties.getString("messageID"));
			}
			else if (url.startsWith(AppProperties.getStringOrDefault("SubscribeUriPrefix", "https://stocks.example/androidSubscribe"))) {
				openSubscribeUrl(url);
			}
			else {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				MainActivity.this.startActivity(browserIntent);
			}
		}
	}

	private Listener createServerPropsListener() {

		// The event may be delivered on any thread, so all work is moved to the UI thread before
		// dialogs or fragments are touched.
		return serverPropsListener = new Listener() {
			@Override
			public void onEvent(Event e) {
				runOnUiThread(this::onServerPropsLoaded);
			}

			private void onServerPropsLoaded() {
				// A message is shown unless there is no messageID or the user chose not to see
				// this one; only in that case is the upsell considered, and only for non-pro users
				// with the upsell property on.
				String messageID = AppProperties.getString("messageID");

				if (messageID == null || AppProperties.getStringOrDefault("dontShowMessageID", "").equals(messageID)) {
					if (!ProGateManager.getInstance().getGate().isPro() &&
							AppProperties.getBoolean("sub.tryShowSubscribeUpsell", false)) {
						maybeShowUpsell();
					}
				} else {

					// Turns the two-character sequence backslash-n in the property text into real
					// line breaks.
					String msg = StringUtil.replace(AppProperties.getString("messageText"), "\\n", "\n");
					String title = AppProperties.getString("messageTitle");
					int actionCount = NumberUtils.parseInt(AppProperties.getString("messageActionCount"));

					if (msg != null && msg.length() != 0) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this)
								.setTitle(title)
								.setMessage(msg)
								.setNeutralButton(AppProperties.getString("messageCancelText"), null);

						AlertDialog alertDialog = alertDialogBuilder
								.create();

						// Action buttons take the ids -1 and -2; the neutral button (-3) stays "cancel".
						for (int i = 0; i < Math.min(actionCount, 2); i++) {
							String format = String.format("messageActionText%d", i);
							// Falls back to "OK" when a button label property is missing; with a
							// count of 5 only indices 0 and 1 get buttons because of the cap
							// above.
							String buttonText = AppProperties.getStringOrDefault(format, "OK");
							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE - i, buttonText, getMessageActionListener(i));
						}

						alertDialog.show();
					}
				}

				// Two-pane layouts only; opens the first group that has symbols so the detail pane
				// isn't empty.
				if (AppProperties.getBoolean("SymbolListFragment.tabletAutoShowSymbol", true) &&
						ViewUtils.hasSecondaryPane(ActivityHolder.getActivity())) {
					if (masterFragment != null) {
						masterFragment.openFirstGroupWithSymbols();
					}
				}

				// Migration failures are logged and swallowed so the rater setup below still runs;
				// the list refreshes only when migrateSymbols reports a change.
				if (AppProperties.getBoolean("migrateSymbols", true)) {
					try{
						if( SymbolMigration.migrateSymbols() ) {
							ActivityHolder.getActivity().runOnUiThread(this::refreshSymbolList);
						}
					}catch(Exception e){
						Log.e(TAG, "There was an error migrating symbols", e);
						e.printStackTrace();
					}
				}

				// A new rater is built on each load, but the static flag starts the launch check
				// thread only once per process.
				if (AppProperties.getBoolean("appirater.enabled", true)) {
					appRater = new AppRater(ActivityHolder.getActivity());

					if (!appiraterLaunched) {
						appiraterLaunched = true;
						new Thread(this::runAppRaterCheck, "AppiraterLaunched").start();
					}
				}
			}

			private void runAppRaterCheck() {
				appRater.onAppLaunched(true);
			}

			private void refreshSymbolList() {
				masterFragment.refreshListView();
			}
		};
	}


	/**
	 * Called from onResume and from enterPictureInPictureMode; publishes the activity as the event
	 * sender, then starts settings updates.
	 */
	private void onEnterForeground() {
		EventBus.getInstance().publish("ApplicationWillEnterForegroundNotification", this);
		
		StockSpyApp.getInstance().getSettings().start();

	}

	/**
	 * Called from onPause and when picture-in-picture ends; the counterpart of onEnterForeground.
	 */
	private void onEnterBackground() {
		EventBus.getInstance().publish("ApplicationDidEnterBackgroundNotification", this);
		
		StockSpyApp.getInstance().getSettings().stopUpdates();
	}

	/**
	 * Shows at launch counts equal to the threshold plus a multiple of the interval. With defaults
	 * 40 and 20, launches 40, 60 and 80 qualify while 50 and 39 don't. When the days check is on
	 * and a previous upsell time is stored, it returns early unless that time is before the cutoff
	 * derived from the minimum day count (30 days is 2,592,000 seconds).
	 */
	private void maybeShowUpsell() {
		int launchCount = NumberUtils.parseInt(AppProperties.getStringOrDefault("launchCount", "1"));
		
		int threshold = NumberUtils.parseInt(AppProperties.getStringOrDefault("sub.upsellLaunchCountThreashold", "40"));
		int interval = NumberUtils.parseInt(AppProperties.getStringOrDefault("sub.upsellLaunchCountInterval", "20"));

		int minDaysBetweenUpsell = NumberUtils.parseInt(AppProperties.getStringOrDefault("sub.minDaysBetweenUpsell", "30"));
		long lastUpsellTime = NumberUtils.parseLong(AppProperties.getStringOrDefault("sub.lastUpsellTime", "0"));

		Date now = new Date();
		Date days = DateUtils.secondsSince(-(minDaysBetweenUpsell * (60 * 60 * 24)), now);

		// Skip if the last upsell was shown within the minimum number of days
		if (AppProperties.getBoolean("sub.useDaysThreshold", true) && lastUpsellTime != 0 && !new Date(lastUpsellTime).before(days))
		{
			return;
		}

		if (launchCount >= threshold && ((launchCount-threshold) % interval) == 0) {

			// The timestamp is saved before either presentation is chosen, so a qualifying launch
			// counts even when both the alert and the prompt properties are off.
			AppProperties.setString("sub.lastUpsellTime", Long.toString(now.getTime()));
			
			if (AppProperties.getBoolean("Subscribe.showAlert", false)) {
			
				String title = AppProperties.getStringOrDefault("Sub.messageTitle", "Remove Ads ▶ StockSpy Pro");
				String msg = AppProperties.getStringOrDefault("Sub.messageText", "Thank you for your support! Click 'Subscribe' to Remove Ads and enable StockSpy Pro...");
				String cancelText = AppProperties.getStringOrDefault("Sub.cancelText", "Not Now");
				String subText = AppProperties.getStringOrDefault("Sub.subscribeText", "Subscribe");
	
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this)
				.setTitle(title)
				.setMessage(msg)
				.setNegativeButton(cancelText, null);
	
				AlertDialog alertDialog = alertDialogBuilder
				.create();
				
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, subText, this::onSubscribeClicked);
				alertDialog.show();
			}
			else if (AppProperties.getBoolean("sub.showLaunchPrompt", false)) {
				ProGateManager.getInstance().getGate().requirePro("launchPrompt");
			}
		}
	}

	/**
	 * Null on layouts without the wrapper; every caller checks for that except
	 * clearTabletAdContainer, which catches the failure.
	 */
	private View findTabletAdView() {
		return findViewById(AlertResIds.tabletAdWrapper);
	}

	private static void logTabletDisplayFailure() {
		Log.i(TAG, "Create tablet displayer failed");
	}

	/**
	 * Bus callback for the symbol groups reload notification.
	 */
	private void onShowUpsellNotification(Event e) {
		showUpgradeNotification(e);
	}

    /**
     * Nothing else in this class clears upsellVisible, so callers reset it once the dialog is
     * dealt with.
     */
    public void resetUpsellFlagPublic() {
		upsellVisible = false;
	}

    /**
     * Stores the symbol in shared state, which may be null when findSymbol found nothing. The
     * selection holder is attached to the chart controller only when it has no symbol yet.
     */
    public void showSymbolDetail(Symbol symbol) {
		ChartScreenState.getShared().setCurrentSymbol(symbol);
		if (getSymbolSource().getSymbol() == null) {
			getSymbolSource().setSelection(SelectionHolder.getInstance());
		}
	}

	/**
	 * Called from the background properties thread; only the dialog is posted to the UI thread.
	 */
	protected void checkConnectivity() {
		if (!InternetChecker.getInstance().isConnected()) {
			runOnUiThread(this::showNotConnectedDialog);
		}
	}

	/**
	 * Skipped while the activity is finishing, since showing a dialog on a closing window fails.
	 * The app name is looked up by resource name at runtime and used twice in the message.
	 */
	private void showNotConnectedDialog() {
		if (isFinishing()) {
			return;
		}
		Resources resources = this.getResources();
		CharSequence applicationName = resources.getText(resources.getIdentifier("app_name", "string",
				getPackageName()));


		String message = String.format("%s requires a connection to the internet to access news and price data. \n\n" +
				"Please ensure you are connected the internet then try running %s again.", applicationName, applicationName);

        new AlertDialog.Builder(this)
                .setTitle( "Not Connected")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create()
                .show();

	}

    /**
     * Stores the group as the shared state's settings; getSelectedGroup reads it back for
     * onSaveInstanceState.
     */
    public void showSymbolGroupDetail(SymbolGroup symbolGroup) {
		ChartScreenState.getShared().setSettings(symbolGroup);
	}

	public void setPaneMode(SymbolListFragment.Callback mode) {
		this.paneMode = mode;
	}

	/**
	 * Does nothing unless the detail pane is a ChartBrowserFragment.
	 */
	public void refreshDetailPanel() {
		ChartBrowserFragment detailFragmentLocal = this.getDetailFragment();
		if (detailFragmentLocal == null) {
			return;
		}

		detailFragmentLocal.loadStartPage();
	}

	public void showAdContainer() {
		tabletAdContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Example: a URL with sub=X and direct=true publishes BeginGooglePlaySubscribe with the
	 * product X; direct=false, or a missing sub, publishes ShowProIapPanel with a message and
	 * source payload instead.
	 */
	public void openSubscribeUrl(String url) {
		Uri uri = Uri.parse(url);
		String directVal = uri.getQueryParameter("direct");
		String iapProduct = uri.getQueryParameter("sub");

		if ("true".equals(directVal) && iapProduct != null) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("sub", iapProduct);
			EventBus.getInstance().publish("BeginGooglePlaySubscribe", null, data);
		} else {
			EventBus.getInstance().publish("ShowProIapPanel", null,
					CollectionUtils.mapFromPairs("Upgrade to Pro!", "hudMessage", "SrvMsg", "source"));
		}
	}

    /**
     * Empty links are ignored. With a browser fragment in the detail pane the link loads there and
     * the tablet ad is hidden first; otherwise it opens in a custom tab.
     */
    public void openLinkInApp(String link) {
		if (StringUtil.isEmpty(link)) {
			return;
		}
	
		if (detailFragment != null && detailFragment instanceof ChartBrowserFragment) {
			if (tabletAdContainer != null) {
				tabletAdContainer.setVisibility(View.GONE);
			}

			((ChartBrowserFragment) detailFragment).loadUrl(link);
		} else {
			this.openInCustomTab(link);
		}
	}

	public ChartController getSymbolSource() {
		return ChartScreenState.getShared().getChartController2();
	}

	public ChartScreenState getChartState() {
		return ChartScreenState.getShared();
	}

    /**
     * Uses the tab colour and enter/exit animations from resources. Falls back to an external
     * browser when the property is off or the launch throws, for example when no app can handle
     * it.
     */
    public void openInCustomTab(String link) {
		if (AppProperties.getBoolean("openLinksWith.customtabs", true)) {
			CustomTabColorSchemeParams colorParams = new CustomTabColorSchemeParams.Builder()
					.setToolbarColor(this.getResources().getColor(ChartColors.customTabToolbar)).build();

			try {
				new CustomTabsIntent.Builder()
						.setDefaultColorSchemeParams(colorParams)
						.setStartAnimations(this,
								AnimationResources.customTabEnter,
								AnimationResources.customTabExit).setExitAnimations(this,
						AnimationResources.customTabReturnEnter,
						AnimationResources.customTabReturnExit).build().launchUrl(this, Uri.parse(link));
			} catch (Exception e) {
				e.printStackTrace();
				openInBrowser(link);
			}
		} else {
			openInBrowser(link);
		}
	}

	public Symbol getSelectedSymbol() {
		return ChartScreenState.getShared().getCurrentSymbol();
	}

	/**
	 * Returns early when nothing is selected in SelectionHolder. When the chart controller has no
	 * quote yet, a browser detail pane is switched to its chart tab before chart data loads
	 * through the shared chart model.
	 */
	public void refreshSymbolData() {
		Symbol sym = SelectionHolder.getInstance().getSelectedSymbol();
		
		if (sym == null)
			return;

		if (!this.getSymbolSource().hasQuote()) {
			BaseFragment detailPanel = this.getDetailFragment();
	
			if (detailPanel instanceof ChartBrowserFragment) {
				((ChartBrowserFragment) detailPanel).selectChartTab();
			}
		}
	
		LargeChartLoader updater = getSymbolUpdater();
	
		updater.loadChartData();
	}

    public View getDetailContainer() {
		return findViewById(AlertResIds.rootLayout);
	}

    public Date getLastInteractionTime() {
		return lastInteractionTime;
	}

    public FacebookBannerAd getDetailAdHelper() {
		return symbolDetailAdHelper;
	}

	public SymbolGroup getSelectedGroup() {
		return ChartScreenState.getShared().getSettings();
	}

	public LargeChartLoader getSymbolUpdater() {
		return ChartScreenState.getShared().getChartModel();
	}

    /**
     * Lazily created, so the same bundle is returned for the life of this activity instance.
     */
    public Bundle getExtrasBundle() {
		if (extrasBundle == null) {
			extrasBundle = new Bundle();
		}

		return extrasBundle;
	}

    public FacebookBannerAd getSymbolListAdHelper() {
	    return symbolListAdHelper;
    }

	/**
	 * Never returns null; the no-op callback stands in until setPaneMode is called.
	 */
	public SymbolListFragment.Callback getPaneMode() {
		return paneMode == null ? SymbolListFragment.noOpCallback : paneMode;
	}

	public ChartBrowserFragment getDetailFragment() {
		if (!(detailFragment instanceof ChartBrowserFragment)) {
			return null;
		}

		return (ChartBrowserFragment) detailFragment;
	}

	/**
	 * Swaps the master container for a PipFragment and puts it on the back stack so leaving
	 * picture-in-picture can pop it. commitAllowingStateLoss avoids an exception if state is
	 * already saved. onEnterForeground keeps updates running while the small window shows.
	 */
	@Override
	public boolean enterPictureInPictureMode(PictureInPictureParams params) {
		Log.i("SSPIP", "entered PIP");
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction trans = fm.beginTransaction();

		PipFragment fragment = new PipFragment();

		trans.replace(AlertResIds.masterContainer, fragment);
		trans.addToBackStack(null);
		trans.commitAllowingStateLoss();

		onEnterForeground();

		return super.enterPictureInPictureMode(params);
	}

	/**
	 * The Event argument isn't read. The icon is sized to 50 dp in pixels before the dialog is
	 * posted to the UI thread, so this may be called from any thread.
	 */
	public void showUpgradeNotification(Event e)
	{
		upsellVisible = true;
		Drawable iconDrawable = getResources().getDrawable(DividerResources.cloudSymbolsIcon);
		int px =(int) DensityUtil.dpToPx(50);
		iconDrawable.setBounds(0,0,px,px);
		runOnUiThread(() -> showCloudSymbolsUpdated(iconDrawable));
	}

	private void showCloudSymbolsUpdated(Drawable iconDrawable) {
		(new AlertDialog.Builder(MainActivity.this))
			.setTitle("Cloud Symbols Updated")
			.setIcon(iconDrawable)
			.setPositiveButton("OK", null)
			.create().show();
	}

	public boolean isUpsellVisible()
	{
		return upsellVisible;
	}

	public boolean isTablet()
	{
		return ViewUtils.hasSecondaryPane(this);
	}

	/**
	 * Lets the billing gate handle activity results first.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing gate sees every result first; only results it doesn't handle reach the
		// default implementation.
		Log.i("MainActivity", "onActivityResult("+requestCode+","+resultCode+","+data);

		if (!ProGateManager.getInstance().getGate().onActivityResult(requestCode, resultCode,  data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.i(TAG, "onActivityResult handled by IABUtil.");
		}
	} 
	
	public void setBackPressHandler(BackPressHandler backPressHandler) {
		this.backPressHandler = backPressHandler;
	}

	/**
     * Forward the hardware back press to the app
     */
	@Override
	public void onBackPressed() {
		// With no handler, or a handler that returns false, the default back behaviour runs.
		if (backPressHandler == null) {
			super.onBackPressed();
		} else if (!backPressHandler.onBackPressed()) {
		    super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Extras are applied before anything reads properties, so setProp overrides and testing
		// flags affect the rest of startup.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.getInt("testing_mode", 0) == 1) {
				AppProperties.getCache().put("testing_mode", "true");
			}

			if (extras.getInt("sslog_enabled", 0) == 1) {
			    Logger2.enabled = true;
            }

			if (extras.getInt("running_emulator", 0) == 1) {
				runningInEmulator = true;
				StockSpyApi.enableLocalMode();
				Log.w(TAG, "Running in emulator! Connecting to local dev " +
						"webserver " + StockSpyApi.getBaseUrl());
			}

			// Example: the extra setProp.foo with value 5 stores property foo as "5"; substring(8)
			// removes the eight-character prefix, and null values are skipped.
			for (String key : extras.keySet()) {
				if (key.startsWith("setProp.")) {
					String propKey = key.substring(8);
					Object value = extras.get(key);
					if (value != null) {
						AppProperties.setString(propKey, value.toString());
						Log.i(TAG, "onCreate: found runtime prop in extras... propKey:" + propKey + " value:" + value);
					}
				}
			}
		}

		Log.i(TAG, "Main activity starting up...");

		// Registered early because listeners and helpers below reach the activity through
		// ActivityHolder.
		ActivityHolder.setActivity(this);

		// Replaces the process-wide default handler, so crashes on any thread go to the crash
		// reporter.
		if (AppProperties.getBoolean("MainActivity.uploadCrashReportsV2", true)) {
			Thread.UncaughtExceptionHandler exceptionHandler = CrashReporter.create();
			Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		}

		if (AppProperties.getBoolean("setWebContentsDebuggingEnabled", false)) {
			// Remote debugging of web pages in a webview
			WebView.setWebContentsDebuggingEnabled(true);
		}

		try {
			// Loads and initialises the AsyncTask class on the main thread; a failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// ignored
		}
	
		// Overrides the system property the platform HTTP stack uses for its default User-Agent.
		System.setProperty("http.agent", "");

		// Forces US English as the JVM default, so String.format and number formatting everywhere
		// use its separators.
		Locale.setDefault(new Locale("en", "US"));
	
		// Set up in app billing
		ProGateManager.getInstance().getGate().start2();

		// Published before the saved selection is restored and before the layout exists.
		EventBus.getInstance().publish("MainActivityCREATED", null);
		
		// Restore any cached state, if present.
		restoreDetailSelection(savedInstanceState);
		
		// Runs after restoreDetailSelection, so the shared selection is set before fragments are
		// restored.
		super.onCreate(savedInstanceState);

		try {
			// Must precede setContentView; if the feature can't be requested the error is only
			// logged.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
		    e.printStackTrace();

			Log.i(TAG, "Failed to set feature. Possibly already set");
		}
		
		// Set layout after handling extras bundle, etc
		setContentView(LayoutResources.activityMain);

		if (!ProGateManager.getInstance().getGate().isPro()) {
			// Non-pro users only; the delay comes from the initAds.delay property, 1500 ms by
			// default.
			new Handler().postDelayed(this::runDelayedAdInit, AppProperties.getInt("initAds.delay", 1500));
		}

		if (FeatureFlags.isEnabled()) {
            ActionBar actionBar = this.getActionBar();

            if (actionBar != null) {
                actionBar.hide();
            }
        }
		
		View bottomContainer = this.findViewById(AlertResIds.bottomContainer);

		if (bottomContainer != null) {
			bottomContainer.setOnClickListener(createHideClickListener());
		}

		tabletAdContainer = this.findViewById(AlertResIds.tabletAdContainer);

		if (tabletAdContainer != null) {
			tabletAdContainer.setOnClickListener(createCloseAdClickListener());
		}

		// Tablet ad handling needs a secondary pane, no active sample and the property on; the
		// purchase listener lets a later sample clear the ad area.
		if (ViewUtils.hasSecondaryPane(this)
				&& !SampleTradeCounter.getInstance().isSampleActive()
				&& AppProperties.getBoolean("MainActivity.useTabletAdContainer", true)) {
			iapPurchasedListener = createIapListener();
			EventBus.getInstance().subscribe(
					iapPurchasedListener, "IAPPurchased", null);

			setupTabletAdContainer();
		}
				
		EventBus.getInstance().subscribe(createServerPropsListener(), "ServerPropsLoadedNotification", null);

        EventBus.getInstance().subscribe(createSymbolGroupsListener(), "SymbolGroupsDocumentReloadedNotification", null);

		FragmentManager fm = this.getSupportFragmentManager();

		// Detect if the existing layout has changed.
		boolean layoutChanged = (detailFragment = (BaseFragment) fm.findFragmentById(AlertResIds.detailContainer)) != null ==
				!ViewUtils.hasSecondaryPane(this);
		// An empty master container means a fresh start rather than a recreation with restored
		// fragments.
		boolean needsReset = fm.findFragmentById(AlertResIds.masterContainer) == null;

		// Nothing changed: reuse the restored fragments, finding the master by its tag.
		if (layoutChanged == false && needsReset == false) {
			detailFragment = (BaseFragment) fm.findFragmentById(AlertResIds.detailContainer);
			masterFragment = (SymbolListFragment) fm.findFragmentByTag(MASTER_TAG);
		} else {
			if (layoutChanged) {
				// Pops the top back-stack entry before the containers are rebuilt.
				MainActivity.this.getSupportFragmentManager().popBackStackImmediate();
			}

			FragmentTransaction trans = fm.beginTransaction();

			masterFragment = new SymbolListFragment();

			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			trans.replace(AlertResIds.masterContainer, masterFragment, MASTER_TAG);

			// Two-pane layouts get a fresh ChartPeriodFragment; single-pane layouts drop any
			// leftover detail fragment and keep the field null.
			if (ViewUtils.hasSecondaryPane(this)) {
				detailFragment = new ChartPeriodFragment();
				trans.replace(AlertResIds.detailContainer, detailFragment, DETAIL_TAG);
			} else {
				if (detailFragment != null) {
					trans.remove(detailFragment);
				}
				detailFragment = null;
			}
			trans.commit();

			// Only a fresh start launches the loaders; a layout change alone doesn't.
			if (needsReset) {
				startBackgroundLoaders();
			}
		}

		// Uses the extras captured at the start of onCreate, after the fragments have been set up.
		handleNotificationExtras(extras);
	}

	private static final String TAG = "MainActivity";

	/**
	 * Tag used to find the restored master fragment when the activity is recreated.
	 */
	private static final String MASTER_TAG = "MAIN_MASTER";

	private static final String DETAIL_TAG = "MAIN_DETAIL";

	/**
	 * Chooses one action, in priority order: upgrade prompt, symbol alert (with optional URL),
	 * plain URL, then a price-level alert with a symbol. Each runs 500 ms later on the main
	 * looper, after onCreate has returned. Every extra is logged first.
	 */
	private void handleNotificationExtras(final Bundle extras) {
		if (extras == null) {
			Log.i(TAG, "handleNotificationExtras: No extras so no notification to handle");
			return;
		}

		for (final String key : extras.keySet()) {
			final Object o = extras.get(key);
			if (o != null) {
				Log.i(TAG, "handleNotificationExtras: found extra " + key + " value: " + o);
			} else {
				Log.i(TAG, "handleNotificationExtras: extra is null for key " + key);
			}
		}

		if ("true".equals(extras.getString("showUpgradeToPro"))) {
			// show pro upgrade
			final String ui = extras.getString("ui");
			Log.i(TAG, "handleNotificationExtras: Showing upgrade to pro");
			new Handler(Looper.getMainLooper()).postDelayed(() -> showProUpgradeFromNotification(ui), 500L);
		} else {
			final String notifURL = extras.getString("notifURL");
			final String notifSymbol = extras.getString("notifSymbol");
			if (notifSymbol != null) {
				// show symbol details
				Log.i(TAG, "handleNotificationExtras: Showing symbol details for symbol alert " + notifSymbol + " url " + notifURL);
			
				new Handler(Looper.getMainLooper()).postDelayed(() -> this.showSymbolAlertDetails(notifSymbol, notifURL), 500L);
			} else if (notifURL != null) {
				// show url
				Log.i(TAG, "handleNotificationExtras: showing url from notification " + notifURL);
				new Handler(Looper.getMainLooper()).postDelayed(() -> showUrlFromNotification(notifURL), 500L);
			} else {
				final String type = extras.getString("type");
				if (type != null && type.equals("priceLevelNotif")) {
					final String symbol = extras.getString("symbol");
					if (symbol != null) {
						// show symbol details
						Log.i(TAG, "handleNotificationExtras: Showing symbol details for price alert " + symbol);				
						new Handler(Looper.getMainLooper()).postDelayed(() -> this
								.showPriceAlertDetails(symbol), 500L);
						return;
					}
				}
				Log.i(TAG, "handleNotificationExtras: No notification/new screen to show for notification ");
			}
		}
	}

	/**
	 * Unknown or missing ui values fall back to the standard upgrade UI.
	 */
	private static void showProUpgradeFromNotification(String ui) {
		if ("salesPopup".equals(ui)) {
			AdHelper.showProUpgradeSalesPopupUI("notification");
		} else if ("direct".equals(ui)) {
			AdHelper.showProUpgradeDirectUI();
		} else {
			AdHelper.showProUpgradeUI("notification");
		}
	}

	/**
	 * Shares the master fragment's notification path with price alerts, passing the alert URL
	 * along.
	 */
	private void showSymbolAlertDetails(String symbol, String notifURL) {
		this.masterFragment.showSymbolForNotification(symbol, notifURL);
	}

	private static void showUrlFromNotification(String notifURL) {
		// Goes through ActivityHolder, so the link opens in whichever activity is registered when
		// the delayed post runs.
		ActivityHolder.getActivity().openLinkInApp(notifURL);
	}

	private void showPriceAlertDetails(String symbol) {
		this.masterFragment.showSymbolForNotification(symbol, null);
	}

    private void showTabletAd() {
		// Passed to onAppReady as a callback that may run off the UI thread, so the ad display is
		// posted to it.
		MainActivity.this.runOnUiThread(this::addTabletAd);
	}

	private void initAdsIfConnected() {
		// Only secondary-pane layouts wait for app readiness and then display the tablet ad.
		if (ViewUtils.hasSecondaryPane(this)) {
			StockSpyApp.getInstance().onAppReady(this, this::showTabletAd);
		}
	}
	
	private void showBottomBar() {
		// The wrapper stays hidden while a sample is active, even after the keyboard closes.
		if (SampleTradeCounter.getInstance().isSampleActive())
			return;
		
		View wrapper = this.findTabletAdView();

        if (wrapper != null)
		    wrapper.setVisibility(View.VISIBLE);
	}

	private void hideBottomBar() {
		View wrapper = this.findTabletAdView();

		if (wrapper != null)
		    wrapper.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Fragment references are dropped first so nothing below reaches destroyed fragments.
		masterFragment = null;
		detailFragment = null;
		
		super.onDestroy();
				
		if (symbolListAdHelper.hasAdView())
			symbolListAdHelper.getAdView().destroy();
		
	    if (symbolDetailAdHelper.hasAdView())
			symbolDetailAdHelper.getAdView().destroy();
	    
		// Stops the billing gate started in onCreate, then announces destruction and unsubscribes
		// the stored listener instances.
		ProGateManager.getInstance().getGate().stop();

        EventBus.getInstance().publish("MainActivityDestroy", this);
    	EventBus.getInstance().unsubscribe(serverPropsListener, "ServerPropsLoadedNotification", null);
    	EventBus.getInstance().unsubscribe(symbolGroupsListener, "SymbolGroupsDocumentReloadedNotification", null);
		if (iapPurchasedListener != null) {
			EventBus.getInstance().unsubscribe(iapPurchasedListener, "IAPPurchased", null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On single-pane devices forced to landscape, back rotates to portrait and is consumed
		// instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& !ViewUtils.hasSecondaryPane(ActivityHolder.getActivity())
				&& ActivityHolder.getActivity().getRequestedOrientation()
						== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			ActivityHolder.getActivity()
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Updates stop before the framework pause; onResume restarts them.
		onEnterBackground();

		super.onPause();
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		// Calls the superclass version only on API 26 and later.
		if (Build.VERSION.SDK_INT >= 26) {
			super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		}

		Log.i(TAG, "onPictureInPictureModeChanged: new value " + isInPictureInPictureMode);
		// Leaving picture-in-picture stops updates and removes the PipFragment added by
		// enterPictureInPictureMode.
		if (!isInPictureInPictureMode) {
			Log.i("SSPIP", "left PIP");
			onEnterBackground();
			FragmentManager fm = getSupportFragmentManager();

			Log.i(TAG, "onPictureInPictureModeChanged: fm.isStateSaved() " + fm.isStateSaved());
			// Pop the PIP screen now, or in onStart if the state is already saved
			if (!fm.isStateSaved()) {
				fm.popBackStackImmediate();
			} else {
				deferredFragmentPop = true;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Restores the selection again from the bundle after the framework has restored view
	    // state.
	    restoreDetailSelection(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		// Updates restart before the framework resume, matching onPause.
		onEnterForeground();
		
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	
		Symbol sym = this.getSelectedSymbol();
		
		if (sym != null) {
			// Stored under the same keys restoreDetailSelection reads: the symbol code and the
			// group id.
			bundle.putString("detailSymbol", sym.getSymbolCode());
		}
		
		SymbolGroup group = this.getSelectedGroup();
		
		if (group != null) {
			bundle.putInt("detailSymbolGroup", group.getGroupId());
		}
	}
	
	@Override
	protected void onStart() 
	{
		Log.i(TAG, "onStart");
		super.onStart();

		// Example: the first start only records the mode because lastNightMode is -1; a later
		// start in a different mode clears the cached cell renderings and publishes
		// nightModeChanged so views redraw.
		int newNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (lastNightMode != -1 && newNightMode != lastNightMode) {
			SymbolCellView.getSharedCache().clearRenderedCaches();
			EventBus.getInstance().publish("nightModeChanged", null);
		}
		lastNightMode = newNightMode;

		if (AppProperties.getBoolean("startStreamer.onActivityStart", false)) {
			StockSpyApp.getInstance().getSettings().start();
		}

		FragmentManager fm = getSupportFragmentManager();
		// The deferred pop happens only if state isn't saved now; the flag is cleared either way,
		// so a pop that is still blocked is dropped.
		if (deferredFragmentPop) {
			if (!fm.isStateSaved()) {
				fm.popBackStackImmediate();
			}
			deferredFragmentPop = false;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (AppProperties.getBoolean("stopStreamer.onActivityStop", false)) {
			StockSpyApp.getInstance().getSettings().stopUpdates();
		}

		// Chart options are reset on every stop, not only when the activity finishes.
		ChartOptionsDocument.getInstance().resetOptions();
	}

	/**
	 * Records the time of the last user interaction.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		
		// getLastInteractionTime exposes this timestamp to other code.
		lastInteractionTime = new Date();
	}
	
}
