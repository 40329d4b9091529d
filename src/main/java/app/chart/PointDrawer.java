/*
 * A single callback that draws a marker at a given point using the given paint context.
 */
package app.chart;

import app.core.PaintContext;
import app.core.Point;

public interface PointDrawer {
    void draw(Point point, PaintContext paintContext);
}
