package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.feed.FeedNewsItem;
import server.StandInServer;

/**
 * The NEWS tab of AAPL's details lists the items of its RSS and Atom feeds from the stand-in
 * server, newest first, in day sections.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void newsTabListsTheRssAndAtomItemsNewestFirst() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = NewsScreens.start(NewsScreens.intent(server));
        PullToRefreshExpandableListView ptr = NewsScreens.pullList(NewsScreens.openDetails(activity, "AAPL"));

        List<FeedNewsItem> items = NewsScreens.awaitArticles(ptr, 12);
        assertEquals(12, items.size());
        // Six session reports from the RSS feed and six day ranges from the Atom feed, interleaved.
        assertEquals(6, NewsScreens.countTitled(items, "Apple Inc. (AAPL) closes at"));
        assertEquals(6, NewsScreens.countTitled(items, "Apple Inc. shares range from"));
        assertTrue(items.get(0).getNewsItem().getTitle().startsWith("Apple Inc. (AAPL)"));
        assertTrue(items.get(1).getNewsItem().getTitle().startsWith("Apple Inc. shares range"));
        NewsScreens.assertNewestFirst(items);
        // The newest is the RSS item dated ten minutes before the server answered.
        long age = System.currentTimeMillis() - items.get(0).getNewsItem().getPubDate().getTime();
        assertTrue("newest item's age " + age, age >= 10 * 60_000 - 5_000 && age < 11 * 60_000);
        assertTrue(items.get(0).getNewsItem().getUrl().startsWith(server + "/news/article/AAPL/"));
        // The list's sections are days, titled with their item counts.
        ExpandableListAdapter a = ptr.getRefreshableView().getExpandableListAdapter();
        assertTrue(a.getGroupCount() >= 2);
        int n = a.getChildrenCount(0);
        assertTrue(a.getGroup(0).toString(), a.getGroup(0).toString().endsWith("(" + n + (n == 1 ? " item)" : " items)")));
    }
}
