/*
 * Reads splits from the events section of a Yahoo Finance chart response. load builds a chart URL
 * for a month range and parses the JSON. It turns each entry under the configured path into a
 * SplitRecord, sorts the records and hands them to the callback with caching requested. Any
 * exception on the way is swallowed, and load returns false so that the next loader in the order
 * is tried.
 */
package app.splits;

import android.util.Log;

import app.core.StringLoader;
import app.core.JsonConverter;
import app.core.JsonNode;
import app.core.NumberUtils;
import app.core.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.feed.AppProperties;
import app.feed.BarRange;
import app.feed.Symbol;

import app.chart.loader.YahooFinanceV7PriceBarsLoader;

import chart.ChartController;

public class YahooFinanceSplitsLoader extends SplitsLoader {

	@Override
	public String getName() {
		return "YahooFinanceSplitsLoader";
	}

	@Override
	public boolean load(Symbol s) {
		try {
			List<SplitRecord> records = new ArrayList();
			BarRange range = BarRange.BarRangeMonth;
			// The request window starts at ChartController's start date for the month range.
			java.net.URL url = YahooFinanceV7PriceBarsLoader.buildChartUrl(s, ChartController.getStartDate(range), range );
			Object response = JsonConverter.deserialize( StringLoader.loadStringCoalesced(url) );
			// A null parse result returns false without calling the callback.
			if(response != null) {
				JsonNode result = new JsonNode(response);
				// The path defaults to chart.result[0].events.splits, where the entries are
				// members keyed by name, not an array.
				JsonNode splits = result.select(
					AppProperties.getStringOrDefault("YahooFinanceSplitsLoader.splitsPath",
						"chart.result[0].events.splits"));
				Map splitsMap = splits.asMap();
				for (String key : (List<String>) new ArrayList( splitsMap.keySet() )) {
					JsonNode splitNode = splits.member(key);
					int time;
					// With YSplitLoad.dateFromKey on, the entry key itself is parsed as seconds.
					// Otherwise the configured date member is read, and an entry without a numeric
					// date is skipped.
					if (AppProperties.getBoolean("YSplitLoad.dateFromKey", false)) {
						time = NumberUtils.parseInt(key);
					} else {
						Object timeObj = splitNode.member(
								AppProperties.getStringOrDefault("YahooFinanceSplitsLoader.dateKey",
									"date")).getValue();
						if (!(timeObj instanceof Number)) {
							Log.i("YFSplitsLoader", "Couldn't find date value for split. Skipping!");
							continue;
						}
						time = ((Number) timeObj).intValue();
					}
					Date date = DateUtils.secondsToDate(time);
					SplitRecord sr = new SplitRecord();
					sr.setDate(date);
					// The denominator is the share count before the split and the numerator the
					// count after. A numerator of 2 over a denominator of 1 therefore gives
					// newShares 2 and oldShares 1.
					double oldShares = NumberUtils.toDouble((Number) splitNode.member(
							AppProperties.getStringOrDefault("YahooFinanceSplitsLoader.oldSharesKey",
									"denominator")).
						getValue());
					sr.setOldShares(oldShares);
					double newShares = NumberUtils.toDouble((Number) splitNode.member(
							AppProperties.getStringOrDefault("YahooFinanceSplitsLoader.newSharesKey",
									"numerator")).
						getValue());
					sr.setNewShares(newShares);
					records.add(sr);
				}
				SymbolSplits s2 = new SymbolSplits();
				// newest split first
				Collections.sort(records, new Comparator<SplitRecord>() {
					@Override
					public int compare(SplitRecord lhs, SplitRecord rhs) {
						return rhs.getDate().compareTo(lhs.getDate());
					}
				});
				s2.setSplits(records);
				// Returns true even for an empty splits map, which ends the search and passes an
				// empty list with caching requested.
				getCallback().onResult(s2, true);
				return true;
			}
		} catch(Exception ex) {

		}
		return false;
	}

}
