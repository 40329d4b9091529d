/*
 * Draws a polyline: clear starts a new path at the first point, draw adds a straight segment to
 * each later point, and reset strokes the finished path with round joins.
 */
package app.chart;

import android.graphics.Paint;

import app.core.PaintContext;
import app.core.Point;

public class RoundJoinRenderer implements Renderer {
    @Override
    public void draw(Point data, PaintContext context) {
        context.lineTo(data.getX(), data.getY());
    }

    @Override
    public void reset(PaintContext context) {
        context.setStrokeJoin(Paint.Join.ROUND);
        context.strokePath();
    }

    @Override
    public void clear(Point data, PaintContext context) {
        context.resetPath();
        context.moveTo(data.getX(), data.getY());
    }
}
