/*
 * Mutable width and height pair held as floats, returned by DrawableSizes.getSize for measured
 * drawables.
 */
package app.core;

public class Size2 {

    public float width;
    public float height;

    public Size2(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }
}
