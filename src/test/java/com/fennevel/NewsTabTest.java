package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ExpandableListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.feed.DatabaseProvider;
import app.feed.Feed;
import app.feed.FeedNewsItem;
import app.feed.NewsItem;
import server.StandInServer;

/**
 * The NEWS tab of AAPL's details lists the items of its RSS and Atom feeds from the stand-in
 * server, newest first, in day sections; pulling the list down brings the server's new items.
 * Items of the same clean title are listed once.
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
        // Six session reports from the RSS feed (a session still running "trades at") and six day
        // ranges from the Atom feed, interleaved.
        assertEquals(6, NewsScreens.countTitled(items, "Apple Inc. (AAPL) closes at")
                + NewsScreens.countTitled(items, "Apple Inc. (AAPL) trades at"));
        assertEquals(6, NewsScreens.countTitled(items, "Apple Inc. shares range from"));
        assertTrue(items.get(0).getNewsItem().getTitle().contains(": Apple Inc. (AAPL)"));
        assertTrue(items.get(1).getNewsItem().getTitle().contains(": Apple Inc. shares range"));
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

        // Pulling the list down reloads the feeds: the server's items of the next session are
        // listed first, and the pull's header closes once every feed is in. The feeds count as
        // fresh for 10 s after a download. At 14:30 the session's range so far is its whole day's,
        // the figures an earlier session's item had before the server's bars moved on a session.
        Idle.forMillis(10_500);
        ZoneId ny = ZoneId.of("America/New_York");
        LocalDate next = LocalDate.now(ny).plusDays(1);
        while (next.getDayOfWeek() == DayOfWeek.SATURDAY || next.getDayOfWeek() == DayOfWeek.SUNDAY) {
            next = next.plusDays(1);
        }
        String rss = "/AAPL/" + next + "-rss";
        String atom = "/AAPL/" + next + "-atom";
        StandInServer.get().setNow(next.atTime(14, 30).atZone(ny).toInstant());
        try {
            NewsScreens.pull(ptr);
            assertTrue("the pull starts a refresh", ptr.isRefreshing());
            Idle.until(() -> !ptr.isRefreshing() && countLinked(NewsScreens.articles(ptr.getRefreshableView()), rss, atom) == 2);
        } finally {
            StandInServer.get().setNow(null);
        }
        assertFalse("the header closed", ptr.isRefreshing());
        items = NewsScreens.articles(ptr.getRefreshableView());
        assertEquals(2, countLinked(items, rss, atom));
        assertTrue(items.get(0).getNewsItem().getUrl().endsWith(rss));
        assertTrue(items.get(0).getNewsItem().getTitle().startsWith(next + ": Apple Inc. (AAPL) trades at"));
        // Every AAPL item stored is listed: none is taken for an earlier one.
        assertEquals(stored("%/news/article/AAPL/%"), items.size());
        NewsScreens.assertNewestFirst(items);
    }

    @Test
    public void aTaggedRepeatOfATitleIsMergedAndAnUndatedItemIsKept() {
        Feed feed = new Feed(1, "http://127.0.0.1/feed", 0);
        ArrayList<FeedNewsItem> items = new ArrayList<>();
        items.add(new FeedNewsItem(item("Apple rises", new Date()), feed));
        items.add(new FeedNewsItem(item("[Video] Apple rises", new Date(System.currentTimeMillis() - 60_000)), feed));
        assertEquals("the tag is cut with its bracket", "Apple rises", items.get(1).getNewsItem().getCleanTitle());
        assertEquals(1, FeedNewsItem.consolidateDuplicates(items).size());

        items.clear();
        items.add(new FeedNewsItem(item("Apple rises", new Date()), feed));
        items.add(new FeedNewsItem(item("Apple falls", null), feed));
        assertEquals(2, FeedNewsItem.consolidateDuplicates(items).size());
    }

    private static NewsItem item(String title, Date pubDate) {
        NewsItem item = new NewsItem();
        item.setTitle(title);
        item.setPubDate(pubDate);
        return item;
    }

    private static int stored(String urlPattern) {
        try (Cursor c = DatabaseProvider.getInstance().getDatabase()
                .rawQuery("select count(*) from newsitem where url like ?", new String[]{urlPattern})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static int countLinked(List<FeedNewsItem> items, String... ends) {
        int n = 0;
        for (FeedNewsItem item : items) {
            for (String end : ends) {
                if (item.getNewsItem().getUrl().endsWith(end)) {
                    n++;
                }
            }
        }
        return n;
    }
}
