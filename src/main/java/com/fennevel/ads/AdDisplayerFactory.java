package com.fennevel.ads;

/**
 * Hands out the displayer for each ad slot. onNoFill runs when the slot gets no ad.
 */
public interface AdDisplayerFactory {
    public AdDisplayer createPhoneDisplayer(String propPrefix, Runnable onNoFill);

    public AdDisplayer createSymbolDetailsDisplayer(Runnable onNoFill);

    public AdDisplayer createSymbolListDisplayer(Runnable onNoFill);

    public AdDisplayer createTabletDisplayer(Runnable onNoFill);

    public void disable();
}
