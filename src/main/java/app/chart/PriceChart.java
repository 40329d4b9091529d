/*
 * Builds the price chart view by stacking a candle layer, an optional volume chart, overlay
 * layers, a lines layer, a label and a highlight bar, and it registers itself as a listener on a
 * ChartSource. detach rebuilds that stack from the options document, and refresh removes every
 * sublayer, rebuilds and re-attaches the current source. updateScales sets the price scale from
 * the visible bars' high and low, rebuilds the volume scale when a volume chart exists, then
 * updates candle line prices and overlay layouts. One price scale instance is shared by the
 * candles and every overlay, so changing its range moves all of them together.
 */
package app.chart;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.Layer;
import app.core.Size;
import app.data.ChartOptionsDocument;
import app.feed.AppProperties;
import app.feed.ChartListener;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.PriceBar;
import app.feed.PriceBars;
import app.feed.Symbol;
import app.overlay.OverlayType;
import app.ui.ChartColors;
import chart.ChartScale;

public class PriceChart extends BaseChart implements ChartListener {

	private CandleLayer candles;
    /**
     * Shared with the candle layer in the constructor and with each overlay in detach.
     */
    private chart.ChartScale priceConverter;
	private ChartSource chartController;
	/**
	 * Updated in place by updateBounds and setLastBounds, so this instance is never replaced.
	 */
	private Size lastBounds = new Size(0f, 0f);
	private ArrayList<OverlayType> overlayTypes;
    private VolumeChart volumeChart;

    public PriceChart(Context context) {
		super(context);
		setPriceConverter(new chart.ChartScale());
		setCandles(new CandleLayer(context));
		getCandles().setPriceConverter(getPriceConverter());
        setOverlayTypes(new ArrayList<OverlayType>(10));
	}

	@Override
	public HighlightLayer createHighlightBar() {
		return new OhlcInfoLayer(getContext());
	}
	
	/**
	 * Creates the volume chart only on the first call, but adds it as a layer on every call; up
	 * and down bars get the same colour.
	 */
	public void updateVolumeChart() {
		if (getVolumeChart() == null) {
			setVolumeChart(new VolumeChart(getContext()));
		}
		getVolumeChart().getChartLabel().setLabel(null);
		int color = getResources().getColor(ChartColors.volumeBars);
		getVolumeChart().getVolBars().setDownDayColor(color);
		getVolumeChart().getVolBars().setUpDayColor(color);
		this.addLayer(getVolumeChart());
	}
	
	@Override
	public void detach() {
		super.detach();
    	getChartLabel().setLabel("Price");
    	// The volume chart is added before the candles only when the options document combines
    	// volume with price.
    	if (ChartOptionsDocument.getInstance().isCombineVolumeAndPrice()) {
    		updateVolumeChart();
    	}
    	this.addLayer(getCandles());
    	// Each old overlay's layer is read before dispose and removed afterwards, and only then is
    	// the list replaced with the options document's overlays.
    	for (OverlayType ovl : getOverlayTypes()) {
            Layer line = ovl.getLayer();
            ovl.dispose();
            if (line != null) {
                line.removeFromSuperlayer();
            }
    	}
    	getOverlayTypes().clear();
        getOverlayTypes().addAll(ChartOptionsDocument.getInstance().getOverlays());

        addLayer(getLinesLayer());

    	getChartLabel().clearElements();
    	// Each new overlay gets the current source and the shared price scale before its layer and
    	// label entry are added.
    	for (OverlayType ovl : getOverlayTypes()) {
            ovl.setChartController(chartController);
            ovl.setPriceConverter(getPriceConverter());
            addLayer(ovl.getLayer());
            getChartLabel().addElement(ovl);
    	}
    	addLayer(getChartLabel());
    	addLayer(getHighlightBar());
    	getLinesLayer().setHorizontalLines(getCandles());
	}
	
	public void refresh() {
		List list = getSublayerList();
		// Iterating over a copy keeps the loop independent of the sublayer list that
		// removeFromSuperlayer may change.
		ArrayList copy = new ArrayList(list);
		Iterator i = copy.iterator();
		while (i.hasNext()) {
			Layer l = (Layer)i.next();
			l.removeFromSuperlayer();
		}
		detach();
		ChartSource controller = getChartController();
		// Re-attaching the same source goes through attachController, which removes this listener
		// before adding it again, so it is not registered twice.
		attachController(controller);
		if (controller != null) {
			PriceBars config = controller.getPriceBars();
			if (config != null) {
				// An immediate onRefresh happens only when the source reports its bars as partial.
				if (config.isPartial()) {
					onRefresh();
				}
			}
		}
	}

