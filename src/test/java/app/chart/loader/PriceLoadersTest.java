package app.chart.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fennevel.Idle;
import com.fennevel.LaunchIntents;
import com.fennevel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.feed.AppProperties;
import app.feed.BarRange;
import app.feed.PriceBar;
import app.feed.PriceBars;
import app.feed.Symbol;
import app.feed.WatchlistStore;
import chart.ChartController;
import server.StandInServer;

/**
 * The chart's other price loaders, each chosen by the priceLoad.orderV3 setting, on its route of
 * the stand-in server (the server's call-home answer points their URL settings there): each returns
 * the server's daily bars, newest first. A loader that gets an error answer hands on to the next
 * one in the order, as PriceBars.loadPrices intends.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceLoadersTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    /** extra: bars the loader puts before the server's daily bars. */
    private static void assertServersDailyBars(String loader, PriceBars bars, List<String> rows, int extra) {
        assertNotNull(loader, bars);
        assertTrue(loader, bars.isPartial());
        assertEquals(loader, rows.size() + extra, bars.getBarCount());
        for (int k = 0; k < rows.size(); k += 97) {
            String[] row = rows.get(rows.size() - 1 - k).split(",");
            PriceBar bar = bars.getBar(k + extra);
            String at = loader + " bar " + k + " (" + row[0] + ")";
            assertEquals(at, Double.parseDouble(row[1]), bar.getOpen(), 1e-9);
            assertEquals(at, Double.parseDouble(row[2]), bar.getHigh(), 1e-9);
            assertEquals(at, Double.parseDouble(row[3]), bar.getLow(), 1e-9);
            assertEquals(at, Double.parseDouble(row[4]), bar.getClose(), 1e-9);
            assertEquals(at, Long.parseLong(row[5]), bar.getVolume());
        }
    }

    @Test
    public void eachLoaderReturnsTheServersBarsAndAnErrorFallsThrough() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // The server's clock on the latest Saturday: its bars end with the data file's last row.
        LocalDate saturday = LocalDate.now(NEW_YORK).with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY));
        StandInServer.get().setNow(ZonedDateTime.of(saturday, LocalTime.NOON, NEW_YORK).toInstant());
        try {
            Intent intent = LaunchIntents.withServer(server);
            // No price stream: a streamed price moves AAPL's last trade time to the real now, and
            // the loaders then add a bar for it from the quote.
            intent.putExtra("setProp.sswsStreamEnabled", "false");
            Robolectric.buildActivity(MainActivity.class, intent).setup();
            // The call-home answer has pointed the loaders at the server.
            Idle.until(() -> (server + "/iex/stock/market/batch?symbols=%s&types=quote,chart&range=5y")
                    .equals(AppProperties.getString("IexChartDataLoader.dailyUrlPattern")));
            for (String url : new String[]{"gChartHist.url", "gHistEodCsv.url", "yChartHist.url"}) {
                assertTrue(url, AppProperties.getString(url).startsWith(server + "/"));
            }
            Symbol aapl = WatchlistStore.getInstance().findSymbol("AAPL");
            assertNotNull(aapl);
            List<String> lines = Files.readAllLines(new File("stubs/server/data/bars/AAPL.csv").toPath());
            List<String> rows = lines.subList(1, lines.size());

            // While the market is open (by the app's clock) the IEX loader adds a bar for the
            // session from the quote: here the server's last session, Friday's.
            AppProperties.setString("priceLoad.orderV3", "loadIexPrices");
            int quoteBar = aapl.getMarketSession().isOpenNow() ? 1 : 0;
            PriceBars iex = PriceBars.loadPrices(aapl, ChartController.getStartDate(BarRange.BarRangeDay), BarRange.BarRangeDay);
            assertServersDailyBars("iex", iex, rows, quoteBar);
            assertEquals(Double.parseDouble(rows.get(rows.size() - 1).split(",")[4]), iex.getBar(0).getClose(), 1e-9);

            AppProperties.setString("priceLoad.orderV3", "loadYPrices");
            assertServersDailyBars("yahoo csv", PriceBars.loadPrices(aapl, ChartController.getStartDate(BarRange.BarRangeDay), BarRange.BarRangeDay), rows, 0);

            AppProperties.setString("priceLoad.orderV3", "loadGChartPrices");
            assertServersDailyBars("google chart", PriceBars.loadPrices(aapl, ChartController.getStartDate(BarRange.BarRangeDay), BarRange.BarRangeDay), rows, 0);

            AppProperties.setString("priceLoad.orderV3", "loadGPrices");
            assertServersDailyBars("google csv", PriceBars.loadPrices(aapl, ChartController.getStartDate(BarRange.BarRangeDay), BarRange.BarRangeDay), rows, 0);

            AppProperties.setString("priceLoad.orderV3", "loadYChartPrices");
            assertServersDailyBars("yahoo chart", PriceBars.loadPrices(aapl, ChartController.getStartDate(BarRange.BarRangeDay), BarRange.BarRangeDay), rows, 0);

            // The default order, its first loader answered with an error: the V7 loader's bars.
            AppProperties.setString("priceLoad.orderV3", "loadSSApiPrices,loadYChartV7Prices");
            AppProperties.setString("SSApiPolyChartDataLoader.url", server + "/nochart/{symbol}/range/{interval}{query}");
            assertServersDailyBars("v7 after ssapi", PriceBars.loadPrices(aapl, ChartController.getStartDate(BarRange.BarRangeDay), BarRange.BarRangeDay), rows, 0);
        } finally {
            StandInServer.get().setNow(null);
        }
    }

    @Test
    public void aSplitBetweenTwoBarsScalesTheBarsBeforeIt() {
        List<Integer> timestamps = Arrays.asList(100, 200, 300, 400);
        List<Double> raw = Arrays.asList(20.0, 20.0, 10.0, 10.0);
        ArrayList<Object> adjClose = new ArrayList<>(raw);
        Map<String, Object> splits = Map.of("250", Map.of("numerator", 1, "denominator", 2));

        new YahooFinanceV7PriceBarsLoader().adjustForSplits(splits, new ArrayList<>(raw), adjClose, new ArrayList<>(raw),
                new ArrayList<>(raw), raw, raw, raw, raw, timestamps, BarRange.BarRangeWeek);

        assertEquals(Arrays.asList(10.0, 10.0, 10.0, 10.0), adjClose);
    }
}
