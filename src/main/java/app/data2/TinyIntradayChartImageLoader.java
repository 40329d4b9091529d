/*
 * Supplies small intraday chart images for symbols and hands each finished symbol to a
 * StreamCallback through addSymbol. queueChartRequest either starts work at once on the app
 * executor, or, when TinyCharts.useTimer is set, collects requests in the listeners and
 * pendingCharts maps and flushes them 500 ms later through processPendingCharts. In the default
 * rendered mode, downloadAndRender builds an offscreen SymbolDetailsHeaderChart and loads its
 * prices. Control then runs onPricesLoaded, startChartRender, renderChartBitmap and
 * onChartRendered. Otherwise images are downloaded in batches of up to ten, with per-symbol
 * fallbacks. Two access-ordered caches keyed by symbol code, guarded by this object's lock, keep
 * rendered symbols and PNG bytes, and each Symbol's tinyChartTime and lastUpdate stop repeated or
 * recently failed requests.
 */
package app.data2;

import app.ui.ChartColors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Process;
import android.os.Trace;
import android.view.View;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.commonobjc.cacharts.SymbolDetailsHeaderChart;

import app.core.ActivityHolder;
import app.core.DateUtils;
import app.core.DrawableSizes;
import app.core.EventBus;
import app.core.FrameRect;
import app.core.NumberUtils;
import app.core.Size2;

import app.chart.AbstractChartListener;
import app.chart.ui.DensityUtil;
import app.chart.ui.SymbolCellView;

import chart.ExtendedChartController;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.feed.AppProperties;
import app.feed.BarRange;
import app.feed.ChartSource;
import app.feed.IndexSymbolRegistry;
import app.feed.PriceBar;
import app.feed.PriceBars;
import app.feed.SelectionHolder;
import app.feed.Symbol;

public class TinyIntradayChartImageLoader {

    private static final int renderedChartsCacheSize;
    private static final int renderedChartsPngCacheSize;
    private static final int retryWaitSeconds;
    static {
        renderedChartsCacheSize = AppProperties.getInt("TinyIntradayChartImageLoader.renderedChartsCacheSize", 50);
        renderedChartsPngCacheSize = AppProperties.getInt("TinyIntradayChartImageLoader.renderedChartsPNGCacheSize", 150);
        retryWaitSeconds = AppProperties.getInt("TinyIntradayChartImageLoader.retryWaitSeconds", 5);
    }
    /**
     * Last rotation seen by updateRotation; the layout flag is only recomputed when a different
     * value arrives.
     */
    private float rotationDegrees;
    /**
     * Symbol code to callback for the timer mode. It is created lazily by queueChartRequest and
     * set to null by each processPendingCharts after it takes a copy.
     */
    private HashMap listeners;
    /**
     * Symbol code to Symbol awaiting the timer flush; a second request for the same code
     * overwrites the first, so each code is processed once per flush.
     */
    private HashMap pendingCharts;
    private StreamCallback refreshListener;
    /**
     * Refresh age in seconds, shared by all instances; -1 means refreshStaleCharts has not yet
     * read the tinyIntradayChart.refresh property (default 15).
     */
    private static long refreshInterval = -1L;
    /**
     * Set to the moment the flush timer fires. A later queueChartRequest that finds it in the past
     * starts a new timer.
     */
    private Date nextRefreshTime;
    /**
     * Holds the offscreen charts strongly while their prices load. It is guarded by its own
     * monitor, not by this object's lock.
     */
    private HashSet activeCharts = new HashSet();
    private Timer refreshTimer;
    private boolean largeLayout = false;
    /**
     * Height used for large-layout charts in getChartSize; the small layout ignores it.
     */
    private int chartHeight = SymbolCellView.collapsedHeight;
    /**
     * Event name published after a download-path flush that handled symbols.
     */
    public static String chartsUpdatedNotification = "ChartsUpdatedNotification";
    /**
     * Default false, which sends every request down the immediate, timer-free path.
     */
    private boolean isTimerEnabled() {
        return AppProperties.getBoolean("TinyCharts.useTimer", false);
    }

    /**
     * Single thread used only to drop offscreen charts from activeCharts one second after their
     * data set is applied.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * The third constructor argument makes the map access-ordered, so get and put move an entry to
     * the end and the eldest entry is the least recently used symbol.
     */
    private LinkedHashMap renderedCharts = new LinkedHashMap(renderedChartsCacheSize + 1, .75F, true) {
        // Resets the symbol so that a later request is not skipped as already requested, and drops
        // its image.
        private static void clearChart(Symbol symbol) {
            symbol.clearTinyChartTime();
            symbol.setFavicon(null);
        }

        // put calls this after inserting. With the default limit of 50, adding a 51st code evicts
        // the least recently used symbol. The eviction itself happens under the caller's lock,
        // while the symbol reset is posted to the UI thread.
        public boolean removeEldestEntry(Map.Entry eldest) {
            boolean removeOldest = size() > getRenderedCacheSize();
            if (removeOldest) {
                final Symbol symbol = (Symbol)eldest.getValue();
                Logger2.logInfo("TinyIntradayChart", "removing rendered chart from cache: " + symbol.getSymbolCode());
                ActivityHolder.getActivity().runOnUiThread(() -> clearChart(symbol));
            }
            return removeOldest;
        }
    };

