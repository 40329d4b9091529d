/*
 * Keeps one WebSocket streaming live quotes for a computed set of symbols and writes each update
 * into the matching Symbol objects. updateSymbols builds the sync set through SymbolSetFilter and
 * an optional CollectionMapper, stores it, and calls connect(). connect() opens a socket with a
 * fresh SocketListener, whose open callback sends the subscribe message for the stored symbol
 * list. Each message is base64-decoded and parsed as protobuf fields into one map per quote,
 * applied through applyQuoteUpdate, and followed by a PricesUpdateNotification. Closes and
 * failures of the live socket reconnect at once, while disconnect() detaches the listener first so
 * its own closes do not, and the background flag set from EventBus lifecycle events blocks
 * connect() entirely.
 */
package app.data2;

import android.util.Base64;
import android.util.Log;

import com.google.protobuf.CodedInputStream;

import app.core.CollectionUtils;
import app.core.DateUtils;
import app.core.Event;
import app.core.EventBus;
import app.core.JsonConverter;
import app.core.Listener;
import app.core.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.feed.AppProperties;
import app.feed.Symbol;
import app.feed.WatchlistStore;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

// updates price updates using yahoo websocket api
// connect()
// onOpen -> send subscribe
// onMessage -> applyQuoteUpdate (realtime)
public class WssStreamer implements RowFilter {
    /**
     * Created eagerly, so the instance initializer below reads the exchange properties and
     * subscribes to the lifecycle events when the class loads.
     */
    private static WssStreamer instance = new WssStreamer();

    /**
     * ACTIVE is set by connect() before the handshake finishes, STOPPING only by disconnect(), and
     * STOPPED by the close and failure callbacks; connect() acts in any state but ACTIVE.
     */
    private enum ConnectionState {ACTIVE,STOPPING,STOPPED}
    /**
     * One client is reused for every newWebSocket call.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private WebSocket socket;
    /**
     * Listener of the current socket, replaced on each connect(); detaching the old one cuts its
     * later callbacks off from this object.
     */
    private SocketListener socketListener;
    private ConnectionState state = ConnectionState.STOPPED;
    // Set while the app is in the background, so no stream request or close reopens the socket.
    private volatile boolean inBackground;
    /**
     * Optional mapper applied after SymbolSetFilter; null means the computed list is used as is.
     */
    private CollectionMapper filter = null;

    /**
     * Kept so setFilter can unsubscribe the previous listener before subscribing a new one.
     */
    private Listener filterListener;

    /**
     * While this lies in the future, matches() rejects every symbol.
     */
    private Date expiry;
    /**
     * Stamped on every incoming message; isHeartbeatAlive compares it with a cutoff.
     */
    private Date lastMessageTime;

    /**
     * Last inputs to updateSymbols, reused by onFilterUpdated to recompute the set.
     */
    private List baseSymbols;
    private List extraSymbols;
    /**
     * Ordered list whose codes go out in the subscribe message; while it is null, connect() opens
     * nothing.
     */
    private List subscribedSymbols;
    private Set syncSymbols; // the client/server sync set
    /**
     * Both exchange sets come from JSON properties and are handed to computeSymbolSet.
     */
    private Set includedExchanges;
    private Set excludedExchanges;

    /**
     * Held as fields so the same listener references stay subscribed for the life of the
     * singleton.
     */
    private final Listener backgroundListener;
    private final Listener foregroundListener;

