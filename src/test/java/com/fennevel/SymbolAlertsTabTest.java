package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fennevel.firebase.SSFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import alerts.AlertFragment;
import alerts.PriceAlert;
import app.feed.Symbol;
import app.ui.AlertResIds;
import app.ui.ResourceIds;
import server.AlertRoutes;
import server.StandInServer;

/**
 * The ALERTS tab of a symbol's details: an alert added through the alert form is listed, stored
 * and registered (signed) with the server for this device's push token; the push the server sends
 * when its price reaches the bound, delivered to the app's messaging service, marks it triggered.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolAlertsTabTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private MainActivity activity;

    @Test
    public void alertAddedOnTheAlertsTabIsRegisteredAndTriggeredByAPush() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ExpandableListView watchlist = activity.findViewById(AlertResIds.symbolList);
        Symbol aapl = NewsScreens.symbolAt(watchlist, NewsScreens.rowOf(watchlist, "AAPL", true));
        View details = NewsScreens.openDetails(activity, "AAPL");
        ExpandableListView list = NewsScreens.selectTab(details, "ALERTS", AlertResIds.alertsList);
        Idle.forMillis(300);
        View page = page(AlertResIds.alertsList);
        assertNotNull("alerts page", page);

        // The form opens only with a push token, which the messaging service hands the app.
        String token = StockSpyApp.getInstance().getFcmToken();
        assertNotNull("push token", token);
        page.findViewById(AlertResIds.addAlertButton).performClick();
        // Past the form's keyboard request, posted 100 ms after it resumes.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Fragment form = activity.getSupportFragmentManager().findFragmentByTag("priceAlertEntryFrag");
        assertTrue("alert form shown", form instanceof AlertFragment);
        ((RadioGroup) form.getView().findViewById(AlertResIds.typeRadioGroup)).check(AlertResIds.aboveRadio);

        // An empty price is refused: the form says so and stays open, nothing is added.
        form.getView().findViewById(AlertResIds.saveButton).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid alert number.", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isAdded());
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));

        // A bound the served price has already reached, so the server triggers it at once.
        String bound = PriceAlert.formatNumber(Math.floor(aapl.getPrice()) - 1);
        ((TextView) form.getView().findViewById(AlertResIds.valueInput)).setText(bound);
        form.getView().findViewById(AlertResIds.saveButton).performClick();
        Idle.until(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1
                && !AlertRoutes.notesFor(token).isEmpty()
                && !"".equals(PriceAlert.findByKey("AAPL:" + bound + ":ABOVE").getObjectId()));
        assertEquals("Trade above " + bound, ((PriceAlert) list.getExpandableListAdapter().getChild(0, 0)).describe());
        List<Map<String, String>> notes = AlertRoutes.notesFor(token);
        assertEquals(1, notes.size());
        assertEquals("AAPL", notes.get(0).get("symbol"));
        assertEquals("ABOVE", notes.get(0).get("noteType"));
        assertEquals(bound, notes.get(0).get("above"));
        assertEquals(notes.get(0).get("objID"), PriceAlert.findByKey("AAPL:" + bound + ":ABOVE").getObjectId());

        // The push the server queued, delivered to the app's messaging service.
        List<Map<String, String>> pushes = AlertRoutes.pushesFor(token);
        assertEquals(1, pushes.size());
        Bundle data = new Bundle();
        for (Map.Entry<String, String> e : pushes.get(0).entrySet()) {
            data.putString(e.getKey(), e.getValue());
        }
        Robolectric.setupService(SSFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        Idle.until(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter shown = list.getExpandableListAdapter();
        assertEquals(2, shown.getGroupCount());
        assertEquals("Triggered Alerts", shown.getGroup(1));
        assertEquals(0, shown.getChildrenCount(0));
        assertEquals("Trade above " + bound, ((PriceAlert) shown.getChild(1, 0)).describe());

        // Deleting it removes it from the list and the table, and unregisters it at the server.
        list.expandGroup(1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, shown.getChildId(1, 0));
        page.findViewById(AlertResIds.deleteAlertButton).performClick();
        Idle.until(() -> AlertRoutes.notesFor(token).isEmpty());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(null, PriceAlert.findByKey("AAPL:" + bound + ":ABOVE"));
        assertTrue(AlertRoutes.notesFor(token).isEmpty());
    }

    private View page(int id) {
        ViewPager pager = activity.findViewById(ResourceIds.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(id) != null) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }
}
