// Stand-in for com.amazon.device.ads.Ad (Amazon Mobile Ads SDK, not on Maven Central): the ad a
// listener callback is about.
package com.amazon.device.ads;

public interface Ad {
}
