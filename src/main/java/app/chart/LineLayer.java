/*
 * Plots a ValueSource as a sequence of points. Pluggable providers give the visible count, each x
 * position, each y value and a per-point filter; the converter maps values to y pixels, and a
 * Renderer draws the points. The constructor installs default providers built on the view state's
 * scaled value and offset. Any of them can be replaced through the setters. drawContent needs a
 * value source, a converter, a view-state provider and a non-null ChartScale before it draws
 * anything.
 */
package app.chart;

import android.content.Context;

import app.chart.ui.DensityUtil;
import app.core.PaintContext;
import app.core.Point;
import app.provider.BarCountProvider;
import app.provider.ShouldDrawPointFilter;
import app.provider.ViewStateProvider;
import app.provider.XPointProvider;
import app.provider.YValueProvider;
import app.util.ChartLayer;

public class LineLayer extends ChartLayer implements LabelItem, ColorItem {
    private BarCountProvider barCountProvider;
    private String chartLabel;
    private ViewStateProvider chartViewStateProvider;
    private int color;
    private chart.ChartScale converter;
    private float lineWidth;
    private Renderer renderer;
    private ShouldDrawPointFilter shouldDrawPoint;
    private ValueSource valueSource;
    private XPointProvider xPointProvider;
    private YValueProvider yValueProvider;

    public LineLayer(Context context) {
        super(context);
        setLineWidth(DensityUtil.dpToPx(1.0f));
        setRenderer(new RoundJoinRenderer());
        // The defaults are lambdas bound to this instance's private helpers. Replacing one through
        // its setter changes only that step of drawContent.
        setBarCountProvider((layer, width, scaledValue) -> countBars(layer, width, scaledValue));
        setXPointProvider((i, layer, width, scaledValue) -> xPointFor(i, layer, width, scaledValue));
        setYValueProvider((i, layer) -> yValueFor(i, layer));
        setShouldDrawPoint((i, d) -> shouldDrawPointAt(i, d));
    }

    /**
     * Returns 0 when there is no view state. Otherwise the computed count is capped at the series
     * size, but only when both are positive. Example: computed 80 with size 50 gives 50; size 0
     * leaves 80.
     */
    private int countBars(LineLayer lineLayer, float width, float scaledValue) {
        ChartScale resolve = getChartViewStateProvider().getViewState(lineLayer);
        if (resolve != null) {
            int computeCount = ChartMath.computeCount(width, scaledValue, resolve.getOffset());
            return computeCount > 0 && lineLayer.getSp().size() > 0 ? Math.min(computeCount, lineLayer.getSp().size()) : computeCount;
        }
        return 0;
    }

    /**
     * A negative index is clamped to the center of slot 0 without the half-pixel shift. Any other
     * index gets its slot center minus 0.5.
     */
    private float xPointFor(int i, LineLayer lineLayer, float width, float scaledValue) {
        ChartScale resolve = getChartViewStateProvider().getViewState(lineLayer);
        if (resolve != null) {
            float offset = resolve.getOffset();
            if (i < 0) {
                return ChartMath.computeCenterPosition(width, scaledValue, 0, offset);
            }
            return ChartMath.computeCenterPosition(width, scaledValue, i, offset) - 0.5f;
        }
        return 0.0f;
    }

    private static float yValueFor(int i, LineLayer lineLayer) {
        return (float) lineLayer.getSp().valueAt(i);
    }

    /**
     * By default every point passes the filter, whatever its index or value.
     */
    private static boolean shouldDrawPointAt(int i, double d) {
        return true;
    }

    /**
     * Only the value source and converter are checked here; drawContent checks the view-state
     * provider and its ChartScale separately.
     */
    public boolean hasData() {
        return (this.valueSource == null || this.converter == null) ? false : true;
    }

    public void drawBase(PaintContext paintContext) {
    }

    /**
     * The layout flag is set before invalidating, so the repaint sees the new layout.
     */
    public void relayout() {
        markNeedsLayout();
        invalidateLayer();
    }

