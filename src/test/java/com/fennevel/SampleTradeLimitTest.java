package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.PlayStoreAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import app.billing.ProGateManager;
import app.ui.AlertResIds;
import server.StandInServer;

/**
 * With the sample-trade limit on, an unpaid user may enter the sample number of trades and is
 * then shown the Pro sales panel instead of the trade form; once Pro is bought through the panel,
 * the form opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleTradeLimitTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private MainActivity activity;

    @Test
    public void unpaidUsersGetTheSampleTradesThenTheProPanelUntilTheyBuyPro() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        intent.putExtra("setProp.nonProTradesLimited", "true");
        intent.putExtra("setProp.IAP.sampleTradeCount.MAX", "1");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View tab = TradeScreens.tradesPage(NewsScreens.openDetails(activity, "AAPL", true));

        // The one sample trade.
        Fragment form = TradeScreens.openForm(activity, tab);
        assertEquals("Enter 1 trades without Pro subscription", ShadowToast.getTextOfLatestToast());
        ((TextView) form.getView().findViewById(AlertResIds.trade_shares_input)).setText("1");
        ((TextView) form.getView().findViewById(AlertResIds.trade_price_input)).setText("100");
        form.getView().findViewById(AlertResIds.trade_save_button).performClick();
        Idle.until(() -> !form.isAdded());
        ExpandableListView trades = tab.findViewById(AlertResIds.tradeList);
        assertEquals(1, trades.getExpandableListAdapter().getChildrenCount(0));

        // The limit is reached: the Pro panel instead of the form.
        tab.findViewById(AlertResIds.addButton).performClick();
        Idle.until(() -> activity.getSupportFragmentManager().findFragmentByTag("ProSalesDialogFragment") != null);
        assertNotNull("Pro panel shown", activity.getSupportFragmentManager().findFragmentByTag("ProSalesDialogFragment"));
        assertNull("no trade form", activity.getSupportFragmentManager().findFragmentByTag("tradeEntryFragment"));

        // Paid: the store owns Pro (test code), the user taps the sales page's purchase link, the
        // store reports Pro owned, and the form opens again.
        PlayStoreAccount.owns("sspro01");
        Fragment panel = activity.getSupportFragmentManager().findFragmentByTag("ProSalesDialogFragment");
        WebView page = panel.getView().findViewById(AlertResIds.proSalesWebView);
        Shadows.shadowOf(page).getWebViewClient().onPageStarted(page,
                server + "/pro?action=purchase-upgrade&sub=sspro01", null);
        Idle.until(() -> ProGateManager.getInstance().getGate().isPro());
        assertTrue("Pro", ProGateManager.getInstance().getGate().isPro());
        TradeScreens.openForm(activity, tab);
    }
}
