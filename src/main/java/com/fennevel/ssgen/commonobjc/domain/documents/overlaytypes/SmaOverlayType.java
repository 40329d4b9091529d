/*
 * Draws a simple moving average line over the chart. It is built the same way as the EMA overlay,
 * but with MovingAverage as the calculator. It also owns the comma-separated
 * "movingAveragePeriods" property. getPeriods parses that property, and both this overlay's and
 * EmaOverlayType's isValid check their period against it.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import app.chart.LineLayer;
import app.chart.SymbolCache;
import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.Layer;
import app.feed.AppProperties;
import app.feed.ChartSource;
import app.util.ColorUtils;

import app.provider.ViewStateProvider;

import chart.ChartScale;

import app.json.JsonSerializer;

import app.text.StringUtil;

import app.overlay.OverlayType;

import app.indicator.MovingAverage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmaOverlayType extends OverlayType {

	private LineLayer chart;				
	private int period;
	private ChartSource source;

	public SmaOverlayType() {		
		setType("sma");
	}

	/**
	 * Entries are split on commas and trimmed. A non-numeric entry prints a stack trace and is
	 * skipped, and duplicates are kept. Example: "10, x ,20" gives [10, 20].
	 */
	public static ArrayList getPeriods() { 

		String v = getPeriodsSetting();
		String[] s = StringUtil.split(v, ",");
		ArrayList list = new ArrayList(Arrays.asList(s));
		ArrayList nums = new ArrayList();

		for (Object o : list) {
			String st = (String) o;

			try {
				Integer num = Integer.parseInt(st.trim());
				if (num != null) nums.add(num);
			} catch (NumberFormatException e) {				
				e.printStackTrace();
			}		
		}

		return nums; 
	}

	public static String getPeriodsSetting() { 		
		return AppProperties.getStringOrDefault("movingAveragePeriods", "10,15,20,50,100,150,200,500");
	}

	public static void setPeriodsSetting(String v) { AppProperties.setString("movingAveragePeriods", v); }

	public LineLayer getOrCreateChart() { 

		if (getChart() == null) {

			setChart(new LineLayer(ActivityHolder.getActivity()));
			getChart().setChartViewStateProvider(new ViewStateProvider() {

				@Override public app.chart.ChartScale getViewState(LineLayer xyChartContainer) {
					// Returns null until attachSource stores a source.
					if (SmaOverlayType.this.source != null) return SmaOverlayType.this.source.getChartScale();					
					return null;
				}
			});

			SymbolCache ovs = new SymbolCache();
			// The period is read only here, so a later setPeriod needs reset before it takes
			// effect.
			ovs.setCalculator(new MovingAverage(getPeriod()));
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
		// The chart is created first if needed, so binding always targets its SymbolCache.
		SymbolCache ovs = (SymbolCache) getOrCreateChart().getSp();		
		ovs.bindData(src);

		// keep reference to the source for view state
		this.source = src;				
	}

	@Override public String getTitle() { 
		return String.format("%s (%d)", getType().toUpperCase(), getPeriod());
	}

	@Override public void setScale(ChartScale scale) {	getOrCreateChart().setConverter(scale); }
	@Override public String toJson() { return JsonSerializer.serialize(toMap()); }

	/**
	 * Recomputes the series values once both a source and a chart exist.
	 */
	@Override public void onRefresh() { 
		// Nothing is computed until both a source and a chart exist.
		if (this.source != null && getChart() != null) {
			((SymbolCache) getChart().getSp()).computeValues();
		}
	}

	@Override public void loadFromDict(Map m) {

		setColor(ColorUtils.fromNumber(((Number)m.get("color")).intValue()));
		// Any Number is accepted and truncated by intValue. Example: 20.0 becomes 20.
		setPeriod(((Number)m.get("period")).intValue());

	}

	@Override public String getKey() {
		// Example: period 50 gives "sma50".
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
		// Invalidates only an existing chart and never creates one.
		if (getChart() != null) getChart().invalidateLayer2();		
	}

	/* valid only when the period is one of the configured moving average periods */
	@Override public boolean isValid() { 

		// With the default list, period 50 is valid and 30 is not.
		Set<Integer> periods = new HashSet<Integer>(SmaOverlayType.getPeriods());
		return periods.contains(new Integer(getPeriod()));			

	}


}
