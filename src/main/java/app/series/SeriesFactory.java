package app.series;

import app.chart.ChartLayerBase;

/**
 * Builds the pane of a study from its settings.
 */
public interface SeriesFactory {
    ChartLayerBase createChart(SeriesProvider provider);
}
