/*
 * Defines a Bollinger Bands chart overlay whose period and multiplier are read from application
 * properties. The constructor and isValid both call loadSettings, so a period or multiplier set
 * through the setters or loadFromDict is replaced on the next isValid call. attachSource hands the
 * chart source to a band layer that is created lazily. onRefresh feeds closing prices into a fresh
 * Calculator and pushes the upper, middle and lower lists plus the overlay colour into that layer.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import app.chart.BollingerBandsLayer;
import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.Layer;
import app.core.NumberUtils;
import app.feed.AppProperties;
import app.feed.ChartSource;
import app.util.CalendarHolder;
import app.util.ColorUtils;

import chart.ChartScale;

import app.json.JsonSerializer;

import app.overlay.OverlayType;

import app.indicator.Calculator;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BollingerBandsOverlayType extends OverlayType {

	private BollingerBandsLayer series;	
	private ChartSource source;
	private Number multiplier;
	private int period;
	
	/**
	 * Each value is looked up in this order: the user key, then the ".default" key, then the
	 * literal string. The literal is used only when neither key is stored.
	 */
	public static String getDefaultMultiplier() { return AppProperties.getStringOrDefault("bbandsMultiplier.default", "2.0");	}
	public static String getDefaultPeriod() { return AppProperties.getStringOrDefault("bbandsPeriod.default", "20"); }

	public static String getMultiplierSetting() { return AppProperties.getStringOrDefault("bbandsMultiplier", BollingerBandsOverlayType.getDefaultMultiplier()); }	
	public static String getPeriodSetting() { return AppProperties.getStringOrDefault("bbandsPeriod", BollingerBandsOverlayType.getDefaultPeriod()); }
	
	/**
	 * These setters store the raw text. It is parsed only later, in loadSettings, using the
	 * calendar locale's NumberFormat.
	 */
	public static void setMultiplierSetting(String mult) { AppProperties.setString("bbandsMultiplier", mult); }
	public static void setPeriodSetting(String period) { AppProperties.setString("bbandsPeriod", period); }



	public BollingerBandsOverlayType() {
		setType("bbands");
		loadSettings();
	}

	public ChartSource getSource() { return this.source; }
	public BollingerBandsLayer getSeries() {

		// The layer is built on first use and again after reset clears it. Only attachSource calls
		// setCc on it.
		if (this.series==null) this.series = new BollingerBandsLayer(ActivityHolder.getActivity());
		return this.series;
	}
	public Number getMultiplier() { return this.multiplier; } 
	public int getPeriod() { return this.period; }
	
	public void setSource(ChartSource src) { this.source = src; }
	public void setMultiplier(Number multiplier) { this.multiplier = multiplier; }
	public void setPeriod(int period) { this.period = period; }
	
	
	/**
	 * A stored setting that fails to parse is ignored and the default string is parsed instead.
	 * Only a failing default escapes, wrapped in RuntimeException. Example: if bbandsPeriod holds
	 * "abc", parse throws, period stays null, and "20" yields 20.
	 */
	public void loadSettings() {

		try {
			
			Locale locale = CalendarHolder.getLocale();
			NumberFormat nf = NumberFormat.getInstance(locale);
			
			String periodDefaultSetting = BollingerBandsOverlayType.getDefaultPeriod();
			String periodSetting = BollingerBandsOverlayType.getPeriodSetting();
			
			Number period = null;
			Number multiplier = null;
			
			try { period = nf.parse(periodSetting); } catch (Throwable t) {}

			if (period == null) period = nf.parse(periodDefaultSetting);
			
			String multiplierDefaultSetting = BollingerBandsOverlayType.getDefaultMultiplier();
			String multiplierSetting = BollingerBandsOverlayType.getMultiplierSetting();
			
			try { multiplier = nf.parse(multiplierSetting); } catch (Throwable t) {}
			if (multiplier == null) multiplier = nf.parse(multiplierDefaultSetting);

			// NumberFormat.parse returns a Long for integral text, so the default "2.0" is stored
			// as Long 2, not as a Double.
			setPeriod(NumberUtils.toInt(period));
			setMultiplier(multiplier);
			
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	@Override public void attachSource(ChartSource src) { 
		getSeries().setCc(src);
		setSource(src);
		
	}

	@Override public String getTitle() {
		// Example: period 20 and multiplier 2 give "BB (20, 2.0)".
		return String.format("BB (%d, %.1f)", getPeriod(), NumberUtils.toDouble(getMultiplier()));
	}

	@Override public void setScale(ChartScale scale) {	getSeries().setConverter(scale); }
	@Override public String toJson() { return JsonSerializer.serialize(toMap()); }

	/**
	 * Recomputes the upper, middle and lower bands from the source's bars,
	 * walking them from the last one back to the first.
	 */
	@Override public void onRefresh() {

		ChartSource src = getSource();
		// Without a source or bars the layer keeps the lists from the previous refresh.
		if (src == null || src.getPriceBars() == null) return;

		List upperBandList = new ArrayList(10);
		List centralBandList = new ArrayList(10);
		List lowerBandList = new ArrayList(10);

		// A new Calculator is made on each refresh, so no running state carries over between
		// refreshes.
		Calculator c = new Calculator(getPeriod(), NumberUtils.toDouble(getMultiplier()));
		c.reset();

		for (int i = 0; i<src.getPriceBars().getBarCount(); i++) {

			// Bars are fed newest first. With 5 bars, i=0 reads bar 4 and i=4 reads bar 0.
			c.add(src.getPriceBars().getBar(src.getPriceBars().getBarCount() - 1 - i).getClose());

			// Entries start only once i exceeds the warm-up count. If getWarmup returned 19, 100
			// bars would give 80 entries in each list, all ordered from the newest bar backward.
			if (i > c.getWarmup()) {
				upperBandList.add(new Double(c.getUpper()));
				centralBandList.add(new Double(c.getMid()));
				lowerBandList.add(new Double(c.getLower()));
			}

		}

		getSeries().setBandsColor(getColor());		
		getSeries().setColor(getColor());
		getSeries().setUpper(upperBandList);
		getSeries().setLower(lowerBandList);
		getSeries().setMid(centralBandList);

	};

	@SuppressWarnings("rawtypes")
	@Override public void loadFromDict(Map m) {

		// The map must hold a Number under "color", an Integer under "period" and a Number under
		// "multiplier". A missing color or period throws on unboxing.
		setColor(ColorUtils.fromNumber(((Number)m.get("color")).intValue()));
		setPeriod((Integer)m.get("period"));
		setMultiplier((Number)m.get("multiplier"));

	}

	@Override public String getKey() {
		// Example: type "bbands", period 20 and multiplier Long 2 give "bbands20,2".
		return String.format("%s%d,%s", getType(), getPeriod(), getMultiplier());
	}
	
	@Override public Layer getLayer() { return getSeries(); }
	
	/**
	 * Arguments alternate between the value and its key name.
	 */
	@SuppressWarnings("unchecked")
	@Override public Object toMap() { return CollectionUtils.mapFromPairs(	              
			this.getType(), "type",
			ColorUtils.toRgba(this.getColor()), "color",
			new Integer(this.getPeriod()), "period",
			this.getMultiplier(), "multiplier");
	}

	@Override public void reset() { this.series = null; }
	@Override public void refreshLayer() { getSeries().refresh(); }

	@Override public boolean isValid() { 
		
		// Overwrites period and multiplier from properties, then reports true unless loadSettings
		// throws.
		loadSettings();
		
		return true;
	}

}
