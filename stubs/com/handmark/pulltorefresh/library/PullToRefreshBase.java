// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Android-PullToRefresh, not on
// Maven Central): a vertical layout holding a header (the app's app.pulltorefresh.LoadingHeaderLayout,
// hidden above the top edge) and the refreshable view. When the refreshable view is scrolled to
// its top, pulling down shows the header; letting go beyond the header's height switches to
// refreshing and calls the OnRefreshListener. setRefreshing() shows the refreshing state without
// calling the listener; onRefreshComplete() hides the header again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import app.pulltorefresh.LoadingHeaderLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final LoadingHeaderLayout header;
    private final int touchSlop;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean beingDragged;
    private float initialY;
    private int pullDistance;
    private int headerHeight;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        header = new LoadingHeaderLayout(context, Mode.PULL_DOWN_TO_REFRESH, a);
        a.recycle();
        refreshableView = createRefreshableView(context, attrs);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Makes the view that is scrolled and refreshed, e.g. a list. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view shows its very top, so a pull down starts a refresh. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final void setRefreshing() {
        if (!refreshing) {
            refreshing = true;
            header.showRefreshing();
            updateHeaderOffset();
        }
    }

    public final void onRefreshComplete() {
        if (refreshing || beingDragged) {
            refreshing = false;
            beingDragged = false;
            pullDistance = 0;
            header.reset();
            updateHeaderOffset();
        }
    }

    /** Shows the given text as the header's title until the next state change. */
    public void setCustomLabel(String label) {
        header.setCustomHeaderText(label);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        header.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        int top = headerTopPadding();
        if (getPaddingTop() != top) {
            setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int headerTopPadding() {
        if (refreshing) {
            return 0;
        }
        return Math.min(0, -headerHeight + pullDistance);
    }

    private void updateHeaderOffset() {
        // The header is moved only through this layout's top padding and jumps straight back when
        // reset, whereas the library moves it by scrolling the layout and animates it back after a
        // refresh.
        setPadding(getPaddingLeft(), headerTopPadding(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && event.getY() - initialY > touchSlop && isReadyForPull()) {
                    beingDragged = true;
                    header.showPullLabel();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && event.getY() - initialY > touchSlop && isReadyForPull()) {
                    beingDragged = true;
                    header.showPullLabel();
                }
                if (beingDragged) {
                    boolean wasBeyond = pullDistance >= headerHeight;
                    pullDistance = Math.max(0, Math.round((event.getY() - initialY) / FRICTION));
                    boolean beyond = pullDistance >= headerHeight;
                    if (headerHeight > 0) {
                        header.setPullProgress(Math.min(1f, pullDistance / (float) headerHeight));
                    }
                    if (beyond != wasBeyond) {
                        if (beyond) {
                            header.showReleaseLabel();
                        } else {
                            header.showPullLabel();
                        }
                    }
                    updateHeaderOffset();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!beingDragged) {
                    return false;
                }
                beingDragged = false;
                boolean release = event.getActionMasked() == MotionEvent.ACTION_UP && pullDistance >= headerHeight;
                pullDistance = 0;
                if (release) {
                    setRefreshing();
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    header.reset();
                    updateHeaderOffset();
                }
                return true;
            default:
                return false;
        }
    }
}
