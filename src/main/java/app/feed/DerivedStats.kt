/*
 * Builds a two-section statistics report for a symbol: a short overview of name, exchange and
 * website, and a price history computed from up to a year of daily bars. The price pass loads
 * bars, trims them to the last year, and then makes one pass for range, returns and extreme days.
 * Separate passes over the same list compute realized volatility and moving-average differences.
 * Each helper appends a label and a value to paired lists, so both lists stay the same length
 * before they are joined into display strings.
 */
package app.feed

import android.util.Log
import app.indicator.MovingAverage
import app.util.CalendarHolder
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import kotlin.math.ln
import kotlin.math.sqrt

class DerivedStats {
    /**
     * Returns the overview section first and the price history second, in a group built with the
     * flag true.
     */
    fun buildStats(stock: Symbol): StatGroup {
        return StatGroup(ArrayList<StatSection>().apply {
            add(buildOverview(stock))
            add(buildPriceHistory(stock))
        }, true)
    }

    private fun buildOverview(symbol: Symbol) = ArrayList<StatHolder>().let { stats ->
        stats.add(StatHolder("Name", symbol.companyName))
        // Puts the code and a tilde before the name only when a code exists, so an empty code
        // shows the bare name.
        stats.add(StatHolder("Exchange", (if (symbol.exchangeCode.isNotEmpty()) symbol.exchangeCode + " ~ " else "") + symbol.exchangeName))
        stats.add(StatHolder("Website", symbol.website))
        StatSection("Overview", stats)
    }

    private fun buildPriceHistory(symbol: Symbol): StatSection {
        // The cutoff is one year before now and is used both to request bars and to trim them.
        val period = GregorianCalendar().apply { add(Calendar.YEAR, -1) }.time
        val container = PriceBars.loadPrices(symbol, period, BarRange.BarRangeDay)
        val stats = ArrayList<StatHolder>()
        val section = StatSection("Price History", stats)

        // With no container, the section returns holding a single unavailable message and no
        // figures.
        var bars: MutableList<PriceBar> = container?.bars ?: run {
            stats.add(StatHolder("","Prices unavailable: " + symbol.symbolCode))
            return section
        }

        // The binary search below needs bars in ascending date order, and it assumes the reversed
        // list has that order.
        bars.reverse()

        // chop/size down to the bars from the last year
        val lastIndex = bars.binarySearch {
            val date = it.date
            if (null == date) { Log.i("DerivedStats", "Missing date!"); -1 } else { date.compareTo(period) }
        }
        // A missing date returns a negative insertion point, and this recovers it; lastIndex -4
        // gives idx 3, the first bar after the cutoff.
        val idx = -lastIndex - 1
        if (idx != -1) {
            bars = bars.subList(idx, bars.size)
        }

        if (bars.isEmpty()) {
            stats.add(StatHolder("","Prices unavailable: " + symbol.symbolCode))
            return section
        }

        var last = bars[0]
        var upDate: Date? = last.date
        var downDate: Date? = last.date
        // One-year performance is measured from the first kept bar's open, not its close.
        val firstClose = last.open
        var lastClose = last.close
        var maxDelta = Double.NEGATIVE_INFINITY
        var minDelta = Double.POSITIVE_INFINITY

        val percentBack90days = GregorianCalendar().apply { add(Calendar.DAY_OF_YEAR, -90) }.time
        var high = Double.NEGATIVE_INFINITY
        var low = Double.POSITIVE_INFINITY
        // This falls back to the first open when no bar is older than 90 days.
        var previous90Close = last.open

        for (close in bars) {
            // Bars arrive in ascending order, so this keeps the open of the last bar dated before
            // the 90-day mark.
            if (close.date?.before(percentBack90days) == true) {
                previous90Close = close.open
            }

            lastClose = close.close
            if (close.high > high) {
                high = close.high
            }
            if (close.low < low) {
                low = close.low
            }
            // The first bar has no predecessor, so it is skipped and the day that each extreme
            // change occurred on keeps the first bar's date.
            if (last != close) {
                // This is the fractional close-to-close change: a close of 100 followed by 103
                // gives 0.03.
                val lastDelta = (close.close - last.close) / last.close
                if (lastDelta > maxDelta) {
                    maxDelta = lastDelta
                    upDate = close.date
                }
                if (lastDelta < minDelta) {
                    minDelta = lastDelta
                    downDate = close.date
                }
            }

            last = close
        }

        val volHistory = ArrayList<String>()
        val volHistoryValues = ArrayList<Double>()
        // Windows longer than the bar count are dropped, so the labels list only the windows that
        // were computed.
        addRealizedVol(20, volHistory, volHistoryValues, bars)
        addRealizedVol(50, volHistory, volHistoryValues, bars)
        addRealizedVol(100, volHistory, volHistoryValues, bars)
        val volsString = volHistoryValues.joinToString(" ") { percent(it) }

        val smaDiffs = ArrayList<String>()
        val smaDiffValues = ArrayList<Double>()
        for (period in listOf(20, 50, 100, 200)) {
            addSmaDiff(period, smaDiffs, smaDiffValues, bars, symbol)
        }
        val smaString = smaDiffValues.joinToString(" ") { percent(it) }

        val pf = PriceFormatter.instance
        // The doubled quote prints a literal apostrophe before the two-digit year, and the
        // formatter uses the market's time zone.
        val df = SimpleDateFormat("''yy-MMM-d", CalendarHolder.getLocale())
        df.timeZone = symbol.marketSession.timeZone

        stats.add(StatHolder("52wk Range", pf.formatPrice(low, symbol) + " ~ " + pf.formatPrice(high, symbol)))
        stats.add(StatHolder("Performance 1yr", pf.formatChangeWithPercent(symbol, firstClose, lastClose)))
        stats.add(StatHolder("Performance 90 day", pf.formatChangeWithPercent(symbol, previous90Close, lastClose)))
        stats.add(StatHolder("Realized Vol (" + volHistory.joinToString() + ")", volsString))
        stats.add(StatHolder("SMA Diff (" + smaDiffs.joinToString() + ")", smaString))

        val maxUpString = pf.formatPercentValue(symbol, maxDelta).let {
            it + " (on " + upDate?.let { date -> df.format(date) ?: "err" } + ")"
        }
        stats.add(StatHolder("Max Up day (year)", maxUpString))
        val maxDwString = pf.formatPercentValue(symbol, minDelta).let {
            it + " (on " + downDate?.let { date -> df.format(date) ?: "err" } + ")"
        }
        stats.add(StatHolder("Max Dwn day (year)", maxDwString))
        return section
    }

