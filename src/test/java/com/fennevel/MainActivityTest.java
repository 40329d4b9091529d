/*
 * One Robolectric test fixes the local server's clock at a past weekday, reads the three expected
 * prices, starts MainActivity and waits until the watchlist shows them. The WatchlistScreens
 * helper prices keys each row as "group/symbol" in shown order, so comparing key lists checks
 * grouping and order together. It then enters edit mode, selects SPY, moves it through the group
 * chooser and checks that SPY ends Default Group with its price unchanged.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.fennevel.WatchlistScreens.lastClose;
import static com.fennevel.WatchlistScreens.layout;
import static com.fennevel.WatchlistScreens.listFragment;
import static com.fennevel.WatchlistScreens.moveToGroup;
import static com.fennevel.WatchlistScreens.prices;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.chart.ui.SymbolCellView;
import app.ui.AlertResIds;
import server.StandInServer;

/**
 * The start screen: MainActivity shows the watchlist with the default groups and the stand-in
 * server's prices in the rows, and edit mode moves a symbol to another group through the group
 * chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    /**
     * The weekday and hour below are taken in New York time, whatever the machine's zone.
     */
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    @Test
    public void watchlistShowsServerPricesAndEditModeMovesSymbolToAnotherGroup() throws Exception {
        int port = StandInServer.start();
        // The server's clock at the close of the last weekday before today, so every quote is
        // the last close in its data file whenever the test runs.
        LocalDate day = LocalDate.now(NEW_YORK).minusDays(1);
        // Steps back over the weekend: run on a Monday, day starts at Sunday, then Saturday, and
        // stops at Friday.
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.minusDays(1);
        }
        StandInServer.get().setNow(ZonedDateTime.of(day, LocalTime.of(17, 0), NEW_YORK).toInstant());
        // The three expected prices are read only after the server's clock is fixed.
        String spy = lastClose("SPY"), aapl = lastClose("AAPL"), tsla = lastClose("TSLA");

        String url = "http://127.0.0.1:" + port;
        Intent intent = LaunchIntents.withServer(url);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // Prices arrive after setup, so all three are polled; keys are "group/symbol".
        Idle.until(() -> {
            Map<String, String> prices = prices(activity);
            return spy.equals(prices.get("Index ETFs/SPY")) && aapl.equals(prices.get("Default Group/AAPL"))
                    && tsla.equals(prices.get("Default Group/TSLA"));
        });
        Map<String, String> prices = prices(activity);
        // Four rows in Index ETFs then six in Default Group; the keySet is copied into an
        // ArrayList so equality compares it with the expected order.
        assertEquals(new ArrayList<>(List.of(
                        "Index ETFs/SPY", "Index ETFs/DIA", "Index ETFs/QQQ", "Index ETFs/IWM",
                        "Default Group/GOOG", "Default Group/AAPL", "Default Group/META", "Default Group/CVX",
                        "Default Group/BAC", "Default Group/TSLA")),
                new ArrayList<>(prices.keySet()));
        assertEquals(spy, prices.get("Index ETFs/SPY"));
        assertEquals(aapl, prices.get("Default Group/AAPL"));
        assertEquals(tsla, prices.get("Default Group/TSLA"));

        // Edit mode: tap Edit, select SPY (first row of "Index ETFs"), tap the move button
        // (sortButton opens "Move ... to another group"), pick "Default Group" in the chooser.
        SymbolListFragment list = listFragment(activity);
        list.getView().findViewById(AlertResIds.editButton).performClick();
        // Runs the main looper's pending tasks so edit mode is applied before the list is read.
        idle();
        ExpandableListView listView = list.getView().findViewById(AlertResIds.symbolList);
        // Rows exist as child views only once laid out, and getChildAt below needs them.
        layout(activity);
        // Child (0, 0) is SPY; subtracting the first visible position turns its flat position into
        // the index among the list's child views.
        int flat = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        View row = listView.getChildAt(flat - listView.getFirstVisiblePosition());
        assertTrue(listView.performItemClick(row, flat, listView.getItemIdAtPosition(flat)));
        // The click checks the row, which enables sortButton, the button that opens the move
        // chooser.
        assertTrue(((SymbolCellView) row).isChecked());
        assertTrue(list.getView().findViewById(AlertResIds.sortButton).isEnabled());
        moveToGroup(activity, "Default Group");
        idle();

        // The list fragment or its view can be missing while the list is rebuilt after the move,
        // so both are checked before prices is read.
        Idle.until(() -> listFragment(activity) != null && listFragment(activity).getView() != null
                && prices(activity).containsKey("Default Group/SPY"));
        prices = prices(activity);
        // SPY has left Index ETFs and is now last in Default Group.
        assertEquals(new ArrayList<>(List.of(
                        "Index ETFs/DIA", "Index ETFs/QQQ", "Index ETFs/IWM",
                        "Default Group/GOOG", "Default Group/AAPL", "Default Group/META", "Default Group/CVX",
                        "Default Group/BAC", "Default Group/TSLA", "Default Group/SPY")),
                new ArrayList<>(prices.keySet()));
        assertEquals(spy, prices.get("Default Group/SPY"));
    }

    /**
     * Runs every task queued on the main looper, without advancing the clock.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
