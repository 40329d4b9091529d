/*
 * Collects the app's animation resource ids under one class, each field copying the id that aapt
 * generated in R.anim. The values are ids to hand to the animation and transition APIs, not the
 * animations themselves.
 */
package app.ui;

import com.fennevel.R;

/**
 * Animation resources of the app (aapt R ids).
 */
public final class AnimationResources {

    /**
     * Private, so the class only serves its static fields and is never instantiated.
     */
    private AnimationResources() {
    }

    public static final int customTabEnter = R.anim.custom_tab_enter;
    public static final int customTabExit = R.anim.custom_tab_exit;
    public static final int customTabReturnEnter = R.anim.custom_tab_return_enter;
    public static final int customTabReturnExit = R.anim.custom_tab_return_exit;
    public static final int enterFlat = R.anim.enter_flat;
    public static final int enterRaised = R.anim.enter_raised;
    public static final int exitFlat = R.anim.exit_flat;
    public static final int exitFlatAlternate = R.anim.exit_flat_alternate;
    public static final int exitRaised = R.anim.exit_raised;
    public static final int exitRaisedAlternate = R.anim.exit_raised_alternate;
    public static final int popEnterFlat = R.anim.pop_enter_flat;
    public static final int popEnterRaised = R.anim.pop_enter_raised;
}
