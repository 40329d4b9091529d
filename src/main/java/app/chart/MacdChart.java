/*
 * Draws an MACD indicator pane. In onRefresh, closing prices from the attached ChartSource go
 * through MacdCalculator, and the resulting MACD, signal and divergence lists feed three LineLayer
 * series plus the highlight and legend labels. The constructor builds the layer stack and reads
 * the periods from AppProperties. attach must supply a ChartSource before onRefresh or updateScale
 * run, since both dereference getCc() without a null check. refresh rebuilds the shared vertical
 * scale lsc from the visible MACD values and invalidates the layers; onRefresh and prepareLayout
 * both call it. The class also acts as axis and label provider for the horizontal reference lines.
 */
package app.chart;

import app.core.Layer;
import app.core.NumberUtils;
import app.feed.AppProperties;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.PriceBars;
import app.feed.Symbol;
import app.indicator.IntRef;
import app.indicator.MacdCalculator;
import app.provider.CountProvider;
import app.provider.DoubleValueProvider;
import app.provider.HighlightLabelProvider;
import app.provider.ViewStateProvider;
import chart.ChartScale;
import app.ui.ChartColors;
import app.util.CalendarHolder;

import android.content.Context;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MacdChart extends ChartLayerBase
implements ValueAxis, LabelProvider
{
    private NumberFormat format;

    public MacdChart(Context context) {
        super(context);

        // Periods come from stored settings as strings, falling back to 26, 12 and 9, and are
        // passed unchanged to MacdCalculator in onRefresh.
        setSlow(NumberUtils.parseInt(AppProperties.getStringOrDefault("macdSlow.setting", "26")));
        setFast(NumberUtils.parseInt(AppProperties.getStringOrDefault("macdFast.setting", "12")));
        setSignalPeriod(NumberUtils.parseInt(AppProperties.getStringOrDefault("macdSignalPeriod.setting", "9")));
        setMacd(new ArrayList<>());
        setDivergence(new ArrayList<>());
        setSignal(new ArrayList<>());
        // Values at which horizontal reference lines are drawn and labelled. getCount, labelAt and
        // getPosition all index into this list, so its size sets how many lines appear.
        setMacdLines(new ArrayList<>(Arrays.asList(25, 0, -25)));
        setFormat(NumberFormat.getInstance(CalendarHolder.getLocale()));
        // One fraction digit keeps every label short, so a value such as 0.4567 is shown as 0.5.
        getFormat().setMaximumFractionDigits(1);
        setLsc(new ChartScale());
        // The chart registers itself both as the vertical label provider and, below, as the source
        // of horizontal lines, which is why it implements LabelProvider and ValueAxis.
        getVerticalLabels().setProvider(this);
        setChartLayers(new BaseChart(getContext()));
        getChartLayers().getLinesLayer().setHorizontalLines(this);
        // A single three-slot list is allocated once and overwritten on every highlight request,
        // so each getLabels call returns the same list instance with fresh text.
        setHighlightLabelElements(new ArrayList<>(Arrays.asList("", "", "")));

        ListHighlightLabel highlightLabel;
        highlightLabel = new ListHighlightLabel();
        highlightLabel.setLabelLists(new HighlightLabelProvider() {
            @Override
            public ArrayList getLabels(int i) {
                // Slots hold MACD, signal and divergence in that order; indexes past the computed
                // data show 0 through the At accessors.
                getHighlightLabelElements().set(0,
                    String.format("M: %s", getFormat().format(new Double(macdAt(i)))));
                getHighlightLabelElements().set(1,
                    String.format("S: %s", getFormat().format(new Double(signalAt(i)))));
                getHighlightLabelElements().set(2,
                    String.format("D: %s", getFormat().format(new Double(divergenceAt(i)))));

                return getHighlightLabelElements();
            }
        });
        getChartLayers().getHighlightBar().setHighlightLabel(highlightLabel);

        setMainLayer(getChartLayers());
        // Each create method stores its layer in a field before returning it, so the layer getters
        // used for the legend below are only non-null after these three calls.
        getChartLayers().addLayer(createHistogramLayer());
        getChartLayers().addLayer(createMacdLayer());
        getChartLayers().addLayer(createSignalLayer());
        getChartLayers().addLayer(getChartLayers().getLinesLayer());
        getChartLayers().addLayer(getChartLayers().getChartLabel());
        getChartLayers().addLayer(getChartLayers().getHighlightBar());

        // The legend is rebuilt with MACD first, then signal, then divergence; the MACD layer's
        // own label text is set separately by updateMacdLabel.
        getChartLayers().getChartLabel().clearElements();
        getChartLayers().getChartLabel().addElement(getMacdLayer());
        getChartLayers().getChartLabel().addElement(getMacdSignalLayer());
        getChartLayers().getChartLabel().addElement(getMacdHistogramLayer());
    }

    /**
     * Ignores the layer argument, so any layer using it reads the scale of the currently attached
     * ChartSource, or null before attach.
     */
    private app.chart.ChartScale macdViewState(LineLayer layer)
    {
        ChartSource cc = getCc();
        if (cc != null) return cc.getChartScale();
        else return null;
    }

    @Override
    public void attach(ChartSource cc)
    {
        // The source is stored locally and also handed to BaseChart so its child layers see the
        // same source.
        super.attach(cc);
        setCc(cc);
        getChartLayers().attachController(cc);
    }

    /**
     * Returns 0.0 for indexes at or beyond the list size, so layers may ask for more points than
     * were computed; a negative index passes the size check and reaches ArrayList.get.
     */
    public double divergenceAt(int index)
    {
        return getDivergence().size() > index ?
            NumberUtils.toDouble(getDivergence().get(index)) : 0.0;
    }

    /**
     * The pane counts as compact when it is shorter than the default spacing; updateScale then
     * uses 2 instead of 10 for offset and left padding.
     */
    public boolean isCompact()
    {
        return getChartLayers()
            .getFrame()
            .getSize()
            .getHeight() < ChartMath.getDefaultSpacing();
    }

    public double macdAt(int index)
    {
        return getMacd().size() > index ?
            NumberUtils.toDouble(getMacd().get(index)) : 0.0;
    }

    /**
     * Builds a legend such as "MACD (26, 12, 9)", with the slow period before the fast one,
     * followed by the signal period.
     */
    public void updateMacdLabel()
    {
        getMacdLayer().setChartLabel(
            String.format("MACD (%s, %s, %s)",
            new Integer(getSlow()), new Integer(getFast()),
            new Integer(getSignalPeriod())));
    }

    /**
     * Creates the divergence histogram, stores it and its HighlightRenderer in fields, and wires
     * the series to divergenceAt and the divergence list size. refresh later sets the renderer's
     * zero-line position and bar width.
     */
    public Layer createHistogramLayer()
    {
        setMacdHistogramLayer(new LineLayer(getContext()));
        setHistogramRenderer(new HighlightRenderer());
        getMacdHistogramLayer().setRenderer(getHistogramRenderer());

        ChartSeries series = new ChartSeries();
        // Same lookup as macdViewState: the attached source's scale, or null before attach.
        getMacdHistogramLayer().setChartViewStateProvider(new ViewStateProvider() {
            @Override
            public app.chart.ChartScale getViewState(LineLayer receiver) {
                ChartSource cc = getCc();
                if (cc != null) return cc.getChartScale();
                else return null;
            }
        });

        series.setValueMapper(new DoubleValueProvider() {
            @Override
            public double valueAt(int index) {
                return divergenceAt(index);
            }
        });
        series.setDataSource(new CountProvider() {
            @Override
            public int call() {
                return getDivergence().size();
            }
        });

        getMacdHistogramLayer().setChartLabel("Divergence");
        getMacdHistogramLayer().setSp(series);
        getMacdHistogramLayer().setColor(getResources().getColor(ChartColors.macdHistogram));
        getMacdHistogramLayer().setConverter(getLsc());

        return getMacdHistogramLayer();
    }

    /**
     * Same wiring as the histogram but for the MACD list, reusing macdViewState. No label text is
     * set here because updateMacdLabel supplies it.
     */
    public Layer createMacdLayer()
    {
        setMacdLayer(new LineLayer(getContext()));

        ChartSeries series = new ChartSeries();
        getMacdLayer().setChartViewStateProvider(this::macdViewState);

        series.setValueMapper(new DoubleValueProvider() {
            @Override
            public double valueAt(int index) {
                return macdAt(index);
            }
        });
        series.setDataSource(new CountProvider() {
            @Override
            public int call() {
                return getMacd().size();
            }
        });

        getMacdLayer().setSp(series);
        getMacdLayer().setColor(getResources().getColor(ChartColors.macdLine));
        getMacdLayer().setConverter(getLsc());
        return getMacdLayer();
    }

    /**
     * Signal counterpart of createMacdLayer, reading signalAt and the signal list size.
     */
    public Layer createSignalLayer()
    {
        setMacdSignalLayer(new LineLayer(getContext()));
        getMacdSignalLayer().setChartViewStateProvider(new ViewStateProvider() {
            @Override
            public app.chart.ChartScale getViewState(LineLayer receiver) {
                ChartSource cc = getCc();
                if (cc != null) return cc.getChartScale();
                else return null;
            }
        });

        ChartSeries series = new ChartSeries();
        series.setValueMapper(new DoubleValueProvider() {
            @Override
            public double valueAt(int index) {
                return signalAt(index);
            }
        });
        series.setDataSource(new CountProvider() {
            @Override
            public int call() {
                return getSignal().size();
            }
        });

        getMacdSignalLayer().setChartLabel("Signal");
        getMacdSignalLayer().setSp(series);
        getMacdSignalLayer().setColor(getResources().getColor(ChartColors.macdSignal));
        getMacdSignalLayer().setConverter(getLsc());

        return getMacdSignalLayer();
    }

    /**
     * Derives the vertical range from the MACD values of the visible bars and pushes it into lsc.
     * count comes from ChartMath.computeCount using the frame width, the per-bar scaled value and
     * the offset.
     */
    public void updateScale()
    {
        float ds = getCc().getChartScale().getScaledValue();
        float dt = getCc().getChartScale().getOffset();
        int count = ChartMath.computeCount(getChartLayers()
            .getFrame()
            .getSize()
            .getWidth(), ds, dt);
        // Min and max start at zero, so the zero line always lies in range. Visible values 3 and 5
        // give 0 to 5, and values -2 and 4 give -2 to 4.
        double minValue = 0;
        double maxValue = 0;

        if (getCc().getPriceBars().getBarCount() > 0) {
            ArrayList<Double> macd = getMacd();

            final int size = macd.size();
            // Scanning starts at the offset clamped to 0 and stops at the smaller of the list size
            // and count. Signal and divergence are not scanned, so only MACD sets the range.
            int x0 = Math.max(0, (int)getCc().getChartScale().getOffset());
            int x1 = count;
            for (int i = x0; i < size && i < x1; i++) {
                double tmp = NumberUtils.toDouble(macd.get(i));
                maxValue = Math.max(tmp, maxValue);
                minValue = Math.min(tmp, minValue);
            }
        } else {
            // With no bars, the range falls back to -50 to 50.
            maxValue = 50;
            minValue = -50;
        }
        getLsc().setMinValue(minValue);
        getLsc().setMaxValue(maxValue);
        getLsc().setOffset(isCompact() ? 2 : 10);
        getLsc().setLeftPadding(!isCompact() ? 10 : 2);
        // Height is the frame height less 2 pixels, truncated to int; updateLayout runs after all
        // the setters so it sees their values.
        getLsc().setHeight((int) (getFrame().getSize().getHeight() - 2));
        getLsc().updateLayout();
    }

    public double signalAt(int index)
    {
        return getSignal().size() > index ?
            NumberUtils.toDouble(getSignal().get(index)) : 0.0;
    }

    public void refresh()
    {
        // Returns before updateScale when there is no source, no bars object or zero bars, since
        // updateScale reads the source's scale and bar count.
        if (getCc() == null || getCc().getPriceBars() == null) return;
        if (getCc().getPriceBars().getBarCount() <= 0) return;

        updateScale();
        // The histogram is anchored at the pixel for value 0, computed after updateScale so it
        // matches the new range; bar width follows the chart's per-bar scaled value.
        getHistogramRenderer().setPosition(getLsc().toPixel(0.0));
        final float scaledValue = getCc().getChartScale().getScaledValue();
        getHistogramRenderer().setWidth(scaledValue);
        getChartLayers().getChartLabel().invalidateLayer();
        getChartLayers().getLinesLayer().invalidateLayer();
        getVerticalLabels().invalidateLayer();
        getMacdLayer().invalidateLayer2();
        getMacdSignalLayer().invalidateLayer2();
        getMacdHistogramLayer().invalidateLayer2();
    }

    /**
     * Number of horizontal reference lines, three as set in the constructor.
     */
    @Override
    public int getCount()
    {
        return getMacdLines().size();
    }

    /**
     * Formats the reference value with the one-digit format, so 25 becomes "25"; getPosition uses
     * the same index to place it.
     */
    @Override
    public String labelAt(int index)
    {
        Number value = getMacdLines().get(index);
        return getFormat().format(value);
    }

    @Override
    public void onClear()
    {
    }

    /**
     * Recomputes the three series from closing prices, then calls refresh. getCc() must be
     * non-null here.
     */
    @Override
    public void onRefresh()
    {
        PriceBars bars = getCc().getPriceBars();
        if (bars.getBarCount() > 0) {
            int count = bars.getBarCount();
            final double[] outMacd = new double[count];
            final double[] outMacdSignal = new double[count];
            final double[] outMacdDivergence = new double[count];
            double[] inDouble = new double[count];

            // Input is fed oldest bar first.
            for (int i = 0; i < inDouble.length; i++) {
                // bars.getBar(0) is taken as the newest bar, so reading index count-1-i reverses
                // the order. With 3 bars, inDouble holds bars 2, 1, 0.
                inDouble[i] = bars.getBar(count - i - 1).getClose();
            }

            final IntRef outBegMacd = new IntRef();
            final IntRef outNbElementMacd = new IntRef();
            final MacdCalculator c = new MacdCalculator();

            int outRange = 0;
            // The full input range 0 to count-1 is requested. The calculator reports, through
            // outBegMacd, the first input index that has output, and through outNbElementMacd how
            // many outputs it wrote from array index 0.
            int inRange = count - 1;

            c.calculate(outRange, inRange, inDouble,
                getFast(), getSlow(), getSignalPeriod(),
                outBegMacd, outNbElementMacd,
                outMacd, outMacdSignal, outMacdDivergence);

            ArrayList macd = new ArrayList<>();
            ArrayList signal = new ArrayList<>();
            ArrayList divergence = new ArrayList<>();

            // Padding with outBegMacd zeros aligns each output with its input bar. With outBeg 3
            // and outputs a, b the list is [0,0,0,a,b]; after the reverse below it is [b,a,0,0,0],
            // so index 0 matches bars.getBar(0).
            for (int i = 0; i < outBegMacd.value; i++) {
                macd.add(new Integer(0));
                signal.add(new Integer(0));
                divergence.add(new Integer(0));
            }

            for (int i = 0; i < outNbElementMacd.value; i++) {
                double mv = outMacd[i];
                macd.add(new Double(mv));
                signal.add(new Double(outMacdSignal[i]));
                divergence.add(new Double(outMacdDivergence[i]));
            }

            Collections.reverse(macd);
            Collections.reverse(signal);
            Collections.reverse(divergence);
            // New lists replace the old ones rather than being mutated, and the series providers
            // read them through the getters on their next call.
            setMacd(macd);
            setDivergence(divergence);
            setSignal(signal);
        } else {
            // No bars leaves empty lists, and refresh then returns at its bar-count check.
            setMacd(new ArrayList<>());
            setDivergence(new ArrayList<>());
            setSignal(new ArrayList<>());
        }

        refresh();
    }

    @Override
    public void onSelectionChanged(int event, int columnOffset)
    {
    }

    @Override
    public void setScale(float scale)
    {
    }

    @Override
    public void onIndexesReset()
    {
    }

    /**
     * One-line summary for a bar, with H being the divergence value; out-of-range indexes show 0.
     */
    @Override
    public String getLabel(int index, int row, ChartSource cc)
    {
        return String.format("%s S: %s H: %s",
            getFormat().format(new Double(macdAt(index))),
            getFormat().format(new Double(signalAt(index))),
            getFormat().format(new Double(divergenceAt(index))));
    }

    /**
     * Maps the reference line at this index to a pixel through lsc; the model argument is not
     * used.
     */
    @Override
    public float getPosition(int index, float model)
    {
        Number value = getMacdLines().get(index);
        return getLsc().toPixel(NumberUtils.toDouble(value));
    }

    @Override
    public void onReset()
    {
    }

    private BaseChart chartLayers;

    private HighlightRenderer histogramRenderer;

    private int signalPeriod;

    /**
     * signal, macd and divergence are ordered newest bar first, with zeros where the calculator
     * produced no output.
     */
    private ArrayList signal;

    private ArrayList<Double> macd;

    /**
     * Reference-line values, 25, 0 and -25 from the constructor.
     */
    private ArrayList macdLines;

    private ArrayList divergence;

    private LineLayer macdHistogramLayer;

    private LineLayer macdSignalLayer;

    private LineLayer macdLayer;

    private int slow;

    /**
     * Attached source written by setCc, which attach calls; null until then.
     */
    private ChartSource cc2;

    /**
     * Vertical scale shared by all three series, rebuilt by updateScale.
     */
    private ChartScale lsc;

    private ArrayList highlightLabelElements;

    private int fast;

    @Override
    public ChartSource getCc() {
        return cc2;
    }

    public BaseChart getChartLayers() {
        return chartLayers;
    }

    public ArrayList<Double> getDivergence() {
        return divergence;
    }

    public int getFast() {
        return fast;
    }

    public NumberFormat getFormat() {
        return format;
    }

    public ArrayList getHighlightLabelElements() {
        return highlightLabelElements;
    }

    public HighlightRenderer getHistogramRenderer() {
        return histogramRenderer;
    }

    public ChartScale getLsc() {
        return lsc;
    }

    public ArrayList<Double> getMacd() {
        return macd;
    }

    public LineLayer getMacdHistogramLayer() {
        return macdHistogramLayer;
    }

    public LineLayer getMacdLayer() {
        return macdLayer;
    }

    public ArrayList<Number> getMacdLines() {
        return macdLines;
    }

    public LineLayer getMacdSignalLayer() {
        return macdSignalLayer;
    }

    public ArrayList<Double> getSignal() {
        return signal;
    }

    public int getSignalPeriod() {
        return signalPeriod;
    }

    public int getSlow() {
        return slow;
    }

    @Override
    public void onDrawn(Feed feed, Symbol symbol, int range, int offset)
    {
    }

    @Override
    public void onValueChanged(int valuePosition, Object value)
    {
    }

    /**
     * Refreshes after the base layout so updateScale and isCompact read the new frame size.
     */
    @Override
    public void prepareLayout()
    {
        super.prepareLayout();
        refresh();
    }

    @Override
    public void setCc(ChartSource cc) {
        cc2 = cc;
    }

    public void setChartLayers(BaseChart v) {
        chartLayers = v;
    }

    public void setDivergence(ArrayList<Double> v) {
        divergence = v;
    }

    public void setFast(int v) {
        fast = v;
    }

    public void setFormat(NumberFormat v) {
        format = v;
    }

    public void setHighlightLabelElements(ArrayList v) {
        highlightLabelElements = v;
    }

    public void setHistogramRenderer(HighlightRenderer v) {
        histogramRenderer = v;
    }

    public void setLsc(ChartScale v) {
        lsc = v;
    }

    public void setMacd(ArrayList<Double> v) {
        macd = v;
    }

    public void setMacdHistogramLayer(LineLayer v) {
        macdHistogramLayer = v;
    }

    public void setMacdLayer(LineLayer v) {
        macdLayer = v;
    }

    public void setMacdLines(ArrayList<Number> v) {
        macdLines = v;
    }

    public void setMacdSignalLayer(LineLayer v) {
        macdSignalLayer = v;
    }

    public void setSignal(ArrayList<Double> v) {
        signal = v;
    }

    public void setSignalPeriod(int v) {
        signalPeriod = v;
    }

    public void setSlow(int v) {
        slow = v;
    }
}
