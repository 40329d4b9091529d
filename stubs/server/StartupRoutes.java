// Stand-in for the start-up services the app calls besides its API: the call home (each request's
// app and device details are kept, and a ticker migration map the server holds is offered as an
// objLink, and the message it holds for the app to show at start is added to the answer), the
// object that link names (/objects/Symbol.migrationMap), and company icons
// (/faviconV2?url=..., a 64x64 PNG drawn for the site's domain, each request counted).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class StartupRoutes {
    /** The query strings of the call-home requests received, oldest first. */
    public static final List<String> callHomes = new CopyOnWriteArrayList<>();
    /** Ticker renames the server holds (old to new); none unless a test gives some. */
    public static final Map<String, String> migrations = new ConcurrentHashMap<>();
    /** The version of that map; a new version is offered under a new objLink key. */
    public static volatile int migrationsVersion = 2;
    /**
     * The message the server holds for the app to show at start, as the answer's settings
     * (messageID, messageTitle, messageText, messageCancelText, messageActionCount,
     * messageActionText0, messageActionUrl0, ...); none unless a test gives one.
     */
    public static final Map<String, String> message = new ConcurrentHashMap<>();
    /** Icon requests received per domain. */
    public static final Map<String, Integer> faviconRequests = new ConcurrentHashMap<>();

    private StartupRoutes() {
    }

    /**
     * Keeps the call home's query and adds the message held and, while it has entries, the
     * migration map's link to the answer.
     */
    static void onCallHome(String query, String base, Map<String, Object> props) {
        callHomes.add(query == null ? "" : query);
        props.putAll(message);
        if (!migrations.isEmpty()) {
            props.put("objLink.Symbol.migrationMap." + migrationsVersion, base + "/objects/Symbol.migrationMap");
        }
    }

    /** /objects/Symbol.migrationMap: the renames with their version, as the app reads them. */
    static String object(String path) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (path.equals("/objects/Symbol.migrationMap")) {
            out.put("Symbol.migrationMap.version", Integer.toString(migrationsVersion));
            out.putAll(migrations);
        }
        return StandInServer.json(out);
    }

    /** /faviconV2?url=http://domain: a PNG for the domain (its colour from the name). */
    static void favicon(HttpExchange ex, Map<String, String> params) throws IOException {
        String url = params.getOrDefault("url", "");
        String host = URI.create(url.contains("://") ? url : "http://" + url).getHost();
        host = host == null ? "" : host;
        faviconRequests.merge(host, 1, Integer::sum);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFF000000 | (host.hashCode() & 0xFFFFFF), true));
        g.fillOval(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] bytes = png.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        StandInServer.log("GET " + ex.getRequestURI() + " -> 200 (" + bytes.length + " bytes)");
    }
}
