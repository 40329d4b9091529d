/*
 * Stacks the panes of a landscape chart inside a ChartContainer: a price pane, an optional news
 * pane, an optional separate volume pane and one pane per configured study, chosen from
 * ChartOptionsDocument. The constructor builds the price, news and volume layers once, installs
 * the highlight overlay and registers a touch listener, and resetLayout adds them to the
 * container. Touches go to handleTouch. One finger selects a bar or sets the range on the
 * ChartSource, while two fingers pinch-zoom by rewriting the chart scale's offset and scale and
 * then marking every layer for layout. pinchBar1 and pinchBar2 hold the bar positions under each
 * finger from the start of a pinch, and a pinchBar1 of zero means no pinch is in progress.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.core.Layer;
import app.core.Point;

import app.chart.ChartContainer;
import app.chart.ChartLayerBase;
import app.chart.ChartMath;
import app.chart.CloseInfoLayer;
import app.chart.HighlightLayer;
import app.chart.MainPaneLayer;
import app.chart.NewsChartLayer;
import app.chart.OhlcInfoLayer;
import app.chart.PriceChart;
import app.chart.VolumeChartLayer;

import app.chart.ui.DensityUtil;

import app.feed.ChartSource;

import app.data.ChartOptionsDocument;

import app.series.SeriesProvider;

import java.util.ArrayList;

public class CAPhoneLandscapeChartsCompositionView extends ChartContainer {

    /**
     * Backing field for the getChartController and setChartController overrides, so every
     * controller access in this view goes through it.
     */
    private ChartSource chartController2;

    public float getPinchBar1() {
        return pinchBar1;
    }

    public void setPinchBar1(float pinchBar1) {
        this.pinchBar1 = pinchBar1;
    }

    public float getPinchBar2() {
        return pinchBar2;
    }

    public void setPinchBar2(float pinchBar2) {
        this.pinchBar2 = pinchBar2;
    }

    public boolean getRotating() {
        return rotating;
    }

    public void setRotating(boolean rotating) {
        this.rotating = rotating;
    }


    /**
     * Bar offsets under the left and right finger, captured at the first two-finger event and
     * reused while the pinch lasts.
     */
    private float pinchBar1;
    private float pinchBar2;
    private boolean rotating;

    private MainPaneLayer priceChart;

    public VolumeChartLayer getVolChart() {
        return volChart;
    }

    public void setVolChart(VolumeChartLayer volChart) {
        this.volChart = volChart;
    }

    private VolumeChartLayer volChart;

    private NewsChartLayer newsChart;

    public NewsChartLayer getNewsChart() {
        return newsChart;
    }

    public void setNewsChart(NewsChartLayer newsChart) {
        this.newsChart = newsChart;
    }

    public MainPaneLayer getPriceChart() {
        return priceChart;
    }

    public void setPriceChart(MainPaneLayer priceChart) {
        this.priceChart = priceChart;
    }

    /**
     * Layers are created in the constructor so the price, news and volume panes exist before any
     * layout or touch reaches them.
     */
    public CAPhoneLandscapeChartsCompositionView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initCharts2();
    }

    @Override
    public void resetLayout() {
        ArrayList studies = ChartOptionsDocument.getInstance().getStudies();

        // The second argument is the weight passed to addChart: the price pane gets 3 and every
        // other pane 1.
        addChart(getPriceChart(),3);
        if (ChartOptionsDocument.getInstance().isDisplayNews()) {
            addChart(getNewsChart(), 1);
        }
        if (!ChartOptionsDocument.getInstance().isCombineVolumeAndPrice()) {
            addChart(getVolChart(),1);
        }

        // Each study gets a fresh layer from its own factory on every reset. Time labels are
        // hidden on it, as on the news and volume panes, so only the price pane shows them.
        for (SeriesProvider study: (ArrayList<SeriesProvider>)studies) {
            ChartLayerBase layer = study.getChartFactory().createChart(study);
            layer.setTimeLabelsVisible(false);
            addChart(layer,1);
        }
    }

    @Override
    public void onOverlaysChanged() {
        super.onOverlaysChanged();
        MainPaneLayer mainChart = getPriceChart();
        // The cast expects the main pane's main layer to be a PriceChart and throws
        // ClassCastException otherwise.
        PriceChart mainPrice = (PriceChart) mainChart.getMainLayer();

        // Every call builds a new highlight layer and replaces the previous one. The compact
        // option shows only close info, otherwise OHLC; both reuse the price chart's label.
        if (ChartOptionsDocument.getInstance().isCompactPriceInfo()) {
            HighlightLayer highlight = new CloseInfoLayer(getContext());
            highlight.setChartLabel(mainPrice.getChartLabel());
            mainPrice.setHighlightBar(highlight);
        } else {
            HighlightLayer highlight = new OhlcInfoLayer(getContext());
            highlight.setChartLabel(mainPrice.getChartLabel());
            mainPrice.setHighlightBar(highlight);
        }

        mainChart.getCandleLayer().refresh();

    }

    @Override
    public ChartSource getChartController() {
        return chartController2;
    }

    @Override
    public void setChartController(ChartSource chartController) {
        this.chartController2 = chartController;
    }

    public void initCharts2() {
        PriceChart mainChart = new PriceChart(getContext());
        // Grid line spacing is 30dp on the price pane and 20dp on the news and volume panes,
        // converted to pixels for the device.
        mainChart.getCandles().setLinesPixelSpacing((int) DensityUtil.dpToPx(30));
        mainChart.detach();

        setPriceChart(new MainPaneLayer(mainChart,getContext()));

        getPriceChart().setTimeLabelsVisible(true);

        setNewsChart(new NewsChartLayer(getContext()));
        getNewsChart().setLinesPixelSpacing(((int) DensityUtil.dpToPx(20)));
        getNewsChart().setTimeLabelsVisible(false);

        setVolChart(new VolumeChartLayer(getContext()));
        getVolChart().setTimeLabelsVisible(false);
        getVolChart().setLinesPixelSpacing((int) DensityUtil.dpToPx(20));

        // Must come after setPriceChart, since onOverlaysChanged reads the price pane and its main
        // layer.
        onOverlaysChanged();
        setRotating(false);

        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {// Handle touch here

                // A second finger arrives as ACTION_POINTER_DOWN, not ACTION_DOWN, so the pinch
                // path is reached through ACTION_MOVE. Other actions are ignored but still
                // consumed by returning true.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    handleTouch(event);
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                    handleTouchMove(event);
                return true;
            }
        });
    }

    /**
     * Marks every layer tree first and then invalidates once, so all panes are redrawn together
     * after a zoom.
     */
    public void layoutAllCharts() {
        for (ChartLayerBase chart: getCharts()) {
            setTreeNeedsLayout(chart);
        }
        invalidateCharts();
    }


    /**
     * Recurses depth-first so nested sublayers at any depth are marked as well.
     */
    public void setTreeNeedsLayout(Layer layer) {
        layer.markNeedsLayout();
        for (Layer l: layer.getSublayers()) {
            setTreeNeedsLayout(l);
        }
    }

    public void handleTouch(MotionEvent event) {
        int numFingers = event.getPointerCount();
        if (numFingers == 1) {
            setPinchBar1(0);
            Point loc = new Point(event.getX(), event.getY());
            int bar = getPriceChart().indexAt(loc.getX());

            // top is the price pane's bottom edge and bottom is the news pane's bottom edge. With
            // price at y 0 and height 300 and news at y 300 and height 60, a tap at y 320 selects
            // the bar, while a tap at y 200 sets the range.
            float top = priceChart.getFrame().getOrigin().getY() + priceChart.getFrame().getSize().getHeight();
            float bottom = newsChart.getFrame().getOrigin().getY() + newsChart.getFrame().getSize().getHeight();
            // handle tap in chart
            if ((loc.getY() > top) && (loc.getY() < bottom)) {
                getChartController().select(bar);
            } else {
                getChartController().setRange(bar);
            }
        } else if (numFingers == 2) {
            try {
                int pointerId0 = event.getPointerId(0);
                int pointerId1 = event.getPointerId(1);

                float pinchFinger1 = event.getX(event.findPointerIndex(pointerId0));
                float pinchFinger2 = event.getX(event.findPointerIndex(pointerId1));

                float finger1 = Math.min(pinchFinger1, pinchFinger2);
                float finger2 = Math.max(pinchFinger1, pinchFinger2);

                float scrollBar = getPriceChart().getFrame().getSize().getWidth();

                float ratio = getChartController().getChartScale().getScaledValue();

                // The anchors are captured only once per pinch; later move events reuse them so
                // the bars stay under the fingers.
                if (getPinchBar1() == 0) {
                    // start pinch zoom
                    float visBars = getChartController().getChartScale().getOffset();
                    setPinchBar1(ChartMath.computeOffset(finger1,scrollBar,ratio,visBars));
                    setPinchBar2(ChartMath.computeOffset(finger2,scrollBar,ratio,visBars));
                }

                // Bar width in pixels is finger distance over bar distance. With fingers at 100
                // and 400 and pinch bars 40 and 20, the width is 300 / 20 = 15. Fingers closer
                // than 90dp keep the current scale, so only the offset moves.
                float range = finger2 - finger1;
                float newBarWidth = range / (getPinchBar1() - getPinchBar2());

                if (range < DensityUtil.dpToPx(90)) {
                    newBarWidth = ratio;
                }

                // Check to make sure we scale correctly regardless of device resolution
                float scaleRatio = newBarWidth / ChartMath.getDensityScale();
                // With a pane width of 800, finger2 at 400, pinchBar2 at 20 and width 15, the
                // offset is 800 - 400 - 300 = 100 px. That gives about 6.67 bars, stored negated
                // as the scale offset.
                float offset = scrollBar - finger2 - getPinchBar2()  * newBarWidth;
                float newScroll = offset/newBarWidth;

                getChartController().getChartScale().setOffset(-newScroll);
                getChartController().getChartScale().setClampedScale(scaleRatio);
                layoutAllCharts();
            } catch (Exception ex) {
                setPinchBar1(0);
                ex.printStackTrace();
            }
        } else {
            // Three or more fingers cancel any pinch in progress.
            setPinchBar1(0);
        }
    }

    /**
     * Moves run the same logic as downs. pinchBar1 stays set between moves, which keeps a pinch
     * anchored.
     */
    public void handleTouchMove(MotionEvent event) {
        // We perform the same actions
        handleTouch(event);
    }
}
