/*
 * A chart panel that turns the source's closes and volumes into a series through MacdCalculator
 * and plots it with a LineLayer labeled as OBV. It also acts as the ValueAxis for its own
 * horizontal grid lines and as the label provider for the vertical labels. onRefresh rebuilds the
 * obv list, and refresh recomputes the value scale over the visible bars and then invalidates the
 * label, grid, vertical-label and line layers. A compact frame, one shorter than the default
 * spacing, uses fewer grid lines and smaller paddings.
 */
package app.chart;

import android.content.Context;

import app.core.Layer;
import app.core.NumberUtils;
import app.feed.ChartSource;
import app.feed.CompactNumberFormatter;
import app.feed.Feed;
import app.feed.PriceBar;
import app.feed.Symbol;
import app.indicator.IntRef;
import app.indicator.MacdCalculator;
import chart.ChartScale;
import app.ui.ChartColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ObvChart extends ChartLayerBase implements ValueAxis, LabelProvider {
    private ChartScale lsc;
    private BaseChart chartLayers;
    private ChartSource chartData;
    private ArrayList<Double> obv;
    private ArrayList highlightLabels;
    private ArrayList lines;
    private ArrayList linesSmall;
    private LineLayer obvLayer;
    private CompactNumberFormatter valueFormatter;

    public ObvChart(Context context) {
        super(context);
        this.valueFormatter = new CompactNumberFormatter();

        this.setObv(new ArrayList<>());

        // Grid levels are values in the lsc scale, not fractions of the height: getPosition maps
        // each through toPixel.
        ArrayList arrayList = new ArrayList(Arrays.asList(new Integer[] { (25), (50), (75) }));
        this.setLines(arrayList);

        ArrayList smallLines = new ArrayList(Arrays.asList(new Integer[] { (25), (75) }));
        this.setLinesSmall(smallLines);

        this.setLsc(new ChartScale());

        this.getVerticalLabels().setProvider(this);
        this.setChartLayers(new BaseChart(context));

        this.getChartLayers().getLinesLayer().setHorizontalLines(this);
        // The highlight label reuses this one-element list; updateHighlightLabel overwrites index
        // 0 each time it is asked.
        ArrayList highlightLabels = new ArrayList(Arrays.asList(new String[]{""}));
        this.setHighlightLabelElements(highlightLabels);

        ListHighlightLabel highlightLabel = new ListHighlightLabel();
        highlightLabel.setLabelLists(i -> updateHighlightLabel(i));

        this.getChartLayers().getHighlightBar().setHighlightLabel(highlightLabel);
        setMainLayer(this.getChartLayers());

        this.getChartLayers().addLayer(createObvLayer());

        this.getChartLayers().addLayer(this.getChartLayers().getLinesLayer());
        this.getChartLayers().addLayer(this.getChartLayers().getChartLabel());
        this.getChartLayers().addLayer(this.getChartLayers().getHighlightBar());

        this.getChartLayers().getChartLabel().clearElements();
        // The chart label shows only the OBV layer. Its text is the layer's chartLabel, which is
        // set by applyObvLabel.
        this.getChartLayers().getChartLabel().addElement(this.getObvLayer());
    }

    public boolean isCompact() {
        return getChartLayers().getFrame().getSize().getHeight() < ChartMath.getDefaultSpacing();
    }

    /**
     * The layer argument is ignored: every layer shares the attached source's scale, and the
     * result is null until a source is attached.
     */
    private app.chart.ChartScale resolveViewState(LineLayer lineLayer) {
        return getCc() == null ? null : getCc().getChartScale();
    }

    private double getValueAt(int index) {
        return getObvValue(index);
    }

    private int getObvCount() {
        return getObv().size();
    }

    private ArrayList updateHighlightLabel(int i) {
        // An index past the end of the series shows as 0, because getObvValue returns 0.0 there.
        this.getHighlightLabelElements().set(0, this.valueFormatter.formatCompact(getObvValue(i)));
        return this.getHighlightLabelElements();
    }

    public void applyObvLabel() {
        this.getObvLayer().setChartLabel("On-Balance Volume (OBV)");
    }

    public Layer createObvLayer() {
        this.setObvLayer(new LineLayer(getContext()));

        // The series reads the obv field on each access, so a list swapped in by onRefresh is
        // picked up without rebuilding the layer.
        this.getObvLayer().setChartViewStateProvider(ObvChart.this::resolveViewState);

        ChartSeries valueSource = new ChartSeries();

        valueSource.setValueMapper(i -> ObvChart.this.getValueAt(i));

        valueSource.setDataSource(ObvChart.this::getObvCount);

        this.getObvLayer().setSp(valueSource);

        this.getObvLayer().setColor(getResources().getColor(ChartColors.obvLine));

        this.getObvLayer().setConverter(this.getLsc());
        return this.getObvLayer();
    }

    public double getObvValue(int n) {
        // An index at or past the end of the list yields 0.0 instead of throwing.
        if (this.getObv().size() > n) {
            return NumberUtils.toDouble(this.getObv().get(n));
        }
        return 0.0;
    }

    public void updateScale() {
        float scaledValue = getCc().getChartScale().getScaledValue();
        float offset = getCc().getChartScale().getOffset();

        double maxValue;
        double minValue;

        // Only bars from the offset up to the visible count are scanned. Example: offset 5, 60
        // visible bars and 40 values scan indexes 5 to 39.
        int numBars = ChartMath.computeCount(this.getChartLayers().getFrame().getSize().getWidth(), scaledValue, offset);

        if (this.getCc().getPriceBars().getBarCount() > 0) {
            double low = Double.MAX_VALUE;
            // high starts at 0, so when every scanned value is negative the maximum stays at 0.
            double high = 0.0;
            for (int i = Math.max(0, (int) offset); i < numBars && i < this.getObv().size(); ++i) {
                double value = NumberUtils.toDouble(this.getObv().get(i));
                high = Math.max(value, high);
                low = Math.min(value, low);
            }
            // A flat series falls back to the default 0..100 range
            if (high == low) {
                high = 100.0;
                low = 0.0;
            }
            maxValue = high;
            minValue = low;
        } else {
            minValue = 0.0;
            maxValue = 100.0;
        }

        this.getLsc().setMinValue(minValue);
        this.getLsc().setMaxValue(maxValue);
        // Compact frames get an offset and left padding of 2 instead of 10. The height is the
        // frame height less 2.
        this.getLsc().setOffset(this.isCompact() ? 2 : 10);
        this.getLsc().setLeftPadding(this.isCompact() ? 2 : 10);
        this.getLsc().setHeight((int)(this.getFrame().getSize().getHeight() - 2.0f));
        // updateLayout runs last, after every bound and padding has been set.
        this.getLsc().updateLayout();
    }

    @Override
    public int getCount() {
        return this.getLines().size();
    }

    @Override
    public ChartSource getCc() {
        return this.chartData;
    }

    public BaseChart getChartLayers() {
        return this.chartLayers;
    }

    public ArrayList getHighlightLabelElements() {
        return this.highlightLabels;
    }


    public ArrayList getLines() {
        // getCount, getPosition and labelAt all go through this method, so the count and the
        // positions always come from the same list.
        return this.isCompact() ? this.getLinesSmall() : this.lines;
    }

    public ArrayList getLinesSmall() {
        return this.linesSmall;
    }

    public ChartScale getLsc() {
        return this.lsc;
    }

    public ArrayList<Double> getObv() {
        return this.obv;
    }

    public LineLayer getObvLayer() {
        return this.obvLayer;
    }

    @Override
    public void onClear() {

    }

    @Override
    public void onRefresh() {
        // With no source or no bars, the series is emptied. refresh then returns at once, because
        // it also requires bars, so no layers are invalidated.
        if (getCc() == null || getCc().getPriceBars().getBarCount() <= 0) {
            this.setObv(new ArrayList<>());
            this.refresh();
            return;
        }

        int barCount = getCc().getPriceBars().getBarCount();

        double[] inClose = new double[barCount];
        double[] inVolume = new double[barCount];
        double[] inOut = new double[barCount];

        // Bars are read oldest first
        for (int i = 0; i < barCount; i++) {
            // A null bar leaves zeros in all three arrays at that slot.
            PriceBar bar = getCc().getPriceBars().getBar(barCount - i - 1);
            if (bar == null) {
                continue;
            }
            inClose[i] = bar.getClose();
            inVolume[i] = bar.getVolume();
            inOut[i] = 0;
        }

        int begin = 0;
        int end = barCount - 1;

        IntRef outBeg = new IntRef();
        IntRef outNb = new IntRef();

        MacdCalculator calculator = new MacdCalculator();
        calculator.calculate(begin, end, inClose, inVolume, outBeg, outNb, inOut);

        ArrayList<Double> adjusted = new ArrayList<>();

        // The result is padded with outBeg leading zeros, then the first outNb entries of inOut
        // are appended.
        for (int i = 0; i < outBeg.value; i++) {
            adjusted.add(0.0);
        }

        for (int i = 0; i < outNb.value; i++) {
            adjusted.add(inOut[i]);
        }
        // Reversing puts the newest bar at index 0, matching how getBar is indexed. Example:
        // outBeg 1 and outNb 2 build [0, o0, o1], which becomes [o1, o0, 0].
        Collections.reverse(adjusted);
        this.setObv(adjusted);

        refresh();
    }

    @Override
    public String getLabel(int i, int j, ChartSource quoteSource) {
        return null;
    }

    @Override
    public float getPosition(int index, float size) {
        Number value = (Number)this.getLines().get(index);
        return this.getLsc().toPixel(app.core.NumberUtils.toDouble(value));
    }

    @Override
    public String labelAt(int index) {
        Number value = (Number)this.getLines().get(index);
        return this.valueFormatter.formatCompact(value.doubleValue());
    }

    @Override
    public void onSelectionChanged(int start, int end) {

    }

    @Override
    public void onIndexesReset() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onValueChanged(int i, Object value) {

    }

    @Override
    public void onDrawn(Feed feed, Symbol symbol, int i, int j) {

    }

    @Override
    public void setCc(ChartSource quoteSource) {
        this.chartData = quoteSource;
    }

    @Override
    public void setScale(float scale) {

    }

    @Override
    public void attach(ChartSource quoteSource) {
        // The source is stored here and also handed to the inner chart layers, so both work from
        // the same data.
        super.attach(quoteSource);
        this.setCc(quoteSource);
        this.getChartLayers().attachController(quoteSource);
    }

    @Override
    public void prepareLayout() {
        // Each layout pass recomputes the scale, so a change in frame size updates the bounds,
        // paddings and compact mode.
        super.prepareLayout();
        this.refresh();
    }

    public void refresh() {

        // Nothing is redrawn until a source with at least one bar is attached.
        if (this.getCc() != null && this.getCc().getPriceBars() != null && this.getCc().getPriceBars().getBarCount() > 0) {
            this.updateScale();
            this.getChartLayers().getChartLabel().invalidateLayer();
            this.getChartLayers().getLinesLayer().invalidateLayer();
            this.getVerticalLabels().invalidateLayer();
            this.getObvLayer().relayout();
        }
    }

    public void setChartLayers(BaseChart baseChartLayers) {
        this.chartLayers = baseChartLayers;
    }

    public void setHighlightLabelElements(ArrayList arrayList) {
        this.highlightLabels = arrayList;
    }

    public void setLines(ArrayList arrayList) {
        this.lines = arrayList;
    }

    public void setLinesSmall(ArrayList arrayList) {
        this.linesSmall = arrayList;
    }

    public void setLsc(ChartScale scale) {
        this.lsc = scale;
    }

    public void setObv(ArrayList<Double> arrayList) {
        this.obv = arrayList;
    }

    public void setObvLayer(LineLayer obvLayer) {
        this.obvLayer = obvLayer;
    }
}
