/*
 * Wires a WebView to a set of optional toolbar views and a progress bar, keeping them in step with
 * page navigation. A caller injects the WebView, the views and an optional PageListener through
 * the setters, then calls setup, which configures WebView settings, installs a WebViewClient and
 * attaches click handlers. The client's page start, finish and error callbacks toggle the progress
 * bar, forward start and error events to the PageListener, and call updateButtons. That call makes
 * back, forward, reload and menu reflect the history and whether a URL is loaded. The menu button
 * opens a dialog of page actions that reach the hosting activity through the WebView's context.
 */
package app.browser;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fennevel.MainActivity;

import app.feed.AppProperties;

public class BrowserController {
    private WebView webView;
    private PageListener pageListener;

    private ProgressBar progressBar;
    private View backButton;
    private View forwardButton;
    private View reloadButton;
    private View stopButton;
    private View menuButton;

    /**
     * Assumes the WebView was created with a MainActivity context; any other context makes this
     * cast throw ClassCastException.
     */
    private MainActivity getActivity () {
        return (MainActivity) getWebView().getContext();
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public View getBackButton() {
        return backButton;
    }

    public View getForwardButton() {
        return forwardButton;
    }

    public View getMenuButton() {
        return menuButton;
    }

    public View getReloadButton() {
        return reloadButton;
    }

    public View getStopButton() {
        return stopButton;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Navigates history and refreshes button state at once; the page callbacks refresh it again
     * when loading starts or finishes.
     */
    public void goBack () {
        getWebView().goBack();
        updateButtons();
    }

    public void goForward () {
        getWebView().goForward();
        updateButtons();
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setBackButton(View backButton) {
        this.backButton = backButton;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setForwardButton(View forwardButton) {
        this.forwardButton = forwardButton;
    }

    public void setMenuButton(View menuButton) {
        this.menuButton = menuButton;
    }

    public void setReloadButton(View reloadButton) {
        this.reloadButton = reloadButton;
    }

    public void setStopButton(View stopButton) {
        this.stopButton = stopButton;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * Must run after setWebView and setProgressBar, because it and the client callbacks use both
     * without null checks, while each button is optional. Calling it again replaces the client and
     * click listeners rather than adding more.
     */
    public void setup () {
        getWebView().getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Lets page script open windows without a user gesture.
        getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        getWebView().getSettings().setJavaScriptEnabled(true);
        getWebView().getSettings().setDomStorageEnabled(true);

        getWebView().getSettings().setSupportZoom(true);
        getWebView().getSettings().setBuiltInZoomControls(true);
        // Wide viewport together with built-in zoom lets pages lay out at their declared viewport
        // width and be pinch-zoomed.
        getWebView().getSettings().setUseWideViewPort(true);

        // handleTouch returns false, so the WebView still receives and handles every touch after
        // the focus request.
        getWebView().setOnTouchListener((view, event) -> handleTouch(view, event));
        getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar is hidden on both finish and error, so it does not stay visible after a
                // load ends either way.
                getProgressBar().setVisibility(View.GONE);
                updateButtons();
            }

            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The listener is optional; when set, it hears about starts and errors but not
                // about finishes.
                if (pageListener != null) {
                    pageListener.onPageStarted2(view, url, favicon);
                }
                getProgressBar().setVisibility(View.VISIBLE);
                updateButtons();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);
                if (pageListener != null) {
                    pageListener.onReceivedError2(view, errorCode, description, failingUrl);
                }
                getProgressBar().setVisibility(View.GONE);
                updateButtons();
            }
        });

        // Each toolbar view is optional; a null one simply gets no handler.
        if (getBackButton() != null) {
            getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        if (getForwardButton() != null) {
            getForwardButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goForward();
                }
            });
        }
        if (getStopButton() != null) {
            getStopButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getWebView().stopLoading();
                }
            });
        }
        if (getReloadButton() != null) {
            getReloadButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getWebView().reload();
                }
            });
        }
        if (getMenuButton() != null) {
            getMenuButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBrowserActions();
                }
            });
        }
        // Initial sync: before any page loads, getUrl() is null, so reload and menu start disabled
        // and back and forward follow the empty history.
        updateButtons();
    }

    // Gives the touched view focus so the page can receive keyboard input
    private static boolean handleTouch (View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            if (!v.hasFocus()) {
                v.requestFocus();
            }
        }
        return false;
    }

    /**
     * Each item's position in this array is the index tested in the click handler below, so
     * reordering or inserting entries means renumbering those branches.
     */
    public void showBrowserActions () {
        final CharSequence[] items = {
                "Mail Link to this Page",
                "Open in External Browser",
                "Homepage",
                "Use Current as Homepage",
                "Google Search",
                "Bing Search"
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
        builder.setTitle("Browser Actions");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                WebView webView = getWebView();
                if (index == 0) {
                    // Shares the current URL as plain text through a chooser; only this launch is
                    // guarded, and a missing handler is only logged.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                    try {
                        getActivity().startActivity(Intent.createChooser(intent, "Send mail..."));
                    }
                    catch (ActivityNotFoundException exc) {
                        Log.e("STD", "No email client installed", exc);
                    }
                }
                else if (index == 1) {
                    // Hands the current URL to whichever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
                    getActivity().startActivity(intent);
                }
                else if (index == 2) {
                    // Going home delegates to the activity's detail panel refresh instead of
                    // loading a URL here.
                    getActivity().refreshDetailPanel();
                }
                else if (index == 3) {
                    // Saves the current URL under the browser.startpage property.
                    AppProperties.setString("browser.startpage", webView.getUrl());
                }
                else if (index == 4) {
                    // Indexes 4 and 5 open a fixed search start page through the activity's in-app
                    // link handling.
                    getActivity().openLinkInApp("https://www.google.com");
                }
                else if (index == 5) {
                    getActivity().openLinkInApp("https://www.bing.com");
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reload and menu depend only on getUrl() being non-null, and the share, external-open and
     * set-homepage actions read that same URL, so when the dialog is opened from the menu button a
     * page URL is present.
     */
    public void updateButtons () {
        if (getBackButton() != null) {
            getBackButton().setEnabled(getWebView().canGoBack());
        }
        if (getForwardButton() != null) {
            getForwardButton().setEnabled(getWebView().canGoForward());
        }
        if (getReloadButton() != null) {
            getReloadButton().setEnabled(getWebView().getUrl() != null);
        }
        if (getMenuButton() != null) {
            getMenuButton().setEnabled(getWebView().getUrl() != null);
        }
    }

    /**
     * Hook for the host to react to page starts and load errors; each method is called after the
     * client's super call and before the progress bar and buttons are updated.
     */
    public interface PageListener {
        void onPageStarted2(WebView view, String url, Bitmap favicon);

        void onReceivedError2(WebView view, int errorCode, String description, String failingUrl);
    }
}
