// Stand-in for com.google.android.material.tabs.TabLayout (Material Components, not on Maven
// Central): a row of text tabs, one of them selected. Tapping a tab or calling Tab.select()
// selects it and tells the listeners (onTabUnselected for the old tab, then onTabSelected, or
// onTabReselected when it was already selected); the first tab added is selected. The selected
// tab is drawn in full colour with a line under it. setupWithViewPager makes one tab per page
// (titled by the adapter) and keeps the selected tab and the current page in step.
package com.google.android.material.tabs;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Material's TabLayout, a HorizontalScrollView whose tab views sit in an inner strip, this
 * is a LinearLayout with each tab's TextView as a direct child, so tabs never scroll and
 * getChildAt returns tab views.
 */
public class TabLayout extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {
        private final TabLayout parent;
        private final TextView view;
        private CharSequence text;
        private Object tag;
        private int position = -1;

        Tab(TabLayout parent) {
            this.parent = parent;
            this.view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setAllCaps(true);
            int pad = parent.dp(12);
            view.setPadding(pad, pad, pad, pad);
            view.setOnClickListener(v -> select());
        }

        public Tab setText(CharSequence text) {
            this.text = text;
            view.setText(text);
            return this;
        }

        public Tab setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Object getTag() {
            return tag;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            parent.selectTab(this);
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private Tab selectedTab;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private final DataSetObserver pagerObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateFromPagerAdapter();
        }
    };
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Tab tab = getTabAt(position);
            if (tab != null && tab != selectedTab) {
                selectTab(tab);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    private final OnTabSelectedListener pagerTabListener = new OnTabSelectedListener() {
        @Override
        public void onTabSelected(Tab tab) {
            if (viewPager != null && viewPager.getCurrentItem() != tab.getPosition()) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        }

        @Override
        public void onTabUnselected(Tab tab) {
        }

        @Override
        public void onTabReselected(Tab tab) {
        }
    };

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        TypedValue accent = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        indicatorPaint.setColor(found && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && accent.type <= TypedValue.TYPE_LAST_COLOR_INT ? accent.data : 0xFF2196F3);
    }

    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public Tab newTab() {
        return new Tab(this);
    }

    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (selectedTab == null) {
            selectTab(tab);
        } else {
            updateTabViews();
        }
    }

    public void setupWithViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            listeners.remove(pagerTabListener);
        }
        if (pagerAdapter != null) {
            pagerAdapter.unregisterDataSetObserver(pagerObserver);
        }
        viewPager = pager;
        // The adapter is read once here; Material's one-argument setupWithViewPager also follows
        // later ViewPager.setAdapter calls, which this stub ignores.
        pagerAdapter = pager != null ? pager.getAdapter() : null;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            addOnTabSelectedListener(pagerTabListener);
            if (pagerAdapter != null) {
                pagerAdapter.registerDataSetObserver(pagerObserver);
            }
        }
        populateFromPagerAdapter();
    }

    private void populateFromPagerAdapter() {
        tabs.clear();
        removeAllViews();
        selectedTab = null;
        if (pagerAdapter == null) {
            return;
        }
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            Tab tab = newTab().setText(pagerAdapter.getPageTitle(i));
            tab.position = tabs.size();
            tabs.add(tab);
            addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        Tab current = getTabAt(viewPager.getCurrentItem());
        if (current != null) {
            selectTab(current);
        }
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public Tab getTabAt(int index) {
        return index < 0 || index >= tabs.size() ? null : tabs.get(index);
    }

    public int getTabCount() {
        return tabs.size();
    }

    public int getSelectedTabPosition() {
        return selectedTab != null ? selectedTab.position : -1;
    }

    void selectTab(Tab tab) {
        Tab old = selectedTab;
        if (old == tab) {
            if (old != null) {
                // Listeners are told in the order they were added; Material calls them from the
                // last added to the first.
                for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
                    l.onTabReselected(old);
                }
            }
            return;
        }
        selectedTab = tab;
        updateTabViews();
        if (old != null) {
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
                l.onTabUnselected(old);
            }
        }
        if (tab != null) {
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
                l.onTabSelected(tab);
            }
        }
    }

    private void updateTabViews() {
        for (Tab t : tabs) {
            t.view.setSelected(t == selectedTab);
            t.view.setAlpha(t == selectedTab ? 1f : 0.7f);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selectedTab != null) {
            View v = selectedTab.view;
            int h = dp(2);
            canvas.drawRect(v.getLeft(), getHeight() - h, v.getRight(), getHeight(), indicatorPaint);
        }
    }
}
