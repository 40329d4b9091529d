package app.chart.loader;

import java.util.Date;

import app.feed.BarRange;
import app.feed.BarRequest;
import app.feed.Symbol;

/**
 * Implementations fill the request's bar list for the symbol and range.
 */
public interface ChartLoader {
    void load(final BarRequest barRequest, final Symbol symbol, Date effectiveAt, BarRange range);


}
