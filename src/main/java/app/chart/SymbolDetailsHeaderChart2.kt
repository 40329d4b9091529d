/*
 * Draws a one-day price line for a symbol header, split into after-hours, regular and premarket
 * segments, with a previous-close line and a price grid. onRefresh copies the bars from the
 * attached ChartSource into adjustedPriceBars. It asks the symbol's market session for the open
 * and close times and scans the bars for the indices where the sessions change. The segment layers
 * built in init read those indices through their count and index-mapping lambdas. invalidateLayers
 * runs recalcMinMaxPrice, which sets the shared ChartScale from the counted closes and prevClose
 * and builds the grid price lines. X positions come from timeFraction, which maps each bar's end
 * time onto a fraction of a session span.
 */
package app.chart

import app.provider.BarCountProvider
import app.provider.XPointProvider
import app.chart.ui.DensityUtil
import app.core.ActivityHolder
import app.core.DateUtils
import app.core.NumberUtils
import app.core.Size
import app.core.TextStyle2
import app.feed.AppProperties
import app.feed.BarRange
import app.feed.ChartSource
import app.feed.PriceBar
import app.feed.Symbol
import app.ui.ChartColors
import app.ui.CrashReporter
import app.util.CalendarHolder
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import chart.ChartScale
import chart.PriceLineCalculator
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Date

/**
 * Serves as its own value source (closes of adjustedPriceBars), value axis and label provider, so
 * the layers it creates read their data back through this instance.
 */
class SymbolDetailsHeaderChart2(context: Context) : ChartLayerBase(context), ValueAxis, ValueSource, LabelProvider {
    /**
     * Given this chart as settings; it is set up from the ChartSource on each refresh and feeds
     * both the vertical grid lines and the time labels.
     */
    private var timeAxis: TimeLineProvider

    var marketOpen: Date? = null
    /**
     * Set by onRefresh to one less than the first index whose bar is dated before the regular
     * close, clamped to 0; the after-hours and regular layers split at it, and hasPreMarketBars
     * tests it above zero.
     */
    private var regularOpenIndex: Int = 0
    /**
     * First index whose bar is dated before the regular open; the regular and premarket layers
     * split at it.
     */
    private var preOpenIndex: Int = 0
    /**
     * One less than the first index dated before the extended open, clamped to 0; onRefresh starts
     * all three indices at the last source index.
     */
    private var lastIndex: Int = 0


    private var chartController: ChartSource? = null
    var format: NumberFormat
    /**
     * Shared price-to-pixel scale for the line layers, the previous-close line and the grid
     * positions; recalcMinMaxPrice sets its min, max and height.
     */
    var lsc: ChartScale
    var chart: SymbolDetailsHeaderChart2? = null
    /**
     * Inner chart holding the grid, highlight and session layers; its frame height becomes the
     * scale height.
     */
    var chartLayers: BaseChart
    var labels: ArrayList<*>? = null
    private var labelFormatter: PriceLineCalculator? = null
    var labelPositions: ArrayList<*>? = null
    private var values: ArrayList<*>? = null
    /**
     * Number of bars the full-length lines draw; onRefresh can lower it to the scan's stop index
     * plus one, so it may be smaller than adjustedPriceBars.size.
     */
    private var barCount = 0
    /**
     * Both spans are in seconds; the time-zone branch of onRefresh recomputes regularSpan after
     * moving marketOpen.
     */
    private var regularSpan = 0.0
    private var extendedSpan = 0.0
    private var regularClose: Date? = null
    private var extendedClose: Date? = null
    private var extendedOpen: Date? = null
    /**
     * Frame size and prevClose recorded by the last recalcMinMaxPrice call that passed its early
     * returns.
     */
    var lastBounds: Size? = null
    var lastPrevCloseUsed: Double? = null
        private set


    // sublayers
    var openPriceLine: HorizontalLineLayer
    var linePriceChart: LineLayer
    var premarketLayer: LineLayer
    var regularHoursLine: LineLayer
    var afterHoursLayer: LineLayer

    // fillers
    private var preFillLayer: AreaSeriesLayer
    private var preFillLine: LineLayer
    private var postFillLayer: AreaSeriesLayer
    private var postFillLine: LineLayer

    // non-drawing state
    var adjustedPriceBars: ArrayList<PriceBar> = ArrayList()

