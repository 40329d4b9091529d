package app.provider;

/**
 * Value of a series at an index.
 */
public interface DoubleValueProvider {
    double valueAt(int index);
}
