package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import app.attrs.AttrResolver;

/**
 * Shared theme attribute resolution helpers.
 */
public abstract class ThemeAttrs {

  /**
   * Resolves an attribute and returns its data field, or a fallback value.
   */
  public static int resolveAttrData(Context context, int attrResId, int fallback) {
    // A null TypedValue means the attribute did not resolve; only in that case is the fallback
    // returned instead of its data.
    TypedValue typedValue = AttrResolver.resolveData(context, attrResId);
    return typedValue != null ? typedValue.data : fallback;
  }

  /** Resolves an attribute, passing a descriptive name to the resolver. */
  public static int resolveAttrByName(Context context, int attrResId, String attrName) {
    return AttrResolver.resolveByName(context, attrResId, attrName);
  }

  /** Resolves an attribute directly from a view's context. */
  public static int getViewAttr(View view, int attrResId) {
    return AttrResolver.resolveViewAttr(view, attrResId);
  }

  /** Resolves a view attribute, returning a fallback when missing. */
  public static int getViewAttrOr(View view, int attrResId, int fallback) {
    return resolveAttrData(view.getContext(), attrResId, fallback);
  }

  /** Composites the second color over the first. */
  public static int withAlpha(int alpha, int color) {
    // compositeColors takes the foreground first, so color is drawn over alpha. The alpha argument
    // acts as a full ARGB background color, not an alpha value.
    return ColorUtils.compositeColors(color, alpha);
  }

  /** Composites the second color over the first after scaling its alpha. */
  public static int withScaledAlpha(int alpha, int color, float scale) {
    // Example: a color with alpha 128 and scale 0.5 gives 64. The scaled result must stay within
    // 0..255, because setAlphaComponent rejects values outside that range.
    int scaledAlpha = Math.round(Color.alpha(color) * scale);
    return withAlpha(alpha, ColorUtils.setAlphaComponent(color, scaledAlpha));
  }

  /** Composites two resolved view attribute colors, scaling the alpha of the second. */
  public static int blendViewAttrs(View view, int alphaAttrResId, int colorAttrResId, float scale) {
    int alpha = getViewAttr(view, alphaAttrResId);
    int color = getViewAttr(view, colorAttrResId);
    return withScaledAlpha(alpha, color, scale);
  }
}
