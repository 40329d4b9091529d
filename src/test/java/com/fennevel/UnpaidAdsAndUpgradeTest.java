package com.fennevel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.billing.ProGateManager;
import app.feed.SymbolGroupManager;
import app.ui.AlertResIds;
import app.ui.GroupEditorFragment;
import server.StandInServer;
import standin.AdRequests;

/**
 * Unpaid (the billing stand-in owns nothing): the watchlist asks for its banner, the ad network
 * fills none, and the Upgrade button takes the slot; it opens the pro sales page, whose purchase
 * link starts a purchase that the store ends canceled. Five groups is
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
        // The page is the app's asset: what Pro gives, the ids the dialog's price script fills and
        // a purchase link per plan.
        WebView page = salesPage(activity).getView().findViewById(AlertResIds.proSalesWebView);
        ShadowWebView web = Shadows.shadowOf(page);
        assertEquals("file:///android_asset/pro-store-android-blue.html", web.getLastLoadedUrl());
        String html = new String(activity.getAssets().open("pro-store-android-blue.html").readAllBytes(), UTF_8);
        assertTrue(html, html.contains("<li>UNLIMITED news feeds, trades, symbol groups and links</li>"));
        // Loaded, the page gets the dialog's price script; the ids it fills are the page's.
        web.getWebViewClient().onPageFinished(page, web.getLastLoadedUrl());
        Matcher filled = Pattern.compile("\\$\\('#([\\w-]+)'\\)").matcher(web.getLastEvaluatedJavascript());
        for (String id : List.of("purchase-button-text", "purchase-button-text-annual")) {
            assertTrue(id, filled.find() && filled.group(1).equals(id) && html.contains("id=\"" + id + "\""));
        }
        Matcher links = Pattern.compile("href=\"([^\"]*action=purchase-upgrade&amp;sub=(\\w+))\"").matcher(html);
        assertTrue(html, links.find() && links.group(2).equals("sspro01") && links.find() && links.group(2).equals("sspro02"));
        // A tap on a purchase link: the web view hands it to the dialog's client, which closes the
        // dialog and starts the purchase; the store ends it canceled, and the user stays unpaid.
        web.performSuccessfulPageLoadClientCallbacks();
        String link = URI.create(web.getLastLoadedUrl()).resolve(links.group(1).replace("&amp;", "&")).toString();
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page, link));
        Idle.until(() -> salesPage(activity) == null && canceled());
        assertTrue("the purchase ends canceled", canceled());
        assertNull(salesPage(activity));
        assertTrue(!ProGateManager.getInstance().getGate().isPro());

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

    private static boolean canceled() {
        return ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.equals("event Subscription IAP / Subscribe / Failed~User canceled"));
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
