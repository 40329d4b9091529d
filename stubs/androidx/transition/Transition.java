// Stand-in for androidx.transition.Transition (AndroidX Transition, not served as a jar on Maven Central):
// wraps the platform android.transition.Transition that does the work.
package androidx.transition;

import android.view.View;

public class Transition {

    public interface TransitionListener {
        void onTransitionStart(Transition transition);

        void onTransitionEnd(Transition transition);

        void onTransitionCancel(Transition transition);

        void onTransitionPause(Transition transition);

        void onTransitionResume(Transition transition);
    }

    final android.transition.Transition platform;

    /**
     * The library class has a public no-argument constructor, but this one is package-private and
     * needs a platform transition, so only this package, as Fade does, can create a Transition.
     */
    Transition(android.transition.Transition platform) {
        this.platform = platform;
    }

    public Transition setDuration(long duration) {
        platform.setDuration(duration);
        return this;
    }

    public Transition addTarget(View target) {
        platform.addTarget(target);
        return this;
    }

    public Transition addListener(final TransitionListener listener) {
        platform.addListener(new android.transition.Transition.TransitionListener() {
            @Override
            public void onTransitionStart(android.transition.Transition t) {
                listener.onTransitionStart(Transition.this);
            }

            @Override
            public void onTransitionEnd(android.transition.Transition t) {
                listener.onTransitionEnd(Transition.this);
            }

            @Override
            public void onTransitionCancel(android.transition.Transition t) {
                listener.onTransitionCancel(Transition.this);
            }

            @Override
            public void onTransitionPause(android.transition.Transition t) {
                listener.onTransitionPause(Transition.this);
            }

            @Override
            public void onTransitionResume(android.transition.Transition t) {
                listener.onTransitionResume(Transition.this);
            }
        });
        return this;
    }
}
