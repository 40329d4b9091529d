// Stand-in for the app's own servers (the ss API: quotes, company names, price bars, splits,
// symbol search; the server-properties call home; the crash-report upload). It runs on 127.0.0.1,
// answers from its own small data files in stubs/server/data (synthetic daily bars for a few
// symbols, company names, splits) and computes every answer from the request and the clock.
// Daily bars are re-dated onto the latest weekdays (the last bar in a file becomes the latest
// session); one-minute bars are derived from each day's open, high, low, close and volume, and
// the current session is cut at the present minute. Uses the JDK, with OkHttp's MockWebServer in
// front for the web sockets (FrontDoor).
//
// Start: StandInServer.start() (returns the port) from a test, or from the command line:
//   java -cp target/classes server.StandInServer [port] [dataDir]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Runs as one instance per process, which start() creates and stop() clears. Construction reads
 * the CSV data, starts a JDK HttpServer on a free loopback port, and puts FrontDoor in front of
 * it. getUrl() dereferences that instance, so it needs start() first. handle() picks a route by
 * path prefix. It either writes JSON built from quote(), ohlc(), lookup() or serverProperties(),
 * or hands the exchange to another route class. Every price answer comes from days(), which
 * re-dates the file rows against now(). Tests can pin now() with setNow(), so repeated calls give
 * the same dates.
 */
public final class StandInServer {
    static final ZoneId MARKET_ZONE = ZoneId.of("America/New_York");
    static final LocalTime OPEN = LocalTime.of(9, 30);
    static final int SESSION_MINUTES = 390;

    /** One bar: start time in epoch seconds, open, high, low, close, volume. */
    static final class Bar {
        long t;
        double o, h, l, c;
        long v;

        Bar(long t, double o, double h, double l, double c, long v) {
            this.t = t;
            this.o = o;
            this.h = h;
            this.l = l;
            this.c = c;
            this.v = v;
        }
    }

    /** A day of the data file, with the session date it stands for. */
    static final class Day {
        LocalDate date;
        /** The whole day as the data file has it. */
        Bar full;
        /** The day so far (the whole day once the session is over). */
        Bar bar;
        boolean partial;
    }

    private static StandInServer running;

    private final HttpServer http;
    /** Listens on the public port: web sockets itself, all else handed on to http (FrontDoor). */
    private final FrontDoor front;
    final File dataDir;
    private final Map<String, Map<String, String>> companies = new LinkedHashMap<>();
    private final Map<String, List<double[]>> dailyRows = new TreeMap<>();
    private final Map<String, List<String[]>> splits = new TreeMap<>();
    /** Crash reports received: {filename, stacktrace}. */
    private final List<String[]> crashReports = new CopyOnWriteArrayList<>();
    /** Overrides the clock (tests); null means now. */
    private volatile Instant fixedNow;

