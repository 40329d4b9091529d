/*
 * Contract for a chart's data model: it exposes the symbol, bar range, scale, items and price
 * bars, tracks a selection, registers ChartListener objects, and can have a news list attached
 * through setMultiFeedNewsList.
 */
package app.feed;

import app.chart.ChartScale;

import java.util.List;

public interface ChartSource {
  void reset();

  PriceNewsIndex getPriceNewsIndex();

  void setValueAt(int i, Object o);

  boolean isLoaded();

  BarRange getBarRange();

  ChartScale getChartScale();

  int getLastIndex();

  void select(int newSelection);

  SelectionHolder getSelection();

  void setMultiFeedNewsList(MultiFeedNewsList listener);

  MultiFeedNewsList getMultiFeedNewsList();

  void addListener(ChartListener listener);

  void removeListener(ChartListener listener);

  void notifyDrawn(Feed feed, int scale, int selected);

  void setRange(int selected);

  Symbol getSymbol();

  /**
   * The index is zero-based into the given item list.
   */
  String formatLabel(int zeroIndexed, List items);

  void refresh();

  /** Called by the news list once its items are loaded. */
  void onNewsLoaded();

  List getItems();

  void setPriceBars(PriceBars priceBars);

  PriceBars getPriceBars();
}