    private fun addRealizedVol(length: Int, names: MutableList<String>, values: MutableList<Double>, close: List<PriceBar>) {
        val vol = computeVolatility(close, length)
        if (vol != null) {
            values.add(vol)
            names.add(length.toString())
        }
    }

    /**
     * Returns the square root of the summed squared log returns over the last period bars, which
     * gives period-1 returns, with no annualizing; it returns null when there are fewer bars than
     * period.
     */
    private fun computeVolatility(close: List<PriceBar>, period: Int): Double? {
        if (close.size < period) return null

        var sumSq = 0.0
        var last: PriceBar? = null
        for (cl in close.subList(close.size - period, close.size)) {
            if (last != null) {
                val diff = ln(cl.close) - ln(last.close)
                sumSq += diff * diff
            }
            last = cl
        }
        return sqrt(sumSq)
    }

    /**
     * Feeds every close into a fresh average and keeps the last value returned, then stores the
     * current price's offset from it; a price of 105 against 100 gives 0.05.
     */
    private fun addSmaDiff(length: Int, names: MutableList<String>, values: MutableList<Double>, close: List<PriceBar>, symbol: Symbol) {
        val sma = MovingAverage(length)
        var last = 0.0
        for (cl in close) {
            last = sma.update(cl.close)
        }
        names.add(length.toString())
        values.add((symbol.price - last) / last)
    }

    // Formats a fraction as a percentage, with fewer decimals for larger values
    private fun percent(value: Double): String {
        val pct = value * 100
        val format = DecimalFormat()
        format.isGroupingUsed = false
        format.minimumFractionDigits = 0
        // The decimal count drops as the percentage grows: 0.123 becomes "12%", 0.05 becomes "5%",
        // and 0.004 becomes "0.4%".
        format.maximumFractionDigits = if (pct > 10.0) 0 else if (pct > 1.0) 1 else 2
        return format.format(pct) + "%"
    }

    companion object
}
