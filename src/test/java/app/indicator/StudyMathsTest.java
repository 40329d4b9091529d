/*
 * Feeds one eight-bar series of closes and volumes through MacdCalculator's RSI, OBV, MFI,
 * stochastic and MACD routines, and through the SMA and EMA classes, then compares early outputs
 * with hand-worked values. The array routines share one shape: an input range, input arrays, then
 * IntRefs filled with the first input bar that has an output (beg) and the output count (nb).
 * Output is written from index 0, so out[0] belongs to input bar beg.value. The out array is
 * reused, and each call overwrites it.
 */
package app.indicator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

/**
 * The chart studies' maths on a short series (oldest first), against values worked by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StudyMathsTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private static final double[] CLOSE = {10, 11, 12, 11, 13, 14, 13, 15};
    private static final double[] VOLUME = {100, 200, 150, 120, 300, 250, 180, 400};
    private static final double E = 1e-3;

    /**
     * Highs and lows one point either side of the close make the typical price (h + l + c) / 3
     * equal the close, so each money flow is close times volume; for bar 1 that is 11 * 200 =
     * 2200.
     */
    private static double[] shift(double by) {
        double[] r = new double[CLOSE.length];
        for (int i = 0; i < r.length; i++) r[i] = CLOSE[i] + by;
        return r;
    }

    @Test
    public void studiesGiveTheHandComputedValues() {
        MacdCalculator calc = new MacdCalculator();
        int end = CLOSE.length - 1;
        IntRef beg = new IntRef();
        IntRef nb = new IntRef();
        double[] out = new double[CLOSE.length];

        // RSI(3): first averages gain 2/3, loss 1/3 -> 66.67; then +2: gain 10/9, loss 2/9 -> 83.33
        calc.computeRsi(0, end, CLOSE, 3, beg, nb, out);
        assertEquals(3, beg.value);
        assertEquals(5, nb.value);
        assertEquals(66.667, out[0], E);
        assertEquals(83.333, out[1], E);

        // OBV: 100, +200, +150, -120, +300, +250, -180, +400
        calc.calculate(0, end, CLOSE, VOLUME, beg, nb, out);
        assertEquals(330, out[3], E);
        assertEquals(1100, out[7], E);

        // MFI(2) with high/low one either side of the close (typical price = close):
        // flows 2200+1800 up -> 100; then 1800 up, 1320 down -> 57.69
        calc.mfi(0, end, shift(1), shift(-1), CLOSE, VOLUME, 2, beg, nb, out);
        assertEquals(2, beg.value);
        assertEquals(100, out[0], E);
        assertEquals(57.692, out[1], E);

        // Stochastic(3, 2, 2): fast %K 75, 33.33, 75, 80 -> slow %K 54.17, 54.17, 77.5 -> %D 54.17, 65.83
        double[] k = new double[CLOSE.length];
        double[] d = new double[CLOSE.length];
        // Fast %K(3) first exists at bar 2, where (12 - 9) / (13 - 9) gives 75; slow %K as a 2-bar
        // SMA starts at bar 3, and %D as a 2-bar SMA starts at bar 4, hence beg 4.
        calc.stochastic(0, end, shift(1), shift(-1), CLOSE, 3, 2, MovingAverageType.Sma, 2, MovingAverageType.Sma, beg, nb, k, d);
        assertEquals(4, beg.value);
        assertEquals(54.167, k[0], E);
        assertEquals(54.167, d[0], E);
        assertEquals(77.5, k[1], E);
        assertEquals(65.833, d[1], E);

        // MACD(2, 3, 2): EMA2 10.5, 11.5, 11.167, 12.389; EMA3 11, 11, 12 -> MACD 0.5, 0.167, 0.389;
        // signal 0.333, 0.370
        double[] sig = new double[CLOSE.length];
        double[] hist = new double[CLOSE.length];
        // The 3-bar EMA first exists at bar 2 and the 2-bar signal one bar later, at bar 3; the
        // histogram is MACD minus signal, 0.16667 - 0.33333 = -0.16667.
        calc.calculate(0, end, CLOSE, 2, 3, 2, beg, nb, out, sig, hist);
        assertEquals(3, beg.value);
        assertEquals(0.16667, out[0], E);
        assertEquals(0.33333, sig[0], E);
        assertEquals(-0.16667, hist[0], E);
        assertEquals(0.38889, out[1], E);
        assertEquals(0.37037, sig[1], E);

        // SMA(3) and EMA(3) as the price overlays feed them
        MovingAverage sma = new MovingAverage(3);
        ExponentialMovingAverage ema = new ExponentialMovingAverage(3);
        double s = 0, e = 0;
        // At the third close the test expects the EMA to equal the 3-bar SMA, 11. It then moves by
        // 2 / (3 + 1) = 0.5 per close: 11 after the close of 11, then 11 + 0.5 * (13 - 11) = 12.
        // The SMA of 12, 11 and 13 is also 12.
        for (int i = 0; i < 5; i++) {
            s = sma.update(CLOSE[i]);
            e = ema.update(CLOSE[i]);
            if (i == 2) {
                assertEquals(11, s, E);
                assertEquals(11, e, E);
            }
        }
        assertEquals(12, s, E);
        assertEquals(12, e, E);
    }
}
