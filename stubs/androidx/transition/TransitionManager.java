// Stand-in for androidx.transition.TransitionManager (AndroidX Transition): hands on to the platform
// TransitionManager.
package androidx.transition;

import android.view.ViewGroup;

public class TransitionManager {

    public static void beginDelayedTransition(ViewGroup sceneRoot, Transition transition) {
        android.transition.TransitionManager.beginDelayedTransition(sceneRoot, transition.platform);
    }
}