    /**
     * Same LRU scheme with a default limit of 150. Age is checked only when getCachedPng reads an
     * entry, so expired entries stay until they are evicted or cleared.
     */
    private LinkedHashMap renderedPngCache = new LinkedHashMap(renderedChartsPngCacheSize + 1, .75F, true) {
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > getRenderedPngCacheSize();
        }
    };

    /**
     * Encoded chart plus its creation time, which getCachedPng compares against
     * Symbol.tinyChartIntervalMs.
     */
    private static class CachedPng {
        byte[] pngBytes;
        Date createdAt;
    }

    /**
     * Runs on the UI thread. The cast assumes the chart came from an ExtendedChartController,
     * whose overlay is the callback set in downloadAndRender.
     */
    private static void deliverRenderedChart(ChartSource chart, Symbol symbol) {
        ExtendedChartController extendedChartController = (ExtendedChartController) chart;
        StreamCallback overlay = extendedChartController.getOverlay();
        overlay.addSymbol(symbol);
    }

    /**
     * Stores the PNG on the symbol as its logo instead of in renderedPngCache, then delivers on
     * the UI thread; the quality argument has no effect for PNG.
     */
    private static void cachePngAndDeliver(Bitmap chartBitmap, Symbol symbol, ChartSource chart) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        chartBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
        symbol.setLogo(baos.toByteArray());
        ActivityHolder.getActivity().runOnUiThread(() -> deliverRenderedChart(chart, symbol));
    }

    /**
     * Runs on the app executor. A null symbol is cached under a null key, which LinkedHashMap
     * accepts. The put takes the same lock as every other cache access.
     */
    private void cacheRenderedPng(Symbol symbol, Bitmap chartBitmap) {
        String symbolCode = (symbol != null) ? symbol.getSymbolCode() : null;
        Logger2.logInfo("TinyIntradayChart", "Caching PNG for " + symbolCode);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        chartBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
        CachedPng pngCell = new CachedPng();
        pngCell.pngBytes = baos.toByteArray();
        pngCell.createdAt = new Date();
        synchronized (TinyIntradayChartImageLoader.this) {
            renderedPngCache.put(symbolCode, pngCell);
        }
    }

    /**
     * Runs on the thread that owns the Handler created in onPricesLoaded. By default the favicon
     * is set right away, and only PNG encoding moves off that thread. The offscreen chart's
     * overlay observer is detached once the bitmap is handed on.
     */
    private void onChartRendered(Bitmap bitmap, Symbol symbol, ChartSource chart, SymbolDetailsHeaderChart tmpChart) {
        boolean usePNGRenderedChart = AppProperties.getBoolean("TinyIntradayChartImageLoader.usePNGRenderedCharts", false);
        if (usePNGRenderedChart) {
            StockSpyApp.getInstance().executeAsync(() -> cachePngAndDeliver(bitmap, symbol, chart));
        } else {
            StockSpyApp.getInstance().executeAsync(() -> cacheRenderedPng(symbol, bitmap));
            setChartFromBitmap(symbol, bitmap, ((ExtendedChartController) chart).getOverlay());
        }
        tmpChart.detachOverlayObserver();
        Logger2.logInfo("TinyIntradayChart", String.format("RENDERED IMAGE FOR %s", symbol));
    }

    /**
     * Draws the laid-out offscreen view at its measured size on the executor thread, then posts
     * the result back through the handler.
     */
    private void renderChartBitmap(int chartWidth, int chartHeight, SymbolDetailsHeaderChart tmpChart, Handler handler, Symbol symbol, ChartSource chart) {
        final Bitmap chartBitmap =
                drawViewToBitmap(tmpChart, Bitmap.createBitmap(
                        chartWidth,
                        chartHeight,
                        Bitmap.Config.ARGB_8888));
        handler.post(() -> onChartRendered(chartBitmap, symbol, chart, tmpChart));
    }

    /**
     * Invalidates on the handler's thread before the draw is moved to the executor, so the draw
     * sees the freshly applied data.
     */
    private void startChartRender(SymbolDetailsHeaderChart tmpChart, int chartWidth, int chartHeight, Handler handler, Symbol symbol, ChartSource chart) {
        tmpChart.invalidateCharts();
        StockSpyApp.getInstance().executeAsync(() -> renderChartBitmap(chartWidth, chartHeight, tmpChart, handler, symbol, chart));
    }

    private void refreshAllCharts() {
        processPendingCharts();
    }

    private void runDownloadAndRender(Symbol s, StreamCallback charts) {
        downloadAndRender(s, charts);
    }

    private void runYahooDownload(List params) {
        // Lowers the priority of the thread running this Yahoo download so image fetching does not
        // compete with the UI.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        downloadYahooFromTask(params);
    }

    /**
     * A request is skipped while the symbol's last request is under retryWaitSeconds old. With 5
     * seconds and a request at 12:00:00, a repeat at 12:00:03 gives a retryTime of 11:59:58, which
     * is before 12:00:00, so it is skipped; at 12:00:06 the retryTime is 12:00:01 and the request
     * proceeds. tinyChartTime is stamped before the failure check, so a backed-off request still
     * blocks repeats for the wait period.
     */
    private void requestChartWithoutTimer(Symbol s, StreamCallback listener) {
        synchronized (this) {
            Date retryTime = DateUtils.secondsFromNow(-retryWaitSeconds);
            boolean alreadyRequested = s.getTinyChartTime() != null && retryTime.before(s.getTinyChartTime());
            if (alreadyRequested) {
                Logger2.logInfo("TinyIntradayChart", "requestNoTimer: SKIPPING already requested chart for " + s.getSymbolCode());
                return;
            }

            s.setTinyChartTime(new Date());
            Date lastUpdate = s.getLastUpdate();
            if (lastUpdate != null) {
                // lastUpdate is set by a failed Yahoo download. Within the timeout (600 s by
                // default) the request is dropped; after it, the mark is cleared and loading is
                // tried again.
                int timeout = AppProperties.getInt("failedLoadingTinyChart.timeout", 600);

                Date checkDate = DateUtils.secondsFromNow(-timeout);

                if (lastUpdate.after(checkDate)) {
                    Logger2.logInfo("TinyIntradayChart", "Failed loading tiny chart less than 10 min ago");
                    return;
                }
                s.setLastUpdate(null);
            }
            // Queued under the lock but run later on the app executor, so the caller never blocks
            // on downloading or rendering.
            StockSpyApp.getInstance().executeAsync(() -> runDownloadAndRender(s, listener));
        }
    }

    /**
     * Wraps the bitmap with the activity's resources so it gets the display density. It records
     * the symbol in the LRU cache, which may evict another symbol, and calls the listener outside
     * the lock.
     */
    private void setChartFromBitmap(Symbol s, Bitmap bitmap, StreamCallback listener) {
        s.setFavicon(new BitmapDrawable(ActivityHolder.getActivity().getResources(), bitmap));
        synchronized (this) {
            renderedCharts.put(s.getSymbolCode(), s);
        }
        Logger2.logInfo("TinyIntradayChart", "setTinyChartAndRefreshFromBitmap: " + s + " for listener " + listener);
        listener.addSymbol(s);
    }

    private boolean shouldRenderChart(Symbol s) {
        // Both properties default to true, so by default every symbol is rendered and the checks
        // below apply only when they are turned off.
        boolean forceRenderAll = AppProperties.getBoolean("Tiny.alwaysTryRender", true) && (AppProperties.getBoolean("Tiny.alwaysTryRenderNonSSAPI", true) || !s.isSsApiSupported());
        if (forceRenderAll) {
            return true;
        }
        // Without a price time neither branch below can judge freshness, so nothing is rendered.
        if (!s.hasPriceTime()) {
            Logger2.logInfo("TinyIntradayChart", "shouldRenderChart: SHOULD NOT RENDER no price data: " + s);
            return false;
        }
        if (!!s.isPriceStale()) {
            // For a stale price, render only a symbol that has no image yet, and only if the price
            // was updated within the session or is not very stale.
            boolean updatedAfterClose = s.getMarketSession().wasUpdatedInSession(s.getPriceTime(), new Date());
            boolean hasTiny = s.hasImage();
            boolean isPriceDataVeryStale = s.isPriceDataVeryStale();
            boolean shouldRender = !hasTiny && (updatedAfterClose || !isPriceDataVeryStale);
            if (!shouldRender) {
                Logger2.logInfo("TinyIntradayChart", "shouldRenderChart: SHOULD NOT RENDER: " + s + " hasTiny:" + hasTiny + " updatedAfterClose:" + updatedAfterClose + " veryStale:" + isPriceDataVeryStale);
            }
            return shouldRender;
        } else {
            // For a fresh price, render only if the price time falls in open market hours and
            // within the last 3600 seconds.
            boolean updatedInTradingHours = s.getMarketSession().isOpenAt(s.getPriceTime());
            Date hour = DateUtils.secondsFromNow(-60.0 * 60.0);
            boolean afterHourAgo = s.getPriceTime().after(hour);
            boolean shouldRender = updatedInTradingHours && afterHourAgo;
            if (!shouldRender) {
                Logger2.logInfo("TinyIntradayChart", "shouldRenderChart: SHOULD NOT RENDER updatedInTradingHours:" + s + " " + updatedInTradingHours + " afterHourAgo:" + afterHourAgo);
            }
            return shouldRender;
        }
    }

    /**
     * Chooses between offscreen rendering (default) and downloading chart images in
     * processPendingCharts and useLargeRenderedCharts.
     */
    public static boolean useRenderedCharts() {
        return AppProperties.getBoolean("TinyIntradayChartImageLoader.useRendered", true);
    }

    /**
     * Static accessors that take the loader explicitly and reach the same fields the instance code
     * uses.
     */
    static HashSet getActiveCharts(TinyIntradayChartImageLoader tinyIntradayChartImageLoader) {
        return tinyIntradayChartImageLoader.activeCharts;
    }

    static ScheduledExecutorService getScheduler(TinyIntradayChartImageLoader tinyIntradayChartImageLoader) {
        return tinyIntradayChartImageLoader.scheduler;
    }

    static void setNextRefreshTime(TinyIntradayChartImageLoader tinyIntradayChartImageLoader, Date date) {
        tinyIntradayChartImageLoader.nextRefreshTime = date;
    }

    static int getRenderedCacheSize() {
        return renderedChartsCacheSize;
    }

    static int getRenderedPngCacheSize() {
        return renderedChartsPngCacheSize;
    }

    /**
     * Draws the source centred on the target, then scales about the target's centre so it fills
     * the target exactly. For a 100x30 source into 50x15, the scale is 0.5 and the pivot is (25,
     * 7.5). The source is drawn from x -25 to 75, and scaling about 25 maps that to 0 to 50. Odd
     * source sizes lose half a pixel, because the offset uses integer division.
     */
    public static Bitmap scaleBitmap(Bitmap src, int target_width, int target_height) {
        Bitmap dst = Bitmap.createBitmap(target_width, target_height, Bitmap.Config.ARGB_8888);

        float scaleX = (float) target_width / src.getWidth();
        float scaleY = (float) target_height / src.getHeight();
        float pivotX = (float) target_width / 2;
        float pivotY = (float) target_height / 2;

        Matrix m = new Matrix();
        m.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(dst);
        canvas.setMatrix(m);
        canvas.drawBitmap(src, pivotX - src.getWidth() / 2, pivotY - src.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return dst;
    }

    /**
     * Runs on an executor thread. A rejected symbol or missing listener clears tinyChartTime, so
     * the retry wait does not hold back later requests. A fresh cached PNG is reused before any
     * chart is built. Exceptions are logged and swallowed, leaving tinyChartTime set.
     */
    private void downloadAndRender(final Symbol symbol, StreamCallback listener) {
        try {
            if (!shouldRenderChart(symbol)) {
                Logger2.logInfo("TinyIntradayChart", "downloadAndRender: should not render symbol: " + symbol);
                symbol.clearTinyChartTime();
                return;
            }
            if (listener == null) {
                Logger2.logInfo("TinyIntradayChart", "downloadAndRender: cell is null: " + symbol);
                symbol.clearTinyChartTime();
                return;
            }

            CachedPng pngCell = getCachedPng(symbol.getSymbolCode());
            if (pngCell != null) {
                Logger2.logInfo("TinyIntradayChart", "downloadAndRender: using cached png");
                final Bitmap chartBitmap = BitmapFactory.decodeByteArray(pngCell.pngBytes, 0, pngCell.pngBytes.length);
                setChartFromBitmap(symbol, chartBitmap, listener);
                return;
            }

            // Read once so that every size and border choice below uses the same layout.
            final boolean largeLayout = useLargeRenderedCharts();
            FrameRect chartRect = getChartSize();

            final SymbolDetailsHeaderChart tmpChart = new SymbolDetailsHeaderChart(ActivityHolder.getActivity());
            // Styles the chart as a bare sparkline with no grid or labels. The large layout gets 1
            // dp lines, 4 dp spacing and only the left border; the small layout gets 0.5 dp lines,
            // 2 dp spacing and a full border.
            tmpChart.getPriceChart().getChartLayers().getLinesLayer().setMyBorderColor(ActivityHolder.getActivity().getResources().getColor(ChartColors.tinyChartBorder));
            tmpChart.getPriceChart().getChartLayers().getLinesLayer().setVerticalLines(null);
            tmpChart.getPriceChart().getChartLayers().getLinesLayer().setHorizontalLines(null);
            tmpChart.getPriceChart().setShowBottomEdgeOfBorder(true);
            tmpChart.getPriceChart().setVerticalLabelsVisible(false);
            tmpChart.getPriceChart().setTimeLabelsVisible(false);
            tmpChart.getPriceChart().getChartLayers().getLinesLayer().setIncludeLeftSideBorder(true);
            tmpChart.getPriceChart().getChartLayers().getLinesLayer().setIncludeTopBorder(!largeLayout);
            tmpChart.getPriceChart().getChartLayers().getLinesLayer().setIncludeBottomBorder(!largeLayout);
            tmpChart.getPriceChart().getChartLayers().getLinesLayer().setIncludeRightSideBorder(!largeLayout);
            tmpChart.getPriceChart().getLinePriceChart().setLineWidth(DensityUtil.dpToPx(largeLayout ? 1.0f : 0.5f));
            tmpChart.getPriceChart().getRegularHoursLine().setLineWidth(DensityUtil.dpToPx(largeLayout ? 1.0f : 0.5f));
            tmpChart.getPriceChart().getPremarketLayer().setLineWidth(DensityUtil.dpToPx(largeLayout ? 1.0f : 0.5f));
            tmpChart.getPriceChart().getAfterHoursLayer().setLineWidth(DensityUtil.dpToPx((largeLayout ? 1.0f : 0.5f)));
            tmpChart.getPriceChart().getOpenPriceLine().setLineWidth(DensityUtil.dpToPx(0.6f));
            tmpChart.getPriceChart().getLsc().setOffset((int) DensityUtil.dpToPx(largeLayout ? 4.0f : 2.0f));
            tmpChart.getPriceChart().getLsc().setLeftPadding((int) DensityUtil.dpToPx(largeLayout ? 4.0f : 2.0f));

            // The chart is never attached to a window, so the exact measure and layout here are
            // its only sizing; without them getWidth and getHeight in onPricesLoaded would be
            // zero.
            tmpChart.measure(
                    View.MeasureSpec.makeMeasureSpec((int) chartRect.getSize().getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((int) chartRect.getSize().getHeight(), View.MeasureSpec.EXACTLY));
            tmpChart.layout(0, 0, (int) chartRect.getSize().getWidth(), (int) chartRect.getSize().getHeight());

            tmpChart.layoutSublayers(tmpChart.getLayer());
            tmpChart.getPriceChart().forceLayout();
            tmpChart.getPriceChart().getChartLayers().prepareLayout();

            // Hidden and unanimated so the data set is applied at once. The overlay is the
            // request's listener, which is how deliverRenderedChart finds its target.
            final ExtendedChartController chartController = new ExtendedChartController();
            chartController.setVisible(false);
            chartController.setOverlay(listener);
            chartController.setAnimated(false);
            chartController.setRangeWithoutSave(BarRange.BarRangeIntraday);

            SelectionHolder sh = new SelectionHolder();
            sh.setSelection(symbol, null);
            tmpChart.attachController(chartController);
            // The offscreen chart stays referenced from activeCharts while prices load. It is
            // dropped one second after onDataSetApplied, by which time onPricesLoaded has posted its
            // render.
            synchronized (activeCharts) {
                activeCharts.add(tmpChart);
            }

            // onDataSetApplied starts the render, then schedules the offscreen chart's release
            // from activeCharts one second later.
            chartController.addListener(new AbstractChartListener() {
                private void removeChart(SymbolDetailsHeaderChart tmpChart) {
                    synchronized (activeCharts) {
                        activeCharts.remove(tmpChart);
                    }
                }

                @Override
                public void onDataSetApplied(ChartSource chart) {
                    onPricesLoaded(chart, tmpChart);
                    scheduler.schedule(() -> removeChart(tmpChart), 1, TimeUnit.SECONDS);
                }
            });

            Logger2.logInfo("TinyIntradayChart", String.format("LOADING TINY CHART TO RENDER %s", symbol.getSymbolCode()));

            int minutes = 24 * 60;
            // The load starts at the session start the market session reports for the moment 24
            // hours ago, so the previous session's data is included.
            Date start = symbol.getMarketSession().getSessionStart(DateUtils.secondsFromNow(-minutes * 60));
            chartController.setCustomStartDate(start);
            chartController.loadPriceChartForSymbol(sh);
        } catch (Exception e) {
            Logger2.logInfo("TinyIntradayChart", "downloadAndRender: " + e);
        }
    }

    private void downloadGoogleByTicker(Map queuedChartRequests, ArrayList params, StringBuilder googTickers) {
        URL url = null;
        try {
            // The template's %s receives the comma-joined ticker keys. If it is malformed, the URL
            // stays null and is still passed on.
            String strUrl = String.format(AppProperties.getStringOrDefault("gTinyIntradayChart.url", "http://www.google.com/finance/chart?cht=s&q=%s&p=1d"), googTickers);
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            Logger2.logErrorWithThrowable("STD", "Malformed url", e);
        }
        splitAndApplyImage(queuedChartRequests, params, url);
    }

    private void downloadGoogleByCid(Map queuedChartRequests, ArrayList<Symbol> tmpSymbols, StringBuilder googCids) {
        URL googleByCidsURL = null;
        try {
            String strUrl = String.format(AppProperties.getStringOrDefault("gTinyIntradayChart.cid.url", "http://www.google.com/finance/chart?cht=s&cid=%s&p=1d"), googCids);
            googleByCidsURL = new URL(strUrl);
        } catch (MalformedURLException e) {
            Logger2.logErrorWithThrowable("STD", "Malformed url", e);
        }
        splitAndApplyImage(queuedChartRequests, tmpSymbols, googleByCidsURL);
    }

    /**
     * Expects a vertical strip with one 15 px row per symbol. For 3 symbols and a 45 px strip the
     * rows start at 0, 15 and 30. A 44 px strip gives a size of 14 and falls back: with several
     * symbols, each is retried alone through downloadGoogleBatch; a lone symbol goes to Yahoo. A
     * failed single retry therefore ends at Yahoo instead of repeating.
     */
    private void splitAndApplyImage(Map queuedChartRequests, ArrayList<Symbol> tmpSymbols, URL googleUrl) {
        Bitmap bitmap = BitmapLoader.loadBitmapFromUrl(googleUrl);
        if (bitmap == null) return;
        int totalHeight = bitmap.getHeight();
        int totalWidth = bitmap.getWidth();
        int size = totalHeight / tmpSymbols.size();
        if (totalWidth < 2 || totalHeight < 2 || size != 15) {
            if (tmpSymbols.size() > 1) {
                for (Symbol se : tmpSymbols)
                    downloadGoogleBatch(Collections.singletonList(se), queuedChartRequests);
            } else if (tmpSymbols.size() == 1) {
                downloadYahooChart(tmpSymbols.get(0), queuedChartRequests);
            }
            return;
        }

        // the image stacks one 15 px high chart per symbol
        int ize = 0;
        for (Symbol symbol : tmpSymbols) {
            synchronized (symbol) {
                BitmapDrawable drawable;
                // A single symbol takes the whole image without slicing.
                if (tmpSymbols.size() == 1) {
                    drawable = new BitmapDrawable(null, bitmap);
                } else {
                    drawable = new BitmapDrawable(null, Bitmap.createBitmap(bitmap, 0, ize * size, bitmap.getWidth(), size));
                    ize++;
                }
                symbol.setFavicon(drawable);
            }
            // The callback is looked up by symbol code and only receives the symbol if it accepts
            // it.
            StreamCallback choutlet = (StreamCallback) queuedChartRequests.get(symbol.getSymbolCode());
            if (choutlet.accepts(symbol)) {
                choutlet.addSymbol(symbol);
            }
        }
    }

    /**
     * Fills the background first, with the view's drawable or the ChartColors.tinyChartBackground colour, so
     * transparent parts of the chart are not left clear. The Trace section is closed in finally so
     * it stays paired when drawing throws.
     */
    public static Bitmap drawViewToBitmap(View view, Bitmap b) {
        Trace.beginSection("TIC.getBitmapFV");
        try {
            Canvas canvas = new Canvas(b);

            Drawable backgroundDrawable = view.getBackground();
            if (backgroundDrawable != null) {
                backgroundDrawable.draw(canvas);
            } else {
                canvas.drawColor(view.getResources().getColor(ChartColors.tinyChartBackground));
            }

            view.draw(canvas);

            return b;
        } finally {
            Trace.endSection();
        }
    }

    public int getChartHeight() {
        return chartHeight;
    }

    /**
     * Returns an entry only while it is younger than Symbol.tinyChartIntervalMs. With a 60 000 ms
     * interval, an entry made 30 s ago is returned, and one made 90 s ago gives null. The get also
     * marks the entry as recently used.
     */
    public CachedPng getCachedPng(String symbolCode) {
        synchronized (this) {
            CachedPng cell = (CachedPng) renderedPngCache.get(symbolCode);
            if (cell == null) {
                return null;
            }
            Date minimumDate = new Date((new Date()).getTime() - Symbol.tinyChartIntervalMs());
            if (cell.createdAt.after(minimumDate)) {
                return cell;
            }
            Logger2.logInfo("TinyIntradayChart", "getPNGCellIfValid: cached png expired! " + symbolCode);
            return null;
        }
    }

    public HashMap getPendingCharts() {
        return pendingCharts;
    }

    /**
     * True only for index symbols that have a non-empty entry in IndexSymbolRegistry; such symbols
     * go into the CID batch.
     */
    public boolean hasCid(Symbol symbol) {
        boolean stringNotEmpty = false;
        if (symbol.isIndex()) {
            String cid = IndexSymbolRegistry.getInstance().get(symbol.getSymbolCode());
            if (cid != null && cid.length() > 0) {
                stringNotEmpty = true;
            }
        }
        return stringNotEmpty;
    }

    public boolean isLargeLayout() {
        return largeLayout;
    }

    /**
     * Large charts are 80 dp wide and chartHeight high; small ones are 50 by 15 dp.
     */
    public FrameRect getChartSize() {
        boolean largeLayout = useLargeRenderedCharts();
        return largeLayout
                ? new FrameRect(0f, 0f, DensityUtil.dpToPx(80f), getChartHeight())
                : new FrameRect(0, 0, DensityUtil.dpToPx(50), DensityUtil.dpToPx(15));
    }

    public void lookupCachedChart(Symbol s) {
        synchronized (this) {
            Object cached = renderedCharts.get(s.getSymbolCode());
            CachedPng pngCell = (CachedPng) renderedPngCache.get(s.getSymbolCode());
        }
    }

    /**
     * Called from onDataSetApplied. An empty or missing bar set clears tinyChartTime so the symbol
     * can be requested again. new Handler() binds to the calling thread's Looper, so
     * onChartRendered later runs on the thread that applied the data set.
     */
    public void onPricesLoaded(ChartSource chart, SymbolDetailsHeaderChart tmpChart) {
        Trace.beginSection("TIC.pricesLoaded");
        try {
            PriceBars priceBars = chart.getPriceBars();
            Symbol symbol = chart.getSelection().getSelectedSymbol();

            if (priceBars == null || priceBars.getBarCount() == 0) {
                if (symbol != null) {
                    symbol.clearTinyChartTime();
                }
                return;
            }

            // The date of the bar at index 0 becomes the symbol's group trades time.
            PriceBar lastPriceBar = priceBars.getBar(0);

            if (lastPriceBar != null) {
                if (symbol != null) {
                    symbol.setGroupTradesTime(lastPriceBar.getDate());
                }
            }

            if (tmpChart == null) {
                return;
            }

            final int chartWidth = tmpChart.getWidth();
            final int chartHeight = tmpChart.getHeight();
            final Handler handler = new Handler();
            handler.post(() -> startChartRender(tmpChart, chartWidth, chartHeight, handler, symbol, chart));
        } finally {
            Trace.endSection();
        }
    }

    /**
     * tinyIntradayChart.enabled switches off every request. In timer mode the failure back-off is
     * the same as in requestChartWithoutTimer, and the symbol and listener are recorded under the
     * same lock that processPendingCharts takes for its copy.
     */
    public void queueChartRequest(Symbol s, StreamCallback listener) {
        Logger2.logInfo("TinyIntradayChart", String.format("QUEUEING TINY CHART %s", s.getSymbolCode()));
        if (!AppProperties.getBoolean("tinyIntradayChart.enabled", true)) return;
        if (!isTimerEnabled()) {
            requestChartWithoutTimer(s, listener);
            return;
        }
        synchronized (this) {
            Date lastUpdate = s.getLastUpdate();
            if (lastUpdate != null) {
                int timeout = AppProperties.getInt("failedLoadingTinyChart.timeout", 600);

                Date checkDate = DateUtils.secondsFromNow(-timeout);

                if (lastUpdate.after(checkDate)) {
                    Logger2.logInfo("TinyIntradayChart", "Failed loading tiny chart less than 10 min ago");
                    return;
                }
                s.setLastUpdate(null);
            }

            Date now = new Date();
            boolean flushCharts = nextRefreshTime == null || nextRefreshTime.before(now);
            // The held timer reference is replaced by the new one-shot 500 ms timer, and
            // processPendingCharts cancels whichever timer is current.
            if (this.refreshTimer == null || flushCharts) {
                final Timer newTimer = new Timer("Timer.TinyIntraday.requestImages");
                refreshTimer = newTimer;
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread; the work itself moves to the app executor via
                        // flushQueuedRequests. The one-shot timer's thread ends after this run.
                        nextRefreshTime = new Date();
                        flushQueuedRequests();
                        newTimer.cancel();
                    }
                }, 500);
                if (listeners == null) {
                    listeners = new HashMap<>(10);
                }
                if (pendingCharts == null) {
                    pendingCharts = new HashMap<>(10);
                }
            }
            // Marks the symbol as requested, which refreshStaleCharts later compares against the
            // refresh interval.
            s.setTinyChartTime(new Date());
            listeners.put(s.getSymbolCode(), listener);
            pendingCharts.put(s.getSymbolCode(), s);
        }
    }

    public void flushQueuedRequests() {
        if (!AppProperties.getBoolean("tinyIntradayChart.enabled", true)) return;
        // Moves the flush onto the app executor, so the timer thread only triggers it.
        StockSpyApp.getInstance().executeAsync(this::refreshAllCharts);
    }

    /**
     * Sorts each symbol into one of three routes. A major-exchange symbol without a CID goes into
     * the ticker batch, an index with a CID goes into the CID batch, and the rest are downloaded
     * one by one from Yahoo. Spot assets are skipped here. The method returns false when it is
     * disabled or no symbol joins a batch.
     */
    public boolean downloadGoogleBatch(List syms, Map queuedChartRequests) {
        if (!AppProperties.getBoolean("gTinyIntradayChart.enabled", true)) return false;

        StringBuilder googTickers = new StringBuilder(10);
        StringBuilder googCids = new StringBuilder(10);
        ArrayList<Symbol> tmpSymbols = new ArrayList<>(10);
        ArrayList<Symbol> cidSymbols = new ArrayList<>();

        for (Object sym : syms) {
            Symbol symbol = (Symbol) sym;
            if (symbol.isSpotAsset()) continue;
            if (AppProperties.getBoolean("TinyIntradayChartImageLoader.useGoog", true) && symbol.isMajorExchange() && !hasCid(symbol)) {
                tmpSymbols.add(symbol);

                if (googTickers.length() > 0) googTickers.append(",");
                googTickers .append(symbol.getEncodedKey());
            } else if (AppProperties.getBoolean("TinyIntradayChartImageLoader.useGoogCID", true) && hasCid(symbol)) {
                cidSymbols.add(symbol);

                if (googCids.length() > 0) googCids.append(",");
                googCids .append(IndexSymbolRegistry.getInstance().get(symbol.getSymbolCode()));
            } else {
                downloadYahooChart(symbol, queuedChartRequests);
            }
        }

        if (tmpSymbols.size() == 0 && cidSymbols.size() == 0) {
            return false;
        }

        if (tmpSymbols.size() > 0) {
            downloadGoogleByTicker(queuedChartRequests, tmpSymbols, googTickers);
        }
        if (cidSymbols.size() > 0 && AppProperties.getBoolean("TinyIntradayChartImageLoader.useGoogCID", true)) {
            downloadGoogleByCid(queuedChartRequests, cidSymbols, googCids);
        }

        return true;
    }

    public void processPendingCharts() {
        HashMap queuedChartRequests;
        Map pendingCharts;
        // In timer mode an absent timer means another flush already took the queue, so this one
        // returns. The maps are copied and then reset to null, so requests arriving later start a
        // fresh batch.
        synchronized (this) {
            Timer tmpTimer = getRefreshTimer();
            if (isTimerEnabled()) {
                if (tmpTimer == null) {
                    return;
                }
                tmpTimer.cancel();
                setRefreshTimer(null);
            }
            queuedChartRequests = new HashMap(getListeners());
            pendingCharts = new HashMap(getPendingCharts());
            setPendingCharts(null);
            setListeners(null);
        }

        if (useRenderedCharts()) {
            renderCharts(queuedChartRequests,
                    new ArrayList<Symbol>(pendingCharts.values()));
            return;
        }

        ArrayList tmpSymbols = new ArrayList(10);
        // Sends the queue in batches of ten; for 23 symbols that is 10, 10 and then the remaining
        // 3 after the loop.
        for (Iterator it = pendingCharts.keySet().iterator(); it.hasNext(); ) {
            String symCode = (String) it.next();

            Symbol ds = (Symbol) pendingCharts.get(symCode);

            tmpSymbols.add(ds);

            if (tmpSymbols.size() >= 10) {
                downloadGoogleBatch(tmpSymbols, queuedChartRequests);
                tmpSymbols.clear();
            }
        }

        if (tmpSymbols.size() > 0) {
            downloadGoogleBatch(tmpSymbols, queuedChartRequests);
        }

        refreshStaleCharts(tmpSymbols, queuedChartRequests);

        if ((tmpSymbols.size() > 0) && (refreshListener != null)) { // notify after refresh
            EventBus.getInstance().publish(chartsUpdatedNotification, TinyIntradayChartImageLoader.class);
            refreshListener.refresh();
        }
    }

    /**
     * Starts a separate thread for each symbol. The symbol and the callback map travel as a
     * two-element list that downloadYahooFromTask unpacks by position.
     */
    public void downloadYahooChart(Symbol byTicker, Map symbolHashMap) {
        final List yahooArguments = Arrays.asList(byTicker, symbolHashMap);
        Runnable task = () -> runYahooDownload(yahooArguments);
        String threadName = "downloadYFImageFor-" + (byTicker != null ? byTicker.getSymbolCode() : "");
        Thread t = new Thread(task, threadName);
        t.start();
    }

    /**
     * Spot assets use their futures symbol as the key. The method returns false when disabled, on
     * a malformed URL, with no image, or with an image under 2 px on a side. Otherwise it scales
     * the image to 50 by 15 raw pixels and sets it on the symbol under the symbol's lock.
     */
    public boolean downloadYahooImage(Symbol symbol, Map symbolHashMap) {
        if (!AppProperties.getBoolean("yTinyIntradayChart.enabled", true)) return false;
        String key = symbol.isSpotAsset()
                ? symbol.getFuturesSymbol()
                : symbol.getEncodedUrlKey();
        URL url;
        try {
            String strUrl = String.format(AppProperties.getStringOrDefault("yTinyIntradayChart.url", "http://ichart.finance.yahoo.com/h?s=%s&lang=en-US&region=US"), key);
            url = new URL(strUrl);
        } catch (MalformedURLException ex) {
            Logger2.logErrorWithThrowable("STD", "Malformed url", ex);
            return (false);
        }
        BitmapDrawable drawable = BitmapLoader.loadBitmapDrawable(url);
        if (drawable == null) {
            return false;
        }
        Size2 size = DrawableSizes.getSize(drawable);
        if ((size.getWidth() < 2.0F) || (size.getHeight() < 2.0F)) {
            return false;
        }
        Bitmap icon = scaleBitmap(drawable.getBitmap(), 50, 15);
        drawable = new BitmapDrawable(null, icon);
        synchronized (symbol) {
            symbol.setFavicon(drawable);
            symbol.setChartBounds(new RectF());
        }
        StreamCallback choutlet = (StreamCallback) symbolHashMap.get(symbol.getSymbolCode());
        if (choutlet.accepts(symbol)) {
            choutlet.addSymbol(symbol);
        }

        return true;
    }

    /**
     * Starts a Yahoo download for each symbol that has no image, has no request time, or whose
     * request time is at least refreshInterval seconds old. With 15 s, a request made 20 s ago is
     * refreshed, while one made 10 s ago with an image is skipped.
     */
    public boolean refreshStaleCharts(List tmpSymbols, Map symbolHashMap) {
        if (!AppProperties.getBoolean("yTinyIntradayChart.enabled", true)) return false;

        if (refreshInterval < 0) {
            refreshInterval = NumberUtils.parseLong(AppProperties.getStringOrDefault("tinyIntradayChart.refresh", "15"));
        }
        Date minimumDate = DateUtils.secondsFromNow(-refreshInterval);

        for (Object sym : tmpSymbols) {
            Symbol symbol = (Symbol) sym;
            if (!symbol.hasImage() || (symbol.getTinyChartTime() == null) || (symbol.getTinyChartTime().getTime() <= minimumDate.getTime())) {
                downloadYahooChart(symbol, symbolHashMap);
            }
        }
        return true;
    }

    public void setRefreshTimer(Timer refreshTimer) {
        this.refreshTimer = refreshTimer;
    }

    public void setListeners(HashMap listeners) {
        this.listeners = listeners;
    }

    public void setPendingCharts(HashMap pendingCharts) {
        this.pendingCharts = pendingCharts;
    }

    public void setLargeLayout(boolean largeLayout) {
        this.largeLayout = largeLayout;
    }

    /**
     * The property's default is the current layout flag, so the rotation decides unless the
     * property overrides it; the large size is used only in rendered mode.
     */
    public boolean useLargeRenderedCharts() {
        boolean isLarge = isLargeLayout();
        return useRenderedCharts() && AppProperties.getBoolean("TinyIntradayChartImageLoader.useLargeRendered", isLarge);
    }

    /**
     * Renders one symbol after another on the calling thread. A symbol with no recorded callback
     * is rejected by downloadAndRender's null check.
     */
    public void renderCharts(Map queuedChartRequests, ArrayList queuedParams) {
        for (Iterator it = queuedParams.iterator(); it.hasNext(); ) {
            Symbol s = (Symbol) it.next();
            downloadAndRender(s, (StreamCallback) queuedChartRequests.get(s.getSymbolCode()));
        }
    }

    /**
     * A failed download stamps lastUpdate, which starts the failure back-off in both request
     * paths; a success leaves lastUpdate unchanged.
     */
    public void downloadYahooFromTask(List params) {
        Symbol symbol = (Symbol) params.get(0);
        boolean downloaded = downloadYahooImage(symbol, (Map) params.get(1));
        if (!downloaded) {
            symbol.setLastUpdate(new Date());
        }
    }

    public void clearRenderedCaches() {
        synchronized (this) {
            // The keys are copied because get on an access-ordered map reorders it, which would
            // break iteration over the live key set. Each symbol is reset as on eviction, but on
            // the calling thread.
            ArrayList copyOfKeys = new ArrayList(renderedCharts.keySet());
            for (Iterator symbolKeys = copyOfKeys.iterator(); symbolKeys.hasNext(); ) {
                String symbolCode = (String) symbolKeys.next();
                Symbol symbol = (Symbol) renderedCharts.get(symbolCode);
                if (symbol != null) {
                    symbol.clearTinyChartTime();
                    symbol.setFavicon(null);
                }
            }
            renderedCharts.clear();
            renderedPngCache.clear();
        }
    }

    /**
     * Only a value above 359 degrees selects the large layout: 90 gives small charts and 360 gives
     * large ones.
     */
    public void updateRotation(float degrees) {
        if (degrees != rotationDegrees) {
            rotationDegrees = degrees;
            final boolean shouldBeLargeLayout = (rotationDegrees > 359.0f);
            setLargeLayout(shouldBeLargeLayout);
        }
    }

    public Timer getRefreshTimer() {
        return refreshTimer;
    }

    public HashMap getListeners() {
        return listeners;
    }
}
