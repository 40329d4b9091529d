/*
 * Builds hour labels for a chart's time axis, each with a fractional position along the axis.
 * setupForChartController reads the market session of the source's symbol and picks regular or
 * extended hours. It then fills both lists in step, and getCount, getPosition and labelAt index
 * into them. If settings are null or vertical labels are hidden, the old lists stay. If there is
 * no market open date, both lists become empty.
 */
package app.chart

import android.util.Log
import app.core.CalendarUtils
import app.feed.ChartSource
import java.util.Calendar

internal class TimeLineProvider : ValueAxis {

    private val tag = "IChtTimeLineProvider"
    var settings: SymbolDetailsHeaderChart2? = null
    private var labels: ArrayList<String>? = null
    private var positions: ArrayList<Double>? = null

    override fun getCount(): Int = labels?.size ?: 0

    fun setupForChartController(cc: ChartSource) {
        settings ?: return
        val settings = settings!!
        if (!settings.verticalLabelsVisible) return
        val labels = ArrayList<String>()
        val positions = ArrayList<Double>()
        settings.marketOpen?.also { date ->
            val symbol = cc.symbol
            val mkt = symbol?.marketSession ?: run {
                Log.i(tag, "setupForCharController: missing mtz for symbol: ${symbol?.symbolCode}")
                return
            }

            val midnightDate = CalendarUtils.calendarAt(mkt.getCalendar(), date)
            midnightDate.set(Calendar.MINUTE, 0)
            var start = mkt.openHour
            var end = mkt.closeHour

            if (settings.hasPreMarketBars() || settings.hasExtendedGap())  {
                if (mkt.extendedOpenHour > 0) {
                    start = mkt.extendedOpenHour
                }
                if (mkt.extendedCloseHour > 0) {
                    end = mkt.extendedCloseHour
                }
            }
            // Over a span above 10 hours, only every second hour is labelled; for example, 4 to 20
            // gives 6, 8, …, 20.
            var skip = if (end - start > 10) 2 else 1
            // the opening hour itself gets no label
            val hours = (start + skip..end step skip)
            for (hour in hours) {
                val time = midnightDate.apply { set(Calendar.HOUR_OF_DAY, hour) }.time
                positions.add(settings.timeFractionFor(time))
                val hh = if (hour > 12) hour - 12 else hour
                // Only the first label and the closing hour get a suffix; for example, hours 9 to
                // 16 give 10am, 11, 12, 1, 2, 3, 4pm.
                val ampm = if (labels.isEmpty() || hour == end) {
                    if (hour > 12) "pm" else "am"
                } else {
                    ""
                }
                labels.add("%s%s".format(hh, ampm))
            }
        }
        this.labels = labels
        this.positions = positions
    }

    override fun setScale(scale: Float) {
    }

    override fun getPosition(index: Int, scale: Float): Float {
        return ((positions?.get(index) ?:0.0) * scale).toFloat()
    }

    override fun labelAt(index: Int): String? = labels?.get(index)
}
