package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chart.ui.SymbolCellView;
import app.feed.Symbol;
import app.ui.AlertResIds;
import server.StandInServer;

/**
 * The watchlist's news refresh (RecentNewsSync over every symbol's feeds) badges each row with its
 * items of the last 12 hours and reports the total in the status row.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsSweepTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void refreshingNewsInTheWatchlistBadgesEachRowWithItsRecentItems() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = NewsScreens.start(NewsScreens.intent(server));
        ExpandableListView list = activity.findViewById(AlertResIds.symbolList);
        long aapl = NewsScreens.rowOf(list, "AAPL");
        int g = ExpandableListView.getPackedPositionGroup(aapl);
        int c = ExpandableListView.getPackedPositionChild(aapl);
        Symbol symbol = (Symbol) list.getExpandableListAdapter().getChild(g, c);
        // The feed templates are imported once the call home has answered.
        Idle.until(() -> symbol.getTradeList().size() == 2);

        TextView status = activity.findViewById(AlertResIds.newsStatusLabel);
        activity.findViewById(AlertResIds.newsRefreshButton).performClick();
        Idle.until(() -> status.getText().toString().endsWith("<12 hours old"));
        assertTrue(status.getText().toString(), status.getText().toString().endsWith("<12 hours old"));

        // AAPL's two feeds hold four items of the last 12 hours: two from each.
        SymbolCellView cell = (SymbolCellView) list.getExpandableListAdapter().getChildView(g, c, false, null, list);
        assertEquals("4", cell.getPainter().getBadgeText());
    }
}
