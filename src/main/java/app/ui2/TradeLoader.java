/*
 * Reads trade rows from the SQLite database and turns them into Trade objects. readAllTrades
 * returns a flat list, while loadGroups builds one SymbolGroup per symbol and group id, runs
 * applyTrades on each, and stores the resulting map on the Symbol through setGroupTrades. Both
 * hold the database object's lock for the whole read and close the result set in a finally block.
 * One shared instance is created lazily.
 */
package app.ui2;

import app.feed.AppProperties;
import app.feed.DatabaseHolder;
import app.feed.SymbolGroupManager;
import app.feed.Symbol;
import app.feed.WatchlistStore;

import db.sqlite.SqliteResultSet;
import db.sqlite.SqliteWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TradeLoader 
{
  private static TradeLoader instance ;
  
  /**
   * Creates the instance under the class lock, so concurrent first calls get the same object.
   */
  public static TradeLoader getInstance () {
    synchronized (TradeLoader.class) {
      if (instance == null) {
        instance = new TradeLoader();
      }
    }
    return instance;
  }
  
  /**
   * Loads every watchlist symbol. The loadAllTrades.sql property can replace the SQL, which must
   * keep rows ordered by symbol, then group, then date.
   */
  public void loadAllTrades () {
    List symbols = WatchlistStore.getInstance().getAll();
    
    loadGroups(symbols, new TradeQuery() {
      @Override
      public SqliteResultSet query(SqliteWrapper db) {
        String sql = AppProperties.getStringOrDefault("loadAllTrades.sql", "select tradeid,groupid,date,type,quantity,price,commission,symbolid from trade order by symbolid, groupid, date");
        SqliteResultSet rs = db.query(sql); 
        
        return rs;
      }
    });
  }
  
  /**
   * Flat list with no grouping or lot matching. Rows for symbols outside the watchlist get a null
   * symbol, and a stored type outside TradeType's range makes values()[type] throw.
   */
  public List readAllTrades () {
    List results = new ArrayList();
    List symbols = WatchlistStore.getInstance().getAll();
    HashMap symMap = new HashMap();
    Iterator it = symbols.iterator();
    
    while (it.hasNext()) {
      Symbol sym = (Symbol)it.next();
      symMap.put(new Integer(sym.getRowId()), sym);
    }
    
    synchronized (DatabaseHolder.getDatabase()) {
      SqliteWrapper db = DatabaseHolder.getDatabaseWrapper();
      SqliteResultSet rs = db.query("select tradeid,groupid,date,type,quantity,price,commission,symbolid from trade order by symbolid, date");
      try {
      
      while (rs.next()) {
        int groupId = rs.getInt("groupid");
        int symbolId = rs.getInt("symbolId");
        Integer intKey = new Integer(symbolId);
        Symbol symbol = (Symbol)symMap.get(intKey);
        Date date = rs.getDate("date");
        int type = rs.getInt("type");
        String quantity = rs.getString("quantity");
        String price = rs.getString("price");
        String commission = rs.getString("commission");
        int tradeId = rs.getInt("tradeid");
        Trade trade = new Trade();
        
        trade.setSymbol(symbol);
        trade.setPrice(price);
        trade.setQuantity(quantity);
        trade.setCommission(commission);
        trade.setDate(date);
        trade.setType(TradeType.values()[type]);
        trade.setSymbol(symbol);
        trade.setGroup(SymbolGroupManager.getInstance().findGroupById(groupId));
        trade.setTradeId(tradeId);
        
        results.add(trade);
      }
      
      } finally {
        rs.close();
      }
    }
    
    return results;
  }
  
  /**
   * symMap resolves row ids to Symbol objects. rmMap starts with the same symbols and loses each
   * one that has a row, so whatever remains had no trades.
   */
  public void loadGroups (List symbols, TradeQuery query) {
    HashMap symMap = new HashMap();
    HashMap rmMap = new HashMap();
    Iterator it = symbols.iterator();
    
    while (it.hasNext()) {
      Symbol sym = (Symbol)it.next();
      symMap.put(new Integer(sym.getRowId()), sym);
      rmMap.put(new Integer(sym.getRowId()), sym);
    }
    
    synchronized (DatabaseHolder.getDatabase()) {
      SqliteWrapper db = DatabaseHolder.getDatabaseWrapper();
      SqliteResultSet rs = query.query(db);
      try {
      Symbol prevSymbol = null, symbol = null;
      SymbolGroup symGroup = null;
      int symGroupId = 0;
      HashMap groupTrades = null;
      
      // Rows come ordered by symbol; a symbol's groups are applied once the next symbol starts.
      while (rs.next()) {
        int groupId = rs.getInt("groupid");
        int symbolId = rs.getInt("symbolId");
        Integer intKey = new Integer(symbolId);
        symbol = (Symbol)symMap.get(intKey);
        
        // Rows for symbols not passed in are skipped.
        if (symbol == null) {
          continue;
        } else {
          rmMap.remove(intKey);
        }
        
        // Identity comparison works because symMap returns the same Symbol instance for a given
        // id.
        boolean newSymbol = (symbol != prevSymbol);
    
        // When the symbol changes, the previous symbol's groups are applied and stored on it
        // before a fresh map starts for the new symbol.
        if (newSymbol) {
          if (prevSymbol != null) {
            Iterator it2 = groupTrades.values().iterator();
            
            while (it2.hasNext()) {
              SymbolGroup symGroup2 = (SymbolGroup)it2.next();
              
              symGroup2.applyTrades();
            }
            
            prevSymbol.setGroupTrades(groupTrades);
          }
          
          groupTrades = new HashMap();
        }
        
        // A new SymbolGroup starts whenever the group id changes, so rows must be contiguous by
        // group within a symbol; a repeated id later on would replace the earlier group in the
        // map. Example: rows (s1,g1), (s1,g1), (s1,g2), (s2,g1) give s1 two groups, applied when
        // the s2 row arrives.
        if (newSymbol || symGroup == null || symGroupId != groupId) {
          symGroup = new SymbolGroup();
          symGroupId = groupId;
          symGroup.setGroup(SymbolGroupManager.getInstance().findGroupById(groupId));
          symGroup.setSymbol(symbol);
          groupTrades.put(new Integer(groupId), symGroup);
        }
        
        Date date = rs.getDate("date");
        int type = rs.getInt("type");
        String quantity = rs.getString("quantity");
        String price = rs.getString("price");
        String commission = rs.getString("commission");
        int tradeId = rs.getInt("tradeid");
        Trade trade = new Trade();
        
        trade.setSymbol(symbol);
        trade.setPrice(price);
        trade.setQuantity(quantity);
        trade.setCommission(commission);
        trade.setDate(date);
        trade.setType(TradeType.values()[type]);
        trade.setSymbol(symbol);
        trade.setGroup(symGroup.getGroup());
        trade.setTradeId(tradeId);
        
        // Trades keep the query's date order, and sortTrades is not called here.
        symGroup.getTrades().add(trade);
        prevSymbol = symbol;
      }
      
      // Flushes the last symbol, which no later row triggered.
      if (prevSymbol != null) {
        Iterator it2 = groupTrades.values().iterator();
        
        while (it2.hasNext()) {
          SymbolGroup symGroup2 = (SymbolGroup)it2.next();
          
          symGroup2.applyTrades();
        }
        
        prevSymbol.setGroupTrades(groupTrades);
      }
      
      // Symbols with no rows get an empty map, which replaces any earlier groups.
      it = rmMap.values().iterator();
      
      while (it.hasNext()) {
        Symbol sym = (Symbol)it.next();
        
        sym.setGroupTrades(new HashMap());
      }
      
      } finally {
        rs.close();
      }
    }
  }
}
