/*
 * Draws a Parabolic SAR overlay through a HistogramLayer that uses a ShapeRenderer. The multiplier
 * comes from properties in the constructor and again in isValid. Each onRefresh recomputes the
 * values with ParabolicSarCalculator over the source's bars, then hands both the bars and a
 * ListValueSource of results to the renderer. As a PointDrawer it also draws a pair of coloured
 * markers beside a given point.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import app.chart.HistogramLayer;
import app.chart.LineLayer;
import app.chart.ListValueSource;
import app.chart.PointDrawer;
import app.chart.ShapeRenderer;
import app.chart.ui.DensityUtil;
import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.Layer;
import app.core.NumberUtils;
import app.core.PaintContext;
import app.core.Point;
import app.feed.AppProperties;
import app.feed.ChartSource;
import app.util.CalendarHolder;
import app.util.ColorUtils;

import chart.ChartScale;

import app.provider.ViewStateProvider;

import app.json.JsonSerializer;

import app.overlay.OverlayType;

import app.indicator.ParabolicSarCalculator;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

public class ParabolicSarOverlayType extends OverlayType implements PointDrawer {

	private HistogramLayer renderer;
	private ChartSource source;
	private Number multiplier;

	public ParabolicSarOverlayType() {

		setType("psar");
		loadSettings();
		// The colour is set after loadSettings, and loadFromDict can replace it later.
		setColor(ColorUtils.argbFromDoubles(1.0, 0.0, 0.0, 1.0));

	}

	/**
	 * The user key "psarMultiplier" falls back to the ".default" key, which falls back to "0.02".
	 */
	public static String getDefaultMultiplier() { return AppProperties.getStringOrDefault("psarMultiplier.default", "0.02");	}
	public static String getMultiplierSetting() { return AppProperties.getStringOrDefault("psarMultiplier", ParabolicSarOverlayType.getDefaultMultiplier()); }	
	public static void setMultiplierSetting(String mult) { AppProperties.setString("psarMultiplier", mult); }


	public ChartSource getSource() { return this.source; }
	public HistogramLayer getRenderer() { 
		if (this.renderer == null) {
			this.renderer = new HistogramLayer(ActivityHolder.getActivity());
			this.renderer.setRenderer(new ShapeRenderer());
			// The scale comes from the stored source, and is null until attachSource sets it.
			this.renderer.setChartViewStateProvider(new ViewStateProvider() {

				@Override public app.chart.ChartScale getViewState(LineLayer xyChartContainer) {
					if (getSource() != null) return getSource().getChartScale();
					return null;
				}
			});
		}

		return this.renderer;
	}


	public Number getMultiplier() { return this.multiplier; } 
	public void setSource(ChartSource src) { this.source = src; }
	public void setMultiplier(Number multiplier) { this.multiplier = multiplier; }

	/**
	 * Unlike the Bollinger overlay, a failed parse keeps the hard-coded 0.02 and does not re-parse
	 * the default string. Example: "abc" leads to Double 0.02.
	 */
	public void loadSettings() {

		// defaults: multiplier 0.02
		Locale locale = CalendarHolder.getLocale();
		NumberFormat nf = NumberFormat.getInstance(locale);

		// load multiplier setting
		double multiplier = 0.02;
		String multiplierSetting = AppProperties.getStringOrDefault("psarMultiplier", getDefaultMultiplier());
		try { multiplier = nf.parse(multiplierSetting).doubleValue(); } catch (Throwable t) {}
		// The value is always stored as a Double here, while loadFromDict may store any Number.
		setMultiplier(multiplier);

	}

	/**
	 * Draws a negative and a positive marker offset from the given point.
	 */
	@Override public void draw(Point landingPoint, PaintContext rc) {

		// A new ShapeRenderer is made on each call. The first marker uses the negative colour at
		// x+4dp, y+1dp. The second uses the positive colour at x+8dp, y-1dp.
		ShapeRenderer sr = new ShapeRenderer();
		rc.setFillColor(HistogramLayer.getNegativeColor());
		sr.draw(new Point(landingPoint.getX() + DensityUtil.dpToPx(4f), landingPoint.getY() + DensityUtil.dpToPx(1f)), rc);

		rc.setFillColor(HistogramLayer.getPositiveColor());
		sr.draw(new Point(landingPoint.getX() + DensityUtil.dpToPx(8f), landingPoint.getY() - DensityUtil.dpToPx(1f)), rc);

	};

	@Override public void attachSource(ChartSource src) { setSource(src); }
	/**
	 * Example: multiplier 0.02 gives "PSAR (0.02)".
	 */
	@Override public String getTitle() { return String.format("PSAR (%.2f)", NumberUtils.toDouble(getMultiplier())); }
	@Override public void setScale(ChartScale scale) {	getRenderer().setConverter(scale); }
	@Override public String toJson() { return JsonSerializer.serialize(toMap()); }

	/**
	 * Recomputes the SAR values from the source's bars.
	 */
	@Override public void onRefresh() { 

		ChartSource src = getSource();
		if (src == null) return;

		ParabolicSarCalculator c = new ParabolicSarCalculator();
		ListValueSource vs = new ListValueSource();

		// Values are recomputed in full on each refresh, not updated incrementally.
		vs.setValues(c.calculate(src.getPriceBars(), NumberUtils.toDouble(getMultiplier())));

		HistogramLayer r = getRenderer();

		r.setBars(src.getPriceBars());
		r.setColor(this.getColor());
		r.setSp(vs);
	}

	@SuppressWarnings("rawtypes")
	@Override public void loadFromDict(Map m) {

		setColor(ColorUtils.fromNumber(((Number)m.get("color")).intValue()));
		setMultiplier((Number)m.get("multiplier"));

	}

	@Override public String getKey() {
		// Example: Double 0.02 gives "psar0.02".
		return String.format("%s%s", getType(), getMultiplier());
	}

	@Override public Layer getLayer() { return getRenderer(); }

	@SuppressWarnings("unchecked")
	@Override public Object toMap() { return CollectionUtils.mapFromPairs(	              
			this.getType(), "type",
			ColorUtils.toRgba(this.getColor()), "color",
			this.getMultiplier(), "multiplier");
	}

	@Override public void reset() { this.renderer = null; }
	@Override public void refreshLayer() { getRenderer().invalidateLayer2(); }

	@Override public boolean isValid() { 

		// Reloads the multiplier from properties, replacing one set by loadFromDict, and then
		// reports true.
		loadSettings();

		return true;
	}



}
