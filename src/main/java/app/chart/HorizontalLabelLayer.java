/*
 * Draws a row of text labels taken from a ValueAxis at horizontal positions, centred on each
 * position by default. drawContent passes chartLayersWidth to the provider both as its scale and
 * as the size argument of getPosition, so setProvider and setChartLayersWidth must be called
 * before drawing. onRefresh is the only listener callback that acts; it invalidates the layer.
 */
package app.chart;

import android.content.Context;
import android.graphics.Typeface;

import app.core.PaintContext;
import app.core.Point;
import app.core.TextStyle2;
import app.chart.ui.DensityUtil;
import app.feed.ChartListener;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.Symbol;
import app.format.ResourceUtil;
import app.util.ChartLayer;

public class HorizontalLabelLayer extends ChartLayer implements ChartListener {
    private boolean centerLabel;
    private TextStyle2 labelFont;
    private float chartLayersWidth;
    private ValueAxis provider;

    public HorizontalLabelLayer(Context context) {
        super(context);
        setCenterLabel(true);
        setLabelFont(TextStyle2.create(Typeface.DEFAULT_BOLD, 12));
    }

    public boolean isCenterLabel() {
        return centerLabel;
    }

    public float getChartLayersWidth() {
        return chartLayersWidth;
    }

    public TextStyle2 getLabelFont() {
        return labelFont;
    }

    public ValueAxis getProvider() {
        return provider;
    }

    @Override
    public void onIndexesReset() {

    }

    @Override
    public void onDataSetApplied(ChartSource chart) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onRefresh() {
        invalidateLayer();
    }

    public void setCenterLabel(boolean centerLabel) {
        this.centerLabel = centerLabel;
    }

    public void setChartLayersWidth(float chartLayersWidth) {
        this.chartLayersWidth = chartLayersWidth;
    }


    public void setLabelFont(TextStyle2 labelFont) {
        this.labelFont = labelFont;
    }

    public void setProvider(ValueAxis provider) {
        this.provider = provider;
    }

    @Override
    public void onDrawn(Feed chart, Symbol tf, int tfId, int hexId) {

    }

    @Override
    public void drawContent(PaintContext pc) {
        // The provider is rescaled on every draw, before its count and positions are read.
        provider.setScale(getChartLayersWidth());
        int labels = provider.getCount();
        float height = getFrame().getSize().getWidth();
        float lastDrawn = 0;

        // The text is drawn between endFrame and beginFrame, the same pairing TextUtil.drawLabel
        // uses.
        pc.endFrame();
        pc.setColor(ResourceUtil.getAttrColor(android.R.attr.textColorPrimary));
        for (int i = 0; i < labels; i++) {
            String str = provider.labelAt(i);
            float pos = provider.getPosition(i, getChartLayersWidth());

            // Centring shifts a label left by half its measured width; without centring the label
            // starts at its position.
            float offset = isCenterLabel() ? TextUtil.measureLabel(str, getLabelFont()).getWidth() / 2.0f : 0.0f;

            // Skips a label only when its right edge, pos + offset, lies left of zero.
            if (pos + offset < 0) {
                continue;
            }

            // A label that is partly off the left edge is pulled in so it starts at 1 px and stays
            // readable.
            float drawPos = Math.max(pos - offset, 1.0f);


            if (lastDrawn > 0) {
                float diff = DensityUtil.pxToDp(pos - lastDrawn);
                if (diff < 30) {

                }
            }
            // Every label is drawn on the same row at y 0.
            pc.drawTextLeft(str, new Point(drawPos, 0), getLabelFont());
            lastDrawn = pos;
        }
        pc.beginFrame();
    }

    @Override
    public void onClear() {

    }

    @Override
    public void onDataChanged(Symbol tf, ChartSource chart) {

    }

    @Override
    public void onSymbolChanged(Symbol tf, ChartSource chart) {

    }

    @Override
    public void onValueChanged(int hexId, Object value) {

    }

    @Override
    public void onSelectionChanged(int offset, int length) {

    }
}
