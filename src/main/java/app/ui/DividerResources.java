/*
 * Holds drawable resource ids as static fields copying R.drawable ids, for passing to image and
 * background APIs.
 */
package app.ui;

import com.fennevel.R;

/**
 * Drawable resources of the app (aapt R ids).
 */
public final class DividerResources {

    private DividerResources() {
    }

    /**
     * ADD_ICON and addIcon copy the same R.drawable.add_icon id, and GROUP_INDICATOR and
     * groupIndicator both copy group_indicator, so either name gives an equal value.
     */
    public static final int ADD_ICON = R.drawable.add_icon;
    public static final int GROUP_INDICATOR = R.drawable.group_indicator;
    public static final int actionIcon = R.drawable.action_icon;
    public static final int addIcon = R.drawable.add_icon;
    public static final int bubble_arrow = R.drawable.bubble_arrow;
    public static final int bubble_background = R.drawable.bubble_background;
    public static final int cloudSymbolsIcon = R.drawable.cloud_symbols_icon;
    public static final int collapseIcon = R.drawable.collapse_icon;
    public static final int dialogIcon = R.drawable.dialog_icon;
    public static final int expandIcon = R.drawable.expand_icon;
    public static final int groupIndicator = R.drawable.group_indicator;
    public static final int notification_icon = R.drawable.notification_icon;
}
