/*
 * Streams live quotes over a WebSocket for a capped set of watched symbols, writes each quote into
 * the matching Symbol, and reports through RowFilter which symbols the stream currently covers.
 * syncSymbols stores the chosen set and calls connect; connect opens a socket whose SocketListener
 * forwards callbacks to onOpen, onMessage, onSocketClosed and onSocketFailure. onOpen sends the
 * subscription; close and failure callbacks reopen the socket. Event-bus notices stop the socket
 * in the background, and a new socket opens only when a later syncSymbols call reaches connect.
 * State, the symbol sets and the socket fields are shared between those callbacks and callers,
 * mostly under the instance lock.
 */
package api.splits;

import android.util.Log;

import app.core.DateUtils;
import app.core.Event;
import app.core.EventBus;
import app.core.JsonConverter;
import app.core.Listener;
import app.core.NumberUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.data2.CollectionMapper;
import app.data2.RowFilter;
import app.data2.SymbolListQuoteFetcher;
import app.data2.SymbolSetFilter;

import app.feed.AppProperties;
import app.feed.Symbol;
import app.feed.WatchlistStore;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.OkHttpClient;

public class SSApiPriceStreamer implements RowFilter {

    /**
     * The current socket; stopSocket sets it to null, and connect closes and replaces it, so
     * callbacks compare against whatever socket is newest.
     */
    private WebSocket socket;
    /**
     * The listener for the current socket; connect clears its owner before replacing it, so late
     * callbacks from the old socket only log.
     */
    private SocketListener socketListener;
    private OkHttpClient httpClient = StockSpyApi.getClient();
    /**
     * While this holds a future time, isPaused is true and matches rejects every symbol.
     */
    private Date pausedUntil;

    /**
     * ACTIVE is set as soon as connect starts a socket, before it has opened; STOPPING while
     * stopSocket closes it; STOPPED after a close or failure callback.
     */
    private enum ConnectionState{
        ACTIVE,
        STOPPING,
        STOPPED

    }
    private ConnectionState state = SSApiPriceStreamer.ConnectionState.STOPPED;
    /**
     * Stamped on every incoming message, even one that fails to parse; isHealthy measures the
     * heartbeat against it.
     */
    private Date lastMessageTime;
    /**
     * Decides whether a clean close is followed by a reconnect.
     */
    private boolean inForeground = true;
    private final Listener foregroundListener;
    private final Listener backgroundListener;

    private void setState(SSApiPriceStreamer.ConnectionState state){
        Log.i("WebSockets", "New state: " + state + " socket: " + this.socket);
        this.state = state;
    }

    //region Background and Foreground handlers
    private void onEnterBackground(Event event) {
        // The flag is cleared before the close starts, so the close callback that follows sees
        // background mode and does not reconnect.
        Log.i("ssApiStream","App entered Background... stoping ssApiStreamer");
        inForeground = false;
        stopSocket();
    }

    private void onEnterForeground(Event event) {

        // Only the flag changes here; no socket opens until the next syncSymbols call reaches
        // connect.
        inForeground = true;
        Log.i("ssApiStream","App entered foreground... ssApiStreamer");
    }

    private void stopSocket(){
        // 1000 is the WebSocket normal-closure code. The listener keeps its owner, so the close
        // callback still reaches onSocketClosed. Once the field is null, sendSubscribe has no
        // socket to write to.
        WebSocket webSocket = getSocket();
        if(webSocket != null){
            setState(SSApiPriceStreamer.ConnectionState.STOPPING);
            webSocket.close(1000, null);
            setSocket(null);
        }
    }


    //endregion

    //region Symbol Sets
    private List symbols;
    /**
     * symbols keeps the ordered list sent in subscriptions; symbolSet holds the same members for
     * lookups in matches and for change detection in syncSymbols.
     */
    private Set symbolSet;
    private Set includedExchanges;
    private Set excludedExchanges;
    /**
     * Published with FilterUpdated; it maps a collection to the symbols this stream does not
     * serve.
     */
    private CollectionMapper filter = c -> filterSymbols(c);
    /**
     * Filled from server messages and only ever added to; a symbol in it stays out of what the
     * stream claims in filterSymbols.
     */
    private HashSet unsupportedSymbols = new HashSet();

