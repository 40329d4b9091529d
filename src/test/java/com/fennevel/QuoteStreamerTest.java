package com.fennevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.StandInServer;

/**
 * QuoteStreamer, selected by its setting yStreamEnabled.2 (the default stream off): the Yahoo push
 * stream over plain HTTP, which its address setting can only name by host, so it reaches the
 * stand-in through the device's HTTP proxy (ProxyHelper, the http.proxyHost/Port properties; the
 * app's other requests go to 127.0.0.1 directly). A stream that ends is opened again by the next
 * refresh; it has no background handling of its own (StreamChecks).
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteStreamerTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void streamedPriceReachesRowAndAnEndedStreamIsOpenedAgain() throws Exception {
        int port = StandInServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        // Whatever the hour by the machine's clock, the server's pinned session counts as current:
        // with stream.onlyDuringTrading on, SPY's price of the last weekday is stale while today's
        // session runs, and the stream leaves SPY out.
        StreamChecks.streamedPriceReachesRowDropReconnects("/streamer/1.0",
                Map.of("yStreamEnabled.2", "true", "yQuoteStream.protocol", "http", "sswsStreamEnabled", "false",
                        "stream.onlyDuringTrading", "false"),
                false);
    }
}
