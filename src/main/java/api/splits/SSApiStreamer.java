/*
 * Keeps a WebSocket trade stream subscribed to a capped set of watched symbols and writes each
 * trade event's price into the matching Symbol. syncSymbols stores the set and calls connect; the
 * SocketListener passes open, message, close and failure callbacks to this instance. onOpen
 * subscribes, onMessage accepts a single object or an array and hands each object to applyTrade,
 * and closes or failures reconnect. Background and foreground notices from the event bus toggle a
 * flag that stops the socket and blocks reconnects after a clean close. Through RowFilter and the
 * published mapper, the class reports which symbols the stream serves.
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

public class SSApiStreamer implements RowFilter{

    private WebSocket socket;
    /**
     * Replaced by connect, which first detaches the old listener so the retired socket's callbacks
     * only log.
     */
    private SocketListener socketListener;
    private OkHttpClient httpClient = StockSpyApi.getClient();
    /**
     * A future value makes isPaused true, and matches then rejects every symbol.
     */
    private Date pausedUntil;

    /**
     * ACTIVE begins when connect requests a socket, before it opens; STOPPING covers stopSocket's
     * close; STOPPED follows a close or failure callback.
     */
    private enum ConnectionState{
        ACTIVE,
        STOPPING,
        STOPPED

    }
    private ConnectionState state = ConnectionState.STOPPED;
    /**
     * Updated for every message received, even one that fails to parse.
     */
    private Date lastMessageTime;
    private boolean inForeground = true;
    private final Listener foregroundListener;
    private final Listener backgroundListener;

    private void setState(ConnectionState state){
        Log.i("WebSockets", "New state: " + state + " socket: " + this.socket);
        this.state = state;
    }

    //region Background and Foreground handlers
    private void onEnterBackground(Event event) {
        Log.i("ssApiStream","App entered Background... stoping ssApiStreamer");
        // Clearing the flag first means the close callback that follows does not reconnect.
        inForeground = false;
        stopSocket();
    }

    private void onEnterForeground(Event event) {

        // No socket opens here; the next syncSymbols call reconnects through connect.
        inForeground = true;
        Log.i("ssApiStream","App entered foreground... ssApiStreamer");
    }

    private void stopSocket(){
        // Close code 1000 is the normal closure. The listener keeps its owner, so onSocketClosed
        // still sets STOPPED.
        WebSocket webSocket = getSocket();
        if(webSocket != null){
            setState(ConnectionState.STOPPING);
            webSocket.close(1000, null);
            setSocket(null);
        }
    }


    //endregion

    //region Symbol Sets
    private List symbols;
    /**
     * The ordered symbols list is what gets subscribed; this set of the same members serves
     * lookups and comparisons.
     */
    private Set symbolSet;
    private Set includedExchanges;
    private Set excludedExchanges;
    /**
     * Passed with the FilterUpdated event; it keeps only symbols this stream does not serve.
     */
    private CollectionMapper filter = c -> filterSymbols(c);
    /**
     * Grows with each unsupported list from the server and is never cleared.
     */
    private HashSet unsupportedSymbols = new HashSet();

    public SSApiStreamer(){
        // symbols stays null until syncSymbols stores a changed set, and until then connect does
        // nothing.
        setSymbolSet(Collections.emptySet());
        // Included and excluded exchanges come from JSON-array properties, defaulting to ["US"]
        // and an empty list.
        Set includedExchanges = new HashSet((List) JsonConverter.deserialize(AppProperties.getStringOrDefault("ssApiStreamer.includedExchanges", "[\"US\"]")));
        setIncludedExchanges(includedExchanges);
        Set excludedExchanges = new HashSet((List) JsonConverter.deserialize(AppProperties.getStringOrDefault("ssApiStreamer.excludedExchanges", "[]")));
        setExcludedExchanges(excludedExchanges);
        this.backgroundListener = this::onEnterBackground;
        this.foregroundListener = this::onEnterForeground;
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
     * Returns the live set; callers copy it while holding the lock.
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
            // The copy lets onMessage add symbols while this loop iterates.
            unsupportedSymbolsCopy = new HashSet(getUnsupportedSymbols());
        }
        for(Object item : c){
            Symbol symbol = (Symbol) item;
            // Symbols that pass the exchange filter and are not marked unsupported are left out;
            // every other symbol is kept.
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
                // The cap is parsed from a string property, default 30.
                int maxCount = NumberUtils.parseInt(AppProperties.getStringOrDefault("ssApiStreamer.maxSymbolCount", "30"));
                Set oldSet = null;
                synchronized (this) {
                    oldSet = new HashSet(getSymbolSet());
                }

                List newSet = SymbolSetFilter.computeSymbolSet(firstPriority, secondPriority, oldSet, getIncludedExchanges(), getExcludedExchanges(), maxCount);

                // Compared as sets: a reordering of the same symbols changes nothing and sends no
                // resubscribe.
                if (!getSymbolSet().equals(new HashSet(newSet))) {
                    setSymbolSet(new HashSet(newSet));
                    setSymbols(newSet);
                    Log.i("ssApiStream", "syncSymbolSet: " + getSymbolSet() + " socket: " + this.socket );
                    // With no active socket, the new list goes out from onOpen after the next
                    // connect.
                    if(state ==ConnectionState.ACTIVE ) {
                        sendSubscribe();
                    }
                }
                // Called on every sync; it is a no-op while ACTIVE and otherwise reopens the
                // stream.
                connect();
            } catch (Exception e){
                e.printStackTrace();
                Log.i("WebSockets", String.format("Result: %s", e) + " socket: " + this.socket);
            }
        }

    }

    //endregion

    //region Singleton
    private static SSApiStreamer streamer = new SSApiStreamer();

    /**
     * The instance is built at class load, and the event-bus subscriptions start then.
     */
    public static SSApiStreamer getInstance(){
        return streamer;
    }
    //endregion

    //region Connecting
    //region Listener
    public void onOpen(){
        // The symbols reach the server only through this message, not through the connect request.
        sendSubscribe();

    }

    /**
     * After a background stop, the close lands here and stops in STOPPED; in the foreground it
     * reconnects.
     */
    public void onSocketClosed(WebSocket webSocket, int code, String reason){
        Log.i("WebSockets", "webSocket_didCloseWithCode_reason_wasClean socket: " + this.socket);
        synchronized (SSApiStreamer.this) {
            setState(ConnectionState.STOPPED);
            if (inForeground) {
                Log.i("WebSockets", "Reactivating socket: " + this.socket);
                connect();
            }
        }
    }

    /**
     * A failure always reconnects, even in the background.
     */
    public void onSocketFailure(WebSocket webSocket, Throwable t, Response response){
        Log.i("ssApiStream", "webSocket_didFailWithError socket: " + this.socket );
        synchronized (SSApiStreamer.this){
            setState(ConnectionState.STOPPED);
            Log.i("ssApiStream","Reactivating socket: " + this.socket);
            connect();
        }
    }

    public void onMessage(String text){
        Object obj = JsonConverter.deserialize(text);

        Log.i("ssApiStream", "Received message " + text);

        // Stamped before parsing, so any traffic keeps isHealthy true.
        lastMessageTime = new Date();
        try {
            boolean changed = false;
            Date now = new Date();
            if( obj instanceof Map){
                Map results = (Map) obj;
                List unsupportedSymbols = (List) results.get("unsupportedSymbols");
                // The unsupported list is recorded, and the same map is still passed to applyTrade
                // below.
                if( unsupportedSymbols != null){
                    ArrayList list = new ArrayList();
                    for(String code : (List<String>) unsupportedSymbols){
                        Symbol symbol = WatchlistStore.getInstance().findSymbol(code);
                        if( symbol != null){
                            list.add(symbol);
                        }
                    }

                    synchronized (SSApiStreamer.this){
                        this.unsupportedSymbols.addAll(list);
                    }

                    EventBus.getInstance().publish("FilterUpdated", this.filter);
                }
                // A single object and each object in an array are both applied, and the flags are
                // ORed, so one changed trade is enough to notify.
                changed = changed | applyTrade(results, now);
            } else if(obj instanceof List){
                List list = (List)obj;
                for(Object item : list){
                    if( item instanceof Map){
                        changed = changed | applyTrade(item, now);
                    }
                }
            }

            if(changed) {
                // Notified once per message, on a new thread, so bus subscribers do not run on the
                // socket's callback thread.
                new Thread(() -> notifyPricesUpdated()).start();
            }
            Log.i("WebSockets", String.format("Result: %s socket: %s", text, this.socket));
        } catch (Exception e){
            e.printStackTrace();
            Log.e("WebSockets", "Exception: " + e.getMessage() + " socket: " + this.socket, e);
        }
    }

    /**
     * Applies one event only when its "ev" field is "T", with the ticker in "sym" and the price in
     * "p". It returns true only when a known symbol got a positive price that differs from its old
     * one.
     */
    public boolean applyTrade(Object item, Date now){
        Symbol symbol = null;
        boolean updated = false;
        Map trade = (Map) item;

        if( "T".equals(trade.get("ev"))){
            Object tickerObj = trade.get("sym");
            Object priceObj = trade.get("p");

            symbol = WatchlistStore.getInstance().findSymbol(tickerObj.toString());
            // Trades for symbols missing from the watchlist store are ignored.
            if(symbol == null){
                return false;
            }

            // The explicit previous close is read before the update, and the change is measured
            // from it.
            double prevClose = symbol.getExplicitPrevClose();
            double price = NumberUtils.parseDouble(priceObj.toString());
            double oldPrice = symbol.getPrice();

            symbol.setPriceWithSource(price, now, "SSApiStream");
            // Example: old price 20, trade at 21 sets the previous close to 20; with no earlier
            // price, it becomes 21.
            symbol.setPrevClose(oldPrice != 0.0 ? oldPrice : price);

            updated = price > 0.0 && oldPrice != price;

            if(symbol.getPrice() > symbol.getHigh()){
                symbol.setHigh(symbol.getPrice(), now);
            }

            // The day's high and low are widened whenever the new price falls outside them.
            if(symbol.getPrice() < symbol.getDayLow()){
                symbol.setLow(symbol.getPrice(), now);
            }

            //update Change;
            Date endOfDayPreviousDay = DateUtils.secondsFromNow(-28800);
            // Example: price 21 minus previous close 20 gives a change of 1, set only when the
            // change entry's expiry is later than 28800 seconds before now.
            if(symbol.getPrice() > 0.0 && prevClose > 0.0) {
                Date changeDate = symbol.getChangeEntry().getExpiry();
                if( changeDate != null && changeDate.after(endOfDayPreviousDay)) {
                    symbol.setChange(symbol.getPrice() - prevClose, now);
                }
            }

            //Fully loaded so let's set price and time
            if(symbol.getPrice() > 0.0 && symbol.getOpen() > 0.0) {
                symbol.setPricesLastUpdated(now);
                symbol.setPricesLastUpdated(now);
                symbol.setLastTradeTime(now, now);
            }

            // Saved for every trade event, whether the price moved or not.
            symbol.saveQuoteAsync();

            if(updated) {
                symbol.refreshDisplayText();
            }
        }

        if(symbol != null) {
            return updated;
        }
        return false;
    }

    private static void notifyPricesUpdated() {
        EventBus.getInstance().publish("PricesUpdateNotification", SymbolListQuoteFetcher.class, (Object)null);
    }
    //endregion

    //region Actions
    public boolean connect(){
        // Opens a new socket only when the state is not ACTIVE and a symbol list exists, and
        // returns whether it did.
        synchronized (SSApiStreamer.this) {
            List symbols = getSymbols();
            if(state != ConnectionState.ACTIVE && symbols != null) {

                WebSocket lastSocket = this.socket;
                if(this.socketListener != null) {
                    // Detaching first keeps the old socket's close callback from triggering a
                    // second reconnect.
                    socketListener.clearOwner();
                }
                if(lastSocket != null) {
                    lastSocket.close(1000, null);
                }
                // ACTIVE is set before the socket exists, so any concurrent connect call backs
                // off.
                setState(ConnectionState.ACTIVE);

                // ssApiStream.url overrides the URL from StockSpyApi.
                String str = AppProperties.getStringOrDefault("ssApiStream.url", StockSpyApi.getStreamUrl());
                Request req = new Request.Builder().url(str).build();
                Log.i("ssApiStream", "Headers: " + req.headers().toString() + " socket: " + this.socket);

                this.socketListener = new SocketListener(this);

                // The request returns immediately; subscribing waits for onOpen.
                setSocket(httpClient.newWebSocket(req, socketListener));
                return true;
            }
            return false;
        }
    }

    /**
     * Builds {"action":"subscribe","symbols":[codes]} from the ordered list; with no list stored,
     * the array is empty.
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
        // Skipped when stopSocket has cleared the socket; a false result from send is only logged.
        if(message != null && s != null) {
            boolean queued = s.send(message);
            Log.i("ssApiStream", "sent socket: " + s + " enqued " + queued);
        }

    }

    public boolean isPaused(){
        return getPausedUntil() != null && getPausedUntil().after(new Date());
    }



    /**
     * Example: the default age is 30 seconds, so a last message 31 seconds old is unhealthy. With
     * no message yet, or with the heartbeat check off, health means the state is ACTIVE.
     */
    public boolean isHealthy(){
        if( this.lastMessageTime != null && AppProperties.getBoolean("ssApiStreamer.checkHeartbeat", true)) {
            int maxAge = AppProperties.getInt("ssApiStreamer.lastMessageAge", 30);
            Date badMessageCutoff = DateUtils.secondsFromNow(- maxAge);
            return this.lastMessageTime.after(badMessageCutoff) ? true : false;
        }

        return state == ConnectionState.ACTIVE;
    }

    @Override
    public boolean matches(Symbol symbol){
        if(symbol.getPrice() == 0.0){
            return false;
        } else if(!isHealthy() || isPaused()){
            return false;
        } else if(getSymbolSet() != null && isHealthy() && !symbol.isPriceStale()){
            Set set;
            synchronized (SSApiStreamer.this){
                set = getSymbolSet();
            }
            if(set != null){
                return set.contains(symbol);
            }
        }

        // Undecided cases are passed to RowFilter.REJECT_ALL.
        return RowFilter.REJECT_ALL.matches(symbol);
    }
    //endregion

    //endregion


    //region Subclasses
    private static class SocketListener extends WebSocketListener{
        /**
         * Set to null by clearOwner when connect retires this listener.
         */
        SSApiStreamer owner;

        public SocketListener(SSApiStreamer owner){
            this.owner = owner;
        }

        /**
         * Each callback copies the owner into a local once, then forwards to it or, when detached,
         * only logs.
         */
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            SSApiStreamer s = owner;
            if(s != null) {
                s.onSocketClosed(webSocket, code, reason);
            } else {
                Log.i("ssApiStream","SocketListener onClosed: " + webSocket);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            SSApiStreamer  s = owner;
            if(s != null) {
                s.onSocketFailure(webSocket, t, response);
            } else {
                Log.i("ssApiStream","SocketListener onFailure: " + webSocket);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            SSApiStreamer s = owner;
            if(s != null) {
                s.onMessage(text);
            } else {
                Log.i("ssApiStream","SocketListener onMessage: " + webSocket);
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            SSApiStreamer s = owner;
            if (s != null) {
                s.onOpen();
            }
        }

        /**
         * Used by connect just before it closes the socket this listener belongs to.
         */
        public void clearOwner(){
            this.owner = null;
        }
    }

    //endregion
}
