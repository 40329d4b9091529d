// Stand-in for com.mopub.mobileads.MoPubErrorCode (MoPub SDK, discontinued, not on Maven Central):
// the error codes the app's loaders and bridges compare against.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, WARMUP, TOO_MANY_REQUESTS, SERVER_ERROR, INTERNAL_ERROR, UNSPECIFIED, NO_CONNECTION,
    ADAPTER_CONFIGURATION_ERROR, NETWORK_TIMEOUT, NETWORK_NO_FILL, NETWORK_INVALID_STATE
}
