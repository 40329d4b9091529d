/*
 * Shows a web article either as the live page or as an extracted reader view, using two WebViews:
 * the main one loads the page, and this object, registered in both views as the JavaScript bridge
 * "callback", injects bundled Readability.js and MakeReadable.js to pull out the article. The
 * extracted article is filled into an asset HTML template and loaded into the reader view. A
 * ReaderState machine tracks each attempt: setState notifies the listener and posts
 * applyReaderState to the UI thread, which swaps view, HUD and switch-label visibility. Extraction
 * is started by page-finish callbacks, a repeating ready-state checker and the switch button, and
 * delayed timers either give up with NoReader or force display. The same object also drives the
 * text-to-speech buttons through the app's services and fullscreen video for both views.
 */
package com.fennevel;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.format.Analytics;

import callback.ActionCallback;

import chrome.FullscreenChromeClient;

import app.feed.AppProperties;

import app.core.ActivityHolder;
import app.core.JsonConverter;

import ioutil.IoUtils;

import app.data2.Selectable;

import app.text.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import name.cpr.VideoEnabledWebView;

public class WebReaderHelper implements MainActivity.BackPressHandler {
    private static final String TAG = "WebReaderHelper";
    /**
     * Timings come from AppProperties, with the second argument as the default in milliseconds.
     * minTryShowIntervalMs throttles loadingReadyStateJS, forceSwitchTimeoutMs delays
     * forceDisplayAfterTimeout, readerTimeoutMs bounds scheduleLoadTimeout, and the last two pace
     * readyStateChecker.
     */
    private static final int minTryShowIntervalMs = AppProperties.getInt("WebReaderHelper.minimumTimeBetweenTryshowreader", 100);
    private static final int forceSwitchTimeoutMs = AppProperties.getInt("WebReaderHelper.forceSwitchReaderTimeout", 3000);
    private static final int readerTimeoutMs = AppProperties.getInt("WebReaderHelper.readerTimeout", 5000);
    private static final int readyStateCheckIntervalMs = AppProperties.getInt("WebReaderHelper.readyStateCheckerInterval", 200);
    private static final int readyStateInitialDelayMs = AppProperties.getInt("WebReaderHelper.readyStateCheckerInitialDelay", 500);
    /**
     * Built lazily by getTryShowReaderJs and shared by all instances; loadPage may fill it from a
     * background thread.
     */
    private static String cachedTryShowJs;
    /**
     * Text handed to speech playback. loadPage resets it to null, and setTextContentJS only fills
     * it while it is null, so the first text reported for a page wins.
     */
    private String articleText;
    private View backButton;
    private View hudView;
    private ProgressBar loadProgressBar;
    private VideoEnabledWebView readerWebView;
    private VideoEnabledWebView mainWebView;
    private Selectable navigationControls;
    private Button switchButton;
    private View pauseButton;
    private View playButton;
    private FullscreenChromeClient mainChromeClient;
    private FullscreenChromeClient readerChromeClient;
    private String speechLanguage;
    private View forwardButton;
    private View stopButton;
    private View speakButton;

    /**
     * Normal automatic flow is Start, then Requested (script injected), Loaded (reader HTML
     * rendered), then Displayed. Allowed shows the live page with the reader available, NoReader
     * means extraction failed or timed out, and Disabled means the reader is switched off.
     */
    public enum ReaderState {
        Disabled,
        Allowed,
        Start,
        Requested,
        Loaded,
        DisplayRequested,
        Displayed,
        NoReader
    }

    public interface ReaderStateListener {
        void onStateChanged(ReaderState oldState, ReaderState newState);
    }

