/*
 * Refreshes quotes for a list of symbols by passing them through named quote loaders, arranged in
 * order groups that are read from a JSON property. Each group claims the symbols whose type name
 * it lists, or all of them if it lists DEFAULT, and offers them to its loaders in turn. A loader
 * returns the symbols it could not update, and only those reach the next loader. Symbols a group
 * did not claim, or that none of its loaders updated, go on to the next group. The throttle,
 * tolerance, loader table and groups are static and are built on the first call that needs them.
 */
package app.crumb;

import android.util.Log;

import app.core.EventBus;
import app.core.JsonConverter;
import app.core.NumberUtils;

import app.data.SpotPrices;

import app.data2.RequestThrottle;
import app.data2.RowFilter;
import app.data2.SymbolListQuoteFetcher;

import app.feed.AppProperties;
import app.feed.Symbol;

import app.text.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SymbolQuoteSync {
  /**
   * Created on the first call without ignoreSpamCheck and then kept; it is only consulted when the
   * checkSpam property is true.
   */
  private static RequestThrottle spamChecker;
  /**
   * Milliseconds, parsed once from the property with a default of 200 and then kept, so later
   * changes to the property are not seen.
   */
  private static Long cutoffTolerance;

  /**
   * Keys are the loader names used in the JSON lists; a name with no entry here is skipped by
   * filterAndLoadSymbols.
   */
  private static HashMap<String, QuoteLoader> symbolQuoteSyncApis;
  private static OrderGroup defaultOrderGroup;
  private static List<OrderGroup> orderGroups;

// Price quote loaders.

  private static Set<Symbol> loadSpotPrices(List<Symbol> symbols, Date spotCutoff, Date quoteCutoff, RowFilter rowFilter) {
    // Ignores spotCutoff and rowFilter; syncQuotesInternal ends up passing the current time as
    // quoteCutoff.
    return SpotPrices.getInstance().applyPrices(symbols, quoteCutoff);
  }

  /**
   * Symbols absent from the returned set count as updated and are not offered to later loaders.
   */
  private interface QuoteLoader {
    public Set<Symbol> load(List<Symbol> symbols, Date spotCutoff, Date quoteCutoff, RowFilter rowFilter);
  }

// Orderings.

  private static class OrderGroup {
    /**
     * Symbol type names this group claims; the entry DEFAULT makes it claim every symbol.
     */
    Set<String> symbols;
    /**
     * Loader names, tried in this order.
     */
    List<String> loaders;
  }

  /**
   * Returns the symbols left for the next group: those this group did not claim, plus those no
   * loader updated. The two Date arguments are forwarded to each loader unchanged.
   */
  private static ArrayList<Symbol> filterAndLoadSymbols(ArrayList<Symbol> symbols, OrderGroup orderGroup, Date dataStale, Date cutoffTime, RowFilter rowFilter) {
    ArrayList<Symbol> nextSymbols = new ArrayList<>();

    Set<String> gTypes = orderGroup.symbols;
    ArrayList<Symbol> processSymbols = new ArrayList<>();
    for(Symbol symbol : symbols) {
      if(gTypes.contains("DEFAULT") || gTypes.contains(symbol.getTypeName())) {
        processSymbols.add(symbol);
      } else {
        nextSymbols.add(symbol);
      }
    }

    for(String api : orderGroup.loaders) {
      QuoteLoader loader = symbolQuoteSyncApis.get(api);
      // Once every claimed symbol has been updated, the remaining loaders are not called.
      if(null != loader && !processSymbols.isEmpty()) {
        int srcCount = processSymbols.size();
        Set<Symbol> loaded = loader.load(processSymbols, dataStale, cutoffTime, rowFilter);
        // A smaller returned set means at least one symbol was updated, so subscribers get a
        // prices update notice.
        if(srcCount > loaded.size()) {
          Log.i("SymbolQuoteSync", "filterAndLoadSymbols: prices loaded "+processSymbols.size()+" remaining.");
          EventBus.getInstance().publish("PricesUpdateNotification", SymbolListQuoteFetcher.class, null);
        }
        // The loader returns the symbols it could not update; only those stay for the next loader.
        ArrayList<Symbol> remainingSymbols = new ArrayList<Symbol>(processSymbols);
        // Walks backwards so that a removal does not shift the indexes still to be visited.
        for(int i = remainingSymbols.size()-1; 0 <= i; i--) {
          if(!loaded.contains(remainingSymbols.get(i))) {
            remainingSymbols.remove(i);
          }
        }
        processSymbols.clear();
        processSymbols.addAll(remainingSymbols);
      }
    }
    if(!processSymbols.isEmpty()) {
      nextSymbols.addAll(processSymbols);
    }
    return nextSymbols;
  }

  /**
   * Public entry point that honours the throttle.
   */
  public static void syncQuotes(List<Symbol> symbols, RowFilter rowFilter) {
    syncQuotesInternal(symbols, rowFilter, false);
  }

  public static void syncQuotesInternal(List<Symbol> symbols, RowFilter forceSyncFilter, boolean ignoreSpamCheck) {
    // Unless ignoreSpamCheck is set, the call returns early when checkSpam is enabled and the
    // throttle reports isTooSoon.
    if(!ignoreSpamCheck) {
      if(null == spamChecker) {
        spamChecker = new RequestThrottle();
      }
      if(AppProperties.getBoolean("SymQuoteSync.checkSpam", false) && spamChecker.isTooSoon()) {
        Log.v("SymbolQuoteSync","AVOID SPAM!");
        return;
      }
    }

    if(null == cutoffTolerance) {
      cutoffTolerance = NumberUtils.parseLong(AppProperties.getStringOrDefault("SymbolQuoteSync.cutoffTollerance", "200"));
    }
    Log.i("SymbolQuoteSync","Loading data for symbols " + symbols);
    Date nowTime = new Date();
    // Example: with the default tolerance of 200 and a quoteRefreshMs of 60000, the cutoff is
    // 59800 ms before now.
    Date cutoffTime = new Date(nowTime.getTime() + cutoffTolerance - Symbol.quoteRefreshMs());
    if(null == symbolQuoteSyncApis) {
      symbolQuoteSyncApis = new HashMap<>();
      // Each method reference must match the QuoteLoader signature; the string key is the name the
      // JSON lists refer to.
      symbolQuoteSyncApis.put("ssAPI", api.splits.SymbolQuoteSync::syncPriceDataExpiryCutoff);
      symbolQuoteSyncApis.put("SpotPrices", SymbolQuoteSync::loadSpotPrices);
      symbolQuoteSyncApis.put("GQuoteSync", GQuoteSync::load);
      symbolQuoteSyncApis.put("YQuoteSyncV7", QuoteSync::syncQuotes);
      symbolQuoteSyncApis.put("YQuoteSync", YahooQuoteSync::collectSymbolsToSync);
    }

    if(null == orderGroups) {
      orderGroups = new ArrayList<>();
      // Tracing the default: the key CRYPTO,US,DEFAULT is not exactly DEFAULT, so it becomes an
      // ordinary group. Because its set holds DEFAULT, it claims every symbol and runs ssAPI,
      // YQuoteSyncV7 and SpotPrices in that order.
      String json = AppProperties.getStringOrDefault("SymbolQuote.loadOrders.v3", "{\"CRYPTO,US,DEFAULT\":[\"ssAPI\",\"YQuoteSyncV7\",\"SpotPrices\"],}");
      Map<String, List<String>> jsonOrderGroups = (Map<String, List<String>>)JsonConverter.deserialize(json);
      for(String k : jsonOrderGroups.keySet()) {
        OrderGroup orderGroup = new OrderGroup();
        orderGroup.symbols = new HashSet<String>(Arrays.asList(StringUtil.split(k,",")));
        orderGroup.loaders = jsonOrderGroups.get(k);
        // Only a key that is exactly DEFAULT becomes the fallback group, which runs after all the
        // others.
        if(k.equals("DEFAULT")) {
          defaultOrderGroup = orderGroup;
        } else {
          orderGroups.add(orderGroup);
        }
      }
    }
    ArrayList<Symbol> refreshSymbols = new ArrayList(symbols);
    for(Symbol symbol : refreshSymbols) {
      // Stamped before any loader runs; logStaleData below checks against the same time.
      symbol.setDataTime(nowTime);
    }

    ArrayList<Symbol> nextSymbols = refreshSymbols;
    for(OrderGroup orderGroup : orderGroups) {
      // Loaders receive cutoffTime as their first Date and nowTime as their second.
      nextSymbols = filterAndLoadSymbols(nextSymbols, orderGroup, cutoffTime, nowTime, forceSyncFilter);
    }
    if(defaultOrderGroup != null) {
      // The leftover list from the fallback group is not used further.
      filterAndLoadSymbols(nextSymbols, defaultOrderGroup, cutoffTime, nowTime, forceSyncFilter);
    }
    for(Symbol symbol : refreshSymbols) {
      symbol.logStaleData(nowTime);
    }
  }

}
