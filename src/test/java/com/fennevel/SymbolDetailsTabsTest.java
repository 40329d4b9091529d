package com.fennevel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;


import app.feed.AppProperties;
import app.ui.ResourceIds;
import server.StandInServer;

/**
 * On the symbol details screen (opened by tapping AAPL in the watchlist), tapping a tab in the
 * TabLayout pages the ViewPager to it, and paging the ViewPager moves the selected tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolDetailsTabsTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void tappingATabPagesThePagerAndPagingSelectsTheTab() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        View details = NewsScreens.openDetails(activity, "AAPL");
        TabLayout tabs = details.findViewById(ResourceIds.tabLayout);
        ViewPager pager = details.findViewById(ResourceIds.pager);
        assertEquals(pager.getAdapter().getCount(), tabs.getTabCount());
        assertEquals(pager.getCurrentItem(), tabs.getSelectedTabPosition());

        // Tap the last tab (TRADES): the pager follows and the app's page listener saves it.
        int last = tabs.getTabCount() - 1;
        TextView tradesTab = (TextView) tabs.getChildAt(last);
        assertEquals("TRADES", tradesTab.getText().toString());
        tradesTab.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, pager.getCurrentItem());
        assertEquals(last, tabs.getSelectedTabPosition());
        assertEquals("trades", AppProperties.getString("SymbolDetails.lastTab"));

        // Tap the first tab (NEWS).
        tabs.getChildAt(0).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals("news", AppProperties.getString("SymbolDetails.lastTab"));

        // Paging the pager (as a swipe does) moves the selected tab.
        pager.setCurrentItem(1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tabs.getSelectedTabPosition());
    }
}
