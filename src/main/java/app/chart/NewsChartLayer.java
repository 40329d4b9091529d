/*
 * Drives a news-count pane whose main layer is a NewsChart. This object supplies the value scale,
 * the price strip tick labels, the horizontal grid rows and the highlight label text. onClear,
 * also reached through onRefresh and every onLayout, builds a fresh scale from 0 to the largest
 * per-bar news count in view. It then recomputes ticks with updateVolLines and hands the scale to
 * the news bars. News indexes are read as running totals, so a bar's count is its entry minus the
 * previous one.
 */
package app.chart;

import android.content.Context;

import java.util.List;

import app.core.NumberUtils;
import app.feed.ChartSource;
import app.feed.PriceNewsIndex;
import chart.ChartScale;
import chart.TickGenerator;

public class NewsChartLayer extends ChartLayerBase implements ValueAxis, LabelProvider {

    private ChartScale volumeConverter;

    private ChartSource chartController;

    private TickGenerator volLines;
    private int linesPixelSpacing;

    public NewsChartLayer(Context context) {
        super(context);
        NewsChart volLayers = new NewsChart(context);
        this.setMainLayer(volLayers);
        this.getVerticalLabels().setProvider(this);
        volLayers.getLinesLayer().setHorizontalLines(this);
        this.getNewsLayer().getHighlightBar().getHighlightLabel().setLabelDelegate(this);
    }

    @Override
    public void attach(ChartSource cc) {
        super.attach(cc);
        this.setChartController(cc);
        ((NewsChart)this.getMainLayer()).attachController(cc);
    }

    /**
     * Requires attach to have set the source, and returns 0 when the news index is missing or
     * empty. The result starts at the first raw entry. It then takes the largest step between
     * neighbouring entries, from the scale's offset (floored at 0) until a price index exceeds the
     * visible slot count. With entries 2, 5, 5, 9, price indexes 0 to 3, offset 0 and 3 visible
     * slots, the steps are 2, 3, 0 and 4, so 4 is returned.
     */
    public int computeMaxVolume() {
        int maxIndex = 0;
        List newsCounts = null;
        PriceNewsIndex pni = this.getChartController().getPriceNewsIndex();
        if (pni != null) {
            newsCounts = pni.getNewsIndexes();
        }
        if (newsCounts == null || newsCounts.size() == 0) {
            return 0;
        }
        int visibleItems = ChartMath.computeCount(this.getNewsLayer().getFrame().getSize().getWidth(), (float)this.getChartController().getChartScale().getScaledValue(), (float)this.getChartController().getChartScale().getOffset());
        maxIndex = NumberUtils.toInt((Number) newsCounts.get(0));
        int len = newsCounts.size();
        int si = Math.max(0, (int) this.getCc().getChartScale().getOffset());

        for (int i = si; i < len && NumberUtils.toInt((Number) pni.getPriceIndexes().get(i)) <= visibleItems; ++i) {
            int delta = NumberUtils.toInt((Number) newsCounts.get(i)) - (i == 0 ? 0 : NumberUtils.toInt((Number) newsCounts.get(i - 1)));
            if (delta > maxIndex) {
                maxIndex = delta;
            }
        }
        return maxIndex;
    }


    public NewsChart getNewsLayer() {
        return (NewsChart)this.getMainLayer();
    }

    public void updateVolLines() {
        // update vol lines
        if (this.volumeConverter != null) {
            // The scale gets two pixels less than the main area's height. Before the first onClear
            // there is no scale, and the whole method does nothing.
            this.volumeConverter.setHeight((int) (this.getNewsLayer().getFrame().getSize().getHeight() - 2));
            this.volumeConverter.updateLayout();
            this.setVolLines(new TickGenerator());
            this.getVolLines().setScale(this.getVolumeConverter());
            // The spacing is passed as the tick count only when it is positive; otherwise the
            // generator keeps its own count.
            if (this.getLinesPixelSpacing() > 0) {
                this.getVolLines().setTickCount(this.getLinesPixelSpacing());
            }
            this.getVolLines().computeTicks();
        }
    }

    @Override
    public String labelAt(int labelIndex) {
        Number v = (Number) this.getVolLines().getTicks().get(labelIndex);
        String label = this.getVolLines().formatValue(NumberUtils.toDouble(v));
        // Any formatted label containing the text null is shown as an empty string.
        return label.indexOf("null") != -1 ? "" : label;
    }

    @Override
    public void onClear() {
        NewsChart tv = this.getNewsLayer();
        // The new scale must exist before updateVolLines, so the ticks come from the new range,
        // and before the news bars receive it.
        this.setVolumeConverter(new ChartScale());
        this.volumeConverter.setMinValue(0);
        this.volumeConverter.setMaxValue(this.computeMaxVolume());
        this.volumeConverter.setOffset(0);
        this.volumeConverter.setLeftPadding(15);
        this.updateVolLines();
        tv.getNewsBars().setVolumeConverter(this.volumeConverter);
        this.invalidateLayer();
        this.getVerticalLabels().invalidateLayer();
        tv.getLinesLayer().invalidateLayer();
        tv.getNewsBars().invalidateLayer();
        tv.invalidateLayer();
    }

    public ChartSource getChartController() {
        return this.chartController;
    }

    public int getLinesPixelSpacing() {
        return this.linesPixelSpacing;
    }

    public void setLinesPixelSpacing(int linesPixelSpacing) {
        this.linesPixelSpacing = linesPixelSpacing;
    }

    public TickGenerator getVolLines() {
        return this.volLines;
    }

    public void setVolLines(TickGenerator volL) {
        this.volLines = volL;
    }

    public ChartScale getVolumeConverter() {
        return this.volumeConverter;
    }

    public void setVolumeConverter(ChartScale volumeConverter) {
        this.volumeConverter = volumeConverter;
    }

    @Override
    public int getCount() {
        // There are no ticks before the first scale is built, so the axis draws no rows.
        return this.getVolLines() == null ? 0 : this.getVolLines().getTicks().size();
    }

    @Override
    public float getPosition(int row, float maxVolumePx) {
        return this.getVolumeConverter().toPixel(NumberUtils.toDouble((Number) this.getVolLines().getTicks().get(row)));
    }

    @Override
    public void setScale(float scale) {
    }

    @Override
    public void onRefresh() {
        this.onClear();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        this.onRefresh();
    }

    public void setChartController(ChartSource cc) {
        this.chartController = cc;
    }

    @Override
    public String getLabel(int symbolIndex, int priceBarIndex, ChartSource cc) {
        PriceNewsIndex pni = cc.getPriceNewsIndex();
        // Returns null when the source has no news entries or no ticks exist yet. The count is
        // computed only when the price index for priceBarIndex equals symbolIndex; otherwise 0 is
        // formatted. With entries 2 and 5 and priceBarIndex 1, the count is 5 minus 2, so 3.
        if (pni != null && pni.getNewsIndexes().size() > 0) {
            if (this.getVolLines() != null) {
                int pIndex = pni.getPriceIndex(priceBarIndex);
                int delta = 0;
                if (symbolIndex == pIndex) {
                    if (priceBarIndex != 0) {
                        delta -= NumberUtils.toInt((Number) pni.getNewsIndexes().get(priceBarIndex - 1));
                    }
                    delta += NumberUtils.toInt((Number) pni.getNewsIndexes().get(priceBarIndex));
                }
                return this.getVolLines().formatValue(delta);
            }
        }
        return null;
    }

    @Override
    public void prepareLayout() {
        // Ticks are recomputed after the base class resizes the main area, so they follow its new
        // height.
        super.prepareLayout();
        this.updateVolLines();
    }
}
