// Stand-in for com.applovin.mediation.MaxAd (AppLovin MAX SDK, not on Maven Central): the ad a
// listener callback is about.
package com.applovin.mediation;

public interface MaxAd {
}
