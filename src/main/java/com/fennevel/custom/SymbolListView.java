/*
 * A BaseListView subclass whose draw override only calls the superclass, adding no drawing of its
 * own.
 */
package com.fennevel.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class SymbolListView extends BaseListView {

	public SymbolListView(Context c, AttributeSet attrs) {
		super(c,attrs);
	}

	@Override
	public void draw(Canvas c) {
		super.draw(c);
	}
	
	
}
