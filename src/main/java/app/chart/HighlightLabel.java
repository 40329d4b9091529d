/*
 * Places and draws the text label that sits beside a highlighted bar. computeLabel asks the
 * LabelProvider for the text and positions a single-line rectangle; drawLabel then paints the text
 * stored by that call, so it must follow computeLabel for the same bar. Without a delegate, or
 * with null text, the rectangle is FrameRect.ZERO and nothing is drawn.
 */
package app.chart;

import android.graphics.Color;

import app.chart.label.LabelPaint;
import app.chart.label.LabelStyle;
import app.core.FrameRect;
import app.core.PaintContext;
import app.feed.ChartSource;

public class HighlightLabel
{
    private String labelText;
    private FrameRect labelRect;
    private float labelPadding;
    private LabelProvider labelDelegate;

    public HighlightLabel()
    {
        labelPadding = HighlightLayer.labelPadding();

        // An origin y of 2 and a height of font size plus 2 give one text line with a small top
        // margin; x and width are set for each label.
        setLabelRect(new FrameRect(0, 2, 0, TextUtil.defaultFont().getSize() + 2));
    }

    public FrameRect computeLabel(int bar, int newsIndex, FrameRect highlightRect, ChartSource chartController, ChartLabel clabel)
    {
        createLabelPaint();

        if(getLabelDelegate() != null)
        {
            setLabelText(getLabelDelegate().getLabel(bar, newsIndex, chartController));
            if(getLabelText() == null)
            {
                return FrameRect.ZERO;
            }

            FrameRect rect = getLabelRect();

            rect.getSize().setWidth(TextUtil.measureLabel(getLabelText(), TextUtil.defaultFont()).getWidth());

            // The label ends one padding to the left of the highlight and is then pushed right so
            // it starts at least 10px past the legend width. For example, a highlight at 300, text
            // 80 wide and padding 10 give 210; with a legend width of 250 it moves to 260.
            rect.getOrigin().setX(highlightRect.getOrigin().getX() - rect.getSize().getWidth() - getLabelPadding());

            float canvasLowerXbound = clabel.getLastWidth() + 10;
            if(rect.getOrigin().getX() < canvasLowerXbound)
            {
                rect.getOrigin().setX(canvasLowerXbound);
            }

            return rect;
        }

        return FrameRect.ZERO;
    }

    public void drawLabel(PaintContext context, FrameRect labelRect, int bar, int newsIndex, FrameRect highlightRect, ChartSource chartController, ChartLabel clabel)
    {
        createLabelStyle();

        if((getLabelDelegate() != null) && (getLabelText() != null))
        {
            TextUtil.drawLabelWithBackground(getLabelText(), labelRect.getOrigin(), TextUtil.defaultFont(), Color.BLACK, context);
        }
    }

    public LabelStyle createLabelStyle()
    {
        return null;
    }

    public LabelPaint createLabelPaint()
    {
        return null;
    }

    public FrameRect getLabelRect()
    {
        return labelRect;
    }

    public void setLabelRect(FrameRect labelRect)
    {
        this.labelRect = labelRect;
    }

    public String getLabelText()
    {
        return labelText;
    }

    public void setLabelText(String labelText)
    {
        this.labelText = labelText;
    }

    public float getLabelPadding()
    {
        return labelPadding;
    }

    public LabelProvider getLabelDelegate()
    {
        return labelDelegate;
    }

    public void setLabelDelegate(LabelProvider labelDelegate)
    {
        this.labelDelegate = labelDelegate;
    }
}
