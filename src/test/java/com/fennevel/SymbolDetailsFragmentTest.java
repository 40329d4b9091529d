package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import app.core.JsonConverter;
import app.core.StringLoader;
import app.feed.CompactNumberFormatter;
import app.feed.Symbol;
import app.ui.AlertResIds;
import app.ui.ViewIds;
import server.StandInServer;

/**
 * Tapping a watchlist row opens the portrait symbol details for that symbol, its header showing
 * the symbol's name and the stand-in server's price, change, day range and volumes; Back there
 * brings the watchlist back, and Back on the watchlist closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolDetailsFragmentTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void tappingAWatchlistRowOpensThatSymbolsDetails() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // The server's prices follow its clock minute by minute; held still, the app's quote and
        // the one fetched below agree even while the market is open.
        StandInServer.get().setNow(Instant.now());
        try {
            openDetailsFromWatchlist(server);
        } finally {
            StandInServer.get().setNow(null);
        }
    }

    @Test
    public void backOnTheDetailsShowsTheWatchlistAndBackThereFinishes() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = NewsScreens.start(LaunchIntents.withServer(server));
        NewsScreens.openDetails(activity, "AAPL");

        activity.onBackPressed();
        Idle.until(() -> activity.findViewById(AlertResIds.symbolList) != null
                && activity.findViewById(AlertResIds.symbolList).isShown());
        assertTrue("the watchlist is back", activity.findViewById(AlertResIds.symbolList).isShown());
        assertFalse("the app stays", activity.isFinishing());

        activity.onBackPressed();
        assertTrue("Back on the watchlist closes the app", activity.isFinishing());
    }

    private void openDetailsFromWatchlist(String server) throws Exception {
        Intent intent = LaunchIntents.withServer(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        ExpandableListView list = activity.findViewById(AlertResIds.symbolList);
        assertNotNull(list);
        // The tapped row is AAPL wherever it sits (not simply the first row), once its price is in.
        long aapl = NewsScreens.rowOf(list, "AAPL", true);
        Symbol tapped = NewsScreens.symbolAt(list, aapl);
        NewsScreens.tap(list, aapl);

        Fragment[] shown = {null};
        Idle.until(() -> {
            shown[0] = activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
            View v = shown[0] == null ? null : shown[0].getView();
            TextView price = v == null ? null : v.findViewById(ViewIds.priceText);
            return price != null && price.getText().length() > 0;
        });
        assertTrue("details fragment shown, was " + shown[0], shown[0] instanceof SymbolDetailsFragment);
        View details = shown[0].getView();
        assertEquals(tapped, activity.getSelectedSymbol());
        assertEquals("AAPL: Apple Inc.", ((TextView) details.findViewById(ViewIds.nameText)).getText().toString());

        List<Map> quotes = (List<Map>) JsonConverter.deserialize(
                StringLoader.loadStringWithSslDebug(server + "/psquotecache?symbols=AAPL"));
        double serverPrice = ((Number) quotes.get(0).get("c")).doubleValue();
        String priceText = ((TextView) details.findViewById(ViewIds.priceText)).getText().toString();
        assertEquals(serverPrice, Double.parseDouble(priceText.replaceAll("[^0-9.]", "")), 0.011);

        // The change against the previous close, then the day range and the volumes, each in the
        // view its id names.
        double change = serverPrice - ((Number) quotes.get(0).get("prev_c")).doubleValue();
        String changeText = ((TextView) details.findViewById(ViewIds.changeText)).getText().toString();
        assertEquals(change, Double.parseDouble(changeText.split(" ")[0]), 0.011);
        DecimalFormat price = new DecimalFormat();
        price.setMaximumFractionDigits(2);
        assertEquals(price.format(quotes.get(0).get("l")) + " - " + price.format(quotes.get(0).get("h")),
                ((TextView) details.findViewById(R.id.rangeText)).getText().toString());
        CompactNumberFormatter compact = new CompactNumberFormatter();
        assertEquals(compact.formatCompact(((Number) quotes.get(0).get("v")).doubleValue()),
                ((TextView) details.findViewById(R.id.volumeText)).getText().toString());
        assertEquals(compact.formatCompact(((Number) quotes.get(0).get("vavg")).doubleValue()),
                ((TextView) details.findViewById(R.id.avgVolumeText)).getText().toString());
    }
}
