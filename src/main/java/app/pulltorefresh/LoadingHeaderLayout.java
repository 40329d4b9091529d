/*
 * Builds the header row of a pull-to-refresh list: a title, an optional subtitle and a progress
 * image that turns with the pull and spins while refreshing. The constructor inflates the layout
 * and picks the three labels by pull direction. It then applies any styled colors, text
 * appearances and background, installs the progress drawable and calls reset.
 * useAnimationDrawable, set by setLoadingDrawable, decides whether showRefreshing and reset drive
 * the drawable's own frame animation or the shared RotateAnimation. It also decides whether
 * setPullProgress and resetImageMatrix touch the image matrix.
 */
package app.pulltorefresh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.R;

public class LoadingHeaderLayout extends LinearLayout {

  /**
   * Static, so every header shares one interpolator instance.
   */
  static final Interpolator linearInterpolator = new LinearInterpolator();

  private final TextView titleView;
  private final TextView subtitleView;
  private final ImageView progressView;

  private final Animation rotateAnimation;
  /**
   * Reused for each pull update; setRotate replaces the previous rotation rather than adding to
   * it.
   */
  private final Matrix rotationMatrix;

  private CharSequence pullLabel;
  private CharSequence refreshingLabel;
  private CharSequence releaseLabel;

  /**
   * Centre of the drawable's intrinsic size, used as the pivot for the pull rotation.
   */
  private float pivotX;
  private float pivotY;
  private boolean useAnimationDrawable;

