package app.data2;

import app.feed.Symbol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Combines multiple row filters; matches when any of them matches.
 */
public class CompositeTradeFilter implements RowFilter {

  private List filters;

  /**
   * Creates an empty composite filter.
   */
  public CompositeTradeFilter() {
    super();
    filters = new ArrayList();
  }

  @Override
  public boolean matches(Symbol t) {
    // Matching and adding lock the same monitor, so the list is never modified while being
    // iterated.
    synchronized (this) {
      for (Iterator it = filters.iterator(); it.hasNext(); ) {
        RowFilter filter = (RowFilter) it.next();
        if (filter.matches(t)) {
          return true;
        }
      }
      // An empty composite matches nothing.
      return false;
    }
  }

  /**
   * Adds a filter once.
   */
  public void addFilter(RowFilter rowFilter) {
    synchronized (this) {
      // A filter equal to one already added is ignored.
      if (!filters.contains(rowFilter)) {
        filters.add(rowFilter);
      }
    }
  }
}
