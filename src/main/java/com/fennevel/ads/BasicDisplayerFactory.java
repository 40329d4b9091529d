/*
 * Hands out one AdDisplayer, supplied at construction, for every screen kind and ignores the
 * property prefix and the no-fill callbacks. Each create call switches the displayer on and
 * disable switches it off, but only when it implements EnabledAware; otherwise those calls have no
 * effect.
 */
package com.fennevel.ads;

public class BasicDisplayerFactory implements AdDisplayerFactory {

    private AdDisplayer displayer;

    public BasicDisplayerFactory(AdDisplayer displayer) {
        this.displayer = displayer;
    }

    private void setDisplayerEnabled(boolean enabled) {
        if (displayer instanceof EnabledAware) {
            ((EnabledAware)displayer).setEnabled(enabled);
        }
    }

    @Override
    public AdDisplayer createPhoneDisplayer(final String propPrefix, final Runnable nofillCb) {
        setDisplayerEnabled(true);
        // The same instance is returned every time, so all callers share it.
        return displayer;
    }

    @Override
    public AdDisplayer createSymbolDetailsDisplayer(final Runnable nofillCb) {
        setDisplayerEnabled(true);
        return displayer;
    }

    @Override
    public AdDisplayer createSymbolListDisplayer(final Runnable nofillCb) {
        setDisplayerEnabled(true);
        return displayer;
    }

    @Override
    public AdDisplayer createTabletDisplayer(final Runnable nofillCb) {
        setDisplayerEnabled(true);
        return displayer;
    }

    @Override
    public void disable() {
        setDisplayerEnabled(false);
    }
}
