package com.fennevel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Shadows;

import app.ui.AlertResIds;
import app.ui.ResourceIds;
import app.ui.TradeEntryFragment;

/** The TRADES tab of a symbol's details, as the tests reach it. */
final class TradeScreens {
    private TradeScreens() {
    }

    /** Taps the details' last tab (TRADES) and returns its page. */
    static View tradesPage(View details) throws InterruptedException {
        TabLayout tabs = details.findViewById(ResourceIds.tabLayout);
        tabs.getChildAt(tabs.getTabCount() - 1).performClick();
        Idle.forMillis(500);
        ViewPager pager = details.findViewById(ResourceIds.pager);
        View tab = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(AlertResIds.tradeList) != null) tab = pager.getChildAt(i);
        }
        assertNotNull("trades page", tab);
        return tab;
    }

    /** Taps the tab's add button and returns the trade form it shows. */
    static TradeEntryFragment openForm(MainActivity activity, View tab) {
        return openFormWith(activity, tab.findViewById(AlertResIds.addButton));
    }

    /** Taps the button and returns the trade form it shows. */
    static TradeEntryFragment openFormWith(MainActivity activity, View button) {
        button.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Fragment form = activity.getSupportFragmentManager().findFragmentByTag("tradeEntryFragment");
        assertTrue("trade form shown", form instanceof TradeEntryFragment);
        return (TradeEntryFragment) form;
    }

    /** Enters a buy through the tab's form (month from 0) and waits until the form has closed. */
    static void buy(MainActivity activity, View tab, String shares, String price, int year, int month, int day)
            throws InterruptedException {
        Fragment form = openForm(activity, tab);
        ((TextView) form.getView().findViewById(AlertResIds.trade_shares_input)).setText(shares);
        ((TextView) form.getView().findViewById(AlertResIds.trade_price_input)).setText(price);
        ((DatePicker) form.getView().findViewById(AlertResIds.trade_date_picker)).updateDate(year, month, day);
        form.getView().findViewById(AlertResIds.trade_save_button).performClick();
        Idle.until(() -> !form.isAdded());
    }
}
