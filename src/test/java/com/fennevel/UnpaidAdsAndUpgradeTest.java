package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.billing.ProGateManager;
import app.feed.SymbolGroupManager;
import app.ui.AlertResIds;
import app.ui.GroupEditorFragment;
import app.ui.ProSalesDialogFragment;
import server.StandInServer;
import standin.AdRequests;

/**
 * Unpaid (the billing stand-in owns nothing): the watchlist asks for its banner, the ad network
 * fills none, and the Upgrade button takes the slot; it opens the pro sales page. Five groups is
 * the free limit: a sixth is refused with the sales page instead of the group editor.
 */
@RunWith(RobolectricTestRunner.class)
public class UnpaidAdsAndUpgradeTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void noFillShowsUpgradeButtonAndASixthGroupIsRefused() throws Exception {
        Intent intent = LaunchIntents.withServer("http://127.0.0.1:" + StandInServer.start());
        // The watchlist tries an ad 9 times in 10 (else it shows the Upgrade button at once); this
        // makes it always try.
        intent.putExtra("setProp.chanceOfShowingAd.symList.v2", "1.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        ViewGroup upgradeContainer = activity.findViewById(AlertResIds.proUpgradeContainer);
        Idle.until(() -> upgradeContainer.getChildCount() > 0);
        assertTrue(!ProGateManager.getInstance().getGate().isPro());
        assertEquals(List.of("admob:ca-app-pub-0000000000000000/1111111111"), AdRequests.all());
        assertEquals(0, ((ViewGroup) activity.findViewById(AlertResIds.ad_div)).getChildCount());
        Button upgrade = (Button) upgradeContainer.getChildAt(0);
        assertEquals("Upgrade to Pro!", upgrade.getText().toString());
        assertEquals(View.VISIBLE, upgradeContainer.getVisibility());

        upgrade.performClick();
        Idle.until(() -> salesPage(activity) != null);
        assertNotNull("the Upgrade button opens the pro sales page", salesPage(activity));
        ((ProSalesDialogFragment) salesPage(activity)).dismiss();
        Idle.forMillis(300);

        activity.findViewById(AlertResIds.symbolGroupsButton).performClick();
        Idle.forMillis(300);
        Fragment groups = activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
        while (SymbolGroupManager.getInstance().getGroups().size() < 5) {
            addGroup(activity, groups, "Group " + SymbolGroupManager.getInstance().getGroups().size());
        }
        assertNull(salesPage(activity));

        groups.getView().findViewById(AlertResIds.add_group_button).performClick();
        Idle.until(() -> salesPage(activity) != null);
        assertNotNull("a sixth group asks for Pro", salesPage(activity));
        assertNull("and opens no editor", activity.getSupportFragmentManager().findFragmentByTag("groupdetails"));
        assertEquals(5, SymbolGroupManager.getInstance().getGroups().size());
    }

    static Fragment salesPage(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("ProSalesDialogFragment");
    }

    static void addGroup(MainActivity activity, Fragment groups, String name) throws InterruptedException {
        int before = SymbolGroupManager.getInstance().getGroups().size();
        groups.getView().findViewById(AlertResIds.add_group_button).performClick();
        Idle.until(() -> activity.getSupportFragmentManager().findFragmentByTag("groupdetails") != null);
        GroupEditorFragment editor = (GroupEditorFragment)
                activity.getSupportFragmentManager().findFragmentByTag("groupdetails");
        assertNotNull("the group editor opens for group " + (before + 1), editor);
        ((EditText) editor.getView().findViewById(AlertResIds.group_name_input)).setText(name);
        editor.getView().findViewById(AlertResIds.group_save_button).performClick();
        Idle.until(() -> activity.getSupportFragmentManager().findFragmentByTag("groupdetails") == null);
        assertNull("the editor closes", activity.getSupportFragmentManager().findFragmentByTag("groupdetails"));
        assertEquals(before + 1, SymbolGroupManager.getInstance().getGroups().size());
    }
}
