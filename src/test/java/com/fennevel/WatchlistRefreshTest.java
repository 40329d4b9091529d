package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.fennevel.WatchlistScreens.listFragment;
import static com.fennevel.WatchlistScreens.prices;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Map;

import app.ui.AlertResIds;
import server.StandInServer;

/**
 * The watchlist: refreshing the quote fetcher brings the server's new prices into the rows, and
 * tapping Delete in edit mode with nothing selected removes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchlistRefreshTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    @Test
    public void refreshBringsNewPricesAndDeleteWithNothingSelectedRemovesNothing() throws Exception {
        int port = StandInServer.start();
        // The server maps its data's last day to the latest session at its clock: at 10:00 New York
        // time that session is half a day in (a partial bar), at 17:00 it is closed (the last close).
        LocalDate day = LocalDate.now(NEW_YORK).minusDays(1);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.minusDays(1);
        }
        StandInServer.get().setNow(ZonedDateTime.of(day, LocalTime.of(10, 0), NEW_YORK).toInstant());
        String after = WatchlistScreens.lastClose("SPY");

        String url = "http://127.0.0.1:" + port;
        Intent intent = LaunchIntents.withServer(url);
        // Outside market hours (by the real clock) the app does not poll a symbol that already has
        // a price; SSApiQuoteSync.alwaysUpdate makes a refresh fetch quotes whatever the hour.
        intent.putExtra("setProp.SSApiQuoteSync.alwaysUpdate", "true");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        Idle.until(() -> isPrice(prices(activity).get("Index ETFs/SPY")));
        String before = prices(activity).get("Index ETFs/SPY");
        assertTrue(before, isPrice(before));
        assertNotEquals(after, before);

        // The fetcher's timer is stopped so only the refresh below can fetch; the server's clock
        // moves to the close and the app's quote fetcher refreshes all prices.
        StockSpyApp.getInstance().getSettings().stopUpdates();
        StandInServer.get().setNow(ZonedDateTime.of(day, LocalTime.of(17, 0), NEW_YORK).toInstant());
        StockSpyApp.getInstance().getSettings().refreshAllPrices();
        Idle.until(() -> after.equals(prices(activity).get("Index ETFs/SPY")));
        assertEquals(after, prices(activity).get("Index ETFs/SPY"));

        // Edit mode, nothing checked, Delete: every row stays, no new dialog.
        Map<String, String> rows = prices(activity);
        Object dialogBefore = ShadowAlertDialog.getLatestAlertDialog();
        SymbolListFragment list = listFragment(activity);
        list.getView().findViewById(AlertResIds.editButton).performClick();
        idle();
        View delete = list.getView().findViewById(AlertResIds.deleteButton);
        delete.performClick();
        idle();
        assertEquals(new ArrayList<>(rows.keySet()), new ArrayList<>(prices(activity).keySet()));
        assertTrue(rows.containsKey("Index ETFs/SPY"));
        assertSame(dialogBefore, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static boolean isPrice(String text) {
        return text != null && text.matches("[0-9,]+\\.[0-9]{2}");
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
