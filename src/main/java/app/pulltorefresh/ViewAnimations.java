package app.pulltorefresh;

import android.view.View;

/**
 * Animation callback helper for pull-to-refresh layouts.
 */
public abstract class ViewAnimations {

  /**
   * Posts a runnable to run on the next animation frame.
   */
  public static void postAnimation(View view, Runnable runnable) {
      // The runnable runs on the UI thread at the next animation frame.
      view.postOnAnimation(runnable);
  }
}