    /**
     * Set by the switch button before it is handled. It is cleared when the state reaches
     * NoReader, Displayed or Disabled, and a NoReader reached while it is set shows a toast.
     */
    protected boolean readerRequestedByUser;
    private ReaderState state;
    private String readerHtml;
    private ActionCallback actionCallback;
    private String currentPageUrl;
    private boolean skipAutoReader;
    /**
     * Time of the last injection made by loadingReadyStateJS, used to throttle repeated calls.
     */
    private Date lastTryShowTime;
    private boolean readerFlag;
    /**
     * Incremented once per successful extraction. Each delayed forced display captures the value,
     * so only the newest extraction can force display.
     */
    private int articleFoundCount;
    private ReaderStateListener stateListener;
    // Keeps retrying the reader script while the page is still in a reader load state
    private Runnable readyStateChecker = new Runnable() {
        @Override
        public void run() {
            if (inReaderLoadState()) {
                Log.i(TAG, "readyStateChecker: About to call tryShowReader...");
                runJsOnMainView(getTryShowReaderJs());
            } else {
                Log.i(TAG, "readyStateChecker: Left START state");
            }
            // The follow-up is posted whether or not this run injected, but checkAgain only
            // repeats while the state is Start or Requested, so the loop stops by itself. With the
            // 200 ms default the script is re-injected about five times a second during loading.
            // new Handler() binds to the calling thread's Looper.
            new Handler().postDelayed(() -> checkAgain(), readyStateCheckIntervalMs);
        }

        private void checkAgain() {
            if (inReaderLoadState()) {
                Log.i(TAG, "Checking again: readyStateChecker");
                readyStateChecker.run();
            }
        }
    };

    /**
     * The script logs the body size and runs a close-link probe that can be overridden by
     * property; the probe reports to closeCtaDetected. Then come both library scripts, and a final
     * guard that calls readableArticleJS only while Java is still loading and the body has
     * children. If an asset fails to read, readAsset yields an empty string and that result is
     * cached and never retried.
     */
    public static String getTryShowReaderJs() {
        if(cachedTryShowJs == null) {
            Log.i(TAG, "getTryShowReaderJS loading...");
            String readability = readAsset("Readability.js");
            String makeReadable = readAsset("MakeReadable.js");
            cachedTryShowJs = "callback.logJS('From JS: Trying to make readbable... body children length ' + document.body.children.length);" +
                            "\n" + AppProperties.getStringOrDefault("closeYahooCta", "var closeCta = document.getElementById(\"close_cta\");\n" +
                    "if(closeCta != null) {\n" +
                    "  callback.closeCtaDetected(closeCta.getAttribute(\"href\"));\n" +
                    "}\n\n") + readability + "\n" +
                    makeReadable +
                    "\nif(callback.inReaderLoadState() && document.body.children.length > 0) {" +
                    "  callback.readableArticleJS(makeReadableArticle(), document.readyState); }";
            Log.i(TAG, "getTryShowReaderJS done.");
        }

        return cachedTryShowJs;
    }

    /**
     * setState runs before any views are bound. This works because applyReaderState null-checks
     * the switch button, both web views and the HUD on the Disabled path, and touches the progress
     * bar only for Displayed. Any speech is stopped, and this object is registered for playback
     * state changes.
     */
    public WebReaderHelper() {
        setState(ReaderState.Disabled);
        setReaderFlag(true);
        StockSpyApp.getInstance().getServices().stop();
        WebReaderHelper self = this;
        StockSpyApp.getInstance().getServices().setStateListener((oldState, newState) -> {
            self.onPlaybackStateChanged(oldState, newState);
        });
    }

