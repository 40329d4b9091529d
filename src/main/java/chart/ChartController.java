/*
 * Holds the chart state for one selected symbol: the bar range, the loaded price bars, the news
 * list, the price/news index and the selection. It reports each change to registered ChartListener
 * objects. loadPriceChartForSymbol stores the selection and passes loadData either to a shared
 * pool or to the app's executeAsync. loadData fetches the bars and hands them to
 * setDataSetAndUpdate on the UI thread, which may start a separate thread that builds the
 * PriceNewsIndex through buildChartData. That index is installed only if the bars, news list and
 * symbol it was built from are still the ones held here. Listener callbacks iterate over a copy of
 * the list taken under the object's lock.
 */
package chart;

import android.util.Log;

import com.fennevel.StockSpyApp;

import app.core.ActivityHolder;
import app.core.CalendarUtils;
import app.core.CollectionUtils;
import app.core.DateUtils;
import app.core.EventBus;
import app.core.NumberUtils;
import app.feed.AppProperties;
import app.feed.BarRange;
import app.feed.ChartListener;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.MultiFeedNewsList;
import app.feed.PriceBar;
import app.feed.PriceBars;
import app.feed.PriceNewsIndex;
import app.feed.SelectionHolder;
import app.feed.Symbol;
import app.util.CalendarHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ChartController implements ChartSource {

private static final TimeUnit timeUnit = TimeUnit.NANOSECONDS;
/**
 * A cached pool shared by every controller; loadData runs on it only when the
 * DefaultChartController.useThreadPool property is true.
 */
private static final ExecutorService executor;
private static int availableProcessors = Runtime.getRuntime().availableProcessors();
/**
 * When set, this date replaces the range-derived start date in loadData.
 */
private Date customStartDate;
private SimpleDateFormat dateWeekFormat;
/**
 * Read and written through getIntradayFormat and setIntradayFormat, so the constructor gives it
 * the "yyyy" pattern.
 */
private SimpleDateFormat dayFormat;
private SimpleDateFormat dayOfMonthFormat;
private SimpleDateFormat hourFormat;
/**
 * When false, setQuoteAndReload gives the new news list no listener and does not load its symbol.
 */
private boolean animated;
private BarRange range;
/**
 * Set by setDataSetAndUpdate and cleared by setQuoteAndReload; updatePriceInfo does nothing while
 * it is false.
 */
private boolean loaded;
private String chartId;
/**
 * Created by addListener while holding the lock; null means no listener has been added yet.
 */
private ArrayList listeners;
/**
 * Price/news index built from the bars, news list and symbol; it is null until buildChartData
 * installs one, and setQuoteAndReload clears it.
 */
private PriceNewsIndex chartData;
private MultiFeedNewsList series;
private PriceBars dataSet;
private app.chart.ChartScale settings;
/**
 * Read and written through getDayFormat and setDayFormat, so it holds the "MMM" pattern.
 */
private SimpleDateFormat intradayFormat;
/**
 * The last value passed to onValueChanged; it is -1 after refreshIndexes and -2 after addListener.
 */
private int lastIndex;
private SelectionHolder quote;
/**
 * The index last reported through onSelectionChanged; -1 means nothing is selected.
 */
private int selectedIndex;
private boolean visible;

public ChartController() {
	super();

	this.setChartScale(new app.chart.ChartScale());
	this.setVisible(true);
	this.setAnimated(true);

	// A fixed US English locale keeps month and weekday names independent of the device language.
	Locale locale = new Locale("en", "US");
	this.setHourFormat(new SimpleDateFormat("", locale));
	this.getHourFormat().applyPattern("h");

	this.setDateWeekFormat(new SimpleDateFormat("", locale));
	this.getDateWeekFormat().applyPattern("d MMM EEE");

	this.setDayOfMonthFormat(new SimpleDateFormat("", locale));
	this.getDayOfMonthFormat().applyPattern("d");

	this.setDayFormat(new SimpleDateFormat("", locale));
	this.getDayFormat().applyPattern("MMM");

	this.setIntradayFormat(new SimpleDateFormat("", locale));
	this.getIntradayFormat().applyPattern("yyyy");

	// Restore the last saved bar range, defaulting to daily bars
	String defaultValue = String.format("%d", BarRange.BarRangeDay.getOrdinal());
	String storedRange = AppProperties.getStringOrDefault("chartController.barRange", defaultValue);
	// The stored text is an ordinal used to index BarRange.values(); a value outside that array
	// throws ArrayIndexOutOfBoundsException here.
	int ordinal = NumberUtils.parseInt(storedRange);
	BarRange range = BarRange.values()[ordinal];

	// setRange also writes the value back to the stored property.
	this.setRange(range);
}

static {
	executor = Executors.newCachedThreadPool();
}

/**
 * Returns an immutable empty list instead of null, so copyListeners works before any listener
 * exists.
 */
private List getListeners() {
	List list = this.listeners;
	if (list != null) {
		return list;
	}
	return Collections.emptyList();
}

/**
 * Both wrappers only call loadData; loadPriceChartForSymbol picks one of them based on the
 * thread-pool property alone.
 */
private void loadDataInBackground() {
	this.loadData();
}

private void loadDataOnMainThread() {
	this.loadData();
}

private void applyData(PriceBars dataSet) {
	this.setDataSetAndUpdate(dataSet);
}

private boolean isThreadPoolEnabled() {
	return AppProperties.getBoolean("DefaultChartController.useThreadPool", false);
}

// Goes back three times five years for weekly bars, twenty years for monthly bars and one year otherwise.
public static Date getStartDate(BarRange range) {
	// A year is taken as 31,536,000 seconds, ignoring leap days. The negated offset is applied to
	// the current date: 473,040,000 seconds for weekly bars, 1,892,160,000 for monthly bars and
	// 94,608,000 for any other range.
	return DateUtils.secondsSince(-(3 * (range == BarRange.BarRangeWeek ?
		(60 * 60 * 24 * 365L * 5) :
		(range == BarRange.BarRangeMonth ?
		(60 * 60 * 24 * 365L * 20) :
		(60 * 60 * 24 * 365L)))), new Date());
}

/**
 * The snapshot is taken under the lock, so a listener can add or remove listeners during a
 * callback without disturbing the loop over the copy.
 */
protected List copyListeners() {
	synchronized (this) {
		return new ArrayList(this.getListeners());
	}
}

public SimpleDateFormat getDayOfMonthFormat() {
	return this.dayOfMonthFormat;
}

public SimpleDateFormat getHourFormat() {
	return this.hourFormat;
}

public int getSelectedIndex() {
	return this.selectedIndex;
}

public SimpleDateFormat getDateWeekFormat() {
	return this.dateWeekFormat;
}

public SimpleDateFormat getDayFormat() {
	return this.intradayFormat;
}

public boolean isVisible() {
	return this.visible;
}

public SimpleDateFormat getIntradayFormat() {
	return this.dayFormat;
}

/**
 * True once a news list is held, whether or not a selection exists.
 */
public boolean hasQuote() {
	return this.getMultiFeedNewsList() != null;
}

/**
 * onSelectionChanged fires only when the index really changes; itemIndex is passed through
 * unchanged.
 */
public void onIndexChanged(int index, int itemIndex) {
	if (index != this.getSelectedIndex()) {
		this.setSelectedIndex(index);

		List listeners = this.copyListeners();
		Iterator iterator = listeners.iterator();
		while (true) {
			if (iterator.hasNext()) {
				ChartListener listener = (ChartListener) iterator.next();
				listener.onSelectionChanged(index, itemIndex);
				continue;
			}
			break;
		}
	}
}

public boolean isAnimated() {
	return this.animated;
}

/**
 * Clears the flags on the outgoing news list and bars and marks the controller unloaded, so
 * updatePriceInfo does nothing until new bars are applied.
 */
public void setQuoteAndReload(SelectionHolder chartData) {
	if (this.getMultiFeedNewsList() != null) {
		this.getMultiFeedNewsList().setHasGroups(false);
	}
	if (this.getPriceBars() != null) {
		this.getPriceBars().setPartial(false);
	}
	this.setLoaded(false);

	// The index is dropped before the new loads start, so select and setValueAt return early until
	// buildChartData installs a new one.
	this.setPriceNewsIndex(null);
	this.getChartScale().reset();
	this.setMultiFeedNewsList(new MultiFeedNewsList());
	if (this.isAnimated()) {
		// Registers this controller as the news list's listener, so the list can call back into
		// it.
		this.getMultiFeedNewsList().setListener(this);
		this.getMultiFeedNewsList().loadSymbol(chartData.getSelectedSymbol());
	}
	this.loadPriceChartForSymbol(chartData);
}

public void loadPriceChartForSymbol(SelectionHolder quoteHolder) {
	if (quoteHolder != null) {
		Symbol selectedSymbol = quoteHolder.getSelectedSymbol();
		if (selectedSymbol != null && "GWH".equals(selectedSymbol.getSymbolCode())) {
			Log.i("GWH", "loadPriceChartForSymbol: ");
		}
	}

	// The selection is stored before listeners get onDataChanged, so getSymbol already returns the
	// new symbol inside their callbacks.
	this.setSelection(quoteHolder);

	List loadFinishedListeners = this.copyListeners();
	Iterator iter = loadFinishedListeners.iterator();
	while (iter.hasNext()) {
		ChartListener listener = (ChartListener) iter.next();
		listener.onDataChanged(quoteHolder != null ? quoteHolder.getSelectedSymbol() : null, this);
	}
	if ((quoteHolder != null) && this.isVisible()) {
		// willLoadSymbol is published only by a visible controller that has a selection; the
		// payload map is built from the holder and the "symbol" key.
		Map map = CollectionUtils.mapFromPairs(quoteHolder, "symbol");
		EventBus.getInstance().publish("willLoadSymbol", null, map);
	}
	// Moves the selection through the index when one is still held; select returns early when
	// there is none.
	this.select(-1);
	if (this.getPriceBars() != null) {
		PriceBars dataSet = this.getPriceBars();
		// markFinished acts on the bars left from the previous load, before the new load replaces
		// them.
		dataSet.markFinished();
	}
	if (this.isThreadPoolEnabled()) {
		executor.execute(() -> loadDataInBackground());
	} else {
		StockSpyApp instance = StockSpyApp.getInstance();
		instance.executeAsync(() -> loadDataOnMainThread());
	}
}

public void clearListener() {
	this.setMultiFeedNewsList(null);
}

/**
 * Resets both indexes to -1; every listener gets onClear before any gets onIndexesReset.
 */
public void refreshIndexes() {
	this.setLastIndex(-1);
	this.setSelectedIndex(-1);
	Iterator listenerIter = this.copyListeners().iterator();
	while (true) {
		if (!listenerIter.hasNext()) {
			break;
		}
		((ChartListener) listenerIter.next()).onClear();
	}
	Iterator listenerIter2 = this.copyListeners().iterator();
	while (true) {
		if (!listenerIter2.hasNext()) {
			break;
		}
		((ChartListener) listenerIter2.next()).onIndexesReset();
	}
}

// Loads the bars for the current symbol and range, then applies them on the UI thread.
public void loadData() {

	try {
		this.isThreadPoolEnabled();

		// A custom start date set through setCustomStartDate takes the place of the range-based
		// one.
		Date startDate = this.customStartDate != null ?
			this.customStartDate :
			ChartController.getStartDate(this.getBarRange());

		PriceBars config = PriceBars.loadPrices(this.getSymbol(), startDate, this.getBarRange());

		if (config != null) {
			ChartController self = this;
			// Only a non-null result is applied; a null result leaves the current bars in place.
			ActivityHolder.getActivity().runOnUiThread(() -> self.applyData(config));
		}
	}
	catch (Exception exception) {
		// Exceptions are logged and dropped, so a failed load leaves the previous bars; other
		// Throwables, such as Errors, propagate.
		String result = String.format("%s", exception);
		Log.e("StdLog", result, exception);
	}
	catch (Throwable throwable) {
		throw throwable;
	}
}

// True while the bars, news list and symbol are still the ones this controller holds.
private boolean isCurrentInput(PriceBars dataSet, MultiFeedNewsList listObject, Symbol symbol) {
	// These are identity comparisons: a new selection, or a reload that creates new bar or
	// news-list objects, makes older inputs stale even when their contents match.
	return symbol == getSymbol() && dataSet == getPriceBars() && listObject == getMultiFeedNewsList();
}

/**
 * params holds the bars, news list and symbol, in that order, as captured by updatePriceInfo. The
 * index is built while holding the lock, and installing it is posted to the UI thread.
 */
public void buildChartData(List params) {
	synchronized (this) {
		final PriceNewsIndex newChartData = new PriceNewsIndex();
		PriceBars dataSet = (PriceBars) params.get(0);
		MultiFeedNewsList listObject = (MultiFeedNewsList) params.get(1);
		Symbol symbol = (Symbol) params.get(2);
		newChartData.buildIndexes(dataSet, listObject, symbol);
		// The new index is installed only if its inputs are still current when it runs.
		ActivityHolder.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isCurrentInput(dataSet, listObject, symbol)) {
					setPriceNewsIndex(newChartData);
				}
			}
		});
		// Only refresh when the inputs are still the current ones
		if (isCurrentInput(dataSet, listObject, symbol)) {
			ActivityHolder.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshIndexes();
				}
			});
		} else {
			String result = String.format("blah");
			Log.i("StdLog", result);
		}
	}
}

