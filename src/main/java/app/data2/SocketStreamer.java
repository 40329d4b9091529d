/*
 * Streams live quotes for a capped set of watchlist symbols over an OkHttp WebSocket and writes
 * them into the matching Symbol objects. syncSymbols picks the set through SymbolSetFilter and
 * calls activate, which opens the socket; the listener's onOpen then sends a subscribe command.
 * Each binary message is parsed as a protobuf Quote, applied to its symbol and announced as
 * PricesUpdateNotification. A ConnectionState field and the foregroundActive flag, the latter set
 * by EventBus lifecycle events, decide whether a dropped socket is reopened. Activation, symbol
 * syncing and close handling run under the instance lock, and the object also serves as a
 * RowFilter over symbols.
 */
package app.data2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import com.google.protobuf.InvalidProtocolBufferException;
import com.fennevel.StockSpyApp;
import com.fennevel.protobuf.QuoteOuterClass;

import okio.ByteString;

import api.splits.StockSpyApi;

import app.core.DateUtils;
import app.core.Event;
import app.core.EventBus;
import app.core.JsonConverter;
import app.core.Listener;
import app.core.NumberUtils;

import app.feed.AppProperties;
import app.feed.BarSource;
import app.feed.Symbol;
import app.feed.WatchlistStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


public class SocketStreamer implements RowFilter {

    /**
     * Field initializers such as httpClient and the STOPPED state run before this body. The
     * exchange lists come from app properties as JSON arrays: by default US and CRYPTO are
     * included and nothing is excluded. The symbol set starts empty rather than null.
     */
    public SocketStreamer() {
        HashSet exchangeSet;

        this.symbolFilter = new CollectionMapper() {
            @Override
            public Collection transform(Collection input) {
                return filterSymbols(input);
            }
        };

        this.sentSymbols = new HashSet();

        exchangeSet = new HashSet();
        setSymbols(Collections.emptySet());
        List<String> defaultExchanges = (List<String>) JsonConverter.deserialize(AppProperties.getStringOrDefault("sswsApiStreamer.includedExchanges", "[\"US\",\"CRYPTO\"]"));
        exchangeSet.addAll(defaultExchanges);
        setIncludedExchanges(exchangeSet);

        exchangeSet = new HashSet();
        List<String> excluded = (List<String>) JsonConverter.deserialize(AppProperties.getStringOrDefault("sswsApiStreamer.excludedExchanges", "[]"));
        exchangeSet.addAll(excluded);
        setExcludedExchanges(exchangeSet);

        this.checkTinyChartTime = AppProperties.getBoolean("SSPbufStrm.checkTinyChartTime", true);

        this.backgroundHandler = new Listener() {
            @Override
            public void onEvent(Event event) {
                onEnterBackground(event);
            }
        };
        this.foregroundHandler = new Listener() {
            @Override
            public void onEvent(Event event) {
                onEnterForeground(event);
            }
        };
        EventBus.getInstance().subscribe(backgroundHandler, "ApplicationDidEnterBackgroundNotification", null);
        EventBus.getInstance().subscribe(foregroundHandler, "ApplicationWillEnterForegroundNotification", null);

    }

    /**
     * Returns false when no symbol list has been chosen yet or the state is already ACTIVE, so
     * repeated calls from syncSymbols do nothing. A STOPPING or STOPPED state lets it reconnect.
     */
    public boolean activate() {
        synchronized (this) {
            if (getSymbolList() == null) {
                return false;
            }
            if (this.state == ConnectionState.ACTIVE || getSymbolList() == null) {
                return false;
            }
            // The old listener is detached before closing, so the old socket's close callback
            // cannot reach onSocketClosed and start a second activate.
            if (this.socket != null) {
                if (this.listener != null) {
                    this.listener.detach();
                }
                this.socket.close(1000, null);
            }
            // State turns ACTIVE before the connection is open; OkHttp connects asynchronously and
            // onOpen later sends the subscription.
            this.setState(ConnectionState.ACTIVE);
            String url = StockSpyApi.getQuoteStreamUrl();
            Logger2.logInfo("sswsApiStream", "activate: url: " + url);
            Request req = new Request.Builder().url(url).build();
            Logger2.logInfo("sswsApiStream", "WSHeaders: " + req.headers().toString() + " socket: " + this.socket);
            this.listener = new SocketListener(this);
            setSocket(this.httpClient.newWebSocket(req, this.listener));
            return true;
        }
    }

