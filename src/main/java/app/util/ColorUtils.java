/*
 * Converts between Android's ARGB int packing and an RGBA int packing, and builds ARGB colours
 * from channel fractions between 0 and 1.
 */
package app.util;

import android.graphics.Color;
import android.util.Log;

import app.core.NumberUtils;

public abstract class ColorUtils {
    public static int toRgba(int argb) {
        int r = Color.red(argb);
        int g = Color.green(argb);
        int b = Color.blue(argb);
        int a = Color.alpha(argb);

        if (a < 1) Log.e("STD", "");

        // Alpha moves to the low byte; for example, 0x80FF0000 (half-transparent red) becomes
        // 0xFF000080.
        return (r << 24) | (g << 16) | (b << 8) | a;
    }

    public static int argbFromDoubles(double r, double g, double b, double a) {
        // Each fraction is scaled by 255 and truncated, so 0.5 becomes 127.
        return Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    public static int argbFromFloats(float r, float g, float b, float a) {
        return Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    public static int fromNumber(Number number) {
        int rgba = NumberUtils.toInt(number);

        // Reads the channels from the RGBA layout, undoing toRgba.
        int r = (rgba >> 24) & 0xFF;
        int g = (rgba >> 16) & 0xFF;
        int b = (rgba >> 8) & 0xFF;
        int a = rgba & 0xFF;

        if (a < 1) Log.e("STD", "");

        return Color.argb(a, r, g, b);
    }
}