    /**
     * Forwards socket callbacks to its owner until detach() clears the reference; after that,
     * callbacks only log.
     */
    private static class SocketListener extends WebSocketListener {
        WssStreamer owner;
        public SocketListener(WssStreamer owner) {
            this.owner = owner;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (owner != null) owner.onSocketOpen();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (owner != null) owner.onSocketMessage(text);
            else Log.i("WebSockets","SocketListener onMessage: "+webSocket);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (owner != null) owner.onSocketClosed(webSocket,code,reason);
            else Log.i("WebSockets","SocketListener onClosed: "+webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (owner != null) owner.onSocketFailure(webSocket,t,response);
            else Log.i("WebSockets","SocketListener onFailure: "+webSocket);
        }

        public void detach() {
            this.owner = null;
        }
    }
    {
        // Starts as an empty set so the equals comparison in updateSymbols and the lookups in
        // matches() never meet null.
        setSyncSymbols(Collections.EMPTY_SET);
        String includedExchangesJSON = AppProperties.getString("yWssStreamer.includedExchanges", "[\"ALL\"]");
        // The deserialized value is cast to List, so a property holding a non-array JSON value
        // makes construction throw.
        setIncludedExchanges(new HashSet((List) JsonConverter.deserialize(includedExchangesJSON)));
        String excludedExchangesJSON = AppProperties.getString("yWssStreamer.excludedExchanges", "[]");
        setExcludedExchanges(new HashSet((List) JsonConverter.deserialize(excludedExchangesJSON)));

        WssStreamer wss = this;
        // Background handling runs on this instance; foreground handling is static and reaches the
        // singleton through instance.
        this.backgroundListener = (evt) -> wss.onAppBackground(evt);
        this.foregroundListener = (evt) -> WssStreamer.onAppForeground(evt);
        (EventBus.getInstance()).subscribe(foregroundListener,"ApplicationWillEnterForegroundNotification", null);
        (EventBus.getInstance()).subscribe(backgroundListener,"ApplicationDidEnterBackgroundNotification", null);
    }
    /**
     * STOPPING is set before closing. This socket's listener is detached, so its close callback
     * does not call connect() again; the next connect() opens a new socket.
     */
    private void disconnect() {
        WebSocket socket = getSocket();
            // Acts only when a socket exists; the state stays STOPPING, which still lets the next
            // connect() open a new socket.
            if (socket != null) {
                setState(ConnectionState.STOPPING);
                if (socketListener != null) socketListener.detach();
                // Code 1000 is the normal-closure status of the WebSocket protocol.
                socket.close(1000,null);
                setSocket(null);
        }
    }
    public static WssStreamer getInstance() {
        return instance;
    }
    private void onAppBackground(Event event) {
        android.util.Log.i("YahooFinanceWss", "App entered Background... yWss");
        // Synchronized so the flag and the close cannot interleave with connect() on another
        // thread.
        synchronized (this) {
            inBackground = true;
            disconnect();
        }
    }
    private static void onAppForeground(Event event) {
        android.util.Log.i("YahooFinanceWss", "App entered foreground... yWss");
        // Only clears the flag; no socket is opened here, so streaming resumes at the next
        // updateSymbols call or socket callback that calls connect().
        instance.inBackground = false;
    }
    private void onFilterUpdated(Event event) {
        // Recomputes the symbol set from the last stored inputs after the mapper reports a change.
        updateSymbols(this.baseSymbols,this.extraSymbols);
    }
    private void sendSubscribe() {

        Log.i("WebSockets", String.format("webSocketDidOpen:(SRWebSocket *)webSocket") + " socket: " + this.socket);
        ArrayList codes = new ArrayList();
        List symbols = this.getSubscribedSymbols();
        // A null subscribed list still yields a subscribe message, carrying an empty code list.
        if (symbols != null) {
            Iterator it = symbols.iterator();
            while (it.hasNext()) {
                Symbol symbol = (Symbol) it.next();
                codes.add(symbol.getSymbolCode());
            }
        }
        // The code list and the "subscribe" key go through mapFromPairs, and the result is
        // serialized to JSON.
        String json = JsonConverter.serialize(CollectionUtils.mapFromPairs(codes,"subscribe"));
        WebSocket socket = this.getSocket();
        // If the socket was cleared in between, nothing is sent and nothing retries.
        if (json != null && socket != null) {
            socket.send(json);
            Log.i("WebSockets", String.format("sent") + " socket: " + socket);
        }
    }
    private void setState(ConnectionState newState) {
        android.util.Log.i("WebSockets", "New state: " + newState + " socket: " + this.socket);
        this.state = newState;
    }
    public void updateSymbols(List baseSymbols, List extraSymbols) {
        this.baseSymbols = baseSymbols;
        this.extraSymbols = extraSymbols;
        synchronized (this) {
            try {
                // Upper bound on the symbol set, read from a property with default 15.
                int maxSymbolCount = NumberUtils.parseInt(AppProperties.getString("yStream.maxSymbolCount", "15"));
                HashSet existingSymbols = null;
                synchronized (this) {
                    // Passed as a copy, so computeSymbolSet cannot change the stored set through
                    // this argument.
                    existingSymbols = new HashSet(getSyncSymbols());
                }
                List syncSymbolList = SymbolSetFilter.computeSymbolSet(baseSymbols, extraSymbols, existingSymbols, getIncludedExchanges(), getExcludedExchanges(), maxSymbolCount);
                if (filter != null) {
                    syncSymbolList = new ArrayList(filter.transform(syncSymbolList));
                }
                HashSet syncSymbols = new HashSet(syncSymbolList);
                // Set equality ignores order, so a reordered list with the same members changes
                // nothing, not even subscribedSymbols.
                if (!getSyncSymbols().equals(syncSymbols)) {
                    setSyncSymbols(syncSymbols);
                    setSubscribedSymbols(syncSymbolList);
                    Log.i("YahooFinanceWss","syncSymbolSet: "+syncSymbols + " socket: " + this.socket);
                    // Example: ACTIVE with set {A,B} becoming {A,C} and closeOnNewSymbols true:
                    // disconnect() sets STOPPING and clears the socket, then connect() below opens
                    // a new one whose open callback subscribes to A and C.
                    if (state == ConnectionState.ACTIVE) {
                        boolean closeOnNewSymbols = AppProperties.getBoolean("yWssStreamer.closeOnNewSymbols", true);
                        if (closeOnNewSymbols) {
                            this.disconnect();
                        } else {
                            // Without closing, the new list is sent on the current socket; a stale
                            // heartbeat drops the socket so the connect() below reopens it.
                            this.sendSubscribe(); // for new list
                            if (!isHeartbeatAlive()) {
                                this.disconnect();
                            }
                        }
                    }
                }
                // Called every time; connect() does nothing while ACTIVE, in the background or
                // before any symbols are set.
                this.connect();
            } catch (Exception ex) {
                // Failures are only logged; stored sets and state stay as they were when the
                // exception hit.
                ex.printStackTrace();
                Log.i("WebSockets", String.format("Result: %s", ex) + " socket: " + this.socket);
            }
        }
    }
    public void setSubscribedSymbols(List subscribedSymbols) {
        this.subscribedSymbols = subscribedSymbols;
    }
    public void onSocketOpen() {
        // Subscribing waits for the open callback, because sending requires a connected socket.
        this.sendSubscribe();
    }

