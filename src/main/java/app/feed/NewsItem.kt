/*
 * Represents one news entry that is read lazily from, and saved to, the newsitem and feednewsitems
 * tables. When an id is set, url and description load from the database on first access. Every
 * query runs while holding the object returned by DatabaseHolder.getDatabase, which is the same
 * wrapper that runs the query. save looks an item up by url, inserts it if absent, links it to a
 * feed, and can mark items with the same title in that feed as duplicates. The display helpers
 * derive a source name from the url host and build a clean title by stripping bracketed parts.
 */
package app.feed

import android.util.Log
import app.core.DateUtils
import app.core.Trace2
import app.text.StringUtil
import java.util.Date

class NewsItem {
    /**
     * Zero means not stored. save and the lazy getters treat any value above zero as a database
     * row id, and a failed save can leave it at -1.
     */
    private var newsItemId = 0

    private var url: String? = null
    var title: String? = null
    private var description: String? = null
    var pubDate: Date? = null

    private var sourceName: String? = null

    private var shortSourceName: String? = null

    private var cleanTitle: String? = null

    private var read: Boolean = false

    constructor() {}

    constructor(pNewsItemId: Int) {

        this.newsItemId = pNewsItemId
    }

    fun getDescription(): String? {

        // The query runs only while the description is null and the id is positive. If no row
        // matches, the field stays null and the next call queries again.
        if (description == null && newsItemId > 0) {

            synchronized(DatabaseHolder.getDatabase()) {
                val d = DatabaseHolder.getDatabaseWrapper()
                val c = d.query("SELECT ni.newsdesc FROM newsitem ni where ni.newsItemId=?", newsItemId)
                if (c.next()) {
                    description = c.getString("newsdesc")
                }
                c.close()
            }
        }
        return description
    }

    private val host: String
        get() {
            val url = getUrl() ?: return ""

            val slashSlash = url.indexOf("://")
            if (slashSlash == -1) {
                return url
            }
            val after = slashSlash + 3
            val endSlash = url.indexOf("/", after)
            return url.substring(after, if (endSlash == -1) url.length else endSlash)
        }


    fun getSourceName(): String? {

        if (this.sourceName == null) {

            val u = this.host

            val sd = u.replace("www.", "")

            val stockSpyFeedDomain = AppProperties.getStringOrDefault("NewsItem.stockSpyFeedDomain", "iexapis.com")
            // A host that contains the configured domain gets a fixed description, and any other
            // host gets the configured prefix in front of it. The result is cached, so later url
            // changes do not alter it.
            if (sd.contains(stockSpyFeedDomain)) {
                this.sourceName = AppProperties.getStringOrDefault("NewsItem.stockSpyFeedDomain.description", "IEX News Feed")
            } else {
                this.sourceName = AppProperties.getStringOrDefault("NewsItem.rssSourcePrefix", "") + sd
            }
        }

        return this.sourceName
    }

    /**
     * Returns the title with enclosing bracketed parts stripped and cut to at most 55 characters.
     * The result is cached after the first call.
     */
    fun getCleanTitle(): String? {
        if (this.cleanTitle == null) {
            // Cached on the first call, so changing title afterwards does not change the clean
            // title.
            this.cleanTitle = this.trimPunctuation(title ?: "")
        }
        return this.cleanTitle
    }

    fun isRead(): Boolean {
        return this.read
    }

    fun getTitleOrEmpty(): String {
        return this.getCleanTitle()?: ""
    }

    fun getShortSourceName(): String? {
        if (this.shortSourceName == null) {
            // Follows the same rule as getSourceName, but with its own property keys and its own
            // cached field.
            val sd = this.host.replace("www.", "")

            val stockSpyFeedsShortdomain = AppProperties.getStringOrDefault("NewsItem.stockSpyFeedsShortdomain", "iexapis.com")
            if (sd.contains(stockSpyFeedsShortdomain)) {
                this.shortSourceName = AppProperties.getStringOrDefault("NewsItem.stockSpyFeedShortDomain.description", "IEX News Feed")
            } else {
                this.shortSourceName = AppProperties.getStringOrDefault("NewsItem.rssSourcePrefixShort", "") + sd
            }
        }

        return this.shortSourceName
    }


