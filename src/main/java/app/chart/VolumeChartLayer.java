/*
 * Drives a volume pane whose main layer is a VolumeChart. This object supplies the price strip
 * tick labels, the horizontal grid rows and the text for the highlight bar and its label.
 * onRefresh, run on every onLayout, finds the largest volume among the bars in view and builds a
 * fresh scale from 0 to that value. updateVolLines then recomputes the ticks, hands the scale to
 * the volume bars and invalidates the pane. The time labels read the main layer's vertical lines,
 * which setMainLayer set to the shared grid lines provider.
 */
package app.chart;

import android.content.Context;

import app.core.NumberUtils;
import app.feed.ChartSource;
import app.feed.PriceBar;
import chart.ChartScale;
import chart.TickGenerator;

public class VolumeChartLayer extends ChartLayerBase implements ValueAxis, LabelProvider {

    private ChartScale volumeConverter;

    private ChartSource chartController;

    /**
     * Reset to 0 on each refresh; it stays 0 without a source or bars, which gives a scale from 0
     * to 0.
     */
    private long maxVolume;
    private TickGenerator volLines;
    private int linesPixelSpacing;

    public VolumeChartLayer(Context context) {
        super(context);
        VolumeChart volLayers = new VolumeChart(context);
        this.setMainLayer(volLayers);
        this.getTimeLabels().setProvider(this.getMainLayer().getLinesLayer().getVerticalLines());
        this.getVerticalLabels().setProvider(this);
        this.getVolumeLayer().getLinesLayer().setHorizontalLines(this);
        this.getVolumeLayer().getHighlightBar().setLabelDelegate(this);
        this.getVolumeLayer().getHighlightBar().getHighlightLabel().setLabelDelegate(this);
    }

    private VolumeChart getVolumeChartLayers() {
        return (VolumeChart)this.getMainLayer();
    }

    @Override
    public void attach(ChartSource cc) {
        super.attach(cc);
        this.setChartController(cc);
        ((VolumeChart)this.getMainLayer()).attachController(cc);
    }

    public void updateVolLines() {
        // update vol lines
        if (this.volumeConverter != null) {
            // The scale gets two pixels less than the main area's height. With no scale yet, the
            // whole method does nothing.
            this.volumeConverter.setHeight((int) (this.getVolumeChartLayers().getFrame().getSize().getHeight() - 2));
            this.volumeConverter.updateLayout();
            this.setVolLines(new TickGenerator());
            this.getVolLines().setScale(this.getVolumeConverter());
            // A positive spacing is passed as the tick count; otherwise the generator keeps its
            // own count.
            if (this.getLinesPixelSpacing() > 0) {
                this.getVolLines().setTickCount(this.getLinesPixelSpacing());
            }
            this.getVolLines().computeTicks();
            VolumeChart tv = this.getVolumeLayer();
            // The bars get the scale only after the ticks are computed. Then this layer, the price
            // labels, the grid lines, the bars and the main layer are all marked for redraw.
            tv.getVolBars().setVolumeConverter(this.getVolumeConverter());
            this.invalidateLayer();
            this.getVerticalLabels().invalidateLayer();
            tv.getLinesLayer().invalidateLayer();
            tv.getVolBars().invalidateLayer();
            tv.invalidateLayer();

        }
    }

    public VolumeChart getVolumeLayer() {
        return (VolumeChart)this.getMainLayer();
    }

    @Override
    public String labelAt(int labelIndex) {
        Number value = (Number) this.getVolLines().getTicks().get(labelIndex);
        return this.getVolLines().formatValue(NumberUtils.toDouble(value));
    }

    @Override
    public void onDataSetApplied(ChartSource cc) {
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

    public long getMaxVolume() {
        return this.maxVolume;
    }

    public void setMaxVolume(long maxVolume) {
        this.maxVolume = maxVolume;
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
        // There are no ticks before the first refresh, so the axis draws no rows.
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
        this.setMaxVolume(0);
        if (this.chartController != null) {
            if (this.chartController.getPriceBars() != null && this.chartController.getPriceBars().getBarCount() > 0) {
                // The visible slot count uses this layer's whole frame width, price label strip
                // included.
                int visibleItems = ChartMath.computeCount(this.getFrame().getSize().getWidth(), (float) this.getCc().getChartScale().getScaledValue(), (float) this.getCc().getChartScale().getOffset());
                // A negative offset starts at bar 0. For example, an offset of 20 with 50 visible
                // items scans bars 20 to 49, bounded by the list size.
                int si = Math.max(0, (int) this.getCc().getChartScale().getOffset());
                for (int fsi = visibleItems, i = si; i < fsi && i < this.chartController.getPriceBars().getBars().size(); ++i) {
                    PriceBar b = (PriceBar) this.chartController.getPriceBars().getBars().get(i);
                    if (b.getVolume() > this.getMaxVolume()) {
                        this.setMaxVolume(b.getVolume());
                    }
                }
            }
        }
        this.setVolumeConverter(new ChartScale());
        this.volumeConverter.setMinValue(0);
        this.volumeConverter.setMaxValue(this.getMaxVolume());
        this.volumeConverter.setOffset(10);
        this.volumeConverter.setLeftPadding(15);
        this.updateVolLines();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Every layout pass recomputes the visible maximum and rebuilds the scale.
        this.onRefresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setChartController(ChartSource cc) {
        this.chartController = cc;
    }

    @Override
    public String getLabel(int symbolIndex, int priceBarIndex, ChartSource cc) {
        // Returns null before ticks exist or when symbolIndex falls outside the bar list;
        // otherwise it formats the volume of the bar at symbolIndex.
        if (this.getVolLines() != null) {
            if (symbolIndex > -1 && symbolIndex < cc.getPriceBars().getBars().size()) {
                PriceBar b = (PriceBar) cc.getPriceBars().getBar(symbolIndex);
                return this.getVolLines().formatValue(b.getVolume());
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
