/*
 * Builds and runs the portrait symbol-details screen for a fragment. createView inflates the
 * layout, and setupView assembles a ViewPager of tab pages (news, optional alerts, notes, optional
 * links, stats, trades) whose order is recorded in tabNames, tabPages and tabIndexByName, so a
 * position means the same tab in all three. EventBus observers and a chart listener registered in
 * setupView feed changes back as change markers on tab titles, title text and chart reloads.
 * refresh() unregisters them, releases inflated pages and tears down ads. Header buttons switch
 * between normal view controls and the edit modes of the links and trades pages, and loadAds uses
 * a random draw to choose between an ad and a pro-upgrade button.
 */
package com.fennevel

import app.ui.ChartColors
import app.ui.ExpandableListDialog
import app.ui.FacebookBannerAd
import app.ui.FeedTemplatesFragment
import app.ui.FragmentPage
import app.ui.InflatableView
import app.ui.InfoPanel
import app.ui.LayoutResources
import app.ui.LinksTab
import app.ui.NotesTabProvider
import app.ui.ResourceIds
import ui.ShowcaseStyles
import app.ui.SymbolAlertsFragment
import app.ui.ViewUtils
import com.github.amlcurran.showcaseview.ShowcaseView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.tabs.TabLayout
import com.fennevel.ads.AdDisplayChooser
import com.fennevel.ads.AdHelper
import app.core.ActivityHolder
import app.core.Event
import app.core.EventBus
import app.core.JsonConverter
import app.core.Listener
import app.chart.AbstractChartListener
import chart.ChartController
import app.chart.ui.DensityUtil
import app.feed.AppProperties
import app.feed.FeedTemplate
import app.feed.QuoteData
import app.feed.RecentSymbolsStore
import app.feed.SelectionHolder
import app.feed.ChartSource
import app.feed.Symbol
import app.format.Analytics
import app.billing.ProGateManager
import app.data2.SampleTradeCounter
import com.github.amlcurran.showcaseview.targets.ViewTarget
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Helper class for the symbol details screen in portrait mode.
 */
class PortraitSymbolDetailsHelper(private val symbolDetailsFragment: SymbolDetailsFragment) : FragmentPage {

    /**
     * Captured once when the helper is constructed and reused by every call through mainActivity;
     * some handlers instead call ActivityHolder.getActivity() at the time they run.
     */
    private val mainActivity: MainActivity = ActivityHolder.getActivity()

    // Tab names in display order and their indexes
    private var tabNames: Array<String>? = null
    /**
     * Maps each tab label to its pager position, filled in setupView from the same list as
     * tabNames. For example, with alerts shown "NOTES" maps to 2; without alerts it maps to 1. The
     * update*Tab methods use it to find the tab to mark, and a label that is absent (such as
     * "ALERTS") makes them do nothing.
     */
    private var tabIndexByName: HashMap<String, Int>? = null

    // References
    private var symbolDetailsView: View? = null
    /**
     * Page instances created in setupView; newsTab is also the target of the pager adapter's state
     * saving and restoring.
     */
    private var newsTab: ExpandableListDialog? = null
    private var linksTab: LinksTab? = null
    private var tradesTab: SymbolTradesTab? = null
    private var alertsTab: SymbolAlertsFragment? = null
    private var notesTab: NotesTabProvider? = null
    /**
     * Chart header wrapper: onPause stops its timers, onResume resumes it, refresh detaches it,
     * the symbol listener reloads its chart, and the fullscreen tip anchors on its chart view.
     */
    private var detailsHelper: IntradayChartHeader? = null
    private var pager: ViewPager? = null
    private var editButton: Button? = null
    private var doneButton: Button? = null
    private var closeButton: ImageButton? = null
    private var backButton: ImageButton? = null
    private var addLinkButton: Button? = null
    private var statsView: View? = null
    private var tradesView: View? = null
    /**
     * Same order as tabNames, so pager index i selects both the page and its title; adding a tab
     * to one list but not the other would pair titles with the wrong pages.
     */
    private var tabPages: List<InflatableView>? = null

    /**
     * Kept so that refresh can unsubscribe the same instance it subscribed; it is cleared
     * afterwards so a second refresh skips the unsubscribe.
     */
    private var feedTemplatesListener: Listener? = null

    // State
    private var restoringTabs = false

    /**
     * Runs on the UI thread because it touches the news adapter. It reloads the chart controller
     * from the current selection, redraws the news list so it reflects the changed templates, then
     * refreshes symbol data.
     */
    private fun onFeedTemplatesChanged(event: Event) {
        ActivityHolder.getActivity().runOnUiThread {
            dataSource?.setQuoteAndReload(SelectionHolder.getInstance())
            newsTab?.getAdapter()?.notifyDataSetChanged()
            updateButtons()
        }
    }

    /**
     * Symbol chart controller from the activity; it is shared with the chart header and the news
     * page, and the symbol listener is attached to it.
     */
    private var dataSource: ChartController? = null
    /**
     * Set by createSymbolListener so that refresh can remove the same listener object.
     */
    private var symbolListener: AbstractChartListener? = null
    private var pipButton: Button? = null

    private var titleView: TextView? = null
    private var showcaseView: ShowcaseView? = null
    /**
     * Starts true; while false, onResume skips refreshing symbol data.
     */
    private var visible = true
    override fun setVisibleToUser(visibleToUser: Boolean) {
        visible = visibleToUser
    }

