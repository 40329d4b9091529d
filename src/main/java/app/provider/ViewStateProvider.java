package app.provider;

import app.chart.ChartScale;
import app.chart.LineLayer;

/**
 * Gives a line layer the zoom/scroll view state it is drawn with.
 */
public interface ViewStateProvider {
    ChartScale getViewState(LineLayer layer);
}
