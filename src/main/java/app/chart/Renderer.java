/*
 * Contract for renderers that draw at a point, reset drawing state, and clear at a point.
 */
package app.chart;

import app.core.PaintContext;
import app.core.Point;

public interface Renderer {

    void draw(Point point, PaintContext context);

    void reset(PaintContext context);

    void clear(Point point, PaintContext context);
}
