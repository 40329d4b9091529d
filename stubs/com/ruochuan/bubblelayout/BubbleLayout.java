// Stand-in for com.ruochuan.bubblelayout.BubbleLayout (a bubble-layout widget, not on Maven
// Central): a LinearLayout drawn as a rounded speech bubble whose arrow points left when the
// layout is horizontal and up when it is vertical; its padding leaves room for the arrow.
package com.ruochuan.bubblelayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BubbleLayout extends LinearLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float arrowSize;
    private final float radius;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        arrowSize = 8 * density;
        radius = 8 * density;
        paint.setColor(0xE6FFFFFF);
        setWillNotDraw(false);
        applyArrowPadding();
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        applyArrowPadding();
        invalidate();
    }

    private void applyArrowPadding() {
        int pad = (int) radius;
        int arrow = (int) arrowSize;
        if (getOrientation() == HORIZONTAL) {
            setPadding(pad + arrow, pad, pad, pad);
        } else {
            setPadding(pad, pad + arrow, pad, pad);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        float w = getWidth();
        float h = getHeight();
        if (getOrientation() == HORIZONTAL) {
            path.addRoundRect(new RectF(arrowSize, 0, w, h), radius, radius, Path.Direction.CW);
            path.moveTo(arrowSize, h / 2 - arrowSize);
            path.lineTo(0, h / 2);
            path.lineTo(arrowSize, h / 2 + arrowSize);
        } else {
            path.addRoundRect(new RectF(0, arrowSize, w, h), radius, radius, Path.Direction.CW);
            path.moveTo(w / 2 - arrowSize, arrowSize);
            path.lineTo(w / 2, 0);
            path.lineTo(w / 2 + arrowSize, arrowSize);
        }
        path.close();
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }
}
