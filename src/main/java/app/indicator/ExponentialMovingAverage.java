package app.indicator;

import app.smoothing.Smoother;

/**
 * Exponential moving average, k = 2 / (period + 1), started at the plain average of the first
 * period values (until then it returns the average so far).
 */
public class ExponentialMovingAverage implements Smoother {
    private final int period;
    private int count;
    private double value;

    public ExponentialMovingAverage(int period) {
        this.period = period;
    }

    public void reset() {
        count = 0;
        value = 0;
    }

    public double update(double close) {
        count++;
        if (count <= period) {
            value += (close - value) / count;
        } else {
            value += (close - value) * 2.0 / (period + 1);
        }
        return value;
    }

    public int getWarmup() {
        return period - 1;
    }
}
