/*
 * An Android ViewGroup that positions its child layers from their own FrameRect frames instead of
 * from layout params. Sublayers are tracked both in the sublayers list and as child views, and
 * addSublayer and removeFromSuperlayer keep the two in step. During layout, a layer with an owning
 * LayerHostView first copies its laid-out bounds into its frame. A host that implements
 * LayoutDelegate then gets to set the sublayers' frames, prepareLayout runs, and each child is
 * laid out at its frame. Drawing hands the canvas to a reused PaintContext and then calls
 * drawContent, which subclasses override.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * Behaves sort of like a UIView.
 */
public class Layer extends ViewGroup {
    private Layer superlayer;
    private boolean opaque;
    /**
     * Reused by setNeedsDisplayInRect so that invalidating a region does not allocate a new Rect.
     */
    private Rect dirtyRect = new Rect();
    /**
     * getBounds and getFrame both return this same mutable instance.
     */
    private FrameRect frame = new FrameRect();
    private PaintContext paintContext = new PaintContext();
    /**
     * When true, setBounds triggers a redraw and a new layout whenever the frame's values actually
     * change.
     */
    private boolean displayOnBoundsChange = true;
    private boolean hidden;
    private ArrayList sublayers = new ArrayList();
    /**
     * Set by LayerHostView.setLayer; while it is non-null, onLayout overwrites the frame with the
     * bounds the host assigns.
     */
    public LayerHostView owner;

    public Layer(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; clearing this flag lets drawContent run.
        setWillNotDraw(false);
    }

    public void markNeedsLayout() {
        requestLayout();
    }

    /**
     * Don't modify this. It's for you to read from subclasses.
     */
    public List getSublayerList() {
        return sublayers;
    }



    @Override
    public void addView(View child) {

        // ViewGroup refuses a child that already has a parent, so the child is detached from its
        // old parent first. The cast assumes that parent is a ViewGroup.
        if (child.getParent() != null) {
            Log.w("STD", "Child already had a parent " + child);
            ((ViewGroup) child.getParent()).removeView(child);
        }
        super.addView(child);

    }

    public FrameRect getBounds() {
        return frame;
    }

    public FrameRect getFrame() {
        return frame;
    }

    public List<Layer> getSublayers() {
        return sublayers;
    }

    @Override
    public boolean isOpaque() {
        return opaque;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paintContext.setCanvas(canvas);
        drawContent(paintContext);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (owner != null) {
            // Set the frame to the laid-out bounds.
            getFrame().set(l, t, r - l, b - t);

            // Now, give the owner a chance to set the bounds.
            if (owner instanceof LayoutDelegate) ((LayoutDelegate) owner).layoutSublayers(this);
        }

        // Give the implementation a chance to do layout.
        prepareLayout();

        // Layout the children.
        int n = getChildCount();
        // The order matters: the owner's delegate and prepareLayout have already set the child
        // frames before they are read here.
        for (int i = 0; i < n; ++i) {
            // Each child is cast to Layer, so every child view is expected to be a Layer with a
            // frame.
            Layer child = (Layer) getChildAt(i);
            FrameRect frame = child.getFrame();
            // Frame floats are truncated to int pixel edges, with right = x + width and bottom = y
            // + height.
            int childr = (int) (frame.origin.getX() + frame.size.getWidth());
            int childb = (int) (frame.origin.getY() + frame.size.getHeight());
            int childt = (int) frame.origin.getY();
            child.layout((int) frame.origin.getX(), childt, childr, childb);
        }

        // We've layed out. Let's show the pixels.
        invalidateLayer();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size from each spec and passes the parent's specs unchanged to every
        // child.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int n = getChildCount();
        for (int i = 0; i < n; ++i) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

        setMeasuredDimension(
                resolveSize(w, widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    public void setBounds(FrameRect frame) {
        // The old values are captured before setFrom overwrites the frame, so a change can be
        // detected afterward.
        float x = this.frame.getOrigin().getX();
        float y = this.frame.getOrigin().getY();
        float w = this.frame.getSize().getWidth();
        float h = this.frame.getSize().getHeight();
        // Copies the values into the existing frame rather than keeping the caller's object.
        this.frame.setFrom(frame);

        if (displayOnBoundsChange && frame != null && (frame.getOrigin().getX() != x
                || frame.getOrigin().getY() != y || frame.getSize().getWidth() != w || frame.getSize().getHeight() != h)) {
            invalidateLayer();
            markNeedsLayout();
        }
    }

    public void setFrame(FrameRect frame) {
        setBounds(frame);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        // INVISIBLE hides the layer but keeps its space in layout.
        setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    public void setNeedsDisplayInRect(FrameRect rect) {
        rect.writeToRect(dirtyRect);
        invalidate(dirtyRect);
    }

    public void setNeedsDisplayOnBoundsChange(boolean display) {
        this.displayOnBoundsChange = display;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public void addSublayer(Layer layer) {
        // Detaches the layer from any previous superlayer first, so it never sits in two sublayer
        // lists at once.
        if (layer.superlayer != null) layer.removeFromSuperlayer();
        layer.superlayer = this;
        sublayers.add(layer);
        // Goes through the overridden addView, which also clears any non-layer parent the view may
        // have.
        addView(layer);
        markNeedsLayout();
    }

    /**
     * Draw the content of this layer. Subclasses override this.
     */
    public void drawContent(PaintContext context) {

    }

    /**
     * Do anything you need to before layout.
     */
    public void prepareLayout() {

    }

    public void removeFromSuperlayer() {
        Log.i("STD", "Removing layer from superlayer. Child:" + this);
        // Does nothing unless the layer is attached. The parent is cast to Layer and its
        // superlayer is assumed to be that same parent.
        ViewParent parent = getParent();
        if (parent != null) {
            ((Layer) parent).removeView(this);
            superlayer.sublayers.remove(this);
            superlayer = null;
        }
    }

    /**
     * Like {@link #invalidate()}
     */
    public void invalidateLayer() {
        invalidate();
    }

    /**
     * Like {@link #invalidateLayer()}, from any thread.
     */
    public void invalidateLayer2() {
        // postInvalidate queues the redraw on the UI thread, so this can be called from a
        // background thread, unlike invalidateLayer.
        postInvalidate();
    }

}
