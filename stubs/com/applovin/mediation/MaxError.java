// Stand-in for com.applovin.mediation.MaxError (AppLovin MAX SDK, not on Maven Central): why an ad
// did not load or show; the app only logs it.
package com.applovin.mediation;

public interface MaxError {
}
