/*
 * A ValueSource that runs each bar's close through a Smoother and keeps the outputs that come
 * after the warm-up. The source from bindData and the smoother from setCalculator must both be set
 * before computeValues is called. valueAt reads the list from the end, so index 0 is the newest
 * value.
 */
package app.chart;

import java.util.ArrayList;

import app.feed.ChartSource;
import app.feed.PriceBar;
import app.core.NumberUtils;
import app.smoothing.Smoother;

public class SymbolCache implements ValueSource {
    private Smoother calculator;
    private ArrayList values;
    private ChartSource chartData;

    @Override
    public int size() {
        // Before computeValues has run, the list is null and the size is 0.
        if (getValues() == null) {
            return 0;
        }
        return getValues().size();
    }

    public void bindData(ChartSource quoteSource) {
        setChartData(quoteSource);
    }

    public Smoother getCalculator() {
        return this.calculator;
    }

    public ArrayList getValues() {
        return this.values;
    }

    public void computeValues() {
        // The smoother is reset before each full pass, so state from an earlier run does not carry
        // into this one.
        getCalculator().reset();
        setValues(new ArrayList<>(10));

        ChartSource source = this.chartData;

        // With no source or no bars, the list is left empty.
        if (source == null || source.getPriceBars() == null) {
            return;
        }

        // Bars are fed oldest first; values are kept once the warm-up is passed
        for (int i = 0; i < source.getPriceBars().getBarCount(); i += 1) {
            PriceBar bar = source.getPriceBars().getBar(source.getPriceBars().getBarCount() - 1 - i);
            Double value = new Double(getCalculator().update(bar.getClose()));
            // The test is strictly greater than, so warm-up plus one outputs are dropped. Example:
            // a warm-up of 3 keeps values from i = 4 on.
            if (i > getCalculator().getWarmup()) {
                getValues().add(value);
            }
        }
    }

    @Override
    public double valueAt(int i) {
        // Example: with 10 values, i = 0 reads index 9, the output for the newest bar.
        int index = (getValues().size() - i) - 1;
        return NumberUtils.toDouble((Number) getValues().get(index));
    }

    public void setCalculator(Smoother smoother) {
        this.calculator = smoother;
    }

    public void setChartData(ChartSource quoteSource) {
        this.chartData = quoteSource;
    }

    public void setValues(ArrayList arrayList) {
        this.values = arrayList;
    }
}
