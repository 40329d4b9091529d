package app.indicator;

import java.util.ArrayDeque;

import app.smoothing.Smoother;

/**
 * Simple moving average over the last length values.
 */
public class MovingAverage implements Smoother {
    private final int length;
    private final ArrayDeque<Double> window = new ArrayDeque<>();
    private double sum;

    public MovingAverage(int length) {
        this.length = length;
    }

    /** Adds a value and returns the average of the values now in the window. */
    public double update(double v) {
        window.addLast(v);
        sum += v;
        if (window.size() > length) {
            sum -= window.removeFirst();
        }
        return sum / window.size();
    }

    public void reset() {
        window.clear();
        sum = 0;
    }

    public int getWarmup() {
        return length - 1;
    }
}
