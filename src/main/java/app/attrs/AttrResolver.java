package app.attrs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Resolves theme attributes on a context's theme.
 */
public final class AttrResolver {

    private AttrResolver() {
    }

    /** The resolved value of the attribute, or null when the theme does not set it. */
    public static TypedValue resolveData(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value;
        }
        return null;
    }

    /** The data of the attribute; a theme that does not set it is an error naming the user. */
    public static int resolveByName(Context context, int attr, String name) {
        TypedValue value = resolveData(context, attr);
        if (value == null) {
            throw new IllegalArgumentException(String.format(
                    "%s needs the theme attribute %s.",
                    name, context.getResources().getResourceName(attr)));
        }
        return value.data;
    }

    public static int resolveViewAttr(View view, int attr) {
        return resolveByName(view.getContext(), attr, view.getClass().getCanonicalName());
    }

    /** A boolean attribute, or the fallback when the theme does not set it. */
    public static boolean resolveBoolean(Context context, int attr, boolean fallback) {
        TypedValue value = resolveData(context, attr);
        if (value != null && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return fallback;
    }
}
