/*
 * Draws a horizontal line at the average price of a position in the selected symbol, and uses the
 * position's group label as the overlay title. findLinePosition runs from three places: onRefresh,
 * onDataChanged from the chart source this overlay listens to, and TradesChangedNotification
 * events. Those events arrive through TradesChangedListener, which posts a RefreshRunnable to the
 * UI thread. attachSource moves the chart listener to the new source and replaces the event bus
 * subscription.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import android.util.Log;
import android.view.ViewParent;

import app.chart.BaseChart;
import app.chart.HorizontalLineLayer;
import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.EventBus;
import app.core.Layer;
import app.core.Listener;
import app.feed.ChartListener;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.SelectionHolder;
import app.feed.Symbol;
import app.ui2.SymbolGroup;
import app.ui2.Trade;
import app.util.ColorUtils;

import chart.ChartScale;

import app.overlay.OverlayType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BookValueLineOverlayType extends OverlayType implements ChartListener {

	private HorizontalLineLayer line;
	private ChartSource source;
	private Listener tradesChangedListener;
	private String label;

	public BookValueLineOverlayType() {
		setType("bookvalueline");
	}

	/**
	 * A null holder or a null selected symbol returns before the line or label are touched, so the
	 * previous position stays.
	 */
	public void findLinePosition(SelectionHolder p) {
		if (p == null) {
			return;
		}

		Symbol aSymbol = p.getSelectedSymbol();
		if (aSymbol==null) return;

		/* Look for the selected group with positions or, failing that,
		 * any group where the given symbol has a position.
		 */
		HashMap<?, SymbolGroup> map = aSymbol.getGroupTrades();
		// A missing map is only logged. The code continues, nothing is found, and the line is
		// cleared below.
		if (map == null) {
			Log.i("BookValueLineOT", "findLinePosition: missing groupTrades " + aSymbol);
		}

		SymbolGroup foundGroup = null;

		if (map != null) {

			Collection<SymbolGroup> groups = map.values();

			// A group qualifies only if its group is set, its id equals the selected portfolio's
			// group id, and it has positions. The first match in HashMap iteration order wins, and
			// that order is not defined.
			if (p.getPortfolio() != null) {
				// find the selected group from the map
				for (SymbolGroup g : groups) {
					if ((g.getGroup() != null) && (g.getGroup().getGroupId() == p.getPortfolio().getGroupId()) && (g.hasPositions())) {
						foundGroup = g;
						break;
					}
				}
			}

			if (foundGroup == null) {
				// try to find any group with a position
				for (SymbolGroup g : groups) {
					if (g.hasPositions()) {
						foundGroup = g;
						break;
					}
				}
			}
		}


		// Position and label are cleared first. A group with neither long nor short positions
		// therefore leaves a null position and a null title.
		getLine().setLineLogicalPosition(null);
		this.setLabel(null);

		if (foundGroup != null) {
			// Long lots take precedence over short lots when a group holds both.
			if (foundGroup.hasLongPositions()) {

				double n = foundGroup.getLongLots().getAveragePriceAt(aSymbol.getPrice());
				getLine().setLineLogicalPosition(new Double(n));
				this.setLabel(foundGroup.getPositionLabel());
			} else if (foundGroup.hasShortPositions()) {

				double n = foundGroup.getShortLots().getAveragePriceAt(aSymbol.getPrice());
				getLine().setLineLogicalPosition(new Double(n));
				this.setLabel(foundGroup.getPositionLabel());
			}

			// When no group is found the line itself is not invalidated here. Only the chart label
			// below is redrawn.
			getLine().invalidateLayer();
		}

		ViewParent o = getLine().getParent();
		// The chart label is redrawn so that getTitle's new label appears.
		if (o instanceof BaseChart) {

			BaseChart c = (BaseChart) o;
			c.getChartLabel().invalidateLayer();
		}

	}

	public ChartSource getSource() {
		return this.source;
	}

	public HorizontalLineLayer getLine() {
		if (this.line == null) {
			this.line = new HorizontalLineLayer(ActivityHolder.getActivity());
			// The colour is read once at creation, and getColor returns a fixed value.
			this.line.setColor(getColor());
		}
		return this.line;
	}

	public String getLabel() {
		return this.label;
	}

	public Listener getListener() {
		return this.tradesChangedListener;
	}

	/**
	 * This only unsubscribes the current listener from the bus. attachSource makes the new
	 * subscription right after calling it.
	 */
	public void registerTradesListener() {
		if (getListener() != null) {
			EventBus.getInstance().unsubscribe(getListener(), "TradesChangedNotification", Trade.class);
		}
	}

	public void setSource(ChartSource src) {		
		this.source = src;
	}

	public void setLabel(String s) {
		this.label = s;
	}
	
	public void setListener(Listener l) {
		this.tradesChangedListener = l;
	}

	@Override public void attachSource(ChartSource src) {

		if (this.source != null) {
			// Detaching from the old source stops its onDataChanged callbacks from reaching this
			// overlay.
			this.source.removeListener(this);
		}

		setSource(src);

		if (this.source != null) {
			this.source.addListener(this);
		}

		registerTradesListener();

		// The listener keeps the source as it is at this moment, and RefreshRunnable reads that
		// captured source.
		Listener l = new TradesChangedListener(this, this.source);

		setListener(l);
		EventBus.getInstance().subscribe("TradesChangedNotification", Trade.class, null, l);
	}

	@Override public void onDataSetApplied(ChartSource src) {}
	@Override public void onReset() {}
	@Override public void onValueChanged(int index, Object newValue) {}
	@Override public void onSymbolChanged(Symbol symbol, ChartSource source) {}
	@Override public void onClear() {}

	/**
	 * Uses the source passed in, not the stored one.
	 */
	@Override public void onDataChanged(Symbol s, ChartSource src) {
		getLine().setLineLogicalPosition(null);
		findLinePosition(src.getSelection());
	};


	@Override public void onIndexesReset() {}

	@Override public String getTitle() {
		return (getLabel() != null) ? String.format("%s", getLabel()) : null;
	}

	@Override public void setScale(ChartScale scale) {
		getLine().setLsc(scale);
	}

	/**
	 * Nothing is restored from the map. toMap writes only the type and the fixed colour.
	 */
	@Override public void loadFromDict(Map m) {
		/* not supported */		
	}

	@Override public String getKey() {
		// Every instance returns the same key.
		return "BookValueLineOverlayType";
	}

	@Override public Layer getLayer() { return getLine(); }


	/**
	 * Repositions the line for the source's current selection.
	 */
	@Override public void onRefresh() { 
		ChartSource src = getSource();
		if (src != null) findLinePosition(src.getSelection());
	}

	@SuppressWarnings("unchecked")
	@Override public Object toMap() { return CollectionUtils.mapFromPairs(
			this.getType(), "type",
			ColorUtils.toRgba(this.getColor()), "color");
	}

	/**
	 * Drops the line and unsubscribes from the bus. The listener field still holds the old
	 * listener.
	 */
	@Override public void reset() { 
		this.line = null;
		registerTradesListener();
	}

	@Override public void refreshLayer() { 
		getLine().invalidateLayer(); 
	}

	@Override public boolean isValid() { 

		return true;
	}

	@Override public void onDrawn(Feed feed, Symbol symbol, int start, int end) {
		
	}

	@Override public void onSelectionChanged(int r1, int r2) {
		
	}

	@Override public int getColor() {
		return -7878301;
	}
}
