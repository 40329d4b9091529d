/*
 * A BaseListView subclass whose draw override only calls the superclass, adding no drawing.
 */
package com.fennevel.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class LinksView extends BaseListView {

	public LinksView(Context c, AttributeSet attrs) {
		super(c,attrs);
	}

	@Override
	public void draw(Canvas c) {
		super.draw(c);
	}
	
	
}
