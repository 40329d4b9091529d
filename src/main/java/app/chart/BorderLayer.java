/*
 * Draws the chart's frame outline and its grid, taking grid-line positions from two optional
 * ValueAxis objects. The constructor turns on the right, top and bottom sides, turns off the left
 * side, and loads the grid and border colors from resources. drawContent strokes the outline
 * first, then fills the horizontal lines, then the vertical lines. Of the listener callbacks, only
 * onRefresh does anything: it repaints the layer.
 */
package app.chart;

import android.content.Context;
import android.graphics.Paint;

import app.chart.ui.DensityUtil;
import app.core.FrameRect;
import app.core.Layer;
import app.core.NumberUtils;
import app.core.PaintContext;
import app.feed.ChartListener;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.Symbol;
import app.ui.ChartColors;

public class BorderLayer extends Layer implements ChartListener {
    private ValueAxis horizontalLines;
    private boolean includeBottomBorder;
    private boolean includeLeftSideBorder;
    private boolean includeRightSideBorder;
    private boolean includeTopBorder;
    private int lineColor;
    private int myBorderColor;
    private ValueAxis verticalLines;
    /**
     * When null or not positive, vertical grid lines span the full height; a positive value draws
     * short ticks of that height instead.
     */
    private Number verticalTickHeight;

    public BorderLayer(Context context) {
        super(context);
        // These defaults can be changed later through the setters; drawContent reads the flags
        // again on each draw.
        setIncludeLeftSideBorder(false);
        setIncludeRightSideBorder(true);
        setIncludeTopBorder(true);
        setIncludeBottomBorder(true);
        setLineColor(getResources().getColor(ChartColors.gridLine));
        setMyBorderColor(getResources().getColor(ChartColors.border));
    }

