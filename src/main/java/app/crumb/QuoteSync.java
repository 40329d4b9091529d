/*
 * Selects symbols that qualify by configurable flags and look stale, joins their URL keys into one
 * comma-separated query, fetches the quote JSON once with a crumb, and writes each returned row's
 * fields back into the matching Symbol. syncQuotes builds the query and a code-to-Symbol map and
 * hands both to applyQuotes, together with a set copied from the input list. applyQuotes removes
 * from that set each symbol whose row yielded a usable price, so the set syncQuotes returns holds
 * the symbols left without a fresh price. Each field is written only when its own cache entry has
 * lapsed.
 */
package app.crumb;

import app.core.DateUtils;
import app.core.JsonConverter;
import app.core.JsonNode;
import app.core.NumberUtils;
import app.core.StringLoader;

import app.data2.Logger2;
import app.data2.RowFilter;

import app.feed.AppProperties;
import app.feed.Symbol;

import app.text.Html2;
import app.text.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Builds a comma-separated list of symbol codes that need a refresh, calls
// the Yahoo finance V7 quoteResponse endpoint (with a session crumb), and
// applies the result back to the matching Symbol objects with timestamp-based
// freshness guards.
public abstract class QuoteSync {

    /**
     * A missing second date counts as older, so null returns true; equal dates return false
     * because after() is strict.
     */
    private static boolean isNewerThan(Date date, Date date2) {
        return date2 == null || date.after(date2);
    }

    /**
     * The date parameter is not read; date2 serves both as the staleness reference and as the
     * write timestamp. Every element of symbols is cast to Symbol.
     */
    public static Set syncQuotes(List symbols, Date date, Date date2, RowFilter rowFilter) {
        // Starts as every input symbol and applyQuotes removes the ones it refreshed, so when
        // nothing is requested the whole input comes back.
        HashSet hashSet = new HashSet(symbols);
        StringBuilder sb = new StringBuilder();
        // Keyed by symbol code so response rows can be matched back; a repeated code keeps the
        // last Symbol put.
        HashMap hashMap = new HashMap();
        int maxCount = NumberUtils.parseInt(AppProperties.getStringOrDefault("maxYSyncCount.V7", "30"));
        int i = 0;
        boolean includeNonSupported = AppProperties.getBoolean("YQSync.inclUnsup", true);
        boolean includeFailed = AppProperties.getBoolean("YQSync.inclFailed", true);
        boolean includeUSMajors = AppProperties.getBoolean("YQSync.includeUSMajors", false);
        boolean includeUS = AppProperties.getBoolean("YQSync.includeUS", false);
        for (Object obj : symbols) {
            Symbol symbol = (Symbol) obj;
            // A symbol is considered only if at least one enabled criterion matches; with the
            // defaults that means symbols the API does not support or whose quote failed.
            if ((includeNonSupported && !symbol.isSsApiSupported()) || (includeFailed && symbol.hasQuoteFailed()) || (includeUSMajors && symbol.isPlainTicker()) || (includeUS && symbol.isCrypto())) {
                boolean veryStale = symbol.isPriceDataVeryStale();
                // Very stale price data forces a refresh; otherwise the price must be stale and
                // the symbol must not match rowFilter.
                boolean needsRefresh = (!rowFilter.matches(symbol) && symbol.isPriceStale()) || veryStale;
                boolean dataStale = symbol.isDataStale(date2);
                if (needsRefresh || dataStale) {
                    hashMap.put(symbol.getSymbolCode(), symbol);
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    // The URL-encoded key goes into the query, while response rows are looked up
                    // by the plain code used as the map key.
                    sb.append(symbol.getEncodedUrlKey());
                }
                // The check runs after appending and before incrementing, so with the default 30
                // the loop stops after the 32nd eligible symbol (i is 31 when it is checked).
                // Ineligible symbols never advance i.
                if (i > maxCount) {
                    break;
                }
                i++;
            }
        }
        applyQuotes(sb.toString(), hashMap, rowFilter, date2, hashSet);
        return hashSet;
    }

