/*
 * Computes RSI from the source's closing prices and shows it as a line in an inner BaseChart, with
 * reference levels and value labels. The same object also provides the line values (size,
 * valueAt), the levels for the horizontal lines and vertical labels (getCount, labelAt,
 * getPosition), and the highlight label text (getLabel). onRefresh rebuilds the series and
 * updateLayers rescales and redraws. Both use the source given to attach, so attach must come
 * first. Which reference levels are used depends on the inner chart's height, so row indexes
 * follow the current compact state.
 */
package app.chart;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.indicator.IntRef;
import app.indicator.MacdCalculator;
import app.core.NumberUtils;
import app.feed.AppProperties;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.Symbol;
import app.ui.ChartColors;
import app.provider.ViewStateProvider;
import chart.ChartScale;

public class RsiChart extends ChartLayerBase implements ValueAxis, ValueSource, LabelProvider {

	private BaseChart chartLayers;
	private LineLayer rsiLineLayer;
	/**
	 * Built in onRefresh; index 0 may hold padding zeros or computed values depending on the
	 * output counts (see onRefresh).
	 */
	private ArrayList<Double> rsi;
	private ChartSource chartController;
	private int timePeriod;
	/**
	 * Reference levels for a full-height chart; rsiLinesSmall holds the fewer levels used when
	 * compact.
	 */
	private ArrayList rsiLines;
	private ArrayList rsiLinesSmall;
	private ChartScale converter;
	/**
	 * Formats level and value labels with at most one fraction digit.
	 */
	private DecimalFormat format;

	@Override
	public void onRefresh() {
		// Only the source and the bar count are checked here; getPriceBars itself must not be
		// null.
		if (getCc() == null || getCc().getPriceBars().getBarCount() <= 0) {
			setRsi(new ArrayList<Double>());
		} else {
		    int count = getCc().getPriceBars().getBarCount();
            double ppricein[] = new double[count];
            double ppriceout[] = new double[count];

		    for (int i = 0; i < count; i++) {
		        // Closes are passed in reverse bar order: input 0 is the last bar.
		        ppricein[i] = getCc().getPriceBars().getBar(count - i - 1).getClose();
		        ppriceout[i] = 0;
		    }
		    IntRef outbegIdx = new IntRef();
		    IntRef outnbElement = new IntRef();
		    MacdCalculator calc = new MacdCalculator();
		    calc.computeRsi(0, count - 1, ppricein, getTimePeriod(), outbegIdx, outnbElement, ppriceout);
		    ArrayList rsiValues = new ArrayList();
		    // pad the bars before the first computed value with zeros
		    for (int i = 0; i < outbegIdx.value; i++) {
		        rsiValues.add(Double.valueOf(0));
		    }
		    for (int i = 0; i < outnbElement.value; i++) {
                // Keeps reads within the output array, whose length is the bar count.
                if (i >= count) {
                    break;
                }
                double value = ppriceout[i];
		        rsiValues.add(Double.valueOf(value));
		    }
		    Collections.reverse(rsiValues);
            setRsi(rsiValues);
		}
        updateLayers();
	}
	
	@Override
	public void onDrawn(Feed feed, Symbol symbol,
			int lastIndex, int freedCount) {
	}
	
	@Override
	public void onIndexesReset() {
	}

	@Override
	public void onSelectionChanged(int first, int count) {
	}
	
	@Override
	public void onValueChanged(int row, Object newValue) {
	}
	
	@Override
	public void onReset() {
	}

	public boolean isCompact() {
	    // Compactness comes from the inner chart's height compared with the default spacing.
	    return getChartLayers().getFrame().getSize().getHeight() < ChartMath.getDefaultSpacing();
	}

	public void updateTitle() {
		getChartLayers().getChartLabel().setLabel(String.format("RSI (%s)", new Integer(getTimePeriod())));
	}
	
	@Override
	public void setScale(float scale) {
	}

	public RsiChart(Context context) {
		super(context);
		// The period comes from a property, defaulting to 14.
		int timePeriod = NumberUtils.parseInt(AppProperties.getStringOrDefault("rsiPeriod.setting", "14"));
		setTimePeriod(timePeriod);
		setRsi(new ArrayList<Double>());
		setRsiLines(new ArrayList<Integer>(Arrays.asList(new Integer[] { 30, 50, 70 })));
		setRsiLinesSmall(new ArrayList<Integer>(Arrays.asList(new Integer[] { 30, 70 })));
		setFormat(new DecimalFormat());
		getFormat().setMaximumFractionDigits(1);
		setLsc(new ChartScale());
		// This object supplies the vertical labels, the horizontal lines and the highlight label
		// text.
		getVerticalLabels().setProvider(this);
		setChartLayers(new BaseChart(context));
		updateTitle();
		this.getChartLayers().getLinesLayer().setHorizontalLines(this);
		this.getChartLayers().getHighlightBar().getHighlightLabel().setLabelDelegate(this);
		setMainLayer(getChartLayers());
		// Layers are added as the RSI line, then the lines layer, label and highlight bar.
		this.getChartLayers().addLayer(createRsiLineLayer());
		this.getChartLayers().addLayer(getChartLayers().getLinesLayer());
		this.getChartLayers().addLayer(getChartLayers().getChartLabel());
		this.getChartLayers().addLayer(getChartLayers().getHighlightBar());
	}

