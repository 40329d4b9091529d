/*
 * Paints one volume column per price bar. A column uses the down-day color when the bar opened
 * above its close and the up-day color otherwise. attachChart sets the bar source and registers
 * the layer as its listener, but every listener callback here is empty, so source events do no
 * work in this class. Columns are filled only once a volume scale has been set with
 * setVolumeConverter.
 */
package app.chart;

import android.content.Context;

import java.util.List;

import app.core.FrameRect;
import app.core.PaintContext;
import app.feed.ChartListener;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.PriceBar;
import app.feed.Symbol;
import app.ui.ChartColors;
import chart.ChartScale;

public class CandleBarsLayer extends BarsLayer implements ChartListener {

    private ChartScale volumeConverter;

    private ChartSource chartController;

    /**
     * Both colors are read from the resources when the layer is built, and the setters replace
     * them afterwards.
     */
    private int downDayColor = this.getResources().getColor(ChartColors.downDay);
    private int upDayColor = this.getResources().getColor(ChartColors.upDay);

    public CandleBarsLayer(Context context) {
        super(context);
    }

    @Override
    public boolean shouldDraw() {
        // This guard keeps getBarRange and drawBar, which use the source without null checks, from
        // running on a missing source or an empty bar list.
        return this.chartController != null && this.chartController.getPriceBars() != null && this.chartController.getPriceBars().getBarCount() > 0;
    }

    @Override
    public app.chart.ChartScale getBarRange() {
        return this.chartController.getChartScale();
    }

    @Override
    public void drawBar(int i, FrameRect bar, PaintContext paintContext) {
        // The slot count comes from the frame width, so it can be larger than the number of bars,
        // and the extra slots are skipped.
        if (i >= this.chartController.getPriceBars().getBarCount()) return;
        List priceBars = this.chartController.getPriceBars().getBars();
        PriceBar priceBar = (PriceBar)priceBars.get(i);
        if (priceBar == null) return;
        // A bar whose open equals its close counts as an up day.
        boolean downDay = priceBar.getOpen() > priceBar.getClose();
        if (downDay) {
            paintContext.setFillColor(this.getDownDayColor());
        } else {
            paintContext.setFillColor(this.getUpDayColor());
        }
        if (this.volumeConverter != null) {
            // The column's top is the volume's pixel and it reaches down to the frame's bottom.
            // With a frame height of 100 and a volume mapped to 30, the rect starts at y 30 and is
            // 70 high. Without a scale, the fill color is set but nothing is painted.
            bar.getOrigin().setY(this.volumeConverter.toPixel(priceBar.getVolume()));
            bar.getSize().setHeight(this.getFrame().getSize().getHeight() - bar.getOrigin().getY());
            paintContext.fillRect(bar);
        }
    }

    public void attachChart(ChartSource cc) {
        // Unregisters from the previous source before switching, so that source stops notifying
        // this layer; passing null just detaches.
        ChartSource previousChartController = this.getChartController();
        if (previousChartController != null) {
            previousChartController.removeListener(this);
        }
        this.setChartController(cc);
        if (cc != null) {
            cc.addListener(this);
        }
    }

    public ChartSource getChartController() {
        return this.chartController;
    }

    public void setChartController(ChartSource chartController) {
        this.chartController = chartController;
    }

    public int getDownDayColor() {
        return this.downDayColor;
    }

    public void setDownDayColor(int downDayColor) {
        this.downDayColor = downDayColor;
    }

    public int getUpDayColor() {
        return this.upDayColor;
    }

    public void setUpDayColor(int upDayColor) {
        this.upDayColor = upDayColor;
    }

    public ChartScale getVolumeConverter() {
        return this.volumeConverter;
    }

    public void setVolumeConverter(ChartScale volumeConverter) {
        this.volumeConverter = volumeConverter;
    }

    @Override
    public void onIndexesReset() {

    }

    @Override
    public void onValueChanged(int index, Object value) {

    }

    @Override
    public void onDataSetApplied(ChartSource cc) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onDataChanged(Symbol symbol, ChartSource cc) {
    }

    @Override
    public void onDrawn(Feed feed2, Symbol symbol, int index, int count) {

    }

    @Override
    public void onSymbolChanged(Symbol sk, ChartSource cc) {
    }

    @Override
    public void onSelectionChanged(int start, int stop) {
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onRefresh() {
    }

}
