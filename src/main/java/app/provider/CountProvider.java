package app.provider;

/**
 * Number of values in a series.
 */
public interface CountProvider {
    int call();
}
