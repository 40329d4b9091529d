/*
 * Downloads comma-separated chart data from a Yahoo chart endpoint and parses it into PriceBars on
 * the request: multi-year history for Day, Week and Month, or fifteen days of intraday points.
 * load picks a URL and a date parser for the range, fetches once, and feeds each text line to
 * parseRow. parseRow either yields a bar or records a key:value line into the meta map, which load
 * resets first. The static resample helper, also used by IexChartLoader, buckets ascending bars
 * into fixed-minute bars aligned to each session's open.
 */
package app.chart.loader;

import android.util.Log;

import app.core.CalendarUtils;
import app.core.DateUtils;
import app.core.NumberUtils;
import app.core.StringLoader;
import app.core.TextScanner;
import app.feed.AppProperties;
import app.feed.BarRange;
import app.feed.PriceBars;
import app.feed.BarSource;
import app.feed.PriceBar;
import app.feed.Symbol;
import app.text.StringUtil;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class YahooChartLoader extends BasePriceDataLoader implements ChartLoader {

    /**
     * Turns the first field of a row into a bar date; load supplies one parser per range.
     */
    private interface DateParser {
        public abstract Date parse(String str);
    }

    /**
     * Key/value header lines from the last parsed response; load replaces the map before parsing,
     * so parseRow needs load or setMeta to have run first.
     */
    private HashMap meta;

    /**
     * Merges ascending-time bars in place into buckets of the given minutes counted from each
     * session's open. While a bar's date is before the current bucket end it is folded in: high
     * becomes the max, low the min, close the latest and volume the sum.
     */
    public static void resample(ArrayList bars, Symbol symbol, int minutes) {
        ArrayList resampled = new ArrayList();
        PriceBar bar = null;
        Date intervalEnd = null;
        Date marketEod = null;
        for (int i = 0; i < bars.size(); i++) {
            PriceBar orig = (PriceBar) bars.get(i);
            if ((bar != null) && (orig.getDate().before(intervalEnd))) {
                if (orig.getHigh() > bar.getHigh()) {
                    bar.setHigh(orig.getHigh());
                }
                if (orig.getLow() < bar.getLow()) {
                    bar.setLow(orig.getLow());
                }
                bar.setClose(orig.getClose());
                bar.setVolume(bar.getVolume() + orig.getVolume());
            } else {
                // A bar after the tracked session close starts a new session, taking close and
                // open times from the market session, with the first bucket running from the open.
                // Otherwise the next bucket starts where the last one ended.
                Date nextIntervalEnd;
                if ((marketEod == null)
                        || ((orig.getDate().after(marketEod)) && (!marketEod
                        .equals(orig.getDate())))) {
                    marketEod = symbol.getMarketSession().closeAt(orig.getDate());
                    intervalEnd = symbol.getMarketSession().openAt(
                            orig.getDate());
                    nextIntervalEnd = DateUtils.secondsSince(minutes * 60,
                            intervalEnd);
                } else {
                    nextIntervalEnd = DateUtils.secondsSince(minutes * 60,
                            intervalEnd);
                }
                // Empty buckets are stepped over. With a 09:30 open and 5 minutes, a bar at 09:42
                // moves the bucket to 09:40–09:45, so the new bar is dated 09:40 and intervalEnd
                // becomes 09:45.
                while (!orig.getDate().before(nextIntervalEnd)) {
                    intervalEnd = nextIntervalEnd;
                    nextIntervalEnd = DateUtils.secondsSince(minutes * 60,
                            intervalEnd);
                }
                bar = new PriceBar();
                bar.setDate(intervalEnd);
                bar.setOpen(orig.getOpen());
                bar.setHigh(orig.getHigh());
                bar.setLow(orig.getLow());
                bar.setClose(orig.getClose());
                bar.setVolume(orig.getVolume());
                resampled.add(bar);
                intervalEnd = nextIntervalEnd;
            }
        }
        // The caller's own list is refilled, so any reference it holds sees the resampled bars.
        bars.clear();
        bars.addAll(resampled);
    }

    /**
     * Only BarRangeIntradayWeek is resampled, into 30-minute bars; every other range,
     * BarRangeIntraday included, is returned unchanged.
     */
    public static void resampleWeekly(ArrayList bars, Symbol symbol,
                                      BarRange barRange) {
        int minutes;
        if (barRange == BarRange.BarRangeIntradayWeek)
            minutes = 30;
        else
            return;
        resample(bars, symbol, minutes);
    }

    /**
     * The request's bars are cleared first, so after an early return or failure the request has no
     * bars and is not flagged partial.
     */
    public void load(PriceBars barDataRequest, Symbol symbol, Date effectiveAt, BarRange period) {
        ArrayList bars = barDataRequest.getBars();
        bars.clear();
        try {
            setCalendar(new GregorianCalendar());
            boolean shouldResample = period == BarRange.BarRangeIntraday
                    || period == BarRange.BarRangeIntradayWeek;
            URL url = null;
            DateParser parser = null;
            // Years of history per range are Day 2, Week 5, Month 10, and 2 for anything else; in
            // calendar year N a Week request asks for ys=N-5 and yz=5.
            int yearStart = 2;
            if (period == BarRange.BarRangeDay)
                yearStart = 2;
            else if (period == BarRange.BarRangeWeek)
                yearStart = 5;
            else if (period == BarRange.BarRangeMonth)
                yearStart = 10;
            if (!shouldResample) {
                Calendar cal = (Calendar) CalendarUtils.calendarAt(getCalendar(),
                        new Date());
                int currentYear = cal.get(Calendar.YEAR);
                int startYear = currentYear - yearStart;
                int yearRange = yearStart;
                String urlPattern = AppProperties.getStringOrDefault(
                        "yChartHist.url",
                        "http://chartapi.finance.yahoo.com/instrument/1.0/%s/chartdata;type=quote;ys=%s;yz=%s/csv");
                String strUrl = String.format(urlPattern,
                        symbol.getEncodedUrlKey(), new Integer(startYear),
                        new Integer(yearRange));
                url = new URL(strUrl);
                final SimpleDateFormat format = new SimpleDateFormat();
                format.setTimeZone(symbol.getMarketSession().getTimeZone());
                format.applyPattern("yyyyMMdd");
                // Daily rows carry yyyyMMdd dates that are read in the market time zone and
                // shifted to the session open; a 9:30 open adds 9*3600+30*60 = 34200 seconds. An
                // unparseable date yields null and the row is dropped.
                parser = new DateParser() {
                    public Date parse(String input) {
                        Date date = null;
                        try {
                            date = (Date) format.parse(input);
                        } catch (ParseException e) {
                            return null;
                        }
                        if (date != null) {
                            date = DateUtils.secondsSince(
                                    symbol.getMarketSession().getOpenHour()
                                            * 3600
                                            + symbol.getMarketSession()
                                            .getOpenMinute() * 60, date);
                        }
                        return date;
                    }
                };
            } else {
                // Both resampled ranges ask for 15 days of points whose first field is a seconds
                // timestamp.
                int days = 0;
                if ((period == BarRange.BarRangeIntraday)
                        || (period == BarRange.BarRangeIntradayWeek))
                    days = 15;
                String strUrl = String
                        .format("http://chartapi.finance.yahoo.com/instrument/1.0/%s/chartdata;type=quote;range=%sd/csv",
                                symbol.getEncodedUrlKey(), new Integer(days));
                url = new URL(strUrl);
                parser = new DateParser() {
                    public Date parse(String input) {
                        return DateUtils.secondsToDate(NumberUtils
                                .parseDouble(input));
                    }
                };
            }
            String result = null;
            // One fetch attempt only; a null result falls through to the empty-response handling
            // below.
            for (int i = 0; i < 1; i++) {
                result = StringLoader.loadStringCoalesced(url);
                if (result != null)
                    break;
            }
            // A request already marked finished receives nothing further, and its bars stay empty.
            if (barDataRequest.getFinished()) {
                return;
            }
            // Empty or HTML-looking responses are not parsed; the symbol code is recorded as the
            // request source instead.
            if ((result == null) || (result.length() == 0)
                    || (result.startsWith("<!doctype html public"))
                    || (result.startsWith("<?"))) {
                barDataRequest.setSource(symbol.getSymbolCode());
            } else {
                TextScanner scanner = new TextScanner(result);
                setMeta(new HashMap(10));
                getCalendar().setTimeZone(symbol.getMarketSession().getTimeZone());
                while (!scanner.isAtEnd()) {

                    PriceBar bar = parseRow(scanner, symbol, period, parser,
                            symbol.getMarketSession());

                    if (bar != null)
                        bars.add(bar);
                }
                // After intraday-week resampling the list is reversed so the last row read comes
                // first, and then the inherited daily or intraday boundary helpers run.
                resampleWeekly(bars, symbol, period);
                Collections.reverse(bars);
                if (!shouldResample) {
                    markDailyBoundaries(barDataRequest);
                    markLastBarBoundaries(getCalendar(), barDataRequest);
                } else {
                    markIntradayBoundaries(barDataRequest);
                }
            }
            if (bars.size() > 0) {
                barDataRequest.setPartial(true);
            }

        } catch (Exception e) {
            Log.e("STD", "Error loading yahoo prices", e);
        }
    }

    /**
     * Consumes one line. A line without exactly six comma fields never gives a bar; it is stored
     * in meta if it splits into a key and a value on ':'. The 'values:' header has six comma
     * fields and is skipped by name. Field order is date, close, high, low, open, volume.
     */
    public PriceBar parseRow(TextScanner sc, Symbol symbol, BarRange period, DateParser p, BarSource marketHours) {
        String row = sc.readUntil("\n");
        if (row == null)
            row = "";
        List tokens = Arrays.asList(StringUtil.split(row, ","));
        if (tokens.size() != 6) {
            tokens = Arrays.asList(StringUtil.split(row, ":"));
            if (tokens.size() == 2) {
                String key = (String) tokens.get(0);
                String value = (String) tokens.get(1);
                getMeta().put(key, value);
            }
            return null;
        }
        if (row.startsWith("values:"))
            return null;

        p.parse((String) tokens.get(0));
        Date date = p.parse((String) tokens.get(0));
        double close = NumberUtils.parseDouble((String) tokens.get(1));
        double high = NumberUtils.parseDouble((String) tokens.get(2));
        double low = NumberUtils.parseDouble((String) tokens.get(3));
        double open = NumberUtils.parseDouble((String) tokens.get(4));
        long volume = NumberUtils.parseLong((String) tokens.get(5));
        // A row whose date does not parse is dropped even though its numbers were read.
        if (date == null) {
            return null;
        }
        // Zero high, low or open values are filled from a positive close, so close 10.5 with 0, 0,
        // 0 becomes a flat 10.5 bar; a zero close leaves the row as read.
        if (close > 0.0D) {
            if (high == 0.0D)
                high = close;
            if (low == 0.0D)
                low = close;
            if (open == 0.0D)
                open = close;
        }
        PriceBar bar = new PriceBar();
        bar.setDate(date);
        bar.setOpen(open);
        bar.setHigh(high);
        bar.setLow(low);
        bar.setClose(close);
        bar.setVolume(volume);
        return bar;
    }

    public HashMap getMeta() {
        return this.meta;
    }

    public void setMeta(HashMap meta) {
        this.meta = meta;
    }

}
