package com.fennevel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric, the host here. It does the host's part (the stand-in
 * server and the launch extras that point the app at it; surefire sets the java.vendor.url property
 * that Android's runtime sets), then the Application from the manifest and MainActivity, lets the
 * app's background loaders run for a few seconds, and writes target/start.png. Run by the README's
 * start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("Application started: " + RuntimeEnvironment.getApplication().getClass().getName());
        Class<?> main;
        try {
            main = Class.forName("com.fennevel.MainActivity");
        } catch (ClassNotFoundException e) {
            System.out.println("MainActivity is not yet in the build (see README): no screen to show.");
            return;
        }
        // The stand-in server, and the launch extras MainActivity reads to reach it.
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        @SuppressWarnings("unchecked")
        android.app.Activity activity = Robolectric.buildActivity((Class<android.app.Activity>) main, intent).setup().get();
        Idle.forMillis(5000);
        WatchlistScreens.layout(activity);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File out = new File("target/start.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Wrote " + out.getAbsolutePath());
    }
}
