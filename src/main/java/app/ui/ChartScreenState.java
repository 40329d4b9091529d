package app.ui;

import android.view.View;

import app.feed.SelectionHolder;
import app.feed.Symbol;
import app.feed.SymbolGroup;

import chart.ChartController;

import com.fennevel.LargeChartLoader;
import com.fennevel.WebReaderHelper;

/**
 * The state the main activity's screens share: the selected symbol and group (kept in
 * SelectionHolder), the chart model with the symbol-source controller, and the cached web viewer.
 */
public class ChartScreenState {

    private static ChartScreenState shared;

    /**
     * The reader of the cached web viewer, kept with its view.
     */
    public WebReaderHelper controller;

    private LargeChartLoader chartModel;
    private View chartView;

    public static synchronized ChartScreenState getShared() {
        if (shared == null) {
            shared = new ChartScreenState();
        }
        return shared;
    }

    public Symbol getCurrentSymbol() {
        return SelectionHolder.getInstance().getSelectedSymbol();
    }

    public void setCurrentSymbol(Symbol symbol) {
        SelectionHolder.getInstance().setSelectedSymbol(symbol);
    }

    public SymbolGroup getSettings() {
        return SelectionHolder.getInstance().getPortfolio();
    }

    public void setSettings(SymbolGroup group) {
        SelectionHolder.getInstance().setPortfolio(group);
    }

    /**
     * Made on first use, so the chart controllers are created on the thread that first asks.
     */
    public synchronized LargeChartLoader getChartModel() {
        if (chartModel == null) {
            chartModel = new LargeChartLoader();
        }
        return chartModel;
    }

    /**
     * The chart model's intraday chart (from the previous session's start), the one the details
     * header draws and its refresh timer reloads.
     */
    public ChartController getChartController() {
        return getChartModel().getChart();
    }

    /**
     * The controller of the selected symbol's data at its chosen range: the activity's symbol
     * source.
     */
    public ChartController getChartController2() {
        return getChartModel().getChartData();
    }

    public View getChartView() {
        return chartView;
    }

    public void setChartView(View view) {
        this.chartView = view;
    }
}
