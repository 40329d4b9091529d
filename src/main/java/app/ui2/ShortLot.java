/*
 * Short-side lot that replaces the long formulas. getTotalPl gives the cover cost, getCostBasis
 * gives the short proceeds at the opening price, and the inherited getNetPl is their difference.
 */
package app.ui2;

import app.core.NumberUtils;

import java.util.ArrayList;

public class ShortLot extends Lot 
{
  @Override
  public double getTotalPl () {
    double pl = 0;
    double oppCommission = 0;
    
    for (Trade t : (ArrayList <Trade>)getTrades()) {
      double delta = (NumberUtils.parseDouble(t.getPrice()) * NumberUtils.parseDouble(t.getQuantity()));
      
      pl += delta;
      pl += NumberUtils.parseDouble(t.getCommission());
    }
    
    oppCommission = NumberUtils.parseDouble(getOpeningTrade().getCommission()) * (getTotalQuantity() / NumberUtils.parseDouble(getOpeningTrade().getQuantity()));
    pl += oppCommission;
    
    return pl;
  }
  
  @Override
  public double getUnrealizedAt(double price) {
    double pl = 0;
    double opp = 0;
    
    opp = NumberUtils.parseDouble(getOpeningTrade().getCommission()) * (getOpenQuantity() / NumberUtils.parseDouble(getOpeningTrade().getQuantity()));
    pl += opp;
    pl += price * getOpenQuantity();
    
    return pl;
  }
  
  @Override
  public double getCostBasis() {
    String priceStr = getOpeningTrade().getPrice();
    double price = NumberUtils.parseDouble(priceStr);
    
    return price * getTotalQuantity();
  }
  
  @Override
  public double getDailyPl() {
    double open = getOpenQuantity();
    
    if (open == 0) {
      return 0;
    }
    
    double change = getSymbol().getChange();
    
    return -(open * change);
  }
  
  @Override
  public double getValueAt(double price) {
    return NumberUtils.parseDouble(getOpeningTrade().getPrice()) * getOpenQuantity();
  }

}