    @Override
    public void markNeedsLayout() {
        // Scales are recomputed before the base layout is marked, and the volume chart is marked
        // afterwards.
        updateScales();
        super.markNeedsLayout();
        if (getVolumeChart() != null) {
            getVolumeChart().markNeedsLayout();
        }
    }

	@Override
	public void attachController(ChartSource controller) {
		// Unregisters from the previous source first, so only the new source keeps notifying this
		// chart.
		ChartSource currentController = getChartController();
		if (currentController != null) {
			currentController.removeListener(this);
		}
		super.attachController(controller);
		getCandles().attachChartController(controller);
        for (OverlayType tpe : overlayTypes) {
            tpe.setChartController(controller);
        }
		if (controller != null) {
			controller.addListener(this);
		}
		if (getVolumeChart() != null) {
            getVolumeChart().attachController(controller);
        }
		setChartController(controller);
	}
	
	public void setChartController(ChartSource chartAdapter) {
		if (chartAdapter == null) {
			System.out.println();
		}
		// Passing null also unregisters this chart from the source it held.
		if (this.chartController != null && chartAdapter == null) {
			this.chartController.removeListener(this);
		}
		this.chartController = chartAdapter;
	}

	@Override
	public void onDrawn(Feed feed, Symbol symbol, int lastIndex, int freedCount) {
	}
	
	@Override
	public void onClear() {
	}

	@Override
	public void onValueChanged(int index, Object newValue) {
	}

	@Override
	public void onSelectionChanged(int begin, int end) {
	}

	@Override
	public void onSymbolChanged(Symbol symbol, ChartSource source) {
	}

	@Override
	public void onDataChanged(Symbol symbol, ChartSource source) {
	}
	
	@Override
	public void onRefresh() {
		ChartSource chartController = getChartController();
		if (chartController != null) {
			Symbol symbol = chartController.getSymbol();
			if (symbol != null) {
				// The format receives the symbol code plus an extra null argument, which
				// String.format ignores when the pattern has one placeholder, as the default
				// pattern does.
				getChartLabel().setLabel(String.format(AppProperties.getStringOrDefault("pricechart.label", "Price: %s"), symbol.getSymbolCode(), null));
			}
		}
		for (OverlayType ovl : getOverlayTypes()) {
			ovl.refresh();
		}
		// updateBounds runs here, and again inside markNeedsLayout through updateScales.
		updateBounds();
    	markNeedsLayout();
    	getChartLabel().invalidateLayer();
	}
	
	@Override
	public void onIndexesReset() {
	}
	
	public boolean isCompact() {
	    return getFrame().getSize().getHeight() < 100;
	}
	
	/**
	 * Scans bars from max(0, offset) up to offset + width / bar spacing, capped at the bar count:
	 * offset 10, width 300 and spacing 6 scan bars 10 to 59. With no bars scanned, max stays 0 and
	 * min stays Double.MAX_VALUE.
	 */
	public void updateBounds() {
		lastBounds.copyFrom(getFrame().getSize());
		float w = getFrame().getSize().getWidth();
		int fv = (int)getChartController().getChartScale().getOffset();
		double maxPrice = 0;
		double minPrice = Double.MAX_VALUE;
		int v = Math.max(0, fv);
		int count = 0;
		if (chartController != null && chartController.getPriceBars() != null) {
			if (chartController.getPriceBars().getBars() != null) {
				count = (int)Math.min(v + w / chartController.getChartScale().getScaledValue(), chartController.getPriceBars().getBars().size());
			}
		}
		// bars whose high or low strays too far from the close are ignored
		int maxVariance = AppProperties.getInt("maxVariance", 5);
		// A maxVariance of 1 turns the filter off. Otherwise, with close 10 and maxVariance 5, a
		// high of 60 is ignored (not below 50) and a low of 1 is ignored (not above 2). Infinite
		// highs and non-positive lows are always skipped.
		for (;v < count; v++) {
			PriceBar bar = (PriceBar) chartController.getPriceBars().getBars().get(v);
			if (bar.getHigh() > maxPrice && !Double.isInfinite(bar.getHigh())) {
				if (maxVariance == 1) {
					maxPrice = bar.getHigh();
				} else {
					if (bar.getHigh() < maxVariance * bar.getClose()) {
						maxPrice = bar.getHigh();
					}
				}
			}
			if (bar.getLow() < minPrice && bar.getLow() > 0) {
				if (maxVariance == 1) {
					minPrice = bar.getLow();
				} else {
					if (bar.getLow() > bar.getClose() / maxVariance) {
						minPrice = bar.getLow();
					}
				}
			}
		}
		// Written to the shared scale, so candles and overlays pick up the new range.
		this.priceConverter.setMinValue(minPrice);
		this.priceConverter.setMaxValue(maxPrice);
	}
	