    public Set getExcludedExchanges() {
        return this.excludedExchanges;
    }

    public Date getExpiration() {
        return this.expiration;
    }

    public Set getIncludedExchanges() {
        return this.includedExchanges;
    }

    public WebSocket getSocket() {
        return this.socket;
    }

    /**
     * Returned under the lock, but the set itself is shared, so filterSymbols copies it before
     * iterating.
     */
    private HashSet getSentSymbols() {
        synchronized (this) {
            return this.sentSymbols;
        }
    }

    public Set getSymbols() {
        return this.symbols;
    }

    public List getSymbolList() {
        return this.symbolList;
    }

    /**
     * A frame that fails protobuf parsing is logged and dropped without a notification. Otherwise
     * the event carries a one-element set holding the quote's symbol code, with
     * SymbolListQuoteFetcher as the source class.
     */
    private void handleMessage(ByteString bytes) {
        QuoteOuterClass.Quote quote;
        HashSet updatedSymbols = new HashSet();
        boolean updated = true;
        try {
            quote = QuoteOuterClass.Quote.parseFrom(bytes.toByteArray());
            updatedSymbols.add(quote.getSymbol());
        } catch (InvalidProtocolBufferException e) {
            updated = false;
            e.printStackTrace();
            Logger2.logErrorWithThrowable("sswsApiStream", "handleInput error", e);
            return;
        }
        this.handleQuote(quote);
        if (updated) {
            EventBus.getInstance().publish("PricesUpdateNotification", SymbolListQuoteFetcher.class, updatedSymbols);
        }
    }

    /**
     * Quotes for symbols the watchlist store cannot find are logged and ignored.
     */
    private void handleQuote(QuoteOuterClass.Quote quote) {
        Symbol symbol = WatchlistStore.getInstance().findSymbol(quote.getSymbol());
        if (symbol == null) {
            Logger2.logInfo("sswsApiStream", "handleSymbol: no symbol for recv quote " + quote);
            return;
        }

        Date now = new Date();
        double newPrice = quote.getPrice();
        // Read before setPrevClose runs below, so the change uses the value from before this
        // quote.
        double prevClose = symbol.getExplicitPrevClose();
        double oldPrice = symbol.getPrice();

        Date groupTradesTime = symbol.getGroupTradesTime();
        BarSource session = symbol.getMarketSession();
        // A grouped-trades time that falls before the session's regular open is cleared, together
        // with the tiny chart time.
        if (groupTradesTime != null && session != null && groupTradesTime.before(session.getRegularOpen())) {
            symbol.setGroupTradesTime(null);
            symbol.clearTinyChartTime();
        }

        symbol.setPriceWithSource(newPrice, now, "sswsApiStreamer");
        // Example: an old price of 0 and a new price of 50 stores 50 as previous close; an old 101
        // and a new 103 stores 101.
        symbol.setPrevClose(oldPrice == 0 ? newPrice : oldPrice);

        boolean newPriceUpdated = newPrice > 0 && oldPrice != newPrice;

        if (symbol.getPrice() > symbol.getHigh()) {
            symbol.setHigh(symbol.getPrice(), now);
        }
        if (symbol.getPrice() < symbol.getDayLow()) {
            symbol.setLow(symbol.getPrice(), now);
        }
        // -28800 seconds is eight hours back, and the change is only updated when the change
        // entry's expiry is later than that. Example: an explicit previous close of 100 and a
        // price of 103 set a change of 3.
        Date winder = DateUtils.secondsFromNow(-28800);

        if (symbol.getPrice() > 0 && prevClose > 0) {
            Date change1WEntry = symbol.getChangeEntry().getExpiry();
            if (!(change1WEntry == null) && change1WEntry.after(winder)) {
                symbol.setChange(symbol.getPrice() - prevClose, now);
            }
        }

        if (symbol.getPrice() > 0 && symbol.getOpen() > 0) {
            symbol.setPricesLastUpdated(now);
            symbol.setPricesLastUpdated(now);
            symbol.setLastTradeTime(now, now);
        }

        symbol.saveQuoteAsync();

        // Display text is refreshed only for a positive price that differs from the one before
        // this quote.
        if (newPriceUpdated) {
            symbol.refreshDisplayText();
        }
    }

