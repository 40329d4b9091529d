package com.fennevel.ads;

import android.view.View;

/**
 * Shows a loaded ad (or a placeholder) inside the given container.
 */
public interface AdDisplayer {
    public void displayAd(View container);
}
