package ui;

import com.fennevel.R;

/**
 * Drawable resources of the app (aapt R ids).
 */
public final class DrawableResources {

    private DrawableResources() {
    }

    public static final int tabDivider = R.drawable.tab_divider;
}
