package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import app.core.ActivityHolder;

public abstract class InflatableView {
  private final Context context;
  private final int layoutResId;
  private View view;
  private boolean inflated;

  public InflatableView(Context context, final int layoutResId) {
    this.context = context;
    this.layoutResId = layoutResId;
  }

  public Context getContext() {
    return this.context;
  }

  /**
   * Called after the view has been inflated.<br/>
   * Locate and save any views needed for this presenter.
   *
   * @param inflater The inflater that inflated this view.
   */
  protected abstract void onViewInflated(LayoutInflater inflater, View view);

  public void onShow() {
  }

  public void onHide() {
  }

  /**
   * Unbind the view from this presenter, and release any resources that were
   * consumed.
   */
  protected abstract void onRelease();

  private View inflateView() {
    final LayoutInflater inflater = ActivityHolder
        .getActivity().getLayoutInflater();

    View inflatedView = inflater.inflate(layoutResId, null);
    onViewInflated(inflater, inflatedView);
    setInflated(true);
    return inflatedView;
  }

  public void loadView() {
    this.view = inflateView();
  }

  private void setInflated(boolean flag) {
    this.inflated = flag;
  }

  public void release() {
    onRelease();
    setInflated(false);
    this.view = null;
  }

  public View getView() {
    if (this.view == null)
      loadView();
    return this.view;
  }

  public boolean isInflated() {
    return this.inflated;
  }
}
