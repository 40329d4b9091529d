package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.List;

import app.ui.AlertResIds;
import server.StandInServer;
import standin.AdRequests;

/**
 * The multi-network ad rotation (setting AdDisplayChooser.factory = combo) behind the watchlist's
 * ad slot: while nothing has filled it asks each network's fallback unit once, in the configured
 * order (AdMob, AppLovin, Smaato), shows a grey placeholder, and after the no-fills asks again
 * 500 ms later, except Smaato, which takes one request in 25 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRotationTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void rotationAsksEachNetworkOnceInOrderThenRetries() throws Exception {
        Intent intent = LaunchIntents.withServer("http://127.0.0.1:" + StandInServer.start());
        intent.putExtra("setProp.chanceOfShowingAd.symList.v2", "1.0");
        intent.putExtra("setProp.AdDisplayChooser.factory", "combo");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        Idle.until(() -> AdRequests.all().size() >= 3);
        Idle.forMillis(500);
        assertEquals(List.of("admob:ADMOB_AD_UNIT_5", "applovin:APPLOVIN_AD_UNIT_5", "smaato:000000000"),
                AdRequests.all());
        ViewGroup slot = activity.findViewById(AlertResIds.ad_div);
        assertEquals(1, slot.getChildCount());
        assertTrue(slot.getChildAt(0) instanceof ImageView);
        assertEquals(Color.DKGRAY, ((ColorDrawable) slot.getChildAt(0).getBackground()).getColor());

        // The retry is queued on the main looper 500 ms after the last no-fill.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Idle.until(() -> AdRequests.all().size() >= 5);
        Idle.forMillis(500);
        // Background work may move the looper's clock on, so later rounds can follow; Smaato's
        // 25 s throttle keeps it out of them all.
        List<String> asked = AdRequests.all();
        assertEquals(List.of("admob:ADMOB_AD_UNIT_5", "applovin:APPLOVIN_AD_UNIT_5", "smaato:000000000",
                "admob:ADMOB_AD_UNIT_5", "applovin:APPLOVIN_AD_UNIT_5"), asked.subList(0, 5));
        assertEquals(1, asked.stream().filter(r -> r.startsWith("smaato:")).count());
    }
}
