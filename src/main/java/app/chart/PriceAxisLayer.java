/*
 * Draws a vertical column of price labels from a ValueAxis, each starting at the padding and
 * shifted up from its provider position by baselineOffset. maxLabelWidth returns the widest label
 * plus padding, for sizing the axis. Both methods need setProvider to have been called.
 */
package app.chart;

import android.content.Context;
import android.graphics.Typeface;

import app.core.PaintContext;
import app.core.Point;
import app.core.TextStyle2;
import app.format.ResourceUtil;
import app.util.ChartLayer;

public class PriceAxisLayer extends ChartLayer {
    /**
     * Static, so all instances share this 2 px inset.
     */
    private static float padding = 2;
    private TextStyle2 font;
    private float baselineOffset;
    private ValueAxis provider;
    private int fontSize = 12;

    public PriceAxisLayer(Context c) {
        super(c);
        font = TextStyle2.create(Typeface.DEFAULT_BOLD, fontSize);
        // Half the height of "N", rounded up, plus 1; a 9 px height gives ceil(4.5) + 1 = 6, and
        // each label is drawn that far above its position.
        baselineOffset = (float) Math.ceil(TextUtil.measureLabel("N", font).getHeight() / 2.0f) + 1;
    }

    public float maxLabelWidth() {
        float width = 0;
        int count = provider.getCount();

        for (int i = 0; i < count; i++) {
            // With no labels the width stays 0.
            width = Math.max(width, TextUtil.measureLabel(provider.labelAt(i), font).getWidth() + padding);
        }
        return width;
    }

    public TextStyle2 getFont() {
        return font;
    }

    public ValueAxis getProvider() {
        return provider;
    }

    public void setFont(TextStyle2 font) {
        this.font = font;
    }

    public void setProvider(ValueAxis provider) {
        this.provider = provider;
    }

    @Override
    public void drawContent(PaintContext pc) {
        int labels = provider.getCount();
        // The layer height is passed to getPosition; CandleLayer ignores it and uses its own
        // converter.
        float height = getFrame().getSize().getHeight();

        pc.endFrame();
        pc.setColor(ResourceUtil.getAttrColor(android.R.attr.textColorPrimary));
        for (int i = 0; i < labels; i++) {
            String str = provider.labelAt(i);
            float pos = provider.getPosition(i, height);
            pc.drawTextLeft(str, new Point(padding, pos - baselineOffset), font);
        }
        pc.beginFrame();
    }
}