    /**
     * Reads the whole asset as UTF-8 from the current activity's AssetManager. An IOException is
     * printed and turned into an empty string, so callers never receive null.
     */
    private static String readAsset(String asset) {
        AssetManager assets = ActivityHolder.getActivity().getAssets();
        try {
            InputStream open = assets.open(asset);
            StringWriter output = new StringWriter();
            IoUtils.copy(open, output, Charset.forName("UTF-8"));
            IoUtils.close(open);
            return output.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * True when no reader load or display is in progress. onBackPressed uses it to decide whether
     * back may navigate the main WebView's history.
     */
    private boolean isReaderEligible() {
        return Arrays.asList(ReaderState.Disabled, ReaderState.NoReader, ReaderState.Allowed).contains(getState());
    }

    /**
     * Reached from closeCtaDetected on the UI thread. actionCallback must have been set, because
     * it is called without a null check.
     */
    private void abortLoadAndNotify() {
        getMainWebView().stopLoading();
        getActionCallback().call();
    }

    /**
     * Promotes only Loaded to Displayed, so a state the user has since changed, for example to
     * Allowed, is left alone.
     */
    private void displayIfLoaded() {
        if(getState() == ReaderState.Loaded) {
            setState(ReaderState.Displayed);
        }
    }

    private void scheduleDisplayCheck() {
        WebReaderHelper self = this;
        ActivityHolder.getActivity().runOnUiThread(() -> {
            self.displayIfLoaded();
        });
    }

    /**
     * The button views are used as named. While Playing, the view given to setPlayButton (whose
     * click pauses) and stop are shown. While Paused, the view given to setPauseButton (whose
     * click resumes) and stop are shown. Stopped falls back to updateSpeakVisibility.
     */
    private void updatePlaybackControls(PlaybackController.PlayerState newState) {
        if (newState == PlaybackController.PlayerState.Playing) {
            speakButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
        } else if (newState == PlaybackController.PlayerState.Paused) {
            speakButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        } else if (newState == PlaybackController.PlayerState.Stopped) {
            updateSpeakVisibility();
        }

    }

    /**
     * Playback callbacks may arrive off the UI thread, so the view changes are posted to it.
     */
    private void onPlaybackStateChanged(PlaybackController.PlayerState oldState, PlaybackController.PlayerState newState) {
        WebReaderHelper self = this;
        ActivityHolder.getActivity().runOnUiThread(() -> {
            self.updatePlaybackControls(newState);
        });
    }

    /**
     * Stops the live page so it does not keep loading behind the reader. The state stays Requested
     * until the reader page reports readerArticleRenderedJS.
     */
    private void onReadableArticleReady(String html) {
        getMainWebView().stopLoading();
        Log.i(TAG, "readableArticleJS: readableArticleJS ~ readyState displaying reader content");
        loadHtmlIntoView(html, readerWebView);
    }

    /**
     * Forces display only if no newer extraction has happened and the reader reached Loaded.
     * Example: extraction 1 captures count 1; if extraction 2 arrives within 3000 ms the count
     * becomes 2, so the first timer does nothing and only the second can force. If the state never
     * left Requested, scheduleLoadTimeout handles it instead.
     */
    private void forceDisplayAfterTimeout(int renderCount, String html) {
        boolean force = (renderCount == articleFoundCount) && (getState() == ReaderState.Loaded);

        if(force) {
            Log.i(TAG, "WARNING: Forcing mark as displayed after timeout!");
            setState(ReaderState.Displayed);
            loadHtmlIntoView(html, readerWebView);
        }
    }

    private void markReaderRendered() {
        setState(ReaderState.Loaded);
    }

    /**
     * Runs on the UI thread after setState. The first branch reads the current state rather than
     * newState, so a later change that lands before this runs is what gets shown. Start and
     * Requested hide both views behind the HUD, Loaded shows the reader, and Allowed stops speech
     * and shows the page. Displayed shows the reader, while NoReader and Disabled show the page.
     * DisplayRequested only refreshes the label.
     */
    private void applyReaderState(ReaderState newState) {
        refreshSwitchLabel();

        if(inReaderLoadState()) {
            setWebViewVisible(readerWebView, false);
            setWebViewVisible(getMainWebView(), false);
            showHudView();
        } else if(newState == ReaderState.Loaded) {
            setWebViewVisible(readerWebView, true);
            setWebViewVisible(getMainWebView(), false);
            hideHudView();
        } else if(newState == ReaderState.Allowed) {
            StockSpyApp.getInstance().getServices().stop();
            setWebViewVisible(readerWebView, false);
            setWebViewVisible(getMainWebView(), true);
            hideHudView();
        } else if(newState == ReaderState.NoReader || newState == ReaderState.Displayed || newState == ReaderState.Disabled) {
            readerRequestedByUser = false;
            boolean showReader = newState == ReaderState.Displayed;

            if (showReader) {
                loadProgressBar.setVisibility(View.GONE);
                Analytics.logEvent("WebReader", "WebReaderDisplayed", "Reader");
            } else {
                Analytics.logEvent("WebReader", "WebReaderDisplayed", "Web");
            }

            setWebViewVisible(readerWebView, showReader);
            setWebViewVisible(getMainWebView(), !showReader);
            hideHudView();
        }
    }

    /**
     * Called by setArticleText once text is available, so the speak controls are refreshed.
     */
    private void onBackButtonClickedOrStop() {
        updateSpeakVisibility();
    }

    /**
     * Resets the navigation controls and then refreshes both buttons' enabled state.
     */
    private void onBackButtonClicked(View v) {
        navigationControls.reset();
        updateNavButtons();
    }

    private void onForwardButtonClicked(View v) {
        navigationControls.toggle();
        updateNavButtons();
    }

    private static void loadHtmlIntoView(String html, WebView view) {
        view.loadDataWithBaseURL("file:///android_asset/" + new Date().getTime(), html, "text/html", "UTF-8", null);
    }

    /**
     * evaluateJavascript must run on the UI thread, while bridge methods run on a WebView
     * background thread, so every injection goes through this post. The script's result is
     * discarded.
     */
    private static void runJavascriptOnUi(String script, WebView view) {
        ActivityHolder.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Entering fullscreen sets fullscreen and keep-screen-on flags and dims system bars. Leaving
     * clears both flags and restores visible system UI.
     */
    private void installFullscreenListener(FullscreenChromeClient webView) {
        webView.setFullscreenListener(new FullscreenChromeClient.FullscreenListener() {
            // Toggle fullscreen window flags while a video is shown fullscreen
            @Override
            public void onFullscreenChanged(boolean fullscreen) {
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getHostWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getHostWindow().setAttributes(attrs);
                    getHostWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    WindowManager.LayoutParams attrs = getHostWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getHostWindow().setAttributes(attrs);
                    getHostWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
    }

    private void updateNavButtons() {
        backButton.setEnabled(navigationControls.isChecked());
        forwardButton.setEnabled(navigationControls.isActive());
    }

    /**
     * Reader content counts as showing only once it reached Loaded or Displayed for a known page
     * URL. This gates the speak button.
     */
    private boolean isReaderShowing() {
        return currentPageUrl != null && (state == ReaderState.Displayed || state == ReaderState.Loaded);
    }

    public ReaderState getState() {
        return state;
    }

    /**
     * INVISIBLE rather than GONE keeps each view's layout space while it is hidden.
     */
    public void setWebViewVisible(WebView webView, boolean visible) {
        if(webView != null) {
            webView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public ActionCallback getActionCallback() {
        return actionCallback;
    }

    public void showHudView() {
        if (getHudView() != null) {
            getHudView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the controls to the idle layout: pause, play and stop are always hidden, and speak is
     * shown only while the reader is showing. Otherwise playback is stopped. speakButton and the
     * other button views must already be set.
     */
    public void updateSpeakVisibility() {
        boolean speaking = isReaderShowing();

        if (!speaking) {
            StockSpyApp.getInstance().getServices().stop();
        }

        speakButton.setVisibility(speaking ? View.VISIBLE : View.GONE);
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
    }

    protected Window getHostWindow() {
        return ActivityHolder.getActivity().getWindow();
    }

    public void onSpeakClicked(Object object) {
        speakArticle();
    }

    /**
     * Turns null into an empty string, so template substitution never inserts the text "null".
     */
    public String toStringSafe(Object object) {
        if (object == null) {
            return "";
        } else {
            return object.toString();
        }
    }

    public void resetMainWebView() {
        StockSpyApp.getInstance().getServices().stop();
        mainWebView.loadUrl("about:blank");
    }

    public void hideHudView() {
        if (getHudView() != null) {
            getHudView().setVisibility(View.GONE);
        }
    }

    /**
     * The label names the current mode. It reads "Web" for Allowed and NoReader, and "Reader" for
     * every other state, including Disabled and the load states.
     */
    public void updateSwitchLabel() {
        if(getSwitchButton() == null) {
            return;
        }

        boolean webOn = getState() == ReaderState.Allowed || getState() == ReaderState.NoReader;
        String title = webOn ? "Web" : "Reader";

        if (!title.equals(getSwitchButton().getText())) {
            getSwitchButton().setText(title);
        }
    }

    /**
     * Any load or display in progress drops back to the live page, and leaving Displayed also runs
     * the action callback. Otherwise a new attempt starts: Start, then immediately Requested
     * inside startReaderLoad, so the listener sees two transitions. A timeout is then armed for
     * the current page URL.
     */
    public void onSwitchButtonClicked(Object object) {
        //if the content was requested but not yet ready, stop the request
        if(Arrays.asList(ReaderState.Start, ReaderState.Requested, ReaderState.Loaded, ReaderState.DisplayRequested).contains(getState())) {
            setState(ReaderState.Allowed);
        } else if(getState() == ReaderState.Displayed) {
            setState(ReaderState.Allowed);
            getActionCallback().call();
        } else {
            //otherwise, start the process again
            setState(ReaderState.Start);
            startReaderLoad();
            scheduleLoadTimeout(currentPageUrl);
        }
    }

    /**
     * Moving to Requested before injecting stops webViewDidFinishLoad_ReadStateJS and
     * loadingReadyStateJS, which act only in Start, from starting a second attempt.
     */
    public void startReaderLoad() {
        setState(ReaderState.Requested);
        runJsOnMainView(getTryShowReaderJs());
    }

    /**
     * The host is taken from the main view's current URL, not the url argument. Pages on the
     * matched host get a property-overridable cleanup script. All others get a script that reports
     * readyState and body child count back to webViewDidFinishLoad_ReadStateJS and strips
     * target=_blank so links stay in this view. A URL that cannot be parsed skips both.
     */
    public void onPageLoadFinished(WebView view, String url) {
        Log.i(TAG, "webViewDidFinishLoad! " + url);
        try {
            URL urlParts = new URL(getMainWebView().getUrl());
            boolean isReadability = urlParts.getHost().indexOf("readability.com") > -1;

            if (isReadability) {
                String javascript = AppProperties.getStringOrDefault("readabilityPageCleanupJS", "$('#nav-home').remove();$('#nav-share').remove();$('footer').remove();");
                runJsOnMainView(javascript);
            } else {
                if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "webViewDidFinishLoad: " + url);

                String replaceTargetJS = AppProperties.getStringOrDefault("WebReaderHelper.finishedLoadingJS", "callback.webViewDidFinishLoad_ReadStateJS(document.readyState, document.body.children.length);\n" +
                        "var d = document.getElementsByTagName('a');\n" +
                        "for (var i = 0; i < d.length; i++) {\n" +
                        "\tif (d[i].getAttribute('target') == '_blank') {\n" +
                        "\t\td[i].removeAttribute('target');\n" +
                        "\t}\n" +
                        "}\n");
                runJsOnMainView(replaceTargetJS);
            }
        } catch (MalformedURLException e) {
        }
    }

    /**
     * Reached from readerLoadedJS. If the state is Loaded, it waits 100 ms and then posts
     * displayIfLoaded to the UI thread, which rechecks the state before promoting it.
     */
    public void markReaderLoaded() {
        Log.i(TAG, "markReaderLoaded state:" + getState());

        if(getState() == ReaderState.Loaded) {
            WebReaderHelper self = this;
            new Handler().postDelayed(()-> self.scheduleDisplayCheck(), 100);
        }
    }

    public void onProgressUpdate(WebView view, int newProgress) {
    }

    /**
     * Stores HUD and main view visibility under two keys. hudView and the main view must be set.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean("hudVisible", hudView.getVisibility() == View.VISIBLE);
        outState.putBoolean("webVisible", getMainWebView().getVisibility() == View.VISIBLE);
    }

    /**
     * Both the config flag and the user flag default to true when absent.
     */
    public boolean isReaderEnabled() {
        return (isReaderAllowedByConfig() && AppProperties.getBoolean("article.readerEnabledUser", true));
    }

    public void speakArticle() {
        if (articleText != null) {
            StockSpyApp.getInstance().getServices().startSpeaking(articleText, speechLanguage);
        }
    }

    public void runJsOnMainView(String javascript) {
        runJavascriptOnUi(javascript, getMainWebView());
    }

    public void setSkipAutoReader(boolean enabled) {
        this.skipAutoReader = enabled;
    }

    /**
     * Called by the injected probe when the close element exists. It aborts the page load and runs
     * the action callback on the UI thread.
     */
    @JavascriptInterface
    public void closeCtaDetected(String href) {
        WebReaderHelper self = this;

        ActivityHolder.getActivity().runOnUiThread(() -> {
            self.abortLoadAndNotify();
        });
    }

    public void setHudView(View hudView) {
        this.hudView = hudView;
    }

    public void setNavigationControls(Selectable navigationControls) {
        this.navigationControls = navigationControls;
    }

    public void setLoadProgressBar(ProgressBar loadProgressBar) {
        this.loadProgressBar = loadProgressBar;
    }

    /**
     * The field is assigned before the equality check, so setting the same state again notifies
     * nobody and redraws nothing. The listener runs synchronously on the caller's thread, which
     * may be the bridge thread, while the view update is posted to the UI thread.
     */
    public void setState(ReaderState newValue) {
        ReaderState oldValue = this.state;
        this.state = newValue;

        if(oldValue == newValue) {
            return;
        }

        if(stateListener != null) {
            stateListener.onStateChanged(oldValue, newValue);
        }

        if (readerRequestedByUser && newValue == ReaderState.NoReader) {
            readerRequestedByUser = false;
            Toast.makeText(mainWebView.getContext(), "Reader unavailable for this article", Toast.LENGTH_SHORT).show();
        }

        Log.i(TAG, "setReaderState " + newValue);
        WebReaderHelper self = this;
        ActivityHolder.getActivity().runOnUiThread(() -> {
            self.applyReaderState(newValue);
        });
    }

    public void setStateListener(ReaderStateListener readerStateListener) {
        this.stateListener = readerStateListener;
    }

    public void setActionCallback(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    /**
     * Exposed to the injected script so it can skip reporting once Java has left Start or
     * Requested.
     */
    @JavascriptInterface
    public boolean inReaderLoadState() {
        ReaderState configValue = getState();
        return (configValue == ReaderState.Start || configValue == ReaderState.Requested);
    }

    public void setReaderFlag(boolean readerFlag) {
        this.readerFlag = readerFlag;
    }

    /**
     * Only non-null text refreshes the speak controls. The null set by loadPage leaves them as
     * they are.
     */
    public void setArticleText(String articleText) {
        this.articleText = articleText;
        WebReaderHelper self = this;

        if (articleText != null) {
            ActivityHolder.getActivity().runOnUiThread(() -> {
                self.onBackButtonClickedOrStop();
            });
        }
    }

    public void setSpeechLanguage(String speechLanguage) {
        this.speechLanguage = speechLanguage;
    }

    /**
     * Acts only in Start, and is throttled. With the 100 ms default, a call 60 ms after the last
     * injection is skipped, while one 150 ms after runs and resets lastTryShowTime.
     */
    @JavascriptInterface
    public void loadingReadyStateJS(String readyState) {
        if(Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "loadingReadyStateJS: " + readyState);

        if(getState() == ReaderState.Start) {
            if (lastTryShowTime == null || lastTryShowTime.before(new Date(new Date().getTime() - minTryShowIntervalMs))) {
                lastTryShowTime = new Date();
                runJsOnMainView(getTryShowReaderJs());
            } else {
                Log.i(TAG, "loadingReadyStateJS: lastTryShowReader isn't old enough! Skipping...");
            }
        }
    }

    @JavascriptInterface
    public void logJS(String message) {
        Log.i(TAG, String.format("UIWebView console: %s", message));
    }

    public void onReaderHidden() {
        updateSpeakVisibility();
    }

    /**
     * Does nothing unless setNavigationControls was called first.
     */
    public void setBackButton(View view) {
        if (navigationControls != null) {
            backButton = view;
            WebReaderHelper self = this;
            view.setOnClickListener(v -> {
                self.onBackButtonClicked(v);
            });
            backButton.setEnabled(navigationControls.isChecked());
        }
    }

    /**
     * Order matters: a fullscreen video in either view is closed first. While a reader load or
     * display is in progress, back is left unhandled (false) for the caller. Otherwise the main
     * view's history is used when it can go back.
     */
    @Override
    public boolean onBackPressed() {
        if (mainChromeClient != null && mainChromeClient.isCustomViewShowing()) {
            mainChromeClient.onHideCustomView();
            return true;
        } else if (readerChromeClient != null && readerChromeClient.isCustomViewShowing()) {
            readerChromeClient.onHideCustomView();
            return true;
        } else if (!isReaderEligible()) {
            return false;
        } else if (mainWebView.canGoBack()) {
            mainWebView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The click pauses playback. updatePlaybackControls shows this view while playing.
     */
    public void setPlayButton(View view) {
        playButton = view;
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                StockSpyApp.getInstance().getServices().pause();
            }
        });
    }

    /**
     * A timer is armed only if a load is in progress at call time, so loadPage in Allowed state
     * arms none. When it fires after readerTimeoutMs, it gives up with NoReader only if still
     * loading the same page. For example, if loadPage moved to page B, page A's timer does
     * nothing. url must be non-null.
     */
    public void scheduleLoadTimeout(String url) {
        boolean timeoutLoadState = inReaderLoadState();
        Log.i(TAG, "addReaderLoadTimeout inReaderLoadState:" + timeoutLoadState);
        if(timeoutLoadState) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean isCurrentPage = url.equals(currentPageUrl);
                    boolean stillTimingOut = inReaderLoadState();
                    Log.i(TAG, "addReaderLoadTimeout LoadTimeout! state:" + getState()
                            + " inReaderLoadState:" + stillTimingOut);

                    if (stillTimingOut && isCurrentPage) {
                        Log.i(TAG, "Article reader timed out!!!");
                        setState(ReaderState.NoReader);
                    }
                }
            }, readerTimeoutMs);
        }
    }

    /**
     * The click resumes playback. This view is shown while paused.
     */
    public void setPauseButton(View view) {
        pauseButton = view;
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                StockSpyApp.getInstance().getServices().resume();
            }
        });
    }

    @JavascriptInterface
    public void readableArticleJS(String jsonString, String readyState) {
        Log.i(TAG, "readableArticleJS ~ readyState:" + readyState);

        if(inReaderLoadState()) {
            Object jsonRoot = JsonConverter.deserialize(jsonString);
            boolean mapFound = jsonRoot instanceof Map;
            Log.i(TAG, "readableArticleJS ~ mapFound: " + mapFound);

            if (mapFound) {
                articleFoundCount++;
                Log.i(TAG, "readableArticleJS: Article Found!");
                Map article = (Map)jsonRoot;
                String template = readAssetByName("aboutReader", "html");
                String rawDomain = toStringSafe(((Map)article.get("uri")).get("host"));
                String domain = rawDomain.startsWith("www.") ? rawDomain.substring(4) : rawDomain;
                String s = StringUtil.replace(template, "%MESSAGE%", "");
                s = StringUtil.replace(s, "%CONTENT%", toStringSafe(article.get("content")));
                s = StringUtil.replace(s, "%CREDITS%", toStringSafe(article.get("byline")));
                s = StringUtil.replace(s, "%TITLE%", toStringSafe(article.get("title")));
                String html = readerHtml = StringUtil.replace(s, "%DOMAIN%", domain);

                WebReaderHelper self = this;

                ActivityHolder.getActivity().runOnUiThread( () -> {
                    self.onReadableArticleReady(html);
                });

                int renderCount = articleFoundCount;

                new Handler(Looper.getMainLooper()).postDelayed(()-> {
                    self.forceDisplayAfterTimeout(renderCount, html);
                }, forceSwitchTimeoutMs);
            } else {
                if (readyState.equals("interactive")) {
                    setState(ReaderState.NoReader);
                }
            }
        }
    }

    /**
     * Also registered in the reader view, so the rendered reader page can report Loaded through
     * this method.
     */
    @JavascriptInterface
    public void readerArticleRenderedJS() {
        Log.i(TAG, "readerArticleRenderedJS: ");
        WebReaderHelper self = this;
        ActivityHolder.getActivity().runOnUiThread(()-> {
            self.markReaderRendered();
        });
    }

    @JavascriptInterface
    public void readerLoadedJS() {
        markReaderLoaded();
    }

    public boolean isReaderAllowedByConfig() {
        return AppProperties.getBoolean("article.allowReader", true);
    }

    public void setForwardButton(View view) {
        if (navigationControls != null) {
            forwardButton = view;
            WebReaderHelper self = this;
            view.setOnClickListener(v -> {
                self.onForwardButtonClicked(v);
            });
            forwardButton.setEnabled(navigationControls.isActive());
        }
    }

    /**
     * Keeps the first text per page; later reports are only logged.
     */
    @JavascriptInterface
    public void setTextContentJS(String textContent) {
        if (articleText == null) {
            setArticleText(textContent);
        } else {
            Log.i(TAG, textContent);
        }
    }

    /**
     * Speaks the given text at once without storing it in articleText.
     */
    @JavascriptInterface
    public void speakTextContentJS(String textContent) {
        StockSpyApp.getInstance().getServices().startSpeaking(textContent, speechLanguage);
    }

    /**
     * Blanks the main view before recording the new URL. A non-null URL then loads, arms a
     * timeout, warms the script cache on a background thread and starts ready-state polling. A
     * null URL leaves the view blank.
     */
    public void loadPage(String newPageUrl) {
        setArticleText(null);
        mainWebView.loadUrl("about:blank");
        this.currentPageUrl = newPageUrl;

        if(newPageUrl != null) {
            getMainWebView().loadUrl(newPageUrl);
            scheduleLoadTimeout(newPageUrl);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    getTryShowReaderJs();
                }
            }).start();

            startReadyStateChecks();
        }
    }

    /**
     * The flag is set before handling, so a resulting NoReader shows the toast.
     */
    public void setSwitchButton(Button view) {
        switchButton = view;
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readerRequestedByUser = true;
                onSwitchButtonClicked(this);
            }
        });
    }

    /**
     * Start does not inject by itself. Polling, ready-state reports and page-finish callbacks pick
     * it up.
     */
    public void applyReaderPreference() {
        if (isReaderEnabled()) {
            setState(PhoneWebviewerFragment.shouldUseReaderAutomatically() ? ReaderState.Start : ReaderState.Allowed);
        } else {
            setState(ReaderState.Disabled);
        }
    }

    /**
     * The first check runs after readyStateInitialDelayMs (500 ms by default), then repeats while
     * loading.
     */
    public void startReadyStateChecks() {
        Log.i(TAG, "checkReadyStateWhileLoading");
        new Handler().postDelayed(readyStateChecker, readyStateInitialDelayMs);
    }

    /**
     * Registers this object as "callback" so pages loaded in the reader view can reach the same
     * bridge methods.
     */
    public void bindReaderWebView(VideoEnabledWebView basicWebView, View fullscreenHolder, ViewGroup videoView) {
        readerWebView = basicWebView;
        readerWebView.addJavascriptInterface(this, "callback");
        readerChromeClient = new FullscreenChromeClient(fullscreenHolder, videoView);
        installFullscreenListener(readerChromeClient);
        readerWebView.setWebChromeClient(readerChromeClient);
    }

    public String readAssetByName(String fileName, String extension) {
        return readAsset(fileName + "." + extension);
    }

    public void setSpeakButton(View button) {
        speakButton = button;
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSpeakClicked(this);
                Analytics.logEvent("PhoneWebViewer", "SpeakContent", null);
            }
        });
    }

    /**
     * Starts extraction only from Start, with a non-empty body and readyState "interactive" or
     * "complete". startReaderLoad then moves to Requested, so later finish reports do not start it
     * again.
     */
    @JavascriptInterface
    public void webViewDidFinishLoad_ReadStateJS(String webViewState, int bodyChildren) {
        if(getState() == ReaderState.Start && bodyChildren > 0 && Arrays.asList("interactive", "complete").contains(webViewState)) {
            Log.i(TAG, "tryShowReader webViewDidFinishLoad_ReadStateJS, bodyChildCount:" + bodyChildren);
            startReaderLoad();
        }
    }

    public View getHudView() {
        return this.hudView;
    }

    public void setStopButton(View view) {
        stopButton = view;
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                StockSpyApp.getInstance().getServices().stop();
            }
        });
    }

    public WebView getMainWebView() {
        return mainWebView;
    }

    public void refreshSwitchLabel() {
        updateSwitchLabel();
    }

    public Button getSwitchButton() {
        return switchButton;
    }

    /**
     * Progress updates stop once the reader is Displayed, and the bar hides at 100.
     * loadProgressBar must be set before any progress arrives.
     */
    public void bindMainWebView(VideoEnabledWebView basicWebView, View fullscreenHolder, ViewGroup videoView) {
        mainWebView = basicWebView;
        mainWebView.addJavascriptInterface(this, "callback");
        mainChromeClient = new FullscreenChromeClient(fullscreenHolder, videoView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if(!(state == ReaderState.Displayed)) {
                    loadProgressBar.setProgress(progress);
                    loadProgressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
                    onProgressUpdate(view, progress);
                }
            }
        };
        installFullscreenListener(mainChromeClient);

        mainWebView.setWebChromeClient(mainChromeClient);
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only finish events for the view's current URL are handled, which filters out
                // stale events such as the about:blank load from loadPage.
                if (view != null && view.getUrl() != null && view.getUrl().equals(url)) {
                    onPageLoadFinished(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.stopLoading();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every legacy navigation is loaded in this same view.
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only main-frame navigations are redirected into this view. Subframe requests
                // return false, so WebView loads them itself.
                if (request.isForMainFrame()) {
                    view.loadUrl(request.getUrl().toString());
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }
        });
    }
}