    fun getUrl(): String? {

        if (url == null && newsItemId > 0) {

            synchronized(DatabaseHolder.getDatabase()) {
                val d = DatabaseHolder.getDatabaseWrapper()
                val c = d.query("SELECT ni.url FROM newsitem ni where ni.newsItemId=?", newsItemId)
                if (c.next()) {
                    url = c.getString("url")
                }
                c.close()
            }
        }
        return url
    }

    fun save(f: Feed, pUpdateEarlierParsedNewsItemsAsRead: Boolean): Boolean {

        // Rejects items with no title or no url, and items that already have an id. After a
        // successful save, later calls on the same instance return false.
        if (this.title == null || this.getUrl() == null || newsItemId > 0) {
            return false
        }

        // The lock is held across lookup, insert and link, so other code holding the same lock
        // cannot interleave with these steps. lookupNewsItemId takes the same monitor again, which
        // works because Java monitors are reentrant.
        synchronized(DatabaseHolder.getDatabase()) {

            val d = DatabaseHolder.getDatabaseWrapper()

            // first, save the news record unless it is already stored
            newsItemId = lookupNewsItemId()

            if (newsItemId <= 0) {
                // This is the same wrapper as d, since getDatabaseWrapper reads this same
                // property. pubDate is stored as milliseconds through DateUtils.
                val rowid = DatabaseProvider.getInstance().sqlDb
                        .insert("insert into newsitem (title,pubdate,url,newsdesc) values (?,?,?,?)",
                                this.title,
                                DateUtils.toMillis(this.pubDate), this.getUrl(), this.getDescription())

                if (rowid > -1) {
                    newsItemId = rowid.toInt()
                } else {

                    // A failed insert falls back to a url lookup; if that also finds nothing,
                    // the error is logged and no feed link is written.
                    newsItemId = lookupNewsItemId()
                    if (newsItemId < 0) {

                        val es = String.format("Before Error")
                        Log.i("StdLog", es)
                        Trace2.log(0, "Error: the newsitem primary key could not be found")
                        return false
                    }
                }
            }

            // next, save the "FeedNewsItem" record if we haven't already

            val feedIdForQuery = f.feedId
            val newsItemIdForQuery = newsItemId

            // The link may already exist when this url was stored for this feed before. In that
            // case nothing is inserted and save returns false.
            var c = d.query("SELECT newsitemid FROM feednewsitems WHERE feedid=? AND newsitemid=?",
                    feedIdForQuery, newsItemIdForQuery)

            val recordExists = c.next()
            c.close()
            if (!recordExists) {

                // Each new link gets the feed's version plus one. duplicateid starts at 0 and
                // changes only through the update below.
                val feedNewsId = d.insert("INSERT INTO feednewsitems (feedid,newsitemid,version,duplicateid) VALUES(?,?,?,0)",
                        feedIdForQuery, newsItemIdForQuery, f.version + 1)
                if (feedNewsId > -1) {

                    if (pUpdateEarlierParsedNewsItemsAsRead) {

                        val feedNewsId2 = feedNewsId.toInt()

                        // Lists every link in this feed whose item has the same title, oldest
                        // pubdate first.
                        c = d.query("SELECT fni.feednewsid FROM newsitem ni, feednewsitems fni WHERE ni.title=? AND fni.feedid=? AND ni.newsitemid=fni.newsitemid ORDER BY ni.pubdate ",
                                this.title, feedIdForQuery)

                        val hasMore = c.next()
                        if (hasMore) {
                            val firstExternalFeedNewsItemId = c.getInt("feednewsid")

                            // Marking happens only when the newly inserted link is the oldest one.
                            // For example, if new link 7 has the earliest date and links 4 and 5
                            // share its title, then 4 and 5 get duplicateid 7.
                            if (firstExternalFeedNewsItemId == feedNewsId2) {

                                // mark the later news items with the same title in this feed
                                // as duplicates of the first one

                                val more2 = c.next()
                                if (more2) {

                                    // SQLite reads LIMIT -1 OFFSET 1 as all rows but the first, so
                                    // the oldest link keeps duplicateid 0.
                                    d.execute2("UPDATE feednewsitems SET duplicateid = ? WHERE feednewsid IN " +
                                            "(SELECT fni.feednewsid FROM newsitem ni, feednewsitems fni WHERE ni.title=? AND fni.feedid=? AND ni.newsitemid=fni.newsitemid ORDER BY ni.pubdate LIMIT -1 OFFSET 1)",
                                            firstExternalFeedNewsItemId, this.title, feedIdForQuery)
                                }
                            }
                        }

                        c.close()
                    }
                    // true means a new feed link was written, whether or not duplicate marking
                    // ran.
                    return true
                }
            }
        }

        return false
    }


