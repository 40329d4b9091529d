package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.PlayStoreAccount;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import app.billing.ProGateManager;
import app.feed.Symbol;
import app.ui.AlertResIds;
import app.ui.ResourceIds;
import app.ui.TradeEntryFragment;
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
        View tab = openTradesTab("AAPL");

        // The one sample trade.
        tab.findViewById(AlertResIds.addButton).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter 1 trades without Pro subscription", ShadowToast.getTextOfLatestToast());
        Fragment form = activity.getSupportFragmentManager().findFragmentByTag("tradeEntryFragment");
        assertTrue("trade form shown", form instanceof TradeEntryFragment);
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
        tab.findViewById(AlertResIds.addButton).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue("trade form shown for Pro",
                activity.getSupportFragmentManager().findFragmentByTag("tradeEntryFragment") instanceof TradeEntryFragment);
    }

    private View openTradesTab(String code) throws Exception {
        ExpandableListView list = activity.findViewById(AlertResIds.symbolList);
        long[] row = {-1};
        Idle.until(() -> {
            ExpandableListAdapter a = list.getExpandableListAdapter();
            for (int g = 0; a != null && g < a.getGroupCount(); g++) {
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    Symbol s = (Symbol) a.getChild(g, c);
                    if (s != null && code.equals(s.getSymbolCode()) && s.getPrice() > 0) {
                        row[0] = ExpandableListView.getPackedPositionForChild(g, c);
                        return true;
                    }
                }
            }
            return false;
        });
        assertTrue(code + " in the watchlist", row[0] != -1);
        int g = ExpandableListView.getPackedPositionGroup(row[0]);
        int c = ExpandableListView.getPackedPositionChild(row[0]);
        list.expandGroup(g);
        int flat = list.getFlatListPosition(row[0]);
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat,
                list.getExpandableListAdapter().getChildId(g, c));
        View[] details = {null};
        Idle.until(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
            details[0] = f instanceof SymbolDetailsFragment ? f.getView() : null;
            return details[0] != null && details[0].findViewById(ResourceIds.tabLayout) != null;
        });
        assertNotNull("symbol details shown", details[0]);
        TabLayout tabs = details[0].findViewById(ResourceIds.tabLayout);
        tabs.getChildAt(tabs.getTabCount() - 1).performClick();
        Idle.forMillis(300);
        ViewPager pager = details[0].findViewById(ResourceIds.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(AlertResIds.tradeList) != null) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("trades page");
    }
}