    @Override
    public void onDataSetApplied(ChartSource quoteSource) {
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onDataChanged(Symbol symbol, ChartSource quoteSource) {
    }

    @Override
    public void onDrawn(Feed feed, Symbol symbol, int i, int j) {
    }

    @Override
    public void onSelectionChanged(int start, int end) {
    }

    @Override
    public void onRefresh() {
        // This is the only chart callback here with an effect: it schedules a repaint, which runs
        // drawContent again.
        invalidateLayer();
    }

    @Override
    public void onSymbolChanged(Symbol symbol, ChartSource quoteSource) {
    }

    @Override
    public void onIndexesReset() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onValueChanged(int i, Object obj) {
    }

    /**
     * Each line is a filled rectangle 1dp tall across the full width, with its top at
     * getPosition(i, height). The fill color is set even when no axis is attached.
     */
    public void drawHorizontalLines(PaintContext paintContext) {
        paintContext.setFillColor(getLineColor());
        if (this.horizontalLines != null) {
            for (int i = 0; i < getHorizontalLines().getCount(); i++) {
                paintContext.fillRect(new FrameRect(0.0f, getHorizontalLines().getPosition(i, getFrame().getSize().getHeight()), getFrame().getSize().getWidth(), DensityUtil.dpToPx(1.0f)));
            }
        }
    }

    public void drawVerticalLines(PaintContext paintContext) {
        paintContext.setFillColor(getLineColor());
        ValueAxis valueAxis = this.verticalLines;
        if (valueAxis != null) {
            float width = getFrame().getSize().getWidth();
            // The axis is given the current width before any position is read, so getPosition
            // below works against this frame's width.
            valueAxis.setScale(width);
            // -1 is the sentinel for "no tick height", which selects the full-height branch below.
            float tickHeight = -1.0f;
            if (getVerticalTickHeight() != null) {
                tickHeight = NumberUtils.toFloat(getVerticalTickHeight());
            }
            int count = getVerticalLines().getCount();
            // Short ticks at the bottom when a tick height is set, full-height lines otherwise
            for (int i = 0; i < count; i++) {
                if (tickHeight > 0.0f) {
                    // Example: frame height 200 and tick height 10 give a rectangle from y=190
                    // down to the bottom edge, 1dp wide.
                    paintContext.fillRect(new FrameRect(getVerticalLines().getPosition(i, width), getFrame().getSize().getHeight() - tickHeight, DensityUtil.dpToPx(1.0f), tickHeight));
                } else {
                    paintContext.fillRect(new FrameRect(getVerticalLines().getPosition(i, width), 0.0f, DensityUtil.dpToPx(1.0f), getFrame().getSize().getHeight()));
                }
            }
        }
    }

    public ValueAxis getHorizontalLines() {
        return this.horizontalLines;
    }

    public boolean getIncludeBottomBorder() {
        return this.includeBottomBorder;
    }

    public boolean getIncludeLeftSideBorder() {
        return this.includeLeftSideBorder;
    }

    public boolean getIncludeRightSideBorder() {
        return this.includeRightSideBorder;
    }

    public boolean getIncludeTopBorder() {
        return this.includeTopBorder;
    }

    public int getLineColor() {
        return this.lineColor;
    }

    public int getMyBorderColor() {
        return this.myBorderColor;
    }

    public ValueAxis getVerticalLines() {
        return this.verticalLines;
    }

    public Number getVerticalTickHeight() {
        return this.verticalTickHeight;
    }

    public void setHorizontalLines(ValueAxis valueAxis) {
        this.horizontalLines = valueAxis;
    }

    public void setIncludeBottomBorder(boolean include) {
        this.includeBottomBorder = include;
    }

    public void setIncludeLeftSideBorder(boolean include) {
        this.includeLeftSideBorder = include;
    }

    public void setIncludeRightSideBorder(boolean include) {
        this.includeRightSideBorder = include;
    }

    public void setIncludeTopBorder(boolean include) {
        this.includeTopBorder = include;
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    public void setMyBorderColor(int color) {
        this.myBorderColor = color;
    }

    public void setVerticalLines(ValueAxis valueAxis) {
        this.verticalLines = valueAxis;
    }

    public void setVerticalTickHeight(Number number) {
        this.verticalTickHeight = number;
    }

    @Override
    public void drawContent(PaintContext paintContext) {
        float left;
        float top;
        paintContext.setFillColor(getMyBorderColor());
        paintContext.setStrokeColor(getMyBorderColor());
        float width = getFrame().getSize().getWidth();
        float height = getFrame().getSize().getHeight();
        // An excluded side is pushed one pixel outside the visible frame
        if (!getIncludeLeftSideBorder()) {
            // Example with 1dp = 2px on a 300px-wide frame: left becomes -2 and width 302, so the
            // left stroke lies off screen while the right edge stays at 300. An excluded right
            // side adds 2 more, pushing that edge out as well.
            left = 0.0f - DensityUtil.dpToPx(1.0f);
            width += DensityUtil.dpToPx(1.0f);
        } else {
            left = 0.0f;
        }
        if (!getIncludeRightSideBorder()) {
            width += DensityUtil.dpToPx(1.0f);
        }
        if (!getIncludeTopBorder()) {
            top = 0.0f - DensityUtil.dpToPx(1.0f);
            height += DensityUtil.dpToPx(1.0f);
        } else {
            top = 0.0f;
        }
        if (!getIncludeBottomBorder()) {
            height += DensityUtil.dpToPx(1.0f);
        }
        // The rectangle is added to the context's path. The stroke width is set after it is added
        // but before drawPath, which strokes the path.
        paintContext.appendRect(new FrameRect(left, top, width, height));
        paintContext.setStrokeWidth(DensityUtil.dpToPx(1.0f));
        paintContext.drawPath(Paint.Style.STROKE);
        // The grid is painted after the outline, so where they overlap the grid lines cover the
        // border.
        drawHorizontalLines(paintContext);
        drawVerticalLines(paintContext);
    }

    @Override
    public void invalidateLayer() {
        super.invalidateLayer();
    }
}