	public LineLayer createRsiLineLayer() {
		setRsiLineLayer(new LineLayer(getContext()));
		getRsiLineLayer().setChartViewStateProvider(new ViewStateProvider() {
			@Override
			public app.chart.ChartScale getViewState(LineLayer line) {
				ChartSource chartSource = RsiChart.this.getCc();
				if (chartSource != null) {
					return chartSource.getChartScale();
				}
				return null;
			}
		});
		getRsiLineLayer().setSp(this);
		getRsiLineLayer().setColor(getResources().getColor(ChartColors.rsiLine));
		// The line layer shares this chart's scale, so updateScale moves the line too.
		getRsiLineLayer().setConverter(getLsc());
		return getRsiLineLayer();
	}

	@Override
	public int size() {
		return getRsi().size();
	}

    @Override
    public void prepareLayout() {
        super.prepareLayout();
        updateLayers();
    }

	@Override
	public String labelAt(int row) {
		// The row must be below getCount under the same compact state: normal has rows 0 to 2 and
		// compact has rows 0 to 1.
		Number line = (Number)getRsiLines().get(row);
		return getFormat().format(line);
	}

	@Override
	public int getCount() {
		return getRsiLines().size();
	}

	/**
	 * With no bars the range is 0 to 100. With data it starts at 50 to 50, so 50 always stays
	 * inside, and widens to each value from index max(0, offset) below both n and the list size.
	 * For example, values 40 and 65 give 40 to 65.
	 */
	public void updateScale() {
		int n = ChartMath.computeCount(getChartLayers().getFrame().getSize().getWidth(),
				getCc().getChartScale().getScaledValue(), getCc().getChartScale().getOffset());
		double min = 0;
		double max = 100;
		if (getCc().getPriceBars().getBarCount() > 0) {
			if (getRsi() != null) {
				min = 50;
				max = 50;
				ArrayList<Double> data = getRsi();
				int size = data.size();
				int v = Math.max(0, (int) getCc().getChartScale().getOffset());
				int count = n;
				for (; v < count; v++) {
					if (v >= size) {
						break;
					}
					Double row = data.get(v);
					double value = NumberUtils.toDouble(row);
					max = Math.max(value, max);
					min = Math.min(value, min);
				}
			}
		}
		getLsc().setMinValue(min);
		getLsc().setMaxValue(max);
		// A compact chart gets an offset of 2 and a left padding of 2; otherwise 10 and 10.
		getLsc().setOffset(isCompact() ? 2 : 10);
		getLsc().setLeftPadding(!isCompact() ? 10 : 2);
		// Height comes from this layer's frame, while compactness is judged on the inner chart's
		// frame.
		getLsc().setHeight((int) (getFrame().getSize().getHeight() - 2.0f));
		getLsc().updateLayout();
	}

	@Override
	public void setCc(ChartSource cc) {
		this.chartController = cc;
	}

	@Override
	public double valueAt(int index) {
		// Indexes past the end return 0, the same value used for padding.
		if (getRsi().size() > index) {
			return NumberUtils.toDouble(getRsi().get(index));
		}
		return 0;
	}

	@Override
	public void attach(ChartSource cc) {
		super.attach(cc);
		setCc(cc);
		// The inner chart attaches too, so its label, lines and highlight bar use the same source.
		getChartLayers().attachController(cc);
	}

	public void updateLayers() {
		// Nothing is rescaled or redrawn until the source has bars.
		if (getCc() != null && getCc().getPriceBars() != null) {
			if (getCc().getPriceBars().getBarCount() > 0) {
				updateScale();
				getChartLayers().getChartLabel().invalidateLayer();
				getChartLayers().getLinesLayer().invalidateLayer();
				getVerticalLabels().invalidateLayer();
				getRsiLineLayer().invalidateLayer2();
			}
		}
	}

	@Override
	public void onClear() {
	}

    @Override
    public ChartSource getCc() {
		return chartController;
	}

	public BaseChart getChartLayers() {
		return chartLayers;
	}

	public void setChartLayers(BaseChart chartLayers) {
		this.chartLayers = chartLayers;
	}

	public DecimalFormat getFormat() {
		return format;
	}

	public void setFormat(DecimalFormat format) {
		this.format = format;
	}

	public ChartScale getLsc() {
		return converter;
	}

	public void setLsc(ChartScale converter) {
		this.converter = converter;
	}

	public ArrayList<Double> getRsi() {
		return rsi;
	}

	public void setRsi(ArrayList<Double> rsi) {
		this.rsi = rsi;
	}

    public LineLayer getRsiLineLayer() {
        return rsiLineLayer;
    }

    public void setRsiLineLayer(LineLayer rsiLineLayer) {
        this.rsiLineLayer = rsiLineLayer;
    }

    public int getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(int timePeriod) {
        this.timePeriod = timePeriod;
    }

    public ArrayList getRsiLines() {
		return isCompact() ? getRsiLinesSmall() : rsiLines;
	}

	public void setRsiLines(ArrayList rsiLines) {
		this.rsiLines = rsiLines;
	}

	public ArrayList getRsiLinesSmall() {
		return rsiLinesSmall;
	}

	public void setRsiLinesSmall(ArrayList rsiLinesSmall) {
		this.rsiLinesSmall = rsiLinesSmall;
	}

	@Override
	public float getPosition(int row, float value) {
		// The value argument is ignored; the pixel comes from the reference level at this row.
		Number line = (Number)getRsiLines().get(row);
		return getLsc().toPixel(NumberUtils.toDouble(line));
	}

	@Override
	public String getLabel(int row, int itemIdx, ChartSource cc) {
		// Formats the RSI value at row; itemIdx and cc are ignored.
		return getFormat().format(new Double(valueAt(row)));
	}

}
