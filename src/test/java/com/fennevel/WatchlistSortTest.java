package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.feed.Symbol;
import app.feed.WatchlistStore;
import app.ui.AlertResIds;
import server.StandInServer;

/**
 * The watchlist's sort buttons are on screen without edit mode: Symbol sorts each group by symbol
 * (Z to A; a second tap gives the group's own order back, a third A to Z), % Change by the day's
 * change, largest first.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchlistSortTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @After
    public void releaseClock() {
        StandInServer.get().setNow(null);
    }

    @Test
    public void theSortButtonsSortEachGroupBySymbolAndByChange() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // Held still, the server's prices don't move between a sort and its check.
        StandInServer.get().setNow(Instant.now());
        MainActivity activity = NewsScreens.start(LaunchIntents.withServer(server));
        Idle.until(() -> ratio("AAPL") != 0 && ratio("TSLA") != 0);
        Button bySymbol = activity.findViewById(AlertResIds.sortOrderButton);
        Button byChange = activity.findViewById(AlertResIds.resetSortButton);
        assertTrue(bySymbol.isShown() && byChange.isShown());
        assertEquals("Symbol", bySymbol.getText().toString());
        assertEquals("% Change", byChange.getText().toString());
        // One Add on the watchlist: the groups' (the code's addButton is only a view it shows).
        ArrayList<View> adds = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(adds, "Add", View.FIND_VIEWS_WITH_TEXT);
        adds.removeIf(view -> !view.isShown() || !"Add".contentEquals(((TextView) view).getText()));
        assertEquals(1, adds.size());

        List<String> own = codes(activity);
        List<String> sorted = new ArrayList<>(own);
        sorted.sort(Comparator.reverseOrder());
        bySymbol.performClick();
        Idle.forMillis(100);
        assertEquals(sorted, codes(activity));
        bySymbol.performClick();
        Idle.forMillis(100);
        assertEquals(own, codes(activity));
        bySymbol.performClick();
        Idle.forMillis(100);
        sorted.sort(Comparator.naturalOrder());
        assertEquals(sorted, codes(activity));

        byChange.performClick();
        Idle.forMillis(100);
        List<String> codes = codes(activity);
        sorted = new ArrayList<>(codes);
        sorted.sort(Comparator.comparingDouble(WatchlistSortTest::ratio).reversed());
        assertEquals(sorted, codes);
    }

    /** The Default Group's symbols in list order. */
    private static List<String> codes(MainActivity activity) {
        List<String> out = new ArrayList<>();
        for (String row : WatchlistScreens.prices(activity).keySet()) {
            if (row.startsWith("Default Group/")) out.add(row.substring("Default Group/".length()));
        }
        return out;
    }

    /** The symbol's change over its price, as the watchlist sorts by it. */
    private static double ratio(String code) {
        Symbol s = WatchlistStore.getInstance().findSymbol(code);
        return s == null || s.getPrice() <= 0 ? 0 : s.getChange() / s.getPrice();
    }
}
