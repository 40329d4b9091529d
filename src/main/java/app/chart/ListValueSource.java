/*
 * A ValueSource over a plain List. Every element must be a Number, and indexes go straight to the
 * list, which must be set before use.
 */
package app.chart;

import java.util.List;

public class ListValueSource implements ValueSource {
    private List values;

    @Override
    public int size() {
        return getValues().size();
    }

    public List getValues() {
        return this.values;
    }

    public void setValues(List list) {
        this.values = list;
    }

    @Override
    public double valueAt(int i) {
        // An element that is not a Number throws ClassCastException.
        return ((Number) getValues().get(i)).doubleValue();
    }
}
