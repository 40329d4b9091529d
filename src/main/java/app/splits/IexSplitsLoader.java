/*
 * Fetches five years of splits for a plain ticker through the shared batch requester. Each
 * returned map becomes a SplitRecord, and the list goes to the callback with caching requested.
 */
package app.splits;

import app.handler.ResultHandler;

import app.core.CollectionUtils;
import app.core.NumberUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.feed.AppProperties;
import app.feed.BatchQuoteRequester;
import app.feed.Symbol;

public class IexSplitsLoader extends SplitsLoader {

	@Override
	public String getName() {
		return "IexSplitsLoaderV1";
	}

	@Override
	public boolean load(Symbol s) {
		if(!s.isPlainTicker()) return false;
		
		// A one-element array lets the anonymous handler record success. load reads it after
		// flushRequests, so it returns true only if the handler has already run by then.
		final boolean[] completed = new boolean[1];
		BatchQuoteRequester.getInstance().enqueueRequest(s, "splits", 
	
		CollectionUtils.mapFromPairs(
                "5y", "range"
			), 
		new ResultHandler() {

			@Override
            public void onResult(Object data) {
				// A response that is not a List leaves completed false and does not call the
				// callback.
				if(!(data instanceof List)) return;
				SimpleDateFormat sdf = new SimpleDateFormat();
				sdf.applyPattern("yyyy-MM-dd");
				sdf.setTimeZone( s.getMarketSession().getTimeZone() );

				List<SplitRecord> splitRecords = new ArrayList();
				
				for(Map<String, Object> split : (List<Map>) data) {
					SplitRecord sr = new SplitRecord();
					try {
	                    // Field names come from AppProperties with the shown defaults. An entry
	                    // whose date fails to parse is skipped rather than the whole list.
	                    sr.setDate(sdf.parse((String) 
							split.get(AppProperties.getStringOrDefault("IexSplitsLoader.exDateProp", "exDate"))
						));
                    } catch (ParseException e) {
	                    e.printStackTrace();
	                    continue;
                    }
					// forFactor becomes the share count before the split and toFactor the count
					// after.
					sr.setOldShares(NumberUtils.toDouble(
							(Number) split.get(AppProperties.getStringOrDefault("IexSplitsLoader.oldShares", "forFactor"))
						));
					sr.setNewShares(NumberUtils.toDouble(
							(Number) split.get(AppProperties.getStringOrDefault("IexSplitsLoader.newShares", "toFactor"))
						));
					splitRecords.add(sr);
				}

				// This is set even when every entry was skipped, so an empty list still counts as
				// success.
				completed[0] = true;
				SymbolSplits s = new SymbolSplits();
				// Reversal is on by default and flips the incoming order. splitRatioForDate needs
				// newest-first order because it stops at the first record on or before its target
				// date.
				if(AppProperties.getBoolean("IexSplitsLoader.reverse", true)) {
					Collections.reverse(splitRecords);
				}
				s.setSplits( splitRecords );
				getCallback().onResult(s, true);
			}
		});
		BatchQuoteRequester.getInstance().flushRequests();
		
		return completed[0];
	}

}
