// Stand-in for com.amazon.device.ads.AdSize (Amazon Mobile Ads SDK, not on Maven Central): the
// 320x50 banner size the app asks for.
package com.amazon.device.ads;

public class AdSize {
    public static final AdSize SIZE_320x50 = new AdSize(320, 50);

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
