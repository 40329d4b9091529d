/*
 * Matches closing trades against one opening trade and derives open quantity, cost and profit
 * figures, parsing the trades' string fields with NumberUtils.parseDouble on each call.
 * setOpeningTrade must run before the quantity and profit getters are used. LotTracker feeds
 * closes through addClosingTrade, which hands back any excess for the next lot, and ShortLot
 * overrides several of the figures.
 */
package app.ui2;

import android.util.Log;

import app.core.NumberUtils;

import app.feed.Symbol;

import app.splits.SymbolSplits;

import java.util.ArrayList;

public class Lot 
{
  private Symbol symbol					;
  private Trade  openingTrade		;
  private ArrayList trades	;

  public Lot () {
    setTrades(new ArrayList());
  }

  /**
   * Adds a closing trade and returns the part that did not fit, or null. Example: opening 100 with
   * 60 already closed leaves 40 open, so a sell of 50 is cut at 40; this lot keeps 40 and the
   * leftover 10 comes back. A quantity equal to the open amount fits whole.
   */
  public Trade addClosingTrade (Trade trade) {
	  Trade	remainingTrade = null;
	  double openQty = getOpenQuantity();
    
	  // A trade larger than what is still open is split: this lot keeps its share, the rest is returned.
	  if (NumberUtils.parseDouble(trade.getQuantity()) > openQty) {
		  Symbol sym = getSymbol();
      
      if (sym != null) {
        SymbolSplits splits = sym.getSplitData();
        
        if (splits != null) {
          // The cut point is the open quantity divided by the split ratio for the trade's date, so
          // with a ratio of 2 the 40 open becomes 20. With no symbol set, this step is skipped
          // without logging.
          double ratio = splits.splitRatioForDate(trade.getDate());
          
          openQty = openQty / ratio;
        } else {
          Log.i("Lot", "addClosingTrade: Missing split info!");
        }
      }
      
      Trade closingPart = trade.takeFraction(openQty);
      remainingTrade = trade.leaveFraction(openQty);
      trade = closingPart;
	  }
    
	  getTrades().add(trade);
	  return remainingTrade;
  }
  
  /**
   * Sums the closing trades' commissions, the opening commission prorated by closed over opening
   * quantity, and closed quantity times opening price. Example: open 100 at 10 with commission 5,
   * then close 40 paying 2, gives 2 + 2 + 400 = 404.
   */
  public double getTotalPl () {
	  double pl =0;
	  double oppCommission = 0;
    
	  for (Trade t : (ArrayList <Trade>)getTrades()) {
		  pl = pl + NumberUtils.parseDouble(t.getCommission());
	  }
    
	  double totalQty = getTotalQuantity();
	  oppCommission = NumberUtils.parseDouble(getOpeningTrade().getCommission()) * (totalQty / NumberUtils.parseDouble(getOpeningTrade().getQuantity()));
	  double openPrice = NumberUtils.parseDouble(getOpeningTrade().getPrice());
    
	  pl = pl + oppCommission;
	  pl += totalQty * openPrice;
    
	  return pl;
  }
  
  public double getTotalQuantity () {
	  double qty = 0;
    
	  for (Trade t : (ArrayList <Trade>)getTrades()) {
		  qty += NumberUtils.parseDouble(t.getQuantity());
	  }
    
	  return qty;
  }

  public double getTotalPlAt (double price) {
    return getNetPl() + getPlAt(price);
  }

  public ArrayList getTrades() {
    return trades;
  }

  public Trade getOpeningTrade() {
    return openingTrade;
  }

  public Symbol getSymbol() {
    return symbol;
  }

  public boolean isOpen() {
    return getOpenQuantity() != 0;
  }

  public double getOpenQuantity() {
    return NumberUtils.parseDouble(getOpeningTrade().getQuantity()) - getTotalQuantity();
  }

  /**
   * Prorates the opening commission by the open fraction and adds open quantity times opening
   * price. With the lot above: 5 × 0.6 + 60 × 10 = 603.
   */
  public double getUnrealizedAt(double price) {
    double pl = 0;
    double oppCommission = 0;
    double openQty = getOpenQuantity();
    double openOriginal = NumberUtils.parseDouble(getOpeningTrade().getQuantity());
    double frac = openQty / openOriginal;
    double openPrice = NumberUtils.parseDouble(getOpeningTrade().getPrice());
	
    oppCommission = NumberUtils.parseDouble(getOpeningTrade().getCommission()) * frac;
		
    pl = pl + oppCommission;
    pl += openQty * openPrice;
    
    return pl;
  }

  /**
   * Proceeds of the closing trades less getTotalPl, so closing 40 at 12 gives 480 − 404 = 76.
   */
  public double getNetPl() {
    return getCostBasis() - getTotalPl();
  }

  public double getCostBasis() {
    double basis = 0;
    
    for (Trade t : (ArrayList <Trade>)getTrades()) {
      double price = NumberUtils.parseDouble(t.getPrice());
      double qty = NumberUtils.parseDouble(t.getQuantity());
      
      basis = basis + (price * qty);
    }

    return basis;
  }

  public void setTrades(ArrayList trades) {
    this.trades = trades;
  }

  public void setOpeningTrade(Trade openingTrade) {
    this.openingTrade = openingTrade;
  }

  public void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }
  
  public double getValueAt(double price) {
    double qty = getOpenQuantity();
    double pl = qty * price;
    
    return pl;
  }
  
  /**
   * Zero when fully closed. Otherwise it is value now minus value at price − change, which equals
   * open quantity times change; 60 shares with a change of 0.5 give 30.
   */
  public double getDailyPl() {
    double open = getOpenQuantity();
    
    if (open == 0) {
      return 0;
    }
    
    double dayBefore = getSymbol().getPrice() - getSymbol().getChange();
    double todayValue = getValueAt(getSymbol().getPrice());
    double dayBeforeValue = getValueAt(dayBefore);
    
    return todayValue - dayBeforeValue;
  }
  
  /**
   * Value at the given price less getUnrealizedAt. At 11 the lot above gives 660 − 603 = 57, and
   * getTotalPlAt adds the 76 from getNetPl for 133.
   */
  public double getPlAt(double price) {
    return getValueAt(price) - getUnrealizedAt(price);
  }
  
  @Override
  public String toString() {
    return String.format("%s openingTrade:%s closingTrade:%s", getSymbol(), getOpeningTrade(), getTrades());
  }
}
