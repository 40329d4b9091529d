/*
 * Hosts the landscape chart page on phones: a news list beside the chart, a button that shows or
 * hides that list, and one-time guided tips. createView must run first, because it inflates the
 * layout and builds the news list helper that setupView and setNewsVisible both use. The toggle
 * button flips the news list's visibility through setNewsVisible. That method stores the choice in
 * app properties, updates the button label and then queues a news list refresh. On first use, when
 * there is no secondary pane, a tip points at the chart settings button and can be followed by a
 * second tip on the news toggle.
 */
package com.fennevel;

import app.core.ActivityHolder;
import app.feed.AppProperties;
import app.format.Analytics;
import app.ui.ChartTabsController;
import app.ui.FragmentPage;
import app.ui.LayoutRes;
import app.ui.NewsListHelper;
import app.ui.ResourceIds;
import app.ui.ViewIds;
import app.ui.ViewUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;


/**
 * Coordinates the landscape chart view while it displays on phone hardware.
 */
public class LandscapePhoneSymbolDetails implements FragmentPage
{
    /**
     * Owning fragment; it supplies the activity, the fragment manager and the host fragment passed
     * to the helpers.
     */
    private SymbolDetailsFragment fragment;
    private View rootView;
    private ChartTabsController overlayHelper;

    /**
     * Holds whichever tip is currently on screen, so hideShowcase can dismiss it when the fragment
     * is popped.
     */
    private ShowcaseView showcaseView;
    /**
     * Despite its name this holds the news list helper, whose pull-to-refresh view is what gets
     * shown or hidden.
     */
    private NewsListHelper chartController;

    public LandscapePhoneSymbolDetails(SymbolDetailsFragment f) {
        fragment = f;
    }

    /**
     * Wires the news toggle button and shows the chart tips the first time.
     */
    private View setupView(View parentView) {
        // The tabs controller is created per view, so calling setupView again replaces the one
        // that refresh uses.
        overlayHelper = new ChartTabsController();
        overlayHelper.setup(parentView, this.getOwnerFragment());

        final Button chartToggle = (Button) parentView.findViewById(ViewIds.newsToggleButton);
        View.OnClickListener toggleListener = createToggleListener(chartToggle);

        chartToggle.setOnClickListener(toggleListener);
        // Restores the last stored news visibility, which is hidden by default; setNewsVisible
        // needs chartController and rootView, both set by createView before this runs.
        boolean showNews = AppProperties.getBoolean("LandscapePhoneSymbolDetailsHelper.newsVisible",false);
        setNewsVisible(showNews);

        // Tips are shown only on layouts without a secondary pane.
        if (!ViewUtils.hasSecondaryPane(fragment.getActivity())) {
            boolean useShowcase = AppProperties.getBoolean("LandscapePhoneSymbolDetailsHelper.useShowcase",true);
            final boolean shownTip = AppProperties.getBoolean("LandscapePhoneSymbolDetailsHelper.shownChartSettingsTip2",false);
            if(useShowcase && !shownTip) {
                // The flag is stored before the tip is built, so even if building throws below,
                // the tip is not tried again on later views.
                AppProperties.setBoolean("LandscapePhoneSymbolDetailsHelper.shownChartSettingsTip2",true);
                try {
                    int r1 = ResourceIds.chartSettingsTipStyle;
                    // Building the tip can throw; the catch lets the page still come up, just
                    // without the tip.
                    showcaseView = new ShowcaseView.Builder(fragment.getActivity())
                            .setTarget(new ViewTarget(parentView.findViewById(ViewIds.chartSettingsButton)))
                            .setContentTitle(AppProperties.getStringOrDefault("LandscapePhoneSymbolDetailsHelper.chartSettingsTipTitle", "Tip: Chart Settings"))
                            .setContentText(AppProperties.getStringOrDefault("LandscapePhoneSymbolDetailsHelper.chartSettingsTipContent", "Tap the chart settings button to customize chart display including technical overlays & indicators."))
                            .setStyle(r1).setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView p) {
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView p) {
                            // When the first tip finishes hiding, a second tip pointing at the
                            // news toggle follows unless the property turns it off; it replaces
                            // showcaseView so hideShowcase can reach it.
                            final boolean showAfter = AppProperties.getBoolean("LandscapePhoneSymbolDetailsHelper.showNewsChartTipAfterSettings", true);
                            if(showAfter) {
                                try {
                                    showcaseView = new ShowcaseView.Builder(getFragment().getActivity())
                                            .setTarget(new ViewTarget(chartToggle))
                                            .setContentTitle(AppProperties.getStringOrDefault("LandscapePhoneSymbolDetailsHelper.newsChartTipTitle", "News Charts"))
                                            .setContentText(AppProperties.getStringOrDefault("LandscapePhoneSymbolDetailsHelper.newsChartTipContent", "Tap to show news alongside charts to see how news events effect price."))
                                            .setStyle(ResourceIds.newsChartTipStyle).hideOnTouchOutside().build();
                                } catch (Throwable t) {
                                }
                            }
                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent event) {
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView p) {
                        }
                    }).hideOnTouchOutside().build();
                } catch(Throwable t) {}

