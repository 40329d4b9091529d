/*
 * Shows a news article on phones in a pair of web views driven by a WebReaderHelper, with a title,
 * share and back buttons, speech controls, banner ads and optional next and previous article
 * navigation. onCreateView either reuses the view and helper cached in ChartScreenState, or
 * inflates and wires new ones. It then attaches the state listener, load callback, navigation and
 * buttons, and loads the URL if one is pending. setUrl marks a load as pending, so a URL set
 * before the view exists gets loaded. The reader helper's state changes decide whether the ad
 * container is shown. While resumed, the fragment receives back presses from MainActivity, and the
 * URL, title and article index are saved and restored across recreation.
 */
package com.fennevel;

import app.core.ActivityHolder;
import app.core.Listener;
import app.data2.SampleTradeCounter;
import app.data2.Selectable;
import app.feed.AppProperties;
import app.feed.FeedNewsItem;
import app.format.Analytics;
import app.ui.ChartScreenState;
import app.ui.LayoutRes;
import app.ui.ViewIds;
import app.ui.ViewUtils;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.fennevel.ads.AdDisplayChooser;
import com.fennevel.ads.AdHelper;
import com.fennevel.custom.BaseFragment;

import java.net.URI;

import name.cpr.VideoEnabledWebView;

/**
 * Coordinates the web viewer experience on phone-sized devices.
 */
public class PhoneWebviewerFragment extends BaseFragment implements FragmentPopListener.PopCallback, MainActivity.BackPressHandler {
    private String url;
    private String title;
    /**
     * Navigator supplied from outside; when it is null, setupNavigation may build one from the
     * shared news list instead.
     */
    private Selectable articleNavigator;
    private Listener adListener;
    /**
     * Index of the current article in the shared news list; -1 means unknown, which turns off the
     * built-in navigator and is never saved.
     */
    private int selectedIndex = -1;
    /**
     * True when url has changed and must be loaded; it also forces a new view to be inflated
     * instead of reusing the cached one.
     */
    private boolean pendingUrlLoad;
    private WebReaderHelper articleReader;
    private View rootView;
    /**
     * Passed to the reader helper's setSkipAutoReader when a new view is built.
     */
    private boolean readerEnabled = true;

    private static void onStopSpeech(View view) {
        StockSpyApp.getInstance().getServices().stop();
    }

    private void openNavigation(View view) {
        this.getParentFragmentManager().popBackStack();
    }

    private void loadArticle(WebView webView) {
        loadUrlInWebView(webView);
    }

    private void shareUrl(View view) {
        // Builds a chooser for sharing the URL as plain text, with a "view" intent added as an
        // extra option so the article can also be opened in another app.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Sharing URL");
        shareIntent.putExtra(Intent.EXTRA_TEXT,url.toString());

        Intent chooser = Intent.createChooser(shareIntent, "Share URL");
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setData(Uri.parse(url));
        Parcelable[] intents = new Parcelable[]{openIntent};
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        startActivity(chooser);
    }

    private void loadUrlInWebView(WebView webView) {
        final boolean appLoadURL = AppProperties.getBoolean("article.useReadabilityService", false);
        // When the property is on, the URL is inserted in place of %s in the configured service
        // URL and loaded straight into the main web view; otherwise the reader helper loads the
        // page itself.
        if(appLoadURL) {
            webView.loadUrl(String.format(AppProperties.getStringOrDefault("article.readabilityServiceUrl","http://www.readability.com/m?url=%s"), url));
        } else {
            articleReader.loadPage(url);
        }
    }

    protected int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean readerEnabled() {
        return readerEnabled;
    }

