/*
 * Loads data for the large chart through two controllers: chartData, which tracks the selected
 * symbol's quote, and chart, which holds intraday bars starting at the previous day's session.
 * loadChartData sets a pending count of 2, and each controller's data-applied event lowers it by
 * one. When the count reaches 0, completionCallback runs. If loading is still unfinished 300 ms
 * after loadChartData, pendingCallback runs instead. All count and callback changes take the lock
 * on this object, and each callback fires at most once before both are cleared.
 */
package com.fennevel;

import android.os.Handler;

import app.core.ActivityHolder;
import app.core.DateUtils;
import app.chart.AbstractChartListener;
import app.feed.BarRange;
import app.feed.PriceBars;
import app.feed.ChartSource;
import app.feed.SelectionHolder;
import app.feed.Symbol;
import chart.ChartController;

import java.util.Date;

/**
 * Loads landscape-mode chart data for the large chart screen.
 */
public class LargeChartLoader {

    private ChartController chartData = new ChartController();
    private ChartView chart = new ChartView();

    /**
     * Runs if loading is still unfinished after the 300 ms delay; after that the count is set so
     * completion can no longer fire.
     */
    Runnable pendingCallback;
    /**
     * Runs once, when both loads have reported.
     */
    Runnable completionCallback;
    /**
     * Outstanding loads: 2 after loadChartData starts loading, lowered by each data-applied event,
     * and set to -1 once the delayed callback has run.
     */
    private int pendingCount;

    public LargeChartLoader() {
        chartData.setChartId("large-chart");
        chart.setAnimated(false);
        // Sets intraday range without saving it, so the large chart does not change a stored range
        // preference.
        chart.setRangeWithoutSave(BarRange.BarRangeIntraday);;

        // Loads of chart and chartData report here, and each one decrements the count.
        chartData.addListener(new AbstractChartListener() {
            @Override
            public void onDataSetApplied(ChartSource source) {
                onDataLoaded();
            }
        });
        chart.addListener(new AbstractChartListener() {
            @Override
            public void onDataSetApplied(ChartSource source) {
                onDataLoaded();
            }
        });
    }

    private void onDataLoaded() {
        decrementPending();
    }

    private void runPendingCallback() {
        synchronized(LargeChartLoader.this) {
            // Example: count 2, one load arrives giving 1, and at 300 ms it is still above 0, so
            // pendingCallback runs and the count becomes -1. The second load then takes it to -2,
            // so completion never runs.
            if(pendingCount > 0 && pendingCallback != null) {
                pendingCount = -1;
                pendingCallback.run();
                clearCallbacks();
            }
        }
    }

    private void schedulePendingCallback() {
        LargeChartLoader self = this;
        // A Handler built with no arguments binds to the calling thread's looper, so loadChartData
        // posts this call onto the UI thread first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                self.runPendingCallback();
            }
        },300);
    }

    private void clearCallbacks() {
        pendingCallback = null;
        completionCallback = null;
    }

    private void decrementPending() {
        synchronized(LargeChartLoader.this) {
            pendingCount--;
            // Only an exact 0 triggers completion, so a count already set to -1, or events that
            // arrive without a load in progress, do not fire it.
            if(pendingCount == 0 && completionCallback != null) {
                completionCallback.run();
                clearCallbacks();
            }
        }
    }

    public ChartController getChartData() {
        return chartData;
    }

    public ChartView getChart() {
        return chart;
    }

    public void refreshChart() {
        chart.setQuoteAndReload(SelectionHolder.getInstance());
    }

    /**
     * Chart controller used by the large chart; it can hold its owning symbol details fragment.
     */
    public static class ChartView extends ChartController{

        @Override
        public void setDataSetAndUpdate(PriceBars request) {
            super.setDataSetAndUpdate(request);
        }

        private SymbolDetailsFragment owner;
        public void setOwner(SymbolDetailsFragment owner) {
            this.owner = owner;
        }
    }

    /**
     * Loads chart data for the selected symbol, with the chart starting one day back.
     */
    public void loadChartData() {
        Symbol selectedSymbol = SelectionHolder.getInstance().getSelectedSymbol();

        if (selectedSymbol == null) {
            return;
        }

        getChartData().notifySymbolChanged(selectedSymbol);

        // If chartData already has a quote, nothing is reloaded and no callbacks are armed.
        final boolean hasQuoteData = chartData.hasQuote();
        if (hasQuoteData) {
            return;
        }

        synchronized(LargeChartLoader.this) {
            // Two loads are armed, one for chartData and one for chart, each matched by an
            // onDataSetApplied listener added in the constructor.
            pendingCount = 2;
            final LargeChartLoader self = this;
            ActivityHolder.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    self.schedulePendingCallback();
                }
            });
        }

        // Goes back 86400 seconds, 24 hours, and asks the symbol's market session for that
        // session's start. This lets the intraday chart show the previous day as well.
        Date previousDayStart = selectedSymbol.getMarketSession().getSessionStart(DateUtils.secondsFromNow(-86400));
        chart.setCustomStartDate(previousDayStart);

        chartData.setQuoteAndReload(SelectionHolder.getInstance());
        chart.setQuoteAndReload(SelectionHolder.getInstance());
    }
}