    public SSApiPriceStreamer(){
        // An empty set lets syncSymbols copy and compare it on the first call. symbols stays null,
        // which keeps connect from opening a socket until a first changed set is stored.
        setSymbolSet(Collections.emptySet());
        // Exchange lists are read from properties holding JSON arrays, defaulting to ["US"]
        // included and none excluded.
        Set includedExchanges = new HashSet((List) JsonConverter.deserialize(AppProperties.getStringOrDefault("ssApiStreamer.includedExchanges", "[\"US\"]")));
        setIncludedExchanges(includedExchanges);
        Set excludedExchanges = new HashSet((List) JsonConverter.deserialize(AppProperties.getStringOrDefault("ssApiStreamer.excludedExchanges", "[]")));
        setExcludedExchanges(excludedExchanges);
        this.backgroundListener = this::onEnterBackground;
        this.foregroundListener = this::onEnterForeground;
        // The listeners are kept in final fields, so the bus references stay tied to this
        // instance.
        EventBus.getInstance().subscribe(backgroundListener, "ApplicationDidEnterBackgroundNotification", null);
        EventBus.getInstance().subscribe(foregroundListener, "ApplicationWillEnterForegroundNotification", null);
    }

    public CollectionMapper getFilter() { return filter; }
    public Set getExcludedExchanges() {
        return excludedExchanges;
    }
    public Date getPausedUntil() {
        return pausedUntil;
    }
    public Set getIncludedExchanges() {
        return includedExchanges;
    }
    public WebSocket getSocket() { return socket; }
    public Set getSymbolSet() {
        return symbolSet;
    }
    public List getSymbols() {
        return symbols;
    }

    public void setExcludedExchanges(Set excludedExchanges) {
        this.excludedExchanges = excludedExchanges;
    }
    public void setIncludedExchanges(Set includedExchanges) {
        this.includedExchanges = includedExchanges;
    }
    public void setSocket(WebSocket socket) { this.socket = socket; }
    public void setSymbolSet(Set symbolSet) {
        this.symbolSet = symbolSet;
    }
    public void setSymbols(List symbols) {
        this.symbols = symbols;
    }

    /**
     * Returns the live set, not a copy; callers copy it under the lock before iterating.
     */
    private HashSet getUnsupportedSymbols(){
        synchronized (this){
            return unsupportedSymbols;
        }
    }

    private Collection filterSymbols(Collection c) {
        ArrayList list = new ArrayList();
        HashSet unsupportedSymbolsCopy;
        synchronized (this) {
            // A copy is taken so onMessage can add unsupported symbols while the loop runs.
            unsupportedSymbolsCopy = new HashSet(getUnsupportedSymbols());
        }
        for(Object item : c){
            Symbol symbol = (Symbol) item;
            // Example: a symbol on an included exchange is dropped from the result; once the
            // server reports it unsupported, it is kept.
            boolean matches = SymbolSetFilter.matchesFilter(symbol, getIncludedExchanges(), getExcludedExchanges());

            if(matches && !unsupportedSymbolsCopy.contains(symbol)){
                //served by this stream, so left out of the result
            } else{
                list.add(item);
            }
        }

        return list;
    }

