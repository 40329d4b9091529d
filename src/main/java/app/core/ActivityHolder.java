/*
 * Holds one main activity in a static field for app-wide access; it is null until setActivity is
 * called.
 */
package app.core;

import com.fennevel.MainActivity;

public abstract class ActivityHolder {

  private static MainActivity activity;

  public static MainActivity getActivity() {
    return activity;

  }

  public static void setActivity(MainActivity activity) {
    ActivityHolder.activity = activity;
  }
}
