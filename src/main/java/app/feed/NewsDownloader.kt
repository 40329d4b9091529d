/*
 * Downloads one news feed, turns the response into parsed items, stores them as news items in the
 * database, and reports the outcome through a load callback. downloadFeed runs on the calling
 * thread. It first checks for early exits: a fresh feed, a restricted URL, or the non-pro rule.
 * Otherwise it scrapes through a feed template, or fetches the URL and parses the body as text or
 * through a JSON descriptor. Once the fetch starts, its finally block passes a [feed, result,
 * true] list to syncNews on the injected executor or on a new thread. syncNews saves the items in
 * a transaction while holding a lock on the shared database object, then bumps or touches the feed
 * version and calls onLoaded or onError. setCallback should be called before downloadFeed, because
 * the callback is read on both threads.
 */
package app.feed

import android.util.Log
import app.billing.ProGateManager
import app.core.DateUtils
import app.core.JsonConverter
import app.core.JsonNode
import app.core.NumberUtils
import app.core.StringLoader
import app.core.UrlCodec
import app.core.UserAgent
import app.data2.Logger2
import app.format.LogText
import app.util.NetworkActivity
import app.text.Html2
import app.text.StringUtil
import scraper.ObjectScraper
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.concurrent.ExecutorService

class NewsDownloader {

    private var feedLoaded = false
    /**
     * Read both on the downloading thread, for early empty results, and on the sync thread, for
     * final results.
     */
    private var _callback: LoadCallback? = null
    private var _feed: Feed? = null
    /**
     * When null, every download that reaches the sync step starts its own "SyncNews" thread.
     */
    private var executor: ExecutorService? = null

    constructor() {
    }

    constructor(executor: ExecutorService?) {
        this.executor = executor
    }