	public void updateScales() {
		// Without bars the scales keep their previous ranges and nothing downstream is updated.
		if (chartController == null || chartController.getPriceBars() == null || chartController.getPriceBars().getBars() == null) {
			return;
		}
		updateBounds();
        priceConverter.setHeight((int) getFrame().getSize().getHeight());
	    // A compact chart gets an offset of 2 and a left padding of 2; otherwise 5 and 40.
	    getPriceConverter().setOffset(isCompact() ? 2 : 5);

        getPriceConverter().setLeftPadding(!isCompact() ? 40 : 2);
	    priceConverter.updateLayout();

		if (getVolumeChart() != null) {
			// A new volume scale is built on every call and handed to the volume bars below. Its
			// range runs from 0 to the largest volume among visible bars, for example 0 to 1200
			// when the visible volumes are 800 and 1200.
			setVolumeConverter(new chart.ChartScale());
			long volMax = 0;
			int count = chartController.getPriceBars().getBarCount();
			if (count > 0) {
				int n = ChartMath.computeCount(getFrame().getSize().getWidth(), chartController.getChartScale().getScaledValue(), chartController.getChartScale().getOffset());
				int v = Math.max(0, (int)getChartController().getChartScale().getOffset());
				int count2 = v + n;
				// The loop covers the same visible window as the price scan, from max(0, offset)
				// for n bars, stopping at the end of the bar list.
				for (;v < count2; v++) {
					if (v >= chartController.getPriceBars().getBars().size()) {
						break;
					}
					PriceBar bar = (PriceBar) chartController.getPriceBars().getBars().get(v);
					if (bar.getVolume() > volMax) {
						volMax = bar.getVolume();
					}
				}
			}
			getVolumeConverter().setMinValue(0);
			getVolumeConverter().setMaxValue(volMax);
			getVolumeConverter().setOffset(!isCompact() ? 10 : 0);
			getVolumeConverter().setLeftPadding((int) (getFrame().getSize().getHeight() / 2));
			getVolumeConverter().setHeight((int) (getFrame().getSize().getHeight() - 2.0f));
			getVolumeConverter().updateLayout();
			getVolumeChart().getVolBars().setVolumeConverter(getVolumeConverter());
            getVolumeChart().getVolBars().markNeedsLayout();
            getVolumeChart().getVolBars().invalidateLayer();
		}
		// Candle line prices and overlay layouts are refreshed only after the price scale has its
		// new range and layout.
		getCandles().updateLinePrices();
		for (OverlayType ovl : getOverlayTypes()) {
			ovl.updateLayout();
		}
	}

	public void setCandles(CandleLayer candles) {
		this.candles = candles;
	}
	
	public CandleLayer getCandles() {
		return candles;
	}

    @Override
    protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
    	// Disposes overlays and removes their layers as detach does, but keeps the overlay list
    	// itself.
    	for (OverlayType ovl : getOverlayTypes()) {
            Layer line = ovl.getLayer();
            ovl.dispose();
            if (line != null) {
                line.removeFromSuperlayer();
            }
    	}
		super.onDetachedFromWindow();
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (getVolumeChart() != null) {
			getVolumeChart().invalidateLayer();
		}
		
		// Scales are recomputed only when the layout bounds changed, while the volume chart is
		// invalidated on every layout.
		if (changed) {
			updateScales();
		}
	}

	public chart.ChartScale getPriceConverter() {
		return priceConverter;
	}

	public void setPriceConverter(chart.ChartScale priceConverter) {
		this.priceConverter = priceConverter;
	}
	
	public ChartSource getChartController() {
		return chartController;
	}

    @Override
    public void addSublayer(Layer layer) {
        super.addSublayer(layer);
    }

	@Override
	public void onDataSetApplied(ChartSource adapter) {
	}

	@Override
	public void onReset() {
	}

	public Size getLastBounds() {
		return lastBounds;
	}

	public void setLastBounds(Size lastBounds) {
		// Copies into the existing Size, so the caller's object is not kept.
		this.lastBounds.copyFrom(lastBounds);
	}

	public ArrayList<OverlayType> getOverlayTypes() {
		return overlayTypes;
	}

	public void setOverlayTypes(ArrayList<OverlayType> overlayTypes) {
		this.overlayTypes = overlayTypes;
	}

	public VolumeChart getVolumeChart() {
		return volumeChart;
	}

	public void setVolumeChart(VolumeChart volumeChart) {
		this.volumeChart = volumeChart;
	}
	
	public chart.ChartScale getVolumeConverter() {
		return volumeConverter;
	}

	public void setVolumeConverter(chart.ChartScale volumeConverter) {
		this.volumeConverter = volumeConverter;
	}

	private chart.ChartScale volumeConverter;
	
}
