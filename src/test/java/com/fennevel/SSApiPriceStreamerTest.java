package com.fennevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * SSApiPriceStreamer, selected by its setting ssApiStreamEnabled.IEX (the default stream off): JSON IEX quotes on /stream/iex
 * (StreamChecks).
 */
@RunWith(RobolectricTestRunner.class)
public class SSApiPriceStreamerTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void streamedPriceReachesRowDropReconnectsAndBackgroundStops() throws Exception {
        StreamChecks.streamedPriceReachesRowDropReconnectsAndBackgroundStops("/stream/iex",
                Map.of("ssApiStreamEnabled.IEX", "true", "sswsStreamEnabled", "false"));
    }
}
