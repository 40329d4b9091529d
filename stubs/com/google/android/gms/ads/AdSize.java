// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, not on Maven Central):
// the banner sizes the app asks for, in dp (-1 width = full width).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An anchored banner as wide as asked, about 15% of the screen's short side high (50..90 dp). */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int shortSideDp = (int) (Math.min(dm.widthPixels, dm.heightPixels) / dm.density);
        int height = Math.max(50, Math.min(90, shortSideDp * 15 / 100));
        return new AdSize(width, height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
