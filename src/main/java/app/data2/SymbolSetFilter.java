/*
 * Chooses which symbols a quote stream should follow. matchesFilter classifies a symbol into an
 * exchange key and applies include and exclude sets, and filterSymbols keeps the first matches up
 * to a cap. computeSymbolSet combines visible and remaining symbols and returns either the new set
 * or the current one, depending on how much has changed.
 */
package app.data2;

import android.util.Log;

import app.core.NumberUtils;

import app.feed.AppProperties;
import app.feed.Symbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class SymbolSetFilter {

    public static boolean matchesFilter(Symbol sym, Set include, Set exclude) {
        String key;
        // The first category that fits wins, so a symbol that is both an index and crypto is keyed
        // INDEX. Only symbols that fit no category use their exchange code.
        if (sym.isIndex()) {
            key = "INDEX";
        } else if (sym.isCrypto()) {
            key = "CRYPTO";
        } else if (sym.isPlainTicker()) {
            key = "US";
        } else if (sym.isCurrencyPair()) {
            key = "CURR";
        } else {
            key = sym.getExchangeCode();
        }
        // Exclusion beats inclusion, and ALL in the include set admits every key that is not
        // excluded.
        if (exclude.contains(key)) {
            return false;
        }
        if (!(include.contains("ALL") || include.contains(key))) {
            return false;
        }
        // With stream.onlyDuringTrading on, which is the default, stale prices are rejected too.
        if (!AppProperties.getBoolean("stream.onlyDuringTrading", true)) {
            return true;
        }
        return !sym.isPriceStale();
    }

    public static List filterSymbols(Collection symbols, Set includedExchanges, Set excludedExchanges, int maxSymbolCount) {
        List result = new ArrayList();
        Log.v("STD", "yStreamer filtering symbols");
        for (Symbol sym : (Collection<Symbol>) symbols) {
            // Checked before the add, so a count of 0 or less lets no match through.
            if (result.size() >= maxSymbolCount) {
                break;
            }
            if (SymbolSetFilter.matchesFilter(sym, includedExchanges, excludedExchanges)) {
                result.add(sym);
            }
        }
        Logger2.verbose("Streamer Accepting: " + result);
        return result;
    }

    public static List computeSymbolSet(List visibleSymbols, List unfilteredRemainingList, Set currentSet, Set includedExchanges, Set excludedExchanges, int maxSymbolCount) {
        boolean needsNewStream = false;
        boolean visibleNotSame = false;
        boolean remainingNotEqual = false;
        int changed = 0;
        Set newSet = new HashSet();
        if (currentSet == null) {
            currentSet = new HashSet();
            needsNewStream = true;
            Logger2.info("needsNewStream");
        }
        for (Symbol sym : (List<Symbol>) visibleSymbols) {
            // Visible symbols take slots first, in list order, up to maxSymbolCount.
            if (newSet.size() >= maxSymbolCount) {
                break;
            }
            if (SymbolSetFilter.matchesFilter(sym, includedExchanges, excludedExchanges)) {
                // One matching visible symbol missing from the current set is enough to force the
                // new set.
                if (!visibleNotSame && !currentSet.contains(sym)) {
                    visibleNotSame = true;
                    needsNewStream = true;
                    Logger2.info("VISIBLE SYMBOLS CHANGED");
                }
                newSet.add(sym);
            }
        }
        List remainingList = null;
        // The remaining list counts only when it is longer than the visible list and has more than
        // 10 entries.
        if (unfilteredRemainingList.size() > visibleSymbols.size() && unfilteredRemainingList.size() > 10) {
            int remainingCount = maxSymbolCount - newSet.size();
            double remainingDifferentRatio = NumberUtils.parseDouble(AppProperties.getStringOrDefault("SymbolSetFilter.needsNew.remainingDifferentRatio", "0.3"));
            double d = remainingCount;
            // Example: a cap of 30 with 10 visible matches leaves 20 slots, and at ratio 0.3 the
            // sixth unseen remaining symbol sets remainingNotEqual. Truncation means 3 slots give
            // a limit of 0, so a single unseen symbol is enough.
            int maxChanges = (int)(d * remainingDifferentRatio);
            remainingList = filterSymbols(unfilteredRemainingList, includedExchanges, excludedExchanges, remainingCount);
            newSet.addAll(remainingList);
            if (AppProperties.getBoolean("SymbolSetFilter.checkRemainingDifferentCount", true) && remainingList.size() > maxChanges) {
                Iterator it = remainingList.iterator();
                while (it.hasNext()) {
                    if (!currentSet.contains((Symbol)it.next())) {
                        ++changed;
                        if (changed >= maxChanges) {
                            remainingNotEqual = true;
                            Logger2.info("TOO MANY REMAINING DIFFERENT SYMBOLS");
                            break;
                        }
                    }
                }
            }
            Logger2.info("changed symbols" + changed);
        }
        // Without a change the current set is returned even if newSet differs slightly, which
        // keeps the subscription stable. Both results are built from hash sets, so list order is
        // not the input order.
        if (needsNewStream || remainingNotEqual) {
            Logger2.info("needsNewStream");
            return new ArrayList(newSet);
        }
        return new ArrayList(currentSet);
    }

}
