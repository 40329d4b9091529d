/*
 * Shows an upgrade page in a title-less dialog backed by a `WebView`. `onCreateView` reads text,
 * button visibility and the page URL from `AppProperties`, then loads the page through a
 * `WebViewClient`. On a load error, or when a URL containing the purchase action starts loading,
 * the client dismisses the dialog and publishes an `EventBus` message. Another handler acts on
 * that message to open the purchase flow or an in-app panel. After each page finishes, a
 * configurable script rewrites the price text.
 */
package app.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.core.CollectionUtils
import app.core.EventBus
import app.core.Listener
import app.feed.AppProperties
import app.format.Analytics
import app.util.FragmentUtils

class ProSalesDialogFragment() : DialogFragment() {
    private lateinit var rootView: View
    private lateinit var webView: WebView
    private lateinit var doneButton: Button
    private var importListener: Listener? = null
    private var addFeedListener: Listener? = null
    /**
     * Must be set before the view is created. It reaches the URL only when
     * `ProSalesDialog.addSourceToUrl` is true.
     */
    var sourceTag: String = "unknown"

    private fun createDoneClickListener(): View.OnClickListener {
        return View.OnClickListener { view -> onDoneClick(this, view) }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(LayoutResources.proSalesDialog, container, false)
        webView = rootView.findViewById<View>(AlertResIds.proSalesWebView) as WebView
        doneButton = rootView.findViewById<View>(AlertResIds.proSalesDoneButton) as Button
        // The done button stays hidden unless the property enables it.
        doneButton.visibility = if (AppProperties.getBoolean("ProSalesDialog.showDone", false)
        ) View.VISIBLE else View.GONE
        doneButton.setOnClickListener(createDoneClickListener())

        (rootView.findViewById<View>(AlertResIds.proSalesTitle) as TextView).text =
            AppProperties.getStringOrDefault("ProSalesDialog.title", "StockSpy Pro")
        webView.settings.setJavaScriptEnabled(true)
        webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)
        var url = AppProperties.getStringOrDefault(
            "ProSalesDialogFragment.urlv2",
            "file:///android_asset/pro-store-android-blue.html"
        )
        // For example, a base of `page.html` with `sourceTag` `menu` becomes
        // `page.html?source=menu`.
        if (AppProperties.getBoolean("ProSalesDialog.addSourceToUrl", false)
        ) url = "$url?source=$sourceTag"

        webView.setWebChromeClient(ProSalesDialogFragment.ProSalesChromeClient())
        webView.setWebViewClient(object : WebViewClient() {
            // On a load failure the dialog closes and `proWebDialogFailed` is recorded. It then
            // asks for the native purchase panel with a HUD message and a source value.
            public override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                dismissFragment(this@ProSalesDialogFragment)
                view.stopLoading()
                AppProperties.setBoolean("proWebDialogFailed", true)
                EventBus.getInstance().publish(
                    "ShowProIapPanel",
                    null,
                    CollectionUtils.mapFromPairs("Upgrade to Pro!", "hudMessage", "proWebSalesError", "source")
                )
            }

            // Loads every link inside this `WebView` instead of passing it to another app.
            // Returning true marks the navigation as handled.
            public override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            private fun logResult(s: String) {
                Log.i("ProSalesDia", "onPageFinished: " + s)
            }

            // Checks each page start for the purchase action. The `sub` query parameter is
            // forwarded to the subscription event, or an empty string if it is absent.
            public override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val uri = Uri.parse(url)
                val sub = uri.getQueryParameter("sub") ?: ""
                if (url != null && url.contains("action=purchase-upgrade")) {
                    dismissFragment(this@ProSalesDialogFragment)
                    view?.stopLoading()
                    EventBus.getInstance().publish("BeginGooglePlaySubscribe", null, mapOf("sub" to sub))
                    Analytics.logEvent("Subscription IAP", "Subscribe", "Begin")
                }
            }

            // Runs after every page load. The script's return value is only logged.
            public override fun onPageFinished(view: WebView, url: String) {
                val script = AppProperties.getStringOrDefault(
                    "ProSales.priceUpdateScript",
                    "\$('#purchase-button-text').html('<strong>Pro Monthly \$1.99</strong>');\$('#purchase-button-text-annual').html('<strong>Pro Annual \$11.99 - Best Value</strong>');"
                )
                view.evaluateJavascript(script) { s -> logResult(s) }
            }
        })
        webView.loadUrl(url)
        return rootView
    }

    // Instance state is intentionally not saved.
    public override fun onSaveInstanceState(outState: Bundle) {}
    /**
     * Removes both listeners from the bus whenever the view is torn down.
     */
    public override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getInstance().unsubscribe(importListener, "ImportFromFeedTemplatesJson", null)
        EventBus.getInstance().unsubscribe(addFeedListener, "AddNewFeedOrTemplate", null)
    }

    /**
     * A `DialogFragment` is dismissed directly. Any other fragment is closed by popping its parent
     * manager's back stack.
     */
    protected fun dismissFragment(f: Fragment) {
        if (f is DialogFragment) {
            f.dismiss()
        } else {
            val fragmentManager: FragmentManager? = f.parentFragmentManager
            fragmentManager?.popBackStack()
        }
    }

    /**
     * Sends page console output to logcat. Returning true marks each message as handled.
     */
    class ProSalesChromeClient : WebChromeClient() {
        public override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            Log.i("ProSalesDia", consoleMessage.message())
            return true
        }
    }

    companion object {
        /**
         * The done button closes the dialog through `FragmentUtils.dismiss`.
         */
        private fun onDoneClick(fragment: ProSalesDialogFragment, view: View) {
            FragmentUtils.dismiss(fragment)
        }
    }
}
