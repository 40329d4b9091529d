package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DecimalFormat;
import java.time.Instant;
import java.util.List;

import app.core.IndexPath;
import app.data2.SortSettings;
import app.data2.PortfolioModel;
import app.data2.SortOrder;
import app.feed.Symbol;
import app.feed.SymbolGroup;
import app.feed.SymbolGroupManager;
import app.ui.AlertResIds;
import app.ui.ResourceIds;
import app.ui2.Trade;
import app.ui2.TradeLoader;
import server.StandInServer;

/**
 * A symbol's trades go with it when the watchlist moves it to another group, and that group's
 * header then shows the position's P&L: its change today and its gain at the current price.
 */
@RunWith(RobolectricTestRunner.class)
public class TradesMoveWithSymbolTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    /**
     * Set by each test before tap runs, because tap lays out the watchlist through it.
     */
    private MainActivity activity;

    @Test
    public void movingASymbolMovesItsTradesAndTheirPl() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // Held still, the served price and change stay the same through the test.
        StandInServer.get().setNow(Instant.now());
        // The finally clears the held time even when an assertion throws, so it does not carry
        // over past this test.
        try {
            moveAaplWithItsTrade(server);
        } finally {
            StandInServer.get().setNow(null);
        }
    }

    @Test
    public void answeringNoToTheMergeKeepsTheSymbolInItsGroup() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class,
                LaunchIntents.withServer("http://127.0.0.1:" + StandInServer.start())).setup().get();
        // Called only for its wait: it returns once Default Group lists AAPL with a price, so the
        // groups are loaded before the loop reads them.
        row(activity.findViewById(AlertResIds.symbolList), "Default Group", "AAPL");
        // If either name is missing, its variable stays null and the calls below fail.
        SymbolGroup from = null, to = null;
        for (Object g : SymbolGroupManager.getInstance().getGroups()) {
            if (((SymbolGroup) g).getName().equals("Default Group")) from = (SymbolGroup) g;
            if (((SymbolGroup) g).getName().equals("Index ETFs")) to = (SymbolGroup) g;
        }
        // Index ETFs already holds AAPL, so moving Default Group's AAPL there asks to merge.
        int item = from.indexOfSymbol("AAPL");
        // The same Symbol object goes in at the top of Index ETFs, so the later move finds AAPL
        // already there.
        to.insertSymbol(from.getSymbolAt(item), 0);
        PortfolioModel model = new PortfolioModel();
        model.setSortSettings(new SortSettings() {
            public SortOrder getSortOrder() { return SortOrder.NoSort; }
            public boolean isReady() { return false; }
        });
        model.rebuildSections();
        // Paths are (row, section). For example, if AAPL is row 0 of Default Group, the move goes
        // from (0, Default Group's section) to row 1 of Index ETFs' section. The completion
        // callback is ignored.
        model.moveTrade(new IndexPath(item, model.indexOfGroup(from)),
                new IndexPath(1, model.indexOfGroup(to)), path -> { });
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The latest alert dialog is taken to be the merge prompt; its negative button is No.
        AlertDialog merge = ShadowAlertDialog.getLatestAlertDialog();
        merge.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue("AAPL still in Default Group", from.containsSymbol("AAPL"));
    }

    private void moveAaplWithItsTrade(String server) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        ExpandableListView list = activity.findViewById(AlertResIds.symbolList);
        long aaplRow = row(list, "Default Group", "AAPL");
        assertTrue("AAPL in Default Group", aaplRow != -1);
        // This Symbol is kept so that the expected P&L below uses its live price and change.
        Symbol aapl = (Symbol) list.getExpandableListAdapter().getChild(
                ExpandableListView.getPackedPositionGroup(aaplRow), ExpandableListView.getPackedPositionChild(aaplRow));

        // Buy 10 AAPL at 100 on its TRADES tab, then back to the watchlist.
        tap(list, aaplRow);
        View details = NewsScreens.details(activity, ResourceIds.tabLayout);
        // The month is counted from 0, so this is a buy of 10 at 100 on 2 January 2024.
        TradeScreens.buy(activity, TradeScreens.tradesPage(details), "10", "100", 2024, 0, 2);
        details.findViewById(ResourceIds.backButton).performClick();
        Idle.forMillis(300);

        // Edit mode: select AAPL, move it to Index ETFs through the group chooser.
        SymbolListFragment watchlist = (SymbolListFragment) activity.getSupportFragmentManager()
                .findFragmentById(AlertResIds.masterContainer);
        watchlist.getView().findViewById(AlertResIds.editButton).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        WatchlistScreens.layout(activity);
        list = watchlist.getView().findViewById(AlertResIds.symbolList);
        tap(list, row(list, "Default Group", "AAPL"));
        WatchlistScreens.moveToGroup(activity, "Index ETFs");
        // A one-element array lets the lambda pass the position out, since lambdas can capture
        // only effectively final locals.
        long[] moved = {-1};
        Idle.until(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.masterContainer);
            // While the fragment is being replaced or has no view yet, the wait keeps polling
            // instead of failing.
            if (!(f instanceof SymbolListFragment) || f.getView() == null) return false;
            moved[0] = find(f.getView().findViewById(AlertResIds.symbolList), "Index ETFs", "AAPL");
            return moved[0] != -1;
        });
        assertTrue("AAPL in Index ETFs", moved[0] != -1);

        // The stored trade now belongs to Index ETFs.
        List<Trade> stored = TradeLoader.getInstance().readAllTrades();
        assertEquals(1, stored.size());
        assertEquals("Index ETFs", stored.get(0).getGroup().getName());

        // Index ETFs' header shows the position's P&L; Default Group's shows none.
        watchlist = (SymbolListFragment) activity.getSupportFragmentManager().findFragmentById(AlertResIds.masterContainer);
        list = watchlist.getView().findViewById(AlertResIds.symbolList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View etfs = null, defaults = null;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            String name = ((SymbolGroup) adapter.getGroup(g)).getName();
            // A null convertView makes the adapter build a fresh header view to inspect.
            if (name.equals("Index ETFs")) etfs = adapter.getGroupView(g, true, null, list);
            if (name.equals("Default Group")) defaults = adapter.getGroupView(g, true, null, list);
        }
        assertEquals(View.VISIBLE, etfs.findViewById(AlertResIds.groupDetailsRow).getVisibility());
        assertEquals(View.GONE, defaults.findViewById(AlertResIds.groupDetailsRow).getVisibility());
        DecimalFormat amount = new DecimalFormat("#,###.##");
        // Worked example: a change of 1.5 gives 15, which formats as "15", so the expected prefix
        // is "+15 (". A negative value carries its own minus sign from format.
        double today = 10 * aapl.getChange();
        String changeText = ((TextView) etfs.findViewById(AlertResIds.groupChangePercent)).getText().toString();
        assertTrue(changeText, changeText.startsWith((today > 0 ? "+" : "") + amount.format(today) + " ("));
        // Amounts over 1,000 are shown without cents.
        double gain = 10 * aapl.getPrice() - 1000;
        assertEquals(new DecimalFormat(Math.abs(gain) > 1000 ? "#,###" : "#,###.##").format(gain),
                ((TextView) etfs.findViewById(AlertResIds.groupTotalChange)).getText().toString());
    }

    /** The packed position of symbol in the named group, waiting until its price is in; or -1. */
    private long row(ExpandableListView list, String groupName, String code) throws Exception {
        // After the wait, find runs again to return the position, which is still -1 if the wait
        // gave up.
        Idle.until(() -> find(list, groupName, code) != -1);
        return find(list, groupName, code);
    }

    private static long find(ExpandableListView list, String groupName, String code) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // The null check covers a list whose adapter is not set yet.
        for (int g = 0; a != null && g < a.getGroupCount(); g++) {
            if (!groupName.equals(((SymbolGroup) a.getGroup(g)).getName())) continue;
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                Symbol s = (Symbol) a.getChild(g, c);
                // A row counts only once its price is above 0, so callers wait for quotes as well
                // as rows.
                if (s != null && code.equals(s.getSymbolCode()) && s.getPrice() > 0) {
                    return ExpandableListView.getPackedPositionForChild(g, c);
                }
            }
        }
        return -1;
    }

    private void tap(ExpandableListView list, long packed) {
        int g = ExpandableListView.getPackedPositionGroup(packed);
        int c = ExpandableListView.getPackedPositionChild(packed);
        // The group is expanded and laid out so the child row exists as an attached view.
        list.expandGroup(g);
        WatchlistScreens.layout(activity);
        // The flat position minus the first visible position gives the row's index among the
        // list's attached children.
        int flat = list.getFlatListPosition(packed);
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat,
                list.getExpandableListAdapter().getChildId(g, c));
        // Idling the main looper runs the work the click posted before the caller checks anything.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
