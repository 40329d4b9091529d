package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;


import app.feed.AppProperties;
import app.feed.Symbol;
import app.ui.AlertResIds;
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

        ExpandableListView list = activity.findViewById(AlertResIds.symbolList);
        long[] aapl = {-1};
        Idle.until(() -> {
            ExpandableListAdapter a = list.getExpandableListAdapter();
            for (int g = 0; a != null && g < a.getGroupCount(); g++) {
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    Symbol s = (Symbol) a.getChild(g, c);
                    if (s != null && "AAPL".equals(s.getSymbolCode())) {
                        aapl[0] = ExpandableListView.getPackedPositionForChild(g, c);
                        return true;
                    }
                }
            }
            return false;
        });
        assertTrue("AAPL in the watchlist", aapl[0] != -1);
        int g = ExpandableListView.getPackedPositionGroup(aapl[0]);
        int c = ExpandableListView.getPackedPositionChild(aapl[0]);
        list.expandGroup(g);
        int flat = list.getFlatListPosition(aapl[0]);
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat,
                list.getExpandableListAdapter().getChildId(g, c));

        View[] details = {null};
        Idle.until(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
            details[0] = f instanceof SymbolDetailsFragment ? f.getView() : null;
            return details[0] != null && details[0].findViewById(ResourceIds.tabLayout) != null;
        });
        assertNotNull("symbol details shown", details[0]);
        TabLayout tabs = details[0].findViewById(ResourceIds.tabLayout);
        ViewPager pager = details[0].findViewById(ResourceIds.pager);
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
