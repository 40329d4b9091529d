// Stand-in for com.amazon.device.ads.AdTargetingOptions (Amazon Mobile Ads SDK, not on Maven
// Central): the app loads with default options.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
