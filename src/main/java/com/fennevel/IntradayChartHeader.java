/*
 * Drives the header of a symbol detail screen: name, icon, price, change, day range, volumes and
 * an intraday chart. A property read at construction makes that chart either a downloaded bitmap
 * or a live chart bound to the shared chart controller. Quote data flows from a repeating timer,
 * or from price-update events, into refreshDetails, which formats text off the UI thread and hands
 * it to applyDetails on the UI thread. onResume picks up the selected symbol and starts the
 * timers; stopTimers cancels them and detach unhooks the live chart.
 */
package com.fennevel;

import app.ui.ChartScreenState;
import app.ui.ViewIds;
import app.ui.ViewUtils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennevel.ssgen.commonobjc.cacharts.SymbolDetailsHeaderChart;

import app.core.ActivityHolder;
import app.core.Event;
import app.core.EventBus;
import app.core.Listener;
import app.core.NumberUtils;

import app.chart.AbstractChartListener;
import app.chart.SymbolDetailsHeaderChart2;

import app.format.ResourceUtil;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.feed.AppProperties;
import app.feed.ChartSource;
import app.feed.ColorSettings;
import app.feed.CompactNumberFormatter;
import app.feed.PriceBar;
import app.feed.PriceBars;
import app.feed.PriceFormatter;
import app.feed.SelectionHolder;
import app.feed.Symbol;

import app.crumb.SymbolQuoteSync;

import app.data2.BitmapLoader;
import app.data2.ColorResources;
import app.data2.RowFilter;
import app.data2.SymbolListQuoteFetcher;

import chart.ChartController;

public class IntradayChartHeader {
	/**
	 * Displayed symbol; refreshSymbol compares it by reference with the current selection to
	 * decide whether to redraw the name, icon and chart.
	 */
	private Symbol symbol;
	private ImageView thumbnailView;
	private TextView nameText;
	private TextView avgVolumeText;
	private TextView priceText;
	private TextView changeText;
	private ImageView chartImageView;
	private TextView volumeText;
	private TextView rangeText;
	private ProgressBar progressBar;
	private ChartSource context;
	private SymbolDetailsFragment listener;
	private Listener priceListener;
	private Timer priceTimer;
	private Timer chartTimer;
	/**
	 * Shared controller of the live chart; it stays null in bitmap-chart mode, and updateVolumes
	 * relies on that.
	 */
	private ChartController chartData;
	private AbstractChartListener chartListener;
	private View chartView;
	/**
	 * Static counters that hand out ids for the refresh tasks; the ids are only written to the
	 * log.
	 */
	private static int priceRefreshCount = 0;
	private static int chartRefreshCount = 0;
	private final SymbolDetailsHeaderChart headerChart;
	private CompactNumberFormatter volumeFormatter;
	private ColorSettings dataSource;
	DecimalFormat priceFormat;

