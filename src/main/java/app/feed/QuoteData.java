/*
 * A mutable holder for one quote, keeping every field as text exactly as set.
 */
package app.feed;

public class QuoteData {
  /**
   * All fields stay null until their setter is called; nothing here parses numbers, so callers
   * must convert values such as lastTrade, volume or changePercent themselves and handle null.
   */
  private String symbol;
  private String name;
  private String lastTrade;
  private String change;
  private String high;
  private String changePercent;
  private String low;
  private String volume;
  private String feedName;
  private String notes;
  private String timestamp;
  private String currency;

  /**
   * Like the price fields above, these range and ratio values are opaque strings; no check ties
   * dayRange to high and low or yearRange to weekHigh.
   */
  private String weekHigh;
  private String dayRange;
  private String yearRange;
  private String dividend;
  private String eps;
  private String ticker;
  private String dayChange;
  private String peRatio;
  private String exchange;
  private String previousClose;
  private String industry;
  private String sector;
  private String bid;
  private String ask;


  /**
   * open and marketCap are set and read like the others; any formatting such as thousands
   * separators is whatever the caller stored.
   */
  private String open;

  private String marketCap;
  private String weekChangePercent;

  /**
   * Has a setter but no getter in this class, so it can be written here but not read back through
   * an accessor.
   */
  private String updateTime;

  /**
   * Setters store the argument unchanged, including null, empty or unparsable strings, and each
   * call simply overwrites the previous value.
   */
  public void setSymbol(String v){ symbol = v; }
  public void setHigh(String v){ high = v; }
  public void setLow(String v){ low = v; }
  public void setOpen(String v){ open = v; }
  public void setVolume(String v){ volume = v; }
  public void setPreviousClose(String v){ previousClose = v; }
  public void setMarketCap(String v){ marketCap = v; }
  public void setName(String v){ name = v; }
  public void setCurrency(String v){ currency = v; }
  public void setBid(String v){ bid = v; }
  public void setAsk(String v){ ask = v; }
  public void setDayRange(String v){ dayRange = v; }
  public void setYearRange(String v){ yearRange = v; }
  public void setSector(String v){ sector = v; }
  public void setExchange(String v){ exchange = v; }
  public void setTicker(String v){ ticker = v; }
  public void setDividend(String v){ dividend = v; }
  public void setEps(String v){ eps = v; }
  public void setPeRatio(String v){ peRatio = v; }
  public void setDayChange(String v){ dayChange = v; }
  public void setChangePercent(String v){ changePercent = v; }
  public void setFeedName(String v){ feedName = v; }
  public void setWeekHigh(String v){ weekHigh = v; }
  public void setIndustry(String v){ industry = v; }
  public void setTimestamp(String v){ timestamp = v; }
  public void setNotes(String v){ notes = v; }
  public void setUpdateTime(String v){ updateTime = v; }
  public void setLastTrade(String v){ lastTrade = v; }
  public void setChange(String v){ change = v; }

  /**
   * Getters return the stored reference, so an unset field reads as null rather than as an empty
   * string.
   */
  public String getLastTrade(){ return lastTrade; }
  public String getChange(){ return change; }
  public String getSymbol(){ return symbol; }
  public String getHigh(){ return high; }
  public String getLow(){ return low; }
  public String getOpen(){ return open; }
  public String getVolume(){ return volume; }
  public String getPreviousClose(){ return previousClose; }
  public String getMarketCap(){ return marketCap; }
  public String getName(){ return name; }
  public String getCurrency(){ return currency; }
  public String getBid(){ return bid; }
  public String getAsk(){ return ask; }
  public String getDayRange(){ return dayRange; }
  public String getYearRange(){ return yearRange; }
  public String getExchange(){ return exchange; }
  public String getDividend(){ return dividend; }
  public String getEps(){ return eps; }
  public String getPeRatio(){ return peRatio; }
  public String getChangePercent(){ return changePercent; }
  public String getIndustry(){ return industry; }

  public String getTimestamp(){ return timestamp; }
  public String getNotes(){ return notes; }
  public String getSector(){ return sector; }
  public String getTicker(){ return ticker; }
  public String getDayChange(){ return dayChange; }
  public String getFeedName(){ return feedName; }
  public String getWeekHigh(){ return weekHigh; }
  /**
   * weekChangePercent keeps its getter and setter together here; like the rest it holds whatever
   * percentage text the caller supplied.
   */
  public String getWeekChangePercent(){ return weekChangePercent; }
  public void setWeekChangePercent(String v){ weekChangePercent = v; }
}
