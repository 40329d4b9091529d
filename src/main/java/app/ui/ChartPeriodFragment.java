package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.fennevel.MainActivity;
import com.fennevel.custom.BaseFragment;

public class ChartPeriodFragment extends BaseFragment {

    private View rootView;
    private ChartTabsController periodSelector;
    private ImageButton menuButton;

    private ImageButton chartToggleButton;

    //
    // Create the view and set up the tabs
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //
        // Inflate our XML layout file
        //
        try {
            rootView = inflater.inflate(
                    LayoutIds.fragment_chart_period,
                    container,
                    false);
        } catch (Exception ex){
            ex.printStackTrace();
            // If inflation throws, the trace is printed and null is returned before any field is
            // set, so no listeners, tabs or period visibility are set up.
            return null;
        }

        //
        // Hook up the chart toggle button
        //
        chartToggleButton = (ImageButton)rootView.findViewById(ViewIds.chart_toggle_button);
        if (chartToggleButton != null)
            chartToggleButton.setOnClickListener(createToggleClickListener());

        //
        // Setup the menu button
        //
        menuButton = (ImageButton) rootView.findViewById(ViewIds.menu_button);
        if (menuButton != null)
            menuButton.setOnClickListener(createMenuClickListener());

        //
        // Look up the toolbar
        //
        Toolbar toolbar = (Toolbar) rootView.findViewById(ViewIds.toolbar);

        //
        // Setup the period tabs
        //
        periodSelector = new ChartTabsController();
        // The tab controller must exist before the selection is restored and before
        // setPeriodVisible, which reads its chart.
        periodSelector.setup(rootView, this);

        //
        // Restore the selected period
        //
        if (savedInstanceState != null) {
            int currentPeriod = savedInstanceState.getInt("selectedPeriodIndex");
            // Key must match the one written in Z0. getInt gives 0 when the key is absent, so a
            // bundle saved without a selector restores the first tab.
            periodSelector.getTabLayout().getTabAt(currentPeriod).select();
        }

        setPeriodVisible(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The teardown below clears periodSelector, so it runs at most once per created view and
        // is skipped if setup never ran.
        if (periodSelector == null)
            return;

        periodSelector.refresh();

        //
        // Detach the view from its parent and reset state
        //
        ViewParent parent = this.getView().getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeAllViews();
        }

        // Once these are cleared, Z0 saves nothing, because periodSelector is null.
        chartToggleButton = null;
        menuButton = null;
        rootView = null;
        periodSelector = null;
    }

    //
    // Save instance state
    //
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (periodSelector != null) {
            int selectedIndex = periodSelector.getTabLayout().getSelectedTabPosition();
            outState.putInt("selectedPeriodIndex", selectedIndex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    //
    // Get the MainActivity
    //
    private MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    //
    // Create the menu button listener
    //
    private View.OnClickListener createMenuClickListener(){
        return view -> onMenuClicked(view);
    }

    //
    // Handles when the menu button is clicked
    //
    private void onMenuClicked(View selectedView){
        getMainActivity().showAdContainer();
    }

    //
    // Create the chart toggle listener
    //
    private View.OnClickListener createToggleClickListener(){
        return view -> onToggleClicked(view);
    }

    //
    // Handles when the chart toggle button button is clicked
    //
    private void onToggleClicked(View selectedView){
        toggleChart();
    }

    //
    // Hide/shows the period selector and chart depending on the passed value
    //
    private void setPeriodVisible(boolean is_visible) {
        View adContainer = rootView.findViewById(ViewIds.ad_container);
        View adFiller = rootView.findViewById(ViewIds.ad_filler);
        // Filler and chart take opposite states, and the ad container follows the chart. With
        // true, the filler is GONE and the chart and ad container are VISIBLE.
        int fillerVisibility = !is_visible ? View.VISIBLE : View.GONE;
        int chartVisibility = is_visible ? View.VISIBLE : View.GONE;

        //
        // Determine which views should be hidden or made visible
        //
        if(adFiller != null)
            adFiller.setVisibility(fillerVisibility);
        if(periodSelector != null)
            periodSelector.getChart().setVisibility(chartVisibility);
        // No null check here, so the layout must contain ad_container.
        adContainer.setVisibility(is_visible ? View.VISIBLE : View.GONE);
    }

    //
    // Either closes or opens the chart
    //
    public void toggleChart(){
        //
        // Determine if the chart is currently visible
        //
        View chartLayout = getActivity().findViewById(ViewIds.chart_layout);
        // chart_layout is looked up in the activity, not in rootView. INVISIBLE counts as hidden,
        // so the next toggle shows it.
        boolean isVisible = chartLayout.getVisibility() == View.VISIBLE;

        //
        // Either show/hide the chart layout and update the chart toggle button.
        //
        chartLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        // The icon shows the new state: collapsed when the chart has just been hidden.
        chartToggleButton.setImageResource(isVisible ? DrawableIds.ic_chart_collapsed : DrawableIds.ic_chart_expanded);
    }
}
