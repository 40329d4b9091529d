/*
 * Adapts two providers to ValueSource: size comes from the count provider and each value from the
 * value mapper, and both must be set first or the call throws NullPointerException.
 */
package app.chart;

import app.provider.CountProvider;
import app.provider.DoubleValueProvider;

public class ChartSeries implements ValueSource {
    private CountProvider dataSource;
    private DoubleValueProvider valueMapper;

    @Override
    public int size() {
        return getDataSource().call();
    }

    public CountProvider getDataSource() {
        return this.dataSource;
    }

    public DoubleValueProvider getValueMapper() {
        return this.valueMapper;
    }

    public void setDataSource(CountProvider dataSource) {
        this.dataSource = dataSource;
    }

    public void setValueMapper(DoubleValueProvider valueMapper) {
        this.valueMapper = valueMapper;
    }

    @Override
    public double valueAt(int index) {
        return getValueMapper().valueAt(index);
    }
}