    public void setSymbols(Set symbols) {
        this.symbols = symbols;
    }

    private void setState(ConnectionState state) {
        Logger2.logInfo("sswsApiStream", "New state: " + state + " socket: " + this.socket);
        this.state = state;
    }

    /**
     * allSymbolsList is passed as the visible list, and the remaining list fills slots up to
     * sswsApiStreamer.maxSymbolCount, 30 by default. When the chosen set equals the current one
     * nothing is resent. Either way activate is called, and it does nothing if the state is
     * already ACTIVE. Any exception is caught and only logged.
     */
    public void syncSymbols(final List allSymbolsList, final List unfilteredRemainingList) {
        Logger2.logInfo("sswsApiStream", "setSyncSymbolsArray_remaining");
        synchronized (this) {
            try {
                int sswsApiMaxSymbolCount = NumberUtils.parseInt(AppProperties.getStringOrDefault("sswsApiStreamer.maxSymbolCount", "30"));
                HashSet copiedSymbols;
                // The nested lock is reentrant, and the copy keeps computeSymbolSet from touching
                // the live set.
                synchronized (this) {
                    copiedSymbols = new HashSet(getSymbols());
                }
                List newSymbolList = SymbolSetFilter.computeSymbolSet(allSymbolsList, unfilteredRemainingList, copiedSymbols, getIncludedExchanges(), getExcludedExchanges(), sswsApiMaxSymbolCount);
                Set newSymbolSet = new HashSet(newSymbolList);
                boolean requestingSame = this.getSymbols().equals(newSymbolSet);
                String debugRequest = "setSyncSymbolsArray_remaining filtered: " + newSymbolSet.size() + " state " + this.state + " requesting same: " + requestingSame;
                Logger2.logInfo("sswsApiStream", debugRequest);
                if (!requestingSame) {
                    this.setSymbols(newSymbolSet);
                    this.setSymbolList(newSymbolList);
                    Logger2.logInfo("sswsApiStream", "syncSymbolSet: " + newSymbolSet + " socket: " + this.socket);
                    // Only an active socket gets a new subscribe; otherwise onOpen sends the list
                    // once activate connects.
                    if (this.state == ConnectionState.ACTIVE) {
                        this.sendSubscribe();
                    }
                }
                this.activate();
            } catch (Exception ex) {
                ex.printStackTrace();
                String msg = String.format("Result: %s", ex) + " socket: " + this.socket;
                Logger2.logInfo("sswsApiStream", msg);
            }
        }
    }

    public void setSymbolList(List symbolList) {
        this.symbolList = symbolList;
    }

    public void onSocketOpened() {
        sendSubscribe();
    }

    /**
     * A close that follows stopSocket finds the state STOPPING and is not reopened. Any other
     * close reopens the socket while the app is in the foreground. activate runs under this lock,
     * which it re-enters.
     */
    public void onSocketClosed(WebSocket socket, int code, String reason) {
        Logger2.logInfo("sswsApiStream", "webSocket_didCloseWithCode_reason_wasClean socket: " + this.socket);
        synchronized (this) {
            int expected = ConnectionState.STOPPING == this.state ? 1 : 0;
            setState(ConnectionState.STOPPED);
            if (this.foregroundActive && expected == 0) {
                String msg = "Reactivating socket: " + this.socket;
                Logger2.logInfo("sswsApiStream", msg);
                activate();
            }
        }
    }

