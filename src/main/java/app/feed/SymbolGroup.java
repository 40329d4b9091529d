/*
 * Models a named watch group: an ordered list of symbol codes plus a set of the same codes for
 * fast membership checks, stored as one row of the SQLite symbolgroup table with the list as JSON.
 * Codes resolve to Symbol objects through WatchlistStore, and each Symbol's per-group trade record
 * from getSymbolTradesFor(this) feeds the totals, percentages and colors. Every mutator edits list
 * and set together and clears the cached label. The two static formatters are shared by all groups
 * and locked while their digit settings change.
 */
package app.feed;

import android.graphics.Color;

import app.core.JsonConverter;

import app.data2.ColorResources;

import app.format.NumberFormats;


import app.text.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SymbolGroup {
  private int groupId;
  private String name;
  /**
   * Order matters and duplicates are allowed; symbolSet must always hold exactly the distinct
   * codes found here.
   */
  private ArrayList symbols;
  private HashSet symbolSet;

  /**
   * Shared across instances and threads, so formatNumber locks it before changing its fraction
   * digits.
   */
  private static DecimalFormat countFormat = new DecimalFormat("#,###");
  private static DecimalFormat percentFormat = NumberFormats.getPercentFormat();

  private int seqNo;
  private String symbolsLabel;

  public SymbolGroup() {
    setSymbols(new ArrayList(10));
    setSymbolSet(new HashSet(10));
    // A new group starts with groupId 0 and seqNo -1; save treats any groupId not above 0 as
    // unsaved.
    setSeqNo(-1);
  }

  public static void deleteGroups(List groups) {
    if (groups.size() == 0) {
      return;
    }

    // Ids are joined into the SQL text itself, e.g. groups 3 and 7 give "IN (3,7)"; being ints,
    // only numbers and commas enter the statement.
    ArrayList idList = new ArrayList(groups.size());

    for(SymbolGroup info: (List<SymbolGroup>) groups){
      idList.add(new Integer(info.getGroupId()));
    }

    String ids = StringUtil.join(idList, ",");
    synchronized (DatabaseHolder.getDatabase()) {
      DatabaseHolder.getDatabaseWrapper().execute2(String.format("DELETE FROM symbolgroup WHERE groupid IN (%s)", ids));
    }
  }

  public void save() {
    // A positive id means the row exists, so INSERT OR REPLACE overwrites it by groupid; otherwise
    // the returned row id, cast to int, becomes this group's id, so the next save replaces the
    // row.
    if (getGroupId() > 0) {
      synchronized (DatabaseHolder.getDatabase()) {
        DatabaseHolder.getDatabaseWrapper().execute2("INSERT OR REPLACE INTO symbolgroup (name,symbolorder,seqno,groupid) VALUES (?,?,?,?)",
          getName(), getSymbolsCsv(), new Integer(getSeqNo()), new Integer(getGroupId()));
      } // end synch
    }
    else {
      synchronized (DatabaseHolder.getDatabase()) {
        setGroupId((int) DatabaseProvider.getInstance().getSqlDb().insert("insert into symbolgroup (name,symbolorder,seqno) values (?,?,?)"
        , getName(), getSymbolsCsv(), getSeqNo()));
      } // end synch
    }
  }

  public void setGroupId(int groupId) {
    this.groupId = groupId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setSeqNo(int seqNo) {
    this.seqNo = seqNo;
  }

  public void setSymbolsLabel(String symbolsLabel) {
    this.symbolsLabel = symbolsLabel;
  }

  public void setSymbolSet(HashSet symbolSet) {
    this.symbolSet = symbolSet;
  }

  public void setSymbols(ArrayList symbols) {
    this.symbols = symbols;
  }

  public String getSymbolsLabel() {
    // Built lazily and cached: codes X and Y give "X, Y", an empty list gives "No Symbols";
    // mutators reset it to null to force a rebuild.
    if (symbolsLabel == null) {
      StringBuilder sb = new StringBuilder();

      for(String s: (ArrayList<String>) symbols){
        if (sb.length() != 0) {
          sb.append(", ");
        }

        sb.append(s);
      }

      setSymbolsLabel(new String(sb));
      if (symbolsLabel.length() == 0) {
        setSymbolsLabel("No Symbols");
      }
    }

    return symbolsLabel;		
  }

  public Symbol getSymbolAt(int row) {
    ArrayList symbolList = getSymbols();

    // Out-of-range rows return null, and WatchlistStore may also return null for an unknown code,
    // so callers must check.
    if (row < 0 || row >= symbolList.size()) {
      return null;
    }
    else {
      String unadjusted = (String) symbolList.get(row);
      return WatchlistStore.getInstance().findSymbol(unadjusted);
    }
  }

  public String getSymbolsCsv() {
    return JsonConverter.serialize(getSymbols());
  }
  
  /**
   * Keeps only symbols whose trade record in this group has at least one open long or short lot.
   */
  public HashSet getSymbolsWithData() {
    ArrayList objects = getSymbolObjects();

    HashSet symbols = new HashSet();
    
    for (Iterator i = objects.iterator(); i.hasNext();) {
      Symbol info = (Symbol) i.next();
      app.ui2.SymbolGroup sti = info.getSymbolTradesFor(this);			
      if ( sti!= null) {
        if (sti.getLongLots().getOpenLots().size() > 0 
        || sti.getShortLots().getOpenLots().size() > 0) {
          symbols.add(info);
        }
      }
    }

    return symbols;
  }

  public int getChangeColor() {
    ArrayList objects = getSymbolObjects();
    double cost = 0;
    int longs = 0;
    int shorts = 0;

    for(Symbol info: (ArrayList<Symbol>) objects){
      app.ui2.SymbolGroup sti = info.getSymbolTradesFor(this);			
      if (sti != null) {
        longs += sti.getLongLots().getOpenLots().size();			
        shorts += sti.getShortLots().getOpenLots().size();			
        if (sti.getLongLots().getOpenLots().size() > 0 
        || sti.getShortLots().getOpenLots().size() > 0)	{
          cost += sti.getLongLots().getCostBasis();
          cost += sti.getShortLots().getCostBasis();
        }
      }
    }

    // No open lot anywhere gives black; otherwise the color follows the sign of the summed cost
    // basis through colorFor.
    if (longs == 0 && shorts == 0) {
      return Color.BLACK;
    }

    return colorFor(cost);
  }

  public String getChangePercentText() {
    ArrayList objects = getSymbolObjects();
    double pl = 0;
    double basis = 0;
    int longs = 0;
    int shorts = 0;

    for (Iterator i = objects.iterator(); i.hasNext();) {
      Symbol info = (Symbol) i.next();
      app.ui2.SymbolGroup sti = info.getSymbolTradesFor(this);			
      if (sti != null) {
        pl += sti.getLongLots().getDailyPl();
        pl += sti.getShortLots().getDailyPl();

        longs += sti.getLongLots().getOpenLots().size();			
        shorts += sti.getShortLots().getOpenLots().size();			

        if (sti.getLongLots().getOpenLots().size() > 0 
        || sti.getShortLots().getOpenLots().size() > 0) {
          basis += sti.getLongLots().getCostBasis();
          basis += sti.getShortLots().getCostBasis();
        }
      }
    }

    // Returns "-" when the group holds no open lot at all, before any division.
    if (longs == 0 && shorts == 0) {
      return "-";
    }

    // Daily P/L is summed for every symbol with a trade record, basis only for those with open
    // lots; pl 50 over basis 1000 passes 5 as the percentage. Double division makes a zero basis
    // give infinity or NaN, not an exception.
    return formatChange(pl, pl/basis * 100);
  }


  public void addSymbol(Symbol symbol) {
    getSymbols().add(symbol.getSymbolCode());
    getSymbolSet().add(symbol.getSymbolCode());
    setSymbolsLabel(null);		
  }
  
  public void addSymbolName(String symbolName) {
    getSymbols().add(symbolName);
    getSymbolSet().add(symbolName);
    setSymbolsLabel(null);		
  }

  public int getSymbolCount() {
    return symbols.size();
  }

  @Override
  public Object clone() {
    // Copies list and set into new collections so edits to the clone never reach this group; the
    // label is rebuilt on demand.
    SymbolGroup clone = new SymbolGroup();

    clone.setGroupId(getGroupId());
    clone.setName(getName());
    clone.setSymbols((ArrayList) new ArrayList(getSymbols()));
    clone.setSymbolSet((HashSet) new HashSet(getSymbolSet()));
    clone.setSeqNo(getSeqNo());

    return clone;
  }

  /**
   * Magnitudes above 1000 drop decimals and smaller ones keep up to two, e.g. 1500.4 gives "1,500"
   * and 12.5 gives "12.5".
   */
  public String formatNumber(double v) {
    synchronized (countFormat) {
      countFormat.setMaximumFractionDigits(Math.abs(v) > 1000 ? 0 : 2);
      return countFormat.format(new Double(v));
    }
  }

  @Override
  public boolean equals(Object o) {
    // Compares id, name (null-safe) and the set of codes, so symbol order and duplicates do not
    // affect equality; hashCode uses only the id, which equal groups always share.
    if (o instanceof SymbolGroup) {
      
      SymbolGroup cli = (SymbolGroup) o;

      int groupId = cli.getGroupId();
      if (getGroupId() == groupId 
      && (getName() == null ? cli.getName() == null : getName().equals(cli.getName()))
      && getSymbolSet().equals(cli.getSymbolSet())) {
        return true;
      }
    }

    return false;
  }

  @Override
  public int hashCode() {
    return getGroupId();
  }

  /**
   * Callers pass a P/L amount as the first argument; its sign adds the "+" prefix, and zero
   * returns "-" after both formatters ran. The percentage keeps two decimals up to magnitude 10
   * and none above.
   */
  public String formatChange(double basis, double pct) {
    String formattedPct;

    String dollar = formatNumber(basis);

    synchronized (percentFormat) {
      percentFormat.setMaximumFractionDigits(Math.abs(pct) > 10 ? 0 : 2);
      formattedPct = percentFormat.format(new Double(pct));
    }

    if (basis == 0) {
      return "-";
    }

    return (basis > 0 ? "+" : "") + dollar + " ("	+ formattedPct + "%)";
  }

  /**
   * Zero maps to dark gray, gains to the secondary resource color and losses to the primary one.
   */
  public int colorFor(double pl) {
    if (pl == 0) {
      return Color.DKGRAY;
    }

    if (pl > 0) {
      return ColorResources.getSecondaryColor();
    }

    return ColorResources.getPrimaryColor();
  }

  public int getGroupId() {
    return groupId;
  }

  /**
   * Returns a new set, so callers can change it without touching the group.
   */
  public Set getSymbolSetCopy() {
    return new HashSet(getSymbolSet());
  }
  
  public String getName() {
    return name;
  }

  public int getSeqNo() {
    return seqNo;
  }

  public HashSet getSymbolSet() {
    return symbolSet;
  }

  public ArrayList getSymbols() {
    return symbols;
  }
  
  public boolean containsSymbol(String symbolName) {
    return getSymbolSet().contains(symbolName);
  }

  public boolean hasPendingAlert() {
    // Unresolved codes are skipped; the first symbol with trades for this group ends the scan.
    for(Symbol info : (ArrayList<Symbol>)getSymbolObjects()){
      if (info.hasTradesFor(this)) {
        return true;
      }
    }

    return false;
  }

  public int indexOfSymbol(String symbolCode) {
    return getSymbols().indexOf(symbolCode);
  }

  /**
   * row must lie between 0 and the list size, or ArrayList throws IndexOutOfBoundsException.
   */
  public void insertSymbol(Symbol symbol, int row) {
    getSymbols().add(row, symbol.getSymbolCode());
    getSymbolSet().add(symbol.getSymbolCode());
    setSymbolsLabel(null);		
  }

  public boolean isActiveGroup() {
    SymbolGroupManager wds = SymbolGroupManager.getInstance();
    // Matches by group id and is false when there is no manager or no current group.
    return wds != null && wds.getCurrentGroup() != null &&
      getGroupId() == wds.getCurrentGroup().getGroupId();
  }

  public void addSymbols(List v) {
    // Each element is cast to String, so a non-string fails with ClassCastException after earlier
    // codes were already added and before the label is cleared.
    for(String s : (List<String>) v) {
      getSymbols().add(s);
      getSymbolSet().add(s);
    }

    setSymbolsLabel(null);
  }

  /**
   * Expects a JSON array of strings, such as the text getSymbolsCsv writes.
   */
  public void addSymbolsFromJson(String json){
    List list = (List) JsonConverter.deserialize(json);
    addSymbols(list);
  }

  public String getTotalChangeText() {
    ArrayList objects = getSymbolObjects();
    double pl = 0;
    for(Symbol info: (ArrayList<Symbol>) objects){
      app.ui2.SymbolGroup sti = info.getSymbolTradesFor(this);
      if (sti != null) {
        pl += sti.getLongLots().getPlAtPrice(info.getPrice());
        pl += sti.getShortLots().getPlAtPrice(info.getPrice());
      }
    }

    // Long plus short P/L at current prices, formatted without a sign prefix or percentage.
    return formatNumber(pl);
  }

  public void replaceSymbol(String symbolCode, String withCode) {
    int row = getSymbols().indexOf(symbolCode);

    if (row != -1) {
      getSymbols().remove(row);
      getSymbols().add(row, withCode);

      // Only the first occurrence is replaced, and the old code leaves the set only if no copy
      // remains: [A,B,A] with A replaced by C becomes [C,B,A] and A stays in the set.
      if (!getSymbols().contains(symbolCode)) {
        getSymbolSet().remove(symbolCode);
      }
      getSymbolSet().add(withCode);
    }

    setSymbolsLabel(null);
  }

  public ArrayList getSymbolObjects() {
    ArrayList v = new ArrayList(10);

    // Unresolved codes are dropped, so the result can be shorter than the code list and its
    // indices need not match list rows.
    for (int i = 0; i < getSymbolCount(); i++) {
      Symbol info = getSymbolAt(i);
      if (info != null) {
        v.add(info);
      }
    }

    return v;
  }

  public void removeSymbol(String symbolCode) {
    int row = getSymbols().indexOf(symbolCode);

    if (row != -1) {
      getSymbols().remove(row);
      // Removes the first occurrence only; the set keeps the code while a duplicate is still
      // listed.
      if (!getSymbols().contains(symbolCode)) {
        getSymbolSet().remove(symbolCode);
      }
    }

    setSymbolsLabel(null);
  }

  public String getChangeText() {
    ArrayList objects = getSymbolObjects();
    double pl = 0;
    double value = 0;

    for(Symbol info: (ArrayList<Symbol>) objects){
      app.ui2.SymbolGroup sti = info.getSymbolTradesFor(this);
      if (sti != null) {
        pl += sti.getLongLots().getTotalPlAt(info.getPrice());
        pl += sti.getShortLots().getTotalPlAt(info.getPrice());

        // The percentage base adds market value and cost basis of both sides; with no trade
        // records pl stays 0 and formatChange returns "-".
        value += sti.getLongLots().getMarketValue(info.getPrice());
        value += sti.getLongLots().getCostBasis();

        value += sti.getShortLots().getMarketValue(info.getPrice());
        value += sti.getShortLots().getCostBasis();
      }
    }

    return formatChange(pl, pl / value * 100);
  }

  /**
   * Colors by total long and short P/L at current prices, unlike getChangeColor, which uses cost
   * basis.
   */
  public int getTotalChangeColor() {
    double pl = 0;
    for(Symbol info: (ArrayList<Symbol>) getSymbolObjects()){
      app.ui2.SymbolGroup sti = info.getSymbolTradesFor(this);
      if (sti != null) {
        pl += sti.getLongLots().getTotalPlAt(info.getPrice());
        pl += sti.getShortLots().getTotalPlAt(info.getPrice());
      }
    }

    return colorFor(pl);
  }
}
