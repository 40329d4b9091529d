/*
 * Models one watched instrument. It parses the code into root, suffix and spot form, and keeps
 * quote fields in TimedCache entries that each setter stamps with a time. It also saves those
 * fields to the SQLite symbol table, always under the shared database lock. Static helpers rebuild
 * every row at start-up, batch favicon requests in a shared map that a background task drains, and
 * parse volume text. Trade groups load through loadTradesWithAction, which runs a sync or async
 * splits loader and then finishes in onTradesLoaded. refreshDisplayText must run after a price is
 * set, because styleText colours the price from the diffIndex that it computes.
 */
package app.feed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;

import com.fennevel.StockSpyApp;

import app.core.ActivityHolder;
import app.core.DateUtils;
import app.core.CollectionUtils;
import app.core.EventBus;
import app.core.FeatureFlags;
import app.core.JsonConverter;
import app.core.NumberUtils;
import app.core.UrlCodec;

import app.data2.ColorResources;
import app.data2.FaviconLoader;
import app.data2.Logger2;

import app.chart.loader.YahooCsvChartLoader;
import app.crumb.CrumbSource;
import app.format.LogText;
import app.splits.SplitRecord;
import app.splits.SplitsCallback;
import app.splits.SplitsLoader;
import app.splits.SymbolSplits;
import api.splits.SSApiSiteLoader;
import db.sqlite.SqliteResultSet;
import db.sqlite.SqliteWrapper;
import app.text.Html2;
import app.text.StringUtil;
import app.ui2.Trade;
import app.website.FallbackWebsiteLoader;
import app.data.SiteLoader;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class Symbol {

  /**
   * Built on first use by getFuturesSymbol and then shared by every instance.
   */
  private static Map commodityExchanges;
  private static Map commodityProducts;
  private static List monthCodes;
  
  private String symbolCode;
  private String overrideExchange;
  private String rootSymbol;
  
  /**
   * Index of the first character where the price text and previous-close text differ; -1 means no
   * split colour. refreshDisplayText writes it and styleText reads it.
   */
  private int diffIndex;
  
  /**
   * Splits come from the database or a loader; splitsCacheTime is null when they must be treated
   * as stale, which isSplitsStale reports as true.
   */
  private SymbolSplits splits;
  private Date splitsCacheTime;

  /**
   * Cached by getMarketSession; renameSymbol sets it back to null so the next call looks it up
   * again for the new code.
   */
  private BarSource marketSession;

  private Date lastUpdate;
  private Date prevCloseTime;
  
  /**
   * Feed objects for this symbol. Null means not loaded yet, and getTradeList fills it on first
   * use.
   */
  private ArrayList listeners;

  /**
   * Null until detectDarkness has inspected a bitmap, so the darkness test runs at most once per
   * symbol.
   */
  private Boolean isDark = null;

  private boolean faviconRequested;
  private Drawable favicon;
  private RectF chartBounds;

  private Date pricesLastUpdated;
  private Date dataTime;

  private byte[] logo;

  /**
   * Exchange-suffix to prefix map, parsed from JSON on the first getExchangePrefix call that has a
   * suffix.
   */
  private static HashMap googPrefixMap;
  private Drawable faviconImage;
  /**
   * Cached result of isStock; setExchangeName resets it to null because the crypto test depends on
   * the exchange name.
   */
  private Boolean isStock = null;
  /**
   * Used only when Symbol.faviconLoadUseTimer is set; loadFavicons cancels it and sets it to null
   * so the next request starts a new timer.
   */
  private static Timer faviconTimer;

  /**
   * -1 until the row is inserted; methods that write to the database check for a positive value
   * first.
   */
  private int rowId;

  private String priceSource;


  /**
   * Each entry is seeded with a default and an expiry offset read from AppProperties under the key
   * shown, falling back to the literal. Descriptive fields default to 3600 or 36000 seconds.
   */
  private TimedCache exchangeCodeEntry = new TimedCache(null)
                  .setSecondsOffset(AppProperties.getInt("symbol.exchangeCode.keepSec", 3600));
  private TimedCache exchangeNameEntry = new TimedCache(null)
                  .setSecondsOffset(AppProperties.getInt("symbol.exchangeName.keepSec", 36000));
  private TimedCache otcNameEntry    = new TimedCache(null)
                  .setSecondsOffset(AppProperties.getInt("symbol.isOtcExName.keepSec", 36000));
  private TimedCache companyNameEntry    = new TimedCache(null)
                  .setSecondsOffset(AppProperties.getInt("symbol.companyName.keepSec", 36000));
  private TimedCache avgVolumeEntry    = new TimedCache(Long.valueOf(0))
                  .setSecondsOffset(AppProperties.getInt("symbol.avgVol.keepSec", 3600));

  /**
   * Intraday open, high, low and volume default to an 11-second offset, so they expire much sooner
   * than the descriptive fields.
   */
  private TimedCache openEntry    = new TimedCache(Double.valueOf(0))
                  .setSecondsOffset(AppProperties.getInt("symbol.open.keepSec", 11));
  private TimedCache highEntry    = new TimedCache(Double.valueOf(0))
                  .setSecondsOffset(AppProperties.getInt("symbol.high.keepSec", 11));
  private TimedCache lowEntry    = new TimedCache(Double.valueOf(0))
                  .setSecondsOffset(AppProperties.getInt("symbol.low.keepSec", 11));
  private TimedCache volumeEntry    = new TimedCache(Long.valueOf(0))
                  .setSecondsOffset(AppProperties.getInt("symbol.volume.KeepSeconds", 11));
  /**
   * Price, change and last trade time use millisecond offsets, 100 ms by default.
   */
  private TimedCache priceEntry    = new TimedCache(Double.valueOf(0))
                  .setMillisOffset(AppProperties.getInt("symbol.price.keepMs", 100));
  /**
   * The default of 0 counts as "no explicit close": getChangeAmount uses this value only when it
   * is above zero.
   */
  private TimedCache explicitPrevCloseEntry    = new TimedCache(Double.valueOf(0))
                  .setSecondsOffset(AppProperties.getInt("symbol.explicitPrevClose.keepSec", 3600));
  private TimedCache lastTradeTimeEntry    = new TimedCache(null)
                  .setMillisOffset(AppProperties.getInt("symbol.lastTradeTime.keepMs", 100));
  /**
   * isMissingExchangeName compares the value held here with the literal "MISSING".
   */
  private TimedCache ssExchangeNameEntry    = new TimedCache(null)
                  .setSecondsOffset(AppProperties.getInt("symbol.ssApiExchangeName.keepSec", 3600));

  
  /**
   * Sets the sentinels: diffIndex -1, rowId -1, no groups or feeds, and not flagged. The
   * three-argument constructor calls this first.
   */
  public Symbol() {
    super();
    
    diffIndex = -1;
    
    this.groupTrades = null;
    rowId = -1;
    
    setListeners(null);

    this.loaded = false;
    setFlagged(false);

  }

  /**
   * Returns the part before the first '.', for example "BP.L" gives "BP".
   */
  public static String baseSymbol(String tickerCode) {
    return Arrays.asList(StringUtil.split(tickerCode, ".")).get(0);
  }

  private HashMap groupTrades;
  private boolean ready;
  private boolean loaded;
  private String changeText;
  private Date groupTradesTime;

  /**
   * The three static intervals below use -1 to mean "not read yet"; each is read from properties
   * once and then reused for the life of the process.
   */
  private static long quoteRefreshMs = -1;

  private static long priceDataStaleSec = -1;

  private boolean spot;

  private boolean flagged;

  private String websiteUrl;

  private String priceText;

  /**
   * Set from the first non-null price time; isSlowChanging and isPriceStale compare later price
   * times against it.
   */
  private Date firstPriceTime;

  private static long tinyChartIntervalMs = -1;
  private Date tinyChartTime;

  /**
   * Keyed by symbol code with a Pair of symbol and callback as the value. A later request for the
   * same code replaces the earlier pair.
   */
  private static HashMap faviconRequests;

  private String notes;

  private static Set otcExchangeNames;


  /**
   * The synchronous strategy that loadTrades hands to loadTradesWithAction; it reads splits from
   * the cache through SplitsLoader.
   */
  private void loadTradesSync(Symbol sym, SplitsCallback callback) {
    SplitsLoader.loadCachedSplits(this, callback);
  }

  /**
   * Any non-null splits are stored and count as success, whatever the loader reported. They are
   * written back only when the loader itself succeeded, and then the symbol's groups are rebuilt
   * before the callback gets the final flag.
   */
  private void onTradesLoaded(LoadCallback callback, SymbolSplits splits, boolean success) {
    if (splits != null) {
      this.setSplits(splits);
      if (success) {
        saveSplits();
      }
      app.ui2.SymbolGroup.loadForSymbol(this);
      success = true;
    }
    else {
      success = false;
    }
    if (callback != null) {
        callback.onLoaded(this, success);
    }
  }

  /**
   * Writes every quote column for this row, with dates stored as milliseconds. saveQuoteAsync runs
   * it off the calling thread, and the database lock serialises it with other writers.
   */
  private void saveQuote() {

    synchronized (DatabaseHolder.getDatabase()) {

          DatabaseHolder.getDatabaseWrapper().execute2("UPDATE symbol SET companyname=?, price=?, change=?, volume=?, lastUpdated=?, open=?, high=?, low=?, lastTradeDate=?, exchangeName=?, companyWebsite=?, avgvolume=? WHERE symbolid=?",
                  getCompanyName(),
                  new Double(getPrice()),
                  new Double(getChange()),
                  new Long(getVolume()),
                  DateUtils.toMillis(getPriceTime()),
              new Double(getOpen()),
              new Double(getHigh()),
              new Double(getDayLow()),
              DateUtils.toMillis(getLastTradeTime()),
              getExchangeName(),
              getWebsite(),
              new Long(getAvgVolume()),
              new Integer(getRowId()));
      }
    
  }

  /**
   * Returns the second part only when the code splits into exactly two parts: "BP.L" gives "L",
   * while "AAPL" and "A.B.C" give "".
   */
  public static String suffixOf(String tickerCode) {
    List splits = Arrays.asList(StringUtil.split(tickerCode, "."));
    return splits.size() == 2 ? (String) splits.get(1) : "";
  }

  /**
   * Rebuilds one Symbol per row, ordered by code. Each quote setter is stamped with the row's
   * lastUpdated so the cache ages from when the data was fetched. saveNewSymbol only inserts when
   * the row id is not positive.
   */
  public static List loadAll() {

      // A stored version of 1 makes loadSplits true, so every splits time below becomes null.
      // Bumping the property to 2 right away means only this first start ignores the cached times.
      int splitsVersion = AppProperties.getInt("splitsVersion", 1);
      boolean loadSplits = splitsVersion == 1;
      boolean usOnly = hasUsOnly();

      if (splitsVersion == 1) {
          // splits cached under the previous version are treated as stale
          AppProperties.setString("splitsVersion", "2");
      }

    List symbols = new ArrayList();
    synchronized (DatabaseHolder.getDatabase()) {
      Date epoch = DateUtils.secondsToDate(0.0);
      SqliteResultSet rs = DatabaseHolder.getDatabaseWrapper().query("SELECT symbolid, symbol, companyname, price, change, volume, avgvolume, open, high, low, lastUpdated, lastTradeDate, exchangeName, companyWebsite, splitscachetime, splits FROM symbol ORDER BY symbol");
      
      while (rs.next()) {
        int id = rs.getInt("symbolid");
        String code = rs.getString("symbol");
        String name = rs.getString("companyname");
        Symbol s = new Symbol(id, code, name);
        Date now = new Date();
        
        // Must come first: every setter after it passes getPriceTime as its timestamp.
        s.setPricesLastUpdated(rs.getDate("lastUpdated"));
        s.setCompanyName(name, s.getPriceTime());
        s.setPrevCloseTime(s.getPriceTime());
        s.setPriceWithSource(rs.getDouble("price"), s.getPriceTime(),"SymbolLoad");
        s.setChange(rs.getDouble("change"), s.getPriceTime());
        // setVolume ignores values that are not positive, so a stored 0 leaves the default entry
        // untouched.
        s.setVolume(rs.getInt("volume"), s.getPriceTime());
        // Off by default, so the average volume stays at its 0 default after loading.
        if (AppProperties.getBoolean("Symbol.loadAvgVol", false)) {
          s.setAvgVolume(rs.getInt("avgvolume"), s.getPriceTime());
        }
        s.setOpen(rs.getDouble("open"), s.getPriceTime());
        s.setHigh(rs.getDouble("high"), s.getPriceTime());
        s.setLow(rs.getDouble("low"), s.getPriceTime());
        // The last trade time is stamped with the load time rather than the price time.
        s.setLastTradeTime(rs.getDate("lastTradeDate"), now);

        Date splitscacheTime = rs.getDate("splitscachetime");
        List splitsRaw = null;
        // With version 2 or later and a cache time other than epoch, the splits count as fresh
        // from now. Otherwise null marks them stale so they are fetched again.
        Date splitsTime =
                !loadSplits && (!splitscacheTime.equals(epoch)) ?
                        now
                        : null;
        s.setSplitsTime(splitsTime);

        s.setExchangeName(rs.getString("exchangeName"), now);

        s.setWebsite(rs.getString("companyWebsite"));
        
        // The splits column holds a JSON list of maps; each map becomes a SplitRecord through
        // fromMap.
        String splitsDataStr = rs.getString("splits");
        if (splitsDataStr != null) {
          splitsRaw = (List) JsonConverter.deserialize(splitsDataStr);
        }
        if (splitsRaw != null) {
          ArrayList tmpSplits = new ArrayList();
          Iterator l = splitsRaw.iterator();
          while (l.hasNext()) {
            SplitRecord sr = new SplitRecord();
            sr.fromMap((Map)l.next());
            tmpSplits.add(sr);
          }
          SymbolSplits sg = new SymbolSplits();
          sg.setSplits(tmpSplits);
          s.setSplits(sg);
        }
        
    	// Test hook that forces change 5 and price 10, then moves the price time a day back so the
    	// staleness paths run.
    	if (AppProperties.getBoolean("testing_mode", false)) {
          Logger2.logInfo("Symbol", "loadSymbols: Testing strange prevClose, price/change");
          s.setChange(5.0, s.getPriceTime());
          s.setPrice(10.0, s.getPriceTime());
          
          s.setPricesLastUpdated(DateUtils.secondsSince(-86400.0, s.getPriceTime()));
        }
        
        s.saveNewSymbol();
        symbols.add(s);
        
        // Finding one non-plain ticker is enough to switch off US-only mode for good, since
        // disableUsOnly stores false.
        if (usOnly && !s.isPlainTicker()) {
          disableUsOnly();
        }
        
      }
      rs.close();  
    }

    return symbols; 
  }


  /**
   * Upper bound on how many symbols one quote request may carry; 50 unless overridden.
   */
  public static int maxQuoteBatchSize() {
    return AppProperties.getInt("Symbol.maxQuoteReqBatchSize", 50);
  }

  /**
   * Stays true until a non-plain ticker is loaded or saved and disableUsOnly runs.
   */
  public static boolean hasUsOnly() {
    return AppProperties.getBoolean("Symbols.hasUSOnly", true);
  }

  /**
   * Returns symbol code strings, not Symbol objects, and only for codes the WatchlistStore also
   * knows. Rows with no match are logged and skipped.
   */
  public static List symbolsWithNotes() {
    ArrayList symbols = new ArrayList();
    WatchlistStore ss = WatchlistStore.getInstance();
    synchronized (DatabaseHolder.getDatabase()) {
      SqliteResultSet rs = DatabaseHolder.getDatabaseWrapper().query("SELECT symbol FROM symbol WHERE notes IS NOT NULL");
      
      while (rs.next()) {
        String sym = rs.getString("symbol");
        Symbol s = ss.findSymbol(sym);
        if (s == null) {
          Logger2.logInfo("Symbol", "symbolsWithNotes: no matching symbol in symbol list");
        }
        else {
          symbols.add(s.getSymbolCode());
        }
      }
      rs.close();  
    }
    return symbols;
  }
  
  // samples the middle row; dark when most opaque pixels have a low luminance
  public static boolean isBitmapDark(Bitmap bitmap) {

    int width = bitmap.getWidth();
    int[] pixels = new int[width];
    int yMiddle = bitmap.getHeight() / 2;
    // Reads one row of width pixels at half the height, for example row 16 of a 32-pixel-high
    // icon.
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, yMiddle, bitmap.getWidth(), 1);
    int dark = 0;
    int notNull = 0;
    // Example: with 100 opaque pixels, 71 below luminance 0.15 gives 0.71 and counts as dark; 70
    // gives exactly 0.7, which is not above the ratio.
    float cutoff = 0.15f;
    double cutoffRatio = 0.7;
    for (int i = 0; i < width; ++i) {
        int pixel = pixels[i];
        int alpha = Color.alpha(pixel);
        // exclude fully transparent pixels
        if (alpha == 0) {
            continue;
        }
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        // Weights the channels with the Rec. 709 luma coefficients, giving luminance from 0 for
        // black to 1 for white.
        double lum = (double) (r / 255.0F) * 0.2126 + (double) (g / 255.0F) * 0.7152 + (double) (b / 255.0F) * 0.0722;
        if ((float) lum < cutoff) {
            dark++;
        }
        notNull++;
    }
    // If every sampled pixel is transparent, notNull is 0 and the float division gives NaN, which
    // compares false, so the bitmap is not dark.
    return (float) dark / notNull > cutoffRatio;
  }
  
  
  /**
   * Delegates entirely to CrumbSource.fetchCrumb with the symbol code.
   */
  public static String encodeKey(String symbolCode) {
    return CrumbSource.fetchCrumb(symbolCode);
  }
  
  /**
   * Futures are recognised only by an "=F" ending on the code.
   */
  private boolean isFuture() {
    return symbolCode.endsWith("=F");
  }

  /**
   * Returns early for symbols that cannot be quoted, already have an image, or were already
   * requested. The requested flag is set under the class lock before queueing, so repeated calls
   * for the same symbol do nothing.
   */
  public static void requestFavicon(FaviconCallback callback, Symbol s) {
    if (s.isQuoteable() && !s.hasImageDrawable() && !s.isFaviconRequested()) {
      synchronized (Symbol.class) {
        s.setFaviconRequested(true);
        if (faviconRequests == null) {
          faviconRequests = new HashMap();
        }
        if (faviconRequests.containsKey(s.getSymbolCode())) {
          Logger2.logInfo("Symbol", "checkForFavicon_symbol: Already requested favicon for " + s.getSymbolCode());
        }
        faviconRequests.put(s.getSymbolCode(), new Pair<>(s, callback));
        // In timer mode, only the first request starts a 500 ms timer, and that single run serves
        // every request gathered until then. Otherwise each request queues its own background
        // load.
        if (AppProperties.getBoolean("Symbol.faviconLoadUseTimer", false)) {
          if (faviconTimer == null) {
            Logger2.logInfo("Symbol", "Staring timer to load favicons");
            faviconTimer = new Timer("doCheckForFavicon");
            TimerTask tt = new TimerTask() {
              @Override
              public void run() {
                queueFaviconLoad(callback);
              }
            };
            faviconTimer.schedule(tt, 500L);
          }
        } else {
          queueFaviconLoad(callback);
        }
      }
    }    
  }

  /**
   * The property is in seconds: the default "6" becomes 6000 ms. It is parsed once and cached.
   */
  public static long quoteRefreshMs() {
    if (quoteRefreshMs < 0) {
      int seconds = NumberUtils.parseInt(AppProperties.getStringOrDefault("quoteRefreshInterval", "6"));
      quoteRefreshMs = seconds * 1000;
    }
    return quoteRefreshMs;
  }
  
  /**
   * Stores false and publishes Symbols.hasUSOnlyChanged with Boolean false, so listeners can react
   * to the mode change.
   */
  public static void disableUsOnly() {
    AppProperties.setBoolean("Symbols.hasUSOnly", false);
    EventBus.getInstance().publish("Symbols.hasUSOnlyChanged", null, Boolean.valueOf(false));
  }

  /**
   * Seconds from the property, 120 by default, which gives 120000 ms between tiny-chart requests.
   */
  public static long tinyChartIntervalMs() {
    if (tinyChartIntervalMs < 0) {
        long seconds = NumberUtils.parseLong(AppProperties.getStringOrDefault("tinyChartRequestInterval.v3", "120"));
        tinyChartIntervalMs = seconds * 1000L;
    }
    return tinyChartIntervalMs;
  }

  /**
   * Runs loadFavicons on the app's background executor. Each symbol's callback comes from the
   * request map, not from this argument.
   */
  public static void queueFaviconLoad(FaviconCallback callback) {
    {
      StockSpyApp.getInstance().executeAsync(() -> runFaviconLoad());
    }
  }
  
  /**
   * With ignoreMissingSSExchangeName at its default of true this is always false. Otherwise it is
   * true only while an unexpired value equals "MISSING".
   */
  private boolean isMissingExchangeName() {
    if (AppProperties.getBoolean("ignoreMissingSSExchangeName", true)) {
      return false;
    }
    if (ssExchangeNameEntry.isExpired()) {
      return false;
    }
    else {
      String ssExchangeName = (String)ssExchangeNameEntry.getValue();
      return ssExchangeName != null && ssExchangeName.equals("MISSING");
    }
  }

  public static void loadFavicons() {
    Map copy;
    // Takes the whole pending map and clears it and the timer under the class lock. Requests
    // arriving after this start a new batch, and the copy is then walked without the lock.
    synchronized (Symbol.class) {
      Logger2.logInfo("StdLog", String.format("Loading favicons"));
      copy = new HashMap();
      if (faviconRequests != null) {
        copy.putAll(faviconRequests);
      }
      faviconRequests = null;
      if (faviconTimer != null) {
        faviconTimer.cancel();
      }
      faviconTimer = null;
    }
    for (Iterator it = copy.keySet().iterator(); it.hasNext();) {
      Object oSym = it.next();
      Pair p = (Pair)copy.get(oSym);
      FaviconCallback callback = ((FaviconCallback)p.second);
      Symbol s = (Symbol)p.first;
      // May fetch the website over the network here, which is why this runs on the background
      // executor.
      if (!s.hasWebsite()) {
        s.loadWebsite();
      }
      URL websiteUrl = null;
      try {
        websiteUrl = new URL("http://" + s.getWebsite());
      } catch (MalformedURLException e1) {
        e1.printStackTrace();
      }
      if (websiteUrl != null && s.hasWebsite()) {
        URL faviconUrl = websiteUrl;
        FaviconLoader.FaviconListener favListener = (icon, websiteUrl1) ->
               applyFavicon(faviconUrl, s, callback, icon, websiteUrl1);
        FaviconLoader faviconLoader = FaviconLoader.getInstance();
        Drawable drawable = faviconLoader.requestFavicon(favListener, websiteUrl);
        // A drawable returned at once is a cached icon and is applied now. Otherwise the listener
        // applies it later through applyFavicon.
        if (drawable != null) {
          s.detectDarkness(drawable);
          s.setImage(drawable);
          ActivityHolder.getActivity().runOnUiThread(callback::onReady);
        }
      }              
    } 
  }
  
  /**
   * Commas are removed first, then M, B or T scale the number: "8.83M" gives 8830000 and
   * "10,635,300" gives 10635300.
   */
  public static BigDecimal parseVolume(String intStr) {
//    8.83M
//    79.44M
//    -
//    10,635,300
//    417,501,760
    
    String vol = StringUtil.replace(intStr, ",", "");
    // Each suffix is detected by comparing against this length, so removing the letter must
    // shorten the string; "1.2B" skips the M branch and gives 1200000000.
    int len = vol.length();
    
    String withoutM = StringUtil.replace(vol, "M", "");
    if (withoutM.length() != len) {
      return new BigDecimal(withoutM).multiply(new BigDecimal(1000000));
    }

    String withoutB = StringUtil.replace(withoutM, "B", "");
    if (withoutB.length() != len) {
      return new BigDecimal(withoutB).multiply(new BigDecimal(1000000000));
    }

    String withoutT = StringUtil.replace(withoutB, "T", "");
    if (withoutT.length() != len) {
      return new BigDecimal(withoutT).multiply(new BigDecimal("1000000000000"));
    }

    // A blank value or a lone "-" means no volume and yields 0.
    if (StringUtil.isBlank(withoutT) || withoutT.equals("-")) {
      return new BigDecimal("0");
    }
    
    BigDecimal result;
    // Only the unsuffixed branch catches parse failures and returns 0. A suffixed value that is
    // not a number throws NumberFormatException from BigDecimal.
    try {
      result = new BigDecimal(withoutT);
    } catch (Exception e) {
      result = new BigDecimal("0");
    }
    return result; 
  }

  private static void runFaviconLoad() {
    loadFavicons();
  }

  /**
   * Applies the icon only when the site the loader reports equals the host this request was made
   * for. It then sets darkness and image before calling back on the UI thread.
   */
  private static void applyFavicon(URL faviconUrl, Symbol s, FaviconCallback callback, Drawable d1, String websiteUrl1) {
    if (!(websiteUrl1.equals(faviconUrl.getHost()))) {
      return;
    }
    s.detectDarkness(d1);
    s.setImage(d1);
    ActivityHolder.getActivity().runOnUiThread(callback::onReady);
  }

  

  /**
   * The asynchronous strategy that reloadTrades uses; SplitsLoader.loadSplits calls back when it
   * finishes.
   */
  private void loadTradesAsync(Symbol sym, SplitsCallback callback) {
    SplitsLoader.loadSplits(this, callback);
  }

  public String getWebsite() {
    return websiteUrl;
  }
  

  /**
   * hasQuoteFailed reads this flag only until its timed entry expires.
   */
  public void setQuoteFailed(boolean quotelessSymbol, Date paramDate) {
    quoteFailedFlag.updateValue(new Boolean(quotelessSymbol), paramDate);
  }
  
  public Date getPrevCloseTime() {
    return prevCloseTime;
  }

  /**
   * Defaults to FALSE with a 3600-second offset, so a failure flag lapses unless it is set again.
   */
  private TimedCache quoteFailedFlag = (new TimedCache(Boolean.FALSE))
                  .setSecondsOffset(AppProperties.getInt("symbol.ssApiQuoteFailed.keepSec", 3600));

  public Drawable getFavicon() {
    return favicon;
  }

  public void setSplits(SymbolSplits splits) {
    this.splits = splits;
  }

  public String getExchangeCode() {
    return (String)exchangeCodeEntry.getValue();
  }
  
  public Date getGroupTradesTime() {
    return groupTradesTime;
  }

  public void setSplitsTime(Date splitsCacheTime) {
    this.splitsCacheTime = splitsCacheTime;
  }

  public byte[] getLogo() {
    return logo;
  }

  /**
   * Tries SSApiSiteLoader and then FallbackWebsiteLoader, logging exceptions and moving on. The
   * first non-empty text wins. It returns false only for symbols that cannot be quoted.
   */
  public boolean loadWebsite() {
    if (!isQuoteable()) {
      return false;
    }
    List<SiteLoader> l = new ArrayList<>();
    l.add(new SSApiSiteLoader());
    l.add(new FallbackWebsiteLoader());

    for (SiteLoader loader : l) {
      String text = null;
      try {
        text = loader.loadSite(this);
      } catch (Exception e) {
        Logger2.logErrorWithThrowable("SYMBOL", "Failed to load symbol from loader " + loader, e);
      }
      // The text is trimmed and one trailing "/" is removed; setWebsite also strips any scheme. An
      // event is published, and the row is updated only when it already exists.
      if (text != null && text.length() > 0) {
    	  Logger2.debug("SYMBOL",  String.format("Web Site:%s ", text));
        setWebsite(StringUtil.removeSuffix(StringUtil.trim(text), "/"));
        Map props = new HashMap();
        props.put("symbol", this);
        EventBus.getInstance().publish("Symbol.companyWebsiteLoaded", null, props);
        if (getRowId() > 0) {
        	synchronized (DatabaseHolder.getDatabase()) {
        		DatabaseHolder.getDatabaseWrapper().execute2( "UPDATE symbol SET companyWebsite=? WHERE symbolid=?", getWebsite(), new Integer(getRowId()));
        	}
        }
        return true;
      } else {
         Logger2.logInfo("Symbol", "Couldn't find company website for symbol " + getSymbolCode());
      }
    }
    return true;
  }
  
  public void setSpot(boolean spot) {
    this.spot = spot;
  }
  
  /**
   * An override exchange wins over the cached name, and a null cached name becomes "".
   */
  public String getExchangeName() {
    if (getOverrideExchange() != null) {
      return getOverrideExchange();
    }
    String exName = (String) exchangeNameEntry.getValue();
    return exName==null?"":exName;
  }

  public Date getTinyChartTime() {
    return tinyChartTime;
  }

  /**
   * Parses the splits JSON of this row into SplitRecords. A holder is stored even when the column
   * is null, in which case the list is empty.
   */
  public void loadSplits() {
    ArrayList splits = new ArrayList();
    synchronized (DatabaseHolder.getDatabase()) {
      SqliteResultSet rs = DatabaseHolder.getDatabaseWrapper().query("SELECT splits FROM symbol where symbolid = ? ",
              new Integer(getRowId()));

      while (rs.next()) {
        String sj = rs.getString("splits");
        List l = sj != null ? (List) JsonConverter.deserialize(sj) : null;
        if (l == null) {
          continue;
        }
        Iterator i = l.iterator();
        while (i.hasNext()) {
          SplitRecord sr = new SplitRecord();
          sr.fromMap((Map) i.next());
          splits.add(sr);
        }
      }
      rs.close();
    }

    SymbolSplits results = new SymbolSplits();
    results.setSplits(splits);
    setSplits(results);
  }
  
  /**
   * The spot flag is recomputed only when the feature flag is on. Example: "SPOT:XAU" gives root
   * "XAU", because substring(5) skips "SPOT:". "SHOP.TO" gives root "SHOP" and exchange code "TO".
   */
  public void setSymbolCode(String symbolCode) {
    this.symbolCode = symbolCode;
    if (FeatureFlags.getInstance().isEnabled()) {
      setSpot(getSymbolCode().startsWith("SPOT:"));
    }
    if (isSpot()) {
      setRootSymbol(getSymbolCode().substring(5));
    } else {
      setRootSymbol(baseSymbol(symbolCode));      
    }
    setExchangeCode(suffixOf(symbolCode), new Date());
  }
  

  public double getExplicitPrevClose() {
    return (Double)explicitPrevCloseEntry.getValue();
  }

  /**
   * Spot assets are wrapped in the "X<root>USD=X" form, so root "XAU" becomes "XXAUUSD=X". Other
   * symbols use the code. Both forms are URL-encoded as UTF-8.
   */
  public String getEncodedUrlKey() {
    String encString;
    if (isSpotAsset()) {
      encString = String.format("X%sUSD=X", this.getRootSymbol());
      encString = UrlCodec.encode(encString, "UTF-8");
    }
    else {
      encString = getSymbolCode();
      encString = UrlCodec.encode(encString, "UTF-8");
    }   
    return encString;
  }
  
  public void setRootSymbol(String s) {
    this.rootSymbol = s;
  }

  public TimedCache getExplicitPrevCloseEntry() {
    return explicitPrevCloseEntry;
  }

  public String getEncodedRoot() {
    return UrlCodec.encode(getRootSymbol(), "UTF-8");
  }

  /**
   * Strategy type that lets loadTrades and reloadTrades share loadTradesWithAction; the sync and
   * async loaders fit it as method references.
   */
  private interface TradesLoader {
    void load(Symbol sym, SplitsCallback callback);
  }

  /**
   * Forces a load through the async loader even when groups are already present.
   */
  public void reloadTrades(LoadCallback callback) {
    loadTradesWithAction(callback, true, this::loadTradesAsync);
  }

  public void setFavicon(Drawable favicon) {
    this.favicon = favicon;
   }


  public Date getLastUpdate() {
    return lastUpdate;
  }
  
  
  public long getVolume() {
    return (Long) volumeEntry.getValue();
  }

  /**
   * Loads through the cached-splits loader only when groups are missing; otherwise the callback
   * reports success at once.
   */
  public void loadTrades(LoadCallback callback) {
    loadTradesWithAction(callback, false, this::loadTradesSync);
  }



  public void setChartBounds(RectF bounds) {
    chartBounds = bounds;    
  }

  private Drawable icon;

  /**
   * Prefers the favicon image. Otherwise it asks FlagDictionary once and keeps the flag in icon
   * for later calls.
   */
  public Drawable getIcon() {
    return faviconImage != null ? faviconImage : icon == null ? icon = FlagDictionary.getInstance().getFlagForSymbol(this) : icon;
  }

  public TimedCache getVolumeEntry() {
    return volumeEntry;
  }

  /**
   * Without reload and with groups already present, the callback gets true directly. In every
   * other case the action runs, and its result goes through onTradesLoaded before reaching the
   * caller's callback.
   */
  public void loadTradesWithAction(LoadCallback callback, boolean reload, TradesLoader action) {
    Logger2.logInfo("Symbol", "loadTradesWithCallback_forceReload_action: " + callback + " force: " + reload + " action: " + action);
    HashMap gTrades = getGroupTrades();
    if (gTrades == null) {
      Logger2.logInfo("Symbol", "missing groupTrades... loadTradesWithCallback_forceReload_action:" + callback + " force: " + reload + " action: " + action);
    }
    if (!reload && gTrades != null) {
      if (callback != null) {
        callback.onLoaded(this, true);
      }
    }
    else {
      action.load(this, (splits, success) -> onTradesLoaded(callback, splits, success));
    }
  }

  public void setGroupTradesTime(Date groupTradesTime) {
    this.groupTradesTime = groupTradesTime;
  }

  
  /**
   * Saved symbols fetch their feeds from the database through Feed.findBySymbol; unsaved ones get
   * an empty list. Either result is kept in listeners.
   */
  public ArrayList getTradeList() {
    ArrayList listeners = this.listeners;
    if (listeners == null) {
      if (this.rowId > 0) {
        listeners = Feed.findBySymbol(this);
        setListeners(listeners);
      }
      else {
        listeners = new ArrayList(10);
        setListeners(listeners);
      }
    }
    return listeners;
  }

  public boolean hasWebsite() {
    return StringUtil.length(websiteUrl) > 0; 
  }

  public void setLogo(byte[] bs) {
    this.logo = bs;
    }
  
  public int getDiffIndex() {
    return diffIndex;
  }
  
  public boolean hasImageDrawable() {
    return faviconImage != null; 
  }
  
  private TimedCache changeEntry    = new TimedCache(Double.valueOf(0))
                  .setMillisOffset(AppProperties.getInt("symbol.change.keepMs", 100));

  /**
   * setSymbolCode recomputes the root and exchange code from the new code. The database row is
   * renamed under the lock, with the splits time reset to now.
   */
  public void renameSymbol(String newSymbolCode) {
    
    setSymbolCode(newSymbolCode);
    // the exchange may change with the code, so the session is looked up again
    marketSession = null;
    if (getRowId() > 0) {
        synchronized (DatabaseHolder.getDatabase()) {
            setSplitsTime(new Date());
          DatabaseHolder.getDatabaseWrapper().execute2("UPDATE symbol SET symbol=? WHERE symbolid=?",
                  newSymbolCode,
                  new Integer(getRowId()));
        }
    } 
  }
  
  public void setTinyChartTime(Date date) {
    tinyChartTime = date;
  }

  public String getOverrideExchange() {
    return overrideExchange;
  }

  /**
   * isCanadian and isLondon already return false for plain tickers, so each branch covers its own
   * case.
   */
  public boolean isMajorExchange() {
    return isPlainTicker() || isCanadian() || isLondon() || isAsxListed();
  }

  
  /**
   * True only for two distinct groups where chargeGroup already has an entry in groupTrades and
   * sourceGroup's entry holds trades. Looking up sourceGroup creates an empty entry for it if none
   * exists.
   */
  public boolean canMergeGroups(SymbolGroup chargeGroup, SymbolGroup sourceGroup) {

    if (
            chargeGroup != null && sourceGroup != null && chargeGroup != sourceGroup
    ) {
      boolean result = false;
      
      Integer key = chargeGroup.getGroupId();
      HashMap gt = getGroupTrades();
      if (gt == null) {
        Logger2.logInfo("Symbol", "migrateSymbolFromGroupRequiresMerge: missing grouptrades group: " + chargeGroup);
        return false;
      }
      app.ui2.SymbolGroup to = (app.ui2.SymbolGroup) gt.get(key);
      if (to == null) {
        Logger2.logInfo("Symbol", "migrateSymbolFromGroupRequiresMerge: missing trades for key: " + key);
        return false;
      } else {
        app.ui2.SymbolGroup fg = getOrCreateGroupTrades(sourceGroup);
        result = fg.getTrades().size() != 0;
      }
      return result;
    } else {
      return false;
    }
    
  }
  
  /**
   * A volume that is not positive is ignored, so the old value and its timestamp stay.
   */
  public void setVolume(long i, Date paramDate) {
    if (i > 0) {
      volumeEntry.updateValue(Long.valueOf(i), paramDate);
    }
    
  }

  public boolean isFlagged() {
    return flagged;
  }

  public boolean hasPriceTime() {
    return getPriceTime() != null;
  }

  /**
   * Trades move from chargeGroup's entry into sourceGroup's entry, which is created if needed.
   * Copies are added first, and the originals are removed in a second pass.
   */
  public void moveTradesToGroup(SymbolGroup chargeGroup, SymbolGroup sourceGroup) {
    if (chargeGroup != null && sourceGroup != null && chargeGroup != sourceGroup) {
      Integer key = chargeGroup.getGroupId();
      HashMap gt = getGroupTrades();
      if (gt == null) {
        Logger2.logInfo("Symbol", "migrateSymbolFromGroup_toGroup: source " + chargeGroup);
        return;
      }
      app.ui2.SymbolGroup fg = (app.ui2.SymbolGroup) gt.get(key);
      if (fg != null) {
        app.ui2.SymbolGroup tg = getOrCreateGroupTrades(sourceGroup);
        ArrayList list = new ArrayList();
        Iterator oe = fg.getTrades().iterator();
        while (oe.hasNext()) {
          Trade dp = (Trade) oe.next();
          list.add(dp);
          Trade np = dp.copy();
          tg.addTrade(np);
        }
        // Removal happens after the loop so the list being iterated is not changed while it is
        // walked.
        Iterator l = list.iterator();
        while (l.hasNext()) {
          Trade dp = (Trade) l.next();
          fg.removeTrade(dp);
        }
        tg.applyTrades();
      }
    }
  }
  
  /**
   * Unlike setVolume, this clears the expiry first and accepts zero.
   */
  public void setVolumeExpiry(long vol, Date now) {
    volumeEntry.clearExpiry().updateValue(Long.valueOf(vol), now);
  }

  /**
   * With no exchange suffix, the prefix comes from the override or from a substring of the
   * exchange name. With a suffix, it comes from the prefix map, where "AX" gives "ASX:". An
   * unknown suffix gives "".
   */
  public String getExchangePrefix() {
    String symbolPath ="";
    if (getExchangeCode().length() == 0) {
      if (getOverrideExchange() != null) {
        symbolPath = getOverrideExchange() + ":";
      }
      else if (LogText.isBlank(getExchangeName())) {
        symbolPath = "";
      }
      else if (getExchangeName().indexOf("NYSEARCA") != -1) {
        symbolPath="NYSEARCA:";
      }
      else if (getExchangeName().indexOf("NYSEMKT") != -1) {
        symbolPath="NYSEMKT:";
      }
      else if (getExchangeName().indexOf("NYSE") != -1) {
        symbolPath="NYSE:";
      }
      else if (getExchangeName().indexOf("NASDAQ") != -1) {
        symbolPath="NASDAQ:";
      }
      else if (getExchangeName().indexOf("AMEX") != -1) {
        symbolPath="AMEX:";
      }
      else {
        symbolPath = "";
      }
    } else {
      // The map is parsed once from the googPrefixMapJson property, or the built-in JSON, and
      // shared by all instances.
      if (null == googPrefixMap) {
        googPrefixMap = (HashMap) JsonConverter.deserialize(
                AppProperties.getStringOrDefault("googPrefixMapJson", "{\"AX\":\"ASX:\", \"AS\":\"AMS:\", \"TO\":\"TSE:\", \"PK\":\"PINK:\", \"OB\":\"OTC:\", \"V\":\"CVE:\", \"CN\":\"CNSX:\", \"BO\":\"BOM:\", \"NS\":\"NSE:\", \"L\":\"LON:\", \"MC\":\"BME:\", \"LS\":\"ELI:\", \"CO\":\"CPH:\", \"BA\":\"BUE:\", \"SA\":\"BVMF:\", \"SS\":\"SHA:\", \"SZ\":\"SHE:\", \"CO\":\"CPH:\", \"PA\":\"EPA:\", \"BE\":\"BER:\", \"BR\":\"EBR:\", \"F\":\"FRA:\", \"DE\":\"ETR:\", \"HK\":\"HKG:\", \"JK\":\"IDX:\", \"MI\":\"BIT:\", \"KS\":\"SEO:\", \"KQ\":\"KDQ:\", \"MX\":\"MXK:\", \"NZ\":\"NZE:\", \"OL\":\"OSL:\", \"SI\":\"SIN:\", \"ST\":\"STO:\", \"SW\":\"SWF:\", \"VX\":\"VTX:\", \"TW\":\"TPE:\", \"VI\":\"WBAG:\", \"TA\":\"TLV:\", \"JP\":\"TYO:\", \"JSE\":\"JSE:\" }"));
      }
      // A googFromYhoo.<suffix> property can override the map's entry for a single suffix.
      String key = "googFromYhoo."+getExchangeCode();
      String defValue = (String) googPrefixMap.get(getExchangeCode());
      if (defValue == null) {
        defValue = "";
      }
      String value = AppProperties.getStringOrDefault(key,  defValue);
      if (value == null) {
        value = "";
      }
      symbolPath = value;
    }
    return symbolPath;
  }

  
  public boolean hasImage() {
    return getFavicon() != null || getLogo() != null;
  }

  /**
   * Returns null, not an empty list, when every feed already has a template.
   */
  public List getPendingListeners() {
    Iterator l = getTradeList().iterator();
    List pendingListeners = null;
    while (l.hasNext()) {
      Feed symbolListener = (Feed) l.next();
      if (!symbolListener.hasTemplate()) {
        if (pendingListeners == null) {
          pendingListeners = new ArrayList(5);
        }
        pendingListeners.add(symbolListener);
      }
    }
    return pendingListeners;
  }

  public boolean isQuoteable() {
    return isPlainTicker() || isCrypto();
  }



  /**
   * Index codes use IndexSymbolRegistry when it has a non-empty value. Otherwise the key is the
   * prefix plus the root with '-' and '^' replaced by '.'. For example "BRK-B" with an exchange
   * name containing "NASDAQ" gives "NASDAQ:BRK.B".
   */
  public String getUrlKey() {
    String urlKey;
    if (isIndex()) {
      IndexSymbolRegistry inst = IndexSymbolRegistry.getInstance();
      String g = inst.getGoogleSymbol(getSymbolCode());
      if (g != null && g.length() > 0) {
        return g;
      }
    }
    urlKey = String.format("%s%s",
            getExchangePrefix(),
            StringUtil.replace(
                    StringUtil.replace(
                            getRootSymbol(),
                            "-",
                            "."
                    ),
                    "^",
                    "."
            )
    );

    return urlKey;
  }
  
  public boolean hasTrades() {
    HashMap t = getGroupTrades();
    return t != null && t.size() > 0;
  }
  
  /**
   * Returns the explicit previous close when it is positive. Otherwise it works back from the
   * quote: price 105 with change 5 gives 100.
   */
  public double getChangeAmount() {
    double expClose = getExplicitPrevClose();
    if (expClose > 0) {
      return expClose;
    }
    double changeAmount = getChange();
    return getPrice() - changeAmount;
  }


  /**
   * Symbols never requested before always qualify. Otherwise a request is due when the regular
   * open or close has passed since the last attempt, or, during the session, when the interval has
   * elapsed. Outside the session no further request is made.
   */
  public boolean shouldRequestTinyChart() {
    if (AppProperties.getBoolean("Symbol.reqQuotBeforeChrt", false) && getPriceTime() == null) {
      Logger2.logInfo("Symbol", "shouldRequstNewTinyIntradayChart Prices not updated yet (no prev close yet). " + getSymbolCode());
      return false;
    }
    else {
      Date lastAttempt = tinyChartTime;
      if (lastAttempt == null) {
        return true;
      }
      else {
        Date now = new Date();
        BarSource session = getMarketSession();
        if (session == null) {
          // Cutoff is now minus the interval; with 120 s, an attempt three minutes ago is before
          // it and triggers a request.
          Date expire = new Date(-tinyChartIntervalMs() + new Date().getTime());
          return lastAttempt.before(expire);
        } else {
          
          Date open = session.getRegularOpen();
          if (lastAttempt.before(open) && now.after(open)) {
              return true;
          }
          Date close = session.getRegularClose();
          if (lastAttempt.before(close)  && now.after(close)) {
            return true;
          }
          else if (now.after(open) && now.before(close)) {
            boolean needsUpdate = lastAttempt.before(new Date(-tinyChartIntervalMs() + new Date().getTime()));
            // Within the session and the interval, a request is still made when the explicit
            // previous close is stale and the symbol is supported by the SS API.
            if (!needsUpdate && AppProperties.getBoolean("Symbol.reqTinyIfExpCloseStale", true) && isSsApiSupported()) {
              return isExplicitPrevCloseStale();
            }
            else {
              return needsUpdate;
            }
          }
          else {
            return false;
          }
        }
      }  
    }
  }


  public String getEncodedKey() {
    return UrlCodec.encode(getUrlKey(), "UTF-8");
  }

  /**
   * When groups are not loaded yet, this starts a load and returns false. On success the callback
   * publishes TradesLoadCallback so observers can ask again.
   */
  public boolean hasTradesFor(SymbolGroup selectedSymbolGroup) {
    return tradesAvailable(selectedSymbolGroup, new LoadCallback() {
      @Override
      public void onLoaded(Symbol symbol, boolean successful) {
        if (successful) {
          HashMap props = new HashMap();
          props.put("symbol", symbol);
          EventBus.getInstance().publish("TradesLoadCallback", null, props);
        }
      }
    });
  }

  /**
   * Delayed means the market was open at the price time minus the buffer (1800 seconds by
   * default). A price stamped half an hour after the close therefore still counts as delayed.
   */
  public boolean isQuoteDelayed() {
    Date priceTime = getPriceTime();
    boolean result = false;
    if (priceTime != null) {
      Date catchUpTime = DateUtils.secondsSince(
              -NumberUtils.parseDouble(AppProperties.getStringOrDefault("Symbol.timeBufferForQuoteDelayCatchUp", "1800")),
              getPriceTime());
      if (getPriceTime() != null && getMarketSession().isOpenAt(catchUpTime)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Stale when no time is set or the time is before this moment one calendar day ago.
   */
  public boolean isSplitsStale() {
    if (getSplitsTime() == null) {
      return true;
    }
    Calendar cal = new GregorianCalendar();
    cal.add(Calendar.DAY_OF_YEAR, -1);
    Date dayAgo = cal.getTime();
    return getSplitsTime().before(dayAgo);
  }

  public boolean tradesAvailable(SymbolGroup selectedSymbolGroup, LoadCallback callback) {
    return findTradesFor(selectedSymbolGroup, callback) != null;
  }

  /**
   * Codes of six or more characters take characters 3 to 5: "EURUSD=X" gives "USD". Shorter codes
   * such as "AAPL" default to "USD".
   */
  public String getCurrency() {
    if (getSymbolCode().length() < 6) {
      return "USD"; 
    }
    else {
      return StringUtil.toUpperCase(getSymbolCode()).substring(3, 6);
    }
  }

  /**
   * Takes the text after the first '-', up to a '.' if there is one: "BTC-USD" and "BTC-USD.CC"
   * both give "USD". Without a '-' it returns null.
   */
  public String getContractSuffix() {
    String suffix = null;
    int suffixStart = StringUtil.toUpperCase(getSymbolCode()).indexOf("-");
    if (suffixStart > -1) {
        int suffixEnd = StringUtil.length(getSymbolCode());
        int crytoSuffixEndIfIncluded = StringUtil.toUpperCase(getSymbolCode()).indexOf(".");
        if (crytoSuffixEndIfIncluded > -1) {
            suffixEnd = crytoSuffixEndIfIncluded;
         }
         suffix = StringUtil.toUpperCase(getSymbolCode()).substring(suffixStart + 1, suffixEnd);
    }
    return suffix;
  }
  
  public double getHigh() {
    return (Double) highEntry.getValue();
  }
  
  public void clearTinyChartTime() {
     setTinyChartTime(null);
  }

  public TimedCache getHighEntry() {
    return highEntry;
  }

  public boolean hasQuoteData() {
    return (!getExchangeName().equals("N/A") && getExchangeName().length() > 0) || getVolume() > 0 || getPrice() > 0;
  }
  
  public void saveQuoteAsync() {

    if (getRowId() <=0) {
      // nothing in the db to update
      return;
    }
    
    StockSpyApp.getInstance().executeAsync(() -> saveQuote());

  }

  public int countTrades() {
    HashMap t = getGroupTrades();
    if (t == null) {
      return 0;
    }
    else {
      int tSize = 0;
      Iterator i = t.keySet().iterator();
      while (i.hasNext()) {
        Object key = i.next();
        app.ui2.SymbolGroup et = (app.ui2.SymbolGroup)t.get(key);
        tSize += et != null ? et.getTrades().size() : 0;
      }
      return tSize;
    }
  }

  public Date getLastTradeTime() {
    return (Date)lastTradeTimeEntry.getValue();
  }


  /**
   * Inserts only while rowId is not positive. On success it adopts the new id and has every feed
   * save against it. ready is set after any attempt, and insert errors are logged.
   */
  public void saveNewSymbol() {
    if (rowId <= 0) {
        synchronized (DatabaseHolder.getDatabase()) {
            SqliteWrapper sqlDb = DatabaseProvider.getInstance().getSqlDb();
            try {
                long id = sqlDb.insert("insert into symbol (symbol,companyName,price,change,volume,lastUpdated,avgvolume,open,high,low,lastTradeDate,exchangeName) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                        getSymbolCode(),
                        getCompanyName(),
                        new Double(getPrice()),
                        new Double(getChange()),
                        new Long(getVolume()),
                        DateUtils.toMillis(getPriceTime()),
                        new Long(getAvgVolume()),
                        new Double(getOpen()),
                        new Double(getHigh()),
                        new Double(getDayLow()),
                        DateUtils.toMillis(getLastTradeTime()),
                        StringUtil.nullIfEmpty(getExchangeName())
                        );
                // Feeds are saved only after the id exists, because they need the row to refer to.
                if (id > -1) {
                    rowId = (int) id;
                    notifyListeners();
                }
                if (hasUsOnly() && !isPlainTicker()) {
                  disableUsOnly();
                }
            } catch (Exception e) {
                Logger2.logErrorWithThrowable("STD", "", e);
            }
        }
      ready = true;  
    }   
  }
  
  /**
   * Runs under the database lock, so the feed saves are serialised with the other writers.
   */
  public void notifyListeners() {
    synchronized (DatabaseHolder.getDatabase()) {
      ArrayList myTrades = listeners;
      if (myTrades != null) {
        Iterator i = myTrades.iterator();
        while (i.hasNext()) {
          Feed dp = (Feed) i.next();
          dp.save(this);
        }                   
      }
    }
  }
  
  /**
   * If groups are not loaded, it starts loadTrades and returns null now. Otherwise it returns the
   * group's entry only when that entry holds at least one trade.
   */
  public app.ui2.SymbolGroup findTradesFor(SymbolGroup selectedSymbolGroup
                  , LoadCallback callback) {
    app.ui2.SymbolGroup result = null;
    HashMap t = getGroupTrades();
    if (t == null) {
      Logger2.logInfo("Symbol", "tradesForGroup_loadCallback: groupTrades group: " + selectedSymbolGroup);
      loadTrades(callback);
    }
    else {
      app.ui2.SymbolGroup lst = getSymbolTradesFor(selectedSymbolGroup);
      result =  lst != null && lst.getTrades().size() > 0 ? lst : null;
     }
    return result;
  }

  public double getDayLow() {
    return (Double) lowEntry.getValue();
  }

  public void clearTrades() {
    setListeners(null);
  }

  /**
   * Skips only a row id of exactly -1. A failed update is logged rather than thrown.
   */
  public void saveNotes(String notes) {
    int sid = getRowId();
    if (sid == -1) {
      Logger2.logInfo("Symbol", "saveNotes: No primary key exists for symbol: " + getSymbolCode());
    }
    else {
      synchronized (DatabaseHolder.getDatabase()) {
        SqliteWrapper sqlDb = DatabaseProvider.getInstance().getSqlDb();
        try {
          boolean result = sqlDb.executeRaw("update symbol set notes=? where symbolid = ?", notes, new Integer(sid) ) ;
          Logger2.logInfo("Symbol", "Updated notes for symbol " + getSymbolCode() + " updated " + result);
        } catch (Exception e) {
            Logger2.logErrorWithThrowable("STD", "", e);
        }
      }
    }
    
  }

  public TimedCache getLowEntry() {
    return lowEntry;
  }

  /**
   * "AAPL" is plain; "SHOP.TO", "^GSPC", "EURUSD=X", "BTC-USD" and "GC=F" are not.
   */
  public boolean isPlainTicker() {
    return getExchangeCode().length() == 0 && !isIndex()
          && !isForex() && !isCrypto() && !isFuture();
  }

  public void setAvgVolume(long i, Date now) {
    if (i > 0) {
      avgVolumeEntry.updateValue(Long.valueOf(i), now);
    }
  }

  /**
   * The session is built once and then reused until renameSymbol clears it. The result is never
   * null.
   */
  public BarSource getMarketSession() {
    BarSource localMs = marketSession;
    if (localMs != null) {
      return localMs;
    }
    // An index uses the exchange from IndexSymbolRegistry and falls back to its code suffix.
    // Currency pairs and crypto share the default instance.
    if (isIndex()) {
            IndexSymbolRegistry inst = IndexSymbolRegistry.getInstance();
            String g = inst.getYahooExchange(getSymbolCode());
            localMs = BarSource.lookup(g != null ? g : getExchangeCode());
    } else if (!isCurrencyPair() && !isCrypto()) {
        localMs = BarSource.lookup(getExchangeCode());
    } else {
        localMs = BarSource.instance();
    }
    marketSession = localMs;
    return localMs;
}

  public boolean isAsxListed() {
    return getExchangeCode().equals("AX");
  }

  public void setAvgVolumeExpiry(long avgVol, Date now) {
    avgVolumeEntry.clearExpiry().updateValue(Long.valueOf(avgVol), now);
  }

  /**
   * Builds "<p1><month code><two-digit year>.<p2>" from the maps keyed by root symbol and the
   * current calendar, then URL-encodes it.
   */
  public String getFuturesSymbol() {
    if (commodityExchanges == null) {
      commodityExchanges = CollectionUtils.mapFromPairs(
              "GC", "AU",
              "SI", "AG",
              "PL", "PT",
              "PA", "PD"
      );
      
    }
    if (commodityProducts == null) {
      commodityProducts = CollectionUtils.mapFromPairs(
              "CMX", "AU",
              "CMX", "AG",
              "NYM", "PT",
              "NYM", "PD"
      );
      
    }
    if (monthCodes == null) {
      monthCodes = Arrays.asList(new String[] { "F", "G", "H", "J", "K", "M", "N", "Q", "U", "V", "X", "Z" });
    }
    
    String p1 = (String) commodityExchanges.get(getRootSymbol());
    String p2 = (String) commodityProducts.get(getRootSymbol());
    new Date(new Date().getTime() + -1702967296L);
    Calendar cal = new GregorianCalendar();
    // Calendar months are 0-based, so index 0 picks "F" and 11 picks "Z" from monthCodes.
    int monthNum = cal.get(Calendar.MONTH);
    String s = String.format("%s%s%d.%s"
            ,p1,(String) monthCodes.get(monthNum), Integer.valueOf(cal.get(Calendar.YEAR) % 100),p2
    );
    
    String encString = s;
    encString = UrlCodec.encode(encString, "UTF-8");
    
    return encString;
  }

  /**
   * Suffixes "TO", "V" and "CN" count as Canadian; plain tickers have no suffix and return false
   * first.
   */
  public boolean isCanadian() {
    boolean result = false;
    if (isPlainTicker()) {
      return false;
    }
    String suffix = getExchangeCode();
    if (suffix.equals("TO") || suffix.equals("V") || suffix.equals("CN")) {
      return true;
    }
    return result;
  }

  public void setChange(double change, Date date) {
    changeEntry.updateValue(new Double(change), date);
  }

  public String loadNotes() {
    String notes = null;
    synchronized (DatabaseHolder.getDatabase()) {
      SqliteResultSet rs = DatabaseHolder.getDatabaseWrapper().query("SELECT notes FROM symbol where symbolid = ? ", new Integer(getRowId()));
      
      while (rs.next()) {
        notes = rs.getString("notes");
      }
      
      rs.close();  
    }
    return notes;    
  }
  
  public boolean isCompanyNameStale(Date paramDate) {
    return companyNameEntry.isExpiredAt(paramDate);
  }

  public void setNotes(String currentNotesText) {
    this.notes = currentNotesText;
  }

  public double getOpen() {
    return (Double) openEntry.getValue();
  }

  public boolean isCrypto() {
    return(getExchangeName().equals("coinbase")) || symbolCode.startsWith("BTC-") || symbolCode.startsWith("ETH-")
            || symbolCode.startsWith("DOGE-") || symbolCode.startsWith("LTC-") || symbolCode.startsWith("BCH-");
  }

  public void setFaviconRequested(boolean faviconRequested) {
    this.faviconRequested = faviconRequested;
  }

  public TimedCache getOpenEntry() {
    return openEntry;
  }

  public boolean isCurrencyPair() {
    return StringUtil.toUpperCase(getSymbolCode()).endsWith("=X");
  }

  /**
   * Tags are stripped first. A blank result or "N/A" is ignored, so the previous name stays.
   */
  public void setCompanyName(String companyName, Date now) {
      String cx = Html2.stripTags(companyName);
      if (!LogText.isBlank(cx)) {
          if (!cx.trim().equals("N/A")) {
            companyNameEntry.updateValue(cx, now);
          }
      }
  }
  
  /**
   * Creates and stores an empty entry for the group when none exists. It returns null when the
   * group is null or groups are not loaded.
   */
  public app.ui2.SymbolGroup getOrCreateGroupTrades(SymbolGroup selectedSymbolGroup) {
   if (selectedSymbolGroup == null) {
     return null;
   }
   HashMap gt = getGroupTrades();
   if (gt == null) {

     Logger2.logInfo("Symbol", "getOrCreateSymbolTradesForGroup: missing groupTrades for group: " + selectedSymbolGroup);
     return null;
   }
    Integer key = new Integer(selectedSymbolGroup.getGroupId());
    app.ui2.SymbolGroup trades =(app.ui2.SymbolGroup)gt.get(key);
    if (trades == null) {
      trades = new app.ui2.SymbolGroup();
      trades.setSymbol(this);
      trades.setGroup(selectedSymbolGroup);
      getGroupTrades().put(key, trades);
    }
    return trades;
  }

  public void setWebsite(String string) {
  if (string != null) {
    int csLoc = string.indexOf("://");
    if (csLoc != -1) {
      string = string.substring(csLoc + 3);
    }
  }
  websiteUrl = string;
  }

  public boolean isDarkFlag() {
    return isDark != null && isDark;
  }

  public void setPrevCloseTime(Date prevCloseTime) {
    this.prevCloseTime = prevCloseTime;
  }
  
  private double prevClose;

  
  public double getPrevClose() {
    return prevClose;
  }

  /**
   * Computed once and reset by setExchangeName.
   */
  public boolean isStock() {
    if (isStock == null) {
      isStock = !isCrypto()  && !isCurrencyPair() && !isIndex();
    }
    return isStock;
  }

  public void setExchangeCode(String ex, Date now) {
    exchangeCodeEntry.updateValue(ex, now);
  }
  
  public double getPrice() {
    return (Double) priceEntry.getValue(); 
  }
  

  public boolean isExchangeNameStale(Date now) {
      return exchangeNameEntry.isExpiredAt(now);
  }
  
  /**
   * "PCX" is stored as "NYSE" and names starting with "Nasdaq" as "NASDAQ", which matches the
   * substring tests in getExchangePrefix.
   */
  public void setExchangeName(String exName, Date now) {
    if (exName != null) {
      if (exName.equals("PCX")) {
        exName = "NYSE";
      }
      else if (exName.startsWith("Nasdaq")) {
        exName = "NASDAQ";
      }
    }
    exchangeNameEntry.updateValue(exName, now); 
    isStock = null;
  }

  public TimedCache getPriceEntry() {
    return priceEntry;
  }

  /**
   * Stale when no value or no expiry exists. Otherwise it is stale when the expiry falls before
   * the session's regular open plus the buffer, 30 seconds by default.
   */
  public boolean isExplicitPrevCloseStale() {
      if (explicitPrevCloseEntry.getValue() == null) {
          Logger2.logInfo("Symbol", "isExplicitPrevCloseStale: value null " + symbolCode);
          return true;
      }
      Date exp = explicitPrevCloseEntry.getExpiry();
      if (exp == null) {
        return true;
      }
      else {
          return exp.before(DateUtils.secondsSince(AppProperties.getInt("Symbol.expPrevC.staleBuffer", 30),
                  getMarketSession().getRegularOpen()));
      }
  }

  public boolean setExplicitPrevClose(double explicitPrevClose, Date epoch) {
    return explicitPrevCloseEntry.updateValue(new Double(explicitPrevClose), epoch);
  }

  /**
   * Fills an empty feed list from FeedTemplate, so the symbol gets its default feeds.
   */
  public void ensureTrades() {
    if (getTradeList() == null || getTradeList().size() == 0) {
      ArrayList dataPoints = new ArrayList(10);
      List l = FeedTemplate.getFeedsForSymbol(this);
      if (l != null) {
        dataPoints.addAll(l);
      }
      this.setListeners(dataPoints);
    }
  }

  public String getPriceText() {
    return priceText;
  }

  public boolean isForex() {
    return getSymbolCode().endsWith("=X");
  }

  public void setLastUpdate(Date date) {
    lastUpdate = date;
      }

  /**
   * Returns the first three characters, so the code must have at least three.
   */
  public String getBaseCurrency() {
    return StringUtil.toUpperCase(getSymbolCode()).substring(0, 3);
  }
  
  public String getChangeText() {
    return changeText;
  }

  public boolean isJpyPair() {
    return isForex() && getSymbolCode().toUpperCase().contains("JPY");
  }

  public void setImage(Drawable d) {
    faviconImage = d;
  }

  /**
   * Only symbolCode takes part, matching equals, so two instances with the same code are the same
   * key in hash collections.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((symbolCode == null) ? 0 : symbolCode.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Symbol other = (Symbol) obj;
    if (symbolCode == null) {
      if (other.symbolCode != null)
        return false;
    } else if (!symbolCode.equals(other.symbolCode))
      return false;
    return true;
  }

  /**
   * Does nothing until a price has been stamped, because without an expiry there is no price to
   * format yet.
   */
  public void refreshDisplayText() {
    if (this.priceEntry.getExpiry() == null) {
      Logger2.logInfo("Symbol", "Cache requested but no price loaded yet " + symbolCode);
      return;
    }

    PriceFormatter pf = PriceFormatter.instance;
    // The formatter's change text for this symbol is stored through setNotes.
    setNotes(pf.formatChangeForSymbol(this));

    double price = this.getPrice();

    // With the feature flag on, the shown price is scaled by the currency rate and the selected
    // weight unit.
    if (FeatureFlags.getInstance().isEnabled()) {
      price = price * CurrencyConverter.obtainInstance().getRate() * WeightUnits.getInstance().getSelectedUnit().getWeight();
    }

    NumberFormat formatter = pf.getFormatterFor(price, this);
    setPriceText((formatter.format(price)));

    // A previous close of 0 counts as missing, and then the change text repeats the price text.
    boolean hasPrevClose = getPrevClose() != 0;
    setChangeText( hasPrevClose ? formatter.format(getPrevClose()) : priceText);

    int maxLen = Math.min(priceText.length(), getChangeText().length());
    this.setDiffIndex(-1);
	if (!hasPrevClose) {
	  return;
	}
    // index of the first character where the price and previous close texts differ
    if (getMarketSession().isOpenNow() || isIndex() || isCrypto() || isCrypto()) {
      // Example: price "101.25" against previous close "101.50" first differs at index 4, so
      // styleText colours "25" as a fall.
      for (int x = 0; x < maxLen; x++) {
        if (priceText.charAt(x) != getChangeText().charAt(x)) {
          this.setDiffIndex(x);
          break;
        }
      }
    }
  }

  public Spannable getStyledText(int defaultFG) {
    return getStyledPrice(defaultFG, ColorResources.getSecondaryColor(), ColorResources.getPrimaryColor());
  }

  public void setListeners(ArrayList list) {
    listeners = list;
  }

  /**
   * Stamps the splits time and stores the splits as JSON, only for saved rows and under the
   * database lock.
   */
  public void saveSplits() {
    if (getRowId() <=0) {
      return;
    }

        synchronized (DatabaseHolder.getDatabase()) {
            setSplitsTime(new Date());
            DatabaseHolder.getDatabaseWrapper().execute2( "UPDATE symbol SET splits=?, splitscachetime=? WHERE symbolid=?",
                    JsonConverter.serialize(getSplitData()),
                    getSplitsTime(),
                    new Integer(getRowId()));
        }

  }

  public Spannable getStyledPrice(int defaultFG, int upFG, int downFG) {
    return styleText(defaultFG, upFG, downFG, getPriceText());
  }

  public boolean isIndex() {
    return getSymbolCode().startsWith("^");
      }

  public void setDiffIndex(int index) {
    diffIndex = index;
      }

  /**
   * Runs once per symbol and only for BitmapDrawable images with a bitmap; other drawables leave
   * isDark null.
   */
  public void detectDarkness(Drawable d) {
      if (isDark != null) {
          return;
      }
    if (!(d instanceof BitmapDrawable)) {
      return;
    }
    BitmapDrawable fd = (BitmapDrawable) d;
    Bitmap bmp = fd.getBitmap();
    if(bmp == null) {
      return;
    }
    long memStart = System.currentTimeMillis();
    isDark = isBitmapDark(bmp);
    Logger2.logInfo("Symbol", "isDark Took " + (System.currentTimeMillis() - memStart) + " to calculate darkness for " + symbolCode + " dark: " + isDark);
  }

  public void setFirstPriceTime(Date dataTime) {
    firstPriceTime = dataTime;
  }

  public Date getFirstPriceTime() {
    return firstPriceTime;
  }

  public boolean isLondon() {
    if (isPlainTicker()) {
      return false;
    }
    return getExchangeCode().equals("L");
  }

  public void setOverrideExchange(String exch) {
    this.overrideExchange = exch; 
  }


  /**
   * Acts only when the data is slow-changing and an expiry is given. Expired average volume and
   * volume are set to 0 with a longer "unavail" offset (3660 seconds by default), so the zero is
   * held for that period.
   */
  public void logStaleData(Date expiry) {
    
    
    boolean isStale = isSlowChanging();
    if (!isStale || expiry == null) {
      return;
    }

    if (Logger2.isLoggable("Symbol", Log.INFO)) {
      // Frame 1 of a fresh stack trace is the method that called logStaleData, and it is logged
      // for context.
      StackTraceElement callerFrame = new RuntimeException().getStackTrace()[1];
      CharSequence caller = callerFrame.toString();
      Logger2.logInfo("Symbol", caller + " Ignoring failed data for 'slowChanging' check " + getSymbolCode()
        + " company" + StringUtil.isEmpty(getCompanyName())
        + " exchangename" + ( StringUtil.isEmpty(getExchangeName()) && !isIndex())
        + " exch" + exchangeNameEntry.isExpiredAt(expiry)
        + " comp" + companyNameEntry.isExpiredAt(expiry)
        + " avgvol" + avgVolumeEntry.isExpiredAt(expiry)
        + " open" + openEntry.isExpiredAt(expiry)
        + " high" + highEntry.isExpiredAt(expiry)
        + " low" + lowEntry.isExpiredAt(expiry)
        + " avgvol" + (getAvgVolume() == 0)
        + " volume" + volumeEntry.isExpiredAt(expiry)
      );
    }

    if (  avgVolumeEntry.isExpiredAt(expiry) ) {
      avgVolumeEntry.clearOffsets().setSecondsOffset(AppProperties.getInt("symbol.avgVol.unavail.keepSec", 3660));
      avgVolumeEntry.updateValue(Long.valueOf(0), new Date());
    }

    if (  volumeEntry.isExpiredAt(expiry) ) {
      volumeEntry.clearOffsets().setSecondsOffset(AppProperties.getInt("symbol.vol.unavail.keepSec", 3660));
      volumeEntry.updateValue(Long.valueOf(0), new Date());
    }
  }

  public Date getPriceTime() {
    return pricesLastUpdated;
  }

  /**
   * First tests the two configured prefixes. Then, when token matching is on, it splits the name
   * on the delimiters and looks each uppercased token up in the JSON set. The result is cached in
   * otcNameEntry.
   */
  public boolean isOtcExchange() {
    String exName = getExchangeName();
    if (exName == null) {
      return false;
    }
    else if (
            exName.startsWith(AppProperties.getStringOrDefault("Symbol.otcExchangePrefix", "OTC"))
                || exName.startsWith(AppProperties.getStringOrDefault("Symbol.usOtcExchangePrefix", "US OTC"))
    ) {
      return true;
    }

    boolean result = false;
    if (AppProperties.getBoolean("Symbol.isOtcTokenBased.v2", true)) {
      Boolean v1 = (Boolean) otcNameEntry.getValue();
      if (v1 != null) {
        return v1;
      } else {
        // json list of exchange name tokens that mark an OTC exchange
        if (otcExchangeNames == null) {
          List otcExchangeNamesRaw;
          try {
            otcExchangeNamesRaw = (List) JsonConverter.deserialize(AppProperties.getStringOrDefault("Symbol.otcExchNameMatches", "[\"OTC\"]"));
            Set result1 = otcExchangeNames = new HashSet();
            if (otcExchangeNamesRaw != null) {
              result1.addAll(otcExchangeNamesRaw);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        if (otcExchangeNames != null) {
          // Example: "Other OTC" splits into "Other" and "OTC", and "OTC" matches the default set.
          StringTokenizer st = new StringTokenizer(exName,
                  AppProperties.getStringOrDefault("Symbol.otcExchNameMatches.delim", " :-,\t\n\r\f"));
          while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (otcExchangeNames.contains( token.toUpperCase() ) ) {
              result = true;
              break;
            }
          }
        }
        otcNameEntry.updateValue(Boolean.valueOf(result), new Date());
      }
    }

    return result;
  }

  public void setFlagged(boolean b) {
    flagged = b;
      }

  public int getRowId() {
    return rowId;
  }

  /**
   * A missing price time counts as old. With 14400 seconds, any price stamped more than four hours
   * ago is old.
   */
  public boolean isPriceOlderThan(long secondsBuffer) {
    Date cutoff = new Date(-secondsBuffer * 1000L + new Date().getTime());
    Date ptime = getPriceTime();
    if (ptime == null) {
      return true;
    }
    return getPriceTime() == null || getPriceTime().before(cutoff);
  }


  public void setGroupTrades(HashMap gt) {
    this.groupTrades = gt;
  }

  /**
   * The query returns 1 for a null or empty note. A missing row leaves empty true, and errors are
   * logged, so both cases return false.
   */
  public boolean hasNotes() {

    synchronized (DatabaseHolder.getDatabase()) {
      try {
        SqliteResultSet rs = DatabaseHolder.getDatabaseWrapper()
                .query("SELECT CASE WHEN notes IS NULL OR notes = '' THEN 1 ELSE 0 END empty FROM symbol WHERE symbolid = ?"
                        , new Integer(getRowId()));
        boolean empty = true;
      while (rs.next()) {
          empty = rs.getBoolean("empty");
        }
        rs.close();
        
        return !empty;
      } catch (Exception e) {
        Logger2.logErrorWithThrowable("STD", "", e);
      }
    }
    return false;
  }

  /**
   * Very stale data always counts. Otherwise the price is stale once it has changed since the
   * first price time and is either in session or delayed.
   */
  public boolean isPriceStale() {
    if (isPriceDataVeryStale()) {
      return true;
    } else {
      Date priceTime = this.getPriceTime();
      boolean unchangedSinceFirst = priceTime != null && getFirstPriceTime().getTime() == priceTime.getTime();

      return !unchangedSinceFirst && (isPriceInSession() || isQuoteDelayed());
    }
  }
  
  /**
   * getTradeList fills listeners on the first size call, which is why listeners.get works in the
   * loop. Each feed's rows are deleted before the symbol row.
   */
  public void delete2() {
    preloadIcon();
    
    for (int i = 0; i < getTradeList().size(); i++) {
      Feed dp = (Feed) listeners.get(i);
      dp.deleteFromDatabase(this);
    }


    // The three cached chart files are deleted only when the row delete succeeds.
    synchronized (DatabaseHolder.getDatabase()) {
      if (DatabaseHolder.getDatabaseWrapper().execute2("DELETE FROM symbol WHERE symbolid=?",
              new Integer(rowId))) {
        YahooCsvChartLoader.cacheFile(this, BarRange.BarRangeDay).delete();
        YahooCsvChartLoader.cacheFile(this, BarRange.BarRangeMonth).delete();
        YahooCsvChartLoader.cacheFile(this, BarRange.BarRangeWeek).delete();
      }
    }

  }
  
  /**
   * Reads the threshold once, 14400 seconds by default.
   */
  public boolean isPriceDataVeryStale() {
    if (priceDataStaleSec < 0) {
      priceDataStaleSec = NumberUtils.parseLong(AppProperties.getStringOrDefault("Symbol.isPriceDataVeryStale", "14400"));
    }
    return isPriceOlderThan(priceDataStaleSec);
  }
  
  public void setHigh(double i, Date now) {
    if (i > 0) {
      highEntry.updateValue(Double.valueOf(i), now);
    }
  }

  /**
   * Deletes the cached favicon for the stored website; a malformed URL is only printed.
   */
  public void preloadIcon() {
      try {
        URL url = new URL("http://" + getWebsite());
        FaviconLoader.getInstance().deleteCachedFavicon(url);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
  }

  /**
   * Returns a fresh empty holder when none is set, without storing it.
   */
  public SymbolSplits getSplits() {
    SymbolSplits g = splits;
    if (g == null) {
      g = new SymbolSplits();
      g.setSplits(new ArrayList());
    }
    return g;
  }

  public boolean isCryptoOrPlain() {
    return isCrypto() || isPlainTicker();
  }

  public void setLastTradeTime(Date lastTradeTime, Date now) {
    lastTradeTimeEntry.updateValue(lastTradeTime, now);
  }

  /**
   * Removes '^', then keeps the text before the first '.' and then before the first '-': "^GSPC"
   * gives "GSPC" and "BTC-USD" gives "BTC".
   */
  public String getTickerName() {
    String code = getSymbolCode();
    code = StringUtil.replace(code, "^", "");

    Object bits[] = StringUtil.split(code, ".");
    String nice = ((String)bits[0]);

    bits = StringUtil.split(nice, "-");
    nice = ((String)bits[0]);
    return nice;
  }

  public void setLow(double i, Date now) {
    if (i > 0) {
      lowEntry.updateValue(Double.valueOf(i), now);
    }
  }

  /**
   * With diffIndex -1 the whole text gets the default colour. Otherwise the head keeps the default
   * and the tail from diffIndex on takes the up or down colour. diffIndex must not exceed the text
   * length, which holds when it was computed on the same price text.
   */
  public Spannable styleText(int defaultFG, int upFG, int downFG, String text) {

    if (text == null) {
      text = "";
    }
    Spannable updateString = new SpannableString(text);

    int diffAt = getDiffIndex();
    if (diffAt == -1) {
      updateString.setSpan(new ForegroundColorSpan(defaultFG) , 0, text.length() , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    } else {
      updateString.setSpan(new ForegroundColorSpan(defaultFG) , 0, diffAt , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      // A previous close above the price means a fall, so the tail uses downFG.
      int diffColor = getPrevClose() > getPrice() ? downFG : upFG;
      updateString.setSpan(new ForegroundColorSpan(diffColor) , diffAt, text.length() , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
    return updateString;
  }

  public boolean hasQuoteFailed() {
    return ((!quoteFailedFlag.isExpired()) && (((Boolean)quoteFailedFlag.getValue()).booleanValue()));
  }

  public void setOpen(double open, Date now) {
    getOpen();
    if (open > 0) {
      openEntry.updateValue(Double.valueOf(open), now);
    }
  }

  public SymbolSplits getSplitData() {
    return splits;
  }

  /**
   * && binds tighter than ||, so this is crypto, or spot with the spot flag, or a plain ticker
   * that is either not OTC or allowed by the OTC flag.
   */
  public boolean isSsApiSupported() {
    if (isMissingExchangeName()) {
      return false;
    }
    return isCrypto() || isSpotAsset() && AppProperties.getBoolean("Symbol.spotApiSupported", false)
            || isPlainTicker() && (!isOtcExchange() || AppProperties.getBoolean("Symbol.otcApiSupported", false))
               && !isMissingExchangeName();
  }

  /**
   * Sets the change from the price and the open, as spot quotes need when their own change is
   * missing.
   */
  public void recalculateChange(Date now) {
    setChange(getPrice() - getOpen(), now);
  }

  public void setPrevClose(double prevClose2) {
    prevClose = prevClose2;
  }

  public long getAvgVolume() {
    return ((Long)avgVolumeEntry.getValue()).longValue();
  }

  public Date getSplitsTime() {
      return splitsCacheTime;
      }

  /**
   * Uses the first price time as the moment against which the timed fields are checked.
   */
  public boolean isSlowChanging() {
    return isDataStale(firstPriceTime);
  }

  public void setPrice(double i, Date now) {
    setPriceWithSource(i, now, "UNK");
  }

  @Override
  public String toString() {
    return String.format("%s", getSymbolCode());
  }

  public TimedCache getAvgVolumeEntry() {
    return avgVolumeEntry;
  }

  public boolean isSpot() {
    return spot;
  }

  /**
   * A null time counts as stale. Otherwise data is stale when any field is missing, or when one of
   * the six timed entries has expired while the price is in session.
   */
  public boolean isDataStale(Date expiryTime) {
    System.setProperty("log.tag.Symbol", "VERBOSE");
    Logger2.isLoggable("Symbol", Log.INFO);
    if (expiryTime == null) {
      return true;
    }
    boolean exchangeExpired = exchangeNameEntry.isExpiredAt(expiryTime);
    boolean companyExpired = companyNameEntry.isExpiredAt(expiryTime);
    boolean openExpired = openEntry.isExpiredAt(expiryTime);
    boolean highExpired = highEntry.isExpiredAt(expiryTime);
    boolean lowExpired = lowEntry.isExpiredAt(expiryTime);
    boolean volumeExpired = volumeEntry.isExpiredAt(expiryTime);
    boolean expiredInSession = (exchangeExpired || companyExpired || openExpired || highExpired || lowExpired || volumeExpired)
            && isPriceInSession();
    // When volume matters, a zero volume is still accepted while its entry had not expired 600000
    // ms (10 minutes) before the given time; indexes are exempt.
    boolean volumeImportant = AppProperties.getBoolean("Symbol.considerVolumeImportant", true);
    boolean complete = !StringUtil.isEmpty(getCompanyName())
            && (!StringUtil.isEmpty(getExchangeName()) || isIndex())
            && (!volumeImportant || ((Long) volumeEntry.getValue()).longValue() != 0L
                || !volumeEntry.isExpiredAt(new Date(expiryTime.getTime() - 600000L)) || isIndex())
            && ((Double) priceEntry.getValue()).doubleValue() != 0.0
            && ((Double) openEntry.getValue()).doubleValue() != 0.0
            && ((Double) highEntry.getValue()).doubleValue() != 0.0
            && ((Double) lowEntry.getValue()).doubleValue() != 0.0;
    return !complete || expiredInSession;
  }
  
  /**
   * Prices that are not positive are ignored. The move is measured against the previous price, and
   * the day's high and low are widened when the new price passes them.
   */
  public void setPriceWithSource(double i, Date now, String source) {
    if (i > 0) {
      double unusedCurrentPrice = getPrice();
      priceSource = source;

      priceEntry.updateValue(Double.valueOf(i), now);

      double oldPrice = Math.min(unusedCurrentPrice, i);
      double newPrice = Math.max(unusedCurrentPrice, i);

      // a price move above 1% invalidates the tiny chart
      if (oldPrice > 0 && newPrice > 0 && newPrice / oldPrice > 1.01) {
          // Example: 100 to 101.5 is a ratio of 1.015, above 1.01, so a tiny chart loaded more
          // than 2 s ago is cleared and will be requested again. The default price of 0 never
          // triggers this.
          Date twoSecondsEarlier = new Date(new Date().getTime() + (-2000L));
          Date loaded = tinyChartTime;
          if ( loaded != null
            && loaded.before(twoSecondsEarlier)) {
            if (symbolCode.equals("USO")) {
              Logger2.logInfo("Symbol", "setTinyIntradayChartRequestTime: USO");
            }
            clearTinyChartTime();
          }
      }

      if (i > getHigh()) {
        setHigh(i, now);
      }
      if (i < getDayLow()) {
        setLow(i, now);
      }
    }
      }

  public double getChange() {
    return (Double) changeEntry.getValue();
  }

  public TimedCache getSsExchangeEntry() {
    return ssExchangeNameEntry;
  }

  public boolean isSpotAsset() {
    return spot;
  }
  
  public void setPriceText(String priceText) {
    this.priceText = priceText;
      }

  public TimedCache getChangeEntry() {
    return changeEntry;
      }

  public String getSymbolCode() {
    return symbolCode;
  }

  /**
   * True while the session is open now, or when the price time fell inside the session.
   */
  public boolean isPriceInSession() {
    return getMarketSession().isOpenNow() || getPriceTime() != null && getMarketSession().isOpenAt(getPriceTime());
  }

  public void setChangeText(String changeText) {
    this.changeText = changeText;
  }

  public String getNotes() {
    return notes;
  }

  /**
   * True when the symbol holds open positions in the group, so its cell can show their
   * performance.
   */
  public boolean hasPerformanceData(SymbolGroup group) {
    app.ui2.SymbolGroup trades = getSymbolTradesFor(group);
    return trades != null && trades.hasPositions();
  }

  /**
   * Entries are keyed by the group's id as an Integer. It returns null when the group is null or
   * groups are not loaded.
   */
  public app.ui2.SymbolGroup getSymbolTradesFor(SymbolGroup selectedSymbolGroup) {
    if (selectedSymbolGroup == null) {
      return null;
    }
    HashMap g = getGroupTrades();
    if (g == null) {
      Logger2.logInfo("Symbol", "getSymbolTradesForGroup: missing group trades group: " + selectedSymbolGroup);
      return null;
    }
    else {
      Integer key = new Integer(selectedSymbolGroup.getGroupId());
      return (app.ui2.SymbolGroup)g.get(key);
    }
  }

  public HashMap getGroupTrades() {
    return groupTrades;
  }

  public boolean isFaviconRequested() {
    return faviconRequested;
  }

  /**
   * Checks run in order, so a crypto code is never reported as FOREX or US. Anything else falls
   * back to its uppercased suffix, where "SHOP.TO" gives "TO".
   */
  public String getTypeName() {
    if (isCrypto()) {
      return "CRYPTO";
    }
    if (isForex()) {
      return "FOREX";
    }
    if (isSpotAsset()) {
      return "SPOT";
    }
    if (isIndex()) {
      return "INDEX";
    }
    if (isPlainTicker()) {
      return "US";
    }
    return getExchangeCode().toUpperCase(Locale.ROOT);
  }

  /** The time of the quote load that is running for this symbol; set before the loaders start. */
  public void setDataTime(Date dataTime) {
    this.dataTime = dataTime;
  }

  /**
   * The first non-null time is also kept as firstPriceTime, which later checks compare against.
   */
  public void setPricesLastUpdated(Date pricesLastUpdated) {

    Logger2.logInfo("Symbol", "setPricesLastUpdated Symbol: " + getSymbolCode() + " price: " + getPriceText() + " Source: " + priceSource);

    this.pricesLastUpdated = pricesLastUpdated;
     
    if (getFirstPriceTime() == null && pricesLastUpdated != null) {
      setFirstPriceTime(pricesLastUpdated);
    }

  }

  public String getCompanyName() {
    return (String) companyNameEntry.getValue();
  }

  public String getRootSymbol() {
    return rootSymbol;
  }

  public void setSsExchangeName(String exCode) {
    ssExchangeNameEntry.updateValue(exCode, new Date());
  }

  /**
   * rowId is set before setSymbolCode so the instance already knows its row. The company name is
   * stamped with a null time.
   */
  public Symbol(int index, String symbolCode2, String companyName2) {
    this();
    rowId = index;
    setSymbolCode(symbolCode2);
    if (companyName2 != null && companyName2.length() > 0) {
      setCompanyName(companyName2, null);  
    }
    setListeners(null);

    loaded = false;
  }

  /**
   * Receives the symbol and whether its trades loaded; the callbacks built in this class publish
   * events or pass on the flag.
   */
  public interface LoadCallback {
    void onLoaded(Symbol symbol, boolean successful);
  }

  /**
   * loadFavicons and applyFavicon call onReady through runOnUiThread after the image is set.
   */
  public interface FaviconCallback {
    void onReady();
  }

}
