package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

import app.chart.ui.SymbolCellView;
import app.feed.Symbol;
import app.feed.WatchlistStore;
import app.ui.AlertResIds;
import server.QuoteStream;
import server.StandInServer;

/**
 * The default live stream (SocketStreamer, /stream/quotes): the watchlist subscribes its symbols,
 * a price the server streams between polls reaches the symbol and its row, a dropped connection is
 * opened again at once and subscribed again, and going to the background closes the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketStreamerTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    @Test
    public void streamedPriceReachesRowDropReconnectsAndBackgroundStops() throws Exception {
        int port = StandInServer.start();
        // Half an hour into the last weekday's session: the quote poll gives the close of the last
        // whole minute, the stream the price within the running minute.
        LocalDate day = LocalDate.now(NEW_YORK).minusDays(1);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.minusDays(1);
        }
        Instant t0 = ZonedDateTime.of(day, LocalTime.of(10, 0), NEW_YORK).toInstant();
        StandInServer.get().setNow(t0);
        Intent intent = LaunchIntents.withServer("http://127.0.0.1:" + port);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();

        Idle.until(() -> QuoteStream.subscribed().contains("SPY") && rowPrice(activity, "SPY") != null
                && QuoteStream.lastSent("SPY") != null);
        assertTrue(QuoteStream.subscribed().toString(), QuoteStream.subscribed().contains("SPY"));
        assertEquals(1, QuoteStream.connectionsOpened());
        String polled = rowPrice(activity, "SPY");
        assertNotNull(polled);

        // Seconds later within the minute the streamed price moves away from the polled one.
        Double streamed = null;
        for (int s = 20; s < 60 && streamed == null; s += 13) {
            StandInServer.get().setNow(t0.plusSeconds(s));
            Idle.until(() -> !text(QuoteStream.lastSent("SPY")).equals(polled));
            if (!text(QuoteStream.lastSent("SPY")).equals(polled)) {
                streamed = QuoteStream.lastSent("SPY");
            }
        }
        assertNotNull("the server streams a new SPY price", streamed);
        String expected = text(streamed);
        Idle.until(() -> expected.equals(rowPrice(activity, "SPY")));
        assertEquals(expected, rowPrice(activity, "SPY"));
        assertEquals(streamed, WatchlistStore.getInstance().findSymbol("SPY").getPrice(), 1e-9);
        assertNotEquals(polled, expected);

        // A dropped connection is opened again straight away and subscribed again, once.
        QuoteStream.dropAll();
        Idle.until(() -> QuoteStream.openCount() == 1 && QuoteStream.subscribed().contains("SPY"));
        Idle.forMillis(1000);
        assertEquals(2, QuoteStream.connectionsOpened());
        assertEquals(1, QuoteStream.openCount());
        assertTrue(QuoteStream.subscribed().contains("SPY"));

        // In the background the stream is closed and stays closed.
        controller.pause();
        Idle.until(() -> QuoteStream.openCount() == 0);
        Idle.forMillis(1000);
        assertEquals(0, QuoteStream.openCount());
        assertEquals(2, QuoteStream.connectionsOpened());
    }

    private static String text(Double price) {
        return price == null ? "" : String.format(Locale.US, "%.2f", price);
    }

    /** The price text SPY's row draws in the watchlist, or null when there is no such row. */
    private static String rowPrice(MainActivity activity, String code) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.masterContainer);
        if (!(f instanceof SymbolListFragment) || f.getView() == null) return null;
        ExpandableListView listView = f.getView().findViewById(AlertResIds.symbolList);
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                SymbolCellView cell = (SymbolCellView) adapter.getChildView(g, c, false, null, listView);
                Symbol symbol = cell.getPainter().getSymbol();
                if (code.equals(symbol.getSymbolCode())) return symbol.getPriceText();
            }
        }
        return null;
    }
}
