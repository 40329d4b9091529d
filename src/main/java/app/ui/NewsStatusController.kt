/*
 * Drives a news status bar around a `RecentNewsSync` that lives in the companion object, so every
 * controller instance shares it. `bind` must run first because it sets the lateinit views; it also
 * registers this controller as the feed's row callback and subscribes to server-props events.
 * `refreshNews` starts a sync, `onItemChanged` reports progress and forwards rows to the symbol
 * list, and `onCleared` shows the outcome and restores the refresh button. `detachNewsFeed` and
 * `unregisterListener` undo the hooks that `bind` sets.
 */
package app.ui

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import app.core.ActivityHolder
import app.core.Event
import app.core.EventBus
import app.core.Listener
import app.feed.AppProperties
import app.feed.ListEntry
import app.feed.RecentNewsSync
import app.feed.RowCallback
import app.feed.WatchlistStore
import com.fennevel.SymbolListFragment
import java.text.SimpleDateFormat
import java.util.Date

class NewsStatusController: RowCallback {
    lateinit var symbolList: SymbolListFragment
    private lateinit var refreshProgressBar: ProgressBar
    private lateinit var refreshButton: ImageButton
    private lateinit var whatsNewButton: Button
    private lateinit var statusLabel: TextView
    /**
     * Built once at construction so that the same instance passed to `subscribe` can later be
     * passed to `unsubscribeAll`.
     */
    private val propsListener: Listener = createPropsListener()

    private fun refreshClickListener(): View.OnClickListener {
        return View.OnClickListener { view -> onRefreshClick(this, view) }
    }

    private fun createPropsListener(): Listener {
        return Listener { event -> onPropsLoaded(this, event) }
    }

    /**
     * If the feed still reports running, the label shows Canceled. Otherwise `pendingCount` picks
     * the text: 0 gives No Recent News, 1 gives "1 article <12 hours old" and 3 gives "3 articles
     * <12 hours old".
     */
    override fun onCleared() {
        if (newsFeed.isRunning) {
            showStatus("Canceled")
        } else {
            val size = newsFeed.pendingCount
            if (size == 0) {
                showStatus("No Recent News")
            } else {
                showStatus(size.toString() + " article" + (if (size == 1) "" else "s") + " <12 hours old")
                // Only a nonzero count stores a timestamped label such as "News Updated: Mar 5
                // 3:07 PM". `initNewsLabel` shows it on the next bind.
                val refreshDate = SimpleDateFormat()
                refreshDate.applyPattern("MMM d h:mm a")
                val formatted = refreshDate.format(Date())
                var label = String.format("News Updated: %s", formatted)
                AppProperties.setString("newsLastUpdatedLabel", label)
            }
        }
        // Reverses the spinner swap done in `refreshNews`.
        refreshProgressBar.visibility = View.GONE
        refreshButton.visibility = View.VISIBLE
        symbolList.onEmptyUpdate()
    }

    override fun onItemChanged(entry: ListEntry) {
        val symbolCount = WatchlistStore.getInstance().getCount()
        // The count check keeps the division below from dividing by zero.
        if (symbolCount > 0) {
            if (!newsFeed.isFinished) {
                // The ratio is computed as a float and then truncated, so 7 of 20 gives 35 and 1
                // of 3 gives 33.
                val percentDone = (newsFeed.processedCount.toFloat() / symbolCount * 100).toInt()
                val status = String.format("Syncing News... %d%%", percentDone)
                showStatus(status)
            }
        }
        symbolList.onSymbolUpdated(entry)
    }

    fun detachNewsFeed() {
        newsFeed.setListener(null)
    }

    /**
     * Swaps the refresh button for the spinner and loads the current group's symbols into the feed
     * before starting it and its workers.
     */
    fun refreshNews(button: Any?) {
        refreshProgressBar.visibility = View.VISIBLE
        refreshButton.visibility = View.GONE
        val symbols = symbolList.groupListInstance.symbols as List<String>
        newsFeed.setSymbols(symbols)
        newsFeed.start3()
        newsFeed.startWorkers()
        showStatus("Loading News Feeds...")
    }

    fun bind(statusBar: View, symbolListFragment: SymbolListFragment) {
        symbolList = symbolListFragment
        // Each lookup is cast to a concrete widget, so the status bar layout must hold all four
        // ids with those types.
        refreshProgressBar = statusBar.findViewById(AlertResIds.newsRefreshProgress) as ProgressBar
        whatsNewButton = statusBar.findViewById(AlertResIds.whatsNewButton) as Button
        refreshButton = statusBar.findViewById(AlertResIds.newsRefreshButton) as ImageButton
        refreshButton.setOnClickListener(refreshClickListener())

        statusLabel = statusBar.findViewById(AlertResIds.newsStatusLabel) as TextView
        whatsNewButton!!.setOnClickListener { view -> openWhatsNew(view) }
        updateWhatsNewVisibility()
        initNewsLabel()
        // Lets a reload of server properties re-evaluate whether the what's-new button shows.
        EventBus.getInstance().subscribe(propsListener, "ServerPropsLoadedNotification", null)
    }

    fun getNewsFor(symbol: String): ListEntry? {
        return newsFeed.getResult(symbol)
    }

    /**
     * The button and the label are shown alternately, never together. The button is shown when the
     * property is missing.
     */
    fun updateWhatsNewVisibility() {
        val shouldShowButton = AppProperties.getBoolean("showWhatsNewButton", true)
        whatsNewButton!!.visibility = if (shouldShowButton) View.VISIBLE else View.GONE
        statusLabel.visibility = if (shouldShowButton) View.GONE else View.VISIBLE
    }

    fun unregisterListener() {
        EventBus.getInstance().unsubscribeAll(propsListener)
    }

    /**
     * Shows the last stored update label, falling back to a welcome text when none has been saved
     * yet.
     */
    private fun initNewsLabel() {
        newsFeed.setListener(this)
        val defaultLabel = AppProperties.getStringOrDefault("welcomeToStockSpy", "Welcome to StockSpy")
        val status = AppProperties.getStringOrDefault("newsLastUpdatedLabel", defaultLabel)
        showStatus(status)
    }

    /**
     * Every status message hides the what's-new button until `updateWhatsNewVisibility` runs
     * again.
     */
    private fun showStatus(status: String) {
        whatsNewButton.visibility = View.GONE
        statusLabel.visibility = View.VISIBLE
        statusLabel.text = status
    }

    companion object {
        private val newsFeed = RecentNewsSync()

        private fun onRefreshClick(controller: NewsStatusController, button: View) {
            controller.refreshNews(button)
        }

        private fun onPropsLoaded(controller: NewsStatusController, event: Event) {
            // The event may arrive on another thread, so the view update is posted to the UI
            // thread, where Android requires view changes.
            ActivityHolder.getActivity().runOnUiThread { onPropsLoadedUi(controller) }
        }

        private fun onPropsLoadedUi(controller: NewsStatusController) {
            controller.updateWhatsNewVisibility()
        }

        private fun openWhatsNew(button: View) {
            val url = AppProperties.getStringOrDefault("whatsNewUrl", "https://news.example/app/pages/whatsnew-android.html")
            ActivityHolder.getActivity().openLinkInApp(url)
        }
    }
}