    /**
     * cc is backed by chartController through this getter and setter pair.
     */
    override fun getCc(): ChartSource? {
        return this.chartController
    }

    override fun setCc(value: ChartSource?) {
        this.chartController = value
    }

    /**
     * Stores the source here and passes it to the inner BaseChart, so both read the same
     * controller.
     */
    override fun attach(chartSource: ChartSource?) {
        super.attach(chartSource)
        this.cc = chartSource;
        this.chartLayers.attachController(chartSource);
    }

    /**
     * Counts copied bars, which can exceed barCount.
     */
    override fun size(): Int {
        return adjustedPriceBars.size
    }

    /**
     * Formats a grid line price with the formatter of the latest PriceLineCalculator; it returns
     * an empty string until recalcMinMaxPrice has produced lines.
     */
    override fun labelAt(index: Int): String {
        val list = values ?: return ""
        return labelFormatter?.priceFormat?.format(list[index]) ?: ""
    }

    override fun onDataChanged(oldSymbol: Symbol?, source: ChartSource?) {
        var shouldSkip = false
        // With the flag on (the default), a redraw is skipped only when a new symbol exists and
        // has the old symbol's rowId; a null new symbol always redraws.
        if (AppProperties.getBoolean("SymbolDetailsHeaderCAChart.redrawHeaderOnNewSymbolWillLoad", true)) {
            var newSym = source?.symbol
            if (newSym != null) {
                if (newSym.rowId == oldSymbol?.rowId)  shouldSkip = true
            }
        } else {
             // With the flag off, equal ids skip the redraw, including when both are null.
             val oldSymbolId = oldSymbol?.rowId
             val newSymbolId = source?.symbol?.rowId
             shouldSkip = newSymbolId == oldSymbolId
        }
        if (shouldSkip) return
        val that = this

        val activity = ActivityHolder.getActivity()

        // The source bars, the copied bars and the layers are reset together in one UI-thread
        // runnable.
        activity.runOnUiThread(Runnable {
            that.cc?.setPriceBars(null)
            that.adjustedPriceBars.clear()
            that.invalidateLayers()
        })
    }

    /**
     * Out-of-range indices log and return 0.0; the shouldDrawPoint tests in this class accept only
     * values above zero.
     */
    override fun valueAt(index: Int): Double {
        val result: Double
        val bars = adjustedPriceBars
        val count = bars.size
        if (index in 0..(count - 1)) {
            result = bars[index].close
            return result
        }

        Log.i("SymDetailsHeader", "valueAtIndex: incorrect index")
        return 0.0
    }

    /**
     * Walks back from [index] while the bar starts before the market open and returns the index reached.
     */
    fun earliestIndexBeforeOpen(index: Int): Int {
        val bars = cc?.priceBars
        val open = marketOpen
        // The index is returned unchanged when the bars, the market open or a valid index is
        // missing. The walk also stops at index 0 or at a null bar. Example: if bars 4 and 3 are
        // before the open and bar 2 is not, starting at 4 returns 2.
        if (bars != null && bars.barCount > index && index >= 0 && open != null) {
            var bar = bars.getBar(index)
            var current = index
            while (bar?.date?.before(open) == true && current > 0) {
                current--
                bar = bars.getBar(current)
            }
            if (current != index) {
                return current
            }
            return index
        }
        return index
    }

    fun timeFractionFor(date: Date?): Double {
        return timeFraction(date)
    }

    /**
     * Counts grid price lines from the last recalcMinMaxPrice, not bars; the count is 0 before any
     * lines exist.
     */
    override fun getCount(): Int {
        var count: Int
        val list = values
        if (list != null) {
            count = list.size
        } else {
            count = 0
        }
        return count
    }

    /**
     * Intraday bars are moved by 300 s and intraday-week bars by 1800 s through
     * DateUtils.secondsSince to reach the bar end; other ranges keep the bar date. An end later
     * than now is replaced by now.
     */
    fun getBarCloseTime(bar: PriceBar?): Date? {
        val range = cc?.barRange
        if (bar != null) {
            var date = bar.date
            if (date != null) {
                if (range == BarRange.BarRangeIntraday) {
                    date = DateUtils.secondsSince(5.0 * 60.0, date)
                } else if (range == BarRange.BarRangeIntradayWeek) {
                    date = DateUtils.secondsSince(30.0 * 60.0, date)
                }
                val now = Date()
                if (date.after(now)) {
                    Log.i("SymDetailsHeader", "getBarCloseTime: endOfBar in the future")
                    date = now
                }
                return date
            }
        }
        return null
    }