    private var iapListener: Listener? = null
    /**
     * Created only on the legacy AdMob path in showAdMob; refresh detaches and destroys it, and a
     * purchase hides it.
     */
    private var adView: AdView? = null
    /**
     * Button returned by AdHelper when the upgrade prompt replaces an ad; hidden again after a
     * purchase and at the start of each loadAds.
     */
    private var proUpgradeView: Button? = null

    /**
     * Hides the tip only while it is showing, then drops the reference; FragmentPopListener calls
     * this so the overlay does not outlive the screen.
     */
    private fun dismissShowcase() {
        if (showcaseView != null && showcaseView?.isShowing() == true) {
            showcaseView?.hide()
            showcaseView = null
        }
    }

    /**
     * Posts to the UI thread because refreshViewsAfterIap removes and hides views.
     */
    private fun onIapPurchased(event: Event) {
        ActivityHolder.getActivity().runOnUiThread {
            refreshViewsAfterIap()
        }
    }

    /**
     * Clears every ad surface after a purchase: empties the ad container, hides the legacy AdView,
     * detaches the shared detail banner if attached, and hides the upgrade button.
     */
    private fun refreshViewsAfterIap() {
        val view = symbolDetailsView
        if (view != null) {
            (view.findViewById<View>(ResourceIds.adContainer) as? LinearLayout)?.removeAllViews()
        }
        adView?.setVisibility(View.GONE)

        val bannerAd = mainActivity.getDetailAdHelper()
        if (bannerAd.hasAdView()) {
            bannerAd.detachAdView()
        }
        proUpgradeView?.setVisibility(View.GONE)
    }

    /**
     * Read from the activity on every access, so each check compares against the selection current
     * at that moment rather than at setup.
     */
    private val currentSymbol: Symbol?
        get() = mainActivity.getSelectedSymbol()