                // If the "symbolList" entry is popped from the parent fragment manager while a tip
                // is showing, the tip is hidden so it does not outlive the page.
                LandscapePhoneSymbolDetails self = this;
                FragmentPopListener.installPopListener(new FragmentPopListener.PopCallback(){
                    @Override
                    public void onCleanup() {
                        self.hideShowcase();
                    }
                },fragment.getParentFragmentManager(),"symbolList");
            }
        }
        return parentView;
    }

    private View.OnClickListener createToggleListener(final Button chartToggle) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current state is read from the news list's actual visibility instead of a
                // stored flag, so the button always flips what is on screen.
                final boolean show = !isChartShown();
                setChartShown(show);
            }
        };
    }

    private boolean isChartVisible() {
        // Any state other than GONE counts as shown, so INVISIBLE would count as shown too.
        return chartController.getPullToRefresh().getVisibility() != View.GONE;
    }

    private SymbolDetailsFragment getFragment() {
        return this.fragment;
    }

    private void hideShowcase() {
        // The field is cleared only after a tip that is still showing has been hidden.
        if(showcaseView != null && showcaseView.isShowing()) {
            showcaseView.hide();
            showcaseView = null;
        }
    }

    private Fragment getOwnerFragment() {
        return this.fragment;
    }

    private boolean isChartShown() {
        return this.isChartVisible();
    }

    private void setChartShown(boolean show) {
        setNewsVisible(show);
    }

    @Override
    public void setVisibleToUser(boolean isVisibleToUser) {
    }

    @Override
    public void refresh() {
        // Needs createView to have run, since both helpers are created there.
        chartController.onVisibleChange();
        overlayHelper.refresh();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.landscapePhoneSymbolDetails,container,false);

        // Must happen before setupView, because the toggle setup reads and changes this helper's
        // view.
        chartController = new NewsListHelper(fragment);
        chartController.setStandalone(true);
        chartController.setupView(rootView, savedInstanceState);

        return setupView(rootView);
    }

    /**
     * Runs the news list refresh on the UI thread.
     */
    private void postRefreshChart() {
        LandscapePhoneSymbolDetails self = this;
        // ActivityHolder's activity is used here, not the fragment's, so this relies on that
        // holder being set.
        ActivityHolder.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.refreshChart();
            }
        });
    }

    /**
     * Clears the activity's selected row and saves the news list's visible position.
     */
    private void refreshChart() {
        // An index of -1 clears the selection on the activity's symbol source before the news
        // list's position is saved.
        ActivityHolder.getActivity().getSymbolSource().setSelectedIndex(-1);
        chartController.saveVisiblePosition();
    }

    @Override
    public void onResume() {
        Analytics.logScreenView("Landscape Chart", "LandscapePhoneSymbolDetails");
    }

    @Override
    public void onPause() {
    }

    /**
     * Displays or hides the news list and updates the toggle button text.
     */
    private void setNewsVisible(boolean visible) {
        AppProperties.setBoolean("LandscapePhoneSymbolDetailsHelper.newsVisible", visible);
        // GONE, unlike INVISIBLE, lets the chart take the freed space.
        chartController.getPullToRefresh().setVisibility(visible ? View.VISIBLE : View.GONE);
        // Looked up again from rootView, so this works for both the initial call and later clicks.
        Button chartToggle = (Button) rootView.findViewById(ViewIds.newsToggleButton);
        chartToggle.setText(visible ? "Hide News" : "Show News");

        LandscapePhoneSymbolDetails self = this;
        // The refresh is handed to a new thread, which only posts it back to the UI thread, so it
        // runs after the current UI work has finished.
        new Thread() {
            public void run() {
                self.postRefreshChart();
            }
        }.start();
    }
}