	public IntradayChartHeader(View root, ChartSource context, SymbolDetailsFragment listener) {
		this.volumeFormatter = new CompactNumberFormatter();
		// Allows at most two fraction digits, so a day low of 12.3456 is shown as 12.35.
		this.priceFormat = new DecimalFormat();
		this.priceFormat.setMaximumFractionDigits(2);
		this.context = context;
		this.listener = listener;
		this.setDataSource(new ColorSettings());
		this.setNameText((TextView) root.findViewById(ViewIds.nameText));
		this.setThumbnailView((ImageView) root.findViewById(ViewIds.thumbnailImage));
		this.setProgressBar((ProgressBar) root.findViewById(ViewIds.headerProgress));
		// The crossed lookups pair with applyDetails. The average-volume string goes to rangeText,
		// which holds the avgVolumeText view; the volume goes to avgVolumeText, which holds the
		// volumeText view; the day range goes to volumeText, which holds the rangeText view. Each
		// string therefore lands in the view whose id matches it.
		this.setRangeText((TextView) root.findViewById(ViewIds.avgVolumeText));
		this.setAvgVolumeText((TextView) root.findViewById(ViewIds.volumeText));
		this.setPriceText((TextView) root.findViewById(ViewIds.priceText));
		this.setChangeText((TextView) root.findViewById(ViewIds.changeText));
		this.setVolumeText((TextView) root.findViewById(ViewIds.rangeText));
		ImageView chartImageView = (ImageView) root.findViewById(ViewIds.chartImage);
		this.headerChart = (SymbolDetailsHeaderChart) root.findViewById(ViewIds.headerChart);
		// Bitmap mode shows the image view, hides the live chart and returns without calling
		// refreshSymbol, so its first content arrives with onResume.
		if (this.isImageChartEnabled()) {
			if (chartImageView != null) {
				chartImageView.setVisibility(View.VISIBLE);
				// Tapping the chart requests landscape only on single-pane layouts; lockLandscape
				// checks this again at tap time.
				if (!ViewUtils.hasSecondaryPane(ActivityHolder.getActivity())) {
					chartImageView.setOnClickListener(this.getOrientationClickListener());
				}
				this.setChartImageView(chartImageView);
				this.setChartView(chartImageView);
			}
			if (this.headerChart != null) {
				this.headerChart.setVisibility(View.GONE);
			}
			return;
		}
		if (chartImageView != null)
			chartImageView.setVisibility(View.GONE);
		if (this.headerChart != null) {
			this.headerChart.setVisibility(View.VISIBLE);
			this.chartData = listener.getMainActivity().getChartState().getChartController();
			this.headerChart.attachController(this.chartData);
			// Until the controller has loaded, the progress bar stays visible; the listener's
			// onRefresh calls updateVolumes, which hides it.
			if (!this.chartData.isLoaded()) {
				this.getProgressBar().setVisibility(View.VISIBLE);
				this.chartListener = new AbstractChartListener() {

					@Override
					public void onRefresh() {
						IntradayChartHeader.this.updateVolumes();
					}
				};
				this.chartData.addListener(this.chartListener);
			} else {
				this.getProgressBar().setVisibility(View.GONE);
			}
			if (!ViewUtils.hasSecondaryPane(ActivityHolder.getActivity())) {
				this.headerChart.setOnClickListener(this.getOrientationClickListener());
			}
			this.setChartView(this.headerChart);
		}

		this.refreshSymbol();
	}

	private static void lockLandscape(View view) {
		if (!ViewUtils.hasSecondaryPane(ActivityHolder.getActivity())) {
			// 0 is the landscape value of the activity screen-orientation constants.
			ActivityHolder.getActivity().setRequestedOrientation(0);
		}
	}

	private void loadIntradayChart(Symbol symbol) {
		this.loadChart(symbol);
	}

	private void showChartImage(Bitmap image) {
		if (image != null) {
			this.getChartImageView().setImageBitmap(image);
		}
		this.updateVolumes();
	}

	private void loadChartInBackground(final Symbol symbol) {
		// Drops the thread started by refreshChart to background priority (10) before the blocking
		// download in loadChart.
		android.os.Process.setThreadPriority(10);
		this.loadChart(symbol);
	}

	private static Timer getChartTimer(IntradayChartHeader header) {
		return header.chartTimer;
	}

	private static Timer getPriceTimer(IntradayChartHeader header) {
		return header.priceTimer;
	}

	private boolean isImageChartEnabled() {
		return AppProperties.getBoolean("IntradayChartViewController.useImageChart", false);
	}

	private Listener getPriceListener() {
		// Builds a new listener on every call and keeps only the latest one in priceListener,
		// which stopTimers unsubscribes. Call stopTimers before each later startTimers, or the
		// earlier subscription stays on the bus.
		this.priceListener = event -> this.onPricesUpdated(event);
		return this.priceListener;
	}

	private View.OnClickListener getOrientationClickListener() {
		return IntradayChartHeader::lockLandscape;
	}

