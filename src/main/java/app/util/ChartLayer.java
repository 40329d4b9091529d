/*
 * Abstract Layer subtype that only passes its context on to Layer's constructor.
 */
package app.util;

import android.content.Context;

import app.core.Layer;

public abstract class ChartLayer extends Layer {
    public ChartLayer(Context context) {
        super(context);
    }
}
