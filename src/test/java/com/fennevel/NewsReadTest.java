package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;


import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.FeedNewsItem;
import app.ui.AlertResIds;
import app.ui.ViewIds;
import server.StandInServer;

/**
 * Tapping an article in the NEWS list marks it read: stored, and once the web viewer's back button
 * has brought the details back, its row is drawn in the read face instead of the unread one.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsReadTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void tappingAnArticleMarksItRead() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = NewsScreens.start(NewsScreens.intent(server));
        PullToRefreshExpandableListView ptr = NewsScreens.pullList(NewsScreens.openDetails(activity, "AAPL"));
        NewsScreens.awaitArticles(ptr, 12);
        ExpandableListView news = ptr.getRefreshableView();
        // The day's section closed and opened again, as a tap on its header does.
        news.collapseGroup(0);
        news.expandGroup(0);
        ExpandableListAdapter a = news.getExpandableListAdapter();
        FeedNewsItem item = (FeedNewsItem) a.getChild(0, 0);
        View row = a.getChildView(0, 0, false, null, news);
        TextView title = row.findViewById(AlertResIds.newsTitle);
        assertEquals(item.getNewsItem().getTitle(), title.getText().toString());
        Typeface unread = title.getTypeface();
        assertFalse(item.getNewsItem().isRead());

        String other = ((FeedNewsItem) a.getChild(1, 0)).getNewsItem().getUrl();
        // The read face, as the row is drawn once marked read.
        item.getNewsItem().setReadFlag(true);
        Typeface read = ((TextView) a.getChildView(0, 0, false, null, news).findViewById(AlertResIds.newsTitle)).getTypeface();
        item.getNewsItem().setReadFlag(false);
        assertFalse("the read face differs from the unread one", read.equals(unread));

        int flat = news.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        news.performItemClick(row, flat, a.getChildId(0, 0));
        String url = item.getNewsItem().getUrl();
        Idle.until(() -> NewsScreens.readInDatabase(url));
        assertTrue(NewsScreens.readInDatabase(url));
        assertTrue(item.getNewsItem().isRead());
        // The other articles stay unread.
        assertFalse(NewsScreens.readInDatabase(other));

        // The viewer's back button brings the details back; their NEWS list is read again.
        Idle.until(() -> activity.getSupportFragmentManager().findFragmentById(AlertResIds.masterContainer) instanceof PhoneWebviewerFragment);
        activity.getSupportFragmentManager().findFragmentById(AlertResIds.masterContainer).getView().findViewById(ViewIds.backButton).performClick();
        PullToRefreshExpandableListView again = NewsScreens.pullList(NewsScreens.details(activity, AlertResIds.newsList));
        NewsScreens.awaitArticles(again, 12);
        ExpandableListView list = again.getRefreshableView();
        ExpandableListAdapter b = list.getExpandableListAdapter();
        for (int g = 0; g < b.getGroupCount(); g++) {
            for (int c = 0; c < b.getChildrenCount(g); c++) {
                String shown = ((FeedNewsItem) b.getChild(g, c)).getNewsItem().getUrl();
                Typeface face = ((TextView) b.getChildView(g, c, false, null, list).findViewById(AlertResIds.newsTitle)).getTypeface();
                assertEquals(shown, url.equals(shown) ? read : unread, face);
            }
        }
    }
}
