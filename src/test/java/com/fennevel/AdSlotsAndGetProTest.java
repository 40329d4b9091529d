package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import app.ui.AlertResIds;
import app.ui.ResourceIds;
import server.StandInServer;
import standin.AdRequests;

/**
 * Unpaid, the other pro entries besides the watchlist's ad slot: the watchlist's Get Pro footer
 * opens the pro sales page; the symbol details' ad slot and the tablet ad bar each ask their own
 * ad unit, and on the no-fill the details show the Upgrade button and the bar is left empty.
 * (The ad stand-ins' notebook is shared by the methods here, so each reads only its own requests.)
 */
@RunWith(RobolectricTestRunner.class)
public class AdSlotsAndGetProTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void watchlistGetProFooterOpensTheSalesPage() throws Exception {
        Intent intent = LaunchIntents.withServer("http://127.0.0.1:" + StandInServer.start());
        intent.putExtra("setProp.showSymbolListGetProButton", "true");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        ExpandableListView list = activity.findViewById(AlertResIds.symbolList);
        ListAdapter rows = list.getAdapter();
        Button getPro = rows.getView(rows.getCount() - 1, null, list).findViewById(AlertResIds.getProButton);
        assertEquals("Get Pro Now!", getPro.getText().toString());
        getPro.performClick();
        Idle.until(() -> UnpaidAdsAndUpgradeTest.salesPage(activity) != null);
        assertNotNull("the Get Pro footer opens the pro sales page", UnpaidAdsAndUpgradeTest.salesPage(activity));
    }

    @Test
    public void symbolDetailsAdSlotAsksItsUnitAndShowsUpgradeOnNoFill() throws Exception {
        int before = AdRequests.all().size();
        Intent intent = LaunchIntents.withServer("http://127.0.0.1:" + StandInServer.start());
        intent.putExtra("setProp.showSymbolListAds", "false");
        intent.putExtra("setProp.chanceOfShowingAd.symDetails.v2", "1.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        View details = NewsScreens.openDetails(activity, "AAPL");
        ViewGroup upgradeContainer = details.findViewById(ResourceIds.proUpgradeContainer);
        Idle.until(() -> upgradeContainer.getChildCount() > 0);
        assertEquals(List.of("admob:ca-app-pub-0000000000000000/2222222222"), since(before));
        assertEquals(0, ((ViewGroup) details.findViewById(ResourceIds.adContainer)).getChildCount());
        assertEquals("Upgrade to Pro!", ((Button) upgradeContainer.getChildAt(0)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletAdBarAsksItsUnitAndIsEmptiedOnNoFill() throws Exception {
        int before = AdRequests.all().size();
        Intent intent = LaunchIntents.withServer("http://127.0.0.1:" + StandInServer.start());
        intent.putExtra("setProp.tablet.adMobUnitId", "ca-app-pub-0000000000000000/3333333333");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = screen.get();

        ViewGroup bar = activity.findViewById(AlertResIds.tabletAdWrapper);
        assertEquals(1, bar.getChildCount());
        // The ads start 1.5 s (initAds.delay) after the screen.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Idle.until(() -> since(before).size() > 0 && bar.getChildCount() == 0);
        // The watchlist shows no ad on a tablet; only the bar asks.
        assertEquals(List.of("admob:ca-app-pub-0000000000000000/3333333333"), since(before));
        assertEquals(0, bar.getChildCount());
        // Closed, or its layout passes (and their keyboard check) would run on the main looper
        // while the next test's application is still being made, where Robolectric has none.
        screen.pause().stop().destroy();
    }

    private static List<String> since(int before) {
        List<String> all = AdRequests.all();
        return all.subList(before, all.size());
    }
}
