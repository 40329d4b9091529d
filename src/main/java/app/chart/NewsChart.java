/*
 * Chart panel that shows news counts as bars, with its label text read from app properties or a
 * default. Layers are added in the order bars, grid lines, legend, highlight, and attachController
 * wires the bars after the shared layers.
 */
package app.chart;

import android.content.Context;

import app.feed.AppProperties;
import app.feed.ChartSource;

public class NewsChart extends BaseChart
{
    private VolumeBars newsBars;

    public NewsChart(Context context)
    {
        super(context);

        getChartLabel().setLabel(AppProperties.getStringOrDefault("newschart.label", "News (Touch to Highlight)"));

        setNewsBars(new VolumeBars(context));

        addLayer(getNewsBars());
        addLayer(getLinesLayer());
        addLayer(getChartLabel());
        addLayer(getHighlightBar());
    }

    @Override
    public void attachController(ChartSource controller)
    {
        super.attachController(controller);

        getNewsBars().attachController(controller);
    }

    public VolumeBars getNewsBars()
    {
        return newsBars;
    }

    public void setNewsBars(VolumeBars newsBars)
    {
        this.newsBars = newsBars;
    }
}
