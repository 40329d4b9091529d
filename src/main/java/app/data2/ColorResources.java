package app.data2;

import app.core.ActivityHolder;
import app.ui.ChartColors;

/**
 * Resolves bundled chart colors from the current activity's resources.
 */
public abstract class ColorResources {

  /**
   * Returns the primary chart color for the current configuration.
   */
  public static int getPrimaryColor() {
    // ActivityHolder must hold an activity when this is called. The color follows that activity's
    // configuration.
    return ActivityHolder.getActivity().getResources().getColor(ChartColors.primaryColor);
  }

  /**
   * Returns the secondary chart color for the current configuration.
   */
  public static int getSecondaryColor() {
    return ActivityHolder.getActivity().getResources().getColor(ChartColors.secondaryColor);
  }
}
