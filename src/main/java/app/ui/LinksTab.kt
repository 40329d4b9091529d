/*
 * Shows the links for the current symbol in a two-group expandable list and lets the user edit
 * them. Group 0 holds the symbol's bookmarks; group 1 holds links built from the active link
 * templates, or the templates themselves while selection mode is on. Links are loaded on a
 * background thread and the list is refreshed on the UI thread, deferred until the parent
 * fragment's transition has run. Edits change only the in-memory lists and set `modified`;
 * `finishEditing` saves them and reloads from storage. Clicking a link opens it in the browser or
 * pushes a web viewer whose navigator steps through both groups.
 */
package app.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.graphics.drawable.Drawable
import android.os.Process
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import com.fennevel.MainActivity
import com.fennevel.PhoneWebviewerFragment
import com.fennevel.StockSpyApp
import com.fennevel.SymbolDetailsFragment
import app.core.IndexPath
import app.core.Event
import app.core.Listener
import app.core.StringLoader
import app.core.ActivityHolder
import app.core.EventBus
import app.format.Analytics
import app.feed.AppProperties
import app.feed.Link
import app.feed.LinkTemplate
import app.feed.NameValuePair
import app.feed.SelectionHolder
import app.feed.Symbol
import app.data.LinkSyncHandler
import org.apache.commons.lang3.StringUtils
import app.text.StringUtil
import app.widget.ListViewUtils
import app.billing.ProGateManager
import app.util.FragmentUtils
import app.data2.FaviconLoader
import app.data2.Selectable
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet

