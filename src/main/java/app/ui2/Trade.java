package app.ui2;

import java.util.Date;

import app.core.NumberUtils;
import app.feed.DatabaseHolder;
import app.feed.Symbol;
import db.sqlite.SqliteWrapper;

/**
 * One buy, sell, short or cover of a symbol within a group; a row of the trade table. Quantity,
 * price and commission are kept as the strings the user typed.
 */
public class Trade {
  private Symbol symbol;
  private app.feed.SymbolGroup group;
  private String price;
  private String quantity;
  private String commission;
  private Date date;
  private TradeType type = TradeType.TradeBuy;
  private int tradeId = -1;

  public Trade copy() {
    Trade t = new Trade();
    t.symbol = symbol;
    t.group = group;
    t.price = price;
    t.quantity = quantity;
    t.commission = commission;
    t.date = date;
    t.type = type;
    return t;
  }

  /** The part of this trade covering qty shares, with the commission shared pro rata. */
  public Trade takeFraction(double qty) {
    return part(qty);
  }

  /** What is left of this trade once qty shares are taken. */
  public Trade leaveFraction(double qty) {
    return part(NumberUtils.toDouble(quantity) - qty);
  }

  private Trade part(double qty) {
    Trade t = copy();
    double total = NumberUtils.toDouble(quantity);
    t.quantity = Double.toString(qty);
    if (total != 0) {
      t.commission = Double.toString(NumberUtils.parseDouble(commission) * qty / total);
    }
    return t;
  }

  /** Blank numbers become "0" so the lot arithmetic can read them. */
  public void normalize() {
    if (price == null || price.trim().length() == 0) price = "0";
    if (quantity == null || quantity.trim().length() == 0) quantity = "0";
    if (commission == null || commission.trim().length() == 0) commission = "0";
  }

  /** Removes the trade's row; the object stays usable. */
  public void detach() {
    delete();
  }

  public void save() {
    if (symbol == null || group == null) {
      return;
    }
    synchronized (DatabaseHolder.getDatabase()) {
      SqliteWrapper db = DatabaseHolder.getDatabaseWrapper();
      tradeId = (int) db.insert("INSERT INTO trade (groupid,symbolid,date,type,quantity,price,commission) VALUES (?,?,?,?,?,?,?)",
          group.getGroupId(), symbol.getRowId(), date != null ? date : new Date(), type.ordinal(), quantity, price, commission);
    }
  }

  public void delete() {
    if (tradeId > 0) {
      synchronized (DatabaseHolder.getDatabase()) {
        DatabaseHolder.getDatabaseWrapper().execute2("DELETE FROM trade WHERE tradeid=?", tradeId);
      }
      tradeId = -1;
    }
  }

  public String describe() {
    return String.format("%s of %s %s", type.getLabel(), quantity, symbol != null ? symbol.getSymbolCode() : "");
  }

  public String describeCounterpart() {
    return type.getOppositeLabel();
  }

  public String getLabel() {
    return type.getLabel();
  }

  public String getDisplayText() {
    return String.format("%s %s @ %s", type.getLabel(), quantity, price);
  }

  public Symbol getSymbol() { return symbol; }
  public void setSymbol(Symbol symbol) { this.symbol = symbol; }
  public app.feed.SymbolGroup getGroup() { return group; }
  public void setGroup(app.feed.SymbolGroup group) { this.group = group; }
  public String getPrice() { return price; }
  public void setPrice(String price) { this.price = price; }
  public String getQuantity() { return quantity; }
  public void setQuantity(String quantity) { this.quantity = quantity; }
  public String getCommission() { return commission; }
  public void setCommission(String commission) { this.commission = commission; }
  public Date getDate() { return date; }
  public void setDate(Date date) { this.date = date; }
  public TradeType getType() { return type; }
  public void setType(TradeType type) { this.type = type; }
  public int getTradeId() { return tradeId; }
  public void setTradeId(int tradeId) { this.tradeId = tradeId; }

  @Override
  public String toString() {
    return describe();
  }
}
