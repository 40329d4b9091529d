package app.indicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.feed.PriceBar;
import app.feed.PriceBars;

/**
 * Wilder's Parabolic SAR. The acceleration starts at step, grows by step at each new extreme
 * (up to 0.2), and the SAR flips side when price crosses it. Result index i belongs to bar i.
 */
public class ParabolicSarCalculator {
    private static final double MAX_ACCELERATION = 0.2;

    public List calculate(PriceBars bars, double step) {
        ArrayList<Double> out = new ArrayList<>();
        int n = bars == null ? 0 : bars.getBarCount();
        if (n == 0) {
            return out;
        }
        // Walks oldest (bar n - 1) to newest (bar 0).
        PriceBar first = bars.getBar(n - 1);
        boolean up = true;
        double sar = first.getLow();
        double extreme = first.getHigh();
        double af = step;
        out.add(sar);
        for (int i = n - 2; i >= 0; i--) {
            PriceBar bar = bars.getBar(i);
            PriceBar prev = bars.getBar(i + 1);
            sar = sar + af * (extreme - sar);
            if (up) {
                sar = Math.min(sar, prev.getLow());
                if (bar.getLow() < sar) {
                    up = false;
                    sar = extreme;
                    extreme = bar.getLow();
                    af = step;
                } else if (bar.getHigh() > extreme) {
                    extreme = bar.getHigh();
                    af = Math.min(af + step, MAX_ACCELERATION);
                }
            } else {
                sar = Math.max(sar, prev.getHigh());
                if (bar.getHigh() > sar) {
                    up = true;
                    sar = extreme;
                    extreme = bar.getHigh();
                    af = step;
                } else if (bar.getLow() < extreme) {
                    extreme = bar.getLow();
                    af = Math.min(af + step, MAX_ACCELERATION);
                }
            }
            out.add(sar);
        }
        Collections.reverse(out);
        return out;
    }
}