    companion object {
        // Whether the Links tab is shown
        @JvmStatic
        val isLinksEnabled: Boolean
            get() = AppProperties.getBoolean(
                "SymbolDetails.linksEnabled",
                AppProperties.getBoolean("SymbolDetails.linksEnabled.default", false)
            )

        // Set to true to show the Links tab
        @JvmStatic
        fun setLinksEnabled(enabled: Boolean) {
            // The tab list is built in setupView, so a change here shows up only when the view is
            // next set up.
            AppProperties.setBoolean("SymbolDetails.linksEnabled", enabled)
        }

        // Writes a tab label. With hasChanged true and the dot enabled, a marker is appended and
        // only its last character is coloured; with the dot disabled, the whole label is coloured
        // and italic; false or null leaves the label plain. Example with defaults: "NOTES" becomes
        // "NOTES•", and the colour span covers index 5 to 6.
        private fun setTabTitle(layout: TabLayout?, index: Int, base: String, hasChanged: Boolean?) {
            val useIndicatorDot = AppProperties.getBoolean("PortSymDet.useIndicatorDot", true)
            var text = base

            // Append the change marker when the tab has changes.
            if (hasChanged == true && useIndicatorDot) {
                // A configured marker string wins; an empty one falls back to the small or large
                // dot. For a multi-character marker, only its last character gets the colour.
                var ch = AppProperties.getProperty_defaultValue("PortSymDet.changeIndicatorChar", "")
                if (ch.length <= 0) {
                    if (AppProperties.getBoolean("PortSymDet.useSmallChangeDot", true)) {
                        ch = "•"
                    } else {
                        ch = "●"
                    }
                }
                text = text + ch
            }

            // Set the tab label, colouring the marker (or the whole label in italics) when changed.
            val tabLayout = layout
            // With no layout, or an index past the last tab, tab is null and the final setText is
            // skipped, so nothing changes.
            val tab = if (tabLayout != null) tabLayout.getTabAt(index) else null
            val spannable = SpannableString(text)
            if (hasChanged == true) {
                if (useIndicatorDot) {
                    val color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityHolder.getActivity().resources.getColor(ChartColors.changeIndicator, null)
                    } else {
                        // Deprecated in API 23+
                        ActivityHolder.getActivity().resources.getColor(ChartColors.changeIndicator)
                    }
                    // The span start is text.length - 1, which is the appended marker's last
                    // character because this branch has the same condition as the append above.
                    spannable.setSpan(ForegroundColorSpan(color), text.length - 1, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    val color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityHolder.getActivity().resources.getColor(ChartColors.changedTabText, null)
                    } else {
                        // Deprecated in API 23+
                        ActivityHolder.getActivity().resources.getColor(ChartColors.changedTabText)
                    }
                    spannable.setSpan(ForegroundColorSpan(color), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(StyleSpan(Typeface.ITALIC), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            tab?.setText(spannable)
        }
    }

    /**
     * Inflates the view and sets up everything.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        // The trace section is closed in finally, so it stays balanced even if inflation or setup
        // throws.
        android.os.Trace.beginSection("PortraitSymbolDetailsHelper.onCreateView")
        try {
            // Inflated without attaching, so the returned view is left to the caller to add to the
            // container.
            val view = inflater.inflate(LayoutResources.portraitSymbolDetails, container, false)
            return setupView(view, savedInstanceState)
        } finally {
            android.os.Trace.endSection()
        }
    }

    /**
     * Order matters: tab names and the index map are built before any page or observer needs them,
     * symbolDetailsView is set before the update methods and loadAds check it, and restoringTabs
     * brackets the pager and tab wiring.
     */
    private fun setupView(view: View, savedInstanceState: Bundle?): View {
        // Add symbol to recent symbols when viewing detail page
        StockSpyApp.getInstance().executeAsync(Runnable {
            // Runs on the app's background executor, so the recent-symbols store is written off
            // the calling thread; with no selected symbol nothing is recorded.
            val symbol = currentSymbol
            if (symbol != null) {
                val recentStore = RecentSymbolsStore()
                recentStore.addSymbol(symbol.getSymbolCode())
            }
        })

        // Dynamically build tabs list based on alerts availability and links setting
        val showAlerts = currentSymbol?.isQuoteable()
        // Read once so that the tab names and the page list below agree even if the property
        // changes during setup.
        val linksEnabledFlag = isLinksEnabled
        val tabNamesList = ArrayList<String>()
        tabNamesList.add("NEWS")
        // showAlerts is null when no symbol is selected and is then treated like false, so the
        // ALERTS tab is left out.
        if (showAlerts == true) tabNamesList.add("ALERTS")
        tabNamesList.add("NOTES")
        if (linksEnabledFlag) tabNamesList.add("LINKS")
        tabNamesList.add("STATS")
        tabNamesList.add("TRADES")
        tabNames = tabNamesList.toTypedArray()

        // Build tabIndexByName map with the tab order
        tabIndexByName = HashMap()
        // Example: with alerts and links shown, the map becomes NEWS 0, ALERTS 1, NOTES 2, LINKS
        // 3, STATS 4, TRADES 5.
        for (index in 0 until tabNamesList.size) {
            tabIndexByName?.put(tabNamesList[index], index)
        }

        // Register for notifications
        EventBus.getInstance().addObserver("Symbol.hasNotes", null, null, hasNotesListener)
        // These listener fields are the same objects that refresh later passes to removeObserver;
        // tradesListener serves two notifications.
        EventBus.getInstance().addObserver("Symbol.hasAlerts", null, null, hasAlertsListener)
        EventBus.getInstance().addObserver("TradesReloadedNotification", null, null, tradesListener)
        EventBus.getInstance().addObserver("SymbolGroup.hasTrades", null, null, tradesListener)

        // Refresh the notes indicator for this symbol
        StockSpyApp.getInstance().executeAsync(Runnable {
            // Checks the current symbol's notes off the calling thread; updateNotesTab then hops
            // to the UI thread to mark the tab.
            updateNotesIndicator()
        })

        // Refresh the trades indicator shortly after setup
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(Runnable {
            // Delayed by 100 ms on the main looper; refreshSymbol counts the symbol's trades and
            // sets the TRADES marker.
            refreshSymbol()
        }, 100)

        // Must be set before the update*Tab methods or loadAds run, since they return early or
        // skip while it is null.
        symbolDetailsView = view
        // Orientation is forced to portrait only when the activity has no secondary pane.
        if (!ViewUtils.hasSecondaryPane(mainActivity)) {
            mainActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        dataSource = mainActivity.getSymbolSource()
        detailsHelper = IntradayChartHeader(view, dataSource, symbolDetailsFragment)
        // createSymbolListener also stores the listener in symbolListener, so it can be removed in
        // refresh.
        dataSource?.addListener(createSymbolListener())

        // Set up click handlers
        addLinkButton = view.findViewById(ResourceIds.addLinkButton)
        // This button forwards to the trades page's add request through onAddLinkClick.
        addLinkButton?.setOnClickListener(View.OnClickListener { v -> this@PortraitSymbolDetailsHelper.onAddLinkClick(v) })

        backButton = view.findViewById(ResourceIds.backButton)
        backButton?.setOnClickListener(View.OnClickListener { this@PortraitSymbolDetailsHelper.onBackClick() })

        tradesView = view.findViewById(ResourceIds.tradesHeader)
        statsView = view.findViewById(ResourceIds.statsHeader)

        editButton = view.findViewById(ResourceIds.editButton)
        editButton?.setOnClickListener(View.OnClickListener { v -> this@PortraitSymbolDetailsHelper.onEditButtonClick(v) })

        doneButton = view.findViewById(ResourceIds.doneButton)
        doneButton?.setOnClickListener(View.OnClickListener { v -> this@PortraitSymbolDetailsHelper.onShowClick(v) })

        closeButton = view.findViewById(ResourceIds.closeButton)
        // The close button ends the trades page through onEditClick.
        closeButton?.setOnClickListener(View.OnClickListener { this@PortraitSymbolDetailsHelper.onEditClick() })

        titleView = view.findViewById(ResourceIds.titleText)

        pipButton = view.findViewById(ResourceIds.pipButton)
        // The click handler is attached only when "pipButtonEnabled" is true; otherwise the button
        // does nothing on tap.
        if (AppProperties.getBoolean("pipButtonEnabled", true)) {
            pipButton?.setOnClickListener(View.OnClickListener { v -> this@PortraitSymbolDetailsHelper.onPipClick(v) })
        }

        // Create tab views
        val newsTabView = ExpandableListDialog(mainActivity, dataSource, symbolDetailsFragment, savedInstanceState)
        // Each page gets the activity and the owning fragment; the trades page also receives the
        // trades header view, which onPageSelected shows and hides.
        val linksTabView = LinksTab(mainActivity, symbolDetailsFragment)
        val infoTabView = InfoPanel(mainActivity)
        val tradesTabView = SymbolTradesTab(mainActivity, symbolDetailsFragment, tradesView)
        val alertsTabView = SymbolAlertsFragment(mainActivity, symbolDetailsFragment)
        val notesTabView = NotesTabProvider(mainActivity, symbolDetailsFragment)

        newsTab = newsTabView
        linksTab = linksTabView
        tradesTab = tradesTabView
        alertsTab = alertsTabView
        notesTab = notesTabView

        try {
            android.os.Trace.beginSection("preloadNewsTab")
            // Only the news and links pages have loadView called here, each inside its own trace
            // section; the other pages get no such call.
            newsTabView.loadView()
        } finally {
            android.os.Trace.endSection()
        }
        try {
            android.os.Trace.beginSection("preloadLinksTab")
            linksTabView.loadView()
        } finally {
            android.os.Trace.endSection()
        }

        // Initialize tab pages
        val pageList = ArrayList<InflatableView>()
        // Built with the same conditions and order as tabNamesList, which keeps index i aligned
        // between titles and pages.
        pageList.add(newsTabView)
        if (showAlerts == true) pageList.add(alertsTabView)
        pageList.add(notesTabView)
        if (linksEnabledFlag) {
            pageList.add(linksTabView)
        }
        pageList.add(infoTabView)
        pageList.add(tradesTabView)
        tabPages = pageList

        // Suppresses saving the last tab while the adapter and tab layout fire their initial
        // selection.
        restoringTabs = true

        // Set up pager
        pager = view.findViewById<View>(ResourceIds.pager) as? ViewPager
        // Pages are views rather than fragments; the adapter keeps the news page's state across
        // page destruction and across saved instance state.
        pager?.setAdapter(object : PagerAdapter() {
            // restoredState holds what the pager passes to restoreState; savedNewsState holds news
            // state captured when the pager destroyed the news page.
            private var restoredState: android.os.Parcelable? = null
            private var savedNewsState: android.os.Parcelable? = null

            // The news state is saved before release() is called on the page; releasing first
            // would lose what the page held.
            override fun destroyItem(container: ViewGroup, i: Int, obj: Any) {
                container.removeView(obj as? View)

                // Save state before destroying
                val tab = tabPages?.get(i)
                if (tab is ExpandableListDialog) {
                    val bundleC = Bundle()
                    newsTab?.saveState(bundleC)
                    savedNewsState = bundleC
                }

                tabPages?.get(i)?.release()
            }

            override fun getCount(): Int {
                // Zero before tabNames is built, so the pager shows nothing until setupView fills
                // it.
                return tabNames?.size ?: 0
            }

            override fun getPageTitle(i: Int): CharSequence? = tabNames?.get(i)

            // For the news page, restoredState is applied first and savedNewsState second, so a
            // save made during this session overrides the older restored one.
            override fun instantiateItem(container: ViewGroup, i: Int): Any {
                val tab = tabPages?.get(i)

                val obj = tab?.getView()

                // Restore state
                if (tab is ExpandableListDialog) {
                    val savedC = restoredState as? Bundle
                    if (savedC != null) {
                        newsTab?.restoreState(savedC)
                    }
                    val savedD = savedNewsState as? Bundle
                    if (savedD != null) {
                        newsTab?.restoreState(savedD)
                    }
                }

                container.addView(obj)

                return obj ?: "empty"
            }

            // instantiateItem returns the page's view as the key, so a page matches only its own
            // view instance.
            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            // Keeps the incoming state for the news page before the base class handles it.
            override fun restoreState(state: android.os.Parcelable?, loader: ClassLoader?) {
                restoredState = state
                super.restoreState(state, loader)
            }

            // Only the news page's state goes into the pager's saved state, in a new Bundle on
            // each call.
            override fun saveState(): android.os.Parcelable? {
                pager?.getChildAt(0)
                val b = Bundle()
                newsTab?.saveState(b)
                return b
            }
        })

        // Set up page change listener
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Tracks the page last shown so it gets onHide before the newly selected page gets
            // onShow; at first selection only onShow runs.
            private var currentPage: InflatableView? = null

            private fun activatePage(i: Int) {
                currentPage?.onHide()
                currentPage = tabPages?.get(i)
                currentPage?.onShow()
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // no-op
            }

            override fun onPageScrollStateChanged(i: Int) {
                // no-op
            }

            override fun onPageSelected(i: Int) {
                // Lowercased with the default locale, then compared with "news", "links" and
                // "trades" below.
                val tabName = tabNames?.get(i)?.lowercase(Locale.getDefault())

                if (!restoringTabs) {
                    AppProperties.setString("SymbolDetails.lastTab", tabName)
                }

                try {
                    // The screen name joins the prefix and tab name with no separator, as in
                    // "SymbolDetailsnews"; any exception is printed and swallowed so page
                    // switching continues.
                    Analytics.logScreen("SymbolDetails" + tabName, "SymbolDetails" + tabName)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                // Switching pages while links selection or trades edit mode is active restores the
                // normal controls, which also ends both edit modes.
                if (linksTab?.isSelectionMode() == true) {
                    showViewControls()
                } else if (tradesTab?.isInEditMode() == true) {
                    showViewControls()
                }

                // INVISIBLE rather than GONE keeps the edit button's space in the header on other
                // tabs.
                val showEdit = tabName == "news" || tabName == "links"
                editButton?.setVisibility(if (showEdit) View.VISIBLE else View.INVISIBLE)
                val isTrades = tabName == "trades"
                // On the trades tab, the trades header replaces the stats header; every other tab
                // shows stats.
                statsView?.setVisibility(if (isTrades) View.GONE else View.VISIBLE)
                tradesView?.setVisibility(if (isTrades) View.VISIBLE else View.GONE)

                activatePage(i) // Notify tabs
            }
        })

        // Set up tab layout
        val tabLayout = view.findViewById<View>(ResourceIds.tabLayout) as? TabLayout
        // Creates one tab per adapter page, titled by getPageTitle.
        tabLayout?.setupWithViewPager(pager)

        // Set up tab indicators
        tabLayout?.let {
            // Indexes tabNamesList by tab position, which relies on the tab count matching the
            // adapter count taken from the same list.
            val tabCount = it.tabCount
            for (i in 0 until tabCount) {
                setTabTitle(it, i, tabNamesList[i], false)
            }
        }

        // From here on, page selections by the user are stored as the last tab.
        restoringTabs = false

        // Runs after symbolDetailsView is set, since loadAds does nothing while it is null.
        loadAds()

        // Listen for feed template changes
        feedTemplatesListener = Listener { event -> this@PortraitSymbolDetailsHelper.onFeedTemplatesChanged(event) }
        // The listener is kept in a field so refresh can unsubscribe it with the same name and
        // type.
        EventBus.getInstance().subscribe(feedTemplatesListener, "FeedTemplatesChangedNotification", FeedTemplate::class.java)

        iapListener = Listener { event -> this@PortraitSymbolDetailsHelper.onIapPurchased(event) }
        EventBus.getInstance().subscribe(iapListener, "IAPPurchased", null)

        // Show the fullscreen chart tip once, if the showcase is enabled
        if (!ViewUtils.hasSecondaryPane(getActivity()) && AppProperties.getBoolean("PortraitSymbolDetailsHelper.useShowcase", true)) {
            // Shown once: showFullscreenTip sets this flag, and the 700 ms delay lets the chart
            // view exist first.
            if (!AppProperties.getBoolean("shownFullscreenChartTip2", false)) {
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(Runnable {
                    showFullscreenTip()
                }, 700)
            }
        }

        // Fills the title and PiP button text with the current root symbol.
        updateHeader()

        return view
    }

    /**
     * Handles edit button click.
     */
    private fun onEditButtonClick(view: View) {
        // currentItem is null only when the pager is null, such as when the layout has no pager.
        val index = pager?.currentItem
        if (index == null) {
            Log.i("PortSymDetHelper", "createEditButtonOnClickListener: currentItem is null")
            return
        }

        val currentTab = tabNames?.get(index)?.lowercase(Locale.getDefault())
        if (currentTab == "news") {
            // News editing is open to everyone while "allowNonPro.editNews" is true (the default);
            // otherwise it goes through the pro gate. Links editing always goes through the gate.
            if (AppProperties.getBoolean("allowNonPro.editNews", true) || ProGateManager.getInstance().getGate().requirePro("editNews")) {
                editNews()
            }
        } else if (currentTab == "links") {
            if (ProGateManager.getInstance().getGate().requirePro("editLinks")) {
                showLinksEditMode()
            }
        }
    }

    /**
     * The done button returns the header to normal view controls.
     */
    private fun onShowClick(view: View) {
        showViewControls()
    }

    /**
     * Back pops the owning fragment's parent back stack.
     */
    private fun onBackClick() {
        getFragmentManager()?.popBackStack()
    }

    private fun onAddLinkClick(view: View) {
        tradesTab?.onAddTradeRequested()
    }

    private fun onEditClick() {
        tradesTab?.close()
    }

    /**
     * On API 26+ with "pipButton.usePip", it enters picture-in-picture with a square ratio and a
     * 50 dp source hint, and turns off seamless resize on API 31+. Otherwise it optionally shows a
     * floating chart, whose callback goes home on the UI thread.
     */
    private fun onPipClick(view: View) {
        if (AppProperties.getBoolean("pipButton.usePip", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val aspectRatio = android.util.Rational(1, 1)
            val sourceRectHint = android.graphics.Rect(
                0, 0,
                DensityUtil.dpToPx(50.0f).toInt(),
                DensityUtil.dpToPx(50.0f).toInt()
            )
            val builder = android.app.PictureInPictureParams.Builder()
                .setAspectRatio(aspectRatio)
                .setSourceRectHint(sourceRectHint)

            val params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setSeamlessResizeEnabled(false).build()
            } else {
                builder.build()
            }
            getActivity()?.enterPictureInPictureMode(params)
        } else if (AppProperties.getBoolean("pipButton.useFloatingView", true)) {
            symbolDetailsFragment.showFloatingChartWithPermission(getActivity(), true, object : Runnable {
                override fun run() {
                    ActivityHolder.getActivity().runOnUiThread(object : Runnable {
                        override fun run() {
                            goHome()
                        }
                    })
                }
            }, "Allow StockSpy to display over other apps to enable floating charts...")
        }
    }

    /**
     * Starts the home-screen activity, moving the user out of the app.
     */
    private fun goHome() {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
        }
        mainActivity.startActivity(intent)
    }

    private fun showFullscreenTip() {
        // The flag is set before building, so a tip that fails to build is not retried.
        AppProperties.setBoolean("shownFullscreenChartTip2", true)
        try {
            val anchorView: View? = detailsHelper?.getChartView()
            val target = ViewTarget(anchorView)
            showcaseView = ShowcaseView.Builder(getActivity())
                .setTarget(target)
                .setContentTitle("Tip: Fullscreen Charts")
                .setContentText("Tap the chart to expand fullscreen")
                .setStyle(ShowcaseStyles.tip)
                .hideOnTouchOutside()
                .build()
            // Dismisses the tip when the fragment stack is popped, using the "symbolList" tag; any
            // failure while building or installing is ignored.
            FragmentPopListener.installPopListener(object : FragmentPopListener.PopCallback {
                override fun onCleanup() {
                    dismissShowcase()
                }
            }, getFragmentManager(), "symbolList")
        } catch (ignored: Throwable) {
            // Fail silently
        }
    }

    /**
     * No symbol, or a null notes result, leaves the tab unchanged.
     */
    private fun updateNotesIndicator() {
        val symbol = currentSymbol
        val hasNotes = symbol?.hasNotes()
        if (hasNotes != null) {
            updateNotesTab(symbol, hasNotes)
        }
    }

    /**
     * Undoes setupView's registrations: observers, chart listener, subscriptions, ad views and the
     * chart header. Only inflated pages are released.
     */
    override fun refresh() {
        // Unregister observers
        EventBus.getInstance().removeObserver(hasNotesListener)
        EventBus.getInstance().removeObserver(hasAlertsListener)
        EventBus.getInstance().removeObserver(tradesListener)

        // Remove chart listener
        dataSource?.removeListener(symbolListener)

        // Destroy created tab pages
        tabPages?.forEach {
            if (it.isInflated()) it.release()
        }

        feedTemplatesListener?.let {
            EventBus.getInstance().unsubscribe(it, "FeedTemplatesChangedNotification", FeedTemplate::class.java)
            feedTemplatesListener = null
        }

        iapListener?.let {
            EventBus.getInstance().unsubscribe(it, "IAPPurchased", null)
            iapListener = null
        }
        symbolListener?.let {
            // Also removes the listener from the activity's current symbol source, in addition to
            // the dataSource captured at setup.
            mainActivity.getSymbolSource().removeListener(it)
        }

        val bannerAd = mainActivity.getDetailAdHelper()
        if (bannerAd.hasAdView()) {
            bannerAd.detachAdView()
        }

        adView?.let { av ->
            val parent = av.getParent()
            // The ad view is detached from its container before destroy() is called on it, unless
            // "adView.removeFromParent" is false.
            if (parent != null && AppProperties.getBoolean("adView.removeFromParent", true)) {
                (parent as? ViewGroup)?.removeView(av)
            }

            // destroy() runs even when the parent is kept because "adView.removeFromParent" is
            // false.
            av.destroy()
        }

        detailsHelper?.detach()
    }

    /**
     * Shows view controls (buttons, etc).
     */
    private fun showViewControls() {
        // The normal header state: back, edit and PiP buttons are visible; done, close and title
        // are hidden. Both edit modes end here.
        backButton?.setVisibility(View.VISIBLE)
        editButton?.setVisibility(View.VISIBLE)
        doneButton?.setVisibility(View.GONE)
        closeButton?.setVisibility(View.GONE)
        pipButton?.setVisibility(View.VISIBLE)
        titleView?.setVisibility(View.GONE)

        updateTitle()
        // Notify Links tab that edit mode is done
        linksTab?.finishEditing()
        tradesTab?.exitEditMode()
    }

    /**
     * Shows links edit mode.
     */
    protected fun showLinksEditMode() {
        // Edit state: only done and the title are visible, and both the links page and the trades
        // page enter edit mode.
        backButton?.setVisibility(View.GONE)
        editButton?.setVisibility(View.GONE)
        doneButton?.setVisibility(View.VISIBLE)
        pipButton?.setVisibility(View.GONE)
        titleView?.setVisibility(View.VISIBLE)

        titleView?.text = "Edit Links"

        linksTab?.startEditing()
        tradesTab?.enterEditMode()

        Analytics.logEvent("Symbol Links", "SymDetailsEdit")
    }

    private fun updateHeader() {
        updateTitle()
    }

    private fun updateTitle() {
        // The PiP button shows the root symbol after a leading space; with no symbol, both texts
        // are set from null.
        titleView?.text = currentSymbol?.getRootSymbol()
        pipButton?.let { it.text = " " + currentSymbol?.getRootSymbol() }
    }

    private fun refreshSymbol() {
        val symbol = currentSymbol
        // A null symbol gives a count of 0, but updateTradesTab then returns early on the null
        // symbol.
        updateTradesTab(symbol, symbol?.countTrades() ?: 0)
    }

    override fun onPause() {
        // Pairs with onResume, which resumes the header's timers.
        detailsHelper?.stopTimers()
    }

    override fun onResume() {
        // Skips the symbol data refresh while the page is not visible to the user.
        if (visible) {
            updateButtons()
        }

        detailsHelper?.onResume()
        updateTitle()
        Analytics.logScreen("SymbolDetails", "SymbolDetails")
    }

    private fun updateButtons() {
        // Delegates to the activity's symbol data refresh.
        mainActivity.refreshSymbolData()
    }

    /**
     * Opens news editor.
     */
    private fun editNews() {
        // Shows the template editor as a dialog tagged "newsListEditor"; with no fragment manager
        // it only logs.
        val fragmentManager = getFragmentManager()
        val tx = fragmentManager?.beginTransaction()
        if (tx == null) {
            Log.i("PortSymDetHelper", "editNews: Couldn't beginTransaction")
            return
        }

        val fragment = FeedTemplatesFragment()
        fragment.show(tx, "newsListEditor")
        Analytics.logEvent("Symbol News", "SymDetailsEdit")
    }

    // Listeners
    private var hasNotesListener: Listener = Listener { notification ->
        this@PortraitSymbolDetailsHelper.onHasNotesNotification(notification)
    }

    /**
     * Held in fields so that addObserver in setupView and removeObserver in refresh use the same
     * instance.
     */
    private var hasAlertsListener: Listener = Listener { notification ->
        this@PortraitSymbolDetailsHelper.onHasAlertsNotification(notification)
    }

    private var tradesListener: Listener = Listener { notification ->
        this@PortraitSymbolDetailsHelper.onTradesNotification(notification)
    }

    /**
     * Expects userInfo to be a HashMap with "symbol" and "hasNotes"; wrong types become null, and
     * a null flag leaves the title plain.
     */
    private fun onHasNotesNotification(notification: Event) {
        val userInfo = notification.getUserInfo() as? HashMap<*, *>
        if (userInfo == null) {
            Log.i("PortSymDetHelper", "missing expected userinfo")
            return
        }

        val symbol = userInfo["symbol"] as? Symbol
        val hasNotes = userInfo["hasNotes"] as? Boolean
        updateNotesTab(symbol, hasNotes)
    }

    /**
     * Acts only when the event's symbol code equals the current symbol's code and the view exists;
     * the tab title is then changed on the UI thread.
     */
    private fun updateNotesTab(symbol: Symbol?, hasNotes: Boolean?) {
        val currentSym = currentSymbol
        if (currentSym == null || symbol == null || symbol.getSymbolCode() != currentSym.getSymbolCode()) {
            Log.i("PortSymDetHelper", "hasNotes: wrong symbol")
            return
        }

        if (symbolDetailsView == null) {
            Log.i("PortSymDetHelper", "hasNotes: missing symbolDetailsView")
            return
        }

        val activity = getActivity()
        activity?.runOnUiThread {
            val tabLayout = symbolDetailsView?.findViewById<TabLayout>(ResourceIds.tabLayout)
            tabIndexByName?.get("NOTES")?.let { notesTabIndex ->
                val tab = tabLayout?.getTabAt(notesTabIndex)
                if (tab == null) {
                    Log.i("PortSymDetHelper", "hasNotes: missing tab for notesTabIndex " + notesTabIndex)
                    return@runOnUiThread
                }
                setTabTitle(tabLayout, notesTabIndex, "NOTES", hasNotes)
            }
        }
    }

    /**
     * A missing or non-Int "activeSize" counts as 0, which clears the ALERTS marker.
     */
    private fun onHasAlertsNotification(notification: Event) {
        val userInfo = notification.getUserInfo() as? HashMap<*, *>
        if (userInfo == null) {
            Log.i("PortSymDetHelper", "missing expected userinfo")
            return
        }

        val symbol = userInfo["symbol"] as? Symbol
        val activeSize = (userInfo["activeSize"] as? Int) ?: 0
        updateAlertsTab(symbol, activeSize)
    }

    /**
     * Same filtering as updateNotesTab; when the symbol is not quoteable, there is no "ALERTS"
     * entry in the map and nothing changes.
     */
    private fun updateAlertsTab(symbol: Symbol?, activeSize: Int) {
        val currentSym = currentSymbol
        if (currentSym == null || symbol == null || symbol.getSymbolCode() != currentSym.getSymbolCode()) {
            Log.i("PortSymDetHelper", "hasAlerts: wrong symbol")
            return
        }

        if (symbolDetailsView == null) {
            Log.i("PortSymDetHelper", "hasAlerts: missing symbolDetailsView")
            return
        }

        val activity = getActivity()
        activity?.runOnUiThread {
            val tabLayout = symbolDetailsView?.findViewById<TabLayout>(ResourceIds.tabLayout)
            tabIndexByName?.get("ALERTS")?.let { alertsTabIndex ->
                val tab = tabLayout?.getTabAt(alertsTabIndex)
                if (tab == null) {
                    Log.i("PortSymDetHelper", "hasAlerts: missing tab for alerts ")
                    return@runOnUiThread
                }

                // Any positive count marks the tab: 3 active alerts show the marker, and 0 shows
                // the plain title.
                setTabTitle(tabLayout, alertsTabIndex, "ALERTS", activeSize > 0)
            }
        }
    }

    /**
     * Ignores the event's payload and recounts trades for the current symbol.
     */
    private fun onTradesNotification(notification: Event) {
        refreshSymbol()
    }

    /**
     * Same filtering and UI-thread update as the alerts tab; a trade count above 0 marks TRADES.
     */
    private fun updateTradesTab(symbol: Symbol?, activeSize: Int) {
        val currentSym = currentSymbol
        if (currentSym == null || symbol == null || symbol.getSymbolCode() != currentSym.getSymbolCode()) {
            Log.i("PortSymDetHelper", "hasAlerts: wrong symbol")
            return
        }

        if (symbolDetailsView == null) {
            Log.i("PortSymDetHelper", "hasAlerts: missing symbolDetailsView")
            return
        }

        val activity = getActivity()
        activity?.runOnUiThread {
            val tabLayout = symbolDetailsView?.findViewById<TabLayout>(ResourceIds.tabLayout)
            tabIndexByName?.get("TRADES")?.let { tradesTabIndex ->
                val tab = tabLayout?.getTabAt(tradesTabIndex)
                if (tab == null) {
                    Log.i("PortSymDetHelper", "hasAlerts: missing tab for alerts ")
                    return@runOnUiThread
                }

                setTabTitle(tabLayout, tradesTabIndex, "TRADES", activeSize > 0)
            }
        }
    }

    /**
     * The listener is stored in symbolListener through also before it is returned, so refresh can
     * remove it.
     */
    private fun createSymbolListener(): AbstractChartListener {
        return object : AbstractChartListener() {
            override fun onDataChanged(symbol: Symbol?, source: ChartSource?) {
                // Data changes may arrive on any thread, so the title update is posted to the UI
                // thread.
                ActivityHolder.getActivity().runOnUiThread {
                    updateTitle()
                }
            }

            override fun onReset() {
                // A reset reloads the header's chart; before setupView creates the header, the
                // reset is ignored.
                if (this@PortraitSymbolDetailsHelper.detailsHelper != null) {
                    this@PortraitSymbolDetailsHelper.detailsHelper?.reloadChart()
                }
            }
        }.also {
            this.symbolListener = it
        }
    }

    private fun showAds(c: View) {
        // "legacyAdmob" selects the app-built AdView; otherwise a factory displayer fills the
        // container and calls back to show the upgrade button.
        if (AppProperties.getBoolean("legacyAdmob", false)) {
            showAdMob(c)
        } else {
            val adContainer = c.findViewById<View>(ResourceIds.adContainer) as? LinearLayout

            val proUpgradeCallback = object : Runnable {
                override fun run() {
                    this@PortraitSymbolDetailsHelper.showProUpgradeButton(c)
                }
            }
            val displayer = AdDisplayChooser.getFactory().createSymbolDetailsDisplayer(proUpgradeCallback)
            displayer.displayAd(adContainer)
        }
    }

    private fun showAdMob(c: View) {
        // Each call creates a new AdView and replaces the field; a load failure hides it and shows
        // the upgrade button instead.
        adView = AdView(ActivityHolder.getActivity())
        adView!!.setAdUnitId(AppProperties.getProperty_defaultValue("symbolDetails.adMobUnitId", "ca-app-pub-0000000000000000/0000000000"))
        adView!!.setAdSize(AdSize.SMART_BANNER)
        adView!!.setAdListener(object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                adView?.setVisibility(View.GONE)
                this@PortraitSymbolDetailsHelper.showProUpgradeButton(c)
            }
        })
        adView!!.setVisibility(View.VISIBLE)
        val builder = AdRequest.Builder()
        // The property holds a JSON array of keywords; a value that does not deserialize to a list
        // adds none.
        val adKeywordsList = JsonConverter.deserialize(AppProperties.getProperty_defaultValue("adKeywords.symList", "[]")) as? List<String>
        if (adKeywordsList != null) {
            for (keyword in adKeywordsList) {
                builder.addKeyword(keyword)
            }
        }
        adView!!.loadAd(builder.build())

        val adContainer = c.findViewById<View>(ResourceIds.adContainer) as? LinearLayout
        adContainer?.removeAllViews()
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the banner spans the container's width
        // at its own height.
        adContainer?.addView(adView, LinearLayout.LayoutParams(-1, -2))
    }