	private void refreshSymbol() {
		// This is a reference comparison, so a different Symbol instance with the same code still
		// counts as a change.
		Symbol current = this.getSymbol5();
		Symbol s = SelectionHolder.getInstance().getSelectedSymbol();
		boolean symbolChanged = current != s;
		this.setSymbol(s);
		// The stored symbol is cleared even when the selection is null, so later refreshes do
		// nothing until a symbol is selected.
		if (s == null) {
			return;
		}
		if (!symbolChanged) {
			return;
		}
		this.getNameText().setText(String.format("%s: %s", s.getRootSymbol(), s.getCompanyName()));
		BitmapDrawable bitmapDrawable = (BitmapDrawable) s.getIcon();
		if (bitmapDrawable != null) {
			this.getThumbnailView().setImageBitmap(bitmapDrawable.getBitmap());
			// -1 gives opaque white behind icons flagged dark; 0 gives a transparent background
			// otherwise.
			this.getThumbnailView().setBackgroundColor(s.isDarkFlag() ? -1 : 0);
		}
		if (this.isImageChartEnabled()) {
			StockSpyApp.getInstance().executeAsync(() -> this.loadIntradayChart(s));
		}
		// These dashes are placeholders until refreshDetails or updateVolumes supplies the volume
		// figures.
		this.getRangeText().setText("-");
		this.getAvgVolumeText().setText("-");
		this.refreshDetails();
	}

	private boolean isChartVisible() {
		// Only bitmap mode keeps an image view, so in live-chart mode loadChart returns at once.
		if (this.chartImageView != null) {
			return this.chartImageView.getVisibility() == View.VISIBLE;
		}
		return false;
	}

	private void onPricesUpdated(Event event) {
		this.refreshDetails();
	}

	public Bitmap getGoogleChart(Symbol symbol) {
		// Off unless the property is set. It needs a major-exchange symbol with a non-null encoded
		// key, which replaces %s in the URL pattern read from properties or in the built-in
		// default.
		if (!AppProperties.getBoolean("gIntradayChart.enabled", false)) {
			return null;
		}
		if (symbol.isMajorExchange()) {
			String encodedKey = symbol.getEncodedKey();
			if (encodedKey != null) {
				return BitmapLoader.loadBitmap(String.format(AppProperties.getStringOrDefault("gIntradayChart.url", "https://www.google.com/finance/chart?q=%s&tlf=12"), encodedKey));
			}
		}
		return null;
	}

	/**
	 * Meant to run off the UI thread (through executeAsync or the refresh thread) because both
	 * sources block on a download. The second source is tried only when the first yields null, and
	 * the result is posted to the UI thread.
	 */
	public void loadChart(Symbol symbol) {
		if (!this.isChartVisible()) {
			return;
		}
		Bitmap image = this.getGoogleChart(symbol);
		if (image == null) {
			image = this.getYahooChart(symbol);
		}
		Bitmap finalImage = image;
		ActivityHolder.getActivity().runOnUiThread(() -> this.showChartImage(finalImage));
	}

	public Bitmap getYahooChart(Symbol symbol) {
		// On by default; the symbol's URL-encoded key fills the %s of the configured pattern.
		if (!AppProperties.getBoolean("yIntradayChart.enabled", true)) {
			return null;
		}
		return BitmapLoader.loadBitmap(String.format(AppProperties.getStringOrDefault("yIntradayChart.url", "https://ichart.finance.yahoo.com/instrument/1.0/%s/chart;range=1d/image;size=239x110"), symbol.getEncodedUrlKey()));
	}

	public void onStart() {
	}

	/**
	 * Also clears the multi-feed news list on the activity's shared chart controller, including in
	 * bitmap mode, where this header never bound to it.
	 */
	public void detach() {
		ActivityHolder.getActivity().getChartState().getChartController().setMultiFeedNewsList(null);
		if (this.chartData != null && this.chartListener != null) {
			this.chartData.removeListener(this.chartListener);
		}
		if (this.headerChart != null) {
			this.headerChart.setChartController(null);
			this.headerChart.detachOverlayObserver();
		}
	}

	public void onResume() {
		this.refreshSymbol();
		this.startTimers();
	}

	/**
	 * The live header chart redraws from its controller, so only the bitmap chart is fetched again.
	 */
	public void reloadChart() {
		final Symbol symbol = this.getSymbol5();
		if (symbol != null && this.isImageChartEnabled()) {
			StockSpyApp.getInstance().executeAsync(() -> this.loadIntradayChart(symbol));
		}
	}

