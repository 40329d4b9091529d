package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;


import com.fennevel.ssgen.commonobjc.cacharts.CAPhoneLandscapeChartsCompositionView;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BookValueLineOverlayType;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

import app.chart.PriceChart;
import app.feed.BarRange;
import app.overlay.OverlayType;
import app.ui.AlertResIds;
import chart.ChartController;
import server.StandInServer;

/**
 * On a large screen the chart pane beside the details draws the selected symbol's trades: a buy
 * entered on the TRADES tab shows as a marker on the daily bars (the trade-markers overlay, one of
 * the chart's default overlays) and the book-value line sits at the position's average price.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
public class ChartTradeMarkersTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void aBuyOnTheTradesTabIsMarkedOnThePriceChart() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        // The chart's second loader stays on the stand-in too.
        intent.putExtra("setProp.YahooFinanceV7PriceBarsLoader.urlPattern", server + "/nochart/%s?%s%s&%s");
        MainActivity activity = NewsScreens.start(intent);
        View details = NewsScreens.openDetails(activity, "AAPL");

        // Daily bars in the chart pane.
        TabLayout periods = activity.findViewById(AlertResIds.periodTabs);
        periods.getTabAt(3).select();
        periods.getTabAt(2).select();
        ChartController source = activity.getSymbolSource();
        Idle.until(() -> source.getPriceBars() != null && source.getPriceBars().getBarCount() > 20
                && source.getBarRange() == BarRange.BarRangeDay && "AAPL".equals(source.getSymbol().getSymbolCode()));
        CAPhoneLandscapeChartsCompositionView chart = activity.findViewById(AlertResIds.periodChart);
        PriceChart prices = chart.getPriceChart().getCandleLayer();
        assertEquals(0, markerPixels(activity, prices));

        // Buy 10 at 222 on the day of the sixth newest bar, through the TRADES tab's form.
        Calendar day = Calendar.getInstance();
        day.setTime(source.getPriceBars().getBar(5).getDate());
        TradeScreens.buy(activity, TradeScreens.tradesPage(details), "10", "222",
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        Idle.forMillis(300);

        // The marker is drawn; the book-value line is at 222 a share (not the 2,220 paid in all)
        // and its legend names the position.
        int marked = markerPixels(activity, prices);
        assertTrue("marker's label drawn: " + marked, marked > 50);
        BookValueLineOverlayType bookValue = null;
        for (OverlayType o : prices.getOverlayTypes()) {
            if (o instanceof BookValueLineOverlayType) bookValue = (BookValueLineOverlayType) o;
        }
        assertNotNull("book-value line on the chart", bookValue);
        assertEquals(222.0, bookValue.getLine().getLineLogicalPosition().doubleValue(), 1e-9);
        assertEquals("Long 10.00@222.00", bookValue.getTitle());
    }

    /**
     * Pixels of the price pane inside a solid 5x5 patch of the markers' label box grey (its fill,
     * 80% of 229 grey, over the pane's light ground): text edges and the pane's bluish ground
     * never make one.
     */
    private static int markerPixels(MainActivity activity, View pane) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        int[] at = new int[2];
        pane.getLocationInWindow(at);
        int w = pane.getWidth();
        int h = pane.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, at[0], at[1], w, h);
        int n = 0;
        for (int y = 2; y < h - 2; y++) {
            for (int x = 2; x < w - 2; x++) {
                boolean solid = true;
                for (int dy = -2; dy <= 2 && solid; dy++) {
                    for (int dx = -2; dx <= 2 && solid; dx++) {
                        int p = px[(y + dy) * w + x + dx];
                        int r = Color.red(p);
                        solid = r >= 226 && r <= 238 && Math.abs(r - Color.green(p)) <= 2 && Math.abs(r - Color.blue(p)) <= 2;
                    }
                }
                if (solid) n++;
            }
        }
        return n;
    }
}
