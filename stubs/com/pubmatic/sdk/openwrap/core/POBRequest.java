// Stand-in for com.pubmatic.sdk.openwrap.core.POBRequest (PubMatic OpenWrap SDK, not on Maven
// Central): the banner's request, where the app turns test mode on.
package com.pubmatic.sdk.openwrap.core;

public class POBRequest {
    private boolean testMode;

    public void enableTestMode(boolean enable) {
        this.testMode = enable;
    }
}
