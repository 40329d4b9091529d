package app.feed

import android.os.Process
import android.util.Log
import app.core.ActivityHolder
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors

/**
 * Syncs recent news for the feeds of the requested and watched symbols.
 */
class RecentNewsSync {
    /** symbols to sync ahead of the watchlist  */
    private var symbols: List<String> = Collections.emptyList()

    /** count processed thus far  */
    var processedCount = 0
        private set

    /** sync state shared with the handlers  */
    private var running = SyncState()

    /** number of symbols in the watchlist  */
    private var totalSymbols = 0

    /** listener for news updates on a given feed  */
    private var listener: RowCallback? = null

    private var handles: ArrayList<NewsSyncHandler>? = null
    private var resultsBySymbol: HashMap<String?, ListEntry?> = HashMap(10)
    /**
     * One thread, shared by every NewsDownloader that processSymbol creates.
     */
    private val executor = Executors.newFixedThreadPool(1)
    private var nextIndex = 0

    /**
     * Starts in state 1, and start3 moves it to 2.
     */
    init {
        running.state = SyncState.ST_RUNNING
    }

    /**
     * when the last feed is complete we're done
     */
    private fun finish() {
        running.toggleState()
        listener?.onCleared()
    }

    /**
     * A feed without a template is loaded, and one whose template has autoSync off is not. Feeds
     * with no objectScraper extra are loaded, while scraper feeds load only when the property
     * allows it (default false).
     */
    private fun shouldLoadFeed(feed: Feed?): Boolean {
        val myFeed: FeedTemplate? = feed?.let { FeedTemplate.findTemplateForFeed(it) }
        if (myFeed == null) {
            Log.i("RecentNewsSync", "shouldLoadFeed: couldn't find matching template for feed " + feed)
            return true
        } else if (!myFeed.isAutoSync()) {
            return false
        }
        val extra = myFeed.extraReplacements
        if (extra == null) {
            return true
        }
        extra["objectScraper"] ?: return true
        // scraper feeds only sync when the property allows it
        return AppProperties.getBoolean("RecentNewsSync.allowSyncScrapers", false)
    }

    private fun runWorker(symbols: ArrayList<NewsSyncHandler>?) {
        // Background priority keeps these workers below the UI thread in scheduling.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        workerLoop(symbols)
    }

    /**
     * place a job fo the queue for computing over all symbols
     *
     * @param symbol
     * @param bannedReports
     * @param addedSymbols
     * @param downloadHanlders
     * @param tempResultSymbols
     */
    fun enqueueSymbol(
        symbol: Symbol,
        bannedReports: ArrayList<Feed>?,
        addedSymbols: HashSet<String>,
        downloadHanlders: ArrayList<NewsSyncHandler>,
        tempResultSymbols: HashMap<String?, ListEntry?>
    ) {
        // Requested and watchlist symbols can overlap, and each symbol code is enqueued only once.
        if (addedSymbols.contains(symbol.getSymbolCode())) {
            return
        }
        addedSymbols.add(symbol.getSymbolCode())
        val qe = ListEntry()
        qe.setSymbol(symbol)
        // The same bannedReports list is set on every entry.
        qe.setItems(bannedReports)
        // -1 marks an entry with no result yet. pendingCount sums these counts as they stand.
        qe.setCount(-1)
        tempResultSymbols[symbol.getSymbolCode()] = qe
        val handler = NewsSyncHandler()
        handler.setFeed(qe)
        handler.setUiCallback(this)
        handler.setSymbolSync(running)
        downloadHanlders.add(handler)
    }

    val isPaused: Boolean
        get() = running.isComplete

    val isRunning: Boolean
        get() = running.isRunning

    val isFinished: Boolean
        get() = running.isPending

    /**
     * total count over all results
     *
     * @return
     */
    val pendingCount: Int
        get() {
            var ttl = 0
            synchronized(resultsBySymbol) {
                for (i in resultsBySymbol.values) {
                    ttl += i!!.getCount()
                }
            }
            return ttl
        }

