/*
 * Shows a WebView browser and a chart area on one screen and switches between them with a mode
 * spinner and a two-tab TabLayout, where index 0 means chart and index 1 means browser. Both
 * controls route through applyChartMode, which flips the visibility of the browser panel, the
 * WebView, the chart container and the period tabs owned by a ChartTabsController.
 * onSaveInstanceState stores the period tab, the mode tab and the WebView history in the Bundle,
 * and onCreateView reads them back. On a fresh start the configured start page is loaded, which
 * also switches to browser mode.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.fennevel.MainActivity;
import com.fennevel.custom.BaseFragment;

import app.browser.BrowserController;
import app.feed.AppProperties;

import java.util.ArrayList;

public class ChartBrowserFragment extends BaseFragment {
    private WebView browserView;
    private ImageButton toggleButton;
    private ImageButton menuButton;
    private Spinner modeSpinner;
    private TabLayout modeTabs;
    private View rootView;
    /**
     * Period tabs and chart controls. Created in onCreateView after the mode tabs and cleared in
     * onDestroyView, so code that uses it checks for null.
     */
    private ChartTabsController chartControls;

    public ChartBrowserFragment() {

    }

    private View.OnClickListener createMenuClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                ChartBrowserFragment.this.onMenuClick(view);
            }
        };
    }

    private View.OnClickListener createToggleClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                ChartBrowserFragment.this.onToggleClick(view);
            }
        };
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * The menu button opens no menu here; it asks the hosting MainActivity to show its ad
     * container, so the fragment must sit in a MainActivity or the cast in getMainActivity fails.
     */
    private void onMenuClick(View view) {
        MainActivity mainActivity = getMainActivity();
        mainActivity.showAdContainer();
    }

    private void onToggleClick(View view) {
        toggleChartPanel();
    }

    private static void setChartVisible(ChartBrowserFragment fragment, boolean toChart) {
        fragment.applyChartMode(toChart);
    }

    /**
     * Chart mode hides the browser panel and WebView and shows the period tabs and chart
     * container; browser mode does the reverse. The null check on chartControls covers calls made
     * before onCreateView assigns it or after onDestroyView clears it.
     */
    private void applyChartMode(boolean toChart) {
        View chartView = rootView.findViewById(AlertResIds.chartContainer);
        View adView = rootView.findViewById(AlertResIds.browserPanel);

        int adVis = toChart ? View.GONE : View.VISIBLE;
        int chartVis = toChart ? View.VISIBLE : View.GONE;
        adView.setVisibility(adVis);
        browserView.setVisibility(adVis);
        if (chartControls != null) {
            chartControls.getTabLayout().setVisibility(chartVis);
        }
        chartView.setVisibility(toChart ? View.VISIBLE : View.GONE);
    }

    /**
     * The index must be 0 or 1, the two tabs added in onCreateView; any other value makes getTabAt
     * return null. Selecting the tab fires the tab listener, which applies the mode, and the
     * spinner is then moved to match.
     */
    private void selectMode(int modeIndex) {
        TabLayout.Tab tab = modeTabs.getTabAt(modeIndex);
        tab.select();
        if (modeSpinner != null) {
            modeSpinner.setSelection(modeIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(LayoutResources.chartBrowser, container, false);
        // The WebView is looked up before setupViews because setupViews hands it to the
        // BrowserController.
        browserView = (WebView) rootView.findViewById(AlertResIds.browserWebView);
        setupViews();

        toggleButton = (ImageButton) rootView.findViewById(AlertResIds.chartToggleButton);
        if (toggleButton != null) {
            toggleButton.setOnClickListener(createToggleClickListener());
        }

        menuButton = (ImageButton) rootView.findViewById(AlertResIds.menuButton);
        if (menuButton != null) {
            menuButton.setOnClickListener(createMenuClickListener());
        }

        Toolbar toolbar = (Toolbar) rootView.findViewById(AlertResIds.toolbar);

        modeSpinner = (Spinner) rootView.findViewById(AlertResIds.modeSpinner);
        if (modeSpinner != null) {
            // Position 0 is "Chart" and 1 is "Browser", the same order as the tabs below, so one
            // index drives both controls.
            ArrayList modes = new ArrayList();
            modes.add("Chart");
            modes.add("Browser");
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), LayoutResources.spinnerItem, modes);
            modeSpinner.setAdapter(adapter);

            modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setChartVisible(ChartBrowserFragment.this, position == 0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        modeTabs = (TabLayout) rootView.findViewById(AlertResIds.modeTabs);
        TabLayout.Tab tab1 = modeTabs.newTab().setText("CHART");
        modeTabs.addTab(tab1);
        TabLayout.Tab tab2 = modeTabs.newTab().setText("BROWSER");
        modeTabs.addTab(tab2);
        // Only a change of tab applies the mode; selecting the tab that is already selected goes
        // to the empty onTabReselected.
        modeTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        boolean isChartTab = tab.getPosition() == 0;
                        setChartVisible(ChartBrowserFragment.this, isChartTab);
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });

        chartControls = new ChartTabsController();
        chartControls.setup(rootView, this);

        // The indices come from onSaveInstanceState, and getInt yields 0 for a missing key, so a
        // missing mode index restores chart mode. applyChartMode is called directly because
        // selecting a tab that is already selected never reaches onTabSelected, which would leave
        // the visibility unchanged.
        if (savedInstanceState != null) {
            TabLayout.Tab periodTab = chartControls.getTabLayout().getTabAt(savedInstanceState.getInt("selectedPeriodIndex"));
            periodTab.select();

            TabLayout.Tab restoredTab = modeTabs.getTabAt(savedInstanceState.getInt("selectedChartBrowserIndex"));
            restoredTab.select();

            browserView.restoreState(savedInstanceState);

            boolean isChartTab = modeTabs.getSelectedTabPosition() == 0;

            applyChartMode(isChartTab);
        } else {
            loadStartPage();
        }

        return rootView;
    }

    /**
     * Wires the browser's back, forward, reload, stop and home buttons and the progress bar to a
     * new BrowserController, then calls setup. It needs rootView and browserView to be set
     * already, so it only works from onCreateView after those lookups.
     */
    public void setupViews() {
        BrowserController browserController = new BrowserController();
        browserController.setBackButton(rootView.findViewById(AlertResIds.browserBackButton));
        browserController.setForwardButton(rootView.findViewById(AlertResIds.browserForwardButton));
        browserController.setReloadButton(rootView.findViewById(AlertResIds.browserReloadButton));
        browserController.setStopButton(rootView.findViewById(AlertResIds.browserStopButton));
        browserController.setMenuButton(rootView.findViewById(AlertResIds.browserHomeButton));
        browserController.setProgressBar((ProgressBar) rootView.findViewById(AlertResIds.browserProgress));

        browserController.setWebView(browserView);

        browserController.setup();
    }

    public void selectChartTab() {
        selectMode(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Refresh runs before the references below are cleared, while chartControls is still
        // non-null.
        chartControls.refresh();

        View view = getView();
        // Removing every child of the old parent detaches this view, together with any siblings,
        // from that parent.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeAllViews();
        }

        // Dropping the view references lets the destroyed hierarchy, including the WebView, be
        // collected while the fragment instance itself lives on.
        toggleButton = null;
        modeSpinner = null;
        menuButton = null;
        rootView = null;
        browserView = null;
        chartControls = null;
    }

    public void loadStartPage() {
        // The URL is read from "browser.startpage", which falls back to
        // "browser.startpage.default", which in turn falls back to the built-in address.
        String defaultUrl = AppProperties.getStringOrDefault("browser.startpage.default", "https://www.youtube.com/user/examplechannel");
        String url = AppProperties.getStringOrDefault("browser.startpage", defaultUrl);
        loadUrl(url);
    }

    public void loadUrl(String url) {
        // Browser mode is selected first so the page loads into a visible WebView.
        selectMode(1);
        browserView.loadUrl(url);
    }

    public void toggleChartPanel() {
        // The panel is looked up on the activity, not on rootView, so it lies outside this
        // fragment's layout. A visible panel is hidden and the button shows the expand icon;
        // otherwise the panel is shown and the button shows the collapse icon.
        View chartPanel = getActivity().findViewById(AlertResIds.chartPanel);
        boolean hiding = chartPanel.getVisibility() == View.VISIBLE;
        chartPanel.setVisibility(hiding ? View.GONE : View.VISIBLE);

        toggleButton.setImageResource(hiding ? DividerResources.expandIcon : DividerResources.collapseIcon);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys must match the ones read in onCreateView. The mode index and the WebView state
        // are written only while browserView is non-null, that is, while the view exists.
        if (chartControls != null) {
            outState.putInt("selectedPeriodIndex", chartControls.getTabLayout().getSelectedTabPosition());
        }

        if (browserView != null) {
            outState.putInt("selectedChartBrowserIndex", modeTabs.getSelectedTabPosition());
            browserView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
