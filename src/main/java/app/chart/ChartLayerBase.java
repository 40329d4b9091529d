/*
 * Splits the layer's frame into a main chart area, a bottom strip of time labels and a right strip
 * of price labels. The constructor builds both label layers and one GridLines provider. The time
 * labels use that provider, and setMainLayer also installs it as the main chart's vertical lines,
 * so labels and grid lines share the same positions. A subclass must call setMainLayer before
 * attaching a source or laying out, since those steps use the main layer. attach ties the pane to
 * one ChartSource: the grid lines get the source, and the time labels, this layer and the main
 * lines layer become its listeners.
 */
package app.chart;

import android.content.Context;

import app.chart.ui.DensityUtil;
import app.core.FrameRect;
import app.core.Layer;
import app.core.PaintContext;
import app.feed.ChartListener;
import app.feed.ChartSource;
import app.feed.Feed;
import app.feed.Symbol;

public abstract class ChartLayerBase extends Layer implements ChartListener {

    /**
     * Width of the right-hand price label strip, subtracted from the main area's width while those
     * labels are visible.
     */
    public float verticalLabelsWidth;

    private BaseChart mainLayer;
    private GridLines timeChartLinesProvider;

    private ChartSource cc;

    private HorizontalLabelLayer timeLabels;
    private boolean timeLabelsVisible;
    private boolean showBottomEdgeOfBorder;
    private PriceAxisLayer verticalLabels;
    private boolean verticalLabelsVisible;

    /**
     * Height in pixels of the bottom time label strip, shared by every instance.
     */
    public static int timeLabelsHeight = (int) DensityUtil.dpToPx(15);

    public ChartLayerBase(Context context) {
        super(context);
        this.setTimeLabels(new HorizontalLabelLayer(context));
        this.setVerticalLabels(new PriceAxisLayer(context));
        // This setter only records the flag; setVerticlLabelsVisible is the one that also changes
        // the label layer's hidden state.
        this.setVerticalLabelsVisible(true);
        this.setVerticalLabelsWidth(DensityUtil.dpToPx(50));
        this.addSublayer(this.getTimeLabels());
        this.addSublayer(this.getVerticalLabels());
        this.getTimeLabels().invalidateLayer();
        this.getVerticalLabels().invalidateLayer();
        this.setTimeChartLinesProvider(new GridLines());
        this.getTimeLabels().setProvider(this.getTimeChartLinesProvider());
        this.setTimeLabelsVisible(true);
        this.setOpaque(true);
    }

    @Override
    abstract public void onRefresh();

    public void registerLayers(ChartSource cc) {
        if (cc != null) {
            cc.addListener(this.getTimeLabels());
            cc.addListener(this);
            cc.addListener(this.getMainLayer().getLinesLayer());
        }
    }

    public void attach(ChartSource cc) {
        // Detaching first stops the previous source from calling the three listeners once the new
        // source is stored.
        this.detach();
        this.cc = cc;
        this.getTimeChartLinesProvider().setChartController(cc);
        this.registerLayers(cc);
    }

    public void detach() {
        // The stored source stays in place, so a repeated detach addresses the same source again.
        if (this.cc != null) {
            this.cc.removeListener(this.getTimeLabels());
            this.cc.removeListener(this);
            this.cc.removeListener(this.getMainLayer().getLinesLayer());
        }
    }

    public BaseChart getMainLayer() {
        return this.mainLayer;
    }

    public boolean getShowBottomEdgeOfBorder() {
        return this.showBottomEdgeOfBorder;
    }

    public void setShowBottomEdgeOfBorder(boolean value) {
        this.showBottomEdgeOfBorder = value;
    }

    public GridLines getTimeChartLinesProvider() {
        return this.timeChartLinesProvider;
    }

    public void setTimeChartLinesProvider(GridLines timeChartLinesProvider) {
        this.timeChartLinesProvider = timeChartLinesProvider;
    }

    public HorizontalLabelLayer getTimeLabels() {
        return this.timeLabels;
    }

    public void setTimeLabels(HorizontalLabelLayer timeLabels) {
        this.timeLabels = timeLabels;
    }

    public boolean getTimeLabelsVisible() {
        return this.timeLabelsVisible;
    }

    public void setTimeLabelsVisible(boolean timeLabelsVisible) {
        this.timeLabelsVisible = timeLabelsVisible;
        this.getTimeLabels().setHidden(!timeLabelsVisible);
    }