public void setRange(BarRange range) {
	// Saves the range's ordinal as text so the constructor can restore it; setRangeWithoutSave
	// changes only the field.
	String barRange = String.format("%d", (range.getOrdinal()));
	AppProperties.setString("chartController.barRange", barRange);
	this.range = range;
}

public void setRangeWithoutSave(BarRange range) {
	this.range = range;
}

public void setListeners(ArrayList listeners) {
	this.listeners = listeners;
}

public void setChartScale(app.chart.ChartScale value) {
	this.settings = value;
}

public void setDayOfMonthFormat(SimpleDateFormat value) {
	this.dayOfMonthFormat = value;
}

@Override
public SelectionHolder getSelection() {
	return this.quote;
}

public void setHourFormat(SimpleDateFormat hourFormat) {
	this.hourFormat = hourFormat;
}

@Override
public MultiFeedNewsList getMultiFeedNewsList() {
	return this.series;
}

public void setLastIndex(int index) {
	this.lastIndex = index;
}

@Override
public void setRange(int index) {
	if (this.getPriceNewsIndex() != null) {
		int priceIndex = this.getPriceNewsIndex().findPriceIndex(index);
		this.onIndexChanged(index, priceIndex);
	}
}

public void setSelectedIndex(int index) {
	this.selectedIndex = index;
}

