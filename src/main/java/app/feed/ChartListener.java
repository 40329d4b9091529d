/*
 * Callbacks for chart data, symbol, selection, drawing and reset events; the two news callbacks
 * default to doing nothing, so implementers may skip them.
 */
package app.feed;

public interface ChartListener {
  void onDataChanged(Symbol info, ChartSource chartSource);
  void onSymbolChanged(Symbol s, ChartSource chartModel);
  void onIndexesReset();
  void onRefresh();
  void onValueChanged(int i, Object o);

  void onSelectionChanged(int start, int end);

  void onDataSetApplied(ChartSource chartSource);
  void onDrawn(Feed feed, Symbol s, int scale, int selected);
  void onReset();

  void onClear();
  /** The news list finished loading. */
  default void onNewsLoaded() {}
  /** The news list was rebuilt. */
  default void onListRefresh() {}
}