    public void syncSymbols(final List firstPriority, final List secondPriority) {
        synchronized (this) {

            try {
                // The cap is a string property parsed to an int, default 30.
                int maxCount = NumberUtils.parseInt(AppProperties.getStringOrDefault("ssApiStreamer.maxSymbolCount", "30"));
                Set oldSet = null;
                synchronized (this) {
                    oldSet = new HashSet(getSymbolSet());
                }

                // The previous set goes in with the exchange filters and the cap; the result is an
                // ordered list.
                List newSet = SymbolSetFilter.computeSymbolSet(firstPriority, secondPriority, oldSet, getIncludedExchanges(), getExcludedExchanges(), maxCount);

                // The comparison uses sets, so a list holding the same symbols in a new order
                // changes nothing and sends no resubscribe.
                if (!getSymbolSet().equals(new HashSet(newSet))) {
                    setSymbolSet(new HashSet(newSet));
                    setSymbols(newSet);
                    Log.i("ssApiStream", "syncSymbolSet: " + getSymbolSet() + " socket: " + this.socket );
                    // Resubscribes on a socket that is already active; otherwise onOpen sends the
                    // new list once a socket opens.
                    if(state ==SSApiPriceStreamer.ConnectionState.ACTIVE ) {
                        sendSubscribe();
                    }
                }
                // Runs on every sync, whether or not the set changed. It returns at once while
                // ACTIVE, and otherwise opens the first socket or one after a background stop.
                connect();
            } catch (Exception e){
                e.printStackTrace();
                Log.i("WebSockets", String.format("Result: %s", e) + " socket: " + this.socket);
            }
        }

    }

    //endregion

    //region Singleton
    private static SSApiPriceStreamer streamer = new SSApiPriceStreamer();

    /**
     * The shared instance is built when the class loads, and its constructor registers with the
     * event bus at that moment.
     */
    public static SSApiPriceStreamer getInstance(){
        return streamer;
    }
    //endregion

    //region Connecting
    //region Listener
    public void onOpen(){
        // The connect request carries only the URL, so the symbol list reaches the server through
        // this subscribe message.
        sendSubscribe();

    }

    /**
     * In the background this receives stopSocket's close and ends in STOPPED with no reconnect.
     */
    public void onSocketClosed(WebSocket webSocket, int code, String reason){
        Log.i("WebSockets", "webSocket_didCloseWithCode_reason_wasClean socket: " + this.socket);
        synchronized (SSApiPriceStreamer.this) {
            setState(SSApiPriceStreamer.ConnectionState.STOPPED);
            if (inForeground) {
                Log.i("WebSockets", "Reactivating socket: " + this.socket);
                connect();
            }
        }
    }

    /**
     * Unlike a clean close, a failure reconnects whatever the foreground flag says.
     */
    public void onSocketFailure(WebSocket webSocket, Throwable t, Response response){
        Log.i("ssApiStream", "webSocket_didFailWithError socket: " + this.socket );
        synchronized (SSApiPriceStreamer.this){
            setState(SSApiPriceStreamer.ConnectionState.STOPPED);
            Log.i("ssApiStream","Reactivating socket: " + this.socket);
            connect();
        }
    }

