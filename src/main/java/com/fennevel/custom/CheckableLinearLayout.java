/*
 * A LinearLayout whose Checkable methods all forward to a separately assigned delegate. With no
 * delegate set, isChecked returns false and setChecked and toggle do nothing, so setCheckable must
 * be called before the checked state has any effect.
 */
package com.fennevel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    
    /**
     * Delegate that holds the real checked state; it stays null until setCheckable assigns it.
     */
    private Checkable checkable;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    public Checkable getCheckable() {
        return checkable;
    }
    
    @Override
    public boolean isChecked () {
        if (checkable != null) {
            return checkable.isChecked();
        }
        return false;
    }
    
    @Override
    public void setChecked(boolean checked) {
    	if (checkable != null) {
    	    checkable.setChecked(checked);
    	}
    }
    
    public void setCheckable(Checkable checkable) {
        this.checkable = checkable;
    }
    
    @Override
    public void toggle() {
    	if (checkable != null) {
    	    checkable.toggle();
    	}
    }

}
