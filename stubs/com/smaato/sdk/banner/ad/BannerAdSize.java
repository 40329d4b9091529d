// Stand-in for com.smaato.sdk.banner.ad.BannerAdSize (Smaato SDK, not on Maven Central): the
// 320x50 banner size the app asks for.
package com.smaato.sdk.banner.ad;

public enum BannerAdSize {
    XX_LARGE_320x50
}
