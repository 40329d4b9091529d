package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.android.material.tabs.TabLayout;

import com.fennevel.Idle;
import com.fennevel.LaunchIntents;
import com.fennevel.MainActivity;
import com.fennevel.NewsScreens;
import com.fennevel.SymbolListFragment;
import com.fennevel.ssgen.commonobjc.cacharts.CAPhoneLandscapeChartsCompositionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import app.chart.CandleLayer;
import app.chart.ChartMath;
import app.chart.PriceChart;
import app.chart.VolumeChartLayer;
import app.feed.PriceBar;
import app.feed.PriceBars;
import chart.ChartController;
import server.StandInServer;

/**
 * On a large screen MainActivity puts the chart pane (ChartPeriodFragment) beside the watchlist,
 * and the pane draws the chart stack of the selected symbol from the stand-in server's bars.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
public class TabletChartPaneTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    private ActivityController<MainActivity> screen;

    private MainActivity start(String server) {
        Intent intent = LaunchIntents.withServer(server);
        // The chart's second loader stays on the stand-in too.
        intent.putExtra("setProp.YahooFinanceV7PriceBarsLoader.urlPattern", server + "/nochart/%s?%s%s&%s");
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return screen.get();
    }

    /**
     * The app's background work goes on after a test; a tablet screen left open runs its layout
     * passes (and their keyboard check) on the main looper while the next test's application is
     * still being made, where Robolectric has no application to answer them.
     */
    @After
    public void closeScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private static Bitmap draw(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Rect onScreen(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    @Test
    public void listAndChartPaneStandSideBySide() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = start(server);
        Idle.forMillis(500);

        assertTrue(ViewUtils.hasSecondaryPane(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(AlertResIds.masterContainer) instanceof SymbolListFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(AlertResIds.detailContainer) instanceof ChartPeriodFragment);
        View list = activity.findViewById(AlertResIds.symbolList);
        View chart = activity.findViewById(AlertResIds.periodChart);
        assertNotNull(list);
        assertTrue(chart instanceof CAPhoneLandscapeChartsCompositionView);
        Rect l = onScreen(list);
        Rect c = onScreen(chart);
        assertTrue("list " + l + " left of chart " + c, l.width() > 0 && c.width() > 0 && l.right <= c.left);
        assertTrue("list " + l + " beside chart " + c, l.top < c.bottom && c.top < l.bottom);
        // The pane draws before any symbol is loaded into it.
        draw(activity);
    }

    @Test
    public void chartPaneDrawsTheSelectedSymbolsBars() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // The server's clock on the latest Saturday: its bars end with the data file's last row.
        LocalDate saturday = LocalDate.now(NEW_YORK).with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY));
        StandInServer.get().setNow(ZonedDateTime.of(saturday, LocalTime.NOON, NEW_YORK).toInstant());
        try {
            drawsBars(start(server));
        } finally {
            StandInServer.get().setNow(null);
        }
    }

    private void drawsBars(MainActivity activity) throws Exception {
        ExpandableListView list = activity.findViewById(AlertResIds.symbolList);
        NewsScreens.tap(list, NewsScreens.rowOf(list, "AAPL"));
        Idle.forMillis(300);
        assertEquals("AAPL", activity.getSelectedSymbol().getSymbolCode());

        // The tap loads the symbol's bars into the pane, at the source's range (daily here).
        ChartController source = activity.getSymbolSource();
        List<String> lines = Files.readAllLines(new File("stubs/server/data/bars/AAPL.csv").toPath());
        int rows = lines.size() - 1;
        Idle.until(() -> source.getPriceBars() != null && source.getPriceBars().getBarCount() == rows);
        assertEquals(app.feed.BarRange.BarRangeDay, source.getBarRange());
        PriceBars bars = source.getPriceBars();
        assertEquals(rows, bars.getBarCount());
        String[] newest = lines.get(rows).split(",");
        assertEquals(Double.parseDouble(newest[4]), bars.getBar(0).getClose(), 1e-9);
        Idle.forMillis(300);

        Bitmap screen = draw(activity);
        CAPhoneLandscapeChartsCompositionView chart = activity.findViewById(AlertResIds.periodChart);
        PriceChart price = chart.getPriceChart().getCandleLayer();
        CandleLayer candles = price.getCandles();
        Rect at = onScreen(candles);
        float barWidth = source.getChartScale().getScaledValue();
        float offset = source.getChartScale().getOffset();
        int up = activity.getResources().getColor(ChartColors.upBody);
        int down = activity.getResources().getColor(ChartColors.downBody);
        // The newest bars, right to left: each candle body spans open to close, coloured by its
        // direction.
        for (int k = 0; k < 8; k++) {
            PriceBar bar = bars.getBar(k);
            int x = at.left + (int) (ChartMath.computeStartPosition(candles.getWidth(), barWidth, k, offset) + 1);
            int body = bar.getOpen() > bar.getClose() ? down : up;
            int top = at.top + candles.getPriceConverter().toPixel(Math.max(bar.getOpen(), bar.getClose()));
            int bottom = at.top + candles.getPriceConverter().toPixel(Math.min(bar.getOpen(), bar.getClose()));
            int first = -1, last = -1;
            for (int y = at.top; y < at.bottom; y++) {
                if (screen.getPixel(x, y) == body) {
                    if (first < 0) first = y;
                    last = y;
                }
            }
            String where = "bar " + k + " at x " + x + ", body " + top + ".." + bottom;
            assertTrue(where + ", drawn " + first + ".." + last, first >= 0 && Math.abs(first - top) <= 2);
            assertTrue(where + ", drawn " + first + ".." + last, Math.abs(last - Math.max(top + 1, bottom)) <= 2);
        }
        // The volume pane under it: a bar in the day's colour for the newest bar.
        VolumeChartLayer volume = chart.getVolChart();
        Rect v = onScreen(volume.getMainLayer());
        int x = v.left + (int) (ChartMath.computeStartPosition(volume.getMainLayer().getWidth(), barWidth, 0, offset) + 1);
        PriceBar bar = bars.getBar(0);
        int day = activity.getResources().getColor(bar.getOpen() > bar.getClose() ? ChartColors.downDay : ChartColors.upDay);
        assertEquals(Integer.toHexString(day), Integer.toHexString(screen.getPixel(x, v.bottom - 2)));

        // The pane's period tabs: Weeks loads the weekly bars, then Days the daily bars again.
        TabLayout tabs = activity.findViewById(AlertResIds.periodTabs);
        tabs.getTabAt(3).select();
        Idle.until(() -> source.getPriceBars() != bars && source.getPriceBars().getBarCount() < rows
                && source.getBarRange() == app.feed.BarRange.BarRangeWeek);
        assertTrue("weekly bars", source.getPriceBars().getBarCount() < rows);
        tabs.getTabAt(2).select();
        Idle.until(() -> source.getPriceBars().getBarCount() == rows
                && source.getBarRange() == app.feed.BarRange.BarRangeDay);
        assertEquals(rows, source.getPriceBars().getBarCount());
        Idle.forMillis(300);

        // The five studies switched on (as the settings form does): each gets a pane under the
        // price pane, and the stack draws them over these bars.
        int panes = chart.getCharts().size();
        for (String study : new String[]{"rsi", "stochastic", "macd", "mfi", "obv"}) {
            app.data.ChartOptionsDocument.getInstance().toggleStudyByName(study);
        }
        Idle.forMillis(300);
        assertEquals(panes + 5, chart.getCharts().size());
        draw(activity);
        String[] kinds = {"RsiChart", "StochasticIndicator", "MacdChart", "MfiIndicator", "ObvChart"};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], chart.getCharts().get(panes + i).getClass().getSimpleName());
        }
    }
}
