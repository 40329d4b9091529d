// Stand-in for the news side of the app's servers: the feed-template document the app imports
// (default.autofeeds.url.V3), one RSS 2 and one Atom news feed per symbol, and the article pages
// the feeds link to. Every item is built from the server's own data (company names and daily
// bars): one RSS item per recent session (close and change) and one Atom entry per session (day
// range and volume), dated back from the request time, RSS items 10 minutes plus 6 hours per
// item before it, Atom entries 3 hours earlier than that, so the two feeds interleave. An item's
// link names its session and feed, so a later session brings new items; its title starts with the
// session's date, since the re-dated bars give a later session the figures of an earlier one and
// the app lists titles that agree in their first 55 characters within 3 days as one item.
//
//   /feed/news.feedtemplates[?cut=N]  templates for <base>/news/rss?s=<SYMBOL> and .../atom?s=...
//                                     (cut=N is handed on to the RSS feed's url)
//   /news/rss?s=SYM[&cut=N]          RSS 2.0; cut=N breaks the document off after N bytes
//   /news/atom?s=SYM[&cut=N]         Atom 1.0, the same
//   /news/article/SYM/ID             the article page (HTML) of the item with that id
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class NewsRoutes {
    /** Items per feed (at most one per session in the data). */
    static final int ITEMS = 6;
    static final long ITEM_SPACING_SECONDS = 6 * 3600;
    static final long RSS_OFFSET_SECONDS = 10 * 60;
    static final long ATOM_OFFSET_SECONDS = RSS_OFFSET_SECONDS + 3 * 3600;

    private static final DateTimeFormatter RFC822 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC);

    private NewsRoutes() {
    }

    static void handle(StandInServer server, HttpExchange ex, String path, String query) throws IOException {
        Map<String, String> params = StandInServer.parseForm(query);
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1");
        int status = 200;
        String type;
        String body;
        if (path.startsWith("/feed/")) {
            type = "application/json";
            body = StandInServer.json(templates(base, params.get("cut")));
        } else if (path.startsWith("/news/rss")) {
            type = "application/rss+xml";
            body = rss(server, base, symbol(params));
        } else if (path.startsWith("/news/atom")) {
            type = "application/atom+xml";
            body = atom(server, base, symbol(params));
        } else if (path.startsWith("/news/article/")) {
            String[] parts = path.split("/");
            String sym = parts.length > 3 ? StandInServer.decode(parts[3]).toUpperCase(Locale.US) : "";
            Item item = parts.length > 4 ? find(items(server, sym, parts[4].endsWith("rss") ? "rss" : "atom", base), parts[4]) : null;
            type = "text/html";
            if (item == null) {
                status = 404;
                body = "<html><body>No such article</body></html>";
            } else {
                body = article(item);
            }
        } else {
            status = 404;
            type = "text/plain";
            body = "no route for " + path;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        int cut = StandInServer.parseInt(params.get("cut"), -1);
        if (cut >= 0 && cut < bytes.length && path.startsWith("/news/") && !path.startsWith("/news/article/")) {
            // The document broken off, as by a dropped connection.
            byte[] part = new byte[cut];
            System.arraycopy(bytes, 0, part, 0, cut);
            bytes = part;
        }
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        StandInServer.log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " (" + bytes.length + " bytes)");
    }

    static String symbol(Map<String, String> params) {
        return params.getOrDefault("s", "").trim().toUpperCase(Locale.US);
    }

    /** The feed-template document (FeedTemplate.parseTemplates reads it). */
    static List<Object> templates(String base, String cut) {
        String suffix = cut != null ? "&cut=" + cut : "";
        List<Object> out = new ArrayList<>();
        out.add(template("Stand-in Wire", base + "/news/rss?s=<SYMBOL>" + suffix, 0xff8000ff));
        out.add(template("Stand-in Markets", base + "/news/atom?s=<SYMBOL>", 0x0080ffff));
        return out;
    }

    private static Map<String, Object> template(String name, String text, long rgba) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("templateText", text);
        t.put("name", name);
        t.put("activeExchanges", Collections.emptyList());
        t.put("exchangeTemplateReplacements", Collections.emptyMap());
        t.put("symbolReplacements", Collections.emptyMap());
        t.put("autoSync", 1);
        t.put("color", rgba);
        return t;
    }

    /** One news item, built from one session of the symbol's data. */
    static final class Item {
        String id;
        String title;
        String summary;
        String link;
        Instant date;
    }

    static Item find(List<Item> items, String id) {
        for (Item item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The feed's items, newest first: item k tells of the k-th latest session and is dated
     * k * 6 h plus the feed's offset before the request time.
     */
    static List<Item> items(StandInServer server, String sym, String kind, String base) {
        List<Item> items = new ArrayList<>();
        List<StandInServer.Day> days = server.days(sym);
        Map<String, String> company = server.company(sym);
        if (days == null || days.size() < 2 || company == null) {
            return items;
        }
        String name = company.get("name");
        Instant now = server.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
        boolean rss = kind.equals("rss");
        for (int k = 0; k < ITEMS && k < days.size() - 1; k++) {
            StandInServer.Day day = days.get(days.size() - 1 - k);
            StandInServer.Bar bar = day.bar;
            double prev = days.get(days.size() - 2 - k).bar.c;
            double change = bar.c - prev;
            double pct = change / prev * 100;
            Item item = new Item();
            item.id = day.date + "-" + kind;
            if (rss) {
                item.title = String.format(Locale.US, "%s: %s (%s) %s at %.2f, %s %.2f%%", day.date, name, sym,
                        day.partial ? "trades" : "closes", StandInServer.round(bar.c), change >= 0 ? "up" : "down",
                        Math.abs(pct));
                item.summary = String.format(Locale.US, "%s opened at %.2f and moved %+.2f from the previous close of %.2f.",
                        sym, StandInServer.round(bar.o), StandInServer.round(change), StandInServer.round(prev));
            } else {
                item.title = String.format(Locale.US, "%s: %s shares range from %.2f to %.2f", day.date, name,
                        StandInServer.round(bar.l), StandInServer.round(bar.h));
                item.summary = String.format(Locale.US, "%s traded %,d shares between %.2f and %.2f.",
                        sym, bar.v, StandInServer.round(bar.l), StandInServer.round(bar.h));
            }
            item.link = base + "/news/article/" + sym + "/" + item.id;
            item.date = now.minusSeconds(k * ITEM_SPACING_SECONDS + (rss ? RSS_OFFSET_SECONDS : ATOM_OFFSET_SECONDS));
            items.add(item);
        }
        return items;
    }

    static String rss(StandInServer server, String base, String sym) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        sb.append("<title>Stand-in Wire: ").append(xml(sym)).append("</title>\n");
        sb.append("<link>").append(xml(base)).append("/news/rss?s=").append(xml(sym)).append("</link>\n");
        sb.append("<description>Session reports for ").append(xml(sym)).append("</description>\n");
        sb.append("<image><url>").append(xml(base)).append("/news/wire.png</url><title>Stand-in Wire</title><link>")
                .append(xml(base)).append("</link></image>\n");
        for (Item item : items(server, sym, "rss", base)) {
            sb.append("<item>\n");
            sb.append("<title>").append(xml(item.title)).append("</title>\n");
            sb.append("<link>").append(xml(item.link)).append("</link>\n");
            sb.append("<guid isPermaLink=\"false\">").append(xml(sym)).append('-').append(xml(item.id)).append("</guid>\n");
            sb.append("<description>").append(xml(item.summary)).append("</description>\n");
            sb.append("<pubDate>").append(RFC822.format(item.date)).append("</pubDate>\n");
            sb.append("</item>\n");
        }
        sb.append("</channel>\n</rss>\n");
        return sb.toString();
    }

    static String atom(StandInServer server, String base, String sym) {
        List<Item> items = items(server, sym, "atom", base);
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
        sb.append("<id>").append(xml(base)).append("/news/atom?s=").append(xml(sym)).append("</id>\n");
        sb.append("<title>Stand-in Markets: ").append(xml(sym)).append("</title>\n");
        sb.append("<link rel=\"self\" href=\"").append(xml(base)).append("/news/atom?s=").append(xml(sym)).append("\"/>\n");
        sb.append("<updated>").append(items.isEmpty() ? server.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
                : items.get(0).date).append("</updated>\n");
        for (Item item : items) {
            sb.append("<entry>\n");
            sb.append("<id>urn:stand-in:").append(xml(sym)).append(':').append(xml(item.id)).append("</id>\n");
            sb.append("<title>").append(xml(item.title)).append("</title>\n");
            sb.append("<link rel=\"alternate\" href=\"").append(xml(item.link)).append("\"/>\n");
            sb.append("<summary>").append(xml(item.summary)).append("</summary>\n");
            sb.append("<published>").append(item.date).append("</published>\n");
            sb.append("<updated>").append(item.date).append("</updated>\n");
            sb.append("</entry>\n");
        }
        sb.append("</feed>\n");
        return sb.toString();
    }

    static String article(Item item) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + xml(item.title) + "</title></head>\n"
                + "<body><nav>Stand-in news</nav>\n<article><h1>" + xml(item.title) + "</h1>\n"
                + "<p class=\"dateline\">" + RFC822.format(item.date) + "</p>\n"
                + "<p>" + xml(item.summary) + "</p>\n</article></body></html>\n";
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
