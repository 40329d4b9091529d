package com.fennevel.custom;

import app.ui.AnimationResources;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.core.ActivityHolder;

import java.util.ArrayList;

/** Subclass of {@link Fragment}
 *  Defines a set of callbacks for the phases of its transition animations
 *  and can defer work until a transition has finished.
 **/
public class BaseFragment extends Fragment {

	/**
	 * Guarded by this. When a transition ends it is replaced by a new list, never cleared.
	 */
	private ArrayList deferredRunnables = new ArrayList();
	private boolean inTransitionAnimation;
	private static final Animation fadeAnimation = new AlphaAnimation(1, 1);

	static {
		// Dummy animation that keeps the view fully opaque
		fadeAnimation.setDuration(700);
	}


	@Override
	public Animation onCreateAnimation(
			int transit, boolean enter, int nextAnim
	) {
		// no custom animation: use the default behaviour
		if (nextAnim == 0) {
			// In this case no hooks run and the transition flag is left untouched.
			return super.onCreateAnimation(transit, enter, nextAnim);
		}

		Animation animation;
        float coord;
			// Raise the view's elevation during these animations so it is drawn on top
			boolean raised =
                    AnimationResources.enterRaised == nextAnim ||
                    AnimationResources.popEnterRaised == nextAnim ||
                    AnimationResources.exitRaised == nextAnim ||
                    AnimationResources.exitRaisedAlternate == nextAnim;
			// Flat animations set elevation 0, not the original value, until the restore after the
			// animation.
			coord = raised ? 100f : 0.0f;
			animation = AnimationUtils.loadAnimation(getContext(), nextAnim);
		// Captured before raising, so the later restore puts back the pre-animation elevation.
		final float originalElevation = ViewCompat.getElevation(getView());
        ViewCompat.setElevation(getView(), coord);
		int layerType = 0;
        if (getView() != null) {
        	// Render the view in a hardware layer while the animation runs
        	layerType = getView().getLayerType();
        	getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

		// Each flag pairs a hook called now with one run after the delay. For example,
		// endOfSlideIn calls onSlideInEnd now and onSlideInStart later.
		final boolean endOfSlideIn =    (!enter && (AnimationResources.exitRaised == nextAnim || AnimationResources.exitRaisedAlternate == nextAnim));
		final boolean endOfSlideOut =    (enter && (AnimationResources.enterRaised == nextAnim || AnimationResources.enterFlat == nextAnim));
		final boolean startOfFadeOut =    (!enter && (AnimationResources.exitFlatAlternate == nextAnim || AnimationResources.exitFlat == nextAnim));
		final boolean startOfFadeIn =     (enter && ( AnimationResources.popEnterFlat == nextAnim || AnimationResources.popEnterRaised == nextAnim));

		if (endOfSlideIn) { onSlideInEnd(); }
		if (endOfSlideOut) { onSlideOutEnd(); }
		if (startOfFadeIn) { onPopExitStart(); }
		if (startOfFadeOut) { onFadeOutStart(); }

		final int theLayerType = layerType;
		// Set before the start hooks, so work they pass to runOrDeferAfterTransition waits for the
		// end.
		setInTransition(true);
		// onTransitionFinish runs here at the start, and onTransitionPrepare runs at the end.
		onTransitionFinish();
		if (enter) {onEnterStart();}
		if (!enter) {onExitStart();}

		// A 300 ms animation ends the transition at 300 ms and restores elevation at 400 ms.
		long delay = animation.getDuration();


		// Handler() uses the calling thread's Looper, so this must run on a Looper thread.
		Handler handler = new Handler();
		// Finish the transition once the animation has run
		handler.postDelayed(()-> runTransitionCallbacks(theLayerType, endOfSlideIn, endOfSlideOut, startOfFadeIn, startOfFadeOut, enter), delay);

		// Restore the original elevation shortly after the end of the animation
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getView() != null) {
                    ViewCompat.setElevation(getView(), originalElevation);
				}
			}
		}, delay + 100);

		return animation;
	}

	/**
	 * Runs in list order; an exception stops the remaining runnables.
	 */
	private static void runAllRunnables(ArrayList runnables) {
		for(Runnable r : (ArrayList<Runnable>)runnables) {
			r.run();
		}
	}

	// Transition hooks for subclasses; they do nothing by default.

	protected void onEnterStart() {        }

	protected void onEnterEnd() { }

	protected void onExitStart() { }	

	protected void onSlideInStart() { }	

	protected void onSlideInEnd() { }	

	protected void onSlideOutStart() { }	
	
	protected void onFadeOutStart() { }	
	
	protected void onFadeOutEnd() { }		

	protected void onSlideOutEnd() { }
	

	protected void onFadeInEnd() { }

	protected void onPopEnterStart() { }

	protected void onPopExitStart() { }
	
	protected void onTransitionPrepare() { }	

	protected void onTransitionFinish() { }

	/**
	 * Restores the layer type, ends the transition and calls the hooks for the end of the animation.
	 */
	private void runTransitionCallbacks(int type, boolean slideIn, boolean slideOut, boolean fadeIn, boolean fadeOut, boolean enter) {

		if (getView() != null && type != -1) {
            getView().setLayerType(type, null);
        }


		// Deferred work is released before the end hooks. On the UI thread, runOnUiThread runs it
		// at once, ahead of those hooks.
		setInTransition(false);
		
		onTransitionPrepare();

		if (slideIn) { onSlideInStart(); }
		if (slideOut) { onFadeOutEnd(); }
		if (fadeIn) { onSlideOutStart(); }
		if (fadeOut) { onPopEnterStart(); }
		if (enter) { onFadeInEnd(); }
		if (!enter) { onEnterEnd(); }
	}	
	

	public void runOrDeferAfterTransition(Runnable toRun) {
		synchronized (this) {
			if (inTransitionAnimation) {
				Log.i("BaseFragment", "runOrDeferAfterTransition: DEFERRING, IS inTransitionAnimation " + getClass().getName());
				deferredRunnables.add(toRun);
			}
			else {
				Log.i("BaseFragment", "runOrDeferAfterTransition: RUNNING NOW, NOT inTransitionAnimation "+ getClass().getName()); 
				// With no transition active, this runs on the caller's thread while the lock is
				// held.
				toRun.run();
			}
		}
	}

	// When the transition ends, the deferred runnables are swapped out under the lock
	// and run on the UI thread.
	public void setInTransition(boolean inTransition) {

		if(inTransition) {
			synchronized (this) {
				this.inTransitionAnimation = true;
			}
		} else {
            ArrayList copy;
            // Already done
			if(this.inTransitionAnimation == inTransition) {
			    return;
            }
			synchronized (this) {
				this.inTransitionAnimation = inTransition;
                // Runnables queued after the swap go to the new list, not this copy.
                copy = new ArrayList(deferredRunnables);
                deferredRunnables = new ArrayList();
  			}
			// An empty list posts nothing.
			if (copy.size() <= 0) return;
            ActivityHolder.getActivity().runOnUiThread(() -> runAllRunnables(copy));
		}
	}
	
}
