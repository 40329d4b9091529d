/*
 * Downloads price bars for a symbol from the Yahoo Finance chart service and appends them to a
 * PriceBars request. buildChartUrl turns the bar range into an interval and a look-back window.
 * load downloads and parses the JSON; when unadjusted series are present, it runs adjustForSplits
 * over copies of them. Bars can be limited to trading sessions, and missing prices are filled from
 * the last close. For intraday ranges, the meta block's price fields can update the symbol and
 * publish a notification, after which the bars are reversed, appended and passed to the base class
 * boundary marking.
 */
package app.chart.loader;

import app.ui.ViewUtils;

import android.util.Log;

import app.core.ActivityHolder;
import app.core.JsonConverter;
import app.core.JsonNode;
import app.core.DateUtils;
import app.core.EventBus;
import app.core.NumberUtils;
import app.core.StringLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.feed.AppProperties;
import app.feed.PriceBar;
import app.feed.BarRange;
import app.feed.PriceBars;
import app.feed.Symbol;

import app.data2.SymbolListQuoteFetcher;

/**
 * Every setting is read from AppProperties with an inline default, so paths, look-back lengths and
 * update switches can be changed without editing this class.
 */
public class YahooFinanceV7PriceBarsLoader extends BasePriceDataLoader implements ChartLoader {

	/**
	 * Builds the time-window query as Unix seconds with the end first; e.g. start 1000 and end
	 * 5000 give "period2=5000&period1=1000".
	 */
	public static String buildPeriodParams(Date start, Date end) {

        int end1 = (int) DateUtils.toSeconds(end);

        int start1 = (int) DateUtils.toSeconds(start);

		return String.format("period2=%s&period1=%s", end1, start1);
	}
	
	/**
	 * Picks an interval and a look-back window from the range and fills them into a configurable
	 * URL pattern. The window is counted back from now in the symbol's market time zone.
	 */
	public static URL buildChartUrl(Symbol symbol, Date startDate, BarRange range) {
		String intervalParam = "";
		String rangeParams = "";
		Date now = new Date();
		String tickerCode = "";
		
		if (range == BarRange.BarRangeIntraday) {
			// example: &period1=1522244400&period2=1523803200
			intervalParam = AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.5mParam", "interval=5m");
			Calendar calendar = new GregorianCalendar(symbol.getMarketSession().getTimeZone());
			calendar.add(Calendar.DAY_OF_YEAR, -21);
			rangeParams = buildPeriodParams(calendar.getTime(), now);
		}
		else if (range == BarRange.BarRangeIntradayWeek) {
			intervalParam = AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.5mParam", "interval=5m");
			Calendar calendar = new GregorianCalendar(symbol.getMarketSession().getTimeZone());
			int weeksOfData = 6;
			if (ViewUtils.hasSecondaryPane(ActivityHolder.getActivity())) {
				weeksOfData = AppProperties.getInt("YahooFinanceV7PriceBarsLoader.30minChartWeeksOfData.tablet", 12);
			}
			calendar.add(Calendar.DAY_OF_YEAR, -(weeksOfData * 7));
			rangeParams = buildPeriodParams(calendar.getTime(), now);
		}
		else if (range == BarRange.BarRangeDay) {
			intervalParam = AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.1dParam", "interval=1d");
			Calendar calendar = new GregorianCalendar(symbol.getMarketSession().getTimeZone());
			calendar.add(Calendar.YEAR, -15);
			rangeParams = buildPeriodParams(calendar.getTime(), now);
		}
		else if (range == BarRange.BarRangeWeek) {
			intervalParam = AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.1wkParam", "interval=1wk");
			Calendar calendar = new GregorianCalendar(symbol.getMarketSession().getTimeZone());
			calendar.add(Calendar.YEAR, -40);
			rangeParams = buildPeriodParams(calendar.getTime(), now);
		} 
		else if (range == BarRange.BarRangeMonth) {
			intervalParam = AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.1moParam", "interval=1mo");
			Calendar calendar = new GregorianCalendar(symbol.getMarketSession().getTimeZone());
			calendar.add(Calendar.YEAR, -40);
			rangeParams = buildPeriodParams(calendar.getTime(), now);
		} 

		// The four %s slots take the encoded symbol key, an empty ticker code, the period
		// parameters and the interval, in that order. %%7C yields %7C, the URL-encoded "|" joining
		// div, split and earn. For a range matched by no branch, the period and interval slots
		// stay empty.
		String format = AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.urlPattern", 
				"https://query1.finance.yahoo.com/v8/finance/chart/%s?%s%s&%s&indicators=quote&includeTimestamps=true&includePrePost=true&events=div%%7Csplit%%7Cearn&corsDomain=finance.yahoo.com");
		