    /**
     * Reads items from a deserialized JSON body using the path strings in the descriptor. Only the
     * list chosen as the title context drives the loop. The summary, link and time fields are
     * selected relative to each element of that list.
     */
    private fun parseFeed(feedDescriptor: Map<String, Any>, feedContents: String?): FeedParseResult {
        val deser = JsonConverter.deserialize(feedContents)
        val fc = JsonNode(deser)
        val topItemPaths = null
        // Without itemsListContext or titleItemsListContext there is no item list, so itemListSize
        // is 0 and the result has no items.
        val itemsListContextPath = when {
            feedDescriptor["itemsListContext"] == null -> null
            else -> fc.select(feedDescriptor["itemsListContext"] as String?)
        }
        val titlePath = feedDescriptor["titlePath"] as String?
        val summaryPath = feedDescriptor["summaryPath"] as String?
        val linkPath = feedDescriptor["linkPath"] as String?
        val pubTimePath = feedDescriptor["pubTimePath"] as String?
        val pubTimeType = feedDescriptor["pubTimeType"] as String?
        val pubTimeFormat = feedDescriptor["pubTimeFormat"] as String?
        // The title context, when given, replaces the list the items are read from
        val titleItemsListContextPath = when (feedDescriptor["titleItemsListContext"]) {
            null -> itemsListContextPath
            else -> fc.select(feedDescriptor["titleItemsListContext"].toString())
        }
        val summaryItemsListContextPath = when (feedDescriptor["summaryItemsListContext"]) {
            null -> topItemPaths
            else -> fc.select(feedDescriptor["summaryItemsListContext"].toString())
        }
        val linkItemsListContextPath = when (feedDescriptor["linkItemsListContext"]) {
            null -> topItemPaths
            else -> fc.select(feedDescriptor["linkItemsListContext"].toString())
        }
        val pubtimeItemsListContextPath = when (feedDescriptor["pubtimeItemsListContext"]) {
            null -> topItemPaths
            else -> fc.select(feedDescriptor["pubtimeItemsListContext"].toString())
        }

        val fpr = FeedParseResult();
        val items = mutableListOf<ParsedItem>();
        // In "seconds" mode the time value is read as a number, for example "1.5E9" becomes 1.5E9
        // seconds and goes through DateUtils.secondsToDate. Any other mode parses the value with
        // pubTimeFormat.
        val isSeconds = pubTimeType == "seconds"
        val itemListSize: Int = titleItemsListContextPath?.asList()?.size ?: 0
        // One SimpleDateFormat, built once, serves every item. It uses the default locale and time
        // zone.
        var pubTimeFormatObj = if (pubTimeFormat != null) SimpleDateFormat(pubTimeFormat) else null;

        // When itemListSize is 0, the range 0..-1 is empty and no item is read.
        for (i in 0..itemListSize - 1) {
            try {
                val item = ParsedItem();
                val itemPath = when (titleItemsListContextPath) {
                    null -> null
                    else -> titleItemsListContextPath?.asList()?.get(i)?.let { JsonNode(it) }
                }

                // An item missing a title, summary or link is skipped by continue and never added.
                val title = itemPath?.select(titlePath)?.value ?: continue;
                item.title = title.toString();

                val summary = itemPath?.select(summaryPath)?.value ?: continue;
                item.summary = summary.toString();

                var link = itemPath?.select(linkPath)?.value ?: continue;
                item.link = link.toString();

                val pubTime = itemPath?.select(pubTimePath)?.value.toString();

                when (isSeconds) {
                    true -> item.pubDate = DateUtils.secondsToDate(pubTime.toDouble())
                    else -> item.pubDate = pubTimeFormatObj?.parse(pubTime) ?: continue
                }

                items += item
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fpr.items = items;
        return fpr;
    }

    private fun matchesAnyPattern(url: String, patterns: List<String>): Boolean {
        for (pattern in patterns) {
            if (url.contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts scraper output into items. Anything that is not an ArrayList, including null from a
     * failed scrape, yields an empty item list. An element that is not a Map, or a non-Date under
     * "date", throws ClassCastException to the caller. Entries missing a date, title or url are
     * skipped, and summary is never set.
     */
    fun feedFromMaps(pItems: Any?): FeedParseResult {
        val fpr = FeedParseResult();
        val outItems = mutableListOf<ParsedItem>();
        // The list is attached before it is filled, so the items added below are visible through
        // fpr.
        fpr.items = outItems;
        if (pItems !is ArrayList<*>) {
            return fpr;
        }

        for (pItem in pItems) {
            pItem as Map<*,*>
            val pItemDate = pItem["date"] as Date?
            val pItemTitle = pItem["title"] as String?
            val pItemLink = pItem["url"] as String?
            if (pItemDate == null || pItemTitle == null || pItemLink == null) {
                continue
            }

            val oItem = ParsedItem();
            oItem.title = pItemTitle;
            oItem.link = pItemLink;
            oItem.pubDate = pItemDate;
            outItems += oItem;
        }

        return fpr;
    }

    /**
     * Blocks on network I/O. It also raises the calling thread's priority to MIN_PRIORITY + 2 and
     * does not restore it.
     */
    fun downloadFeed(feed: Feed, sym: Symbol?) {
        this._feed = feed
        // A feed without a URL returns with no callback at all.
        var url = feed.url ?: return

        // Check if the feed needs to be updated
        if (!feed.isStale(DateUtils.secondsFromNow(-10.0))) {
            _callback?.onLoaded(feed, ArrayList<NewsItem>())
            return
        }

        // The restricted components come from a JSON array property. A malformed value is only
        // logged and leaves the list empty, so no URL is blocked.
        var restrictedUrls: List<String> = listOf<String>()
        try {
            val deser =
                JsonConverter.deserialize(AppProperties.getProperty_defaultValue("NewsDownloader.restrictedFeedUrlComponents", "[]")) as List<String>
            restrictedUrls = deser
        } catch (e: Exception) {
            e.printStackTrace()
        }

        for (re in restrictedUrls) {
            if (url.contains(re)) {
                _callback?.onLoaded(feed, ArrayList<NewsItem>())
                return
            }
        }

        // With this flag on, non-pro users only get feeds whose URL contains one of the listed
        // patterns. This property is parsed outside any try, so a malformed value throws out of
        // downloadFeed.
        val restrictFeedsForNonPro = AppProperties.getBoolean("NewsDownloader.restrictFeedsForNonPro.v4", false)
        val deser = JsonConverter.deserialize(AppProperties.getProperty_defaultValue("NewsDownloader.restrictFeedsFeedMatches", "[\"yahoo.com\"]")) as List<String>
        val feedRestrictionPatterns = deser

        if (restrictFeedsForNonPro && !ProGateManager.getInstance().getGate().isPro() && !matchesAnyPattern(url, feedRestrictionPatterns)) {
            _callback?.onLoaded(feed, ArrayList<NewsItem>())
            return
        }

        var fileLoader: FeedParseResult? = null;
        var userAgent: String? = null;
        var feedDescr: Map<String, Any>? = null;
        // If a Throwable that is not an Exception leaves the try, this stays null and syncNews
        // only logs missing params.
        var syncParams: List<Any?>? = null;

        Thread.currentThread().priority = Thread.MIN_PRIORITY + 2;
        try {
            // The matching activityFinished call is made in syncNews on the sync thread, not here.
            NetworkActivity.activityStarted();

            // Feeds with version 0 or lower are fetched, when the firstload flag is on, through an
            // aggregator URL. The encoded original URL and the configured params are appended to
            // it.
            if (feed.version <= 0) {
                if (AppProperties.getBoolean("firstload.google.reader", false)) {
                    val encodedUrl = UrlCodec.encode(url, "UTF-8");
                    //noinspection MalformedFormatString
                    url = String.format(
                        "https://www.google.com/reader/atom/feed/%s%s",
                        encodedUrl,
                        AppProperties.getProperty_defaultValue("firstload.gr.params", "?n=500")
                    )
                }
            }

            // A template with extraReplacements switches to scraping with the symbol. Every other
            // feed is fetched over HTTP.
            val feedTemplate = FeedTemplate.findTemplateForFeed(feed);
            if (feedTemplate != null && feedTemplate.extraReplacements != null) {
                var scraper = ObjectScraper();
                scraper.configure(
                    JsonNode(feedTemplate.extraReplacements),
                    feedTemplate
                );

                var pItems: List<Map<String, Any>>? = scraper.scrape(sym) as List<Map<String, Any>>?;
                if (pItems != null) {
                    Logger2.logInfo("StdLog", String.format("Loaded feed for %s item count %s", url, pItems.size));
                } else {
                    Logger2.logInfo("StdLog", String.format("Failed to scrape %s", url));
                }

                // A null scrape result still reaches syncNews as a successful, empty load.
                fileLoader = feedFromMaps(pItems);
            } else {
                userAgent = UserAgent.getDefault();
                // Feed extras, when present, act as the JSON descriptor for parseFeed.
                feedDescr = feed.extras as Map<String, Any>?;

                val isYahooJsonFeed = AppProperties.getBoolean("NewsDownloader.useJsonYahooFinanceNewsParser.v2", false);
                // This rewrites the URL only when the flag is on, the host matches and no
                // descriptor exists. For example, "...?s=ABC&x=1" with the default delimiters
                // yields "ABC", which fills %s in the template. If either delimiter is missing,
                // the URL and descriptor stay as they were and the body is parsed as text.
                if (isYahooJsonFeed && (url.contains("finance.yahoo.com") && feedDescr == null)) {
                    val urlTemplate = AppProperties.getProperty_defaultValue("NewsDownloader.jsonYahooFinanceNewsUrlTemplate",
                        "https://finance.mobile.yahoo.com/dp/newsfeed?all_content=1&category=%s&device_os=2&region=US&lang=en-US");
                    val startDelim = AppProperties.getProperty_defaultValue("NewsDownloader.jsonYahooFinanceNewsSymbolStartDelimiter", "?s=");
                    val endDelim = AppProperties.getProperty_defaultValue("NewsDownloader.jsonYahooFinanceNewsSymbolEndDelimiter", "&");

                    var beginPositon = url.indexOf(startDelim, 0);
                    var endPositon = url.indexOf(endDelim, beginPositon);

                    if (beginPositon != -1 && endPositon != -1) {
                        url = String.format(urlTemplate, url.substring(beginPositon + startDelim.length, endPositon));
                        feedDescr = JsonConverter.deserialize(AppProperties.getProperty_defaultValue("NewsDownloader.yahooFinanceJsonDescriptor",
                            "{\"itemsListContext\": \"items.result\",\"titlePath\": \"title\",\"summaryPath\": \"summary\",\"linkPath\": \"link\",\"pubTimeType\": \"seconds\",\"pubTimePath\": \"published_at\",\"userAgent\": \"YMobile/1.0 (com.yahoo.mobile.client.android.finance/3.13.0; Android/7.0; NRD90M; hero2lte; samsung; SM-G935F; 5.5; 1920x1080;)\"}")) as Map<String, Any>?;
                        // A userAgent in the descriptor replaces the default one.
                        userAgent = feedDescr?.get("userAgent") as String? ?: userAgent;
                    }
                }

                // Connection and socket timeouts default to the shared timeout and are floored at
                // 1.0. For example, "0.5" becomes 1.0, while the default "2.5" stays 2.5 for both.
                val timeoutIn = AppProperties.getProperty_defaultValue("NewsDownloader.timeout", "2.5");
                val connTimeoutIn = AppProperties.getProperty_defaultValue("NewsDownloader.connTimeout", timeoutIn);
                val sockTimeoutIn =  AppProperties.getProperty_defaultValue("NewsDownloader.sockTimeout", timeoutIn);
                val connTimeout = Math.max(NumberUtils.parseDouble(connTimeoutIn), 1.0);
                val sockTimeout = Math.max(NumberUtils.parseDouble(sockTimeoutIn), 1.0);
                var feedContents = StringLoader.loadStringFromUrl(url, connTimeout, sockTimeout, false, userAgent);

                feedLoaded = true;
                // Without a descriptor, a blank body gives a null result. syncNews then logs that
                // the loader is missing and reports an empty success.
                fileLoader = when (feedDescr) {
                    null -> {
                        if (StringUtil.isBlank(feedContents)) null
                        else FeedParseResult.fromText(feedContents)
                    }
                    else -> parseFeed(feedDescr, feedContents)
                }
            }
            // The third element, true, makes syncNews decode HTML entities in titles.
            syncParams = listOf(feed, fileLoader, true)
        } catch (e: Exception) {
            // A failed fetch is still synced with an empty result. As a result onLoaded gets an
            // empty list, the feed's last-updated time is touched, and onError is not called.
            Log.e("STD", "Feed load failed: " + feed.url, e)
            fileLoader = FeedParseResult()
            fileLoader.items = mutableListOf<ParsedItem>()
            syncParams = listOf(feed, fileLoader, true)
        } finally {
            feedLoaded = true;
            val finalSource = syncParams
            // The runnable drops its own thread to background priority. On a pooled executor that
            // thread keeps the lowered priority afterwards.
            var runnable = Runnable {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                syncNews(finalSource)
            }

            val executor = this.executor
            if (executor != null) {
                executor.execute(runnable)
            } else {
                Thread(runnable, "SyncNews").start()
            }
        }
    }

    fun setCallback(callback: LoadCallback?) {
        _callback = callback
    }

    /**
     * Expects [Feed?, FeedParseResult?, Boolean]. A list of two or fewer elements leaves the
     * loader null and entity decoding off.
     */
    fun syncNews(list: List<Any?>?) {
        if (list == null) {
            Logger2.logInfo(TAG, "syncNews: Missing params!")
            return;
        }

        // Locking on the shared database object serializes syncs across all downloaders.
        synchronized (DatabaseHolder.getDatabase()) {
            try {
                // A null feed or loader is only logged. Items without a feed are not saved but are
                // still reported to the callback.
                val feed: Feed? = list.get(0) as Feed?
                var feedLoader: FeedParseResult? = null
                var convertHtmlEntities = false
                if (list.size > 2) {
                    feedLoader = list.get(1) as FeedParseResult?
                    convertHtmlEntities = list.get(2) as Boolean
                }

                if (feedLoader == null) {
                    Logger2.logInfo(TAG, "syncNews: Missing feedLoader!")
                }

                if (feed == null) {
                    Logger2.logInfo(TAG, "syncNews: Missing Feed")
                }

                val database = DatabaseProvider.getInstance().database

                // The transaction begins before the inner try. The outer finally ends it, and it
                // commits only if setTransactionSuccessful was reached.
                database.beginTransaction()
                Logger2.logInfo("StdLog", String.format("%s", Thread.currentThread().name))
                var exception: Exception? = null
                var items = mutableListOf<NewsItem>()
                try {
                    feed?.saveVersion()

                    synchronized(DatabaseHolder.getDatabase()) {
                    }

                    NetworkActivity.activityFinished()
                    // A header value, when present, becomes the feed's image URL.
                    val feedImage = feedLoader?.header
                    if (feedImage != null && feedImage.value != null && feed != null) {
                        feed.imageUrl = feedImage.value.toString()
                    }

                    val outItems = feedLoader?.items ?: Collections.emptyList<ParsedItem>()

                    // Check if any item has been modified to see if we changed the version
                    var modified = false;
                    // modified turns true after the first save that reports a change, and it stays
                    // true from then on.
                    for (i in outItems.indices) {
                        val parsedItem = outItems[i]

                        // Create the NewsItem to match to the ParsedItem
                        val item = NewsItem()
                        item.title = parsedItem.title
                        if (convertHtmlEntities) {
                            item.title = Html2.decodeEntities(item.title)
                        }
                        item.setUrl(LogText.normalize(parsedItem.link))
                        // Items without a publication date get the current time.
                        item.pubDate = parsedItem.pubDate ?: Date()
                        item.setReadFlag(false)

                        // Check if we can save the description and save it
                        var description = parsedItem.summary
                        // Descriptions are stored only when saveDescription is on. Otherwise they
                        // are stored empty, and null becomes an empty string in both cases.
                        if (AppProperties.getBoolean("NewsDownloader.saveDescription", false)) {
                            if (description == null) {
                                description = ""
                            }
                        } else {
                            description = ""
                        }

                        item.setDescription(description)

                        // Only items with a URL are saved, and only when a feed is present. Every
                        // item still goes into the callback list.
                        if (item.getUrl() != null && feed != null) {
                            val isModified = item.save(feed, false)
                            if (!modified) {
                                modified = isModified;
                            }
                        }
                        items.add(item)
                    }

                    Logger2.logInfo("StdLog", String.format("Loaded feed %s", feed?.url))

                    // Any changed item bumps the feed version. Otherwise only the last-updated
                    // time is touched.
                    if (modified) {
                        feed?.bumpVersion()
                    } else {
                        feed?.touchLastUpdated()
                    }
                } catch (ex: Exception) {
                    exception = ex
                    // Exceptions are caught here, and the transaction below is then not marked
                    // successful, so a failed save is rolled back.
                    Log.e(TAG, String.format("Exception occured while loading feed %s: %s", feed?.url ?: null, ex), ex)
                } finally {
                    // Callbacks run on the sync thread while the database lock is held and before
                    // the transaction is committed.
                    if (exception != null) {
                        _callback?.onError(exception, feed)
                        Logger2.logInfo(TAG, "")
                    } else {
                        _callback?.onLoaded(feed, ArrayList(items))
                        Logger2.logInfo(TAG, "")
                    }
                }

                // Marked successful only when no exception occurred, so a failed save is rolled
                // back.
                if (exception == null) {
                    database.setTransactionSuccessful()
                }

            } finally {
                // Ends the transaction in every path. Without setTransactionSuccessful, all saves
                // above are discarded.
                DatabaseProvider.getInstance().database.endTransaction()
            }
        }
    }

    companion object {
        private val TAG = "NewsDownloader"
    }
}
