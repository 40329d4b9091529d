package res;

import com.fennevel.R;

/**
 * Theme attribute ids (aapt R ids) of the elevation overlay.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    public static final int colorSurface = R.attr.colorSurface;
    public static final int elevationOverlayColor = R.attr.elevationOverlayColor;
    public static final int elevationOverlayEnabled = R.attr.elevationOverlayEnabled;
}