@Override
public boolean isLoaded() {
	return this.loaded;
}

public void setAnimated(boolean value) {
	this.animated = value;
}

@Override
public void setPriceBars(PriceBars dataSet) {
	if ("large-chart".equals(this.chartId)) {
		Log.i("", "");
	}
	this.dataSet = dataSet;
}


public void setDateWeekFormat(SimpleDateFormat dateWeekFormat) {
	this.dateWeekFormat = dateWeekFormat;
}

@Override
public String formatLabel(int index, List timeStamps) {
	{
		int barIndex = NumberUtils.toInt((Number) timeStamps.get(index));
		if (barIndex < 0) {
			return "";
		}

		DateFormat dateFormat = null;

		PriceBar bar =
			this.getPriceBars().getBar(barIndex);

		// The lows list shows the hour, but switches to the day of month when the next entry's bar
		// falls on another day in the market time zone. For example, a bar at 15:00 on the 14th
		// followed by one at 09:00 next day gets "14" instead of "3".
		if ((timeStamps == this.getPriceBars().getLows())) {
			dateFormat = this.getHourFormat();

			// Show the day instead of the hour where the next bar falls on another day
			if ((timeStamps.size()) > (index + 1)) {
				PriceBar nextBar =
					this.getPriceBars().getBar(NumberUtils.toInt((Number) timeStamps.get(index + 1)));
				Calendar calendar = new GregorianCalendar();
				TimeZone timeZone = (this.getSymbol()).getMarketSession().getTimeZone();
				calendar.setTimeZone(timeZone);
				Calendar barDate = CalendarUtils.calendarAt(calendar, bar.getDate());
				Calendar nextBarDate = CalendarUtils.calendarAt(calendar, nextBar.getDate());
				if ((barDate.get(Calendar.DAY_OF_MONTH)) != (nextBarDate.get(Calendar.DAY_OF_MONTH))) {
					dateFormat = this.getDayOfMonthFormat();
				}
			}
		}

		// This chain is checked separately, so the choice made for the lows list stands only when
		// timeStamps is none of the lists below.
		if ((timeStamps == this.getPriceBars().getVolumes())) {
			dateFormat = this.getDayOfMonthFormat();
		} else if ((timeStamps == this.getPriceBars().getOpens())) {
			dateFormat = this.getDayFormat();
		} else if ((timeStamps == this.getPriceBars().getCloses())) {
			// The January test uses the shared CalendarHolder calendar, while the text is
			// formatted below in the market time zone.
			Calendar date = CalendarUtils.calendarAt(CalendarHolder.getCalendar(), bar.getDate());
			Calendar bundle = date;
			// January shows the year
			if (((bundle.get(Calendar.MONTH)) + 1 == 1)) {
				dateFormat = this.getIntradayFormat();
			} else {
				dateFormat = this.getDayFormat();
			}
		} else if ((timeStamps == this.getPriceBars().getHighs())) {
			dateFormat = this.getIntradayFormat();
		} else if ((timeStamps == this.getPriceBars().getAdjustedBars())) {
			dateFormat = this.getIntradayFormat();
		}

		// Any other list gives an empty label.
		if (dateFormat == null) {
			this.getItems();
			Log.i("", "");
			return "";
		} else {
			TimeZone timeZone = this.getSymbol().getMarketSession().getTimeZone();
			// setTimeZone changes the shared format object, so later labels from it keep this
			// symbol's zone until it is set again.
			dateFormat.setTimeZone(timeZone);
			String result = dateFormat.format(bar.getDate());
			return result != null ?
				result :
				"";
		}
	}
}