    override fun onClear() {

    }

    fun hasPreMarketBars(): Boolean {
        return regularOpenIndex > 0
    }

    /**
     * True when lastIndex is more than one past preOpenIndex; for example, preOpenIndex 6 and
     * lastIndex 8 count as a gap.
     */
    fun hasExtendedGap(): Boolean {
        return (lastIndex - preOpenIndex) > 1
    }

    override fun onRefresh() {
        val cc = cc ?: return
        val bars = cc.priceBars;
        // The list is cleared before every early return below, so a source without bars, session
        // or first-bar date leaves it empty.
        adjustedPriceBars.clear();
        if (bars == null || bars.barCount <= 0) return;

        val firstBar = bars.getBar(0) ?: return

        val symbol = cc.symbol;
        // All session times are asked for relative to the first bar's date.
        val session = symbol?.marketSession ?: return

        val barTime = firstBar.date
        if (barTime == null) {
            val symbolCode = cc.symbol
            CrashReporter.logError("unexpected null first bar pb.date " + (symbolCode?.symbolCode ?: null))
            return
        }

        val idata_open = session.openAt(barTime)
        val idata_close = session.closeAt(barTime)
        val idata_extendedOpen = session.extendedOpenAt(barTime)
        val idata_extendedClose = session.extendedCloseAt(barTime)
        marketOpen = idata_open
        extendedOpen = idata_extendedOpen
        extendedClose = idata_extendedClose
        regularClose = idata_close;
        regularSpan = DateUtils.toSeconds(idata_close) - DateUtils.toSeconds(idata_open);
        extendedSpan = DateUtils.toSeconds(idata_extendedClose) - DateUtils.toSeconds(idata_extendedOpen);

        this.timeAxis.setupForChartController(cc);
        barCount = bars.barCount;
        // During the scan, an index still equal to lastIndex counts as not yet found, which is why
        // all three indices start at the same value.
        this.preOpenIndex = bars.barCount - 1
        this.lastIndex = this.preOpenIndex;
        this.regularOpenIndex = this.preOpenIndex;
        adjustedPriceBars.ensureCapacity(bars.barCount);

        var cnt = bars.barCount
        // Null bars are dropped, so indices here can differ from indices in cc.priceBars.
        for (index in 0 until cnt) {
            val bar = bars.getBar(index)
            if (bar != null) {
                adjustedPriceBars.add(bar)
            }
        }

        // the last bar visited below is reused by the time zone fix
        var bar = firstBar
        val size = adjustedPriceBars.size
        // Example with ten bars: if index 2 is the first dated before the regular close, 6 the
        // first before the regular open and 9 the first before the extended open, the scan sets
        // regularOpenIndex 1, preOpenIndex 6, lastIndex 8 and barCount 10, then stops. If no bar
        // is before the extended open, lastIndex and barCount keep their starting values.
        for (x in 0 until size) {
            bar = adjustedPriceBars[x]
            if (idata_open.after(bar.date)) {
                if (bar.date != idata_open) {
                    if (this.preOpenIndex == this.lastIndex) {
                        this.preOpenIndex = x;
                        if(this.preOpenIndex <0) {
                            this.preOpenIndex =0;
                        }
                    }
                }
            }
            if (idata_close.after(bar.date)) {
                if (bar.date != idata_close) {
                    if (this.regularOpenIndex == this.lastIndex) {
                        this.regularOpenIndex = x - 1;
                        if(this.regularOpenIndex <0) {
                            this.regularOpenIndex =0;
                        }
                    }
                }
            }
            if (idata_extendedOpen.after(bar.date)) {
                if (bar.date != idata_extendedOpen) {
                    this.lastIndex = x - 1;
                    if(this.lastIndex <0) {
                        this.lastIndex =0;
                    }
                    barCount = x + 1;
                    break;
                }
            }
        }
        // With the flag on (the default), a pre-open index of 0, or one equal to the regular
        // index, makes the code rebuild the window from the bars' own dates. The last visited
        // bar's date becomes both closes, and the open moves to the bar found below.
        if (AppProperties.getBoolean("SymbolDetailsHeaderCAChart.fixWrongTz", true)) {
            if (preOpenIndex == 0 || preOpenIndex == regularOpenIndex) {
                regularOpenIndex = 0;
                regularClose = bar.date;
                extendedClose = bar.date;
                val endDate = bar.date
                val endTime = endDate?.time
                if (endTime == null) {
                    val symbolCode = cc.symbol
                    CrashReporter.logError("Unexpected null bar time " + (symbolCode?.symbolCode ?: null))
                    return
                }
                // one day minus one second before the last visited bar
                val startDate = Date(endTime - 86399000L)
                val size1 = this.adjustedPriceBars.size;
                // If no bar is dated before startDate, only regularOpenIndex and the two closes
                // change. Example: a first such bar at index 40 gives lastIndex and preOpenIndex
                // 39, marketOpen equal to bar 39's date, and barCount 41.
                for (x in 0 until  size1) {
                    val pb = adjustedPriceBars[x];
                    if (startDate.after(pb.date)) {
                        this.lastIndex = x - 1;
                        if(this.lastIndex <0) {
                            this.lastIndex =0;
                        }
                        this.preOpenIndex = this.lastIndex;
                        marketOpen = adjustedPriceBars[this.lastIndex].date;
                        extendedOpen = marketOpen;
                        regularSpan = DateUtils.toSeconds(regularClose) - DateUtils.toSeconds(marketOpen);
                        barCount = x + 1;
                        break;
                    }
                }
            }
        }
        this.invalidateLayers()
    }

