package app.chart.ui;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextPaint;

/**
 * Finds the largest whole text size, in pixels, at which a line of text fits a rectangle.
 */
public final class TextLayoutHelper {
    private final int value;

    private TextLayoutHelper(int value) {
        this.value = value;
    }

    /** The text size found. */
    public Integer getValue() {
        return value;
    }

    public static TextLayoutHelper fitText(Spannable text, Typeface typeface, RectF bounds, int color) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setColor(color);
        int size = Math.max(1, (int) bounds.height());
        for (; size > 1; size--) {
            paint.setTextSize(size);
            if (paint.measureText(text, 0, text.length()) <= bounds.width()
                    && paint.descent() - paint.ascent() <= bounds.height()) {
                break;
            }
        }
        return new TextLayoutHelper(size);
    }
}