public void setDayFormat(SimpleDateFormat intradayFormat) {
	this.intradayFormat = intradayFormat;
}

@Override
public void setMultiFeedNewsList(MultiFeedNewsList series) {
	this.series = series;
}

public void setLoaded(boolean loaded) {
	this.loaded = loaded;
}

@Override
public Symbol getSymbol() {
	return this.getSelection() != null ? (this.getSelection()).getSelectedSymbol() : null;
}

@Override
public app.chart.ChartScale getChartScale() {
	return this.settings;
}

public void setPriceNewsIndex(PriceNewsIndex e) {
	this.chartData = e;
}

@Override
public void onNewsLoaded() {
	for (Object listener : this.copyListeners()) {
		((ChartListener) listener).onNewsLoaded();
	}
}

@Override
public void refresh() {
	this.setDataSetAndUpdate(this.getPriceBars());
}

public void setVisible(boolean value) {
	this.visible = value;
}

@Override
public int getLastIndex() {
	return this.lastIndex;
}

public void setCustomStartDate(Date date) {
	this.customStartDate = date;
}

@Override
public List getItems() {
	// Intraday and intraday-week ranges use the volumes list, day uses opens, week uses closes and
	// month uses highs; any other range gives an empty list.
	if (this.getPriceBars() != null) {
		if (BarRange.BarRangeIntraday == this.getBarRange()) {
			return this.getPriceBars().getVolumes();
		}
		if (BarRange.BarRangeIntradayWeek == this.getBarRange()) {
			return this.getPriceBars().getVolumes();
		}
		if (BarRange.BarRangeDay == this.getBarRange()) {
			return this.getPriceBars().getOpens();
		}
		if (BarRange.BarRangeWeek == this.getBarRange()) {
			return this.getPriceBars().getCloses();
		}
		if (BarRange.BarRangeMonth == this.getBarRange()) {
			return this.getPriceBars().getHighs();
		}
	}
	return Collections.emptyList();
}

