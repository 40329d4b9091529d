/*
 * Lays out a row of equal-width bar slots across the layer's frame and hands each slot to a
 * subclass to paint. drawContent stops when shouldDraw is false. Otherwise it runs the prepare
 * hook once, then gets the slot count and each slot's x from ChartMath, using the scale returned
 * by getBarRange, and calls drawBar once per slot.
 */
package app.chart;

import android.content.Context;

import app.core.FrameRect;
import app.core.Layer;
import app.core.PaintContext;

import java.util.ArrayList;
import java.util.List;

public abstract class BarsLayer extends Layer {
    private List bars;

    abstract public ChartScale getBarRange();

    abstract public void drawBar(int abs, FrameRect barRect, PaintContext paintContext);

    public boolean shouldDraw() {
        return true;
    }

    public void prepare(PaintContext paintContext) {}

    public BarsLayer(Context context) {
        super(context);
    }

    @Override
    public void drawContent(PaintContext paintContext) {
        if (!this.shouldDraw()) {
            return;
        }
        this.prepare(paintContext);
        float width = this.getFrame().getSize().getWidth();
        float height = this.getFrame().getSize().getHeight();
        float gap = 1;
        float scaledValue = this.getBarRange().getScaledValue();
        float offset = this.getBarRange().getOffset();
        // One pixel is left between slots, and the width never drops below one pixel: a scaled
        // value of 8 gives width 7, and 1.5 gives 1.
        float itemW = Math.max(1, scaledValue - gap);
        int itemsToDraw = ChartMath.computeCount(width, scaledValue, offset);
        this.setBars(new ArrayList(100));
        for (int i = 0; i < itemsToDraw; ++i) {
            float x = ChartMath.computeStartPosition(width, scaledValue, i, this.getBarRange().getOffset());
            FrameRect bar = new FrameRect(x, 0, itemW, height);
            // The index handed over is the loop position counted from 0, whatever the scale's
            // offset.
            this.drawBar(i, bar, paintContext);
        }
    }

    @Override
    public void prepareLayout() {

    }

    public List getBars() {
        return this.bars;
    }

    public void setBars(List bars) {
        this.bars = bars;
    }
}