    override fun getLabel(i: Int, flags: Int, chartController: ChartSource): String? {
        return null
    }

    /**
     * Converts the grid line price at index to a pixel through the shared scale; it returns 0
     * before lines exist, and the second argument is unused.
     */
    override fun getPosition(index: Int, drawToRightOfLevel: Float): Float {
        val values = this.values ?: return 0f
        val value = NumberUtils.toDouble(values[index] as Number)
        return this.lsc.toPixel(value).toFloat()
    }

    override fun onDataSetApplied(chartSource: ChartSource?) {

    }

    fun refresh() {
        this.recalcMinMaxPrice()
    }

    /**
     * Recomputes the scale and labels before marking sublayers for display, so they draw with the
     * new range.
     */
    fun invalidateLayers() {
        refresh()
        setSublayersNeedDisplay(this)
    }

    override fun onSelectionChanged(index: Int, count: Int) {

    }

    override fun setScale(scale: Float) {

    }

    /**
     * Each layout pass recomputes the scale, so a label width changed by recalcMinMaxPrice takes
     * effect after markNeedsLayout.
     */
    override fun prepareLayout() {
        super.prepareLayout()
        this.invalidateLayers();
    }

    /**
     * For stocks, the span depends on the split indices. With no premarket bars and no gap, it
     * runs from marketOpen to regularClose. With a gap, it runs from extendedOpen to regularClose.
     * With premarket bars, it runs from marketOpen to extendedClose. Other symbols always use
     * marketOpen to regularClose.
     */
    private fun timeFraction(date: Date?): Double {
        val symbol = this.chartController?.symbol
        val pricesOffset: Double
        val pricesLabelSpan:Double
        val startOffset: Double

        if (symbol?.isStock == true) {
            if (!hasPreMarketBars()) {
                if (!hasExtendedGap()) {
                    val startTime = this.marketOpen ?: return 0.0;
                    pricesOffset = DateUtils.toSeconds(date) - DateUtils.toSeconds(startTime);
                    pricesLabelSpan = DateUtils.toSeconds(this.regularClose) - DateUtils.toSeconds(startTime);
                } else {
                    pricesOffset = DateUtils.toSeconds(date) - DateUtils.toSeconds(this.extendedOpen)
                    pricesLabelSpan = DateUtils.toSeconds(this.regularClose) - DateUtils.toSeconds(
                            this.extendedOpen
                    )

                }
            } else {
                pricesOffset = DateUtils.toSeconds(date) - DateUtils.toSeconds(marketOpen);
                pricesLabelSpan = DateUtils.toSeconds(extendedClose) - DateUtils.toSeconds(marketOpen);
            }
        } else {
            startOffset = DateUtils.toSeconds(date)
            pricesOffset = startOffset - DateUtils.toSeconds(marketOpen);
            pricesLabelSpan = DateUtils.toSeconds(regularClose) - DateUtils.toSeconds(marketOpen);
        }
        // Example: marketOpen 09:30 and regularClose 16:00 give a span of 23400 s; a close time of
        // 12:45 is 11700 s in, so the fraction is 0.5 and x is half the width.
        var timeFraction = pricesOffset / pricesLabelSpan
        return timeFraction;
    }

