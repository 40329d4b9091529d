package app.format;

import android.app.Activity;
import android.util.TypedValue;

import app.core.ActivityHolder;

/**
 * Theme colour lookups on the current activity's theme.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * The colour a theme attribute (e.g. android.R.attr.textColorPrimary) stands for. A colour
     * state list gives its default colour; an unresolved attribute gives 0.
     */
    public static int getThemeColor(int attr) {
        Activity activity = ActivityHolder.getActivity();
        TypedValue value = new TypedValue();
        if (activity == null || !activity.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return activity.getResources().getColor(value.resourceId, activity.getTheme());
        }
        return value.data;
    }

    public static int resolveColorAttr(int attr) {
        return getThemeColor(attr);
    }

    public static int getAttrColor(int attr) {
        return getThemeColor(attr);
    }
}
