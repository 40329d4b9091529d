package app.provider;

import app.chart.LineLayer;

/**
 * x pixel of a bar index in a line layer of the given width and bar width.
 */
public interface XPointProvider {
    float xPointAt(int index, LineLayer layer, float width, float scaledValue);
}
