package api.splits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import chart.ChartController;
import com.fennevel.Idle;
import com.fennevel.MainActivity;

import app.feed.BarRange;
import app.feed.PriceBar;
import app.feed.PriceBars;
import app.feed.Symbol;
import app.feed.WatchlistStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import com.fennevel.LaunchIntents;
import server.StandInServer;

/**
 * Daily bars for AAPL through the chart's loader chain (PriceBars.loadPrices with the default
 * order, whose first loader is PolyChartDataLoader on the stand-in server's /ohlc route), with the
 * app pointed at the server the way it is launched: MainActivity's emulator and setProp extras.
 */
@RunWith(RobolectricTestRunner.class)
public class PolyChartDataLoaderTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    @Test
    public void chartChainLoadsTheServersDailyBarsNewestFirst() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        // The server's clock on the latest Saturday: its last session is the whole Friday, so the
        // newest bar is the data file's last row, not a session cut at the present minute.
        LocalDate saturday = LocalDate.now(NEW_YORK).with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY));
        StandInServer.get().setNow(ZonedDateTime.of(saturday, LocalTime.NOON, NEW_YORK).toInstant());
        try {
            Intent intent = LaunchIntents.withServer(server);
            // Should the chain fall through to its second loader, that stays on the stand-in too.
            intent.putExtra("setProp.YahooFinanceV7PriceBarsLoader.urlPattern", server + "/nochart/%s?%s%s&%s");
            Robolectric.buildActivity(MainActivity.class, intent).setup();
            Idle.forMillis(400);
            Symbol aapl = WatchlistStore.getInstance().findSymbol("AAPL");
            assertNotNull(aapl);
            PriceBars bars = PriceBars.loadPrices(aapl, ChartController.getStartDate(BarRange.BarRangeDay), BarRange.BarRangeDay);

            assertNotNull(bars);
            assertTrue(bars.isPartial());
            List<String> lines = Files.readAllLines(new File("stubs/server/data/bars/AAPL.csv").toPath());
            List<String> rows = lines.subList(1, lines.size());
            assertEquals(rows.size(), bars.getBarCount());
            // Newest first, as the chart reads them: bar k is the file's k-th row from the end,
            // dated on the k-th weekday back from that Friday.
            LocalDate date = saturday.minusDays(1);
            for (int k = 0; k < rows.size(); k++) {
                String[] row = rows.get(rows.size() - 1 - k).split(",");
                PriceBar bar = bars.getBar(k);
                String at = "bar " + k + " (" + row[0] + ")";
                assertEquals(at, date.atStartOfDay(NEW_YORK).toInstant(), bar.getDate().toInstant());
                assertEquals(at, Double.parseDouble(row[1]), bar.getOpen(), 1e-9);
                assertEquals(at, Double.parseDouble(row[2]), bar.getHigh(), 1e-9);
                assertEquals(at, Double.parseDouble(row[3]), bar.getLow(), 1e-9);
                assertEquals(at, Double.parseDouble(row[4]), bar.getClose(), 1e-9);
                assertEquals(at, Long.parseLong(row[5]), bar.getVolume());
                do {
                    date = date.minusDays(1);
                } while (date.getDayOfWeek() == DayOfWeek.SATURDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY);
            }
        } finally {
            StandInServer.get().setNow(null);
        }
    }
}
