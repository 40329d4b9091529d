/*
 * Draws one bar per price index listed in the source's PriceNewsIndex, each as tall as the number
 * of news items attributed to it. The news indexes are cumulative, so a bar's count is the
 * difference from the previous entry. attachController only stores the source: the layer is not
 * registered as a listener, and its callbacks do nothing. Nothing is drawn until volumeConverter
 * is set through setVolumeConverter.
 */
package app.chart;

import android.content.Context;

import app.core.FrameRect;
import app.core.Layer;
import app.core.NumberUtils;
import app.core.PaintContext;
import app.feed.ChartListener;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.PriceNewsIndex;
import app.feed.Symbol;
import chart.ChartScale;

public class VolumeBars extends Layer implements ChartListener
{
    private ChartSource chartController;
    private ChartScale volumeConverter;

    public VolumeBars(Context context)
    {
        super(context);
    }

    public void attachController(ChartSource controller)
    {
        setChartController(controller);
    }

    @Override
    public void drawContent(PaintContext context)
    {
        // A source must be attached before drawing, since it is read here without a null check.
        PriceNewsIndex layout = getChartController().getPriceNewsIndex();

        // Nothing is drawn without a converter, without news, or when the converter's maximum is 0
        // or less.
        if((getVolumeConverter() != null) &&
                (layout != null) &&
                (layout.getNewsIndexes().size() > 0) &&
                (getVolumeConverter().getMaxValue() > 0))
        {
            float height = getFrame().getSize().getHeight();
            float width = getFrame().getSize().getWidth();

            context.setColorRgba(0.45f, 0.5f, 0.9f, 1.0f);

            // newsIndexes must hold at least as many entries as priceIndexes.
            for(int i = 0; i < layout.getPriceIndexes().size(); i++)
            {
                int priceIndex = NumberUtils.toInt((Number) layout.getPriceIndexes().get(i));
                int newsStart = i == 0 ? 0 : NumberUtils.toInt((Number) layout.getNewsIndexes().get(i - 1));
                int newsEnd = NumberUtils.toInt((Number) layout.getNewsIndexes().get(i));
                // Example: news indexes 3, 5 and 9 give depths of 3, 2 and 4.
                int newsDepth = (newsEnd - newsStart);

                float priceStart = ChartMath.computeStartPosition(width,
                        getChartController().getChartScale().getScaledValue(),
                        priceIndex,
                        getChartController().getChartScale().getOffset());

                float volume = (float) getVolumeConverter().toPixel(newsDepth);
                float scale = (float) getChartController().getChartScale().getScaledValue();

                // The bar spans from the converted y down to the layer's bottom and is one pixel
                // narrower than the scaled value, which leaves a gap between neighbours.
                context.fillRect(new FrameRect(priceStart, volume, scale - 1, height - volume));
            }
        }
    }

    @Override
    public void invalidateLayer()
    {
        super.invalidateLayer();
    }

    @Override
    public void onDataChanged(Symbol symbol, ChartSource source)
    {
    }

    @Override
    public void onSymbolChanged(Symbol symbol, ChartSource source)
    {
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void onDataSetApplied(ChartSource source)
    {
    }

    @Override
    public void onSelectionChanged(int start, int end)
    {
    }

    @Override
    public void onValueChanged(int key, Object value)
    {
    }

    @Override
    public void onIndexesReset()
    {
    }

    @Override
    public void onDrawn(Feed feed, Symbol symbol, int which, int dataIndex)
    {
    }

    @Override
    public void onClear()
    {
    }

    @Override
    public void onReset()
    {
    }

    public void setChartController(ChartSource chartController)
    {
        this.chartController = chartController;
    }

    public ChartSource getChartController()
    {
        return chartController;
    }

    public ChartScale getVolumeConverter()
    {
        return volumeConverter;
    }

    public void setVolumeConverter(ChartScale volumeConverter)
    {
        this.volumeConverter = volumeConverter;
    }
}
