package api.splits

import app.feed.BarRange
import app.feed.PriceBars
import app.feed.Symbol
import java.util.Date

/**
 * The chart loader PriceBars picks when "PriceBars.useSimpleSSApi" is set: bars come from the same
 * SS API ohlc endpoint, through one PolyChartDataLoader made for each load.
 */
class ChartLoader : app.chart.loader.ChartLoader {
    override fun load(priceBars: PriceBars, symbol: Symbol, effectiveAt: Date, range: BarRange) {
        PolyChartDataLoader().load(priceBars, symbol, effectiveAt, range)
    }
}
