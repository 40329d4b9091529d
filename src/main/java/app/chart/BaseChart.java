/*
 * Base layer for a chart panel: it owns a grid-line layer, a legend label and a lazily built
 * highlight layer, stretches every sublayer over its own frame during layout, and can paint a
 * vertical gradient behind them. Subclasses build their own data layer in the constructor and add
 * it with addLayer alongside the shared ones. attachController then passes the data source to the
 * grid lines and the highlight layer.
 */
package app.chart;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import app.core.FrameRect;
import app.core.Layer;
import app.core.PaintContext;
import app.core.Point;
import app.feed.ChartSource;
import app.ui.ChartColors;

public class BaseChart extends Layer
{
    private BorderLayer linesLayer;
    private ChartLabel chartLabel;
    private boolean drawGradientBackground;
    private HighlightLayer highlightBar;

    public BaseChart(Context context)
    {
        super(context);

        setLinesLayer(new BorderLayer(context));
        // The chart label must exist before getHighlightBar is first called, because
        // createHighlightBar hands it to the new highlight layer.
        setChartLabel(new ChartLabel(context));

        setOpaque(true);
        setDrawGradientBackground(true);
    }

    /**
     * Rebuilds the sublayers; subclasses that own sublayers override it.
     */
    public void detach()
    {
    }

    public void attachController(ChartSource controller)
    {
        // Only a GridLines vertical axis can take the controller; any other ValueAxis is left
        // unwired.
        ValueAxis vertical = getLinesLayer().getVerticalLines();
        if(vertical instanceof GridLines)
        {
            ((GridLines) vertical).setChartController(controller);
        }

        getHighlightBar().attachController(controller);
    }

    public void addLayer(Layer layer)
    {
        // A newly added layer is invalidated and flagged for layout so it is measured and painted
        // on the next pass.
        addSublayer(layer);

        layer.invalidateLayer();

        layer.markNeedsLayout();
    }

    @Override
    public void prepareLayout()
    {
        super.prepareLayout();

        for(Layer layer : getSublayers())
        {
            // Every sublayer gets the chart's own frame, so all layers overlay the same area.
            layer.setFrame(getFrame());
        }
    }

    @Override
    public void drawContent(PaintContext context)
    {
        if(getDrawGradientBackground())
        {
            FrameRect frame = new FrameRect(0, 0, getFrame().getSize().getWidth(), getFrame().getSize().getHeight());

            // Saving before the clip and restoring afterwards keeps the clip from affecting later
            // drawing.
            context.save();
            context.clipToRect(frame);

            Point top = new Point(frame.getOrigin().getX(), frame.getOrigin().getY());
            Point bottom = new Point(frame.getOrigin().getX(), frame.getOrigin().getY() + frame.getSize().getHeight());

            Paint shader = new Paint();
            int topColor = getResources().getColor(ChartColors.TOP);
            int bottomColor = getResources().getColor(ChartColors.BOTTOM);
            // The gradient runs vertically from the top colour at y 0 to the bottom colour at the
            // frame height; CLAMP holds the end colours beyond that span.
            shader.setShader(new LinearGradient(top.getX(), top.getY(), bottom.getX(), bottom.getY(), topColor, bottomColor, Shader.TileMode.CLAMP));


            context.getCanvas().drawRect(getLeft(), getTop(), getRight(), getBottom(), shader);

            context.restore();
        }
    }

    public HighlightLayer getHighlightBar()
    {
        // Created on first request through createHighlightBar, which subclasses may override.
        if(highlightBar == null)
        {
            setHighlightBar(createHighlightBar());
        }

        return highlightBar;
    }

    public void setHighlightBar(HighlightLayer highlightBar)
    {
        this.highlightBar = highlightBar;
    }

    public BorderLayer getLinesLayer()
    {
        return linesLayer;
    }

    public ChartLabel getChartLabel()
    {
        return chartLabel;
    }

    public void setLinesLayer(BorderLayer linesLayer)
    {
        this.linesLayer = linesLayer;
    }

    public void setChartLabel(ChartLabel chartLabel)
    {
        this.chartLabel = chartLabel;
    }

    public boolean getDrawGradientBackground()
    {
        return drawGradientBackground;
    }

    public void setDrawGradientBackground(boolean drawGradientBackground)
    {
        this.drawGradientBackground = drawGradientBackground;
    }

    public void clearHighlight()
    {

    }

    public HighlightLayer createHighlightBar()
    {
        HighlightLayer layer = new HighlightLayer(getContext());

        layer.setChartLabel(getChartLabel());

        return layer;
    }
}
