package app.indicator;

/**
 * The studies' maths. Inputs run oldest first; each method reads in[0..endIdx], writes its results
 * from out[0], sets outBeg to the input index of the first result and outNb to the result count.
 */
public class MacdCalculator {

    /** Relative Strength Index with Wilder's smoothing; the first value is at index period. */
    public void computeRsi(int startIdx, int endIdx, double[] in, int period, IntRef outBeg, IntRef outNb, double[] out) {
        int first = Math.max(startIdx, period);
        if (period < 1 || endIdx < first) {
            empty(outBeg, outNb);
            return;
        }
        double gain = 0, loss = 0;
        for (int i = 1; i <= period; i++) {
            double d = in[i] - in[i - 1];
            if (d > 0) gain += d; else loss -= d;
        }
        gain /= period;
        loss /= period;
        int n = 0;
        for (int i = period; i <= endIdx; i++) {
            if (i > period) {
                double d = in[i] - in[i - 1];
                gain = (gain * (period - 1) + Math.max(d, 0)) / period;
                loss = (loss * (period - 1) + Math.max(-d, 0)) / period;
            }
            if (i >= first) {
                out[n++] = gain + loss == 0 ? 0 : 100 * gain / (gain + loss);
            }
        }
        outBeg.value = first;
        outNb.value = n;
    }

    /** On-Balance Volume: starts at volume[0], adds the volume on up closes and takes it on down closes. */
    public void calculate(int startIdx, int endIdx, double[] close, double[] volume, IntRef outBeg, IntRef outNb, double[] out) {
        if (endIdx < startIdx || endIdx < 0) {
            empty(outBeg, outNb);
            return;
        }
        double obv = volume[0];
        int n = 0;
        for (int i = 0; i <= endIdx; i++) {
            if (i > 0) {
                if (close[i] > close[i - 1]) obv += volume[i];
                else if (close[i] < close[i - 1]) obv -= volume[i];
            }
            if (i >= startIdx) {
                out[n++] = obv;
            }
        }
        outBeg.value = startIdx;
        outNb.value = n;
    }

    /** Money Flow Index over period flows of the typical price (high + low + close) / 3; first value at index period. */
    public void mfi(int startIdx, int endIdx, double[] high, double[] low, double[] close, double[] volume, int period,
                    IntRef outBeg, IntRef outNb, double[] out) {
        int first = Math.max(startIdx, period);
        if (period < 1 || endIdx < first) {
            empty(outBeg, outNb);
            return;
        }
        int n = 0;
        for (int i = first; i <= endIdx; i++) {
            double pos = 0, neg = 0;
            for (int j = i - period + 1; j <= i; j++) {
                double tp = (high[j] + low[j] + close[j]) / 3;
                double prev = (high[j - 1] + low[j - 1] + close[j - 1]) / 3;
                if (tp > prev) pos += tp * volume[j];
                else if (tp < prev) neg += tp * volume[j];
            }
            out[n++] = pos + neg == 0 ? 0 : 100 * pos / (pos + neg);
        }
        outBeg.value = first;
        outNb.value = n;
    }

    /**
     * Slow stochastic: fast %K over fastK bars, slow %K = average of slowK fast %K values,
     * slow %D = average of slowD slow %K values.
     */
    public void stochastic(int startIdx, int endIdx, double[] high, double[] low, double[] close,
                           int fastK, int slowK, MovingAverageType slowKType, int slowD, MovingAverageType slowDType,
                           IntRef outBeg, IntRef outNb, double[] outK, double[] outD) {
        int first = Math.max(startIdx, (fastK - 1) + (slowK - 1) + (slowD - 1));
        if (fastK < 1 || slowK < 1 || slowD < 1 || endIdx < first) {
            empty(outBeg, outNb);
            return;
        }
        double[] k = new double[endIdx + 1];
        for (int i = fastK - 1; i <= endIdx; i++) {
            double hh = high[i], ll = low[i];
            for (int j = i - fastK + 1; j < i; j++) {
                hh = Math.max(hh, high[j]);
                ll = Math.min(ll, low[j]);
            }
            k[i] = hh == ll ? 0 : 100 * (close[i] - ll) / (hh - ll);
        }
        double[] sk = sma(k, fastK - 1, endIdx, slowK);
        double[] sd = sma(sk, fastK + slowK - 2, endIdx, slowD);
        int n = 0;
        for (int i = first; i <= endIdx; i++) {
            outK[n] = sk[i];
            outD[n++] = sd[i];
        }
        outBeg.value = first;
        outNb.value = n;
    }

    /**
     * MACD: EMA(fast) - EMA(slow) from index slow - 1, its signal EMA from slow + signal - 2,
     * and the difference of the two. Each EMA starts at the plain average of its first values.
     */
    public void calculate(int startIdx, int endIdx, double[] in, int fast, int slow, int signal,
                          IntRef outBeg, IntRef outNb, double[] outMacd, double[] outSignal, double[] outHist) {
        int first = Math.max(startIdx, (slow - 1) + (signal - 1));
        if (fast < 1 || slow < 1 || signal < 1 || endIdx < first) {
            empty(outBeg, outNb);
            return;
        }
        double[] f = ema(in, 0, endIdx, fast);
        double[] s = ema(in, 0, endIdx, slow);
        double[] macd = new double[endIdx + 1];
        for (int i = Math.max(fast, slow) - 1; i <= endIdx; i++) {
            macd[i] = f[i] - s[i];
        }
        double[] sig = ema(macd, Math.max(fast, slow) - 1, endIdx, signal);
        int n = 0;
        for (int i = first; i <= endIdx; i++) {
            outMacd[n] = macd[i];
            outSignal[n] = sig[i];
            outHist[n++] = macd[i] - sig[i];
        }
        outBeg.value = first;
        outNb.value = n;
    }

    /** Simple average of period values of in[from..]; set from index from + period - 1. */
    private static double[] sma(double[] in, int from, int endIdx, int period) {
        double[] out = new double[endIdx + 1];
        double sum = 0;
        for (int i = from; i <= endIdx; i++) {
            sum += in[i];
            if (i - period >= from) sum -= in[i - period];
            if (i >= from + period - 1) out[i] = sum / period;
        }
        return out;
    }

    /** Exponential average (k = 2 / (period + 1)) of in[from..], seeded by the simple average of its first period values. */
    private static double[] ema(double[] in, int from, int endIdx, int period) {
        double[] out = new double[endIdx + 1];
        double k = 2.0 / (period + 1);
        int seed = from + period - 1;
        if (seed > endIdx) return out;
        double sum = 0;
        for (int i = from; i <= seed; i++) sum += in[i];
        out[seed] = sum / period;
        for (int i = seed + 1; i <= endIdx; i++) {
            out[i] = (in[i] - out[i - 1]) * k + out[i - 1];
        }
        return out;
    }

    private static void empty(IntRef outBeg, IntRef outNb) {
        outBeg.value = 0;
        outNb.value = 0;
    }
}
