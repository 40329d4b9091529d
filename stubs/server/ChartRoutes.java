package server;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's chart routes for the price loaders other than /ohlc, each in the form its loader
 * reads, built from the same bars as /ohlc (oldest first):
 * /v8/finance/chart/{symbol}?period1=&period2=&interval=1d|1wk|1mo|5m (YahooFinanceV7PriceBarsLoader:
 * chart.result[0] with timestamp and indicators.quote[0] series, the bars between period1 and
 * period2), and /iex/stock/market/batch?symbols=&types=quote,chart (IexChartLoader's daily batch:
 * {SYMBOL: {chart: [{date, open, high, low, close, volume}] of the completed sessions, quote: the
 * latest session's open time, open, high, low, latest price and volume}}), and /table.csv
 * (YahooCsvChartLoader, below).
 * A symbol without bars gets no bars, as on /ohlc.
 */
final class ChartRoutes {
    private ChartRoutes() {
    }

    static Object answer(StandInServer server, String path, Map<String, String> params) {
        if (path.startsWith("/v8/finance/chart/")) {
            return yahooChart(server, StandInServer.decode(path.substring("/v8/finance/chart/".length())).toUpperCase(Locale.US), params);
        }
        if (path.startsWith("/iex/stock/market/batch")) {
            return iexBatch(server, StandInServer.symbols(params.get("symbols")));
        }
        if (path.startsWith("/table.csv")) {
            return yahooCsv(server, StandInServer.decode(params.getOrDefault("s", "")).toUpperCase(Locale.US), params.getOrDefault("g", "d"));
        }
        throw new IllegalArgumentException("no route for " + path);
    }

    private static List<StandInServer.Bar> bars(StandInServer server, String symbol, String interval, int multiplier) {
        return server.ohlc(symbol, interval, multiplier, Integer.MAX_VALUE);
    }

    private static Map<String, Object> yahooChart(StandInServer server, String symbol, Map<String, String> params) {
        String interval = params.getOrDefault("interval", "1d");
        List<StandInServer.Bar> bars;
        if (interval.equals("1wk")) {
            bars = bars(server, symbol, "week", 1);
        } else if (interval.equals("1mo")) {
            bars = bars(server, symbol, "month", 1);
        } else if (interval.endsWith("m")) {
            bars = bars(server, symbol, "min", Integer.parseInt(interval.substring(0, interval.length() - 1)));
        } else {
            bars = bars(server, symbol, "day", 1);
        }
        long from = Long.parseLong(params.getOrDefault("period1", "0"));
        long to = Long.parseLong(params.getOrDefault("period2", Long.toString(Long.MAX_VALUE)));
        List<Object> t = new ArrayList<>(), o = new ArrayList<>(), h = new ArrayList<>(), l = new ArrayList<>(),
                c = new ArrayList<>(), v = new ArrayList<>();
        for (StandInServer.Bar b : bars) {
            if (b.t < from || b.t > to) {
                continue;
            }
            t.add(b.t);
            o.add(StandInServer.round(b.o));
            h.add(StandInServer.round(b.h));
            l.add(StandInServer.round(b.l));
            c.add(StandInServer.round(b.c));
            v.add(b.v);
        }
        Map<String, Object> quote = new LinkedHashMap<>();
        quote.put("open", o);
        quote.put("high", h);
        quote.put("low", l);
        quote.put("close", c);
        quote.put("volume", v);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("symbol", symbol);
        Map<String, Object> q = server.quote(symbol);
        if (q != null) {
            meta.put("regularMarketPrice", q.get("c"));
            meta.put("previousClose", q.get("prev_c"));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("meta", meta);
        result.put("timestamp", t);
        result.put("indicators", map("quote", List.of(quote)));
        return map("chart", map("result", List.of(result)));
    }

    private static Map<String, Object> iexBatch(StandInServer server, List<String> symbols) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String symbol : symbols) {
            List<Object> chart = new ArrayList<>();
            List<StandInServer.Day> days = server.days(symbol);
            for (int i = 0; days != null && i < days.size(); i++) {
                // Completed sessions only: the session in progress is in the quote.
                if (days.get(i).partial) {
                    continue;
                }
                StandInServer.Bar b = days.get(i).bar;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("date", LocalDate.ofInstant(Instant.ofEpochSecond(b.t), StandInServer.MARKET_ZONE).toString());
                row.put("open", StandInServer.round(b.o));
                row.put("high", StandInServer.round(b.h));
                row.put("low", StandInServer.round(b.l));
                row.put("close", StandInServer.round(b.c));
                row.put("volume", b.v);
                chart.add(row);
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            Map<String, Object> q = server.quote(symbol);
            if (q != null) {
                Map<String, Object> quote = new LinkedHashMap<>();
                quote.put("symbol", symbol);
                quote.put("openTime", StandInServer.epochSeconds(days.get(days.size() - 1).date, StandInServer.OPEN) * 1000L);
                quote.put("open", q.get("o"));
                quote.put("high", q.get("h"));
                quote.put("low", q.get("l"));
                quote.put("latestPrice", q.get("c"));
                quote.put("latestVolume", q.get("v"));
                entry.put("quote", quote);
            }
            entry.put("chart", chart);
            out.put(symbol, entry);
        }
        return out;
    }

    /**
     * YahooCsvChartLoader's table: a header, then Date,Open,High,Low,Close,Volume,Adj Close rows,
     * newest first; daily rows are the completed sessions, g=w and g=m group them by week and
     * month (dated at their first session).
     */
    private static String yahooCsv(StandInServer server, String symbol, String period) {
        List<StandInServer.Bar> bars = new ArrayList<>();
        if (period.equals("w") || period.equals("m")) {
            bars = bars(server, symbol, period.equals("w") ? "week" : "month", 1);
        } else {
            List<StandInServer.Day> days = server.days(symbol);
            for (int i = 0; days != null && i < days.size(); i++) {
                if (!days.get(i).partial) {
                    bars.add(days.get(i).bar);
                }
            }
        }
        StringBuilder csv = new StringBuilder("Date,Open,High,Low,Close,Volume,Adj Close\n");
        for (int i = bars.size() - 1; i >= 0; i--) {
            StandInServer.Bar b = bars.get(i);
            csv.append(LocalDate.ofInstant(Instant.ofEpochSecond(b.t), StandInServer.MARKET_ZONE)).append(',')
                    .append(StandInServer.round(b.o)).append(',').append(StandInServer.round(b.h)).append(',')
                    .append(StandInServer.round(b.l)).append(',').append(StandInServer.round(b.c)).append(',')
                    .append(b.v).append(',').append(StandInServer.round(b.c)).append('\n');
        }
        return csv.toString();
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }
}
