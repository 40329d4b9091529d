package ui;

import com.fennevel.R;

/**
 * Theme attributes of the app (aapt R ids).
 */
public final class AttrResources {

    private AttrResources() {
    }

    public static final int tabWidgetStyle = R.attr.tabWidgetStyle;
}
