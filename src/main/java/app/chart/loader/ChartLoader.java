/*
 * Defines the one load call that each chart data source uses to fill a bar request.
 */
package app.chart.loader;

import java.util.Date;

import app.feed.BarRange;
import app.feed.PriceBars;
import app.feed.Symbol;

public interface ChartLoader {
    void load(final PriceBars barRequest, final Symbol symbol, Date effectiveAt, BarRange range);


}
