// Stand-in for the app's protobuf quote stream (web socket /stream/quotes, read by SocketStreamer).
// A client subscribes with {"command":"subscribe","sub":[codes]} (the whole list each time); the
// server then sends, for each subscribed symbol it has bars for, a binary QuoteOuterClass.Quote
// frame with the price at the server's clock, and after that a frame each time that price changes
// (checked every second). The price is derived from the stand-in data the way the polled quote is:
// inside the running session it moves through the current one-minute bar from its open to its
// close, so at a whole minute it equals the polled close; after the session it is the day's close.
package server;

import com.fennevel.protobuf.QuoteOuterClass;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okio.ByteString;

public final class QuoteStream extends WebSocketListener {
    private static final Set<QuoteStream> OPEN = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger OPENED = new AtomicInteger();
    /** The price last streamed for each symbol, over all sockets. */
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
    private volatile WebSocket socket;
    private volatile List<String> symbols = Collections.emptyList();
    /** The price last sent for each symbol. */
    private final Map<String, Double> sent = new ConcurrentHashMap<>();

    QuoteStream(StandInServer standIn) {
        this.standIn = standIn;
    }

    /** Web sockets opened on /stream/quotes since the server started. */
    public static int connectionsOpened() {
        return OPENED.get();
    }

    /** Web sockets open on /stream/quotes now. */
    public static int openCount() {
        return OPEN.size();
    }

    /** The price last streamed for the symbol, or null when none was. */
    public static Double lastSent(String symbol) {
        return LAST_SENT.get(symbol);
    }

    /** The symbols the open sockets are subscribed to. */
    public static Set<String> subscribed() {
        Set<String> out = new LinkedHashSet<>();
        for (QuoteStream stream : OPEN) {
            out.addAll(stream.symbols);
        }
        return out;
    }

    /** Drops every open socket without a close handshake, as a lost connection does. */
    public static void dropAll() {
        for (QuoteStream stream : OPEN) {
            OPEN.remove(stream);
            // The server side has no call to cancel: fail the socket, which closes the connection.
            ((RealWebSocket) stream.socket).failWebSocket(new IOException("dropped by the stand-in server"), null, false);
        }
    }

    static void closeAll() {
        for (QuoteStream stream : OPEN) {
            OPEN.remove(stream);
            stream.socket.close(1001, "server stopping");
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
        OPENED.incrementAndGet();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject message = (JSONObject) new JSONParser().parse(text);
            if ("subscribe".equals(message.get("command"))) {
                List<String> list = new ArrayList<>();
                for (Object code : (List<?>) message.get("sub")) {
                    list.addAll(StandInServer.symbols(String.valueOf(code)));
                }
                symbols = list;
                StandInServer.log("/stream/quotes subscribe " + list);
                sendChanges();
            }
        } catch (Exception e) {
            StandInServer.log("/stream/quotes: unreadable message " + text + ": " + e);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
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

    /** Sends a Quote for each subscribed symbol whose price differs from the one last sent. */
    private synchronized void sendChanges() {
        Instant now = standIn.now();
        for (String symbol : symbols) {
            double price = priceAt(symbol, now);
            if (Double.isNaN(price) || Double.valueOf(price).equals(sent.get(symbol))) {
                continue;
            }
            QuoteOuterClass.Quote quote = QuoteOuterClass.Quote.newBuilder()
                    .setSymbol(symbol)
                    .setPrice(price)
                    .setQuantity(volumePerSecond(symbol, now))
                    .setTime(now.toEpochMilli())
                    .build();
            if (socket.send(ByteString.of(quote.toByteArray()))) {
                sent.put(symbol, price);
                LAST_SENT.put(symbol, price);
            }
        }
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
