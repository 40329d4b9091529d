/*
 * Computes a Money Flow Index series from the attached source's price bars and draws it as one
 * line, with horizontal guide lines at fixed values. onRefresh copies high, low, close and volume
 * into arrays in reversed bar order and runs the calculator. It then pads and reverses the output
 * so that list index matches bar index, and calls refreshLayers. refreshLayers fits the vertical
 * scale to the visible values and invalidates the label, guide-line, vertical-label and MFI
 * layers. The same object answers the guide-line and vertical-label queries through getCount,
 * getPosition and labelAt, and switches to a smaller guide set when the chart is compact.
 */
package app.chart;

import android.content.Context;

import app.provider.CountProvider;
import app.provider.DoubleValueProvider;
import app.provider.HighlightLabelProvider;
import app.provider.ViewStateProvider;
import app.core.Layer;
import app.core.NumberUtils;
import app.feed.AppProperties;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.PriceBar;
import app.feed.Symbol;
import app.indicator.IntRef;
import app.indicator.MacdCalculator;
import chart.ChartScale;
import app.ui.ChartColors;
import app.util.CalendarHolder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/***
 * Money Flow Index
 */
public class MfiIndicator
        extends ChartLayerBase
        implements ValueAxis, LabelProvider {

    /**
     * Look-back length passed to the calculator; the constructor reads it from the
     * "mfiTimePeriod.setting" property with a default of 14.
     */
    private int timePeriod;
    /**
     * After onRefresh it holds one entry per price bar, index-aligned with getBar indexes, and
     * zero where the calculator produced no value.
     */
    private ArrayList<Double> mfi;
    /**
     * Guide values 25, 50 and 75, used when the chart is not compact.
     */
    private ArrayList lines;
    /**
     * Guide values 25 and 75, used instead of the full set when isCompactChart is true.
     */
    private ArrayList linesSmall;
    private NumberFormat format;
    /**
     * Vertical scale shared by the MFI layer, as its converter, and by getPosition, so line points
     * and guide lines map values to pixels the same way.
     */
    private ChartScale lsc;
    private BaseChart chartLayers;
    private ChartSource chartData;
    /**
     * Single-element list reused for every highlight; updateHighlightLabel overwrites element 0 in
     * place and returns the same instance.
     */
    private ArrayList highlightLabelElements;
    private LineLayer mfiLayer;

    public MfiIndicator(Context context) {
        super(context);
        // The property is read only here, so a later change takes effect only through
        // setTimePeriod.
        this.setTimePeriod(NumberUtils.parseInt(AppProperties.getStringOrDefault("mfiTimePeriod.setting", "14")));
        this.setMfi(new ArrayList<>());
        this.setLines(new ArrayList<>(Arrays.asList(25, 50, 75)));
        this.setLinesSmall(new ArrayList<>(Arrays.asList(25, 75)));
        this.setFormat(NumberFormat.getInstance(CalendarHolder.getLocale()));
        this.getFormat().setMaximumFractionDigits(1);
        this.setLsc(new ChartScale());
        // Registers this object as the vertical-label provider and, below, as the guide-line
        // source; labelAt and getPosition both read getLines, so labels and lines stay in step.
        this.getVerticalLabels().setProvider(this);
        this.setChartLayers(new BaseChart(context));
        this.getChartLayers().getLinesLayer().setHorizontalLines(this);
        // Seeded with one empty string so that set(0, ...) in updateHighlightLabel has an element
        // to replace; set on an empty list would throw.
        this.setHighlightLabelElements(new ArrayList<>(Arrays.asList("")));
        ListHighlightLabel highlightLabel = new ListHighlightLabel();
        HighlightLabelProvider highlightLabelProvider =
                this::updateHighlightLabel;
        highlightLabel.setLabelLists(highlightLabelProvider);
        this.getChartLayers().getHighlightBar().setHighlightLabel(highlightLabel);
        this.setMainLayer(this.getChartLayers());
        // createMfiLayer also stores the layer in the field that refreshLayers invalidates and
        // that is added to the chart label below, so it must run first.
        this.getChartLayers().addLayer(this.createMfiLayer());
        this.getChartLayers().addLayer(this.getChartLayers().getLinesLayer());
        this.getChartLayers().addLayer(this.getChartLayers().getChartLabel());
        this.getChartLayers().addLayer(this.getChartLayers().getHighlightBar());
        this.getChartLayers().getChartLabel().clearElements();
        this.getChartLayers().getChartLabel().addElement(this.getMfiLayer());
    }

    /**
     * Used as the series value mapper; an index past the end of the list yields 0.0.
     */
    private double highlightValueAt(int index){
        return this.mfiValueAt(index);
    }

    private int mfiCount() {
        return this.getMfi().size();
    }

    /**
     * Formats the highlighted value with at most one fraction digit, e.g. 63.478 becomes "63.5" in
     * an English locale.
     */
    private ArrayList updateHighlightLabel(int index) {
        this.getHighlightLabelElements().set(0, this.getFormat().format(mfiValueAt(index)));
        return this.getHighlightLabelElements();
    }

    @Override
    public void attach(ChartSource chartData) {
        // Keeps the source for getCc, chartViewState and the refresh methods, and hands it to the
        // layer container.
        super.attach(chartData);
        this.setCc(chartData);
        this.getChartLayers().attachController(chartData);
    }

    public boolean isCompactChart() {
        // A compact chart switches the guide set to 25 and 75 and the scale padding from 10 to 2.
        return (this.getChartLayers().getFrame().getSize().getHeight() < ChartMath.getDefaultSpacing());
    }

    public void updateChartLabel() {
        // With a period of 14 the layer title reads "MFI (14)".
        this.getMfiLayer().setChartLabel(String.format("MFI (%s)", new Integer(this.getTimePeriod())));
    }

    /**
     * The layer pulls its values from mfiValueAt and its point count from the current list size on
     * each use, so onRefresh can swap in a new list without rebuilding the layer.
     */
    public Layer createMfiLayer() {
        this.setMfiLayer(
            new LineLayer(this.getContext()));
        ViewStateProvider viewStateProvider =
            this::chartViewState;
        this.getMfiLayer().setChartViewStateProvider(viewStateProvider);
        ChartSeries series = new ChartSeries();
        DoubleValueProvider valueProvider =
            this::highlightValueAt;
        series.setValueMapper(valueProvider);
        CountProvider dataSource =
            this::mfiCount;
        series.setDataSource(dataSource);
        this.getMfiLayer().setSp(series);
        this.getMfiLayer().setColor(this.getResources().getColor(ChartColors.MFI));
        this.getMfiLayer().setConverter(this.getLsc());
        return this.getMfiLayer();
    }

    /**
     * Returns null until a source is attached; the layer argument is not used.
     */
    private app.chart.ChartScale chartViewState(LineLayer layer){
        app.chart.ChartScale result = null;
        ChartSource cd = this.getCc();
        if (cd != null) {
            result = cd.getChartScale();
        }
        return result;
    }

    /**
     * An index past the end returns 0.0, the same value a padding entry holds.
     */
    public double mfiValueAt(int index) {
        double result = 0.0;
        if (this.getMfi().size() > index) {
            result = NumberUtils.toDouble(this.getMfi().get(index));
        }
        return result;
    }

    public void recalculateScale() {
        // Derived from the frame width and the source scale's scaled value and offset; the loop
        // below uses it as an exclusive upper index.
        int count = ChartMath.computeCount(
            this.getChartLayers().getFrame().getSize().getWidth(),
            this.getCc().getChartScale().getScaledValue(),
            this.getCc().getChartScale().getOffset());
        double min = 0;
        double max = 100.0;
        // With no bars the scale stays at 0 to 100.
        if (this.getCc().getPriceBars().getBarCount() > 0) {
            // The bounds start inverted so that the first visible value sets both of them.
            min = 100.0;
            max = 0;
            // Only indexes from the scale offset, never below 0, up to count and the list length
            // are scanned, so the range fits the visible part of the series.
            for (int i = Math.max(0, (int) this.getCc().getChartScale().getOffset()); (i < count) && (i < this.getMfi().size()); i++) {
                double s = NumberUtils.toDouble(this.getMfi().get(i));
                max = Math.max(s, max);
                min = Math.min(s, min);
            }
            // A flat visible range, e.g. every value 50, would have zero height, so the scale
            // falls back to 0 to 100.
            if (max == min){
                max = 100.0;
                min = 0.0;
            }
        }
        this.getLsc().setMinValue(min);
        this.getLsc().setMaxValue(max);
        this.getLsc().setOffset((this.isCompactChart() ? 2 : 10));
        this.getLsc().setLeftPadding((this.isCompactChart() ? 2 : 10));
        // The scale height is two pixels less than the frame height.
        this.getLsc().setHeight((int) (this.getFrame().getSize().getHeight() - 2.0f));
        this.getLsc().updateLayout();
    }

    public void refreshLayers() {
        // recalculateScale dereferences getCc and its bars without checks, so it runs only with an
        // attached source holding at least one bar; otherwise nothing is invalidated.
        if ((this.getCc() != null) && (this.getCc().getPriceBars() != null) && (this.getCc().getPriceBars().getBarCount() > 0)) {
            this.recalculateScale();
            this.getChartLayers().getChartLabel().invalidateLayer();
            this.getChartLayers().getLinesLayer().invalidateLayer();
            this.getVerticalLabels().invalidateLayer();
            this.getMfiLayer().invalidateLayer2();
        }
    }

    @Override
    public void onClear() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onRefresh() {
        if ((this.getCc() != null) && (this.getCc().getPriceBars().getBarCount() > 0)) {
            int size = this.getCc().getPriceBars().getBarCount();
            // The arrays are filled in reverse: element 0 holds getBar(size-1) and the last
            // element holds getBar(0).
            double[] hv = new double[size];
            double[] lv = new double[size];
            double[] cv = new double[size];
            double[] vl = new double[size];
            double[] result = new double[size];
            for (int i=0;i<size; i++) {
                PriceBar priceBar = this.getCc().getPriceBars().getBar(size - i - 1);
                hv[i] = priceBar.getHigh();
                lv[i] = priceBar.getLow();
                cv[i] = priceBar.getClose();
                vl[i] = priceBar.getVolume();
                result[i] = 0;
            }
            IntRef outBegIdx = new IntRef();
            IntRef outNBElement = new IntRef();
            MacdCalculator macdCalculator = new MacdCalculator();
            // Requests the full range 0 to size-1; outBegIdx and outNBElement report the first
            // input index with output and how many values were written to result starting at index
            // 0.
            macdCalculator.mfi(
                0,
                size - 1,
                hv,
                lv,
                cv,
                vl,
                this.getTimePeriod(),
                outBegIdx,
                outNBElement,
                result);
            // Example: for 20 bars with outBegIdx 14 and 6 values, the list holds 14 zeros then 6
            // values, and after reversal indexes 0 to 5 hold the values for getBar(0) to getBar(5)
            // and indexes 6 to 19 hold zeros.
            ArrayList mfi = new ArrayList();
            for (int j=0; j<outBegIdx.value; j++) {
                mfi.add(new Integer(0));
            }
            for (int k=0; k<outNBElement.value; k++) {
                double val1 = result[k];
                mfi.add(new Double(val1));
            }
            Collections.reverse(mfi);
            this.setMfi(mfi);
        } else {
            // With no source or no bars the list is emptied, so mfiCount is 0 and every lookup
            // returns 0.0.
            this.setMfi(new ArrayList());
        }
        this.refreshLayers();
    }

    @Override
    public void onValueChanged(int index, Object value) {

    }

    @Override
    public void onIndexesReset() {

    }

    @Override
    public String getLabel(int index, int atY, ChartSource source){
        // Returns null for every index.
        return null;
    }


    @Override
    public float getPosition(int atIndex, float screenValue) {
        // screenValue is ignored; the atIndex-th guide value, e.g. 50, is mapped through the
        // shared scale to a pixel position.
        Number number = (Number) this.getLines().get(atIndex);
        return this.getLsc().toPixel(NumberUtils.toDouble(number));
    }

    @Override
    public void prepareLayout() {
        super.prepareLayout();
        // Refreshing after layout makes the scale pick up the new frame width and height.
        this.refreshLayers();
    }

    @Override
    public void onDrawn(Feed feed, Symbol symbol, int firstIndex, int lastIndex) {

    }

    @Override
    public void onSelectionChanged(int firstIndex, int lastIndex) {

    }

    @Override
    public void setScale(float scale) {

    }

    @Override
    public int getCount() {
        // Three guide lines normally and two when compact; getPosition and labelAt index the same
        // list, so they switch together with this count.
        return this.getLines().size();
    }

    @Override
    public  String labelAt(int index) {
        Number number = (Number) this.getLines().get(index);
        // Whole guide values format without a fraction, e.g. 25 becomes "25".
        return this.getFormat().format(number);
    }

    // Accessors
    @Override
    public ChartSource getCc() {
        return this.chartData;
    }

    public BaseChart getChartLayers() {
        return this.chartLayers;
    }

    public NumberFormat getFormat() {
        return this.format;
    }

    public ArrayList getHighlightLabelElements() {
        return this.highlightLabelElements;
    }

    public ArrayList getLines() {
        // Re-evaluated on every call from the current frame height, so the set can change between
        // layouts.
        return this.isCompactChart() ? this.getLinesSmall() : this.lines;
    }

    public ArrayList getLinesSmall() {
        return this.linesSmall;
    }

    public ChartScale getLsc() {
        return this.lsc;
    }

    public ArrayList<Double> getMfi() {
        return this.mfi;
    }

    public LineLayer getMfiLayer() {
        return this.mfiLayer;
    }

    public int getTimePeriod() {
        return this.timePeriod;
    }

    // Mutators
    @Override
    public void setCc(ChartSource chartData) {
        this.chartData = chartData;
    }

    public void setChartLayers(BaseChart chartLayers) {
        this.chartLayers = chartLayers;
    }

    public void setFormat(NumberFormat format) {
        this.format = format;
    }

    public void setHighlightLabelElements(ArrayList labels) {
        this.highlightLabelElements = labels;
    }

    public void setLines(ArrayList lines) {
        this.lines = lines;
    }

    public void setLinesSmall(ArrayList linesSmall) {
        this.linesSmall = linesSmall;
    }

    public void setLsc(ChartScale lsc) {
        this.lsc = lsc;
    }

    public void setMfi(ArrayList<Double> mfi) {
        // onRefresh passes a new list on each run rather than changing the old one.
        this.mfi = mfi;
    }

    public void setMfiLayer(LineLayer mfiLayer) {
        this.mfiLayer = mfiLayer;
    }

    public void setTimePeriod(int timePeriod) {
        this.timePeriod = timePeriod;
    }


}