    public void onMessage(String text){
        Object obj = JsonConverter.deserialize(text);

        Log.i("ssApiStream", "Received message " + text);

        // The stamp comes before parsing, so any traffic counts as a heartbeat.
        lastMessageTime = new Date();
        try {
            boolean changed = false;
            Date now = new Date();
            Symbol symbol = null;
            if( obj instanceof Map){
                Map results = (Map) obj;
                // A message that carries unsupportedSymbols is handled as that list only, with no
                // price update.
                List unsupportedSymbols = (List) results.get("unsupportedSymbols");
                if( unsupportedSymbols != null){
                    ArrayList list = new ArrayList();
                    for(String code : (List<String>) unsupportedSymbols){
                        Symbol sym = WatchlistStore.getInstance().findSymbol(code);
                        if( sym != null){
                            list.add(sym);
                        }
                    }

                    synchronized (SSApiPriceStreamer.this){
                        this.unsupportedSymbols.addAll(list);
                    }

                    // Subscribers receive the filter so they can run it again with the enlarged
                    // unsupported set.
                    EventBus.getInstance().publish("FilterUpdated", this.filter);
                } else if(results.containsKey("latestPrice") && results.containsKey("symbol")){
                    Object symbolCode = results.get("symbol");
                    Object latestPrice = results.get("latestPrice");
                    Number updateTimeVal = (Number) results.get("iexLastUpdated");

                    symbol = WatchlistStore.getInstance().findSymbol(symbolCode.toString());
                    // The explicit previous close is read before the update; the change below is
                    // measured from it.
                    double prevClose = symbol.getExplicitPrevClose();
                    double price = NumberUtils.parseDouble(latestPrice.toString());
                    double oldPrice = symbol.getPrice();

                    symbol.setPrice(price, now);
                    // Example: old price 10, new 10.5, previous close becomes 10; on a first quote
                    // the old price is 0, so the previous close becomes 10.5.
                    symbol.setPrevClose(oldPrice != 0.0 ? oldPrice : price);
                    Object latestVolumeVal = results.get("latestVolume");
                    if(latestVolumeVal != null){
                        long volume = NumberUtils.toLong((Number) latestVolumeVal);
                        symbol.setVolume(volume, now);
                    }

                    // Example: 10 to 10.5 counts as changed; a repeat of 10.5, or a price of 0,
                    // does not.
                    changed = price > 0.0 && oldPrice != price;

                    if(symbol.getPrice() > symbol.getHigh()){
                        symbol.setHigh(symbol.getPrice(), now);
                    }

                    if(symbol.getPrice() < symbol.getDayLow()){
                        symbol.setLow(symbol.getPrice(), now);
                    }

                    //update Change;
                    Date endOfDayPreviousDay = DateUtils.secondsFromNow(-28800);
                    // Example: price 10.5 minus previous close 10 sets a change of 0.5. This runs
                    // only when both values are positive and the change entry expires after a
                    // cutoff 28800 seconds before now.
                    if(symbol.getPrice() > 0.0 && prevClose > 0.0) {
                        Date changeDate = symbol.getChangeEntry().getExpiry();
                        if( changeDate != null && changeDate.after(endOfDayPreviousDay)) {
                            symbol.setChange(symbol.getPrice() - prevClose, now);
                        }
                    }

                    //Fully loaded so let's set price and time
                    if(symbol.getPrice() > 0.0 && symbol.getOpen() > 0.0 && updateTimeVal != null) {
                        // The timestamp is taken as milliseconds: 5000 divided by 1000 gives 5
                        // seconds for secondsToDate.
                        Date updateTime = DateUtils.secondsToDate(updateTimeVal.doubleValue() / 1000.00);
                        symbol.setPricesLastUpdated(updateTime);
                        symbol.setPricesLastUpdated(updateTime);
                        symbol.setLastTradeTime(updateTime, now);
                    }

                    // Saved on every quote, even when the price did not change.
                    symbol.saveQuoteAsync();

                    if(changed) {
                        symbol.refreshDisplayText();
                    }
                }
            }

            if(symbol != null && changed) {
                // Published from a new thread, so bus subscribers run off the socket's callback
                // thread.
                new Thread(() -> notifyPricesUpdated()).start();
                Log.i("WebSockets", "ssApi Streamer Prices Updated  socket: " + this.socket);
            }
            Log.i("WebSockets", String.format("Result: %s socket: %s", text, this.socket));
        } catch (Exception e){
            e.printStackTrace();
            Log.e("WebSockets", "Exception: " + e.getMessage() + " socket: " + this.socket, e);
        }
    }

    private static void notifyPricesUpdated() {
        EventBus.getInstance().publish("PricesUpdateNotification", SymbolListQuoteFetcher.class, (Object)null);
    }
    //endregion

    //region Actions
    public boolean connect(){
        // Opens a socket only when the state is not ACTIVE and a symbol list has been stored;
        // otherwise it returns false with nothing changed.
        synchronized (SSApiPriceStreamer.this) {
            List symbols = getSymbols();
            if(state != SSApiPriceStreamer.ConnectionState.ACTIVE && symbols != null) {

                WebSocket lastSocket = this.socket;
                if(this.socketListener != null) {
                    // The owner is detached before closing, so the old socket's close callback
                    // only logs instead of starting another connect.
                    socketListener.clearOwner();
                }
                if(lastSocket != null) {
                    lastSocket.close(1000, null);
                }
                // Set before the socket exists, so a second connect call meanwhile returns false
                // rather than opening another socket.
                setState(SSApiPriceStreamer.ConnectionState.ACTIVE);

                // The ssApiStream.url property overrides the stream URL from StockSpyApi.
                String str = AppProperties.getStringOrDefault("ssApiStream.url", StockSpyApi.getIexStreamUrl());
                Request req = new Request.Builder().url(str).build();
                Log.i("ssApiStream", "Headers: " + req.headers().toString() + " socket: " + this.socket);

                this.socketListener = new SocketListener(this);

                // newWebSocket returns at once; the subscription waits for onOpen.
                setSocket(httpClient.newWebSocket(req, socketListener));
                return true;
            }
            return false;
        }
    }

