package app.feed

import app.ui.CrashReporter
import app.core.NumberUtils
import app.core.NumberUtils as NumberParser
import app.core.Range
import java.util.Collections
import java.util.Date

/**
 * The two lists are parallel: position i pairs priceIndexes[i] with newsIndexes[i].
 */
class PriceNewsIndex(
    private val priceIndexes: ArrayList<Int> = ArrayList(),
    private val newsIndexes: ArrayList<Int> = ArrayList()) {

    private var bars: ArrayList<Date>? = null

    private var newsBars: MultiFeedNewsList? = null

    private var recursionDepth: Int = 0


    /**
     *  For given data series, find its news items
     *  and construct mapping table between price and news index positions.
     *
     * @param pb -- price bars corresponding to the underlying series
     * @param nl -- news items corresponding to the underlying series
     * @param symbol -- news symbol
     */
    fun buildIndexes(pb: PriceBars, nl: MultiFeedNewsList, symbol: Symbol) {

        val barCount = pb.barCount
        // With no bars or no news, the map is the single pair (0, 0).
        if (barCount ==0 || nl.getNewsCount() == 0) {
            priceIndexes.add(0)
            newsIndexes.add(0)
            return
        }

        this.newsBars = nl

        val session = symbol.getMarketSession()

        // Intraday ranges match news against bar dates, other ranges against close times.
        val barTimes = if (pb.range == BarRange.BarRangeIntraday
                || pb.range == BarRange.BarRangeIntradayWeek) {
            session.collectDates(pb)
        } else {
            session.collectCloseTimes(pb)
        }

        this.bars = barTimes

        // find the first bar whose date matches the date of the first news item

        val firstNewsItem = nl.getNewsItemAt(0)

        var firstNewsDate = firstNewsItem?.newsItem?.pubDate

        if (firstNewsDate == null) {
            return
        }

        // bar dates are searched in descending order
        val reverseDateOrder = { lhs: Date, rhs: Date -> -lhs.compareTo(rhs) }

        // Bar times are newest first, so the comparator is reversed for the binary search.
        var firstMatchingBarDateIndex = Collections.binarySearch(barTimes, firstNewsDate,
            Comparator(reverseDateOrder))
        // A miss returns -(insertion point) - 1; e.g. -3 becomes -2, then 2.
        if (firstMatchingBarDateIndex < 0) {
            firstMatchingBarDateIndex++
            firstMatchingBarDateIndex = Math.abs(firstMatchingBarDateIndex)
        }

        // A first news date older than every bar leaves the index without pairs.
        if (firstMatchingBarDateIndex >= barTimes.size) {
            return
        }

        // our newsIndex at this point better be the news item matching the firstNewsDate.

        firstNewsDate = barTimes[firstMatchingBarDateIndex]

        // Realigns the news index to the date of the matched bar.
        var firstNewIndex = nl.getIndexForDate(firstNewsDate)
        if (firstNewIndex < 0) {
            firstNewIndex++
            firstNewIndex = Math.abs(firstNewIndex)
        }

        priceIndexes.add(firstMatchingBarDateIndex)          // pair beginning indexes
        newsIndexes.add(firstNewIndex)

        // obtain time of last bar,  find index of news item closest to this time
        // place this last index into [last point]

        val lastPriceDateIndex = barTimes.size - 1

        // last index of news item close to the last price bar

        val priceTimeMax = barTimes[lastPriceDateIndex]

        // find index of most recent news item that's close to last price bar
        var lastNewsIndex = nl.getIndexForDateInRange(priceTimeMax, Range(firstNewIndex, nl.getNewsCount() - firstNewIndex))
        if (lastNewsIndex < 0) {
            lastNewsIndex++
            lastNewsIndex = Math.abs(lastNewsIndex)
        }

        // collect remaining indexes

        this.recursionDepth = 0
        // Middle pairs are needed only when the first and last news indexes differ.
        if (firstNewIndex < lastNewsIndex) {
            this.mapRange(firstMatchingBarDateIndex, lastPriceDateIndex, firstNewIndex, lastNewsIndex, barTimes)
        }

        this.addIndexPair(lastPriceDateIndex, lastNewsIndex)
    }

    /**
     * Bisects the price range, matches the middle bar to the nearest news index, and recurses on
     * each half. It adds earlier pairs before the centre pair, so pairs are appended in ascending
     * price order. A half stops when it spans one bar or less, or when its news index did not
     * move.
     */
    fun mapRange(
        pStartPriceIndex: Int,
        pEndPriceIndex: Int,
        pStartNewsIndex: Int,
        pEndNewsIndex: Int,
        priceSearchSeries: ArrayList<Date>
    ) {
        this.recursionDepth++
        val midPriceIndex = (pEndPriceIndex + pStartPriceIndex) / 2

        val timeRange = Range(pStartNewsIndex, pEndNewsIndex - pStartNewsIndex)

        val newsBars = this.newsBars
        if (newsBars == null) {
            return
        }

        // find index of news close to price time
        val priceTime = priceSearchSeries[midPriceIndex]

        var midNewsIndex = newsBars.getIndexForDateInRange(priceTime, timeRange)
        if (midNewsIndex < 0) {
            midNewsIndex++
            midNewsIndex = Math.abs(midNewsIndex)
        }

        // Add earlier connectors

        if (midPriceIndex - pStartPriceIndex > 1 && midNewsIndex != pStartNewsIndex) {
            this.mapRange(pStartPriceIndex, midPriceIndex, pStartNewsIndex, midNewsIndex, priceSearchSeries)
        }

        // Add centerline connector

        this.addIndexPair(midPriceIndex, midNewsIndex)

        // Add later connectors

        if (pEndPriceIndex - midPriceIndex > 1 && pEndNewsIndex != midNewsIndex) {
            this.mapRange(midPriceIndex, pEndPriceIndex, midNewsIndex, pEndNewsIndex, priceSearchSeries)
        }

        this.recursionDepth--
    }


    /**
     * Returns a position in the pair lists, or the insertion point when pPriceIndex + 1 is absent
     * from newsIndexes.
     */
    fun findNewsIndex(pPriceIndex: Int): Int {
        var index = Collections.binarySearch(newsIndexes, pPriceIndex + 1)
        if (index < 0) {
            index++
            index = Math.abs(index)
        }
        return index
    }


    fun findPriceIndex(pNewsIndex: Int): Int {
        var index = Collections.binarySearch(priceIndexes, pNewsIndex)
        if (index < 0) {
            index++
            index = Math.abs(index)
        }
        // Past the end, the last position is returned; otherwise the nearer of the two neighbours
        // is chosen, and a tie keeps index.
        if (index >= priceIndexes.size) {
            return priceIndexes.size - 1
        } else if (index > 0) {
            val priceIndexLo = priceIndexes[index]
            val priceIndexHi = priceIndexes[index - 1]
            if (Math.abs(pNewsIndex - priceIndexHi) < Math.abs(pNewsIndex - priceIndexLo)) {
                return index - 1
            }
        }
        return index
    }


    fun getNewsIndexes(): ArrayList<Int> {
        return newsIndexes
    }


    fun getPriceIndex(pAt: Int): Int {
        return if (pAt < priceIndexes.size && pAt >= 0) priceIndexes[pAt] else -1
    }


    fun getPriceIndexes(): ArrayList<Int> {
        return priceIndexes
    }


    /**
     * Position 0 maps to news 0; position p reads newsIndexes[p - 1].
     */
    fun newsIndexAt(pIndex: Int): Int {
        return if (pIndex <= 0) 0 else newsIndexes[pIndex - 1]
    }


    /**
     * Each news index is stored once.
     */
    fun addIndexPair(pPriceIndex: Int, pNewsIndex: Int) {
        // when the news index repeats the last one, keep the lower price index;
        // otherwise append the pair

        if (pNewsIndex == NumberUtils.toInt(newsIndexes.getOrNull(newsIndexes.size - 1))) {
            // same last news match, replace as needed

            val lastIndex = priceIndexes.size - 1

            // When the news index repeats, the lowest price index seen for it is kept.
            if (pPriceIndex < NumberUtils.toInt(priceIndexes[lastIndex])) {
                priceIndexes[lastIndex] = pPriceIndex
            }
        } else {
            val newsBars = this.newsBars
            if (newsBars == null) {
                CrashReporter.logError("unexpected null newsBars")
                return
            }

            // only add news indexes within the news count
            if (pNewsIndex <= newsBars.getNewsCount()) {
                // A news index equal to the news count is still accepted.
                priceIndexes.add(pPriceIndex)
                newsIndexes.add(pNewsIndex)
            }
        }
    }


    /**
     * E.g. newsIndexes [3, 7]: an argument of 1 gives 3, 2 gives 7, and 3 or more gives the size
     * of the whole news list.
     */
    fun countBarsUpTo(pNewsIndex: Int): Int {
        if (pNewsIndex <= 0) {
            return 0
        }

        if (pNewsIndex > this.newsIndexes.size) {
            val newsBars = this.newsBars
            if (newsBars == null) {
                return 0
            }
            val newsList = newsBars.getNewsList() ?: return 0
            return newsList.size
        } else {
            return this.newsIndexes[pNewsIndex - 1]  // the index equals the number of bars up to the current index
        }
    }


    fun getBarAt(pBarIndex: Int): FeedNewsItem? {
        val barCountUpToIndex = countBarsUpTo(pBarIndex)

        val newsBars = this.newsBars
        if (newsBars == null) {
            return null
        }

        val newsList = newsBars.getNewsList()  ?: return null

        // null once the count reaches the end of the news list.
        return if (barCountUpToIndex >= newsList.size) {
            null
        } else newsBars.getNewsItemAt(barCountUpToIndex)

    }


}