    /**
     * A hook that runs once per point, before that point's value is read. HistogramLayer uses it
     * to set the fill color.
     */
    public void drawPoint(PaintContext paintContext, int i) {
    }

    @Override
    public String getText() {
        return getChartLabel();
    }

    public BarCountProvider getBarCountProvider() {
        return this.barCountProvider;
    }

    public String getChartLabel() {
        return this.chartLabel;
    }

    public ViewStateProvider getChartViewStateProvider() {
        return this.chartViewStateProvider;
    }

    @Override
    public int getColor() {
        return this.color;
    }

    public chart.ChartScale getConverter() {
        return this.converter;
    }

    public float getLineWidth() {
        return this.lineWidth;
    }

    public Renderer getRenderer() {
        return this.renderer;
    }

    public ShouldDrawPointFilter getShouldDrawPoint() {
        return this.shouldDrawPoint;
    }

    public ValueSource getSp() {
        return this.valueSource;
    }

    public XPointProvider getXPointProvider() {
        return this.xPointProvider;
    }

    public YValueProvider getYValueProvider() {
        return this.yValueProvider;
    }

    public void setBarCountProvider(BarCountProvider barCountProvider) {
        this.barCountProvider = barCountProvider;
    }

    public void setChartLabel(String str) {
        this.chartLabel = str;
    }

    public void setChartViewStateProvider(ViewStateProvider viewStateProvider) {
        this.chartViewStateProvider = viewStateProvider;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setConverter(chart.ChartScale scale) {
        this.converter = scale;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setShouldDrawPoint(ShouldDrawPointFilter shouldDrawPointFilter) {
        this.shouldDrawPoint = shouldDrawPointFilter;
    }

    public void setSp(ValueSource valueSource) {
        this.valueSource = valueSource;
    }

    public void setXPointProvider(XPointProvider xPointProvider) {
        this.xPointProvider = xPointProvider;
    }

    public void setYValueProvider(YValueProvider yValueProvider) {
        this.yValueProvider = yValueProvider;
    }

    @Override
    public void drawContent(PaintContext paintContext) {
        if (!hasData()) {
            return;
        }
        drawBase(paintContext);

        float width = getFrame().getSize().getWidth();
        ViewStateProvider viewStateSource = getChartViewStateProvider();
        if (viewStateSource == null) {
            return;
        }

        ChartScale resolve = viewStateSource.getViewState(this);
        if (resolve == null) {
            return;
        }

        float scaledValue = resolve.getScaledValue();
        // A custom count provider may return 0 or a negative number; both end the draw below.
        int count = getBarCountProvider().count(this, width, scaledValue);
        if (count <= 0 || getSp().size() <= 0) {
            return;
        }

        YValueProvider yValueProvider = getYValueProvider();

        // Point 0 is computed only to hand the renderer its starting position. It is drawn again
        // as the first loop iteration.
        double d = yValueProvider.valueAt(0, this);

        float pixel = getConverter().toPixel(d);
        float xPointAt = getXPointProvider().xPointAt(0, this, width, scaledValue);

        paintContext.setStrokeColor(getColor());
        paintContext.setFillColor(getColor());
        paintContext.setStrokeWidth(getLineWidth());

        // This caps the loop even if a replaced count provider returns more points than the series
        // holds.
        int min = Math.min(count, getSp().size());
        // The renderer is used in a fixed order: clear with the first point, draw for each
        // accepted point, then reset. The field is used directly, not through getRenderer.
        renderer.clear(new Point(xPointAt, pixel), paintContext);

        for (int i = 0; i < min; i++) {
            drawPoint(paintContext, i);
            double value = getYValueProvider().valueAt(i, this);
            float y = getConverter().toPixel(value);
            float x = getXPointProvider().xPointAt(i, this, width, scaledValue);

            // A point that fails the filter is not drawn, but drawPoint has already run for it.
            if (getShouldDrawPoint().shouldDraw(i, value)) {
                renderer.draw(new Point(x, y), paintContext);
            }
        }

        renderer.reset(paintContext);
    }

    @Override
    public void invalidateLayer() {
        super.invalidateLayer();
    }
}
