/*
 * Hosts a compact price-chart header: a ChartContainer that creates one SymbolDetailsHeaderChart2
 * layer with time labels in initView and adds it at weight 0.5 whenever resetLayout runs. Both
 * constructors call initView, which returns early in the layout editor, so no layer or click
 * handler exists there. Touch-end listeners are not kept: the getter returns null and the setter
 * discards its argument.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import app.touch.TouchEndListener;

import app.core.Layer;

import app.chart.ChartContainer;
import app.chart.SymbolDetailsHeaderChart2;

public class SymbolDetailsHeaderChart extends ChartContainer {

    public TouchEndListener getTouchesEnded() {
        return null;
    }

    public void setTouchesEnded(TouchEndListener listener) {
        return;
    }

    private SymbolDetailsHeaderChart2 priceChart;


    public SymbolDetailsHeaderChart2 getPriceChart() {
        return priceChart;
    }

    public void setPriceChart(SymbolDetailsHeaderChart2 priceChart) {
        this.priceChart = priceChart;
    }

    public SymbolDetailsHeaderChart(Context context) {
        super(context);
        initView(context);
    }

    public SymbolDetailsHeaderChart(Context context, AttributeSet attrs) {
        super(context,attrs);
        initView(context);
    }

    protected void onRestoreInstanceState (Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    public void initView(Context context) {
        if (isInEditMode()) {
            return;
        }

        setOnClickListener(v -> onHeaderClick(v));

        setPriceChart(new SymbolDetailsHeaderChart2(context));
        getPriceChart().setTimeLabelsVisible(true);
        // Called only after the price chart is set, so the overlay refresh has a layer to work on.
        onOverlaysChanged();
    }

    @Override
    public void setLayer(Layer l) {
        super.setLayer(l);
        // Requests a new Android layout pass so the view is measured again around the new layer.
        requestLayout();
    }

    @Override
    public void resetLayout() {
        // ChartContainer's constructor subscribes to overlay changes before initView gives this
        // chart its price chart; a change published meanwhile (the tiny-chart loader builds header
        // charts off the main thread) has nothing to lay out yet.
        if (getPriceChart() == null) {
            return;
        }
        addChart(getPriceChart(),0.5f);
    }


    private void onHeaderClick(View v) {

    }

}
