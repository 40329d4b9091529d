package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fennevel.ssgen.commonobjc.cacharts.SymbolDetailsHeaderChart;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.material.tabs.TabLayout;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.JsonConverter;
import app.core.StringLoader;
import app.chart.ChartContainer;
import app.chart.SymbolDetailsHeaderChart2;
import app.feed.AppProperties;
import app.feed.BarRange;
import app.feed.CompactNumberFormatter;
import app.feed.SelectionHolder;
import app.feed.StatHolder;
import app.feed.Symbol;
import app.ui.AlertResIds;
import app.ui.ResourceIds;
import app.ui.ViewIds;
import chart.ChartController;
import server.StandInServer;

/**
 * The symbol details screen, reached by tapping AAPL in the watchlist: the header chart holds the
 * latest session's intraday points, STATS lists the stats the bundled mapping builds from the
 * stand-in server's answers, NOTES keeps a typed note for the next visit, rotating shows the
 * landscape chart tabs, and leaving the screen stops the
 * header's refresh timers. Also: the NOTES and TRADES tabs carry a dot while the symbol has notes
 * or trades, the fullscreen-chart tip shows once, the header's quote timer brings the server's new
 * price, tapping the header chart turns to the large chart of the symbol's bars, and the landscape
 * news toggle shows and hides the news and keeps the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolDetailsJobsTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    @Test
    public void theHeaderChartHoldsTheLatestSessionsPoints() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // Held still, the server's bars are the same for the app and for the check below.
        StandInServer.get().setNow(Instant.now());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
            View details = NewsScreens.openDetails(activity, "AAPL");
            SymbolDetailsHeaderChart header = details.findViewById(ViewIds.headerChart);
            SymbolDetailsHeaderChart2 prices = header.getPriceChart();
            Idle.until(() -> prices.size() > 0 && prices.getMarketOpen() != null);

            // The server's 5-minute bars (as the intraday chart asks for them), newest first, and
            // those of its latest session.
            Map answer = (Map) JsonConverter.deserialize(StringLoader.loadStringWithSslDebug(
                    server + "/ohlc/AAPL/range/min?multiplier=5&incsyn=false&barlimit=500"));
            List<Map> bars = new ArrayList<>((List<Map>) answer.get("bars"));
            Collections.reverse(bars);
            ZoneId ny = ZoneId.of("America/New_York");
            LocalDate session = Instant.ofEpochSecond(((Number) bars.get(0).get("t")).longValue()).atZone(ny).toLocalDate();
            List<Double> expected = new ArrayList<>();
            for (Map bar : bars) {
                if (Instant.ofEpochSecond(((Number) bar.get("t")).longValue()).atZone(ny).toLocalDate().equals(session)) {
                    expected.add(((Number) bar.get("c")).doubleValue());
                }
            }
            assertEquals(session.atTime(9, 30).atZone(ny).toInstant(), prices.getMarketOpen().toInstant());
            List<Double> shown = new ArrayList<>();
            for (int i = 0; i < prices.size() && !prices.getAdjustedPriceBars().get(i).getDate().before(prices.getMarketOpen()); i++) {
                shown.add(prices.valueAt(i));
            }
            assertEquals(expected, shown);
        } finally {
            StandInServer.get().setNow(null);
        }
    }

    @Test
    public void statsTabListsStatsComputedFromTheServersData() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        View details = NewsScreens.openDetails(activity, "AAPL");
        ViewPager pager = details.findViewById(ResourceIds.pager);
        pager.setCurrentItem(tabIndex(pager, "STATS"));

        ExpandableListView[] list = {null};
        Idle.until(() -> {
            list[0] = details.findViewById(AlertResIds.infoList);
            return list[0] != null && list[0].getExpandableListAdapter() != null
                    && list[0].getExpandableListAdapter().getGroupCount() > 0
                    && "Overview".equals(list[0].getExpandableListAdapter().getGroup(0))
                    && list[0].getExpandableListAdapter().getChildrenCount(0) > 0;
        });
        Map<String, Map<String, String>> shown = new LinkedHashMap<>();
        ExpandableListAdapter a = list[0].getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            Map<String, String> rows = new LinkedHashMap<>();
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                StatHolder stat = (StatHolder) a.getChild(g, c);
                rows.put(stat.getName(), stat.getValue());
            }
            shown.put((String) a.getGroup(g), rows);
        }
        assertEquals(List.of("Overview", "Trading", "Price History"), new ArrayList<>(shown.keySet()));

        Map quote = serverQuote(server);
        Map stats = (Map) JsonConverter.deserialize(StringLoader.loadStringWithSslDebug(server + "/stats/AAPL"));
        CompactNumberFormatter compact = new CompactNumberFormatter();
        assertEquals("Apple Inc.", shown.get("Overview").get("Name"));
        assertEquals("NASDAQ", shown.get("Overview").get("Exchange"));
        assertEquals("https://www.apple.com", shown.get("Overview").get("Website"));
        assertEquals(compact.formatCompact(((Number) quote.get("prev_c")).doubleValue()), shown.get("Trading").get("Prev Close"));
        assertEquals(compact.formatCompact(((Number) quote.get("l")).doubleValue()) + " - "
                + compact.formatCompact(((Number) quote.get("h")).doubleValue()), shown.get("Trading").get("Day Range"));
        assertEquals(compact.formatCompact(((Number) quote.get("v")).doubleValue()), shown.get("Trading").get("Volume"));
        assertEquals(compact.formatCompact(((Number) stats.get("yearLow")).doubleValue()) + " - "
                + compact.formatCompact(((Number) stats.get("yearHigh")).doubleValue()), shown.get("Price History").get("52wk Range"));
        // The change is a fraction the mapping's "chgpct" shows as a signed percent.
        double change = ((Number) stats.get("yearChange")).doubleValue() * 100;
        assertEquals(String.format("%+.3g%%", change), shown.get("Price History").get("Chg 52wk"));
    }

    @Test
    public void aNoteTypedInTheNotesTabIsThereAfterReopening() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        View details = NewsScreens.openDetails(activity, "AAPL");
        ViewPager pager = details.findViewById(ResourceIds.pager);
        pager.setCurrentItem(tabIndex(pager, "NOTES"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        EditText notes = details.findViewById(AlertResIds.notesInput);
        assertNotNull("notes field on the NOTES page", notes);
        notes.setText("Earnings on Thursday");
        // The tab saves once typing has stopped for 5 s.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Symbol aapl = activity.getSelectedSymbol();
        Idle.until(() -> "Earnings on Thursday".equals(aapl.loadNotes()));

        details.findViewById(ResourceIds.backButton).performClick();
        Idle.until(() -> !(activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer) instanceof SymbolDetailsFragment));

        View reopened = NewsScreens.openDetails(activity, "AAPL");
        ViewPager pager2 = reopened.findViewById(ResourceIds.pager);
        pager2.setCurrentItem(tabIndex(pager2, "NOTES"));
        EditText[] field = {null};
        Idle.until(() -> {
            field[0] = reopened.findViewById(AlertResIds.notesInput);
            return field[0] != null && "Earnings on Thursday".equals(field[0].getText().toString());
        });
        assertEquals("Earnings on Thursday", field[0].getText().toString());
    }

    @Test
    public void rotatingToLandscapeShowsTheChartTabs() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup();
        NewsScreens.openDetails(controller.get(), "AAPL");

        turnToLandscape(controller);
        MainActivity activity = controller.get();

        View details = NewsScreens.details(activity, AlertResIds.periodTabs);
        TabLayout ranges = details.findViewById(AlertResIds.periodTabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ranges.getTabCount(); i++) {
            names.add(((TextView) ranges.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("5min", "30min", "Days", "Weeks", "Months"), names);
        assertNotNull("the landscape chart", details.findViewById(AlertResIds.periodChart));
        assertEquals(null, details.findViewById(ResourceIds.pager));
    }

    @Test
    public void theNotesAndTradesTabsShowADotWhileTheSymbolHasNotesOrTrades() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        View details = NewsScreens.openDetails(activity, "AAPL");
        TabLayout tabs = details.findViewById(ResourceIds.tabLayout);
        TextView notesTab = (TextView) tabs.getChildAt(tabIndex(details.findViewById(ResourceIds.pager), "NOTES"));
        TextView tradesTab = (TextView) tabs.getChildAt(tabs.getTabCount() - 1);
        // Past the trades check, 100 ms after the screen is made: AAPL has none yet.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("TRADES", tradesTab.getText().toString());

        EditText notes = NewsScreens.selectTab(details, "NOTES", AlertResIds.notesInput);
        notes.setText("Split next week");
        // The tab looks at the text once typing has stopped for 500 ms.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Idle.until(() -> "NOTES\u2022".equals(notesTab.getText().toString()));
        assertEquals("NOTES\u2022", notesTab.getText().toString());
        notes.setText("");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Idle.until(() -> "NOTES".equals(notesTab.getText().toString()));
        assertEquals("NOTES", notesTab.getText().toString());

        TradeScreens.buy(activity, TradeScreens.tradesPage(details), "10", "150", 2024, 0, 10);
        Idle.until(() -> "TRADES\u2022".equals(tradesTab.getText().toString()));
        assertEquals("TRADES\u2022", tradesTab.getText().toString());
    }

    @Test
    public void theFullscreenChartTipShowsOnceAndATouchHidesIt() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // As on a fresh install (other tests of this class may have had the tip).
        AppProperties.setBoolean("shownFullscreenChartTip2", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        View details = NewsScreens.openDetails(activity, "AAPL");
        // The tip comes 700 ms after the screen is made.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ShowcaseView tip = tip(activity);
        assertEquals(List.of("Tip: Fullscreen Charts", "Tap the chart to expand fullscreen"), texts(tip));

        long t = SystemClock.uptimeMillis();
        tip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(null, tip(activity));

        details.findViewById(ResourceIds.backButton).performClick();
        Idle.until(() -> !(activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer) instanceof SymbolDetailsFragment));
        NewsScreens.openDetails(activity, "AAPL");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(null, tip(activity));
    }

    /** The tip laid over the activity's window, if any. */
    private static ShowcaseView tip(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowcaseView) {
                return (ShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** The tip's title and text. */
    private static List<String> texts(ShowcaseView tip) {
        ViewGroup lines = (ViewGroup) tip.getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int j = 0; j < lines.getChildCount(); j++) {
            texts.add(((TextView) lines.getChildAt(j)).getText().toString());
        }
        return texts;
    }

    @Test
    public void theHeadersQuoteTimerBringsTheServersNewPrice() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // 10:00 New York time on the next weekday: the session is open at the server's clock, its
        // price moves as the clock does, and its quotes are newer than those the earlier tests of
        // this process left on AAPL at the machine's hour (the app keeps a newer quote's price).
        LocalDate day = LocalDate.now(NEW_YORK).plusDays(1);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.plusDays(1);
        }
        Instant open = day.atTime(10, 0).atZone(NEW_YORK).toInstant();
        StandInServer.get().setNow(open);
        try {
            Intent intent = LaunchIntents.withServer(server);
            // Whatever the hour by the machine's clock, the header refreshes and the quote is fetched.
            intent.putExtra("setProp.IntradayChart.onlyRefreshDuringTrading", "false");
            intent.putExtra("setProp.SSApiQuoteSync.alwaysUpdate", "true");
            // No price stream: the header's own refresh brings the new price.
            intent.putExtra("setProp.sswsStreamEnabled", "false");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            View details = NewsScreens.openDetails(activity, "AAPL", true);
            TextView price = details.findViewById(ViewIds.priceText);
            double before = serverPrice(server);
            Idle.until(() -> Math.abs(shownPrice(price) - before) < 0.011);
            assertEquals(before, shownPrice(price), 0.011);

            // Nor the watchlist's refresh, paused as while the list is leaving the screen.
            StockSpyApp.getInstance().getSettings().setEnabled(false);
            StandInServer.get().setNow(open.plus(Duration.ofMinutes(90)));
            double after = serverPrice(server);
            assertTrue("the price moved", Math.abs(after - before) > 0.011);
            Idle.until(() -> Math.abs(shownPrice(price) - after) < 0.011);
            assertEquals(after, shownPrice(price), 0.011);
        } finally {
            StandInServer.get().setNow(null);
        }
    }

    /** AAPL's quote as the server gives it now. */
    private static Map serverQuote(String server) throws Exception {
        return ((List<Map>) JsonConverter.deserialize(
                StringLoader.loadStringWithSslDebug(server + "/psquotecache?symbols=AAPL"))).get(0);
    }

    private static double serverPrice(String server) throws Exception {
        return ((Number) serverQuote(server).get("c")).doubleValue();
    }

    private static double shownPrice(TextView price) {
        String text = price.getText().toString().replaceAll("[^0-9.]", "");
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    @Test
    public void theLandscapeNewsToggleShowsAndHidesTheNewsAndKeepsTheChoice() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        AppProperties.setBoolean("LandscapePhoneSymbolDetailsHelper.newsVisible", false);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup();
        NewsScreens.openDetails(controller.get(), "AAPL");
        turnToLandscape(controller);

        View details = NewsScreens.details(controller.get(), ViewIds.newsToggleButton);
        Button toggle = details.findViewById(ViewIds.newsToggleButton);
        PullToRefreshExpandableListView news = NewsScreens.pullList(details);
        assertEquals("Show News", toggle.getText().toString());
        assertEquals(View.GONE, news.getVisibility());

        toggle.performClick();
        assertEquals("Hide News", toggle.getText().toString());
        assertEquals(View.VISIBLE, news.getVisibility());

        // Shown news stays shown when the landscape details are made again.
        controller.recreate();
        View again = NewsScreens.details(controller.get(), ViewIds.newsToggleButton);
        Button toggle2 = again.findViewById(ViewIds.newsToggleButton);
        assertEquals("Hide News", toggle2.getText().toString());
        assertEquals(View.VISIBLE, NewsScreens.pullList(again).getVisibility());

        toggle2.performClick();
        assertEquals("Show News", toggle2.getText().toString());
        assertEquals(View.GONE, NewsScreens.pullList(again).getVisibility());
    }

    @Test
    public void tappingTheHeaderChartTurnsToTheLargeChartOfTheSymbolsBars() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // Held still, the server's bars are the same for the app and for the check below.
        StandInServer.get().setNow(Instant.now());
        try {
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup();
            // The selected symbol is the process's and outlives a test, while the bars an earlier
            // test's load had still to hand to the main thread went with that test. As after a new
            // start, AAPL is not the selected one when tapped, so opening it loads its bars anew.
            ExpandableListView list = controller.get().findViewById(AlertResIds.symbolList);
            long row = NewsScreens.rowOf(list, "AAPL");
            SelectionHolder.getInstance().setSelectedSymbol(null);
            NewsScreens.tap(list, row);
            View details = NewsScreens.details(controller.get(), ResourceIds.tabLayout);
            details.findViewById(ViewIds.headerChart).performClick();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());

            // The turn the request asks of the device.
            turnToLandscape(controller);
            ChartContainer chart = NewsScreens.details(controller.get(), AlertResIds.periodChart).findViewById(AlertResIds.periodChart);
            ChartController source = controller.get().getSymbolSource();
            assertEquals(source, chart.getChartController());
            assertEquals(BarRange.BarRangeDay, source.getBarRange());

            // The server's daily bars, newest first as the chart holds them.
            List<Map> bars = (List<Map>) ((Map) JsonConverter.deserialize(StringLoader.loadStringWithSslDebug(
                    server + "/ohlc/AAPL/range/day?incsyn=false"))).get("bars");
            Idle.until(() -> source.getPriceBars() != null && source.getPriceBars().getBarCount() == bars.size());
            assertEquals("AAPL", source.getSymbol().getSymbolCode());
            assertNotNull("the large chart's bars", source.getPriceBars());
            assertEquals(bars.size(), source.getPriceBars().getBarCount());
            assertEquals(((Number) bars.get(bars.size() - 1).get("c")).doubleValue(), source.getPriceBars().getBar(0).getClose(), 1e-9);
        } finally {
            StandInServer.get().setNow(null);
        }
    }

    @Test
    public void leavingTheDetailsStopsTheHeadersChartTimers() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        // Both chart-refresh settings on, as the server may set them: each starts a timer.
        intent.putExtra("setProp.symbolDetails.chartRefresh.v2", "true");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Timers of screens the other tests of this class left open are not this screen's.
        Set<Thread> before = chartTimers();
        View details = NewsScreens.openDetails(activity, "AAPL");
        Set<Thread> started = new HashSet<>();
        Idle.until(() -> {
            started.addAll(chartTimers());
            started.removeAll(before);
            return !started.isEmpty();
        });
        assertFalse("the header's chart timer runs", started.isEmpty());

        details.findViewById(ResourceIds.backButton).performClick();
        Idle.until(() -> started.stream().noneMatch(Thread::isAlive));
        for (Thread t : started) {
            assertFalse(t.getName() + " stopped", t.isAlive());
        }
    }

    /** Turns the device to landscape: the activity is made again in the landscape configuration. */
    private static void turnToLandscape(ActivityController<MainActivity> controller) {
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
    }

    /** The live threads of the header's chart timers. */
    private static Set<Thread> chartTimers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && (t.getName().startsWith("refreshChart.")
                    || t.getName().equals("IntradayChartViewController.refreshChart"))) {
                timers.add(t);
            }
        }
        return timers;
    }

    private static int tabIndex(ViewPager pager, String title) {
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) {
                return i;
            }
        }
        throw new AssertionError("no tab " + title);
    }
}
