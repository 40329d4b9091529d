/*
 * Static text helpers shared by the chart layers: a lazily made bold 12 default font, a
 * translucent background fill, label drawing, and measurement through one shared Paint.
 * measureLabel returns the same Size object on every call, so a caller must read width and height
 * before measuring again. The synchronized methods take turns using the shared Paint, Rect and
 * Size.
 */
package app.chart;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.chart.ui.DensityUtil;
import app.core.FrameRect;
import app.core.PaintContext;
import app.core.Point;
import app.core.Size;
import app.core.TextStyle2;

public abstract class TextUtil {

    private static TextStyle2 defaultFont;
    private static Paint paint = new Paint();
    private static Rect textBounds = new Rect();
    private static Size textSize = new Size(0, 0);

    public static TextStyle2 defaultFont() {
        // The font is created on first use and reused afterwards.
        if (defaultFont == null) {
            defaultFont = TextStyle2.create(Typeface.DEFAULT_BOLD, 12);
        }
        return defaultFont;
    }

    public static void fillRect(FrameRect rect, PaintContext pc) {
        // Fills white at 50 % alpha, so the chart stays faintly visible behind labels.
        pc.setColorRgba(1, 1, 1, 0.5f);
        pc.fillRect(rect);
    }

    public static void drawLabelWithBackground(String label, Point pt,
                                               TextStyle2 font, int boxColor,
                                               PaintContext pc) {
        // Draw text background
        final Size textSize = measureLabel(label, font);
        // The box height comes from the font size plus 2 dp, not from the measured text height.
        TextUtil.fillRect(new FrameRect(pt.getX(), pt.getY(),
                textSize.getWidth() + DensityUtil.dpToPx(2.0f),

                font.getSize() + DensityUtil.dpToPx(2.0f)), pc);

        drawLabel(label, pt, font, boxColor, pc);
    }

    public static void drawLabel(String label, Point pt, TextStyle2 font, int boxColor, PaintContext pc) {
        // A null label draws nothing.
        if (label == null)
            return;
        pc.endFrame();
        pc.setColor(boxColor);
        // The text starts 1 px right of the given point.
        pc.drawTextLeft(label, new Point(pt.getX() + 1, pt.getY()), font);
        pc.beginFrame();
    }

    public static synchronized Size measureLabel(String label, TextStyle2 labelFont) {
        // A null label returns a zero size in the shared Size object.
        if (label == null) {
            textSize.setHeight(0.0f);
            textSize.setWidth(0.0f);
            return textSize;
        }

        paint.setTextSize(labelFont.getSize());
        paint.setTypeface(labelFont.getTypeface());

        // getTextBounds gives the tight box around the drawn glyphs, which can differ from the
        // advance width that measureText returns below.
        paint.getTextBounds(label, 0, label.length(), textBounds);
        textSize.setFromRect(textBounds);
        return textSize;
    }

    public static synchronized float measureLabelWidth(String label, TextStyle2 labelFont) {
        if (label == null)
            return 0.0f;

        paint.setTextSize(labelFont.getSize());
        paint.setTypeface(labelFont.getTypeface());

        return paint.measureText(label);
    }
}
