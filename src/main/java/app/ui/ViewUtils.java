package app.ui;

import android.app.Activity;
import android.view.View;

public abstract class ViewUtils {
    /**
     * Checks if the current activity has a chart pane.
     *
     * @param activity The current activity
     * @return True if there is a chart view, False if there is no
     * given activity or the activity has no chart view.
     */
    public static boolean hasSecondaryPane(Activity activity) {
        //
        // Check to make sure that we have an activity
        //
        if (activity == null) {
            return false;
        }

        //
        // Extract the chart layout view
        //
        View chart = activity.findViewById(ViewIds.secondary_pane);

        // Only the presence of secondary_pane decides the result; its visibility is not checked.
        return chart != null;
    }
}
