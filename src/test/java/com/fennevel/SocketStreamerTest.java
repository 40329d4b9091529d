/*
 * Runs the shared stream checks on the default quote stream path with no extra launch settings: a
 * streamed price reaching its row, reconnection after a drop, and stopping in the background.
 */
package com.fennevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The default live stream, SocketStreamer: protobuf quotes on /stream/quotes (StreamChecks).
 */
@RunWith(RobolectricTestRunner.class)
public class SocketStreamerTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void streamedPriceReachesRowDropReconnectsAndBackgroundStops() throws Exception {
        StreamChecks.streamedPriceReachesRowDropReconnectsAndBackgroundStops("/stream/quotes", Map.of());
    }
}