    private fun regularTimeFraction(date: Date?): Double {
        val startTime = marketOpen ?: return 0.0
        return (DateUtils.toSeconds(date) - DateUtils.toSeconds(startTime)) / regularSpan
    }

    private fun getTradingHoursXpointProvider(): XPointProvider {
        return XPointProvider { index, _, width, _ ->
            val regularIndex = earliestIndexBeforeOpen(index)
            val bar = cc?.priceBars?.getBar(regularIndex)
            val fraction = if (regularIndex == index) regularTimeFraction(getBarCloseTime(bar)) else 0.0
            (fraction * width).toFloat()
        }
    }

    /**
     * Indices outside adjustedPriceBars map to x 0; others scale the bar end time's fraction by
     * the layer width.
     */
    private fun getWithExtendedHoursXpointProvider(): XPointProvider {
        return XPointProvider { index, _, width, _ ->
            if (index >= 0 && index < adjustedPriceBars.size) {
                val fraction = timeFraction(getBarCloseTime(adjustedPriceBars[index]))
                (fraction * width).toFloat()
            } else {
                0.0f
            }
        }
    }

    /**
     * Builds a full-length line whose count comes from barCount and whose x comes from the
     * extended-hours provider; renderer, when given, is set as the layer's renderer.
     */
    private fun createLinePriceChart(renderer: Renderer?, context: Context): LineLayer {
        val result = LineLayer(context)

        result.setShouldDrawPoint { _, value -> value > 0.0 }

        renderer?.also {
            result.setRenderer(it)
        }

        result.setLineWidth(DensityUtil.dpToPx(1.8f))
        result.setChartViewStateProvider { cc?.chartScale }
        result.setBarCountProvider { _, _, _ -> barCount }
        result.setXPointProvider(this.getWithExtendedHoursXpointProvider())
        result.setSp(this)
        result.setConverter(lsc)
        return result
    }

    /**
     * adjustIndex turns a layer-local index into an adjustedPriceBars index, and both x and y are
     * read at that mapped index, so each segment draws a slice of the shared list.
     */
    private fun createPriceLayer(
        renderer: Renderer?,
        context: Context,
        barCountProvider: BarCountProvider,
        adjustIndex: (Int) -> Int
    ): LineLayer {
        val linePriceChart = LineLayer(context)

        linePriceChart.setShouldDrawPoint { _, value -> value > 0.0 }

        renderer?.also {
            linePriceChart.setRenderer(it)
        }

        linePriceChart.setLineWidth(DensityUtil.dpToPx(1.8f))
        linePriceChart.setChartViewStateProvider { cc?.chartScale }
        linePriceChart.setBarCountProvider(barCountProvider)
        linePriceChart.setXPointProvider { index, layer, width, height ->
            getWithExtendedHoursXpointProvider().xPointAt(adjustIndex(index), layer, width, height)
        }
        linePriceChart.setSp(this)
        linePriceChart.setConverter(lsc)
        // sp is this chart, so y values come from valueAt at the mapped index.
        linePriceChart.setYValueProvider { index, _ ->
            linePriceChart.sp.valueAt(adjustIndex(index)).toFloat()
        }
        return linePriceChart
    }

