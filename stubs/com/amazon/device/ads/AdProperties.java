// Stand-in for com.amazon.device.ads.AdProperties (Amazon Mobile Ads SDK, not on Maven Central):
// handed to AdListener.onAdLoaded; the app reads nothing from it.
package com.amazon.device.ads;

public class AdProperties {
}
