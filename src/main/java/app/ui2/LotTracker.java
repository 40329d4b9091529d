/*
 * Holds one side's lots for a symbol and matches trades to them first-in first-out: opening trades
 * start lots, and closing trades fill the oldest open lot and spill into later ones. Every lot
 * sits in allLots and in exactly one of openLots or closedLots. The aggregate figures sum per-lot
 * values, some over open lots only and some over all lots, where closed lots contribute zero open
 * quantity.
 */
package app.ui2;

import app.core.NumberUtils;
import app.feed.Symbol;

import java.util.ArrayList;

public class LotTracker 
{
  private Symbol symbol		;
  private ArrayList openLots	;
  private ArrayList closedLots   ;
  private ArrayList allLots;

  public LotTracker () {
    setOpenLots(new ArrayList());
    setClosedLots(new ArrayList());
    setAllLots(new ArrayList());
  }

  /**
   * Returns null on success, or the invalid-state text when a close finds no open lot; lots filled
   * before that point stay changed. Example: with open lots of 100 and 50, a sell of 130 fills the
   * first, which moves to closed, and the leftover 30 goes to the second, which stays open with
   * 20.
   */
  public String applyTrade (Trade trade) {
    if (trade.getType() == TradeType.TradeBuy || trade.getType() == TradeType.TradeShort) {
      Lot lot = trade.getType() == TradeType.TradeShort ? new ShortLot() : new Lot();
      
      lot.setSymbol(getSymbol());
      lot.setOpeningTrade(trade);
      getOpenLots().add(lot);
      getAllLots().add(lot);
    } else if (trade.getType() == TradeType.TradeSell || trade.getType() == TradeType.TradeCover) {
      Lot lot = getOpenLots().size() > 0 ? (Lot)getOpenLots().get(0) : null;
      
      if (lot == null) {
        return getInvalidStateMessage(trade);
      }
      
      Trade extra = lot.addClosingTrade(trade);
      
      while (extra != null) {
        moveToClosed(lot);
        lot = getOpenLots().size() > 0 ? (Lot)getOpenLots().get(0) : null;
        
        if (lot == null) {
          return getInvalidStateMessage(trade);
        }
        
        extra = lot.addClosingTrade(extra);
      }
      
      // Handles a close that used up the lot exactly, where no remainder triggered the move inside
      // the loop.
      if (!lot.isOpen()) {
        moveToClosed(lot);
      }
    }
    
    return null;
  }
  
  /**
   * Cost per open share including prorated opening commission: the open lots' getUnrealizedAt
   * total divided by their open quantity, so 603 over 60 shares gives 10.05. With no open lots
   * this is 0/0, which is NaN.
   */
  public double getAveragePriceAt (double price) {
    double sum = 0;
    double openQtys = 0;
    
    for (Lot l : (ArrayList <Lot>)getOpenLots()) {
      sum += l.getUnrealizedAt(NumberUtils.parseDouble(l.getOpeningTrade().getPrice()));
      openQtys += l.getOpenQuantity();
    }
    
    return sum / openQtys;
  }
  
  public void moveToClosed (Lot lot) {
    getOpenLots().remove(lot);
    getClosedLots().add(lot);
  }

  public double getRealizedPl () {
    double realized = 0;
    
    for (Lot lot : (ArrayList <Lot>)getAllLots()) {
      realized += lot.getTotalPl();
    }
    
    return realized;
  }
  
  public double getTotalPlAt (double price) {
    double total = 0;
    
    for (Lot lot : (ArrayList <Lot>)getAllLots()) {
      total = total + lot.getTotalPlAt(price);
    }
    
    return total;
  }
  
  public ArrayList getClosedLots() {
    return closedLots;
  }

  public ArrayList getAllLots() {
    return allLots;
  }

  public ArrayList getOpenLots() {
    return openLots;
  }

  public Symbol getSymbol() {
    return symbol;
  }

  public double getMarketValue(double price) {
	  double mv = 0;
    
	  for (Lot l : (ArrayList <Lot>)getOpenLots()) {
		  double q = l.getOpenQuantity();
      
		  mv += (q * price);
	  }
    
	  return mv;
  }
  
  /**
   * Built from the trade's describe and describeCounterpart texts, with "Invalid State:" on its
   * own first line.
   */
  public String getInvalidStateMessage (Trade t) {
    return String.format("Invalid State:\n%s without corresponding %s.", t.describe(), t.describeCounterpart());
  }
  
  /**
   * Sums each open lot's getUnrealizedAt; for a long Lot that is open cost plus prorated
   * commission, not quantity times price as in getMarketValue.
   */
  public double getValueAt (double price) {
    double unrealized = 0;
    
    for (Lot lot : (ArrayList <Lot>)getOpenLots()) {
      unrealized = unrealized + lot.getUnrealizedAt(price);
    }
    
    return unrealized;
  }
  
  public double getNetPl () {
    double net = 0;
    
    for (Lot lot : (ArrayList <Lot>)getAllLots()) {
      net = net + lot.getNetPl();
    }
    
    return net;
  }
  
  public void setClosedLots(ArrayList closedLots) {
    this.closedLots = closedLots;
  }

  public void setAllLots(ArrayList allLots) {
    this.allLots = allLots;
  }

  public void setOpenLots(ArrayList openLots) {
    this.openLots = openLots;
  }

  public void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }
  
  public double getOpenQuantity () {
    double q = 0;
    
    for (Lot lot : (ArrayList <Lot>)getAllLots()) {
      double qq = lot.getOpenQuantity();
      
      q = q + qq;
    }
    
    return q;
  }
  
  public double getDailyPl () {
    double pl = 0;
    
    for (Lot lot : (ArrayList <Lot>)getAllLots()) {
      double lotPl = lot.getDailyPl();
      
      pl = pl + lotPl;
    }
    
    return pl;
  }
  
  /**
   * Opening cost of the lots still open.
   */
  public double getCostBasis () {
    double basis = 0;
    
    for (Lot lot : (ArrayList <Lot>)getOpenLots()) {
      basis = basis + lot.getOpenQuantity() * NumberUtils.parseDouble(lot.getOpeningTrade().getPrice());
    }
    
    return basis;
  }
  
  public double getPlAtPrice (double price) {
    double pl = 0;
    
    for (Lot lot : (ArrayList <Lot>)getAllLots()) {
      double lotPl = lot.getPlAt(price);
      
      pl = pl + lotPl;
    }
    
    return pl;
  }
}
