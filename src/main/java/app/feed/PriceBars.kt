/*
 * Holds one symbol's price bars for a BarRange and picks which chart loader fills them. loadPrices
 * reads a comma-separated loader order from AppProperties, trying the exchange-specific key, then
 * the type-specific key, then a default. It runs each named loader through a map of function
 * references. Every loader makes a fresh instance with createPriceBars, hands it to a loader's
 * load and returns it. Only results whose partial flag is set count; a fresh one ends the search,
 * and outdated ones are kept as a fallback. isOutdated, lastBar and averageVolume read the filled
 * bars afterwards.
 */
package app.feed

import android.util.Log
import api.splits.ChartLoader
import api.splits.PolyChartDataLoader
import app.chart.loader.GoogleChartPriceLoader
import app.chart.loader.GoogleHistoricalPriceLoader
import app.chart.loader.IexChartLoader
import app.chart.loader.YahooChartLoader
import app.chart.loader.YahooCsvChartLoader
import app.chart.loader.YahooFinanceV7PriceBarsLoader
import app.core.DateUtils
import org.apache.commons.lang3.StringUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class PriceBars {


    /**
     * Chooses the age window in isOutdated; a null range takes the else branch, the widest window
     * of 16 months.
     */
    var range: BarRange? = null

    // these are mutated while we are reading a feed:
    var bars: ArrayList<PriceBar>? = null
        /**
         * The setters are private, so the lists can only be replaced through initLists; loaders
         * fill them by mutating the list contents.
         */
        private set
    var highs: ArrayList<Int>? = null
        private set
    var lows: ArrayList<Int>? = null
        private set
    var closes: ArrayList<Int>? = null
        private set
    var opens: ArrayList<Int>? = null
        private set
    var volumes: ArrayList<Int>? = null
        private set

    var priceScale = 0.0

    var finished: Boolean = false

    // set by a loader once it has filled the bars
    @get:JvmName("isPartial")
    var partial: Boolean = false

    var source: String? = null
    var adjustedBars: ArrayList<Int>? = null
        private set

    // true when there is at most one bar or the second bar is older than the range allows
    val isOutdated: Boolean
        get() {
            // Copied into a local because bars is a mutable property, which Kotlin will not
            // smart-cast to non-null.
            val bars = this.bars
            if (bars != null && bars.size > 1) {
                // The cutoff counts back from the current time, for example one month before now
                // for BarRangeDay.
                val cal = GregorianCalendar()

                when (this.range) {
                    BarRange.BarRangeDay -> {
                        cal.add(Calendar.MONTH, -1)
                    }
                    BarRange.BarRangeWeek -> {
                        cal.add(Calendar.MONTH, -4)
                    }
                    else -> {
                        cal.add(Calendar.MONTH, -16)
                    }
                }

                val timeToBeat = cal.time
                // Index 1 is checked, so a size check above 1 is needed; a bar with no date is
                // treated as outdated. Example: a BarRangeDay series whose second bar is six weeks
                // old falls before the one-month cutoff, so it is outdated.
                val firstBar = bars[1]
                val firstDate = firstBar.date

                return if (firstDate == null) true else firstDate.before(timeToBeat)
            } else {
                return true
            }
        }

    val lastBar: PriceBar?
        get() {
            if (this.bars == null) {
                return null
            } else {
                try {
                    // Which bar counts as last is decided by where BarCursor.reset leaves the
                    // cursor; any exception from the cursor yields null.
                    val cursor = BarCursor(this)
                    cursor.reset()
                    return cursor.currentBar
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }

            }
        }

    val barCount: Int
        get() = this.bars?.size ?: 0

    /**
     * Returns null both when the list is absent and when the index is out of range.
     */
    fun getBar(index: Int): PriceBar? = this.bars?.getOrNull(index)

    fun markFinished() {
        this.finished = true
    }

    /**
     * Sums bar volumes from the cursor's reset position and divides by the number of distinct
     * calendar days seen. With one bar per day and the default limit of 5, it adds five bars and
     * divides by 5. With several bars per day, all of a day's bars go into the total, so the
     * result is a per-day sum. The bar for which isLastBar is true is never added.
     */
    fun averageVolume(): Double {
        if (this.bars == null) {
            return 0.0
        } else {
            try {
                val c = BarCursor(this)
                var total = BigDecimal("0")
                val mxkStr = AppProperties.getString("PriceBars.calculateAverageVolume.maxDays")
                // A property value that is not a number throws here; the catch below turns that
                // into 0.0.
                val maxKeep = if (mxkStr != null) Integer.parseInt(mxkStr) else 5

                val formatter = CompactNumberFormatter()
                // Starts at 1 because the first bar read has the same date as lastDate, so it does
                // not increment the count.
                var count = 1
                c.reset()
                val lastBar = c.currentBar
                var lastDate = lastBar?.date

                while (!c.isLastBar && count < maxKeep) {
                    val bar = c.currentBar ?: return 0.0
                    if (Log.isLoggable("STD", Log.VERBOSE)) {
                        Log.v("STD", "${bar.date} ${formatter.formatCompact(bar.volume.toDouble())}")
                    }

                    total = total.add(BigDecimal(bar.volume))

                    if (!DateUtils.isSameDay(lastDate, bar.date)) {
                        ++count
                    }

                    lastDate = bar.date
                    c.advance()
                }

                // BigDecimal.divide with only a rounding mode keeps the scale of total, so the
                // quotient is rounded HALF_UP to that scale.
                return total.divide(BigDecimal(count), RoundingMode.HALF_UP).toDouble()
            } catch (e: Exception) {
                e.printStackTrace()
                return 0.0
            }

        }
    }

    override fun toString(): String {
        val bars = this.bars
        return if (bars != null) "PriceBar size: ${bars.size}" else "null pricebars"
    }

    /**
     * The capacities are only initial sizes; the lists grow as loaders append.
     */
    fun initLists() {
        this.bars = ArrayList(300)
        this.closes = ArrayList(10)
        this.lows = ArrayList(10)
        this.opens = ArrayList(10)
        this.volumes = ArrayList(10)
        this.highs = ArrayList(10)
        this.adjustedBars = ArrayList()
    }

    companion object {

        private val loaderMap = createLoaderMap()

        /**
         * Every per-source loader below starts from an instance made here, with partial false, so
         * a loader must set partial for loadPrices to accept its result.
         */
        fun createPriceBars(range: BarRange): PriceBars {
            val bars = PriceBars()
            bars.initLists()
            bars.priceScale = 0.0
            bars.range = range
            bars.source = null
            bars.finished = false
            bars.partial = false
            return bars
        }

        @JvmStatic
        fun isIntradayRange(range: BarRange?): Boolean {
            return range === BarRange.BarRangeIntraday || range === BarRange.BarRangeIntradayWeek
        }

        /**
         * Returns the bars even when the loader did not set partial; loadPrices discards those.
         * The property choice picks ChartLoader or PolyChartDataLoader, and both are driven
         * through the same load call.
         */
        fun loadSSApiPrices(symbol: Symbol, from: Date, range: BarRange): PriceBars? {
            if (!AppProperties.getBoolean("loadSSApiPrices.enabled", true))  {
                Log.i("PriceBars", "loadSSApiPrices: loadSSApiPrices not enabled ${symbol.symbolCode}")
                return null
            }
            val priceBars = this.createPriceBars(range)
            val polyLoader = if (AppProperties.getBoolean("PriceBars.useSimpleSSApi", false)) ChartLoader() else PolyChartDataLoader()

            polyLoader.load(priceBars, symbol, from, range)

            if(priceBars.partial) {
                Log.i("StdLog", String.format("Successfully loaded from loadSSApiPrices:"))
            }

            return priceBars
        }

        fun loadYPrices(symbol: Symbol, from: Date, range: BarRange): PriceBars? {
            // Skipped when disabled by property or for either intraday range.
            if (!AppProperties.getBoolean("yHistEodCsv.enabled", true) || this.isIntradayRange(range)) return null
            // Symbols flagged isLondon are also skipped by this source.
            if (symbol.isLondon) return null

            val priceBars = this.createPriceBars(range)
            val yahooCsvChartLoader = YahooCsvChartLoader()
            yahooCsvChartLoader.load(priceBars, symbol, from, range)

            if(priceBars.partial) {
                Log.i("StdLog", String.format("Successfully loaded from loadYPrices:"))
            }

            return priceBars
        }

        fun loadYChartPrices(symbol: Symbol, from: Date, range: BarRange): PriceBars? {
            if (!AppProperties.getBoolean("yChartPrices.enabled", true)) return null

            val priceBars = this.createPriceBars(range)
            val chartLoader = YahooChartLoader()
            chartLoader.load(priceBars, symbol, from, range)

            if(priceBars.partial) {
                Log.i("StdLog", String.format("Successfully loaded from loadYChartPrices:"))
            }

            return priceBars
        }

        fun loadGChartPrices(symbol: Symbol, from: Date, range: BarRange): PriceBars? {
            if (!AppProperties.getBoolean("gChartPrices.enabled", true)) return null

            val b = this.createPriceBars(range)
            GoogleChartPriceLoader().load(b, symbol, from, range)

            if(b.partial) {
                Log.i("StdLog", String.format("Successfully loaded from loadGChartPrices:"))
            }

            return b
        }

        fun loadGPrices(symbol: Symbol, from: Date, range: BarRange): PriceBars? {
            if (!AppProperties.getBoolean("gHistEodCsv.enabled", true) || this.isIntradayRange(range)) return null

            val b = this.createPriceBars(range)
            GoogleHistoricalPriceLoader().load(b, symbol, from, range)

            if(b.partial) {
                Log.i("StdLog", String.format("Successfully loaded from loadGPrices:"))
            }

            return b
        }

        /**
         * Always returns null, so a scraper entry in the load order never produces bars.
         */
        fun loadFromScraper(scraperName: Map<*, *>?, symbol: Symbol, from: Date, range: BarRange): PriceBars? {
            return null
        }

        fun loadYChartV7Prices(symbol: Symbol, from: Date, range: BarRange): PriceBars? {
            if (!AppProperties.getBoolean("yChartV7Prices.enabled", true)) return null

            val b = this.createPriceBars(range)
            val l = YahooFinanceV7PriceBarsLoader()
            l.load(b, symbol, from, range)

            if(b.partial) {
                Log.i("StdLog", String.format("Successfully loaded from loadYChartV7Prices:"))
            }

            return b
        }

        fun loadIexPrices(symbol: Symbol, from: Date, range: BarRange): PriceBars? {
            if (!AppProperties.getBoolean("iexprices.enabled", true)) return null

            val b = this.createPriceBars(range)
            IexChartLoader().load(b, symbol, from, range)

            if(b.partial) {
                Log.i("StdLog", String.format("Successfully loaded from loadIexPrices:"))
            }

            return b
        }

        // tries the configured loaders in order; an outdated result is kept only if no fresh one is found
        @JvmStatic
        fun loadPrices(symbol: Symbol, date: Date?, range: BarRange): PriceBars? {
            // The lookup order is exchange name, then type name, then the built-in default order.
            var priceLoadOrder = AppProperties.getString("priceLoad.orderV3." + symbol.exchangeName)
            if (priceLoadOrder == null) {
                priceLoadOrder = AppProperties.getString("priceLoad.orderV3." + symbol.typeName)
            }
            if (priceLoadOrder == null) {
                priceLoadOrder = AppProperties.getProperty_defaultValue("priceLoad.orderV3", "loadSSApiPrices,loadYChartV7Prices")
            }

            // StringUtils.split drops empty tokens, so "a,,b" gives two loader names.
            val loaders = StringUtils.split(priceLoadOrder, ",")
            var loadedBuffer: PriceBars? = null

            for (loader in listOf(*loaders)) {
                try {
                    val loadedPrices: PriceBars?

                    val startDate = date ?: Date(0L)

                    loadedPrices = if (loader.startsWith("PriceBars.scraper.")) {
                        val obj = AppProperties.getObject(loader)
                        // If the property object is missing or is not a Map, this cast throws; the
                        // catch below logs it and the loop moves on.
                        this.loadFromScraper(obj as Map<*, *>, symbol, startDate, range)
                    } else {
                        var functionName = loader
                        // A trailing colon is stripped, so "loadYPrices:" runs the same function
                        // as "loadYPrices".
                        if (loader.endsWith(":")) functionName = functionName.substring(0, functionName.length - 1)

                        // Names not in loaderMap give null here, which is logged as a failed load.
                        val lambdaFunction = loaderMap[functionName]

                        lambdaFunction?.invoke(symbol, startDate, range)

                    }

                    // Example with order A,B,C: A returns 50 outdated bars and is buffered, B
                    // returns 80 outdated bars and replaces A, C returns fresh bars and is
                    // returned at once. If C also failed, B's 80 bars would be returned. On equal
                    // sizes the earlier loader is kept.
                    if (loadedPrices != null && loadedPrices.partial) {
                        Log.i("PriceBars", "loadPrices_withStartDate_barRange: loaded with $loader ${symbol.symbolCode}")

                        if (loadedPrices.isOutdated) {
                            if (loadedBuffer == null) {
                                loadedBuffer = loadedPrices
                            } else if ((loadedPrices.bars?.size ?: 0) > (loadedBuffer.bars?.size ?: 0)) {
                                loadedBuffer = loadedPrices
                            }

                            continue
                        }

                        loadedBuffer = loadedPrices
                        break
                    } else {
                        Log.i("PriceBars", "loadPrices_withStartDate_barRange: Didn't load for $loader ${symbol.symbolCode}")
                    }
                } catch (e: Exception) {
                    // stack swallower.
                    Log.e("PriceBars", "Can't load prices", e)
                }

            }

            // Sets partial on whatever is returned; a null result stays null.
            loadedBuffer?.partial = true

            return loadedBuffer
        }

        /**
         * The keys are the names used in the priceLoad.orderV3 properties. The map is built once
         * when the companion object is initialised.
         */
        private fun createLoaderMap(): HashMap<String, (Symbol, Date, BarRange) -> PriceBars?> {
            val map = HashMap<String, (Symbol, Date, BarRange) -> PriceBars?>()

            map["loadSSApiPrices"] = ::loadSSApiPrices
            map["loadYPrices"] = ::loadYPrices
            map["loadYChartPrices"] = ::loadYChartPrices
            map["loadGChartPrices"] = ::loadGChartPrices
            map["loadGPrices"] = ::loadGPrices
            map["loadYChartV7Prices"] = ::loadYChartV7Prices
            map["loadIexPrices"] = ::loadIexPrices

            return map
        }
    }
}
