/*
 * Fetches price history for a plain ticker from the IEX web API and turns each JSON chart row into
 * a PriceBar for the request. The BarRange chooses both the URL and how row dates are parsed. Rows
 * are filtered and gap-filled, and a live bar from the quote may be appended. The list is then
 * resampled through the static YahooChartLoader.resample or merged through the inherited
 * mergeBarsByRange, reversed and added to the request.
 */
package app.chart.loader;

import android.util.Log;

import app.core.DateUtils;
import app.core.JsonConverter;
import app.core.NumberUtils;
import app.core.StringLoader;
import app.data.RowDateMapper;
import app.feed.AppProperties;
import app.feed.BarRange;
import app.feed.PriceBars;
import app.feed.PriceBar;
import app.feed.Symbol;
import app.text.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IexChartLoader extends BasePriceDataLoader implements ChartLoader{

    /**
     * Leaves the request untouched in three cases: a ticker that is not plain, a failed fetch on a
     * finished request, or no row with a nonzero close. Otherwise it appends bars to the request's
     * list, which is never cleared here.
     */
    @Override
    public void load(final PriceBars request, final Symbol symbol, Date effectiveAt,
              BarRange chartDuration) {
        try {
            // A fresh calendar set to the symbol's market time zone replaces any calendar left
            // from an earlier call on this loader.
            setCalendar(new GregorianCalendar());
            getCalendar().setTimeZone(symbol.getMarketSession().getTimeZone());
            if (!symbol.isPlainTicker()) {
                return;
            }
            final String dailyUrlPattern = AppProperties.getStringOrDefault(
                    "IexChartDataLoader.dailyUrlPattern", "https://api.iextrading.com/1.0/stock/market/batch?symbols=%s&types=quote,chart&range=5y");
            // Ranges whose ordinal is below BarRangeDay use the one-day intraday URL; Day and
            // every later range share the five-year batch URL. AppProperties can override both
            // patterns.
            String pattern = chartDuration.getOrdinal() < BarRange.BarRangeDay.getOrdinal() ?
                    AppProperties.getStringOrDefault(
                            "IexChartDataLoader.intradayUrlPattern", "https://api.iextrading.com/1.0/stock/%s/chart/1d")
                    : dailyUrlPattern;
            String urlString = String.format(pattern, symbol.getSymbolCode());
            String input = null;
            // The loop runs once, so there is a single fetch attempt; a null result on a request
            // already marked finished ends the call.
            for (int i = 0; i < 1; i++) {
                if (input != null)
                    break;
                input = StringLoader.loadStringWithSslDebug(urlString);
                if (input == null)
                    if (request.getFinished())
                        return;
            }
            if (input != null) {
                final SimpleDateFormat format = new SimpleDateFormat();
                format.setTimeZone(symbol.getMarketSession().getTimeZone());
                RowDateMapper mapper = null;
                // Daily rows carry a yyyy-MM-dd date that is parsed in the market time zone and
                // moved to that day's session open by openAt. Minute rows join their date and
                // minute fields, so minute 09:31 on date D becomes "D 09:31" for the yyyyMMdd
                // HH:mm pattern.
                if (chartDuration.getOrdinal() >= BarRange.BarRangeDay.getOrdinal()) {
                    format.applyPattern("yyyy-MM-dd");
                    mapper = new RowDateMapper() {
                        public Date dateFor(Map item) {
                            Date date = null;
                            try {
                                date = (Date) format.parse((String) item.get("date"));
                            } catch (ParseException ex) {
                                ex.printStackTrace();
                            }
                            date = symbol.getMarketSession().openAt(date);
                            return date;
                        }
                    };
                } else {
                    format.applyPattern("yyyyMMdd HH:mm");
                    mapper = new RowDateMapper() {
                        public Date dateFor(Map item) {
                            String date = String.format("%s %s", item.get("date"), item.get("minute"));
                            Date ret = null;
                            try {
                                ret = (Date) format.parse(date);
                            } catch (ParseException ex) {
                                // A parse failure is printed and the bar gets a null date.
                                ex.printStackTrace();
                            }
                            return ret;
                        }
                    };
                }
                ArrayList dailyList = new ArrayList();
                Object parsed = JsonConverter.deserialize(input);
                // Intraday responses are a plain list; batch responses are a map keyed by symbol
                List chart = parsed instanceof List ? (List) parsed : null;
                Map quote = null;
                // For the batch shape the entry is looked up by the upper-cased symbol code; quote
                // stays null when the response is a plain list.
                if (parsed instanceof Map) {
                    Map data = (Map) parsed;
                    String symKey = StringUtil.upperCase(symbol
                            .getSymbolCode());
                    data = (Map) data.get(symKey);
                    chart = (List) data.get("chart");
                    quote = (Map) data.get("quote");
                }
                // Rows are kept in response order, which resample later treats as ascending time.
                Iterator iterator = chart.iterator();
                while (iterator.hasNext()) {
                    Map item = (Map) iterator.next();
                    PriceBar bar = new PriceBar();
                    bar.setDate(mapper.dateFor(item));
                    bar.setOpen(NumberUtils.toDouble((Number) item.get("open")));
                    bar.setHigh(NumberUtils.toDouble((Number) item.get("high")));
                    bar.setLow(NumberUtils.toDouble((Number) item.get("low")));
                    bar.setClose(NumberUtils.toDouble((Number) item.get("close")));
                    bar.setVolume(NumberUtils.toLong((Number) item.get("volume")));
                    // A zero-close row copies the previous kept bar's close into all four prices
                    // and keeps its own volume, so after a bar closing at 12.3 it becomes a flat
                    // 12.3 bar. A zero-close first row has no predecessor and is dropped by the
                    // check below.
                    if (dailyList.size() > 0 && bar.getClose() == 0) {
                        PriceBar last = (PriceBar) dailyList.get(dailyList.size() - 1);
                        if (last.getClose() != 0) {
                            bar.setOpen(last.getClose());
                            bar.setHigh(last.getClose());
                            bar.setLow(last.getClose());
                            bar.setClose(last.getClose());
                        }
                    }
                    if (bar.getClose() != 0)
                        dailyList.add(bar);
                }
                if (dailyList.size() > 0) {
                    // On non-intraday ranges while the session is open, one more bar is built from
                    // the quote. Its openTime is in milliseconds and is divided by 1000 first, and
                    // latestPrice and latestVolume supply the close and volume.
                    if (!PriceBars.isIntradayRange(chartDuration)
                            && symbol.getMarketSession().isOpenNow()) {
                        PriceBar bar = new PriceBar();
                        double ts = NumberUtils.toDouble((Number) quote
                                .get("openTime"));
                        bar.setDate(DateUtils.secondsToDate(ts / 1000));
                        bar.setOpen(NumberUtils.toDouble((Number) quote
                                .get("open")));
                        bar.setHigh(NumberUtils.toDouble((Number) quote
                                .get("high")));
                        bar.setLow(NumberUtils.toDouble((Number) quote
                                .get("low")));
                        bar.setClose(NumberUtils
                                .toDouble((Number) quote.get("latestPrice")));
                        bar.setVolume(NumberUtils.toLong((Number) quote
                                .get("latestVolume")));
                        dailyList.add(bar);
                    }
                    // Intraday bars fold into 5-minute bars and IntradayWeek bars into 30-minute
                    // bars; every other range goes to mergeBarsByRange.
                    if (chartDuration == BarRange.BarRangeIntraday)
                        YahooChartLoader.resample(dailyList, symbol, 5);
                    else if (chartDuration == BarRange.BarRangeIntradayWeek)
                        YahooChartLoader.resample(dailyList, symbol, 30);
                    else {
                        mergeBarsByRange(dailyList, symbol, chartDuration);
                    }
                    // Reversing puts the newest bar first before the bars are appended, boundaries
                    // are marked and the request is flagged partial.
                    Collections.reverse(dailyList);
                    request.getBars().addAll(dailyList);
                    markBoundaries(request, chartDuration);
                    request.setPartial(true);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing map entry or a bad cast, is only logged, leaving the
            // request in whatever state it had reached.
            Log.i("StdLog", String.format("%s", e));
        }
    }

}
