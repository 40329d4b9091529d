// Stand-in for com.amazon.device.ads.AdError (Amazon Mobile Ads SDK, not on Maven Central): an
// error with the codes the app's mediation bridge maps.
package com.amazon.device.ads;

public class AdError {
    public enum ErrorCode {
        NETWORK_ERROR, NETWORK_TIMEOUT, NO_FILL, INTERNAL_ERROR, REQUEST_ERROR
    }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
