/*
 * Fills the area between a plotted line and a baseline: clear starts the path on the baseline at
 * the first point's x, draw extends it to each point and records the last one, and reset drops
 * back to the baseline, closes the path and fills it. Calls go clear, then draw for each point,
 * then reset; reset does nothing until draw has set endPoint.
 */
package app.chart

import android.content.Context
import android.graphics.Paint
import app.core.FrameRect
import app.core.Layer
import app.core.PaintContext
import app.core.Point
import app.util.ChartLayer

class AreaSeriesLayer(context: Context?) : ChartLayer(context), Renderer {
    var fillAbove = false
    var parentLayer: Layer? = null
    var clipRect: FrameRect? = FrameRect.ZERO

    var startPoint: Point? = null
    var endPoint: Point? = null

    override fun draw(point: Point, ctx: PaintContext) {
        ctx.lineTo(point.x, point.y)
        endPoint = point
    }

    override fun reset(ctx: PaintContext) {
        val e = endPoint ?: return
        if (fillAbove) {
            ctx.lineTo(e.x, 0f)
        } else {
            val layer = parentLayer ?: return

            val size = layer.frame.size ?: return
            ctx.lineTo(e.x, size.height)
        }
        ctx.closePath()
        ctx.setStrokeJoin(Paint.Join.ROUND)
        ctx.drawPath(Paint.Style.FILL)
    }

    override fun clear(point: Point, ctx: PaintContext) {
        if (clipRect != FrameRect.ZERO) {
            ctx.clipToRect(clipRect)
        }
        ctx.resetPath()
        endPoint = null
        // The baseline is y = 0 when fillAbove, else the parent frame's height.
        startPoint = if (fillAbove) {
            Point(point.x, 0f)
        } else {
            val layer = parentLayer ?: return
            val size = layer.frame.size!!
            Point(point.x, size.height)
        }
        ctx.moveTo(startPoint!!.x, startPoint!!.y)
        ctx.lineTo(point.x, point.y)
    }
}
