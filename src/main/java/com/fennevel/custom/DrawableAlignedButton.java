/*
 * A button that draws its text shifted right and a left icon centred vertically before the text,
 * tinted with the text colour. The icon never reaches the superclass;
 * setCompoundDrawablesWithIntrinsicBounds and setDrawableLeft keep it in a private field.
 * onMeasure makes room for it and onDraw places it by hand. onDraw and onMeasure both read the
 * icon directly, so one must be set before the view is first measured.
 */
package com.fennevel.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatButton;

public class DrawableAlignedButton extends AppCompatButton {

	public DrawableAlignedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout textLayout = getLayout();
		// Without a text layout, neither the text nor the icon is drawn.
		if (textLayout == null) {
			Log.i("DrawableAlignedButton", "onDraw: no layout set");
			return;
		}
		canvas.save();
	    // shift the text right by half the drawable width
		int drawableWidth = drawable.getIntrinsicWidth();
		drawableWidth = drawableWidth / 2;
		int indent = 2;
		// With a 24 px icon the text moves right by 2 + 12 = 14 px.
		canvas.translate(2 + drawableWidth, 0);
		super.onDraw(canvas);
	    // restore the canvas's states to what it was before
	    canvas.restore();
	    canvas.save();
	    int textWidth = (int)textLayout.getLineWidth(0);
	    canvas.translate((getWidth() - textWidth)/2 - drawableWidth - indent, (getHeight() - drawable.getIntrinsicHeight()) / 2.0f);
	    // Drawable.setTint exists only from API 21, so older devices keep the icon's own colours.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	 int color = getTextColors().getDefaultColor();
     		 drawable.setTint(color);
    	}
	    drawable.draw(canvas);
	    canvas.restore();
	    
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    
	    widthMeasureSpec = getMeasuredWidthAndState();
	    heightMeasureSpec = getMeasuredHeightAndState();
	    MeasureSpec.getMode(widthMeasureSpec);
	    MeasureSpec.getSize(widthMeasureSpec);
	    int widthSize = widthMeasureSpec;
	    int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
	    
	    final int heightDrawable = drawable.getIntrinsicHeight()
	            + getPaddingTop() + getPaddingBottom();
	    
	    // Height is at least the icon plus the vertical padding.
	    int heightSize = Math.max(heightSpecSize, heightDrawable);
	    // Width grows only under an AT_MOST spec, by the icon width plus 2 px, and only when that
	    // still fits. For example, 100 becomes 126 with a 24 px icon if the limit is at least 126.
	    if (widthSpecMode == MeasureSpec.AT_MOST) {
	        int widthDrawable = drawable.getIntrinsicWidth();
	        int newWidthSize = widthDrawable + widthSize + 2;
	        if (newWidthSize <= widthSpecSize) {
	            widthSize = newWidthSize;
	        }
	    }
	    setMeasuredDimension(widthSize, heightSize);

	}
	
	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left,
	        Drawable top, Drawable right, Drawable bottom) {
	    // only the left drawable is used
	    if (left == null) {
	        return;
	    }
	    left.setBounds(0, 0, left.getIntrinsicWidth(),
	            left.getIntrinsicHeight());
	    this.drawable = left;
	}

	// If you want to update the icon
	public void setDrawableLeft(Drawable drawable) {
	    // Set as the left compound drawable is: with its intrinsic bounds.
	    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	    // onMeasure sizes the button by the icon, so the new icon needs a new measure.
	    this.requestLayout();
	    // onMeasure sizes the button from the icon, so the layout is requested as well as a
	    // redraw.
	    this.invalidate();
	}

	private Drawable drawable;
}
