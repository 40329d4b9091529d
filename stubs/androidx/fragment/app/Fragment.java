// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment, not served as a jar on Maven Central):
// a platform android.app.Fragment with the androidx members the app calls.
package androidx.fragment.app;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class Fragment extends android.app.Fragment {

    /** Custom view animation for this fragment's transition; null lets the transaction's animation run. */
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return null;
    }

    /**
     * The platform asks for an Animator: run the view Animation on the fragment's view for as long. An
     * animator resource (res/animator) is left to the platform.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animation animation = onCreateAnimation(transit, enter, nextAnim);
        if (animation == null && nextAnim != 0
                && "anim".equals(getResources().getResourceTypeName(nextAnim))) {
            animation = AnimationUtils.loadAnimation(getContext(), nextAnim);
        }
        if (animation == null) {
            return null;
        }
        final Animation toRun = animation;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(toRun.getDuration());
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator a) {
                View view = getView();
                if (view != null) {
                    view.startAnimation(toRun);
                }
            }
        });
        return animator;
    }

    public final FragmentManager getParentFragmentManager() {
        android.app.FragmentManager fm = super.getFragmentManager();
        if (fm == null) {
            throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        }
        return FragmentManager.of(fm);
    }

    public final FragmentActivity requireActivity() {
        FragmentActivity activity = (FragmentActivity) getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }
}
