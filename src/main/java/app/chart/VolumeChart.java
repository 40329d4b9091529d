/*
 * Chart panel labelled "Volume" whose data layer is a CandleBarsLayer, stacked with the shared
 * grid lines, legend and highlight layers. attachController connects the shared layers first, then
 * passes the source to the bars through attachChart.
 */
package app.chart;

import android.content.Context;

import app.feed.ChartSource;

public class VolumeChart extends BaseChart
{
    private CandleBarsLayer volBars;

    public VolumeChart(Context context)
    {
        super(context);

        getChartLabel().setLabel("Volume");

        setVolBars(new CandleBarsLayer(context));

        addLayer(getVolBars());
        addLayer(getLinesLayer());
        addLayer(getChartLabel());
        addLayer(getHighlightBar());
    }

    @Override
    public void attachController(ChartSource controller)
    {
        super.attachController(controller);

        getVolBars().attachChart(controller);
    }

    public CandleBarsLayer getVolBars()
    {
        return volBars;
    }

    public void setVolBars(CandleBarsLayer volBars)
    {
        this.volBars = volBars;
    }
}
