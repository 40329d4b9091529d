/*
 * Drives the news feed settings through the app's own screens: a symbol's details are opened, the
 * NEWS tab's Edit button opens the template list (fragment tag "newsListEditor"), and that list's
 * Add row opens the template editor (tag "templateEditor"). The first test runs this flow twice,
 * once cancelled and once saved, and compares the stored templates and each symbol's feed
 * addresses with values taken before any edit. The second test drives the editor's back and
 * forward buttons against Robolectric's ShadowWebView. openTemplateEditor needs the list that
 * openFeedList returns, and both idle the main looper after each click so that fragment
 * transactions have finished.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.fennevel.SettingsScreens.dialogTitled;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import app.feed.Feed;
import app.feed.FeedTemplate;
import app.feed.Symbol;
import app.feed.WatchlistStore;
import app.ui.AlertResIds;
import app.ui.FeedSettingsFragment;
import app.ui.FeedTemplatesFragment;
import app.ui.ResourceIds;
import server.StandInServer;

/**
 * News feed settings from the NEWS tab's Edit button: a feed template added through the template
 * editor (checked against the server for the current symbol; its exchanges picker closes on Done)
 * and saved gives every symbol a feed built from it; an editor closed without saving, and the feed list closed without Save, change
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTemplatesTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void aTemplateAddedInFeedSettingsGivesTheSymbolsFeedsAndCancellingChangesNothing() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // LaunchIntents.withServer hands the local server's base address to MainActivity, so every
        // request the app makes in this test goes to that server.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        View details = NewsScreens.openDetails(activity, "AAPL");
        Symbol aapl = WatchlistStore.getInstance().findSymbol("AAPL");
        // These baselines are taken before any editing, so the cancel path can be checked against
        // them exactly.
        int templatesBefore = FeedTemplate.loadTemplates().size();
        List<String> feedsBefore = feedUrls(aapl);

        // Cancel: the editor closed without saving, then the list closed without Save
        FeedTemplatesFragment list = openFeedList(activity, details);
        FeedSettingsFragment editor = openTemplateEditor(activity, list);
        ((EditText) editor.getView().findViewById(AlertResIds.name_edit)).setText("Pages");
        ((EditText) editor.getView().findViewById(AlertResIds.address_edit)).setText(server + "/pages/feed/<SYMBOL>");
        // Closing the editor without Save must pop it and leave the list's adapter as it was.
        editor.getView().findViewById(AlertResIds.close_button).performClick();
        Idle.forMillis(300);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("templateEditor"));
        assertEquals(templatesBefore, templateCount(list));
        // On this screen the helpButton id carries the "Close" label; its text is checked so the
        // click is the cancelling one and not Save.
        Button close = list.getView().findViewById(AlertResIds.helpButton);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        Idle.forMillis(300);
        // Both the stored templates and AAPL's feeds are unchanged, so nothing from the cancelled
        // editor reached storage.
        assertEquals(templatesBefore, FeedTemplate.loadTemplates().size());
        assertEquals(feedsBefore, feedUrls(aapl));

        // Add a template, confirm the check against the server, Save
        list = openFeedList(activity, details);
        editor = openTemplateEditor(activity, list);
        ((EditText) editor.getView().findViewById(AlertResIds.name_edit)).setText("Pages");
        ((EditText) editor.getView().findViewById(AlertResIds.address_edit)).setText(server + "/pages/feed/<SYMBOL>");
        // The exchanges picker closes on Done, back to the editor
        editor.getView().findViewById(AlertResIds.exchanges_button).performClick();
        Idle.forMillis(300);
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("templateExchanges");
        assertNotNull("the exchanges picker opens", picker);
        picker.getView().findViewById(AlertResIds.DONE_BUTTON).performClick();
        Idle.forMillis(300);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("templateExchanges"));
        assertTrue(editor.isAdded());
        editor.getView().findViewById(AlertResIds.save_button).performClick();
        // The template is checked against the server in the background, which can take a while;
        // either dialog title counts as the check's result, and Idle.until gives up after 10 s.
        Idle.until(() -> dialogTitled("Empty Feed Found") != null || dialogTitled("Success!") != null);
        // Whichever of the two dialogs is showing is used, with "Empty Feed Found" looked up
        // first.
        Dialog found = dialogTitled("Empty Feed Found") != null ? dialogTitled("Empty Feed Found") : dialogTitled("Success!");
        assertNotNull("the template was checked against the server", found);
        ((AlertDialog) found).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.forMillis(300);
        assertEquals(templatesBefore + 1, templateCount(list));
        // Until this Save the new template lives only in the list's adapter; the click is what
        // stores it.
        list.getView().findViewById(AlertResIds.saveButton).performClick();
        Idle.forMillis(300);

        assertEquals(templatesBefore + 1, FeedTemplate.loadTemplates().size());
        List<String> feedsAfter = feedUrls(aapl);
        // The template's <SYMBOL> placeholder is replaced by each symbol's code, so AAPL gets
        // .../pages/feed/AAPL and SPY gets .../pages/feed/SPY, which shows the template reaches
        // more than the open symbol.
        assertTrue(feedsAfter.toString(), feedsAfter.contains(server + "/pages/feed/AAPL"));
        Symbol spy = WatchlistStore.getInstance().findSymbol("SPY");
        assertTrue(feedUrls(spy).toString(), feedUrls(spy).contains(server + "/pages/feed/SPY"));
        // Guards against a feed that was already present, which would make the contains check
        // above prove nothing.
        assertFalse(feedsBefore.contains(server + "/pages/feed/AAPL"));
    }

    @Test
    public void theEditorsToolbarStepsItsWebViewBackAndForward() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        FeedSettingsFragment editor = openTemplateEditor(activity, openFeedList(activity, NewsScreens.openDetails(activity, "AAPL")));
        WebView web = editor.getWebView();
        ShadowWebView browser = Shadows.shadowOf(web);
        // The stand-in web view acts as a browser: page callbacks, the pages in its history
        browser.performSuccessfulPageLoadClientCallbacks();
        browser.pushEntryToHistory(browser.getLastLoadedUrl());
        View back = editor.getView().findViewById(AlertResIds.back_button);
        View forward = editor.getView().findViewById(AlertResIds.forward_button);
        View progress = editor.getView().findViewById(AlertResIds.progress_bar);

        // An address typed in the editor (Enter) loads in its web view
        EditText address = editor.getView().findViewById(AlertResIds.address_edit);
        address.setText(server + "/pages/feeds");
        // A key-down Enter in the address field makes the editor load that address; the shadow's
        // history is again filled by hand on the next line.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        browser.pushEntryToHistory(server + "/pages/feeds");
        assertEquals(server + "/pages/feeds", browser.getLastLoadedUrl());
        // Toolbar updates are posted to the main looper, so they only apply once it is idled.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // With two pages in history and the newest showing, the progress bar is hidden, back is
        // enabled and forward is not.
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        // The shadow records goBack calls and moves its history index, which turns back off and
        // forward on.
        back.performClick();
        assertEquals(1, browser.getGoBackInvocations());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, browser.getGoForwardInvocations());
        assertEquals(server + "/pages/feeds", web.getOriginalUrl());
        assertTrue(back.isEnabled());
    }

    private static List<String> feedUrls(Symbol symbol) {
        List<String> urls = new ArrayList<>();
        // getTradeList returns plain Objects here; each one is cast to Feed to read its address.
        for (Object f : symbol.getTradeList()) {
            urls.add(((Feed) f).getUrl());
        }
        return urls;
    }

    private static int templateCount(FeedTemplatesFragment list) {
        ExpandableListView view = list.getView().findViewById(AlertResIds.listView);
        // the templates group ends in its Add row
        return view.getExpandableListAdapter().getChildrenCount(1) - 1;
    }

    private static FeedTemplatesFragment openFeedList(MainActivity activity, View details) throws InterruptedException {
        NewsScreens.selectTab(details, "NEWS", AlertResIds.newsList);
        Idle.forMillis(200);
        details.findViewById(ResourceIds.editButton).performClick();
        Idle.forMillis(300);
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("newsListEditor");
        assertTrue(String.valueOf(f), f instanceof FeedTemplatesFragment);
        return (FeedTemplatesFragment) f;
    }

    private static FeedSettingsFragment openTemplateEditor(MainActivity activity, FeedTemplatesFragment list) throws InterruptedException {
        ExpandableListView view = list.getView().findViewById(AlertResIds.listView);
        ExpandableListAdapter a = view.getExpandableListAdapter();
        // The Add row is the last child of group 1; its label is checked before tapping, so a
        // changed layout fails here instead of opening another screen.
        int add = a.getChildrenCount(1) - 1;
        assertEquals("Add Feed Address Template", a.getChild(1, add));
        NewsScreens.tapChild(view, 1, add);
        Idle.forMillis(300);
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("templateEditor");
        assertTrue(String.valueOf(f), f instanceof FeedSettingsFragment);
        return (FeedSettingsFragment) f;
    }
}
