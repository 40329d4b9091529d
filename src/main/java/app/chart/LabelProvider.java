package app.chart;

import app.feed.ChartSource;

/**
 * Text for a bar's highlight label; null makes HighlightLabel show nothing.
 */
public interface LabelProvider
{
    public String getLabel(int bar, int newsIndex, ChartSource source);
}