	public void refreshChart(Timer refreshSourceId, int chartRefreshSourceId) {
		Log.i("STD", "chartRefreshSourceId:" + chartRefreshSourceId);
		// A task from a timer that has since been replaced cancels its own timer and stops.
		if (refreshSourceId != this.chartTimer) {
			refreshSourceId.cancel();
			return;
		}
		// The bitmap chart is reloaded only while the market session is open and bitmap mode is
		// on; the download runs on a new named thread.
		if (this.getSymbol5() != null && this.getSymbol5().getMarketSession().isOpen() && this.isImageChartEnabled()) {
			final Symbol symbol = this.getSymbol5();
			Thread loadImage = new Thread(() -> this.loadChartInBackground(symbol), "ICVC.loadImage");
			loadImage.start();
		}
	}

	public void refreshPrices() {
		Symbol symbol = this.getSymbol5();
		if (symbol == null) {
			return;
		}
		// By default, prices are fetched only while the session is open. The sync blocks this
		// timer thread, and refreshDetails then shows the result.
		if (AppProperties.getBoolean("IntradayChart.onlyRefreshDuringTrading", true) && !symbol.getMarketSession().isOpen()) {
			return;
		}
		SymbolQuoteSync.syncQuotes(Collections.singletonList(symbol), RowFilter.REJECT_ALL);
		this.refreshDetails();
	}

	public void refreshDetails() {
		final Symbol s = this.getSymbol5();
		if (s == null) {
			return;
		}
		PriceFormatter priceFormatter = PriceFormatter.instance;
		// All strings are built on the calling thread; only the view writes are sent to the UI
		// thread.
		final Spannable priceText = s.getStyledText(ResourceUtil.getThemeColor(android.R.attr.textColorPrimary));

		final String changeText = priceFormatter.formatChangeForSymbol(s);
		final String nameText = String.format("%s: %s", s.getRootSymbol(), s.getCompanyName());
		String rangeText = String.format("%s - %s",
				this.priceFormat.format(new Double(s.getDayLow())),
				this.priceFormat.format(new Double(s.getHigh())));

		long volume = s.getAvgVolume();
		String avgVolumeText = null;
		// A zero or negative volume leaves the string null, and applyDetails then keeps the view's
		// previous text, initially "-".
		if (volume > 0) {
			avgVolumeText = this.volumeFormatter.formatCompact(volume);
		}

		volume = s.getVolume();
		String volumeText = null;
		if (volume > 0) {
			volumeText = this.volumeFormatter.formatCompact(volume);
		}

		// A zero change uses the primary colour, the same as a loss; only a positive change gets
		// the secondary colour.
		int color = s.getChange() > 0 ? ColorResources.getSecondaryColor() : ColorResources.getPrimaryColor();

		final String finalAvgVolumeText = avgVolumeText;
		final int finalColor = color;
		final String finalRangeText = rangeText;
		final String finalVolumeText = volumeText;
		Runnable uiRunnable = () -> IntradayChartHeader.this.applyDetailsOnUi(priceText, changeText,
				finalColor, nameText, s, finalAvgVolumeText, finalVolumeText, finalRangeText);

		// The fragment may hold the update back until its transition ends; applyDetailsOnUi then
		// moves it onto the UI thread.
		this.listener.runOrDeferAfterTransition(uiRunnable);
	}

	private void applyDetailsOnUi(Spannable priceText, String changeText, int finalColor, String nameText, Symbol symbol,
								  String finalAvgVolumeText, String finalVolumeText, String rangeText) {
		ActivityHolder.getActivity().runOnUiThread(() -> IntradayChartHeader.this.applyDetails(priceText,
				changeText, finalColor, nameText, symbol, finalAvgVolumeText, finalVolumeText, rangeText));
	}

