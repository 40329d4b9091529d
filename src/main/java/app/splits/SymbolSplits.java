/*
 * Holds a symbol's split list and converts prices across splits. splitRatioForDate multiplies
 * together the factors of the splits dated after a given date. adjustPrice multiplies a price by
 * that ratio and unadjustPrice divides by it, while toJson serializes the raw list.
 */
package app.splits;

import android.util.Log;

import app.core.DateUtils;

import json.Jsonable;

import app.json.JsonSerializer;

import java.util.Date;
import java.util.List;

public class SymbolSplits implements Jsonable {
	public double unadjustPrice(Date date, double price) {
		return price * (1/splitRatioForDate(date));
	}
	
	public double adjustPrice(Date date, double price) {
		return price * splitRatioForDate(date);
	}
	
	public double splitRatioForDate(Date date) {
		// Splits dated more than one day (86400 seconds) from now are ignored.
		Date curr = DateUtils.secondsFromNow(86400);
		double ratio = 1d;
		for(SplitRecord r : (List<SplitRecord>) getSplits()) {
			if(r.getDate().after(curr)) {
				Log.i("SymbolSplits", "splitRatioForDate: split date in the future. Ignoring...");
				continue;
			}
			// The list must be newest first, since the loop stops at the first split on or before
			// date. For example, two later splits with newShares/oldShares of 2/1 and 3/1 give a
			// ratio of 6.
			if(r.getDate().before(date) || r.getDate().equals(date)) break;
			if(r.hasRatio()) {
				// A stored ratio is used inverted, so a ratio of 0.5 contributes a factor of 2.
				ratio = ratio * (1/r.getRatio().doubleValue());
			} else {
				ratio = ratio * (r.getNewShares() / r.getOldShares());
			}
		}
		return ratio;
	}
	
	private List splits;
	public List getSplits() {
		return splits;
	}
	
	@Override
	public String toJson() {
		return JsonSerializer.serialize( getSplitsObject() );
	}
	
	public Object getSplitsObject() {
		return getSplits();
	}

	public void setSplits(List splits) {
		this.splits = splits;
	}
}
