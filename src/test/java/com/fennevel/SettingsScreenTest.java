/*
 * Each test starts the local StandInServer and launches MainActivity with LaunchIntents.withServer
 * plus any setProp.* extras it needs. It lets the main looper run through Idle, then opens the
 * settings fragment with SettingsScreens. Rows are addressed by group index and visible text:
 * group 0 is Settings, 2 is Theme, 3 is About and 4 is Downloads. Group 5, the Diagnostics
 * section, appears only when Settings.showDiagnosticsSection is on. Outcomes are read from the
 * app's static option getters, AppProperties, the fragment placed in mainContainer, and the view
 * intents recorded by Robolectric's ShadowApplication.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.chart.ui.SymbolCellView;
import app.feed.AppProperties;
import app.ui.AlertResIds;
import app.ui.DiagnosticsFragment;
import app.ui.FaqSupportFragment;
import app.ui.ResourceIds;
import app.ui.ScraperTestFragment;
import app.ui.SettingsFragment;
import app.ui.ViewIds;
import server.ScraperRoutes;
import server.StandInServer;

/**
 * The settings screen from the watchlist's Settings button: its sections in order, the Dark theme
 * row switching the app to night mode (the activity is recreated in it and the choice is stored),
 * and the About section's Diagnostics row (shown when settings.showDiagnostics is on) opening the
 * diagnostics page; the Settings rows switching the options the app reads, the About rows and
 * the Downloads rows opening their pages, and the Diagnostics section's scraper tester scraping
 * the stand-in's company page.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    /**
     * Runs with settings.showDiagnostics on, which adds a Show Diagnostics row to About but, as
     * the section list shows, no extra section. The controller is kept so the activity recreated
     * by the theme change can be fetched.
     */
    @Test
    public void sectionsThemeChangeAndDiagnostics() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        intent.putExtra("setProp.settings.showDiagnostics", "true");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Gives the launched activity's posted work half a second of looper time before the
        // settings screen is opened.
        Idle.forMillis(500);

        SettingsFragment settings = SettingsScreens.open(activity);
        ExpandableListView list = settings.getView().findViewById(AlertResIds.settingsList);
        List<String> sections = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Each group header is built with no view to reuse and read as a TextView, giving one
            // label per group in adapter order.
            sections.add(((TextView) list.getExpandableListAdapter().getGroupView(g, false, null, list)).getText().toString());
        }
        assertEquals("[Settings, Cloud Sync: Symbols, Feeds & Links, Theme, About StockSpy, Downloads]", sections.toString());

        // Dark: night mode for the app, the recreated activity runs in it, the choice is stored
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        // Group 2 is Theme, the third label in the section list asserted above.
        SettingsScreens.tapRow(list, 2, "Dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("dark", AppProperties.getString("theme"));
        // After the recreation the controller hands back the new activity instance, so
        // assertNotSame proves a recreate took place.
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits and drops the UI type
        // bits held in the same int.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                recreated.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        // About > Show Diagnostics opens the diagnostics page
        Idle.forMillis(500);
        // The recreated activity may or may not come back with the settings fragment restored in
        // fragmentContainer, so it is reused when present and opened again otherwise. The list is
        // looked up again because the old one belonged to the destroyed activity.
        Fragment shown = recreated.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
        settings = shown instanceof SettingsFragment ? (SettingsFragment) shown : SettingsScreens.open(recreated);
        list = settings.getView().findViewById(AlertResIds.settingsList);
        // the Theme rows show the new choice
        assertTrue(((CheckedTextView) row(list, 2, "Dark")).isChecked());
        // Group 3 is About; its Show Diagnostics row exists only because of the showDiagnostics
        // extra.
        SettingsScreens.tapRow(list, 3, "Show Diagnostics");
        Idle.forMillis(300);
        // Pages opened from settings go into mainContainer, a different container from the
        // fragmentContainer that holds the settings list.
        Fragment diagnostics = recreated.getSupportFragmentManager().findFragmentById(AlertResIds.mainContainer);
        assertTrue(String.valueOf(diagnostics), diagnostics instanceof DiagnosticsFragment);
        SettingsScreens.assertPageCoversList(recreated);
        assertEquals("Diagnostics", ((TextView) diagnostics.getView().findViewById(AlertResIds.titleText)).getText().toString());
        // getLastLoadData returns the HTML last passed to loadData; the page must be non-empty and
        // fit on one line.
        String html = Shadows.shadowOf((android.webkit.WebView) diagnostics.getView().findViewById(AlertResIds.diagnosticsWebView))
                .getLastLoadData().data;
        assertTrue(html, html.length() > 0 && !html.contains("\n"));
    }

    /**
     * Runs with no setProp extras, so each option starts from its default value.
     */
    @Test
    public void settingsRowsSwitchTheirOptions() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        Idle.forMillis(500);
        ExpandableListView list = SettingsScreens.open(activity).getView().findViewById(AlertResIds.settingsList);
        assertEquals("[Symbol Trade performance, Open News in System Browser, Use article Reader automatically, Show Links in Symbol Details]",
                SettingsScreens.rowTexts(list, 0).toString());

        // Trade performance: on by default; off, then on again with its hint
        assertTrue(((CheckedTextView) row(list, 0, "Symbol Trade performance")).isChecked());
        // Tapping a row toggles it: the first tap turns performance off and the second turns it
        // back on. Only the second tap's toast is checked.
        SettingsScreens.tapRow(list, 0, "Symbol Trade performance");
        assertFalse(SymbolCellView.shouldDisplayQuoteAndPerformance());
        assertFalse(((CheckedTextView) row(list, 0, "Symbol Trade performance")).isChecked());
        SettingsScreens.tapRow(list, 0, "Symbol Trade performance");
        assertTrue(SymbolCellView.shouldDisplayQuoteAndPerformance());
        assertEquals("Trade performance listed for each symbol that have recorded trades.", ShadowToast.getTextOfLatestToast());

        // The news options, off by default, switched on
        assertFalse(PhoneWebviewerFragment.shouldOpenInExternalBrowser());
        // Each news option flips from off to on with a single tap.
        SettingsScreens.tapRow(list, 0, "Open News in System Browser");
        assertTrue(PhoneWebviewerFragment.shouldOpenInExternalBrowser());
        assertFalse(PhoneWebviewerFragment.shouldUseReaderAutomatically());
        SettingsScreens.tapRow(list, 0, "Use article Reader automatically");
        assertTrue(PhoneWebviewerFragment.shouldUseReaderAutomatically());

        // Links in symbol details: the details screen gets a LINKS tab
        assertFalse(PortraitSymbolDetailsHelper.isLinksEnabled());
        SettingsScreens.tapRow(list, 0, "Show Links in Symbol Details");
        assertTrue(((CheckedTextView) row(list, 0, "Show Links in Symbol Details")).isChecked());
        // Leaves settings through the back stack before opening the details; the Idle step lets
        // the pop complete.
        activity.getSupportFragmentManager().popBackStack();
        Idle.forMillis(300);
        View details = NewsScreens.openDetails(activity, "AAPL");
        TabLayout tabs = details.findViewById(ResourceIds.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each TabLayout child is read as a TextView holding its tab title.
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertTrue(titles.toString(), titles.contains("LINKS"));
    }

    @Test
    public void aboutAndDownloadsRowsOpenTheirPages() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        Idle.forMillis(500);
        SettingsFragment settings = SettingsScreens.open(activity);
        ExpandableListView list = settings.getView().findViewById(AlertResIds.settingsList);
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedActivity removes the intent it returns, so this empty loop drains any
        // activity started during launch. Each later opened call then sees only the intent from
        // the tap just before it.
        while (app.getNextStartedActivity() != null) {
        }
        assertEquals("[StockSpy News & Info, Privacy Policy, FAQ & Support]", SettingsScreens.rowTexts(list, 3).toString());

        SettingsScreens.tapRow(list, 3, "StockSpy News & Info");
        assertEquals("https://links.example/info", opened(app));
        SettingsScreens.tapRow(list, 3, "Privacy Policy");
        assertEquals("https://app.example/privacy_policy.html", opened(app));
        // FAQ: the support page with this device's details, in a custom tab
        SettingsScreens.tapRow(list, 3, "FAQ & Support");
        // The FAQ address is kept so it can be compared with the URL the in-app page loads later.
        String faq = opened(app);
        assertTrue(faq, faq.startsWith("https://app.example/pages/faq.php?deviceType=Android&appVersion=1.0(120)&"));
        // The query must end with the launch count stored in AppProperties, followed by the OS
        // release and the device model joined by one space.
        assertTrue(faq, faq.endsWith("&launchCount=" + AppProperties.getString("launchCount")
                + "&osVersion=" + Build.VERSION.RELEASE + " " + Build.MODEL));
        // or, when the settings say so, in the app's own FAQ page, which its button closes
        AppProperties.setBoolean("Config.showFaqInternal", true);
        // With Config.showFaqInternal now set, the same row opens a fragment instead of firing a
        // view intent.
        SettingsScreens.tapRow(list, 3, "FAQ & Support");
        Idle.forMillis(300);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(AlertResIds.mainContainer);
        assertTrue(String.valueOf(page), page instanceof FaqSupportFragment);
        SettingsScreens.assertPageCoversList(activity);
        // The internal page must load exactly the address the custom tab was given.
        assertEquals(faq, Shadows.shadowOf((android.webkit.WebView) page.getView().findViewById(AlertResIds.faqWebView)).getLastLoadedUrl());
        TextView close = page.getView().findViewById(AlertResIds.helpButton);
        assertEquals("Close", close.getText().toString());
        // The Close label sits on the view with the helpButton id; after it is clicked,
        // mainContainer must hold no fragment.
        close.performClick();
        Idle.forMillis(300);
        assertNull(activity.getSupportFragmentManager().findFragmentById(AlertResIds.mainContainer));

        // Downloads: the app's other editions, each row opening its store page
        assertEquals("[QuoteWatch for iPhone, QuoteWatch for iPad, QuoteWatch for Mac, QuoteWatch for PC]",
                SettingsScreens.rowTexts(list, 4).toString());
        // Group 4 is Downloads; only the Mac row is tapped.
        SettingsScreens.tapRow(list, 4, "QuoteWatch for Mac");
        assertEquals("https://apps.example/us/app/quotewatch-mac?mt=12", opened(app));
    }

    @Test
    public void scraperTesterScrapesTheCompanyPage() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        // This extra adds the Diagnostics section as group 5, which the tap below relies on.
        intent.putExtra("setProp.Settings.showDiagnosticsSection", "true");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Idle.forMillis(500);
        ExpandableListView list = SettingsScreens.open(activity).getView().findViewById(AlertResIds.settingsList);
        // the sections are built as the screen opens; the other tests here see the default
        AppProperties.removeProperty("Settings.showDiagnosticsSection");
        // Group 5 is the Diagnostics section; this row opens ScraperTestFragment in mainContainer.
        SettingsScreens.tapRow(list, 5, "JsonObj Tester");
        Idle.forMillis(300);
        Fragment tester = activity.getSupportFragmentManager().findFragmentById(AlertResIds.mainContainer);
        assertTrue(String.valueOf(tester), tester instanceof ScraperTestFragment);
        SettingsScreens.assertPageCoversList(activity);
        View v = tester.getView();
        // the sample input is loaded
        assertTrue(((EditText) v.findViewById(ViewIds.input_field)).getText().toString().startsWith("<script>"));

        // A scraper for the symbol's latest sessions on the stand-in's page, run for AAPL
        ((EditText) v.findViewById(ViewIds.url_field)).setText("AAPL");
        ((EditText) v.findViewById(ViewIds.input_field)).setText("{\"name\": \"sessions\", \"templateText\": \"" + server
                + "/scrape/<SYMBOL>.html\", \"activeExchanges\": [], \"objectScraper\": {"
                + "\"finderType\": \"RegexFinder\", \"pattern\": \"<body>\", \"context\": \"list\", \"finders\": ["
                + "{\"finderType\": \"DelimitedFinder\", \"start\": \"<h2>Latest sessions</h2>\", \"end\": \"<ul>\"},"
                + "{\"finderType\": \"RegexFinder\", \"pattern\": \"<li>([^:<]*): ([^<]*)</li>\", \"context\": \"object\","
                + " \"handlers\": [{\"property\": \"date\", \"key\": \"1\"}]}]}}");
        // The JSON defines a scraper whose template URL has <SYMBOL> replaced by the url field's
        // AAPL, as the report's URL line shows. It cuts the text between the Latest sessions
        // heading and the next <ul>, matches each <li>label: value</li> entry, and maps key 1 of
        // each match to a date property.
        v.findViewById(ViewIds.run_button).performClick();
        // The fragment reports its result as a log entry under this tag, so the wait ends once the
        // first entry appears.
        Idle.until(() -> !ShadowLog.getLogsForTag("OscrapeTestFragement").isEmpty());
        String report = ShadowLog.getLogsForTag("OscrapeTestFragement").get(0).msg;
        assertTrue(report, report.startsWith("URL:" + server + "/scrape/AAPL.html\n\n[{date="));
        // Splitting on date= yields one more piece than there are occurrences: a report with two
        // sessions gives three pieces and a count of two. That count must equal
        // ScraperRoutes.SESSIONS.
        assertEquals(report, ScraperRoutes.SESSIONS, report.split("date=").length - 1);
    }

    /** The address of the page the app opened last (a view intent), once. */
    private static String opened(ShadowApplication app) {
        // Consumes the next recorded start; if nothing was started it is null, and the assertion
        // fails with the text null.
        Intent started = app.getNextStartedActivity();
        assertTrue(String.valueOf(started), started != null && Intent.ACTION_VIEW.equals(started.getAction()));
        // getDataString gives the intent's data URI as a string.
        return started.getDataString();
    }

    /**
     * Finds the child of group g whose text1 label equals text. Each child view is built fresh
     * from the adapter, so its checked state follows the current option values.
     */
    private static View row(ExpandableListView list, int g, String text) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int c = 0; c < a.getChildrenCount(g); c++) {
            View v = a.getChildView(g, c, false, null, list);
            if (text.equals(((TextView) v.findViewById(android.R.id.text1)).getText().toString())) {
                return v;
            }
        }
        // No child matched, so the test fails naming the missing row.
        throw new AssertionError("no row " + text);
    }
}
