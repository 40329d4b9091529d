/*
 * Checks the group heatmap from start to end. The server's clock is pinned so that its quotes show
 * AAPL down and TSLA up on the day; the test then waits until both are priced in the "Default
 * Group", stores buy trades for them, and opens the heatmap from the group header. HeatmapTiles
 * renders the heatmap's ComposeView to a bitmap and finds its coloured tiles, whose areas and
 * colours are compared with the positions and the day changes before TSLA's tile is tapped. The
 * clock is cleared in a finally block, so later tests get the server's normal time.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.compose.ui.platform.ComposeView;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.core.JsonConverter;
import app.core.StringLoader;
import app.feed.Symbol;
import app.feed.SymbolGroup;
import app.ui.AlertResIds;
import app.ui2.Trade;
import app.ui2.TradeType;
import com.fennevel.ixrora.IxroRaFragment;
import server.StandInServer;

/**
 * The group heatmap opened from the watchlist's group header: its rendered image holds one tile
 * per held symbol of the group, sized by market value and coloured by the day's gain or loss from
 * the stand-in server's prices; tapping a tile opens that symbol's details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupHeatmapTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void groupHeatmapShowsOneTilePerHeldSymbolAndATapOpensItsDetails() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // Mid-session on a day of the server's data where AAPL is down and TSLA up on the day.
        StandInServer.get().setNow(LocalDateTime.of(2026, 12, 2, 11, 31)
                .atZone(ZoneId.of("America/New_York")).toInstant());
        try {
            run(server);
        } finally {
            StandInServer.get().setNow(null);
        }
    }

    private void run(String server) throws Exception {
        // The day changes are read straight from the server, before the app starts, so the colour
        // checks below rest on the data and not on what the app shows.
        double aaplDay = dayChange(server, "AAPL"), tslaDay = dayChange(server, "TSLA");
        // A margin of 0.5 % on each side keeps both tiles well away from a neutral colour.
        assertTrue("AAPL down, TSLA up on the server", aaplDay < -0.5 && tslaDay > 0.5);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server))
                .setup().get();
        ExpandableListView list = activity.findViewById(AlertResIds.symbolList);
        // Single-element arrays let the polling lambda below fill in results, since it can only
        // capture effectively final locals.
        int[] groupPos = {-1};
        Symbol[] held = new Symbol[2];
        Idle.until(() -> {
            ExpandableListAdapter a = list.getExpandableListAdapter();
            for (int g = 0; a != null && g < a.getGroupCount(); g++) {
                if (!"Default Group".equals(((SymbolGroup) a.getGroup(g)).getName())) continue;
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    Symbol s = (Symbol) a.getChild(g, c);
                    // A non-zero change means the symbol's quote has arrived; until then the
                    // heatmap would have nothing to colour.
                    if ("AAPL".equals(s.getSymbolCode()) && s.getChange() != 0) held[0] = s;
                    if ("TSLA".equals(s.getSymbolCode()) && s.getChange() != 0) held[1] = s;
                }
                groupPos[0] = g;
            }
            return held[0] != null && held[1] != null;
        });
        assertTrue("AAPL and TSLA priced in the Default Group", held[0] != null && held[1] != null);
        SymbolGroup group = (SymbolGroup) list.getExpandableListAdapter().getGroup(groupPos[0]);

        // Positions in the group: 300 AAPL (about 66k) and 60 TSLA (about 22k), stored as trades.
        buy(held[0], group, "300", "200");
        buy(held[1], group, "60", "300");
        // The list is refreshed and laid out so the group header's view exists at its position
        // before it is looked up.
        WatchlistScreens.listFragment(activity).refreshListView();
        WatchlistScreens.layout(activity);

        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPos[0]));
        // getChildAt counts from the first visible row, so the flat position is shifted by
        // getFirstVisiblePosition.
        View header = list.getChildAt(flat - list.getFirstVisiblePosition());
        header.findViewById(AlertResIds.groupActionButton).performClick();
        Idle.until(() -> heatmap(activity) != null);
        Fragment heatmap = heatmap(activity);
        assertTrue("heatmap shown, was " + heatmap, heatmap instanceof IxroRaFragment);
        assertEquals(group.getGroupId(), heatmap.getArguments().getInt("groupid"));

        // Laying out again gives the ComposeView its final size before it is rendered into a
        // bitmap.
        WatchlistScreens.layout(activity);
        ComposeView view = (ComposeView) heatmap.getView();
        List<int[]> tiles = HeatmapTiles.awaitTiles(view, 2, "target/group-heatmap.png");
        assertEquals("one tile per held symbol", 2, tiles.size());

        // Largest first: AAPL's market value is about three times TSLA's, and so is its tile.
        int[] aapl = tiles.get(0), tsla = tiles.get(1);
        // For example 66k of AAPL against 22k of TSLA gives a ratio of 3.0; the accepted band of
        // 2.3 to 3.7 leaves room for layout rounding.
        double ratio = (double) HeatmapTiles.area(aapl) / HeatmapTiles.area(tsla);
        assertTrue("AAPL tile about three times TSLA's, ratio " + ratio, ratio > 2.3 && ratio < 3.7);
        // Index 4 holds the tile's most frequent pixel colour; red must exceed green by more than
        // 20 for a loss, and green red for a gain.
        assertTrue("AAPL (down) tile red, was " + Integer.toHexString(aapl[4]),
                Color.red(aapl[4]) > Color.green(aapl[4]) + 20);
        assertTrue("TSLA (up) tile green, was " + Integer.toHexString(tsla[4]),
                Color.green(tsla[4]) > Color.red(tsla[4]) + 20);

        // Tapping TSLA's tile opens TSLA's details.
        HeatmapTiles.openTile(activity, view, tsla);
        // The details are checked by the symbol the activity selected, the same Symbol object
        // found in the list.
        assertEquals(held[1], activity.getSelectedSymbol());
    }

    private static void buy(Symbol symbol, SymbolGroup group, String quantity, String price) {
        Trade trade = new Trade();
        trade.setType(TradeType.TradeBuy);
        trade.setQuantity(quantity);
        trade.setPrice(price);
        trade.setCommission("0");
        // 30 × 24 × 3600 × 1000 is 2,592,000,000 ms, more than int can hold, so the long literal
        // 30L keeps the product from overflowing.
        trade.setDate(new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000));
        trade.setSymbol(symbol);
        trade.setGroup(group);
        trade.save();
        // The app's own reload of the symbol's trades from its database.
        app.ui2.SymbolGroup.loadForSymbol(symbol);
        app.ui2.SymbolGroup trades = symbol.getSymbolTradesFor(group);
        assertNotNull(trades);
        assertTrue(trades.hasLongPositions());
    }

    /** The server's day change of the symbol, in percent. */
    private static double dayChange(String server, String symbol) throws Exception {
        List<Map> quotes = (List<Map>) JsonConverter.deserialize(
                StringLoader.loadStringWithSslDebug(server + "/psquotecache?symbols=" + symbol));
        double c = ((Number) quotes.get(0).get("c")).doubleValue();
        double prev = ((Number) quotes.get(0).get("prev_c")).doubleValue();
        // For example c = 99 and prev_c = 100 give (0.99 − 1) × 100 = −1.0 %.
        return (c / prev - 1) * 100;
    }

    private static Fragment heatmap(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
        // Returns null until the heatmap fragment has a view, so Idle.until keeps polling until it
        // can be rendered.
        return f instanceof IxroRaFragment && f.getView() != null ? f : null;
    }
}
