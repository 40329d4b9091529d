package app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public abstract class CutoutUtils {
    /**
     * Insets of the display cutout on each side of the activity's window, in pixels; all zero
     * without a cutout, before API 28, or while the window is not attached.
     */
    public static Rect getSafeArea(Activity activity) {
        Rect safeArea = new Rect();
        if (Build.VERSION.SDK_INT < 28 || activity == null || activity.getWindow() == null) {
            return safeArea;
        }
        View decorView = activity.getWindow().getDecorView();
        WindowInsets insets = decorView.getRootWindowInsets();
        DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
        if (cutout != null) {
            safeArea.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                    cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        }
        return safeArea;
    }
}
