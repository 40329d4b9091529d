/*
 * A TabWidget that sets up a divider drawable, middle dividers and 8 dp divider padding when it is
 * built, and offers a static helper that inflates a tab indicator view with a label. The platform
 * divider setters are called in the constructor. A separate set of "My" fields holds divider
 * settings that only the "My" setters change, so those getters return 0 or null until their own
 * setters are called.
 */
package com.fennevel.custom;

import ui.AttrResources;
import ui.DrawableResources;
import app.ui.LayoutResources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

@SuppressLint("NewApi")
public class CustomTabWidget extends TabWidget {

	private int showDividers;
	private int dividerWidth;
	private int dividerHeight;
	private Drawable dividerDrawable;
	private int dividerPadding;

	public CustomTabWidget(Context context, AttributeSet attrs) {
		// Uses the app's tab widget style attribute as the default style.
		this(context, attrs, AttrResources.tabWidgetStyle);
	}	

	public CustomTabWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDividerDrawable(context.getResources().getDrawable(DrawableResources.tabDivider));
		setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
		// 8 dp rounded to the nearest pixel: at density 2.0 this is 16.5, cast to 16.
		setDividerPadding((int) (context.getResources().getDisplayMetrics().density * 8.0f + 0.5f));
	}

	/**
	 * Inflates the indicator layout with the tab widget as parent but does not attach it, then
	 * sets the label on its android.R.id.title TextView, which the layout must contain.
	 */
	public static View createTabView(String label, Context context, TabHost tabHost) {
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tabIndicator = mInflater.inflate(LayoutResources.tabIndicator, tabHost.getTabWidget(), false);

		TextView tv = (TextView) tabIndicator.findViewById(android.R.id.title);
		tv.setText(label);

		return tabIndicator;
	}

	public int getMyDividerPadding() {
		return dividerPadding;
	}
	
	public int getMyShowDividers() {
		return showDividers;
	}
	
    /**
     * Counts every child view; no virtual or hidden children are excluded.
     */
    int getMyVirtualChildCount() {
        return getChildCount();
    }	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}		
	
	public void setMyDividerDrawable(Drawable drawable) {
		// The same drawable again is ignored, so no needless relayout happens.
		if (drawable == dividerDrawable) {
			return;
		}
		dividerDrawable = drawable;
		if (drawable != null) {
			dividerWidth = drawable.getIntrinsicWidth();
			dividerHeight = drawable.getIntrinsicHeight();
		} else {
			dividerWidth = 0;
			dividerHeight = 0;
		}
		// With no drawable the view skips onDraw; the cached size is zeroed so nothing is reserved
		// for it.
		setWillNotDraw(drawable == null);
		requestLayout();
	}	
	
	public void setMyDividerPadding(int padding) {
		dividerPadding = padding;
	}
	
	public void setMyShowDividers(int showDividers) {
		// Only a change of value triggers a relayout.
		if (showDividers != this.showDividers) {
			requestLayout();
		}
		this.showDividers = showDividers;
	}	
}
