package app.indicator;

import java.util.ArrayDeque;

/**
 * Bollinger bands over the last period closes: mid = their average, upper/lower = mid plus/minus
 * multiplier population standard deviations.
 */
public class Calculator {
    private final int period;
    private final double multiplier;
    private final ArrayDeque<Double> window = new ArrayDeque<>();
    private double mid;
    private double deviation;

    public Calculator(int period, double multiplier) {
        this.period = period;
        this.multiplier = multiplier;
    }

    public void reset() {
        window.clear();
        mid = 0;
        deviation = 0;
    }

    public void add(double close) {
        window.addLast(close);
        if (window.size() > period) {
            window.removeFirst();
        }
        double sum = 0;
        for (double v : window) sum += v;
        mid = sum / window.size();
        double sq = 0;
        for (double v : window) sq += (v - mid) * (v - mid);
        deviation = Math.sqrt(sq / window.size());
    }

    /** Closes added before the bands cover a full period. */
    public int getWarmup() {
        return period - 1;
    }

    public double getMid() {
        return mid;
    }

    public double getUpper() {
        return mid + multiplier * deviation;
    }

    public double getLower() {
        return mid - multiplier * deviation;
    }
}
