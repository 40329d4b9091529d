/*
 * Measures a Drawable, preferring the pixel size of the bitmap behind a BitmapDrawable and
 * otherwise its intrinsic size.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public abstract class DrawableSizes {

    public static Size2 getSize(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            if (bd.getBitmap() != null) {
                Bitmap image = bd.getBitmap();
                return new Size2(image.getWidth(), image.getHeight());
            }
        }
        // Intrinsic width or height is -1 for drawables that have none.
        return new Size2(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

}