    public ChartSource getCc() {
        return this.cc;
    }

    public void setCc(ChartSource cc) {
        this.cc = cc;
    }

    public PriceAxisLayer getVerticalLabels() {
        return verticalLabels;
    }

    public void setVerticalLabels(PriceAxisLayer verticalLabels) {
        this.verticalLabels = verticalLabels;
    }

    public boolean getVerticalLabelsVisible() {
        return this.verticalLabelsVisible;
    }

    public void setVerticlLabelsVisible(boolean verticalLabelsVisible) {
        this.verticalLabelsVisible = verticalLabelsVisible;
        this.getVerticalLabels().setHidden(!verticalLabelsVisible);
    }

    public float getVerticalLabelsWidth() {
        return this.verticalLabelsWidth;
    }

    public void setVerticalLabelsWidth(float verticalLabelsWidth) {
        this.verticalLabelsWidth = verticalLabelsWidth;
    }

    @Override
    public void drawContent(PaintContext paintContext) {
    }

    /**
     * Marks the given layer for redraw, then recurses depth first so every descendant is marked
     * after its parent.
     */
    public void setSublayersNeedDisplay(Layer layer) {
        layer.invalidateLayer();
        for (Layer l : layer.getSublayers()) {
            this.setSublayersNeedDisplay(l);
        }
    }

    public void setVerticalLabelsVisible(boolean verticalLabelsVisible) {
        this.verticalLabelsVisible = verticalLabelsVisible;
    }

    @Override
    public void forceLayout() {
        this.prepareLayout();
    }

    @Override
    public void prepareLayout() {
        // Worked sizes, taking a 400 by 200 frame, a labels width of 50 and a strip height of 15.
        // The main area is 350 by 185, the time labels sit at y 185 across the full 400 width, and
        // the price labels sit at x 350, 50 wide and 185 high.
        float firstLayerWidth = this.getFrame().getSize().getWidth() - (this.getVerticalLabelsVisible() ? this.getVerticalLabelsWidth() : 0);
        float firstLayerHeight = this.getFrame().getSize().getHeight() - (this.getTimeLabelsVisible() ? ChartLayerBase.timeLabelsHeight : 0);
        // The main area gains one pixel of height only when the time labels are hidden and the
        // bottom border edge is not shown.
        FrameRect mw = new FrameRect(0, 0, firstLayerWidth, (this.getTimeLabelsVisible() || this.getShowBottomEdgeOfBorder() ? 0 : 1) + firstLayerHeight);
        this.getMainLayer().setFrame(mw);
        if (this.getTimeLabelsVisible()) {
            // The time labels are given the main area's width separately because their own frame
            // spans the full width, price label strip included.
            this.getTimeLabels().setChartLayersWidth(firstLayerWidth);
            FrameRect tl = new FrameRect(0, firstLayerHeight, this.getFrame().getSize().getWidth(), ChartLayerBase.timeLabelsHeight);
            this.getTimeLabels().setFrame(tl);
        }
        if (this.getVerticalLabelsVisible()) {
            FrameRect verticalLabelsFrame = new FrameRect(firstLayerWidth, 0, this.getVerticalLabelsWidth(), firstLayerHeight);
            this.getVerticalLabels().setFrame(verticalLabelsFrame);
            this.getVerticalLabels().invalidateLayer();
        }
    }

    public void setMainLayer(BaseChart chartLayer) {
        this.mainLayer = chartLayer;
        // The main chart's vertical lines are pointed at the shared provider before the main chart
        // joins the sublayers.
        this.mainLayer.getLinesLayer().setVerticalLines(this.getTimeChartLinesProvider());
        this.addSublayer(this.mainLayer);
        this.mainLayer.invalidateLayer();
    }

    @Override
    public void onIndexesReset() {

    }

    @Override
    public void onDataSetApplied(ChartSource cc) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onClear() {
    }

    @Override
    public void onSymbolChanged(Symbol sk, ChartSource cc) {
    }

    @Override
    public void onSelectionChanged(int left, int right) {
    }

    @Override
    public void onValueChanged(int index, Object value) {
    }

    @Override
    public void onDrawn(Feed feed, Symbol sk, int left, int right) {
    }

    @Override
    public void onDataChanged(Symbol symbol, ChartSource cc) {}

}
