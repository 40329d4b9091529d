package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.data2.FaviconLoader;
import server.StandInServer;
import server.StartupRoutes;

/**
 * The watchlist's company icons: fetched from the server (the icon address the launch points at
 * the stand-in), saved in the app's cache, and read back from there without another request. A
 * class of its own, as FaviconLoader keeps its cache directory and loaded icons for the process.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyIconTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void anIconIsFetchedOnceAndThenServedFromTheCache() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        File cached = new File(FaviconLoader.getInstance().getFaviconPath("www.apple.com"));
        Idle.until(() -> cached.isFile() && cached.length() > 0);
        assertTrue("icon saved in " + cached, cached.isFile() && cached.length() > 0);
        assertEquals(Integer.valueOf(1), StartupRoutes.faviconRequests.get("www.apple.com"));
        assertTrue(cached.getPath().startsWith(activity.getCacheDir().getPath()));

        Drawable icon = FaviconLoader.getInstance().getFavicon("www.apple.com");
        assertNotNull("icon read back from the cache", icon);
        assertEquals("no second request", Integer.valueOf(1), StartupRoutes.faviconRequests.get("www.apple.com"));
    }

}
