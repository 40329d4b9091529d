/*
 * A LinearLayout that checks a replaceable filter before changing its visibility. A VISIBLE
 * request is dropped when allowsShow is false, and a GONE request when allowsHide is false. The
 * default filter allows both, and INVISIBLE always passes through unfiltered.
 */
package com.fennevel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class VisibilityFilterLinearLayout extends LinearLayout {

	public interface VisibilityFilter {
		boolean allowsShow();
		boolean allowsHide();
	}
	
	private VisibilityFilter filter = new VisibilityFilter() {
		
		@Override
		public boolean allowsShow() {
			return true;
		}
		
		@Override
		public boolean allowsHide() {
			return true;
		}
	};
	
	public VisibilityFilter getFilter() {
		return filter;
	}

	/**
	 * The filter is read on every setVisibility call with VISIBLE or GONE, so it must not be null
	 * then.
	 */
	public void setFilter(VisibilityFilter filter) {
		this.filter = filter;
	}

	public VisibilityFilterLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}

	@Override
	public void setVisibility(int v) {
		if (v == View.VISIBLE && !filter.allowsShow()) {
			return;
		}
		if (v == View.GONE && !filter.allowsHide()) {
			return;
		}
		super.setVisibility(v);
	}

}
