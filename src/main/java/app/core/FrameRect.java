/*
 * Mutable rectangle stored as an origin Point plus a Size, with conversions to and from Android's
 * Rect and RectF. Several factories and setters convert dp values to pixels through DensityUtil,
 * while the plain constructors and set take pixel values as given. Most mutators write into the
 * existing Point and Size objects, so anyone holding those objects sees the change. setOrigin and
 * setSize instead swap in the caller's objects. Layer keeps its frame as one of these, and
 * PaintContext reads frames into reused RectF buffers for drawing and clipping.
 */
package app.core;

import android.graphics.Rect;
import android.graphics.RectF;

import app.chart.ui.DensityUtil;

public class FrameRect {

    /**
     * The getters are fixed to the shared zero constants, so this frame always reports zero origin
     * and size, whatever its fields hold.
     */
    public static final FrameRect ZERO = new FrameRect(Point.ZERO, Size.ZERO) {
        @Override
        public Point getOrigin() {
            return Point.ZERO;
        }

        @Override
        public Size getSize() {
            return Size.ZERO;
        }
    };

    Point origin;
    Size size;

    public FrameRect(float x, float y, float width, float height) {
        this.origin = new Point(x, y);
        this.size = new Size(width, height);
    }

    public FrameRect(RectF rectF) {
        this(rectF.left, rectF.top, rectF.right - rectF.left, rectF.bottom - rectF.top);
    }

    public FrameRect() {
        this.origin = new Point(0, 0);
        this.size = new Size(0, 0);
    }

    public FrameRect(Point origin, Size size) {
        this.origin = origin;
        this.size = size;
    }

    /**
     * Computes x + width/2: for x=10 and width=20, (10+10+20)*0.5 = 20. midY does the same with y
     * and height.
     */
    public static float midX(FrameRect r) {
        return (r.origin.getX()+ r.origin.getX()+r.getSize().getWidth())*.5f;
    }

    public static float midY(FrameRect r) {
        return (r.origin.getY()+ r.origin.getY()+r.getSize().getHeight())*.5f;
    }

    /**
     * Creates a frame with the specs ({x: 30, y: 40, width: 50, height: 60}).
     */
    public static FrameRect create(float x, float y, float width, float height) {
        // Each of the four values is converted from dp to pixels, unlike the constructors, which
        // take pixels.
        return new FrameRect(
                DensityUtil.dpToPx(x), DensityUtil.dpToPx(y), DensityUtil.dpToPx(width), DensityUtil.dpToPx(height));
    }

    /**
     * RectF.union grows the first rectangle to also enclose the second. The result is a new frame,
     * and both inputs are left unchanged.
     */
    public static FrameRect union(FrameRect r1, FrameRect r2) {
        RectF rectFA = r1.toRectF();
        rectFA.union(r2.toRectF());
        return new FrameRect(rectFA);
    }

    public FrameRect(FrameRect frame) {
        // Copies the origin and size into new objects, so the copy does not share state with the
        // source frame.
        this(new Point(frame.getOrigin()), new Size(frame.getSize()));
    }

    public void setFromRect(Rect rect) {
        this.origin.setX(rect.left);
        this.origin.setY(rect.top);
        this.size.setWidth(rect.right - rect.left);
        this.size.setHeight(rect.bottom - rect.top);
    }

    public Point getOrigin() {
        return origin;
    }

    public Size getSize() {
        return size;
    }

    /**
     * Shifts the origin by (x, y) and shrinks each dimension by twice that amount, which insets
     * the frame on all sides. For example, (0,0,100,100) offset by (5,5) becomes (5,5,90,90).
     * Negative values grow the frame instead.
     */
    public void offset(float x, float y) {
        origin.set(origin.getX() +x, origin.getY() +y);
        size.setDimensions(size.getWidth() + -x * 2,
                size.getHeight()+-y*2);
    }

    /**
     * Writes into the existing Point and Size rather than replacing them.
     */
    public void set(float x, float y, float w, float h) {
        origin.setX(x);
        origin.setY(y);
        size.setWidth(w);
        size.setHeight(h);
    }

    public void setFrom(FrameRect frame) {
        set(frame.origin.getX(), frame.origin.getY(), frame.size.getWidth(), frame.size.getHeight());
    }

    public void setScaled(float x, float y, float w, float h) {
        set(DensityUtil.dpToPx(x), DensityUtil.dpToPx(y), DensityUtil.dpToPx(w), DensityUtil.dpToPx(h));
    }

    public void setOrigin(Point origin) {
        // Stores the caller's object itself, so later changes to it move this frame too.
        this.origin = origin;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public Rect toRect() {
        // The float edges are cast to int, which truncates toward zero; right and bottom are
        // origin plus size.
        return new Rect((int) origin.getX(), (int) origin.getY(), (int) (size.getWidth() + origin.getX()), (int) (size.getHeight() + origin.getY()));
    }

    public void writeToRect(Rect rect) {
        // Fills a caller-supplied Rect so that repeated drawing calls avoid allocating a new one.
        rect.left = (int) origin.getX();
        rect.right = (int) (size.getWidth() + origin.getX());
        rect.top = (int) origin.getY();
        rect.bottom = (int) (size.getHeight() + origin.getY());
    }

    public void writeToRectF(RectF rect) {
        rect.left = origin.getX();
        rect.right = size.getWidth() + origin.getX();
        rect.top = origin.getY();
        rect.bottom = size.getHeight() + origin.getY();
    }

    public RectF toRectF() {
        return new RectF(origin.getX(), origin.getY(), size.getWidth() + origin.getX(), size.getHeight() + origin.getY());
    }


}
