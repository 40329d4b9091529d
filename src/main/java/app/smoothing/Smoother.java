package app.smoothing;

/**
 * A running average fed one close at a time, oldest first.
 */
public interface Smoother {
    void reset();

    /** Adds a value and returns the average after it. */
    double update(double close);

    /** Inputs taken before the average covers a full period. */
    int getWarmup();
}