    /**
     * Sends {"action":"subscribe","symbols":[codes]} for every stored symbol, or an empty array
     * when none are stored.
     */
    private void sendSubscribe(){

        Log.i("ssApiStream","sendSubscribe: " + this.socket);

        ArrayList symbolCodes = new ArrayList();
        List items = getSymbols();
        if(items != null) {
            for (Object item : items) {
                Symbol symbol = (Symbol) item;
                symbolCodes.add(symbol.getSymbolCode());
            }
        }

        HashMap<String, Object> object = new HashMap<>();
        object.put("action", "subscribe");
        object.put("symbols", symbolCodes);

        String message = JsonConverter.serialize(object);

        WebSocket s = getSocket();
        // send reports whether the frame was queued; a false result is only logged.
        if(message != null && s != null) {
            boolean queued = s.send(message);
            Log.i("ssApiStream", "sent socket: " + s + " enqued " + queued);
        }

    }

    public boolean isPaused(){
        return getPausedUntil() != null && getPausedUntil().after(new Date());
    }



    /**
     * Example: with the default 30-second age, a last message 45 seconds old is unhealthy. Before
     * any message, or with checkHeartbeat off, health means the state is ACTIVE.
     */
    public boolean isHealthy(){
        if( this.lastMessageTime != null && AppProperties.getBoolean("ssApiStreamer.checkHeartbeat", true)) {
            int maxAge = AppProperties.getInt("ssApiStreamer.lastMessageAge", 30);
            Date badMessageCutoff = DateUtils.secondsFromNow(- maxAge);
            return this.lastMessageTime.after(badMessageCutoff) ? true : false;
        }

        return state == SSApiPriceStreamer.ConnectionState.ACTIVE;
    }

    @Override
    public boolean matches(Symbol symbol){
        if(symbol.getPrice() == 0.0){
            return false;
        } else if(!isHealthy() || isPaused()){
            return false;
        } else if(getSymbolSet() != null && isHealthy() && !symbol.isPriceStale()){
            Set set;
            synchronized (SSApiPriceStreamer.this){
                set = getSymbolSet();
            }
            if(set != null){
                return set.contains(symbol);
            }
        }

        // Any case not decided above falls back to RowFilter.REJECT_ALL.
        return RowFilter.REJECT_ALL.matches(symbol);
    }
    //endregion

    //endregion


    //region Subclasses
    private static class SocketListener extends WebSocketListener{
        /**
         * Cleared by clearOwner once a newer socket replaces this one.
         */
        SSApiPriceStreamer owner;

        public SocketListener(SSApiPriceStreamer owner){
            this.owner = owner;
        }

        /**
         * Forwards to the owner only while it is attached; a detached listener just logs, as in
         * each callback below.
         */
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            SSApiPriceStreamer s = owner;
            if(s != null) {
                s.onSocketClosed(webSocket, code, reason);
            } else {
                Log.i("ssApiStream","SocketListener onClosed: " + webSocket);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            SSApiPriceStreamer  s = owner;
            if(s != null) {
                s.onSocketFailure(webSocket, t, response);
            } else {
                Log.i("ssApiStream","SocketListener onFailure: " + webSocket);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            SSApiPriceStreamer s = owner;
            if(s != null) {
                s.onMessage(text);
            } else {
                Log.i("ssApiStream","SocketListener onMessage: " + webSocket);
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            SSApiPriceStreamer s = owner;
            if (s != null) {
                s.onOpen();
            }
        }

        /**
         * Called from connect only, just before the old socket is closed.
         */
        public void clearOwner(){
            this.owner = null;
        }
    }

    //endregion
}
