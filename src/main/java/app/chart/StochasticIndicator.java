/*
 * Computes the stochastic slow %K and %D series from the attached source's high, low and close
 * prices and draws them as two lines that share one vertical scale, with guide lines at 20 and 80.
 * onRefresh copies the bars into arrays in reverse and runs the calculator with simple moving
 * averages. It then pads and reverses both outputs so list index matches bar index, and calls
 * refreshLayers. refreshLayers fits the scale to the visible values of both series and invalidates
 * the label, guide-line, vertical-label and both line layers. This object also answers the
 * guide-line and label queries through getCount, getPosition and labelAt.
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
import app.indicator.MovingAverageType;
import chart.ChartScale;
import app.ui.ChartColors;
import app.util.CalendarHolder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/***
 * Stochastic Oscillator
 */
public class StochasticIndicator
        extends ChartLayerBase
        implements ValueAxis {

    /**
     * Look-back for the raw %K; the constructor reads it from a property with a default of 14.
     */
    private int fastKPeriod;
    /**
     * Smoothing length for %D, default 3, applied with a simple moving average in onRefresh.
     */
    private int slowDPeriod;
    /**
     * Smoothing length for the slow %K, default 3, also applied with a simple moving average.
     */
    private int slowKPeriod;
    /**
     * After onRefresh, one entry per bar, index-aligned with getBar indexes and with stochSlowK,
     * and zero where no value was produced.
     */
    private ArrayList<Double> stochSlowD;
    private ArrayList<Double> stochSlowK;
    /**
     * Guide values 20 and 80; unlike the MFI chart there is no compact variant.
     */
    private ArrayList lines;
    private NumberFormat format;
    /**
     * One scale serves as the converter of both line layers and as the mapping in getPosition, so
     * both series and the guides share one vertical range.
     */
    private ChartScale lsc;
    private BaseChart chartLayers;
    private ChartSource chartData;
    /**
     * Two-element list reused for every highlight; the provider overwrites element 0 with %K and
     * element 1 with %D.
     */
    private ArrayList highlightLabelElements;
    private LineLayer stochSlowDLayer;
    private LineLayer stochSlowKLayer;

    public StochasticIndicator(Context context) {
        super(context);
        this.setFastKPeriod(NumberUtils.parseInt(AppProperties.getStringOrDefault("stoch.inFastKPeriod.setting", "14")));
        this.setSlowKPeriod(NumberUtils.parseInt(AppProperties.getStringOrDefault("stoch.inSlowKPeriod.setting", "3")));
        this.setSlowDPeriod(NumberUtils.parseInt(AppProperties.getStringOrDefault("stoch.inSlowDPeriod.setting", "3")));
        this.setStochSlowD(new ArrayList<>());
        this.setStochSlowK(new ArrayList<>());
        this.setLines(new ArrayList<>(Arrays.asList(20, 80)));
        this.setFormat(NumberFormat.getInstance(CalendarHolder.getLocale()));
        this.getFormat().setMaximumFractionDigits(1);
        this.setLsc(new ChartScale());
        this.getVerticalLabels().setProvider(this);
        this.setChartLayers(new BaseChart(context));
        // updateChartLabel reaches the chart label through getChartLayers, so it must follow
        // setChartLayers; with the defaults the label reads "Stochastic (14, 3, 3)".
        this.updateChartLabel();
        this.getChartLayers().getLinesLayer().setHorizontalLines(this);
        // Seeded with two empty strings so that set(0, ...) and set(1, ...) in the provider have
        // elements to replace.
        this.setHighlightLabelElements(new ArrayList<>(Arrays.asList("", "")));
        ListHighlightLabel highlightLabel = new ListHighlightLabel();
        HighlightLabelProvider highlightLabelProvider =
            new HighlightLabelProvider()  {
                @Override
                public ArrayList getLabels(int index) {
                    // %% yields a literal percent sign, so a %K of 82.456 shows as "K%: 82.5" in
                    // an English locale.
                    StochasticIndicator.this.getHighlightLabelElements().set(0, String.format("K%%: %s", StochasticIndicator.this.getFormat().format(new Double(StochasticIndicator.this.valueAt(index, StochasticIndicator.this.getStochSlowK())))));
                    StochasticIndicator.this.getHighlightLabelElements().set(1, String.format("D%%: %s", StochasticIndicator.this.getFormat().format(new Double(StochasticIndicator.this.valueAt(index, StochasticIndicator.this.getStochSlowD())))));
                    return StochasticIndicator.this.getHighlightLabelElements();
                }
            };
        highlightLabel.setLabelLists(highlightLabelProvider);
        this.getChartLayers().getHighlightBar().setHighlightLabel(highlightLabel);
        this.setMainLayer(this.getChartLayers());
        // The create methods store each layer in the field that refreshLayers invalidates and that
        // the chart label lists below, so they must run before those uses.
        this.getChartLayers().addLayer(this.createSlowDLayer());
        this.getChartLayers().addLayer(this.createSlowKLayer());
        this.getChartLayers().addLayer(this.getChartLayers().getLinesLayer());
        this.getChartLayers().addLayer(this.getChartLayers().getChartLabel());
        this.getChartLayers().addLayer(this.getChartLayers().getHighlightBar());
        this.getChartLayers().getChartLabel().clearElements();
        // The chart label lists %K first, then %D.
        this.getChartLayers().getChartLabel().addElement(this.getStochSlowKLayer());
        this.getChartLayers().getChartLabel().addElement(this.getStochSlowDLayer());
    }

    /**
     * Returns 0.0 past the end of the %D list, via valueAt.
     */
    private double stochSlowDAt(int index){
        return this.valueAt(index, this.getStochSlowD());
    }

    /**
     * Read on each use, so the series sees whichever list onRefresh set last.
     */
    private int stochSlowDCount() {
        return this.getStochSlowD().size();
    }

    private double stochSlowKAt(int index){
        return this.valueAt(index, this.getStochSlowK());
    }

    private int stochSlowKCount() {
        return this.getStochSlowK().size();
    }

    @Override
    public void attach(ChartSource chartData) {
        super.attach(chartData);
        this.setCc(chartData);
        this.getChartLayers().attachController(chartData);
    }

    public boolean isCompactChart() {
        return (this.getChartLayers().getFrame().getSize().getHeight() < ChartMath.getDefaultSpacing());
    }

    public void updateChartLabel() {
        String label = String.format("Stochastic (%s, %s, %s)", new Integer(this.getFastKPeriod()), new Integer(this.getSlowKPeriod()), new Integer(this.getSlowDPeriod()));
        this.getChartLayers().getChartLabel().setLabel(label);
    }

    /**
     * Builds a line layer for either series from the given title, color, value mapper and count
     * provider; it does not store the layer, so callers keep the result themselves.
     */
    public LineLayer createIndicatorLayer(String title, int color, DoubleValueProvider valueProvider, CountProvider dataSource) {
        LineLayer stochSlowDLayer = new LineLayer(this.getContext());
        ViewStateProvider viewStateProvider =
            new ViewStateProvider() {
                @Override
                public app.chart.ChartScale getViewState(LineLayer layer) {
                    // Returns null until a source is attached; the layer argument is not used.
                    app.chart.ChartScale chartViewState = null;
                    ChartSource chartData = StochasticIndicator.this.getCc();
                    if (chartData != null) {
                        chartViewState = chartData.getChartScale();
                    }
                    return chartViewState;
                }
            };
        stochSlowDLayer.setChartViewStateProvider(viewStateProvider);
        ChartSeries series = new ChartSeries();
        series.setValueMapper(valueProvider);
        series.setDataSource(dataSource);
        stochSlowDLayer.setSp(series);
        stochSlowDLayer.setChartLabel(title);
        stochSlowDLayer.setColor(color);
        // Every layer built here shares getLsc, so %K and %D plot against the same range.
        stochSlowDLayer.setConverter(this.getLsc());
        return stochSlowDLayer;
    }

    public Layer createSlowDLayer() {
        // The lambdas read the field at call time, so a new list from onRefresh is picked up
        // without rebuilding the layer.
        DoubleValueProvider valueProvider = (index) -> (stochSlowDAt(index));
        CountProvider dataSource = () -> (stochSlowDCount());
        this.setStochSlowDLayer(
            this.createIndicatorLayer(
                "D%",
                this.getResources().getColor(ChartColors.STOCH_D),
                valueProvider,
                dataSource));
        return this.getStochSlowDLayer();
    }

    public LineLayer createSlowKLayer() {
        DoubleValueProvider valueProvider = (index) -> (stochSlowKAt(index));
        CountProvider dataSource = () -> (stochSlowKCount());
        this.setStochSlowKLayer(
                this.createIndicatorLayer(
                    "K%",
                    this.getResources().getColor(ChartColors.STOCH_K),
                    valueProvider,
                    dataSource));
        return this.getStochSlowKLayer();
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
            double[] hv = new double[size];
            double[] lv = new double[size];
            double[] cv = new double[size];
            double[] sk = new double[size];
            double[] sd = new double[size];
            for (int i=0;i<size;i++) {
                // Reverse copy: element 0 holds getBar(size-1) and the last element holds
                // getBar(0).
                PriceBar priceBar = this.getCc().getPriceBars().getBar(size - i - 1);
                hv[i] = priceBar.getHigh();
                lv[i] = priceBar.getLow();
                cv[i] = priceBar.getClose();
            }
            IntRef outBegIdx = new IntRef();
            IntRef outNBElement = new IntRef();
            MacdCalculator macdCalculator = new MacdCalculator();
            // Requests the full range; both smoothing steps use simple moving averages with the
            // configured periods, and outBegIdx and outNBElement describe where sk and sd start
            // and how many values they hold.
            macdCalculator.stochastic(
                    0,
                    size - 1,
                    hv,
                    lv,
                    cv,
                    this.getFastKPeriod(),
                    this.getSlowKPeriod(),
                    MovingAverageType.Sma,
                    this.getSlowDPeriod(),
                    MovingAverageType.Sma,
                    outBegIdx,
                    outNBElement,
                    sk,
                    sd);
            ArrayList slowK = new ArrayList();
            ArrayList slowD = new ArrayList();
            // Both lists get the same outBegIdx zeros and the same number of values, so they stay
            // equal in length. Example: for 20 bars with outBegIdx 17 and 3 values, after reversal
            // indexes 0 to 2 hold values for getBar(0) to getBar(2) and indexes 3 to 19 hold
            // zeros.
            for (int j=0;j<outBegIdx.value;j++) {
                slowD.add(new Integer(0));
                slowK.add(new Integer(0));
            }
            for (int k=0;k<outNBElement.value;k++) {
                double val1 = sk[k];
                double val2 = sd[k];
                slowK.add(new Double(val1));
                slowD.add(new Double(val2));
            }
            Collections.reverse(slowD);
            Collections.reverse(slowK);
            this.setStochSlowD(slowD);
            this.setStochSlowK(slowK);
        } else {
            // With no source or no bars both lists are emptied, so both counts are 0 and lookups
            // return 0.0.
            this.setStochSlowD(new ArrayList<>());
            this.setStochSlowK(new ArrayList<>());
        }
        this.refreshLayers();
    }

    @Override
    public void onValueChanged(int index, Object value) {

    }

    @Override
    public void onDataSetApplied(ChartSource cc) {

    }

    @Override
    public void onIndexesReset() {

    }

    @Override
    public float getPosition(int atIndex, float screenValue) {
        // screenValue is ignored; the atIndex-th guide value, e.g. 80, is mapped through the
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

    public void refreshLayers() {
        // recalculateScale dereferences getCc and its bars without checks, so it runs only with an
        // attached source holding at least one bar; otherwise nothing is invalidated.
        if ((this.getCc() != null) && (this.getCc().getPriceBars() != null) && (this.getCc().getPriceBars().getBarCount() > 0)) {
            this.recalculateScale();
            this.getChartLayers().getChartLabel().invalidateLayer();
            this.getChartLayers().getLinesLayer().invalidateLayer();
            this.getVerticalLabels().invalidateLayer();
            this.getStochSlowDLayer().invalidateLayer2();
            this.getStochSlowKLayer().invalidateLayer2();
        }
    }

    public void recalculateScale() {
        // Derived from the frame width and the source scale's scaled value and offset; the loop
        // uses it as an exclusive upper index.
        int count = ChartMath.computeCount(
                this.getChartLayers().getFrame().getSize().getWidth(),
                this.getCc().getChartScale().getScaledValue(),
                this.getCc().getChartScale().getOffset());
        // With no bars the scale stays at 0 to 100.
        double min = 0;
        double max = 100.0;
        if (this.getCc().getPriceBars().getBarCount() > 0) {
            // The bounds start inverted so that the first visible values set both of them.
            min = 100.0;
            max = 0;
            int first = Math.max(
                    0,
                    (int) this.getCc().getChartScale().getOffset());
            int last = count;
            // Only the %D list length bounds the loop; onRefresh builds %K with the same length,
            // so index i is valid in both.
            for (int i = first; (i < last) && (i < this.getStochSlowD().size()); i++) {
                // Both values at the index feed the same max and min, so the range covers both
                // lines whichever local receives which.
                double d = NumberUtils.toDouble(this.getStochSlowK().get(i));
                double k = NumberUtils.toDouble(this.getStochSlowD().get(i));
                max = Math.max(Math.max(k, d), max);
                min = Math.min(Math.min(k, d), min);
            }
        }
        this.getLsc().setMinValue(min);
        this.getLsc().setMaxValue(max);
        // Compact charts get padding 2 instead of 5.
        this.getLsc().setOffset((this.isCompactChart() ? 2 : 5));
        this.getLsc().setLeftPadding((this.isCompactChart() ? 2 : 5));
        // The scale height is two pixels less than the frame height.
        this.getLsc().setHeight((int) (this.getFrame().getSize().getHeight() - 2.0f));
        this.getLsc().updateLayout();
    }

    @Override
    public void setScale(float scale) {

    }

    @Override
    public int getCount() {
        // Always 2, one per guide value, in compact and normal mode alike.
        return this.getLines().size();
    }

    /**
     * Converts element i of either series list to a double; an index past the end returns 0.0.
     */
    public double valueAt(int i, ArrayList data) {
        double result = 0.0;
        if (data.size() > i) {
            result = NumberUtils.toDouble(
                    (Number) data.get(i));
        }
        return result;
    }

    @Override
    public  String labelAt(int index) {
        Number number = (Number) this.getLines().get(index);
        // Whole guide values format without a fraction, e.g. 20 becomes "20".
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

    public int getFastKPeriod() {
        return this.fastKPeriod;
    }

    public NumberFormat getFormat() {
        return this.format;
    }

    public ArrayList getHighlightLabelElements() {
        return this.highlightLabelElements;
    }

    /**
     * Returns the same list regardless of chart height.
     */
    public ArrayList<Number> getLines() {
        return this.lines;
    }

    public ChartScale getLsc() {
        return this.lsc;
    }

    public int getSlowDPeriod() {
        return this.slowDPeriod;
    }

    public int getSlowKPeriod() {
        return this.slowKPeriod;
    }

    public ArrayList<Double> getStochSlowD() {
        return this.stochSlowD;
    }

    public LineLayer getStochSlowDLayer() {
        return this.stochSlowDLayer;
    }

    public ArrayList<Double> getStochSlowK() {
        return this.stochSlowK;
    }

    public LineLayer getStochSlowKLayer() {
        return this.stochSlowKLayer;
    }

    // Mutators
    @Override
    public void setCc(ChartSource cc) {
        this.chartData = cc;
    }

    public void setChartLayers(BaseChart chartLayers){
        this.chartLayers = chartLayers;
    }

    public void setFastKPeriod(int newVal) {
        this.fastKPeriod = newVal;
    }

    public void setFormat(NumberFormat format){
        this.format = format;
    }

    public void setHighlightLabelElements(ArrayList labels){
        this.highlightLabelElements = labels;
    }

    public void setLines(ArrayList<Number> lines){
        this.lines = lines;
    }

    public void setLsc(ChartScale lsc){
        this.lsc = lsc;
    }

    public void setSlowDPeriod(int newVal){
        this.slowDPeriod = newVal;
    }

    public void setSlowKPeriod(int newVal) {
        this.slowKPeriod = newVal;
    }

    /**
     * onRefresh passes a new list on each run rather than changing the old one, always together
     * with setStochSlowK.
     */
    public void setStochSlowD(ArrayList<Double> newVal){
        this.stochSlowD = newVal;
    }

    public void setStochSlowDLayer(LineLayer layer) {
        this.stochSlowDLayer = layer;
    }

    public void setStochSlowK(ArrayList<Double> newVal) {
        this.stochSlowK = newVal;
    }

    public void setStochSlowKLayer(LineLayer layer) {
        this.stochSlowKLayer = layer;
    }

}
