package app.indicator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import java.util.List;

import app.feed.PriceBar;
import app.feed.PriceBars;

/**
 * The maths of the price overlays that StudyMathsTest leaves out (Bollinger bands, Parabolic SAR),
 * on a short series against values worked by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OverlayMathsTest {
    private static final double E = 1e-3;

    @Test
    public void overlaysGiveTheHandComputedValues() {
        // Bollinger (3, 2) over closes 10, 11, 12, 11, 13: mid and two population deviations.
        Calculator bb = new Calculator(3, 2);
        double[] close = {10, 11, 12, 11, 13};
        double[][] expected = {
                {11, 12.633, 9.367},      // 10 11 12: sd sqrt(2/3)
                {11.333, 12.276, 10.391}, // 11 12 11: sd sqrt(2/9)
                {12, 13.633, 10.367},     // 12 11 13: sd sqrt(2/3)
        };
        for (int i = 0; i < close.length; i++) {
            bb.add(close[i]);
            if (i >= bb.getWarmup()) {
                double[] e = expected[i - bb.getWarmup()];
                assertEquals("mid " + i, e[0], bb.getMid(), E);
                assertEquals("upper " + i, e[1], bb.getUpper(), E);
                assertEquals("lower " + i, e[2], bb.getLower(), E);
            }
        }
        assertEquals(2, bb.getWarmup());

        // Parabolic SAR (0.02) over bars given newest first, as the chart holds them (high, low,
        // oldest last): rising from the first low 9 with the acceleration growing at each new
        // high (9, 9.12, 9.3528), then the low 8.5 crosses it: it flips to the extreme 13, and
        // falls from there (13 + 0.02 * (8.5 - 13) = 12.91).
        double[][] hl = {{10, 8}, {11, 8.5}, {12.5, 10.5}, {13, 11}, {12, 10}, {11, 9}};
        PriceBars bars = new PriceBars();
        bars.initLists();
        for (double[] b : hl) {
            PriceBar bar = new PriceBar();
            bar.setHigh(b[0]);
            bar.setLow(b[1]);
            bar.setOpen((b[0] + b[1]) / 2);
            bar.setClose((b[0] + b[1]) / 2);
            bars.getBars().add(bar);
        }
        List sar = new ParabolicSarCalculator().calculate(bars, 0.02);
        double[] want = {12.91, 13, 9.3528, 9.12, 9, 9};
        assertEquals(want.length, sar.size());
        for (int i = 0; i < want.length; i++) {
            assertEquals("sar " + i, want[i], ((Number) sar.get(i)).doubleValue(), 1e-9);
        }
    }
}
