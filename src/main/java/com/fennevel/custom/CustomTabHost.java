/*
 * A TabHost whose onTouchModeChanged override is empty, so touch mode changes never reach the
 * superclass handling.
 */
package com.fennevel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class CustomTabHost extends TabHost {

    public CustomTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Touch mode changes are deliberately ignored.
    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
    }


}