    fun setRead(pRead: Boolean) {

        // The database is skipped when the value is unchanged. The field changes only after the
        // update succeeds, so a failed write keeps the old value.
        if (pRead != this.read) {
            synchronized(DatabaseHolder.getDatabase()) {
                val d = DatabaseHolder.getDatabaseWrapper()

                if (d.execute2("UPDATE newsitem SET read=? WHERE newsitemId=?",
                                if (pRead) 1 else 0, this.newsItemId)) {

                    this.read = pRead
                } else {
                    Trace2.log(0, "Error: failed to update the read value .")
                }
            }
        }
    }

    /**
     * If the first character is a bracket, the text is cut to start just after the first occurrence
     * of its partner. If the last character is a bracket, the text is cut to end before the last
     * occurrence of its partner. A partner found at index 0 or not found leaves that end
     * unchanged. The result is at most 55 characters.
     */
    fun trimPunctuation(strParam: String): String {
        var startPoint: Int
        var newTitle = StringUtil.clean(strParam)

        if (newTitle.length > 0) {
            var endPoint = newTitle.length
            var mb = this.matchingBracket(newTitle[0])
            startPoint = 0
            // 'X' is what matchingBracket returns for any character that is not a bracket.
            if (mb != 'X') {
                val matchStr = String.format("%C", mb)
                startPoint = newTitle.indexOf(matchStr) + 1
                // indexOf returns -1 when the partner is absent, and adding 1 gives 0, so the
                // start stays unchanged.
                if (startPoint <= 0) startPoint = 0
            }
            mb = this.matchingBracket(newTitle[newTitle.length - 1])
            if (mb != 'X') {
                val matchStr = String.format("%C", mb)
                endPoint = newTitle.lastIndexOf(matchStr)
                // For "Stocks rise (AP)", the last ')' pairs with '(' at index 12, so the end
                // point becomes 12 and "(AP)" is dropped.
                if (endPoint <= 0) endPoint = newTitle.length
            }

            // don't strip anything if there's nothing to strip :)
            if (startPoint < endPoint && (startPoint != 0 || endPoint != newTitle.length)) {

                val s = newTitle.substring(startPoint, endPoint)
                newTitle = StringUtil.clean(s)

                // Recursion strips repeated groups. For "[A][B] Title", the first pass leaves "[B]
                // Title" and the next pass removes "[B]".
                return this.trimPunctuation(newTitle)
            }

            // Only the final pass, which strips nothing, truncates the text to 55 characters.
            newTitle = newTitle.substring(0, Math.min(newTitle.length, 55))
        }

        return newTitle
    }

    /**
     * Maps each of the six bracket characters to its partner, in both directions, using character
     * codes.
     */
    fun matchingBracket(ch: Char): Char {
        var retval: Int = 'X'.code
        when (ch) {
            '(' ->  retval = ')'.code
            ')' ->  retval = '('.code
            '[' ->  retval = ']'.code
            ']' ->  retval = '['.code
            '{' ->  retval = '}'.code
            '}' ->  retval = '{'.code
            else -> {}
        }

        return retval.toChar()
    }

    fun setDescription(pDesc: String?) {
        description = pDesc
    }

    /**
     * Sets only the in-memory flag, while setRead also writes the read column.
     */
    fun setReadFlag(readFlag: Boolean) {
        this.read = readFlag
    }

    fun setUrl(t: String?) {
        url = t
    }

    /**
     * Matches on url alone and returns -1 when no row has it. Because save looks up by url first,
     * items with the same url share one newsitem row.
     */
    fun lookupNewsItemId(): Int {

        val retval: Int

        synchronized(DatabaseHolder.getDatabase()) {
            val d = DatabaseHolder.getDatabaseWrapper()

            val c = d.query("SELECT ni.newsitemId FROM newsitem ni where ni.url=?", this.getUrl())

            if (c.next()) {
                retval = c.getInt("newsitemId")
            } else {
                retval = -1
            }

            c.close()
        }

        return retval
    }

    companion object
}
