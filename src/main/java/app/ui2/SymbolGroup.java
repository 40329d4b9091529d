/*
 * Holds one symbol's trades within one group, rebuilds the long and short LotTracker pair from
 * them, and turns the trackers' figures into display text and colors. The trade list is guarded by
 * synchronized(this) for adds, removals, sorting and snapshots, and applyTrades rebuilds from a
 * snapshot before installing both trackers. Adding or removing a trade publishes
 * "SymbolGroup.hasTrades" but does not rebuild the trackers, so applyTrades must run before the
 * figures change. The number formats are static and shared by all instances.
 */
package app.ui2;

import app.core.EventBus;

import app.data2.ColorResources;

import app.feed.AppProperties;
import app.feed.Symbol;

import app.format.ResourceUtil;

import db.sqlite.SqliteResultSet;
import db.sqlite.SqliteWrapper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SymbolGroup 
{
  private ArrayList trades ;
  /**
   * Empty until applyTrades installs rebuilt trackers, and reset to empty ones when a rebuild hits
   * an invalid state.
   */
  private LotTracker shortLots = new LotTracker();
  private LotTracker longLots = new LotTracker();
  private Symbol  symbol;
  private app.feed.SymbolGroup group;
  /**
   * priceFormat and amountFormat fix two decimals, while percentFormat and largeAmountFormat show
   * none; the static block below configures all four once.
   */
  private static DecimalFormat priceFormat = new DecimalFormat();
  private static DecimalFormat amountFormat;
  private static DecimalFormat percentFormat;
  private static DecimalFormat largeAmountFormat;
  static {
    priceFormat.setMaximumFractionDigits(2);
    priceFormat.setMinimumFractionDigits(2);
    
    amountFormat = new DecimalFormat();
    amountFormat.setMaximumFractionDigits(2);
    amountFormat.setMinimumFractionDigits(2);
    
    percentFormat = new DecimalFormat();
    percentFormat.setMaximumFractionDigits(0);
    
    largeAmountFormat = new DecimalFormat();
    largeAmountFormat.setMaximumFractionDigits(0);
    largeAmountFormat.getDecimalFormatSymbols().setGroupingSeparator(',');
    amountFormat.getDecimalFormatSymbols().setGroupingSeparator(',');
  }

  public SymbolGroup () {
    setTrades(new ArrayList());
  }

  /**
   * Reloads only this symbol: it is wrapped in a one-item list and loadGroups runs
   * buildSymbolQuery, which replaces the symbol's group map.
   */
  public static void loadForSymbol (Symbol symbol) {
    ArrayList syms = new ArrayList(Arrays.asList(new Symbol[] { symbol }));
    
    TradeLoader.getInstance().loadGroups(syms, (SqliteWrapper db) -> buildSymbolQuery(symbol, db));
  }
  
  /**
   * Uses the zero-decimal format above 1000 and two decimals otherwise, judged by the signed
   * value, so −5000 gets two decimals. formatAbsAmount passes the magnitude instead.
   */
  public static DecimalFormat getFormat(double amount) {
    return amount > 1000 ? largeAmountFormat : amountFormat;
  }

  /**
   * Plain double division: 25 of 200 gives 12.5, and a zero total gives infinity or NaN rather
   * than an exception.
   */
  public static double percentOf(double value, double total) {
    return (value / total) * 100;
  }

  /**
   * The loadSymbolTradesByGroups.sql property can replace this SQL. Its one parameter is the
   * symbol's row id, and loadGroups needs groupid and symbolid columns with rows ordered by group.
   */
  private static SqliteResultSet buildSymbolQuery (Symbol symbol, SqliteWrapper db) {
    String defaultQuery = "select symbolid,tradeid,groupid,date,type,quantity,price,commission from trade where symbolid=? order by groupid, date";
    String sql = AppProperties.getStringOrDefault("loadSymbolTradesByGroups.sql", defaultQuery);
    SqliteResultSet rs = db.query(sql, new Integer(symbol.getRowId()));
    
    return rs;
  }

  /**
   * Open quantity times the current symbol price, summed over both trackers' open lots.
   */
  public double getTotalPl() {
    double longPl = getLongLots().getMarketValue(getSymbol().getPrice());
    double shortPl = getShortLots().getMarketValue(getSymbol().getPrice());
    
    return longPl + shortPl;
  }

  public String getTotalPlText() {
    if (getShortLots().getOpenLots().size() == 0 && getLongLots().getOpenLots().size() == 0) {
      return "-";
    } else {
      return formatAmount(getTotalPl());
    }
  }

  public String getPositionSummary() {
    if (getShortLots().getOpenLots().size() == 0 && getLongLots().getOpenLots().size() == 0) {
      return "-";
    } else {
      // Both parts are built even for a side with no open quantity. Each is kept only if its open
      // quantity is positive, with a space between them only when both are kept.
      String l = "L " + formatAbsAmount(getLongLots().getOpenQuantity()) + "@" + formatAbsAmount(getLongLots().getAveragePriceAt(getSymbol().getPrice()));
      String sh = "Sh " + formatAbsAmount(getShortLots().getOpenQuantity()) + "@" + formatAbsAmount(getShortLots().getAveragePriceAt(getSymbol().getPrice()));
      
      return (getLongLots().getOpenQuantity() > 0 ? l : "") + (getShortLots().getOpenQuantity() > 0 && getLongLots().getOpenQuantity() > 0 ? " " : "") + (getShortLots().getOpenQuantity() > 0 ? sh : "");
    }
  }

  public String getPositionLabel() {
    if (getShortLots().getOpenLots().size() == 0 && getLongLots().getOpenLots().size() == 0) {
      return "-";
    } else {
      String l = String.format("Long %s@%s", formatAbsAmount(getLongLots().getOpenQuantity()), formatAbsAmount(getLongLots().getAveragePriceAt(getSymbol().getPrice())));
      String sh = String.format("Short %s@%s", formatAbsAmount(getShortLots().getOpenQuantity()), formatAbsAmount(getShortLots().getAveragePriceAt(getSymbol().getPrice())));

      return String.format("%s%s%s", getLongLots().getOpenQuantity() > 0 ? l : "", getShortLots().getOpenQuantity() > 0 && getLongLots().getOpenQuantity() > 0 ? " " : "", getShortLots().getOpenQuantity() > 0 ? sh : "");
    }
  }

  public String getRealizedReturnText() {
    double realizedReturn = getLongLots().getNetPl() + getShortLots().getNetPl();
    // The percentage base is the sum of the trackers' getRealizedPl values, which add up each
    // lot's getTotalPl.
    double costBasis = getLongLots().getRealizedPl() + getShortLots().getRealizedPl();

    return formatReturn(realizedReturn, percentOf(realizedReturn, costBasis));
  }

  public int getRealizedColor() {
    double realizedReturn = getLongLots().getNetPl() + getShortLots().getNetPl();
    
    return getColorForValue(realizedReturn);
  }

  public String getTotalReturnText() {
    double totalReturn = getNetTotalPl();
    // The base is the open-lot figures from getValueAt plus the realized figures for both sides;
    // getReturnPercent uses the same base.
    double costBasis = getLongLots().getValueAt(getSymbol().getPrice()) + getLongLots().getRealizedPl() + getShortLots().getValueAt(getSymbol().getPrice()) + getShortLots().getRealizedPl();
    double percent = percentOf(totalReturn, costBasis);

    return formatReturn(totalReturn, percent);
  }

  public int getTotalPlColor() {
    double totalPl = getNetTotalPl();

    return getColorForValue(totalPl);
  }

  public void setLongLots(LotTracker lots) {
    this.longLots = lots;
  }

  public void setShortLots(LotTracker lots) {
    this.shortLots = lots;
  }

  public void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }

  public void setGroup(app.feed.SymbolGroup group) {
    this.group = group;
  }

  public void setTrades(ArrayList trades) {
    this.trades = trades;
  }

  /**
   * Orders by date, then by TradeType ordinal, so on one date Buy comes before Sell and Short
   * before Cover. A close placed ahead of its open would make applyTrades report an invalid state.
   */
  public void sortTrades() {
    synchronized (this) {
      Comparator comparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
          Trade t1 = (Trade) o1;
          Trade t2 = (Trade) o2;
          int c = t1.getDate().compareTo(t2.getDate());

          if (c == 0) {
            c = new Integer(t1.getType().ordinal()).compareTo(new Integer(t2.getType().ordinal()));
          }

          return c;
        }
      };

      Collections.sort(getTrades(), comparator);
    }
  }

  /**
   * Theme primary text color when neither side has an open lot, otherwise the sign color of the
   * summed daily P/L.
   */
  public int getPlColor() {
    if (getLongLots().getOpenLots().size() == 0 && getShortLots().getOpenLots().size() == 0) {
      return ResourceUtil.getThemeColor(android.R.attr.textColorPrimary);
    } else {
      return getColorForValue(getLongLots().getDailyPl() + getShortLots().getDailyPl());
    }
  }

  public String getPlText() {
    if (getLongLots().getOpenLots().size() == 0 && getShortLots().getOpenLots().size() == 0) {
      return "-";
    } else {
      return formatSignedAmount(getLongLots().getDailyPl() + getShortLots().getDailyPl());
    }
  }

  public String getPlAtPriceText() {
    double longPl = getLongLots().getPlAtPrice(getSymbol().getPrice());
    double shortPl = getShortLots().getPlAtPrice(getSymbol().getPrice());
    double pl = longPl + shortPl;
    double basis = getLongLots().getValueAt(getSymbol().getPrice()) + getShortLots().getValueAt(getSymbol().getPrice());
    double percent = percentOf(pl, basis);

    return formatReturn(pl, percent);
  }

  public int getPlAtPriceColor() {
    double longPl = getLongLots().getPlAtPrice(getSymbol().getPrice());
    double shortPl = getShortLots().getPlAtPrice(getSymbol().getPrice());
    double pl = longPl + shortPl;

    return getColorForValue(pl);
  }

  /**
   * Stamps the symbol and group, normalizes, then adds under the lock and re-sorts so that
   * applyTrades sees dates in order.
   */
  public void addTrade(Trade trade) {
    trade.setSymbol(getSymbol());
    trade.setGroup(getGroup());
    trade.normalize();

    synchronized (this) {
      getTrades().add(trade);
    }

    sortTrades();
    EventBus.getInstance().publish("SymbolGroup.hasTrades", null);
  }

  public String applyTrades() {
    LotTracker longTracker	 = new LotTracker();
    LotTracker shortTracker = new LotTracker();
    Symbol	symbol = getSymbol();

    longTracker.setSymbol(symbol);
    shortTracker.setSymbol(symbol);
    
    ArrayList trades2 = null;
    
    // Copies the list under the lock so that adds and removals during the loop cannot disturb
    // iteration.
    synchronized (this) {
      trades2 = new ArrayList(getTrades());
    }

    Iterator  it = trades2.iterator();
    
    while (it.hasNext()) {
      Trade	trade = (Trade)it.next();
      String	invalidState = null;

      // Trades without a symbol take this group's symbol.
      if (trade.getSymbol() == null) {
        trade.setSymbol(symbol);
      }

      // Buy and Sell go to the long tracker, and Short and Cover, the only other types, go to the
      // short tracker.
      if (trade.getType() == TradeType.TradeBuy || trade.getType() == TradeType.TradeSell) {
        invalidState = longTracker.applyTrade(trade);
      } else {
        invalidState = shortTracker.applyTrade(trade);
      }

      // The first invalid trade, such as a Sell with no earlier Buy, stops the rebuild: both
      // trackers are replaced with empty ones and the message is returned.
      if (invalidState != null) {
        setLongLots(new LotTracker());
        setShortLots(new LotTracker());
        return invalidState;
      }
    }

    setLongLots(longTracker);
    setShortLots(shortTracker);
    
    return null;
  }

  /** Shares held: long open quantity less short open quantity, or "-" with no positions. */
  public String getShareText() {
    if (!hasPositions()) {
      return "-";
    }
    return priceFormat.format(getLongLots().getOpenQuantity() - getShortLots().getOpenQuantity());
  }

  public String getMarketValueText() {
    if (getShortLots().getOpenLots().size() == 0 && getLongLots().getOpenLots().size() == 0) {
      return "-";
    } else {
      // Sums each tracker's getValueAt, which adds the lots' getUnrealizedAt figures at the
      // current price.
      double longMarketValue = getLongLots().getValueAt(getSymbol().getPrice());
      double shortMarketValue = getShortLots().getValueAt(getSymbol().getPrice());
      
      return formatAmount(longMarketValue + shortMarketValue);
    }
  }

  /**
   * Detaches the trade, then removes it under the lock; the remaining trades keep their order, so
   * no re-sort is needed.
   */
  public void removeTrade(Trade trade) {
    trade.detach();
    
    synchronized (this) {
      getTrades().remove(trade);
    }
    
    EventBus.getInstance().publish("SymbolGroup.hasTrades", null);
  }

  /**
   * Removes from a snapshot because removeTrade edits the live list; the event fires once per
   * trade and once more at the end.
   */
  public void clearTrades() {
    ArrayList trades2 = null;
    
    synchronized (this) {
      trades2 = new ArrayList(getTrades());
    }
    
    Iterator it = trades2.iterator();
    
    while (it.hasNext()) {
      Trade trade = (Trade)it.next();
      
      removeTrade(trade);
    }
    
    EventBus.getInstance().publish("SymbolGroup.hasTrades", null);
  }

  public String formatAmount(double amount) {
    return getFormat(amount).format(new Double(amount));
  }

  /**
   * Adds "+" only for positive amounts; negatives carry the format's minus sign and zero has no
   * sign.
   */
  public String formatSignedAmount(double amount) {
    String amountText = getFormat(amount).format(new Double(amount));
    
    amountText = (amount > 0 ? "+" : "") + amountText;
    
    return amountText;
  }

  /**
   * A percent above 10 in magnitude shows no decimals, otherwise two, and the amount's format
   * depends on the percent exceeding 1000, not on the amount. A zero amount gives "-". Example: 76
   * at 18.8% gives "+76.00 (19%)".
   */
  public String formatReturn(double amount, double percent) {
    DecimalFormat rpctFormat = Math.abs(percent) > 10 ? percentFormat : priceFormat;
    DecimalFormat rnvFormat = Math.abs(percent) > 1000 ? largeAmountFormat : amountFormat;
    String rnvText = rnvFormat.format(new Double(amount));
    String rpctText = rpctFormat.format(new Double(percent));

    if (amount == 0) {
      return "-";
    } else {
      rnvText = (amount > 0 ? "+" : "") + rnvText + " (" + rpctText + "%)";
    }

    return rnvText;
  }

  public String formatPercent(double percent) {
    DecimalFormat pf = Math.abs(percent) > 10 ? percentFormat : priceFormat;
    String rpctText = pf.format(new Double(percent));

    return rpctText;
  }

  /**
   * The format is chosen by magnitude but the signed value is printed, so −2500 appears with a
   * minus and no decimals.
   */
  public String formatAbsAmount(double amount) {
    return getFormat(Math.abs(amount)).format(new Double(amount));
  }

  public double getNetTotalPl() {
    double longTotalPl = getLongLots().getTotalPlAt(getSymbol().getPrice());
    double shortTotalPl = getShortLots().getTotalPlAt(getSymbol().getPrice());
    
    return longTotalPl + shortTotalPl;
  }

  /**
   * Zero maps to the theme's secondary text color, positive values to ColorResources' secondary
   * color, and negative values to its primary color.
   */
  public int getColorForValue(double value) {
    if (value == 0) {
      return ResourceUtil.getThemeColor(android.R.attr.textColorSecondary);
    } else if (value > 0) {
      return ColorResources.getSecondaryColor();
    } else {
      return ColorResources.getPrimaryColor();
    }
  }

  public String getReturnPercentText() {
    return formatPercent(getReturnPercent()) + "%";
  }

  public double getReturnPercent() {
    double totalPl = getNetTotalPl();
    double totalBasis = getLongLots().getValueAt(getSymbol().getPrice()) + getLongLots().getRealizedPl() + getShortLots().getValueAt(getSymbol().getPrice()) + getShortLots().getRealizedPl();

    return percentOf(totalPl, totalBasis);
  }

  public LotTracker getLongLots() {
    return longLots;
  }

  public LotTracker getShortLots() {
    return shortLots;
  }

  public Symbol getSymbol() {
    return symbol;
  }

  public app.feed.SymbolGroup getGroup() {
    return group;
  }

  public ArrayList getTrades() {
    return trades;
  }

  public boolean hasLongPositions() {
    return getLongLots().getOpenLots().size() > 0;
  }

  /**
   * True while either tracker has an open lot, the same test the "-" placeholders use.
   */
  public boolean hasPositions() {
    return hasLongPositions() || hasShortPositions();
  }

  public boolean hasShortPositions() {
    return getShortLots().getOpenLots().size() > 0;
  }
}
