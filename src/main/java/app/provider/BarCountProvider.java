package app.provider;

import app.chart.LineLayer;

/**
 * Number of bars a line layer draws for the given width and bar width.
 */
public interface BarCountProvider {
    int count(LineLayer layer, float width, float scaledValue);
}
