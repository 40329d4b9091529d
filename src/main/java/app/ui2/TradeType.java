/*
 * Four trade kinds whose ordinal order sets the same-date sort order and maps stored integer
 * types; the labels give each kind's name and its opposite.
 */
package app.ui2;

public enum TradeType { TradeBuy, TradeSell, TradeShort, TradeCover; 
  public String getOppositeLabel () {
    return this == TradeBuy ? "Sell" : (this == TradeSell ? "Buy" : (this == TradeShort ? "Cover" : (this == TradeCover ? "Short" : "")));
  }
  
  public String getLabel () {
    return this == TradeBuy ? "Buy" : (this == TradeSell ? "Sell" : (this == TradeShort ? "Short" : (this == TradeCover ? "Cover" : "")));
  }
}