    private void onReaderStateChanged(WebReaderHelper.ReaderState prevstate, WebReaderHelper.ReaderState state) {
        // Ad visibility is left alone while a sample is active, or when ads are meant to show
        // inside the web view.
        if(SampleTradeCounter.getInstance().isSampleActive()) {
            return;
        }

        final boolean showAds = AppProperties.getBoolean("PhoneWebviewer.showAdsInWebview", false);
        if(showAds) {
            return;
        }

        PhoneWebviewerFragment self = this;
        final WebReaderHelper.ReaderState passedState = state;
        final WebReaderHelper.ReaderState passedPrevState = prevstate;
        // State changes may arrive off the UI thread, so view changes are posted to it.
        ActivityHolder.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.updateAdVisibility(passedState, passedPrevState);
            }
        });
    }

    private void updateAdVisibility(WebReaderHelper.ReaderState state, WebReaderHelper.ReaderState prevstate) {
        final boolean noReader = state == WebReaderHelper.ReaderState.NoReader;
        final boolean readerAllowed = state == WebReaderHelper.ReaderState.Allowed;

        // Start through Displayed count as reader-on states, and both the new and previous state
        // are checked against the same set.
        final boolean readerOn = state == WebReaderHelper.ReaderState.Start ||
                state == WebReaderHelper.ReaderState.Requested ||
                state == WebReaderHelper.ReaderState.Loaded ||
                state == WebReaderHelper.ReaderState.DisplayRequested ||
                state == WebReaderHelper.ReaderState.Displayed;

        final boolean prevOn = prevstate == WebReaderHelper.ReaderState.Start ||
                prevstate == WebReaderHelper.ReaderState.Requested ||
                prevstate == WebReaderHelper.ReaderState.Loaded ||
                prevstate == WebReaderHelper.ReaderState.DisplayRequested ||
                prevstate == WebReaderHelper.ReaderState.Displayed;

        // NoReader or Allowed hides the ad container and, on layouts without a secondary pane,
        // disables the ad factory. States that are in neither group change nothing.
        if (noReader || readerAllowed) {
            this.rootView.findViewById(ViewIds.adContainer).setVisibility(View.GONE);
            if(!ViewUtils.hasSecondaryPane(ActivityHolder.getActivity())) {
                AdDisplayChooser.getFactory().disable();
            }
        } else if (readerOn) {
            this.rootView.findViewById(ViewIds.adContainer).setVisibility(View.VISIBLE);
            // Ads are set up only when moving into a reader-on state, not between two of them. For
            // example, Allowed to Requested sets them up, but Loaded to Displayed does not.
            if(!prevOn) {
                setupAds();
            }
        }
    }

    /**
     * Inflates the article view shell, boots the `WebReaderHelper`, and wires UI controls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the article rotate freely, whatever orientation an earlier screen had fixed.
        ActivityHolder.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Registers for cleanup when the "PhoneWebviewer" entry is popped; onCleanup is the
        // callback.
        FragmentPopListener.installPopListener(this, this.getParentFragmentManager(), "PhoneWebviewer");

        View cachedView = ChartScreenState.getShared().getChartView();
        final WebReaderHelper helper = ChartScreenState.getShared().controller;

        try {
            Analytics.logScreenView("PhoneWebviewer", "PhoneWebviewer");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restores the URL, title and index saved by onSaveInstanceState; the index is restored
        // only if it was saved.
        if (savedInstanceState != null) {
            this.url = savedInstanceState.getString("url");
            this.title = savedInstanceState.getString("title");
            if (savedInstanceState.containsKey("lastSelectedIndexPath")) {
                this.selectedIndex = savedInstanceState.getInt("lastSelectedIndexPath");
            }
        }

        // The cached view and helper are reused only if caching is enabled, no new URL is waiting
        // to load and both cache entries exist.
        if(isCacheViewsEnabled() && !pendingUrlLoad && cachedView != null && helper != null) {
            // A view can have only one parent, so the cached view is taken out of its old
            // container before it is returned again.
            if(cachedView.getParent() != null) {
                ((ViewGroup)cachedView.getParent()).removeView(cachedView);
            }
            rootView = cachedView;
            this.articleReader = helper;
            setupAds();
        } else {
            // A fresh view only has something to load when a URL is known, whether set earlier or
            // restored from saved state.
            pendingUrlLoad = url != null;
            rootView = inflater.inflate(LayoutRes.phoneWebviewer, container, false);
            // The new view is cached straight away; the helper is cached only when caching is
            // enabled.
            ChartScreenState.getShared().setChartView(rootView);

            setupAds();

            final ProgressBar progressBar = (ProgressBar) rootView.findViewById(ViewIds.articleProgressBar);
            final VideoEnabledWebView mainWebview = (VideoEnabledWebView) rootView.findViewById(ViewIds.mainWebView);
            final VideoEnabledWebView readerWebview = (VideoEnabledWebView) rootView.findViewById(ViewIds.readerWebView);

            final View hudView = rootView.findViewById(ViewIds.webContentView);
            final ViewGroup placeholder = (ViewGroup) rootView.findViewById(ViewIds.videoContainer);

            configureWebViewSettings(mainWebview);
            configureWebViewSettings(readerWebview);

            this.articleReader = new WebReaderHelper();
            articleReader.setSkipAutoReader(readerEnabled());

            if(isCacheViewsEnabled()) {
                ChartScreenState.getShared().controller = articleReader;
            }

            articleReader.bindMainWebView(mainWebview, hudView, placeholder);
            articleReader.bindReaderWebView(readerWebview, hudView, placeholder);
            articleReader.setLoadProgressBar(progressBar);

            Button readerButton = (Button) rootView.findViewById(ViewIds.readerButton);
            final boolean showReaderButton = AppProperties.getBoolean("showReaderButton", false);
            if (!showReaderButton) {
                readerButton.setVisibility(View.GONE);
            }

            articleReader.setSwitchButton(readerButton);
            articleReader.setSpeakButton(rootView.findViewById(ViewIds.speakButton));
            articleReader.setStopButton(rootView.findViewById(ViewIds.stopButton));
            articleReader.setPauseButton(rootView.findViewById(ViewIds.pauseButton));
            articleReader.setPlayButton(rootView.findViewById(ViewIds.playButton));
            articleReader.setHudView(rootView.findViewById(ViewIds.readerHud));
            // The new helper starts with the reader hidden, and the reader preference is applied
            // after the title is set.
            articleReader.onReaderHidden();

            TextView titleView = (TextView) rootView.findViewById(ViewIds.articleTitle);
            titleView.setText(this.title);
            articleReader.applyReaderPreference();
        }

        final PhoneWebviewerFragment self = this;
        // Added on both paths, so a reused helper reports to this fragment instead of the one that
        // created it.
        articleReader.setStateListener((prevstate, state) -> self.onReaderStateChanged(prevstate, state));

        if (title != null) {
            // The article title is passed to the helper's setSpeechLanguage.
            articleReader.setSpeechLanguage(title);
        }

        // The action callback loads this fragment's URL into the helper's main web view;
        // resetArticle relies on it.
        setupWebViewLoading(articleReader.getMainWebView());
        setupNavigation();
        setupBackButton();
        setupShareButton();

        WebView mainWebview = (WebView) rootView.findViewById(ViewIds.mainWebView);
        // The flag is cleared before loading, so a later onCreateView reuses the cached view
        // unless setUrl is called again.
        if(pendingUrlLoad) {
            pendingUrlLoad = false;
            this.loadUrlInWebView(mainWebview);
        }

        return rootView;
    }

    /**
     * Creates a Selectable navigator that loads the next/previous article from the shared feed.
     */
    public Selectable createNavigator() {
        // Maps Selectable onto article navigation: isActive means a next article exists, isChecked
        // means a previous one exists, toggle moves forward and reset moves back.
        return new Selectable() {
            @Override
            public boolean isActive() {
                final MainActivity ma = ActivityHolder.getActivity();
                if(isReady(ma)) {
                    // Example: with 5 articles, index 4 gives 4 < 4, which is false, so there is
                    // no next article; index 0 makes isChecked false.
                    return getSelectedIndex() < ma.getSymbolSource().getMultiFeedNewsList().getNewsList().size() - 1;
                } else {
                    return false;
                }
            }

            @Override
            public boolean isChecked() {
                final MainActivity ma = ActivityHolder.getActivity();
                if(isReady(ma)) {
                    return getSelectedIndex() > 0;
                } else {
                    return false;
                }
            }

            @Override
            public void toggle() {
                // The index is moved before loading, and the new index is used to read the list.
                selectedIndex++;
                loadPageForIndex("Next Article");
            }

            @Override
            public void reset() {
                selectedIndex--;
                loadPageForIndex("Prev Article");
            }

            public boolean isReady(MainActivity activity) {
                return activity != null && activity.getSymbolSource() != null && activity.getSymbolSource().getMultiFeedNewsList() != null && activity.getSymbolSource().getMultiFeedNewsList().getNewsList()!= null;
            }

            private void loadPageForIndex(String tag) {
                // Reads the item at the already-moved index from the shared news list; it does not
                // check isReady first.
                FeedNewsItem item = (FeedNewsItem) ActivityHolder.getActivity().getSymbolSource().getMultiFeedNewsList().getNewsList().get(getSelectedIndex());

                if (item != null) {
                    // setUrl marks a load as pending, and resetArticle then triggers the load
                    // through the action callback.
                    applyItemToFragment(item, PhoneWebviewerFragment.this);

                    resetArticle();

                    // Marks the article read on a separate thread, so this call returns without
                    // waiting for it.
                    runFlagAsync(item);

                    try {
                        URI uri = new URI(item.getNewsItem().getUrl());
                        // Logs the direction tag followed directly by the URL's host; a URL that
                        // can't be parsed is only printed, and the page still loads.
                        Analytics.logEvent("PhoneWebViewer", "loadPageForIndex", tag + uri.getHost());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }

            public void runFlagAsync(final FeedNewsItem item) {
                new Thread() {
                    public void run() {
                        setItemFlag(item);
                    }
                }.start();
            }

            private void setItemFlag(FeedNewsItem item) {
                item.getNewsItem().setRead(true);
            }

            public void applyItemToFragment(FeedNewsItem item, PhoneWebviewerFragment f) {
                f.setUrl(item.getNewsItem().getUrl());
                f.setTitle2(item.getNewsItem().getTitle());
            }
        };
    }

    /**
     * Blanks the main web view and reapplies the reader preference.
     */
    public void resetArticle() {
        // Blanks the page first so the old article is not shown while the new one loads, then runs
        // the action callback set by setupWebViewLoading.
        articleReader.getMainWebView().loadUrl("about:blank");
        articleReader.applyReaderPreference();
        articleReader.getActionCallback().call();
    }

    public void setNavigator(Selectable nav) {
        this.articleNavigator = nav;
    }

    public void setUrl(String s) {
        // Only sets the flag; the load happens in onCreateView or through resetArticle.
        pendingUrlLoad = true;
        this.url = s;
    }

    public void setTitle2(String s) {
        this.title = s;
        if(rootView != null) {
            // Before the view exists only the field is set; onCreateView shows it later.
            TextView titleView = (TextView) rootView.findViewById(ViewIds.articleTitle);
            titleView.setText(title);
        }
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void setupNavigation() {
        // An injected navigator wins; otherwise one is built only when the article's index in the
        // list is known.
        if (articleNavigator != null) {
            articleReader.setNavigationControls(articleNavigator);
        } else {
            if (selectedIndex != -1) {
                articleReader.setNavigationControls(createNavigator());
            }
        }

        articleReader.setForwardButton(rootView.findViewById(ViewIds.forwardNavButton));
        articleReader.setBackButton(rootView.findViewById(ViewIds.backNavButton));
    }

    public void setupWebViewLoading(final WebView webview) {
        PhoneWebviewerFragment self = this;
        // The web view is captured when this is called, so the callback keeps loading into that
        // same view.
        articleReader.setActionCallback(() -> self.loadArticle(webview));
    }

    public void setupBackButton() {
        PhoneWebviewerFragment self = this;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Back pops this fragment off the parent fragment manager.
                self.openNavigation(v);
            }
        };
        rootView.findViewById(ViewIds.backButton).setOnClickListener(onClickListener);
    }

    public void setupShareButton() {
        PhoneWebviewerFragment self = this;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                self.shareUrl(v);
            }
        };
        rootView.findViewById(ViewIds.shareButton).setOnClickListener(onClickListener);
    }

    /**
     * Shows the banner ad placements and installs the purchase listener.
     */
    public void setupAds() {
        // Banner ads and the purchase listener both use the same container, view and placeholder
        // IDs.
        AdHelper.setupBannerAdsInView("phoneWebViewer",
                this.rootView,
                ViewIds.bannerAdContainer,
                ViewIds.bannerAdView,
                ViewIds.bannerAdPlaceholder,
                null);

        // The returned listener is kept so onDestroyView can remove it from AdHelper.
        adListener = AdHelper.setupPurchaseListener("phoneWebViewer",
                this.rootView,
                ViewIds.bannerAdContainer,
                ViewIds.bannerAdView,
                ViewIds.bannerAdPlaceholder,
                null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the viewer is shown, a back press goes to it first (web history, fullscreen video).
        ((MainActivity) getActivity()).setBackPressHandler(this);
    }

    @Override
    public void onPause() {
        ((MainActivity) getActivity()).setBackPressHandler(null);
        boolean isSpeaking = StockSpyApp.getInstance().getServices().isPlaying();
        // Speech can keep playing after the viewer leaves, so a snackbar shows for 5000 ms with a
        // Stop action that stops it.
        if(isSpeaking) {
            String speechHelpMessage = AppProperties.getStringOrDefault("Speech.stillPlayingHelpMessage","Speech Controls in Notifications...");
            Snackbar snackbar = Snackbar.make(ActivityHolder.getActivity().getDetailContainer(), speechHelpMessage, 5000);
            snackbar.setAction("Stop", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStopSpeech(v);
                }
            });
            snackbar.show();
        }
        super.onPause();
    }

    @Override
    public void onCleanup() {
        // Resets the main web view on pop only when the property is on; by default the page is
        // left as it is.
        final boolean stopSpeech = AppProperties.getBoolean("PhoneWebviewer.stopReaderOnCleanup",false);
        if(stopSpeech) {
            articleReader.resetMainWebView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AdHelper.removeObserver(adListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            this.url = savedInstanceState.getString("url");

            this.title = savedInstanceState.getString("title");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The URL and title are saved even when null; the index is saved only when it is known,
        // and the reader helper adds its own state when it exists.
        outState.putString("url", url);
        outState.putString("title",title);
        outState.putBoolean("useCachedWebview", true);
        if(selectedIndex != -1) {
            outState.putInt("lastSelectedIndexPath", selectedIndex);
        }

        if(articleReader != null) {
            articleReader.saveState(outState);
        }
    }

    private void configureWebViewSettings(WebView webview) {
        // Applied to both the main and reader web views, with JavaScript, DOM storage and pinch
        // zoom on, and the on-screen zoom controls hidden.
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setJavaScriptEnabled(true);

        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
    }

    private boolean isCacheViewsEnabled() {
        // Caching is on unless the property turns it off.
        return AppProperties.getBoolean("PhoneWebviewer.cacheViews",true);
    }

    public static boolean shouldOpenInExternalBrowser() {
        // The stored value is used if present; otherwise the ".default" property is used, and
        // otherwise false.
        return AppProperties.getBoolean("PhoneWebviewer.openArticlesInExternalBrowser",AppProperties.getBoolean("PhoneWebviewer.openArticlesInExternalBrowser.default",false));
    }

    public static boolean shouldUseReaderAutomatically() {
        // As above: the stored value wins, and the ".default" property supplies the fallback.
        return AppProperties.getBoolean("PhoneWebviewer.useReaderAutomatically", AppProperties.getBoolean("PhoneWebviewer.useReaderAutomatically.default",false));
    }

    public static void setOpenArticlesInExternalBrowser(boolean openArticlesInExternalBrowser) {
        AppProperties.setBoolean("PhoneWebviewer.openArticlesInExternalBrowser",openArticlesInExternalBrowser);
    }

    public static void setUseReaderAutomatically(boolean useReaderAutomatically) {
        AppProperties.setBoolean("PhoneWebviewer.useReaderAutomatically",useReaderAutomatically);
    }

    public void setReaderEnabled(boolean readerEnabled) {
        this.readerEnabled = readerEnabled;
    }

    /**
     * Passes back presses on to the reader helper.
     */
    @Override
    public boolean onBackPressed() {
        // Returns false when there is no helper yet, so the activity handles the back press
        // itself.
        return articleReader != null && articleReader.onBackPressed();
    }
}
