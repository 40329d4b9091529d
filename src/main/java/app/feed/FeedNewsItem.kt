/*
 * FeedNewsItem ties a NewsItem to the Feed it came from, together with a priority and an order.
 * consolidateDuplicates walks a list from its end, keeping the first item seen for each title
 * inside a sliding three-day window. It passes later duplicates to mergeFrom and returns the kept
 * items in their original relative order.
 */
package app.feed

import android.util.Log
import app.core.DateUtils
import java.util.Collections
import java.util.Date

class FeedNewsItem(
    val newsItem: NewsItem,
    var feed : Feed
) {
    var priority: Int = 0
    private var savedPriority = 0
    var order: Int = 0

    /**
     * Records the current priority as savedPriority while holding the database lock.
     */
    fun mergeFrom(other: FeedNewsItem?) {
        synchronized(DatabaseHolder.database) {
            savedPriority = priority
        }
    }

    companion object {

        @JvmStatic
        fun consolidateDuplicates(tempNewsList: ArrayList<FeedNewsItem>): ArrayList<FeedNewsItem> {
            val list = ArrayList<FeedNewsItem>(tempNewsList.size)
            if (tempNewsList.size == 0)
                return list

            val map = HashMap<String, FeedNewsItem>(10)
            // i tracks the oldest item still in the window; like the loop index it only moves
            // toward the front.
            var i = tempNewsList.size - 1
            for (loop in tempNewsList.size - 1 downTo 0) {
                try {
                    val item = tempNewsList[loop]
                    // -259200 seconds is three days, applied through DateUtils.secondsSince to the
                    // item's pubDate, or to now if there is none.
                    val offset = -259200.0
                    val last3 = DateUtils.secondsSince(offset, item.newsItem.pubDate ?: Date())
                    var oldest = tempNewsList[i]
                    // Pop back in time far enough that they're not candidates for dupes
                    while (last3.compareTo(oldest.newsItem.pubDate ?: Date()) == 1) {
                        val title = oldest.newsItem.getCleanTitle()
                        map.remove(title)
                        oldest = tempNewsList[--i]
                    }
                    val key = item.newsItem.getTitleOrEmpty()
                    val existing = map[key]
                    if (existing != null) {             // we have a dupe!
                         // The kept item is the one nearer the end of the input list.
                         existing.mergeFrom(item)
                    } else {
                        map[key] = item
                        list.add(item)
                    }
                } catch (e: Exception) {
                    // An item that throws is logged and skipped, so it appears in neither the map
                    // nor the result.
                    Log.i("StdLog", String.format("Exception in consolidateDuplicateFeedNewsItems %s:", e))
                }
            }
            // Items were collected back to front, so reversing restores input order.
            Collections.reverse(list)
            return list
        }
    }
}
