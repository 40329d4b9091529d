/*
 * Two Robolectric tests start MainActivity against the local server and wait for the seven link
 * templates to be imported. They then open AAPL's details and read the LINKS tab through its
 * adapter, where group 0 holds the symbol's bookmarks and group 1 the template links. The first
 * test switches the tab on through the Settings list; the second sets the property in the launch
 * intent instead. Both end with doneAndReopen, which leaves edit mode, goes back to the watchlist
 * and opens the tab afresh, so that the last checks run against a newly built tab rather than the
 * edited one.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.PlayStoreAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.feed.Link;
import app.feed.LinkTemplate;
import app.feed.Symbol;
import app.ui.AlertResIds;
import app.ui.ResourceIds;
import app.ui.SymbolLinkFragment;
import app.ui.ViewIds;
import server.StandInServer;

/**
 * The LINKS tab of a symbol's details: the link templates imported from the server at the first
 * start are listed (once the tab is switched on in Settings) as links for the symbol (the symbol put into each address), a link opens in the
 * in-app viewer, and a link added in edit mode (a Pro feature: the billing stand-in is made to own
 * a subscription) is listed and kept when the tab is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTabTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void templateLinksForTheSymbolOpenOneAndAnAddedLinkIsKept() throws Exception {
        // The account owns the subscription before the activity is built, so that the Edit button
        // below can enter edit mode and show the Add Link row.
        PlayStoreAccount.owns("sspro01");
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The import runs after the start, so the count is polled; seven is the number of
        // templates this test expects from the server's defaults.
        Idle.until(() -> LinkTemplate.loadAllActive().size() == 7);
        assertEquals(7, LinkTemplate.loadAllActive().size());

        // The tab is switched on in Settings
        ExpandableListView settings = SettingsScreens.open(activity).getView().findViewById(AlertResIds.settingsList);
        ExpandableListAdapter sa = settings.getExpandableListAdapter();
        // row stays -1 if no child of group 0 has that exact title, and the click below would then
        // be given an invalid position.
        int row = -1;
        for (int c = 0; c < sa.getChildrenCount(0); c++) {
            if ("Show Links in Symbol Details".contentEquals(((TextView) sa.getChildView(0, c, false, null, settings)).getText())) {
                row = c;
            }
        }
        // The group is expanded first because a child of a collapsed group has no flat list
        // position to click.
        settings.expandGroup(0);
        settings.performItemClick(sa.getChildView(0, row, false, null, settings),
                settings.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, row)), sa.getChildId(0, row));
        assertTrue(PortraitSymbolDetailsHelper.isLinksEnabled());
        // Popping closes Settings; the pause lets that transaction run before the watchlist is
        // used.
        activity.getSupportFragmentManager().popBackStack();
        Idle.forMillis(300);

        View details = NewsScreens.openDetails(activity, "AAPL");
        ExpandableListView links = NewsScreens.selectTab(details, "LINKS", ViewIds.LIST);
        ExpandableListAdapter a = links.getExpandableListAdapter();
        // Group 1 reaches seven children only once the template links have been built for AAPL.
        Idle.until(() -> a.getChildrenCount(1) == 7);
        List<String> urls = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (int c = 0; c < a.getChildrenCount(1); c++) {
            urls.add(((Link) a.getChild(1, c)).getUrl());
            titles.add(((TextView) a.getChildView(1, c, false, null, links).findViewById(android.R.id.text1)).getText().toString());
        }
        // Each template puts the symbol into the address: index 0 gives server +
        // "/pages/quote/AAPL", index 3 the profile page.
        assertEquals(server + "/pages/quote/AAPL", urls.get(0));
        assertEquals(server + "/pages/profile/AAPL", urls.get(3));
        // Titles are compared as drawn, leading space included.
        assertEquals(" Quote", titles.get(0));
        assertEquals(" Analysts", titles.get(6));

        // A link opens in the in-app viewer
        NewsScreens.tapChild(links, 1, 0);
        Idle.forMillis(300);
        Fragment viewer = activity.getSupportFragmentManager().findFragmentById(ViewIds.CONTAINER);
        // The viewer takes the details' place in ViewIds.CONTAINER; popping the back stack brings
        // the details back.
        assertTrue(String.valueOf(viewer), viewer instanceof PhoneWebviewerFragment);
        activity.getSupportFragmentManager().popBackStack();
        Idle.forMillis(300);

        // Edit mode: Add Link, fill in the editor, save, Done
        details = currentDetails(activity);
        NewsScreens.selectTab(details, "LINKS", ViewIds.LIST);
        links = NewsScreens.selectTab(details, "LINKS", ViewIds.LIST);
        details.findViewById(ResourceIds.editButton).performClick();
        Idle.forMillis(200);
        ExpandableListAdapter edit = links.getExpandableListAdapter();
        // In edit mode the Add Link row is the last child of group 0, after any bookmarks.
        int addRow = edit.getChildrenCount(0) - 1;
        assertEquals(" Add Link", ((TextView) edit.getChildView(0, addRow, false, null, links).findViewById(android.R.id.text1)).getText().toString());
        NewsScreens.tapChild(links, 0, addRow);
        Idle.forMillis(300);
        // The editor is found by its tag, not by a container id.
        SymbolLinkFragment editor = (SymbolLinkFragment) activity.getSupportFragmentManager().findFragmentByTag("templateEditor");
        assertNotNull("the link editor opens", editor);
        ((EditText) editor.getView().findViewById(AlertResIds.name_edit)).setText("Research");
        ((EditText) editor.getView().findViewById(AlertResIds.address_edit)).setText(server + "/pages/research");
        editor.getView().findViewById(AlertResIds.save_button).performClick();
        // links was reassigned above, so the lambda needs this effectively final copy.
        ExpandableListView edited = links;
        Idle.until(() -> bookmarkNames(edited).contains("Research"));
        assertTrue(bookmarkNames(links).toString(), bookmarkNames(links).contains("Research"));

        // Reopened, the tab lists it
        ExpandableListView reopened = doneAndReopen(activity, details);
        Idle.until(() -> bookmarkNames(reopened).contains("Research"));
        assertTrue(bookmarkNames(reopened).toString(), bookmarkNames(reopened).contains("Research"));
        // The added link is a bookmark in group 0, so group 1 still holds the seven templates.
        assertEquals(7, reopened.getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void templatesMovedAndDeletedInEditModeAreKeptAfterReopening() throws Exception {
        PlayStoreAccount.owns("sspro01");
        Intent intent = LaunchIntents.withServer("http://127.0.0.1:" + StandInServer.start());
        // The tab is switched on through the launch property here, which skips the Settings steps
        // of the first test.
        intent.putExtra("setProp.SymbolDetails.linksEnabled", "true");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Idle.until(() -> LinkTemplate.loadAllActive().size() == 7);
        View details = NewsScreens.openDetails(activity, "AAPL");
        ExpandableListView links = NewsScreens.selectTab(details, "LINKS", ViewIds.LIST);
        Idle.until(() -> links.getExpandableListAdapter().getChildrenCount(1) == 7);

        // Edit: Quote one down, then Analysts (the last) deleted, Done
        details.findViewById(ResourceIds.editButton).performClick();
        Idle.forMillis(200);
        // MOVE_DOWN and DELETE are found in the tab page that holds the list, not in the list
        // itself.
        View tab = (View) links.getParent();
        // In edit mode a tap picks the row the buttons act on: Quote at index 0 moves down to
        // index 1, below Chart.
        NewsScreens.tapChild(links, 1, 0);
        tab.findViewById(ViewIds.MOVE_DOWN).performClick();
        // Quote is tapped again at its new index 1, then Analysts at index 6, and the order after
        // reopening shows only Analysts deleted.
        NewsScreens.tapChild(links, 1, 1);
        NewsScreens.tapChild(links, 1, 6);
        tab.findViewById(ViewIds.DELETE).performClick();
        // While still in edit mode group 1 counts seven children; only the reopened tab counts
        // six.
        assertEquals(6 + 1, links.getExpandableListAdapter().getChildrenCount(1));
        ExpandableListView reopened = doneAndReopen(activity, details);
        Idle.until(() -> reopened.getExpandableListAdapter().getChildrenCount(1) == 6);
        List<String> names = new ArrayList<>();
        for (int c = 0; c < reopened.getExpandableListAdapter().getChildrenCount(1); c++) {
            names.add(((Link) reopened.getExpandableListAdapter().getChild(1, c)).getName());
        }
        // Chart ahead of Quote comes from the move, and Analysts is gone from the end.
        assertEquals(List.of("Chart", "Quote", "Filings", "Profile", "Options", "Holders"), names);
    }

    /** Done, back to the watchlist, and AAPL's details opened again on the LINKS tab. */
    private static ExpandableListView doneAndReopen(MainActivity activity, View details) throws Exception {
        // Done leaves edit mode before the pop; the longer wait after the pop lets the watchlist
        // return before openDetails looks up AAPL's row.
        details.findViewById(ResourceIds.doneButton).performClick();
        Idle.forMillis(300);
        activity.getSupportFragmentManager().popBackStack();
        Idle.forMillis(500);
        return NewsScreens.selectTab(NewsScreens.openDetails(activity, "AAPL"), "LINKS", ViewIds.LIST);
    }

    /** The titles of the bookmark rows (group 0), as shown. */
    private static List<String> bookmarkNames(ExpandableListView list) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int c = 0; c < a.getChildrenCount(0); c++) {
            View row = a.getChildView(0, c, false, null, list);
            // trim drops the leading space the rows carry, as in " Add Link", so names compare as
            // typed.
            names.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString().trim());
        }
        return names;
    }

    private static View currentDetails(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
        // Fails the test when the container holds anything other than the symbol details.
        assertTrue(String.valueOf(f), f instanceof SymbolDetailsFragment);
        return f.getView();
    }
}
