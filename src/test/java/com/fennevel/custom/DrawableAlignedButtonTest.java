/*
 * Builds the button from the application context with no attributes, gives it a 24x24 icon and one
 * measure and layout pass, then swaps in a 48x48 icon and reads the new drawable's bounds and the
 * view's pending-layout flag.
 */
package com.fennevel.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A new left icon given through setDrawableLeft is drawn at its own size and the button is
 * measured again for it.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawableAlignedButtonTest {
    @Test
    public void aNewLeftIconGetsItsSizeAndANewMeasure() {
        DrawableAlignedButton button = new DrawableAlignedButton(RuntimeEnvironment.getApplication(), null);
        ShapeDrawable icon = new ShapeDrawable();
        icon.setIntrinsicWidth(24);
        icon.setIntrinsicHeight(24);
        button.setDrawableLeft(icon);
        button.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The layout pass clears any pending layout request, so a true isLayoutRequested at the
        // end can only come from the second setDrawableLeft.
        button.layout(0, 0, button.getMeasuredWidth(), button.getMeasuredHeight());

        ShapeDrawable bigger = new ShapeDrawable();
        bigger.setIntrinsicWidth(48);
        bigger.setIntrinsicHeight(48);
        button.setDrawableLeft(bigger);
        // Bounds of (0,0,48,48), not 24x24, show the size comes from the new icon rather than the
        // old one.
        assertEquals(new Rect(0, 0, 48, 48), bigger.getBounds());
        assertTrue("measured again for the new icon", button.isLayoutRequested());
    }
}
