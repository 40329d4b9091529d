// Stand-in for the app's price-alert server routes (part of the ss API): /regFcmPriceNote keeps a
// price note for a push token and answers its object id, /unregFcmPriceNote drops it, and
// /symbolTriggeredPriceAlerts lists the token's notes on a symbol that have triggered. A note
// triggers when the price this server serves for its symbol reaches its bound (above: at or over;
// below: at or under); the server then queues the push message that Firebase would deliver to the
// token's device ({type: priceLevelNotif, symbol, price}), which pushesFor hands out. Requests must
// carry the X-Signature header: the hex HMAC-SHA256 of the body under SIGNING_KEY, which the
// call-home answer gives the app as StockSpyApi.signingKey.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AlertRoutes {
    static final String SIGNING_KEY = "stand-in-alert-signing-key";

    /** Registered notes by object id, each with its fields as the app sent them. */
    private static final Map<String, Map<String, String>> notes = new LinkedHashMap<>();
    /** Epoch seconds at which each note triggered. */
    private static final Map<String, Long> triggered = new LinkedHashMap<>();
    /** Push messages queued per token. */
    private static final Map<String, List<Map<String, String>>> outbox = new LinkedHashMap<>();
    private static int nextId = 1;

    private AlertRoutes() {
    }

    static boolean handles(String path) {
        return path.equals("/regFcmPriceNote") || path.equals("/unregFcmPriceNote")
                || path.equals("/symbolTriggeredPriceAlerts");
    }

    /** The body of the answer; throws (a 500) on a bad signature or a note without token or symbol. */
    static synchronized String handle(StandInServer server, HttpExchange ex, String path, String query)
            throws IOException {
        String body = new String(StandInServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String signature = ex.getRequestHeaders().getFirst("X-Signature");
        if (signature == null || !signature.equals(sign(body))) {
            throw new IllegalArgumentException("bad signature on " + path);
        }
        Map<String, String> fields = parseObject(body);
        String token = fields.get("token");
        String symbol = fields.get("symbol");
        if (token == null || token.isEmpty() || symbol == null || symbol.isEmpty()) {
            throw new IllegalArgumentException("token and symbol required on " + path);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (path.equals("/regFcmPriceNote")) {
            if (bound(fields.get("above")) == null && bound(fields.get("below")) == null) {
                throw new IllegalArgumentException("a note needs a bound above or below");
            }
            String id = "note" + nextId++;
            notes.put(id, fields);
            StandInServer.log("price note " + id + " " + fields);
            check(server, id);
            answer.put("success", "true");
            answer.put("objID", id);
        } else if (path.equals("/unregFcmPriceNote")) {
            Map<String, String> note = notes.get(fields.get("objid"));
            boolean ok = note != null && token.equals(note.get("token"));
            if (ok) {
                notes.remove(fields.get("objid"));
                triggered.remove(fields.get("objid"));
            }
            answer.put("success", String.valueOf(ok));
        } else {
            List<Object> results = new ArrayList<>();
            for (String id : new ArrayList<>(notes.keySet())) {
                Map<String, String> note = notes.get(id);
                if (token.equals(note.get("token")) && symbol.equalsIgnoreCase(note.get("symbol")) && check(server, id)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("_id", id);
                    row.put("triggered", triggered.get(id));
                    results.add(row);
                }
            }
            answer.put("results", results);
        }
        return StandInServer.json(answer);
    }

    /** The push messages queued for a token, taken off the queue. */
    public static synchronized List<Map<String, String>> pushesFor(String token) {
        List<Map<String, String>> pushes = outbox.remove(token);
        return pushes != null ? pushes : new ArrayList<>();
    }

    /** The fields of the notes registered for a token. */
    public static synchronized List<Map<String, String>> notesFor(String token) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : notes.entrySet()) {
            if (token.equals(e.getValue().get("token"))) {
                Map<String, String> note = new LinkedHashMap<>(e.getValue());
                note.put("objID", e.getKey());
                out.add(note);
            }
        }
        return out;
    }

    /** Whether the note has triggered; the first time the served price reaches a bound, a push is queued. */
    private static boolean check(StandInServer server, String id) {
        if (triggered.containsKey(id)) {
            return true;
        }
        Map<String, String> note = notes.get(id);
        Map<String, Object> quote = server.quote(note.get("symbol").toUpperCase());
        if (quote == null) {
            return false;
        }
        double price = ((Number) quote.get("c")).doubleValue();
        Double above = bound(note.get("above"));
        Double below = bound(note.get("below"));
        if ((above != null && price >= above) || (below != null && price <= below)) {
            triggered.put(id, Instant.now().getEpochSecond());
            Map<String, String> push = new LinkedHashMap<>();
            push.put("type", "priceLevelNotif");
            push.put("symbol", note.get("symbol"));
            push.put("price", String.valueOf(price));
            outbox.computeIfAbsent(note.get("token"), k -> new ArrayList<>()).add(push);
            StandInServer.log("price note " + id + " triggered at " + price);
            return true;
        }
        return false;
    }

    /** A bound as the app formats it (US grouping commas); null when empty. */
    private static Double bound(String s) {
        return s == null || s.trim().isEmpty() ? null : Double.valueOf(s.replace(",", "").trim());
    }

    private static String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A flat JSON object of strings, numbers and nulls, every value kept as its text (null as null). */
    static Map<String, String> parseObject(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        int[] i = {json.indexOf('{') + 1};
        while (true) {
            skipSpace(json, i);
            if (i[0] >= json.length() || json.charAt(i[0]) == '}') {
                return out;
            }
            String key = readString(json, i);
            skipSpace(json, i);
            i[0]++; // ':'
            skipSpace(json, i);
            String value;
            if (json.charAt(i[0]) == '"') {
                value = readString(json, i);
            } else {
                int start = i[0];
                while (i[0] < json.length() && ",}".indexOf(json.charAt(i[0])) < 0) {
                    i[0]++;
                }
                value = json.substring(start, i[0]).trim();
                if (value.equals("null")) {
                    value = null;
                }
            }
            out.put(key, value);
            skipSpace(json, i);
            if (i[0] < json.length() && json.charAt(i[0]) == ',') {
                i[0]++;
            }
        }
    }

    private static void skipSpace(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) {
            i[0]++;
        }
    }

    private static String readString(String s, int[] i) {
        StringBuilder sb = new StringBuilder();
        i[0]++; // opening quote
        while (s.charAt(i[0]) != '"') {
            char c = s.charAt(i[0]++);
            if (c == '\\') {
                char e = s.charAt(i[0]++);
                if (e == 'u') {
                    sb.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16));
                    i[0] += 4;
                } else {
                    sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                }
            } else {
                sb.append(c);
            }
        }
        i[0]++; // closing quote
        return sb.toString();
    }
}
