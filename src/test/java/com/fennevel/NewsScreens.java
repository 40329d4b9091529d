package com.fennevel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.feed.DatabaseProvider;
import app.feed.FeedNewsItem;
import app.feed.Symbol;
import app.ui.AlertResIds;
import app.ui.ResourceIds;

/**
 * Steps the tests share: open a symbol's details from the watchlist, pick one of their tabs, and
 * read the NEWS list (the feeds that the stand-in server's feed templates name: an RSS 2 and an Atom feed
 * per symbol, built from its data and dated back from the request time).
 */
public final class NewsScreens {
    private NewsScreens() {
    }

    /**
     * The launch intent, with the NEWS list's rows inflated as the list asks for them: the list's
     * pre-inflation of rows on the app's one background worker runs at a crawl under Robolectric,
     * and the feed downloads wait behind it.
     */
    static Intent intent(String server) {
        Intent intent = LaunchIntents.withServer(server);
        intent.putExtra("setProp.SymbolNewsListHelper.preInflate", "false");
        return intent;
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The watchlist's packed position of the symbol's row, once listed. */
    public static long rowOf(ExpandableListView list, String code) throws Exception {
        return rowOf(list, code, false);
    }

    /** The watchlist's packed position of the symbol's row, once listed (and if priced, once its price is in). */
    public static long rowOf(ExpandableListView list, String code, boolean priced) throws Exception {
        long[] pos = {-1};
        Idle.until(() -> {
            ExpandableListAdapter a = list.getExpandableListAdapter();
            for (int g = 0; a != null && g < a.getGroupCount(); g++) {
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    Symbol s = (Symbol) a.getChild(g, c);
                    if (s != null && code.equals(s.getSymbolCode()) && (!priced || s.getPrice() > 0)) {
                        pos[0] = ExpandableListView.getPackedPositionForChild(g, c);
                        return true;
                    }
                }
            }
            return false;
        });
        assertTrue(code + (priced ? " with a price" : "") + " in the watchlist", pos[0] != -1);
        return pos[0];
    }

    /** The symbol of the watchlist's row at the packed position. */
    static Symbol symbolAt(ExpandableListView list, long pos) {
        return (Symbol) list.getExpandableListAdapter().getChild(
                ExpandableListView.getPackedPositionGroup(pos), ExpandableListView.getPackedPositionChild(pos));
    }

    /** Taps the watchlist's row at the packed position, its group opened first. */
    public static void tap(ExpandableListView list, long pos) {
        int g = ExpandableListView.getPackedPositionGroup(pos);
        int c = ExpandableListView.getPackedPositionChild(pos);
        list.expandGroup(g);
        int flat = list.getFlatListPosition(pos);
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat,
                list.getExpandableListAdapter().getChildId(g, c));
    }

    /** Taps the list's child row, its group opened first; the row need not be laid out. */
    public static void tapChild(ExpandableListView list, int group, int child) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(a.getChildView(group, child, false, null, list), flat, a.getChildId(group, child));
    }

    /** Taps the symbol's row in the watchlist and returns the details view. */
    static View openDetails(MainActivity activity, String code) throws Exception {
        return openDetails(activity, code, false);
    }

    /** Taps the symbol's row in the watchlist (if priced, once its price is in) and returns the details view. */
    static View openDetails(MainActivity activity, String code, boolean priced) throws Exception {
        ExpandableListView list = activity.findViewById(AlertResIds.symbolList);
        tap(list, rowOf(list, code, priced));
        return details(activity, ResourceIds.tabLayout);
    }

    /** The details screen's view, once shown and holding the view with the id. */
    public static View details(MainActivity activity, int id) throws InterruptedException {
        View[] details = {null};
        Idle.until(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
            details[0] = f instanceof SymbolDetailsFragment ? f.getView() : null;
            return details[0] != null && details[0].findViewById(id) != null;
        });
        assertNotNull("symbol details shown", details[0]);
        return details[0];
    }

    /**
     * Taps the details' tab with the title (with or without its change dot) and returns its page's
     * view with the id, once shown.
     */
    static <T extends View> T selectTab(View details, String title, int id) throws InterruptedException {
        TabLayout tabs = details.findViewById(ResourceIds.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            if (title.equals(tab.getText().toString().replace("\u2022", ""))) {
                tab.performClick();
                Idle.until(() -> details.findViewById(id) != null && details.findViewById(id).isShown());
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return details.findViewById(id);
            }
        }
        throw new AssertionError("no tab " + title);
    }

    public static PullToRefreshExpandableListView pullList(View details) {
        return details.findViewById(AlertResIds.newsList);
    }

    /** Pulls the list down well past its header and lets go, as a finger does. */
    static void pull(PullToRefreshExpandableListView ptr) {
        long t = SystemClock.uptimeMillis();
        float x = ptr.getWidth() / 2f;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0, 0));
        for (int y = 20; y <= 600; y += 20) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 600, 0));
    }

    /** The NEWS list's articles as the adapter lists them, section by section. */
    static List<FeedNewsItem> articles(ExpandableListView news) {
        List<FeedNewsItem> out = new ArrayList<>();
        ExpandableListAdapter a = news.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                out.add((FeedNewsItem) a.getChild(g, c));
            }
        }
        return out;
    }

    /** Waits until the NEWS list has finished loading and holds at least n articles. */
    public static List<FeedNewsItem> awaitArticles(PullToRefreshExpandableListView ptr, int n) throws Exception {
        Idle.until(() -> !ptr.isRefreshing() && articles(ptr.getRefreshableView()).size() >= n);
        return articles(ptr.getRefreshableView());
    }

    static void assertNewestFirst(List<FeedNewsItem> items) {
        for (int i = 1; i < items.size(); i++) {
            Date before = items.get(i - 1).getNewsItem().getPubDate();
            Date after = items.get(i).getNewsItem().getPubDate();
            assertTrue("newest first at " + i + ": " + before + " then " + after, !after.after(before));
        }
    }

    public static int countTitled(List<FeedNewsItem> items, String part) {
        int n = 0;
        for (FeedNewsItem item : items) {
            if (item.getNewsItem().getTitle().contains(part)) {
                n++;
            }
        }
        return n;
    }

    static boolean readInDatabase(String url) {
        try (android.database.Cursor c = DatabaseProvider.getInstance().getDatabase()
                .rawQuery("select read from newsitem where url=?", new String[]{url})) {
            assertTrue("stored: " + url, c.moveToFirst());
            return c.getInt(0) != 0;
        }
    }
}
