/*
 * Builds and adjusts price-bar lists for the chart loaders. It can fold finer bars into week or
 * month groups, splice the symbol's live quote into the bar list, and record boundary indexes into
 * the index lists of PriceBars. setCalendar must run before any method that calls getCalendar, and
 * updateFirstBar also changes that calendar's time zone, which later calls then see. The marking
 * walks compare each bar with the calendar returned for the bar before it. They record i - 1, the
 * last index before a change, and the calendar they return becomes the next curDate.
 * updateFirstBar treats index 0 as the newest bar.
 */
package app.chart.loader;

import android.util.Log;

import app.core.CalendarUtils;
import app.core.CollectionUtils;
import app.core.NumberUtils;
import app.feed.BarRange;
import app.feed.BarSource;
import app.feed.PriceBar;
import app.feed.PriceBars;
import app.feed.Symbol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public abstract class BasePriceDataLoader
{
  /**
   * Shared template calendar used by the marking methods and updateFirstBar. updateFirstBar
   * dereferences it directly, so it must be set first.
   */
  private Calendar calendar;


  /**
   * Rewrites bars in place into merged groups. The first bar of a group supplies the date, open
   * and starting volume; later bars widen high and low, overwrite close and add volume. Example
   * for weeks: daily bars on Mon, Tue, Wed, then Mon give day-of-week 2, 3, 4, 2, and 2 < 4 opens
   * a second group, so four bars become two. An empty list stays empty.
   */
  public static void mergeBarsByRange(ArrayList bars, Symbol symbol, BarRange barRange)
  {
    ArrayList mergedBars = new ArrayList();
    BarSource session = symbol.getMarketSession();

    PriceBar mergedBar = null;
    Calendar barCal = null;
    for (int i = 0; i < bars.size(); i++) {
      PriceBar bar = (PriceBar)bars.get(i);
      // The session calendar and time zone make the day and month fields match exchange time
      // rather than device time.
      Calendar pbarDate = CalendarUtils.calendarAt(session.getCalendar(), bar.getDate());
      pbarDate.setTimeZone(session.getTimeZone());
      // barCal is null on the first pass, so the first bar always opens a group, which keeps
      // mergedBar non-null in the else branch.
      if (isNewRangeBar(pbarDate, barCal, barRange)) {
        mergedBar = new PriceBar();
        mergedBar.setDate(bar.getDate());
        mergedBar.setOpen(bar.getOpen());
        mergedBar.setHigh(bar.getHigh());
        mergedBar.setLow(bar.getLow());
        mergedBar.setClose(bar.getClose());
        mergedBar.setVolume(bar.getVolume());
        mergedBars.add(mergedBar);
      } else {
        if (bar.getHigh() > mergedBar.getHigh())mergedBar.setHigh(bar.getHigh());
        if (bar.getLow() < mergedBar.getLow())mergedBar.setLow(bar.getLow());
        mergedBar.setClose(bar.getClose());
        mergedBar.setVolume(mergedBar.getVolume() + bar.getVolume());
      }
      // Each bar is compared with its direct predecessor, not with the first bar of its group.
      barCal = pbarDate;
    }
    // The input list is replaced only after the loop, so it is not changed while it is being read.
    bars.clear();
    bars.addAll(mergedBars);
  }

  /**
   * For weeks, a new bar starts when the day of the week falls below the previous one. For months,
   * it starts when the month differs. For every other range, each bar starts its own group.
   */
  public static boolean isNewRangeBar(Calendar pbarDate, Calendar curDate, BarRange barRange)
  {
    boolean result = false;

    // With no earlier bar, a new group always starts.
    if (curDate == null)
      result = true;
    else if (barRange == BarRange.BarRangeWeek)
    {
      if (pbarDate.get(Calendar.DAY_OF_WEEK) < curDate.get(Calendar.DAY_OF_WEEK)) {
        result = true;
      }
    }
    else if ((barRange != BarRange.BarRangeMonth) || (pbarDate.get(Calendar.MONTH) + 1 != curDate.get(Calendar.MONTH) + 1))
    {
      result = true;
    }

    return result;
  }

  /**
   * Adds one parsed bar to bars, merging in the symbol's live quote when its open is positive. For
   * the day range, addTradeDateBar may first append a bar built from the quote. For other ranges,
   * the bar is added and then widened by the quote's high and low, and its close is set to the
   * current price.
   */
  public void addRangeBar(Symbol symbol, PriceBar bar, BarRange range, SimpleDateFormat sdf, ArrayList bars)
  {
    if (range == BarRange.BarRangeDay)
    {
      if (symbol.getOpen() > 0.0D) {
        boolean haveTradeDate = addTradeDateBar(symbol, bar, bars);
        String pbarDate = sdf.format(bar.getDate());
        String lastTradeDate = sdf.format(symbol.getLastTradeTime());
        // Example: the bar is at 09:30 and the last trade is at 15:00 on the same day.
        // addTradeDateBar appends a quote bar and returns false, and the two formatted days match,
        // so the parsed bar is dropped and that day appears once, from the quote. A bar from an
        // earlier day is still kept.
        if ((haveTradeDate) || (((!lastTradeDate.equals(pbarDate)) && (bar.getDate().before(symbol.getLastTradeTime())))))
        {
          bars.add(bar);
        }
      }
      else
      {
        bars.add(bar);
      }
    } else {
      bars.add(bar);
      if (symbol.getOpen() > 0.0D) {
        if (symbol.getHigh() > bar.getHigh())bar.setHigh(symbol.getHigh());
        if (symbol.getDayLow() < bar.getLow())bar.setLow(symbol.getDayLow());
        bar.setClose(symbol.getPrice());
      }
    }
  }

  /**
   * Appends a bar built from the live quote only when the last trade time is set and strictly
   * later than bar's date. It returns false in that case and true when nothing was appended.
   */
  public boolean addTradeDateBar(Symbol symbol, PriceBar bar, ArrayList bars)
  {
    boolean haveTradeDate = false;
    if ((symbol.getLastTradeTime() != null) && (!bar.getDate().equals(symbol.getLastTradeTime())) && (bar.getDate().before(symbol.getLastTradeTime())))
    {
      PriceBar extraBar = new PriceBar();
      extraBar.setDate(symbol.getLastTradeTime());
      extraBar.setOpen(symbol.getOpen());
      extraBar.setHigh(symbol.getHigh());
      extraBar.setLow(symbol.getDayLow());
      extraBar.setClose(symbol.getPrice());
      extraBar.setVolume(symbol.getVolume());
      bars.add(extraBar);
    } else {
      haveTradeDate = true;
    }return haveTradeDate;
  }

  /**
   * Intended to run right after each append. The newest bar is then compared with curDate, and any
   * mark lands on the bar before it.
   */
  public Calendar markLastBarBoundaries(Calendar curDate, PriceBars bars) {
    int lastIndex = bars.getBars().size() - 1;
    return markMonthAndYearChanges(curDate, bars, lastIndex);
  }

  /**
   * When the month changes, index i - 1 (the last bar of the old month) goes into opens. It also
   * goes into closes when the new 1-based month is 3, 6, 9 or 12. When the year changes, i - 1 goes
   * into highs, and also into adjustedBars when the old year is a multiple of 10. The returned
   * calendar is the curDate for the next call.
   */
  public Calendar markMonthAndYearChanges(Calendar curDate, PriceBars bars, int i) {
    PriceBar pbar = (PriceBar)bars.getBars().get(i);
    // Date fields come from the loader's calendar, so its time zone decides where month and year
    // change.
    Calendar cal = CalendarUtils.calendarAt(getCalendar(), pbar.getDate());
    int month = cal.get(Calendar.MONTH) + 1;

    // Example: curDate in February and the bar at i = 10 in March. Month 3 differs, so 9 goes into
    // closes because 3 % 3 == 0, and 9 goes into opens.
    if (month != curDate.get(Calendar.MONTH) + 1)
    {
      Integer n = new Integer(i - 1);
      if (month % 3 == 0)bars.getCloses().add(n);
      bars.getOpens().add(n);
    }

    if (cal.get(Calendar.YEAR) != curDate.get(Calendar.YEAR))
    {
      int n = i - 1;
      bars.getHighs().add(new Integer(n));

      // curDate holds the year being left, so the mark falls on the last bar of a year ending in
      // 0.
      if (curDate.get(Calendar.YEAR) % 10 == 0) {
        bars.getAdjustedBars().add(new Integer(n));
      }
    }

    return cal;
  }

  /**
   * An hour change records i - 1 in lows, unless the last recorded index is i - 2, so two
   * neighbouring bars are never both marked. A day change records i - 1 in volumes.
   */
  public Calendar markHourAndDayChanges(Calendar curDate, PriceBars bars, int i) {
    PriceBar pbar = (PriceBar)bars.getBars().get(i);
    Calendar cal = CalendarUtils.calendarAt(getCalendar(), pbar.getDate());

    if (cal.get(Calendar.HOUR_OF_DAY) != curDate.get(Calendar.HOUR_OF_DAY))
    {
      // Example: the hour changes at i = 5, recording 4. If it changes again at i = 6, the last
      // entry 4 equals 6 - 2, so 5 is not recorded.
      if ((bars.getLows().size() == 0) || ((bars.getLows().size() > 0) && (NumberUtils.toInt((Integer)CollectionUtils.last(bars.getLows())) != i - 2)))
      {
        bars.getLows().add(new Integer(i - 1));
      }

    }

    // Only the day-of-month field is compared, so any change of calendar day records the previous
    // bar.
    if (cal.get(Calendar.DAY_OF_MONTH) != curDate.get(Calendar.DAY_OF_MONTH)) {
      bars.getVolumes().add(new Integer(i - 1));
    }

    return cal;
  }

  /**
   * Walks from index 1, comparing each bar with the one before it. Zero or one bar records
   * nothing.
   */
  public void markDailyBoundaries(PriceBars bars)
  {
    if (bars.getBarCount() > 0) {
      PriceBar startBar = bars.getBar(0);
      Calendar cal = CalendarUtils.calendarAt(getCalendar(), startBar.getDate());
      for (int i = 1; i < bars.getBarCount(); i++) {
        cal = markMonthAndYearChanges(cal, bars, i);
      }
    }
  }

  public void markBoundaries(PriceBars bars, BarRange barRange)
  {
    // Week, month and day ranges all take the daily path.
    boolean intradayBars = (barRange == BarRange.BarRangeIntraday) || (barRange == BarRange.BarRangeIntradayWeek);
    if (intradayBars)
      markIntradayBoundaries(bars);
    else
      markDailyBoundaries(bars);
  }

  public void markIntradayBoundaries(PriceBars bars)
  {
    if (bars.getBarCount() > 0) {
      PriceBar startBar = bars.getBar(0);
      Calendar cal = CalendarUtils.calendarAt(getCalendar(), startBar.getDate());
      for (int i = 1; i < bars.getBarCount(); i++)
        cal = markHourAndDayChanges(cal, bars, i);
    }
  }

  public Calendar getCalendar() {
    return this.calendar;
  }

  public void setCalendar(Calendar calendar) {
    this.calendar = calendar;
  }

  /**
   * Merges the live quote into the newest bar, at index 0. An empty list or a quote with no
   * positive open leaves bars unchanged.
   */
  public void updateFirstBar(Symbol symbol, BarRange barRange, ArrayList bars)
  {
    if (bars.size() == 0) return;

    PriceBar firstBar = (PriceBar)bars.get(0);

    if ((barRange == BarRange.BarRangeDay) && (symbol.getOpen() > 0.0D))
    {
      // This changes the shared calendar's zone for every later call that uses getCalendar.
      getCalendar().setTimeZone(symbol.getMarketSession().getTimeZone());
      Date lastTradeDate = symbol.getLastTradeTime();
      // Without a last trade time, the method only logs and returns, so the first bar is not
      // merged with the quote.
      if (lastTradeDate == null)
      {
        Log.i("BasePriceDataLoader", "updateFirstBarFromSymbol_range_bars: Missing last trade date");
        return;
      }
      Calendar ltCal = CalendarUtils.calendarAt(getCalendar(), lastTradeDate);
      Calendar fbCal = CalendarUtils.calendarAt(getCalendar(), firstBar.getDate());
      // Dates are encoded as year*10000 + month*100 + day, so any later calendar day compares
      // larger whatever the time of day. Example: month 3, day 5 adds 305 to year*10000.
      int ltDate = ltCal.get(Calendar.YEAR) * 10000 + (ltCal.get(Calendar.MONTH) + 1) * 100 + ltCal.get(Calendar.DAY_OF_MONTH);
      int fbDate = fbCal.get(Calendar.YEAR) * 10000 + (fbCal.get(Calendar.MONTH) + 1) * 100 + fbCal.get(Calendar.DAY_OF_MONTH);

      // The quote is from a newer day than any bar, so it becomes a new first bar instead of
      // altering the old one.
      if (ltDate > fbDate)
      {
        PriceBar pbar = new PriceBar();
        pbar.setDate(lastTradeDate);
        pbar.setOpen(symbol.getOpen());
        pbar.setHigh(symbol.getHigh());
        pbar.setLow(symbol.getDayLow());
        pbar.setClose(symbol.getPrice());
        pbar.setVolume(symbol.getVolume());
        bars.add(0, pbar);
        return;
      }
    }

    if (symbol.getOpen() > 0.0D) {
      // The open is filled only when the bar has none. High and low only widen, and close always
      // takes the live price.
      if (firstBar.getOpen() == 0.0D) firstBar.setOpen(symbol.getOpen());
      if (symbol.getHigh() > firstBar.getHigh()) firstBar.setHigh(symbol.getHigh());
      if (symbol.getDayLow() < firstBar.getLow()) firstBar.setLow(symbol.getDayLow());
      firstBar.setClose(symbol.getPrice());
    }
  }
}