    /**
     * A close of the live socket (not one started by disconnect()) reconnects at once when
     * subscribed symbols exist.
     */
    public void onSocketClosed(WebSocket webSocket,int code, String reason) {
        Log.i("WebSockets",String.format("webSocket:(SRWebSocket *)webSocket didCloseWithCode:(NSInteger)code reason:(NSString *)reason wasClean:(BOOL)wasClean") + " socket: " + this.socket);
        // Reaching here means the listener was still attached; STOPPED lets connect() reopen
        // unless the app is in the background or no symbols are stored.
        synchronized (this) {
            setState(ConnectionState.STOPPED);
            android.util.Log.i("WebSockets","Reactivating socket: " + this.socket);
            this.connect();
        }
    }
    /**
     * Same path as a close, with no delay between attempts, so each failure triggers an immediate
     * new attempt.
     */
    public void onSocketFailure(WebSocket webSocket,Throwable t,Response response) {
        Log.i("WebSockets",String.format("webSocket:(SRWebSocket *)webSocket didFailWithError %s",t) + " socket: " + this.socket);
        synchronized (this) {
            setState(ConnectionState.STOPPED);
            android.util.Log.i("WebSockets","Reactivating socket: " + this.socket);
            this.connect();
        }
    }
    @Override
    public boolean matches(Symbol item) {
        // A symbol with price zero is rejected before any stream check.
        if (item.getPrice()==0) return false;
        // Without a live heartbeat, or while an expiry lies ahead, the result is false.
        if (this.isHeartbeatAlive() && !this.hasFutureExpiry()) {
            if (this.getSyncSymbols()!= null) {
                // A stale price or missing sync set falls through to REJECT_ALL instead of the
                // membership test.
                if (this.isHeartbeatAlive() && !item.isPriceStale()) {
                    Set syncSymbols;
                    synchronized (this) {
                        syncSymbols = this.getSyncSymbols();
                    }
                    if (syncSymbols != null) {
                        // Membership uses the Symbol objects' equality within the current sync
                        // set.
                        return syncSymbols.contains(item);
                    }
                }
            }
            return RowFilter.REJECT_ALL.matches(item);
        }
        return false;
    }
    /**
     * Returns true only when this call started a new socket.
     */
    public boolean connect() {
        synchronized (this) {
            List symbols = this.getSubscribedSymbols();
            if (state != ConnectionState.ACTIVE && symbols != null && !inBackground) {
                WebSocket _socket = socket;
                // A leftover socket is detached before closing, so its close callback cannot start
                // yet another connect().
                if (_socket != null) {
                    SocketListener listener = this.socketListener;
                    if (listener != null) {
                        listener.detach();
                    }
                    _socket.close(1000,null);
                }
                // Set before the handshake so concurrent connect() and updateSymbols calls see
                // ACTIVE and do not open a second socket; a failed handshake resets it through
                // onSocketFailure.
                setState(ConnectionState.ACTIVE);
                // Endpoint comes from a property, falling back to a built-in address.
                String url = AppProperties.getString("YFWss.url","wss://streamer.finance.yahoo.com/");
                Request request = new Request.Builder().url(url).build();
                android.util.Log.i("WebSockets","Headers: "+request.headers().toString()+ " socket: " + this.socket);
                // A new listener per socket keeps detach() on an old socket from affecting the new
                // one.
                socketListener = new SocketListener(this);
                setSocket(httpClient.newWebSocket(request,socketListener));
                return true;
            }
        }
        return false;
    }

