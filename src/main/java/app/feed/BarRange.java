/*
 * Five chart bar ranges; getOrdinal gives declaration position 0 to 4, since constructor arguments
 * are not stored.
 */
package app.feed;

public enum BarRange {
  BarRangeIntraday(-3),
  BarRangeIntradayWeek(-2),
  BarRangeDay( -1),
  BarRangeWeek(0),
  BarRangeMonth(1);
  


  BarRange(int i) {        
  }

  public int getOrdinal() {
    return ordinal();
  }
}
