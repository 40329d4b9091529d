// Stand-in for the app's price streams (web sockets on the API host):
//  - /stream/quotes (SocketStreamer): subscribe with {"command":"subscribe","sub":[codes]}; each
//    price goes out as a binary QuoteOuterClass.Quote frame;
//  - /stream/trades (SSApiStreamer): subscribe with {"action":"subscribe","symbols":[codes]}; each
//    price goes out as a text frame [{"ev":"T","sym":code,"p":price,"s":size,"t":millis}];
//  - /stream/iex (SSApiPriceStreamer): subscribe as for trades; each price goes out as a text
//    frame {"symbol":code,"latestPrice":price,"latestVolume":volume,"iexLastUpdated":millis};
//  - /stream/ywss (stands in for the Yahoo Finance streamer that WssStreamer reads; the app's
//    YFWss.url setting points there): subscribe with {"subscribe":[codes]}; each price goes out as
//    a text frame holding a base64 protobuf record (1 id, 2 price, 3 time, 7 marketHours = 1
//    (regular), 9 dayVolume, 10 dayHigh, 11 dayLow, 12 change, 15 open, 16 previousClose);
//  - /streamer/1.0?s=codes (stands in for the Yahoo Finance push stream that QuoteStreamer reads
//    over plain HTTP; the app reaches it through the device's HTTP proxy, ProxyHelper): not a web
//    socket but one long answer that never ends on its own, a script block
//    <script>try{parent.yfs_u1f({code:{"l84":price,"c63":change,"v53":volume,"h00":high,
//    "g00":low}});}catch(e){}</script> for each price, in the keys the app reads.
// A subscription replaces the last one (the app sends its whole list each time). The server then
// sends, for each subscribed symbol it has bars for, the price at the server's clock, and after
// that the price each time it changes (checked every second); the JSON streams first answer
// {"unsupportedSymbols":[codes]} for the subscribed symbols without bars. The price is derived
// from the stand-in data the way the polled quote is: inside the running session it moves through
// the current one-minute bar from its open to its close, so at a whole minute it equals the polled
// close; after the session it is the day's close.
package server;

import com.fennevel.protobuf.QuoteOuterClass;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponseBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okio.BufferedSink;
import okio.ByteString;

