/*
 * Shows a small indicator holding an arrow image that slides in and out according to the pull
 * direction and flips to signal whether releasing will refresh. show and hide run a slide
 * animation on the whole frame, while flipUp and flipDown rotate only the inner arrow. The frame
 * listens to its own slide animations. Starting either one makes it visible, and ending one sets
 * the final visibility and clears the animation, which isShowing relies on.
 */
package app.pulltorefresh;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.R;

/**
 * A layout that displays the arrow when performing the pull to refresh
 * effect.
 */
public class PullArrowLayout extends FrameLayout implements Animation.AnimationListener {

  /**
   * Both rotations last 150 ms and keep their end angle through fillAfter, so the arrow stays
   * flipped until another animation or clearAnimation replaces it.
   */
  private final Animation flipDownAnimation;
  private final Animation flipUpAnimation;
  private Animation hideAnimation;
  private ImageView arrowView;
  private Animation showAnimation;

  /**
   * Creates the layout for the given context and pull mode.
   */
  public PullArrowLayout(Context context, PullToRefreshBase.Mode mode) {
    super(context);

    // Create the image view
    arrowView = new ImageView(context);
    int padding = getResources().getDimensionPixelSize(R.dimen.indicator_internal_padding);
    arrowView.setPadding(padding, padding, padding, padding);
    addView(arrowView);

    int showAnim, hideAnim;
    // PULL_UP_TO_REFRESH uses the bottom slides, bottom background and up arrow; every other mode
    // uses the top set.
    switch (mode) {
      case PULL_UP_TO_REFRESH:
        showAnim = R.anim.slide_in_from_bottom;
        hideAnim = R.anim.slide_out_to_bottom;
        setBackgroundResource(R.drawable.indicator_bg_bottom);
        arrowView.setImageResource(R.drawable.indicator_arrow_up);
        break;
      default:
        showAnim = R.anim.slide_in_from_top;
        hideAnim = R.anim.slide_out_to_top;
        setBackgroundResource(R.drawable.indicator_bg_top);
        arrowView.setImageResource(R.drawable.indicator_arrow);
        break;
    }
    showAnimation = AnimationUtils.loadAnimation(context, showAnim);
    // Only the two slide animations report to this listener; the flip animations run on the arrow
    // without one.
    showAnimation.setAnimationListener(this);

    hideAnimation = AnimationUtils.loadAnimation(context, hideAnim);
    hideAnimation.setAnimationListener(this);

    // Create rotate animations
    LinearInterpolator interpolator = new LinearInterpolator();
    flipDownAnimation = new RotateAnimation(0, -180,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    flipDownAnimation.setInterpolator(interpolator);
    flipDownAnimation.setDuration(150);
    flipDownAnimation.setFillAfter(true);

    flipUpAnimation = new RotateAnimation(-180, 0,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    flipUpAnimation.setInterpolator(interpolator);
    flipUpAnimation.setDuration(150);
    flipUpAnimation.setFillAfter(true);
  }

  /**
   * Hides the arrow.
   */
  public void hide() {
    startAnimation(hideAnimation);
  }

  /**
   * Returns whether the arrow is showing.
   */
  public final boolean isShowing() {
    Animation currentAnimation = getAnimation();
    // While a slide runs, only the show animation counts as showing, so a hide in progress reports
    // false even though the view is still visible.
    if (currentAnimation != null) {
      return !(showAnimation != currentAnimation);
    }

    return getVisibility() == View.VISIBLE;
  }

  /**
   * Flips the arrow so it is pointing up.
   */
  public void flipUp() {
    arrowView.startAnimation(flipUpAnimation);
  }

  /**
   * Flips the arrow so it is pointing down.
   */
  public void flipDown() {
    arrowView.startAnimation(flipDownAnimation);
  }

  /**
   * Shows the arrow.
   */
  public void show() {
    // Drops any held flip so the arrow reappears unrotated.
    arrowView.clearAnimation();
    startAnimation(showAnimation);
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    if (animation == hideAnimation) {
      // The arrow's held flip is dropped here too, so it is upright the next time the indicator
      // appears.
      arrowView.clearAnimation();
      setVisibility(View.GONE);
    } else if (animation == showAnimation) {
      setVisibility(View.VISIBLE);
    }

    // Clearing lets getAnimation return null afterwards, so isShowing falls back to the
    // visibility.
    clearAnimation();
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
    // Nothing to do
  }

  @Override
  public void onAnimationStart(Animation animation) {
    // Also runs for hide, so an indicator that is gone stays visible while it slides out.
    setVisibility(View.VISIBLE);
  }
}
