// Stand-in for com.applovin.mediation.MaxError (AppLovin MAX SDK, not on Maven Central): why an ad
// did not load or show.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
