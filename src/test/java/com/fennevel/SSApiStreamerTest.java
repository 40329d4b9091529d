package com.fennevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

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
}
