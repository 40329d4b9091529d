/*
 * A composite chart view that stacks a price chart, optional news and volume charts, and one chart
 * per open document, and sends touches to a ChartController. Every constructor calls initCharts.
 * That method builds the candle-based price chart with its highlight bar, then the news and volume
 * charts, then calls refreshCharts and installs a touch listener. Down and move touches both go
 * through handleTouch, which turns the x position into a bar number using the price chart and uses
 * y to choose between a news touch and a chart touch. handleTouch needs a controller already set
 * through setChartController.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.commonobjc.domain.ChartController;
import com.fennevel.ssgen.commonobjc.domain.documents.DocumentManager;
import com.fennevel.ssgen.commonobjc.domain.documents.model.Document;
import com.fennevel.ssgen.util.Units;

import java.util.ArrayList;

public class CAChartsCompositionView extends ChartView {

    /**
     * This receives the touch results. It is only assigned through setChartController and is null
     * until then.
     */
    private ChartController chartController;
    private NewsChart newsChart;
    private PriceChart priceChart;
    /**
     * Only stored and read through its accessors here; initCharts sets it to false.
     */
    private boolean rotating;
    private VolChart volChart;

    public CAChartsCompositionView() {
        super();
        this.initCharts();
    }

    public CAChartsCompositionView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        this.initCharts();
    }


    public CAChartsCompositionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.initCharts();
    }


    public CAChartsCompositionView(final Context context) {
        super(context);
        this.initCharts();
    }

    public void onTouchDown(final MotionEvent touchEvent) {

        this.handleTouch(touchEvent);
    }

    public void handleTouch(final MotionEvent touchEvent) {

        // With no pointers there are no coordinates to read, so the event is dropped.
        if (touchEvent.getPointerCount() == 0) { return; }

        // Calling getX and getY without an index reads only the first pointer.
        final Point thePoint = new Point(touchEvent.getX(), touchEvent.getY());

        // The bar number depends on x alone, so the same bar is reported whichever chart the y
        // position falls in.
        final int barNumber = this.getPriceChart().getBarNumberAt(thePoint.getX());

        // Is the touch between the bottom of the price chart and the bottom of the news chart?
        final float priceChartTopOfVolChart =
                this.getPriceChart().getFrame().getSize().getHeight() + this.getPriceChart().getFrame().getOrigin().getY();
        // Each bottom edge is origin y plus height. With the price chart at y 0 and height 300 and
        // the news chart at 300 with height 100, y 350 is a news touch. Because the test is
        // strict, y 300 or 400 counts as a chart touch.
        final float newsChartTopOfVolChart =
                this.newsChart.getFrame().getSize().getHeight() + this.newsChart.getFrame().getOrigin().getY();
        final boolean newsTouched =
                thePoint.getY() > priceChartTopOfVolChart &&
                        thePoint.getY() < newsChartTopOfVolChart;

        if (newsTouched) {

            this.getChartController().onNewsTouched(barNumber);

        }

        else {

            this.getChartController().onChartTouched(barNumber);

        }

    }

    public void onTouchMove(final MotionEvent touchEvent) {

        this.handleTouch(touchEvent);
    }

    @Override
    public void refreshCharts() {

        // The base refresh runs first, then the candles nested inside the price chart are redrawn
        // as a separate step.
        super.refreshCharts();

        // Redraw the candle chart
        this.getPriceChart().getCandleChart().redraw();
    }

    @Override
    public void addCharts() {

        // Document charts are appended after the fixed charts, so the stacking order is price,
        // then news, then volume, then one chart per document in list order.
        final ArrayList<Document> documentViewControllers = DocumentManager.getInstance().getDocuments();

        // The price chart is added with 3 and every other chart with 1.
        this.addChart(this.getPriceChart(), 3.f);
        if (DocumentManager.getInstance().isNewsVisible()) {
            this.addChart(this.getNewsChart(), 1.f);
        }
        // News is added only when visible, and volume is added unless hidden.
        if (DocumentManager.getInstance().isVolumeHidden() == false) {
            this.addChart(this.getVolChart(), 1.f);
        }

        for (final Document document : documentViewControllers) {

            final DocumentChart chartYo = document.getChartFactory().createChart(document);
            // Only the price chart shows time labels; news, volume and document charts all hide
            // them.
            chartYo.setTimeLabelsVisible(false);
            this.addChart(chartYo, 1.f);
        }
    }


    public void initCharts() {

        // Candle Chart
        final CandleChart candles = new CandleChart(this.getContext());
        // The highlight bar shares the candle chart's label object and is attached before setup
        // runs.
        final HighlightBar highlightBar = new HighlightBar(this.getContext());
        highlightBar.setChartLabel(candles.getChartLabel());
        candles.setHighlightBar(highlightBar);
        // Candle lines use 30 units converted through Units.toPixels, while news and volume use
        // 20.
        candles.getCandles().setLinesPixelSpacing(
                (int) Units.toPixels(30.f));
        candles.setup();
        this.setPriceChart(new PriceChart(candles, this.getContext()));
        this.getPriceChart().setTimeLabelsVisible(true);

        // News Chart
        this.setNewsChart(new NewsChart(this.getContext()));
        this.getNewsChart().setLinesPixelSpacing(
                (int) Units.toPixels(20.f));
        this.getNewsChart().setTimeLabelsVisible(false);

        this.setVolChart(new VolChart(this.getContext()));
        this.getVolChart().setTimeLabelsVisible(false);
        this.getVolChart().setLinesPixelSpacing(
                (int) Units.toPixels(20.f));

        // This must come after the price chart is created, because the override above dereferences
        // it to redraw the candles. The controller is still null at this point.
        this.refreshCharts();

        // Rotating
        this.setRotating(false);
        // Only ACTION_DOWN and ACTION_MOVE reach handleTouch. Up, cancel and other actions are
        // consumed without any effect.
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {


                // only care about these two events
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    CAChartsCompositionView.this.onTouchDown(event);
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    CAChartsCompositionView.this.onTouchMove(event);
                }

                // Returning true, including for ACTION_DOWN, claims the whole gesture, which is
                // what lets the later ACTION_MOVE events arrive here.
                return true;
            }
        });

    }

    @Override
    public ChartController getChartController() {

        return this.chartController;
    }

    public NewsChart getNewsChart() {

        return this.newsChart;
    }

    public PriceChart getPriceChart() {

        return this.priceChart;
    }

    public boolean getRotating() {

        return this.rotating;
    }

    public VolChart getVolChart() {

        return this.volChart;
    }

    @Override
    public void setChartController(final ChartController chartController) {

        this.chartController = chartController;
    }

    public void setNewsChart(final NewsChart newsChart) {

        this.newsChart = newsChart;
    }

    public void setPriceChart(final PriceChart priceChart) {

        this.priceChart = priceChart;
    }

    public void setRotating(final boolean rotating) {

        this.rotating = rotating;
    }

    public void setVolChart(final VolChart volChart) {

        this.volChart = volChart;
    }

}