		String url = String.format(format, symbol.getEncodedUrlKey(), tickerCode, rangeParams, intervalParam);
		

		// A malformed URL, e.g. from a changed pattern property, is swallowed and null is
		// returned.
		try {
			return new URL(url);
		} 
		catch (MalformedURLException e) {

		}
		
		return null;
	}
	
	/**
	 * Reverses natural order, so sorting puts the largest timestamp, the newest split, first.
	 */
	private static int compareDescending(Integer o1, Integer o2) {

		return o2.compareTo(o1);
	}

	/**
	 * Scales a numeric value by the factor; a missing or non-numeric value is returned as it is.
	 */
	private static Object scaled(Object value, double factor) {

		return value instanceof Number ? (Object) Double.valueOf(((Number) value).doubleValue() * factor) : value;
	}
	
	/**
	 * On every early return the request is left untouched and not marked partial. Any exception is
	 * logged under the tag YPbars instead of being thrown.
	 */
	@Override
	public void load(PriceBars barRequest, Symbol symbol, final Date endDate, BarRange range) {

		try {
			setCalendar(symbol.getMarketSession().getCalendar());
			
			URL url = buildChartUrl(symbol, endDate, range);
			
			boolean intraday = range == BarRange.BarRangeIntraday || range == BarRange.BarRangeIntradayWeek;

			// A request that is already finished is left alone before any network access; the same
			// check repeats after a failed download.
			if (barRequest.getFinished()) {
				return;
			}

			String text = null; 

			// Makes a single download attempt: if the text is null and the request is not
			// finished, the loop ends with text still null and parsing goes ahead.
			for (int i = 0; i < 1; i++) {

				text = StringLoader.loadStringCoalesced(url);

				if (text == null) {

					if (barRequest.getFinished()) {
						return;
					}
					
					continue;
				}

				break;
			}

			Object chart2014 = JsonConverter.deserialize(text);
			
			if (chart2014 == null) {
				return;
			}
			
			app.core.JsonNode result = new JsonNode(chart2014);

			// indicators holds the price and volume series, and meta holds the current price
			// fields used for quote updates. Every series path is relative to one of these nodes
			// and can be redirected through AppProperties.
			JsonNode quote = result.select("chart.result[0].indicators");
			JsonNode meta = result.select("chart.result[0].meta");
			String volumePath = AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.volumePath", "quote[0].volume");
			List volumes = quote.select(volumePath).asList();
			List timestamps = result.select("chart.result[0].timestamp").asList();
			
			List openPrices;
			List highPrices;
			List lowPrices;
			List closePrices;

			// If the response has an unadjquote member, raw prices are read and split-adjusted
			// here. Otherwise the quote series are used as they come.
			if (quote.member("unadjquote").getValue() != null) {
				openPrices = quote.select(AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.unadjopenPath", "unadjquote[0].unadjopen")).asList();
				highPrices = quote.select(AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.unadjhighPath", "unadjquote[0].unadjhigh")).asList();
				lowPrices = quote.select(AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.unadjlowPath", "unadjquote[0].unadjlow")).asList();
				closePrices = quote.select(AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.unadjclosePath", "unadjquote[0].unadjclose")).asList();
				
				Map splits = result.select("chart.result[0].events.splits").asMap();
				
				if (splits != null) { 
					// The copies receive adjusted values while the original lists stay raw,
					// because adjustForSplits rescales each bar from its raw value for every split
					// that covers it.
					ArrayList adjOpenPrices = new ArrayList(openPrices);
					ArrayList adjHighPrices = new ArrayList(highPrices);
					ArrayList adjClosePrices = new ArrayList(closePrices);
					ArrayList adjLowPrices = new ArrayList(lowPrices);
					
					adjustForSplits(splits, adjLowPrices, adjClosePrices, adjHighPrices, adjOpenPrices, closePrices, lowPrices, highPrices, openPrices, timestamps, range);

					openPrices = adjOpenPrices;
					highPrices = adjHighPrices;
					lowPrices = adjLowPrices;
					closePrices = adjClosePrices;
				}
			}
			else {
				openPrices = quote.select(AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.openPath", "quote[0].open")).asList();
				highPrices = quote.select(AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.highPath", "quote[0].high")).asList();
				lowPrices = quote.select(AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.lowPath", "quote[0].low")).asList();
				closePrices = quote.select(AppProperties.getStringOrDefault("YahooFinanceV7PriceBarsLoader.closePath", "quote[0].close")).asList();
			}
			
			// Bar i is built from index i of every list, so all series must match the timestamp
			// count; e.g. 390 timestamps with 389 closes abandons the load.
			int size1 = timestamps.size();
						
			if (size1 <= 0 || openPrices.size() != size1 || highPrices.size() != size1 || lowPrices.size() != size1 || closePrices.size() != size1
					|| volumes.size() != size1) {
				return;
			}

			ArrayList newList = new ArrayList();
			
			// When on, session bounds are reused for later bars within 43200 seconds (12 hours) of
			// the cached session start, saving a market-hours lookup per bar.
			boolean optimizeIntradayCalulations = AppProperties.getBoolean("YahooFinanceV7PriceBarsLoader.optimizeIntradayCalulations", true);
			
			// Session filtering applies only to intraday ranges. Indexes use a separate switch
			// that defaults to off, so their off-session bars are kept.
			boolean restrictToTradingHrs = intraday;
			
			if (restrictToTradingHrs) {
				restrictToTradingHrs = AppProperties.getBoolean("YahooFinanceV7PriceBarsLoader.onlyTradingHours", true);
				if (symbol.isIndex()) {
					restrictToTradingHrs = AppProperties.getBoolean("YahooFinanceV7PriceBarsLoader.onlyTradingHoursIndex", false);
				}
			}

			// These bounds are cached across iterations; the first filtered bar always computes
			// them because sessionBegin starts null.
			Date sessionBegin = null, sessionEnd = null;
			
			// last known close, used for missing values
			Number closePrice = null;
			
			for (int i = 0; i < size1; i++) {
				
				Date date = DateUtils.secondsToDate(NumberUtils.toLong((Number) timestamps.get(i)));
				
				if (restrictToTradingHrs) {
					
					if (optimizeIntradayCalulations && sessionBegin != null && Math.abs(DateUtils.toSeconds(date) - DateUtils.toSeconds(sessionBegin)) <= 43200) {
						// if this is within 12 hours of last session don't recompute market hours
					}
					else {
						sessionBegin = symbol.getMarketSession().getSessionStart(date);
						sessionEnd = symbol.getMarketSession().extendedCloseAt(date);
					}
					
					// A bar is kept only when sessionBegin <= date <= sessionEnd, where the end is
					// the extended close. ex relies on minDate returning the date object itself
					// when it is the earlier of the two.
					boolean en = date.after(sessionBegin) || date.equals(sessionBegin);
					boolean ex = DateUtils.minDate(date, sessionEnd) == date || date.equals(sessionEnd);
					
					if (!en || !ex) {
						continue;
					}
				}
				
				PriceBar bar = new PriceBar();

				bar.setDate(date);
				
				// A missing open, high or low takes the previous bar's close, because closePrice
				// is only updated below; e.g. a null high after a close of 101.5 becomes 101.5. A
				// missing close keeps the previous close, and a missing volume becomes 0.
				Number openPrice = openPrices.get(i) instanceof Number ? (Number) openPrices.get(i) : closePrice;
				Number highPrice = highPrices.get(i) instanceof Number ? (Number) highPrices.get(i) : closePrice;
				Number lowPrice = lowPrices.get(i) instanceof Number ? (Number) lowPrices.get(i) : closePrice;
				if (closePrices.get(i) instanceof Number) {
					closePrice = (Number) closePrices.get(i);
				}
				Number vol = volumes.get(i) instanceof Number ? (Number) volumes.get(i) : 0;
				
				bar.setOpen(NumberUtils.toDouble(openPrice));
				bar.setHigh(NumberUtils.toDouble(highPrice));
				bar.setLow(NumberUtils.toDouble(lowPrice));
				bar.setClose(NumberUtils.toDouble(closePrice));
				bar.setVolume((long) vol.longValue());
				
				newList.add(bar);
			}
			
			if (newList.size() <= 0) {
				return;
			}
			
			// Quote fields are pushed only for intraday ranges with the v2 switch on. Symbols with
			// SsApi support are skipped unless the ssapiSup switch allows them.
			boolean notifyPriceUpdate = PriceBars.isIntradayRange(range) && AppProperties.getBoolean("YPbars.setquotes.v2", true) &&
					(AppProperties.getBoolean("YPbars.setquotes.ssapiSup", false) || !symbol.isSsApiSupported());
			
			if (notifyPriceUpdate) {
		
				Object price = meta.select(AppProperties.getStringOrDefault("Y7chart.pricePath", "regularMarketPrice")).getValue();
				Object priceClose = meta.select(AppProperties.getStringOrDefault("Y7chart.prevClosePath", "previousClose")).getValue();
		
				boolean updatedPrice = false;
				Date now = new Date();
		
				Number nPrevClosePrice = null;
				// Each numeric field marks the quote as updated, even when storing it on the
				// symbol is switched off.
				if (AppProperties.getBoolean("YPbars.lookupExplPrevClose", true)) {
				
					if (priceClose instanceof Number) {
						nPrevClosePrice = (Number) priceClose;
						
						if (AppProperties.getBoolean("YPbars.setExplPrevClose", false)) {
							symbol.setExplicitPrevClose(nPrevClosePrice.doubleValue(), now);
						}
		
						updatedPrice = true;
					}
				}
		
				Number nPrice = null;
				if (AppProperties.getBoolean("YPbars.lookupPrice", true)) {
		
					if (price instanceof Number) {
						nPrice = (Number) price;
		
						if (AppProperties.getBoolean("YPbars.setPrice", true)) {
							symbol.setPrice(nPrice.doubleValue(), now);
						}
		
						updatedPrice = true;
					}
				}
		
				// The change is price minus previous close, so both must be numeric; e.g. 105.25
				// and 100 give 5.25.
				if (AppProperties.getBoolean("YPbars.setChange", true)) {
		
					if (nPrevClosePrice != null && nPrice != null) {
						symbol.setChange(nPrice.doubleValue() - nPrevClosePrice.doubleValue(), now);
						updatedPrice = true;
					}
				}

				// Nothing is saved or published unless at least one field was numeric.
				if (updatedPrice) {
					
					if (AppProperties.getBoolean("YPbars.cacheQuoteText", true)) {

						symbol.setPricesLastUpdated(now);
						symbol.setPricesLastUpdated(now);
						
						symbol.saveQuoteAsync();
						symbol.refreshDisplayText();
					}
					
					if (AppProperties.getBoolean("YPbars.notifyPriceUpdate", true)) {

						symbol.refreshDisplayText();
						
						// Subscribers get a set holding only this symbol's code.
						HashSet symbolCodes = new HashSet<>();
						symbolCodes.add(symbol.getSymbolCode());
						
						EventBus.getInstance().publish("PricesUpdateNotification", SymbolListQuoteFetcher.class, symbolCodes);						
					}
				}
			}

			ArrayList<PriceBar> bars = barRequest.getBars();

			// Only the five-minute bars of the week range pass through resample with 30, and this
			// happens before reversing.
			if (range == BarRange.BarRangeIntradayWeek) {
				YahooChartLoader.resample(newList, symbol, 30);
			}
			
			// The bars are in timestamp order; reversing puts the latest bar first in the block
			// appended after any existing bars.
			Collections.reverse(newList);
			bars.addAll(newList);
			
			
			// Intraday ranges only get boundary marking; other ranges pass through updateFirstBar
			// first.
			if (intraday) {
				markIntradayBoundaries(barRequest);
			}
			else {
				updateFirstBar(symbol, range, bars);
				markDailyBoundaries(barRequest);
			}

			// Partial is set only on the path that reaches here, after the bars have been
			// appended.
			barRequest.setPartial(true);
		}
		catch (Exception e) {
			Log.e("YPbars", "Error occurred", e);
		}
	}

	/**
	 * Writes split-adjusted open, high, low and close into the adj lists and leaves the raw lists
	 * untouched. Split keys are timestamps in seconds. Each split's factor is the product of
	 * numerator/denominator over that split and every newer one, and bars before the split get raw
	 * value times factor. The binary search requires timestamps in ascending order.
	 */
	public void adjustForSplits(Map splits, ArrayList adjLowPrices, ArrayList adjClosePrices, ArrayList adjHighPrices, ArrayList adjOpenPrices,
			List closePrices,
			List lowPrices,
			List highPrices,
			List openPrices,
			List timestamps,
			BarRange range) {

		Set keys = splits.keySet();
		List keysList = new ArrayList();
		for (Object key : keys) {
			// A non-numeric key throws NumberFormatException, which load catches and logs.
			keysList.add(new Integer(key.toString()));
		}

		// newest split first
		Collections.sort(
				(List<Integer>) keysList,
				(Comparator<Integer>) (o1, o2) -> compareDescending(o1, o2));

		// adjXList[i] holds the cumulative factor for keysList[i]; e.g. a newest split of 1/2 and
		// an older one of 1/3 give 0.5, then about 0.1667.
		ArrayList adjXList = new ArrayList();

		double cumulative = 1.0;

		for (Integer key : (ArrayList<Integer>) keysList) {

			Map splitDict = (Map) splits.get(key.toString());

			Double numerator = ((Number) splitDict.get("numerator")).doubleValue();

			Double denom = ((Number) splitDict.get("denominator")).doubleValue();

			cumulative *= (numerator / denom);

			adjXList.add(cumulative);
		}

		// rightLimit is the index of the newest bar still to scale; -1 means the current split's
		// index must be searched for.
		int rightLimit = -1;
		int nextIndex;

		for (int i = 0; i < keysList.size(); i = nextIndex) {

			int key = (Integer) keysList.get(i);

			nextIndex = i + 1;

			int leftLimit;

			// leftLimit is the next older split's timestamp, or 0 for the oldest split, so the
			// walk may reach the first bar.
			if (nextIndex == keysList.size()) {

				leftLimit = 0;
			}
			else {
				leftLimit = (Integer) keysList.get(nextIndex);
			}

			if (rightLimit == -1) {
				// The search runs whenever the previous walk ended at -1, which includes the first
				// split. E.g. timestamps 100, 200, 300 and split 250 return -3, which becomes
				// index 1, the bar at 200.
				rightLimit = Collections.binarySearch(timestamps, key,
						new Comparator() {

							public int compareLongValues(Number lhs, Number rhs) {

								if (lhs.longValue() > rhs.longValue()) {

									return 1;
								}
								else if (rhs.longValue() > lhs.longValue()) {

									return -1;
								}
								else {
									return 0;
								}
							}

							@Override
							public int compare(Object lhs, Object rhs) {

								return compareLongValues((Number) lhs, (Number) rhs);
							}
						});

				// When no bar has the split timestamp, scaling starts at the last bar before it.
				// For daily bars the bar at the split timestamp is left out of the range and
				// scaling starts one bar earlier.
				if (rightLimit < 0) {
					rightLimit = -rightLimit - 2;
				}
				else if (range == BarRange.BarRangeDay) {
					rightLimit--;
				}
			}

			// No bars lie before this split, and older splits are older still.
			if (rightLimit < 0) {
				break;
			}

			double factor = (Double) adjXList.get(i);

			// the bars are rescaled from the raw values, so older splits overwrite them with the larger cumulative factor
			long date = ((Number) timestamps.get(rightLimit)).longValue();
			// date is read once, before the loop. Once the walk starts, it scales every bar down
			// to index 0 and ends at -1, so the next split searches for its own index. If that
			// first bar is at or before leftLimit, nothing is scaled and the next split reuses the
			// same index.
			while (date > leftLimit) {

				Object adjOpenPrice = scaled(openPrices.get(rightLimit), factor);
				Object adjHighPrice = scaled(highPrices.get(rightLimit), factor);
				Object adjLowPrice = scaled(lowPrices.get(rightLimit), factor);
				Object adjClosePrice = scaled(closePrices.get(rightLimit), factor);

				adjOpenPrices.set(rightLimit, adjOpenPrice);
				adjHighPrices.set(rightLimit, adjHighPrice);
				adjClosePrices.set(rightLimit, adjClosePrice);
				adjLowPrices.set(rightLimit, adjLowPrice);

				if (--rightLimit == -1) {
					break;
				}
			}
		}		
	}
}
