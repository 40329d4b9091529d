package server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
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
 * (YahooCsvChartLoader, below), /finance/getprices (GoogleChartPriceLoader), /finance/historical
 * (GoogleHistoricalPriceLoader) and /instrument/1.0/{symbol}/chartdata;ys=;yz=/csv (YahooChartLoader).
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
        if (path.startsWith("/finance/getprices")) {
            return googlePrices(server, params);
        }
        if (path.startsWith("/finance/historical")) {
            return googleHistorical(server, params);
        }
        if (path.startsWith("/instrument/1.0/")) {
            return yahooChartData(server, StandInServer.decode(path));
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

    /** The symbol of a Google q value: "NASDAQ:AAPL" or "AAPL". */
    private static String googleSymbol(String q) {
        q = q == null ? "" : q;
        return q.substring(q.lastIndexOf(':') + 1).toUpperCase(Locale.US);
    }

    /** Epoch seconds of the session open on the market day of t. */
    private static long openOf(long t) {
        return StandInServer.epochSeconds(LocalDate.ofInstant(Instant.ofEpochSecond(t), StandInServer.MARKET_ZONE), StandInServer.OPEN);
    }

    /**
     * GoogleChartPriceLoader's getprices text: key=value header lines, then TIMEZONE_OFFSET (minutes)
     * and rows DATE,CLOSE,HIGH,LOW,OPEN,VOLUME, oldest first. A row's DATE is "a" and epoch seconds,
     * or a count of INTERVALs after the last "a" row; a new offset starts with a new "a" row. i is
     * the bar size in seconds (604800 weeks, 86400 days, else minutes); p the span back from now
     * ("5Y", "10d"). Daily "a" times are the session close, weekly ones five days after it (the
     * loader takes the session length and those days off), intraday ones the bar's start.
     */
    private static String googlePrices(StandInServer server, Map<String, String> params) {
        String symbol = googleSymbol(params.get("q"));
        int interval = StandInServer.parseInt(params.get("i"), 86400);
        String span = params.getOrDefault("p", "5Y");
        int count = StandInServer.parseInt(span.substring(0, Math.max(0, span.length() - 1)), 1);
        ZonedDateTime now = server.now().atZone(StandInServer.MARKET_ZONE);
        long from = (span.endsWith("Y") ? now.minusYears(count) : now.minusDays(count)).toEpochSecond();
        long session = StandInServer.SESSION_MINUTES * 60L;
        List<StandInServer.Bar> bars;
        long shift;
        if (interval >= 604800) {
            bars = bars(server, symbol, "week", 1);
            shift = session + 432000L;
        } else if (interval >= 86400) {
            bars = bars(server, symbol, "day", 1);
            shift = session;
        } else {
            int minutes = Math.max(1, interval / 60);
            bars = server.ohlc(symbol, "min", minutes, (count + 1) * (StandInServer.SESSION_MINUTES / minutes + 1));
            shift = 0;
        }
        Map<String, String> company = server.company(symbol);
        int openMinute = StandInServer.OPEN.getHour() * 60 + StandInServer.OPEN.getMinute();
        StringBuilder out = new StringBuilder();
        out.append("EXCHANGE%3D").append(company == null ? "" : company.get("exchange")).append('\n')
                .append("MARKET_OPEN_MINUTE=").append(openMinute).append('\n')
                .append("MARKET_CLOSE_MINUTE=").append(openMinute + StandInServer.SESSION_MINUTES).append('\n')
                .append("INTERVAL=").append(interval).append('\n')
                .append("COLUMNS=DATE,CLOSE,HIGH,LOW,OPEN,VOLUME\nDATA=\n");
        Integer zoneOffset = null;
        long base = -1;
        for (StandInServer.Bar b : bars) {
            long t = interval >= 86400 ? openOf(b.t) : b.t;
            if (t < from) {
                continue;
            }
            int offset = StandInServer.MARKET_ZONE.getRules().getOffset(Instant.ofEpochSecond(t)).getTotalSeconds() / 60;
            if (zoneOffset == null || offset != zoneOffset) {
                out.append("TIMEZONE_OFFSET=").append(offset).append('\n');
                zoneOffset = offset;
                base = -1;
            }
            if (base < 0 || (t - base) % interval != 0) {
                out.append('a').append(t + shift);
                base = t;
            } else {
                out.append((t - base) / interval);
            }
            out.append(',').append(StandInServer.round(b.c)).append(',').append(StandInServer.round(b.h))
                    .append(',').append(StandInServer.round(b.l)).append(',').append(StandInServer.round(b.o))
                    .append(',').append(b.v).append('\n');
        }
        return out.toString();
    }

    /**
     * GoogleHistoricalPriceLoader's CSV: Date,Open,High,Low,Close,Volume rows dated d-MMM-yy, newest
     * first, between startdate and enddate ("MMM d, yyyy"); daily rows are the completed sessions,
     * histperiod=weekly gives weeks (dated at their first session).
     */
    private static String googleHistorical(StandInServer server, Map<String, String> params) {
        String symbol = googleSymbol(params.get("q"));
        DateTimeFormatter asked = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
        LocalDate start = LocalDate.parse(params.getOrDefault("startdate", "Jan 1, 1970"), asked);
        LocalDate end = LocalDate.parse(params.getOrDefault("enddate", "Dec 31, 9999"), asked);
        List<StandInServer.Bar> bars = new ArrayList<>();
        if ("weekly".equals(params.get("histperiod"))) {
            bars = bars(server, symbol, "week", 1);
        } else {
            List<StandInServer.Day> days = server.days(symbol);
            for (int i = 0; days != null && i < days.size(); i++) {
                if (!days.get(i).partial) {
                    bars.add(days.get(i).bar);
                }
            }
        }
        DateTimeFormatter dated = DateTimeFormatter.ofPattern("d-MMM-yy", Locale.US);
        StringBuilder csv = new StringBuilder("Date,Open,High,Low,Close,Volume\n");
        for (int i = bars.size() - 1; i >= 0; i--) {
            StandInServer.Bar b = bars.get(i);
            LocalDate date = LocalDate.ofInstant(Instant.ofEpochSecond(b.t), StandInServer.MARKET_ZONE);
            if (date.isBefore(start) || date.isAfter(end)) {
                continue;
            }
            csv.append(dated.format(date)).append(',').append(StandInServer.round(b.o)).append(',')
                    .append(StandInServer.round(b.h)).append(',').append(StandInServer.round(b.l)).append(',')
                    .append(StandInServer.round(b.c)).append(',').append(b.v).append('\n');
        }
        return csv.toString();
    }

    /**
     * YahooChartLoader's chartdata text: "key:value" meta lines, then the daily bars of the years
     * ys to ys + yz (the loader asks for the current year minus yz), oldest first, as
     * yyyyMMdd,close,high,low,open,volume.
     */
    private static String yahooChartData(StandInServer server, String path) {
        String rest = path.substring("/instrument/1.0/".length());
        String symbol = rest.substring(0, Math.max(0, rest.indexOf('/'))).toUpperCase(Locale.US);
        Map<String, String> params = new LinkedHashMap<>();
        for (String part : rest.split("[;/]")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        int firstYear = StandInServer.parseInt(params.get("ys"), 1970);
        int lastYear = firstYear + StandInServer.parseInt(params.get("yz"), 1);
        StringBuilder out = new StringBuilder("uri:").append(path).append('\n')
                .append("ticker:").append(symbol.toLowerCase(Locale.US)).append('\n')
                .append("unit:DAY\n")
                .append("values:Date,close,high,low,open,volume\n");
        DateTimeFormatter dated = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);
        for (StandInServer.Bar b : bars(server, symbol, "day", 1)) {
            LocalDate date = LocalDate.ofInstant(Instant.ofEpochSecond(b.t), StandInServer.MARKET_ZONE);
            if (date.getYear() < firstYear || date.getYear() > lastYear) {
                continue;
            }
            out.append(dated.format(date)).append(',').append(StandInServer.round(b.c)).append(',')
                    .append(StandInServer.round(b.h)).append(',').append(StandInServer.round(b.l)).append(',')
                    .append(StandInServer.round(b.o)).append(',').append(b.v).append('\n');
        }
        return out.toString();
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }
}
