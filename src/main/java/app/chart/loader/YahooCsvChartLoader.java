/*
 * Loads adjusted end-of-day, weekly or monthly history from a Yahoo CSV download and keeps a file
 * cache per symbol and range in the app cache directory. load first tries a recent cache file.
 * Otherwise it builds a date-ranged URL, fetches it, and writes any new response to the cache on a
 * background thread. parseCsvRow parses the rows, scaling prices by the adjusted-close ratio and,
 * through lastRatio, patching the previous bar when that ratio jumps between rows.
 */
package app.chart.loader;

import android.util.Log;

import app.core.ActivityHolder;
import app.core.CalendarUtils;
import app.core.CollectionUtils;
import app.core.DateUtils;
import app.core.StringLoader;
import app.core.TextScanner;
import app.feed.AppProperties;
import app.feed.BarRange;
import app.feed.PriceBars;
import app.feed.BarSource;
import app.feed.PriceBar;
import app.feed.Symbol;

import java.io.File;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class YahooCsvChartLoader extends BasePriceDataLoader implements ChartLoader{

    /**
     * Adjustment ratio (adjusted close over close) of the last parsed row; it starts at 0, nothing
     * here resets it between loads, and each row compares its own ratio with it.
     */
    private double lastRatio;

    /**
     * The file name is a range letter, then "cache", then the symbol row id: Day gives D, Week
     * gives M, Month gives Y, and any other range gives no letter. So Week for row id 42 is
     * Mcache42.
     */
    public static File cacheFile(Symbol symbol, BarRange chartDuration) {
        String prefix = BarRange.BarRangeDay == chartDuration ? "D" : BarRange.BarRangeWeek == chartDuration ?
                "M" : BarRange.BarRangeMonth == chartDuration ? "Y" : "";
        String fileName = String.format("%scache%d", prefix, symbol.getRowId());
        return new File(ActivityHolder.getActivity().getCacheDir(), fileName);
    }

    public void load(final PriceBars barDataRequest, final Symbol symbol, Date effectiveAt,
                     final BarRange period) {
        ArrayList bars = barDataRequest.getBars();
        bars.clear();
        try {
            String response = readCache(symbol, period);
            // A cache hit skips the network step and is not written back.
            boolean usingCache = response != null;
            setCalendar(new GregorianCalendar());
            if (!usingCache) {
                Calendar start = CalendarUtils.calendarAt(getCalendar(), effectiveAt);
                Calendar end = CalendarUtils.calendarAt(
                        getCalendar(), new Date());

                // The range letter goes into the g parameter, and ranges other than Day, Week and
                // Month give null. The +1-1 leaves Calendar's zero-based month as is, so January
                // is sent as 00.
                String periodSpec = period == BarRange.BarRangeDay ? "d" :
                        period == BarRange.BarRangeWeek ? "w" : period == BarRange.BarRangeMonth ? "m" : null;
                final String dailyUrlPattern = AppProperties.getStringOrDefault(
                        "yHistEodCsv.url",
                        "http://ichart.finance.yahoo.com/table.csv?s=%s&a=%02d&b=%d&c=%d&d=%02d&e=%d&f=%d&g=%s&ignore=.csv");
                String urlString = String.format(dailyUrlPattern, symbol
                        .getEncodedUrlKey(), start.get(Calendar.MONTH) + 1 - 1, start
                        .get(Calendar.DAY_OF_MONTH), start.get(Calendar.YEAR), end
                        .get(Calendar.MONTH) + 1 - 1, end
                        .get(Calendar.DAY_OF_MONTH), end.get(Calendar.YEAR),
                        periodSpec);
                URL url = new URL(urlString);
                // Up to three fetches, stopping at the first non-null response.
                for (int i = 0; i < 3; i++) {
                    if (response != null)
                        break;

                    response = StringLoader.loadStringCoalesced(url);
                }
            }

            // Nothing is parsed for a request already marked finished.
            if (barDataRequest.getFinished())
                return;

            if ((response == null)
                    || (response.startsWith("<!doctype html public"))
                    || (response.startsWith("<?"))) {
                barDataRequest.setSource(symbol.getSymbolCode());
            } else {
                // Path and text are packed into a list for writeCache and written at background
                // priority on its own thread, so parsing goes on without waiting.
                if (!usingCache) {
                    String path = cacheFile(symbol, period).toString();
                    if (path != null) {
                        final List l = Arrays.asList(new String[] {
                                path, response });
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                writeCache(l);
                            }
                        });
                        t.start();
                    }
                }

                SimpleDateFormat format = new SimpleDateFormat();
                format.setTimeZone(symbol.getMarketSession().getTimeZone());
                format.applyPattern("yyyy-MM-dd");
                final SimpleDateFormat f = format;
                final TextScanner scanner = new TextScanner(response);

                // Skip the CSV header line
                scanner.readUntil("\n");

                // The first row goes through the inherited addRangeBar and seeds the calendar from
                // the date of bars.get(0). Later rows are appended directly, and each one advances
                // the calendar returned by markLastBarBoundaries. A null first row sets the
                // request source, while a null later row just ends parsing.
                if (!scanner.isAtEnd()) {

                    PriceBar bar = parseCsvRow(scanner, format,
                            symbol.getMarketSession(), barDataRequest);

                    if (bar != null) {
                        addRangeBar(symbol, bar, period, format, barDataRequest.getBars());
                        getCalendar().setTimeZone(symbol.getMarketSession().getTimeZone());
                        Calendar next = CalendarUtils.calendarAt(
                                getCalendar(), ((PriceBar) bars.get(0)).getDate());
                        next = markLastBarBoundaries(next, barDataRequest);

                        while (!scanner.isAtEnd()) {
                            bar = parseCsvRow(scanner, f, symbol.getMarketSession(),
                                    barDataRequest);
                            if (bar == null)
                                break;
                            bars.add(bar);
                            next = markLastBarBoundaries(next, barDataRequest);
                        }
                    } else {
                        barDataRequest.setSource(symbol.getSymbolCode());
                    }
                }
            }

            if (bars.size() > 0)
                barDataRequest.setPartial(true);

        } catch (Exception e) {
            Log.e("StdLog", String.format("Exception"), e);
        }
    }

    /**
     * Reads Date, Open, High, Low, Close, Volume and Adj Close from one row; returns null when no
     * comma follows the date field, which ends the data.
     */
    public PriceBar parseCsvRow(TextScanner scanner,
                                SimpleDateFormat f, BarSource marketHours, PriceBars barDataRequest) {
        String t = scanner.readUntil(",");
        if (scanner.isAtEnd())
            return null;
        PriceBar bar = new PriceBar();
        scanner.consumeLiteral(",");
        double open = scanner.parseDouble();
        scanner.consumeLiteral(",");
        double high = scanner.parseDouble();
        scanner.consumeLiteral(",");
        double low = scanner.parseDouble();
        scanner.consumeLiteral(",");
        double close = scanner.parseDouble();
        scanner.consumeLiteral(",");
        long volume = scanner.parseLong();
        scanner.consumeLiteral(",");
        double adjClose = scanner.parseDouble();
        // Open, high and low are multiplied by adjClose/close, and the bar's close is adjClose.
        // Close 100 with an adjusted close of 50 gives a ratio of 0.5, so an open of 80 becomes
        // 40.
        double ratio = adjClose / close;
        open *= ratio;
        high *= ratio;
        low *= ratio;
        // This applies only when the price scale is nonzero, the range is Week or Month, and bars
        // already exist. Then a ratio change of more than 1.8 times either way rescales the
        // previous bar by ratio/lastRatio. From 0.5 to 1.0 the factor is 2, applied to open and
        // low. From 0.5 to 0.25 it is 0.5, which is below 0.6, so open and high are scaled
        // instead.
        if (barDataRequest.getPriceScale() != 0) {
            double ratioOfRatios = ratio > getLastRatio() ? ratio
                    / getLastRatio() : getLastRatio() / ratio;
            if ((ratioOfRatios > 1.8D) && !barDataRequest.getBars().isEmpty()
                    && ((barDataRequest.getRange() == BarRange.BarRangeWeek) || (barDataRequest
                    .getRange() == BarRange.BarRangeMonth))) {
                double relativeRatio = ratio / getLastRatio();
                List bars = barDataRequest.getBars();
                PriceBar lastBar = (PriceBar) CollectionUtils.last(bars);
                lastBar.setOpen(lastBar.getOpen() * relativeRatio);
                if (relativeRatio < 0.6D)
                    lastBar.setHigh(lastBar.getHigh() * relativeRatio);
                else {
                    lastBar.setLow(lastBar.getLow() * relativeRatio);
                }
            }
        }

        setLastRatio(ratio);
        // Dates are shifted to the session open; a 9:30 open gives 34200 seconds. A bad date is
        // logged and the bar is left without a date.
        long skip = marketHours.getOpenHour() * 3600
                + marketHours.getOpenMinute() * 60;
        if (t != null) {
            try {
                bar.setDate(DateUtils.secondsSince(skip, f.parse(t)));
            } catch (ParseException e) {
                Log.e("STD", "Error parsing date", e);
            }
        }
        bar.setOpen(open);
        bar.setHigh(high);
        bar.setLow(low);
        bar.setClose(adjClose);
        bar.setVolume(volume);
        return bar;
    }

    public double getLastRatio() {
        return this.lastRatio;
    }

    /**
     * Returns the cached text only if the file was modified after DateUtils.secondsFromNow(-30 *
     * 60); a missing file, an older file or a read error gives null.
     */
    public String readCache(Symbol symbol, BarRange chartDuration) {
        String path = cacheFile(symbol, chartDuration).toString();
        if ((path != null) && (new File(path).exists())) {
            Date fileCreatedAt = new Date(new File(path).lastModified());
            Date anHourFromNow = DateUtils
                    .secondsFromNow(-30 * 60);

            boolean cacheHIt = fileCreatedAt.getTime() > anHourFromNow
                    .getTime();
            if (cacheHIt) {
                try {
                    return StringLoader.readFileToString(path);
                } catch (Exception e) {
                    Log.i("StdLog", String.format("Error occured %s",
                            new Object[] { e }));
                }
            }
        }
        return null;
    }

    public void setLastRatio(double lastRatio) {
        this.lastRatio = lastRatio;
    }

    /**
     * Expects the path at index 0 and the text at index 1, which is how load packs them.
     */
    public void writeCache(List l) {
        String path = (String) l.get(0);
        String content = (String) l.get(1);
        StringLoader.writeStringToFile(content, new File(path));
    }
}