public void setSelection(SelectionHolder quote) {
	this.quote = quote;
}

@Override
public PriceBars getPriceBars() {
	return this.dataSet;
}

public void setChartId(String chartId) {
	this.chartId = chartId;
}

@Override
public void setValueAt(int value, Object index) {
	// A negative value first sets the selected index to 0 through setRange(0), then processing
	// continues with the negative value.
	if (value < 0) {
		this.setRange(0);
	}

	if ((this.getMultiFeedNewsList()).getSectionCount() == 0
		|| this.getPriceNewsIndex() == null) {
		return;
	}

	// Here value is looked up with getPriceIndex, while select and setRange first map through
	// findPriceIndex. onValueChanged fires only when value differs from lastIndex, and
	// onIndexChanged only when the price index differs from selectedIndex.
	int priceIndex = this.getPriceNewsIndex().getPriceIndex(value);
	if (value != this.getLastIndex()) {
		this.setLastIndex(value);
		List listeners = this.copyListeners();
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			ChartListener listener = (ChartListener) iter.next();
			listener.onValueChanged(value, index);
		}
	}
	if (priceIndex != this.getSelectedIndex()) {
		this.onIndexChanged(priceIndex, value);
	}
}

public void setIntradayFormat(SimpleDateFormat intradayFormat) {
	this.dayFormat = intradayFormat;
}

