package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.feed.LinkTemplate;
import app.ui.ResourceIds;
import app.ui.ViewIds;
import server.StandInServer;

/**
 * The LINKS tab without the Pro licence (the billing stand-in answers unpaid): rows from the
 * seventh on are greyed and a tap on them opens nothing, the first six are plain, and the Edit
 * button does not enter edit mode (no Add rows).
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTabLicenceTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void withoutTheLicenceRowsFromTheSeventhAreGreyedAndInertAndEditingIsClosed() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        android.content.Intent intent = LaunchIntents.withServer(server);
        intent.putExtra("setProp.SymbolDetails.linksEnabled", "true");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Idle.until(() -> LinkTemplate.loadAllActive().size() == 7);

        View details = NewsScreens.openDetails(activity, "AAPL");
        ExpandableListView links = NewsScreens.selectTab(details, "LINKS", ViewIds.LIST);
        ExpandableListAdapter a = links.getExpandableListAdapter();
        Idle.until(() -> a.getChildrenCount(1) == 7);
        assertEquals(7, a.getChildrenCount(1));
        for (int c = 0; c < 7; c++) {
            View row = a.getChildView(1, c, false, null, links);
            int color = row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : 0;
            assertEquals("row " + c, c >= 6 ? 0xffcccccc : 0, color);
        }

        // A tap on the seventh opens nothing
        Fragment before = activity.getSupportFragmentManager().findFragmentById(ViewIds.CONTAINER);
        NewsScreens.tapChild(links, 1, 6);
        Idle.forMillis(300);
        assertSame(before, activity.getSupportFragmentManager().findFragmentById(ViewIds.CONTAINER));

        // Edit needs the licence: no Add rows appear
        int bookmarks = a.getChildrenCount(0);
        details.findViewById(ResourceIds.editButton).performClick();
        Idle.forMillis(300);
        assertEquals(7, a.getChildrenCount(1));
        assertEquals(bookmarks, a.getChildrenCount(0));
    }
}