    /**
     * Failures are handled like closes: a reconnect happens only in the foreground and only when
     * no stop was requested, and each failure can start a new attempt at once.
     */
    public void onSocketFailed(WebSocket socket, Throwable t, Response response) {
        Logger2.logErrorWithThrowable("sswsApiStream", "webSocket_didFailWithError", t);
        synchronized (this) {
            int expected = ConnectionState.STOPPING == this.state ? 1 : 0;
            setState(ConnectionState.STOPPED);
            if (foregroundActive && expected == 0) {
                String msg = "Reactivating socket: " + this.socket;
                Logger2.logInfo("sswsApiStream", msg);
                this.activate();
            }
        }
    }

    /**
     * Detaching first means the closing socket reports to no streamer, so the state stays STOPPING
     * until activate sets ACTIVE again. 1000 is the WebSocket normal-closure code.
     */
    private void stopSocket() {
        WebSocket sock = this.getSocket();
        if (sock != null) {
            setState(ConnectionState.STOPPING);
            if (this.listener != null) {
                this.listener.detach();
            }
            sock.close(1000, null);
            setSocket(null);
        }
    }

    private void onEnterBackground(Event event) {
        String msg = "App entered Background... stoping sswsApiStreamer";
        Logger2.logInfo("sswsApiStream", msg);
        foregroundActive = false;
        // The socket keeps running in the background when isFcmRegistered reports true.
        if (!StockSpyApp.getInstance().isFcmRegistered()) {
            stopSocket();
        }
    }

    /**
     * Does not reconnect by itself; a stopped socket is reopened on the next activate, such as one
     * from syncSymbols.
     */
    private void onEnterForeground(Event event) {
        foregroundActive = true;
        String msg = "App entered foreground... sswsApiStreamer";
        Logger2.logInfo("sswsApiStream", msg);
    }

    // Skips symbols that pass the exchange filter and have not been sent yet.
    private Collection filterSymbols(Collection input) {
        List<Symbol> filtered = new ArrayList();
        // Works on a snapshot of the sent set.
        HashSet existing = new HashSet(getSentSymbols());
        for (Symbol sym : (Collection<Symbol>) input) {
            if (SymbolSetFilter.matchesFilter(sym, getIncludedExchanges(), getExcludedExchanges()) && !existing.contains(sym)) continue;
            filtered.add(sym);
        }
        return filtered;
    }

    /**
     * Sends {"command":"subscribe","sub":[codes]} built from the symbol list. A null list sends an
     * empty sub array, and with no socket nothing is sent. The result of send only reports whether
     * OkHttp queued the text.
     */
    private void sendSubscribe() {
        String json;
        Logger2.logInfo("sswsApiStream", "sendSubscribe: " + this.socket);
        List subValues = new ArrayList();
        List symbolList = this.getSymbolList();
        if (symbolList != null) {
            for (Symbol sym : (List<Symbol>) symbolList) {
                subValues.add(sym.getSymbolCode());
            }
        }
        HashMap<String, Object> subMap = new HashMap();
        subMap.put("command", "subscribe");
        subMap.put("sub", subValues);
        json = JsonConverter.serialize(subMap);
        WebSocket sock = getSocket();
        if (json != null && sock != null) {
            boolean enqueue = sock.send(json);
            Logger2.logInfo("sswsApiStream", "sent socket: " + sock + " enqued " + enqueue + " sub: " + subValues);
        }
    }

    public void setExcludedExchanges(Set set) {
        this.excludedExchanges = set;
    }

    public void setIncludedExchanges(Set set) {
        this.includedExchanges = set;
    }

    public void setSocket(WebSocket value) {
        this.socket = value;
    }