@Override
public void reset() {
	// The index may still be building when listeners get onReset, because updatePriceInfo can
	// return right after starting its thread.
	this.updatePriceInfo();

	List listeners = this.copyListeners();
	Iterator iter = listeners.iterator();
	while (iter.hasNext()) {
		ChartListener listener = (ChartListener) iter.next();
		listener.onReset();
	}
}

@Override
public void select(int index) {
	if (this.getMultiFeedNewsList() == null ||
		this.getMultiFeedNewsList().getSectionCount() == 0
		|| this.getPriceNewsIndex() == null) {
		return;
	}
	// setValueAt does nothing unless the news list has sections and an index is held.
	this.setValueAt(this.getPriceNewsIndex().findPriceIndex(index), this);
}

public void notifySymbolChanged(Symbol symbol) {
	List listeners = this.copyListeners();
	Iterator iter = listeners.iterator();
	while (iter.hasNext()) {
		ChartListener listener = (ChartListener) iter.next();
		listener.onSymbolChanged(symbol, this);
	}
}

@Override
public void addListener(ChartListener listener) {
	synchronized (this) {
		if ((this.listeners) == null) {
			this.setListeners(new ArrayList(10));
		}

		(this.listeners).add(listener);
	}

	// -2 never equals a real index or the reset value -1, so the next setValueAt that gets past
	// its checks reports onValueChanged, including to the new listener.
	this.setLastIndex(-2);
}

@Override
public void removeListener(ChartListener listener) {
	if ((this.listeners) != null) {
		(this.listeners).remove(listener);
	}
}

@Override
public void notifyDrawn(Feed feed, int index, int value) {
	Iterator listenerIter = this.copyListeners().iterator();
	while (listenerIter.hasNext()) {
		ChartListener listener = (ChartListener) listenerIter.next();
		// Null entries in the list are skipped, and each listener gets the symbol that is current
		// at that moment.
		if (listener != null) {
			listener.onDrawn(feed, this.getSymbol(), index, value);
		}
	}
}

@Override
public PriceNewsIndex getPriceNewsIndex() {
	return this.chartData;
}

@Override
public BarRange getBarRange() {
	return this.range;
}

// Builds the price/news index on a background thread when it is missing; returns true if that was started.
public boolean updatePriceInfo() {
	// Acts only on loaded, partial bars with a news list that has groups; in every other case it
	// returns false and leaves listeners alone.
	if (this.isLoaded() && this.getPriceBars() != null) {
		if (this.getPriceBars().isPartial()
			&& this.getMultiFeedNewsList() != null
			&& (this.getMultiFeedNewsList()).getHasGroups()) {
			synchronized (this) {
				if (this.getPriceNewsIndex() == null) {
					// The inputs are captured now, under the lock, so buildChartData can later use
					// isCurrentInput to check whether they were replaced in the meantime.
					List inputs = Arrays.asList(this.dataSet, this.series, this.getSymbol());
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 10 is Android's background thread priority, which keeps the index
							// build behind UI work.
							android.os.Process.setThreadPriority(10);
							buildChartData(inputs);
						}
					}, "perfCreateNPI").start();
					return true;
				} else {
					// When an index is already held, listeners are reset right away instead.
					this.refreshIndexes();
				}
			}
		}
	}
	return false;
}

/**
 * The bars are stored and marked loaded before the index is attempted, and only then do listeners
 * get onRefresh and onDataSetApplied.
 */
public void setDataSetAndUpdate(PriceBars newDataSet) {
	this.setPriceBars(newDataSet);
	this.setLoaded(true);
	this.updatePriceInfo();

	List listeners = this.copyListeners();
	Iterator iter = listeners.iterator();
	while (iter.hasNext()) {
		ChartListener listener = (ChartListener) iter.next();
		listener.onRefresh();
		listener.onDataSetApplied(this);
	}
}

}
