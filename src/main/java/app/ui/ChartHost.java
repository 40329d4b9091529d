/*
 * Gives chart code its hosting activity and a way to report changes.
 */
package app.ui;

import android.app.Activity;

public interface ChartHost {
    Activity getActivity();

    void notifyChanged();
}