    /**
     * Zero-priced symbols are rejected first. A symbol is accepted only when the heartbeat check
     * passes, isAlive is false, its price is not stale and it is in the current set. Every other
     * path falls back to RowFilter.REJECT_ALL.
     */
    @Override
    public boolean matches(Symbol sym) {

        if (sym.getPrice() == 0) {
            return false;
        }
        if (!this.isHeartbeatOk() || this.isAlive()) return false;
        if (this.getSymbols() != null && this.isHeartbeatOk() && !sym.isPriceStale()) {
            Set symbols = null;
            synchronized (this) {
                symbols = this.getSymbols();
            }
            if (symbols != null) {
                return symbols.contains(sym);
            }
        }
        return RowFilter.REJECT_ALL.matches(sym);
    }

    public boolean isAlive() {
        return this.getExpiration() != null && this.getExpiration().after(new Date());
    }

    /**
     * With a known last-message time and checkHeartbeat on, the heartbeat is fresh if the last
     * message is newer than sswsApiStreamer.lastMessageAge seconds, 30 by default; a message 40
     * seconds old fails. Without a message time, an ACTIVE state counts as fresh.
     */
    public boolean isHeartbeatOk() {
        if (this.lastMessageTime != null && AppProperties.getBoolean("sswsApiStreamer.checkHeartbeat", true)) {
            int lastMessageAge = AppProperties.getInt("sswsApiStreamer.lastMessageAge", 30);
            Date limit = DateUtils.secondsFromNow(-lastMessageAge);
            return this.lastMessageTime.after(limit);
        }
        return this.state == ConnectionState.ACTIVE;
    }

    /**
     * ACTIVE is set by activate, STOPPING by stopSocket, and STOPPED by the close and failure
     * callbacks.
     */
    private enum ConnectionState {
        ACTIVE,
        STOPPING,
        STOPPED;

    }

    /**
     * Relays OkHttp callbacks to its streamer until detach clears the reference. After that,
     * closes and failures are only logged, and messages and opens are dropped. Each callback reads
     * the field once into a local, so the null check and the call see the same value.
     */
    private static class SocketListener extends WebSocketListener {

        public SocketListener(SocketStreamer streamer) {
            super();
            this.streamer = streamer;
        }

        public void detach() {
            this.streamer = null;
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            SocketStreamer streamer = this.streamer;
            if (streamer != null) {
                streamer.onSocketClosed(socket, code, reason);
            } else {
                Logger2.logInfo("sswsApiStream", "SocketListener onClosed: " + socket);
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            SocketStreamer streamer = this.streamer;
            if (streamer != null) {
                streamer.onSocketFailed(socket, t, response);
            } else {
                Logger2.logErrorWithThrowable("sswsApiStream", "SocketListener onFailure: " + socket, t);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            SocketStreamer streamer = this.streamer;
            if (streamer != null) {
                SocketStreamer.dispatchMessage(streamer, bytes);
            }
        }

        /**
         * Text frames are ignored; only binary protobuf quotes are handled.
         */
        @Override
        public void onMessage(WebSocket webSocket, String text) {

        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            SocketStreamer streamer = this.streamer;
            if (streamer != null) {
                streamer.onSocketOpened();
            }
        }

        SocketStreamer streamer;
    }

    static void dispatchMessage(SocketStreamer streamer, ByteString msg) {
        streamer.handleMessage(msg);
    }

    public static SocketStreamer getInstance() {
        return SocketStreamer.instance;
    }

    /**
     * Created eagerly when the class loads, so the constructor's property reads and EventBus
     * subscriptions happen then.
     */
    private static SocketStreamer instance = new SocketStreamer();

    private boolean foregroundActive = true;
    private final Listener backgroundHandler;
    private final Listener foregroundHandler;
    private CollectionMapper symbolFilter;
    private HashSet sentSymbols;
    private Set includedExchanges;
    private Set excludedExchanges;
    private Date expiration;
    private Set symbols;
    private List symbolList;
    private WebSocket socket;
    private OkHttpClient httpClient = StockSpyApi.getHttpClient();
    private ConnectionState state = ConnectionState.STOPPED;
    private final boolean checkTinyChartTime;
    private Date lastMessageTime;
    private SocketListener listener;
}