class LinksTab(
    private val mainActivity: MainActivity,
    private val parentFragment: SymbolDetailsFragment,
) : InflatableView(mainActivity, LayoutRes.LINKS_TAB), FaviconLoader.FaviconListener {

    private val logTag = "SDetLnksTabPro"
    /**
     * When true, group 1 lists templates instead of derived links, and each group gets a trailing
     * "add" row; clicks then toggle selection instead of opening links.
     */
    private var selectionMode = false
    /**
     * Set by every in-memory edit and by the synthetic website bookmark; `saveLinks` does nothing
     * unless it is true.
     */
    private var modified = false

    /**
     * Templates shown in group 1 during selection mode; `resolveMissingTemplates` turns them into
     * `symbolLinks` for the current symbol.
     */
    private var linkTemplates: ArrayList<LinkTemplate> = arrayListOf()
    /**
     * Bookmarks for the current symbol, shown in group 0; `saveLinks` writes them back for that
     * symbol.
     */
    private var bookmarkLinks: ArrayList<Link> = arrayListOf()
  /** bookmarks removed in selection mode, deleted on save */
   private var bookmarkSelection: ArrayList<Link> = arrayListOf()

    /**
     * templates removed in selection mode, deleted on save
     */
    private var templateLinks: ArrayList<LinkTemplate> = arrayListOf()
    /**
     * Links built from `linkTemplates` for the current symbol. Templates that yield no link are
     * skipped, so positions here need not match positions in `linkTemplates`.
     */
    private var symbolLinks: ArrayList<Link> = arrayListOf()
    private var adapter: ChildAdapter? = null
    private var listView: ExpandableListView? = null
    private var selectedIndex = 0

    /**
     * Each listener is stored by its `register*` helper while it is created, so `onRelease` can
     * remove the same instances that `onViewInflated` added.
     */
    private var documentListener: Listener? = null
    private var validateListener: Listener? = null
    private var importJsonListener: Listener? = null
    private var companyWebsiteListener: Listener? = null

    /**
     * Row positions picked in selection mode. The move buttons are enabled only when this holds
     * exactly one path, and `moveSelected` depends on that.
     */
    private var selectedItems: HashSet<IndexPath> = HashSet()
    private var selectionBar: View? = null
    private var deleteButton: Button? = null
    private var moveUpButton: Button? = null
    private var moveDownButton: Button? = null
    /**
     * Holds whichever progress dialog was shown last, so both dismiss helpers close the current
     * one.
     */
    private var progressDialog: ProgressDialog? = null
    private var imageLoader: FaviconLoader = FaviconLoader.getInstance()

    override fun onViewInflated(inflater: LayoutInflater, v: View) {
        // All lists start empty, so the adapter can report counts before the background load has
        // finished.
        templateLinks = ArrayList(10)
        linkTemplates = ArrayList(10)
        symbolLinks = ArrayList(10)
        bookmarkSelection = ArrayList(10)
        bookmarkLinks = ArrayList(10)

        selectionBar = v.findViewById(ViewIds.SELECTION_BAR)

        deleteButton = v.findViewById<View>(ViewIds.DELETE) as Button
        moveUpButton = v.findViewById<View>(ViewIds.MOVE_UP) as Button
        moveDownButton = v.findViewById<View>(ViewIds.MOVE_DOWN) as Button

        // Move up and move down share one handler; the delta passed in (-1 or +1) sets the
        // direction.
        deleteButton?.setOnClickListener(createDeleteClick())
        moveUpButton?.setOnClickListener(createMoveClick(-1))
        moveDownButton?.setOnClickListener(createMoveClick(1))

        listView = v.findViewById<View>(ViewIds.LIST) as ExpandableListView
        listView?.setGroupIndicator(context.resources.getDrawable(DrawableIds.GROUP_INDICATOR))

        adapter = createAdapter()
        listView?.setAdapter(adapter)
        listView?.setOnChildClickListener(createChildClickListener())

        // The thread reads the symbol and hands the load to the UI thread. notifyLinksChanged posts
        // the adapter refresh on the UI thread.
        Thread({ loadLinksInBackground() }, "LinksTab.LoadLinks").start()
        // Observers are added after the adapter exists, because each handler either reloads the
        // lists or notifies the adapter.
        EventBus.getInstance().addObserver(createDocumentListener(), "LinksDocumentReloadedNotification", LinkSyncHandler::class.java)
        EventBus.getInstance().addObserver(createValidateListener(), "ValidateAndSave", null)
        EventBus.getInstance().addObserver(createImportListener(), "ImportFromLinkTemplatesJson", null)
        EventBus.getInstance().addObserver(createCompanyWebsiteListener(), "Symbol.companyWebsiteLoaded", null)
    }

    /**
     * Removes the exact listener instances saved by the `register*` helpers; observers that stayed
     * registered would keep reloading this tab after it is released.
     */
    override fun onRelease() {
        EventBus.getInstance().removeObserver(documentListener, "LinksDocumentReloadedNotification", LinkSyncHandler::class.java)
        EventBus.getInstance().removeObserver(validateListener, "ValidateAndSave", null)
        EventBus.getInstance().removeObserver(importJsonListener, "ImportFromLinkTemplatesJson", null)
        EventBus.getInstance().removeObserver(companyWebsiteListener, "Symbol.companyWebsiteLoaded", null)
    }

    /**
     * Runs on the loader thread at background priority. Only the symbol lookup happens here;
     * building the lists happens on the UI thread.
     */
    private fun loadLinksInBackground() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        val symbol = getCurrentSymbol()
        mainActivity.runOnUiThread { loadLinksForSymbolInternal(symbol) }
    }

    fun isSelectionMode(): Boolean {
        return selectionMode
    }

    fun getImageLoader(): FaviconLoader {
        return imageLoader
    }

    fun getBookmarks(): ArrayList<Link> {
        return bookmarkLinks
    }

    /**
     * Prefers the symbol from the activity's symbol source and falls back to the shared selection,
     * which may be null.
     */
    protected fun getCurrentSymbol(): Symbol? {
        val symbol = mainActivity.getSymbolSource().getSymbol()
        if (symbol != null) {
            return symbol
        }
        val selectedSymbol = SelectionHolder.getInstance().getSelectedSymbol()
        val selectedGroup = SelectionHolder.getInstance().getPortfolio()
        // When both a symbol and a portfolio are selected, the selection is copied into the symbol
        // source so later calls take the first branch. Either way the selected symbol is returned.
        if (selectedSymbol != null && selectedGroup != null) {
            mainActivity.getSymbolSource().setSelection(SelectionHolder.getInstance())
            return selectedSymbol
        } else {
            return selectedSymbol
        }
    }

    fun getDerivedLinks(): ArrayList<Link> {
        return symbolLinks
    }

    /**
     * A null symbol returns at once and leaves the current lists untouched.
     */
    fun loadLinksForSymbolInternal(symbol: Symbol?) {
        if (symbol == null) {
            return
        }
        // Asks for the symbol's favicon when it has no drawable yet, and ignores the callback.
        if (!symbol.hasImageDrawable()) {
            Symbol.requestFavicon({}, symbol)
        }
        // Recreating the lists also drops any deletions still pending in the two removal lists, so
        // this must not run between an edit and `saveLinks` unless the edit is meant to be
        // discarded.
        templateLinks = ArrayList(10)
        linkTemplates = ArrayList(10)
        symbolLinks = ArrayList(10)
        bookmarkSelection = ArrayList(10)
        bookmarkLinks = ArrayList(10)
        val linkStore = Link.Companion
        val links = linkStore.loadForSymbol(symbol)
        if (links.size == 0 && symbol.getWebsite() != null) {
            val url =
                if (symbol.getWebsite()!!.startsWith("http://")
                ) {symbol.getWebsite()} else  String.format("http://%s", symbol.getWebsite())
            bookmarkLinks.add(linkStore.create(String.format("%s Website", symbol.getTickerName()), url))
            modified = true
        }
        // Stored bookmarks come after the synthetic website bookmark, when one was added.
        bookmarkLinks.addAll(links)
        linkTemplates.addAll(LinkTemplate.Companion.loadAllActive())
        // Rebuilds `symbolLinks` from the templates just loaded; this must follow the template
        // load or group 1 would stay empty.
        resolveMissingTemplates()

        notifyLinksChanged()
    }

    /**
     * The refresh waits for the parent fragment's transition, then `postNotifyAdapter` moves it
     * onto the UI thread.
     */
    fun notifyLinksChanged() {
        parentFragment.runOrDeferAfterTransition { postNotifyAdapter() }
    }

    /**
     * Persists in this order: removed bookmarks are deleted, the remaining bookmarks are saved for
     * the current symbol, removed templates are deleted, and all current templates are saved. Then
     * a change notification is posted.
     */
    fun saveLinks() {
        if (!modified) {
            return
        }
        val linkStore = Link.Companion
        linkStore.deleteAll(bookmarkSelection)
        val symbol = getCurrentSymbol()
        if (symbol != null) {
            // With no current symbol the bookmarks are not written, but the template changes are
            // still saved.
            linkStore.saveAll(bookmarkLinks, symbol)
        }
        val templateStore = LinkTemplate.Companion
        templateStore.deleteTemplates(templateLinks)
        templateStore.saveTemplates(linkTemplates)
        //  publish event "LinkTemplatesChangedNotification" to "LinkTemplatesChangedNotification" observers
        EventBus.getInstance().postNotification("LinkTemplatesChangedNotification", LinkTemplate::class.java)
    }

    /**
     * Only a real change of mode clears the selection and refreshes, because the row counts and
     * group 1's content depend on the mode.
     */
    fun setSelectionMode(enabled: Boolean) {
        val isDiff = (selectionMode != enabled)
        selectionMode = enabled
        if (isDiff) {
            selectedItems = HashSet<IndexPath>()
            adapter?.notifyDataSetChanged()
            updateButtons()
        }
    }

    fun startEditing() {
        setSelectionMode(true)
        selectionBar?.visibility = View.VISIBLE
    }

    /**
     * Saves first, then reloads so the lists match storage, and only then leaves selection mode.
     * The reload also empties the pending-removal lists after they have been applied.
     */
    fun finishEditing() {
        if (selectionMode) {
            saveLinks()
            loadLinksForSymbolInternal(getCurrentSymbol())
            setSelectionMode(false)
            selectionBar?.visibility = View.GONE
        }
    }

    private fun onDocumentReloaded(cb: Event?) {
        loadLinksForSymbolInternal(getCurrentSymbol())
    }

    private fun onCompanyWebsiteLoaded(cb: Event) {
        // The payload is expected to be a map with a "symbol" entry. The tab reloads only when
        // that symbol's ticker matches the current one, so website events for other symbols are
        // ignored.
        val symbol = (cb.getPayload() as HashMap<*, *>)["symbol"] as Symbol?
        if (getCurrentSymbol() != null) {
            if (symbol?.getTickerName() == getCurrentSymbol()?.getTickerName()) {
                ActivityHolder.getActivity().runOnUiThread { loadLinksForSymbolInternal(symbol) }
            }
        }
    }

    /**
     * The download and parse run in the app's background runner; `importFromUrl` posts its own
     * dialogs back to the UI thread.
     */
    private fun onImportJsonReceived(cb: Event) {
        StockSpyApp.getInstance().runInBackground { importFromUrl(cb.getPayload() as? String) }
    }

    private fun onTemplateEditorResult(cb: Event) {
        handleTemplateEditorResult(cb.getPayload() as SymbolLinkFragment)
    }

    private fun onMoveClick(delta: Int, cb: View?) {
        moveSelected(delta)
    }

    private fun onDeleteClick(cb: View?) {
        deleteSelected()
    }

    private fun notifyAdapterChanged() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * The adapter refresh and the list-size update must run on the UI thread, whichever thread
     * asks for them.
     */
    private fun postNotifyAdapter() {
        mainActivity.runOnUiThread { this.refreshAdapterAndList() }
    }

    private fun onImageLoadedOnUi() {
        mainActivity.runOnUiThread { this.notifyAdapterChanged() }
    }

    private fun notifyAdapterAfterAdd() {
        adapter?.notifyDataSetChanged()
    }

    private fun showValidatingDialog(editor: SymbolLinkFragment) {
        val s =
            if (editor.isAddressMode()) {"Validating Url..."} else {"Validating Template..."}
        progressDialog =
            ProgressDialog.show(
                ActivityHolder.getActivity(),
                "",
                s,
                true
            )
    }

    private fun showPageLoadFailed() {
        AlertDialog.Builder(ActivityHolder.getActivity()).setTitle("Page Load Failed").setMessage("Please check your feed address and try again.")
            .setPositiveButton(
                "OK",
                null
            ).create().show()
    }

    private fun notifyAdapterAfterTemplate() {
        adapter?.notifyDataSetChanged()
    }

    private fun showTemplateLoadFailed() {
        AlertDialog.Builder(ActivityHolder.getActivity()).setTitle("Template Load Failed").setMessage("Please check your feed address and try again.")
            .setPositiveButton(
                "OK",
                null
            ).create().show()
    }

    private fun showLinkImportFailed() {
        AlertDialog.Builder(ActivityHolder.getActivity()).setTitle("Link Templates Import Failed").setMessage("Please check the address and try again.")
            .setPositiveButton(
                "OK",
                null
            ).create().show()
    }

    /**
     * Closes whichever dialog is stored. The reference is kept, so a later dismiss acts on the
     * same dialog.
     */
    private fun dismissProgress() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    private fun refreshAdapterAndList() {
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
        ListViewUtils.updateListView(listView)
    }


    private fun dismissDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    private fun showDownloadingDialog() {
        progressDialog =
            ProgressDialog.show(
                ActivityHolder.getActivity(),
                "",
                "Downloading & Importing...",
                true
            )
    }

    /**
     * In address mode the editor's result becomes a bookmark at once. Otherwise the template is
     * checked first by downloading the page it builds for the current symbol, and it is added only
     * if that download returns content. UI work is posted with runOnUiThread, so this can be
     * called off the UI thread.
     */
    fun handleTemplateEditorResult(editor: SymbolLinkFragment) {
        if (editor.isAddressMode()) {
            editor.reloadLinkSource()
            val link = editor.buildSymbolLink()
            bookmarkLinks.add(link)
            modified = true
            ActivityHolder.getActivity().runOnUiThread {notifyAdapterAfterAdd()}
            return
        }
        // The validating dialog opens before the download, and the finally block below closes it
        // on every path, including the early return on failure.
        ActivityHolder.getActivity().runOnUiThread { showValidatingDialog(editor) }
        try {
            // Builds a throwaway template from the editor's text, exchange set and exchange map,
            // only to produce the URL to test. With no current symbol, or no URL built, the URL is
            // empty.
            val htmlIfEnable = if (editor.isAddressMode()) "" else {
                    val template = LinkTemplate()
                    template.templateText = editor.getAddressEdit().text.toString()
                    val set = editor.getSelectedExchanges()
                    template.activeExchanges = (if (set is HashSet<*>) set else null) as Set<String>?
                    template.exchangeReplacements = editor.getExchangeMap() as Map<String, List<NameValuePair>>?
                    val symbol = getCurrentSymbol()
                    if (symbol != null) {val url = template.buildDefaultTemplate(symbol)
                        if (url != null) {url}else{""}} else {""}
            }
            // A null result counts as a failed validation: the user sees the failure dialog and
            // the template is not added.
            val s = StringLoader.loadStringWithSslDebug(htmlIfEnable)
            if (s == null) {
                ActivityHolder.getActivity().runOnUiThread { showPageLoadFailed() }
                return
            }
            editor.reloadLinkSource()
            // The record added is the one the editor builds, not the throwaway template used for
            // the test.
            linkTemplates.add(editor.buildSymbolLinkRecord())
            modified = true
            ActivityHolder.getActivity().runOnUiThread {notifyAdapterAfterTemplate()}
        } finally {
            ActivityHolder.getActivity()
                .runOnUiThread {
                    dismissProgress()
                }
        }
    }

    /**
     * Shows a progress dialog, downloads JSON from the given address, parses it into templates and
     * appends them. A null download only logs. An empty parse or any exception shows a failure
     * dialog. The finally block closes the progress dialog in every case.
     */
    fun importFromUrl(s: String?) {
        ActivityHolder.getActivity()
            .runOnUiThread {
                showDownloadingDialog()
            }
        try {
            try {
                val json = StringLoader.loadStringWithSslDebug(s)
                if (json == null) {
                    Log.i(logTag, "importLinkTemplatesFromJsonUrl: no json for url $s")
                    return
                }
                val list = LinkTemplate.Companion.parseTemplates(json)
                // An empty result is handled like a failed import, so no change is recorded and
                // nothing is marked modified.
                if (list.isEmpty()) {
                    ActivityHolder.getActivity()
                        .runOnUiThread {
                            showTemplateLoadFailed()
                        }
                    return
                }
                for (template in list) {
                    linkTemplates.add(template)
                }
                // Imported templates change only the in-memory list until the next `saveLinks`;
                // `symbolLinks` is not rebuilt here.
                modified = true
                notifyLinksChanged()
            } catch (e: Exception) {
                val msg = String.format(
                    "Exception occured while loading link templates %s: %s Stacktrace:%s", s, e, Log.getStackTraceString(e))
                Log.i("StdLog", msg)
                ActivityHolder.getActivity()
                    .runOnUiThread {
                        showLinkImportFailed()
                    }
            }
        } finally {
            ActivityHolder.getActivity()
                .runOnUiThread {
                    dismissDialog()
                }
        }
    }

    /**
     * Favicons arrive asynchronously after `requestFavicon` returned no icon during binding.
     * Refreshing the adapter rebinds the rows so they pick up the loaded image.
     */
    override fun onFaviconLoaded(image: Drawable, domain: String) {
        parentFragment.runOrDeferAfterTransition { onImageLoadedOnUi() }
    }

    private fun createDeleteClick(): View.OnClickListener {
        return View.OnClickListener { onDeleteClick(it) }
    }

    private fun createImportListener(): Listener {
        return registerImport { onImportJsonReceived(it) }
    }

    private fun createAdapter(): ChildAdapter {
        val inflater = LayoutInflater.from(context)
        return ChildAdapter(inflater)
    }

    private fun createMoveClick(delta: Int): View.OnClickListener {
        return View.OnClickListener { onMoveClick(delta, it) }
    }

    private fun createDocumentListener(): Listener {
        return registerDocument { onDocumentReloaded(it) }
    }

    private fun createCompanyWebsiteListener(): Listener {
        return registerCompanyWebsite { onCompanyWebsiteLoaded(it) }
    }

    private fun createValidateListener(): Listener {
        return registerValidate { onTemplateEditorResult(it) }
    }

    private fun createChildClickListener(): ExpandableListView.OnChildClickListener {
        // One `IndexPath` is reused for every click. `onLinkClick` overwrites it each time and
        // copies it before storing it, so the selection set and the navigator never share it.
        val index = IndexPath(0, 0)
        return object : ExpandableListView.OnChildClickListener {
            override fun onChildClick(
                parent: ExpandableListView,
                v: View,
                groupPosition: Int,
                childPosition: Int,
                id: Long
            ): Boolean {
                return onLinkClick(parent, v, groupPosition, childPosition, id, index)
            }
        }
    }

    private fun onLinkClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long,
        index: IndexPath
    ): Boolean {
        // The child position is the item and the group position is the section, matching the
        // (item, section) order of the `IndexPath` constructor used below.
        index.setItem(childPosition)
        index.setSection(groupPosition)
        val section = index.getSection()
        val isBookmark = section == bookmarkGroupId
        if (selectionMode) {
            val clicked = IndexPath(childPosition, groupPosition)
// A click on the trailing add row (item equal to the list size) opens the editor: address mode for
// the bookmark group, template mode for the template group.
if(isBookmark){
    if (index.getItem() >= bookmarkLinks.size) {
        showTemplateEditor(false)
        return false
    }
}else{
    if (index.getItem() >= linkTemplates.size) {
        showTemplateEditor(true)
        return false
    }
}

            toggleSelection(clicked)
            return false
        }
        // Users without Pro cannot open the seventh link or any later one (child position 6 and
        // up), matching the greyed rows drawn by `updateRowColor`.
        if (childPosition >= 6 && !ProGateManager.getInstance().getGate().isPro()) {
            return false
        }
        selectedIndex = index.getItem()
        var link: Link
        var s: String
        if (isBookmark) {
            link = bookmarkLinks[index.getItem()]
            s = link.url ?: ""
        } else {
            // Template-group links are read from `symbolLinks` at the clicked position;
            // `selectedIndex` is offset by the bookmark count.
            selectedIndex = selectedIndex + bookmarkLinks.size
            link = symbolLinks[index.getItem()]
            s = link.url ?: ""
        }
        // The comma-separated pattern list comes from an app property with a single default
        // domain. Any URL containing one of the patterns always opens in the in-app viewer.
        val forced = StringUtil.split(AppProperties.getString("OpenUrl.forceInternalPattern", "yahoo.com"), ",")
        var internal = false
        for (pattern in forced) {
            if (StringUtils.contains(s, pattern)) {internal = true;break
            }
        }
        // Other URLs go to the external browser when the activity has a secondary pane or the
        // viewer reports it should open externally. The analytics call is wrapped because `URI`
        // can throw on a bad address.
        if (!internal && (ViewUtils.hasSecondaryPane(ActivityHolder.getActivity()) || PhoneWebviewerFragment.shouldOpenInExternalBrowser())) {
            ActivityHolder.getActivity().openInBrowser(s)
            try { Analytics.trackEvent("Symbol Details", "Open Link External", URI(s).host) } catch (e: Throwable) { e.printStackTrace() }
            return false
        }
        // Otherwise a web viewer replaces the container. It gets a navigator over both groups,
        // starting at a fresh copy of the clicked position.
        val transaction = parentFragment.parentFragmentManager.beginTransaction()
        FragmentUtils.applyTransition(transaction)
        val viewer = PhoneWebviewerFragment()
        val position = IndexPath(index.getItem(), index.getSection())
        val linkList = bookmarkLinks
        viewer.setNavigator(newLinkNavigator(position, symbolLinks, linkList, viewer))
        // -1 is passed as the viewer's selected index, and the navigator is given the starting
        // position.
        viewer.setSelectedIndex(-1)
        viewer.setUrl(s)
        viewer.setTitle2(link.name)
        transaction.replace(ViewIds.CONTAINER, viewer)
        transaction.addToBackStack("PhoneLinksWebviewer")
        transaction.commitAllowingStateLoss()
        return false
    }

    private fun newLinkNavigator(index: IndexPath, derivedLinks: ArrayList<Link>,  bookmarks: ArrayList<Link>,  viewer: PhoneWebviewerFragment): LinkNavigator {
        return LinkNavigator(index, derivedLinks, bookmarks, viewer)
    }

    /**
     * Walks the viewer through all bookmarks and then all derived links as one sequence, using a
     * section-1 item 0 position as the step across groups. For example, with 2 bookmarks and 3
     * derived links the order is (0,0), (1,0), (0,1), (1,1), (2,1).
     */
    class LinkNavigator(
        private var index: IndexPath,
        private val derivedLinks: ArrayList<Link>,
        private val bookmarks: ArrayList<Link>,
        private val viewer: PhoneWebviewerFragment
    ) :
        Selectable {


        /**
         * True while a later link exists: before the last derived link in section 1, or before the
         * last bookmark, or any derived link at all, in section 0.
         */
        override fun isActive(): Boolean {
            if (index.getSection() == 1) {
                return index.getItem() < derivedLinks.size - 1
            }
            return index.getItem() < bookmarks.size - 1 || derivedLinks.size > 0
        }

        /**
         * True while an earlier link exists: any item past the first, or the first derived link
         * when there is at least one bookmark.
         */
        override fun isChecked(): Boolean {
            return index.getItem() > 0 || (index.getSection() > 0 && bookmarks.size > 0)
        }

        /**
         * Steps forward. After the last bookmark it jumps to the first derived link; otherwise it
         * moves to the next item in the same section.
         */
        override fun toggle() {
            if (index.getSection() == bookmarkGroupId && index.getItem() == bookmarks.size - 1) {
                index = IndexPath(0, 1)
            } else {
                index = IndexPath(index.getItem() + 1, index.getSection())
            }
            loadCurrentLink("Next Link")
        }

        /**
         * Steps back. From the first derived link it goes to the last bookmark; otherwise it moves
         * to the previous item in the same section.
         */
        override fun reset() {
            if (index.getSection() == 1 && index.getItem() == 0) {
                index = IndexPath(bookmarks.size - 1, bookmarkGroupId)
            } else {
                index = IndexPath(index.getItem() - 1, index.getSection())
            }
            loadCurrentLink("Prev Link")
        }

        /**
         * Points the viewer at the link for the current position, resets its article state, and
         * logs the step label followed by the host. Analytics failures, such as an unparsable URL,
         * are caught and printed.
         */
        private fun loadCurrentLink(s: String) {
            val link: Link
            val url: String?
            if (index.getSection() == bookmarkGroupId) {
                link = bookmarks[index.getItem()]
                url = link.url
            } else {
                link = derivedLinks[index.getItem()]
                url = link.url
            }
            viewer.setUrl(url)
            viewer.setTitle2(link.name)
            viewer.resetArticle()
            try {
                Analytics.trackEvent(
                    "PhoneWebViewerLinks",
                    "loadPageForCurrentIndex",
                    s + URI(url).host
                )
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses the single selected path. The target is found through `IndexPath.advance`, with a
     * section source whose item counts are the bookmark and template list sizes.
     */
    protected fun moveSelected(direction: Int) {
        val from = selectedItems.toTypedArray()[0]
        val to = from.advance(direction, object : IndexPath.SectionSource {
            override fun itemCount(section: Int): Int {
                return if (section == bookmarkGroupId) getBookmarks().size else getLinkTemplates().size
            }

            override fun sectionCount(): Int {
                // sections 0 (bookmarks) and 1 (templates)
                return 2
            }
        }, false)
        // A target item equal to the template count ends the move with nothing changed.
        if (to.getItem() == linkTemplates.size) {
            return
        }

        // The item is moved inside its own section's list: it is removed at the source index and
        // reinserted at the target index.
        if (from.getSection() == bookmarkGroupId) {

            val bookmarkList = bookmarkLinks
            val link = bookmarkList[from.getItem()]
            bookmarkList.removeAt(from.getItem())
            bookmarkList.add(to.getItem(), link)
        } else {
            val templates = linkTemplates
            val template = templates[from.getItem()]
            templates.removeAt(from.getItem())
            templates.add(to.getItem(), template)
        }
        // The selection follows the moved row, so repeated presses keep moving the same entry.
        selectedItems.clear()
        selectedItems.add(to)
        modified = true
        adapter?.notifyDataSetChanged()
        // Converts the (section, item) target into a flat list position, then scrolls it into view
        // 30 pixels from the top over 500 ms.
        val packed = ExpandableListView.getPackedPositionForChild(to.getSection(), to.getItem())
        val position: Int? = listView?.getFlatListPosition(packed)
        if (position == null){
            Log.i(logTag, "move: listviewpos unavailable")
            return
        }
        val scrollList: AbsListView? = listView
        scrollList?.smoothScrollToPositionFromTop(position, 30, 500)
    }

    /**
     * `isLinkMode` true opens the editor for templates (address mode off); false opens it for a
     * plain bookmark address.
     */
    private fun showTemplateEditor(isLinkMode: Boolean) {
        val transaction = parentFragment.parentFragmentManager.beginTransaction()
        val editor: SymbolLinkFragment = SymbolLinkFragment()
        editor.setAddressMode(!isLinkMode)
        editor.show(transaction, "templateEditor")
        // `modified` is set as soon as the editor opens, even before any result arrives.
        modified = true
    }

    /**
     * Clicking a row adds it to the selection or removes it, then redraws the row colours and
     * updates the buttons.
     */
    private fun toggleSelection(index: IndexPath) {
        if (selectedItems.contains(index)) {
            selectedItems.remove(index)
        } else {
            selectedItems.add(index)
        }
        adapter?.notifyDataSetChanged()
        updateButtons()
    }

    /**
     * Delete needs at least one selected row. Move up and move down need exactly one, because
     * `moveSelected` reads only the first path.
     */
    private fun updateButtons() {
        if (deleteButton != null) {
            deleteButton!!.isEnabled = selectedItems.isNotEmpty()
        }
        if (moveUpButton != null) {
            moveUpButton!!.isEnabled = selectedItems.size == 1
        }
        if (moveDownButton != null) {
            moveDownButton!!.isEnabled = selectedItems.size == 1
        }
    }

    fun getLinkTemplates(): ArrayList<LinkTemplate> {
        return linkTemplates
    }

    /**
     * Backs the expandable list with two groups. It reads the tab's lists through accessors, so
     * each `notifyDataSetChanged` reflects their current contents.
     */
    private inner class ChildAdapter(private val inflater: LayoutInflater) : BaseExpandableListAdapter() {

        /**
         * Scratch position reused by `getChildView` and `getChild` on every call; it is only
         * passed down during binding and never stored.
         */
        private var selected: IndexPath = IndexPath(0, 0)

        override fun getGroup(groupPosition: Int): Any {
            return getGroupTitle(groupPosition)
        }

        override fun getGroupCount(): Int {
            return 2
        }

        /**
         * Adds one row for the trailing add entry in selection mode. For example, 3 bookmarks give
         * 4 rows in selection mode and 3 otherwise. Group 1 counts derived links normally and
         * templates in selection mode.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            val i= if (isSelectionMode()) 1 else 0
            return (
                     if (groupPosition == bookmarkGroupId) {
                         getBookmarks().size
                     } else {
                         if (!isSelectionMode()) {
                             getDerivedLinks().size
                         } else {
                             getLinkTemplates().size
                         }
                     })+i
        }

        override fun getGroupId(i: Int): Long {
            return i.toLong()
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        /**
         * Rows past the end of the list become add rows. Real rows are bound from bookmarks, or,
         * in group 1, from templates in selection mode and derived links otherwise. The icon is
         * applied after binding.
         */
        override fun getChildView(
            groupPosition: Int, childPosition: Int, isLastChild: Boolean,
            view: View?, group: ViewGroup
        ): View {
            selected.setItem(childPosition)
            selected.setSection(groupPosition)
            if (selected.getSection() == bookmarkGroupId) {
                return if (selected.getItem() >= getBookmarks().size) {
                    createAddRow(view, group, " Add Link", "ADD").row
                } else {
              val row = createLinkRow(inflater, view, group, "LINK")
                    bindBookmarkRow(selected, row)
                    row.applyIcon()
                    row.row
                }
            }
            return if (selected.getItem() >= getLinkTemplates().size) {
                createAddRow(view, group, " Add Link Template", "ADD").row
            } else {
                val row = createLinkRow(inflater,view, group, "LINK")
                if (isSelectionMode()) {
                    bindTemplateRow(selected, row)
                } else {
                    bindBookmarkRow(selected, row)
                }
                row.applyIcon()
                row.row
            }
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val titleView: TextView
            if (convertView == null) {
                val inflated = inflater.inflate(LayoutRes.GROUP_HEADER, parent, false)
                titleView = inflated as TextView
                val holder = ChildViewHolder()
                holder.titleView = titleView
                titleView.tag = holder
            } else {
                val holder = convertView.tag
                titleView  = (holder as ChildViewHolder).titleView
            }
            titleView.text = getGroupTitle(groupPosition)
            return titleView
        }

        /**
         * In selection mode, group 1 children are templates; otherwise they come from the
         * bookmarks or the derived links.
         */
        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            selected.setItem(childPosition)
            selected.setSection(groupPosition)
            if (isSelectionMode() && groupPosition != bookmarkGroupId()) {
                return getLinkTemplates()[selected.getItem()]
            }

            return if (selected.getSection() == bookmarkGroupId()) {
                getBookmarks()[childPosition]
            } else{
                getDerivedLinks()[childPosition]
            }
        }

        /**
         * Packs the group and child into one id. For example, group 1, child 4 gives 1004. Ids
         * stay distinct while a group has fewer than 1000 children.
         */
        override fun getChildId(groupPosition: Int, i: Int): Long {
            return (groupPosition * 1000 + i).toLong()
        }

        /**
         * The bookmark title uses the symbol source directly, without the selection fallback of
         * `getCurrentSymbol`.
         */
        private fun getGroupTitle(i: Int): CharSequence {
            var s: String
            if (i == bookmarkGroupId()) {
                val symbol = mainActivity.getSymbolSource().getSymbol()
                s = String.format("Bookmarks for %s", symbol?.getTickerName())
            } else {
                s = "Bookmark Templates"
            }
            return s
        }

        /**
         * In group 1 this binds derived links, so `p` must index `symbolLinks`, not
         * `linkTemplates`.
         */
        private fun bindBookmarkRow(p: IndexPath, row: ChildViewHolder) {
            val links = if (p.getSection() ==  bookmarkGroupId()) {
                getBookmarks()
                } else {
                getDerivedLinks()
            }
            val link = links[p.getItem()]
            row.titleView.text = " "+link.name
            row.subtitleView.text = link.host
            // The loader can return no icon yet. A malformed URL is logged, and the row falls back
            // to the placeholder icon.
            try {
                row.icon = getImageLoader().requestFavicon(this@LinksTab, URL(link.url))
            } catch (e: MalformedURLException) {
                Log.e("STD", "MalformedURLException", e)
            }
            updateRowColor(row, p)
            if (row.icon == null) {
                row.icon = getPlaceholderIcon(row.titleView)
            }
        }

        /**
         * Shows the template's name and raw template text. The icon comes from the link this
         * template builds for the current symbol, if any.
         */
        private fun bindTemplateRow(p: IndexPath, row: ChildViewHolder) {
            val template = getLinkTemplates()[p.getItem()]
            row.titleView.text = template.name
            row.subtitleView.text = template.templateText
            var link: Link? = null
            row.icon = null
            val symbol = getCurrentSymbol()
            if (symbol != null) {
                link = template.linkForSymbol(symbol)
            }
            // The icon is requested only while the position is within the derived-link count and a
            // link was built; otherwise the shared default icon is used.
            if (p.getItem() <= getDerivedLinks().size && link != null) {
                try {
                    row.icon = getImageLoader().requestFavicon(this@LinksTab,  URL(link.url))
                } catch (e: MalformedURLException) { Log.e("STD", "MalformedURLException", e) }
            }
            updateRowColor(row, p)
            if (row.icon == null) {
                row.icon = getDefaultIcon()
            }
        }

        /**
         * Loads the bookmark drawable once into the companion's shared icon, then reuses it for
         * every row and every instance.
         */
        private fun getPlaceholderIcon(view: TextView?): Drawable? {
            if (getDefaultIcon() == null) {
                setDefaultIcon(

                    androidx.core.content.res.ResourcesCompat .getDrawable(  mainActivity.resources,DrawableIds.BOOKMARK_ICON,null)
                )
            }
            return getDefaultIcon()
        }

        private fun createLinkRow( layoutInflater: LayoutInflater ,   view: View?,  parent: ViewGroup?,  type: String?): ChildViewHolder {
            return ListViewUtils.getTwoLineTextColorMarkerCell(view, parent, android.R.layout.simple_list_item_2, type)
        }

        /**
         * Reused add rows keep their icon; the add icon is loaded and applied only when the row
         * has none yet.
         */
        private fun createAddRow( view: View?,  parent: ViewGroup,   s: CharSequence,  type: String): ChildViewHolder {
            val row = ListViewUtils.getOneLineCell(view, parent, android.R.layout.simple_list_item_1, type)
            row.titleView.text = s
            if (row.icon == null) {
                row.icon =  androidx.core.content.res.ResourcesCompat .getDrawable(row.titleView.context.resources,DrawableIds.ADD_ICON, null)
                row.applyIcon()
            }
            return row
        }
    }

    /**
     * State here is shared by all instances: the bookmark group index and the lazily loaded
     * default row icon.
     */
    companion object {
        /**
         * Group 0 is the bookmark group; every other group index is treated as the template or
         * derived-link group.
         */
        private var bookmarkGroupId: Int = 0
        private var defaultIcon: Drawable? = null
        fun getDefaultIcon(): Drawable? {
            return defaultIcon
        }

        fun setDefaultIcon(drawable: Drawable?) {
            defaultIcon = drawable
        }

        fun bookmarkGroupId(): Int {
            return bookmarkGroupId
        }
    }

    /**
     * Rows from item 6 onward are painted grey for users without Pro. Selected rows get the
     * selection colour, and all others get 0, a transparent background.
     */
    private fun updateRowColor(row: ChildViewHolder, index: IndexPath) {
        if (index.getItem() >= 6 && !ProGateManager.getInstance().getGate().isPro()) {
            row.row.setBackgroundColor(0xffcccccc.toInt())
        } else if (selectedItems.contains(index)) {
            row.row.setBackgroundColor(ListViewUtils.getSelectionColor())
        } else {
            row.row.setBackgroundColor(0)
        }
    }

    /**
     * The selection is copied and cleared first, then the sorted paths are walked from last to
     * first. This relies on the sort putting higher items of a section later, so removing a row
     * does not shift a path still waiting to be removed.
     */
    private fun deleteSelected() {
        val list = ArrayList<IndexPath>(selectedItems)
        selectedItems.clear()
        Collections.sort(list)
        var i = list.size - 1
        while (i >= 0) {
            val index = list[i]
            moveToOtherGroup(index)
            i--
        }
        modified = true
        adapter?.notifyDataSetChanged()
    }

    /**
     * Removes the row from its visible list and queues it in the matching pending-removal list,
     * which `saveLinks` deletes from storage.
     */
    private fun moveToOtherGroup(index: IndexPath) {
        if (index.getSection() == bookmarkGroupId) {
            val link = bookmarkLinks[index.getItem()]
            bookmarkLinks.removeAt(index.getItem())
            bookmarkSelection.add(link)
        } else {
            val template = linkTemplates[index.getItem()]
            linkTemplates.removeAt(index.getItem())
            templateLinks.add(template)
        }
    }

    /**
     * Rebuilds `symbolLinks` from the templates and returns the indexes of templates that produced
     * no link for the current symbol. For example, templates [A, B, C] where B yields nothing give
     * links [a, c] and return [1].
     */
    fun resolveMissingTemplates(): List<Int> {
        val list = ArrayList<Int>(10)
        symbolLinks.clear()
        for (i in 0 until linkTemplates.size) {
            val template = linkTemplates[i]
            var link: Link? = null
            val symbol = getCurrentSymbol()
            if (symbol != null) {
                link = template.linkForSymbol(symbol)
            }
            if (link != null) {
                symbolLinks.add(link)
            } else {
                list.add(i)
            }
        }
        return list
    }

    /**
     * Each `register*` helper records the listener in its field and returns the same instance, so
     * the object passed to `addObserver` is the one `onRelease` later removes.
     */
    private fun registerDocument(cb: Listener): Listener {
        documentListener = cb
        return cb
    }

    private fun registerValidate(cb: Listener): Listener {
        validateListener = cb
        return cb
    }

    private fun registerImport(cb: Listener): Listener {
        importJsonListener = cb
        return cb
    }

    private fun registerCompanyWebsite(cb: Listener): Listener {
        companyWebsiteListener = cb
        return cb
    }
}
