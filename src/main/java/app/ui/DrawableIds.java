/*
 * Holds drawable resource ids copied from R.drawable. ADD_ICON and GROUP_INDICATOR carry the same
 * ids as the fields of the same name in DividerResources.
 */
package app.ui;

import com.fennevel.R;

/**
 * Drawable resources of the app (aapt R ids).
 */
public final class DrawableIds {

    private DrawableIds() {
    }

    public static final int ADD_ICON = R.drawable.add_icon;
    public static final int BOOKMARK_ICON = R.drawable.bookmark_icon;
    public static final int GROUP_INDICATOR = R.drawable.group_indicator;
    /**
     * The collapsed and expanded chart icons, like the ascending and descending sort icons, come
     * in pairs of distinct ids.
     */
    public static final int ic_chart_collapsed = R.drawable.ic_chart_collapsed;
    public static final int ic_chart_expanded = R.drawable.ic_chart_expanded;
    public static final int ic_sort_asc = R.drawable.ic_sort_asc;
    public static final int ic_sort_desc = R.drawable.ic_sort_desc;
}
