/*
 * Converts between dp and pixels using the system display metrics. The pixel size of 1 dp is
 * cached once as density.
 */
package app.chart.ui;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public abstract class DensityUtil {
    private final static DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    private static float density = dpToPx(1);

    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static float pxToDp(float px) {
        // For example, at density 2, 90 px gives 45 dp.
        return px / density;
    }
}
