package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.PlayStoreAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.billing.PlayBillingProGate;
import app.billing.ProGateManager;
import app.feed.SymbolGroupManager;
import app.ui.AlertResIds;
import server.StandInServer;
import standin.AdRequests;

/**
 * Paid (test code makes the billing stand-in own the Pro subscription): the purchase gate learns
 * it from the store at start, the watchlist asks for no ad and shows no Upgrade button, and a
 * sixth group is allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidProTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void storeOwnsProSoNoAdIsRequestedAndASixthGroupIsAllowed() throws Exception {
        PlayStoreAccount.owns("sspro01");
        Intent intent = LaunchIntents.withServer("http://127.0.0.1:" + StandInServer.start());
        intent.putExtra("setProp.chanceOfShowingAd.symList.v2", "1.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        Idle.until(() -> ProGateManager.getInstance().getGate().isPro());
        assertTrue(ProGateManager.getInstance().getGate() instanceof PlayBillingProGate);
        assertTrue("the gate reads the purchase from the store", ProGateManager.getInstance().getGate().isPro());
        // Long enough for the unpaid watchlist to have asked for its banner and shown the button.
        Idle.forMillis(3000);
        assertEquals(List.of(), AdRequests.all());
        assertEquals(0, ((ViewGroup) activity.findViewById(AlertResIds.proUpgradeContainer)).getChildCount());

        activity.findViewById(AlertResIds.symbolGroupsButton).performClick();
        Idle.forMillis(300);
        Fragment groups = activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
        while (SymbolGroupManager.getInstance().getGroups().size() < 6) {
            UnpaidAdsAndUpgradeTest.addGroup(activity, groups, "Group " + SymbolGroupManager.getInstance().getGroups().size());
        }
        assertEquals(6, SymbolGroupManager.getInstance().getGroups().size());
        assertNull(UnpaidAdsAndUpgradeTest.salesPage(activity));
    }
}
