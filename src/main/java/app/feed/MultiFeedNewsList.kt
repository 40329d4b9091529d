/*
 * Loads news for one symbol's feeds from the database into a single newest-first list, splits it
 * into sections by calendar day in the market's time zone, and converts between flat indexes and
 * section/item paths. loadSymbol posts a reset, runs a quick query capped at 50 rows, then
 * downloads every feed on background threads. Each download result comes back through onLoaded or
 * onError, which count it in markFeedLoaded and query again, consolidating duplicates once the
 * last feed reports. refreshFromDB builds the list and section starts off the UI thread and hands
 * them to handleNewsLoaded on the UI thread, which swaps them in and clears the per-section title
 * caches.
 */
package app.feed

import android.os.Process
import app.core.ActivityHolder
import app.core.CalendarUtils
import app.core.IndexPath
import app.core.NumberUtils
import app.core.Range
import app.data2.Logger2
import app.text.Html2
import com.fennevel.StockSpyApp
import db.sqlite.SqliteWrapper
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

class MultiFeedNewsList : LoadCallback {

    /**
     * Feeds that have finished, by success or error, since loadSymbol zeroed it; allFeedsLoaded
     * compares it to the trade list size.
     */
    private var loadedFeedCount = 0
    private var hasGroups = false
    private var newsItems: ArrayList<FeedNewsItem>? = null
    private var symbol: Symbol? = null
    private var listener: ChartSource? = null
    /**
     * End of the current market day, set by updateCutoffDate; item ages in buildTitle are measured
     * back from it.
     */
    private var cutoffDate = Date(0)
    /**
     * Ascending flat indexes where a new day begins, never including 0, so section 0 is [0,
     * starts[0]), section k is [starts[k-1], starts[k]) and the last section runs to the end; for
     * days A,A,B,C,C it holds [2,3], giving three sections.
     */
    private var sectionStarts: ArrayList<Int> = ArrayList<Int>()

    /**
     * One slot per section, filled with empty strings by handleNewsLoaded; an empty slot means the
     * title has not been built yet.
     */
    private var cachedTitles: ArrayList<String> = ArrayList<String>()
    private var cachedGroupTitles: ArrayList<String> = ArrayList<String>()

    /**
     * Returns the short section header, the first item's day as dMMMyyyy followed by the item
     * count in parentheses, and caches it in the group's slot.
     */
    private fun buildGroupTitle(group: Int): String {
        if (cachedGroupTitles.size > group) {
            val sTitle: String = cachedGroupTitles.get(group)
            if (sTitle.length > 0) return sTitle
        }
        val items = newsItems
        var item: FeedNewsItem? = null
        if (items != null && items.size > 0) {
            // A section's first item sits at the previous section's start index; section 0 starts
            // at 0.
            item = if (group == 0) items.get(0) else items.get(NumberUtils.toInt(sectionStarts.get(group - 1)))
        }

        //try to get a short month date format
        val df: SimpleDateFormat? = monthDateFormat.get()
        val sym = symbol ?: return "no symbol"
        val tz: TimeZone = sym.getMarketSession().timeZone
        df?.setTimeZone(tz)
        var issues = getSectionSize(group)
        // With no item the title is only the count in parentheses, and it is not cached.
        if (item == null) {
            return String.format("(%d)", issues)
        }
        val pubDate: Date? = item.newsItem.pubDate
        if (pubDate == null) {
            Logger2.logInfo("MultiFeedNL", "doGetGroupShortTitle Unexpected missing news item date")
            // A missing date yields an empty string, which the cache also treats as unbuilt, so
            // the work repeats on the next call.
            return ""
        }
        val dateString: String = if (df != null) df.format(pubDate) else ""
        val sTitle = String.format("%s (%d)", dateString, issues)
        // set needs the slot created by handleNewsLoaded; a group past the last slot throws
        // IndexOutOfBoundsException, which getGroupTitle turns into an empty title.
        cachedGroupTitles.set(group, sTitle)
        return sTitle
    }

