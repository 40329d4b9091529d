/*
 * Mutable width and height pair used by FrameRect. Values are in pixels, and setters change the
 * object in place. ZERO is a shared instance whose getters always report zero.
 */
package app.core;

import android.graphics.Rect;

public class Size {

    /**
     * The getters are overridden, so ZERO still reports 0 even if its setters are called.
     */
    public static final Size ZERO = new Size(0, 0) {
        @Override
        public float getHeight() {
            return 0;
        }

        @Override
        public float getWidth() {
            return 0;
        }
    };

    private float width;
    private float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Size(Size size) {
        this.width = size.width;
        this.height = size.height;
    }

    public void setFromRect(Rect rect) {
        // A null rect counts as an empty size rather than an error.
        if (rect == null) {
            width = 0;
            height = 0;
        } else {
            width = rect.right - rect.left;
            height = rect.bottom - rect.top;
        }
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public void setDimensions(float width, float height) {
        setWidth(width);
        setHeight(height);
    }

    public void copyFrom(Size size) {
        setWidth(size.getWidth());
        setHeight(size.getHeight());
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
