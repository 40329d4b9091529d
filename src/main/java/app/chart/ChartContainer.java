/*
 * Stacks chart layers top to bottom in one host layer and splits its height among them by weight.
 * Charts and weights sit in parallel lists: addChart grows both, onOverlaysChanged clears both,
 * and layout reads weight i for chart i. A listener subscribed at construction rebuilds the stack
 * through the subclass's resetLayout on each overlays-changed event from the options document,
 * then reattaches the saved chart source.
 */
package app.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import app.chart.ui.DensityUtil;

import app.core.Event;
import app.core.EventBus;
import app.core.FrameRect;
import app.core.Layer;
import app.core.LayerHostView;
import app.core.LayoutDelegate;
import app.core.Listener;
import app.core.NumberUtils;

import app.data.ChartOptionsDocument;

import app.feed.ChartSource;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class ChartContainer extends LayerHostView implements LayoutDelegate {
    private ArrayList<ChartLayerBase> charts;
    /**
     * A chart's share of the height is its weight divided by the sum of all weights.
     */
    private ArrayList<Number> chartHeightWeights;
    private ChartSource chartController;
    private Listener overlaysChangedObserver;

    public ChartContainer(Context context) {
        super(context);
        initCharts();
    }

    public ChartContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCharts();
    }

    @Override
    public void layoutSublayers(Layer layer) {
        if (!isInEditMode()) {
            // Only layout of the host layer itself sets chart frames; other layers and editor
            // previews are left alone.
            if (layer == getLayer()) {
                float weightSum = 0.0f;
                Iterator it = getChartHeightWeights().iterator();
                while (it.hasNext()) {
                    weightSum += NumberUtils.toFloat((Number) it.next());
                }
                ArrayList weights = getChartHeightWeights();
                float frameHeight = getLayer().getFrame().getSize().getHeight();
                // If any chart's weighted share would fall below 30 dp, substitute weights are
                // used for this pass only, and the stored list stays unchanged.
                float minHeight = DensityUtil.dpToPx(30.0f);
                boolean squeezed = false;
                for (int i = 0; i < getCharts().size(); i++) {
                    if ((NumberUtils.toFloat((Number) getChartHeightWeights().get(i)) / weightSum) * frameHeight < minHeight) {
                        squeezed = true;
                        break;
                    }
                }
                // When a chart would be shorter than the minimum height, fall back to fixed weights.
                if (squeezed) {
                    // When n+2 equal units each exceed the minimum, MainPaneLayer charts take 3
                    // units and others take 1: three charts with one main in 500 px give 300, 100
                    // and 100. Otherwise all charts get equal shares.
                    if ((frameHeight / ((float) (getCharts().size() + 2))) > minHeight) {
                        weights = new ArrayList();
                        weightSum = (float) (getCharts().size() + 2);
                        for (int i = 0; i < getCharts().size(); i++) {
                            if (getCharts().get(i) instanceof MainPaneLayer) {
                                weights.add(Double.valueOf(3.0d));
                            } else {
                                weights.add(new Double(1.0d));
                            }
                        }
                    } else {
                        weights = new ArrayList();
                        weightSum = (float) getCharts().size();
                        it = getChartHeightWeights().iterator();
                        while (it.hasNext()) {
                            it.next();
                            weights.add(new Double(1.0d));
                        }
                    }
                }
                float runningTop = 0.0f;
                float chartHeight = 0.0f;
                for (int i = 0; i < getCharts().size(); i++) {
                    // Tops add up unfloored heights and only the frame values are floored: weights
                    // 2 and 1 in 301 px give a frame at 0 with height 200 and one at 200 with
                    // height 100.
                    runningTop += chartHeight;
                    chartHeight = (NumberUtils.toFloat((Number) weights.get(i)) / weightSum) * frameHeight;
                    ChartLayerBase chart = (ChartLayerBase) getCharts().get(i);
                    chart.setFrame(new FrameRect(0.0f, (float) Math.floor((double) runningTop), getLayer().getFrame().getSize().getWidth(), (float) Math.floor((double) chartHeight)));
                    chart.markNeedsLayout();
                }
            }
        }
    }

    public void addChart(ChartLayerBase chart, float weight) {
        // Layer, chart and weight are added together to keep the lists aligned; the
        // redraw-on-bounds flag covers only the sublayers present now.
        getLayer().addSublayer(chart);
        getCharts().add(chart);
        getChartHeightWeights().add(new Double((double) weight));
        invalidateContent();
        setNeedsDisplayOnBoundsChange(chart);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    public abstract void resetLayout();

    /**
     * Stores the source, then passes it to every listed chart; null detaches them all.
     */
    public void attachController(ChartSource chartController) {
        setChartController(chartController);
        Iterator it = getCharts().iterator();
        while (it.hasNext()) {
            ((ChartLayerBase) it.next()).attach(chartController);
        }
    }

    public void onOverlaysChanged() {
        // Saved before attachController(null) clears the field, so the rebuilt charts can be
        // reattached to it.
        ChartSource chartController = getChartController();
        Iterator it = getCharts().iterator();
        while (it.hasNext()) {
            ((Layer) it.next()).removeFromSuperlayer();
        }
        attachController(null);
        getCharts().clear();
        getChartHeightWeights().clear();
        // Whatever charts the subclass adds here are the ones attached to the saved source next.
        resetLayout();
        attachController(chartController);
        invalidateContent();
        // Charts refresh only if a source exists, it has price bars, and those bars report
        // isPartial().
        if (!(getChartController() == null || getChartController().getPriceBars() == null || !getChartController().getPriceBars().isPartial())) {
            it = getCharts().iterator();
            while (it.hasNext()) {
                ((ChartLayerBase) it.next()).onRefresh();
            }
        }
    }

    public ChartSource getChartController() {
        return this.chartController;
    }

    public ArrayList<Number> getChartHeightWeights() {
        return this.chartHeightWeights;
    }

    public ArrayList<ChartLayerBase> getCharts() {
        return this.charts;
    }

    public Listener getOverlaysChangedObserver() {
        // Created once and kept, so initCharts and detachOverlayObserver subscribe and unsubscribe
        // the same object.
        if (this.overlaysChangedObserver == null) {
            this.overlaysChangedObserver = new Listener() {
                @Override
                public void onEvent(Event event) {
                    ChartContainer.this.onOverlaysChanged();
                }
            };
        }
        return this.overlaysChangedObserver;
    }

    protected void initCharts() {
        setCharts(new ArrayList(10));
        setChartHeightWeights(new ArrayList(10));
        // Skipped in edit mode, just as layoutSublayers does.
        if (!isInEditMode()) {
            EventBus.getInstance().subscribe(getOverlaysChangedObserver(), "ChartOverlaysChangedNotification", ChartOptionsDocument.getInstance());
        }
    }

    public void detachOverlayObserver() {
        // Stops rebuilds on later events and detaches the source; the chart list stays as it is.
        EventBus.getInstance().unsubscribe(getOverlaysChangedObserver(), "ChartOverlaysChangedNotification", ChartOptionsDocument.getInstance());
        attachController(null);
    }

    public void invalidateCharts() {
        Iterator it = getCharts().iterator();
        while (it.hasNext()) {
            setSublayersNeedDisplay((ChartLayerBase) it.next());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A bounds change refreshes the source only once it reports isLoaded().
        if (changed && getChartController() != null && getChartController().isLoaded()) {
            getChartController().refresh();
        }
    }

    public void setChartController(ChartSource chartController) {
        this.chartController = chartController;
    }

    public void setChartHeightWeights(ArrayList<Number> chartHeightWeights) {
        this.chartHeightWeights = chartHeightWeights;
    }

    public void setCharts(ArrayList<ChartLayerBase> charts) {
        this.charts = charts;
    }

    public void setNeedsDisplayOnBoundsChange(Layer layer) {
        // Walks the current subtree depth first and flags each layer.
        layer.setNeedsDisplayOnBoundsChange(true);
        Iterator it = layer.getSublayerList().iterator();
        while (it.hasNext()) {
            setNeedsDisplayOnBoundsChange((Layer) it.next());
        }
    }

    public void setSublayersNeedDisplay(Layer layer) {
        // Invalidates this layer, then every sublayer depth first.
        layer.invalidateLayer();
        for (Layer it : layer.getSublayers()) {
            setSublayersNeedDisplay(it);
        }
    }
}