    /**
     * Does nothing, leaving outRemaining intact, when the query is empty, the download returns
     * null or the top-level JSON is not an object. Rows are handled independently: a row that
     * throws is logged and skipped, and the loop goes on.
     */
    public static void applyQuotes(String symbolsQs, HashMap symbolMap, RowFilter rowFilter, Date now, HashSet outRemaining) {
        if (symbolsQs.length() <= 0) return;
        Logger2.logInfo("YQuoteSync.V7", "sync symbolCount:" + symbolsQs.length() + " " + symbolsQs.substring(0, Math.min(symbolsQs.length(), 100)));

        String crumb = CrumbSource.getCrumb();
        // A template from the yLatestQuote.v7.url property replaces the default; it must keep two
        // %s, crumb first and symbols second, and double each literal percent sign, as the %%2C
        // field separators do.
        String url = String.format(AppProperties.getStringOrDefault("yLatestQuote.v7.url", "https://query1.finance.yahoo.com/v7/finance/quote?formatted=true&crumb=%s&lang=en-US&region=US&symbols=%s&fields=messageBoardId%%2ClongName%%2CshortName%%2CfullExchangeName%%2CregularMarketVolume%%2CregularMarketPrice%%2CregularMarketOpen%%2CregularMarketDayHigh%%2CregularMarketDayLow%%2CregularMarketTime%%2CregularMarketChange%%2CaverageDailyVolume10Day%%2Cuuid&corsDomain=finance.yahoo.com"), crumb, symbolsQs);
        String json = StringLoader.loadStringWithSslDebug(url);
        if (json == null) return;
        Object obj = JsonConverter.deserialize(json);
        if (!(obj instanceof Map)) return;
        JsonNode root = new JsonNode(obj);
        JsonNode resultNode = root.member("quoteResponse").member("result");
        List<?> list = resultNode.asList();
        for (Object row : list) {
            JsonNode node = new JsonNode(row);
            // Initialized to empty so the error log has a value even when reading the symbol
            // member throws.
            String symbolCode = "";
            try {
                symbolCode = (String) node.member("symbol").getValue();
                if (symbolCode == null) continue;
                if (symbolMap.get(symbolCode) == null) continue;
                Symbol sym = (Symbol) symbolMap.get(symbolCode);
                if (sym == null) continue;

                // Falls back to shortName when longName is absent; the chosen name is normalized
                // and HTML-decoded before it is stored.
                Object longName = node.member("longName").getValue();
                if (longName == null) longName = node.member("shortName").getValue();
                if (longName != null) {
                    String decoded = Html2.fromHtml(StringUtil.normalize(String.valueOf(longName))).toString();
                    sym.setCompanyName(decoded, now);
                }
                Object fullExchVal = node.member("fullExchangeName").getValue();
                if (fullExchVal != null) {
                    String fullExch = String.valueOf(fullExchVal);
                    sym.setExchangeName(fullExch, now);
                }

                boolean missingTradeTime = sym.getLastTradeTime() == null;
                Object regMarketTime = node.member("regularMarketTime").member("raw").getValue();
                boolean updateTradeTime = false;
                if (regMarketTime instanceof Number) {
                    // regularMarketTime is in seconds and the stored time is shifted 5 s later,
                    // e.g. raw 100 becomes 105000 ms. It replaces the stored trade time only if
                    // none is set or it is strictly later.
                    long msec = NumberUtils.toLong((Number) regMarketTime) * 1000L;
                    Date newTradeTime = new Date(msec + 5000L);
                    updateTradeTime = missingTradeTime || isNewerThan(newTradeTime, sym.getLastTradeTime());
                    if (updateTradeTime) {
                        sym.setLastTradeTime(newTradeTime, now);
                    }
                }

                Object priceVal = node.member("regularMarketPrice").member("raw").getValue();
                double newPrice;
                // A row without a numeric price stops here, after names and trade time were
                // already written; it never reaches saveQuoteAsync and the symbol stays in
                // outRemaining.
                if (!(priceVal instanceof Number)) continue;
                newPrice = NumberUtils.toDouble((Number) priceVal);
                // A zero or negative price is rejected only when a positive previous close exists;
                // with no previous close it is accepted.
                if (newPrice <= 0.0 && sym.getPrevClose() > 0.0) continue;
                // From here on the symbol counts as refreshed, even if every field guard below
                // writes nothing.
                outRemaining.remove(sym);

                int staleCutoffSec = AppProperties.getInt("YQuoteSyncV7.staleCutoff", 4);
                // Read for each row; with the default 4 the cutoff is four seconds before now.
                Date staleCutoff = DateUtils.secondsFromNow(-staleCutoffSec);

                // Guard repeated for each field below: write when the entry's expiry is == to the
                // previous-close time (identity for objects), when it is null, or when it lies
                // before staleCutoff.
                if (sym.getAvgVolumeEntry().getExpiry() == sym.getPrevCloseTime() || isNewerThan(staleCutoff, sym.getAvgVolumeEntry().getExpiry())) {
                    Object avgVol = node.member("averageDailyVolume10Day").member("raw").getValue();
                    if (avgVol != null) {
                        // Parsed from the normalized string form, unlike the other fields, which
                        // require a Number.
                        long val = NumberUtils.parseLong(StringUtil.normalize(String.valueOf(avgVol)));
                        sym.setAvgVolume(val, now);
                    }
                }

                if (sym.getVolumeEntry().getExpiry() == sym.getPrevCloseTime() || isNewerThan(staleCutoff, sym.getVolumeEntry().getExpiry())) {
                    Object volVal = node.member("regularMarketVolume").member("raw").getValue();
                    if (volVal instanceof Number) {
                        long val = NumberUtils.toLong((Number) volVal);
                        sym.setVolume(val, now);
                    }
                }

                boolean openUpdated = false;
                if (sym.getOpenEntry().getExpiry() == sym.getPrevCloseTime() || isNewerThan(staleCutoff, sym.getOpenEntry().getExpiry())) {
                    // The prices-updated stamp is set whenever the open entry has lapsed, even if
                    // the row holds no numeric open.
                    sym.setPricesLastUpdated(now);
                    Object openVal = node.member("regularMarketOpen").member("raw").getValue();
                    if (openVal instanceof Number) {
                        double val = NumberUtils.toDouble((Number) openVal);
                        sym.setOpen(val, now);
                        // Records that the response supplied an open, which blocks the
                        // price-minus-change fallback below.
                        openUpdated = true;
                    }
                }

                if (sym.getHighEntry().getExpiry() == sym.getPrevCloseTime() || isNewerThan(staleCutoff, sym.getHighEntry().getExpiry())) {
                    Object highVal = node.member("regularMarketDayHigh").member("raw").getValue();
                    if (highVal instanceof Number) {
                        double val = NumberUtils.toDouble((Number) highVal);
                        sym.setHigh(val, now);
                    }
                }

                if (sym.getLowEntry().getExpiry() == sym.getPrevCloseTime() || isNewerThan(staleCutoff, sym.getLowEntry().getExpiry())) {
                    Object lowVal = node.member("regularMarketDayLow").member("raw").getValue();
                    if (lowVal instanceof Number) {
                        double val = NumberUtils.toDouble((Number) lowVal);
                        sym.setLow(val, now);
                    }
                }

                // Off by default; when enabled, the explicit previous close obeys the same lapse
                // guard as the other fields.
                boolean explPrevClose = AppProperties.getBoolean("YPbars.setExplPrevClose", false);
                if (explPrevClose) {
                    if (sym.getExplicitPrevCloseEntry().getExpiry() == sym.getPrevCloseTime() || isNewerThan(staleCutoff, sym.getExplicitPrevCloseEntry().getExpiry())) {
                        Object epc = node.member("regularMarketPreviousClose").member("raw").getValue();
                        if (epc instanceof Number) {
                            double val = NumberUtils.toDouble((Number) epc);
                            sym.setExplicitPrevClose(val, now);
                        }
                    }
                }

                if (sym.getPriceEntry().getExpiry() == sym.getPrevCloseTime() || isNewerThan(staleCutoff, sym.getPriceEntry().getExpiry())) {
                    Logger2.logInfo("YQuoteSync.V7", "syncPriceDataYahoo_withSymbolDict: " + newPrice + " " + sym.getSymbolCode());
                    // Order matters: the current price is moved into previous close before the new
                    // price overwrites it.
                    sym.setPrevClose(sym.getPrice());
                    sym.setPrice(newPrice, now);
                }

                boolean changeUpdated = false;
                Object changeVal = node.member("regularMarketChange").member("raw").getValue();
                if (changeVal instanceof Number) {
                    double change = NumberUtils.toDouble((Number) changeVal);
                    if (sym.getChangeEntry().getExpiry() == sym.getPrevCloseTime() || isNewerThan(staleCutoff, sym.getChangeEntry().getExpiry())) {
                        sym.setChange(change, now);
                    }
                    // Set whenever a numeric change arrived, even if the change entry was still
                    // fresh and therefore not written.
                    changeUpdated = true;
                }

                // derive open from price - change only if the API didn't already give us one
                if (!openUpdated && changeUpdated && newPrice > 0.0) {
                    if (sym.getOpenEntry().getExpiry() == sym.getPrevCloseTime() || isNewerThan(staleCutoff, sym.getOpenEntry().getExpiry())) {
                        // Uses the symbol's stored price and change, e.g. price 10.5 and change
                        // 0.5 give open 10.0; if a guard skipped either write, the older stored
                        // value is used.
                        sym.setOpen(sym.getPrice() - sym.getChange(), now);
                    }
                }

                // Reached only by rows that passed both price checks.
                sym.saveQuoteAsync();
                sym.refreshDisplayText();
            } catch (Exception e) {
                Logger2.logErrorWithThrowable("YQuoteSync.V7", symbolCode + " " + e.getMessage(), e);
            }
        }
    }
}
