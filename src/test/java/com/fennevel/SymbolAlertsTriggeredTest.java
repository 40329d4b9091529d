package com.fennevel;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import alerts.PriceAlert;
import app.feed.Symbol;
import app.ui.AlertResIds;
import server.AlertRoutes;
import server.StandInServer;

/**
 * The ALERTS tab opened again asks the server which of the symbol's alerts triggered
 * (/symbolTriggeredPriceAlerts) and shows them triggered, though no push reached the device. Its own
 * class (its own JVM): the server's notes and the push token live as long as the JVM, and
 * SymbolAlertsTabTest counts the notes of that token.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolAlertsTriggeredTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void alertsTheServerReportsTriggeredAreShownWhenTheTabIsOpenedAgain() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        ExpandableListView watchlist = activity.findViewById(AlertResIds.symbolList);
        Symbol aapl = NewsScreens.symbolAt(watchlist, NewsScreens.rowOf(watchlist, "AAPL", true));
        View details = NewsScreens.openDetails(activity, "AAPL");
        NewsScreens.selectTab(details, "ALERTS", AlertResIds.alertsList);
        Idle.forMillis(300);
        String token = StockSpyApp.getInstance().getFcmToken();

        // An alert the server triggers at once; its push never reaches the device.
        details.findViewById(AlertResIds.addAlertButton).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Fragment form = activity.getSupportFragmentManager().findFragmentByTag("priceAlertEntryFrag");
        ((RadioGroup) form.getView().findViewById(AlertResIds.typeRadioGroup)).check(AlertResIds.aboveRadio);
        String bound = PriceAlert.formatNumber(Math.floor(aapl.getPrice()) - 1);
        ((TextView) form.getView().findViewById(AlertResIds.valueInput)).setText(bound);
        form.getView().findViewById(AlertResIds.saveButton).performClick();
        Idle.until(() -> !"".equals(PriceAlert.findByKey("AAPL:" + bound + ":ABOVE").getObjectId()));
        assertEquals(1, AlertRoutes.pushesFor(token).size());

        // Opened again (the tab's title may carry the active-alerts dot), the tab shows it triggered.
        activity.getSupportFragmentManager().popBackStack();
        Idle.forMillis(500);
        View reopened = NewsScreens.openDetails(activity, "AAPL");
        ExpandableListView list = NewsScreens.selectTab(reopened, "ALERTS", AlertResIds.alertsList);
        Idle.until(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter shown = list.getExpandableListAdapter();
        assertEquals(true, list.isShown());
        assertEquals("Triggered Alerts", shown.getGroup(1));
        assertEquals(0, shown.getChildrenCount(0));
        assertEquals("Trade above " + bound, ((PriceAlert) shown.getChild(1, 0)).describe());
        Idle.until(() -> "Alerts were triggered for AAPL".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Alerts were triggered for AAPL", ShadowToast.getTextOfLatestToast());
    }
}
