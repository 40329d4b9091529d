package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.ui.AlertResIds;
import app.ui.SettingsFragment;

/** The settings screens as the tests reach them: opened from the watchlist, rows tapped by their text, the dialogs they answer with. */
final class SettingsScreens {
    private SettingsScreens() {
    }

    /** Taps the watchlist's settings button and returns the settings screen. */
    static SettingsFragment open(MainActivity activity) throws InterruptedException {
        activity.findViewById(AlertResIds.addSymbolButton).performClick();
        Idle.forMillis(300);
        Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
        assertTrue(String.valueOf(f), f instanceof SettingsFragment);
        return (SettingsFragment) f;
    }

    /** The texts of the section's rows, in order. */
    static List<String> rowTexts(ExpandableListView list, int g) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int c = 0; c < a.getChildrenCount(g); c++) {
            out.add(((TextView) a.getChildView(g, c, false, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return out;
    }

    /** Taps the section's row with the text. */
    static void tapRow(ExpandableListView list, int g, String text) {
        int c = rowTexts(list, g).indexOf(text);
        assertTrue(text + " in " + rowTexts(list, g), c >= 0);
        list.expandGroup(g);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
        View row = list.getExpandableListAdapter().getChildView(g, c, false, null, list);
        list.performItemClick(row, flat, list.getExpandableListAdapter().getChildId(g, c));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The page open over the settings list (in its mainContainer), on a phone's screen, is the
     * only thing seen and touched: as large as its container, opaque, and a tap on the list's
     * first row goes to the page, not to the row.
     */
    static void assertPageCoversList(MainActivity activity) {
        WatchlistScreens.layout(activity);
        View page = activity.getSupportFragmentManager().findFragmentById(AlertResIds.mainContainer).getView();
        assertEquals(((View) page.getParent()).getHeight(), page.getHeight());
        assertTrue(String.valueOf(page.getBackground()), page.getBackground() instanceof ColorDrawable
                && Color.alpha(((ColorDrawable) page.getBackground()).getColor()) == 255);
        ExpandableListView list = activity.findViewById(AlertResIds.settingsList);
        boolean[] reached = {false};
        list.setOnTouchListener((v, e) -> reached[0] = true);
        int[] row = new int[2];
        list.getChildAt(0).getLocationInWindow(row);
        HeatmapTiles.tap(activity.getWindow().getDecorView(), row[0] + 20, row[1] + 20);
        list.setOnTouchListener(null);
        assertFalse("a tap on the settings row reached it", reached[0]);
    }

    /** The latest shown dialog with that title, or null. */
    static Dialog dialogTitled(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && d.isShowing()
                    && title.equals(String.valueOf(((ShadowAlertDialog) Shadows.shadowOf((AlertDialog) d)).getTitle()))) {
                return d;
            }
        }
        return null;
    }
}
