// Stand-in for a company page the app's scraper (scraper.ObjectScraper) reads: /scrape/SYM.html, an
// HTML page built from the server's data with two lists in the same row layout, first the other
// companies on the symbol's exchange with their last close, then the symbol's latest sessions
// (date: close, newest first).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public final class ScraperRoutes {
    /** How many of the symbol's latest sessions the page lists. */
    public static final int SESSIONS = 5;

    private ScraperRoutes() {
    }

    static void handle(StandInServer server, HttpExchange ex, String path) throws IOException {
        String sym = path.substring("/scrape/".length()).replace(".html", "").toUpperCase(Locale.US);
        String exchange = null;
        List<String[]> companies = StandInServer.readCsv(new File(StandInServer.findDataDir(), "companies.csv"));
        for (String[] c : companies) {
            if (c[0].equals(sym)) {
                exchange = c[2];
            }
        }
        List<StandInServer.Day> days = server.days(sym);
        int status = exchange == null || days == null ? 404 : 200;
        StringBuilder html = new StringBuilder("<html><body>");
        if (status == 200) {
            html.append("<h2>Also on ").append(exchange).append("</h2><ul>");
            for (String[] c : companies) {
                List<StandInServer.Day> other = c[2].equals(exchange) && !c[0].equals(sym) ? server.days(c[0]) : null;
                if (other != null && !other.isEmpty()) {
                    row(html, c[0], other.get(other.size() - 1).bar.c);
                }
            }
            html.append("</ul><h2>Latest sessions</h2><ul>");
            for (int i = days.size() - 1; i >= 0 && i >= days.size() - SESSIONS; i--) {
                row(html, days.get(i).date.toString(), days.get(i).bar.c);
            }
            html.append("</ul>");
        }
        byte[] bytes = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        StandInServer.log("GET " + ex.getRequestURI() + " -> " + status + " (" + bytes.length + " bytes)");
    }

    private static void row(StringBuilder html, String label, double close) {
        html.append("<li>").append(label).append(": ").append(String.format(Locale.US, "%.2f", close)).append("</li>");
    }
}
