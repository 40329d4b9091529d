/*
 * Drawing state wrapped around an Android Canvas: a fill paint, a stroke paint and a lazily
 * created current Path, with helpers to build paths, fill shapes, draw text and clip. Layer.onDraw
 * passes in each frame's canvas through setCanvas, which also calls reset, and then calls
 * drawContent with this context. Path-building calls such as moveTo, lineTo and appendRect add to
 * the one shared path until resetPath replaces it. save and restore keep a single snapshot of the
 * paints and path alongside the canvas's own save stack. Rectangle helpers copy frames into one
 * reused RectF.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.text.StringUtil;

public class PaintContext {

    Canvas canvas;
    private PaintContext savedState;
    /**
     * The fill paint serves shapes and text; the stroke paint serves outlines only.
     */
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null until first use; getPath creates it, and paths built up keep accumulating across draws
     * until resetPath.
     */
    private Path path;
    private Rect tmpRect = new Rect();
    /**
     * Shared scratch rectangle for appendRect, fillRect, fillOval and clipToRect, so a frame can
     * be converted without allocating.
     */
    private RectF tmpRectF = new RectF();

    public PaintContext() {
        reset();
    }

    public PaintContext(Canvas canvas) {
        this.canvas = canvas;
        reset();
    }

    public void beginFrame() {

    }

    public void endFrame() {

    }

    public Canvas getCanvas() {
        return canvas;
    }

    public Path getPath() {
        if (this.path == null) {
            resetPath();
        }
        return path;
    }

    /**
     * Restores the paint styles and empties the path, but keeps colors, stroke width, dash effect,
     * typeface and text settings.
     */
    public void reset() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        if (path != null) path.reset();
    }

    public void moveTo(float v, float v1) {
        getPath().moveTo(v, v1);
    }

    public void lineTo(float v, float v1) {
        getPath().lineTo(v, v1);
    }

    public void appendRect(FrameRect frame) {
        frame.writeToRectF(tmpRectF);
        getPath().addRect(tmpRectF, Path.Direction.CCW);
    }

    public void appendRoundRect(FrameRect frame, float radius) {
        getPath().addRoundRect(frame.toRectF(), radius, radius, Path.Direction.CCW);
    }

    /**
     * FILL_AND_STROKE draws the fill first so the outline sits on top. Any other style, including
     * FILL or null, draws with the fill paint only.
     */
    public void drawPath(Paint.Style style) {
        if (style == Paint.Style.STROKE) {
            canvas.drawPath(getPath(), strokePaint);
        } else if (style == Paint.Style.FILL_AND_STROKE) {
            canvas.drawPath(getPath(), fillPaint);
            canvas.drawPath(getPath(), strokePaint);
        } else {
            canvas.drawPath(getPath(), fillPaint);
        }
    }

    public void resetPath() {
        this.path = new Path();
    }

    public void setColor(int color) {
        setFillColor(color);
        setStrokeColor(color);
    }

    /**
     * Sets the fill color from components between 0 and 1.
     */
    public void setColorRgba(float r, float g, float b, float a) {
        // Affects only the fill paint, and values are truncated, not rounded: r=1, g=0.5, b=0, a=1
        // gives argb(255, 127, 0, 0).
        fillPaint.setColor(Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255)));
    }

    public void closePath() {
        getPath().close();
    }

    public void fillRect(FrameRect frame) {
        frame.writeToRectF(tmpRectF);
        canvas.drawRect(tmpRectF, fillPaint);
    }

    public void fillOval(FrameRect frame) {
        frame.writeToRectF(tmpRectF);
        canvas.drawOval(tmpRectF, fillPaint);
    }

    public void restore() {
        // Needs a prior save, since savedState stays null until then. Only one snapshot exists, so
        // nested saves keep just the latest.
        canvas.restore();
        fillPaint = savedState.fillPaint;
        strokePaint = savedState.strokePaint;
        path = savedState.path;
    }

    public void save() {
        canvas.save();
        // The snapshot holds copies of the paints and path, so changes made after save do not leak
        // into what restore brings back.
        this.savedState = new PaintContext(canvas);
        savedState.fillPaint = new Paint(fillPaint);
        savedState.strokePaint = new Paint(strokePaint);
        savedState.path = path == null ? null : new Path(path);
    }

    public void setCanvas(Canvas canvas) {
        // Resets styles and the path each time, which is called once per onDraw from Layer.
        this.canvas = canvas;
        reset();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
    }

    public void setStrokeJoin(Paint.Join join) {
        strokePaint.setStrokeJoin(join);
    }

    public void strokePath() {
        canvas.drawPath(getPath(), strokePaint);
    }

    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public void setDashPattern(float phase, float[] intervals) {
        strokePaint.setPathEffect(new DashPathEffect(intervals, phase));
    }

    public void drawTextLeft(String text, Point position, TextStyle2 textStyle) {
        if (StringUtil.isEmpty(text)) return;
        fillPaint.setTypeface(textStyle.getTypeface());
        float size = textStyle.getSize();
        fillPaint.setTextSize(size);
        fillPaint.setTextAlign(Paint.Align.LEFT);
        // The position is treated as the top of the text: the baseline is y + size - 1, so y=10
        // with size 12 draws at baseline 21. The typeface, size and alignment stay on the fill
        // paint afterward.
        canvas.drawText(text, position.getX(), position.getY() + size - 1, fillPaint);
    }

    public void drawTextRight(String text, Point position, TextStyle2 textStyle) {
        if (StringUtil.isEmpty(text)) return;
        fillPaint.setTypeface(textStyle.getTypeface());
        float size = textStyle.getSize();
        fillPaint.setTextSize(size);
        fillPaint.setTextAlign(Paint.Align.RIGHT);
        // With RIGHT alignment, the x position is where the text ends.
        canvas.drawText(text, position.getX(), position.getY() + size - 1, fillPaint);
    }

    public void clipToRect(FrameRect frame) {
        frame.writeToRectF(tmpRectF);
        // The clip lasts until the canvas is restored, so pair it with save and restore to limit
        // it.
        canvas.clipRect(tmpRectF);
    }
}
