package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

import app.feed.FeedNewsItem;
import app.ui.AlertResIds;
import app.ui.ViewIds;
import server.StandInServer;

/**
 * Tapping an article in AAPL's NEWS list opens it in the in-app web viewer, which is given the
 * article's address; its forward button steps to the next article of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleReaderTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void anArticleOpensInTheWebViewerWithItsAddress() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = NewsScreens.start(NewsScreens.intent(server));
        PullToRefreshExpandableListView ptr = NewsScreens.pullList(NewsScreens.openDetails(activity, "AAPL"));
        List<FeedNewsItem> items = NewsScreens.awaitArticles(ptr, 12);
        ExpandableListView news = ptr.getRefreshableView();
        news.collapseGroup(0);
        news.expandGroup(0);
        ExpandableListAdapter a = news.getExpandableListAdapter();
        View row = a.getChildView(0, 0, false, null, news);
        int flat = news.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        news.performItemClick(row, flat, a.getChildId(0, 0));

        View[] viewer = {null};
        Idle.until(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.L0);
            viewer[0] = f instanceof PhoneWebviewerFragment ? f.getView() : null;
            return viewer[0] != null;
        });
        assertNotNull("the web viewer is shown", viewer[0]);
        WebView web = viewer[0].findViewById(ViewIds.mainWebView);
        String first = items.get(0).getNewsItem().getUrl();
        Idle.until(() -> first.equals(Shadows.shadowOf(web).getLastLoadedUrl()));
        assertEquals(first, Shadows.shadowOf(web).getLastLoadedUrl());

        // The forward button steps to the next article of the symbol's list.
        View forward = viewer[0].findViewById(ViewIds.forwardNavButton);
        assertTrue("a later article exists", forward.isEnabled());
        forward.performClick();
        String second = items.get(1).getNewsItem().getUrl();
        Idle.until(() -> second.equals(Shadows.shadowOf(web).getLastLoadedUrl()));
        assertEquals(second, Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
