package app.crumb;

import app.data2.RowFilter;
import app.feed.Symbol;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The "GQuoteSync" quote loader that a load order may name. The app knows no Google quote service,
 * so it loads nothing and hands every symbol back as not updated; the next loader in the order
 * takes them.
 */
public class GQuoteSync {
  public static Set<Symbol> load(List<Symbol> symbols, Date dataStale, Date cutoffTime, RowFilter rowFilter) {
    return new HashSet<Symbol>(symbols);
  }
}