	private void applyDetails(Spannable priceText, String changeText, int finalColor, String nameText, Symbol symbol,
							  String avgVolumeText, String volumeText, String rangeText) {
		this.getPriceText().setText(priceText);

		this.getChangeText().setText(changeText);
		this.getChangeText().setTextColor(finalColor);

		this.getNameText().setText(nameText);

		BitmapDrawable bitmapDrawable = (BitmapDrawable) symbol.getIcon();
		if (null != bitmapDrawable) {
			this.getThumbnailView().setImageBitmap(bitmapDrawable.getBitmap());
			this.getThumbnailView().setBackgroundColor(symbol.isDarkFlag() ? -1 : 0);
		}

		if (null != avgVolumeText) {
			this.getRangeText().setText(avgVolumeText);
		}

		if (null != volumeText) {
			this.getAvgVolumeText().setText(volumeText);
		}
		this.getVolumeText().setText(rangeText);

		SymbolDetailsHeaderChart2 priceChart = headerChart.getPriceChart();
		// The price chart layers are redrawn only when the change amount is non-zero and differs
		// from the previous-close value the chart last used, or when none was recorded. Example:
		// the chart last used 1.5 and the symbol now has 1.75, so the layers are invalidated; a
		// value of 1.5 again causes no redraw.
		if (symbol.getChangeAmount() != 0.0
				&& (priceChart.getLastPrevCloseUsed() == null
				|| priceChart.getLastPrevCloseUsed().doubleValue() != symbol.getChangeAmount())) {
			Log.i("IntradayChartVC", "refreshSymbolDetails: triggerRedraw because prevClose has changed " + symbol.getSymbolCode());
			priceChart.invalidateLayers();
		}
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setRangeText(TextView rangeText) {
		this.rangeText = rangeText;
	}

	public void setChangeText(TextView changeText) {
		this.changeText = changeText;
	}

	public void setChartImageView(ImageView chartImageView) {
		this.chartImageView = chartImageView;
	}

	public void setChartView(View chartView) {
		this.chartView = chartView;
	}

	public void setVolumeText(TextView volumeText) {
		this.volumeText = volumeText;
	}

	public void setDataSource(ColorSettings dataSource) {
		this.dataSource = dataSource;
	}

	public void setPriceText(TextView priceText) {
		this.priceText = priceText;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	public void setThumbnailView(ImageView thumbnailView) {
		this.thumbnailView = thumbnailView;
	}

	public void setNameText(TextView nameText) {
		this.nameText = nameText;
	}

	public void setAvgVolumeText(TextView avgVolumeText) {
		this.avgVolumeText = avgVolumeText;
	}

	public void startTimers() {
		this.scheduleRefreshTimers();
		EventBus.getInstance().subscribe(this.getPriceListener(), "PricesUpdateNotification", SymbolListQuoteFetcher.class);
	}

	public void scheduleRefreshTimers() {
		// Price polling starts immediately and repeats at the interval in seconds, parsed as a
		// float: "6.0" gives 6000 ms. Any previous price timer is cancelled first, and each task
		// compares its timer with priceTimer, so a stale task also stops.
		if (AppProperties.getBoolean("symbolDetails.allowPriceRefresh.v2", true)) {
			if (this.priceTimer != null) {
				this.priceTimer.cancel();
			}
			final Timer timer = this.priceTimer = new Timer();
			String priceDataLoadInterval = AppProperties.getStringOrDefault("symbolDetails.priceDataLoadInterval", "6.0");
			final int priceRefreshSourceId = priceRefreshCount++;

			timer.schedule(new TimerTask() {
				public void run() {
					Log.i("STD", "priceRefreshSourceId:" + priceRefreshSourceId);
					if (timer != IntradayChartHeader.getPriceTimer(IntradayChartHeader.this)) {
						timer.cancel();
						return;
					}
					IntradayChartHeader.this.refreshPrices();
				}
			}, 0L, (long) (1000.0f * NumberUtils.parseFloat(priceDataLoadInterval)));
		}

		if (AppProperties.getBoolean("symbolDetails.chartRefresh.v2", true)) {
			if (this.chartTimer != null) {
				this.chartTimer.cancel();
			}
			String chartDataLoadInterval = AppProperties.getStringOrDefault("symbolDetails.intradayChart.refreshInterval.v2", "30.0");
			// The default "30.0" gives 30000 ms. The task refreshes the shared chart model when
			// the property forces it or when the chart's symbol is in its extended session.
			final long chartRefreshSeconds = (long) (1000.0f * NumberUtils.parseFloat(chartDataLoadInterval));
			this.chartTimer = new Timer("refreshChart." + this.getSymbol5());
			this.chartTimer.schedule(new TimerTask() {
				public void run() {
					Symbol symbol = ChartScreenState.getShared().getChartModel().getChart().getSymbol();
					boolean alwaysRefresh = AppProperties.getBoolean("IntradayChart.refreshAfterHrs", false);
					if (alwaysRefresh || symbol != null && symbol.getMarketSession().isExtendedOpenNow()) {
						ChartScreenState.getShared().getChartModel().refreshChart();
					}
				}
			}, 0L, chartRefreshSeconds);
		}
		// Off by default. When both chart flags are on, this block cancels the v2 timer just
		// created, and its own timer, which drives refreshChart, takes its place.
		if (AppProperties.getBoolean("symbolDetails.chartRefresh", false)) {
			String chartDataLoadInterval = AppProperties.getStringOrDefault("symbolDetails.intradayChart.refreshInterval", "30.0");
			if (this.chartTimer != null) {
				this.chartTimer.cancel();
			}
			final Timer timer = this.chartTimer = new Timer("IntradayChartViewController.refreshChart");
			final int chartRefreshSourceId = chartRefreshCount++;
			this.chartTimer.schedule(new TimerTask() {
				public void run() {
					IntradayChartHeader.this.refreshChart(timer, chartRefreshSourceId);
				}
			}, 0L, (long) (1000.0f * NumberUtils.parseFloat(chartDataLoadInterval)));
		}
	}

	public void stopTimers() {
		if (this.chartTimer != null) {
			this.chartTimer.cancel();
		}
		// Unsubscribes only the listener most recently made by getPriceListener.
		EventBus.getInstance().unsubscribe(this.priceListener, "PricesUpdateNotification", SymbolListQuoteFetcher.class);
		if (this.priceTimer != null) {
			this.priceTimer.cancel();
		}
	}

	public ProgressBar getProgressBar() {
		return this.progressBar;
	}

	public TextView getRangeText() {
		return this.rangeText;
	}

	public TextView getChangeText() {
		return this.changeText;
	}

	public ImageView getChartImageView() {
		return this.chartImageView;
	}

	public View getChartView() {
		return this.chartView;
	}

	public TextView getVolumeText() {
		return this.volumeText;
	}

	public TextView getPriceText() {
		return this.priceText;
	}

	public Symbol getSymbol5() {
		return this.symbol;
	}

	public ImageView getThumbnailView() {
		return this.thumbnailView;
	}

	public TextView getNameText() {
		return this.nameText;
	}

	public TextView getAvgVolumeText() {
		return this.avgVolumeText;
	}

	public void updateVolumes() {
		// The spinner is hidden first, so it goes away even when there is nothing to fill in.
		this.getProgressBar().setVisibility(View.GONE);
		Symbol symbol = this.getSymbol5();
		// no chart controller exists when the image chart is used
		PriceBars priceData = this.chartData != null ? this.chartData.getPriceBars() : null;
		// Bars are used only when the controller shows the same symbol as this header; the check
		// uses equals, not identity.
		if (this.chartData == null
				|| this.chartData.getSymbol() == null
				|| !this.chartData.getSymbol().equals(symbol)) {
			return;
		}
		if (priceData == null) {
			return;
		}
		CompactNumberFormatter formatter = new CompactNumberFormatter();
		// When the quote has no average volume and the property allows it, the average is derived
		// from the bars and cached on the symbol with the current time for expiry.
		if (symbol.getAvgVolume() == 0 && AppProperties.getBoolean("Symbol.calculateAvgVol", false)) {
			double avgVolume = priceData.averageVolume();
			if (avgVolume > 0.0) {
				this.getRangeText().setText(formatter.formatCompact(avgVolume));
				symbol.setAvgVolumeExpiry((long) avgVolume, new Date());
			}
		}
		// The volume likewise falls back to the last bar's. Its text is set even for zero, but
		// only a positive value is cached.
		if (symbol.getVolume() == 0 && AppProperties.getBoolean("Symbol.calculateVolume", false)) {
			PriceBar lastBar = priceData.getLastBar();
			if (lastBar != null) {
				long volume = lastBar.getVolume();
				this.getAvgVolumeText().setText(formatter.formatCompact(volume));

				if (volume > 0) {
					symbol.setVolumeExpiry(volume, new Date());
				}
			}
		}
	}

}