public final class QuoteStream extends WebSocketListener {
    private static final Set<QuoteStream> OPEN = ConcurrentHashMap.newKeySet();
    /** Sockets opened so far, by route, in the order they opened. */
    private static final Map<String, List<QuoteStream>> OPENED = new ConcurrentHashMap<>();
    /** The price last streamed for each route and symbol ("/stream/iex SPY"), over all sockets. */
    private static final Map<String, Double> LAST_SENT = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService TICKER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in-quote-stream");
        t.setDaemon(true);
        return t;
    });

    static {
        TICKER.scheduleWithFixedDelay(QuoteStream::tickAll, 1, 1, TimeUnit.SECONDS);
    }

    private final StandInServer standIn;
    /** The route: "/stream/quotes", "/stream/trades" or "/stream/iex". */
    private final String route;
    private volatile WebSocket socket;
    /** The push stream's answer body (/streamer/1.0), instead of a socket. */
    private volatile BufferedSink sink;
    private final CountDownLatch ended = new CountDownLatch(1);
    private volatile List<String> symbols = Collections.emptyList();
    /** Whether the app closed this socket itself (its close came first). */
    private volatile boolean closedByApp;
    /** The price last sent for each symbol. */
    private final Map<String, Double> sent = new ConcurrentHashMap<>();

    QuoteStream(StandInServer standIn, String route) {
        this.standIn = standIn;
        this.route = route;
    }

    /** The route of a web-socket request's target, or null when it is none of the streams. */
    static String routeOf(String target) {
        for (String route : new String[]{"/stream/quotes", "/stream/trades", "/stream/iex", "/stream/ywss"}) {
            if (target.equals(route) || target.startsWith(route + "?") || target.startsWith(route + "/")) {
                return route;
            }
        }
        return null;
    }

    /** Web sockets opened on the route since the server started. */
    public static int connectionsOpened(String route) {
        return opened(route).size();
    }

    private static List<QuoteStream> opened(String route) {
        return OPENED.computeIfAbsent(route, r -> new CopyOnWriteArrayList<>());
    }

    /**
     * The route's sockets opened after the first {@code since}, less those that replaced a socket
     * the app closed itself to subscribe to other symbols (WssStreamer does so when the watchlist's
     * visible symbols change): the connections and reconnections the app made.
     */
    public static int reconnectsSince(String route, int since) {
        List<QuoteStream> all = opened(route);
        int n = 0;
        for (int i = Math.max(since, 0); i < all.size(); i++) {
            QuoteStream previous = i > 0 ? all.get(i - 1) : null;
            n += previous != null && previous.closedByApp && !previous.symbols.equals(all.get(i).symbols) ? 0 : 1;
        }
        return n;
    }

    /** Web sockets open on the route now. */
    public static int openCount(String route) {
        int n = 0;
        for (QuoteStream stream : OPEN) {
            n += stream.route.equals(route) ? 1 : 0;
        }
        return n;
    }

    /** The price last streamed on the route for the symbol, or null when none was. */
    public static Double lastSent(String route, String symbol) {
        return LAST_SENT.get(route + " " + symbol);
    }

    /** The symbols the open sockets of the route are subscribed to. */
    public static Set<String> subscribed(String route) {
        Set<String> out = new LinkedHashSet<>();
        for (QuoteStream stream : OPEN) {
            if (stream.route.equals(route)) {
                out.addAll(stream.symbols);
            }
        }
        return out;
    }

    /** Drops every open socket of the route without a close handshake, as a lost connection does. */
    public static void dropAll(String route) {
        for (QuoteStream stream : OPEN) {
            if (!stream.route.equals(route)) {
                continue;
            }
            OPEN.remove(stream);
            if (stream.sink != null) {
                // The answer ends and its connection is closed (FrontDoor).
                stream.ended.countDown();
            } else {
                // The server side has no call to cancel: fail the socket, which closes the connection.
                ((RealWebSocket) stream.socket).failWebSocket(new IOException("dropped by the stand-in server"), null, false);
            }
        }
    }

    static void closeAll() {
        for (QuoteStream stream : OPEN) {
            OPEN.remove(stream);
            if (stream.sink != null) {
                stream.ended.countDown();
            } else {
                stream.socket.close(1001, "server stopping");
            }
        }
    }

    private static void tickAll() {
        for (QuoteStream stream : OPEN) {
            try {
                stream.sendChanges();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
        OPEN.add(this);
        opened(route).add(this);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject message = (JSONObject) new JSONParser().parse(text);
            Object codes = "subscribe".equals(message.get("command")) ? message.get("sub")
                    : "subscribe".equals(message.get("action")) ? message.get("symbols") : message.get("subscribe");
            if (codes instanceof List) {
                List<String> list = new ArrayList<>();
                List<String> unsupported = new ArrayList<>();
                for (Object code : (List<?>) codes) {
                    for (String symbol : StandInServer.symbols(String.valueOf(code))) {
                        list.add(symbol);
                        if (standIn.days(symbol) == null) {
                            unsupported.add(symbol);
                        }
                    }
                }
                symbols = list;
                StandInServer.log(route + " subscribe " + list);
                if ((route.equals("/stream/trades") || route.equals("/stream/iex")) && !unsupported.isEmpty()) {
                    JSONObject answer = new JSONObject();
                    answer.put("unsupportedSymbols", unsupported);
                    webSocket.send(answer.toJSONString());
                }
                sendChanges();
            }
        } catch (Exception e) {
            StandInServer.log("/stream/quotes: unreadable message " + text + ": " + e);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        closedByApp = true;
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        OPEN.remove(this);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        OPEN.remove(this);
    }

    /**
     * The push stream's answer body for /streamer/1.0?s=codes: it streams until dropped, the server
     * stops or the client goes away.
     */
    static MockResponseBody pushBody(StandInServer standIn, List<String> codes) {
        QuoteStream stream = new QuoteStream(standIn, "/streamer/1.0");
        stream.symbols = codes;
        return new MockResponseBody() {
            @Override
            public long getContentLength() {
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) {
                stream.sink = sink;
                OPEN.add(stream);
                opened(stream.route).add(stream);
                StandInServer.log("/streamer/1.0 push stream for " + codes);
                try {
                    stream.sendChanges();
                    stream.ended.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    OPEN.remove(stream);
                }
            }
        };
    }

    /** Sends a Quote for each subscribed symbol whose price differs from the one last sent. */
    private synchronized void sendChanges() {
        Instant now = standIn.now();
        for (String symbol : symbols) {
            double price = priceAt(symbol, now);
            if (Double.isNaN(price) || Double.valueOf(price).equals(sent.get(symbol))) {
                continue;
            }
            if (send(symbol, price, now)) {
                sent.put(symbol, price);
                LAST_SENT.put(route + " " + symbol, price);
            }
        }
    }

    /** Sends one price in the route's format. */
    private boolean send(String symbol, double price, Instant now) {
        if (sink != null) {
            Map<String, Object> q = standIn.quote(symbol);
            JSONObject fields = new JSONObject();
            fields.put("l84", String.format(Locale.US, "%.2f", price));
            fields.put("c63", String.format(Locale.US, "%.2f", price - ((Number) q.get("prev_c")).doubleValue()));
            fields.put("v53", q.get("v").toString());
            fields.put("h00", String.format(Locale.US, "%.2f", Math.max(price, ((Number) q.get("h")).doubleValue())));
            fields.put("g00", String.format(Locale.US, "%.2f", Math.min(price, ((Number) q.get("l")).doubleValue())));
            JSONObject block = new JSONObject();
            block.put(symbol, fields);
            try {
                sink.writeUtf8("<script>try{parent.yfs_u1f(" + block.toJSONString() + ");}catch(e){}</script>\n");
                sink.flush();
                return true;
            } catch (IOException e) {
                // The client went away.
                closedByApp = true;
                OPEN.remove(this);
                ended.countDown();
                return false;
            }
        }
        if (route.equals("/stream/quotes")) {
            QuoteOuterClass.Quote quote = QuoteOuterClass.Quote.newBuilder()
                    .setSymbol(symbol)
                    .setPrice(price)
                    .setQuantity(volumePerSecond(symbol, now))
                    .setTime(now.toEpochMilli())
                    .build();
            return socket.send(ByteString.of(quote.toByteArray()));
        }
        if (route.equals("/stream/ywss")) {
            return socket.send(yahooRecord(symbol, price, now));
        }
        JSONObject message = new JSONObject();
        if (route.equals("/stream/trades")) {
            message.put("ev", "T");
            message.put("sym", symbol);
            message.put("p", price);
            message.put("s", volumePerSecond(symbol, now));
            message.put("t", now.toEpochMilli());
            return socket.send(JSONArray.toJSONString(Collections.singletonList(message)));
        }
        message.put("symbol", symbol);
        message.put("latestPrice", price);
        message.put("latestVolume", volumeSoFar(symbol));
        message.put("iexLastUpdated", now.toEpochMilli());
        return socket.send(message.toJSONString());
    }

    /** The base64 protobuf record of /stream/ywss, the day's figures from the polled quote. */
    private String yahooRecord(String symbol, double price, Instant now) {
        Map<String, Object> q = standIn.quote(symbol);
        double prevClose = ((Number) q.get("prev_c")).doubleValue();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            out.writeString(1, symbol);
            out.writeFloat(2, (float) price);
            out.writeInt64(3, now.toEpochMilli());
            out.writeInt32(7, 1);
            out.writeFloat(8, (float) ((price - prevClose) / prevClose * 100));
            out.writeInt64(9, ((Number) q.get("v")).longValue());
            out.writeFloat(10, (float) Math.max(price, ((Number) q.get("h")).doubleValue()));
            out.writeFloat(11, (float) Math.min(price, ((Number) q.get("l")).doubleValue()));
            out.writeFloat(12, (float) (price - prevClose));
            out.writeFloat(15, ((Number) q.get("o")).floatValue());
            out.writeFloat(16, (float) prevClose);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The volume of the day so far (the last day's, after the session). */
    long volumeSoFar(String symbol) {
        List<StandInServer.Day> days = standIn.days(symbol);
        StandInServer.Day last = days.get(days.size() - 1);
        return last.bar == null ? 0 : last.bar.v;
    }

    /** The symbol's price at the instant, or NaN for a symbol without bars. */
    double priceAt(String symbol, Instant t) {
        List<StandInServer.Day> days = standIn.days(symbol);
        if (days == null || days.isEmpty()) {
            return Double.NaN;
        }
        StandInServer.Day last = days.get(days.size() - 1);
        if (!last.partial) {
            return StandInServer.round(last.full.c);
        }
        StandInServer.Bar bar = currentMinute(symbol, last, t);
        double seconds = t.getEpochSecond() - bar.t + t.getNano() / 1e9;
        return StandInServer.round(bar.o + (bar.c - bar.o) * Math.min(1, seconds / 60));
    }

    /** The current one-minute bar's volume spread over its seconds (0 after the session). */
    long volumePerSecond(String symbol, Instant t) {
        List<StandInServer.Day> days = standIn.days(symbol);
        StandInServer.Day last = days.get(days.size() - 1);
        return last.partial ? currentMinute(symbol, last, t).v / 60 : 0;
    }

    private StandInServer.Bar currentMinute(String symbol, StandInServer.Day day, Instant t) {
        List<StandInServer.Bar> minutes = standIn.minutes(symbol, day);
        int k = (int) ((t.getEpochSecond() - minutes.get(0).t) / 60);
        return minutes.get(Math.max(0, Math.min(minutes.size() - 1, k)));
    }
}
