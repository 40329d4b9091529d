/*
 * Refreshes a batch of symbols from a CSV quote service. collectSymbolsToSync picks the stale
 * symbols, joins their URL keys with commas and hands them to fetchQuotes. fetchQuotes downloads
 * the CSV from a URL template in AppProperties, matches each row to a requested symbol by its
 * first field, and writes the name, exchange, prices, volumes and last trade date into that
 * symbol. The returned set starts as every input symbol and loses each one whose row is merged,
 * which fits the loader contract that SymbolQuoteSync relies on.
 */
package app.crumb;

import android.util.Log;

import app.core.CsvParser;
import app.core.NumberUtils;
import app.core.StringLoader;

import app.data2.RowFilter;

import app.feed.AppProperties;
import app.feed.Symbol;

import app.text.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class YahooQuoteSync {

  public static Set<Symbol> collectSymbolsToSync(List<Symbol> symbols, Date cutoffTime, Date nowTime, RowFilter rowFilter) {
    // Holds every input symbol at first; fetchQuotes removes each symbol it merges, so what
    // remains is what the caller treats as not updated.
    HashSet<Symbol> symbolsNeedingUpdate=new HashSet<Symbol>(symbols);
    StringBuilder commaSeparatedQuotes = new StringBuilder();
    HashMap<String, Symbol> symbolsBySymbolCode = new HashMap<String, Symbol>();
    int maxCount = NumberUtils.parseInt(AppProperties.getStringOrDefault("maxYahooSyncCount", "30"));
    int cutoffCount = 0;
    for(Symbol symbol : symbols) {
      boolean veryStale = symbol.isPriceDataVeryStale();
      // Refresh when the row filter rejects the symbol and its price is stale, or whenever its
      // price data is very stale, whatever the filter says.
      boolean markForRefresh = (!rowFilter.matches(symbol) && symbol.isPriceStale()) || veryStale;
      boolean dataStale = symbol.isDataStale(nowTime);
      if(markForRefresh || dataStale) {
        symbolsBySymbolCode.put(symbol.getSymbolCode(), symbol);
        if(commaSeparatedQuotes.length() > 0) {
          commaSeparatedQuotes.append(",");
        }
        commaSeparatedQuotes.append(symbol.getEncodedUrlKey());
      }
      // cutoffCount counts symbols examined, not symbols selected, and it is tested before it is
      // incremented; with the default maxCount of 30, the loop stops after the 32nd symbol.
      if(cutoffCount > maxCount) {
        break;
      }
      cutoffCount++;
    }
    // Symbols past the cap are never requested, so they stay in the returned set.
    fetchQuotes(commaSeparatedQuotes.toString(), symbolsBySymbolCode, rowFilter, nowTime, symbolsNeedingUpdate);
    return symbolsNeedingUpdate;
  }

  public static void fetchQuotes(String csvCodes, HashMap<String, Symbol> symbolsBySymbolCode, RowFilter rowFilter, Date nowTime, HashSet<Symbol> symbolsNeedingUpdate) {
    if(csvCodes.length() > 0) {
      Log.i("YQuoteSync", "sync symbolCount:" + csvCodes.length());
      // The template's %s receives the joined codes; the template itself can be overridden by
      // property.
      String quoteUrl = String.format(AppProperties.getStringOrDefault("yLatestQuote.url",
          "http://download.finance.yahoo.com/d/quotes.csv?s=%s&e=.csv&f=snl1c1vxohgd1a2"), csvCodes);
      // A null response merges nothing, which leaves every symbol in symbolsNeedingUpdate.
      String rawdata = StringLoader.loadStringWithSslDebug(quoteUrl);
      if(rawdata != null) {
        // One formatter serves every row; its time zone is reset for each symbol before parsing.
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.applyPattern("MM/dd/yyyy");
        for (List<String> row : (List<List<String>>) CsvParser.parseCsv(rawdata)) {
          // Fields up to index 10 are read below, so shorter rows are dropped.
          if (row == null || row.size() < 11) {
            continue;
          }
          String symbolCode = StringUtil.stripChars(row.get(0), "\"");
          // Rows for codes that were not requested are ignored.
          if (null == symbolCode || null==symbolsBySymbolCode.get(symbolCode)) {
            continue;
          }
          final Symbol symbol = symbolsBySymbolCode.get(symbolCode);
          // Name and exchange are written even when the price check below rejects the row.
          symbol.setCompanyName(StringUtil.stripChars(row.get(1), "\""),nowTime);
          symbol.setExchangeName(StringUtil.stripChars(row.get(5),"\""),nowTime);

          double yPrice = NumberUtils.parseDouble(row.get(2));
          // A zero or negative price is accepted only for a symbol with no positive previous
          // close; otherwise the symbol stays unmerged and is still returned.
          if((yPrice <= 0.0) && symbol.getPrevClose() > 0.0) {
              /** Invalid Yahoo Price, don't merge.*/
              continue;
          }
          // Removed here, before the date check, so a row that is later skipped for an old date
          // still counts as merged.
          symbolsNeedingUpdate.remove(symbol);
          dateFormat.setTimeZone(symbol.getMarketSession().getTimeZone());
          boolean setDate = symbol.getLastTradeTime() == null;
          String lastTradeStr = StringUtil.stripChars(row.get(9), "\"");
          if (!lastTradeStr.equals("N/A")) {
            try {
              Date ytime = dateFormat.parse(lastTradeStr);
              // Short-circuiting keeps after() from being handed a null stored time. Example: a
              // row dated one day later than the stored trade date turns setDate true.
              setDate = setDate || ytime.after(symbol.getLastTradeTime());
              if(setDate) {
                Date oldytime = dateFormat.parse(lastTradeStr);
                symbol.setLastTradeTime(oldytime, nowTime);
              }
            } catch (ParseException pex) {
              Log.e("STANDARD", "Couldn't Parse Last Trade for symbol: " + symbol.getSymbolCode(), pex);
            }
          }
          // Unless YQuoteSync.alwaysUse is true, a row whose date is not newer, or is N/A while a
          // date is already stored, leaves prices untouched.
          if(!setDate && !AppProperties.getBoolean("YQuoteSync.alwaysUse", false)) {
            continue;
          }

          if((symbol.getOpen() <= 0.0) && symbol.getPrice() > 0.0) {
            /** odd case; set open from previous price*/
            symbol.setOpen(symbol.getPrice()-symbol.getChange(),nowTime);
          }

          symbol.setPricesLastUpdated(nowTime);
          symbol.setOpen(NumberUtils.parseDouble(row.get(6)),nowTime);
          symbol.setHigh(NumberUtils.parseDouble(row.get(7)),nowTime);
          symbol.setLow(NumberUtils.parseDouble(row.get(8)), nowTime);
          // Average volume may carry thousands separators, so commas are stripped before parsing.
          symbol.setAvgVolume(NumberUtils.parseLong(StringUtil.removeCommas(row.get(10))),nowTime);
          symbol.setVolume(NumberUtils.parseLong(row.get(4)),nowTime);
          // Must come before setPrice, so that the old price becomes the previous close.
          symbol.setPrevClose(symbol.getPrice());
          symbol.setPrice(yPrice,nowTime);
          symbol.setChange(NumberUtils.parseDouble(row.get(3)),nowTime);
          // Saved and redisplayed only after every field has been set.
          symbol.saveQuoteAsync();
          symbol.refreshDisplayText();
        }
      }
    }
  }
}
