/*
 * Downloads CSV price history for a symbol and appends one bar per row, marking month and year
 * boundaries after each append. The header line is skipped. The first row goes through addRangeBar
 * so the live quote can take part. Each later row is appended, or for the month range folded into
 * the last bar while the month stays the same. Parsing stops at the first row parseCsvRow rejects.
 */
package app.chart.loader;

import android.util.Log;

import app.core.CalendarUtils;
import app.core.CollectionUtils;
import app.core.StringLoader;
import app.core.TextScanner;
import app.feed.AppProperties;
import app.feed.BarRange;
import app.feed.BarSource;
import app.feed.PriceBar;
import app.feed.PriceBars;
import app.feed.Symbol;

import java.math.BigDecimal;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GoogleHistoricalPriceLoader extends BasePriceDataLoader
    implements ChartLoader
{
  @Override
  public void load(PriceBars priceBars, Symbol symbol, Date fromDate, BarRange barRange)
  {
    ArrayList bars = priceBars.getBars();
    bars.clear();
    try {
      setCalendar(new GregorianCalendar());
      String histPeriod = "";
      Date sd = fromDate;

      // Day and week start at fromDate, and week and month request weekly rows. Month ignores
      // fromDate and starts 315360000 seconds (3650 days) before now.
      if (barRange == BarRange.BarRangeDay) {
        histPeriod = "";
        sd = fromDate;
      } else if (barRange == BarRange.BarRangeWeek) {
        histPeriod = "&histperiod=weekly";
        sd = fromDate;
      } else if (barRange == BarRange.BarRangeMonth) {
        histPeriod = "&histperiod=weekly";
        Date d = new Date();
        // ten years back
        sd = new Date(d.getTime() + -315360000L * 1000L);
      } else {
        histPeriod = null;
        sd = fromDate;
      }

      SimpleDateFormat sdf = new SimpleDateFormat("", Locale.US);
      sdf.setTimeZone(symbol.getMarketSession().getTimeZone());
      sdf.applyPattern("MMM+d,+yyyy");

      String baseUrl = AppProperties.getStringOrDefault("gHistEodCsv.url", 
          "http://www.google.com/finance/historical?q=%s&startdate=%s&enddate=%s%s&output=csv");

      // Placeholders are filled with the encoded symbol key, the start date, today and the period
      // parameter, with dates in the session's time zone.
      String url = String.format(baseUrl, new Object[] { symbol.getEncodedKey(), sdf.format(sd), sdf.format(new Date()), histPeriod });

      URL u = new URL(url);

      String feed = null;
      int repeat = 0;
      while (repeat < 1) {
        repeat++;
        feed = StringLoader.loadStringCoalesced(u);
        if (feed != null) break;
      }

      // A result marked finished during the download is discarded, leaving bars empty.
      if (priceBars.getFinished()) {
        return;
      }

      // An empty response or one that starts like an HTML or XML page counts as no data; only the
      // source is recorded.
      if ((feed == null) || (feed.length() == 0) || (feed.startsWith("<!doctype html public")) || 
          (feed.startsWith("<?")))
      {
        priceBars.setSource(symbol.getSymbolCode());
      } else {
        SimpleDateFormat sdfTimeZone = new SimpleDateFormat("", Locale.US);
        sdfTimeZone.setTimeZone(symbol.getMarketSession().getTimeZone());
        // The row date pattern is configurable, with a built-in default.
        sdfTimeZone.applyPattern(AppProperties.getStringOrDefault("gExportSpreadsheet.dateFormat", "d-MMM-yy"));

        TextScanner tscan = new TextScanner(feed);
        // Skips the header line.
        tscan.readUntil("\n");

        PriceBar pbar = parseCsvRow(tscan, sdfTimeZone, symbol.getMarketSession());
        addRangeBar(symbol, pbar, barRange, sdfTimeZone, bars);

        getCalendar().setTimeZone(symbol.getMarketSession().getTimeZone());

        PriceBar curBar = (PriceBar)CollectionUtils.last(bars);
        // The last bar is compared with its own date, so nothing is recorded. The call only seeds
        // curDate for the loop.
        Calendar curDate = markLastBarBoundaries(CalendarUtils.calendarAt(getCalendar(), curBar.getDate()), priceBars);

        while (tscan.isAtEnd() == false) {
          pbar = parseCsvRow(tscan, sdfTimeZone, symbol.getMarketSession());
          if (pbar == null) break;
          if (barRange == BarRange.BarRangeMonth) {
            PriceBar lastBar = (PriceBar)CollectionUtils.last(bars);
            Calendar pbarDate = CalendarUtils.calendarAt(getCalendar(), pbar.getDate());
            // A new month appends the row and marks it against curDate. The same month overwrites
            // the last bar's date and open with this row's values, adds volume and widens high and
            // low, while the close stays from the month's first row.
            if (pbarDate.get(Calendar.MONTH) + 1 != curDate.get(Calendar.MONTH) + 1)
            {
              bars.add(pbar);

              // The returned calendar is the new last bar's, so the next row is compared with it.
              curDate = markLastBarBoundaries(curDate, priceBars);
            } else {
              lastBar.setDate(pbar.getDate());
              lastBar.setOpen(pbar.getOpen());
              lastBar.setVolume(lastBar.getVolume() + pbar.getVolume());
              if (lastBar.getHigh() < pbar.getHigh()) lastBar.setHigh(pbar.getHigh());
              if (lastBar.getLow() > pbar.getLow()) lastBar.setLow(pbar.getLow());
            }
          } else {
            bars.add(pbar);
            curDate = markLastBarBoundaries(curDate, priceBars);
          }
        }
      }

      if (bars.size() > 0)
      {
        // Partial is set only when at least one bar was built.
        priceBars.setPartial(true);
      }
    }
    catch (Exception ex) {
      // Any failure is logged, and bars keep whatever was appended before it.
      Log.i("StdLog", String.format("Exception e %s", new Object[] { ex }));
    }
  }

  /**
   * Reads one CSV row as date, open, high, low, close and volume.
   */
  public PriceBar parseCsvRow(TextScanner txtScan, SimpleDateFormat sdf, BarSource session)
  {
    PriceBar pbar = new PriceBar();
    String sdate = txtScan.readUntil(",");
    // readUntil hands back the rest of the text when no comma follows: the end of the rows.
    if (sdate == null || txtScan.isAtEnd()) return null;
    txtScan.consumeLiteral(",");
    double open = txtScan.parseDouble();
    txtScan.consumeLiteral(",");
    double high = txtScan.parseDouble();
    txtScan.consumeLiteral(",");
    double low = txtScan.parseDouble();
    txtScan.consumeLiteral(",");
    double close = txtScan.parseDouble();
    txtScan.consumeLiteral(",");
    // Volume is read as a decimal and then truncated to a long, so fractional values are accepted.
    BigDecimal svol = txtScan.parseBigDecimal();
    long vol = svol.longValue();

    // Each date is parsed at midnight and shifted to the session open. Example: a 09:30 open adds
    // 34200 seconds.
    long marketEdgeOffset = session.getOpenHour() * 3600 + session.getOpenMinute() * 60;
    try
    {
      pbar.setDate(new Date(sdf.parse(sdate).getTime() + marketEdgeOffset * 1000L));
    } catch (ParseException ex) {
      // A bad date is only logged; the bar is still returned without setDate having been called.
      Log.e("STD", "Couldn't parse date", ex);
    }
    pbar.setOpen(open);
    pbar.setHigh(high);
    pbar.setLow(low);
    pbar.setClose(close);
    pbar.setVolume(vol);
    return pbar;
  }
}
