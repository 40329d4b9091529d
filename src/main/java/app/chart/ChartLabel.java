/*
 * Draws a legend in the chart's top-left corner: an optional title row, then one row per element
 * that supplies text, over a half-transparent white box sized to the widest row. Elements are
 * plain objects checked at draw time for LabelItem text, then for a PointDrawer marker or a
 * ColorItem swatch. The width found while drawing is kept in lastWidth, which HighlightLabel reads
 * to keep highlight labels clear of the legend.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;

import app.chart.ui.DensityUtil;
import app.core.FrameRect;
import app.core.PaintContext;
import app.core.Point;
import app.core.Size;
import app.core.TextStyle2;
import app.util.ChartLayer;

public class ChartLabel extends ChartLayer
{
    /**
     * Horizontal space reserved for a marker or swatch before an element's text, also added to
     * each element's measured width.
     */
    private static final float ELEMENT_PADDING = DensityUtil.dpToPx(10);

    private String label;
    private ArrayList<Object> labelElements;
    private float lastWidth;

    public ChartLabel(Context context)
    {
        super(context);
        setLabelElements(new ArrayList<>(10));
    }

    public void addElement(Object element)
    {
        getLabelElements().add(element);
    }

    public void clearElements()
    {
        getLabelElements().clear();
    }

    public Size measureText(String text, TextStyle2 font)
    {
        return TextUtil.measureLabel(text, font);
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public ArrayList<Object> getLabelElements()
    {
        return labelElements;
    }

    public void setLabelElements(ArrayList<Object> labelElements)
    {
        this.labelElements = labelElements;
    }

    public float getLastWidth()
    {
        return lastWidth;
    }

    public void setLastWidth(float lastWidth)
    {
        this.lastWidth = lastWidth;
    }

    public void drawText(String text, Point origin, PaintContext context, TextStyle2 font)
    {
        context.endFrame();

        context.setFillColor(Color.BLACK);
        context.drawTextLeft(text, new Point(origin.getX() + 1, origin.getY()), font);

        context.beginFrame();
    }

    @Override
    public void drawContent(PaintContext context)
    {
        TextStyle2 font = TextStyle2.create(Typeface.DEFAULT_BOLD, 12);
        Point origin = new Point(2, 2);

        // Row height comes from a fixed sample string so every row is equally tall whatever its
        // text.
        float lineHeight = (measureText("(MjgyT)", font).getHeight());
        setLastWidth(measureText(getLabel(), font).getWidth());
        int count = 0;
        for(Object entry : getLabelElements())
        {
            String text = entry instanceof LabelItem ? ((LabelItem) entry).getText() : null;
            if(text != null)
            {
                float width = measureText(text, font).getWidth() + ELEMENT_PADDING;
                if(getLastWidth() < width)
                {
                    setLastWidth(width);
                }
                count++;
            }
        }

        // Example: a title 60px wide and one element with 30px of text plus 20px of padding give
        // 60, then 62 after this margin.
        setLastWidth(getLastWidth() + 2);

        context.setColorRgba(1, 1, 1, 0.5f);

        // One row per element with text plus one for the title when set; elements without text
        // take no row.
        float height = (count + (getLabel() != null ? 1 : 0)) * lineHeight;

        context.fillRect(new FrameRect(origin.getX(), origin.getY(), getLastWidth(), height));


        if(getLabel() != null)
        {
            drawText(getLabel(), origin, context, font);
        }

        // Starting at -1 without a title makes the first element row 0; with a title, row 0 holds
        // the title and elements start at row 1.
        int i = getLabel() == null ? -1 : 0;
        for(Object entry : getLabelElements())
        {
            String text = entry instanceof LabelItem ? ((LabelItem) entry).getText() : null;
            if(text != null)
            {
                i++;
                if(entry instanceof PointDrawer)
                {
                    ((PointDrawer) entry).draw(new Point(origin.getX(), i * lineHeight + lineHeight / 2), context);
                }
                else if(entry instanceof ColorItem)
                {
                    int color = ((ColorItem) entry).getColor();
                    // A colour of -1 draws no swatch, but the text still keeps its padded
                    // position.
                    if(color != -1)
                    {
                        context.setFillColor(color);

                        float dwidth = DensityUtil.dpToPx(3);

                        // The swatch is 3dp tall and centred in its row; for example, a row height
                        // of 16 and a swatch of 6 put its top at i*16 + 5.
                        context.fillRect(new FrameRect(origin.getX(), i * lineHeight + (lineHeight - dwidth) / 2, ELEMENT_PADDING, dwidth));
                    }
                }

                drawText(text,  new Point(origin.getX() + ELEMENT_PADDING, i * lineHeight), context, font);
            }
        }
    }
}
