package com.fennevel.ads;

/**
 * Receives the outcome of AdRequester.requestAdFill and the open/close of a shown ad.
 */
public interface AdResultCallback {
    public void filled(AdDisplayer displayer);

    public void noFill();

    public void adOpened();

    public void adClosed();
}
