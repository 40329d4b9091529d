package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import app.feed.Symbol;
import app.splits.SplitRecord;
import server.StandInServer;

/**
 * A symbol's splits come from the server's splits endpoint when its trades are shown (the TRADES
 * tab of TSLA's details): the cached splits are stale, so the loader chain reaches the app's own
 * API (ApiSplitsLoader), and the splits are kept on the symbol and marked fresh.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolSplitsTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void showingASymbolsTradesLoadsItsSplitsFromTheServer() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        View details = NewsScreens.openDetails(activity, "TSLA");
        Symbol tsla = activity.getSelectedSymbol();
        TradeScreens.tradesPage(details);

        Idle.until(() -> tsla.getSplitData() != null && tsla.getSplitData().getSplits().size() == 2);
        List<SplitRecord> splits = tsla.getSplitData().getSplits();
        assertEquals(2, splits.size());
        // Newest first, as the server lists them (stubs/server/data/splits.csv), each ex-date at
        // midnight in the exchange's time zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        assertEquals("2022-08-25", day.format(splits.get(0).getDate()));
        assertEquals(1.0 / 3, splits.get(0).getRatio().doubleValue(), 1e-9);
        assertEquals(3.0, splits.get(0).getNewShares(), 0);
        assertEquals(1.0, splits.get(0).getOldShares(), 0);
        assertEquals("2020-08-31", day.format(splits.get(1).getDate()));
        assertEquals(1.0 / 5, splits.get(1).getRatio().doubleValue(), 1e-9);
        assertFalse("splits marked fresh", tsla.isSplitsStale());
    }
}
