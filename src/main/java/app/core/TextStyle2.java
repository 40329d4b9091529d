/*
 * Immutable pair of a typeface and an integer pixel text size used by PaintContext's text drawing.
 * create converts dp to pixels and truncates, while the constructor takes pixels.
 */
package app.core;

import android.graphics.Typeface;

import app.chart.ui.DensityUtil;

public class TextStyle2 {

    private Typeface typeface;
    private int size;

    public TextStyle2(Typeface typeface, int size) {
        this.typeface = typeface;
        this.size = size;
    }

    public static TextStyle2 create(Typeface typeface, int size) {
        return new TextStyle2(typeface, (int) DensityUtil.dpToPx(size));
    }

    public int getSize() {
        return size;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
