/*
 * Gives every ChartListener callback an empty body, so a listener can extend this class and
 * override only the events it reacts to. Each callback here ignores its arguments and returns at
 * once.
 */
package app.chart;

import app.feed.ChartListener;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.Symbol;

public abstract class AbstractChartListener implements ChartListener
{
    @Override
    public void onDataChanged(Symbol symbol, ChartSource source)
    {
    }

    @Override
    public void onSymbolChanged(Symbol symbol, ChartSource source)
    {
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void onDataSetApplied(ChartSource source)
    {
    }

    /**
     * HighlightLayer reads these two ints as the selected bar and the news index, not as a start
     * and end of a range.
     */
    @Override
    public void onSelectionChanged(int start, int end)
    {
    }

    @Override
    public void onValueChanged(int key, Object value)
    {
    }

    @Override
    public void onIndexesReset()
    {
    }

    @Override
    public void onDrawn(Feed feed, Symbol symbol, int which, int dataIndex)
    {
    }

    @Override
    public void onClear()
    {
    }

    @Override
    public void onReset()
    {
    }
}
