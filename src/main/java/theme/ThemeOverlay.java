/*
 * Wraps a context in a d_2 carrying a style read from attributes, then applies a theme taken from
 * those same attributes.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import l.d_2;

import u4.a_2;

public abstract class ThemeOverlay {

    private static final int[] themeAttrs = new int[]{
            android.R.attr.theme,
            a_2.D
    };

    private static final int[] overlayAttrs = new int[]{
            a_2.u
    };

    private static int resolveThemeOverlay(Context context, AttributeSet set) {
        TypedArray attributeArray = context.obtainStyledAttributes(set, themeAttrs);
        int themeResource = attributeArray.getResourceId(0, 0);
        int overlayResource = attributeArray.getResourceId(1, 0);
        attributeArray.recycle();
        // android:theme wins; the second attribute is used only when the first is absent, and 0
        // means neither is set.
        return themeResource == 0 ? overlayResource : themeResource;
    }

    private static int resolveStyleId(Context context, AttributeSet attributes, int defStyleAttr, int defStyleRes) {
        TypedArray attributeArray = context.obtainStyledAttributes(attributes, overlayAttrs, defStyleAttr, defStyleRes);
        int styleResource = attributeArray.getResourceId(0, 0);
        attributeArray.recycle();
        return styleResource;
    }

    public static Context wrapWithStyle(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        int styleResource = resolveStyleId(context, set, defStyleAttr, defStyleRes);
        boolean latestStyle = context instanceof d_2
                && ((d_2) context).c() == styleResource
                ? true : false;
        // Skips wrapping when no style resolves or when the context is already a d_2 whose c()
        // matches, so repeated calls don't stack wrappers.
        if (styleResource == 0 || latestStyle) return context;
        d_2 contextWrapper = new d_2(context, styleResource);

        // The theme is read from the original context and attributes, then applied over the
        // wrapper's theme with force true, which overrides values the style already set.
        int themeResource = resolveThemeOverlay(context, set);
        if (themeResource != 0) {
            contextWrapper.getTheme().applyStyle(themeResource, true);
        }
        return contextWrapper;
    }

}
