// Stand-in for androidx.viewpager.widget.ViewPager (AndroidX ViewPager, not served as a jar on Maven
// Central): a horizontal pager that keeps the current page and its neighbours instantiated through its
// PagerAdapter, lays them side by side, pages by horizontal drag (snapping to the nearest page or by
// fling) and by setCurrentItem, and tells its OnPageChangeListeners.
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final class ItemInfo {
        Object object;
        int position;
    }

    private PagerAdapter adapter;
    private int currentItem;
    private final List<ItemInfo> items = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    private boolean dragging;
    private int scrollState = SCROLL_STATE_IDLE;
    private Parcelable pendingAdapterState;
    private int pendingCurrentItem = -1;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            for (ItemInfo ii : items) {
                adapter.destroyItem(this, ii.position, ii.object);
            }
            items.clear();
            removeAllViews();
            currentItem = 0;
            scrollTo(0, 0);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            if (pendingAdapterState != null) {
                adapter.restoreState(pendingAdapterState, getClass().getClassLoader());
                pendingAdapterState = null;
            }
            if (pendingCurrentItem >= 0) {
                currentItem = Math.min(pendingCurrentItem, Math.max(0, adapter.getCount() - 1));
                pendingCurrentItem = -1;
            }
            populate();
            requestLayout();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, getWidth() > 0);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        // The library returns without scrolling when the requested page is already current, but
        // here the pager always scrolls to the page, so a call with the current index snaps a
        // half-dragged pager back to it.
        scrollToCurrent(smoothScroll, 0);
        if (changed) {
            for (OnPageChangeListener l : new ArrayList<>(listeners)) {
                l.onPageSelected(item);
            }
        }
    }

    private void dataSetChanged() {
        int count = adapter.getCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        // Pages whose position is still in range keep their old objects, and only those past the
        // new count are destroyed, because no adapter is asked for item positions here; the
        // library would recreate any page its adapter reports as gone.
        for (ItemInfo ii : new ArrayList<>(items)) {
            if (ii.position >= count) {
                items.remove(ii);
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        populate();
        requestLayout();
    }

    /** Keeps the current page and one page either side instantiated; destroys the rest. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        // Only instantiateItem and destroyItem reach the adapter here, whereas the library wraps
        // each populate in the adapter's startUpdate and finishUpdate and also calls
        // setPrimaryItem.
        int count = adapter.getCount();
        int first = Math.max(0, currentItem - 1);
        int last = Math.min(count - 1, currentItem + 1);
        for (ItemInfo ii : new ArrayList<>(items)) {
            if (ii.position < first || ii.position > last) {
                items.remove(ii);
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = first; pos <= last; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = adapter.instantiateItem(this, pos);
                items.add(ii);
            }
        }
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (adapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(
                Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(
                Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidth, childHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = adapter == null ? null : infoForChild(child);
            if (ii == null || child.getVisibility() == GONE) {
                continue;
            }
            int left = ii.position * width + getPaddingLeft();
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        if (changed && scroller.isFinished()) {
            scrollTo(currentItem * width, 0);
        }
    }

    private void scrollToCurrent(boolean smooth, int velocity) {
        int destX = currentItem * getWidth();
        if (smooth && getWidth() > 0) {
            int dx = destX - getScrollX();
            if (dx == 0) {
                setScrollState(SCROLL_STATE_IDLE);
                return;
            }
            setScrollState(SCROLL_STATE_SETTLING);
            int duration = Math.min(600, Math.max(150, Math.abs(dx) * 400 / getWidth()));
            scroller.startScroll(getScrollX(), 0, dx, 0, duration);
            removeCallbacks(settleStep);
            postOnAnimation(settleStep);
        } else {
            scroller.abortAnimation();
            scrollTo(destX, 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    /** Moves the settling scroll on by one frame until the Scroller is done. */
    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.isFinished()) {
                return;
            }
            scroller.computeScrollOffset();
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            if (scroller.isFinished()) {
                setScrollState(SCROLL_STATE_IDLE);
            } else {
                postOnAnimation(this);
            }
        }
    };

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (width <= 0) {
            return;
        }
        int position = l / width;
        int offsetPixels = l - position * width;
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageScrolled(position, offsetPixels / (float) width, offsetPixels);
        }
    }

    private void setScrollState(int state) {
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        for (OnPageChangeListener l : new ArrayList<>(listeners)) {
            l.onPageScrollStateChanged(state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Horizontal travel alone starts a drag here, but the library gives up when
                // vertical travel wins and leaves the gesture to a child that can scroll
                // horizontally, so this pager can take diagonal swipes from its children.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                downX = lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    setScrollState(SCROLL_STATE_DRAGGING);
                    float dx = lastX - ev.getX();
                    lastX = ev.getX();
                    int maxX = (adapter.getCount() - 1) * getWidth();
                    int x = (int) Math.max(0, Math.min(maxX, getScrollX() + dx));
                    scrollTo(x, 0);
                    // Here the page nearest the scroll becomes current while the finger is still
                    // down, with an onPageSelected call for each change, whereas the library picks
                    // the page only on release.
                    int near = getWidth() > 0 ? Math.round(x / (float) getWidth()) : currentItem;
                    if (near != currentItem) {
                        currentItem = near;
                        populate();
                        requestLayout();
                        for (OnPageChangeListener l : new ArrayList<>(listeners)) {
                            l.onPageSelected(near);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    int target = currentItem;
                    float pageOffset = getWidth() > 0 ? getScrollX() / (float) getWidth() : currentItem;
                    // Only speed decides a fling here, but the library also needs the drag to
                    // cover a minimum distance, and without a fling it chooses the page by its own
                    // offset threshold rather than by the rounding done while dragging.
                    if (Math.abs(velocity) > minFlingVelocity) {
                        target = velocity < 0 ? (int) Math.ceil(pageOffset) : (int) Math.floor(pageOffset);
                    }
                    dragging = false;
                    setCurrentItem(target, true);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putInt("position", currentItem);
        if (adapter != null) {
            state.putParcelable("adapterState", adapter.saveState());
        }
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        if (adapter != null) {
            adapter.restoreState(bundle.getParcelable("adapterState"), getClass().getClassLoader());
            setCurrentItem(bundle.getInt("position"), false);
        } else {
            pendingAdapterState = bundle.getParcelable("adapterState");
            pendingCurrentItem = bundle.getInt("position");
        }
    }
}
