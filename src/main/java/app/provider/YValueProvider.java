package app.provider;

import app.chart.LineLayer;

/**
 * Value a line layer plots at a bar index.
 */
public interface YValueProvider {
    float valueAt(int index, LineLayer layer);
}
