package app.ui2;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.JsonConverter;
import app.core.NumberUtils;
import app.feed.DatabaseHolder;
import app.feed.Symbol;
import db.sqlite.SqliteWrapper;
import json.Jsonable;

/**
 * One buy, sell, short or cover of a symbol within a group; a row of the trade table. Quantity,
 * price and commission are kept as the strings the user typed.
 */
public class Trade implements Jsonable {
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
    return part(NumberUtils.parseDouble(quantity) - qty);
  }

  private Trade part(double qty) {
    Trade t = copy();
    double total = NumberUtils.parseDouble(quantity);
    t.quantity = Double.toString(qty);
    if (total != 0) {
      t.commission = Double.toString(NumberUtils.parseDouble(commission) * qty / total);
    }
    return t;
  }

  /**
   * Blank numbers become "0" so the lot arithmetic can read them, and a trade not yet stored gets
   * its row (SymbolGroup.addTrade calls this; removeTrade's detach deletes the row again).
   */
  public void normalize() {
    if (price == null || price.trim().length() == 0) price = "0";
    if (quantity == null || quantity.trim().length() == 0) quantity = "0";
    if (commission == null || commission.trim().length() == 0) commission = "0";
    if (tradeId < 0) save();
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

  /** The cloud-sync form: symbol code, group id, date in ms, type ordinal and the three numbers. */
  public Map toMap() {
    HashMap m = new HashMap();
    m.put("symbol", symbol != null ? symbol.getSymbolCode() : null);
    m.put("groupid", group != null ? group.getGroupId() : 0);
    m.put("date", date != null ? date.getTime() : 0L);
    m.put("type", type.ordinal());
    m.put("quantity", quantity);
    m.put("price", price);
    m.put("commission", commission);
    return m;
  }

  /** Reads the fields written by toMap; symbol and group are set by the caller. */
  public void load(Map m) {
    date = new Date(NumberUtils.toLong((Number) m.get("date")));
    type = TradeType.values()[NumberUtils.toInt((Number) m.get("type"))];
    quantity = (String) m.get("quantity");
    price = (String) m.get("price");
    commission = (String) m.get("commission");
  }

  @Override
  public String toJson() {
    return JsonConverter.serialize(toMap());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Trade && toMap().equals(((Trade) o).toMap());
  }

  @Override
  public int hashCode() {
    return toMap().hashCode();
  }

  @Override
  public String toString() {
    return describe();
  }
}
