package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.chart.ui.SymbolCellView;
import app.feed.Symbol;
import app.feed.SymbolGroup;
import app.ui.AlertResIds;

/** The watchlist as the tests read it: its fragment, the prices its rows draw and the closes they should show. */
public final class WatchlistScreens {
    private WatchlistScreens() {
    }

    /** The watchlist fragment, or null while another screen stands in its place. */
    public static SymbolListFragment listFragment(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.masterContainer);
        return f instanceof SymbolListFragment ? (SymbolListFragment) f : null;
    }

    /** "group/symbol" to the price text each row draws, in list order. */
    public static Map<String, String> prices(MainActivity activity) {
        Map<String, String> out = new LinkedHashMap<>();
        SymbolListFragment list = listFragment(activity);
        if (list == null || list.getView() == null) return out;
        ExpandableListView listView = list.getView().findViewById(AlertResIds.symbolList);
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            String name = ((SymbolGroup) adapter.getGroup(g)).getName();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                SymbolCellView cell = (SymbolCellView) adapter.getChildView(g, c, false, null, listView);
                Symbol symbol = cell.getPainter().getSymbol();
                out.put(name + "/" + symbol.getSymbolCode(), symbol.getPriceText());
            }
        }
        return out;
    }

    /** The last close in the stand-in server's data file for symbol, as the quote gives it. */
    public static String lastClose(String symbol) throws IOException {
        List<String> lines = Files.readAllLines(new File("stubs/server/data/bars/" + symbol + ".csv").toPath(),
                StandardCharsets.UTF_8);
        String last = lines.get(lines.size() - 1).trim();
        return String.format(Locale.US, "%.2f", Double.parseDouble(last.split(",")[4]));
    }

    /** Taps edit mode's move button and picks the group in the group chooser it opens. */
    public static void moveToGroup(MainActivity activity, String group) {
        Button move = listFragment(activity).getView().findViewById(AlertResIds.sortButton);
        assertEquals("Move", move.getText().toString());
        move.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Fragment chooser = activity.getSupportFragmentManager().findFragmentById(AlertResIds.masterContainer);
        assertTrue(chooser instanceof GroupChooserFragment);
        layout(activity);
        ListView groups = chooser.getView().findViewById(AlertResIds.group_list);
        int target = -1;
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            if (group.equals(((SymbolGroup) groups.getAdapter().getItem(i)).getName())) target = i;
        }
        assertTrue(group + " in the chooser", target >= 0);
        groups.performItemClick(groups.getChildAt(target), target, target);
    }

    /** Measures and lays out the window at a phone's 1080x1920, so rows and tiles have places to tap. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }
}