    /**
     * Builds the long section header as age, weekday date and count, shaped like "1w 2d ago: <EEE
     * dMMMyyyy> (3 items)", caching it the same way as buildGroupTitle.
     */
    private fun buildTitle(group: Int): String {
        if (cachedTitles.size > group) {
            val sTitle: String = cachedTitles.get(group)
            if (sTitle.length > 0) return sTitle
        }
        val items = newsItems
        if (items == null) {
            Logger2.logInfo("MultiFeedNL", "doGetTitle: unexpected null newsList")
            return ""
        }
        var item: FeedNewsItem? = null
        // items.get(0) throws on an empty list; getTitle catches that and returns an empty title.
        item = if (group == 0) items.get(0) else items.get(NumberUtils.toInt(sectionStarts.get(group - 1)))

        val df: SimpleDateFormat? = weekdayDateFormat.get()
        val sym = symbol ?: return "no symbol"
        val tz: TimeZone = sym.getMarketSession().timeZone
        df?.setTimeZone(tz)
        val issues = getSectionSize(group)
        val sIssues = if (issues == 1) "item" else "items"
        // A missing date counts as time zero, so such an item shows a very large age.
        val dateDiff = cutoffDate.getTime() - (item.newsItem.pubDate?.getTime() ?: 0L)
        // whole days, truncated before conversion
        val daysOld: Double = (dateDiff / 86400000L).toDouble()
        var ageWeeksString: String? = null
        var ageDaysString: String? = null
        var sAge: String?
        if (daysOld < 1.0) {
            sAge = "Today"
        } else {
            // Worked example: daysOld 9 gives 1 week and 2 days, "1w 2d ago"; 14 gives "2w ago"
            // with no day part; 3 gives "3d ago". Anything less than one whole day before the
            // cutoff, or after it, is "Today".
            val roundedAge: Int = Math.round(daysOld).toInt()
            val daysMod7 = roundedAge % 7
            val weeks = if (roundedAge >= 7) roundedAge / 7 else 0
            ageWeeksString = if (weeks > 0) String.format("%dw", weeks) else ""
            ageDaysString = if (daysMod7 > 0) String.format(
                "%s%dd",
                if (weeks > 0) " " else "",
                daysMod7
            ) else ""
            sAge = String.format("%s%s ago", ageWeeksString, ageDaysString)
        }
        val sDateString = item.newsItem.pubDate?.let { df?.format(it) } ?: ""
        val sTitle = String.format("%s: %s (%d %s)", sAge, sDateString, issues, sIssues)
        cachedTitles.set(group, sTitle)
        return sTitle
    }

    /**
     * Returns null both when no list is loaded and when the index is out of range.
     */
    fun getNewsItemAt(i: Int): FeedNewsItem? {
        return newsItems?.getOrNull(i)
    }

    /**
     * Maps a section/item path to the item at the section's start plus the item offset; an
     * out-of-range item gives null, but a section beyond the number of starts throws from
     * sectionStarts.get.
     */
    fun getNewsItemForPath(path: IndexPath): FeedNewsItem? {
        var item: FeedNewsItem?
        item = if (path.getSection() == 0) {
            newsItems?.getOrNull(path.getItem())
        } else {
            val start = NumberUtils.toInt(sectionStarts.get(path.getSection() - 1))
            newsItems?.getOrNull(start + path.getItem())
        }
        return item
    }

    /**
     * With starts [2,3], item 1 of section 2 maps to 3 + 1 = 4; toFlatIndex computes the same
     * value.
     */
    fun getFlatIndex(path: IndexPath): Int {
        val flatIndex: Int
        flatIndex = if (path.getSection() == 0) {
            path.getItem()
        } else {
            val groupStart = NumberUtils.toInt(sectionStarts.get(path.getSection() - 1))
            path.getItem() + groupStart
        }
        return flatIndex
    }

    /**
     * Sets the cutoff to the end of today in the symbol's market time zone.
     */
    fun updateCutoffDate(s: Symbol) {
        val cal: Calendar = GregorianCalendar()
        cal.setTimeZone(s.getMarketSession().timeZone)
        val at: Calendar = CalendarUtils.calendarAt(cal, Date())
        at.set(Calendar.HOUR_OF_DAY, 23)
        at.set(Calendar.MINUTE, 59)
        at.set(Calendar.SECOND, 0)
        // On a lenient calendar the 59000 ms carry into the seconds field, making the time
        // 23:59:59.
        at.set(Calendar.MILLISECOND, 59000)
        cutoffDate = at.getTime()
    }