    fun recalcMinMaxPrice() {
        val cc = cc
        val symbol = cc?.symbol
        if (cc == null || symbol == null) return

        val priceBars = adjustedPriceBars
        val barCount = barCount
        if (priceBars.isEmpty()) return

        // changeAmount is used as the previous close; a zero value returns before the scale or
        // labels change, leaving the earlier range in place.
        val prevClose = symbol.changeAmount
        if (prevClose == 0.0) {
            Log.i("SymDetailsHeader", "Prev close incorrect! ${symbol.symbolCode}")
            symbol.changeAmount
            return
        }

        lastPrevCloseUsed = prevClose
        lastBounds = frame.size
        val startOfHoursForMinMax = this.marketOpen
        this.chartLayers.frame.size.width
        // Scanning starts at the chart scale's offset, floored at 0, and stops at the smaller of
        // barCount and the list size.
        var startPos = Math.max(0, cc.chartScale?.offset?.toInt() ?: 0)
        var maxPrice = 0.0
        var minPrice = Double.MAX_VALUE
        val size = Math.min(barCount, priceBars.size)

        for (index in startPos until size) {
            val bar = priceBars[index]
            // Bars dated before marketOpen are skipped, so only bars from the open on set the
            // range.
            if (startOfHoursForMinMax != null && startOfHoursForMinMax.after(bar.date)) continue
            val closePrice = bar.close

            // Closes equal to Int.MAX_VALUE are kept out of the maximum, and non-positive closes
            // are kept out of the minimum.
            if (closePrice > maxPrice && closePrice != Int.MAX_VALUE.toDouble()) {
                maxPrice = closePrice
            }

            if (closePrice < minPrice && closePrice > 0) {
                minPrice = closePrice
            }
        }

        // The range is widened to include prevClose so its line stays visible. Example: closes
        // 99.5 to 101 with prevClose 102 give min 99.5 and max 102. With no bar counted, min stays
        // Double.MAX_VALUE and max stays 0.0.
        this.lsc.minValue = if (minPrice == Double.MAX_VALUE) Double.MAX_VALUE else Math.min(minPrice, prevClose)
        this.lsc.maxValue = if (maxPrice == 0.0) 0.0 else Math.max(maxPrice, prevClose)


        val lastBounds = this.lastBounds
        if (lastBounds?.width != this.frame.size.width) {
            Log.i("SymDetailsHeader", "recalMinMaxPrice: rescurse ${symbol.symbolCode}")
            this.recalcMinMaxPrice()
        }
        this.lsc.height = this.chartLayers.frame.size.height.toInt()
        this.lsc.updateLayout()
        openPriceLine.setLineLogicalPosition(prevClose)
        Log.i("SymDetailsHeader", "prevClose: $prevClose ${symbol.symbolCode}")
        // A new calculator is built on each pass; labelAt and getCount read the formatter and
        // lines it leaves behind.
        val labelProvider = PriceLineCalculator()
        this.labelFormatter = labelProvider
        labelProvider.setTargetLineCount(DensityUtil.dpToPx(25.0f).toInt());
        labelProvider.generateLines(lsc.maxValue, lsc.minValue, this.chartLayers.frame, this.lsc)
        this.values = labelProvider.lines
        // The new width is the widest label plus 5 dp, truncated to whole pixels; markNeedsLayout
        // is requested only when the width changes, so a pass that keeps the width asks for no
        // further layout.
        if (this.verticalLabelsVisible) {
            var newWidth = (verticalLabels.maxLabelWidth() + DensityUtil.dpToPx(5.0f)).toInt().toFloat()
            if (newWidth != this.verticalLabelsWidth) {
                this.verticalLabelsWidth = newWidth;
                this.markNeedsLayout()
            }
        }
    }

    fun resetRanges() {
        chartLayers.chartLabel.setLabel(null)
    }

    companion object {}

