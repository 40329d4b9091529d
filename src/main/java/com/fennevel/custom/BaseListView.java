package com.fennevel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list view the app's custom lists extend.
 */
public class BaseListView extends ListView {

	public BaseListView(Context c, AttributeSet attrs) {
		super(c, attrs);
	}
}