    /**
     * Reads the symbol's news from the database on the calling thread, optionally consolidates
     * duplicates, groups rows by day and posts the result to handleNewsLoaded on the UI thread;
     * false is the quick pass limited to 50 rows, true the full pass after all feeds report.
     */
    fun refreshFromDB(consolidate: Boolean) {
        val s = symbol ?: return
        var start = Date().getTime()
        // Maps feed id to the symbol's Feed so each row can be attached to its feed; rows whose
        // feed is not in the trade list are dropped below.
        val feedList: HashMap<Int, Feed> = HashMap<Int, Feed>(10)
        for (i in 0 until s.getTradeList().size) {
            val feed: Feed = s.getTradeList().get(i) as Feed
            feedList.put(feed.feedId, feed)
        }
        var consolidatedList: ArrayList<FeedNewsItem>
        // Query and cursor run while holding the database object's monitor, so other code
        // synchronized on that object waits.
        synchronized(DatabaseHolder.getDatabase()) {
            var sql =
                "SELECT ni.title, ni.pubdate, ni.read, ni.newsitemId, ni.url, fni.feedid, fni.feednewsid FROM newsitem ni, symbolfeed sf, feednewsitems fni where sf.symbolid=? AND sf.feedid=fni.feedid AND fni.newsitemid=ni.newsitemid AND (fni.duplicateid=0 OR fni.duplicateid=fni.feednewsid) ORDER BY ni.pubdate DESC"
            if (!consolidate) {
                sql = String.format("%s LIMIT 50", sql)
            } else if (AppProperties.getBoolean("MultiFeedNewsList.CleanupOldNews", true)) {
                // Old-news cleanup runs only on the full pass and only when the property is true,
                // which is its default.
                Feed.cleanupOldNews()
            }
            val db: SqliteWrapper = DatabaseHolder.openDatabase()
            val c = db.query(sql, symbol?.getRowId())
            val queryTime = String.format("refreshFromDB Query took %d seconds", Date().getTime() - start)
            Logger2.logInfo("MultiFeedNL", queryTime)
            consolidatedList = ArrayList<FeedNewsItem>(50)
            try {
                while (c.next()) {
                    val title = c.getString("title")
                    val url = c.getString("url")
                    val pubDate = c.getDate("pubdate")
                    val read: Boolean = c.getInt("read") != 0
                    val newsItemId = c.getInt("newsitemid")
                    val feedId = c.getInt("feedid")
                    val feedNewsId = c.getInt("feednewsid")
                    val ni: NewsItem = NewsItem(newsItemId)
                    ni.title = Html2.fromHtml(title)
                    ni.pubDate = pubDate
                    ni.setReadFlag(read)
                    ni.setUrl(url)
                    val feed: Feed? = feedList.get(feedId)
                    if (feed != null) {
                        val fni = FeedNewsItem(ni, feed)
                        fni.priority = feedNewsId
                        consolidatedList.add(fni)
                    }
                }

            } finally {
                // The cursor is closed even if reading a row throws.
                c.close()
            }
        }
        if (consolidate) {
            start = Date().getTime()
            consolidatedList =
                FeedNewsItem.Companion.consolidateDuplicates(consolidatedList)
            val consolidateTime = String.format(
                "refreshFromDB >>>consolidateDuplicateFeedNewsItems took %d seconds",
                Date().getTime() - start
            )
            Logger2.logInfo("MultiFeedNL", consolidateTime)
        }
        start = Date().getTime()
        // a new section starts wherever the calendar day changes
        val sectionStarts: ArrayList<Int> = ArrayList<Int>(10)
        // Formatting as ddMMyyyy in the market zone means two items share a section exactly when
        // they fall on the same market day.
        val localDeDuper: SimpleDateFormat? = numericDateFormat.get()
        if (!consolidatedList.isEmpty() && localDeDuper != null) {
            val tz: TimeZone = s.getMarketSession().timeZone
            localDeDuper.setTimeZone(tz)
            val firstDate: Date? = consolidatedList.get(0).newsItem.pubDate
            // Starting from the first item's day means index 0 is never recorded as a start.
            var prevDate: String? = if (firstDate != null) localDeDuper.format(firstDate) else null
            for (i in consolidatedList.indices) {
                val date: Date? = consolidatedList.get(i).newsItem.pubDate
                val strDate: String? = if (date != null) localDeDuper.format(date) else null
                if (prevDate != strDate) {
                    sectionStarts.add(i)
                }
                prevDate = strDate
            }
        }
        val timeMs = String.format("refreshFromDB Section Build took %d seconds", Date().getTime() - start)
        Logger2.logInfo("MultiFeedNL", timeMs)
        // Packs list, starts and flag in the positional order handleNewsLoaded unpacks; the fields
        // themselves are replaced only there, on the UI thread.
        val nls: List<*> =
            Arrays.asList<Any>(consolidatedList, sectionStarts, if (consolidate) 1 else 0)
        ActivityHolder.getActivity().runOnUiThread(Runnable { handleNewsLoaded(nls) })
    }

