/*
 * Drives a chart's period tabs. setup builds five tabs whose string tags are range codes.
 * initChart then selects the tab matching the symbol source's current range and binds the chart. A
 * later tab selection sets the new range and reloads the selected quote. suppressSelection keeps
 * the selections made during setup from triggering that reload. A settings button opens an overlay
 * editor dialog through the fragment given to setup, so setup must run before openSettings.
 */
package app.ui;

import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.fennevel.MainActivity;

import app.chart.ChartContainer;
import app.chart.overlayeditor.OverlayEditor;
import app.core.ActivityHolder;
import app.data2.Logger2;
import app.feed.BarRange;
import app.feed.ChartSource;
import app.feed.MultiFeedNewsList;
import app.feed.PriceBars;
import app.feed.SelectionHolder;
import app.form.FormDialog;
import app.form.FormFactory;
import app.form.FormRenderer;
import chart.ChartController;

public class ChartTabsController {
    private ChartContainer chart;
    private Fragment fragment;
    private TabLayout tabLayout;
    /**
     * Starts true so tab selections made while building tabs and in initChart are ignored; setup
     * clears it last.
     */
    boolean suppressSelection = true;

    public static class ChartSettingsFragment extends FormDialog {
        @Override
        protected FormFactory createForm() {
            return new FormRenderer(new OverlayEditor());
        }
    }

    /**
     * Static accessor that the runnable posted in initChart uses to reach the chart.
     */
    static ChartContainer chartOf(ChartTabsController chartTabsController) {
        return chartTabsController.chart;
    }

    private View.OnClickListener createSettingsClickListener() {
        return new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                ChartTabsController.this.openSettings();
            }
        };
    }

    private ChartController getDataSource() {
        return getMainActivity().getSymbolSource();
    }

    private MainActivity getMainActivity() {
        return ActivityHolder.getActivity();
    }

    /**
     * The range is changed first; the quote reload happens only when a symbol is selected, and
     * otherwise only the range is stored.
     */
    public void selectRange(int i) {
        setRange(i);
        SelectionHolder chartData = getDataSource().getSelection();
        if (chartData == null || chartData.getSelectedSymbol() == null) {
            return;
        }
        getDataSource().setQuoteAndReload(chartData);
    }

    public void openSettings() {
        FragmentTransaction transactionN = this.fragment.getParentFragmentManager().beginTransaction();
        ChartSettingsFragment chartSettingsFragment = new ChartSettingsFragment();
        // Style 1 is DialogFragment's no-title style, and theme 0 keeps the default theme.
        chartSettingsFragment.setStyle(1, 0);
        chartSettingsFragment.show(transactionN, "chartSettings");
    }

    public void refresh() {
        // Only detaches the chart's overlay observer; no data is reloaded here.
        this.chart.detachOverlayObserver();
    }

    public ChartContainer getChart() {
        return this.chart;
    }

    public TabLayout getTabLayout() {
        return this.tabLayout;
    }

    public void setup(View view, Fragment fragment) {
        this.fragment = fragment;
        TabLayout tabLayout = (TabLayout) view.findViewById(AlertResIds.periodTabs);
        this.tabLayout = tabLayout;
        // Tags are codes for setRange: -2, -1, 0, 1, 2 in tab order. initChart relies on the same
        // order when it selects tabs by index.
        TabLayout.Tab intradayTab = tabLayout.newTab().setText("5min").setTag("-2");
        tabLayout.addTab(intradayTab);
        TabLayout.Tab thirtyMinTab = tabLayout.newTab().setText("30min").setTag("-1");
        tabLayout.addTab(thirtyMinTab);
        TabLayout.Tab daysTab = tabLayout.newTab().setText("Days").setTag("0");
        tabLayout.addTab(daysTab);
        TabLayout.Tab weeksTab = tabLayout.newTab().setText("Weeks").setTag("1");
        tabLayout.addTab(weeksTab);
        TabLayout.Tab monthsTab = tabLayout.newTab().setText("Months").setTag("2");
        tabLayout.addTab(monthsTab);
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override // com.google.android.material.tabs.TabLayout.OnTabSelectedListener
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override // com.google.android.material.tabs.TabLayout.OnTabSelectedListener
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override // com.google.android.material.tabs.TabLayout.OnTabSelectedListener
            public void onTabSelected(TabLayout.Tab tab) {
                ChartTabsController chartTabsController = ChartTabsController.this;
                if (chartTabsController.suppressSelection) {
                    return;
                }
                // Selecting Weeks, for example, parses tag "1" and sets BarRangeWeek before the
                // reload.
                chartTabsController.selectRange(Integer.parseInt(tab.getTag().toString()));
            }
        });
        // Runs while suppressSelection is still true, so its tab selection does not reload.
        initChart(getDataSource(), view);
        ((ImageButton) view.findViewById(AlertResIds.chartSettingsButton)).setOnClickListener(createSettingsClickListener());
        this.suppressSelection = false;
    }

    public void initChart(ChartSource chartSource, View view) {
        this.chart = (ChartContainer) view.findViewById(AlertResIds.periodChart);
        // Any range not matched here, including BarRangeMonth, selects the Months tab at index 4.
        if (getDataSource().getBarRange() == BarRange.BarRangeIntraday) {
            this.tabLayout.getTabAt(0).select();
        } else if (getDataSource().getBarRange() == BarRange.BarRangeIntradayWeek) {
            this.tabLayout.getTabAt(1).select();
        } else if (getDataSource().getBarRange() == BarRange.BarRangeDay) {
            this.tabLayout.getTabAt(2).select();
        } else if (getDataSource().getBarRange() == BarRange.BarRangeWeek) {
            this.tabLayout.getTabAt(3).select();
        } else {
            this.tabLayout.getTabAt(4).select();
        }
        // The chart is bound to the passed source, while the checks below read the main activity's
        // symbol source.
        this.chart.attachController(chartSource);
        SelectionHolder chartData = getDataSource().getSelection();
        // Without a selected symbol, the error is logged and the refreshes and chart invalidation
        // below are skipped.
        if (chartData == null || chartData.getSelectedSymbol() == null) {
            Logger2.error("There was an error! Symbol isn't defined");
            return;
        }
        PriceBars config = getDataSource().getPriceBars();
        // Only partial bars trigger a refresh, and only grouped news triggers a price info update.
        if (config != null && config.isPartial()) {
            getDataSource().refresh();
        }
        MultiFeedNewsList renderer = getDataSource().getMultiFeedNewsList();
        if (renderer != null && renderer.getHasGroups()) {
            getDataSource().updatePriceInfo();
        }
        this.chart.getLayer().invalidateLayer();
        // Layer invalidation runs now, while the full chart invalidation is posted to the UI
        // thread.
        ActivityHolder.getActivity().runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                chartOf(ChartTabsController.this).invalidateCharts();
            }
        });
    }

    public void setRange(int code) {
        // Codes outside -2 to 2 give a null range, which is passed to the source as is.
        BarRange barRange = code == -2 ? BarRange.BarRangeIntraday : code == -1 ? BarRange.BarRangeIntradayWeek : code == 0 ? BarRange.BarRangeDay : code == 1 ? BarRange.BarRangeWeek : code == 2 ? BarRange.BarRangeMonth : null;
        getMainActivity().getSymbolSource().setRange(barRange);
    }
}
