package com.fennevel;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.ui.AlertResIds;

/** Looks at a heatmap's rendered image: its red and green tiles, and taps on them. */
final class HeatmapTiles {
    private HeatmapTiles() {
    }

    static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void save(Bitmap bitmap, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Renders the heatmap until it shows n tiles and returns them, the last image saved to path.
     * The screen's effects run on the main looper: its time moves 500 ms a frame, for up to 20 s
     * of the test's own (the app polls its servers meanwhile).
     */
    static List<int[]> awaitTiles(View view, int n, String path) throws Exception {
        List<int[]> tiles = new ArrayList<>();
        Bitmap image = null;
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && tiles.size() != n; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
            image = render(view);
            tiles = find(image);
        }
        save(image, path);
        return tiles;
    }

    /** Taps the tile's middle and waits until the details screen is shown. */
    static void openTile(MainActivity activity, View view, int[] tile) throws InterruptedException {
        tap(view, (tile[0] + tile[2]) / 2f, (tile[1] + tile[3]) / 2f);
        Idle.until(() -> activity.getSupportFragmentManager()
                .findFragmentById(AlertResIds.fragmentContainer) instanceof SymbolDetailsFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer)
                instanceof SymbolDetailsFragment);
    }

    static long area(int[] r) {
        return (long) (r[2] - r[0]) * (r[3] - r[1]);
    }

    /** A tile's pixel: opaque and clearly red or green (the gain/loss scale). */
    static boolean tileColour(int p) {
        int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
        return Color.alpha(p) > 200 && Math.abs(r - g) > 20 && Math.max(r, g) > b;
    }

    /**
     * The tiles in the image: regions of red or green pixels at least 40 px high and 40 px wide
     * (the colour key's swatches are lower), as {left, top, right, bottom, colour}, largest first.
     */
    static List<int[]> find(Bitmap image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] px = new int[w * h];
        image.getPixels(px, 0, w, 0, 0, w, h);
        boolean[] seen = new boolean[w * h];
        List<int[]> out = new ArrayList<>();
        int[] stack = new int[w * h];
        for (int start = 0; start < px.length; start++) {
            if (seen[start] || !tileColour(px[start])) continue;
            int top = 0, l = w, t = h, r = 0, b = 0;
            Map<Integer, Integer> counts = new java.util.HashMap<>();
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int i = stack[--top];
                int x = i % w, y = i / w;
                l = Math.min(l, x); t = Math.min(t, y); r = Math.max(r, x + 1); b = Math.max(b, y + 1);
                counts.merge(px[i], 1, Integer::sum);
                int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && tileColour(px[n])) {
                        seen[n] = true;
                        stack[top++] = n;
                    }
                }
            }
            if (r - l >= 40 && b - t >= 40) {
                int colour = counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
                out.add(new int[]{l, t, r, b, colour});
            }
        }
        out.sort((x, y) -> Long.compare(area(y), area(x)));
        return out;
    }
}
