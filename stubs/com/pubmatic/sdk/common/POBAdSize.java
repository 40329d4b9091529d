// Stand-in for com.pubmatic.sdk.common.POBAdSize (PubMatic OpenWrap SDK, not on Maven Central): the
// 320x50 banner size the app asks for.
package com.pubmatic.sdk.common;

public class POBAdSize {
    public static final POBAdSize BANNER_SIZE_320x50 = new POBAdSize(320, 50);

    private final int width;
    private final int height;

    public POBAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
