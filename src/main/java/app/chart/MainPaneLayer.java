/*
 * Makes a PriceChart the main layer of a pane, uses that chart's candles as the provider for the
 * vertical labels, and passes attach on to the chart. indexAt turns an x pixel into a bar index
 * from the controller's scale and offset.
 */
package app.chart;

import android.content.Context;

import app.feed.ChartSource;

public class MainPaneLayer extends ChartLayerBase {

    public MainPaneLayer(PriceChart mainPlot, Context c) {
        super(c);
        setMainLayer(mainPlot);
        getVerticalLabels().setProvider(mainPlot.getCandles());
    }

    @Override
    public void attach(ChartSource chart) {
        super.attach(chart);
        getCandleLayer().attachController(chart);
    }

    public int indexAt(float pixelX) {
        // An x beyond the main layer's width returns 0 instead of a computed index.
        if (pixelX > getMainLayer().getFrame().getSize().getWidth())
            return 0;

        return ChartMath.computeOffsetIndex(pixelX, getMainLayer().getFrame().getSize().getWidth(), getCc().getChartScale().getScaledValue(), getCc().getChartScale().getOffset());
    }

    public PriceChart getCandleLayer() {
        return (PriceChart) getMainLayer();
    }

    @Override
    public void onRefresh() {
        // A refresh only invalidates the vertical labels.
        getVerticalLabels().invalidateLayer();
    }
}