    private StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        loadData();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        front = new FrontDoor(this, port, http.getAddress().getPort());
    }

    /** Starts the server on a free port (once per process) and returns the port. */
    public static synchronized int start() throws IOException {
        return start(0, findDataDir());
    }

    public static synchronized int start(int port, File dataDir) throws IOException {
        if (running == null) {
            running = new StandInServer(port, dataDir);
            log("listening on " + getUrl() + " with data from " + dataDir.getAbsolutePath());
        }
        return running.front.getPort();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.front.stop();
            running.http.stop(0);
            running = null;
        }
    }

    public static String getUrl() {
        return "http://127.0.0.1:" + running.front.getPort();
    }

    public static StandInServer get() {
        return running;
    }

    public List<String[]> getCrashReports() {
        return crashReports;
    }

    public void setNow(Instant now) {
        fixedNow = now;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = args.length > 1 ? new File(args[1]) : findDataDir();
        start(port, dir);
    }

    /** The "standin.data" system property, else stubs/server/data under the working directory or a parent. */
    static File findDataDir() {
        String prop = System.getProperty("standin.data");
        if (prop != null) {
            return new File(prop);
        }
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File data = new File(dir, "stubs/server/data");
            if (data.isDirectory()) {
                return data;
            }
        }
        return new File("stubs/server/data");
    }

    // ---- data files

    private void loadData() throws IOException {
        for (String[] row : readCsv(new File(dataDir, "companies.csv"))) {
            Map<String, String> company = new LinkedHashMap<>();
            company.put("symbol", row[0]);
            company.put("name", row[1]);
            company.put("exchange", row[2]);
            company.put("country", row[3]);
            company.put("url", row[4]);
            companies.put(row[0], company);
        }
        for (String[] row : readCsv(new File(dataDir, "splits.csv"))) {
            splits.computeIfAbsent(row[0], k -> new ArrayList<>()).add(row);
        }
        File[] files = new File(dataDir, "bars").listFiles((d, name) -> name.endsWith(".csv"));
        if (files != null) {
            for (File file : files) {
                List<double[]> rows = new ArrayList<>();
                for (String[] row : readCsv(file)) {
                    rows.add(new double[]{Double.parseDouble(row[1]), Double.parseDouble(row[2]),
                            Double.parseDouble(row[3]), Double.parseDouble(row[4]), Double.parseDouble(row[5])});
                }
                dailyRows.put(file.getName().replace(".csv", ""), rows);
            }
        }
    }

    /** Rows after the header; fields may be double-quoted. */
    static List<String[]> readCsv(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            List<String> fields = new ArrayList<>();
            StringBuilder field = new StringBuilder();
            boolean quoted = false;
            for (char ch : line.toCharArray()) {
                if (ch == '"') {
                    quoted = !quoted;
                } else if (ch == ',' && !quoted) {
                    fields.add(field.toString());
                    field.setLength(0);
                } else {
                    field.append(ch);
                }
            }
            fields.add(field.toString());
            rows.add(fields.toArray(new String[0]));
        }
        return rows;
    }

    // ---- market calendar and bars

    Instant now() {
        return fixedNow != null ? fixedNow : Instant.now();
    }

    static boolean isWeekday(LocalDate d) {
        return d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    static long epochSeconds(LocalDate date, LocalTime time) {
        return ZonedDateTime.of(date, time, MARKET_ZONE).toEpochSecond();
    }

    /** Minutes of the session on date that have passed at now (0..390). */
    static int minutesElapsed(LocalDate date, Instant now) {
        long secs = now.getEpochSecond() - epochSeconds(date, OPEN);
        return (int) Math.max(0, Math.min(SESSION_MINUTES, secs / 60));
    }

    /**
     * The symbol's days, oldest first: the file's rows re-dated so the last row is the latest
     * session that has begun (a weekday from 9:31 New York time); a session still running is cut at
     * the present minute.
     */
    List<Day> days(String symbol) {
        List<double[]> rows = dailyRows.get(symbol);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Instant now = now();
        LocalDate latest = now.atZone(MARKET_ZONE).toLocalDate();
        // Saturdays and Sundays are the only closed days here. Exchange holidays are not skipped,
        // unlike a real market calendar, so a holiday gets a session with bars. A day also counts
        // only once a full minute has passed since 9:30. At 9:30:30 New York time the latest
        // session is the previous weekday.
        while (!isWeekday(latest) || minutesElapsed(latest, now) == 0) {
            latest = latest.minusDays(1);
        }
        List<Day> days = new ArrayList<>(rows.size());
        LocalDate date = latest;
        // Walks the rows newest first and steps the date back one weekday per row. With 3 rows and
        // a latest session on a Monday, they become Wednesday, Thursday, Friday and Monday.
        for (int i = rows.size() - 1; i >= 0; i--) {
            double[] r = rows.get(i);
            Day day = new Day();
            day.date = date;
            day.full = new Bar(epochSeconds(date, LocalTime.MIDNIGHT), r[0], r[1], r[2], r[3], (long) r[4]);
            day.bar = day.full;
            int elapsed = minutesElapsed(date, now);
            // Only the latest date can have fewer than 390 elapsed minutes, because every older
            // date's session is already over. So at most one Day is partial.
            if (elapsed < SESSION_MINUTES) {
                // The running session: open, high, low, close and volume so far.
                List<Bar> minutes = minutes(symbol, day);
                day.bar = aggregate(minutes.subList(0, elapsed), day.bar.t);
                day.partial = true;
            }
            days.add(day);
            do {
                date = date.minusDays(1);
            } while (!isWeekday(date));
        }
        Collections.reverse(days);
        return days;
    }

    /**
     * The day's 390 one-minute bars, derived from its daily bar: a path from the open through the
     * high and the low (at minutes picked from the symbol and date) to the close, with a little
     * noise, and the volume spread more at the open and the close.
     */
    List<Bar> minutes(String symbol, Day day) {
        Bar d = day.full;
        // The seed comes from the symbol and the date, so every call rebuilds the same minute bars
        // for a day. days() and ohlc() call minutes() separately and rely on this to agree. These
        // intraday bars are invented here, where a real data feed would serve recorded trades.
        Random rnd = new Random((symbol + day.date).hashCode());
        int n = SESSION_MINUTES;
        int atHigh = 1 + rnd.nextInt(n - 1);
        int atLow = 1 + rnd.nextInt(n - 1);
        // Keeps the high and low at different minutes so that both stay fixed points of the path.
        // Both are drawn from 1..389, so neither can replace the open at minute 0 or the close at
        // minute 390.
        if (atLow == atHigh) {
            atLow = atHigh == 1 ? 2 : atHigh - 1;
        }
        TreeMap<Integer, Double> points = new TreeMap<>();
        points.put(0, d.o);
        points.put(n, d.c);
        points.put(atHigh, d.h);
        points.put(atLow, d.l);
        double span = d.h - d.l;
        double[] p = new double[n + 1];
        for (int k = 0; k <= n; k++) {
            Map.Entry<Integer, Double> a = points.floorEntry(k);
            Map.Entry<Integer, Double> b = points.ceilingEntry(k);
            double base = a.getKey().equals(b.getKey()) ? a.getValue()
                    : a.getValue() + (b.getValue() - a.getValue()) * (k - a.getKey()) / (b.getKey() - a.getKey());
            p[k] = points.containsKey(k) ? base : clamp(base + rnd.nextGaussian() * span * 0.04, d.l, d.h);
        }
        double[] weights = new double[n];
        double total = 0;
        for (int k = 0; k < n; k++) {
            double x = (k - n / 2.0) / (n / 2.0);
            weights[k] = (1 + 2 * x * x) * (0.5 + rnd.nextDouble());
            total += weights[k];
        }
        List<Bar> bars = new ArrayList<>(n);
        long start = epochSeconds(day.date, OPEN);
        long volumeLeft = d.v;
        for (int k = 0; k < n; k++) {
            double o = p[k];
            double c = p[k + 1];
            double h = clamp(Math.max(o, c) + Math.abs(rnd.nextGaussian()) * span * 0.01, d.l, d.h);
            double l = clamp(Math.min(o, c) - Math.abs(rnd.nextGaussian()) * span * 0.01, d.l, d.h);
            // The last minute takes whatever volume the truncated shares left over. So the 390
            // minute volumes add up exactly to the daily volume.
            long v = k == n - 1 ? volumeLeft : (long) (d.v * weights[k] / total);
            volumeLeft -= v;
            bars.add(new Bar(start + 60L * k, o, h, l, c, v));
        }
        return bars;
    }

    static double clamp(double x, double lo, double hi) {
        return Math.max(lo, Math.min(hi, x));
    }

    /** One bar over the given bars (oldest first), stamped t; null when empty. */
    static Bar aggregate(List<Bar> bars, long t) {
        if (bars.isEmpty()) {
            return null;
        }
        Bar out = new Bar(t, bars.get(0).o, bars.get(0).h, bars.get(0).l, bars.get(bars.size() - 1).c, 0);
        for (Bar b : bars) {
            out.h = Math.max(out.h, b.h);
            out.l = Math.min(out.l, b.l);
            out.v += b.v;
        }
        return out;
    }

    /**
     * Bars for /ohlc, oldest first (PolyChartDataLoader reverses them into the app's newest-first
     * order). interval: min, hour, day, week or month; multiplier groups minutes (from the open)
     * or days; barlimit keeps the newest bars only.
     */
    List<Bar> ohlc(String symbol, String interval, int multiplier, int barLimit) {
        List<Day> days = days(symbol);
        List<Bar> out = new ArrayList<>();
        if (days == null) {
            return out;
        }
        multiplier = Math.max(1, multiplier);
        if (interval.startsWith("min") || interval.startsWith("hour")) {
            int step = interval.startsWith("hour") ? 60 * multiplier : multiplier;
            for (int i = days.size() - 1; i >= 0 && out.size() < barLimit; i--) {
                Day day = days.get(i);
                List<Bar> minutes = minutes(symbol, day);
                if (day.partial) {
                    minutes = minutes.subList(0, minutesElapsed(day.date, now()));
                }
                List<Bar> dayBars = new ArrayList<>();
                for (int k = 0; k < minutes.size(); k += step) {
                    List<Bar> chunk = minutes.subList(k, Math.min(minutes.size(), k + step));
                    dayBars.add(aggregate(chunk, chunk.get(0).t));
                }
                Collections.reverse(dayBars);
                out.addAll(dayBars);
            }
        } else {
            // Days grouped by the key of their period, oldest first.
            LinkedHashMap<String, List<Bar>> periods = new LinkedHashMap<>();
            for (int i = 0; i < days.size(); i++) {
                Day day = days.get(i);
                String key;
                if (interval.startsWith("week")) {
                    key = day.date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();
                } else if (interval.startsWith("month")) {
                    key = day.date.withDayOfMonth(1).toString();
                } else {
                    // For day intervals, the index divided by the multiplier groups consecutive
                    // days starting from the oldest. With 7 days and multiplier 3 the groups are
                    // 3, 3 and 1, so the newest bar covers a single day.
                    key = Integer.toString(i / multiplier);
                }
                periods.computeIfAbsent(key, k -> new ArrayList<>()).add(day.bar);
            }
            for (List<Bar> period : periods.values()) {
                out.add(aggregate(period, period.get(0).t));
            }
            Collections.reverse(out);
        }
        // out is newest first at this point, so the first barLimit entries are the newest ones.
        // The reverse then gives oldest first.
        List<Bar> kept = out.size() > barLimit ? new ArrayList<>(out.subList(0, barLimit)) : out;
        Collections.reverse(kept);
        return kept;
    }

    /** The company row of companies.csv (symbol, name, exchange, country, url), or null. */
    Map<String, String> company(String symbol) {
        return companies.get(symbol);
    }

    /** The quote row for /psquotecache, or null for a symbol without bars. */
    Map<String, Object> quote(String symbol) {
        List<Day> days = days(symbol);
        if (days == null || days.size() < 2) {
            return null;
        }
        Day last = days.get(days.size() - 1);
        Bar today = last.bar;
        long volumeSum = 0;
        int count = 0;
        // Averages the volume of up to 30 sessions before the latest one. With 11 days, that is
        // the 10 earlier sessions.
        for (int i = days.size() - 2; i >= 0 && count < 30; i--, count++) {
            volumeSum += days.get(i).bar.v;
        }
        long time = last.partial
                ? epochSeconds(last.date, OPEN) + 60L * minutesElapsed(last.date, now())
                : epochSeconds(last.date, OPEN) + 60L * SESSION_MINUTES;
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("sym", symbol);
        q.put("c", round(today.c));
        q.put("prev_c", round(days.get(days.size() - 2).bar.c));
        q.put("o", round(today.o));
        q.put("h", round(today.h));
        q.put("l", round(today.l));
        q.put("v", today.v);
        q.put("vavg", count == 0 ? 0 : volumeSum / count);
        q.put("t", time);
        return q;
    }

    static double round(double x) {
        return Math.round(x * 100.0) / 100.0;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> params = parseForm(query);
        int status = 200;
        String type = "application/json";
        String body;
        try {
            if (path.startsWith("/psquotecache")) {
                List<Object> rows = new ArrayList<>();
                for (String sym : symbols(params.get("symbols"))) {
                    Map<String, Object> q = quote(sym);
                    if (q != null) {
                        rows.add(q);
                    }
                }
                body = json(rows);
            } else if (path.startsWith("/companies")) {
                List<Object> rows = new ArrayList<>();
                for (String sym : symbols(params.get("symbols"))) {
                    Map<String, String> company = companies.get(sym);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("symbol", sym);
                    if (company != null) {
                        row.put("companyName", company.get("name"));
                        row.put("exchange", company.get("exchange"));
                        row.put("url", company.get("url"));
                    } else {
                        // Unknown symbol: no name, flagged failed.
                        row.put("companyName", "");
                        row.put("f", true);
                    }
                    rows.add(row);
                }
                body = json(rows);
            } else if (path.startsWith("/ohlc/")) {
                // /ohlc/{symbol}/range/{interval}
                String[] parts = path.split("/");
                String sym = decode(parts[2]).toUpperCase(Locale.US);
                String interval = parts.length > 4 ? parts[4] : "day";
                int multiplier = parseInt(params.get("multiplier"), 1);
                int barLimit = parseInt(params.get("barlimit"), Integer.MAX_VALUE);
                List<Object> bars = new ArrayList<>();
                for (Bar b : ohlc(sym, interval, multiplier, barLimit)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("t", b.t);
                    row.put("o", round(b.o));
                    row.put("h", round(b.h));
                    row.put("l", round(b.l));
                    row.put("c", round(b.c));
                    row.put("v", b.v);
                    bars.add(row);
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("symbol", sym);
                out.put("interval", interval);
                out.put("multiplier", multiplier);
                out.put("bars", bars);
                body = json(out);
            } else if (path.startsWith("/psplits/")) {
                String sym = decode(path.substring("/psplits/".length())).toUpperCase(Locale.US);
                List<Object> rows = new ArrayList<>();
                List<String[]> list = new ArrayList<>(splits.getOrDefault(sym, Collections.emptyList()));
                // Newest first.
                list.sort((a, b) -> b[1].compareTo(a[1]));
                for (String[] s : list) {
                    double forFactor = Double.parseDouble(s[2]);
                    double toFactor = Double.parseDouble(s[3]);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("exDate", s[1]);
                    row.put("ratio", forFactor / toFactor);
                    row.put("tofactor", toFactor);
                    row.put("forfactor", forFactor);
                    rows.add(row);
                }
                body = json(rows);
            } else if (path.startsWith("/objects/")) {
                body = StartupRoutes.object(path);
            } else if (path.startsWith("/faviconV2")) {
                StartupRoutes.favicon(ex, params);
                return;
            } else if (path.startsWith("/stats/")) {
                body = DetailsRoutes.handle(this, path);
            } else if (AlertRoutes.handles(path)) { body = AlertRoutes.handle(this, ex, path, query);
            } else if (path.startsWith("/heatmap/")) {
                body = HeatmapRoutes.tree(this, path);
            } else if (path.startsWith("/v8/finance/chart/") || path.startsWith("/iex/") || path.startsWith("/table.csv")
                    || path.startsWith("/finance/") || path.startsWith("/instrument/")) {
                Object answer = ChartRoutes.answer(this, path, params);
                body = answer instanceof String ? (String) answer : json(answer);
            } else if (path.startsWith("/symbollookup")) {
                body = json(lookup(params));
            } else if (path.startsWith("/yq/") || path.startsWith("/spot/")) {
                QuoteRoutes.Answer a = QuoteRoutes.handle(this, ex, path, params); status = a.status; type = a.type; body = a.body;
            } else if (path.endsWith("Properties.php")) {
                body = json(serverProperties(ex));
            } else if (path.startsWith("/news/") || path.startsWith("/feed/")) { NewsRoutes.handle(this, ex, path, query); return;
            } else if (path.startsWith("/sync/")) { CloudRoutes.handle(this, ex, path, query); return;
            } else if (path.startsWith("/scrape/")) { ScraperRoutes.handle(this, ex, path); return;
            } else if (path.startsWith("/linktemplates/") || path.startsWith("/pages/")) { TemplateRoutes.handle(this, dataDir, ex, path); return;
            } else if (path.startsWith("/bug-report/upload")) {
                Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                String filename = form.getOrDefault("filename", "unnamed.stacktrace");
                String stacktrace = form.getOrDefault("stacktrace", "");
                crashReports.add(new String[]{filename, stacktrace});
                log("crash report " + filename + " (" + stacktrace.length() + " chars): " + stacktrace.split("\n", 2)[0]);
                type = "text/plain";
                body = "received " + filename + " (" + stacktrace.length() + " chars)";
            } else {
                status = 404;
                type = "text/plain";
                body = "no route for " + path;
            }
        } catch (RuntimeException e) {
            status = 500;
            type = "text/plain";
            body = e.toString();
            e.printStackTrace();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        log(method + " " + ex.getRequestURI() + " -> " + status + " (" + bytes.length + " bytes)");
    }

    /** {"ResultSet":{"Result":[{symbol,name}]}}: symbols starting with q, then (unless prefix=true) names containing it. */
    private Map<String, Object> lookup(Map<String, String> params) {
        String q = params.getOrDefault("q", "").trim().toUpperCase(Locale.US);
        boolean prefixOnly = "true".equals(params.get("prefix"));
        String country = "US".equals(params.get("loc")) ? "US" : null;
        List<Object> results = new ArrayList<>();
        List<Object> byName = new ArrayList<>();
        for (Map<String, String> company : companies.values()) {
            if (q.isEmpty() || (country != null && !country.equals(company.get("country")))) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("symbol", company.get("symbol"));
            row.put("name", company.get("name"));
            row.put("exch", company.get("exchange"));
            if (company.get("symbol").startsWith(q)) {
                results.add(row);
            } else if (!prefixOnly && company.get("name").toUpperCase(Locale.US).contains(q)) {
                byName.add(row);
            }
        }
        results.addAll(byName);
        Map<String, Object> resultSet = new LinkedHashMap<>();
        resultSet.put("Query", q);
        resultSet.put("Result", results);
        return Collections.singletonMap("ResultSet", resultSet);
    }

    /**
     * The call-home answer: every URL setting of the app pointed at this server, as the request
     * reached it (its Host header).
     */
    private Map<String, Object> serverProperties(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("StockSpyApi.localUrl", base);
        props.put("callHomeUrl", base + "/ssAndroidProperties.php");
        props.put("stacktrace.upload.url", base + "/bug-report/upload.php");
        props.put("SSApiQuoteSync.syncQuotes.url", base + "/psquotecache?symbols=%s");
        props.put("SSApiQuoteSync.syncNames.url", base + "/companies?symbols=%s");
        props.put("SSApiSiteLoader.url", base + "/companies?symbols=%s");
        props.put("SSApiPolyChartDataLoader.url", base + "/ohlc/{symbol}/range/{interval}{query}");
        props.put("SSApiSplitsLoader.url", base + "/psplits/%s");
        props.put("YahooFinanceV7PriceBarsLoader.urlPattern", base + "/v8/finance/chart/%s?%s%s&%s");
        props.put("IexChartDataLoader.dailyUrlPattern", base + "/iex/stock/market/batch?symbols=%s&types=quote,chart&range=5y");
        props.put("yHistEodCsv.url", base + "/table.csv?s=%s&a=%02d&b=%d&c=%d&d=%02d&e=%d&f=%d&g=%s&ignore=.csv");
        props.put("gChartHist.url", base + "/finance/getprices?q=%s%s&i=%s&p=%s&f=d,c,v,o,h,l&df=cpct&auto=1&ts=%s");
        props.put("gHistEodCsv.url", base + "/finance/historical?q=%s&startdate=%s&enddate=%s%s&output=csv");
        props.put("yChartHist.url", base + "/instrument/1.0/%s/chartdata;type=quote;ys=%s;yz=%s/csv");
        // Symbols the own API doesn't quote (outside the US): the v7 quotes and the page whose crumb they need.
        props.put("yLatestQuote.v7.url", base + "/yq/v7/finance/quote?crumb=%s&symbols=%s");
        props.put("symbolWebsite.v3", base + "/yq/quote/%s/profile");
        props.put("sslookup.url", base + "/symbollookup?q=%s&country=%s&app=%s&v=%s");
        props.put("ylookup.url", base + "/symbollookup?q=%s&prefix=true");
        // Hands the app the fixed key AlertRoutes signs with, which a real server would not give
        // out in its properties.
        props.put("StockSpyApi.signingKey", AlertRoutes.SIGNING_KEY);
        HeatmapRoutes.properties(this, base, props);
        StartupRoutes.onCallHome(ex.getRequestURI().getRawQuery(), base, props);
        return props;
    }

    // ---- helpers

    static List<String> symbols(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim().toUpperCase(Locale.US));
                }
            }
        }
        return out;
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return out;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            out.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<?>) o) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, item);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char ch : o.toString().toCharArray()) {
                switch (ch) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (ch < 0x20) {
                            sb.append(String.format("\\u%04x", (int) ch));
                        } else {
                            sb.append(ch);
                        }
                }
            }
            sb.append('"');
        }
    }

    static void log(String message) {
        System.out.println("[stand-in server " + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "] " + message);
        System.out.flush();
    }
}
