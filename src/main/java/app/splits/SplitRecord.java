/*
 * Holds one split: its date, the share counts before and after it, and an optional ratio that
 * SymbolSplits prefers over the counts. fromMap and toMap convert to and from a map with keys
 * date, oldShares, newShares and ratio, carrying the date as seconds, and toJson serializes that
 * map.
 */
package app.splits;

import app.core.NumberUtils;
import app.core.DateUtils;

import json.Jsonable;

import app.json.JsonSerializer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SplitRecord implements Jsonable {
	private Date date;
	private double oldShares;
	private double newShares;
	/**
	 * Null means no ratio, and SymbolSplits then uses newShares divided by oldShares.
	 */
	private Number ratio = null;
	
	public Date getDate() {
		return date;
	}
	public double getNewShares() {
		return newShares;
	}
	public double getOldShares() {
		return oldShares;
	}
	public Number getRatio() {
		return ratio;
	}
	public boolean hasRatio() {
		return getRatio() != null;
	}
	public void fromMap(Map data) {
		// Reads the same keys toMap writes and expects the date as a seconds value.
		setDate(DateUtils.secondsToDate(NumberUtils.toDouble((Number) data.get("date"))));
		setOldShares(NumberUtils.toDouble((Number) data.get("oldShares")));
		setNewShares(NumberUtils.toDouble((Number) data.get("newShares")));
		setRatio((Number) data.get("ratio"));
	}
	
	public Object /* Map */ toMap() {
		Map row = new HashMap();
		row.put("date", new Double(DateUtils.toSeconds(getDate())));
		row.put("oldShares", new Double(getOldShares()));
		row.put("newShares", new Double(getNewShares()));
		// The ratio is stored as it is, so the entry stays null when there is no ratio.
		row.put("ratio", getRatio());
		return row;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	@Override
	public String toJson() {
		return JsonSerializer.serialize(toMap());
	}
	public void setNewShares(double newShares) {
		this.newShares = newShares;
	}
	public void setOldShares(double oldShares) {
		this.oldShares = oldShares;
	}
	public void setRatio(Number ratio) {
		this.ratio = ratio;
	}
}
