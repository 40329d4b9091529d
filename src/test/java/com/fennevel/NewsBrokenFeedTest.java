package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.feed.FeedNewsItem;
import server.StandInServer;

/**
 * A feed broken off mid-document adds nothing and breaks nothing: the list finishes loading with
 * the other feed's items.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsBrokenFeedTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void aBrokenFeedLeavesTheOtherFeedsItems() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = NewsScreens.intent(server);
        // The RSS feed breaks off after 400 bytes, in its first item.
        intent.putExtra("setProp.default.autofeeds.url.V3", server + "/feed/news.feedtemplates?cut=400");
        MainActivity activity = NewsScreens.start(intent);
        PullToRefreshExpandableListView ptr = NewsScreens.pullList(NewsScreens.openDetails(activity, "AAPL"));
        NewsScreens.awaitArticles(ptr, 6);
        Idle.forMillis(1000);
        List<FeedNewsItem> items = NewsScreens.articles(ptr.getRefreshableView());
        assertEquals(6, items.size());
        assertEquals(6, NewsScreens.countTitled(items, "shares range from"));
        NewsScreens.assertNewestFirst(items);
        assertFalse(ptr.isRefreshing());
    }
}
