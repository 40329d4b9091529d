/*
 * A button that draws an optional icon to the left of its centred text, after the normal button
 * drawing. The icon is scaled to 60% of the view height, keeping its aspect ratio, and placed a
 * fixed gap from the text. Both the icon and the gap are set through setters, and the gap is taken
 * in dp and stored in pixels.
 */
package com.fennevel.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.chart.ui.DensityUtil;

public class CustomButton extends AppCompatButton {	

	private Drawable buttonIcon = null;
	/**
	 * Default gap of 5 dp, stored as pixels.
	 */
	private int textImageSeparation = (int) DensityUtil.dpToPx(5.0f); 
	
	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private Drawable getButtonIcon(){
		return buttonIcon;
	}
	
	private int getTextImageSeparation() {
		return textImageSeparation;
	}
	
	/**
	 * Reused on every draw instead of allocating a new Rect per frame.
	 */
	Rect bounds = new Rect();

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// By this stage button is already drawn, and we just need to draw the image/drawable
		// over the button
		Drawable buttonImage = getButtonIcon();
		
        if (buttonImage != null){
			
        	buttonImage.getIntrinsicHeight();
        	buttonImage.getIntrinsicWidth();
        
        	final float imageHeight;
        	final float imageWidth;
        	
        	if (buttonImage instanceof BitmapDrawable){
        		BitmapDrawable bitmapDrawable = (BitmapDrawable)buttonImage;
        		Bitmap bitMap = bitmapDrawable.getBitmap();
        		// Only the width-to-height ratio of these values is used below, so the dp
        		// conversion does not change the icon's final size.
        		imageWidth = (int)DensityUtil.dpToPx(bitMap.getWidth());
        		imageHeight = (int)DensityUtil.dpToPx(bitMap.getHeight());
        	}
        	else {
        		imageWidth = (int)DensityUtil.dpToPx(buttonImage.getIntrinsicWidth());
        		imageHeight = (int)DensityUtil.dpToPx(buttonImage.getIntrinsicHeight());
        	}
        	
        	// Place the image to the left of the centred text, scaled to 60% of the button height

        	float textLength = getLayout().getPaint().measureText(getText().toString());        	
        	float innerHeightMargin = 0.6f;
        	float innerHeight = innerHeightMargin*getHeight();
        	// Example: a 24x24 icon on a 100 px tall button gives innerHeight 60 and innerWidth
        	// 60.
        	float innerWidth = imageWidth/imageHeight*innerHeight;
        	
        	// Left edge is the start of the centred text, minus the gap and the icon width. With
        	// width 300, text 100, gap 10 and innerWidth 60, origR is 30 and origT is (100-60)/2 =
        	// 20, giving bounds (30,20,90,80).
        	float origR = (getWidth()-textLength)/2-getTextImageSeparation()-innerWidth;
        	float origT = (getHeight()-innerHeight)/2;
        	
        	bounds.set((int)(origR), (int)(origT), (int)(innerWidth+origR), (int)(innerHeight+origT));
        	
        	buttonImage.setBounds(bounds);
        	
        	// Once we know the dimensions to render the image at, we now render it!

			buttonImage.draw(canvas);
        }

	}

	/**
	 * Only stores the icon and requests no redraw, so the change appears the next time onDraw
	 * runs.
	 */
	public void setButtonIcon(Drawable theDrawable) 
	{
		buttonIcon = theDrawable;
	}	
	
	/**
	 * Argument is in dp and is converted to pixels here.
	 */
	public void setTextImageSeparation(int separation)
	{
		textImageSeparation = (int) DensityUtil.dpToPx(separation);
	}

}