    /**
     * Gets the size of the specified section, not the ending
     * index of that section.
     *
     * @param section the index of the section
     * @return the number of news items in that section.
     */
    fun getSectionSize(section: Int): Int {
        // With no starts the whole list is one section.
        if (sectionStarts.size == 0) {
            return newsItems?.size ?: 0
        }
        // The last section has no following start, so it runs to the list end; with starts [2,3]
        // and 5 items, section 2 has 5 - 3 = 2.
        if (section == sectionStarts.size) {
            return (newsItems?.size ?: 0) - NumberUtils.toInt(
                sectionStarts.get(
                    section - 1
                )
            )
        }
        // Otherwise it is the gap between starts: section 0 has 2, section 1 has 3 - 2 = 1.
        val start = NumberUtils.toInt(sectionStarts.get(section))
        return if (section == 0) {
            start
        } else start - NumberUtils.toInt(sectionStarts.get(section - 1))
    }

    fun setListener(listener: ChartSource?) {
        this.listener = listener
    }

    fun setHasGroups(b: Boolean) {
        hasGroups = b
    }

    /**
     * A failed feed still counts toward completion; only when it is the last does it trigger the
     * full, consolidating refresh.
     */
    override fun onError(e: java.lang.Exception?, source: Feed?) {
        val allLoaded = markFeedLoaded(source)
        if (allLoaded) refreshFromDB(true)
    }

    /**
     * Each successful feed triggers a refresh while a listener is attached; the refresh
     * consolidates only when this feed was the last one.
     */
    override fun onLoaded(source: Feed?, items: ArrayList<*>?) {
        val allLoaded = markFeedLoaded(source)
        if (!isListenerNull()) refreshFromDB(allLoaded)
    }

    fun getIndexForDate(date: Date): Int {
        var nlist: List<FeedNewsItem>? = newsItems
        if (nlist == null) nlist = emptyList()
        return binarySearchByDate(date, nlist)
    }

    /**
     * Follows Collections.binarySearch: returns a matching index, or minus the insertion point
     * minus one. The comparator ignores its second argument, the null key, and compares each
     * item's date with the target; an item without a date compares equal.
     */
    fun binarySearchByDate(date: Date, nl: List<FeedNewsItem?>): Int {
        // the list is ordered newest first, so the date comparison is reversed
        val c: Comparator<FeedNewsItem?> = Comparator<FeedNewsItem?> { item: FeedNewsItem?, _: FeedNewsItem? ->
            val itemDate: Date? = item?.newsItem?.pubDate
            (if (itemDate != null) itemDate.compareTo(date) else 0) * -1
        }
        // With item times 30, 20, 10 and target 15, item 20 compares as -1 so the search moves
        // right, item 10 compares as 1, and the result is -3, insertion point 2.
        return Collections.binarySearch(nl, null, c)
    }

