package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.feed.AppProperties;
import app.ui.AlertResIds;
import app.ui.DiagnosticsFragment;
import app.ui.SettingsFragment;
import server.StandInServer;

/**
 * The settings screen from the watchlist's Settings button: its sections in order, the Dark theme
 * row switching the app to night mode (the activity is recreated in it and the choice is stored),
 * and the About section's Diagnostics row (shown when settings.showDiagnostics is on) opening the
 * diagnostics page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void sectionsThemeChangeAndDiagnostics() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        intent.putExtra("setProp.settings.showDiagnostics", "true");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        Idle.forMillis(500);

        SettingsFragment settings = SettingsScreens.open(activity);
        ExpandableListView list = settings.getView().findViewById(AlertResIds.settingsList);
        List<String> sections = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            sections.add(((TextView) list.getExpandableListAdapter().getGroupView(g, false, null, list)).getText().toString());
        }
        assertEquals("[Settings, Cloud Sync: Symbols, Feeds & Links, Theme, About StockSpy, Downloads]", sections.toString());

        // Dark: night mode for the app, the recreated activity runs in it, the choice is stored
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        SettingsScreens.tapRow(list, 2, "Dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("dark", AppProperties.getString("theme"));
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                recreated.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        // About > Show Diagnostics opens the diagnostics page
        Idle.forMillis(500);
        Fragment shown = recreated.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
        settings = shown instanceof SettingsFragment ? (SettingsFragment) shown : SettingsScreens.open(recreated);
        list = settings.getView().findViewById(AlertResIds.settingsList);
        // the Theme rows show the new choice
        assertTrue(((CheckedTextView) row(list, 2, "Dark")).isChecked());
        SettingsScreens.tapRow(list, 3, "Show Diagnostics");
        Idle.forMillis(300);
        Fragment diagnostics = recreated.getSupportFragmentManager().findFragmentById(AlertResIds.mainContainer);
        assertTrue(String.valueOf(diagnostics), diagnostics instanceof DiagnosticsFragment);
        assertEquals("Diagnostics", ((TextView) diagnostics.getView().findViewById(AlertResIds.titleText)).getText().toString());
        String html = Shadows.shadowOf((android.webkit.WebView) diagnostics.getView().findViewById(AlertResIds.diagnosticsWebView))
                .getLastLoadData().data;
        assertTrue(html, html.length() > 0 && !html.contains("\n"));
    }

    private static View row(ExpandableListView list, int g, String text) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int c = 0; c < a.getChildrenCount(g); c++) {
            View v = a.getChildView(g, c, false, null, list);
            if (text.equals(((TextView) v.findViewById(android.R.id.text1)).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
