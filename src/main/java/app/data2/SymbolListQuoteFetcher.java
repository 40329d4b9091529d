/*
 * Keeps quote prices current for the symbols the UI needs by periodically building symbol lists
 * and handing them to streaming and polling back ends. A java.util.Timer created in startTimer
 * ticks every Symbol.quoteRefreshMs() and calls updateAllPrices, which moves to the UI thread and
 * runs buildSymbolLists. That method orders the visible symbols, the selected symbol and the
 * provider's symbols, then passes the lists to a callback. The refresh callback registers each
 * enabled streamer in the shared CompositeTradeFilter, runs SymbolQuoteSync with that filter on a
 * background task, and reloads stale splits. Replacing the timer through setTimer cancels the
 * previous one, and ticks from a replaced timer cancel their own timer.
 */
package app.data2;

import android.util.Log;

import com.fennevel.StockSpyApp;

import app.core.ActivityHolder;
import app.core.FeatureFlags;
import app.crumb.SymbolQuoteSync;
import app.feed.AppProperties;
import app.feed.SelectionHolder;
import app.feed.Symbol;
import app.feed.WatchlistStore;
import app.splits.SplitsLoader;
import app.splits.SymbolSplits;
import app.ui2.SymbolGroup;

import api.splits.SSApiPriceStreamer;
import api.splits.SSApiStreamer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SymbolListQuoteFetcher {
    /**
     * The default provider yields at most one code, that of the currently selected symbol, and an
     * empty list when there is no holder or no selection.
     */
    public static final SymbolProvider DEFAULT_SYMBOL_PROVIDER = SymbolListQuoteFetcher::getSelectedSymbols;

    /**
     * Sorts {Symbol, Date} pairs by ascending price time, with a null date counted as 0 so it
     * sorts first; for times null, 1000 and 500 the order is null, 500, 1000, which puts the least
     * recently priced symbols first.
     */
    private Comparator dateComparator = (a, b) -> {
        Date date1 = (Date) ((Object[]) a)[1];
        Date date2 = (Date) ((Object[]) b)[1];
        return Long.compare(date1 != null ? date1.getTime() : 0, date2 != null ? date2.getTime() : 0);
    };

    private SymbolProvider symbolProvider = DEFAULT_SYMBOL_PROVIDER;

    private static List<String> getSelectedSymbols() {
        SelectionHolder holder = SelectionHolder.getInstance();
        if(holder == null) return Collections.emptyList();
        Symbol selectedSymbol = holder.getSelectedSymbol();
        if(selectedSymbol == null) return Collections.emptyList();
        return Collections.singletonList(selectedSymbol.getSymbolCode());
    }

    private Timer timer;
    private boolean enabled;
    /**
     * Supplies the visible header symbols and the full entry list; when it is null,
     * buildSymbolLists works only from the selection and the symbol provider.
     */
    private DataSource indexPathProvider;
    public static int threadCount = 0;
    private static int timerCount;
    private CompositeTradeFilter streams = new CompositeTradeFilter();

    public SymbolListQuoteFetcher() {
        setTimer(null);
        setEnabled(true);
    }

    /**
     * When the app reports isFcmRegistered, the stop is ignored and the timer keeps running;
     * otherwise setTimer(null) cancels the current timer.
     */
    public void stopUpdates() {
        if(StockSpyApp.getInstance().isFcmRegistered()) {
            Log.i("SymbolListQuoteFetcher", "Ignoring stop request since floating chart is active");
            return;
        }
        if (getTimer() != null) setTimer(null);
    }

    protected Date lastUpdateTime;

    /**
     * A null triggerTimer is a direct call. A tick from a timer that is no longer the current one
     * cancels that timer instead of refreshing, so superseded timers stop themselves.
     */
    public void updateAllPrices(Timer triggerTimer, int newTimerCount) {
        lastUpdateTime = new Date();
        Log.i("SymbolListQuoteFetcher", "updateAllPrices:" + newTimerCount);

        if (triggerTimer == null || triggerTimer == getTimer()) {
            if (isEnabled()) {
                updateAllPricesFromMain();
            } else {
                Log.i("SymbolListQuoteFetcher", "updateAllPrices not enabled.. bailing");
            }
        } else {
            Log.i("SymbolListQuoteFetcher", "updateAllPrices timer has changed.. bailing");
            triggerTimer.cancel();
        }
    }

    private static long lastUpdateRequest = -1;
    public void updateAllPricesFromMain() {
        Log.i("SymbolListQuoteFetcher", "updateAllPricesFromMain: ");
        // buildSymbolLists and the callbacks it drives run on the UI thread of the activity held
        // by ActivityHolder.
        ActivityHolder.getActivity().runOnUiThread(this::runRefresh);
    }

    private void runRefresh() {
        refreshAllPrices();
    }

    private boolean fetching;

    /**
     * Parameters receive, by position, the four lists that buildSymbolLists passes. When the
     * feature flag is on, the symbol named by the badge.spot.symbol property is appended to the
     * third list before any work is queued.
     */
    private void updateWithSplits(List symbolsToStream, List symbolsOutsideView, ArrayList<Symbol> visibleSymbolsToUpdate, List indexPathsToUpdate) {
        if(FeatureFlags.getInstance().isEnabled()) {
            String symbol = AppProperties.getStringOrDefault("badge.spot.symbol", "SPOT:AU");
            Symbol spot = WatchlistStore.getInstance().findSymbol(symbol);
            visibleSymbolsToUpdate.add(spot);
        }

        postStreamRequest(symbolsToStream, symbolsOutsideView, visibleSymbolsToUpdate, indexPathsToUpdate);

        // The quote sync runs off the UI thread, after the stream request has been queued.
        StockSpyApp.getInstance().executeAsync(() -> runSynchronizedFetch(visibleSymbolsToUpdate));

        boolean updateSplits = AppProperties.getBoolean("quoteFetcher.updateSplits", true);
        if(updateSplits) {
            for (Symbol symbol : (List<Symbol>) symbolsToStream) {
                if(symbol.hasTrades() && symbol.isSplitsStale()) {
                    Log.i("SymbolListQuoteFetcher", "doUpdateAllPricesFromMain: loading splits " + symbol.getSymbolCode());
                    // Splits load only for symbols that have trades and stale splits, and the
                    // callback applies them only when the loader reports them as applied.
                    SplitsLoader.loadSplits(symbol, (s1, s2) -> applySplit(symbol, s1, s2));
                }
            }
        }
    }

    private void runSynchronizedFetch(ArrayList<Symbol> visibleSymbolsToUpdate) {
        // The fetching flag is set for the whole of fetchAll, so a second request made while a
        // sync is under way returns without waiting for it.
        if(fetching) return;
        synchronized (this) {
            this.fetchAll(visibleSymbolsToUpdate);
        }
    }

    private static void applySplit(Symbol symbol, SymbolSplits splits, boolean applied) {
        if(!applied) return;

        // The splits are stored and saved before each trade group is recomputed, so applyTrades
        // works from the new splits.
        symbol.setSplits(splits);
        symbol.saveSplits();

        Collection<SymbolGroup> groups = symbol.getGroupTrades().values();

        for(SymbolGroup group : groups) {
            group.applyTrades();
        }
    }

    private void postStreamRequest(List symbolsToStream, List symbolsOutsideView, ArrayList<Symbol> visibleSymbolsToUpdate, List indexPathsToUpdate) {
        postPriceUpdate(symbolsToStream, visibleSymbolsToUpdate, indexPathsToUpdate);
    }

    private void postPriceUpdate(List symbolsToStream, ArrayList<Symbol> visibleSymbolsToUpdate, List indexPathsToUpdate) {
        StockSpyApp.getInstance().executeAsync(() -> requestStreamingPrices(symbolsToStream, indexPathsToUpdate));
    }

    public void refreshStreams()
    {
        buildSymbolLists(this::postStreamRequest);
    }

    public void refreshAllPrices()
    {
        buildSymbolLists(this::updateWithSplits);
    }

    /**
     * Receives the four lists from buildSymbolLists in the order that method passes them to
     * accept.
     */
    private interface ResultCallback {
        public void accept(List symbolsToStream, List symbolsOutsideViewByDistance, ArrayList<Symbol> visibleSymbolsToUpdate, List indexPathsToUpdate);
    }

    private void requestStreamingPrices(List symbolsToStream, List symbolsOutsideViewByDistance) {
        Log.i("SymbolListQuoteFetcher", "doUpdateAllPricesFromMain requesting visiblesymbol size:" + symbolsToStream.size() + " symbolsOutsideViewByDistance:" + symbolsOutsideViewByDistance.size());

        // Holds the filter of the last enabled SSApi streamer, where the IEX one wins because it
        // is checked later; it is handed to WssStreamer and is null when neither is enabled.
        CollectionMapper monroeStreamer = null;

        if(AppProperties.getBoolean("ssApiStreamEnabled", false)) {
            SSApiStreamer streamer = SSApiStreamer.getInstance();
            streamer.syncSymbols(symbolsToStream, symbolsOutsideViewByDistance);
            streams.addFilter(streamer);
            monroeStreamer = streamer.getFilter();
        }

        // Only this streamer is on by default; every enabled streamer is added to the shared
        // streams filter that fetchAll passes to SymbolQuoteSync.
        if(AppProperties.getBoolean("sswsStreamEnabled", true)) {
            SocketStreamer streamer = SocketStreamer.getInstance();
            streamer.syncSymbols(symbolsToStream, symbolsOutsideViewByDistance);
            streams.addFilter(streamer);
        }

        if(AppProperties.getBoolean("ssApiStreamEnabled.IEX", false)) {
            SSApiPriceStreamer streamer = SSApiPriceStreamer.getInstance();
            streamer.syncSymbols(symbolsToStream, symbolsOutsideViewByDistance);
            streams.addFilter(streamer);
            monroeStreamer = streamer.getFilter();
        }

        if(AppProperties.getBoolean("yStreamEnabled.2", false)) {
            QuoteStreamer streamer = QuoteStreamer.getInstance();
            streamer.updateSymbols(symbolsToStream, symbolsOutsideViewByDistance);
            streamer.start();
            streams.addFilter(streamer);
        }

        if(AppProperties.getBoolean("yWssStreamEnabled", false)) {
            WssStreamer streamer = WssStreamer.getInstance();
            streamer.setFilter(monroeStreamer);
            streamer.updateSymbols(symbolsToStream, symbolsOutsideViewByDistance);
            streams.addFilter(streamer);
        }
    }

    public void fetchAll(ArrayList<Symbol> symbolsToFetch) {
        try {
            fetching = true;
            // This lowers the priority of whatever thread runs the fetch, here a task from
            // executeAsync.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            if(isEnabled()) {
                // Nothing is synced while the fetcher is disabled, though the fetching flag is
                // still set and cleared.
                SymbolQuoteSync.syncQuotes(symbolsToFetch, streams);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            fetching = false;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
    /**
     * The order of symbolsToStream is: the selected symbol if it is not already present, then the
     * visible symbols without duplicates, then the provider's symbols that are not visible,
     * ordered by oldest price time.
     */
    public void buildSymbolLists(ResultCallback callback) {
        DataSource dataSource = indexPathProvider;
        SymbolProvider symbolProvider = this.symbolProvider;

        if (symbolProvider == null) {
            Log.i("SymbolListQuoteFetcher", "doUpdateAllPricesFromMain indexpathprovider or symbolprovider missing " + (dataSource == null) + " " + (symbolProvider == null));
            return;
        }

        HashSet<Symbol> addedSymbols = new HashSet<Symbol>();

        List<Symbol> indexPathsToUpdate;
        ArrayList<Symbol> visibleSymbolsToUpdate;
        if (dataSource != null) {
            indexPathsToUpdate = dataSource.getEntries();
            visibleSymbolsToUpdate = new ArrayList<>(dataSource.getHeaders());

            // With no headers, the first 20 entries stand in for the visible set; for 35 entries,
            // items 0 to 19 are used.
            if (visibleSymbolsToUpdate.isEmpty()) {
                if (indexPathsToUpdate.size() > 20)
                    visibleSymbolsToUpdate = new ArrayList<>(indexPathsToUpdate.subList(0, 20));
                else
                    visibleSymbolsToUpdate = new ArrayList<>(indexPathsToUpdate);
            }
        } else {
            visibleSymbolsToUpdate = new ArrayList<>();
            indexPathsToUpdate = Collections.emptyList();
        }

        ArrayList<Symbol> symbolsToStream = new ArrayList<>(visibleSymbolsToUpdate.size() + 10);

        for (Symbol symbol : visibleSymbolsToUpdate) {
            if (addedSymbols.contains(symbol)) continue;
            symbolsToStream.add(symbol);
            addedSymbols.add(symbol);
        }

        HashSet<Symbol> visibleSymbolsT = new HashSet<>(visibleSymbolsToUpdate);

        Symbol selectedSymbol = SelectionHolder.getInstance().getSelectedSymbol();
        if (selectedSymbol != null) {
            if (!visibleSymbolsT.contains(selectedSymbol)) {
                // The selected symbol goes to the front of both lists so it is always streamed and
                // is kept when the list is trimmed.
                visibleSymbolsToUpdate.add(0, selectedSymbol);
                visibleSymbolsT.add(selectedSymbol);
            }
            if (!addedSymbols.contains(selectedSymbol)) {
                symbolsToStream.add(0, selectedSymbol);
                addedSymbols.add(selectedSymbol);
            }
        }

        List<String> symbolsOutsideViewBySymbol = symbolProvider.getSymbols();

        List<Symbol> symbolsOutsideViewByDistance = new ArrayList<>(10);
        for (String sym : symbolsOutsideViewBySymbol) {
            // Codes that WatchlistStore cannot resolve, and symbols already visible, are skipped.
            Symbol symbol = WatchlistStore.getInstance().findSymbol(sym);
            if (symbol == null) continue;
            if (visibleSymbolsT.contains(symbol)) continue;
            symbolsOutsideViewByDistance.add(symbol);
        }

        List<Object[]> symbolsOutsideViewByDistanceWithDates = new ArrayList<>();
        for (Symbol symbol : symbolsOutsideViewByDistance) {
            symbolsOutsideViewByDistanceWithDates.add(new Object[]{symbol, symbol.getPriceTime()});
        }

        Collections.sort(symbolsOutsideViewByDistanceWithDates, dateComparator);

        for (Object[] objs : symbolsOutsideViewByDistanceWithDates) {
            Symbol symbol = (Symbol) objs[0];
            if (addedSymbols.contains(symbol)) continue;
            symbolsToStream.add(symbol);
            addedSymbols.add(symbol);
        }

        // Trimming keeps the front of the list, so symbols outside the view are dropped first;
        // with 25 collected and a batch size of 20, the last 5 are cut.
        int maxSize = Symbol.maxQuoteBatchSize();
        if (symbolsToStream.size() > maxSize) {
            symbolsToStream = new ArrayList<>(symbolsToStream.subList(0, maxSize));
        }
        // The list capped at the batch size is passed third, and the uncapped visible list is
        // passed first.
        callback.accept(visibleSymbolsToUpdate, symbolsOutsideViewByDistance, symbolsToStream, indexPathsToUpdate);
    }

    public Timer getTimer() {
        return timer;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Cancelling the old timer before replacing it means at most one timer from this fetcher keeps
     * scheduling ticks.
     */
    public void setTimer(Timer timer) {
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = timer;
    }

    public void setIndexPathProvider(DataSource indexPathProvider) {
        this.indexPathProvider = indexPathProvider;
    }

    public void setSymbolProvider(SymbolProvider symbolProvider) {
        this.symbolProvider = symbolProvider;
    }

    /**
     * stopUpdates runs first. The background thread then locks the fetcher and starts a timer only
     * if none is left, for example when the stop request was ignored.
     */
    public void start() {
        stopUpdates();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SymbolListQuoteFetcher.this) {
                    Timer currentTimer = getTimer();
                    if (currentTimer != null) {
                        return;
                    }
                    startTimer();
                }
            }
        }, "SymbolListQuoteFetcherSymbolProviderThread");
        thread.start();
    }

    public void startTimer() {
        Log.i("SymbolListQuoteFetcher", "startTimerThread " + timerCount);
        // currentTimerCount goes to each updateAllPrices call, where it is used only in the log
        // line.
        int currentTimerCount = threadCount++;
        final Timer newTimer = new Timer("SymbolListQuoteFetcher.timerThread-" + timerCount++);

        setTimer(newTimer);
        newTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Skip this tick if an update already ran within the current refresh period
                if (lastUpdateTime == null || lastUpdateTime.before(new Date(System.currentTimeMillis() - Symbol.quoteRefreshMs() + 100))) {
                    updateAllPrices(newTimer, currentTimerCount);
                } else {
                    Log.i("SymbolListQuoteFetcher", "startTimerThread didn't start");
                }
            }
        }, Symbol.quoteRefreshMs(), Symbol.quoteRefreshMs());

        Log.i("SymbolListQuoteFetcher", "Trying initial update");
        updateAllPrices(newTimer, currentTimerCount);

    }

}
