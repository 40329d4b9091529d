/*
 * Draws an exponential moving average line over the chart. getOrCreateChart builds a LineLayer
 * lazily and gives it a SymbolCache that computes values with ExponentialMovingAverage. It also
 * gives it a view-state provider that returns the stored source's scale. The period and colour are
 * read only when the layer is created, so changing them takes effect after reset. isValid checks
 * the period against SmaOverlayType's configured period list.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import app.chart.LineLayer;
import app.chart.SymbolCache;
import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.Layer;
import app.core.NumberUtils;
import app.feed.ChartSource;
import app.util.ColorUtils;

import app.provider.ViewStateProvider;

import chart.ChartScale;

import app.json.JsonSerializer;

import app.overlay.OverlayType;

import app.indicator.ExponentialMovingAverage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EmaOverlayType extends OverlayType {

	private LineLayer chart;				
	private ChartSource source;
	private int period;

	public EmaOverlayType() {
		setType("ema");
	}

	/**
	 * setPeriod or setColor called after the layer exists does not reach it until reset clears the
	 * chart.
	 */
	public LineLayer getOrCreateChart() { 

		if (getChart() == null) {

			setChart(new LineLayer(ActivityHolder.getActivity()));
			getChart().setChartViewStateProvider(new ViewStateProvider() {
				@Override public app.chart.ChartScale getViewState(LineLayer xyChartContainer) {
					// Returns null until attachSource stores a source.
					if (EmaOverlayType.this.source != null) return EmaOverlayType.this.source.getChartScale();					
					return null;
				}
			});

			SymbolCache ovs = new SymbolCache();
			ovs.setCalculator(new ExponentialMovingAverage(getPeriod()));
			// After a reset, the stored source is bound right away, so a recreated layer still has
			// data.
			if (this.source != null) ovs.bindData(this.source);
			getChart().setSp(ovs);
			getChart().setColor(getColor());
		}

		return getChart();
	}

	public int getPeriod() { return this.period; }
	public LineLayer getChart() { return this.chart; }

	public void setPeriod(int period) { this.period = period; }
	public void setChart(LineLayer layer) { this.chart = layer; }

	@Override public void attachSource(ChartSource src) {

		// The layer is created first if needed, so binding always targets its SymbolCache.
		SymbolCache source = (SymbolCache) getOrCreateChart().getSp();		
		source.bindData(src);

		// keep reference to the source for view state
		this.source = src;			

	}

	@Override public String getTitle() {
		// Example: period 20 gives "EMA (20)".
		return String.format("%s (%d)", getType().toUpperCase(), getPeriod());
	}

	@Override public void setScale(ChartScale scale) {	getOrCreateChart().setConverter(scale); }
	@Override public String toJson() { return JsonSerializer.serialize(toMap()); }

	/**
	 * Recomputes the series values once both a source and a chart exist.
	 */
	@Override public void onRefresh() { 
		// No computation happens before a source is attached. onRefresh also never creates the
		// chart.
		if (this.source == null) return;
		if (getChart() != null) ((SymbolCache) getChart().getSp()).computeValues();
	}

	@Override public void loadFromDict(Map m) {

		setColor(ColorUtils.fromNumber(((Number)m.get("color")).intValue()));
		// The period must be stored as an Integer, or the cast throws.
		setPeriod(NumberUtils.toInt(((Integer)m.get("period"))));

	}

	@Override public String getKey() {
		return String.format("%s%d", getType(), getPeriod());
	}

	@Override public Layer getLayer() { return getOrCreateChart(); }

	@SuppressWarnings("unchecked")
	@Override public Object toMap() { return CollectionUtils.mapFromPairs(
			this.getType(), "type",
			ColorUtils.toRgba(this.getColor()), "color",
			new Integer(this.getPeriod()), "period");
	}

	@Override public void reset() { this.chart = null; }
	@Override public void refreshLayer() { 
		if (getChart() != null) getChart().invalidateLayer2();
	}

	/* valid only when the period is one of the configured moving average periods */
	@Override public boolean isValid() { 

		// With the default list "10,15,20,50,100,150,200,500", period 20 is valid and 30 is not.
		Set<Integer> periods = new HashSet<Integer>(SmaOverlayType.getPeriods());
		return periods.contains(new Integer(getPeriod()));			

	}


}
