package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Map;

import app.chart.ui.SymbolCellView;
import app.feed.Symbol;
import app.feed.WatchlistStore;
import app.ui.AlertResIds;
import server.QuoteStream;
import server.StandInServer;

/**
 * One run of a live price stream against the stand-in server's web-socket route: the watchlist
 * subscribes its symbols, a price the server streams between polls reaches SPY and its row, a
 * dropped connection is opened again and subscribed again, and (for the streamers that stop in
 * the background) pausing the activity (the app going to the background) closes the stream for
 * good.
 */
final class StreamChecks {
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    private StreamChecks() {
    }

    /** settings: the launch's setProp settings that select the streamer. */
    static void streamedPriceReachesRowDropReconnectsAndBackgroundStops(String route, Map<String, String> settings)
            throws Exception {
        streamedPriceReachesRowDropReconnects(route, settings, true);
    }

    /** backgroundStops: whether the streamer stops in the background (the check is left out if not). */
    static void streamedPriceReachesRowDropReconnects(String route, Map<String, String> settings,
            boolean backgroundStops) throws Exception {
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
        for (Map.Entry<String, String> e : settings.entrySet()) {
            intent.putExtra("setProp." + e.getKey(), e.getValue());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();

        Idle.until(() -> QuoteStream.subscribed(route).contains("SPY") && rowPrice(activity, "SPY") != null
                && QuoteStream.lastSent(route, "SPY") != null);
        assertTrue(QuoteStream.subscribed(route).toString(), QuoteStream.subscribed(route).contains("SPY"));
        Idle.forMillis(1000);
        // One connection, no reconnect flood (a socket that replaced one the app closed to
        // subscribe to other symbols, as WssStreamer does when the visible rows change, is none).
        assertEquals(1, QuoteStream.reconnectsSince(route, 0));
        String polled = rowPrice(activity, "SPY");
        assertNotNull(polled);

        // Seconds later within the minute the streamed price moves away from the polled one.
        Double streamed = null;
        for (int s = 20; s < 60 && streamed == null; s += 13) {
            StandInServer.get().setNow(t0.plusSeconds(s));
            Idle.until(() -> !text(QuoteStream.lastSent(route, "SPY")).equals(polled));
            if (!text(QuoteStream.lastSent(route, "SPY")).equals(polled)) {
                streamed = QuoteStream.lastSent(route, "SPY");
            }
        }
        assertNotNull("the server streams a new SPY price", streamed);
        String expected = text(streamed);
        Idle.until(() -> expected.equals(rowPrice(activity, "SPY")));
        assertEquals(expected, rowPrice(activity, "SPY"));
        // Within a tenth of a cent: the Yahoo record carries prices as floats.
        assertEquals(streamed, WatchlistStore.getInstance().findSymbol("SPY").getPrice(), 1e-3);
        assertNotEquals(polled, expected);

        // A dropped connection is opened again and subscribed again, once.
        int beforeDrop = QuoteStream.connectionsOpened(route);
        QuoteStream.dropAll(route);
        Idle.until(() -> QuoteStream.openCount(route) == 1 && QuoteStream.subscribed(route).contains("SPY"));
        assertTrue(QuoteStream.subscribed(route).contains("SPY"));
        // (The watchlist may send another list later, e.g. once more rows are laid out.)
        Idle.forMillis(1000);
        assertEquals(1, QuoteStream.reconnectsSince(route, beforeDrop));
        assertEquals(1, QuoteStream.openCount(route));

        if (!backgroundStops) {
            return;
        }
        // In the background the stream is closed and stays closed.
        controller.pause();
        Idle.until(() -> QuoteStream.openCount(route) == 0);
        Idle.forMillis(1000);
        assertEquals(0, QuoteStream.openCount(route));
        assertEquals(1, QuoteStream.reconnectsSince(route, beforeDrop));
    }

    private static String text(Double price) {
        return price == null ? "" : String.format(Locale.US, "%.2f", price);
    }

    /** The price text the symbol's row draws in the watchlist, or null when there is no such row. */
    static String rowPrice(MainActivity activity, String code) {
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
