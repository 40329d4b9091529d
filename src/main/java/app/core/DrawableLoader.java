/*
 * Looks up a drawable by its resource name in the app package, using the activity stored in
 * ActivityHolder, which must be set first.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

public abstract class DrawableLoader {


  public static Drawable getDrawable(String id) {
    Context context = ActivityHolder.getActivity();
    Resources resources = context.getResources();

    // An unknown name gives identifier 0, which makes ResourcesCompat throw.
    return ResourcesCompat.getDrawable(
            resources,
            resources.getIdentifier(id, "drawable", context.getPackageName()), 
            null);

  }
}