    public Set getExcludedExchanges() {
        return this.excludedExchanges;
    }
    public Date getExpiry() {
        return this.expiry;
    }
    public Set getIncludedExchanges() {
        return this.includedExchanges;
    }
    public WebSocket getSocket() {
        return this.socket;
    }
    public Set getSyncSymbols() {
        return this.syncSymbols;
    }
    public List getSubscribedSymbols() {
        return this.subscribedSymbols;
    }
    // called by onSocketMessage
    public void applyQuoteUpdate(Symbol symbol, Map quote, Date ts, boolean highLowChange, boolean priceChange, boolean midChange) {
        Object marketHours = quote.get("marketHours");
        boolean refreshNeeded = true;
        // A quote for a symbol outside the sync set is only logged; it is still applied.
        if (!syncSymbols.contains(symbol)) {
            Log.i("WebSockets", "Symbol " + symbol + " is not in syncSymbols:" + syncSymbols);
        }
        int regularMarketHours = AppProperties.getInt("yWssStreamer.regularMarketHoursID", 1);
        boolean updateAnyHours = AppProperties.getBoolean("yWssStreamer.updateAnyHours",false);
        boolean updateVolume = AppProperties.getBoolean("yWssStreamer.updateVolume",true);
        String volumeFactorStr = AppProperties.getString("yWssStreamer.volumeFactor","0.5");
        // The default "0.5" parses to 0.5f; a null property string gives a factor of 1.
        float volumeFactor = volumeFactorStr!=null ? NumberUtils.parseFloat(volumeFactorStr) : 1f;

        // Stream values overwrite the symbol only when updateAnyHours is on or marketHours equals
        // the configured id (default 1); instanceof already excludes null.
        if (updateAnyHours || (marketHours !=null && marketHours instanceof Number && ((Number) marketHours).intValue() == regularMarketHours)) {
            double price = NumberUtils.toDouble((Number) quote.get("price"));
            if (symbol!=null) {
                // The stored price becomes prevClose: stored 100 and new 101 give price 101 and
                // prevClose 100; a stored 0 gives prevClose 101.
                double prevClose = symbol.getPrice();
                if (prevClose == 0) prevClose = price;
                symbol.setPrice(price,ts);
                symbol.setPrevClose(prevClose);
            }
            if (updateVolume) {
                Long dayVolume = (Long) quote.get("dayVolume");
                if (dayVolume != null) {
                    // Scaled and truncated: a dayVolume of 2,000,001 times 0.5 stores 1,000,000.
                    Long dayVolumeUpdate = (long) (((long) dayVolume) * volumeFactor);
                    if (symbol != null) {
                        symbol.setVolume(dayVolumeUpdate,ts);
                    }
                }
            }
            // Each value is read as a float and widened to double before being stored with the
            // message time.
            double dayHigh = NumberUtils.toFloat((Number) quote.get("dayHigh"));
            if (symbol!=null) symbol.setHigh(dayHigh,ts);
            double dayLow = NumberUtils.toFloat((Number) quote.get("dayLow"));
            if (symbol!=null) symbol.setLow(dayLow,ts);
            double change = NumberUtils.toFloat((Number) quote.get("change"));
            if (symbol!=null) symbol.setChange(change,ts);
            double openPrice = NumberUtils.toFloat((Number) quote.get("openPrice"));
            if (symbol!=null) symbol.setOpen(openPrice,ts);
        }

        // Widens the day range to the current price: high 10 and price 10.5 make the high 10.5.
        if (highLowChange && symbol != null) {
            if (symbol.getPrice() > symbol.getHigh()) symbol.setHigh(symbol.getPrice(),ts);
            if (symbol.getPrice() < symbol.getDayLow()) symbol.setLow(symbol.getPrice(),ts);
        }
        // With price and open known, the update times are stamped; when the message carried no
        // change field, change becomes price minus open, as 101 - 99 = 2.
        if (symbol.getPrice() > 0 && symbol.getOpen() > 0) {
            Date lastUpdate = new Date();
            symbol.setPricesLastUpdated(lastUpdate);
            symbol.setPricesLastUpdated(lastUpdate);
            symbol.setLastTradeTime(lastUpdate,ts);
            if (!midChange) symbol.setChange(symbol.getPrice()-symbol.getOpen(),ts);
        }
        // With no open yet, open is back-filled as price minus change (101 - 2 = 99) and
        // refreshNeeded stays true; otherwise a refresh happens only when priceChange is set.
        if (symbol.getOpen() <= 0 && symbol.getPrice() > 0) {
            symbol.setOpen( (symbol.getPrice() - symbol.getChange()),ts);
        } else {
            refreshNeeded = priceChange;
        }
        // Repeats the stamping so a symbol whose open was just back-filled also gets its update
        // times.
        if (symbol.getPrice() > 0 && symbol.getOpen() > 0) {
            Date lastUpdate = new Date();
            symbol.setPricesLastUpdated(lastUpdate);
            symbol.setPricesLastUpdated(lastUpdate);
            symbol.setLastTradeTime(lastUpdate,ts);
        }
        // Saved after every applied quote, whether or not the display is refreshed.
        symbol.saveQuoteAsync();
        if (refreshNeeded) symbol.refreshDisplayText();
    }
    public boolean hasFutureExpiry() {
        return getExpiry() != null && getExpiry().after(new Date());
    }
    /**
     * With messages seen and the check enabled, alive means the last message is within
     * lastMessageAge seconds (default 30): 20s ago is alive, 40s is not.
     */
    public boolean isHeartbeatAlive() {
        Date lastMessageTime = this.lastMessageTime;
        if (lastMessageTime != null && AppProperties.getBoolean("yWssStreamer.checkHeartbeat",true)) {
            Date cutoffTime = DateUtils.secondsFromNow(-AppProperties.getInt("yWssStreamer.lastMessageAge",30));
            return this.lastMessageTime.after(cutoffTime);
        }
        // Before any message, or with the check off, only the connection state decides.
        return state == ConnectionState.ACTIVE;
    }
    public void onSocketMessage(Object message) {

        Log.i("WebSockets",String.format("webSocket:(SRWebSocket *)webSocket didReceiveMessage:(id)message: %s",message) + " socket: " + this.socket);
        // Stamped before parsing, so even a message that fails to decode counts as a heartbeat.
        this.lastMessageTime = new Date();
        String messageStr = message.toString();
        Symbol currSymbol = null;
        HashMap currMap = null;
        boolean mid = false;
        boolean low = false;
        boolean high = false;
        try {
            // the message is a base64-encoded protobuf record of tagged quote fields
            CodedInputStream cis = CodedInputStream.newInstance(Base64.decode(messageStr, Base64.DEFAULT));
            int tag;
            Date lastMessageTime = new Date();
            boolean updated = false;
            ArrayList quotes = new ArrayList();
            while (!cis.isAtEnd()) {
                tag = cis.readUInt32();
                // The field number is the tag shifted right by three bits, and the low three bits
                // are the wire type used by skipField; tag 10 gives field 1, wire type 2.
                int fieldno = tag >> 3;
                switch (fieldno) {
                    case 1: // id
                        // Each id field starts a new quote, so the one collected so far is applied
                        // first and the flags are reset.
                        if (currSymbol != null) {
                            updated = (updated || high);
                            // The low flag arrives as highLowChange and the high flag as
                            // priceChange; both are set together by a price field.
                            this.applyQuoteUpdate(currSymbol, currMap, lastMessageTime, low, high, mid);
                        }
                        currMap = new HashMap();
                        currMap.put("id",cis.readString());
                        // An id unknown to the watchlist leaves currSymbol null, so that quote's
                        // fields are collected but never applied.
                        currSymbol = WatchlistStore.getInstance().findSymbol(currMap.get("id").toString());
                        quotes.add(currMap);
                        low = false;
                        high = false;
                        mid = false;
                        break;
                    case 6: // quotetype
                        currMap.put("quoteType",cis.readInt32());
                        break;
                    case 13: // shortName
                        currMap.put("shortName",cis.readString());
                        break;
                    case 15: // open
                        currMap.put("openPrice",cis.readFloat());
                        break;
                    case 2: // price
                        currMap.put("price",cis.readFloat());
                        low = true;
                        high = true;
                        break;
                    case 7: // marketHours
                        currMap.put("marketHours",cis.readInt32());
                        break;
                    case 3: // time
                        currMap.put("time", cis.readInt64());
                        break;
                    case 8: // percentChange
                        currMap.put("changePercent",cis.readFloat());
                        break;
                    case 9: // dayvolume
                        currMap.put("dayVolume", cis.readInt64());
                        break;
                    case 10: // dayhigh
                        currMap.put("dayHigh", cis.readFloat());
                        break;
                    case 11: // daylow
                        currMap.put("dayLow", cis.readFloat());
                        break;
                    case 14:
                        currMap.put("expireDate", cis.readInt64());
                        break;
                    case 16: // previousClose
                        currMap.put("previousClose",cis.readFloat());
                        break;
                    case 12: // change
                        currMap.put("change",cis.readFloat());
                        // A change field in the message stops applyQuoteUpdate from overwriting
                        // change with price minus open.
                        mid = true;
                        break;
                    case 17:
                        currMap.put("strikePrice",cis.readFloat());
                        break;
                    case 18: // underlyingSymbol
                        currMap.put("underlyingSymbol",cis.readString());
                        break;
                    case 19: // oi
                        currMap.put("openInterest",cis.readInt64());
                        break;
                    case 20: // optionsType
                        currMap.put("optionsType",cis.readInt64());
                        break;
                    case 21: // miniOption
                        currMap.put("miniOption",cis.readInt64());
                        break;
                    case 4: // currency
                        currMap.put("currency",cis.readString());
                        break;
                    case 5: // exchange
                        currMap.put("exchange",cis.readString());
                        break;
                    case 23: // bid
                        currMap.put("bid",cis.readFloat());
                        break;
                    case 22: // lastSize
                        currMap.put("lastSize",cis.readInt64());
                        break;
                    case 24: // bidSize
                        currMap.put("bidSize",cis.readInt64());
                        break;
                    case 25: // ask
                        currMap.put("ask",cis.readFloat());
                        break;
                    case 26: // askSize
                        currMap.put("askSize",cis.readInt64());
                        break;
                    case 27: // priceHint
                        currMap.put("priceHint",cis.readInt64());
                        break;
                    case 28: // vol_24hr
                        currMap.put("vol_24hr",cis.readInt64());
                        break;
                    case 29: // volAllCurrencies
                        currMap.put("volAllCurrencies",cis.readInt64());
                        break;
                    case 30: // fcurrency
                        currMap.put("fromcurrency",cis.readString());
                        break;
                    case 31: // lastMarket
                        currMap.put("lastMarket",cis.readString());
                        break;
                    case 32: // circulatingSupply
                        currMap.put("circulatingSupply",cis.readDouble());
                        break;
                    case 33: // marketcap
                        currMap.put("marketcap",cis.readDouble());
                        break;
                    default:
                        // Unknown fields are skipped by wire type, so parsing continues past them.
                        cis.skipField(tag&7);
                        break;
                }
            }
            // The last quote has no following id to trigger it, so it is applied after the loop.
            if (currSymbol != null) {
                updated = (updated || high);
                this.applyQuoteUpdate(currSymbol, currMap, lastMessageTime, low, high, mid);
            }
            //price change?
            if (updated) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getInstance().publish("PricesUpdateNotification",SymbolListQuoteFetcher.class,null);
                    }
                }).start();
                Log.i("WebSockets", String.format("YFWss Streamer Prices Updated") + " socket: " + this.socket);
            }
            Log.i("WebSockets", String.format("Result: %s", currMap)+ " socket: " + this.socket );
        } catch (Exception ex) {
            // An exception ends parsing of the rest of the message, but quotes already applied
            // keep their updates.
            ex.printStackTrace();
            Log.i("WebSockets","Exception: "+ ex.getMessage()+ " socket: " + this.socket);
        }
    }
    public void setExcludedExchanges(Set excludedExchanges) {
        this.excludedExchanges = excludedExchanges;
    }
    public void setIncludedExchanges(Set includedExchanges) {
        this.includedExchanges = includedExchanges;
    }
    public void setSocket(WebSocket socket) {
        this.socket = socket;
    }
    /**
     * The old listener is removed from the old filter before the new one is registered, so only
     * the current mapper's FilterUpdated events trigger a recompute.
     */
    public void setFilter(CollectionMapper filter) {
        (EventBus.getInstance()).unsubscribe(this.filterListener,"FilterUpdated",this.filter);
        this.filter = filter;
        WssStreamer wss = this;
        this.filterListener = (event) -> wss.onFilterUpdated(event);
        (EventBus.getInstance()).subscribe(this.filterListener,"FilterUpdated",this.filter);
    }
    public void setSyncSymbols(Set syncSymbols) {
        this.syncSymbols = syncSymbols;
    }
}
