/*
 * Downloads a compact price feed for a symbol and turns it into PriceBars, newest first. load
 * picks a history span and bar interval from the range and fills a configurable URL template. It
 * reads header key=value lines up to the TIMEZONE_OFFSET line, then parses each remaining row with
 * parseIntradayRow. Rows starting with "a" carry absolute seconds and reset lastDate. Other rows
 * are interval counts relative to that lastDate, so rows must be read in feed order. Intraday
 * results gain flat filler bars up to the market close, monthly results are folded per month, and
 * the list is then reversed and boundary-marked.
 */
package app.chart.loader;

import android.util.Log;

import app.core.CalendarUtils;
import app.core.DateUtils;
import app.core.NumberUtils;
import app.core.StringLoader;
import app.core.TextScanner;
import app.core.UrlCodec;
import app.feed.AppProperties;
import app.feed.BarRange;
import app.feed.BarSource;
import app.feed.PriceBar;
import app.feed.PriceBars;
import app.feed.Symbol;

import lang.StringArrays;
import app.text.StringUtil;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoogleChartPriceLoader extends BasePriceDataLoader
    implements ChartLoader {
  /**
   * Seconds per row step, taken from the INTERVAL header. It stays 0 when the header is missing.
   */
  private int intervalSeconds;
  /**
   * Anchor date from the latest "a" row; offset rows are measured from it.
   */
  private Date lastDate;
  private int timeOffset;

  /**
   * Returns the tokens and also leaves them in tokenList. The list is cleared on each call, so
   * earlier contents are lost.
   */
  public static String[] splitString(String str, String separatorChars,
      ArrayList tokenList) {
    return splitStringImpl(str, separatorChars, -1, false, tokenList);
  }

  // Splits on the whole separator string, collecting the tokens in the given list
  private static String[] splitStringImpl(String str, String separatorChars,
      int max, boolean preserveAllTokens,
      ArrayList substrings) {
    // The list is cleared before the null and empty checks, so those cases leave it empty.
    substrings.clear();
    if (str == null) {
      return null;
    }
    int len = str.length();
    if (len == 0) {
      return StringArrays.EMPTY;
    }
    // A null or empty separator goes to StringUtil.split, and tokenList is not filled.
    if ((separatorChars == null) || ("".equals(separatorChars)))
    {
      return StringUtil.split(str, separatorChars);
    }

    int sepLen = separatorChars.length();
    int countTokens = 0;
    int start = 0;
    int i = 0;

    // Example with ",": for "a,,b", the comma at 1 yields "a" and start moves to 2. The comma at 2
    // equals start, so with preserveAllTokens false no token is added and start moves to 3. No
    // further comma is found, so "b" is added. Result: [a, b].
    while (i < len) {
      i = str.indexOf(separatorChars, start);
      if (i > -1) {
        if (i > start) {
          countTokens++;
          // Once max tokens are reached, the rest of the string becomes the last token. The -1
          // passed by splitString is never reached.
          if (max == countTokens) {
            i = len;
            substrings.add(str.substring(start));
          } else {
            substrings.add(str.substring(start, i));
            start = i + sepLen;
          }
        }
        else {
          if (preserveAllTokens) {
            countTokens++;
            if (max == countTokens) {
              i = len;
              substrings.add(str.substring(start));
            } else {
              substrings.add("");
            }
          }
          start = i + sepLen;
        }
      } else {
        substrings.add(str.substring(start));
        i = len;
      }
    }

    return (String[])substrings.toArray(new String[0]);
  }

  @Override
  public void load(PriceBars priceBars, Symbol symbol, Date fromDate, BarRange barRange) {
    ArrayList bars = priceBars.getBars();
    // Clearing first means an early return or an exception leaves an empty list rather than stale
    // bars.
    bars.clear();
    try
    {
      // Each load gets a fresh calendar; later steps set its time zone.
      setCalendar(new GregorianCalendar());
      String days = "";
      String intrvl = "";

      // Span and interval seconds per range: day uses 5 years at 86400, week and month use 40
      // years at 604800 (months are folded from weeks below), intraday uses 10 days at 300, and
      // intraday week uses 30 days at 1800.
      if (barRange == BarRange.BarRangeDay) {
        days = "5Y";
        intrvl = "86400";
      } else if ((barRange == BarRange.BarRangeWeek) || (barRange == BarRange.BarRangeMonth))
      {
        days = "40Y";
        intrvl = "604800";
      } else if (barRange == BarRange.BarRangeIntraday) {
        days = "10d";
        intrvl = "300";
      } else if (barRange == BarRange.BarRangeIntradayWeek) {
        days = "30d";
        intrvl = "1800";
      }

      SimpleDateFormat fmt = new SimpleDateFormat();
      fmt.setTimeZone(symbol.getMarketSession().getTimeZone());
      fmt.applyPattern("MMM+d,+yyyy");

      // The template is configurable. Its placeholders are filled in order with symbol, exchange
      // parameter, interval, period and timestamp.
      String baseUrl = AppProperties.getStringOrDefault("gChartHist.url", 
          "http://www.google.com/finance/getprices?q=%s%s&i=%s&p=%s&f=d,c,v,o,h,l&df=cpct&auto=1&ts=%s");

      String symchk = symbol.getUrlKey();
      List symparts = Arrays.asList(StringUtil.split(symchk, ":"));

      String divchk = "";
      int ts = (int)new Date().getTime();

      String sym = "";
      // Plain tickers send the root symbol. A key like "X:Y" sends Y as the symbol and X as the
      // exchange parameter, both URL-encoded. Any other key falls back to the root symbol.
      if (symbol.isPlainTicker()) {
        sym = symbol.getRootSymbol();
      } else if (symparts.size() > 1)
      {
        sym = UrlCodec.encode((String)symparts.get(1), "UTF-8");
        divchk = String.format("&x=%s", UrlCodec.encode((String)symparts.get(0), "UTF-8")); } else {
        sym = symbol.getRootSymbol();
      }
      String url = String.format(baseUrl, new Object[] { sym, divchk, intrvl, days, new Integer(ts) });

      URL u = new URL(url);

      String feed = null;
      int repeat = 0;
      while (repeat < 1) {
        repeat++;
        feed = StringLoader.loadStringCoalesced(u);
        if (feed != null) break;
      }

      // If the bars were marked finished during the download, the result is discarded and bars
      // stay empty.
      if (priceBars.getFinished()) {
        return;
      }

      // An empty response or one that starts like an HTML or XML page counts as no data. Only the
      // source is set.
      if ((feed == null) || (feed.length() == 0) || (feed.startsWith("<!doctype html public")) || 
          (feed.startsWith("<?")))
      {
        priceBars.setSource(symbol.getSymbolCode());
      } else {
        SimpleDateFormat sdfTimeZone = new SimpleDateFormat();
        sdfTimeZone.setTimeZone(symbol.getMarketSession().getTimeZone());
        sdfTimeZone.applyPattern("d-MM-yy");

        TextScanner tsanner = new TextScanner(feed);
        Map keyVals = new HashMap(10);
        int lastPos = 0;
        // Header lines fill keyVals. On the TIMEZONE_OFFSET line, the scanner rewinds to that
        // line's start (lastPos) so parseIntradayRow reads it and stores the offset. If that line
        // never appears, the whole feed is read as header and no rows are parsed.
        while (tsanner.isAtEnd() == false) {
          String line = tsanner.readUntil("\n");
          if (line.startsWith("TIMEZONE_OFFSET")) {
            tsanner.setPosition(lastPos);
            break;
          }
          lastPos = tsanner.getPosition();
          List keyValParts = Arrays.asList(StringUtil.split(line, "="));
          if (keyValParts.size() == 2) {
            keyVals.put((String)keyValParts.get(0), (String)keyValParts.get(1));
          }
        }
        // Hours and minutes for the close check are read in exchange time.
        getCalendar().setTimeZone(symbol.getMarketSession().getTimeZone());
        int closeMinute = 0;
        // Minutes after midnight. If it is missing, it stays 0, and no filler bars are made
        // because no time is before minute 0.
        String closeVal = (String)keyVals.get("MARKET_CLOSE_MINUTE");
        if (closeVal != null) {
          closeMinute = NumberUtils.parseInt(closeVal);
        }
        String intervalVal = (String)keyVals.get("INTERVAL");
        setIntervalSeconds((intervalVal != null) && (intervalVal.length() > 0) ? NumberUtils.parseInt(intervalVal) : 0);

        ArrayList tokenList = new ArrayList();
        // Blank and offset rows come back as null and are skipped.
        while (tsanner.isAtEnd() == false) {
          PriceBar pbar = parseIntradayRow(tsanner, symbol, barRange, tokenList);
          if (pbar != null) {
            bars.add(pbar);
          }
        }

        boolean intradayBars = (barRange == BarRange.BarRangeIntraday) || (barRange == BarRange.BarRangeIntradayWeek);

        // Between consecutive bars, flat bars at the requested interval (intrvl, not the feed's
        // INTERVAL) are inserted while the slot is before the next bar and before the close.
        // Example: 300 s interval, close 960 (16:00), previous bar 15:50, next bar the next
        // morning. The slot 15:55 (955 < 960) is filled, and 16:00 stops the loop, so one filler
        // is added.
        if (intradayBars) {
          // Fill gaps between bars with flat bars until market close
          ArrayList fillBars = new ArrayList();
          PriceBar prevBar = null;
          int diff = NumberUtils.parseInt(intrvl);
          for (Iterator iterator = bars.iterator(); iterator.hasNext(); )
          {
            PriceBar pbar = (PriceBar)iterator.next();

            if (prevBar != null) {
              Date nextDate = new Date(prevBar.getDate().getTime() + diff * 1000L);
              Calendar nextCal = (Calendar)CalendarUtils.calendarAt(getCalendar(), nextDate);
              boolean withinDay = nextCal.get(Calendar.HOUR_OF_DAY) * 60 + nextCal.get(Calendar.MINUTE) < closeMinute;
              while ((withinDay) && (nextDate.before(pbar.getDate())) && (!nextDate.equals(pbar.getDate())))
              {
                PriceBar fillBar = new PriceBar();
                fillBar.setDate(nextDate);
                // Filler bars repeat the previous close for all four prices and have zero volume,
                // so the chart shows a flat line.
                fillBar.setOpen(prevBar.getClose());
                fillBar.setHigh(prevBar.getClose());
                fillBar.setLow(prevBar.getClose());
                fillBar.setClose(prevBar.getClose());
                fillBar.setVolume(0L);
                nextDate = new Date(nextDate.getTime() + diff * 1000L);
                nextCal = (Calendar)CalendarUtils.calendarAt(getCalendar(), nextDate);
                withinDay = nextCal.get(Calendar.HOUR_OF_DAY) * 60 + nextCal.get(Calendar.MINUTE) < closeMinute;
                fillBars.add(fillBar);
              }
            }
            fillBars.add(pbar);
            prevBar = pbar;
          }

          bars.clear();
          bars.addAll(fillBars);

          // Reversal puts the newest bar first before the boundaries are marked.
          Collections.reverse(bars);
          markIntradayBoundaries(priceBars);
        } else {
          // The list is still oldest first here. The first weekly bar of a month is reused as the
          // month bar, keeping its open. Later weeks move its date and close forward, add volume
          // and widen high and low. Months are compared by month only.
          if (barRange == BarRange.BarRangeMonth) {
            ArrayList monthBars = new ArrayList();

            PriceBar monthBar = null;
            Calendar curDate = null; for (Iterator iterator = bars.iterator(); iterator.hasNext(); ) { PriceBar pbar = (PriceBar)iterator.next();
              Calendar pbarDate = CalendarUtils.calendarAt(getCalendar(), pbar.getDate());

              if ((curDate != null) && (pbarDate.get(Calendar.MONTH) + 1 == curDate.get(Calendar.MONTH) + 1))
              {
                monthBar.setDate(pbar.getDate());
                monthBar.setClose(pbar.getClose());
                monthBar.setVolume(monthBar.getVolume() + pbar.getVolume());
                if (monthBar.getHigh() < pbar.getHigh()) monthBar.setHigh(pbar.getHigh());
                if (monthBar.getLow() > pbar.getLow()) monthBar.setLow(pbar.getLow());
              } else {
                monthBars.add(pbar);
                monthBar = pbar;
              }
              curDate = pbarDate;
            }

            bars.clear();
            bars.addAll(monthBars);
          }

          // updateFirstBar needs the newest bar at index 0 to merge the live quote.
          Collections.reverse(bars);
          updateFirstBar(symbol, barRange, bars);

          markDailyBoundaries(priceBars);
        }
      }

      // Partial is set only when at least one bar was built.
      if (bars.size() > 0)
      {
        priceBars.setPartial(true);
      }
    } catch (Exception ex) {
      // Any failure is logged, and bars keep whatever was added before it.
      Log.e("STD", "Error loding google chart prices", ex);
    }
  }

  /**
   * Turns one feed line into a bar, or returns null for the TIMEZONE_OFFSET line and blank lines.
   * Data columns are read as index 0 date or offset, 1 close, 2 high, 3 low, 4 open and 5 volume.
   */
  public PriceBar parseIntradayRow(TextScanner txtScan, Symbol symbol, BarRange barRange, ArrayList tokenList)
  {
    PriceBar pbar = new PriceBar();

    String line = txtScan.readUntil("\n");
    List words;
    if (line.startsWith("TIMEZONE_OFFSET")) {
      words = Arrays.asList(splitString(line, "=", tokenList));
      setTimeOffset(words.size() == 2 ? NumberUtils.parseInt((String)words.get(1)) : 0);
      return null;
    }if (StringUtil.isBlank(line)) {
      return null;
    }
    words = Arrays.asList(splitString(line, ",", tokenList));
    Date date;
    // "a" rows hold absolute seconds after the letter, shifted back by bsecs. Example: a 09:30 to
    // 16:00 session gives marketOpenSecs = 57600 - 34200 = 23400. Day range subtracts 23400, a
    // range at or past week subtracts 23400 + 432000 = 455400, and intraday ranges subtract
    // nothing.
    if (line.startsWith("a")) {
      int secs = NumberUtils.parseInt(((String)words.get(0)).substring(1));
      BarSource ms = symbol.getMarketSession();
      long marketOpenSecs = ms.getCloseHour() * 3600 + ms.getCloseMinute() * 60 - (ms.getOpenHour() * 3600 + ms.getOpenMinute() * 60);

      long bsecs = marketOpenSecs;
      if (barRange.getOrdinal() >= BarRange.BarRangeWeek.getOrdinal())
      {
        bsecs += 432000L;
      } else if ((barRange == BarRange.BarRangeIntraday) || (barRange == BarRange.BarRangeIntradayWeek))
      {
        bsecs = 0L;
      }

      date = DateUtils.secondsToDate(secs - bsecs);
      setLastDate(date);
    } else {
      words = Arrays.asList(splitString(line, ",", tokenList));
      int secs = NumberUtils.parseInt((String)words.get(0));
      // Offset rows give a count of intervals from lastDate. Example: count 3 with INTERVAL 300
      // gives 900 seconds, measured from the latest "a" row.
      date = DateUtils.secondsSince(secs * getIntervalSeconds(), getLastDate());
    }

    double price = NumberUtils.parseDouble((String)words.get(1));
    double high = NumberUtils.parseDouble((String)words.get(2));
    double low = NumberUtils.parseDouble((String)words.get(3));
    double open = NumberUtils.parseDouble((String)words.get(4));
    long volume = NumberUtils.parseInt((String)words.get(5));

    // With a positive close, a zero high, low or open takes the close. Example: close 10.5 and
    // high 0 give high 10.5.
    if (price > 0.0D) {
      if (high == 0.0D) high = price;
      if (low == 0.0D) low = price;
      if (open == 0.0D) open = price;
    }
    pbar.setDate(date);
    pbar.setOpen(open);
    pbar.setHigh(high);
    pbar.setLow(low);
    pbar.setClose(price);
    pbar.setVolume(volume);
    return pbar;
  }

  public int getIntervalSeconds() {
    return this.intervalSeconds;
  }
  public Date getLastDate() {
    return this.lastDate;
  }
  public void setIntervalSeconds(int intervalSeconds) {
    this.intervalSeconds = intervalSeconds;
  }
  public void setLastDate(Date lastDate) {
    this.lastDate = lastDate;
  }
  public void setTimeOffset(int timeOffset) {
    this.timeOffset = timeOffset;
  }
}