    /**
     * Order matters here: lsc and timeAxis must exist before the layers that take them, and
     * chartLayers before resetRanges and the grid setup that read it.
     */
    init {
        this.format = NumberFormat.getInstance(CalendarHolder.getLocale())
        this.format.maximumFractionDigits = 1

        this.lsc = ChartScale()

        this.lsc.setOffset(DensityUtil.dpToPx(5.0f).toInt())
        this.lsc.leftPadding = DensityUtil.dpToPx(5.0f).toInt()

        val timeFont = TextStyle2.create(Typeface.DEFAULT, 11)


        this.verticalLabels.setProvider(this)
        this.verticalLabels.setFont(timeFont)
        this.timeAxis = TimeLineProvider()
        this.timeAxis.settings = this

        this.chartLayers = BaseChart(context)

        this.resetRanges()
        this.chartLayers.setDrawGradientBackground(false);
        chartLayers.linesLayer.setLineColor(this.resources.getColor(ChartColors.chartGrid))
        chartLayers.linesLayer.setMyBorderColor(this.resources.getColor(ChartColors.chartGrid))
        chartLayers.linesLayer.setHorizontalLines(this)
        chartLayers.linesLayer.setIncludeLeftSideBorder(true);
        chartLayers.linesLayer.setVerticalTickHeight(DensityUtil.dpToPx(5.0f));
        chartLayers.highlightBar.highlightLabel.setLabelDelegate(this);
        setMainLayer(this.chartLayers)
        chartLayers.linesLayer.setVerticalLines(this.timeAxis)
        this.timeLabels.setProvider(this.timeAxis)
        this.timeLabels.setLabelFont(timeFont)
        // The previous-close line uses the shared lsc, so its height matches the price lines.
        this.openPriceLine = HorizontalLineLayer(context)
        this.openPriceLine.setLsc(this.lsc)
        this.openPriceLine.setColor(this.resources.getColor(ChartColors.prevCloseLine))
        this.linePriceChart = this.createLinePriceChart(null, context)

        this.linePriceChart.setLayerType(1, null)
        this.linePriceChart.setColor(this.resources.getColor(ChartColors.priceLine))

        // configured like the other session lines but never added to the chart
        val fullSessionLine = this.createPriceLayer(null, context, BarCountProvider { _, _, _ ->
            lastIndex
        }, { it })
        fullSessionLine.setLayerType(1, null)
        fullSessionLine.setColor(this.resources.getColor(ChartColors.priceLine))

        // The premarket layer draws lastIndex - preOpenIndex + 1 bars starting at preOpenIndex -
        // 1; with preOpenIndex 6 and lastIndex 8, that is indices 5 to 7.
        val premarketFill = AreaSeriesLayer(context)
        premarketFill.fillAbove = false
        this.premarketLayer = this.createPriceLayer(premarketFill, context, BarCountProvider { _, _, _ ->
            lastIndex - (preOpenIndex - 1)
        }, { i -> i + (preOpenIndex - 1) })
        premarketFill.parentLayer = this.premarketLayer
        this.premarketLayer.setLayerType(1, null)
        this.premarketLayer.setColor(Color.LTGRAY)

        // The regular fill and the regular line both draw preOpenIndex - regularOpenIndex + 1 bars
        // from regularOpenIndex; with 1 and 6, that is indices 1 to 6.
        val regularFill = AreaSeriesLayer(context)
        regularFill.fillAbove = false
        val regularFillLine = this.createPriceLayer(regularFill, context, BarCountProvider { _, _, _ ->
            preOpenIndex - regularOpenIndex + 1
        }, { i -> i + regularOpenIndex })
        regularFill.parentLayer = regularFillLine
        regularFillLine.setLayerType(1, null)
        regularFillLine.setColor(this.resources.getColor(ChartColors.priceFillBelow))

        this.regularHoursLine = this.createPriceLayer(null, context, BarCountProvider { _, _, _ ->
            preOpenIndex - regularOpenIndex + 1
        }, { i -> i + regularOpenIndex })
        this.regularHoursLine.setLayerType(1, null)
        this.regularHoursLine.setColor(this.resources.getColor(ChartColors.priceLine))
        // The after-hours layer draws regularOpenIndex + 1 bars from index 0; with
        // regularOpenIndex 1, that is indices 0 and 1, sharing index 1 with the regular segment.
        this.afterHoursLayer = this.createPriceLayer(null, context, BarCountProvider { _, _, _ ->
            regularOpenIndex + 1
        }, { it })

        this.afterHoursLayer.setLayerType(1, null)
        this.afterHoursLayer.setColor(Color.LTGRAY)

        this.preFillLayer = AreaSeriesLayer(context)
        this.preFillLayer.fillAbove = false

        this.preFillLine = this.createLinePriceChart(this.preFillLayer, context)
        this.preFillLine.setLayerType(1, null)
        this.preFillLayer.parentLayer = this.preFillLine
        this.preFillLine.setColor(this.resources.getColor(ChartColors.priceFillBelow))
        this.postFillLayer = AreaSeriesLayer(context)
        this.postFillLayer.fillAbove = true

        this.postFillLine = this.createLinePriceChart(this.postFillLayer, context)
        this.postFillLayer.parentLayer = this.postFillLine
        this.postFillLine.setColor(this.resources.getColor(ChartColors.priceFillAbove))
        // Layers are added in this order: after-hours, premarket, regular fill, regular line,
        // previous-close line, then the grid layer.
        this.chartLayers.addLayer(afterHoursLayer)
        this.chartLayers.addLayer(this.premarketLayer)
        this.chartLayers.addLayer(regularFillLine)
        this.chartLayers.addLayer(this.regularHoursLine)
        this.chartLayers.addLayer(this.openPriceLine)
        this.chartLayers.addLayer(this.chartLayers.linesLayer)
    }
}