    /**
     * Binary searches the specified range of indices for the given date.
     *
     * @param date  the date to use as a lookup
     * @param range the section to search
     * @return the search result (or negative insertion point), shifted to be in relation
     * to the parent list.
     */
    fun getIndexForDateInRange(date: Date, range: Range): Int {
        // subList is a view from start inclusive to end exclusive.
        val sublist: MutableList<FeedNewsItem>? = newsItems?.subList(
            range.start,
            range.end
        )
        var slist: List<FeedNewsItem>? = sublist
        if (sublist == null) slist = emptyList()
        val closestIndex: Int = binarySearchByDate(date, slist!!)
        // Found indexes shift up by start; a negative result -(p)-1 becomes -(p+start)-1, so with
        // start 5, -3 becomes -8, insertion point 7.
        return if (closestIndex < 0) closestIndex - range.start else closestIndex + range.start
    }

    fun getNewsCount(): Int {
        return newsItems?.size ?: 0
    }

    /**
     * Counts one finished feed under the lock on this, so concurrent download callbacks do not
     * lose increments, then reports the feed, finished count and total to the listener; returns
     * whether every feed in the trade list is done.
     */
    fun markFeedLoaded(feed: Feed?): Boolean {
        val allLoaded: Boolean
        synchronized(this) {
            loadedFeedCount++
            allLoaded = allFeedsLoaded()
        }
        if (allLoaded) Logger2.logInfo("MultiFeedNL", "feedLoadComplete: all Feeds loaded")
        val currentListener = listener
        if (currentListener != null) {
            val feedCount = symbol?.getTradeList()?.size ?: 0
            currentListener.notifyDrawn(feed, loadedFeedCount, feedCount)
        }
        return allLoaded
    }

    // runs on the UI thread with [news list, section starts, consolidated flag]
    fun handleNewsLoaded(parameter: List<*>) {
        // Nothing is swapped in while no listener is attached.
        if (isListenerNull()) return
        try {
            val starts = parameter.get(1) as ArrayList<Int>
            newsItems = parameter.get(0) as ArrayList<FeedNewsItem>
            sectionStarts = starts
            val consolidated = NumberUtils.toBoolean(parameter.get(2) as Number)
            // Fresh caches get one empty slot per section, starts.size + 1, matching sectionCount.
            cachedTitles = ArrayList<String>()
            cachedGroupTitles = ArrayList<String>()
            for (i in 0 until starts.size + 1) {
                cachedTitles.add("")
                cachedGroupTitles.add("")
            }
            // A consolidated result turns grouping on; a quick result leaves hasGroups as it was.
            if (consolidated) hasGroups = true
            listener?.onNewsLoaded()
        } catch (e: Exception) {
            val message = String.format("fireNewsLoadedOnMainThread RSS News loading exception: %s", e)
            Logger2.logInfo("MultiFeedNL", message)
        }
    }

    fun toFlatIndex(p: IndexPath): Int {
        val flat: Int
        flat = if (p.getSection() == 0) {
            p.getItem()
        } else {
            val sect = NumberUtils.toInt(sectionStarts.get(p.getSection() - 1))
            p.getItem() + sect
        }
        return flat
    }

    fun getNewsList(): ArrayList<FeedNewsItem>? {
        return newsItems
    }

    fun getHasGroups(): Boolean {
        return hasGroups
    }

    /**
     * Zero for an empty list, otherwise one more than the number of starts.
     */
    val sectionCount: Int
        get() = if (getNewsCount() == 0) 0 else sectionStarts.size + 1

    /**
     * Any IndexOutOfBoundsException while building, from an empty list or a section without a
     * cache slot, becomes an empty title.
     */
    fun getGroupTitle(group: Int): String {
        return try {
            buildGroupTitle(group)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
            ""
        }
    }