    fun processSymbol(handler: NewsSyncHandler) {
        val downloader = NewsDownloader(executor)
        val sym: Symbol? = handler.getFeed()?.getSymbol()
        if (sym != null) {
            Log.i("RecentNewsSync", "processSymbol: " + handler.getFeed()?.getSymbol()?.getRootSymbol())
        }
        val items: List<Feed>? =
            if (sym != null) sym.getTradeList() as List<Feed>? else null
        val itemCount = items?.size ?: 0

        // A symbol without feeds reports one null result. Otherwise there is one result per feed.
        if (itemCount == 0) {
            handler.handleResult(null)
        } else {
            var i = 0
            val count: Int = sym!!.getTradeList().size
            while (i < count) {
                val p: Feed? = sym.getTradeList()[i] as Feed?
                // No download happens while the sync state reports running or complete, or when
                // shouldLoadFeed rejects the feed. The feed then goes straight to handleResult.
                if (((handler.getSymbolSync().isRunning
                            ) || handler.getSymbolSync().isComplete
                            ) || !shouldLoadFeed(p)
                ) {
                    handler.handleResult(p)
                } else {
                    // The same handler is the callback for every feed of this symbol.
                    downloader.setCallback(handler)
                    downloader.downloadFeed(p!!, sym)
                }
                i++
            }
        }
    }

    fun onFeedProcessed(item: ListEntry?) {
        // While paused the listener is not told of the item, but the count still advances, so
        // finish is still reached.
        if (!isPaused) {
            listener?.onItemChanged(item)
        }
        synchronized(resultsBySymbol) {
            ++processedCount
            // totalSymbols is the watchlist size taken in start3, and finish fires once when the
            // processed count reaches it.
            if (processedCount == totalSymbols) {
                finish()
            }
        }
    }

    /**
     * listener notified as symbols are processed
     *
     * @param c
     */
    fun setListener(c: RowCallback?) {
        listener = c
    }

    /**
     * you have to push what you want todo
     *
     * @param d
     */
    fun setSymbols(d: List<String>) {
        symbols = d
    }

    /**
     * prepare handlers for the requested and the watchlist symbols
     */
    fun start3() {
        // Sets state 2 and resets the processed count before handlers are rebuilt.
        running.state = 2
        val watchlist: WatchlistStore = WatchlistStore.getInstance()
        processedCount = 0
        totalSymbols = watchlist.getCount()
        val bannedReports: ArrayList<Feed> = ArrayList()
        val handlers: ArrayList<NewsSyncHandler> = ArrayList(totalSymbols)
        val alphaIndex: HashSet<String> = HashSet()
        val results: HashMap<String?, ListEntry?> = HashMap()
        // Requested symbols are enqueued first, so their handlers get the lowest indices and
        // workers reach them first.
        for (tiisr in symbols) {
            enqueueSymbol(watchlist.findSymbol(tiisr), bannedReports, alphaIndex, handlers, results)
        }

        for (visibleSymbolIndex in 0..<totalSymbols) {
            val sym: Symbol = watchlist.getAt(visibleSymbolIndex)
            enqueueSymbol(sym, bannedReports, alphaIndex, handlers, results)
        }

        // Handlers and results are assigned only after both are fully built.
        this.handles = handlers
        this.resultsBySymbol = results
    }

    /**
     * start the worker threads over the prepared handlers
     */
    fun startWorkers() {
        val handles = handles
        nextIndex = 0
        // Starts MAX_WORKERS threads, each taking the next handler index from nextIndex.
        for (i in 0 until MAX_WORKERS) {
            Thread({ runWorker(handles) }, "NewsSync.ProcessSym").start()
        }
    }

    fun getResult(symbolCode: String?): ListEntry? {
        return resultsBySymbol[symbolCode]
    }

    fun workerLoop(handlers: ArrayList<NewsSyncHandler>?) {
        Thread.currentThread().name = "RecentNewsUpdater.workerThreadProcessSymbol"
        while (handlers != null) {
            try {
                // Read and advanced under one lock, so no two workers take the same index.
                val pos = synchronized(this) { nextIndex.also { if (it != totalSymbols) nextIndex = it + 1 } }
                // Workers stop when the shared index reaches totalSymbols or falls outside the
                // handler list.
                if (pos == totalSymbols) {
                    Log.i("RecentNewsSync", "No more symbols, total: " + totalSymbols)
                    break
                }
                if (pos < 0 || pos >= handlers.size) {
                    Log.i("RecentNewsSync", "workerThreadProcessSymbol: index out of bounds bailing!")
                    break
                }
                val handler = handlers[pos]
                try {
                    processSymbol(handler)
                } catch (e: Exception) {
                    // A symbol whose processing throws still reports once, and this worker goes on.
                    Log.w("RecentNewsSync", "workerThreadProcessSymbol: processSymbol failed", e)
                    val feed = handler.getFeed()
                    ActivityHolder.getActivity().runOnUiThread { onFeedProcessed(feed) }
                }
            } catch (e: Exception) {
                // An exception ends only this worker, and the other threads keep pulling handlers.
                Log.i("RecentNewsSync", "workerThreadProcessSymbol: ", e)
                return
            }
        }
    }

    companion object {
        private const val MAX_WORKERS: Int = 10
    }
}
