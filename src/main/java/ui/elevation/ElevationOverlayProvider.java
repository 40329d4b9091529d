package ui.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import res.ThemeAttrs;
import app.attrs.AttrResolver;

/**
 * Tints surface colors with the theme's elevation overlay color.
 */
public class ElevationOverlayProvider {

	private final float displayDensity;

	private final int elevationOverlayColor;
	private final int surfaceColor;
	private final boolean elevationOverlayEnabled;

	public ElevationOverlayProvider (Context context) {
		this.elevationOverlayEnabled =
				AttrResolver.resolveBoolean(
						context, ThemeAttrs.elevationOverlayEnabled, false);
		this.elevationOverlayColor =app.theme.ThemeAttrs.resolveAttrData(
				context, ThemeAttrs.elevationOverlayColor, 0);
		this.surfaceColor =app.theme.ThemeAttrs.resolveAttrData(context, ThemeAttrs.colorSurface, 0);
		// Density is pixels per dp, used to turn a pixel elevation into dp.
		this.displayDensity = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Alpha is forced opaque first, so a translucent surface color still counts as the surface.
	 */
	private boolean isSurfaceColor (@ColorInt int backgroundColor) {
		if (ColorUtils.setAlphaComponent(backgroundColor, 255) == surfaceColor) {
			return true;
		}
		return false;
	}

	/**
	 * Calculates the overlay alpha for the given elevation value, to be applied to the elevation
	 * overlay color before it is composited over the surface color.
	 */
	public float calculateOverlayAlpha (float elevation) {
		// A zero density would divide by zero, and no elevation means no overlay.
		if (displayDensity <= 0 || elevation <= 0) {
			return 0;
		}

		float dp = elevation / displayDensity;
		// Example: 8 px at density 2 is 4 dp; log1p(4) is about 1.609, giving (7.24 + 2) / 100,
		// about 0.092.
		float alpha = (4.5f * (float) Math.log1p(dp) + 2) / 100f;

		// The cap keeps the fraction a valid alpha.
		return Math.min(alpha, 1f);
	}

	/**
	 * Overlays the given background color and any elevation overlay color.
	 */
	public @ColorInt int compositeOverlay (@ColorInt int backgroundColor,
	                                       float elevation) {
		float overlayAlphaFraction = calculateOverlayAlpha(elevation);
		int backgroundAlpha = Color.alpha(backgroundColor);
		// Composite using the opaque background color.
		backgroundColor = ColorUtils.setAlphaComponent(backgroundColor, 255);
		int compositeColor =
				app.theme.ThemeAttrs.withScaledAlpha(backgroundColor,
						elevationOverlayColor,
						overlayAlphaFraction);
		// Restore the set alpha value.
		return ColorUtils.setAlphaComponent(compositeColor, backgroundAlpha);
	}

	/**
	 * Overlays the given background color and any elevation overlay color if the backgroundColor is
	 * {@code colorSurface}.
	 */
	public @ColorInt int compositeOverlayIfEnabled (
			@ColorInt int backgroundColor, float elevation) {
		// Any other background, or a theme with overlays off, is returned unchanged.
		return isThemeElevationOverlayEnabled() && isSurfaceColor(backgroundColor)
				? compositeOverlay(backgroundColor, elevation) :
				backgroundColor;
	}

	/** Returns {@code true} if elevation overlays are enabled for the app, else {@code false}. */
	public boolean isThemeElevationOverlayEnabled () {
		return elevationOverlayEnabled;
	}
}
