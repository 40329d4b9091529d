package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import androidx.compose.ui.platform.ComposeView;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.JsonConverter;
import app.core.StringLoader;
import app.feed.AppProperties;
import app.ui.AlertResIds;
import com.fennevel.ixrora.IndexHeatmapFragment;
import server.StandInServer;

/**
 * The index heatmap over the stand-in server's index: one tile per member, sized by market cap
 * and coloured by the day's change of the server's quotes; tapping a tile opens that member's
 * details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndexHeatmapTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void indexHeatmapShowsTheServersIndexMembersAndATapOpensOne() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // Mid-session on a day of the server's data where AAPL and NVDA are down, MSFT and TSLA up.
        StandInServer.get().setNow(LocalDateTime.of(2026, 12, 2, 11, 21)
                .atZone(ZoneId.of("America/New_York")).toInstant());
        try {
            run(server);
        } finally {
            StandInServer.get().setNow(null);
        }
    }

    private void run(String server) throws Exception {
        // The server's index: members by market cap, largest first, with their day change.
        Map<String, Object> tree = (Map<String, Object>) JsonConverter.deserialize(
                StringLoader.loadStringWithSslDebug(server + "/heatmap/sp500.json"));
        List<Map<String, Object>> members = new ArrayList<>();
        for (Map<String, Object> sector : (List<Map<String, Object>>) tree.get("children")) {
            members.addAll((List<Map<String, Object>>) sector.get("children"));
        }
        members.sort((a, b) -> Double.compare(number(b, "marketCap"), number(a, "marketCap")));
        assertEquals(4, members.size());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server))
                .setup().get();
        // The call home brings the index list and the trees' address.
        Idle.until(() -> AppProperties.getStringOrDefault("IndexRegistry.url", "").startsWith(server));
        activity.getSupportFragmentManager().beginTransaction()
                .replace(AlertResIds.fragmentContainer, new IndexHeatmapFragment())
                .addToBackStack("symbolList")
                .commit();
        Idle.until(() -> heatmap(activity) != null);
        WatchlistScreens.layout(activity);
        ComposeView view = (ComposeView) heatmap(activity).getView();

        List<int[]> tiles = HeatmapTiles.awaitTiles(view, members.size(), "target/index-heatmap.png");
        assertEquals("one tile per member", members.size(), tiles.size());

        // Largest tile for the largest market cap, and so on down; each tile red for a member
        // down on the day and green for one up.
        Map<String, int[]> bySymbol = new LinkedHashMap<>();
        for (int i = 0; i < members.size(); i++) {
            Map<String, Object> member = members.get(i);
            int[] tile = tiles.get(i);
            bySymbol.put((String) member.get("symbol"), tile);
            double shareOfFirst = number(member, "marketCap") / number(members.get(0), "marketCap");
            double areaShare = (double) HeatmapTiles.area(tile) / HeatmapTiles.area(tiles.get(0));
            assertEquals(member.get("symbol") + " tile size", shareOfFirst, areaShare, 0.1);
            int colour = tile[4];
            if (number(member, "change") < 0) {
                assertTrue(member.get("symbol") + " red, was " + Integer.toHexString(colour),
                        Color.red(colour) > Color.green(colour) + 20);
            } else {
                assertTrue(member.get("symbol") + " green, was " + Integer.toHexString(colour),
                        Color.green(colour) > Color.red(colour) + 20);
            }
        }

        // Tapping TSLA's tile opens TSLA's details.
        int[] tsla = bySymbol.get("TSLA");
        HeatmapTiles.openTile(activity, view, tsla);
        assertEquals("TSLA", activity.getSelectedSymbol().getSymbolCode());
    }

    private static double number(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).doubleValue();
    }

    private static Fragment heatmap(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
        return f instanceof IndexHeatmapFragment && f.getView() != null ? f : null;
    }
}
