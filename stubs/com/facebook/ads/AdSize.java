// Stand-in for com.facebook.ads.AdSize (Meta Audience Network SDK, not on Maven Central): the
// 50 dp high banner the app asks for (-1 width = full width).
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
