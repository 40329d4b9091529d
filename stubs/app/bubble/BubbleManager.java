// Stand-in for the floating bubble manager (a fork of recruit-lifestyle's FloatingView library,
// not on Maven Central), under the name its caller uses. It floats a view over other apps as a
// draggable bubble in a system overlay window: a drag moves it; letting go snaps it to a side edge
// (as Settings.direction says) and reports the position; letting go near the bottom edge removes
// it and calls onBubbleClosed; a tap is passed on as the view's click. Message bubbles can be
// attached beside it.
package app.bubble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BubbleManager {
    private static final int DISPLAY_MODE_SHOW_ALWAYS = 1;
    private static final int DISPLAY_MODE_HIDE_ALWAYS = 2;
    private static final int DISPLAY_MODE_HIDE_FULLSCREEN = 3;

    /** Where and how the bubble is placed. direction: 0 default, 1 left, 2 right, 3 fixed, 4 nearest, 5 thrown. */
    public static class Settings {
        public float ratio = 1.0f;
        public int margin = 0;
        public int direction = 0;
        public boolean usePhysics = true;
        public int x = 0;
        public int y = 0;
        public boolean animation = true;
    }

    private final Context context;
    private final BubbleCallback callback;
    private final WindowManager windowManager;
    private final List<View> windowViews = new ArrayList<>();
    private int backgroundRes;
    private int arrowRes;
    private Rect safeArea = new Rect();
    private int displayMode = DISPLAY_MODE_SHOW_ALWAYS;
    private BubbleFrame bubble;
    private WindowManager.LayoutParams bubbleParams;
    private Settings settings;

    public BubbleManager(Context context, BubbleCallback callback) {
        this.context = context;
        this.callback = callback;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setBubbleBackground(int drawableRes) {
        this.backgroundRes = drawableRes;
    }

    public void setArrowDrawable(int drawableRes) {
        this.arrowRes = drawableRes;
    }

    public void setCutoutSafeArea(Rect safeArea) {
        this.safeArea = safeArea != null ? new Rect(safeArea) : new Rect();
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        if (bubble != null) {
            // Mode 3 leaves the bubble visible here, exactly like mode 1, whereas the library
            // hides it while another app is in full screen.
            bubble.setVisibility(displayMode == DISPLAY_MODE_HIDE_ALWAYS ? View.GONE : View.VISIBLE);
        }
    }

    private static WindowManager.LayoutParams overlayParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        return lp;
    }

    public void show(View view, Settings settings) {
        this.settings = settings;
        bubble = new BubbleFrame(view);
        if (backgroundRes != 0) {
            bubble.setBackgroundResource(backgroundRes);
        }
        bubbleParams = overlayParams();
        bubbleParams.x = settings.x;
        bubbleParams.y = settings.y;
        setDisplayMode(displayMode);
        windowManager.addView(bubble, bubbleParams);
        windowViews.add(bubble);
    }

    /** Whether the bubble sits at a side edge, so a message beside it runs horizontally. */
    public boolean isHorizontal(View view) {
        if (bubbleParams == null) {
            return false;
        }
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int margin = settings != null ? settings.margin : 0;
        return bubbleParams.x <= safeArea.left + margin
                || bubbleParams.x + view.getWidth() >= screenWidth - safeArea.right - margin;
    }

    /** Shows a message container beside (or below) the bubble holding the given view. */
    public void attachBubble(ViewGroup container, View anchor) {
        WindowManager.LayoutParams lp = overlayParams();
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int x = bubbleParams != null ? bubbleParams.x : 0;
        int y = bubbleParams != null ? bubbleParams.y : 0;
        if (isHorizontal(anchor)) {
            lp.x = x < screenWidth / 2 ? x + anchor.getWidth() : Math.max(0, x - screenWidth / 2);
            lp.y = y;
        } else {
            lp.x = x;
            lp.y = y + anchor.getHeight();
        }
        windowManager.addView(container, lp);
        windowViews.add(container);
    }

    public void release() {
        for (View v : windowViews) {
            if (v.getParent() != null || v.isAttachedToWindow()) {
                windowManager.removeViewImmediate(v);
            }
        }
        windowViews.clear();
        bubble = null;
    }

    /** The bubble's window root: lets taps through to the content, and takes over once a drag starts. */
    @SuppressLint("ViewConstructor")
    private final class BubbleFrame extends FrameLayout {
        private final View content;
        private final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        private float downRawX;
        private float downRawY;
        private int startX;
        private int startY;
        private boolean dragging;

        BubbleFrame(View content) {
            super(context);
            this.content = content;
            addView(content);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    onDown(event);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    return startsDrag(event);
                default:
                    return dragging;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    onDown(event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (startsDrag(event)) {
                        moveTo(startX + (int) (event.getRawX() - downRawX), startY + (int) (event.getRawY() - downRawY));
                        callback.onPositionChanged(true, bubbleParams.x, bubbleParams.y);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        onDragEnd(event.getRawY());
                    } else {
                        content.performClick();
                    }
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        onDragEnd(event.getRawY());
                    }
                    dragging = false;
                    return true;
                default:
                    return false;
            }
        }

        private void onDown(MotionEvent event) {
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            startX = bubbleParams.x;
            startY = bubbleParams.y;
            dragging = false;
        }

        private boolean startsDrag(MotionEvent event) {
            if (!dragging && Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY) > touchSlop) {
                dragging = true;
            }
            return dragging;
        }

        /** Let go in the bottom tenth of the screen closes the bubble; elsewhere it snaps to an edge. */
        private void onDragEnd(float rawY) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            if (rawY >= (dm.heightPixels - safeArea.bottom) * 0.9f) {
                release();
                callback.onBubbleClosed();
                return;
            }
            int margin = settings.margin;
            int left = safeArea.left + margin;
            int right = dm.widthPixels - safeArea.right - margin - getWidth();
            int x = bubbleParams.x;
            // Directions 4 and 5 fall to the default case along with 0 and snap to the side nearer
            // the bubble's centre, where the library throws by fling speed for 5; the move is also
            // an immediate jump, since ratio, usePhysics and animation are never read.
            switch (settings.direction) {
                case 1:
                    x = left;
                    break;
                case 2:
                    x = right;
                    break;
                case 3:
                    break;
                default:
                    x = x + getWidth() / 2 < dm.widthPixels / 2 ? left : right;
                    break;
            }
            moveTo(x, bubbleParams.y);
            callback.onPositionChanged(false, bubbleParams.x, bubbleParams.y);
        }

        private void moveTo(int x, int y) {
            bubbleParams.x = x;
            bubbleParams.y = Math.max(safeArea.top, y);
            windowManager.updateViewLayout(this, bubbleParams);
        }
    }
}
