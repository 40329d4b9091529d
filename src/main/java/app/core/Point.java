package app.core;

import app.chart.ui.DensityUtil;

public class Point {

    /**
     * The getters always return 0, whatever set() stores in the fields.
     */
    public static Point ZERO = new Point(0, 0) {
        @Override
        public float getX() {
            return 0;
        }

        @Override
        public float getY() {
            return 0;
        }
    };

    private float x;
    private float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Representation of "{x: 0, y: 10}". Values specified are "unscaled" (i.e. in units that
     * {@link DensityUtil#dpToPx(float)} understands).
     */
    public static Point of(float x, float y) {
        // The arguments are in dp; the stored values are pixels.
        return new Point(DensityUtil.dpToPx(x), DensityUtil.dpToPx(y));
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void assign(Point p) {
        this.x = p.x;
        this.y = p.y;
    }

    /**
     * These coordinates will be multiplied by {@link DensityUtil#dpToPx(float)} to set the actual values.
     */
    public void setScaled(float x, float y) {
        this.x = DensityUtil.dpToPx(x);
        this.y = DensityUtil.dpToPx(y);
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Reads the fields directly, not the getters.
     */
    public Point(Point point) {
        this.x = point.x;
        this.y = point.y;
    }
}
