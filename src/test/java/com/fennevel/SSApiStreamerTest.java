/*
 * Checks SSApiStreamer in two ways: one test hands its /stream/trades path and enabling settings
 * to the shared StreamChecks scenario. The other launches MainActivity against the local
 * StandInServer, waits for SPY to appear in WatchlistStore, and then calls the streamer
 * singleton's onMessage directly. A message whose first trade names an unknown symbol must still
 * apply its later SPY trade.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import api.splits.SSApiStreamer;
import app.feed.WatchlistStore;
import server.StandInServer;

/**
 * SSApiStreamer, selected by its setting ssApiStreamEnabled (the default stream off): JSON trades on /stream/trades
 * (StreamChecks).
 */
@RunWith(RobolectricTestRunner.class)
public class SSApiStreamerTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void streamedPriceReachesRowDropReconnectsAndBackgroundStops() throws Exception {
        StreamChecks.streamedPriceReachesRowDropReconnectsAndBackgroundStops("/stream/trades",
                Map.of("ssApiStreamEnabled", "true", "sswsStreamEnabled", "false"));
    }

    @Test
    public void aTradeForASymbolNotInTheWatchlistLeavesTheRestOfItsMessage() throws Exception {
        int port = StandInServer.start();
        Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer("http://127.0.0.1:" + port)).setup();
        Idle.until(() -> WatchlistStore.getInstance().findSymbol("SPY") != null);

        // Two trade events share one array, with NOSUCH first, so a failed lookup there must not
        // stop SPY's 123.45 from landing.
        SSApiStreamer.getInstance().onMessage(
                "[{\"ev\":\"T\",\"sym\":\"NOSUCH\",\"p\":1.5},{\"ev\":\"T\",\"sym\":\"SPY\",\"p\":123.45}]");

        assertEquals(123.45, WatchlistStore.getInstance().findSymbol("SPY").getPrice(), 1e-9);
    }
}
