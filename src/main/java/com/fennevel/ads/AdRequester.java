package com.fennevel.ads;

/**
 * Asks one ad source for an ad; the outcome goes to the callback.
 */
public interface AdRequester {
    public void requestAdFill(AdResultCallback callback);
}
