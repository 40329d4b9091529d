package app.feed;

import app.chart.ChartScale;

import java.util.List;

/**
 * Data and drawing operations for one chart, with ChartListener registration.
 */
public interface ChartSource {
  void reset();

  PriceNewsIndex getLayout();

  void setValueAt(int i, Object o);

  boolean isLoaded();

  BarRange getBarRange();

  ChartScale getQuoteSource();

  int getCount();

  void select(int newSelection);

  SelectionHolder getChartData();

  void setListener(MultiFeedNewsList listener);

  MultiFeedNewsList getRenderer();

  void addListener(ChartListener listener);

  void removeListener(ChartListener listener);

  void draw(Feed feed, int scale, int selected);

  void setRange(int selected);

  Symbol getSymbol();

  /**
   * zeroIndexed is a position in the given items list.
   */
  String formatLabel(int zeroIndexed, List items);

  void refresh();

  /** Called by the news list once its items are loaded. */
  void onNewsLoaded();

  List getItems();

  void setStyle(PriceBars priceBars);

  PriceBars getConfig();
}
