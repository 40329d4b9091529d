/*
 * A LineLayer whose drawPoint only picks a fill color for each bar, comparing the bar's close with
 * the series value at the same index. The two colors live in static fields shared by all
 * instances. Each is loaded from the current activity's resources on first use and cleared again
 * 500 ms later on the main thread, so the next read after that loads it again.
 */
package app.chart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.core.ActivityHolder;
import app.core.PaintContext;
import app.feed.PriceBar;
import app.feed.PriceBars;
import app.ui.ChartColors;

public class HistogramLayer extends LineLayer {
    private static Integer positiveColor;
    private static Integer negativeColor;
    private PriceBars bars;

    public HistogramLayer(Context context) {
        super(context);
    }

    // The cached color is dropped again shortly after it is loaded
    public static int getPositiveColor() {
        Integer num = positiveColor;
        if (num == null) {
            // The lock covers only the write. The local num keeps the loaded value, so this call
            // still returns a color even if the scheduled reset clears the field first.
            synchronized (HistogramLayer.class) {
                positiveColor = ActivityHolder.getActivity().getResources().getColor(ChartColors.histogramPositive);
                num = positiveColor;
            }
            // A reset is queued only when a load happens, so at most one reset is queued per load.
            new Handler(Looper.getMainLooper()).postDelayed(HistogramLayer::resetPositiveColor, 500L);
        }
        return num;
    }

    private static void resetPositiveColor() {
        synchronized (HistogramLayer.class) {
            positiveColor = null;
        }
    }

    private static void resetNegativeColor() {
        synchronized (HistogramLayer.class) {
            negativeColor = null;
        }
    }

    public static int getNegativeColor() {
        Integer num = negativeColor;
        if (num == null) {
            synchronized (HistogramLayer.class) {
                negativeColor = ActivityHolder.getActivity().getResources().getColor(ChartColors.histogramNegative);
                num = negativeColor;
            }
            new Handler(Looper.getMainLooper()).postDelayed(HistogramLayer::resetNegativeColor, 500L);
        }
        return num;
    }

    @Override
    public void drawPoint(PaintContext paintContext, int i) {
        // With no bars attached, no color is set and the renderer keeps its previous fill color.
        if (getBars() == null) {
            return;
        }
        PriceBar bar = getBars().getBar(i);
        double valueAt = getSp().valueAt(i);
        // A close strictly below the series value picks the positive color; an equal or higher
        // close picks the negative color. Example: close 10 with value 12 gives positive.
        if (bar.getClose() < valueAt) {
            paintContext.setFillColor(getPositiveColor());
        } else {
            paintContext.setFillColor(getNegativeColor());
        }
    }

    public PriceBars getBars() {
        return this.bars;
    }

    public void setBars(PriceBars priceBars) {
        this.bars = priceBars;
    }
}