    private fun showPlaceholderAds(c: View) {
    }

    /**
     * Does nothing without a view or while sample trades are active. Otherwise it clears both ad
     * containers, then either shows an ad or the upgrade button.
     */
    fun loadAds() {
        val view = symbolDetailsView
        if (view != null && !SampleTradeCounter.getInstance().isSampleActive()) {
            proUpgradeView?.setVisibility(View.GONE)
            val frameLayout = view.findViewById<View>(ResourceIds.bannerContainer) as? RelativeLayout
            frameLayout?.removeAllViews()
            val linearLayout = view.findViewById<View>(ResourceIds.adContainer) as? LinearLayout
            linearLayout?.removeAllViews()

            if (!AppProperties.getBoolean("showSymbolDetailsAds", true)) {
                Log.i("PortSymDetHelper", "showAds: ads disabled")
                return
            }

            // Math.random() is in [0, 1) and an ad is chosen when it is at or below the chance.
            // With the default 0.9, about nine loads in ten show an ad. On a tablet with
            // "tablet.noAdsOnSymbolDetails", the chance is 0.0, so only a draw of exactly 0
            // passes.
            val random = Math.random()
            val activity = ActivityHolder.getActivity()
            val chanceOfShowingAd = if (activity != null && activity.isTablet() && AppProperties.getBoolean("tablet.noAdsOnSymbolDetails", true)) {
                0.0
            } else {
                AppProperties.getProperty_defaultValue("chanceOfShowingAd.symDetails.v2", "0.9").toDouble()
            }

            if (random <= chanceOfShowingAd) {
                if (FacebookBannerAd.shouldShowAds()) {
                    try {
                        showPlaceholderAds(view)
                    } catch (exception: Exception) {
                        FacebookBannerAd.resetFailureCount()
                        showAds(view)
                    }
                } else {
                    showAds(view)
                }
            } else {
                showProUpgradeButton(view)
            }
        }
    }

    fun showProUpgradeButton(c: View) {
        // Keeps the returned button so that later ad loads and purchases can hide it.
        proUpgradeView = AdHelper.showProUpgradeButton(c, "SymbolDetails", ResourceIds.proUpgradeContainer)
    }

    private fun getFragmentManager(): FragmentManager? {
        // Uses the owning fragment's parent manager for back navigation, dialogs and the pop
        // listener.
        return symbolDetailsFragment.parentFragmentManager
    }

    private fun getActivity(): FragmentActivity? {
        return symbolDetailsFragment.getActivity() as FragmentActivity?
    }
}
