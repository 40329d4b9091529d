package app.indicator;

/**
 * Kind of moving average a study smooths with.
 */
public enum MovingAverageType {
    Sma
}
