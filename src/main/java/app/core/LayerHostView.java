/*
 * A ViewGroup that hosts exactly one root Layer as its child and stretches nothing: the layer is
 * placed at (0,0) at whatever size it measured. Both constructors install a fresh Layer. setLayer
 * swaps the child and marks this view as the layer's owner. Because of that, Layer.onLayout copies
 * its assigned bounds into its frame and, if this host implements LayoutDelegate, hands sublayer
 * layout to it.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Does something quite like a UIView
 */
public abstract class LayerHostView extends ViewGroup {

    Layer layer;
    boolean wantsLayer;

    public LayerHostView(Context context) {
        super(context);
        installLayer();
    }

    public LayerHostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        installLayer();
    }

    private void installLayer() {
        setLayer(new Layer(getContext()));
        // Clears ViewGroup's default skip of onDraw for this view.
        setWillNotDraw(false);
    }

    protected void invalidateContent() {
        invalidate();
    }


    public Layer getLayer() {
        return layer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Places the layer at the top-left corner using the size it reported in onMeasure.
        int h = layer.getMeasuredHeight();
        int w = layer.getMeasuredWidth();
        layer.layout(0, 0, w, h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layer gets this view's own measure specs, and the view then measures itself through
        // the default ViewGroup logic.
        measureChild(layer, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    /**
     * The old layer is removed from the view tree, but its owner field is left as it was.
     */
    public void setLayer(Layer layer) {
        // Detacho that old layer!
        if (this.layer != null) {
            removeView(this.layer);
        }

        this.layer = layer;

        // Adopt the new orphan.
        if (this.layer != null) {
            // The owner must be set before addView so that the layer's first layout sees its host.
            this.layer.owner = this;
            addView(this.layer);
        }
    }

    public void setWantsLayer(boolean wantsLayer) {
        this.wantsLayer = wantsLayer;
    }
}
