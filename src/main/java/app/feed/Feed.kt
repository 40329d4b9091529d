/*
 * Feed mirrors one row of the feed table and its links in symbolfeed to symbols, and every method
 * that touches the database holds the DatabaseHolder.database lock while it does so. A new Feed
 * (feedId <= 0) is written by save, which reuses a row with the same URL or inserts one and then
 * links it to a symbol. findBySymbol rebuilds Feed objects from those rows, and deleteFromDatabase
 * removes a feed only once no symbol still links to it. The companion object also prunes old news
 * items in batches whose sizes come from AppProperties.
 */
package app.feed

import android.util.Log
import app.core.CollectionUtils
import app.core.DateUtils
import app.core.NumberUtils
import app.core.Trace2
import app.text.StringUtil
import app.util.ColorUtils
import app.feed.AppProperties.getInt
import app.feed.AppProperties.getProperty_defaultValue
import java.util.Date

/**
 * Represents a news feed.
 */

class Feed(
    feedId: Int,
    url: String?,
    color: Int,
    imageUrl: String?
) {
    /**
     * A value <= 0 means the feed has not been stored yet; save replaces it with the id of an
     * existing or newly inserted row.
     */
    var feedId: Int = feedId
        private set
    val url: String? = url

    var color: Int = color

    var name: String? = null
    private var saved: Boolean = false
    private var savedVersion: Int = 0
    var templateId : Number? = null
    var pubDate : Date? = null

    var imageUrl : String? = null
        set(value) {
            // The UPDATE runs before the field changes, under the same lock. Because init assigns
            // through this setter, building a Feed with a non-null image URL (as findBySymbol
            // does) writes that URL back to the row.
            if (field !== value) {
                 synchronized(DatabaseHolder.database) {
                    DatabaseHolder.openDatabase().execute2("UPDATE feed SET feedImageUrl=? where feedid=?", value, feedId)
                    field = value
                 }
            }
        }

    var extras: MutableMap<String, Any?>? = null
    var version: Int = 0
    /**
     * Set only in memory by bumpVersion and touchLastUpdated; findBySymbol never loads it, so a
     * freshly loaded feed reports stale.
     */
    private var lastUpdated: Date? = null

    init {
        this.imageUrl = imageUrl
    }

    /**
     * Stale when never updated in this instance, or when the cutoff is later than the last update;
     * a cutoff equal to lastUpdated is not stale.
     */
    fun isStale(cuttoff : Date) : Boolean {
        val last = lastUpdated
        return last == null || cuttoff.after(last)
    }

    constructor(feedId: Int, url: String?, color: Int) : this(feedId, url, color, null)

    fun hasTemplate(): Boolean {
        val template = templateId
        // Template ids of 0 or below count as no template.
        return template != null && NumberUtils.toInt(template) > 0
    }

    /**
     * With a symbol, only that symbol's link is removed, and the feed survives while any other
     * symbol still links to it. With a null symbol the feed, all its links and its news links are
     * deleted outright.
     */
    fun deleteFromDatabase(symbol: Symbol?) {
        synchronized(DatabaseHolder.database) {
            if (symbol != null) {
                DatabaseHolder.openDatabase().execute2("DELETE FROM symbolfeed WHERE feedid=? AND symbolid=?", feedId, symbol.rowId)
                val c = DatabaseHolder.openDatabase().executeQuery("SELECT feedid FROM symbolfeed WHERE feedid=?", feedId)
                // A remaining row means another symbol still shares this feed.
                val shared = c.next()
                c.close()
                if (shared) return
            }
            DatabaseHolder.openDatabase().execute2("DELETE FROM feed WHERE feedid=?", feedId)
            DatabaseHolder.openDatabase().execute2("DELETE FROM symbolfeed WHERE feedid=?", feedId)
            DatabaseHolder.openDatabase().execute2("DELETE FROM feednewsitems WHERE feedid=?", feedId)            // fixme: and symbolid?
        }
    }

    fun bumpVersion() {
        // The in-memory version is incremented before the lock is taken; the timestamp and both
        // columns are then written together.
        version = version + 1
        synchronized(DatabaseHolder.database) {
            lastUpdated = Date()
            DatabaseHolder.openDatabase().execute2("UPDATE feed SET version=?, lastUpdated=? WHERE feedId=?", version, lastUpdated, feedId)
        }
    }

    fun save(symbol: Symbol) {
        // Feeds that already have an id are left untouched, and no symbol link is added for them.
        if (feedId <= 0) {
            val androidColor = ColorUtils.toRgba(color)
            synchronized(DatabaseHolder.database) {
                // -1 marks "no row found", so the URL lookup below decides between reuse and
                // insert.
                feedId = -1
                // Reuse an existing feed row with the same url
                val c = DatabaseHolder.openDatabase().executeQuery("select feedid from feed where feedurl=?", url)
                if (c.next())
                    feedId = c.getInt("feedid")
                c.close()
                val template = templateId
                if (feedId == -1) {
                    val db = DatabaseProvider.getInstance().getSqlDb()
                    // A null templateId is stored as -1; new rows start at version 1.
                    val tid = template?.toInt() ?: -1
                    val newId = db.insert("insert into feed (version,feedurl,color,name,feedTemplateId) values (?,?,?,?,?)", 1, StringUtil.sanitize(url), androidColor, StringUtil.sanitize(name), tid)
                    if (newId < 0) {
                        Trace2.log(0, "Error: failed to insert feed into the database'.")
                        // On insert failure feedId stays -1 and saved stays false, so a later save
                        // retries.
                        return
                    }
                    feedId = newId.toInt()
                } else {
                    // An existing row's template is overwritten only by a positive template id.
                    template?.let { if (NumberUtils.toInt(it) > 0) DatabaseHolder.openDatabase().execute2("UPDATE feed SET feedTemplateId=? where feedid=?", template, feedId)}
                }
                val inserted = DatabaseProvider.getInstance().getSqlDb().insert("INSERT INTO symbolfeed (symbolid,feedid) VALUES(?,?)", symbol.rowId, feedId)
                // A failed link insert is only logged; saved is still set to true.
                if (inserted < 0) {
                    Log.i("StdLog", String.format("Couldn't insert into symbolfeed! for symbolid/feedid: %d/%d", symbol.rowId, feedId))
                }
            }
            saved = true
        }
    }

    fun saveVersion() {
        savedVersion = version
    }

    /**
     * Uses the same keys that fromDict reads, with the color passed through ColorUtils.toRgba.
     */
    fun toMap(): Map<*, *> = CollectionUtils.mapFromPairs(
                url, "url",
                ColorUtils.toRgba(color), "color",
                name, "feedName"
            )

    fun touchLastUpdated() {
        synchronized(DatabaseHolder.database) {
            lastUpdated = Date()
            DatabaseHolder.openDatabase().execute2("UPDATE feed SET lastUpdated=? WHERE feedId=?", lastUpdated, feedId)
        }
    }

    companion object {

        /**
         * Rewrites the URL only of feeds that are linked to symbol s and whose feedTemplateId
         * equals number; a null url returns false without touching the database.
         */
        fun updateUrlByTemplate(url: String?, s: Symbol, number: Number?): Boolean {
            if (url == null) {
                return false
            }
            synchronized(DatabaseHolder.database) {
                val updated = DatabaseHolder.openDatabase().execute2("UPDATE feed SET feedurl=? WHERE feedTemplateId=? AND feedid IN (SELECT feedid FROM symbolfeed WHERE symbolid=?)", url, number, s.rowId)
                Log.i("StdLog", String.format("Updated feedUrl %s", url))
                return updated
            }
        }

        @JvmStatic
        fun findBySymbol(symbol: Symbol): ArrayList<Feed> {
            val list = ArrayList<Feed>(10)
            synchronized(DatabaseHolder.database) {
                val c = DatabaseHolder.openDatabase().executeQuery("SELECT f.feedid, f.version, f.feedurl, f.color, f.feedImageUrl, f.pubDate, f.name, f.feedTemplateId FROM symbolfeed sf, feed f WHERE sf.symbolid=? AND sf.feedid = f.feedid", symbol.rowId)
                while (c.next()) {
                    // The stored number is turned back into a color through ColorUtils.fromNumber.
                    val color = ColorUtils.fromNumber(c.getInt("color"))
                    val feed = Feed(c.getInt("feedid"), c.getString("feedurl"), color, c.getString("feedImageUrl"))
                    feed.version = c.getInt("version")
                    feed.pubDate = c.getDate("pubDate")
                    feed.name = c.getString("name")
                    feed.templateId = c.getInt("feedTemplateId")
                    list.add(feed)
                }
                c.close()
            }
            return list
        }

        /**
         * Deletes feeds
         */
        @JvmStatic
        fun deleteFeeds(feedsToDelete : List<Feed>, symbol : Symbol?) {
            for (feed in feedsToDelete) {
                feed.deleteFromDatabase(symbol)
            }
        }

        @JvmStatic
        fun cleanupOldNews() {
            // Default batch of 100 items, against 500 for cleanupOldNewsMore.
            val amount = AppProperties.getInt("cleanupOldNews.amount", 100)
            deleteOldNews(amount)
        }

        @JvmStatic
        fun cleanupOldNewsMore() {
            val amount = AppProperties.getInt("cleanupOldNewsMore.amount", 500)
            deleteOldNews(amount)
        }

        /**
         * Selects up to amount news item ids older than the cutoff and joins them into a list such
         * as "4,9,12". It then deletes the feednewsitems links before the items themselves. Any
         * exception is printed and swallowed, so a failed batch leaves the lock released and
         * nothing thrown.
         */
        private fun deleteOldNews(amount: Int) {
            synchronized(DatabaseHolder.database) {
                try {
                    // Defaults to 1 year, in seconds.
                    val ageCutoff = AppProperties.getInt("Feed.cleanupOldNews.itemAgeCutoff", 31536000)
                    // Negated so secondsFromNow yields a moment in the past.
                    val seconds = -ageCutoff.toDouble()
                    val date = DateUtils.secondsFromNow(seconds)

                    /// # of news items to delete at once
                    val sqlFormat = AppProperties.getProperty_defaultValue("Feed.cleanupOldNews.sql", "SELECT newsitemid FROM newsitem WHERE pubdate <  ? limit %d")
                    // The configured SQL must contain exactly one %d, which receives the batch
                    // size.
                    val sql = String.format(sqlFormat, amount)

                    val c = DatabaseHolder.openDatabase().executeQuery(sql, date)
                    val lst = StringBuilder()
                    while (c.next()) {
                        val id = c.getInt("newsitemid")
                        if (lst.length > 0)
                            lst.append(",")
                        lst.append(id)
                    }
                    c.close()

                    val ids = lst.toString()
                    val deleteLinks = String.format("DELETE FROM feednewsitems WHERE newsitemid in (%s)", ids)
                    DatabaseHolder.openDatabase().execute2(deleteLinks)

                    val deleteItems = String.format("DELETE FROM newsitem WHERE newsitemid in (%s)", ids)
                    DatabaseHolder.openDatabase().execute2(deleteItems)
                } catch (ignored: Exception) {
                    ignored.printStackTrace()
                }
            }
        }

        @JvmStatic
        fun fromDict(dict : Map<*, *>): Feed {
            // feedId -1 makes a later save look up the URL or insert a new row. A missing or
            // non-numeric color reaches fromNumber as null.
            val url = dict["url"] as String?
            val color = ColorUtils.fromNumber((dict["color"] as? Number)?.toInt())
            val feed = Feed(-1, url, color)
            feed.name = dict["feedName"] as String?
            return feed
        }
    }
}