  /**
   * Creates the layout for the requested mode and styling.
   */
  public LoadingHeaderLayout(Context context, PullToRefreshBase.Mode mode, TypedArray attrs) {
    super(context);
    setGravity(Gravity.CENTER_VERTICAL);

    int padding = getResources().getDimensionPixelSize(R.dimen.header_footer_top_bottom_padding);
    int horizontal = getResources().getDimensionPixelSize(R.dimen.header_footer_left_right_padding);
    setPadding(horizontal, padding, horizontal, padding);

    LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
    titleView = findViewById(R.id.pull_to_refresh_text);
    subtitleView = findViewById(R.id.pull_to_refresh_sub_text);
    progressView = findViewById(R.id.pull_to_refresh_image);
    // The MATRIX scale type is required for setImageMatrix to take effect; the matrix starts as
    // identity.
    progressView.setScaleType(ImageView.ScaleType.MATRIX);
    rotationMatrix = new Matrix();
    progressView.setImageMatrix(rotationMatrix);

    // Two full turns per 1200 ms around the view's centre, linear and restarting forever, which
    // gives a constant 600 degrees per second.
    rotateAnimation = new RotateAnimation(0, 720,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    rotateAnimation.setInterpolator(linearInterpolator);
    rotateAnimation.setDuration(1200);
    rotateAnimation.setRepeatCount(Animation.INFINITE);
    rotateAnimation.setRepeatMode(Animation.RESTART);

    // Only PULL_UP_TO_REFRESH gets the bottom wording; every other mode uses the top labels.
    switch (mode) {
      case PULL_UP_TO_REFRESH:
        pullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
        refreshingLabel = context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label);
        releaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
        break;
      default:
        pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
        refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
        releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
        break;
    }

    if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderTextColor)) {
      ColorStateList textColor = attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderTextColor);
      // A present but unresolvable color falls back to opaque black.
      if (textColor == null) {
        textColor = ColorStateList.valueOf(0xFF000000);
      }
      // Applies to both title and subtitle; the sub-color block below runs afterwards and
      // overrides the subtitle alone.
      setTextColor(textColor);
    }
    if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderSubTextColor)) {
      ColorStateList subTextColor = attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderSubTextColor);
      if (subTextColor == null) {
        subTextColor = ColorStateList.valueOf(0xFF000000);
      }
      setSubTextColor(subTextColor);
    }
    if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderBackground)) {
      Drawable background = attrs.getDrawable(R.styleable.PullToRefresh_ptrHeaderBackground);
      if (background != null) {
        setBackgroundDrawable(background);
      }
    }
    if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderTextAppearance)) {
      TypedValue tv = new TypedValue();
      attrs.getValue(R.styleable.PullToRefresh_ptrHeaderTextAppearance, tv);
      // The attribute's data is used as the style resource id for the text appearance.
      setTextAppearance(tv.data);
    }
    if (attrs.hasValue(R.styleable.PullToRefresh_ptrSubHeaderTextAppearance)) {
      TypedValue tv = new TypedValue();
      attrs.getValue(R.styleable.PullToRefresh_ptrSubHeaderTextAppearance, tv);
      setSubTextAppearance(tv.data);
    }

    Drawable imageDrawable;
    if (attrs.hasValue(R.styleable.PullToRefresh_ptrDrawable)) {
      imageDrawable = attrs.getDrawable(R.styleable.PullToRefresh_ptrDrawable);
    } else {
      imageDrawable = null;
    }
    // Covers both an absent attribute and one that resolves to null by falling back to the default
    // rotate drawable.
    if (imageDrawable == null) {
      imageDrawable = context.getResources().getDrawable(R.drawable.default_ptr_rotate);
    }
    // Must precede reset, because reset reads useAnimationDrawable, which setLoadingDrawable sets.
    setLoadingDrawable(imageDrawable);
    reset();
  }

  private void resetImageMatrix() {
    if (!useAnimationDrawable) {
      rotationMatrix.reset();
      progressView.setImageMatrix(rotationMatrix);
    }
  }

  /**
   * Updates the vertical pull progress.
   */
  public void setPullProgress(float scale) {
    if (!useAnimationDrawable) {
      // Rotation grows linearly with the pull, about the drawable's centre: scale 0.5 turns the
      // image 45 degrees and 1.0 turns it 90.
      rotationMatrix.setRotate(90 * scale, pivotX, pivotY);
      progressView.setImageMatrix(rotationMatrix);
    }
  }

  /**
   * Shows the pull-to-refresh label.
   */
  public void showPullLabel() {
    titleView.setText(pullLabel);
  }

  /**
   * Shows the refreshing label and animation.
   */
  public void showRefreshing() {
    titleView.setText(refreshingLabel);
    // An AnimationDrawable animates its own frames, so the rotate animation is used only for other
    // drawables.
    if (useAnimationDrawable) {
      ((AnimationDrawable) progressView.getDrawable()).start();
    } else {
      progressView.startAnimation(rotateAnimation);
    }
    // The subtitle is hidden while refreshing; reset shows it again if it has text.
    subtitleView.setVisibility(View.GONE);
  }

  /**
   * Shows the release label.
   */
  public void showReleaseLabel() {
    titleView.setText(releaseLabel);
  }

  /**
   * Resets labels, animations, and visibility.
   */
  public void reset() {
    titleView.setText(pullLabel);
    progressView.setVisibility(View.VISIBLE);
    if (useAnimationDrawable) {
      ((AnimationDrawable) progressView.getDrawable()).stop();
    } else {
      progressView.clearAnimation();
    }
    // Clears any rotation left from setPullProgress so the image starts upright for the next pull.
    resetImageMatrix();

    if (TextUtils.isEmpty(subtitleView.getText())) {
      subtitleView.setVisibility(View.GONE);
    } else {
      subtitleView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets a custom header string.
   */
  public void setCustomHeaderText(String title) {
    titleView.setText(title);
  }

  /**
   * Sets the drawable used in the layout.
   */
  public void setLoadingDrawable(Drawable imageDrawable) {
    // Set Drawable, and save width/height
    progressView.setImageDrawable(imageDrawable);
    if (imageDrawable != null) {
      // For a null drawable the pivots are not updated and keep their earlier values.
      pivotX = imageDrawable.getIntrinsicWidth() / 2f;
      pivotY = imageDrawable.getIntrinsicHeight() / 2f;
    }

    // A null drawable leaves this false, so the matrix rotation path is used.
    useAnimationDrawable = imageDrawable instanceof AnimationDrawable;
  }

  /**
   * Sets the text shown in the pull state.
   */
  public void setPullLabel(CharSequence pullLabel) {
    this.pullLabel = pullLabel;
  }

  /**
   * Sets the text shown in the refreshing state.
   */
  public void setRefreshingLabel(CharSequence refreshingLabel) {
    this.refreshingLabel = refreshingLabel;
  }

  /**
   * Sets the text shown in the release state.
   */
  public void setReleaseLabel(CharSequence releaseLabel) {
    this.releaseLabel = releaseLabel;
  }

  /**
   * Sets optional secondary header text.
   */
  public void setSubHeaderText(CharSequence label) {
    // Null or empty text hides the subtitle; the text is still stored, so reset also finds it
    // empty and keeps it hidden.
    if (TextUtils.isEmpty(label)) {
      subtitleView.setText(label);
      subtitleView.setVisibility(View.GONE);
    } else {
      subtitleView.setText(label);
      subtitleView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets the subtitle text appearance.
   */
  public void setSubTextAppearance(int value) {
    subtitleView.setTextAppearance(getContext(), value);
  }

  /**
   * Sets the subtitle text color.
   */
  public void setSubTextColor(ColorStateList color) {
    subtitleView.setTextColor(color);
  }

  /**
   * Sets the title text appearance for both labels.
   */
  public void setTextAppearance(int value) {
    titleView.setTextAppearance(getContext(), value);
    // The subtitle gets the same style; the constructor applies the sub appearance afterwards, so
    // it overrides the subtitle when both attributes are set.
    subtitleView.setTextAppearance(getContext(), value);
  }

  /**
   * Sets the title text color for both labels.
   */
  public void setTextColor(ColorStateList color) {
    titleView.setTextColor(color);
    subtitleView.setTextColor(color);
  }

  /**
   * Sets the subtitle text color.
   */
  public void setSubTextColor(int value) {
    // Wraps the single color in a ColorStateList that uses it for every state.
    setSubTextColor(ColorStateList.valueOf(value));
  }

  /**
   * Sets the title text color for both labels.
   */
  public void setTextColor(int value) {
    setTextColor(ColorStateList.valueOf(value));
  }
}
