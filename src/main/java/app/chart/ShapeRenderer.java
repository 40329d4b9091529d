/*
 * A Renderer that marks each point with small filled rectangles instead of joining points with a
 * line. clear only resets the path, and reset does nothing.
 */
package app.chart;

import app.chart.ui.DensityUtil;
import app.core.FrameRect;
import app.core.PaintContext;
import app.core.Point;

public class ShapeRenderer implements Renderer {
    static final float smallSize = DensityUtil.dpToPx(1.0f);
    static final float mediumSize = DensityUtil.dpToPx(2.0f);
    static final float largeSize = DensityUtil.dpToPx(3.0f);

    @Override
    public void draw(Point point, PaintContext paintContext) {
        // With s = 1dp: two bars 3s wide and s tall, starting at x-2s, sit at y-s and at y+s. Two
        // s squares at x-2s and at x lie on row y between them.
        paintContext.fillRect(new FrameRect(point.getX() - mediumSize, point.getY() - smallSize, largeSize, smallSize));
        paintContext.fillRect(new FrameRect(point.getX() - mediumSize, point.getY() + smallSize, largeSize, smallSize));
        paintContext.fillRect(new FrameRect(point.getX() - mediumSize, point.getY(), smallSize, smallSize));
        paintContext.fillRect(new FrameRect(point.getX(), point.getY(), smallSize, smallSize));
    }

    @Override
    public void reset(PaintContext paintContext) {
    }

    @Override
    public void clear(Point point, PaintContext paintContext) {
        paintContext.resetPath();
    }
}