    fun getTitle(group: Int): String {
        return try {
            buildTitle(group)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Converts a flat index back to a section/item path, the inverse of toFlatIndex. With starts
     * [2,3]: index 1 stays item 1 of section 0; index 2, found at 0, becomes item 0 of section 1;
     * index 3 becomes item 0 of section 2; index 4 has insertion point 2 and becomes item 4 - 3 =
     * 1 of section 2.
     */
    fun getIndexPath(index: Int): IndexPath? {
        var group = Collections.binarySearch(sectionStarts, index)
        // A miss gives -(insertion point)-1; this recovers the insertion point, the count of
        // starts below index.
        if (group < 0) group = Math.abs(group + 1)
        if ((group != 0 && sectionStarts.size != 0) && group > sectionStarts.size) return null
        return if (group == 0 && (sectionStarts.size == 0 || NumberUtils.toInt(sectionStarts.get(0)) != index)) {
            IndexPath.of(index, group)
        } else if (group != sectionStarts.size && NumberUtils.toInt(sectionStarts.get(group)) == index) {
            IndexPath.of(0, group + 1)
        } else {
            val prevSection = NumberUtils.toInt(sectionStarts.get(group - 1))
            IndexPath.of(index - prevSection, group)
        }
    }

    /**
     * True once the finished count equals the current trade list size; with no symbol that size is
     * 0.
     */
    fun allFeedsLoaded(): Boolean {
        val currentListSize = symbol?.getTradeList()?.size ?: 0
        return currentListSize == loadedFeedCount
    }

    fun isListenerNull(): Boolean {
        return listener == null
    }

    /**
     * Runs on a pool thread, names it after the feed URL for the logs, and downloads with this
     * object as callback, so results arrive through onLoaded or onError.
     */
    fun loadFeedOnThread(feed: Feed, s: Symbol?) {
        val tName = String.format("FeedLoad:%s", feed.url)
        val threadNameLog = String.format("loadFeedOnThread ThreadName:%s", tName)
        Logger2.logInfo("MultiFeedNL", threadNameLog)
        Thread.currentThread().setName(tName)
        val dr: NewsDownloader = NewsDownloader()
        dr.setCallback(this)
        dr.downloadFeed(feed, s)
    }

    /**
     * Switches to a new symbol and starts loading its news; nothing happens when the trade list is
     * null.
     */
    fun loadSymbol(s: Symbol) {
        symbol = s
        val feedList: ArrayList<Feed>? = s.getTradeList() as ArrayList<Feed>?
        if (feedList != null) {
            val feedCount: Int = feedList.size
            // Grouping starts on only when the symbol has no feeds; otherwise the consolidated
            // result turns it on.
            hasGroups = feedCount == 0
            updateCutoffDate(s)
            // The reset is posted before the quick refresh posts its own result, so it cannot
            // overwrite that result.
            ActivityHolder.getActivity().runOnUiThread(Runnable {
                newsItems = ArrayList<FeedNewsItem>(50)
                sectionStarts = ArrayList<Int>()
            })
            // Zeroed before any download starts so every callback counts toward this symbol's
            // feeds.
            loadedFeedCount = 0
            refreshFromDB(false)
            for (j in 0 until feedCount) {
                val feed: Feed = s.getTradeList().get(j) as Feed
                StockSpyApp.getInstance().executeAsync(Runnable {
                    try {
                        // Downloads run at background priority; any failure is rethrown with the
                        // feed URL attached.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                        loadFeedOnThread(feed, s)
                    } catch (t: Throwable) {
                        throw RuntimeException("Exception loading feed " + feed.url, t)
                    }
                })
            }
        }
    }

    /**
     * Formatters are per thread because SimpleDateFormat is not thread-safe, and fixed to a US
     * English locale so day and month names do not follow the device; callers set the market time
     * zone on each use.
     */
    companion object {
        private val weekdayDateFormat: ThreadLocal<SimpleDateFormat?> = object : ThreadLocal<SimpleDateFormat?>() {
            protected override fun initialValue(): SimpleDateFormat? {
                val sdf: SimpleDateFormat = SimpleDateFormat("", Locale("en", "US"))
                sdf.applyPattern("EEE dMMMyyyy")
                return sdf
            }
        }
        private val monthDateFormat: ThreadLocal<SimpleDateFormat?> = object : ThreadLocal<SimpleDateFormat?>() {
            protected override fun initialValue(): SimpleDateFormat? {
                val sdf: SimpleDateFormat = SimpleDateFormat("", Locale("en", "US"))
                sdf.applyPattern("dMMMyyyy")
                return sdf
            }
        }
        private val numericDateFormat: ThreadLocal<SimpleDateFormat?> = object : ThreadLocal<SimpleDateFormat?>() {
            protected override fun initialValue(): SimpleDateFormat? {
                val sdf: SimpleDateFormat = SimpleDateFormat("", Locale("en", "US"))
                sdf.applyPattern("ddMMyyyy")
                return sdf
            }
        }
    }
}
