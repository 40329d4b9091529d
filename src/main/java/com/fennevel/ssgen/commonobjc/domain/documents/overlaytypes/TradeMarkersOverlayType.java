/*
 * Shows a trade markers layer on the chart and redraws it whenever a TradesChangedNotification
 * arrives on the event bus. attachSource links the layer to the chart source and replaces the bus
 * subscription. The title is null, the key and colour are fixed, and toMap writes only the type.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import app.chart.TradeMarkersLayer;
import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.Event;
import app.core.EventBus;
import app.core.Layer;
import app.core.Listener;
import app.feed.ChartSource;
import app.ui2.Trade;

import chart.ChartScale;

import app.overlay.OverlayType;

import java.util.Map;

public class TradeMarkersOverlayType extends OverlayType {

	private TradeMarkersLayer markers;
	private Listener tradesChangedListener;

	public TradeMarkersOverlayType() {
		setType("trademarkers");
	}

	public TradeMarkersLayer getMarkers() {
		if (this.markers == null) {
			this.markers = new TradeMarkersLayer(ActivityHolder.getActivity());
		}
		return this.markers;
	}

	public Listener getListener() {
		return this.tradesChangedListener;
	}


	public void registerTradesListener() {

		if (getListener() != null) {
			EventBus.getInstance().unsubscribe(getListener(), "TradesChangedNotification", Trade.class);
		}
	}

	public void setListener(Listener l) {
		this.tradesChangedListener = l;
	}


	@Override public void attachSource(ChartSource src) { 

		// A null source skips linking the layer, but the bus subscription below is still made.
		if (src != null) getMarkers().attachChart(src);

		// The previous listener is removed before a new one replaces it.
		registerTradesListener();

		setListener(new Listener() {
			@Override public void onEvent(Event evt) {
				// The redraw is posted to the UI thread with runOnUiThread.
				ActivityHolder.getActivity().runOnUiThread(new Runnable() {
					@Override public void run() { getMarkers().invalidateLayer(); }
				});
			}
		});

		EventBus.getInstance().subscribe("TradesChangedNotification", Trade.class, null, getListener());

	}


	@Override public String getTitle() {
		return null;
	}

	@Override public void setScale(ChartScale scale) {
		getMarkers().setLsc(scale);
	}

	@Override public void onRefresh() { getMarkers().invalidateLayer(); }

	@SuppressWarnings("rawtypes")
	@Override public void loadFromDict(Map m) { System.out.println("TradeMarkersOverlayType.loadFromDict"); }

	@Override public String getKey() {
		return "TradeMarkers";
	}

	@Override public Layer getLayer() { return getMarkers(); }

	@SuppressWarnings("unchecked")
	@Override public Object toMap() { return CollectionUtils.mapFromPairs(getType(), "type" );	}

	/**
	 * Drops the layer and unsubscribes. A layer rebuilt by getMarkers is not linked to a chart
	 * until attachSource runs again.
	 */
	@Override public void reset() { 
		this.markers = null;
		registerTradesListener();
	}

	@Override public void refreshLayer() { 
		getMarkers().invalidateLayer();		
	}

	@Override public boolean isValid() { return false; }

	@Override public int getColor() {
		return -1;
	}

}
