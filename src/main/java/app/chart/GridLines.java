/*
 * Supplies the positions and labels of vertical grid lines from the chart source. setScale picks a
 * list of values, and getCount, labelAt and getPosition all read that list, giving zero or a blank
 * label until one is set. Positions come from ChartMath.computeStartPosition with the source's
 * current scaled value and offset.
 */
package app.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.chart.ui.DensityUtil;
import app.core.NumberUtils;
import app.feed.ChartSource;
import app.feed.PriceBars;

public class GridLines implements ValueAxis
{
    private List values;
    private ChartSource chartController;

    public GridLines()
    {
    }

    @Override
    public int getCount()
    {
        List values = getValues();

        if(values == null)
        {
            return 0;
        }

        return values.size();
    }

    @Override
    public String labelAt(int index)
    {
        List values = getValues();

        if(values == null)
        {
            return "";
        }

        return getChartController().formatLabel(index, values);
    }

    public boolean isLineVisible(float width, ArrayList values)
    {
        // Only the first two entries are compared: a gap over 37dp counts as visible, a single
        // entry is always visible, and an empty list never is.
        if(values.size() > 1)
        {
            float maxdpx = Math.abs(toPixel(0, width, values) - toPixel(1, width, values));

            return maxdpx > DensityUtil.dpToPx(37.0f);
        }

        return values.size() == 1;
    }

    public float toPixel(int i, float width, List values)
    {
        // Each entry is converted to int and passed where other callers pass a bar index.
        int value = NumberUtils.toInt((Number) values.get(i));

        return ChartMath.computeStartPosition(width,
                getChartController().getChartScale().getScaledValue(),
                value,
                getChartController().getChartScale().getOffset());
    }

    @Override
    public void setScale(float width)
    {
        ChartSource controller = getChartController();
        if(controller == null)
        {
            // With no source, the previous values stay in place.
            return;
        }

        PriceBars config = controller.getPriceBars();
        if(config == null) return;

        List prices = null;

        // Candidates are tried in the order lows, volumes, opens, closes, highs, then adjusted
        // bars; each getter must return a non-null ArrayList or the loop fails.
        final ArrayList data = new ArrayList(Arrays.asList(config.getLows(),
                config.getVolumes(),
                config.getOpens(),
                config.getCloses(),
                config.getHighs(),
                config.getAdjustedBars()));

        // pick the first series whose lines are far enough apart
        for(Object x : data)
        {
            ArrayList increments = (ArrayList) x;

            if(isLineVisible(width, increments))
            {
                prices = increments;
                break;
            }
        }

        // When no candidate spaces its lines widely enough, the source's items are used instead.
        if(prices == null)
        {
            prices = controller.getItems();
        }

        setValues(prices);
    }

    @Override
    public float getPosition(int i, float width)
    {
        List values = getValues();

        if(values == null)
        {
            return 0;
        }

        return toPixel(i, width, values);
    }

    public List getValues()
    {
        return values;
    }

    public void setValues(List values)
    {
        this.values = values;
    }

    public ChartSource getChartController()
    {
        return chartController;
    }

    public void setChartController(ChartSource chartController)
    {
        this.chartController = chartController;
    }
}
