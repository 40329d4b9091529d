package com.fennevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.StandInServer;

/**
 * WssStreamer, selected by its setting yWssStreamEnabled (the default stream off) and pointed by
 * YFWss.url at the stand-in of its streamer: base64 protobuf records on /stream/ywss
 * (StreamChecks).
 */
@RunWith(RobolectricTestRunner.class)
public class WssStreamerTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void streamedPriceReachesRowDropReconnectsAndBackgroundStops() throws Exception {
        String ws = "ws://127.0.0.1:" + StandInServer.start() + "/stream/ywss";
        StreamChecks.streamedPriceReachesRowDropReconnectsAndBackgroundStops("/stream/ywss",
                Map.of("yWssStreamEnabled", "true", "YFWss.url", ws, "sswsStreamEnabled", "false"));
    }
}
