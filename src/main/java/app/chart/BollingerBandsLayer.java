/*
 * Draws three band series (upper, mid, lower) as polylines across the layer's frame, mapping each
 * value to a vertical pixel position through the converter. drawContent draws only when all three
 * lists and the converter are set. It takes the visible point count, bar spacing and offset from
 * the ChartSource's chart scale, so setCc must be called before any draw that has bands. Each list
 * is read backwards, so its last element is the first point drawn. Upper and lower are drawn solid
 * in the bands colour, and the mid band is drawn dashed in the main colour.
 */
package app.chart;

import android.content.Context;

import java.util.List;

import app.indicator.Calculator;
import app.chart.ui.DensityUtil;
import app.core.NumberUtils;
import app.core.PaintContext;
import app.feed.ChartSource;
import app.util.ChartLayer;
import chart.ChartScale;

public class BollingerBandsLayer extends ChartLayer {

    /**
     * Stroke colour for the upper and lower bands; the dashed mid band uses color instead.
     */
    private int bandsColor;

    public int getColor() {
        return color;
    }

    private List lowerBand;
    private List midBand;
    private List upperBand;
    /**
     * Maps band values to vertical pixels; hasBands refuses to draw while it is null.
     */
    private ChartScale converter;

    public ChartScale getConverter() {
        return converter;
    }

    public List getLower() {
        return lowerBand;
    }

    public void setLower(List lowerBand) {
        this.lowerBand = lowerBand;
    }

    public int getBandsColor() {
        return bandsColor;
    }

    public void setBandsColor(int bandsColor) {
        this.bandsColor = bandsColor;
    }

    public List getMid() {
        return midBand;
    }

    public void setMid(List midBand) {
        this.midBand = midBand;
    }

    public List getUpper() {
        return upperBand;
    }

    public void setUpper(List upperBand) {
        this.upperBand = upperBand;
    }

    private int color;

    private Calculator calculator;

    private ChartSource chartController;

    public Calculator getCalculator() {
        return calculator;
    }

    public void setCalculator(Calculator calculator) {
        this.calculator = calculator;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setConverter(ChartScale converter) {
        this.converter = converter;
    }

    /**
     * Checks only the three lists and the converter, not the ChartSource that drawBand also
     * dereferences.
     */
    public boolean hasBands() {
        return getUpper() != null &&
            getMid() != null &&
            getLower() != null &&
            converter != null;
    }

    public BollingerBandsLayer(Context context) {
        super(context);
    }

    public void setCc(ChartSource chartAdapter) {
        this.chartController = chartAdapter;
    }

    /**
     * Index counts back from the end of the list: with 5 elements, index 0 reads element 4 and
     * index 2 reads element 2. Elements are cast to Double, so any other element type throws
     * ClassCastException.
     */
    public double getBandValue(int index, List band) {
        return NumberUtils.toDouble((Double)band.get(band.size() - index - 1));
    }

    public void drawBand(List band, PaintContext context, float widthInPixels, float barWidth, int n, int color, boolean dash) {
        // Saving and restoring around the band keeps the mid band's dash pattern and stroke
        // settings from carrying into the next band drawn.
        context.save();
        // The first point is placed with moveTo and, unlike the later points, is not skipped when
        // its x is negative.
        double midBandValue = getBandValue(0, band);
        float modelHeight = converter.toPixel(midBandValue);
        float x = ChartMath.computeCenterPosition(widthInPixels, barWidth, 0, getCc().getChartScale().getOffset());
        context.setStrokeColor(color);
        if (dash) {
            float[] intervals = new float[]{2f, 2f};
            context.setDashPattern(0f, intervals);
        }
        context.setStrokeWidth(DensityUtil.dpToPx(1));
        // Capping at the list size keeps getBandValue within range: with n = 50 and 30 values,
        // indexes 1..29 are drawn and index 29 reads element 0.
        int k = Math.min(n, band.size());
        context.resetPath();
        context.moveTo(x, modelHeight);
        for (int i = 1; i < k; i++) {
            x = ChartMath.computeCenterPosition(widthInPixels, barWidth, i, getCc().getChartScale().getOffset());
            // A skipped point leaves no gap in the path; the next lineTo joins straight on from
            // the last point added.
            if (x < 0) {
                // Disable out of bounds
                continue;
            }
            double value = getBandValue(i, band);
            modelHeight = converter.toPixel(value);
            context.lineTo(x, modelHeight);
        }
        context.strokePath();
        context.restore();
    }

    /**
     * Empty hook, called before the bands are drawn.
     */
    public void drawFrame(PaintContext context) {
    }

    public ChartSource getCc() {
        return chartController;
    }

    /**
     * Marks layout before invalidating so the next draw uses updated layout.
     */
    public void refresh() {
        markNeedsLayout();
        invalidateLayer();
    }

    @Override
    public void drawContent(PaintContext context) {
        if (hasBands()) {
            drawFrame(context);
            float w = getFrame().getSize().getWidth();
            float dx = getCc().getChartScale().getScaledValue();
            // n is the number of bar slots that fit in the width at the current spacing and
            // offset; zero or less draws nothing.
            int n = ChartMath.computeCount(w, dx, getCc().getChartScale().getOffset());
            if (n > 0) {
                // Only the upper list is checked for emptiness, but the mid and lower lists are
                // also read at index 0, so they must be non-empty whenever upper is.
                if (getUpper().size() > 0) {
                    drawBand(getUpper(), context, w, dx, n, getBandsColor(), false);
                    drawBand(getMid(), context, w, dx, n, getColor(), true);
                    drawBand(getLower(), context, w, dx, n, getBandsColor(), false);
                }
            }
        }
    }
}
