// Stand-in for the outside quote sources the quote loaders can be pointed at (besides the app's own
// /psquotecache): a finance site's quote page that hands out a session cookie and a crumb (behind a
// consent form on its /yq/eu/ pages), its v7 quote API that answers only a request carrying that
// cookie and crumb, its old CSV quote download, and a spot metals page in the HPC table layout.
// Quotes come from the server's daily bars (StandInServer.quote), names from companies.csv, metals
// from data/spot.csv (two sessions a metal: the last is today's, the one before gives the change).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class QuoteRoutes {
    private QuoteRoutes() {
    }

    /** The answer the dispatch sends. */
    static final class Answer {
        int status = 200;
        String type = "application/json";
        String body;
    }

    /** Session cookie value to the crumb issued for it. */
    private static final Map<String, String> crumbs = new ConcurrentHashMap<>();
    /** Consent form session id to its csrf token and the page to answer after consent. */
    private static final Map<String, String[]> consents = new ConcurrentHashMap<>();
    /** Requests answered per route (page, consent, v7, unauthorized, csv, spot, down), for tests to see who was asked. */
    private static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    public static int hits(String route) {
        AtomicInteger n = hits.get(route);
        return n == null ? 0 : n.get();
    }

    private static void hit(String route) {
        hits.computeIfAbsent(route, k -> new AtomicInteger()).incrementAndGet();
    }

    static Answer handle(StandInServer server, HttpExchange ex, String path, Map<String, String> params)
            throws IOException {
        Answer a = new Answer();
        if (path.startsWith("/yq/quote/") || path.startsWith("/yq/eu/quote/")) {
            page(ex, path, a);
        } else if (path.startsWith("/yq/consent")) {
            consent(ex, a);
        } else if (path.startsWith("/yq/v7/finance/quote")) {
            v7(server, ex, params, a);
        } else if (path.startsWith("/yq/d/quotes.csv")) {
            csv(server, params, a);
        } else if (path.startsWith("/spot/")) {
            spot(server, a);
        } else {
            // /yq/down: a source that is down.
            hit("down");
            a.status = 503;
            a.type = "text/plain";
            a.body = "service unavailable";
        }
        return a;
    }

    // ---- the quote page, its crumb and the consent form

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** The session of the request, or a new one set as a cookie on the answer. */
    private static String session(HttpExchange ex) {
        String session = cookie(ex, "A1");
        if (session == null || !crumbs.containsKey(session)) {
            session = UUID.randomUUID().toString().replace("-", "");
            crumbs.put(session, session.substring(0, 11));
            ex.getResponseHeaders().add("Set-Cookie", "A1=" + session + "; Path=/; Max-Age=31536000");
        }
        return session;
    }

    private static String pageWithCrumb(String symbol, String crumb) {
        return "<html><head><title>" + symbol + " profile</title></head><body>"
                + "<script>root.App.main = {\"context\":{\"dispatcher\":{\"stores\":{\"CrumbStore\":"
                + "{\"crumb\":\"" + crumb + "\"}}}}};</script>"
                + "<h1>" + symbol + "</h1></body></html>";
    }

    private static void page(HttpExchange ex, String path, Answer a) {
        hit("page");
        boolean eu = path.startsWith("/yq/eu/");
        String symbol = path.substring(path.indexOf("/quote/") + "/quote/".length()).split("/")[0];
        a.type = "text/html";
        if (eu && cookie(ex, "EuConsent") == null) {
            // No consent yet: the consent form, whose post leads back to this page.
            String sessionId = UUID.randomUUID().toString();
            String csrf = Long.toHexString(Double.doubleToLongBits(Math.random()));
            consents.put(sessionId, new String[]{csrf, symbol});
            a.body = "<html><body><form method=\"post\" class=\"consent-form\" action=\"/yq/consent/collectConsent\">"
                    + "<input type=\"hidden\" name=\"csrfToken\" value=\"" + csrf + "\">"
                    + "<input type=\"hidden\" name=\"sessionId\" value=\"" + sessionId + "\">"
                    + "<input type=\"hidden\" name=\"originalDoneUrl\" value=\"" + path + "\">"
                    + "<input type=\"hidden\" name=\"namespace\" value=\"yahoo\">"
                    + "<button name=\"reject\" value=\"reject\">Reject all</button></form></body></html>";
            return;
        }
        a.body = pageWithCrumb(symbol, crumbs.get(session(ex)));
    }

    private static void consent(HttpExchange ex, Answer a) throws IOException {
        hit("consent");
        Map<String, String> form = StandInServer.parseForm(
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] issued = consents.remove(form.getOrDefault("sessionId", ""));
        if (issued == null || !issued[0].equals(form.get("csrfToken"))
                || !("reject".equals(form.get("reject")) || "agree".equals(form.get("agree")))) {
            a.status = 400;
            a.type = "text/plain";
            a.body = "consent form not accepted";
            return;
        }
        ex.getResponseHeaders().add("Set-Cookie", "EuConsent=" + form.get("reject") + "; Path=/");
        a.type = "text/html";
        a.body = pageWithCrumb(issued[1], crumbs.get(session(ex)));
    }

    // ---- v7 quotes

    private static Map<String, Object> raw(Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("raw", value);
        m.put("fmt", String.valueOf(value));
        return m;
    }

    private static void v7(StandInServer server, HttpExchange ex, Map<String, String> params, Answer a)
            throws IOException {
        hit("v7");
        String session = cookie(ex, "A1");
        String crumb = session == null ? null : crumbs.get(session);
        if (crumb == null || !crumb.equals(params.get("crumb"))) {
            hit("unauthorized");
            a.status = 401;
            a.body = "{\"finance\":{\"result\":null,\"error\":{\"code\":\"Unauthorized\",\"description\":\"Invalid Crumb\"}}}";
            return;
        }
        Map<String, Map<String, String>> companies = companies();
        List<Object> result = new ArrayList<>();
        for (String sym : StandInServer.symbols(params.get("symbols"))) {
            Map<String, Object> q = server.quote(sym);
            if (q == null) {
                continue;
            }
            Map<String, String> company = companies.get(sym);
            double price = (Double) q.get("c");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("symbol", sym);
            if (company != null) {
                row.put("longName", company.get("name"));
                row.put("fullExchangeName", company.get("exchange"));
            }
            row.put("regularMarketPrice", raw(price));
            row.put("regularMarketOpen", raw(q.get("o")));
            row.put("regularMarketDayHigh", raw(q.get("h")));
            row.put("regularMarketDayLow", raw(q.get("l")));
            row.put("regularMarketVolume", raw(q.get("v")));
            row.put("averageDailyVolume10Day", raw(q.get("vavg")));
            row.put("regularMarketTime", raw(q.get("t")));
            row.put("regularMarketChange", raw(StandInServer.round(price - (Double) q.get("prev_c"))));
            row.put("regularMarketPreviousClose", raw(q.get("prev_c")));
            result.add(row);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("result", result);
        response.put("error", null);
        a.body = StandInServer.json(Map.of("quoteResponse", response));
    }

    // ---- the old CSV download: one row a known symbol, one column a letter of f

    private static void csv(StandInServer server, Map<String, String> params, Answer a) throws IOException {
        hit("csv");
        Map<String, Map<String, String>> companies = companies();
        String format = params.getOrDefault("f", "sl1");
        StringBuilder out = new StringBuilder();
        for (String sym : StandInServer.symbols(params.get("s"))) {
            Map<String, Object> q = server.quote(sym);
            Map<String, String> company = companies.get(sym);
            List<String> cols = new ArrayList<>();
            for (int i = 0; i < format.length(); i++) {
                char f = format.charAt(i);
                char digit = i + 1 < format.length() && Character.isDigit(format.charAt(i + 1)) ? format.charAt(++i) : 0;
                cols.add(csvField(f, digit, sym, q, company));
            }
            out.append(String.join(",", cols)).append("\r\n");
        }
        a.type = "text/csv";
        a.body = out.toString();
    }

    private static String csvField(char f, char digit, String sym, Map<String, Object> q, Map<String, String> company) {
        String na = "N/A";
        switch (f) {
            case 's': return quoted(sym);
            case 'n': return quoted(company != null ? company.get("name") : sym);
            case 'x': return quoted(company != null ? company.get("exchange") : na);
            case 'l': return q == null ? na : String.valueOf(q.get("c"));
            case 'c': return q == null ? na : String.format(Locale.US, "%+.2f", (Double) q.get("c") - (Double) q.get("prev_c"));
            case 'v': return q == null ? na : String.valueOf(q.get("v"));
            case 'o': return q == null ? na : String.valueOf(q.get("o"));
            case 'h': return q == null ? na : String.valueOf(q.get("h"));
            case 'g': return q == null ? na : String.valueOf(q.get("l"));
            case 'a': return q == null ? na : String.valueOf(q.get("vavg"));
            case 'd': {
                if (q == null) return quoted(na);
                ZonedDateTime t = java.time.Instant.ofEpochSecond((Long) q.get("t")).atZone(StandInServer.MARKET_ZONE);
                return quoted(t.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
            }
            default: return na;
        }
    }

    private static String quoted(String s) {
        return "\"" + s + "\"";
    }

    // ---- spot metals

    private static void spot(StandInServer server, Answer a) throws IOException {
        hit("spot");
        ZonedDateTime now = server.now().atZone(StandInServer.MARKET_ZONE);
        Map<String, List<String[]>> rows = new LinkedHashMap<>();
        for (String[] row : StandInServer.readCsv(new File(StandInServer.findDataDir(), "spot.csv"))) {
            rows.computeIfAbsent(row[1], k -> new ArrayList<>()).add(row);
        }
        StringBuilder html = new StringBuilder("<html><body><table>");
        for (Map.Entry<String, List<String[]>> e : rows.entrySet()) {
            List<String[]> days = e.getValue();
            String[] today = days.get(days.size() - 1);
            double close = Double.parseDouble(today[2]);
            double prev = Double.parseDouble(days.get(days.size() - 2)[2]);
            double spread = Double.parseDouble(today[5]);
            double change = close - prev;
            html.append("<tr><td><a href=\"/spot/").append(e.getKey().toLowerCase(Locale.US)).append("\">")
                    .append(e.getKey()).append("</a></td>")
                    .append(cell(now.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))))
                    .append(cell(now.format(DateTimeFormatter.ofPattern("HH:mm"))))
                    .append(cell(String.format(Locale.US, "%,.2f", close)))
                    .append(cell(String.format(Locale.US, "%,.2f", close + spread)))
                    .append(cell(String.format(Locale.US, "<b>%+.2f", change)))
                    .append(cell(String.format(Locale.US, "<b>%+.2f%%", 100.0 * change / prev)))
                    .append(cell(today[3]))
                    .append(cell(today[4]))
                    .append("</tr>");
        }
        a.type = "text/html";
        a.body = html.append("</table></body></html>").toString();
    }

    private static String cell(String text) {
        // The cell text starts on a new line after its tag, as the page lays it out.
        return "<td><font size=\"1\">\n" + text + "</font></td>";
    }

    private static Map<String, Map<String, String>> companies() throws IOException {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        for (String[] row : StandInServer.readCsv(new File(StandInServer.findDataDir(), "companies.csv"))) {
            out.put(row[0], Map.of("name", row[1], "exchange", row[2]));
        }
        return out;
    }
}
