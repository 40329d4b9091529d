/*
 * Variant of HighlightLabel that shows several lines for one bar, taken from a
 * HighlightLabelProvider instead of the single-text delegate. computeLabel sizes a box to the
 * widest line and the line count, then places it left of the highlight as the base class does;
 * drawLabel fills that box and writes each line. labelLists must be set before either call, and
 * each entry must be a String.
 */
package app.chart;

import android.graphics.Color;

import java.util.ArrayList;

import app.provider.HighlightLabelProvider;
import app.chart.ui.DensityUtil;
import app.core.FrameRect;
import app.core.PaintContext;
import app.core.Point;
import app.core.Size;
import app.feed.ChartSource;

public class ListHighlightLabel extends HighlightLabel
{
    private HighlightLabelProvider labelLists;

    public ListHighlightLabel()
    {
        super();

        setLabelRect(new FrameRect(0, 2, 0, TextUtil.defaultFont().getSize() + 2));
    }

    @Override
    public FrameRect computeLabel(int bar, int newsIndex, FrameRect highlightRect, ChartSource chartController, ChartLabel clabel)
    {
        ArrayList labels = getLabelLists().getLabels(bar);

        FrameRect rect = getLabelRect();

        float width = 0;
        for(Object label : labels)
        {
            String text = (String) label;

            Size lsize = TextUtil.measureLabel(text, TextUtil.defaultFont());

            width = Math.max(width, lsize.getWidth());
        }

        // The width is the widest line plus 2dp; an empty list gives just the 2dp.
        rect.getSize().setWidth(width + DensityUtil.dpToPx(2));

        rect.getOrigin().setX(highlightRect.getOrigin().getX() - rect.getSize().getWidth() - getLabelPadding());

        float canvasLowerXbound = clabel.getLastWidth() + 10;
        if(rect.getOrigin().getX() < canvasLowerXbound)
        {
            rect.getOrigin().setX(canvasLowerXbound);
        }

        // Each line takes the font size plus 1; e.g. size 10 with three lines gives a height of
        // 34.
        rect.getSize().setHeight(labels.size() * (TextUtil.defaultFont().getSize() + 1) + 1);

        return rect;
    }

    @Override
    public void drawLabel(PaintContext context, FrameRect labelRect, int bar, int newsIndex, FrameRect highlightRect, ChartSource chartController, ChartLabel clabel)
    {
        ArrayList labels = getLabelLists().getLabels(bar);

        Point origin = new Point(labelRect.getOrigin().getX(), 0);

        TextUtil.fillRect(labelRect, context);

        for(int i = 0; i < labels.size(); i++)
        {
            // Line i starts at (font size + 1) * i + 2, so with size 10 the lines sit at 2, 13 and
            // 24.
            origin.setY((TextUtil.defaultFont().getSize() + 1) * i + 2);

            TextUtil.drawLabel((String) labels.get(i),
                    origin,
                    TextUtil.defaultFont(),
                    Color.BLACK,
                    context);
        }
    }

    public HighlightLabelProvider getLabelLists()
    {
        return labelLists;
    }


    public void setLabelLists(HighlightLabelProvider labelLists)
    {
        this.labelLists = labelLists;
    }

}
